/*
 * Drives the retail screens under Robolectric against the MenusServer that Screens starts for the
 * class. Each test launches an activity and runs the main looper until the expected text shows. It
 * then checks the shown text, the menu items or the intents the screen starts. The helpers build
 * launch intents and the expected times and dates in the device's default zone and formats, so
 * expectations follow the test's locale. Results depend on the server's fixed data for the two
 * location ids, and on each started intent being taken with nextStartedActivity in the order the
 * screens start them.
 */
package edu.gallavan.dining.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import java.net.URI;
import java.text.DateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 9 to 12, 14 and 30: retail locations, their hours, the URL viewer, line lengths, mobile order. */
@Config(qualifiers = "w360dp-h1400dp")
public class RetailJobsTest extends Screens {
    /**
     * Location ids the server serves: OAK has a menu file and mobile ordering, RIDGE has neither,
     * as retailLocation asserts.
     */
    private static final String OAK = "dc37d912-ac33-4365-af8b-ef5aa75b7203", RIDGE = "f81d52a1-df4c-44db-b837-7df5576cc0ea";

    /**
     * Passes the id as a UUID extra and waits until a "Today: " line is shown, so callers start
     * from a screen that already shows today's hours.
     */
    private static RetailLocationActivity retail(String id) {
        Intent intent = new Intent(app(), RetailLocationActivity.class).putExtra("locationId", UUID.fromString(id));
        RetailLocationActivity activity = launch(RetailLocationActivity.class, intent);
        waitForText(activity, "Today: ");
        return activity;
    }

    /**
     * Returns the line that follows the first occurrence of line plus a newline in text joined by
     * Screens.text. For example, with "Ridge Coffee\nClosed\n" and "Ridge Coffee", start = 0 + 12
     * + 1 = 13 and the result is "Closed". If the line is absent, indexOf gives -1 and start
     * equals line.length(), so a slice near the start comes back instead of an exception.
     */
    private static String lineAfter(String text, String line) {
        int start = text.indexOf(line + "\n") + line.length() + 1;
        return text.substring(start, text.indexOf('\n', start));
    }

