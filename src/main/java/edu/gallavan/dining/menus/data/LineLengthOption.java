/*
 * One selectable line-length answer (an id and the text to display), filled by Gson from
 * LineLengthOptionId and DisplayText and parcelable so a ballot can carry it.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class LineLengthOption implements Parcelable {
    @SerializedName("LineLengthOptionId")
    private UUID id;

    @SerializedName("DisplayText")
    private String displayText;

    private LineLengthOption(Parcel source) {
        // The id travels as a Serializable UUID before the text, matching writeToParcel.
        id = (UUID)source.readSerializable();
        displayText = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeString(displayText);
    }

    public static final Creator<LineLengthOption> CREATOR = new Creator<LineLengthOption>() {
        @Override
        public LineLengthOption createFromParcel(Parcel source) {
            return new LineLengthOption(source);
        }

        @Override
        public LineLengthOption[] newArray(int size) {
            return new LineLengthOption[size];
        }
    };

    public UUID getId() {
        return id;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
