/*
 * Checks the data rules the menu screens rely on. CalendarDeserializer must accept several date
 * and time forms and return null on unreadable input. UserDietaryTags modes must decide whether
 * items built from allergen JSON are shown or flagged. Menu must pick a meal by time or by name.
 * Items and menus are parsed with the app's Gson deserializers, so the rules are tested on the
 * objects the app builds.
 */
package edu.gallavan.dining.menus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the menu jobs rest on: dates from the API, dietary-tag settings, choosing a meal. */
@RunWith(RobolectricTestRunner.class)
public class MenusRulesTest {
    /**
     * Menu has no adapter of its own and is read by Gson's reflection. These adapters handle the
     * nested items, stations and times.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Item.class, new Item.JsonDeserializer())
            .registerTypeAdapter(Station.class, new Station.JsonDeserializer())
            .registerTypeAdapter(Time.class, new Time.Deserializer())
            .create();

    /**
     * Calls the deserializer directly with no Gson context, on a single JSON string.
     */
    private static Calendar parse(String value) {
        return new CalendarDeserializer().deserialize(new JsonPrimitive(value), Calendar.class, null);
    }

    /**
     * Calendar months count from zero, so 1 is added to let callers write months 1 to 12.
     */
    private static void assertDate(Calendar calendar, int year, int month, int day) {
        assertEquals(year, calendar.get(Calendar.YEAR));
        assertEquals(month, calendar.get(Calendar.MONTH) + 1);
        assertEquals(day, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void calendarDeserializerFormatsAndFallbacks() {
        Calendar local = parse("2024-03-05T17:30:00");
        assertDate(local, 2024, 3, 5);
        assertEquals(17, local.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, local.get(Calendar.MINUTE));

        // 17:30 at GMT+02:00 is 15:30 UTC. Comparing epoch millis makes the check independent of
        // the default time zone.
        assertEquals(java.time.Instant.parse("2024-03-05T15:30:00Z").toEpochMilli(),
                parse("2024-03-05T17:30:00GMT+02:00").getTimeInMillis());

        assertDate(parse("12/25/2023"), 2023, 12, 25);
        assertDate(parse("2023-12-25"), 2023, 12, 25);

        // A time with no date is placed on today's date.
        Calendar time = parse("08:15:30");
        assertDate(time, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1,
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.MINUTE));
        assertEquals(30, time.get(Calendar.SECOND));

        // Unreadable or empty text gives null rather than an exception.
        assertNull(parse("soon"));
        assertNull(parse(""));
    }

    private static Item item(String... tags) {
        StringBuilder allergens = new StringBuilder();
        // Each tag becomes an allergen with Value true.
        for (String tag : tags) allergens.append(allergens.length() == 0 ? "" : ",").append("{\"Name\":\"").append(tag).append("\",\"Value\":true}");
        // An Eggs allergen with Value false is always appended, so a false tag must never count as
        // present; item() with no tags holds only that entry.
        allergens.append(tags.length == 0 ? "" : ",").append("{\"Name\":\"Eggs\",\"Value\":false}");
        // Each item gets a random ID, so items built with the same tags are still distinct.
        return GSON.fromJson("{\"ID\":\"" + java.util.UUID.randomUUID() + "\",\"Name\":\"x\",\"Nutrition\":[],\"Allergens\":["
                + allergens + "]}", Item.class);
    }

    @Test
    public void userDietaryTagsSettings() {
        UserDietaryTags tags = new UserDietaryTags();
        assertEquals(UserDietaryTags.Mode.NORMAL, tags.getSetting("Milk"));
        assertTrue(tags.shouldBeShown(item("Milk")));
        assertFalse(tags.shouldBeFlagged(item("Milk")));

        // set returns true only when the mode changes, so repeating FLAG returns false.
        assertTrue(tags.set("Milk", UserDietaryTags.Mode.FLAG));
        assertFalse(tags.set("Milk", UserDietaryTags.Mode.FLAG));
        assertEquals(UserDietaryTags.Mode.FLAG, tags.getSetting("Milk"));
        // FLAG marks an item only when it carries the tag, whatever other tags it has.
        assertTrue(tags.shouldBeFlagged(item("Milk", "Wheat")));
        assertFalse(tags.shouldBeFlagged(item("Wheat")));
        assertFalse(tags.shouldBeFlagged(item()));

        // A new mode replaces the old one.
        assertTrue(tags.set("Milk", UserDietaryTags.Mode.HIDE));
        assertEquals(UserDietaryTags.Mode.HIDE, tags.getSetting("Milk"));
        // A HIDE tag no longer flags, and it hides any item carrying it, even alongside other
        // tags.
        assertFalse(tags.shouldBeFlagged(item("Milk")));
        assertFalse(tags.shouldBeShown(item("Milk", "Wheat")));
        assertTrue(tags.shouldBeShown(item("Wheat")));

        assertTrue(tags.set("Vegan", UserDietaryTags.Mode.SHOW_ONLY));
        assertEquals(UserDietaryTags.Mode.SHOW_ONLY, tags.getSetting("Vegan"));
        // With Vegan on SHOW_ONLY, only items tagged Vegan are shown. Milk still on HIDE removes a
        // Vegan item that also has Milk.
        assertTrue(tags.shouldBeShown(item("Vegan", "Wheat")));
        assertFalse(tags.shouldBeShown(item("Wheat")));
        assertFalse(tags.shouldBeShown(item("Vegan", "Milk")));

        assertTrue(tags.set("Milk", UserDietaryTags.Mode.NORMAL));
        assertEquals(UserDietaryTags.Mode.NORMAL, tags.getSetting("Milk"));
        // Once Milk is back to NORMAL, the Vegan and Milk item shows; setting NORMAL again changes
        // nothing and returns false.
        assertTrue(tags.shouldBeShown(item("Vegan", "Milk")));
        assertFalse(tags.set("Milk", UserDietaryTags.Mode.NORMAL));

        // Carried in a parcel, the settings come back as they were.
        tags.set("Wheat", UserDietaryTags.Mode.FLAG);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(tags, 0);
        // Rewinds the parcel to its start, so the read begins where the write did.
        parcel.setDataPosition(0);
        UserDietaryTags read = parcel.readParcelable(UserDietaryTags.class.getClassLoader());
        for (String tag : new String[]{"Milk", "Vegan", "Wheat"}) assertEquals(tags.getSetting(tag), read.getSetting(tag));
    }

    /**
     * Today at the given hour and minute; the seconds keep their current value, which the boundary
     * checks below don't depend on.
     */
    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Test
    public void menuMealForDateAndByName() {
        // Brunch is Closed and has no hours.
        Menu menu = GSON.fromJson("{\"Meals\":["
                + "{\"Name\":\"Breakfast\",\"Status\":\"Open\",\"Hours\":{\"StartTime\":\"07:00:00\",\"EndTime\":\"10:00:00\"}},"
                + "{\"Name\":\"Brunch\",\"Status\":\"Closed\"},"
                + "{\"Name\":\"Lunch\",\"Status\":\"Open\",\"Hours\":{\"StartTime\":\"11:00:00\",\"EndTime\":\"14:00:00\"}}]}", Menu.class);
        // getMealForDate returns the open meal in progress, or the next one to start. At 6:00 and
        // 9:59 that is Breakfast; from 10:00, when Breakfast ends, it is Lunch. At 14:00 Lunch has
        // ended and nothing is left, so the result is null. Closed Brunch is never picked.
        assertEquals("Breakfast", menu.getMealForDate(at(6, 0)).getName());
        assertEquals("Breakfast", menu.getMealForDate(at(9, 59)).getName());
        assertEquals("Lunch", menu.getMealForDate(at(10, 0)).getName());
        assertEquals("Lunch", menu.getMealForDate(at(13, 30)).getName());
        assertNull(menu.getMealForDate(at(14, 0)));

        assertEquals("Brunch", menu.getMealByName("Brunch").getName());
        // Name lookup is case-sensitive, and an unknown name gives null.
        assertNull(menu.getMealByName("lunch"));
        assertNull(menu.getMealByName("Dinner"));
    }
}
