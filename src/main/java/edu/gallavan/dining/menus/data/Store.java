/*
 * Keeps the latest value of T for any number of observers. A one-element ReplaySubject replays the
 * most recent value to each new subscriber. The first observe call starts a fetch, and fetch
 * cancels any fetch still running before it runs the subclass's fetcher on the io scheduler. A
 * connectivity listener refetches whenever the network becomes available while someone is
 * subscribed.
 */
package edu.gallavan.dining.menus.data;

import android.content.Context;
import android.util.Log;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;

public abstract class Store<T> {
  private final ReplaySubject<T> subject;
  private boolean fetchAttempted;
  private Disposable previousFetch;
  final String logTag;

  Store(Context context, String name) {
    fetchAttempted = false;
    previousFetch = Disposables.empty();
    subject = ReplaySubject.createWithSize(1);
    logTag = String.format("%s (%s)", getClass().getName(), name);
    // Refetch when the network comes back while someone is observing
    ReactiveNetwork.observeNetworkConnectivity(context)
        .doOnNext(
            c -> {
              if (c.available() && subject.hasObservers()) {
                fetch();
              }
            })
        .subscribe();
  }

  public void fetch() {
    // Disposing the earlier fetch stops a slower, older request from publishing after a newer one.
    previousFetch.dispose();
    Log.i(logTag, "Fetching data...");
    previousFetch = fetcher().subscribeOn(Schedulers.io()).subscribe(this::update);
  }

  protected abstract Single<T> fetcher();

  /**
   * Also called directly from outside, as SignInService does, to publish a value without fetching.
   */
  void update(T object) {
    subject.onNext(object);
  }

  /**
   * Synchronized so that concurrent first callers start only one initial fetch; every caller
   * receives values on the main thread.
   */
  public synchronized Observable<T> observe() {
    if (!fetchAttempted) {
      fetchAttempted = true;
      fetch();
    }
    return subject.observeOn(AndroidSchedulers.mainThread());
  }
}
