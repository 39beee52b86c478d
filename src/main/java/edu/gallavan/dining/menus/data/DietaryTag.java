/*
 * Holds one dietary tag's name and icon URL as Gson reads them from JSON. It also travels between
 * Android components as a Parcelable: writeToParcel writes the two strings, and CREATOR rebuilds
 * the tag through the private Parcel constructor.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A dietary tag, such as "Vegetarian", with its icon. Filled by Gson.
 */
public class DietaryTag implements Parcelable {
    @SerializedName("Name")
    private String name;

    @SerializedName("IconUrl")
    private String iconUrl;

    /**
     * Reads name first and then icon URL, the order writeToParcel writes them; if either side
     * changes order, the two values come back swapped.
     */
    private DietaryTag(Parcel source) {
        name = source.readString();
        iconUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(iconUrl);
    }

    /**
     * The platform looks up this CREATOR to rebuild single tags and arrays of them from a parcel.
     */
    public static final Creator<DietaryTag> CREATOR = new Creator<DietaryTag>() {
        @Override
        public DietaryTag createFromParcel(Parcel source) {
            return new DietaryTag(source);
        }

        @Override
        public DietaryTag[] newArray(int size) {
            return new DietaryTag[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
