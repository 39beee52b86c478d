/*
 * Robolectric tests for the dining-menu screens: the day-paged court menu, app links, item details
 * with favorites and opt-outs, the favorites list, favorite search, and per-tag menu settings.
 * Each test launches an activity with an intent, waits for text to load, and then checks views,
 * the intents the screen starts, and the records held by the inherited test server. Helpers climb
 * from a text view to its clickable row, read that row's background color, fire a
 * SwipeRefreshLayout's refresh listener through reflection, and search the view tree for the
 * Toolbar. flagVegan must run before a screen is launched so that the screen sees the flag.
 * menuSettings works as a separate user so that the Wheat tag it hides does not change the
 * student's menus.
 */
package edu.gallavan.dining.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import edu.gallavan.dining.menus.data.UserDietaryTags;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 5-8 and 23: dining court menus, item details, favorites, adding a favorite, menu settings. */
@Config(qualifiers = "w360dp-h1400dp")
public class MenusJobsTest extends Screens {
    /**
     * Item ids known to the test server, passed as the itemId extra and compared against the
     * ItemId of stored favorites.
     */
    private static final UUID BLACK_BEAN_BURGER = UUID.fromString("4c64254c-bc4f-4513-bdf8-8e6420897509");
    private static final UUID FRESH_FRUIT_CUP = UUID.fromString("1e3e4d02-a14d-4e26-9764-ac106cb42011");
    private static final UUID STEAMED_BROCCOLI = UUID.fromString("0d407f66-e635-4a60-b870-b5847616f28f");

    @Test
    public void diningCourtMenus() {
        // Flags Vegan before launch so the screen can highlight the flagged Garden Salad row,
        // while the Turkey Club row keeps the normal color.
        flagVegan();
        Intent intent = new Intent(app(), DiningCourtActivity.class)
                .putExtra("locationName", "Maple").putExtra("mealDate", Calendar.getInstance()).putExtra("mealName", "Lunch");
        DiningCourtActivity activity = launch(DiningCourtActivity.class, intent);
        waitForText(activity, "Garden Salad");
        String text = text(activity);
        ViewPager pager = activity.findViewById(R.id.dayTabPager);
        // Sixteen pages with Yesterday at index 0 and Today selected means yesterday, today and
        // fourteen days after.
        assertEquals(16, pager.getAdapter().getCount());
        assertEquals("Today", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals("Yesterday", pager.getAdapter().getPageTitle(0));
        for (String shown : new String[]{"Stone Oven", "Salad Bar", "Soup", "Menus are subject to change.", "11:00"}) {
            // Passing the label as the message makes a failure name the missing text.
            assertTrue(shown, text.contains(shown));
        }
        // The highlight is applied once the tags arrive, so it is polled; the normal color is then
        // checked once.
        waitFor("the flagged item highlighted", () -> rowColor(activity, "Garden Salad") == app().getColor(R.color.item_highlighted));
        assertEquals(app().getColor(R.color.item_normal), rowColor(activity, "Turkey Club Sandwich"));

        // Calls the menu handler with a RoboMenuItem instead of tapping the toolbar; the dial
        // intent it starts is taken from the start queue.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.call));
        Intent call = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:(555) 010-2001", call.getData().toString());

        // Birch does not serve dinner on Fridays.
        Calendar friday = Calendar.getInstance();
        while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) friday.add(Calendar.DAY_OF_MONTH, 1);
        DiningCourtActivity birch = launch(DiningCourtActivity.class, new Intent(app(), DiningCourtActivity.class)
                .putExtra("locationName", "Birch").putExtra("mealDate", friday).putExtra("mealName", "Dinner"));
        waitForText(birch, "No meal served");
        assertTrue(text(birch).contains("Birch is closed for dinner on Fridays and Saturdays."));

        // A menu that can't be fetched says so instead of loading on.
        DiningCourtActivity nowhere = launch(DiningCourtActivity.class, new Intent(app(), DiningCourtActivity.class)
                .putExtra("locationName", "Nowhere"));
        // Only a location is given, with no date or meal, and the location is unknown, so the
        // screen must show the unavailable string and not keep loading.
        waitForText(nowhere, app().getString(R.string.menu_unavailable));
    }

