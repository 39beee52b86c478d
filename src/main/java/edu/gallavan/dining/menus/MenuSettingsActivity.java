/*
 * Lists dietary tags in setting mode, feeding the adapter both the full tag list and the user's
 * tag settings, and opens a settings screen for a tapped tag.
 */
package edu.gallavan.dining.menus;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.DietaryTag;
import edu.gallavan.dining.menus.views.DietaryTagAdapter;

public class MenuSettingsActivity extends MenusBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Built in onStart, so each start makes a new adapter and new subscriptions to both
        // streams.
        RecyclerView listView = findViewById(R.id.recycler_view);
        DietaryTagAdapter adapter = new DietaryTagAdapter(this, DietaryTagAdapter.Mode.SETTING);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        adapter.setOnClickListener(dietaryTag -> editUserDietaryTagSetting(dietaryTag));

        addSubscription(menusApiClient.dietaryTags.observe().subscribe(adapter::updateList));
        addSubscription(menusApiClient.userDietaryTags.observe().subscribe(adapter::setUserDietaryTags));
    }

    private void editUserDietaryTagSetting(DietaryTag dietaryTag) {
        Intent intent = new Intent(this, DietaryTagSettingActivity.class);
        // The tag travels under the key intentTag, which the settings screen must read with the
        // same key.
        intent.putExtra("intentTag", dietaryTag);
        startActivity(intent);
    }
}
