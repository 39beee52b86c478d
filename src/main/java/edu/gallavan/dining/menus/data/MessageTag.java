/*
 * Holds a message topic's UUID and name, read from the API's "Id" and "Name" keys, and carries it
 * between Android components as a Parcel, which CREATOR turns back into a MessageTag through the
 * private Parcel constructor.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A topic that messages are tagged with and that users can opt out of. Filled by Gson.
 */
public class MessageTag implements Parcelable {
    @SerializedName("Id")
    private UUID id;

    @SerializedName("Name")
    private String name;

    /**
     * Reads fields in the order writeToParcel writes them, the id as a Serializable and then the
     * name, so changing either method means changing both.
     */
    private MessageTag(Parcel source) {
        id = (UUID) source.readSerializable();
        name = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeString(name);
    }

    /**
     * Android finds this static field by name to rebuild tags and tag arrays from a Parcel.
     */
    public static final Creator<MessageTag> CREATOR = new Creator<MessageTag>() {
        @Override
        public MessageTag createFromParcel(Parcel source) {
            return new MessageTag(source);
        }

        @Override
        public MessageTag[] newArray(int size) {
            return new MessageTag[size];
        }
    };

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
