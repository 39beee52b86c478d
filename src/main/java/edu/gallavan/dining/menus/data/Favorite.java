/*
 * Holds one favorited menu item (its favorite id, item id and item name), which Gson fills from
 * the annotated members and which moves between components as a Parcel.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class Favorite implements Parcelable {
    @SerializedName("FavoriteId")
    private UUID favoriteId;

    @SerializedName("ItemId")
    private UUID itemId;

    @SerializedName("ItemName")
    private String itemName;

    private Favorite(Parcel source) {
        // UUIDs travel as Serializable values, and the reads follow writeToParcel's order:
        // favorite id, item id, then name.
        favoriteId = (UUID)source.readSerializable();
        itemId = (UUID)source.readSerializable();
        itemName = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(favoriteId);
        dest.writeSerializable(itemId);
        dest.writeString(itemName);
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel source) {
            return new Favorite(source);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    public String getItemName() {
        return itemName;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getFavoriteId() {
        return favoriteId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
