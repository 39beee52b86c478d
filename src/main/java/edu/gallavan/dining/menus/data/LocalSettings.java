/*
 * Reads and writes app preferences in one private SharedPreferences file whose name and keys all
 * come from string resources, so every lookup goes through the context. The legacy username and
 * password default to empty strings and are removed together. The admin and analytics flags
 * default to false.
 */
package edu.gallavan.dining.menus.data;

import android.content.Context;
import android.content.SharedPreferences;

import edu.gallavan.dining.menus.R;

public class LocalSettings {
    private final Context context;
    private final SharedPreferences sharedPreferences;

    public LocalSettings(Context context) {
        this.context = context;
        // MODE_PRIVATE limits access to the file to this app.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    String getLegacyUsername() {
        return sharedPreferences.getString(getKey(R.string.preference_username_key), "");
    }

    String getLegacyPassword() {
        return sharedPreferences.getString(getKey(R.string.preference_password_key), "");
    }

    void deleteCredentials() {
        sharedPreferences.edit()
                .remove(getKey(R.string.preference_username_key))
                .remove(getKey(R.string.preference_password_key))
                .apply();
    }

    public boolean isMessagesAdminMode() {
        return sharedPreferences.getBoolean(getKey(R.string.preference_messages_admin_key), false);
    }

    public void setMessagesAdminMode(boolean value) {
        sharedPreferences.edit().putBoolean(getKey(R.string.preference_messages_admin_key), value).apply();
    }

    public boolean analyticsOptOut() {
        return sharedPreferences.getBoolean(getKey(R.string.preference_analytics_opt_out_key), false);
    }

    void setAnalyticsOptOut(boolean value) {
        sharedPreferences.edit().putBoolean(getKey(R.string.preference_analytics_opt_out_key), value).apply();
    }

    private String getKey(int id) {
        return context.getString(id);
    }
}
