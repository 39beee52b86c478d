/*
 * Robolectric tests for the message list, a single message, a missing message and admin mode, all
 * run against the inherited test server. The tests check list order by comparing text positions,
 * read state through bold titles, and server read marks after a message is opened. rowOf and bold
 * both look up a view by its title text, and pull fires the refresh listener without touching the
 * spinner, so the caller sets it first. adminSettings turns on admin mode before launching the
 * list, because the list shows the hidden messages only in that mode.
 */
package edu.gallavan.dining.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "w360dp-h1400dp")
public class MessagesJobsTest extends Screens {
    /**
     * Message ids known to the test server.
     */
    private static final String WELCOME = "9bd804c7-e3b7-4c27-babd-edb3dbe5a2a3";
    private static final String PIZZA = "a97aaedc-a71f-4c69-a70c-7f8fc51f383b";
    private static final String ALLERGENS = "13beea5c-40a1-4dee-b8d2-fd775b7b16c0";

    /**
     * Unread titles are bold: this is true only when the typeface style is exactly BOLD.
     */
    private static boolean bold(MessagesViewActivity activity, String title) {
        return find(activity.getWindow().getDecorView(), title).getTypeface().getStyle() == Typeface.BOLD;
    }

    private static View rowOf(MessagesViewActivity activity, String title) {
        // The row is taken to be the title's grandparent, which ties this helper to the item
        // layout's depth.
        return (View) find(activity.getWindow().getDecorView(), title).getParent().getParent();
    }

    /** What a pull does: the layout's listener, kept in a private field. */
    static void pull(SwipeRefreshLayout refresh) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void messages() {
        signIn("student", "student-pass");
        MessagesViewActivity activity = launch(MessagesViewActivity.class);
        // Waits until each row's tags and locations are bound, not just the titles.
        waitFor("tags and locations", () -> text(activity).contains("Maple, Birch, Cedar") && text(activity).contains("Nutrition"));
        String text = text(activity);
        // Checks order by text position: the pizza message comes before Welcome back, which comes
        // before New allergen labels.
        assertTrue(text.indexOf("Late-night pizza at Maple") < text.indexOf("Welcome back!"));
        assertTrue(text.indexOf("Welcome back!") < text.indexOf("New allergen labels"));
        // These titles are withheld from a non-admin student; adminSettings shows the first two
        // for an editor in admin mode.
        assertFalse(text.contains("Finals week hours"));
        assertFalse(text.contains("Spring menu preview"));
        assertFalse(text.contains("Fall picnic"));
        assertEquals(View.GONE, rowOf(activity, "New allergen labels").findViewById(R.id.message_admin_indicator).getVisibility());
        waitFor("unread in bold", () -> bold(activity, "New allergen labels"));

        // Marking the message read through the client must unbold it on the open list.
        client().markMessageRead(UUID.fromString(ALLERGENS));
        waitFor("read not bold", () -> !bold(activity, "New allergen labels"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        refresh.setRefreshing(true);
        pull(refresh);
        // The screen must stop the spinner when the refresh completes.
        waitFor("the refresh to end", () -> !refresh.isRefreshing());
        tap(activity, "Welcome back!");
        // The tapped row passes its id as a UUID extra.
        assertEquals(UUID.fromString(WELCOME), nextStartedActivity().getSerializableExtra("messageId"));
    }

    @Test
    public void message() {
        signIn("student", "student-pass");
        MessageViewActivity activity = launch(MessageViewActivity.class,
                new Intent(app(), MessageViewActivity.class).putExtra("messageId", UUID.fromString(WELCOME)));
        // Waits for Cedar, the last location, so that the whole body is bound.
        waitForText(activity, "Cedar");
        String text = text(activity);
        assertTrue(text.contains("Welcome back!"));
        assertTrue(text.contains("News"));
        assertTrue(text.contains("Maple") && text.contains("Birch"));
        assertFalse(((TextView) activity.findViewById(R.id.message_start_time)).getText().toString().isEmpty());
        // For the welcome message the banner shows, while the admin note and link button stay
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_admin_note).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.url).getVisibility());
        WebView web = activity.findViewById(R.id.web_view);
        // The body is loaded into the WebView from a file path on the server.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/files/welcome.html"));
        // Opening a message marks it read on the server.
        waitFor("the read mark on the server", () -> server.readMessages("student").contains(WELCOME));

        tap(activity, "Maple");
        Intent court = nextStartedActivity();
        assertEquals(DiningCourtActivity.class.getName(), court.getComponent().getClassName());
        assertEquals("Maple", court.getStringExtra("locationName"));

        MessageViewActivity pizza = launch(MessageViewActivity.class,
                new Intent(app(), MessageViewActivity.class).putExtra("messageId", UUID.fromString(PIZZA)));
        waitForText(pizza, "Late-night pizza at Maple");
        // The pizza message has a link, and clicking it must start a view intent with that
        // address.
        pizza.findViewById(R.id.url).performClick();
        assertEquals("https://dining.example/events/late-night-pizza", nextStartedActivity().getDataString());
    }

    @Test
    public void messageUnavailable() {
        // A random id matches no message, and no one is signed in.
        MessageViewActivity activity = launch(MessageViewActivity.class,
                new Intent(app(), MessageViewActivity.class).putExtra("messageId", UUID.randomUUID()));
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Message Unavailable", dialog.getTitle());
        // The dialog's positive button must close the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", activity::isFinishing);
    }

    @Test
    public void adminSettings() {
        signIn("editor", "editor-pass");
        AdminSettingsActivity admin = launch(AdminSettingsActivity.class);
        CheckBox box = admin.findViewById(R.id.messages_admin_mode_checkbox);
        // Admin mode is turned on before the list is launched, so the list loads hidden messages
        // and marks them with the admin indicator.
        box.performClick();
        MessagesViewActivity activity = launch(MessagesViewActivity.class);
        waitForText(activity, "Spring menu preview");
        assertTrue(text(activity).contains("Finals week hours"));
        assertEquals(View.VISIBLE, rowOf(activity, "Spring menu preview").findViewById(R.id.message_admin_indicator).getVisibility());
        assertEquals(View.VISIBLE, rowOf(activity, "Finals week hours").findViewById(R.id.message_admin_indicator).getVisibility());
    }
}
