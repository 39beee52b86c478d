/*
 * Turns a JSON string into a Calendar by trying three readers in turn: full date-time, then date
 * alone, then time alone. The three regular expressions are compiled once in the constructor and
 * reused on every call. Only a ParseException from the date-time reader starts the fallbacks. If
 * no reader succeeds, the value is logged as an error and null is returned.
 */
package edu.gallavan.dining.menus.data;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarDeserializer implements JsonDeserializer<Calendar> {
    private String logTag = this.getClass().getCanonicalName();

    private Pattern datePattern1;
    private Pattern datePattern2;
    private Pattern timePattern;

    public CalendarDeserializer() {
        datePattern1 = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");
        datePattern2 = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");
        timePattern = Pattern.compile("(\\d+):(\\d+):(\\d+)");
    }

    @Override
    public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsJsonPrimitive().getAsString();

        Calendar calendar;
        try {
            // readDateTime returns null without throwing for an empty string, so empty input skips
            // both the fallbacks and the log and yields null.
            calendar = this.readDateTime(value);
        } catch (ParseException e) {
            calendar = this.readDate(value);
            if (null == calendar) {
                calendar = this.readTime(value);
            }
            if (null == calendar) {
                Log.e(this.logTag, "Invalid date/time: " + value);
            }
        }
        return calendar;
    }

    /**
     * Both patterns are searched for anywhere in the text, not matched against the whole string.
     * The result starts from the current moment, so it keeps the current hour, minute and second;
     * only year, month and day are replaced. Months are made zero-based, so a month of 3 becomes
     * Calendar index 2.
     */
    private GregorianCalendar readDate(String value) {
        GregorianCalendar calendar;

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        // The slash form is read as month, day, year.
        Matcher matcher1 = this.datePattern1.matcher(value);
        if (matcher1.find()) {
            calendar = new GregorianCalendar();
            calendar.set(Calendar.MONTH, Integer.parseInt(matcher1.group(1)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher1.group(2)));
            calendar.set(Calendar.YEAR, Integer.parseInt(matcher1.group(3)));
            return calendar;
        }

        // The dash form is read as year, month, day.
        Matcher matcher2 = this.datePattern2.matcher(value);
        if (matcher2.find()) {
            calendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, Integer.parseInt(matcher2.group(1)));
            calendar.set(Calendar.MONTH, Integer.parseInt(matcher2.group(2)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher2.group(3)));
            return calendar;
        }
        return null;
    }

    /**
     * Keeps today's date and sets the 24-hour hour, minute and second from the first match,
     * clearing milliseconds.
     */
    private GregorianCalendar readTime(String inputTime) {
        if (TextUtils.isEmpty(inputTime)) {
            return null;
        }

        java.util.regex.Matcher matcher = this.timePattern.matcher(inputTime);
        if (false == matcher.find()) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
        calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(3)));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private GregorianCalendar readDateTime(String inputDateTime) throws ParseException {
        if (TextUtils.isEmpty(inputDateTime)) {
            return null;
        }

        // Try with a time zone first, then without one
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        Date date;
        try {
            date = dateParser.parse(inputDateTime);
        } catch (ParseException e1) {
            // If this zone-less pattern also fails, its ParseException leaves this method and
            // sends deserialize to the date and time readers. Both formats use the default locale
            // and time zone, so a string without a zone is read as local time.
            dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            date = dateParser.parse(inputDateTime);
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }
}