    @Test
    public void diningCourtMenuFromAppLink() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The link path holds the URL-encoded location name and tomorrow's date as year/month/day
        // with zero-padded month and day.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dining.example/menus/Willow%20Express/"
                + new SimpleDateFormat("yyyy/MM/dd").format(tomorrow.getTime())));
        // The BROWSABLE category lets the link match the manifest's intent filter, which
        // resolveActivity then checks.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DiningCourtActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setClass fixes the component for the launch, while the data URI stays on the intent for
        // the activity to parse.
        DiningCourtActivity activity = launch(DiningCourtActivity.class, link.setClass(app(), DiningCourtActivity.class));
        waitForText(activity, "Grab & Go");
        ViewPager pager = activity.findViewById(R.id.dayTabPager);
        // The date in the link selects the Tomorrow tab, and the decoded path segment becomes the
        // title.
        assertEquals("Tomorrow", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals("Willow Express", activity.getTitle().toString());
        waitFor("the mobile-order button", () -> activity.findViewById(R.id.mobile_order_button_section).isShown());
    }

    @Test
    public void itemDetails() {
        flagVegan();
        ItemViewActivity activity = launch(ItemViewActivity.class, new Intent(app(), ItemViewActivity.class)
                .putExtra("itemId", BLACK_BEAN_BURGER).putExtra("itemName", "Black Bean Burger"));
        waitForText(activity, "Black beans, brown rice, corn, peppers, vegan bun");
        assertTrue(text(activity).contains("11g (39% DV)"));
        // Waits until the Vegan tag row exists and its warning indicator shows; Wheat is not
        // flagged, so its indicator stays hidden.
        waitFor("the flagged tag", () -> find(activity.getWindow().getDecorView(), "Vegan") != null
                && row(activity, "Vegan").findViewById(R.id.warning_indicator).isShown());
        assertFalse(row(activity, "Wheat").findViewById(R.id.warning_indicator).isShown());

        // The Schedule tab lists where the item is served; tapping Maple must start the court menu
        // with location, meal and date extras.
        tap(activity, "Schedule");
        waitForText(activity, "Maple");
        assertTrue(text(activity).contains("Dinner"));
        tap(activity, "Maple");
        Intent menu = nextStartedActivity();
        assertEquals(DiningCourtActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Maple", menu.getStringExtra("locationName"));
        assertEquals("Dinner", menu.getStringExtra("mealName"));
        assertNotNull(menu.getSerializableExtra("mealDate"));

        // Adding is asynchronous, so the test first waits for the server favorite and then for the
        // toolbar menu to be rebuilt with the remove item.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_favorite));
        waitFor("the favorite on the server", () -> server.favorites("student").stream()
                .anyMatch(f -> f.get("ItemId").getAsString().equals(BLACK_BEAN_BURGER.toString())));
        waitFor("the remove item", () -> findToolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.remove_favorite) != null);
        // The FavoriteId the server assigned is the key the opt-out list is searched for.
        String favoriteId = server.favorites("student").stream().filter(f -> f.get("ItemId").getAsString()
                .equals(BLACK_BEAN_BURGER.toString())).findFirst().get().get("FavoriteId").getAsString();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_out_favorite_item));
        waitFor("the opt-out on the server", () -> server.user("student")
                .getAsJsonArray("UserFavoriteItemNotificationOptOuts").toString().contains(favoriteId));
        // The favorites screen must list the item just added.
        FavoritesActivity favorites = launch(FavoritesActivity.class);
        waitForText(favorites, "Black Bean Burger");

        // An item whose ingredients are unknown still shows its nutrition facts.
        ItemViewActivity broccoli = launch(ItemViewActivity.class, new Intent(app(), ItemViewActivity.class)
                .putExtra("itemId", STEAMED_BROCCOLI).putExtra("itemName", "Steamed Broccoli"));
        // Steamed Broccoli has no ingredients, so its screen is awaited through the nutrition
        // label and must still show the disclaimer.
        waitForText(broccoli, "Dietary Fiber");
        assertTrue(text(broccoli).contains(app().getString(R.string.disclaimer)));
    }

    @Test
    public void favorites() {
        FavoritesActivity activity = launch(FavoritesActivity.class);
        // Before sign-in the screen shows the sign-in hint instead of favorites.
        waitForText(activity, app().getString(R.string.sign_in_hint_favorites));
        signIn("student", "student-pass");
        // The favorite is added through the client after sign-in, and the list is expected to pick
        // it up without a relaunch.
        client().addFavorite(FRESH_FRUIT_CUP);
        waitForText(activity, "Fresh Fruit Cup");
        // The upcoming favorites were fetched at sign-in, before the new favorite: a pull refreshes them.
        SwipeRefreshLayout upcoming = activity.findViewById(R.id.swipe_refresh_upcoming_favorites);
        pull(upcoming);
        waitForText(activity, "Willow Express");
        // After the pull, the spinner must stop once the data arrives, and the sign-in hint must
        // be gone.
        waitFor("the spinner to stop", () -> !upcoming.isRefreshing());
        assertFalse(text(activity).contains(app().getString(R.string.sign_in_hint_favorites)));

        // Tapping an upcoming favorite opens its court with the All Day meal.
        tap(activity, "Willow Express");
        Intent menu = nextStartedActivity();
        assertEquals(DiningCourtActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Willow Express", menu.getStringExtra("locationName"));
        assertEquals("All Day", menu.getStringExtra("mealName"));

        tap(activity, "Fresh Fruit Cup");
        Intent item = nextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(FRESH_FRUIT_CUP, item.getSerializableExtra("itemId"));
    }

    @Test
    public void addFavorite() {
        signIn("student", "student-pass");
        AddFavoriteActivity activity = launch(AddFavoriteActivity.class);
        // The search action exists only after the toolbar menu is inflated, so searchView returns
        // null until then.
        waitFor("the search view", () -> searchView(activity) != null);
        // Passing true submits the query, which starts the search.
        searchView(activity).setQuery("pizza", true);
        waitForText(activity, "Margherita Pizza");
        tap(activity, "Pepperoni Pizza");
        // Tapping a result finishes the screen at once, while the server write is asynchronous and
        // is awaited.
        assertTrue(activity.isFinishing());
        waitFor("the favorite on the server", () -> server.favorites("student").stream()
                .anyMatch(f -> f.get("ItemName").getAsString().equals("Pepperoni Pizza")));
    }

    @Test
    public void menuSettings() {
        // Another user than the other tests, whose menus must keep Wheat items.
        signIn("editor", "editor-pass");
        MenuSettingsActivity settings = launch(MenuSettingsActivity.class);
        // Waits for both the tag and its current mode so that the list is fully bound before the
        // tap.
        waitForText(settings, "Wheat");
        waitForText(settings, "Normal");
        tap(settings, "Wheat");
        Intent intent = nextStartedActivity();
        // The test launches the started intent itself so that it holds the tag screen.
        DietaryTagSettingActivity tag = launch(DietaryTagSettingActivity.class, intent);
        assertEquals("Wheat", tag.getTitle().toString());
        tap(tag, "Hide");
        waitFor("Wheat hidden on the server", () -> server.userDietaryTags("editor").getAsJsonArray("Hidden").toString().contains("Wheat"));
        // The chosen option's radio button must show as checked on the tag screen.
        assertTrue(((RadioButton) row(tag, "Hide").findViewById(R.id.radio_button)).isChecked());
        // The settings screen is still alive and must show the new mode beside Wheat without a
        // relaunch.
        waitFor("Hide shown for Wheat", () -> "Hide".equals(detail(settings, "Wheat")));

        DiningCourtActivity menu = launch(DiningCourtActivity.class, new Intent(app(), DiningCourtActivity.class)
                .putExtra("locationName", "Maple").putExtra("mealDate", Calendar.getInstance()).putExtra("mealName", "Lunch"));
        waitForText(menu, "Garden Salad");
        // Garden Salad still loads, but Margherita Pizza must be gone now that Wheat is hidden for
        // this user.
        assertFalse(text(menu).contains("Margherita Pizza"));
    }

    /** Signs the student in and flags Vegan, then fetches the tags again so that no earlier fetch overwrites them. */
    private static void flagVegan() {
        signIn("student", "student-pass");
        // subscribe() is needed for the change to be sent, and the server is then polled until it
        // stores the flag.
        client().setUserDietaryTag("Vegan", UserDietaryTags.Mode.FLAG).subscribe();
        waitFor("Vegan flagged", () -> server.userDietaryTags("student").getAsJsonArray("Flagged").toString().contains("Vegan"));
        client().userDietaryTags.fetch();
    }

    /**
     * Climbs from the text view to its first clickable ancestor; the text must be on screen and
     * have such an ancestor.
     */
    private static View row(Activity activity, String shown) {
        View row = find(activity.getWindow().getDecorView(), shown);
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }

    /**
     * Requires the row background to be a ColorDrawable.
     */
    private static int rowColor(Activity activity, String shown) {
        return ((ColorDrawable) row(activity, shown).getBackground()).getColor();
    }

    /** What a pull on the list does: the layout shows its spinner and tells its listener. */
    private static void pull(SwipeRefreshLayout layout) {
        try {
            // mListener is SwipeRefreshLayout's private field holding the OnRefreshListener.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The spinner is set first, as a real pull does, so the test can later wait for the
            // screen to clear it.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    private static String detail(Activity activity, String shown) {
        View row = find(activity.getWindow().getDecorView(), shown);
        // Returns null while the text is not on screen, so a waitFor that calls this keeps
        // polling.
        if (row == null) return null;
        // The detail text is a sibling of the label, found in the label's parent.
        View detail = ((View) row.getParent()).findViewById(R.id.detail_text);
        return ((TextView) detail).getText().toString();
    }

    private static SearchView searchView(Activity activity) {
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        // Returns null until a toolbar with the search item exists.
        if (toolbar == null || toolbar.getMenu().findItem(R.id.action_search) == null) return null;
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static Toolbar findToolbar(View view) {
        // Depth-first search that returns the first Toolbar found, or null if there is none.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
