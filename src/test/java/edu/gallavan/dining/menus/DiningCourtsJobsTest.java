/*
 * Robolectric tests of the dining courts list and the screens it opens, run on a 360 by 1400 dp
 * screen. They drive screens through Screens' helpers, read the fake server's data through
 * client(), and check the intents each screen starts using nextStartedActivity. The helpers at the
 * end find a court's list row, open its quick-menu sheet and read its rows, tap a sheet entry, and
 * fetch a DiningCourt as the client's store holds it.
 */
package edu.gallavan.dining.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.LocationCategory;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The dining courts list and what opens from it: quick menu, maps, about, drawer, version check. */
@Config(qualifiers = "w360dp-h1400dp")
public class DiningCourtsJobsTest extends Screens {
    /**
     * The line-length answer voted for Maple; the list then shows it as "Short".
     */
    private static final UUID SHORT_LINE = UUID.fromString("54730e04-d904-46d5-a0ba-25100bcf7610");

    /**
     * Votes a short line at Maple, then checks the list's order, each court's text, that only one
     * court offers mobile ordering, and that every logo loads. A pull-to-refresh must then fetch
     * the courts again.
     */
    @Test
    public void diningCourtsList() throws Exception {
        // A single-element array lets the lambda set a flag, since captured locals must be
        // effectively final.
        boolean[] voted = {false};
        client().voteOnLineLength("Maple", SHORT_LINE).subscribe(() -> voted[0] = true);
        waitFor("the vote", () -> voted[0]);
        List<Object> emissions = new ArrayList<>();
        // This subscription stays open, so the number of emissions counts fetches: one now, and a
        // second after the refresh.
        client().diningCourts.observe().subscribe(emissions::add);
        waitFor("the dining courts", () -> emissions.size() == 1);

        DiningCourtsActivity activity = launch(DiningCourtsActivity.class);
        waitForText(activity, "Short");
        String text = text(activity);
        // (?s) lets .* cross line ends. The pattern fixes the order of headers and courts, and
        // requires "Short" on the third line after Maple.
        assertTrue(text, text.matches("(?s).*Dining Courts\nBirch\n.*Cedar\n.*Maple\n[^\n]+\n[^\n]+\nShort\n"
                + "Quick Bites\nWillow Express\n.*"));
        // Willow Express is open from 8:00 to 22:00, so the expected status depends on the current
        // time. At 7:30 it is "Closed" with the opening time, at noon "Serving All Day" with the
        // hours, and after 22:00 "Closed" with tomorrow's weekday in US English.
        LocalTime now = LocalTime.now();
        String willow = now.isBefore(LocalTime.of(8, 0)) ? "Closed\nAll Day at 8:00 AM"
                : now.isBefore(LocalTime.of(22, 0)) ? "Serving All Day\n8:00 AM - 10:00 PM"
                : "Closed\nOpens " + LocalDate.now().plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
        assertTrue(text, text.contains("Willow Express\n" + willow + "\nMobile ordering available\n"));
        // indexOf and lastIndexOf agree only when the phrase appears once, so no other court
        // claims mobile ordering.
        assertEquals(text.indexOf("Mobile ordering"), text.lastIndexOf("Mobile ordering"));
        RecyclerView list = activity.findViewById(R.id.diningCourts);
        // Logos load asynchronously, so each named row's image is polled until it has a drawable.
        waitFor("the logos", () -> {
            for (String court : new String[]{"Birch", "Cedar", "Maple", "Willow Express"}) {
                if (((ImageView) row(activity, court).findViewById(R.id.dining_court_logo)).getDrawable() == null) return false;
            }
            return true;
        });

        // The pull goes down at y=10, moves in 100-pixel steps from 30 to 930, and lifts at 1000.
        // Event times grow with y, so the gesture has an increasing timeline.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1000; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric runs the spinner's animation but draws nothing, so the host's draw pass
        // that tells the spinner its animation ended (which starts the refresh) is done here.
        View spinner = swipe.getChildAt(swipe.getChildAt(0) instanceof ImageView ? 0 : 1);
        // A null animation means the spinner's animation has run out, so onAnimationEnd can be
        // delivered.
        waitFor("the spinner's animation", () -> spinner.getAnimation() == null);
        // onAnimationEnd is protected on View, so the test calls it through reflection with
        // setAccessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
        // A second emission shows that the refresh fetched again, and the spinner must have
        // stopped.
        waitFor("the refreshed list", () -> emissions.size() == 2 && !swipe.isRefreshing());
        // After the refresh the list still has more than four rows laid out, and the vote's
        // "Short" reappears.
        assertTrue(list.getChildCount() > 4);
        waitForText(activity, "Short");
    }

