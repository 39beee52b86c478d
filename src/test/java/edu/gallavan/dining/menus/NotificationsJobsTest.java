/*
 * Robolectric tests for the notification settings screens, push handling and device registration.
 * Settings tests click checkboxes and rows, then poll the student's server record through
 * waitForStored until the change appears; several also check that an earlier opt-out survives a
 * later change. Meal settings are read back by concatenating every setting for a meal, so
 * substring checks can count how many settings hold a value. Push tests feed RemoteMessages to
 * MenusMessagingService directly and follow each posted notification's pending intent to the
 * intent it opens. Device registration counts server registrations before and after, so only new
 * ones are examined.
 */
package edu.gallavan.dining.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import edu.gallavan.dining.menus.data.Time;
import edu.gallavan.dining.menus.data.UserMealNotificationSetting;
import edu.gallavan.dining.menus.data.UserSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Jobs 24 to 29: notification settings, pushes and device registration. */
public class NotificationsJobsTest extends Screens {
    /**
     * Server ids of the Events tag and of two messages.
     */
    private static final String EVENTS_TAG = "f2b7d0ad-e773-46cf-b001-d1b5dbbfcdb0";
    private static final String WELCOME_MESSAGE = "9bd804c7-e3b7-4c27-babd-edb3dbe5a2a3";
    private static final String OTHER_MESSAGE = "5f0c7a4e-2d1b-4c8e-9a63-0b7e1d2c3f40";

