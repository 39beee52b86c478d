package edu.gallavan.dining.menus;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import edu.gallavan.dining.menus.data.MenusApiClient;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Gives subclasses the API client from onCreate on and a subscription list that is cleared in
 * onStop, so screens subscribe again in onStart. The action bar's home button goes back unless a
 * subclass handles it.
 */
public abstract class MenusBaseActivity extends AppCompatActivity {

    private final CompositeDisposable subscriptions = new CompositeDisposable();
    protected MenusApiClient menusApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.menusApiClient = ((Application) getApplication()).getMenusApiClient();
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // clear, unlike dispose, lets the list take the subscriptions of the next onStart.
        subscriptions.clear();
    }

    public void addSubscription(Disposable subscription) {
        this.subscriptions.add(subscription);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the page dark while the device is in night mode. Forcing dark needs API 29, so older
     * devices show the page as it is.
     */
    protected void configureWebViewForDarkMode(WebView webView) {
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
        }
    }
}
