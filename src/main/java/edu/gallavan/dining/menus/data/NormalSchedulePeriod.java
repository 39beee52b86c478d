/*
 * Represents a regular schedule that takes effect on a given date and is made of per-weekday
 * entries; Gson fills it and it can be parcelled. Periods sort by effective date. The days are
 * handed out as a sorted copy, so the stored list keeps the order the JSON had.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NormalSchedulePeriod implements Parcelable, Comparable<NormalSchedulePeriod> {
    @SuppressWarnings("unused")
    @SerializedName("Name")
    String name;

    @SuppressWarnings("unused")
    @SerializedName("Id")
    UUID id;

    @SerializedName("EffectiveDate")
    Calendar effectiveDate;

    @SerializedName("Days")
    private List<NormalScheduleDay> days = new ArrayList<>();

    /**
     * The read order name, id, days, effectiveDate matches writeToParcel; days starts as the empty
     * list from its initializer, which readTypedList fills.
     */
    private NormalSchedulePeriod(Parcel in) {
        name = in.readString();
        id = (UUID) in.readSerializable();
        in.readTypedList(days, NormalScheduleDay.CREATOR);
        effectiveDate = (Calendar) in.readSerializable();
    }

    /**
     * Copies the days into a new list and sorts that copy by dayOfWeek, so callers get weekday
     * order and can change the returned list without affecting this period.
     */
    public List<NormalScheduleDay> getDays() {
        ArrayList<NormalScheduleDay> mutableList = new ArrayList<>(Collections.unmodifiableList(this.days));
        Collections.sort(mutableList);

        return mutableList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(id);
        dest.writeTypedList(days);
        dest.writeSerializable(effectiveDate);
    }

    public static final Creator<NormalSchedulePeriod> CREATOR = new Creator<NormalSchedulePeriod>() {
        @Override
        public NormalSchedulePeriod createFromParcel(Parcel in) {
            return new NormalSchedulePeriod(in);
        }

        @Override
        public NormalSchedulePeriod[] newArray(int size) {
            return new NormalSchedulePeriod[size];
        }
    };

    @Override
    public int compareTo(NormalSchedulePeriod another) {
        // Earlier effective dates sort first; both periods need a non-null effectiveDate.
        return effectiveDate.compareTo(another.effectiveDate);
    }
}
