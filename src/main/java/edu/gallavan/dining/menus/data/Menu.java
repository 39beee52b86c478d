/*
 * Holds a day's menu as Gson reads it, a list of meals plus notes, and finds a meal either by the
 * time of day or by its name.
 */
package edu.gallavan.dining.menus.data;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Menu {
    @SerializedName("Meals") private List<Meal> meals;
    @SerializedName("Notes") private String notes;

    public List<Meal> getMeals() {
        return meals;
    }
    public String getNotes() {
       return notes;
    }

    /**
     * Returns the first meal, in list order, whose end time has not yet passed at the given
     * moment, comparing the "HH:mm" text of the date with the text of each Time; meals without
     * hours are skipped, and null means no meal qualifies. For 12:30, a 07:00–10:00 breakfast is
     * skipped because both its times sort before "12:30", and an 11:00–14:00 lunch is returned.
     */
    public Meal getMealForDate(Calendar date) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String time = timeFormat.format(date.getTime());

        for (Meal meal : meals) {
            Hours hours = meal.getHours();
            if (hours == null) {
                continue;
            }
            String startTime = hours.getStartTime().toString();
            String endTime = hours.getEndTime().toString();
            if (startTime.compareTo(time) < 0 && endTime.compareTo(time) <= 0) {
                continue;
            }
            return meal;
        }
        return null;
    }

    public Meal getMealByName(String name) {
        for (Meal meal : meals) {
            // The match is exact and case-sensitive; the first meal with that name wins, and null
            // means none matched.
            if (meal.getName().equals(name)) {
                return meal;
            }
        }
        return null;
    }
}
