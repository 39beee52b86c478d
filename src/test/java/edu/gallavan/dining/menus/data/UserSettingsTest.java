package edu.gallavan.dining.menus.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

/** The rules under the favorite notification settings: the server's meal defaults fill the gaps. */
public class UserSettingsTest {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Time.class, new Time.Deserializer()).create();
    private static final String DEFAULTS = "[{'Meal':'Breakfast','DefaultNotificationTime':'07:00:00','MaxNotificationTime':'10:00:00','DisplayOrder':1},"
            + "{'Meal':'Lunch','DefaultNotificationTime':'11:00:00','MaxNotificationTime':'14:00:00','DisplayOrder':2},"
            + "{'Meal':'Dinner','DefaultNotificationTime':'17:00:00','MaxNotificationTime':'20:00:00','DisplayOrder':4},"
            + "{'Meal':'AllDay','DefaultNotificationTime':'08:00:00','MaxNotificationTime':'20:00:00','DisplayOrder':5}]";

    /** The user's meal settings after updateDefaults, as "time opt-out" by meal. */
    private static Map<Meal.Type, String> withDefaults(String mealSettings) {
        CurrentUser user = GSON.fromJson("{'UserTagOptOuts':[],'UserFavoriteItemNotificationOptOuts':[],"
                + "'UserLocationFavoriteNotificationOptOuts':[],'UserMealNotificationSettings':" + mealSettings + "}", CurrentUser.class);
        UserSettings settings = new UserSettings(user);
        settings.updateDefaults(GSON.fromJson(DEFAULTS, new TypeToken<Set<DefaultMealNotificationSetting>>() {}.getType()));
        Map<Meal.Type, String> meals = new TreeMap<>();
        for (UserMealNotificationSetting s : settings.getMealFavoriteSettings()) {
            assertEquals(null, meals.put(s.meal, s.notificationTime + (s.optOut ? " out" : " in")));
        }
        return meals;
    }

    @Test
    public void updateDefaults() {
        // Each of the four meals gets the server's default time, subscribed; no AllDay setting;
        // LateLunch, which has no default here, gets a blank time.
        assertEquals("{Breakfast=07:00 in, Lunch=11:00 in, LateLunch=00:00 in, Dinner=17:00 in}", withDefaults("[]").toString());
        // The user's own settings, opt-outs included, stay as they are.
        assertEquals("{Breakfast=06:30 out, Lunch=11:00 in, LateLunch=00:00 in, Dinner=18:15 in}",
                withDefaults("[{'Meal':'Breakfast','NotificationTime':'06:30:00','OptOut':true},"
                        + "{'Meal':'Dinner','NotificationTime':'18:15:00','OptOut':false}]").toString());
    }
}
