/*
 * Builds one OkHttp client with a 10 MiB disk cache, persistent cookies and a network interceptor.
 * Retrofit, Picasso and the raw CAS, file and version-check requests all use this client, so they
 * share its cache, cookies and 30-second timeouts. Cached server data lives in Store objects whose
 * fetcher methods call the Retrofit API. The user-specific stores also receive currentUser's
 * stream and a value for when no user is present. Sign-in is a blocking CAS exchange for a service
 * ticket, followed by the API's signIn call. Most fetch methods subscribe on the io scheduler and
 * deliver on the Android main thread, while the add, delete and update methods are
 * fire-and-forget.
 */
package edu.gallavan.dining.menus.data;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.util.Log;

import com.eggheadgames.siren.SirenVersionCheckType;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import edu.gallavan.dining.menus.Application;
import edu.gallavan.dining.menus.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("SpellCheckingInspection")
public class MenusApiClient {

    /**
     * Retrofit requires the base URL to end in "/" so relative endpoint paths resolve beneath it.
     * The CAS service URL and the version-check URL are built from it.
     */
    final private String baseUrl;
    /**
     * CAS endpoint that takes the username and password; a 201 reply carries, in its Location
     * header, the URL where the service ticket is then requested.
     */
    final private String casTicketsUrl;
    final private Application app;

    /**
     * Retrofit implementation of MenusApiInterface, created once in the constructor and used by
     * every store fetcher and request method.
     */
    final private MenusApiInterface api;
    final private Picasso picasso;
    final private OkHttpClient httpClient;
    /**
     * The same object is the client's cookie jar, so clearing it in signOut removes the cookies
     * that every later request would send.
     */
    final private PersistentCookieStore cookieStore;

    /**
     * An empty Optional stands for no signed-in user, and each user-specific store below is given
     * this store's stream.
     */
    public final Store<Optional<CurrentUser>> currentUser;
    public final Store<List<LocationCategory<DiningCourt>>> diningCourts;
    public final Store<List<LocationCategory<RetailLocation>>> retailLocations;
    public final Store<List<Favorite>> favorites;
    public final Store<List<UpcomingFavorite>> upcomingFavorites;
    /**
     * Messages keyed by their id, built with Utils.uniqueIndex over the list the server returns.
     */
    public final Store<Map<UUID, Message>> messages;
    public final Store<List<MessageTag>> messageTags;
    /**
     * Ids of messages the server reports as not read; markMessageRead removes an id here before
     * telling the server.
     */
    public final Store<Set<UUID>> unreadMessages;
    public final Store<List<DietaryTag>> dietaryTags;
    public final Store<UserDietaryTags> userDietaryTags;
    public final Store<Set<DefaultMealNotificationSetting>> defaultMealNotificationSettings;

