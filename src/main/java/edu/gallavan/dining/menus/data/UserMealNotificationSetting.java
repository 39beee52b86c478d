/*
 * Holds one user's notification choice for a meal type: the time to be notified and whether they
 * opted out. Parcels carry the meal as a string, then the time, then the opt-out flag as a byte.
 * Settings sort by meal type, and settingsHasMealType lets UserSettings check whether a set
 * already covers a meal type.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class UserMealNotificationSetting implements Parcelable, Comparable<UserMealNotificationSetting> {
    @SerializedName("Meal")
    public Meal.Type meal;
    @SerializedName("NotificationTime")
    public Time notificationTime;
    @SerializedName("OptOut")
    public boolean optOut;

    UserMealNotificationSetting(Meal.Type meal, Time notificationTime, boolean optOut) {
        this.meal = meal;
        this.notificationTime = notificationTime;
        this.optOut = optOut;
    }

    /**
     * The meal is rebuilt with Meal.Type.fromString from the toString value written below, so
     * those two methods must round-trip. The boolean travels as a byte, 1 or 0.
     */
    private UserMealNotificationSetting(Parcel in) {
        this.meal = Meal.Type.fromString(in.readString());
        this.notificationTime = in.readParcelable(Time.class.getClassLoader());
        this.optOut = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(meal.toString());
        dest.writeParcelable(notificationTime, flags);
        dest.writeByte((byte) (optOut ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserMealNotificationSetting> CREATOR = new Creator<UserMealNotificationSetting>() {
        @Override
        public UserMealNotificationSetting createFromParcel(Parcel in) {
            return new UserMealNotificationSetting(in);
        }

        @Override
        public UserMealNotificationSetting[] newArray(int size) {
            return new UserMealNotificationSetting[size];
        }
    };

    /**
     * Orders by meal type only. Notification time and opt-out are ignored, so two settings for the
     * same meal compare as 0.
     */
    @Override
    public int compareTo(UserMealNotificationSetting setting) {
        return meal.compareTo(setting.meal);
    }

    public boolean isSubscribedToMeal() {
        return !optOut;
    }

    /**
     * Scans linearly and compares meal types by reference. It returns true at the first match and
     * false for an empty set.
     */
    static boolean settingsHasMealType(Meal.Type mealType, Set<UserMealNotificationSetting> settings) {
        for (UserMealNotificationSetting otherSetting : settings) {
            if (otherSetting.meal == mealType) {
                return true;
            }
        }

        return false;
    }
}
