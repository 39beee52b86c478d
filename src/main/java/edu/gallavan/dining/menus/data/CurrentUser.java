/*
 * Holds the signed-in user as Gson maps it from the JSON names in the SerializedName annotations:
 * identity, notification opt-outs and settings, and roles. The copy constructor builds an updated
 * user, taking identity and roles from an existing instance and every notification setting from a
 * UserSettings object. Getters hand back the stored sets themselves, so a caller that changes one
 * changes this user.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CurrentUser {
    @SerializedName("UserId")
    private UUID id;

    @SerializedName("CommonName")
    private String commonName;

    @SerializedName("Email")
    private String email;

    @SerializedName("OptOutOfMessageNotifications")
    private boolean optOutOfMessageNotifications;

    @SerializedName("OptOutOfFavoriteNotifications")
    private boolean optOutOfFavoriteNotifications;

    @SerializedName("FavoriteNotificationsOncePerDayTime")
    private Time favoriteNotificationsOncePerDayTime;

    @SerializedName("UserTagOptOuts")
    private Set<UUID> tagOptOuts;

    @SerializedName("UserFavoriteItemNotificationOptOuts")
    private Set<UUID> favoriteItemOptOuts;

    @SerializedName("UserLocationFavoriteNotificationOptOuts")
    private Set<String> locationFavoriteOptOuts;

    @SerializedName("UserMealNotificationSettings")
    private Set<UserMealNotificationSetting> mealNotificationSettings;

    @SerializedName("Roles")
    private List<Role> roles;

    /**
     * Builds each set and the role list anew from the sources' contents. Later changes to the
     * UserSettings collections, or to the old user's roles, therefore do not reach this object.
     * Each source collection must be non-null for the copy to succeed.
     */
    CurrentUser(CurrentUser oldObject, UserSettings userSettings) {
        this.id = oldObject.id;
        this.commonName = oldObject.commonName;
        this.email = oldObject.email;

        this.optOutOfMessageNotifications = userSettings.isOptedOutOfMessages();
        this.optOutOfFavoriteNotifications = userSettings.isOptedOutOfFavorites();
        this.favoriteNotificationsOncePerDayTime = userSettings.getFavoriteNotificationsOncePerDayTime();
        this.tagOptOuts = new HashSet<>(userSettings.getMessageTagOptOuts());
        this.favoriteItemOptOuts = new HashSet<>(userSettings.getFavoriteItemOptOuts());
        this.locationFavoriteOptOuts = new HashSet<>(userSettings.getLocationFavoriteOptOuts());
        this.mealNotificationSettings = new HashSet<>(userSettings.getMealFavoriteSettings());

        this.roles = new ArrayList<>(oldObject.roles);
    }

    public UUID getId() {
        return this.id;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean getOptOutOfMessageNotifications() {
        return this.optOutOfMessageNotifications;
    }

    public boolean getOptOutOfFavoriteNotifications() {
        return this.optOutOfFavoriteNotifications;
    }

    Set<UUID> getTagOptOuts() {
        return this.tagOptOuts;
    }

    public Set<UUID> getFavoriteItemOptOuts() {
        return this.favoriteItemOptOuts;
    }

    Set<String> getLocationFavoriteOptOuts() {
        return this.locationFavoriteOptOuts;
    }

    Set<UserMealNotificationSetting> getMealNotificationSettings() {
        return this.mealNotificationSettings;
    }

    Time getFavoriteNotificationsOncePerDayTime() {
        return this.favoriteNotificationsOncePerDayTime;
    }

    /**
     * Any role at all counts, whatever its id; an empty role list gives false.
     */
    public boolean isAdministrator() {
        return false == this.roles.isEmpty();
    }

    /**
     * Looks for a role whose id equals the string Messages exactly, case included.
     */
    public boolean isMessageEditor() {
        for (Role role : this.roles) {
            if (role.id.equals("Messages")) {
                return true;
            }
        }
        return false;
    }
}
