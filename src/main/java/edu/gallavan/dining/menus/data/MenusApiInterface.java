/*
 * Declares the HTTP endpoints of the menus service as Retrofit methods. Each returns an RxJava
 * Single for a response body, or a Completable when only success matters. Many responses arrive
 * wrapped in an object whose list fields are named by @SerializedName, so the nested container
 * classes exist for Gson to fill and callers then unwrap them. The two location containers also
 * offer translate, which regroups the flat location list into one category per type name. Path and
 * query arguments are inserted into the relative URLs in the annotations.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit definition of the menus API.
 */

interface MenusApiInterface {

    @GET("locations")
    Single<DiningCourtContainer> getDiningCourts();

    /**
     * Gson fills both fields from the locations response, and translate needs both to be non-null
     * because Observable.fromIterable rejects null.
     */
    class DiningCourtContainer {
        @SuppressWarnings("unused")
        @SerializedName("Location")
        List<DiningCourt> locations;

        @SuppressWarnings("unused")
        @SerializedName("Types")
        List<String> types;

        /**
         * Builds one category per entry of types, in the order of types, each holding the
         * locations whose getType equals that entry, sorted by name. For types [A, B] and
         * locations x (B), y (A), w (A), the result is A:[w, y], B:[x]. A location whose type is
         * not listed appears in no category, and a listed type with no locations gets an empty
         * list. The blocking calls return at once because fromIterable emits synchronously on the
         * calling thread.
         */
        List<LocationCategory<DiningCourt>> translate() {
            return Observable.fromIterable(types)
                    .map(type -> new LocationCategory<>(
                            type,
                            Observable.fromIterable(locations)
                                    .filter(location -> location.getType().equals(type))
                                    .sorted((l1, l2) -> l1.name.compareTo(l2.name))
                                    .toList().blockingGet()
                    ))
                    .toList().blockingGet();
        }
    }

    @GET("retail")
    Single<RetailsContainer> getRetailLocations();

    class RetailsContainer {
        @SuppressWarnings("unused")
        @SerializedName("Location")
        List<RetailLocation> locations;

        @SuppressWarnings("unused")
        @SerializedName("Types")
        List<String> types;

        /**
         * Same grouping as DiningCourtContainer.translate, applied to retail locations: one
         * name-sorted category per listed type, in the order of types.
         */
        List<LocationCategory<RetailLocation>> translate() {
            return Observable.fromIterable(types)
                    .map(type -> new LocationCategory<>(
                            type,
                            Observable.fromIterable(locations)
                                    .filter(location -> location.getType().equals(type))
                                    .sorted((l1, l2) -> l1.name.compareTo(l2.name))
                                    .toList().blockingGet()
                    )).toList().blockingGet();
        }
    }

    /**
     * Both values become URL path segments, so the date string must already be in the form the
     * server expects.
     */
    @GET("locations/{locationName}/{date}")
    Single<Menu> getDiningCourtMenu(@Path("locationName") String locationName,
                                                    @Path("date") String date);

    @GET("items/{itemId}")
    Single<Item> getDiningCourtItem(@Path("itemId") UUID itemId);

    @GET("items/{itemId}/schedule")
    Single<ItemOccurrenceResultsContainer> getDiningCourtItemSchedule(@Path("itemId") UUID itemId);

    class ItemOccurrenceResultsContainer {
        @SerializedName("ItemAppearance")
        List<ItemOccurrence> results;
    }

    @GET("dietaryTags/all")
    Single<DietaryTagsContainer> getAllDietaryTags();

    class DietaryTagsContainer {
        @SuppressWarnings("unused")
        @SerializedName("DietaryTags")
        List<DietaryTag> dietaryTags;
    }

    @GET("dietaryTags/user")
    Single<UserDietaryTags> getUserDietaryTags();

    @PUT("dietaryTags/user")
    Completable setUserDietaryTags(@Body UserDietaryTags userDietaryTags);

    /**
     * The query is sent as a path segment, so Retrofit URL-encodes it into the path instead of
     * adding a query parameter.
     */
    @GET("items/search/{query}")
    Single<ItemSearchResultContainer> searchForItem(@Path("query") String query);

    class ItemSearchResultContainer {
        @SuppressWarnings("unused")
        @SerializedName("Results")
        List<Item> results;
    }

    @GET("favorites")
    Single<FavoritesContainer> getFavorites();

    class FavoritesContainer {
        @SuppressWarnings("unused")
        @SerializedName("Favorite")
        List<Favorite> favorites;
    }

    @POST("favorites")
    Completable addFavorite(@Body ItemSpecifier itemSpecifier);

    class ItemSpecifier {
        UUID ItemId;
    }

    @DELETE("favorites/{id}")
    Completable removeFavorite(@Path("id") UUID id);

    @GET("favorites/upcomingfavorites")
    Single<UpcomingFavoritesContainer> getUpcomingFavorites();

    class UpcomingFavoritesContainer {
        @SerializedName("UpcomingFavorite")
        List<UpcomingFavorite> upcomingFavorites;
    }

    @GET("users/current")
    Single<CurrentUser> getCurrentUser();

    @PUT("users/current")
    Completable setUserSettings(@Body UserSettings userSettings);

    @GET("notifications/mealnotificationsettings")
    Single<DefaultMealNotificationSettingsContainer> getDefaultMealNotificationSettings();

    class DefaultMealNotificationSettingsContainer {
        @SuppressWarnings("unused")
        @SerializedName("MealNotificationSetting")
        Set<DefaultMealNotificationSetting> defaultMealNotificationSettings;
    }

    @GET("messages")
    Single<MessagesContainer> getMessages();

    class MessagesContainer {
        @SuppressWarnings("unused")
        @SerializedName("Messages")
        List<Message> messages;
    }

    @GET("tags")
    Single<MessageTagsContainer> getMessageTags();

    class MessageTagsContainer {
        @SuppressWarnings("unused")
        @SerializedName("Tags")
        List<MessageTag> tags;
    }

    /**
     * Unlike most endpoints here, this response body is a bare JSON array, so it maps straight to
     * a list with no container class.
     */
    @GET("messages/userMessages")
    Single<List<UserMessage>> getUserMessages();

    @PUT("messages/markUserMessage")
    Completable markUserMessage(@Body UserMessage userMessage);

    @GET("messages/admin")
    Single<MessagesContainer> getAdminMessages();

    @PUT("devices")
    Completable registerDevice(@Body DeviceRegistration body);

    /**
     * Same path as getCurrentUser; the only difference is the query parameter appended to the
     * request.
     */
    @GET("users/current")
    Single<CurrentUser> signIn(@Query("ticket") String ticket);

    @GET("lineLength")
    Single<LineLengthContainer> getLineLength();

    class LineLengthContainer {
        @SuppressWarnings("unused")
        @SerializedName("LineLengthReport")
        List<LineLengthReport> reports;
    }

    @GET("lineLength/ballot/{name}")
    Single<LineLengthBallot> getLineLengthBallot(@Path("name") String name);

    @POST("lineLength/vote")
    Completable voteOnLineLength(@Body UserLineLengthVote body);

    /**
     * Body of the vote request: the location's name and the id of the chosen option, under the
     * JSON keys given.
     */
    class UserLineLengthVote {
        @SerializedName("LocationName")
        String locationName;

        @SerializedName("Choice")
        UUID choice;
    }
}
