package edu.gallavan.dining.menus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import edu.gallavan.dining.menus.data.MenusApiClient;
import edu.gallavan.dining.menus.data.SignInService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MenusServer;

/**
 * What the job tests share: the stand-in server, started before the Application builds its
 * MenusApiClient; the main looper, run until a screen shows what a user waits for; the text on a
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    protected static MenusServer server;

    @BeforeClass
    public static void startServer() {
        server = MenusServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    protected static MenusApiClient client() {
        return app().getMenusApiClient();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app(), activity));
    }

    /** The text of every shown TextView under the activity's window, one a line. */
    protected static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    protected static void waitForText(Activity activity, String shown) {
        waitFor("\"" + shown + "\"", () -> text(activity).contains(shown));
    }

    /** The shown TextView whose text is exactly the given one, or null. */
    protected static TextView find(View view, String shown) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(shown)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row (or other view) that holds the given text, as a finger would. */
    protected static void tap(Activity activity, String shown) {
        waitForText(activity, shown);
        View view = find(activity.getWindow().getDecorView(), shown);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Signs in the way the sign-in screen does, through SignInService, and waits for the current user. */
    protected static void signIn(String username, String password) {
        Intent intent = new Intent(app(), SignInService.class)
                .putExtra(SignInService.USERNAME, username).putExtra(SignInService.PASSWORD, password);
        Robolectric.buildIntentService(SignInService.class, intent).create().handleIntent().destroy();
        waitForUser();
    }

    protected static void waitForUser() {
        boolean[] signedIn = {false};
        client().currentUser.observe().subscribe(user -> signedIn[0] = user.isPresent());
        waitFor("the signed-in user", () -> signedIn[0]);
    }
}
