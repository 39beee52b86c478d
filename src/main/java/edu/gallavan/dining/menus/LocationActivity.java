/*
 * Opens the mobile ordering app at the current location's menu, or its store listing when no
 * installed app handles the link.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import edu.gallavan.dining.menus.data.Location;

public abstract class LocationActivity extends MenusBaseActivity {

    protected abstract Location getLocation();

    public void onClickMobileOrder(View v) {
        Location location = getLocation();
        if (location == null) return;

        Integer locid = location.getTransactMobileOrderId();
        if (locid == null) return;

        String uriString = "mobileorder://menu/locationid=" + locid;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        // Nothing installed can open that scheme, so the intent is pointed at the listing in the
        // Play Store app instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.blackboard.mobileorder"));
            intent.setPackage("com.android.vending");
        }
        startActivity(intent);
    }
}
