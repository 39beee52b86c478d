/*
 * Holds the prompt, the explanation and the list of answer options for a line-length report. Gson
 * fills it from the annotated members, and it moves between components as a Parcel with its
 * options as typed Parcelables.
 */
package edu.gallavan.dining.menus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LineLengthBallot implements Parcelable {
    @SerializedName("Prompt")
    private String prompt;

    @SerializedName("Explanation")
    private String explanation;

    @SerializedName("LineLengthOptions")
    private List<LineLengthOption> options = new ArrayList<>();

    private LineLengthBallot(Parcel source) {
        prompt = source.readString();
        explanation = source.readString();
        // Fills the list made by the field initializer, in the order writeToParcel wrote the
        // options.
        source.readTypedList(options, LineLengthOption.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prompt);
        dest.writeString(explanation);
        dest.writeTypedList(options);
    }

    public static final Creator<LineLengthBallot> CREATOR = new Creator<LineLengthBallot>() {
        @Override
        public LineLengthBallot createFromParcel(Parcel source) {
            return new LineLengthBallot(source);
        }

        @Override
        public LineLengthBallot[] newArray(int size) {
            return new LineLengthBallot[size];
        }
    };

    public String getPrompt() {
        return prompt;
    }

    public String getExplanation() {
        return explanation;
    }

    public List<LineLengthOption> getOptions() {
        // When options is null this returns a new empty list that is not stored, so callers never
        // get null but changes to that list are lost.
        return options == null ? new ArrayList<>() : options;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
