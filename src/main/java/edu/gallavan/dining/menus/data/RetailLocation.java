/*
 * Holds one retail dining location, including its weekly schedule and its dated open periods. It
 * is built from JSON by the nested Gson deserializers and passed between Android components as a
 * Parcel. The outer deserializer reads the location fields and hands NormalHours and SpecificHours
 * to the Gson context. It then sorts the days by day of week and the open periods by start time.
 * getCurrentOpenPeriod and getNextOpenPeriod depend on that order, and getStatusText combines them
 * into a status line. Every Parcelable here reads its fields in exactly the order its
 * writeToParcel writes them, so each pair must change together.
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
import com.google.gson.annotations.SerializedName;

import edu.gallavan.dining.menus.RetailLocationActivity;
import edu.gallavan.dining.menus.Utils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A location whose hash depends only on its UUID and whose screen is RetailLocationActivity; name,
 * type, phone number, address and mobile order id are inherited fields filled by the deserializer
 * below.
 */
public class RetailLocation extends Location implements Parcelable {

  /**
   * Must be non-null once built, because hashCode and writeToParcel both dereference it; the
   * deserializer always sets it from the required Id field.
   */
  UUID id;

  private String description;
  private String descriptionUrl;
  private String logoUrl;
  private String bannerUrl;
  private String menuUrl;
  private NormalSchedule normalSchedule;
  private SpecificHours specificHours;

  /**
   * Used only by JsonDeserializer, which then assigns every field directly.
   */
  private RetailLocation() {}

