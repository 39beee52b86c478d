/*
 * A Store whose data depends on a signed-in user. The constructor subscribes to the current-user
 * stream: when a user is present it calls fetch, and when none is present it publishes
 * getNoUserValue through update. fetch reads the latest user once and runs the base fetch only if
 * a user is present.
 */
package edu.gallavan.dining.menus.data;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

public abstract class UserSpecificDataStore<T> extends Store<T> {
    private Disposable disposable = Disposables.empty();
    private Observable<Optional<CurrentUser>> currentUserObservable;

    UserSpecificDataStore(Context context, String name, Observable<Optional<CurrentUser>> currentUserObservable) {
        super(context, name);
        this.currentUserObservable = currentUserObservable;
        currentUserObservable.doOnNext(this::onUserChange).subscribe();
    }

    @Override
    public synchronized void fetch() {
        disposable.dispose();
        disposable = currentUserObservable.take(1).subscribe(user -> {
            if (user.isPresent()) {
                super.fetch();
            }
        });
    }

    /**
     * The value published when no user is signed in; each subclass chooses it.
     */
    abstract T getNoUserValue();

    private void onUserChange(Optional<CurrentUser> optionalUser) {
        if (optionalUser.isPresent()) {
            fetch();
        } else {
            update(getNoUserValue());
        }
    }
}