    /** The view with the given id in the list row that shows the given text. */
    private static <T extends View> T inRow(Activity activity, String shown, int id) {
        // Climbs from the text view until an ancestor contains a view with the id; the text must
        // be on screen and some ancestor must hold that view.
        waitForText(activity, shown);
        View row = find(activity.getWindow().getDecorView(), shown);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    private static JsonObject u() {
        // The student's user record from the test server; predicates call this on every poll.
        return server.user("student");
    }

    private static void waitForStored(String what, Predicate<JsonObject> stored) {
        // Polls until the predicate holds for the student's record, naming the awaited change in
        // the failure message.
        waitFor(what + " stored on the server", () -> stored.test(u()));
    }

    /** The user's settings for the meal, one after another. */
    private static String mealSetting(JsonObject user, String meal) {
        StringBuilder settings = new StringBuilder();
        for (JsonElement setting : user.getAsJsonArray("UserMealNotificationSettings")) {
            // Joins the JSON of every setting for the meal; for example, two Lunch settings at
            // 12:05 give a string that contains "12:05:00" twice.
            if (setting.getAsJsonObject().get("Meal").getAsString().equals(meal)) settings.append(setting);
        }
        return settings.toString();
    }

    @Test
    public void notificationSettings() {
        signIn("editor", "editor-pass");
        NotificationSettingsActivity activity = launch(NotificationSettingsActivity.class);
        // Lines are joined with newlines, so this waits for both rows with their labels and states
        // in that order.
        waitForText(activity, "Message Notifications\nEnabled\nFavorite Notifications\nEnabled");
        // A one-element array lets the lambda store the first emitted user, which take(1) limits
        // to one.
        UserSettings[] holder = {null};
        client().currentUser.observe().take(1).subscribe(user -> holder[0] = new UserSettings(user.get()));
        waitFor("the user", () -> holder[0] != null);
        holder[0].setOptOutOfFavorites(true);
        client().updateUserSettings(holder[0]);
        // A change made through the client must show on the already open screen.
        waitForText(activity, "Message Notifications\nEnabled\nFavorite Notifications\nDisabled");

        tap(activity, "Message Notifications");
        assertEquals(NotificationSettingsMessagesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        tap(activity, "Favorite Notifications");
        assertEquals(NotificationSettingsFavoritesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageNotifications() {
        signIn("student", "student-pass");
        NotificationSettingsMessagesActivity activity = launch(NotificationSettingsMessagesActivity.class);
        // Unchecking Events adds that tag's id to UserTagOptOuts.
        inRow(activity, "Events", R.id.checkbox).performClick();
        waitForStored("the Events opt-out", u -> u.getAsJsonArray("UserTagOptOuts").toString().contains(EVENTS_TAG));

        activity.findViewById(R.id.messages_checkbox).performClick();
        waitForStored("the messages opt-out", u -> u.get("OptOutOfMessageNotifications").getAsBoolean());
        // Turning all messages off keeps the tag opt-out and hides the tag list.
        assertTrue(u().getAsJsonArray("UserTagOptOuts").toString().contains(EVENTS_TAG));
        assertEquals(View.GONE, activity.findViewById(R.id.tag_subscriptions).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void favoriteNotifications() {
        signIn("student", "student-pass");
        NotificationSettingsFavoritesActivity activity = launch(NotificationSettingsFavoritesActivity.class);
        // Unchecking Dinner sets OptOut on the Dinner meal setting; unchecking Birch stores the
        // lowercase location key.
        inRow(activity, "Dinner", R.id.checkbox).performClick();
        waitForStored("the Dinner opt-out", u -> mealSetting(u, "Dinner").contains("\"OptOut\":true"));
        inRow(activity, "Birch", R.id.checkbox).performClick();
        waitForStored("the Birch opt-out", u -> u.getAsJsonArray("UserLocationFavoriteNotificationOptOuts").toString().contains("\"birch\""));
        // The later Birch change must not overwrite the Dinner opt-out.
        assertTrue(mealSetting(u(), "Dinner").contains("\"OptOut\":true"));

        tap(activity, "Frequency");
        assertEquals(NotificationSettingsFavoritesFrequencyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        inRow(activity, "Allow favorite notifications", R.id.checkbox).performClick();
        waitForStored("the favorites opt-out", u -> u.get("OptOutOfFavoriteNotifications").getAsBoolean());
        // Turning favorite notifications off hides the meal and location rows.
        waitFor("the meals hidden", () -> !text(activity).contains("Birch"));
    }

    /** A Lunch setting at the given time, read back as the app reads one from a parcel. */
    private static UserMealNotificationSetting lunchAt(int hour, int minute) {
        // Fields are written in the order the CREATOR reads them: meal name, Time, then a zero
        // byte.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("Lunch");
        parcel.writeParcelable(new Time(hour, minute), 0);
        parcel.writeByte((byte) 0);
        // Rewinds the parcel so that reading starts at the first field, not at the end of the
        // writes.
        parcel.setDataPosition(0);
        return UserMealNotificationSetting.CREATOR.createFromParcel(parcel);
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void favoriteNotificationFrequency() {
        signIn("student", "student-pass");
        // Two Lunch settings: a new time given to the one later in the list is kept for both.
        UserSettings[] holder = {null};
        client().currentUser.observe().take(1).subscribe(user -> holder[0] = new UserSettings(user.get()));
        waitFor("the user", () -> holder[0] != null);
        // Two Lunch settings, at 10:30 and 11:00, are stored before the screen opens.
        holder[0].setMealFavoriteSettings(Arrays.asList(lunchAt(10, 30), lunchAt(11, 0)));
        client().updateUserSettings(holder[0]);
        waitForStored("two Lunch settings", u -> mealSetting(u, "Lunch").contains("10:30:00"));
        NotificationSettingsFavoritesFrequencyActivity activity = launch(NotificationSettingsFavoritesFrequencyActivity.class);
        waitForText(activity, "Lunch");
        RecyclerView rows = activity.findViewById(R.id.settings_notifications_favorites_frequency);
        TimePicker lunch = null;
        // Picks the row whose label is Lunch; the picker stays null if no such row is bound.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.primary_text);
            if (name != null && name.getText().toString().equals("Lunch")) lunch = rows.getChildAt(i).findViewById(R.id.timePicker);
        }
        lunch.setHour(12);
        // The minute is read back from the picker, so a minute of 0 gives the quoted "12:00:00".
        String time = String.format("\"12:%02d:00\"", lunch.getMinute());
        // With limit -1, split keeps empty pieces, so three pieces mean the time appears exactly
        // twice, once in each Lunch setting.
        waitForStored("the Lunch times", u -> mealSetting(u, "Lunch").split(time, -1).length == 3);

        tap(activity, "Once per day");
        waitForStored("once per day", u -> u.has("FavoriteNotificationsOncePerDayTime"));
        // Choosing once per day stores a daily time of 08:00:00 and hides the per-meal times.
        assertEquals("08:00:00", u().get("FavoriteNotificationsOncePerDayTime").getAsString());
        waitFor("the meal times hidden", () -> !text(activity).contains("Lunch"));

        tap(activity, "Before each meal");
        // Switching back removes the daily time field and shows the meal rows again.
        waitForStored("before each meal", u -> !u.has("FavoriteNotificationsOncePerDayTime"));
        waitForText(activity, "Lunch");
    }

    @Test
    public void pushNotifications() {
        // The baseline count lets the final wait ignore registrations made before this test.
        int registered = server.deviceRegistrations().size();
        MenusMessagingService service = Robolectric.buildService(MenusMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both channels must exist once the service is created.
        assertNotNull(manager.getNotificationChannel("messageChannel"));
        assertNotNull(manager.getNotificationChannel("favoritesChannel"));

        Map<String, String> data = new HashMap<>();
        // A push without a type posts nothing.
        data.put("title", "No type");
        service.onMessageReceived(new RemoteMessage(data));
        // The map is reused, so later pushes keep the type and text and replace only the id and
        // title.
        data.put("type", "message");
        data.put("id", WELCOME_MESSAGE);
        data.put("title", "Welcome back!");
        data.put("text", "Dining courts are open.");
        service.onMessageReceived(new RemoteMessage(data));
        data.put("id", OTHER_MESSAGE);
        data.put("title", "Menu change");
        service.onMessageReceived(new RemoteMessage(data));
        // Clearing the map means the favorites push carries no id.
        data.clear();
        data.put("type", "upcomingFavorites");
        data.put("title", "Favorites today");
        data.put("text", "Pancakes at Maple");
        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Three notifications: the two messages and the favorites push, while the push without a
        // type posts none.
        assertEquals(3, posted.size());
        Intent message = opened(posted, "Welcome back!");
        assertEquals(MessageViewActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(UUID.fromString(WELCOME_MESSAGE), message.getSerializableExtra(MessageViewActivity.MESSAGE_ID_ARGUMENT));
        assertEquals(UUID.fromString(OTHER_MESSAGE), opened(posted, "Menu change").getSerializableExtra(MessageViewActivity.MESSAGE_ID_ARGUMENT));
        FavoritesActivity favorites = launch(FavoritesActivity.class, opened(posted, "Favorites today"));
        // The favorites notification opens the favorites screen on page 1.
        assertEquals(1, ((ViewPager) favorites.findViewById(R.id.favoritesPager)).getCurrentItem());

        // The app's start registers once, the new token once more.
        service.onNewToken("new-token");
        // At least two because registrations are only counted up, so extra ones do not fail the
        // test.
        waitFor("the device registered again", () -> server.deviceRegistrations().size() >= registered + 2);
    }

    /** The intent the notification with that title opens: the last of its task stack. */
    private static Intent opened(List<Notification> posted, String title) {
        for (Notification notification : posted) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // The pending intent holds a task stack, and the last intent is the screen on top.
                Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
                return stack[stack.length - 1];
            }
        }
        // Fails the test when no notification has the title.
        throw new AssertionError("No notification " + title);
    }

    @Test
    public void deviceRegistration() {
        int registered = server.deviceRegistrations().size();
        // The student's id is read from the server record before sign-in, to match the
        // registration.
        String studentId = u().get("UserId").getAsString();
        signIn("student", "student-pass");
        // skip drops the registrations that existed before sign-in.
        waitFor("the student's device registration", () -> server.deviceRegistrations().stream().skip(registered)
                .anyMatch(r -> r.has("UserId") && r.get("UserId").getAsString().equals(studentId)));
        // The first new registration that carries a UserId is taken as the student's.
        JsonObject registration = server.deviceRegistrations().stream().skip(registered)
                .filter(r -> r.has("UserId")).findFirst().get();
        // The stored token must equal the messaging library's current token, with the version name
        // from BuildConfig and a non-empty device model.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registration.get("DeviceToken").getAsString());
        assertTrue(registration.get("DeviceModel").getAsString().length() > 0);
        assertEquals(BuildConfig.VERSION_NAME, registration.get("AppVersion").getAsString());
    }
}
