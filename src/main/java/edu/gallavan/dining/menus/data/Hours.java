/*
 * Holds one opening span as start and end Time values filled from StartTime and EndTime; it is
 * parcelable and ordered by start time.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Hours implements Parcelable, Comparable<Hours> {
    @SerializedName("StartTime")
    private Time startTime;

    @SerializedName("EndTime")
    private Time endTime;

    private Hours(Parcel source) {
        // Both times are nested Parcelables, read with Time's class loader in the order they were
        // written.
        ClassLoader classLoader = Time.class.getClassLoader();
        startTime = source.readParcelable(classLoader);
        endTime = source.readParcelable(classLoader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startTime, flags);
        dest.writeParcelable(endTime, flags);
    }

    public static final Creator<Hours> CREATOR = new Creator<Hours>() {
        @Override
        public Hours createFromParcel(Parcel source) {
            return new Hours(source);
        }

        @Override
        public Hours[] newArray(int size) {
            return new Hours[size];
        }
    };

    Time getStartTime() {
        return startTime;
    }

    Time getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns an empty string rather than a half-filled range when either end is unset.
        if (startTime == null || endTime == null) return "";
        return String.format("%s - %s", startTime.toUiString(), endTime.toUiString());
    }

    @Override
    public int compareTo(Hours another) {
        // Orders by start time alone, so spans with equal starts compare as equal; startTime must
        // be set on both spans.
        return startTime.compareTo(another.startTime);
    }
}
