/*
 * Lets a signed-in user vote on how long the line is at one location, named by the intent extra
 * under LOCATION_NAME_ARGUMENT. Each onStart follows the current user to switch between the
 * sign-in hint and the signed-in layout, and fetches the ballot with the activity itself as the
 * observer. onSuccess fills the prompt, explanation and radio list. The vote menu item then sends
 * the selected option's id and closes the screen.
 */
package edu.gallavan.dining.menus;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.CurrentUser;
import edu.gallavan.dining.menus.data.LineLengthBallot;
import edu.gallavan.dining.menus.data.LineLengthOption;
import edu.gallavan.dining.menus.data.Optional;
import edu.gallavan.dining.menus.views.RadioListViewAdapter;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.UUID;

public class LineLengthReportActivity extends MenusBaseActivity implements SingleObserver<LineLengthBallot> {

    public static final String LOCATION_NAME_ARGUMENT = "locationName";
    private String locationName;
    private RecyclerView listView;
    private View signInHint;
    /**
     * Null until a ballot arrives, and each successful fetch replaces it, so a selection made
     * before a later onStart refetch is lost.
     */
    private LineLengthOptionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the field is already set when any base-class setup runs.
        locationName = getIntent().getStringExtra(LOCATION_NAME_ARGUMENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_length_report);

        this.listView = findViewById(R.id.options_view);
        this.signInHint = findViewById(R.id.sign_in_hint);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every emission, so signing in or out while the screen is open swaps the two
        // layouts at once.
        addSubscription(menusApiClient.currentUser.observe().subscribe(u -> onUserChange(u)));
        menusApiClient.getLineLengthBallot(locationName).subscribe(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.line_length_vote, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.line_length_vote) {
            submitVote();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onUserChange(Optional<CurrentUser> currentUser) {
        if (currentUser.isPresent()) {
            signInHint.setVisibility(View.GONE);
            findViewById(R.id.signed_in_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.signed_in_layout).setVisibility(View.GONE);
            signInHint.setVisibility(View.VISIBLE);
        }
    }

    private void submitVote() {
        // Without a ballot or a chosen option there is nothing to vote for, and the screen stays.
        if (adapter == null || adapter.getSelected() == null) {
            return;
        }
        // The option's id, not its position in the list, identifies the choice sent with the
        // location name.
        UUID optionId = adapter.getSelected().getId();
        // doFinally closes the screen once the request ends, whether the vote succeeded or failed.
        menusApiClient.voteOnLineLength(locationName, optionId)
                .doFinally(this::finish)
                .subscribe();
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Cleared in onStop, so a fetch still running when the screen stops no longer updates it.
        addSubscription(d);
    }

    @Override
    public void onSuccess(LineLengthBallot ballot) {
        TextView prompt = findViewById(R.id.prompt);
        if (prompt != null) {
            prompt.setText(ballot.getPrompt());
        }

        TextView explanation = findViewById(R.id.explanation);
        if (explanation != null) {
            explanation.setText(ballot.getExplanation());
        }

        List<LineLengthOption> options = ballot.getOptions();
        // The adapter keeps the options list and later answers getSelected for submitVote.
        this.adapter = new LineLengthOptionsAdapter(this, options);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // An empty ballot hides the list, leaving only the prompt and explanation.
        if (options.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Without a ballot there is nothing to vote on, so the screen closes as it does after a
        // vote.
        finish();
    }

    class LineLengthOptionsAdapter extends RadioListViewAdapter<LineLengthOption> {

        LineLengthOptionsAdapter(Context context, List<LineLengthOption> options) {
            // Each option is drawn in the list_radio row layout.
            super(context, options, null, R.layout.list_radio);
        }

        @Override
        public void populateViewHolder(RadioListViewAdapter.ViewHolder holder, LineLengthOption option) {
            // The row's text is the option's display text, set after the base class has filled the
            // holder.
            super.populateViewHolder(holder, option);
            holder.setText(option.getDisplayText());
        }
    }
}
