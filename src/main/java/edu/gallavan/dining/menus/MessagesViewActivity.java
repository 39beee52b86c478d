package edu.gallavan.dining.menus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import edu.gallavan.dining.menus.data.DiningCourt;
import edu.gallavan.dining.menus.data.LocalSettings;
import edu.gallavan.dining.menus.data.LocationCategory;
import edu.gallavan.dining.menus.data.Message;
import edu.gallavan.dining.menus.data.MessageTag;
import edu.gallavan.dining.menus.data.RetailLocation;
import edu.gallavan.dining.menus.views.MenusRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Activity for showing a list of messages.
 */
public class MessagesViewActivity extends NavigationDrawerActivity {
    /**
     * Null until the tags first emit. Rows bound before then pass null to getTagsText.
     */
    private List<MessageTag> messageTags;
    private MessageViewAdapter adapter;

    /**
     * Starts empty rather than null so rows can be bound before the unread set first arrives.
     */
    private Set<UUID> unreadMessageIds = new HashSet<>();
    /**
     * Null until the dining courts first emit; populateViewHolder checks for that before use.
     */
    private Map<String, DiningCourt> diningCourts;
    /**
     * Null until the retail locations first emit; populateViewHolder checks for that before use.
     */
    private Map<UUID, RetailLocation> retailLocations;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Populate recycler view of messages
        RecyclerView recyclerView = findViewById(R.id.messages_view);
        // The listener is attached once here, but it reads the tags, unread IDs and location maps
        // that the onStart subscriptions keep replacing.
        adapter = new MessageViewAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnClickListener(message -> {
            // Handle message button
            Intent messageIntent = new Intent(MessagesViewActivity.this, MessageViewActivity.class);
            // Changing these extra key names changes what the opened message activity receives.
            messageIntent.putExtra("messageId", message.getId());
            messageIntent.putExtra("messageTitle", message.getTitle());
            startActivity(messageIntent);
        });

