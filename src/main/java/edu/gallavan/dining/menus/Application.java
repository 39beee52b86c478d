/*
 * Creates the single MenusApiClient that other components reach through getMenusApiClient, and
 * follows current-user changes for the life of the process. On each change it registers the device
 * again and sets or clears the analytics and crash-reporting user ID. It also turns off message
 * admin mode unless the user is a message editor. configureDiagnostics applies the stored
 * analytics opt-out to analytics and performance collection. A global RxJava error handler logs
 * any error that no subscriber handled instead of passing it to RxJava's default handler.
 */
package edu.gallavan.dining.menus;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.LocalSettings;
import edu.gallavan.dining.menus.data.MenusApiClient;
import edu.gallavan.dining.menus.data.MenusSiren;
import edu.gallavan.dining.menus.data.Optional;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * The base Application class for Menus
 *
 */
public final class Application extends MultiDexApplication {

    private MenusApiClient menusApiClient;
    /**
     * Holds the user-change subscription until onTerminate disposes it.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private MenusSiren siren;

    public void onCreate() {
        super.onCreate();
        this.menusApiClient = new MenusApiClient(this);
        // The subscription is made right after the client is built, so user changes are handled
        // from application start.
        subscriptions.add(menusApiClient.currentUser.observe().subscribe(this::onUserChange));
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        configureDiagnostics();
        // The handler only logs at warning level under the tag "RxJavaError" and never rethrows.
        RxJavaPlugins.setErrorHandler(error ->  {
            Log.w("RxJavaError", error);
        });
    }

    private void onUserChange(Optional<CurrentUser> currentUser) {
        // Do any updates needed after the current user changes.
        menusApiClient.registerDevice();
        // Set the user ID in Firebase, or clear it if logged out.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        LocalSettings localSettings = new LocalSettings(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (currentUser.isPresent()) {
            String userId = currentUser.get().getId().toString();
            firebaseAnalytics.setUserId(userId);
            crashlytics.setUserId(userId);
            // Admin mode is only ever cleared here, never switched on; a message editor keeps
            // whatever value is stored.
            if (currentUser.get().isMessageEditor() == false) {
                localSettings.setMessagesAdminMode(false);
            }
        }
        else {
            firebaseAnalytics.setUserId(null);
            // Crashlytics is cleared with an empty string, while analytics is cleared with null.
            crashlytics.setUserId("");
            localSettings.setMessagesAdminMode(false);
        }
    }

    public void onTerminate() {
        subscriptions.dispose();
        super.onTerminate();
    }

    public MenusApiClient getMenusApiClient() {
        return this.menusApiClient;
    }

    public MenusSiren getSiren() {
        // MenusSiren is created on the first call with the application context and reused after
        // that.
        if (this.siren == null) {
            this.siren = new MenusSiren(getApplicationContext());
        }

        return this.siren;
    }

    public void configureDiagnostics() {
        // A stored opt-out of true disables both kinds of collection. The setting is read on each
        // call, so a change takes effect only when this runs again.
        boolean datasharingEnabled = !new LocalSettings(this).analyticsOptOut();
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(datasharingEnabled);
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(datasharingEnabled);
    }
}
