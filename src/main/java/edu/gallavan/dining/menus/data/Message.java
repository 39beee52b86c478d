/*
 * Models one message from the service, read from JSON by Gson through the @SerializedName keys and
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because a Parcel is read back by position. Messages sort by
 * start time, newest first. They can also report whether they have not yet started, and render
 * their tag ids as a list of names when given the full tag set.
 */
package edu.gallavan.dining.menus.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import edu.gallavan.dining.menus.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Message implements Comparable<Message>, Parcelable {
    @SerializedName("MessageId")
    private UUID id;

    @SerializedName("Title")
    private String title;

    @SuppressWarnings("unused")
    @SerializedName("DescriptionUrl")
    private String descriptionUrl;

    @SuppressWarnings("unused")
    @SerializedName("ShortText")
    private String shortText;

    @SuppressWarnings("unused")
    @SerializedName("Url")
    private Uri uri;

    @SerializedName("StartDate")
    private Calendar start;

    @SerializedName("EndDate")
    private Calendar end;

    @SuppressWarnings("unused")
    @SerializedName("MessageLocations")
    private List<String> locations;

    @SerializedName("MessageTags")
    private List<UUID> tags;

    @SuppressWarnings("unused")
    @SerializedName("LogoUrl")
    private String logoUrl;

    @SuppressWarnings("unused")
    @SerializedName("BannerUrl")
    private String bannerUrl;

    @SuppressWarnings("unused")
    @SerializedName("IsDraft")
    private boolean isDraft;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one method without the
     * other misaligns every later field.
     */
    private Message(Parcel in) {
        id = (UUID) in.readSerializable();
        title = in.readString();
        descriptionUrl = in.readString();
        shortText = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        start = (Calendar) in.readSerializable();
        end = (Calendar) in.readSerializable();

        locations = new ArrayList<>();
        in.readStringList(locations);

        // Tags were written as a count followed by each UUID, so the count is read first to know
        // how many UUIDs follow.
        tags = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            tags.add((UUID) in.readSerializable());
        }

        logoUrl = in.readString();
        bannerUrl = in.readString();
        // The boolean was written as one byte, 1 for true and 0 for false.
        isDraft = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeString(title);
        dest.writeString(descriptionUrl);
        dest.writeString(shortText);
        dest.writeParcelable(uri, 0);
        dest.writeSerializable(start);
        dest.writeSerializable(end);
        dest.writeStringList(locations);
        // The count prefix lets the reader loop over a variable number of serialized UUIDs; tags
        // must be non-null at this point.
        dest.writeInt(tags.size());
        for (UUID tag : tags) {
            dest.writeSerializable(tag);
        }
        dest.writeString(logoUrl);
        dest.writeString(bannerUrl);
        dest.writeByte((byte) (isDraft ? 1 : 0));
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Orders by start time descending, because the arguments to Long.compare are swapped. If this
     * message starts at 100 ms and another at 200 ms, the result is compare(200, 100) = 1, so the
     * later message sorts first. Both messages need a non-null start.
     */
    @Override
    public int compareTo(Message another) {
        long startMillis = start.getTimeInMillis();
        long anotherStartMillis = another.start.getTimeInMillis();

        return Long.compare(anotherStartMillis, startMillis);
    }

    public UUID getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @SuppressWarnings("unused")
    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public String getShortText() {
        return shortText;
    }

    @SuppressWarnings("unused")
    public Uri getUri() {
        return uri;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    @SuppressWarnings("unused")
    public List<String> getLocations() {
        return locations;
    }

    public List<UUID> getTags() {
        return tags;
    }

    @SuppressWarnings("unused")
    public String getLogoUrl() {
        return logoUrl;
    }

    @SuppressWarnings("unused")
    public String getBannerUrl() {
        return bannerUrl;
    }

    @SuppressWarnings("unused")
    public boolean isDraft() {
        return isDraft;
    }

    /**
     * True only when start is set and lies after the current time; a message with no start is
     * never in the future.
     */
    public boolean isFuture() {
        Calendar now = Calendar.getInstance();
        return start != null && now.compareTo(start) < 0;
    }

    /**
     * Returns the names of the tags in allTags whose id appears in this message's tags, joined by
     * ", " in allTags order. With allTags holding 1 Vegan, 2 Halal and 3 Local, and this message
     * tagged 3 and 1, the text is "Vegan, Local". A null allTags gives an empty string.
     */
    public String getTagsText(List<MessageTag> allTags) {
        if (allTags == null) {
            return "";
        }

        // Filtering works on a copy so the caller's list is not the one handed to Utils.filter.
        List<MessageTag> myTags = new ArrayList<>(allTags);
        Utils.filter(tag -> tags.contains(tag.getId()), myTags);
        return TextUtils.join(", ", Utils.transform(myTags, MessageTag::getName));
    }
}