    /**
     * Formats the date part of menu requests as a four-digit year, month and day joined by dashes,
     * in the device's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public MenusApiClient(Application app) {
        // The System properties menus.apiBaseUrl and menus.casTicketsUrl, when set, point the
        // client at another server (the stand-in server sets them). They are read per instance,
        // so each new client sees their current values.
        baseUrl = System.getProperty("menus.apiBaseUrl", "https://api.dining.example/menus/v2/");
        casTicketsUrl = System.getProperty("menus.casTicketsUrl", "https://account.university.example/apps/account/cas/v1/tickets");

        // Initialize cache and cookies.
        this.app = app;
        // Cache files are kept in the app's cache directory, so responses can be served from there
        // when HTTP caching rules allow it.
        Cache diskCache = new Cache(app.getCacheDir(), 10 * 1024 * 1024); // 10 MiB
        cookieStore = new PersistentCookieStore(app);

        // The interceptor is added as a network interceptor, so it runs only for requests that
        // reach the network and not for responses served from the cache.
        httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new UserAgentInterceptor())
                .cache(diskCache)
                .cookieJar(cookieStore)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        // Initialize custom JSON parsing.
        final Gson gson = buildGsonConfiguration();

        // Initialize Retrofit.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build();

        // Picasso downloads images through the same client, so images share its disk cache,
        // cookies and timeouts.
        picasso = new Picasso.Builder(app)
                .downloader(new OkHttp3Downloader(httpClient))
                .build();

        api = retrofit.create(MenusApiInterface.class);

        // Create stores.
        currentUser = new Store<Optional<CurrentUser>>(app, "Current User") {
            // When legacy credentials are stored, signs in with them and deletes them in
            // doFinally, whether sign-in succeeds or fails; an error is logged and still reaches
            // the subscriber. Otherwise the fetcher asks the API for the current user.
            @Override protected Single<Optional<CurrentUser>> fetcher() {
                LocalSettings settings = new LocalSettings(app);
                String username = settings.getLegacyUsername();
                String plaintextPassword = settings.getLegacyPassword();
                // Both stored values must be non-empty; if either is empty the legacy path is
                // skipped and nothing is deleted.
                if (!username.isEmpty() && !plaintextPassword.isEmpty()) {
                    // We've got some legacy credentials. We'll use those to sign in, and then delete them.
                    return signIn(username, plaintextPassword).map(Optional::of)
                        .doOnError(error -> Log.i(logTag, "Exception while attempting to sign in with legacy credentials", error))
                        .doFinally(settings::deleteCredentials);
                }
                // Any error becomes an empty Optional, so a failed request reads as signed out
                // rather than as a store error.
                return api.getCurrentUser().map(Optional::of).onErrorReturn(e -> Optional.empty());
            }
        };
        diningCourts = new Store<List<LocationCategory<DiningCourt>>>(app, "Dining Courts") {
            @Override protected Single<List<LocationCategory<DiningCourt>>> fetcher() {
                return api.getDiningCourts().map(MenusApiInterface.DiningCourtContainer::translate);
            }
        };
        retailLocations = new Store<List<LocationCategory<RetailLocation>>>(app, "Retail Operations") {
            @Override protected Single<List<LocationCategory<RetailLocation>>> fetcher() {
                return api.getRetailLocations().map(MenusApiInterface.RetailsContainer::translate);
            }
        };
        // getNoUserValue returns a new empty list on each call for the no-user case.
        favorites = new UserSpecificDataStore<List<Favorite>>(app, "Favorites", currentUser.observe()) {
            @Override protected Single<List<Favorite>> fetcher() {
                return api.getFavorites().map(container -> container.favorites);
            }
            @Override List<Favorite> getNoUserValue() {
                return new ArrayList<>();
            }
        };
        upcomingFavorites = new UserSpecificDataStore<List<UpcomingFavorite>>(app, "Upcoming Favorites", currentUser.observe()) {
            @Override protected Single<List<UpcomingFavorite>> fetcher() {
                return api.getUpcomingFavorites().map(container -> container.upcomingFavorites);
            }
            @Override List<UpcomingFavorite> getNoUserValue() {
                return new ArrayList<>();
            }
        };
        messages = new Store<Map<UUID, Message>>(app, "Messages") {
            @Override protected Single<Map<UUID, Message>> fetcher() {
                LocalSettings localSettings = new LocalSettings(app);
                // The admin setting is read on every fetch, which is why changeMessagesAdminMode
                // saves it before calling fetch.
                return (localSettings.isMessagesAdminMode() ? api.getAdminMessages() : api.getMessages())
                    .map(messages -> Utils.uniqueIndex(messages.messages, Message::getId));
            }
        };
        messageTags = new Store<List<MessageTag>>(app, "Message Tags") {
            @Override protected Single<List<MessageTag>> fetcher() {
                return api.getMessageTags().map(tags -> tags.tags);
            }
        };
        unreadMessages = new UserSpecificDataStore<Set<UUID>>(app, "Unread Messages", currentUser.observe()) {
            @Override protected Single<Set<UUID>> fetcher() {
                // Keeps only the ids whose isRead is false. The inner Observable runs
                // synchronously over the in-memory list, so blockingGet returns at once on the
                // thread that runs the map.
                return api.getUserMessages().map(userMessages -> new HashSet<>(Observable.fromIterable(userMessages)
                        .filter(userMessage -> !userMessage.isRead).map(userMessage -> userMessage.messageId).toList().blockingGet()));
            }
            @Override Set<UUID> getNoUserValue() {
                return new HashSet<>();
            }
        };
        dietaryTags = new Store<List<DietaryTag>>(app, "Dietary Tags") {
            @Override protected Single<List<DietaryTag>> fetcher() {
                return api.getAllDietaryTags().map(tags -> tags.dietaryTags);
            }
        };
        userDietaryTags = new UserSpecificDataStore<UserDietaryTags>(app, "User Dietary Tags", currentUser.observe()) {
            @Override protected Single<UserDietaryTags> fetcher() {
                return api.getUserDietaryTags();
            }
            @Override UserDietaryTags getNoUserValue() {
                return new UserDietaryTags();
            }
        };
        defaultMealNotificationSettings = new Store<Set<DefaultMealNotificationSetting>>(app, "Default Meal Notification Settings") {
            @Override protected Single<Set<DefaultMealNotificationSetting>> fetcher() {
                return api.getDefaultMealNotificationSettings().map(settings -> settings.defaultMealNotificationSettings);
            }
        };


    }

    /**
     * Registers the custom Gson adapters that Retrofit uses for these model types. Time gets two
     * registrations, a serializer and a deserializer, so Time values can be both written and read.
     */
    private Gson buildGsonConfiguration() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(DiningCourt.class, new DiningCourt.JsonDeserializer());
        builder.registerTypeAdapter(RetailLocation.class, new RetailLocation.JsonDeserializer());
        builder.registerTypeAdapter(RetailLocation.OpenPeriod.class, new RetailLocation.OpenPeriod.JsonDeserializer());
        builder.registerTypeAdapter(Station.class, new Station.JsonDeserializer());
        builder.registerTypeAdapter(Item.class, new Item.JsonDeserializer());
        builder.registerTypeAdapter(Calendar.class, new CalendarDeserializer());
        builder.registerTypeAdapter(Time.class, new Time.Serializer());
        builder.registerTypeAdapter(Time.class, new Time.Deserializer());
        builder.registerTypeAdapter(Address.class, new AddressDeserializer());
        builder.registerTypeAdapter(Uri.class, new UriDeserializer());
        return builder.create();
    }

    public Picasso getPicasso() {
        return picasso;
    }

    /**
     * Runs the blocking getServiceTicket on the io scheduler and passes the ticket to the API's
     * signIn. An exception thrown while getting the ticket becomes the Single's error, and signIn
     * is then never called.
     */
    Single<CurrentUser> signIn(String username, String password) {
        return Single
            .fromCallable(() -> getServiceTicket(username, password))
            .subscribeOn(Schedulers.io())
            .flatMap(api::signIn);
    }

    /**
     * First posts the credentials to casTicketsUrl; on 201 it posts the service URL to the
     * returned Location and returns the reply text, which must start with "ST-".
     */
    private String getServiceTicket(String username, String password) throws IOException {
        FormBody body = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url(casTicketsUrl)
                .post(body)
                .build();

        // Runs the call synchronously on the current thread, so this method has to run off the
        // main thread, as signIn arranges; the Firebase wrapper also records the request for
        // performance monitoring.
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        // Only the code and headers are read, so the body is released at once.
        response.close();

        // A 400 means CAS rejected the credentials. Any code other than 201 or 400, such as a
        // server error, is reported as unable to reach the CAS server, with the response text
        // attached.
        switch (response.code()) {
            case 201: {
                // CAS sent a login ticket back to this application.
                // Attempt to use that ticket to get a service grant ticket.
                String location = response.header("Location");
                if (location == null) {
                    throw new MenusApiException(MenusApiException.Type.AUTHENTICATION_FAILED);
                }

                // The ticket is requested for the API's users/current URL under baseUrl, so
                // changing baseUrl changes the service it is issued for.
                FormBody serviceBody = new FormBody.Builder()
                        .add("service", baseUrl + "users/current")
                        .build();

                Request serviceRequest = new Request.Builder()
                        .url(location)
                        .post(serviceBody)
                        .build();

                Call call = httpClient.newCall(serviceRequest);
                // File is handed the call before it has been executed, and its toString supplies
                // the reply text checked below.
                File serviceTicketFile = new File(call);
                String serviceTicket = serviceTicketFile.toString();

                // A reply that doesn't start with "ST-" is rejected as an invalid service ticket
                // instead of being sent to the API.
                if (!serviceTicket.startsWith("ST-")) {
                    throw new MenusApiException(MenusApiException.Type.INVALID_CAS_SERVICE_TICKET);
                }

                return serviceTicket;
            }
            case 400:
                throw new MenusApiException(MenusApiException.Type.AUTHENTICATION_FAILED);
            default:
                throw new MenusApiException(MenusApiException.Type.UNABLE_TO_REACH_CAS_SERVER, response.toString());
        }
    }

    /**
     * Clearing the cookies first means no later request carries the old cookies; currentUser is
     * then set to empty locally, without a server call.
     */
    public void signOut() {
        cookieStore.removeAll();
        currentUser.update(Optional.empty());
    }

    /**
     * The date is formatted on the caller's thread; the request runs on io and the Menu arrives on
     * the main thread.
     */
    public Single<Menu> fetchDiningCourtMenu(String diningCourtName, Date date) {
        String dateStr = dateFormat.format(date);
        return api.getDiningCourtMenu(diningCourtName, dateStr)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<Item> fetchDiningCourtItem(UUID itemId) {
        return api.getDiningCourtItem(itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The results list is unwrapped from its container on the io thread, before delivery on the
     * main thread.
     */
    public Single<List<ItemOccurrence>> fetchDiningCourtItemSchedule(UUID itemId) {
        return api.getDiningCourtItemSchedule(itemId)
                .subscribeOn(Schedulers.io())
                .map(container -> container.results)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<List<Item>> searchForItem(String substring) {
        return api.searchForItem(substring)
                .subscribeOn(Schedulers.io())
                .map(container -> container.results)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fire-and-forget: the caller gets nothing back, and the favorites store is refetched only
     * after the server confirms the add.
     */
    public void addFavorite(UUID itemId) {
        MenusApiInterface.ItemSpecifier specifier = new MenusApiInterface.ItemSpecifier();
        specifier.ItemId = itemId;
        api.addFavorite(specifier)
            .subscribeOn(Schedulers.io())
            .doOnComplete(favorites::fetch)
            .subscribe();
    }

    /**
     * Takes the favorite's own id, not the item id; the store is refetched after the server
     * confirms the removal.
     */
    public void deleteFavorite(UUID favoriteId) {
        api.removeFavorite(favoriteId)
                .subscribeOn(Schedulers.io())
                .doOnComplete(favorites::fetch)
                .subscribe();
    }

    /**
     * The setting is saved before fetch because the messages fetcher reads it to choose between
     * the admin and normal endpoints.
     */
    public void changeMessagesAdminMode(boolean adminMode) {
        LocalSettings localSettings = new LocalSettings(app);
        localSettings.setMessagesAdminMode(adminMode);
        messages.fetch();
    }

    public void markMessageRead(UUID messageId) {
        // The server request is built up front, with isRead set to true for the given message id.
        UserMessage message = new UserMessage();
        message.isRead = true;
        message.messageId = messageId;

        // Immediately mark messages as read - don't wait on any network calls. Only the current
        // set is taken, so the subscription ends there.
        unreadMessages.observe().take(1).map(HashSet::new)
            .doOnNext(newSet -> {
                // The set is a copy, so the store's own set is not changed in place. remove
                // returns false for an id that is already gone, and then neither the store nor the
                // server is touched.
                if (newSet.remove(message.messageId)) {
                    unreadMessages.update(newSet);
                    // Tell the server the message has been read.
                    api.markUserMessage(message).subscribeOn(Schedulers.io()).subscribe();
                }
            }).subscribe();
    }

    /**
     * Takes the current tags once, on the io scheduler. If tags.set returns false, the chain
     * completes without any request; otherwise the tags go to the server and completion is
     * delivered on the main thread.
     */
    public Completable setUserDietaryTag(String tag, UserDietaryTags.Mode mode) {
        return userDietaryTags.observe().observeOn(Schedulers.io()).take(1)
            .filter(tags -> tags.set(tag, mode)).singleElement()
            .flatMapCompletable(this::updateUserDietaryTags)
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The store's update runs only after the server accepts the tags, not when the request fails.
     */
    private Completable updateUserDietaryTags(UserDietaryTags tags) {
        return api.setUserDietaryTags(tags)
            .doOnComplete(() -> userDietaryTags.update(tags))
            .subscribeOn(Schedulers.io());
    }

    public Single<List<LineLengthReport>> getLineLength() {
        return api.getLineLength()
                .subscribeOn(Schedulers.io())
                .map(container -> container.reports)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<LineLengthBallot> getLineLengthBallot(String locationName) {
        return api.getLineLengthBallot(locationName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the vote body from the location name and the id of the chosen option.
     */
    public Completable voteOnLineLength(String locationName, UUID choice) {
        MenusApiInterface.UserLineLengthVote vote = new MenusApiInterface.UserLineLengthVote();
        vote.locationName = locationName;
        vote.choice = choice;
        return api.voteOnLineLength(vote)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fire-and-forget: after the server accepts the settings, the current user, if any, is
     * replaced with a new CurrentUser holding them. With no user, the filter drops the value and
     * nothing changes.
     */
    public void updateUserSettings(UserSettings settings) {
        api.setUserSettings(settings)
            .subscribeOn(Schedulers.io())
            .doOnComplete(() -> {
                currentUser.observe().observeOn(Schedulers.io())
                .take(1).filter(Optional::isPresent).singleElement()
                .doOnSuccess(user -> currentUser.update(Optional.of(new CurrentUser(user.get(), settings))))
                .subscribe();
            })
            .subscribe();
    }

    /**
     * Waits for the Firebase Messaging token, then pairs it with the current user value, empty or
     * not, and posts the registration on the io scheduler.
     */
    public void registerDevice() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(forToken -> currentUser.observe().observeOn(Schedulers.io())
                        .take(1).map(current -> new DeviceRegistration(current, forToken.getResult()))
                        .flatMapCompletable(api::registerDevice)
                        .subscribe());

    }

    @SuppressWarnings("WeakerAccess")
    public void setAnalyticsOptOut(Context context, boolean enabled) {
        // The setting is saved before configureDiagnostics is called on the app.
        LocalSettings localSettings = new LocalSettings(context);
        localSettings.setAnalyticsOptOut(enabled);
        app.configureDiagnostics();
    }

    /**
     * Builds a plain GET for the URL and hands the call, not yet executed, to File on the io
     * scheduler; the File arrives on the main thread.
     */
    public Single<File> fetchFile(String url) {
        return Single.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = httpClient.newCall(request);
            return new File(call);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fetches the version-check JSON from the versioncheck/androidsiren path under baseUrl and
     * lets Siren decide whether to prompt for an update; the returned Disposable lets the caller
     * cancel the request.
     */
    public Disposable performSirenVersionCheck(Activity activity){
        MenusSiren siren = app.getSiren();
        return Single.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(baseUrl + "versioncheck/androidsiren")
                    .build();

            Call call = httpClient.newCall(request);
            return new File(call);
        })
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                file -> {
                    String fileString = file.toString();
                    // The JSON holds one object per package name, and only the object under this
                    // app's own package is read.
                    JSONObject sirenSettings = new JSONObject(fileString)
                            .getJSONObject(activity.getApplicationContext().getPackageName());
                    boolean checkVersion = sirenSettings.getBoolean("enable");
                    boolean forceUpdate = sirenSettings.getBoolean("force");

                    // With enable false, no check runs. With enable true, force picks an immediate
                    // check and otherwise a weekly one, and the full JSON text is passed to Siren
                    // either way.
                    if(checkVersion) {
                        if(forceUpdate)
                            siren.checkVersion(activity, SirenVersionCheckType.IMMEDIATELY, fileString);
                        else
                            siren.checkVersion(activity, SirenVersionCheckType.WEEKLY, fileString);
                    }
                }
        );
    }
}
