/*
 * Static helpers shared across the app: day-relative date labels, day-level calendar comparisons,
 * address and distance strings, deep copies of Parcelable lists, and small collection utilities
 * driven by Transformer or Predicate callbacks. The three date-label methods all measure their
 * input with daysBetweenDates. That method truncates both calendars through dateWithoutTime before
 * subtracting, so the chosen label depends only on calendar days and not on the hour. No method
 * keeps state between calls; each one reads the current time afresh.
 */
package edu.gallavan.dining.menus;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Picks a label from the day offset d against now. Older than six days within this year gives
     * month and day. From -6 to -2 and from 2 to 6 it gives the abbreviated weekday. -1, 0 and 1
     * give fixed words. Anything else, meaning more than six days ahead or older in another year,
     * goes to DateUtils.formatSameDayTime. Since d is not 0 there, that call shows a date rather
     * than a time. For example, three days ago yields a weekday name, while eight days ahead
     * reaches the last branch.
     */
    static CharSequence getShortStringForDate(Calendar calendar) {
        long time = calendar.getTimeInMillis();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long daysBetweenDates = daysBetweenDates(calendar, Calendar.getInstance());

        SimpleDateFormat formatter;

        if (daysBetweenDates < -6 && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            formatter = new SimpleDateFormat("MMM d", Locale.ENGLISH);
            return formatter.format(calendar.getTime());
        } else if (-6 <= daysBetweenDates && daysBetweenDates <= -2) {
            formatter = new SimpleDateFormat("EEE", Locale.ENGLISH);
            return formatter.format(calendar.getTime());
        } else if (daysBetweenDates == -1) {
            return "Yesterday";
        } else if (daysBetweenDates == 0) {
            return "Today";
        } else if (daysBetweenDates == 1) {
            return "Tomorrow";
        } else if (2 <= daysBetweenDates && daysBetweenDates <= 6) {
            formatter = new SimpleDateFormat("EEE", Locale.ENGLISH);
            return formatter.format(calendar.getTime());
        } else {
            return DateUtils.formatSameDayTime(time, currentTime, java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        }
    }

    /**
     * Uses the same day ranges as getShortStringForDate but always formats through
     * SimpleDateFormat. The quoted patterns such as 'Today' emit only the literal word and ignore
     * the date. Dates more than six days ahead, or older ones from another year, get the full
     * month name, day and year.
     */
    public static CharSequence getLongStringForDate(Calendar calendar) {
        long daysBetweenDates = daysBetweenDates(calendar, Calendar.getInstance());

        SimpleDateFormat formatter;

        if (daysBetweenDates < -6 && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
            formatter = new SimpleDateFormat("MMMM d", Locale.ENGLISH);
        else if (-6 <= daysBetweenDates && daysBetweenDates <= -2)
            formatter = new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH);
        else if (daysBetweenDates == -1)
            formatter = new SimpleDateFormat("'Yesterday'", Locale.ENGLISH);
        else if (daysBetweenDates == 0)
            formatter = new SimpleDateFormat("'Today'", Locale.ENGLISH);
        else if (daysBetweenDates == 1)
            formatter = new SimpleDateFormat("'Tomorrow'", Locale.ENGLISH);
        else if (2 <= daysBetweenDates && daysBetweenDates <= 6)
            formatter = new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH);
        else
            formatter = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);

        return formatter.format(calendar.getTime());
    }

    /**
     * Date-and-time version of the same branching, adding hour, minutes and an AM/PM marker in
     * English. Only the last branch includes the year.
     */
    static CharSequence getLongStringForDateTime(Calendar calendar) {
        long daysBetweenDates = daysBetweenDates(calendar, Calendar.getInstance());

        SimpleDateFormat formatter;

        if (daysBetweenDates < -6 && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
            formatter = new SimpleDateFormat("MMM d, h:mm aa", Locale.ENGLISH);
        else if (-6 <= daysBetweenDates && daysBetweenDates <= -2)
            formatter = new SimpleDateFormat("EEEE, h:mm aa", Locale.ENGLISH);
        else if (daysBetweenDates == -1)
            formatter = new SimpleDateFormat("'Yesterday', h:mm aa", Locale.ENGLISH);
        else if (daysBetweenDates == 0)
            formatter = new SimpleDateFormat("'Today', h:mm aa", Locale.ENGLISH);
        else if (daysBetweenDates == 1)
            formatter = new SimpleDateFormat("'Tomorrow', h:mm aa", Locale.ENGLISH);
        else if (2 <= daysBetweenDates && daysBetweenDates <= 6)
            formatter = new SimpleDateFormat("EEEE, h:mm aa", Locale.ENGLISH);
        else
            formatter = new SimpleDateFormat("MMM d, yyyy h:mm aa", Locale.ENGLISH);

        return formatter.format(calendar.getTime());
    }

    /**
     * Returns date1 minus date2 in whole calendar days, positive when date1 is later. Both are
     * copied and set to midnight first. So a calendar late in the evening two days ahead still
     * yields exactly 2, not 2 plus a fraction.
     */
    private static long daysBetweenDates(Calendar date1, Calendar date2) {
        date1 = dateWithoutTime(date1);
        date2 = dateWithoutTime(date2);

        long difference = date1.getTimeInMillis() - date2.getTimeInMillis();

        // Rounds to the nearest whole day, since a clock change makes a day 23 or 25 hours long.
        return Math.round(difference / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Compares year and day-of-year as each calendar reports them in its own time zone; the time
     * of day is ignored.
     */
    public static boolean datesOnSameDay(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Linear scan that stops at the first same-day entry; an empty list gives false.
     */
    public static boolean containsDate(Calendar date, List<Calendar> dates) {
        for (Calendar calendar : dates) {
            if (datesOnSameDay(calendar, date))
                return true;
        }
        return false;
    }

    /**
     * Works on a clone, so the caller's calendar is left unchanged. HOUR_OF_DAY is cleared rather
     * than HOUR, so afternoon times also drop to midnight.
     */
    static Calendar dateWithoutTime(Calendar date) {
        date = (Calendar) date.clone();

        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date;
    }

    /**
     * Null passes through as null; otherwise the calendar takes the default time zone and locale
     * from Calendar.getInstance.
     */
    public static Calendar dateToCalendar(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The second field runs 0 to 59, so the result runs from 60 down to 1; at exactly the top of a
     * minute it reports a full 60.
     */
    static long secondsUntilNextMinute() {
        return (60 - (new GregorianCalendar().get(Calendar.SECOND)));
    }

    static String stringForAddress(Address address) {
        if (address == null) {
            return "";
        } else {
            List<String> addressLines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressLines.add(address.getAddressLine(i));
            }
            return TextUtils.join(", ", addressLines);
        }
    }

    // Distance is given in meters
    public static String stringForDistance(Context context, float distance, boolean longStyle) {
        // Converts meters to feet and then to miles; above 0.2 miles (about 1056 feet or 322
        // meters) the miles resource is used. For example, 500 meters is about 1640 feet, or 0.31
        // miles, so the miles string is chosen. 100 meters is about 328 feet and gets the feet
        // string.
        double feet = distance * 3.28084;
        double miles = feet / 5280;
        if (miles > 0.2) {
            return context.getString(longStyle ? R.string.distance_miles_long : R.string.distance_miles_short, miles);
        } else {
            return context.getString(longStyle ? R.string.distance_feet_long : R.string.distance_feet_short, feet);
        }
    }

    // Copies a Parcelable by writing it to a Parcel and reading it back
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T cloneParcelable(T parcelable) {
        // Round-tripping through a Parcel yields a separate object built by the class's CREATOR.
        // setDataPosition(0) rewinds so the read starts at what was just written. The object's own
        // class loader lets readParcelable find that CREATOR. The parcel is recycled once the copy
        // is read.
        Parcel p = Parcel.obtain();
        p.writeParcelable(parcelable, 0);
        p.setDataPosition(0);
        T cloned = p.readParcelable(parcelable.getClass().getClassLoader());
        p.recycle();
        return cloned;
    }

    /**
     * Returns a new list of the same length and order, each element copied through
     * cloneParcelable.
     */
    public static <T extends Parcelable> List<T> cloneParcelableList(List<T> parcelables) {
        List<T> clones = new ArrayList<>();
        for (T parcelable : parcelables) {
            clones.add(Utils.cloneParcelable(parcelable));
        }
        return clones;
    }

    /**
     * Keys each value by the transformer's result. When two values share a key, the later one in
     * iteration order replaces the earlier, so the map can hold fewer entries than the input.
     */
    public static <K, V> Map<K, V> uniqueIndex(Iterable<V> iterable, Transformer<V, K> function) {
        Map<K, V> m = new HashMap<>();
        for (V value : iterable) {
            K key = function.apply(value);
            m.put(key, value);
        }
        return m;
    }

    /**
     * Groups values by key, keeping each list in the order the values were met. A key gets a list
     * only when a value first maps to it, so no list is ever empty.
     */
    public static <K, V> Map<K, List<V>> index(Iterable<V> iterable, Transformer<V, K> function) {
        Map<K, List<V>> m = new HashMap<>();
        for (V value : iterable) {
            K key = function.apply(value);
            List<V> l = m.get(key);
            if (l == null) {
                l = new ArrayList<>();
                m.put(key, l);
            }
            l.add(value);
        }
        return m;
    }

    public interface Transformer<T, R> {
        R apply(T t);
    }

    /**
     * Produces one output per input in the same order; null results are kept.
     */
    public static <T, R> List<R> transform(Iterable<T> iterable, Transformer<T, R> function) {
        List<R> transformed = new ArrayList<>();
        for (T t : iterable) {
            transformed.add(function.apply(t));
        }
        return transformed;
    }

    public interface Predicate<T> {
        boolean apply(T t);
    }

    /**
     * Removes, in place, every element the predicate rejects, so the iterable's iterator must
     * support remove.
     */
    public static <T> void filter(Predicate<T> predicate, Iterable<T> iterable) {
        Iterator<T> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            T t = iterator.next();
            if (!predicate.apply(t)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first element the matcher accepts, or null when none does, including for an
     * empty iterable.
     */
    static <T> T firstMatch(Iterable<T> iterable, Predicate<T> matcher) {
        T firstMatch = null;
        for (T t : iterable) {
            if (matcher.apply(t)) {
                firstMatch = t;
                break;
            }
        }
        return firstMatch;
    }
}
