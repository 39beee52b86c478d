/*
 * Shows the signed-in user's favorites in two swipeable tabs, favorite items and upcoming
 * favorites, with a tab strip bound to the pager. An optional intent extra chooses the tab that
 * opens first. While started, it watches the current user and swaps between a sign-in hint and the
 * favorites list depending on whether a user is present.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.Optional;
import edu.gallavan.dining.menus.views.FavoritesFragment;
import edu.gallavan.dining.menus.views.UpcomingFavoritesFragment;

public class FavoritesActivity extends NavigationDrawerActivity {
    /**
     * Intent extra key. The value "upcomingFavorites" opens the second tab, and any other value or
     * no value opens the first.
     */
    public static final String VIEW_TYPE_ARGUMENT = "viewType";
    private View signInHint;
    private View favoritesListContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // This is null when the caller sent no view type. getPositionForPager maps that to the
        // first tab.
        String viewType = (String) intent.getSerializableExtra(VIEW_TYPE_ARGUMENT);

        signInHint = findViewById(R.id.sign_in_hint);
        favoritesListContainer = findViewById(R.id.favoritesListContainer);

        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.favoritesPager);
        pager.setAdapter(adapter);
        // The tab strip is bound after the starting page is set, so it shows the chosen tab from
        // the start.
        pager.setCurrentItem(adapter.getPositionForPager(viewType));

        PagerSlidingTabStrip pagerSlidingTabStrip = findViewById(R.id.favoritesTabs);
        pagerSlidingTabStrip.setViewPager(pager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-evaluated on every user emission, so signing in or out toggles the views while the
        // screen is open.
        addSubscription(menusApiClient.currentUser.observe().subscribe(this::onUserChange));
    }

    private void onUserChange(Optional<CurrentUser> currentUser) {
        if (currentUser.isPresent()) {
            signInHint.setVisibility(View.GONE);
            favoritesListContainer.setVisibility(View.VISIBLE);
        } else {
            signInHint.setVisibility(View.VISIBLE);
            favoritesListContainer.setVisibility(View.GONE);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_favorites;
    }

    private class FavoritesPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Must equal the length of tabTitles, because getPageTitle indexes that array by position.
         */
        final int PAGE_COUNT = 2;
        private String tabTitles[] = new String[]{"Items", "Upcoming"};

        private FavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the upcoming tab. Any other position, including 0, gets the items
            // fragment.
            return position == 1 ? new UpcomingFavoritesFragment() : new FavoritesFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        public int getPositionForPager(String viewType) {
            // A switch on a null String throws NullPointerException, so null is handled before it.
            if (viewType == null) {
                return 0;
            }

            switch (viewType) {
                case "upcomingFavorites":
                    return 1;
                default:
                    return 0;
            }
        }
    }
}
