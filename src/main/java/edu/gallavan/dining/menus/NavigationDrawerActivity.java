package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.RetailLocation;
import edu.gallavan.dining.menus.views.BadgeDrawerToggle;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An activity for showing the navigation drawer
 */
public abstract class NavigationDrawerActivity extends MenusBaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /** The layout for the activity */
    abstract int getLayoutId();


    /** The view used for displaying the number of unread messages */
    private TextView messageCountView;
    /** The drawer toggle responsible for syncing with the DrawerLayout to show the drawer button */
    private BadgeDrawerToggle drawerToggle;
    /** The DrawerLayout used in this activity */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getLayoutId() is called during super.onCreate of the subclass, before the subclass's own
        // onCreate body runs, so it must not depend on fields that body sets. Subclass views exist
        // only after this inflate.
        FrameLayout contentFrame = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(getLayoutId(), contentFrame);

        // Set up nav drawer
        NavigationView navigationView = findViewById(R.id.fragment_drawer);
        navigationView.setNavigationItemSelectedListener(this);

        // Set the message counter view. This is in the menu item itself.
        messageCountView = (TextView) navigationView.getMenu().findItem(R.id.action_messages).getActionView();
        messageCountView.setGravity(Gravity.CENTER_VERTICAL);

        // Initialize the drawer layout
        drawerLayout = findViewById(R.id.drawer);

        // Navigation button
        drawerToggle = new BadgeDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        // Set the drawer toggle as the DrawerListener
        drawerLayout.post(drawerToggle::syncState);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Show number of unread messages
        addSubscription(menusApiClient.unreadMessages.observe().subscribe(this::onUnreadMessagesChanged));

        // Show Retail Locations nav drawer item if there are retail locations
        addSubscription(menusApiClient.retailLocations.observe().subscribe(this::onRetailLocationsChanged));
    }

    /**
     * When a navigation item is selected, change the activity
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        menuItem.setChecked(true);
        drawerLayout.closeDrawers();

        Class activityClass = null;
        switch(menuItem.getItemId()) {
            case R.id.action_diningcourts:
                activityClass = DiningCourtsActivity.class;
                break;
            case R.id.action_favorites:
                activityClass = FavoritesActivity.class;
                break;
            case R.id.action_retaillocations:
                activityClass = RetailLocationsActivity.class;
                break;
            case R.id.action_messages:
                activityClass = MessagesViewActivity.class;
                break;
            case R.id.action_settings:
                activityClass = SettingsActivity.class;
                break;
        }

        // If the activity was not found, don't do anything.
        if(activityClass == null) return false;

        // Only start a new activity if the desire activity is not the current activity
        if(!activityClass.equals(getClass())) {
            startActivity(new Intent(this, activityClass));
            finish();
        }

        return true;
    }

    /**
     * Handle selection of the navigation drawer button on the action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onRetailLocationsChanged(List<LocationCategory<RetailLocation>> locationCategories) {
        // Show Retail Locations nav drawer item if there are retail locations
        NavigationView navigationView = findViewById(R.id.fragment_drawer);
        MenuItem retailLocationsItem = navigationView.getMenu().findItem(R.id.action_retaillocations);

        // Only the number of categories is checked, so a category holding no locations still shows
        // the item.
        retailLocationsItem.setVisible(!locationCategories.isEmpty());
    }

    private void onUnreadMessagesChanged(Set<UUID> messageIds) {
        // Show number of unread messages
        int unreadMessageCount = messageIds.size();
        // Zero unread gives null text, which clears the badge and the menu counter. For example, 3
        // unread shows "3".
        String unreadMessageCountText = null;
        if(unreadMessageCount > 0) unreadMessageCountText = String.valueOf(unreadMessageCount);
        drawerToggle.setBadgeText(unreadMessageCountText);
        messageCountView.setText(unreadMessageCountText);
    }
}
