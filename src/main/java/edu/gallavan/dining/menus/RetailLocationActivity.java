/*
 * Shows one retail dining location, picked by the UUID in the launching intent. Each emission of
 * the retail-location stream is searched for that ID. The match fills in the title, the
 * mobile-order button, the description page, today's hours and the banner, then invalidates the
 * options menu so onCreateOptionsMenu can hide actions the location lacks. Menu actions open other
 * screens and pass them the location's menu URL, the location itself, or its hours.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.RetailLocation;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RetailLocationActivity extends LocationActivity {

    public static final String LOCATION_ID_ARGUMENT = "locationId";

    private UUID locationId;
    private RetailLocation location;

    @Override
    public RetailLocation getLocation() {
        return location;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the ID is set before any base-class setup runs. The extra
        // is cast to UUID.
        locationId = (UUID) getIntent().getSerializableExtra(LOCATION_ID_ARGUMENT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_location);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.retail_location, menu);

        // The first menu build comes before the location loads, when every action stays visible.
        // invalidateOptionsMenu in onLocationsChange rebuilds the menu once the location is known.
        if (location != null) {
            if (location.getMenuUrl() == null) {
                menu.findItem(R.id.menu).setVisible(false);
            }
            Address address = location.getAddress();
            // The map action needs both a latitude and a longitude.
            if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
                menu.findItem(R.id.show_map).setVisible(false);
            }
            if (!this.location.hasNormalSchedule()) {
                menu.findItem(R.id.show_normal_hours).setVisible(false);
            }
            if (!this.location.hasSpecificHours()) {
                menu.findItem(R.id.show_specific_hours).setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        addSubscription(menusApiClient.retailLocations.observe().subscribe(this::onLocationsChange));
    }

    private void onLocationsChange(List<LocationCategory<RetailLocation>> types) {
        // Flattens every category and keeps locations whose ID matches. singleOrError signals an
        // error for zero matches or for two or more, and blockingGet then throws instead of
        // returning; exactly one match becomes the location.
        this.location = Observable.fromIterable(types)
                .flatMap(type -> Observable.fromIterable(type.getLocations()))
                .filter(location -> locationId.equals(location.getId()))
                .singleOrError()
                .blockingGet();

        setTitle(location.getName());

        // If there is a collapsing toolbar layout, set its title.
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar_layout);
        if (collapsingToolbar != null) {
            collapsingToolbar.setTitle(location.getName());
        }

        // Hide the "Mobile Order" button for locations without mobile order
        Button button = findViewById(R.id.mobile_order_button_section);
        // Looked up without a null check, so the layout must contain this button.
        button.setVisibility(location.getTransactMobileOrderId() == null ? View.GONE : View.VISIBLE);

        // Load description
        WebView retailLocationDescription = findViewById(R.id.retail_description);
        // The description, hours and image views may be missing from a layout, and each block is
        // skipped when its view is absent.
        if (retailLocationDescription != null) {
            configureWebViewForDarkMode(retailLocationDescription);
            retailLocationDescription.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    webView.measure(100, 100);
                }
            });
            retailLocationDescription.loadUrl(location.getDescriptionUrl());
        }

        // Load hours
        TextView retailLocationHours = findViewById(R.id.retail_hours);
        if (retailLocationHours != null) {
            Calendar now = Calendar.getInstance();

            // Get today's hours
            List<RetailLocation.OpenPeriod> openPeriods = new ArrayList<>(location.getSpecificHours());
            // Works on a copy, so filtering and sorting never touch the location's own list. Only
            // periods whose start falls on today's date are kept, so a period that began yesterday
            // and runs past midnight is left out. Two periods today give "Today: " followed by
            // both descriptions joined with a comma; none gives "Today: Closed".
            Utils.filter((period) -> Utils.datesOnSameDay(period.getStart(), now), openPeriods);
            Collections.sort(openPeriods); // Sorts in ascending order
            List<String> intervals = Utils.transform(openPeriods, RetailLocation.OpenPeriod::getHoursDescription);

            retailLocationHours.setText("Today: " + (intervals.isEmpty() ? "Closed" : TextUtils.join(", ", intervals)));
        }

        invalidateOptionsMenu();

        ImageView imageView = findViewById(R.id.retail_img);
        if (imageView != null) {
            menusApiClient.getPicasso().load(location.getBannerUrl()).into(imageView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the location loads, every action is passed to the base class.
        if (location == null) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu:
                intent = new Intent(this, UrlActivity.class);
                intent.putExtra("url", location.getMenuUrl());
                intent.putExtra("title", "Menu");

                break;
            case R.id.show_map:
                intent = new Intent(this, MapSingleLocationActivity.class);
                intent.putExtra("location", this.location);

                break;
            case R.id.show_normal_hours:
                intent = new Intent(this, RetailLocationNormalHoursActivity.class);
                intent.putExtra(RetailLocationNormalHoursActivity.SCHEDULE_ARGUMENT, location.getNormalSchedule());

                break;
            case R.id.show_specific_hours:
                intent = new Intent(this, RetailLocationSpecificHoursActivity.class);
                intent.putParcelableArrayListExtra("hours", new ArrayList<>(this.location.getSpecificHours()));

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

}