    /**
     * Raises the minimum version in the fake server's version-check JSON above the app's, and
     * expects a prompt naming that version. It then checks that no second prompt appears in the
     * same week until force is set. The finally block puts back 2.6.2 and force false, since later
     * tests read the same server data.
     */
    @Test
    public void versionCheck() {
        // The server answers from this JSON object, so changes to it apply to the next version
        // request.
        JsonObject settings = server.versionCheck().getAsJsonObject("edu.gallavan.dining.menus");
        try {
            settings.addProperty("minVersionName", "2.7.0");
            launch(DiningCourtsActivity.class);
            waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            assertTrue(shadowOf(prompt).getMessage().toString().contains("2.7.0"));
            prompt.dismiss();

            // Weekly (force false): no second prompt in the same week; forced: at every start.
            launch(DiningCourtsActivity.class);
            // An answer to a later request shows that this launch's requests have been served, so
            // the missing prompt is not just a slow one.
            boolean[] answered = {false};
            client().getLineLength().subscribe(reports -> answered[0] = true);
            waitFor("a later request's answer", () -> answered[0]);
            settings.addProperty("force", true);
            launch(DiningCourtsActivity.class);
            // The forced prompt is a new dialog. Two shown dialogs in all means the second launch
            // showed none.
            waitFor("the forced prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
            assertEquals(2, ShadowDialog.getShownDialogs().size());
        } finally {
            settings.addProperty("minVersionName", "2.6.2");
            settings.addProperty("force", false);
        }
    }

    /**
     * Maple's quick menu has a line-length report entry that Cedar's lacks. Each entry must start
     * its screen with Maple, either as a parcelled DiningCourt or, for the report, as its name.
     * Call must open the dialer with Maple's number.
     */
    @Test
    public void diningCourtQuickMenu() {
        DiningCourtsActivity activity = launch(DiningCourtsActivity.class);
        waitForText(activity, "Maple");
        assertEquals("Map\nReport Line Length\nAbout\nCall\n", sheet(activity, "Maple"));
        assertEquals("Map\nAbout\nCall\n", sheet(activity, "Cedar"));

        // Each row holds the entry title, the expected screen class, and the extra key that
        // carries the court.
        String[][] opens = {{"Map", MapSingleLocationActivity.class.getName(), "location"},
                {"Report Line Length", LineLengthReportActivity.class.getName(), "locationName"},
                {"About", DiningCourtAboutActivity.class.getName(), "location"}};
        for (String[] open : opens) {
            // The sheet is opened again each time, because tapping an entry dismisses it, as
            // tapInSheet asserts.
            sheet(activity, "Maple");
            tapInSheet(open[0]);
            Intent intent = nextStartedActivity();
            assertEquals(open[1], intent.getComponent().getClassName());
            Object court = intent.getExtras().get(open[2]);
            // The extra is compared by name, whether it arrived as a DiningCourt or as a name
            // string.
            assertEquals("Maple", court instanceof DiningCourt ? ((DiningCourt) court).getName() : court);
        }
        sheet(activity, "Maple");
        tapInSheet("Call");
        Intent call = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:(555) 010-2001", call.getDataString());
    }

    /**
     * The map menu item opens the all-locations map, which must name every court. Tapping Cedar
     * there opens its menu screen with the name extra. A single-court map intent shows that court
     * with its address first and no other court.
     */
    @Test
    public void maps() {
        DiningCourtsActivity list = launch(DiningCourtsActivity.class);
        waitForText(list, "Willow Express");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.map));
        MapLocationsActivity map = launch(MapLocationsActivity.class, nextStartedActivity());
        for (String court : new String[]{"Birch", "Cedar", "Maple", "Willow Express"}) waitForText(map, court);
        tap(map, "Cedar");
        Intent menu = nextStartedActivity();
        assertEquals(DiningCourtActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Cedar", menu.getStringExtra("locationName"));

        // Passing R.id.map to getIntentForDiningCourtMenu builds the single-location map intent
        // for the court that court() fetches.
        Intent single = DiningCourtActivity.getIntentForDiningCourtMenu(R.id.map, app(), court("Birch"));
        MapSingleLocationActivity one = launch(MapSingleLocationActivity.class, single);
        waitForText(one, "Birch");
        assertTrue(text(one).startsWith("450 Birch Lane, Gallavan, IN 47901\n"));
        assertFalse(text(one).contains("Maple"));
    }

