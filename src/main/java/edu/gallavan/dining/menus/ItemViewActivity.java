/*
 * Shows one dining-court item in three tabs: nutrition facts, dietary tags and the meals where it
 * is served. The tabs are driven by fragments and adapters that are rebuilt on each start. Several
 * streams feed shared fields: favorites, the current user, user and global dietary tags, and the
 * item with its schedule. The tag list is rebuilt whenever any of its inputs changes, so they may
 * arrive in any order. The options menu is rebuilt from the user and favorite state, and lets the
 * user add or remove the favorite and turn its notifications on or off.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.DietaryTag;
import edu.gallavan.dining.menus.data.Favorite;
import edu.gallavan.dining.menus.data.Optional;
import edu.gallavan.dining.menus.data.UserDietaryTags;
import edu.gallavan.dining.menus.data.UserSettings;
import edu.gallavan.dining.menus.views.DietaryTagAdapter;
import edu.gallavan.dining.menus.views.ItemScheduleAdapter;
import edu.gallavan.dining.menus.views.NutritionFactsAdapter;
import edu.gallavan.dining.menus.views.ProgressRecyclerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Shows info on a single item
 */
public class ItemViewActivity extends MenusBaseActivity {
    /**
     * Intent extra keys. The id is read as a Serializable UUID and the name as a String.
     */
    public static final String ITEM_ID_ARGUMENT = "itemId";
    public static final String ITEM_NAME_ARGUMENT = "itemName";
    private UUID itemId;
    private ProgressRecyclerFragment nutritionFragment, dietaryTagFragment, itemScheduleFragment;
    private NutritionFactsAdapter nutritionFactsAdapter;
    private DietaryTagAdapter dietaryTagAdapter;
    private ItemScheduleAdapter itemScheduleAdapter;
    /**
     * Set by onUserChange. It is empty when no one is signed in, which leaves the options menu
     * with no favorite actions.
     */
    private Optional<CurrentUser> currentUser;
    /**
     * The id of this item's favorite, or null when the item is not a favorite. It decides which
     * menu actions appear.
     */
    private UUID favoriteId;
    /**
     * Null until the global tags arrive. While null, the tags tab shows its spinner.
     */
    private List<DietaryTag> allDietaryTags;
    /**
     * Null either before the item loads or when the item has no tag set. Either way the tags tab
     * shows the unavailable text.
     */
    private List<String> itemDietaryTags;
    private UserDietaryTags userDietaryTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        itemId = (UUID) intent.getSerializableExtra(ITEM_ID_ARGUMENT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);

