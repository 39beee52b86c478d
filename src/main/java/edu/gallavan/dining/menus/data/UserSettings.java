/*
 * Holds an editable snapshot of a user's notification preferences, built by copying each
 * collection from a CurrentUser into a new HashSet. Gson maps the fields through their serialized
 * names. Setters change the sets held here, and the getters return those same live sets.
 * updateDefaults fills in a meal setting for each tracked meal type the user lacks, taking the
 * time from the given defaults.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class UserSettings {
    @SerializedName("OptOutOfMessageNotifications")
    private boolean optOutOfMessages;
    @SerializedName("OptOutOfFavoriteNotifications")
    private boolean optOutOfFavorites;
    @SerializedName("FavoriteNotificationsOncePerDayTime")
    private Time favoriteNotificationsOncePerDayTime;
    @SerializedName("UserTagOptOuts")
    private Set<UUID> messageTagOptOuts;
    @SerializedName("UserFavoriteItemNotificationOptOuts")
    private Set<UUID> favoriteItemOptOuts;
    @SerializedName("UserLocationFavoriteNotificationOptOuts")
    private Set<String> locationFavoriteOptOuts;
    @SerializedName("UserMealNotificationSettings")
    private Set<UserMealNotificationSetting> mealFavoriteSettings;

    /**
     * The meal types that updateDefaults makes sure have a setting.
     */
    private Set<Meal.Type> mealTypes = new HashSet<>(Arrays.asList(Meal.Type.Breakfast, Meal.Type.Lunch, Meal.Type.LateLunch, Meal.Type.Dinner));

    /**
     * Copying each collection means later adds and removes here leave the user's own collections
     * untouched. The Time value is taken as is.
     */
    public UserSettings(CurrentUser user) {
        optOutOfMessages = user.getOptOutOfMessageNotifications();
        optOutOfFavorites = user.getOptOutOfFavoriteNotifications();
        favoriteNotificationsOncePerDayTime = user.getFavoriteNotificationsOncePerDayTime();
        messageTagOptOuts = new HashSet<>(user.getTagOptOuts());
        favoriteItemOptOuts = new HashSet<>(user.getFavoriteItemOptOuts());
        locationFavoriteOptOuts = new HashSet<>(user.getLocationFavoriteOptOuts());
        mealFavoriteSettings = new HashSet<>(user.getMealNotificationSettings());
    }

    boolean isOptedOutOfMessages() {
        return optOutOfMessages;
    }

    public void setOptOutOfMessages(boolean optOutOfMessages) {
        this.optOutOfMessages = optOutOfMessages;
    }

    public boolean isOptedOutOfFavorites() {
        return optOutOfFavorites;
    }

    public void setOptOutOfFavorites(boolean optOutOfFavorites) {
        this.optOutOfFavorites = optOutOfFavorites;
    }

    public Time getFavoriteNotificationsOncePerDayTime() {
        return favoriteNotificationsOncePerDayTime;
    }

    public void setFavoriteNotificationsOncePerDayTime(Time favoriteNotificationsOncePerDayTime) {
        this.favoriteNotificationsOncePerDayTime = favoriteNotificationsOncePerDayTime;
    }

    /**
     * Returns the live set, not a copy, so a caller's changes alter this object.
     */
    Set<UUID> getFavoriteItemOptOuts() {
        return favoriteItemOptOuts;
    }

    public Set<String> getLocationFavoriteOptOuts() {
        return locationFavoriteOptOuts;
    }

    /**
     * true adds the location id and false removes it; adding an id already present or removing an
     * absent one changes nothing.
     */
    public void setLocationFavoriteOptOut(String locationId, boolean isOptedOut) {
        if (isOptedOut) {
            locationFavoriteOptOuts.add(locationId);
        } else {
            locationFavoriteOptOuts.remove(locationId);
        }
    }

    public Set<UserMealNotificationSetting> getMealFavoriteSettings() {
        return mealFavoriteSettings;
    }

    /**
     * Copies into a new HashSet, so later changes to the argument do not reach this object;
     * entries that are equal collapse into one.
     */
    public void setMealFavoriteSettings(Collection<UserMealNotificationSetting> mealFavoriteSettings) {
        this.mealFavoriteSettings = new HashSet<>(mealFavoriteSettings);
    }

    Set<UUID> getMessageTagOptOuts() {
        return messageTagOptOuts;
    }

    public boolean isOptedOutOfMessageTag(UUID tagId) {
        return messageTagOptOuts.contains(tagId);
    }

    public void setOptOutOfMessageTag(UUID tagId, boolean optOut) {
        if (optOut) {
            messageTagOptOuts.add(tagId);
        } else {
            messageTagOptOuts.remove(tagId);
        }
    }

    /**
     * true adds the favorite id to the opt-out set; false removes it and turns that favorite's
     * notifications back on.
     */
    public void setFavoriteItemNotification(UUID favoriteId, boolean optOut) {
        if (optOut) {
            favoriteItemOptOuts.add(favoriteId);
        } else {
            favoriteItemOptOuts.remove(favoriteId);
        }
    }

    /**
     * Settings the user already has are left alone. Example: with only Breakfast and Dinner
     * present, Lunch and LateLunch get new settings with their default times and optOut false.
     */
    public void updateDefaults(Set<DefaultMealNotificationSetting> defaultMealNotificationSettings) {
        for (Meal.Type mealType : mealTypes) {
            if (!UserMealNotificationSetting.settingsHasMealType(mealType, mealFavoriteSettings)) {
                DefaultMealNotificationSetting defaultSettings = DefaultMealNotificationSetting.settingForMealType(mealType, defaultMealNotificationSettings);
                UserMealNotificationSetting userDefaultSettings = new UserMealNotificationSetting(mealType, defaultSettings.getDefaultNotificationTime(), false);
                mealFavoriteSettings.add(userDefaultSettings);
            }
        }
    }
}
