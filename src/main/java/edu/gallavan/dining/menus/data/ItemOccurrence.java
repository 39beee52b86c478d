/*
 * Records one date, location, meal and station at which an item was served; Gson fills it from the
 * annotated members, and it sorts chronologically by date.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class ItemOccurrence implements Comparable<ItemOccurrence> {
    @SerializedName("Date")
    private Calendar date;

    @SerializedName("Location")
    private String locationName;

    @SerializedName("Meal")
    private String mealName;

    @SerializedName("Station")
    private String stationName;

    public Calendar getDate() {
        return date;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getMealName() {
        return mealName;
    }

    public String getStationName() {
        return stationName;
    }

    @Override
    public int compareTo(ItemOccurrence itemOccurrence) {
        // Compares Calendar instants, so two occurrences on the same instant compare as 0 whatever
        // their other fields; date must be non-null.
        return date.compareTo(itemOccurrence.date);
    }
}
