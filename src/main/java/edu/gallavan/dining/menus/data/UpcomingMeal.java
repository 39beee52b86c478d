/*
 * Holds one upcoming meal's id, name and start and end times, read from JSON through the Gson
 * field names, and passes it between Android components as a Parcelable. The parcel constructor
 * reads fields in the same order writeToParcel writes them: name, id, start, end. Meals sort by
 * start time, and getHoursDescription turns the time window into a short, locale-formatted range.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;

public class UpcomingMeal implements Parcelable, Comparable<UpcomingMeal> {
    @SerializedName("ID")
    UUID id;
    @SerializedName("Name")
    String name;
    @SerializedName("StartTime")
    Calendar startTime;
    @SerializedName("EndTime")
    Calendar endTime;

    /**
     * The reads must match writeToParcel's order exactly, because a Parcel carries no field names
     * and a swapped read would cast the wrong value. UUID and Calendar travel as Serializable.
     */
    private UpcomingMeal(Parcel in) {
        name = in.readString();
        id = (UUID) in.readSerializable();
        startTime = (Calendar) in.readSerializable();
        endTime = (Calendar) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(id);
        dest.writeSerializable(startTime);
        dest.writeSerializable(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpcomingMeal> CREATOR = new Creator<UpcomingMeal>() {
        @Override
        public UpcomingMeal createFromParcel(Parcel in) {
            return new UpcomingMeal(in);
        }

        @Override
        public UpcomingMeal[] newArray(int size) {
            return new UpcomingMeal[size];
        }
    };

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    private Calendar getEndTime() {
        return endTime;
    }

    /**
     * Returns "" unless both times are set. Otherwise it uses the device locale's short time
     * style, so 11:00 and 14:00 become "11:00 AM - 2:00 PM" in a US locale.
     */
    public String getHoursDescription() {
        if (startTime != null && endTime != null) {
            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            return format.format(getStartTime().getTime()) + " - " + format.format(getEndTime().getTime());
        } else {
            return "";
        }
    }

    /**
     * Orders by start time only, so two different meals that start at the same moment compare as
     * 0.
     */
    @Override
    public int compareTo(UpcomingMeal another) {
        return this.startTime.compareTo(another.startTime);
    }
}
