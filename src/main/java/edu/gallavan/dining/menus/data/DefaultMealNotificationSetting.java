/*
 * Describes one meal's default and latest allowed notification times plus a display order. It is
 * filled either by Gson from the JSON names given or by the package constructor. It can be written
 * to an Android Parcel and rebuilt from one, and settingForMealType looks one up in a set by meal
 * type.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class DefaultMealNotificationSetting implements Parcelable, Comparable<DefaultMealNotificationSetting> {
    @SerializedName("Meal")
    private Meal.Type meal;

    @SerializedName("DefaultNotificationTime")
    private Time defaultNotificationTime;

    @SerializedName("MaxNotificationTime")
    private Time maxNotificationTime;

    @SerializedName("DisplayOrder")
    private int displayOrder;

    DefaultMealNotificationSetting(Meal.Type meal, Time defaultNotificationTime, Time maxNotificationTime, int displayOrder) {
        this.meal = meal;
        this.defaultNotificationTime = defaultNotificationTime;
        this.maxNotificationTime = maxNotificationTime;
        this.displayOrder = displayOrder;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: meal, default time, maximum
     * time, display order. Changing one side without the other misreads the parcel. The meal is
     * rebuilt by parsing the string writeToParcel stored.
     */
    private DefaultMealNotificationSetting(Parcel in) {
        meal = Meal.Type.fromString(in.readString());
        defaultNotificationTime = in.readParcelable(Time.class.getClassLoader());
        maxNotificationTime = in.readParcelable(Time.class.getClassLoader());
        displayOrder = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the meal as its toString form, so meal must be non-null when the setting is
        // written.
        dest.writeString(this.meal.toString());
        dest.writeParcelable(this.defaultNotificationTime, flags);
        dest.writeParcelable(this.maxNotificationTime, flags);
        dest.writeInt(this.displayOrder);
    }

    public static final Parcelable.Creator<DefaultMealNotificationSetting> CREATOR
            = new Parcelable.Creator<DefaultMealNotificationSetting>() {
        @Override
        public DefaultMealNotificationSetting createFromParcel(Parcel in) {
            return new DefaultMealNotificationSetting(in);
        }

        @Override
        public DefaultMealNotificationSetting[] newArray(int size) {
            return new DefaultMealNotificationSetting[size];
        }
    };

    /**
     * Orders by meal type through Meal.Type's own compareTo; displayOrder plays no part.
     */
    @Override
    public int compareTo(DefaultMealNotificationSetting setting) {
        return this.meal.compareTo(setting.meal);
    }

    public Meal.Type getMeal() {
        return this.meal;
    }

    public Time getDefaultNotificationTime() {
        return this.defaultNotificationTime;
    }

    public Time getMaxNotificationTime() {
        return this.maxNotificationTime;
    }

    public int getDisplayOrder() {
        return this.displayOrder;
    }

    /**
     * Linear search matching the meal type by reference equality. When nothing matches, including
     * for an empty set, it returns a new Unknown setting with Time.BLANK for both times and order
     * 0 instead of null.
     */
    static DefaultMealNotificationSetting settingForMealType(Meal.Type mealType, Set<DefaultMealNotificationSetting> defaultMealNotificationSettings) {
        for (DefaultMealNotificationSetting setting : defaultMealNotificationSettings) {
            if (setting.getMeal() == mealType)
                return setting;
        }
        return new DefaultMealNotificationSetting(Meal.Type.Unknown, Time.BLANK, Time.BLANK, 0);
    }
}
