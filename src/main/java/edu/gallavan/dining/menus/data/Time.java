package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TimePicker;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day in hours and minutes. Ordered from midnight on.
 */
public class Time implements Parcelable, Comparable<Time> {
    /**
     * Stands for "no time". It is midnight everywhere except in toUiString, which gives "" for it.
     */
    public static final Time BLANK = new Time(0, 0);

    private final int hour;
    private final int minute;

    public Time(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    private Time(Parcel in) {
        hour = in.readInt();
        minute = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Time> CREATOR = new Creator<Time>() {
        @Override
        public Time createFromParcel(Parcel in) {
            return new Time(in);
        }

        @Override
        public Time[] newArray(int size) {
            return new Time[size];
        }
    };

    /**
     * Zero-padded 24-hour "HH:mm", e.g. "09:05", so the text sorts in time order.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * The time in the device's short time style, e.g. "5:30 PM".
     */
    public String toUiString() {
        if (this == BLANK) return "";
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
    }

    @SuppressWarnings("deprecation")
    public void populateTimePicker(TimePicker timePicker) {
        // setHour and setMinute need API 23.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public int compareTo(Time another) {
        return (hour * 60 + minute) - (another.hour * 60 + another.minute);
    }

    /**
     * Writes the API's "HH:mm:ss" text, e.g. "17:30:00".
     */
    static class Serializer implements com.google.gson.JsonSerializer<Time> {
        @Override
        public JsonElement serialize(Time src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src + ":00");
        }
    }

    /**
     * Reads the API's "HH:mm:ss" text. Seconds are dropped.
     */
    static class Deserializer implements com.google.gson.JsonDeserializer<Time> {
        @Override
        public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String[] parts = json.getAsString().split(":");
            return new Time(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
    }
}