    /**
     * Formats today at hour:minute with the default SHORT time format, so expected strings follow
     * the test's locale rather than a fixed pattern.
     */
    private static String time(int hour, int minute) {
        Date date = Date.from(LocalDate.now().atTime(LocalTime.of(hour, minute)).atZone(ZoneId.systemDefault()).toInstant());
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Formats the start of today plus days through Android's long-date format for the app, the
     * form the specific-hours list is searched for; date(0) to date(5) mark consecutive day
     * headers.
     */
    private static String date(int days) {
        Date date = Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return android.text.format.DateFormat.getLongDateFormat(app()).format(date);
    }

    @Test
    public void retailLocationsList() {
        RetailLocationsActivity activity = launch(RetailLocationsActivity.class);
        waitForText(activity, "Hilltop Market");
        String text = text(activity);
        // Each search includes the trailing newline, so it matches a whole line and a header can't
        // match inside a longer name.
        int cafes = text.indexOf("Cafés\n"), oak = text.indexOf("Oak Street Café\n"), ridge = text.indexOf("Ridge Coffee\n");
        int markets = text.indexOf("Markets\n"), hilltop = text.indexOf("Hilltop Market\n");
        // A missing name gives -1 and breaks the chain of comparisons, so this also checks that
        // every header and location is present.
        assertTrue(text, cafes >= 0 && cafes < oak && oak < ridge && ridge < markets && markets < hilltop);
        for (String name : new String[]{"Oak Street Café", "Ridge Coffee", "Hilltop Market"}) {
            // matches must cover the whole status line, so each location shows exactly one of the
            // three status forms.
            assertTrue(text, lineAfter(text, name).matches("Open until .*|Will open .*|Closed"));
        }
        int label = text.indexOf("Mobile ordering available");
        // The label has to lie between Oak's and Ridge's lines, so it belongs to Oak's row. Its
        // first index must equal its last, so it is shown once only.
        assertTrue(text, oak < label && label < ridge && label == text.lastIndexOf("Mobile ordering available"));
        ViewGroup rows = activity.findViewById(R.id.diningCourts);
        // Logos arrive asynchronously, so the looper runs until three rows hold a drawable; rows
        // without a retails_logo view are skipped by the null check.
        waitFor("the logos", () -> {
            int logos = 0;
            for (int i = 0; i < rows.getChildCount(); i++) {
                ImageView logo = rows.getChildAt(i).findViewById(R.id.retails_logo);
                if (logo != null && logo.getDrawable() != null) logos++;
            }
            return logos == 3;
        });
    }

    @Test
    public void retailLocation() {
        RetailLocationActivity activity = retail(OAK);
        assertEquals("Oak Street Café", activity.getTitle().toString());
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // Expected hours follow the real weekday: closed on Sunday, 9:00 to 14:00 on Saturday and
        // 7:30 to 16:00 otherwise, formatted the way the screen prints them.
        String hours = today == DayOfWeek.SUNDAY ? "Closed" : today == DayOfWeek.SATURDAY
                ? time(9, 0) + " - " + time(14, 0) : time(7, 30) + " - " + time(16, 0);
        assertTrue(text(activity), text(activity).contains("Today: " + hours + "\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mobile_order_button_section).getVisibility());
        WebView description = activity.findViewById(R.id.retail_description);
        // Only the path end is compared, because the host and port are those of the local server.
        assertTrue(shadowOf(description).getLastLoadedUrl().endsWith("/files/oak-street.html"));
        ImageView banner = activity.findViewById(R.id.retail_img);
        waitFor("the banner", () -> banner.getDrawable() != null);

        // The options menu is built by calling onCreateOptionsMenu on a RoboMenu directly. items
        // and screens are parallel arrays, so item i must start the activity at index i.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        int[] items = {R.id.menu, R.id.show_map, R.id.show_normal_hours, R.id.show_specific_hours};
        Class<?>[] screens = {UrlActivity.class, MapSingleLocationActivity.class,
                RetailLocationNormalHoursActivity.class, RetailLocationSpecificHoursActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            // nextStartedActivity removes the intent it returns, so each selection's intent is
            // consumed before the next one is checked.
            assertEquals(screens[i].getName(), nextStartedActivity().getComponent().getClassName());
        }
        // Menu is selected a second time because the loop already consumed its first intent; the
        // extras are read from this one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu));
        Intent menuIntent = nextStartedActivity();
        assertTrue(menuIntent.getStringExtra("url").endsWith("/files/oak-street-menu.pdf"));

        RetailLocationActivity ridge = retail(RIDGE);
        RoboMenu ridgeMenu = new RoboMenu(ridge);
        ridge.onCreateOptionsMenu(ridgeMenu);
        assertFalse(ridgeMenu.findItem(R.id.menu).isVisible());
        assertTrue(ridgeMenu.findItem(R.id.show_map).isVisible());
        assertEquals(View.GONE, ridge.findViewById(R.id.mobile_order_button_section).getVisibility());
    }

    @Test
    public void retailHours() {
        // The hours screens are launched from the intent the location screen started, so they
        // receive the same extras a real selection would pass.
        RetailLocationActivity location = retail(OAK);
        location.onOptionsItemSelected(new RoboMenuItem(R.id.show_normal_hours));
        RetailLocationNormalHoursActivity normal = launch(RetailLocationNormalHoursActivity.class, nextStartedActivity());
        waitForText(normal, "Saturday");
        String text = text(normal);
        // The weekly list starts on Sunday.
        assertTrue(text, text.indexOf("Sunday\n") < text.indexOf("Monday\n"));
        // Only the start of the row is checked, so the closing time's format doesn't affect the
        // test.
        assertTrue(text, lineAfter(text, "Monday").startsWith("7:30"));
        assertTrue(text, lineAfter(text, "Saturday").startsWith("9:00"));

        location.onOptionsItemSelected(new RoboMenuItem(R.id.show_specific_hours));
        RetailLocationSpecificHoursActivity specific = launch(RetailLocationSpecificHoursActivity.class, nextStartedActivity());
        // Waits for date(2), the day that holds the event, so the list has loaded at least that
        // far before it is read.
        waitForText(specific, date(2));
        text = text(specific);
        assertTrue(text, text.indexOf(date(0)) < text.indexOf(date(1)));
        int event = text.indexOf("Library Atrium - Study Break Coffee");
        // The event has to appear under the header for today plus 2 and before the next day's
        // header.
        assertTrue(text, text.indexOf(date(2)) < event && event < text.indexOf(date(3)));
        // The slice between the day-4 and day-5 headers holds that day's rows, which must include
        // 7:30 to 12:00 hours.
        assertTrue(text, text.substring(text.indexOf(date(4)), text.indexOf(date(5))).contains(time(7, 30) + " - " + time(12, 0)));

        tap(specific, "Library Atrium - Study Break Coffee");
        RetailLocationSpecificEventActivity screen = launch(RetailLocationSpecificEventActivity.class, nextStartedActivity());
        waitForText(screen, "Library Atrium");
        text = text(screen);
        assertEquals("Study Break Coffee", screen.getTitle().toString());
        // The event screen's date is expected in java.text's LONG format, not Android's, and on a
        // line of its own.
        assertTrue(text, text.contains(DateFormat.getDateInstance(DateFormat.LONG).format(
                Date.from(LocalDate.now().plusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant())) + "\n"));
        assertTrue(text, text.contains(time(20, 0) + " - " + time(22, 0) + "\n"));
        assertTrue(text, text.contains("Free coffee and cookies while they last.\n"));
        assertTrue(text, text.contains("504 Library Mall"));
    }

    @Test
    public void urlViewer() {
        URI origin = URI.create(server.apiBaseUrl());
        Intent intent = new Intent(app(), UrlActivity.class).putExtra("title", "Menu")
                .putExtra("url", origin.resolve("/files/oak-street-menu.pdf").toString());
        UrlActivity pdf = launch(UrlActivity.class, intent);
        // A PDF url shows a "PDF document" view and keeps the WebView hidden.
        waitForText(pdf, "PDF document");
        assertEquals("Menu", pdf.getTitle().toString());
        assertEquals(View.GONE, pdf.findViewById(R.id.web_view).getVisibility());

        // The same intent is reused; putExtra replaces the url, while the title stays.
        intent.putExtra("url", origin.resolve("/files/oak-street.html").toString());
        UrlActivity page = launch(UrlActivity.class, intent);
        WebView web = page.findViewById(R.id.web_view);
        // The HTML arrives through loadDataWithBaseURL rather than a URL load, so the test waits
        // for that call and then checks its data.
        waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("made-to-order paninis"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pdf_view).getVisibility());
    }

    @Test
    public void lineLengthReport() {
        Intent intent = new Intent(app(), LineLengthReportActivity.class).putExtra("locationName", "Maple");
        LineLengthReportActivity activity = launch(LineLengthReportActivity.class, intent);
        // Without a user, the screen shows a sign-in prompt instead of the choices.
        waitForText(activity, "Sign in from Settings to report line lengths.");
        assertFalse(text(activity).contains("Short (under 5 minutes)"));

        // Signing in while the screen is open must bring up the ballot without a relaunch.
        signIn("student", "student-pass");
        waitForText(activity, "Short (under 5 minutes)");
        String text = text(activity);
        assertTrue(text, text.contains("How long is the line right now?\nYour answer is shared anonymously"));
        assertFalse(text, text.contains("Sign in from Settings"));
        // Submitting before choosing an option keeps the screen open.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.line_length_vote));
        assertFalse(activity.isFinishing());
        tap(activity, "Short (under 5 minutes)");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.line_length_vote));
        // The vote is posted asynchronously, so the test waits until the server has recorded it.
        waitFor("the vote", () -> !server.votes().isEmpty());
        JsonObject vote = server.votes().get(0);
        assertEquals("Maple", vote.get("LocationName").getAsString());
        // The choice is sent as the option's id from the ballot, not its label.
        assertEquals("54730e04-d904-46d5-a0ba-25100bcf7610", vote.get("Choice").getAsString());
        assertEquals("student", vote.get("User").getAsString());
        waitFor("the screen to close", activity::isFinishing);

        // A place whose ballot can't be fetched closes the screen.
        LineLengthReportActivity nowhere = launch(LineLengthReportActivity.class,
                new Intent(app(), LineLengthReportActivity.class).putExtra("locationName", "Nowhere"));
        waitFor("the screen without a ballot to close", nowhere::isFinishing);
    }

    @Test
    public void mobileOrder() {
        RetailLocationActivity activity = retail(OAK);
        // With no app registered for the order link, the tap opens the store listing, pinned to
        // the Play Store package.
        tap(activity, "Mobile Order");
        Intent store = nextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.blackboard.mobileorder", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // Registering a resolver for the deep link makes the package manager report an app that
        // can open it. The next tap must then start that link itself with no package set, so the
        // system picks the handler.
        Intent order = new Intent(Intent.ACTION_VIEW, Uri.parse("mobileorder://menu/locationid=4107"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.blackboard.mobileorder";
        app.activityInfo.name = "com.blackboard.mobileorder.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(order, app);
        tap(activity, "Mobile Order");
        Intent opened = nextStartedActivity();
        assertEquals(order.getData(), opened.getData());
        assertEquals(null, opened.getPackage());
    }
}
