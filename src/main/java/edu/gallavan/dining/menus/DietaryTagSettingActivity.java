/*
 * Lets the user choose how one dietary tag, passed in the intent under INTENT_TAG, is treated.
 * onStart builds a radio list of every UserDietaryTags.Mode. Choosing a mode sends the tag's name
 * and that mode to the API client. The client's user-dietary-tags observable then pushes the
 * stored setting back into the list, so the selection shown follows the saved data.
 */
package edu.gallavan.dining.menus;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.DietaryTag;
import edu.gallavan.dining.menus.data.UserDietaryTags;
import edu.gallavan.dining.menus.views.RadioListViewAdapter;

import java.util.List;

public class DietaryTagSettingActivity extends MenusBaseActivity {

    public final static String INTENT_TAG = "intentTag";

    /**
     * The last mode read from the user's tags; it is null until the first emission and keeps its
     * value across restarts of this activity.
     */
    private UserDietaryTags.Mode selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dietary_tag);
    }

    protected void onStart() {
        super.onStart();
        // The intent must carry the tag, since getName is called on it at once.
        DietaryTag dietaryTag = getIntent().getParcelableExtra(INTENT_TAG);
        setTitle(dietaryTag.getName());
        RecyclerView modesView = findViewById(R.id.modes_view);
        ModeAdapter modeAdapter = new ModeAdapter(this, UserDietaryTags.Mode.allValues());
        modesView.setAdapter(modeAdapter);
        modesView.setLayoutManager(new LinearLayoutManager(this));
        modeAdapter.setOnSelectListener((mode) -> {
            // The tag is identified by its name, both when saving here and when reading back
            // below.
            addSubscription(menusApiClient.setUserDietaryTag(dietaryTag.getName(), mode).subscribe());
        });
        addSubscription(menusApiClient.userDietaryTags.observe().subscribe((userDietaryTags) -> {
            UserDietaryTags.Mode mode = userDietaryTags.getSetting(dietaryTag.getName());
            selected = mode;
            modeAdapter.setSelected(mode);
        }));
    }

    private class ModeAdapter extends RadioListViewAdapter<UserDietaryTags.Mode> {
        ModeAdapter(Context context, List<UserDietaryTags.Mode> options) {
            // The adapter is built before the subscription assigns selected. On the first start
            // the initial selection is therefore null; on later starts it is the previously read
            // mode.
            super(context, options, selected, R.layout.list_radio_two_line);
        }
        /**
         * The base call runs first so the radio state is handled there; the title and explanation
         * then fill the two lines.
         */
        public void populateViewHolder(RadioListViewAdapter.ViewHolder holder, UserDietaryTags.Mode model) {
            super.populateViewHolder(holder, model);
            holder.setText(model.getTitle());
            holder.setSecondaryText(model.getExplanation());
        }
    }
}
