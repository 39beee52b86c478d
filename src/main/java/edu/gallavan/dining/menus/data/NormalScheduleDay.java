/*
 * Holds one weekday of a regular schedule, with its name, day number and meals; Gson fills it from
 * JSON and it is carried between components as a Parcelable. Days sort by their day number, and
 * the meals are exposed only as a read-only view.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NormalScheduleDay implements Parcelable, Comparable<NormalScheduleDay> {
    @SuppressWarnings("unused")
    @SerializedName("Name")
    String name;

    @SerializedName("DayOfWeek")
    private int dayOfWeek;

    @SuppressWarnings("unused")
    @SerializedName("Meals")
    private List<NormalScheduleMeal> meals = new ArrayList<>();

    /**
     * meals is already the empty list from its initializer, which readTypedList needs as the list
     * to fill; the read order matches writeToParcel.
     */
    private NormalScheduleDay(Parcel in) {
        name = in.readString();
        dayOfWeek = in.readInt();
        in.readTypedList(meals, NormalScheduleMeal.CREATOR);
    }

    @SuppressWarnings("unused")
    public String getName() {
        return name;
    }

    /**
     * Returns a read-only view, so callers cannot add or remove meals, though the view still
     * reflects the backing list.
     */
    public List<NormalScheduleMeal> getMeals() {
        return Collections.unmodifiableList(meals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(dayOfWeek);
        dest.writeTypedList(meals);
    }

    @SuppressWarnings("unused")
    public static final Creator<NormalScheduleDay> CREATOR = new Creator<NormalScheduleDay>() {
        @Override
        public NormalScheduleDay createFromParcel(Parcel in) {
            return new NormalScheduleDay(in);
        }

        @Override
        public NormalScheduleDay[] newArray(int size) {
            return new NormalScheduleDay[size];
        }
    };

    @Override
    public int compareTo(NormalScheduleDay another) {
        // Ascending by dayOfWeek: a day numbered 2 compared with one numbered 5 gives -3, so it
        // sorts first.
        return dayOfWeek - another.dayOfWeek;
    }
}
