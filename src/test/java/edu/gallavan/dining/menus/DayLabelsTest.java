/*
 * Checks Utils' labels for dates around today: "Today", "Tomorrow" and "Yesterday" in the long and
 * short forms, weekday names for nearby days, and month dates further out. Each expected string is
 * built with java.time in English for the same local date and time, so the checks follow the real
 * current date. The second test moves the default time zone so that today has a daylight-saving
 * jump, and checks that labels still count calendar days.
 */
package edu.gallavan.dining.menus;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Utils' day labels, as the menu tabs, favorites and messages show dates around today. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DayLabelsTest {
    /**
     * Converts through the system default zone, so the Calendar holds the same wall-clock time
     * that day() built.
     */
    private static Calendar at(LocalDateTime time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return calendar;
    }

    /** The day so many days from today, at the given hour and minute. */
    private static LocalDateTime day(int days, int hour, int minute) {
        return LocalDate.now().plusDays(days).atTime(hour, minute);
    }

    /**
     * Locale.ENGLISH pins month and weekday names to the English the checks expect from Utils.
     */
    private static String format(String pattern, LocalDateTime time) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(time);
    }

    @Test
    public void dayLabels() {
        // The time of day does not move a date into another day's label.
        assertEquals("Today", Utils.getLongStringForDate(at(day(0, 0, 0))));
        // One minute after midnight tomorrow and one minute before midnight yesterday are the
        // edges next to today.
        assertEquals("Tomorrow", Utils.getLongStringForDate(at(day(1, 0, 1))));
        assertEquals("Yesterday", Utils.getLongStringForDate(at(day(-1, 23, 59))));
        // Three days ahead and six days back give the weekday with month and day. Seven days ahead
        // already gives the full date with the year.
        assertEquals(format("EEEE, MMM d", day(3, 12, 0)), Utils.getLongStringForDate(at(day(3, 12, 0))));
        assertEquals(format("EEEE, MMM d", day(-6, 23, 0)), Utils.getLongStringForDate(at(day(-6, 23, 0))));
        assertEquals(format("MMMM d, yyyy", day(7, 0, 0)), Utils.getLongStringForDate(at(day(7, 0, 0))));
        // Ten days back leaves out the year only when that date is in the current year, so the
        // expected pattern is chosen the same way; early in January the other branch runs.
        LocalDateTime older = day(-10, 12, 0);
        assertEquals(format(older.getYear() == LocalDate.now().getYear() ? "MMMM d" : "MMMM d, yyyy", older),
                Utils.getLongStringForDate(at(older)));

        // Beyond yesterday and tomorrow, the short form is only the abbreviated weekday, e.g.
        // "Mon".
        assertEquals("Today", Utils.getShortStringForDate(at(day(0, 23, 59))));
        assertEquals("Tomorrow", Utils.getShortStringForDate(at(day(1, 23, 59))));
        assertEquals("Yesterday", Utils.getShortStringForDate(at(day(-1, 0, 0))));
        assertEquals(format("EEE", day(2, 8, 0)), Utils.getShortStringForDate(at(day(2, 8, 0))));
        assertEquals(format("EEE", day(-2, 8, 0)), Utils.getShortStringForDate(at(day(-2, 8, 0))));

        // The date-time form puts the day label before the clock time; four days back gives the
        // full weekday name.
        assertEquals("Tomorrow, 7:05 AM", Utils.getLongStringForDateTime(at(day(1, 7, 5))));
        assertEquals(format("EEEE, h:mm a", day(-4, 19, 30)), Utils.getLongStringForDateTime(at(day(-4, 19, 30))));
    }

    @Test
    public void dayLabelsAcrossAClockChange() {
        // The default zone is global to the JVM, so it is saved and restored in finally, keeping
        // other tests unaffected. The month and day for the new zone come from a UTC calendar,
        // which shares its raw offset of zero.
        TimeZone saved = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clocks go forward an hour at 2:00 on today's date, so that day has 23 hours.
        TimeZone.setDefault(new SimpleTimeZone(0, "Spring", utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0,
                7_200_000, (utc.get(Calendar.MONTH) + 6) % 12, 1, 0, 7_200_000));
        try {
            // These calendars are made after the zone change, so they use it. Adding a day is
            // calendar arithmetic: it keeps the wall-clock time, even when the span crosses the
            // 23-hour day and is shorter than 24 hours.
            Calendar tomorrow = Calendar.getInstance(), yesterday = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            // Both must still be labelled by calendar day, not by elapsed hours.
            assertEquals("Tomorrow", Utils.getLongStringForDate(tomorrow));
            assertEquals("Yesterday", Utils.getLongStringForDate(yesterday));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
