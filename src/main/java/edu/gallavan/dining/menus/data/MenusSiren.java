/*
 * Adapts the Siren update checker so that version data handed in by the caller as a JSON string is
 * evaluated directly, with no download step.
 */
package edu.gallavan.dining.menus.data;

import android.app.Activity;
import android.content.Context;

import com.eggheadgames.siren.Siren;
import com.eggheadgames.siren.SirenVersionCheckType;

public class MenusSiren extends Siren {
    public MenusSiren(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Left empty so that no request is made for the URL passed down from checkVersion.
     */
    @Override
    protected void performVersionCheck(String appDescriptionUrl) {
        // No network check; the version data is handed to checkVersion directly.
    }

    @Override
    public void checkVersion(Activity currentActivity, SirenVersionCheckType type,
                             String json) {
        // The URL argument is never fetched because performVersionCheck does nothing; the JSON
        // given to this method is handled on the next line.
        super.checkVersion(currentActivity, type, "not a real url!");
        handleVerificationResults(json);
    }
}
