/*
 * Builds DiningCourt objects from JSON through the app's own Gson deserializers and checks the
 * timing rules the screens use: the current and next meal, whether the court is open, the status
 * line, and which normal-hours period applies. Meal and period times are set relative to the real
 * clock, so each case holds whenever the test runs.
 */
package edu.gallavan.dining.menus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the dining courts list, maps and markers show of a court: its current and next meal and its status text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiningCourtRulesTest {
    /**
     * Zone-less date-time layout for the JSON, read back by CalendarDeserializer. TIME is the US
     * 12-hour form the status text is compared against.
     */
    private static final DateTimeFormatter JSON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    /** A court as the server sends it, read by the app's deserializers; meals are name, start, end (end may be null). */
    private static DiningCourt court(Object... meals) {
        // Uses an empty NormalHours list.
        return withHours("", meals);
    }

    /**
     * meals is a flat list of triples, so the loop steps by 3. A null end leaves out the EndTime
     * key entirely, e.g. ("Brunch", t, null) yields {"Name":"Brunch","StartTime":"..."}.
     */
    private static DiningCourt withHours(String normalHours, Object... meals) {
        StringBuilder upcoming = new StringBuilder();
        for (int i = 0; i < meals.length; i += 3) {
            upcoming.append(i == 0 ? "" : ",").append("{\"Name\":\"").append(meals[i])
                    .append("\",\"StartTime\":\"").append(JSON.format((LocalDateTime) meals[i + 1])).append('"')
                    .append(meals[i + 2] == null ? "" : ",\"EndTime\":\"" + JSON.format((LocalDateTime) meals[i + 2]) + '"')
                    .append('}');
        }
        String json = "{\"LocationId\":\"maple\",\"Name\":\"Maple\",\"FormalName\":\"Maple Dining Court\","
                + "\"Type\":\"Dining Courts\",\"PhoneNumber\":\"(555) 010-2001\",\"LogoUrl\":\"/files/maple.png\","
                + "\"LineLengthCrowdsourcingEnabled\":true,\"Address\":{\"Street\":\"101 Maple Walk\",\"City\":\"Gallavan\","
                + "\"State\":\"IN\",\"ZipCode\":\"47901\"},\"Latitude\":40.4251,\"Longitude\":-86.9213,\"NormalHours\":[" + normalHours + "],"
                + "\"UpcomingMeals\":[" + upcoming + "]}";
        // The same deserializers the app registers for courts, calendars and addresses, so parsing
        // follows the app's rules.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DiningCourt.class, new DiningCourt.JsonDeserializer())
                .registerTypeAdapter(Calendar.class, new CalendarDeserializer())
                .registerTypeAdapter(Address.class, new AddressDeserializer())
                .create();
        return gson.fromJson(json, DiningCourt.class);
    }

    @Test
    public void currentAndNextMealAndStatus() {
        // Truncated to whole seconds, because the JSON format carries no fractions, so times
        // round-trip exactly.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        // The start of tomorrow, used as today's end.
        LocalDateTime midnight = LocalDate.now().plusDays(1).atStartOfDay();

        // Serving: an ended meal is passed over; the one bracketing now is current.
        DiningCourt serving = court("Breakfast", now.minusHours(3), now.minusHours(2),
                "Lunch", now.minusHours(1), now.plusHours(1), "Dinner", now.plusHours(2), now.plusHours(3));
        assertEquals("Lunch", serving.getCurrentMeal().getName());
        assertTrue(serving.isOpen().get());
        assertEquals("Serving Lunch until " + TIME.format(now.plusHours(1)), serving.getStatusText());

        // Closed with a meal later today: its time only.
        LocalDateTime later = now.plusSeconds(ChronoUnit.SECONDS.between(now, midnight) / 2);
        DiningCourt today = court("Dinner", later, midnight.minusSeconds(1));
        assertNull(today.getCurrentMeal());
        assertFalse(today.isOpen().get());
        assertEquals("Dinner", today.getNextMeal().getName());
        assertEquals("Dinner at " + TIME.format(later), today.getStatusText());

        // Next meal on another day: its date too.
        LocalDateTime tomorrow = midnight.plusHours(7);
        DiningCourt closed = court("Breakfast", tomorrow, tomorrow.plusHours(3));
        assertEquals("Opens for Breakfast on " + DateTimeFormatter.ofPattern("M/d/yy, h:mm a", Locale.US).format(tomorrow),
                closed.getStatusText());

        // Nothing ahead, or a meal without an end: no current or next meal, no status.
        DiningCourt none = court("Brunch", now.minusHours(1), null);
        assertNull(none.getCurrentMeal());
        assertNull(none.getNextMeal());
        assertFalse(none.isOpen().get());
        assertNull(none.getStatusText());
        // A court with no meals at all also has no status.
        assertNull(court().getStatusText());
    }

    @Test
    public void currentNormalHours() {
        StringBuilder periods = new StringBuilder();
        String[] names = {"Fall", "Winter Break", "Spring"};
        // Offsets in days from today: Fall and Winter Break have begun and Spring is 30 days
        // ahead, so the latest begun period is Winter Break at -7.
        int[] effective = {-60, -7, 30};
        for (int i = 0; i < 3; i++) {
            periods.append(i == 0 ? "" : ",").append("{\"Name\":\"").append(names[i]).append("\",\"EffectiveDate\":\"")
                    .append(JSON.format(LocalDate.now().plusDays(effective[i]).atStartOfDay())).append("\",\"Days\":[]}");
        }
        // The period in effect is the latest that has begun.
        assertEquals("Winter Break", withHours(periods.toString()).getCurrentNormalHours().name);
        // The text after the last ",{" keeps only Spring, which hasn't begun, so no period is in
        // effect.
        assertNull(withHours(periods.substring(periods.lastIndexOf(",{") + 1)).getCurrentNormalHours());
    }
}
