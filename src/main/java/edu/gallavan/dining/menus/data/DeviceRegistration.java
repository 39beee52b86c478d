/*
 * Gathers the fields sent to register this device for push messages: a fixed device type, a
 * readable device name, the app version name, an active flag, a fixed auth token, the push device
 * token and, when a user is present, that user's id. The constructor refuses to build a
 * registration without a device token.
 */
package edu.gallavan.dining.menus.data;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import edu.gallavan.dining.menus.BuildConfig;

import java.util.UUID;

class DeviceRegistration {
    @SerializedName("DeviceType")
    int deviceType;

    @SerializedName("DeviceModel")
    String deviceModel;

    @SerializedName("AppVersion")
    String appVersion;

    @SerializedName("IsActive")
    boolean isActive;

    @SerializedName("UserId")
    UUID userId;

    @SerializedName("AuthToken")
    final UUID authToken;

    @SerializedName("DeviceToken")
    String deviceToken;

    /**
     * Device registration object.
     *
     * @param currentUser optional CurrentUser object to create registration for
     */
    DeviceRegistration(Optional<CurrentUser> currentUser, String deviceToken) throws Exception {
        this.deviceType = 2;
        this.deviceModel = DeviceRegistration.getDeviceName(); //Get the device Friendly Version
        this.appVersion = BuildConfig.VERSION_NAME;
        this.isActive = true;
        this.authToken = UUID.fromString("00000000-0000-0000-0000-000000000000");

        // A null or empty token throws before any user id is set; when no user is present, userId
        // stays null.
        if (deviceToken == null || deviceToken.isEmpty())
            throw new Exception("FCM device token not available");
        this.deviceToken = deviceToken;
        if (currentUser.isPresent()) {
            this.userId = currentUser.get().getId();
        }
    }

    // Manufacturer and model, without repeating the manufacturer
    private static String getDeviceName() {
        // The startsWith check is case-sensitive. For example, maker acme with model acme X1 gives
        // Acme X1 from the model alone, while model X1 gives Acme X1 by prefixing the capitalized
        // maker. The model is capitalized only in the first case.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // Upper-cases the first letter of each word
    private static String capitalize(String str) {
        // Null or empty input is returned unchanged. Only whitespace re-arms the flag, and it
        // stays armed past non-letters until a letter arrives, so (a b becomes (A B.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
