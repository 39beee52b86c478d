/*
 * Gives subclasses the application's menus API client and a fresh subscription list, both set in
 * onStart; subscriptions passed to addSubscription are disposed in onStop.
 */
package edu.gallavan.dining.menus;

import androidx.fragment.app.Fragment;

import edu.gallavan.dining.menus.data.MenusApiClient;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public abstract class MenusBaseFragment extends Fragment {

    private List<Disposable> subscriptions;
    protected MenusApiClient menusApiClient;

    @Override
    public void onStart() {
        super.onStart();

        Application application = ((Application) getActivity().getApplication());
        this.subscriptions = new ArrayList<>();
        this.menusApiClient = application.getMenusApiClient();
    }

    @Override
    public void onStop() {
        super.onStop();

        for (Disposable subscription : subscriptions) {
            subscription.dispose();
        }
    }

    /**
     * Only valid from onStart onward, since the list is created there, and each start begins a new
     * list.
     */
    public void addSubscription(Disposable subscription) {
        this.subscriptions.add(subscription);
    }
}