        // Set up a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set refresh callback on swipe refresh layout
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // One swipe refetches every source this screen shows. The spinner is then cleared by the
        // messages subscription.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Tell the API client to refresh the messages
            menusApiClient.messages.fetch();
            menusApiClient.messageTags.fetch();
            menusApiClient.unreadMessages.fetch();
            menusApiClient.diningCourts.fetch();
            menusApiClient.retailLocations.fetch();
        });

        // Update view when messages data changes
        addSubscription(menusApiClient.messages.observe().subscribe(messages -> {
            List<Message> activeMessages = getActiveMessages(messages.values());

            // Update the adapter list
            adapter.updateList(activeMessages);
            
            // Update the views visibility
            if(activeMessages.size() == 0) {
                // There aren't any messages, so change the view to show the empty text view
                findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                findViewById(R.id.messages_view).setVisibility(View.GONE);
            } else {
                // There are messages, so show them
                findViewById(R.id.empty_view).setVisibility(View.GONE);
                findViewById(R.id.messages_view).setVisibility(View.VISIBLE);
            }
            // Remove the refresh message
            swipeRefreshLayout.setRefreshing(false);
        }));

        // Update the message tags
        addSubscription(menusApiClient.messageTags.observe().subscribe(messageTags -> {
            this.messageTags = messageTags;
            // Update the adapter. All items will change because the previous tags are gone.
            adapter.notifyDataSetChanged();
        }));

        // Update the unread messages for this user
        addSubscription(menusApiClient.unreadMessages.observe().subscribe(unread -> {
            this.unreadMessageIds = unread;
            // Update the adapter. All items will change because the unread messages are new.
            adapter.notifyDataSetChanged();
        }));

        // Update the dining courts used to show message locations
        addSubscription(menusApiClient.diningCourts.observe().subscribe(locationCategories -> {
            diningCourts = LocationCategory.getDiningCourtMap(locationCategories);
            adapter.notifyDataSetChanged();
        }));

        // Update the retail locations used to show message locations
        addSubscription(menusApiClient.retailLocations.observe().subscribe(locationCategories -> {
            retailLocations = LocationCategory.getMap(locationCategories);
            adapter.notifyDataSetChanged();
        }));

        // Show the refresher
        swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Drops messages that have ended and, unless admin mode is on, those not yet started. Then
     * sorts by Message's natural order. Empty input gives an empty list, which shows the empty
     * view.
     */
    private List<Message> getActiveMessages(Collection<Message> messagesCollection) {
        boolean showFutureMessages = new LocalSettings(this).isMessagesAdminMode();

        List<Message> sortedMessages = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        for(Message message : messagesCollection) {
            // Check for all the conditions under which we skip the message
            // If the message is in the future, and we are not showing future messages, skip it
            if(!showFutureMessages && message.isFuture()) continue;
            // If the message is past end time, skip it
            if(message.getEnd() != null && now.compareTo(message.getEnd()) > 0) continue;

            // Message is visible
            sortedMessages.add(message);
        }

        // Sort messages
        Collections.sort(sortedMessages);

        return sortedMessages;
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_messages;
    }
    

    /** Adapter for holding messages */
    private class MessageViewAdapter extends MenusRecyclerViewAdapter<Message, MessageViewAdapter.ViewHolder> {
        MessageViewAdapter(Context context) {
            super(context);
        }

        @Override
        public int getViewIdentifier() {return R.layout.message_list_item;}
        
        @Override
        public ViewHolder constructViewHolder(View view) { return new ViewHolder(view); }

        class ViewHolder extends MenusRecyclerViewAdapter.ViewHolder {
            // Views displayed
            private final ImageView logoView;
            private final TextView textView;
            private final TextView titleView;
            private final TextView dateTimeView;
            private final View locationsLabel;
            private final TextView locationsView;
            private final View categoriesLabel;
            private final TextView categoriesView;
            private final View adminIndicator;

            ViewHolder(View view) {
                super(view);
                // Get the views
                logoView = view.findViewById(R.id.logo);
                titleView = view.findViewById(R.id.title);
                textView = view.findViewById(R.id.textView);
                dateTimeView = view.findViewById(R.id.startTime);
                locationsLabel = view.findViewById(R.id.locationsIcon);
                locationsView = view.findViewById(R.id.locations);
                categoriesLabel = view.findViewById(R.id.categoriesIcon);
                categoriesView = view.findViewById(R.id.categories);
                adminIndicator = view.findViewById(R.id.message_admin_indicator);
            }
        }

        @Override
        public void populateViewHolder(ViewHolder holder, final Message message) {
            holder.textView.setText(message.getShortText());
            holder.titleView.setText(message.getTitle());
            holder.dateTimeView.setText(Utils.getShortStringForDate(message.getStart()));

            // Show or hide the categories if the message has categories
            String messageTagsText = message.getTagsText(messageTags);

            // Each visibility pair is set in both branches so recycled rows don't keep another
            // message's labels.
            if(messageTagsText.isEmpty()) {
                // There are no tags. Gone the views
                holder.categoriesView.setVisibility(View.GONE);
                holder.categoriesLabel.setVisibility(View.GONE);
            } else {
                // Show the views and set the tags
                holder.categoriesView.setText(messageTagsText);
                holder.categoriesView.setVisibility(View.VISIBLE);
                holder.categoriesLabel.setVisibility(View.VISIBLE);
            }

            // Show or hide the locations
            List<String> locations = new ArrayList<>();

            for(String location : message.getLocations()) {
                try{
                    // See if we can parse the location as a UUID. That will tell us if it is a retail location.
                    UUID retailLocationId = UUID.fromString(location);
                    
                    // Was able to parse the UUID

                    // Get the name of the location for the UUID
                    if(retailLocations != null && retailLocations.containsKey(retailLocationId)) {
                        locations.add(retailLocations.get(retailLocationId).getName());
                    }
                } catch(IllegalArgumentException ignore) {
                    // Did not parse the location as a UUID, so it is a dining court

                    // Get the name of the dining court from the ID
                    if(diningCourts != null && diningCourts.containsKey(location)) {
                        locations.add(diningCourts.get(location).getName());
                    }
                }
            }

            if(locations.isEmpty()) {
                // Hide the views
                holder.locationsView.setVisibility(View.GONE);
                holder.locationsLabel.setVisibility(View.GONE);
            } else {
                // Set the locations and show the views
                holder.locationsView.setText(TextUtils.join(", ", locations));
                holder.locationsView.setVisibility(View.VISIBLE);
                holder.locationsLabel.setVisibility(View.VISIBLE);
            }

            // Display the logo url in the logo view
            String logoUrl = message.getLogoUrl();
            // A null logo URL falls back to the launcher icon.
            Picasso picasso = menusApiClient.getPicasso();
            (logoUrl == null ? picasso.load(R.mipmap.ic_launcher) : picasso.load(logoUrl)).into(holder.logoView);

            // Style the message differently if it is read and unread
            int color;
            int style;
            // Both branches set a style and a color because view holders are recycled, and a read
            // row must not keep a previous unread row's bold text.
            if(unreadMessageIds.contains(message.getId())) {
                // Message is unread, bold it.
                style = Typeface.BOLD;
                color = R.color.message_unread;
            } else {
                // Message is read, do not bold it.
                style = Typeface.NORMAL;
                color = R.color.list_item_metadata;
            }

            // Builds from the view's current typeface so only the style changes, not the font
            // family.
            holder.titleView.setTypeface(Typeface.create(holder.titleView.getTypeface(), style));
            holder.dateTimeView.setTypeface(Typeface.create(holder.dateTimeView.getTypeface(), style));

            // Set the color of the start time view
            holder.dateTimeView.setTextColor(getResources().getColor(color));

            // Show the indicator label if it applies
            Resources res = getResources();

            // Draft is checked before future, so a message that is both gets the draft color. The
            // GONE branch clears the indicator on recycled rows.
            if(message.isDraft()) {
                holder.adminIndicator.setVisibility(View.VISIBLE);
                holder.adminIndicator.setBackgroundColor(res.getColor(R.color.message_draft));
            } else if(message.isFuture()) {
                holder.adminIndicator.setVisibility(View.VISIBLE);
                holder.adminIndicator.setBackgroundColor(res.getColor(R.color.message_future));
            } else {
                holder.adminIndicator.setVisibility(View.GONE);
            }
        }
    }
}