    /**
     * The about screen shows the phone and the address first, then the week's hours. The hours
     * list is scrolled to its last item so Saturday's row is laid out. Tapping the phone must dial
     * it, and tapping the address must open the single-location map for this court.
     */
    @Test
    public void diningCourtAbout() {
        Intent intent = DiningCourtActivity.getIntentForDiningCourtMenu(R.id.info, app(), court("Birch"));
        DiningCourtAboutActivity about = launch(DiningCourtAboutActivity.class, intent);
        waitForText(about, "Sunday");
        RecyclerView hours = about.findViewById(R.id.hours_view);
        hours.scrollToPosition(hours.getAdapter().getItemCount() - 1);
        waitForText(about, "Saturday");
        String text = text(about);
        assertTrue(text, text.startsWith("(555) 010-2002\n450 Birch Lane, Gallavan, IN 47901\n"));
        assertTrue(text, text.contains("Friday\nBreakfast\n7:00 AM - 10:30 AM\n"));
        // A meal with no hours that day is shown as "Closed".
        assertTrue(text, text.contains("Late Lunch\n2:00 PM - 4:00 PM\nDinner\nClosed\n"));

        tap(about, "(555) 010-2002");
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(555) 010-2002", dial.getDataString());
        tap(about, "450 Birch Lane, Gallavan, IN 47901");
        Intent map = nextStartedActivity();
        assertEquals(MapSingleLocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Birch", ((DiningCourt) map.getParcelableExtra("location")).getName());
    }

    /**
     * Signed out, the messages item shows no unread count. Signed in as the student, it shows 3,
     * the toolbar's drawer icon draws "3" as its badge, and choosing Favorites starts that screen
     * and finishes this one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // a canvas that records what is drawn on it
    public void navigationDrawer() {
        DiningCourtsActivity activity = launch(DiningCourtsActivity.class);
        waitForText(activity, "Maple");
        NavigationView drawer = activity.findViewById(R.id.fragment_drawer);
        TextView unread = (TextView) drawer.getMenu().findItem(R.id.action_messages).getActionView();
        assertEquals("", unread.getText().toString());

        signIn("student", "student-pass");
        waitFor("the unread count", () -> unread.getText().toString().equals("3"));
        Toolbar bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        // Drawing the icon on a 96 by 96 bitmap canvas lets the legacy shadow record text draws;
        // the badge text is the first one recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        bar.getNavigationIcon().draw(canvas);
        assertEquals("3", ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).text);
        assertTrue(drawer.getMenu().findItem(R.id.action_retaillocations).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.action_favorites, 0);
        assertEquals(FavoritesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The list row (RecyclerView child) that shows the court's name. */
    private static View row(DiningCourtsActivity activity, String court) {
        // find returns the view showing the name, and two parents up is the row, so this relies on
        // the name sitting two levels inside the row's layout.
        return (View) find(activity.findViewById(R.id.diningCourts), court).getParent().getParent();
    }

    /** Opens the court's quick menu and returns its rows' text. */
    private static String sheet(DiningCourtsActivity activity, String court) {
        // The previous latest dialog is kept so the wait can tell the newly opened sheet from an
        // older one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        row(activity, court).findViewById(R.id.diningcourt_view_cell_contextualMenu).performClick();
        waitFor("the quick menu", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The sheet's rows are laid out after it shows, so the helper waits for at least one.
        waitFor("its rows", () -> rows.getChildCount() > 0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText()).append('\n');
        }
        return text.toString();
    }

    private static void tapInSheet(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title's own view may not be clickable, so the walk climbs to its nearest clickable
        // ancestor.
        View view = find(dialog.getWindow().getDecorView(), title);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Tapping any entry must dismiss the sheet.
        assertFalse(dialog.isShowing());
    }

    /** The court as the app's store holds it. */
    private static DiningCourt court(String name) {
        // Waits for the first emission, turns it into a map with getDiningCourtMap, and matches on
        // getName. An unknown name fails the test with that name.
        List<Map<String, DiningCourt>> courts = new ArrayList<>();
        client().diningCourts.observe().subscribe(c -> courts.add(LocationCategory.getDiningCourtMap(c)));
        waitFor("the dining courts", () -> !courts.isEmpty());
        for (DiningCourt court : courts.get(0).values()) if (court.getName().equals(name)) return court;
        throw new AssertionError(name);
    }
}