  /**
   * The superclass reads its own fields first, so this order must mirror writeToParcel exactly,
   * ending with the two nested Parcelables (either may be null).
   */
  private RetailLocation(Parcel in) {
    super(in);
    id = UUID.fromString(in.readString());
    description = in.readString();
    descriptionUrl = in.readString();
    logoUrl = in.readString();
    bannerUrl = in.readString();
    menuUrl = in.readString();
    normalSchedule = in.readParcelable(NormalSchedule.class.getClassLoader());
    specificHours = in.readParcelable(SpecificHours.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(id.toString());
    dest.writeString(description);
    dest.writeString(descriptionUrl);
    dest.writeString(logoUrl);
    dest.writeString(bannerUrl);
    dest.writeString(menuUrl);
    dest.writeParcelable(normalSchedule, flags);
    dest.writeParcelable(specificHours, flags);
  }

  public static final Creator<RetailLocation> CREATOR =
      new Creator<RetailLocation>() {
        @Override
        public RetailLocation createFromParcel(Parcel in) {
          return new RetailLocation(in);
        }

        @Override
        public RetailLocation[] newArray(int size) {
          return new RetailLocation[size];
        }
      };

  /**
   * Two instances with the same id hash alike, whatever their other fields hold.
   */
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  public UUID getId() {
    return id;
  }

  @Override
  public String getLogoUrl() {
    return logoUrl;
  }

  public String getDescriptionUrl() {
    return descriptionUrl;
  }

  @Override
  public String getType() {
    return type;
  }

  public String getBannerUrl() {
    return bannerUrl;
  }

  public String getMenuUrl() {
    return menuUrl;
  }

  public NormalSchedule getNormalSchedule() {
    return normalSchedule;
  }

  public boolean hasNormalSchedule() {
    return normalSchedule != null;
  }

  /**
   * With no specific hours this returns a new empty list, otherwise a read-only view of the stored
   * list, still sorted by start when it came from JSON.
   */
  public List<OpenPeriod> getSpecificHours() {
    if (specificHours == null) {
      return new ArrayList<>();
    } else {
      return Collections.unmodifiableList(specificHours.openTimes);
    }
  }

  public boolean hasSpecificHours() {
    return specificHours != null;
  }

  /**
   * Scans the periods in list order and returns the first one whose start is at or before now and
   * whose end is after now. For example, a period from 11:00 to 14:00 counts at 11:00 but not at
   * 14:00. Returns null when there are no specific hours or no period matches.
   */
  public OpenPeriod getCurrentOpenPeriod() {
    if (specificHours == null) {
      return null;
    }
    GregorianCalendar now = new GregorianCalendar();
    for (OpenPeriod period : specificHours.openTimes) {
      if (period.start.compareTo(now) <= 0 && period.end.compareTo(now) > 0) {
        return period;
      }
    }
    return null;
  }

  /**
   * Returns the first period that starts strictly after now. This is the earliest upcoming one
   * only because the deserializer sorts openTimes by start, and a parcel keeps that list order.
   */
  public OpenPeriod getNextOpenPeriod() {
    if (specificHours == null) {
      return null;
    }
    GregorianCalendar now = new GregorianCalendar();
    for (OpenPeriod period : specificHours.openTimes) {
      if (period.start.compareTo(now) > 0) {
        return period;
      }
    }
    return null;
  }

  @Override
  public Intent getIntent(Context context) {
    Intent intent = new Intent(context, RetailLocationActivity.class);
    // The UUID travels as a Serializable extra under the key "locationId".
    intent.putExtra("locationId", getId());
    return intent;
  }

  /**
   * Has three outcomes: empty when no dated hours are known, true while a period covers now, and
   * false otherwise.
   */
  @Override
  public Optional<Boolean> isOpen() {
    if (specificHours == null) {
      return Optional.empty();
    }
    return Optional.of(getCurrentOpenPeriod() != null);
  }

  @Override
  public String getStatusText() {
    // Returns null, not "Closed", when there are no specific hours or today is not one of
    // validDays, so the caller can tell "no data for today" apart from "closed". For example, at
    // 10:00 with a single period from 11:00 to 14:00 today, no period is current and the next one
    // is on the same day, which gives "Will open at" plus the short local time; if that period
    // were tomorrow, the short date would be added as well.
    Calendar now = Calendar.getInstance();
    if (specificHours == null || !Utils.containsDate(now, specificHours.validDays)) {
      return null;
    }
    // Short time format in the device's default locale, so the text varies by locale.
    java.text.DateFormat dateFormat = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
    OpenPeriod currentPeriod = getCurrentOpenPeriod();
    if (currentPeriod != null) {
      return "Open until " + dateFormat.format(currentPeriod.end.getTime());
    }
    OpenPeriod nextPeriod = getNextOpenPeriod();
    if (nextPeriod != null) {
      if (Utils.datesOnSameDay(nextPeriod.start, now)) {
        return "Will open at " + dateFormat.format(nextPeriod.start.getTime());
      } else {
        String time = dateFormat.format(nextPeriod.start.getTime());
        String date = java.text.DateFormat.getDateInstance(DateFormat.SHORT).format(nextPeriod.start.getTime());
        return "Will open " + date + " at " + time;
      }
    } else {
      return "Closed";
    }
  }

  /**
   * Weekly recurring hours; Gson fills the fields by the JSON names in the annotations.
   */
  public static class NormalSchedule implements Parcelable {

    @SerializedName("PeriodName")
    private String periodName;

    @SerializedName("Days")
    private List<Day> days = new ArrayList<>();

    @SerializedName("IsPublished")
    private boolean isPublished;

    @SerializedName("StartDate")
    private Calendar startDate;

    @SerializedName("EndDate")
    private Calendar endDate;

    NormalSchedule(Parcel in) {
      periodName = in.readString();
      isPublished = in.readByte() != 0;
      // A stored time of 0 stands for a missing date
      long time = in.readLong();
      if (time != 0) {
        startDate = new GregorianCalendar();
        startDate.setTimeInMillis(time);
      }
      time = in.readLong();
      if (time != 0) {
        endDate = new GregorianCalendar();
        endDate.setTimeInMillis(time);
      }
      // Days come last, matching the last write in writeToParcel.
      in.readTypedList(days, Day.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(periodName);
      dest.writeByte((byte) (isPublished ? 1 : 0));
      // A missing date is written as 0, which the Parcel constructor turns back into null.
      dest.writeLong(startDate == null ? 0L : startDate.getTimeInMillis());
      dest.writeLong(endDate == null ? 0L : endDate.getTimeInMillis());
      dest.writeTypedList(days);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * One weekday's entry in the weekly schedule, ordered by dayOfWeek so the deserializer can
     * sort a schedule's days.
     */
    public static class Day implements Parcelable, Comparable<Day> {

      @SerializedName("Name")
      private String name;

      @SerializedName("DayOfWeek")
      private int dayOfWeek;

      @SerializedName("Hours")
      private List<Hours> hours = new ArrayList<>();

      Day(Parcel in) {
        name = in.readString();
        dayOfWeek = in.readInt();
        in.readTypedList(hours, Hours.CREATOR);
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(dayOfWeek);
        dest.writeTypedList(hours);
      }

      public String getName() {
        return name;
      }

      public int getDayOfWeek() {
        return dayOfWeek;
      }

      /**
       * A read-only view, so callers cannot reorder or change the schedule.
       */
      public List<Hours> getHours() {
        return Collections.unmodifiableList(hours);
      }

      @Override
      public int describeContents() {
        return 0;
      }

      public static final Creator<Day> CREATOR =
          new Creator<Day>() {
            @Override
            public Day createFromParcel(Parcel in) {
              return new Day(in);
            }

            @Override
            public Day[] newArray(int size) {
              return new Day[size];
            }
          };

      /**
       * Subtracting is enough because day numbers are small; comparing 3 with 1 gives 2, so the
       * first day sorts after the second.
       */
      @Override
      public int compareTo(Day another) {
        return this.dayOfWeek - another.dayOfWeek;
      }
    }

    public static final Creator<NormalSchedule> CREATOR =
        new Creator<NormalSchedule>() {
          @Override
          public NormalSchedule createFromParcel(Parcel in) {
            return new NormalSchedule(in);
          }

          @Override
          public NormalSchedule[] newArray(int size) {
            return new NormalSchedule[size];
          }
        };

    public List<Day> getDays() {
      return Collections.unmodifiableList(days);
    }
  }

  /**
   * One dated interval, with an optional place, event name and notes; periods order by start time.
   */
  public static class OpenPeriod implements Parcelable, Comparable<OpenPeriod> {

    GregorianCalendar start;
    GregorianCalendar end;
    private String locationName;
    private Address address;
    String eventName;
    String notes;

    OpenPeriod() {}

    /**
     * start and end are always created here, so they are non-null after unparcelling; read order
     * mirrors writeToParcel.
     */
    OpenPeriod(Parcel in) {
      start = new GregorianCalendar();
      start.setTimeInMillis(in.readLong());
      end = new GregorianCalendar();
      end.setTimeInMillis(in.readLong());
      locationName = in.readString();
      address = in.readParcelable(Address.class.getClassLoader());
      eventName = in.readString();
      notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // start and end must be set, since their millis are written without a null check.
      dest.writeLong(start.getTimeInMillis());
      dest.writeLong(end.getTimeInMillis());
      dest.writeString(locationName);
      dest.writeParcelable(address, flags);
      dest.writeString(eventName);
      dest.writeString(notes);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public GregorianCalendar getStart() {
      return start;
    }

    public GregorianCalendar getEnd() {
      return end;
    }

    /**
     * Returns null when neither a location name nor an address was given; otherwise each call
     * builds a new OpenPeriodLocation.
     */
    public Location getLocation() {
      if (locationName == null && address == null) {
        return null;
      }
      return new OpenPeriodLocation(locationName, address);
    }

    public String getEventName() {
      return eventName;
    }

    public String getNotes() {
      return notes;
    }

    public static final Creator<OpenPeriod> CREATOR =
        new Creator<OpenPeriod>() {
          @Override
          public OpenPeriod createFromParcel(Parcel in) {
            return new OpenPeriod(in);
          }

          @Override
          public OpenPeriod[] newArray(int size) {
            return new OpenPeriod[size];
          }
        };

    /**
     * Only clock times are shown, such as a start and end joined by " - " in the short local
     * format; the dates are left out.
     */
    public String getHoursDescription() {
      java.text.DateFormat f = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
      return f.format(start.getTime()) + " - " + f.format(end.getTime());
    }

    @Override
    public int compareTo(OpenPeriod another) {
      // Orders by start time alone, so two periods with the same start compare as 0.
      return this.start.compareTo(another.start);
    }

    /**
     * Start and End must be present. The Calendar value from the context is cast to
     * GregorianCalendar, so this relies on the registered Calendar adapter producing one.
     */
    static class JsonDeserializer implements com.google.gson.JsonDeserializer<OpenPeriod> {
      @Override
      public OpenPeriod deserialize(
          JsonElement json, Type typeOfT, JsonDeserializationContext context)
          throws JsonParseException {
        OpenPeriod openPeriod = new OpenPeriod();
        JsonObject object = json.getAsJsonObject();
        openPeriod.start =
            (GregorianCalendar) context.deserialize(object.getAsJsonPrimitive("Start"), Calendar.class);
        openPeriod.end =
            (GregorianCalendar) context.deserialize(object.getAsJsonPrimitive("End"), Calendar.class);
        openPeriod.locationName = GsonHelpers.getOptionalString(object, "LocationName");
        openPeriod.eventName = GsonHelpers.getOptionalString(object, "EventName");
        openPeriod.notes = GsonHelpers.getOptionalString(object, "Notes");
        // If there is no Address object, the context gets null and the address stays null until
        // coordinates are applied below.
        openPeriod.address = context.deserialize(object.getAsJsonObject("Address"), Address.class);
        // Coordinates are applied only when both are present. An English-locale Address is created
        // if none was given, so a bare latitude and longitude can still be stored.
        if (object.has("Latitude") && object.has("Longitude")) {
          if (openPeriod.address == null) {
            openPeriod.address = new Address(Locale.ENGLISH);
          }
          openPeriod.address.setLatitude(object.getAsJsonPrimitive("Latitude").getAsDouble());
          openPeriod.address.setLongitude(object.getAsJsonPrimitive("Longitude").getAsDouble());
        }
        return openPeriod;
      }
    }
  }

  /**
   * The dated open periods, plus the calendar days those periods cover; getStatusText uses
   * validDays to decide whether today has any data.
   */
  public static class SpecificHours implements Parcelable {

    @SerializedName("OpenTimes")
    private List<OpenPeriod> openTimes = new ArrayList<>();

    @SerializedName("ValidDays")
    private List<Calendar> validDays = new ArrayList<>();

    SpecificHours(Parcel in) {
      in.readTypedList(openTimes, OpenPeriod.CREATOR);
      // The count comes first, then each day as a time zone id followed by millis, so every
      // calendar is rebuilt in its original zone.
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(in.readString()));
        cal.setTimeInMillis(in.readLong());
        validDays.add(cal);
      }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeTypedList(openTimes);
      dest.writeInt(validDays.size());
      for (Calendar cal : validDays) {
        dest.writeString(cal.getTimeZone().getID());
        dest.writeLong(cal.getTimeInMillis());
      }
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<SpecificHours> CREATOR =
        new Creator<SpecificHours>() {
          @Override
          public SpecificHours createFromParcel(Parcel in) {
            return new SpecificHours(in);
          }

          @Override
          public SpecificHours[] newArray(int size) {
            return new SpecificHours[size];
          }
        };
  }

  /**
   * Id, Name, Type, Description and DescriptionUrl must be present, because they are read with
   * getAsJsonPrimitive without a check; the other string and integer fields go through GsonHelpers
   * and may be missing.
   */
  static class JsonDeserializer implements com.google.gson.JsonDeserializer<RetailLocation> {
    @Override
    public RetailLocation deserialize(
        JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      RetailLocation location = new RetailLocation();
      JsonObject object = json.getAsJsonObject();
      location.id = UUID.fromString(object.getAsJsonPrimitive("Id").getAsString());
      location.name = object.getAsJsonPrimitive("Name").getAsString();
      location.type = object.getAsJsonPrimitive("Type").getAsString();
      location.phoneNumber = GsonHelpers.getOptionalString(object, "PhoneNumber");
      location.logoUrl = GsonHelpers.getOptionalString(object, "LogoUrl");
      location.menuUrl = GsonHelpers.getOptionalString(object, "MenuUrl");
      location.bannerUrl = GsonHelpers.getOptionalString(object, "BannerUrl");
      location.description = object.getAsJsonPrimitive("Description").getAsString();
      location.descriptionUrl = object.getAsJsonPrimitive("DescriptionUrl").getAsString();
      location.transactMobileOrderId = GsonHelpers.getOptionalInteger(object, "TransactMobileOrderId");
      location.normalSchedule =
          context.deserialize(object.getAsJsonObject("NormalHours"), NormalSchedule.class);
      // Sorting by dayOfWeek gives getDays a Sunday-to-Saturday style order whatever order the
      // JSON used.
      if (location.normalSchedule != null) Collections.sort(location.normalSchedule.days);
      location.specificHours =
          context.deserialize(object.getAsJsonObject("SpecificHours"), SpecificHours.class);
      // This sort by start is what lets getNextOpenPeriod return the earliest upcoming period by
      // taking the first match.
      if (location.specificHours != null) Collections.sort(location.specificHours.openTimes);
      // Same address and coordinate handling as OpenPeriod's deserializer: coordinates are added
      // to the parsed address, or to a new one when none was sent.
      location.address = context.deserialize(object.getAsJsonObject("Address"), Address.class);
      if (object.has("Latitude") && object.has("Longitude")) {
        if (location.address == null) {
          location.address = new Address(Locale.ENGLISH);
        }
        location.address.setLatitude(object.getAsJsonPrimitive("Latitude").getAsDouble());
        location.address.setLongitude(object.getAsJsonPrimitive("Longitude").getAsDouble());
      }
      return location;
    }
  }
}