        setTitle(intent.getStringExtra(ITEM_NAME_ARGUMENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fragments and adapters are recreated on each start, and the pager below gets a new
        // adapter that serves these new instances.
        nutritionFragment = new ProgressRecyclerFragment();
        dietaryTagFragment = new ProgressRecyclerFragment();
        itemScheduleFragment = new ProgressRecyclerFragment();

        nutritionFactsAdapter = new NutritionFactsAdapter(ItemViewActivity.this);
        dietaryTagAdapter = new DietaryTagAdapter(ItemViewActivity.this, DietaryTagAdapter.Mode.ITEM);
        itemScheduleAdapter = new ItemScheduleAdapter();

        nutritionFragment.setRecyclerAdapter(nutritionFactsAdapter);
        dietaryTagFragment.setRecyclerAdapter(dietaryTagAdapter);
        itemScheduleFragment.setRecyclerAdapter(itemScheduleAdapter);

        nutritionFragment.setEmptyText(getString(R.string.nutrition_unavailable));

        // Opens DiningCourtActivity on the clicked occurrence, passing its date, meal name and
        // location name as extras.
        itemScheduleAdapter.setOnItemClickListener(mealKey -> {
            Intent intent = new Intent(ItemViewActivity.this, DiningCourtActivity.class);
            intent.putExtra("mealDate", mealKey.getDate());
            intent.putExtra("mealName", mealKey.getMealName());
            intent.putExtra("locationName", mealKey.getLocationName());
            startActivity(intent);
        });

        // Cleared so a favorite from an earlier start does not affect the menu before the
        // favorites stream emits.
        favoriteId = null;
        addSubscription(menusApiClient.favorites.observe().subscribe(favorites -> {
            if (favorites != null) {
                // Finds the favorite whose item id equals this item's id. If there is none,
                // favoriteId becomes null. A null favorites list leaves favoriteId unchanged but
                // still refreshes the menu.
                Favorite favorite = Utils.firstMatch(favorites, input -> input.getItemId().equals(itemId));
                favoriteId = favorite != null ? favorite.getFavoriteId() : null;
            }
            invalidateOptionsMenu();
        }));
        addSubscription(menusApiClient.currentUser.observe().subscribe(this::onUserChange));

        // The three tag inputs are reset here and each stream calls updateDietaryTagsAdapter, so
        // the tab settles correctly whichever source arrives last.
        userDietaryTags = null;
        addSubscription(menusApiClient.userDietaryTags.observe().subscribe(userDietaryTags -> {
            this.userDietaryTags = userDietaryTags;
            updateDietaryTagsAdapter();
        }));

        allDietaryTags = null;
        addSubscription(menusApiClient.dietaryTags.observe().subscribe(tags -> {
            this.allDietaryTags = tags;
            updateDietaryTagsAdapter();
        }));

        ItemPagerAdapter adapter = new ItemPagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.itemViewPager);
        // The pager and the tab strip are each checked for null before use.
        if (pager != null) {
            pager.setAdapter(adapter);

            PagerSlidingTabStrip pagerSlidingTabStrip = findViewById(R.id.itemTabs);
            if (pagerSlidingTabStrip != null) {
                pagerSlidingTabStrip.setViewPager(pager);
            }
        }

        itemDietaryTags = null;
        // The nutrition spinner shows until the item arrives. The title from the intent is then
        // replaced by the fetched name.
        nutritionFragment.setRefreshing(true);
        addSubscription(menusApiClient.fetchDiningCourtItem(itemId).subscribe(item -> {
            setTitle(item.getName());
            Set<String> itemTags = item.getDietaryTags();
            // Copied into a list for the contains checks in updateDietaryTagsAdapter. A null tag
            // set stays null and selects the unavailable text.
            itemDietaryTags = itemTags != null ? new ArrayList<>(itemTags) : null;
            updateDietaryTagsAdapter();
            nutritionFragment.setRefreshing(false);
            nutritionFactsAdapter.updateItem(item);
        }));

        // The schedule spinner shows until the occurrences arrive.
        itemScheduleFragment.setRefreshing(true);
        addSubscription(menusApiClient.fetchDiningCourtItemSchedule(itemId)
                .subscribe(schedule -> {
                    itemScheduleFragment.setRefreshing(false);
                    itemScheduleAdapter.setOccurrences(schedule);
                }));
    }

    private void onUserChange(Optional<CurrentUser> currentUser) {
        this.currentUser = currentUser;
        invalidateOptionsMenu();
    }

    private void updateDietaryTagsAdapter() {
        // Global tags are required to show anything, because item tags are only names matched
        // against them.
        if (allDietaryTags == null) {
            dietaryTagFragment.setRefreshing(true);
        } else {
            dietaryTagFragment.setRefreshing(false);

            if (itemDietaryTags != null) {
                // The result of Utils.filter is not used, so it works on the list it is given.
                // Copying first keeps allDietaryTags as received.
                ArrayList<DietaryTag> tags = new ArrayList<>(allDietaryTags);
                // The predicate checks whether a tag's name appears in the item's tag names.
                Utils.filter(tag -> itemDietaryTags.contains(tag.getName()), tags);
                dietaryTagAdapter.updateList(tags);
                dietaryTagFragment.setEmptyText(getString(R.string.no_tags));
            } else {
                dietaryTagAdapter.updateList(new ArrayList<>());
                dietaryTagFragment.setEmptyText(getString(R.string.nutrition_unavailable));
            }

            // Runs in both branches once global tags exist, and passes the user's tags even while
            // they are still null.
            dietaryTagAdapter.setUserDietaryTags(userDietaryTags);
        }
    }

