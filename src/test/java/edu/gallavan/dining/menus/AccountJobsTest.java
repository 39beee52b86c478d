/*
 * Robolectric tests of the account screens: signing in from the settings screen and from stored
 * preferences, the settings screen signed out and signed in as a plain and an admin user, the
 * analytics opt-out box, and the legal notices page. They use Screens' helpers such as launch,
 * tap, waitForText, signIn and client. attempt drives one sign-in to the end: it fills the form
 * and clicks, runs the service that the click started on the test thread, and idles the main
 * looper so the results reach the screen.
 */
package edu.gallavan.dining.menus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;

import edu.gallavan.dining.menus.data.LocalSettings;
import edu.gallavan.dining.menus.data.SignInService;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class AccountJobsTest extends Screens {
    /** Types the credentials, taps Sign in and does the host's part: runs the service, then ends its bindings. */
    private static void attempt(SignInActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.usernameField)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        // Robolectric only records the started service's intent, so the newest recorded intent is
        // the one for this attempt.
        activity.findViewById(R.id.sign_in_button).performClick();
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        Intent service = started.get(started.size() - 1);
        // Creates the IntentService, has it handle exactly that intent, and then destroys it, as
        // the system does after handling.
        Robolectric.buildIntentService(SignInService.class, service).create().handleIntent().destroy();
        // Runs what the service posted to the main thread before the bindings are ended.
        shadowOf(Looper.getMainLooper()).idle();
        // Each recorded connection gets onBindingDied for the service's component, and the second
        // idle then runs whatever those callbacks post.
        for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
            connection.onBindingDied(service.getComponent());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in keeps the flag in a private field and has no getter; read it there. */
    private static boolean collectionEnabled(Object firebase) throws ReflectiveOperationException {
        // getDeclaredField only searches the object's own class, so the field must be declared on
        // the concrete class that getInstance returns; setAccessible allows reading it although it
        // is private.
        java.lang.reflect.Field field = firebase.getClass().getDeclaredField("collectionEnabled");
        field.setAccessible(true);
        return field.getBoolean(firebase);
    }

    /**
     * From settings, the not-signed-in row must open the sign-in screen. A wrong password leaves
     * it open with the failure message, and the right one closes it, after which settings shows
     * the user's name.
     */
    @Test
    public void signIn() {
        SettingsActivity settings = launch(SettingsActivity.class);
        tap(settings, app().getString(R.string.not_signed_in));
        SignInActivity activity = launch(SignInActivity.class, nextStartedActivity());

        attempt(activity, "student", "wrong");
        waitForText(activity, app().getString(R.string.authentication_failed));
        assertFalse(activity.isFinishing());

        attempt(activity, "student", "student-pass");
        waitFor("the screen to close", activity::isFinishing);
        waitForText(settings, "Sam Student");
    }

    /**
     * Credentials saved in preferences must be used when the current user is fetched, and both
     * keys must then be removed.
     */
    @Test
    public void signInWithStoredCredentials() {
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.preference_file_key), 0);
        // commit writes synchronously, unlike apply, so both values are stored before fetch runs.
        prefs.edit().putString(app().getString(R.string.preference_username_key), "student")
                .putString(app().getString(R.string.preference_password_key), "student-pass").commit();
        client().currentUser.fetch();
        waitForUser();
        waitFor("the credentials deleted", () -> !prefs.contains(app().getString(R.string.preference_username_key))
                && !prefs.contains(app().getString(R.string.preference_password_key)));
    }

    /**
     * Signed out, settings shows the version name but not menu settings. As the student it shows
     * menu and notification settings and no administrator label. As the editor it adds the
     * administrator label and admin settings. Signing out restores the signed-out text and drops
     * the editor's name.
     */
    @Test
    public void settings() {
        SettingsActivity activity = launch(SettingsActivity.class);
        waitForText(activity, app().getString(R.string.not_signed_in));
        String text = text(activity);
        assertTrue(text.contains(BuildConfig.VERSION_NAME));
        assertFalse(text.contains(app().getString(R.string.title_activity_menuSettings)));

        signIn("student", "student-pass");
        waitForText(activity, "sstudent@university.example");
        text = text(activity);
        assertTrue(text.contains("Sam Student"));
        assertTrue(text.contains(app().getString(R.string.title_activity_menuSettings)));
        assertTrue(text.contains(app().getString(R.string.title_activity_notificationSettings)));
        assertFalse(text.contains(app().getString(R.string.administrator)));
        assertFalse(text.contains(app().getString(R.string.not_signed_in)));

        signIn("editor", "editor-pass");
        waitForText(activity, "Erin Editor");
        assertTrue(text(activity).contains(app().getString(R.string.administrator)));
        assertTrue(text(activity).contains(app().getString(R.string.title_activity_adminSettings)));

        tap(activity, app().getString(R.string.sign_out));
        waitForText(activity, app().getString(R.string.not_signed_in));
        assertFalse(text(activity).contains("Erin Editor"));
    }

    /**
     * The box starts checked. Clicking it must store the opt-out and switch off collection on both
     * the analytics and the performance instance, and a newly launched screen must show it
     * unchecked, so the screen reads the stored value.
     */
    @Test
    public void analyticsSettings() throws Exception {
        AnalyticsSettingsActivity activity = launch(AnalyticsSettingsActivity.class);
        CheckBox box = activity.findViewById(R.id.messages_send_data_checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertTrue(new LocalSettings(app()).analyticsOptOut());
        assertFalse(collectionEnabled(FirebaseAnalytics.getInstance(app())));
        assertFalse(collectionEnabled(FirebasePerformance.getInstance()));
        AnalyticsSettingsActivity again = launch(AnalyticsSettingsActivity.class);
        assertFalse(((CheckBox) again.findViewById(R.id.messages_send_data_checkbox)).isChecked());
    }

    /**
     * The screen must load licenses.html from the assets into its WebView as HTML. The length
     * check keeps a nearly empty asset from making the equality meaningless.
     */
    @Test
    public void legalNotices() throws Exception {
        LegalNoticesActivity activity = launch(LegalNoticesActivity.class);
        ShadowWebView.LoadData page = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadData();
        String licenses;
        try (InputStream in = app().getAssets().open("licenses.html")) {
            licenses = new String(in.readAllBytes(), UTF_8);
        }
        assertTrue(licenses.length() > 100);
        assertEquals("text/html", page.mimeType);
        // The recorded data is URL-decoded before the comparison, so escaped characters compare as
        // the characters they encode.
        assertEquals(licenses, URLDecoder.decode(page.data, "utf-8"));
    }
}
