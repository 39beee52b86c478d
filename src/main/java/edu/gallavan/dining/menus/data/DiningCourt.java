/*
 * Models one dining court as a Location that the nested deserializer builds from a JSON object and
 * that moves between Android components as a Parcel. The deserializer fills the identity, contact,
 * logo, crowdsourcing flag, normal hours and upcoming meals. It also builds the address and sets
 * its coordinates from top-level fields. The status methods check the current clock against the
 * upcoming meals: getCurrentMeal feeds isOpen and getStatusText, and getNextMeal supplies the text
 * when nothing is being served. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order, after the superclass's own fields.
 */
package edu.gallavan.dining.menus.data;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import edu.gallavan.dining.menus.DiningCourtActivity;
import edu.gallavan.dining.menus.Utils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DiningCourt extends Location implements Parcelable {
    /**
     * Used by the nested JSON deserializer, which then assigns every field directly.
     */
    protected DiningCourt() {}

    public static final Creator<DiningCourt> CREATOR = new Creator<DiningCourt>() {
        @Override
        public DiningCourt createFromParcel(Parcel source) {
            return new DiningCourt(source);
        }

        @Override
        public DiningCourt[] newArray(int size) {
            return new DiningCourt[size];
        }
    };
    private String id;
    private String formalName;
    private String logoUrl;
    private final List<String> imageUrls = new ArrayList<>();
    private List<UpcomingMeal> upcomingMeals = new ArrayList<>();
    private List<NormalSchedulePeriod> normalHours = new ArrayList<>();
    private String lineLength;
    private boolean lineLengthCrowdsourcingEnabled = false;

    private DiningCourt(Parcel source) {
        // The superclass reads first because writeToParcel lets it write first; the reads below
        // then follow the write order one for one.
        super(source);
        id = source.readString();
        formalName = source.readString();
        logoUrl = source.readString();
        // These calls fill the lists already created by the field initializers rather than
        // replacing them.
        source.readStringList(imageUrls);
        source.readTypedList(upcomingMeals, UpcomingMeal.CREATOR);
        source.readTypedList(normalHours, NormalSchedulePeriod.CREATOR);
        // The flag travels as a single byte, 1 for true and 0 for false, matching writeToParcel.
        lineLengthCrowdsourcingEnabled = source.readByte() != 0;
        lineLength = source.readString();
    }

    @Override
    public int hashCode() {
        // Hashes by id alone, so id must be set before a court is put in a hash-based collection.
        return id.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(formalName);
        dest.writeString(logoUrl);
        dest.writeStringList(imageUrls);
        dest.writeTypedList(upcomingMeals);
        dest.writeTypedList(normalHours);
        dest.writeByte((byte) (lineLengthCrowdsourcingEnabled ? 1 : 0));
        dest.writeString(lineLength);
    }

    public boolean isLineLengthCrowdsourcingEnabled() {
        return lineLengthCrowdsourcingEnabled;
    }

    /**
     * Sorts normalHours in place, latest effective date first. It then returns the first period
     * whose effective date is at or before now, or null if there is none.
     */
    public NormalSchedulePeriod getCurrentNormalHours() {
        Calendar now = Calendar.getInstance();
        Collections.sort(normalHours, Collections.reverseOrder());
        for (NormalSchedulePeriod schedulePeriod : normalHours) {
            if (now.compareTo(schedulePeriod.effectiveDate) >= 0) {
                return schedulePeriod;
            }
        }

        return null;
    }

    /**
     * Returns the first meal in list order whose start and end bracket now, both ends inclusive,
     * and skips meals missing either time. For example, at 12:30 a lunch from 11:00 to 14:00 is
     * returned, and at exactly 14:00 it still is. Returns null when no meal matches.
     */
    public UpcomingMeal getCurrentMeal() {
        Calendar now = Calendar.getInstance();

        for (UpcomingMeal upcomingMeal : upcomingMeals) {
            if (upcomingMeal.startTime != null && upcomingMeal.endTime != null) {
                if (now.compareTo(upcomingMeal.startTime) >= 0 && now.compareTo(upcomingMeal.endTime) <= 0) return upcomingMeal;
            }
        }

        return null;
    }

    /**
     * Returns the first meal in list order that has both times set and starts at or after now. It
     * is the earliest upcoming meal only if the list is ordered by start time. A meal already in
     * progress is never returned, because its start is in the past.
     */
    public UpcomingMeal getNextMeal() {
        Calendar now = Calendar.getInstance();

        for (UpcomingMeal upcomingMeal : upcomingMeals) {
            if (upcomingMeal.startTime != null && upcomingMeal.endTime != null) {
                if (now.compareTo(upcomingMeal.startTime) <= 0) return upcomingMeal;
            }
        }

        return null;
    }

    public String getLineLength() {
        return lineLength;
    }

    public void setLineLength(String lineLength) {
        this.lineLength = lineLength;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public Intent getIntent(Context context) {
        // The activity receives the court's display name under the locationName extra, not its id.
        Intent intent = new Intent(context, DiningCourtActivity.class);
        intent.putExtra("locationName", name);
        return intent;
    }

    @Override
    public Optional<Boolean> isOpen() {
        // A court counts as open exactly when some meal is in progress, so the result is never
        // empty.
        return Optional.of(getCurrentMeal() != null);
    }

    @Override
    public String getStatusText() {
        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

        UpcomingMeal currentMeal = getCurrentMeal();

        if (currentMeal != null) {
            // endTime is non-null here because getCurrentMeal only returns meals with both times
            // set.
            return "Serving " + currentMeal.name + " until " + timeFormatter.format(currentMeal.endTime.getTime());
        }

        UpcomingMeal nextMeal = getNextMeal();

        if (nextMeal != null) {
            Calendar now = Calendar.getInstance();

            if (Utils.datesOnSameDay(nextMeal.getStartTime(), now)) {
                String time = timeFormatter.format(nextMeal.getStartTime().getTime());
                return nextMeal.getName() + " at " + time;
            } else {
                DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                String dateTime = dateTimeFormatter.format(nextMeal.getStartTime().getTime());
                return "Opens for " + nextMeal.getName() + " on " + dateTime;
            }
        }

        return null;
    }

    /**
     * Reads members by their exact names. A required member that is missing or of the wrong kind
     * makes its getAs call throw, while TransactMobileOrderId may be absent and then becomes null.
     */
    static class JsonDeserializer implements com.google.gson.JsonDeserializer<DiningCourt> {
        @Override
        public DiningCourt deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            DiningCourt diningCourt = new DiningCourt();
            JsonObject jsonObject = json.getAsJsonObject();
            diningCourt.id = jsonObject.getAsJsonPrimitive("LocationId").getAsString();
            diningCourt.formalName = jsonObject.getAsJsonPrimitive("FormalName").getAsString();
            diningCourt.name = jsonObject.getAsJsonPrimitive("Name").getAsString();
            diningCourt.type = jsonObject.getAsJsonPrimitive("Type").getAsString();
            diningCourt.phoneNumber = jsonObject.getAsJsonPrimitive("PhoneNumber").getAsString();
            diningCourt.logoUrl = jsonObject.getAsJsonPrimitive("LogoUrl").getAsString();
            diningCourt.lineLengthCrowdsourcingEnabled = jsonObject.getAsJsonPrimitive("LineLengthCrowdsourcingEnabled").getAsBoolean();
            diningCourt.transactMobileOrderId = GsonHelpers.getOptionalInteger(jsonObject, "TransactMobileOrderId");

            // The TypeToken keeps the generic element type, so Gson builds NormalSchedulePeriod
            // objects rather than untyped maps.
            Type normalHoursType = new TypeToken<List<NormalSchedulePeriod>>(){}.getType();
            diningCourt.normalHours = context.deserialize(jsonObject.getAsJsonArray("NormalHours"), normalHoursType);

            Type upcomingMealsType = new TypeToken<List<UpcomingMeal>>(){}.getType();
            diningCourt.upcomingMeals = context.deserialize(jsonObject.getAsJsonArray("UpcomingMeals"), upcomingMealsType);

            diningCourt.address = context.deserialize(jsonObject.getAsJsonObject("Address"), Address.class);
            // Coordinates come from the top-level Latitude and Longitude rather than from the
            // Address object, so they are set after the address is built, which needs Address to
            // be present.
            diningCourt.address.setLatitude(jsonObject.getAsJsonPrimitive("Latitude").getAsDouble());
            diningCourt.address.setLongitude(jsonObject.getAsJsonPrimitive("Longitude").getAsDouble());

            return diningCourt;
        }
    }
}
