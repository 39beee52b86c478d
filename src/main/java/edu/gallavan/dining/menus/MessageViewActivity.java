/*
 * Shows one message, chosen by the UUID in the launching intent. onStart marks it read and
 * subscribes to the client's messages, message tags, dining courts and retail locations, and each
 * emission updates the parts it affects. The message fills the web view, title, start time,
 * banner, link button, draft or future note and tags. The locations it names are picked from the
 * stored dining courts and retail locations and listed, and tapping one opens it. A message
 * missing from the list triggers one forced fetch; if it is still missing, a dialog is shown and
 * the activity closes.
 */
package edu.gallavan.dining.menus;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.Location;
import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.Message;
import edu.gallavan.dining.menus.data.MessageTag;
import edu.gallavan.dining.menus.data.RetailLocation;
import edu.gallavan.dining.menus.views.LocationsAdapter;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageViewActivity extends MenusBaseActivity {
    public static final String MESSAGE_ID_ARGUMENT = "messageId";
    public static final String MESSAGE_TITLE_ARGUMENT = "messageTitle";

    /**
     * Read from the intent before super.onCreate; used to look up the message and to mark it read.
     */
    private UUID messageId;

    /**
     * Null until a messages emission contains messageId; getLocations and the tag subscription
     * check for this.
     */
    private Message message = null;
    private List<MessageTag> messageTags;
    /**
     * These start empty so getLocations works before the location lists arrive.
     */
    private List<DiningCourt> diningCourts = new ArrayList<>();
    private List<RetailLocation> retailLocations = new ArrayList<>();
    private LocationsAdapter<Location> locationsAdapter;
    /**
     * Limits the forced refresh to one per start.
     */
    private boolean forcedPullFromApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        messageId = (UUID)getIntent().getSerializableExtra(MESSAGE_ID_ARGUMENT);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);
        setTitle("Message");
    }

    @Override
    protected void onStart() {
        super.onStart();

        RecyclerView locationsView = findViewById(R.id.locations);
        // Built with an empty list while message is null; the subscriptions refill it later.
        locationsAdapter = new LocationsAdapter<>(this, getLocations());
        locationsAdapter.setOnClickListener(location -> {
            startActivity(location.getIntent(this));
        });
        locationsView.setAdapter(locationsAdapter);
        locationsView.setLayoutManager(new LinearLayoutManager(this));

        // Marks the message read on every start, before it has loaded.
        menusApiClient.markMessageRead(messageId);

        // The view will likely be a force-refreshed version of the
        // view that was passed in to the activity, so we lookup the
        // message by id
        forcedPullFromApi = false;
        // The progress overlay stays up until the message is found.
        findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        addSubscription(menusApiClient.messages.observe().subscribe(messages -> {
            message = messages.get(messageId);
            if(message == null) {
                // Message is not available. Try a force-refresh once.
                if(!forcedPullFromApi) {
                    // Set before the fetch, so if the next emission still lacks the message, the
                    // dialog is shown instead of another fetch.
                    forcedPullFromApi = true;
                    menusApiClient.messages.fetch();
                    // Returns with the progress overlay still up, waiting for a later emission of
                    // the list.
                    return;
                }

                // Hides the message body; the dialog's OK button dismisses the dialog and finishes
                // the activity.
                findViewById(R.id.message_view).setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(MessageViewActivity.this);
                builder.setTitle("Message Unavailable");
                builder.setMessage("Sorry, that message is no longer available.");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
                builder.show();
            } else {
                findViewById(R.id.message_view).setVisibility(View.VISIBLE);
                findViewById(R.id.progress_container).setVisibility(View.GONE);
                updateFields();
            }
        }));

        // Tags that come before the message are kept, and updateFields shows them.
        addSubscription(menusApiClient.messageTags.observe().subscribe(tags -> {
            messageTags = tags;
            if (message != null) {
                updateMessageTagText();
            }
        }));

        addSubscription(menusApiClient.diningCourts.observe().subscribe(diningCourts -> {
            // Each emission replaces the stored dining courts, then refreshes the list and its
            // header from the matches.
            this.diningCourts = LocationCategory.getAll(diningCourts);
            locationsAdapter.updateList(getLocations());
            updateLocationViews();
        }));

        addSubscription(menusApiClient.retailLocations.observe().subscribe(retailLocations -> {
            this.retailLocations = LocationCategory.getAll(retailLocations);
            locationsAdapter.updateList(getLocations());
            updateLocationViews();
        }));
    }

    private void updateFields() {
        final WebView webview = findViewById(R.id.web_view);
        configureWebViewForDarkMode(webview);
        webview.loadUrl(message.getDescriptionUrl());

        final TextView title = findViewById(R.id.message_title);
        title.setText(message.getTitle());

        final TextView date = findViewById(R.id.message_start_time);
        date.setText(Utils.getLongStringForDateTime(message.getStart()));

        final ImageView bannerView = findViewById(R.id.banner);
        String bannerUrl = message.getBannerUrl();
        // A null banner URL leaves the banner at its layout visibility.
        if(bannerUrl != null) {
            menusApiClient.getPicasso()
                    .load(bannerUrl)
                    .into(bannerView);
            bannerView.setVisibility(View.VISIBLE);
        }

        final Uri uri = message.getUri();
        Button urlButton = findViewById(R.id.url);

        // The link button is hidden unless the URI is non-null, non-empty, and passes both
        // Android's web URL pattern and URLUtil's check.
        if (uri == null ||
            Uri.EMPTY.equals(uri) ||
            !Patterns.WEB_URL.matcher(uri.toString()).matches() ||
            !URLUtil.isValidUrl(uri.toString())) {
            urlButton.setVisibility(View.GONE);
        } else {
            // A valid link opens with ACTION_VIEW in whatever app handles it.
            urlButton.setOnClickListener(view -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                startActivity(i);
            });
        }

        // Refreshes the locations now that the message is known, since location lists that arrived
        // earlier matched nothing.
        locationsAdapter.updateList(getLocations());
        updateLocationViews();
        updateMessageTagText();

        TextView adminNote = findViewById(R.id.message_admin_note);
        Resources res = getResources();

        // Draft is checked first, so a draft with a future start shows only the unpublished note.
        if(message.isDraft()) {
            adminNote.setVisibility(View.VISIBLE);
            adminNote.setBackgroundColor(res.getColor(R.color.message_draft));
            adminNote.setText("This message is unpublished");
        }
        else if(message.isFuture()) {
            adminNote.setVisibility(View.VISIBLE);
            adminNote.setBackgroundColor(res.getColor(R.color.message_future));
            adminNote.setText("This message is published but has a future start date");
        }
        else {
            adminNote.setVisibility(View.GONE);
        }
    }

    private void updateMessageTagText() {
        final View icon = findViewById(R.id.message_tags_icon);
        final TextView tagsView = findViewById(R.id.message_tags);
        String tags = message.getTagsText(messageTags);
        // The tag row and its icon are hidden together when the tag text is empty.
        if(tags.isEmpty()) {
            tagsView.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        } else {
            tagsView.setText(tags);
            tagsView.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        }
    }

    private void updateLocationViews() {
        // The divider, header and list hide together when the message names no loaded location.
        if(getLocations().size() == 0) {
            findViewById(R.id.locations_divider).setVisibility(View.GONE);
            findViewById(R.id.locations_header).setVisibility(View.GONE);
            findViewById(R.id.locations).setVisibility(View.GONE);
        } else {
            findViewById(R.id.locations_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.locations_header).setVisibility(View.VISIBLE);
            findViewById(R.id.locations).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns dining courts first, then retail locations, keeping each one whose id appears in the
     * message's location ids.
     */
    private List<Location> getLocations() {
        if (message == null) return new ArrayList<>();

        return (List) Observable.empty()
                .concatWith(Observable.fromIterable(diningCourts).filter(location -> message.getLocations().contains(location.getId())))
                .concatWith(Observable.fromIterable(retailLocations).filter(location -> message.getLocations().contains(location.getId().toString())))
                .toList().blockingGet();
    }
}
