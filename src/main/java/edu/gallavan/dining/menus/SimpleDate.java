package edu.gallavan.dining.menus;

import java.util.Calendar;
import java.util.Date;

/**
 * Simplifies the process of comparing two dates by representing a date object as year, month, and
 * day count.
 */
public class SimpleDate implements Comparable<SimpleDate> {
    /** The year of the date. */
    private final int year;

    /** The month of the date. */
    private final int month;

    /** The day of the date. */
    private final int day;

    /** Basic constructor. The given date object will be represented as year, month, and day. */
    public SimpleDate(Date date){
        // Uses the default time zone at construction, so the same instant can give a different day
        // in another zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, with January as 0.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Convenience method. Returns the current time of day on the simple date.
     *
     * @return The date with year, month, and day of this simple date.
     */
    public Date getDate(){
        Calendar calendar = Calendar.getInstance();
        // set() leaves the time of day and milliseconds of "now" in place. Two calls on the same
        // SimpleDate can return different Dates.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Compares this object with the specified object for order. Returns a negative integer, zero,
     * or a positive integer as this object is less than, equal to, or greater than the specified
     * object.
     *
     * @param date The date object to compare this object with.
     * @return A negative integer, zero, or a positive integer as this object is less than, equal
     *         to, or greater than the specified object.
     */
    @Override
    public int compareTo(SimpleDate date){
        int comparison;
        // Compares year, then month, then day, which is chronological and consistent with equals.
        if((comparison = Integer.compare(year, date.year)) == 0)
            if((comparison = Integer.compare(month, date.month)) == 0)
                comparison = Integer.compare(day, date.day);
        return comparison;
    }

    /**
     * Indicates whether some other object is "equal to" this one. The result is true if and only
     * if the argument is <b>not</b> null <b>and</b> is a {@code SimpleDate} object with identical
     * year, month, and day values.
     *
     * @param targetDate The object to be checked for equality.
     * @return {@code true} if the specified object is equal to this {@code SimpleDate}.
     */
    @Override
    public boolean equals(Object targetDate){
        if(this == targetDate)
            return true;

        // The getClass check means a subclass instance is never equal to a SimpleDate.
        if(targetDate == null || getClass() != targetDate.getClass())
            return false;

        SimpleDate simpleDate = (SimpleDate) targetDate;

        return year == simpleDate.year &&
               month == simpleDate.month &&
               day == simpleDate.day;
    }

    /**
     * Returns a hash code value of this object based on the simple date's year, month, and day.
     *
     * @return A hash code value for this object.
     */
    @Override
    public int hashCode(){
        // For year 1, month 2, day 3 the hash is (1 * 31 + 2) * 31 + 3 = 1026.
        int result = year;
        result = 31 * result + month;
        result = 31 * result + day;
        return result;
    }
}
