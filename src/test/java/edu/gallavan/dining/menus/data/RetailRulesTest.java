/*
 * Two tests. The first builds retail locations from JSON through the app's Gson deserializers,
 * giving open periods and valid days as hour and day offsets from now, and checks the status text,
 * the open flag and the current and next periods. It runs under a default time zone switched so
 * that now falls just before noon. The second takes the dining courts, retail locations,
 * schedules, open periods and messages that client() gives, sends each through a Parcel, and
 * compares the results. The one-line helpers flatten each type's fields into one string so that
 * assertEquals can compare the object before and after the round trip.
 */
package edu.gallavan.dining.menus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import edu.gallavan.dining.menus.Screens;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;

/** Rules the retail screens rest on: opening periods and status text; the parcels the screens are handed. */
public class RetailRulesTest extends Screens {
    /**
     * The pattern has no offset, so the JSON carries wall-clock times in whatever default zone is
     * set when it is formatted.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A retail location as the server sends it, read by the app's deserializers; periods are hour offsets from now. */
    private static RetailLocation location(LocalDateTime now, int[] validDays, int... periods) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", UUID.randomUUID().toString());
        for (String key : new String[]{"Name", "Type", "Description", "DescriptionUrl"}) json.addProperty(key, "x");
        // A null validDays leaves out SpecificHours entirely, which is the case the "unknown"
        // assertions check.
        if (validDays != null) {
            JsonArray openTimes = new JsonArray(), days = new JsonArray();
            // Periods are read in pairs of start and end offsets, so {3, 4, -2, 1} gives 3h..4h
            // and -2h..+1h from now; an odd count throws on periods[i + 1].
            for (int i = 0; i < periods.length; i += 2) {
                JsonObject period = new JsonObject();
                period.addProperty("Start", DATE_TIME.format(now.plusHours(periods[i])));
                period.addProperty("End", DATE_TIME.format(now.plusHours(periods[i + 1])));
                openTimes.add(period);
            }
            // Day offsets become midnights, so {0, 1} marks today and tomorrow as valid days.
            for (int day : validDays) days.add(DATE_TIME.format(now.toLocalDate().plusDays(day).atStartOfDay()));
            JsonObject specific = new JsonObject();
            specific.add("OpenTimes", openTimes);
            specific.add("ValidDays", days);
            json.add("SpecificHours", specific);
        }
        // The same four adapters are registered on each call, so each location goes through the
        // app's own parsing of times and addresses.
        return new GsonBuilder()
                .registerTypeAdapter(RetailLocation.class, new RetailLocation.JsonDeserializer())
                .registerTypeAdapter(RetailLocation.OpenPeriod.class, new RetailLocation.OpenPeriod.JsonDeserializer())
                .registerTypeAdapter(Calendar.class, new CalendarDeserializer())
                .registerTypeAdapter(Address.class, new AddressDeserializer())
                .create().fromJson(json, RetailLocation.class);
    }

    private static String time(LocalDateTime at) {
        // The expected status strings are built with this short time style in the default zone.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date.from(at.atZone(ZoneId.systemDefault()).toInstant()));
    }

    @Test
    public void retailOpeningAndStatusText() {
        // Kept so the finally block can restore the JVM-wide default zone for the other tests.
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now about noon, so hours before and after now stay on today.
        int offset = Math.floorDiv(12 * 3600 - LocalDateTime.now(ZoneOffset.UTC).toLocalTime().toSecondOfDay(), 60) * 60;
        // Example: at 15:20:30 UTC, 43200 - 55230 = -12030 s; floorDiv by 60 gives -201, so the
        // offset is -12060 s (-03:21) and local time is 11:59:30. Hours -3 to +3 from now then
        // stay on today and +24 lands on tomorrow.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset)));
        try {
            // Nanos are dropped because DATE_TIME keeps whole seconds, so the end time read back
            // at the next assertion can equal now.plusHours(1) exactly.
            LocalDateTime now = LocalDateTime.now().withNano(0);
            int[] today = {0, 1};
            // The period under way is listed second, so finding it does not depend on list order;
            // its end (+1h) drives "Open until".
            RetailLocation open = location(now, today, 3, 4, -2, 1);
            assertEquals(now.plusHours(1), LocalDateTime.ofInstant(open.getCurrentOpenPeriod().getEnd().toInstant(), ZoneId.systemDefault()));
            assertEquals("Open until " + time(now.plusHours(1)), open.getStatusText());
            assertTrue(open.isOpen().get());

            // The next period today (+3h) is also listed second; on the same day the text gives
            // only a time.
            RetailLocation later = location(now, today, 25, 26, 3, 4);
            assertEquals("Will open at " + time(now.plusHours(3)), later.getStatusText());
            assertFalse(later.isOpen().get());

            // The next start (+24h) is tomorrow, so the text adds a short date before the time.
            RetailLocation tomorrow = location(now, today, -3, -2, 24, 25);
            Date start = Date.from(now.plusHours(24).atZone(ZoneId.systemDefault()).toInstant());
            assertEquals("Will open " + DateFormat.getDateInstance(DateFormat.SHORT).format(start) + " at "
                    + time(now.plusHours(24)), tomorrow.getStatusText());

            // Only a past period on a valid day gives "Closed".
            assertEquals("Closed", location(now, today, -3, -2).getStatusText());
            // When today is not among the valid days, no status text is expected, even though a
            // period exists tomorrow.
            assertNull(location(now, new int[]{1}, 24, 25).getStatusText());

            // Without SpecificHours the open state is an empty Optional and no period is found.
            RetailLocation unknown = location(now, null);
            assertNull(unknown.getStatusText());
            assertFalse(unknown.isOpen().isPresent());
            assertNull(unknown.getCurrentOpenPeriod());
            assertNull(unknown.getNextOpenPeriod());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String address(Address a) {
        // A null address prints as "-", so a location without one still compares.
        if (a == null) return "-";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) s.append(a.getAddressLine(i)).append(", ");
        // The position is added only when a latitude is set; otherwise "no position" is appended.
        return s + (a.hasLatitude() ? a.getLatitude() + "," + a.getLongitude() : "no position");
    }

    private static String location(Location l) {
        return l.getName() + "|" + l.getType() + "|" + l.getPhoneNumber() + "|" + address(l.getAddress()) + "|"
                + l.getTransactMobileOrderId() + "|" + l.getLogoUrl() + "|" + l.getStatusText() + "|" + (l.isOpen().isPresent() ? l.isOpen().get() : "unknown");
    }

    private static String court(DiningCourt c) {
        StringBuilder s = new StringBuilder(location(c) + "|" + c.getId() + "|" + c.isLineLengthCrowdsourcingEnabled());
        // Adds each normal-hours day and its meals in order, so a reordering after parcelling
        // fails the comparison.
        for (NormalScheduleDay day : c.getCurrentNormalHours().getDays()) {
            s.append("|").append(day.getName());
            for (NormalScheduleMeal meal : day.getMeals()) s.append(" ").append(meal.getName()).append(" ").append(meal.getHoursDescription());
        }
        return s.toString();
    }

    private static String period(RetailLocation.OpenPeriod p) {
        Location place = p.getLocation();
        // Start and end are compared as epoch millis; a period without a location prints "-".
        return p.getStart().getTimeInMillis() + "-" + p.getEnd().getTimeInMillis() + " " + p.getHoursDescription() + " "
                + p.getEventName() + " " + p.getNotes() + " " + (place == null ? "-" : place.getName() + " " + address(place.getAddress()));
    }

    private static String schedule(RetailLocation.NormalSchedule schedule) {
        StringBuilder s = new StringBuilder();
        for (RetailLocation.NormalSchedule.Day day : schedule.getDays()) s.append("|").append(day.getName()).append(day.getDayOfWeek()).append(day.getHours());
        return s.toString();
    }

    private static String retail(RetailLocation r) {
        StringBuilder s = new StringBuilder(location(r) + "|" + r.getId() + "|" + r.getDescriptionUrl() + "|" + r.getBannerUrl() + "|" + r.getMenuUrl());
        s.append(schedule(r.getNormalSchedule()));
        for (RetailLocation.OpenPeriod p : r.getSpecificHours()) s.append("|").append(period(p));
        return s.toString();
    }

    private static String message(Message m) {
        return m.getId() + "|" + m.getTitle() + "|" + m.getShortText() + "|" + m.getDescriptionUrl() + "|" + m.getUri() + "|"
                + m.getStart().getTimeInMillis() + "|" + (m.getEnd() == null ? null : m.getEnd().getTimeInMillis()) + "|"
                + m.getLocations() + "|" + m.getTags() + "|" + m.getLogoUrl() + "|" + m.getBannerUrl() + "|" + m.isDraft() + "|" + m.isFuture();
    }

    /** Sends the extras as Android does when it starts a screen. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds so the read starts at the first byte written instead of past the end.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test's class loader, getParcelableExtra could not find the app's Parcelable
        // classes when it unpacks the extras.
        read.setExtrasClassLoader(RetailRulesTest.class.getClassLoader());
        return read;
    }

    private static <T> List<T> all(io.reactivex.Observable<List<LocationCategory<T>>> store) {
        List<T> all = new ArrayList<>();
        // Only the first emission is used; its categories are flattened into one list of
        // locations.
        store.take(1).subscribe(types -> { for (LocationCategory<T> type : types) all.addAll(type.getLocations()); });
        // The list is filled in the subscriber, and the method returns only after waitFor is given
        // the non-empty check.
        waitFor("the locations", () -> !all.isEmpty());
        return all;
    }

    @Test
    public void parcelRoundTrips() {
        for (DiningCourt c : all(client().diningCourts.observe())) {
            // Each court is compared by its flattened string before and after travelling as an
            // Intent extra.
            DiningCourt read = parcelled(new Intent().putExtra("location", c)).getParcelableExtra("location");
            assertEquals(court(c), court(read));
        }
        for (RetailLocation r : all(client().retailLocations.observe())) {
            // The schedule and the specific hours also travel as their own extras, the hours as a
            // parcelable ArrayList.
            Intent intent = parcelled(new Intent().putExtra("location", r).putExtra("schedule", r.getNormalSchedule())
                    .putParcelableArrayListExtra("hours", new ArrayList<>(r.getSpecificHours())));
            assertEquals(retail(r), retail(intent.getParcelableExtra("location")));
            assertEquals(schedule(r.getNormalSchedule()), schedule(intent.getParcelableExtra("schedule")));
            List<RetailLocation.OpenPeriod> hours = intent.getParcelableArrayListExtra("hours");
            // Read-back hours are compared by index, so the order of the list must survive
            // parcelling.
            for (int i = 0; i < hours.size(); i++) {
                assertEquals(period(r.getSpecificHours().get(i)), period(hours.get(i)));
                // Each open period is also sent alone, as a screen that shows a single event would
                // receive it.
                Intent event = parcelled(new Intent().putExtra("openPeriod", r.getSpecificHours().get(i)));
                assertEquals(period(r.getSpecificHours().get(i)), period(event.getParcelableExtra("openPeriod")));
            }
        }
        // A one-element array lets the lambda store the map; generic array creation leaves it
        // unchecked.
        Map<UUID, Message>[] messages = new Map[1];
        client().messages.observe().take(1).subscribe(m -> messages[0] = m);
        waitFor("the messages", () -> messages[0] != null);
        for (Message m : messages[0].values()) {
            // Messages go straight through writeParcelable and readParcelable, with no Intent.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(m, 0);
            parcel.setDataPosition(0);
            assertEquals(message(m), message(parcel.readParcelable(Message.class.getClassLoader())));
            parcel.recycle();
        }
    }
}
