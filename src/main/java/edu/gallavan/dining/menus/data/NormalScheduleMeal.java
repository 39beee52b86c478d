/*
 * Describes one meal within a regular schedule day; Gson fills it from JSON and it can be
 * parcelled for passing between components. It sorts by the server-supplied order number. It
 * describes its hours from the Hours object, or from a status string when there is no Hours
 * object.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NormalScheduleMeal implements Parcelable, Comparable<NormalScheduleMeal> {
    @SerializedName("Name")
    String name;

    @SerializedName("Hours")
    private Hours hours;

    @SuppressWarnings("unused")
    @SerializedName("Status")
    private String status;

    @SerializedName("Order")
    private int ordinal;

    private NormalScheduleMeal(Parcel in) {
        name = in.readString();
        hours = in.readParcelable(Hours.class.getClassLoader());
        status = in.readString();
        ordinal = in.readInt();
    }

    public String getName() {
        return name;
    }

    /**
     * Uses the text of the Hours object; when the JSON had no hours the status string is returned
     * instead, and that may itself be null.
     */
    public String getHoursDescription() {
        if (hours != null) {
            return hours.toString();
        } else {
            return status;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor: name, hours, status, then ordinal.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(hours, flags);
        dest.writeString(status);
        dest.writeInt(ordinal);
    }

    public static final Creator<NormalScheduleMeal> CREATOR = new Creator<NormalScheduleMeal>() {
        @Override
        public NormalScheduleMeal createFromParcel(Parcel in) {
            return new NormalScheduleMeal(in);
        }

        @Override
        public NormalScheduleMeal[] newArray(int size) {
            return new NormalScheduleMeal[size];
        }
    };

    @Override
    public int compareTo(NormalScheduleMeal another) {
        // Ascending by ordinal, so a meal with Order 1 comes before one with Order 3 (1 - 3 = -2).
        return ordinal - another.ordinal;
    }
}
