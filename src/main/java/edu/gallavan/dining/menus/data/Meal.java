/*
 * Holds one meal of a menu as Gson reads it, with each private field filled from the JSON key
 * named in its @SerializedName, and turns the meal's status or hours into display text. Only
 * getters are exposed, so values are set only through deserialization.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Meal {
    @SerializedName("Name") private String name;
    @SerializedName("Status") private Status status;
    @SerializedName("Type") private Type type;
    @SerializedName("Hours") private Hours hours;
    @SerializedName("Notes") private String notes;
    @SerializedName("Stations") private List<Station> stations;

    public String getName() {
        return this.name;
    }
    public Status getStatus() {
        return this.status;
    }
    public Type getType() {
        return this.type;
    }
    public Hours getHours() {
        return this.hours;
    }
    public String getNotes() {
        return this.notes;
    }
    public List<Station> getStations() {
        return this.stations;
    }
    public enum Status {
        Open,
        Closed,
        Unavailable,
    }
    public enum Type {
        Breakfast("Breakfast"),
        Lunch("Lunch"),
        Snack("Snack"),
        LateLunch("LateLunch"),
        Dinner("Dinner"),
        AllDay("AllDay"),
        Unknown("Unknown");

        private final String text;

        Type(String text) {
            this.text = text;
        }

        /**
         * Compares the text case-insensitively with each constant's text, so "dinner" gives
         * Dinner; null or an unmatched string gives Unknown instead of an exception.
         */
        public static Type fromString(String text) {
            if (text != null) {
                for (Type t : values()) {
                    if (text.equalsIgnoreCase(t.text)) {
                        return t;
                    }
                }
            }
            return Unknown;
        }
    }
    /**
     * A meal that isn't Open is described by its status name, such as "Closed"; only an Open meal
     * uses the text of its Hours, so hours is read only in that case.
     */
    public String getHoursDescription() {
        if (status != Status.Open) {
            return status.toString();
        } else {
            return hours.toString();
        }
    }
}