    /**
     * Hands back the fragment instances created in onStart instead of creating new ones.
     */
    public class ItemPagerAdapter extends FragmentPagerAdapter {
        ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map to Tab constants by declaration order. getCount equals the number of
            // constants, so every valid position has a tab.
            switch (Tab.getTabForPosition(position)) {
                case NUTRITION:
                    return nutritionFragment;
                case ALLERGENS:
                    return dietaryTagFragment;
                case SCHEDULE:
                    return itemScheduleFragment;
                default:
                    // Reached only if a Tab constant is added without a case here.
                    throw new RuntimeException("Unknown tab");
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Tab.getTabForPosition(position).getLabel();
        }

        @Override
        public int getCount() {
            return Tab.values.length;
        }
    }

    private enum Tab {
        NUTRITION("Nutrition"),
        ALLERGENS("Tags"),
        SCHEDULE("Schedule");

        /**
         * Cached because values() returns a new array on every call.
         */
        static final Tab values[] = values();

        private final String label;

        Tab(String label) {
            this.label = label;
        }

        private String getLabel() {
            return label;
        }

        private static Tab getTabForPosition(int position) {
            return values[position];
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Cleared because this runs again after each invalidateOptionsMenu, and items added
        // without clearing would pile up.
        menu.clear();

        if (currentUser.isPresent()) {
            // Checks whether the user's opt-out collection contains favoriteId. This runs before
            // the null check, so favoriteId may be null here.
            boolean isOptedOut = currentUser.get().getFavoriteItemOptOuts().contains(favoriteId);

            // Favorited: shows remove, plus opt-in if notifications are off or opt-out if they are
            // on. Not favorited: shows add and the opt-in icon.
            if (favoriteId != null) {
                menu.add(Menu.NONE, R.id.remove_favorite, Menu.NONE, R.string.remove_favorite).setIcon(R.drawable.ic_favorite_white_70_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (isOptedOut) {
                    menu.add(Menu.NONE, R.id.opt_in_favorite_item, Menu.NONE, R.string.opt_in_favorite_item).setIcon(R.drawable.ic_notifications_none_slash_white_30_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    menu.add(Menu.NONE, R.id.opt_out_favorite_item, Menu.NONE, R.string.opt_out_favorite_item).setIcon(R.drawable.ic_notifications_white_70_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                menu.add(Menu.NONE, R.id.add_favorite, Menu.NONE, R.string.add_favorite).setIcon(R.drawable.ic_favorite_border_white_30_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(Menu.NONE, R.id.opt_in_favorite_item, Menu.NONE, R.string.opt_in_favorite_item).setIcon(R.drawable.ic_notifications_none_slash_white_30_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_favorite:
                // The menu is not changed here. It refreshes when the favorites stream emits and
                // the subscription calls invalidateOptionsMenu.
                menusApiClient.addFavorite(itemId);
                return true;
            case R.id.remove_favorite:
                menusApiClient.deleteFavorite(favoriteId);
                return true;
            case R.id.opt_out_favorite_item:
                if (currentUser.isPresent()) {
                    // Starts from the current user's settings and marks this favorite as opted out
                    // (true) before sending the update.
                    UserSettings userSettings = new UserSettings(currentUser.get());
                    userSettings.setFavoriteItemNotification(favoriteId, true);
                    menusApiClient.updateUserSettings(userSettings);
                }
                return true;
            case R.id.opt_in_favorite_item:
                if (currentUser.isPresent()) {
                    UserSettings userSettings = new UserSettings(currentUser.get());
                    // Same as opt-out, but false clears the opt-out for this favorite.
                    userSettings.setFavoriteItemNotification(favoriteId, false);
                    menusApiClient.updateUserSettings(userSettings);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
