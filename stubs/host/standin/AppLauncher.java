/*
 * Device stand-in: starts the app the way a phone's launcher would, here under Robolectric. It
 * starts the stand-in server (MenusServer) with the sample data, or the file given by
 * -Dmenus.server.data, launches the manifest's MAIN/LAUNCHER activity, waits until its content
 * shows, prints the text on the screen and writes a PNG screenshot to target/app-screenshot.png
 * (or -Dmenus.screenshot). Its name matches none of surefire's default patterns, so a plain
 * `mvn test` skips it; run it with `mvn -q test -Dtest=AppLauncher`.
 */
package standin;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// The app's Application makes its MenusApiClient in onCreate, which reads the server's address;
// a lazy Application is only made when first asked for, after the server has started.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MenusServer server = MenusServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
            assertFalse("The manifest has no MAIN/LAUNCHER activity", launchers.isEmpty());
            ActivityInfo info = launchers.get(0).activityInfo;
            intent.setClassName(info.packageName, info.name);
            Class<? extends Activity> activityClass = Class.forName(info.name).asSubclass(Activity.class);
            System.out.println("Launching " + info.name + " against " + server.apiBaseUrl());

            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            View decor = activity.getWindow().getDecorView();

            // Let the app's network calls come back and their results reach the main thread: up
            // to about 10 s, counted in steps since Robolectric may fake the clock, and then a
            // little longer for images still on their way.
            int steps = 500, shownAt = -1;
            for (int i = 0; i < steps; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(20);
                if (shownAt < 0 && contentShown(decor)) {
                    shownAt = i;
                    steps = Math.min(steps, i + 35);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shownAt < 0) System.out.println("(The content did not show within 10 s.)");

            System.out.println("Screen text:");
            for (TextView view : shownTextViews(decor, new ArrayList<>())) {
                System.out.println("  " + view.getText().toString().replace("\n", " / "));
            }

            File file = new File(System.getProperty("menus.screenshot", "target/app-screenshot.png")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            if (decor.getWidth() == 0 || decor.getHeight() == 0) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }

    /** No progress indicator on screen, and some text besides the title. */
    private static boolean contentShown(View decor) {
        return !progressShown(decor) && shownTextViews(decor, new ArrayList<>()).size() >= 2;
    }

    private static boolean progressShown(View view) {
        if (view instanceof ProgressBar && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (progressShown(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static List<TextView> shownTextViews(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) shownTextViews(group.getChildAt(i), found);
        }
        return found;
    }
}
