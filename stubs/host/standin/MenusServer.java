/*
 * Stand-in for two outside services that can't be reached here: the Menus API
 * (https://api.dining.example/menus/v2/, see MenusApiInterface) and the university's CAS sign-in
 * server (MenusApiClient.getServiceTicket). One small HTTP server on 127.0.0.1 plays both. It
 * computes every answer from a JSON data file (System property menus.server.data, default
 * stubs/data/sample.json) whose dates are offsets from today and whose times are times of day,
 * and it serves the files that the data's URLs name from files/ beside that file (or, when there
 * is none, from stubs/data/files).
 *
 * MenusServer.start() loads the data, listens on a new free port and points the app at itself
 * through the System properties menus.apiBaseUrl and menus.casTicketsUrl, which MenusApiClient
 * reads when it is constructed. The app's Application builds its MenusApiClient in onCreate, so
 * start the server before the Application exists: in @BeforeClass, or with a lazy Application
 * (see AppLauncher). Each start has fresh state; stop() ends it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MenusServer {
    private static final String API = "/menus/v2/";
    private static final String CAS = "/cas/v1/tickets";
    private static final String SESSION_COOKIE = "MenusSession";
    private static final int SESSION_SECONDS = 30 * 24 * 3600;
    // Local date-time without a zone: CalendarDeserializer reads it in the default time zone,
    // which is this JVM's, the same one the server uses.
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final String[] SETTINGS = {"OptOutOfMessageNotifications", "OptOutOfFavoriteNotifications",
            "FavoriteNotificationsOncePerDayTime", "UserTagOptOuts", "UserFavoriteItemNotificationOptOuts",
            "UserLocationFavoriteNotificationOptOuts", "UserMealNotificationSettings"};
    // Nutrition facts in label order: name, unit, daily value (null when the label shows none).
    private static final String[][] NUTRIENTS = {{"Calories", "", null}, {"Total Fat", "g", "78"},
            {"Saturated Fat", "g", "20"}, {"Cholesterol", "mg", "300"}, {"Sodium", "mg", "2300"},
            {"Total Carbohydrate", "g", "275"}, {"Dietary Fiber", "g", "28"}, {"Sugars", "g", null},
            {"Protein", "g", "50"}};

    private final HttpServer http;
    private final String origin;
    private final Path filesDir;
    private final JsonObject data;
    private final Map<String, JsonObject> items = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> grantingTickets = new HashMap<>();
    private final Map<String, String[]> serviceTickets = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<JsonObject>> favorites = new HashMap<>();
    private final Map<String, JsonObject> userDietaryTags = new HashMap<>();
    private final Map<String, Set<String>> readMessages = new HashMap<>();
    private final List<JsonObject> registrations = new ArrayList<>();
    private final List<JsonObject> votes = new ArrayList<>();

    private MenusServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        // The files/ folder beside the data file, or else the sample's.
        Path files = dataFile.resolveSibling("files");
        filesDir = Files.isDirectory(files) ? files : Paths.get("stubs/data/files").toAbsolutePath();
        for (JsonObject item : objects(data, "items")) items.put(item.get("id").getAsString(), item);
        for (JsonObject u : objects(data, "users")) {
            JsonObject user = new JsonObject();
            user.addProperty("UserId", u.get("id").getAsString());
            user.addProperty("CommonName", u.get("name").getAsString());
            user.addProperty("Email", u.get("email").getAsString());
            user.addProperty("OptOutOfMessageNotifications", false);
            user.addProperty("OptOutOfFavoriteNotifications", false);
            for (int i = 3; i < SETTINGS.length; i++) user.add(SETTINGS[i], new JsonArray());
            JsonArray roles = new JsonArray();
            for (JsonElement role : array(u, "roles")) {
                JsonObject r = new JsonObject();
                r.add("RoleId", role);
                r.add("Name", role);
                roles.add(r);
            }
            user.add("Roles", roles);
            user.addProperty("password", u.get("password").getAsString());
            users.put(u.get("username").getAsString(), user);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server on a free port of 127.0.0.1 with the data named by menus.server.data
     * (relative to the working directory, the project root under Maven), and points
     * menus.apiBaseUrl and menus.casTicketsUrl at it.
     */
    public static MenusServer start() {
        try {
            MenusServer server = new MenusServer(Paths.get(
                    System.getProperty("menus.server.data", "stubs/data/sample.json")).toAbsolutePath());
            System.setProperty("menus.apiBaseUrl", server.apiBaseUrl());
            System.setProperty("menus.casTicketsUrl", server.origin + CAS);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String apiBaseUrl() {
        return origin + API;
    }

    // What reached the server, for tests. Lists are copies; versionCheck is the live settings
    // object, keyed by package name, which a test may change before the app asks for it.

    public synchronized List<JsonObject> deviceRegistrations() {
        return new ArrayList<>(registrations);
    }

    /** Each vote has LocationName, Choice, User (username or null) and Time (epoch millis). */
    public synchronized List<JsonObject> votes() {
        return new ArrayList<>(votes);
    }

    /** The user as users/current returns it, with the settings stored so far; null if unknown. */
    public synchronized JsonObject user(String username) {
        return users.containsKey(username) ? userJson(username) : null;
    }

    public synchronized JsonObject userDietaryTags(String username) {
        return dietaryTagsOf(username).deepCopy();
    }

    public synchronized List<JsonObject> favorites(String username) {
        return new ArrayList<>(favoritesOf(username));
    }

    public synchronized Set<String> readMessages(String username) {
        return new HashSet<>(readOf(username));
    }

    public synchronized JsonObject versionCheck() {
        return data.getAsJsonObject("versionCheck");
    }

    // ---- HTTP plumbing

    @SuppressWarnings("serial")
    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(API)) {
                String[] p = path.substring(API.length()).split("/", -1);
                for (int i = 0; i < p.length; i++) {
                    p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), StandardCharsets.UTF_8);
                }
                JsonElement reply = api(ex, ex.getRequestMethod(), p);
                if (reply == null) {
                    send(ex, 204, null, null);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply.toString());
                }
            } else if (path.startsWith(CAS)) {
                cas(ex, path.substring(CAS.length()));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else {
                throw new HttpError(404, "Not found");
            }
        } catch (HttpError e) {
            send(ex, e.code, "text/plain; charset=utf-8", e.getMessage());
        } catch (RuntimeException e) {
            // Malformed JSON, a bad UUID or date in the path, a missing field: the request is bad.
            send(ex, 400, "text/plain; charset=utf-8", "Bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A file from files/ beside the data file; plain names only. */
    private void file(HttpExchange ex, String name) throws IOException {
        Path file = filesDir.resolve(name);
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") || !Files.isRegularFile(file)) {
            throw new HttpError(404, "Not found");
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String bodyText(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(bodyText(ex)).getAsJsonObject();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : bodyText(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** The signed-in username from the session cookie, or null. */
    private String sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String c = cookie.trim();
                if (c.startsWith(SESSION_COOKIE + "=")) {
                    String user = sessions.get(c.substring(SESSION_COOKIE.length() + 1));
                    if (user != null) return user;
                }
            }
        }
        return null;
    }

    private static String need(String user) {
        if (user == null) throw new HttpError(401, "Not signed in");
        return user;
    }

    // ---- CAS

    private void cas(HttpExchange ex, String rest) throws IOException {
        // Every method but POST is refused here with 405. A CAS server's REST API also accepts a
        // DELETE on a ticket-granting ticket's URL, which ends that sign-in; this stub has no such
        // step.
        if (!ex.getRequestMethod().equals("POST")) throw new HttpError(405, "Method not allowed");
        Map<String, String> form = form(ex);
        if (rest.isEmpty()) {
            JsonObject user = users.get(String.valueOf(form.get("username")));
            if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                throw new HttpError(400, "Invalid credentials");
            }
            String ticket = "TGT-" + UUID.randomUUID();
            // The ticket-granting ticket stays valid until stop(), with no timeout. A CAS server
            // instead lets such tickets expire after a period of idleness or a maximum lifetime.
            grantingTickets.put(ticket, form.get("username"));
            ex.getResponseHeaders().set("Location", origin + CAS + "/" + ticket);
            send(ex, 201, "text/plain; charset=utf-8", "Created");
        } else {
            String username = grantingTickets.get(rest.substring(1));
            if (username == null) throw new HttpError(404, "Unknown ticket-granting ticket");
            String service = form.get("service");
            if (service == null || service.isEmpty()) throw new HttpError(400, "Missing service");
            String ticket = "ST-" + UUID.randomUUID();
            // The service ticket here never times out: only its use in signIn removes it from the
            // map. A CAS server expires an unused service ticket after a short time.
            serviceTickets.put(ticket, new String[]{username, service});
            send(ex, 200, "text/plain; charset=utf-8", ticket);
        }
    }

    /** Checks a service ticket (each works once, for the API's users/current) and opens a session. */
    private JsonObject signIn(HttpExchange ex, String ticket) {
        String[] granted = serviceTickets.remove(ticket);
        if (granted == null || !granted[1].equals(apiBaseUrl() + "users/current")) {
            throw new HttpError(401, "Invalid service ticket");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, granted[0]);
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(SESSION_SECONDS));
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Max-Age="
                + SESSION_SECONDS + "; Expires=" + expires + "; HttpOnly");
        return userJson(granted[0]);
    }

    // ---- Menus API

    private JsonElement api(HttpExchange ex, String method, String[] p) throws IOException {
        String user = sessionUser(ex);
        switch (method + " " + String.join("/", p)) {
            case "GET locations": return diningCourts();
            case "GET retail": return retailLocations();
            case "GET dietaryTags/all": return wrap("DietaryTags", dietaryTags());
            case "GET dietaryTags/user": return dietaryTagsOf(need(user));
            case "PUT dietaryTags/user": {
                JsonObject tags = body(ex), stored = dietaryTagsOf(need(user));
                for (String key : new String[]{"Flagged", "Hidden", "ShowOnly"}) {
                    stored.add(key, tags.has(key) ? tags.getAsJsonArray(key) : new JsonArray());
                }
                return null;
            }
            case "GET favorites": return wrap("Favorite", toArray(favoritesOf(need(user))));
            case "POST favorites": {
                List<JsonObject> list = favoritesOf(need(user));
                JsonObject item = item(body(ex).get("ItemId").getAsString());
                String itemId = item.get("id").getAsString();
                if (list.stream().noneMatch(f -> f.get("ItemId").getAsString().equals(itemId))) {
                    JsonObject favorite = new JsonObject();
                    favorite.addProperty("FavoriteId", UUID.randomUUID().toString());
                    favorite.addProperty("ItemId", itemId);
                    favorite.addProperty("ItemName", item.get("name").getAsString());
                    list.add(favorite);
                }
                return null;
            }
            case "GET favorites/upcomingfavorites": return wrap("UpcomingFavorite", upcomingFavorites(need(user)));
            case "GET users/current": {
                String ticket = query(ex, "ticket");
                return ticket != null ? signIn(ex, ticket) : userJson(need(user));
            }
            case "PUT users/current": {
                JsonObject settings = body(ex), stored = users.get(need(user));
                // The body is the whole settings object: a key it leaves out (Gson drops nulls,
                // such as a cleared once-per-day time) is no longer set.
                for (String key : SETTINGS) {
                    if (settings.has(key)) stored.add(key, settings.get(key)); else stored.remove(key);
                }
                return null;
            }
            case "GET notifications/mealnotificationsettings":
                return wrap("MealNotificationSetting", mealNotificationSettings());
            case "GET messages": return wrap("Messages", messages(false));
            case "GET messages/admin": {
                if (!isMessageEditor(need(user))) throw new HttpError(403, "Not a message editor");
                return wrap("Messages", messages(true));
            }
            case "GET messages/userMessages": return userMessages(need(user));
            case "PUT messages/markUserMessage": {
                JsonObject mark = body(ex);
                String id = UUID.fromString(mark.get("MessageId").getAsString()).toString();
                if (objects(data, "messages").stream().noneMatch(m -> m.get("id").getAsString().equals(id))) {
                    throw new HttpError(404, "No such message");
                }
                if (mark.get("IsRead").getAsBoolean()) readOf(need(user)).add(id); else readOf(need(user)).remove(id);
                return null;
            }
            case "GET tags": return wrap("Tags", messageTags());
            case "PUT devices": {
                JsonObject registration = body(ex);
                registrations.add(registration);
                return null;
            }
            case "GET lineLength": return wrap("LineLengthReport", lineLengthReports());
            case "POST lineLength/vote": {
                JsonObject vote = body(ex);
                String location = vote.get("LocationName").getAsString();
                String choice = UUID.fromString(vote.get("Choice").getAsString()).toString();
                JsonObject ballot = ballot(location);
                if (objects(ballot, "options").stream().noneMatch(o -> o.get("id").getAsString().equals(choice))) {
                    throw new HttpError(400, "Not an option of this ballot");
                }
                JsonObject stored = new JsonObject();
                stored.addProperty("LocationName", location);
                stored.addProperty("Choice", choice);
                stored.addProperty("User", user);
                stored.addProperty("Time", System.currentTimeMillis());
                votes.add(stored);
                return null;
            }
            case "GET versioncheck/androidsiren": return data.get("versionCheck");
            default:
                break;
        }
        if (method.equals("GET") && p.length == 3 && p[0].equals("locations")) {
            return menu(diningCourt(p[1]), LocalDate.parse(p[2]));
        }
        if (method.equals("GET") && p.length == 3 && p[0].equals("items") && p[1].equals("search")) {
            return wrap("Results", search(p[2]));
        }
        if (method.equals("GET") && p.length == 2 && p[0].equals("items")) {
            return itemJson(item(p[1]));
        }
        if (method.equals("GET") && p.length == 3 && p[0].equals("items") && p[2].equals("schedule")) {
            return wrap("ItemAppearance", itemSchedule(item(p[1]).get("id").getAsString()));
        }
        if (method.equals("DELETE") && p.length == 2 && p[0].equals("favorites")) {
            String id = UUID.fromString(p[1]).toString();
            if (!favoritesOf(need(user)).removeIf(f -> f.get("FavoriteId").getAsString().equals(id))) {
                throw new HttpError(404, "No such favorite");
            }
            return null;
        }
        if (method.equals("GET") && p.length == 3 && p[0].equals("lineLength") && p[1].equals("ballot")) {
            JsonObject ballot = ballot(p[2]), result = new JsonObject();
            result.add("Prompt", ballot.get("prompt"));
            result.add("Explanation", ballot.get("explanation"));
            JsonArray options = new JsonArray();
            for (JsonObject o : objects(ballot, "options")) {
                JsonObject option = new JsonObject();
                option.add("LineLengthOptionId", o.get("id"));
                option.add("DisplayText", o.get("text"));
                options.add(option);
            }
            result.add("LineLengthOptions", options);
            return result;
        }
        throw new HttpError(404, "No such endpoint: " + method + " " + String.join("/", p));
    }

    // ---- Dining courts, menus and items

    private JsonObject diningCourts() {
        JsonArray list = new JsonArray();
        for (JsonObject c : objects(data, "diningCourts")) list.add(diningCourtJson(c));
        JsonObject result = wrap("Location", list);
        result.add("Types", data.get("diningCourtTypes"));
        return result;
    }

    private JsonObject diningCourt(String name) {
        for (JsonObject c : objects(data, "diningCourts")) {
            if (c.get("name").getAsString().equals(name)) return c;
        }
        throw new HttpError(404, "No such dining court: " + name);
    }

    private JsonObject diningCourtJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("LocationId", c.get("id"));
        o.add("Name", c.get("name"));
        o.add("FormalName", c.get("formalName"));
        o.add("Type", c.get("type"));
        o.add("PhoneNumber", c.get("phone"));
        o.addProperty("LogoUrl", url(str(c, "logoUrl")));
        o.addProperty("LineLengthCrowdsourcingEnabled", c.has("lineLengthCrowdsourcing") && c.get("lineLengthCrowdsourcing").getAsBoolean());
        if (c.has("transactMobileOrderId")) o.add("TransactMobileOrderId", c.get("transactMobileOrderId"));
        place(o, c);

        // Open meals that have not ended yet, over the coming week.
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        JsonArray upcoming = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = today.plusDays(i);
            for (JsonObject m : mealsOn(c, d)) {
                if (isOpen(m) && at(d, m, "end").isAfter(now)) {
                    JsonObject meal = new JsonObject();
                    meal.addProperty("ID", mealId(c, d, m));
                    meal.add("Name", m.get("name"));
                    meal.addProperty("StartTime", DATE_TIME.format(at(d, m, "start")));
                    meal.addProperty("EndTime", DATE_TIME.format(at(d, m, "end")));
                    upcoming.add(meal);
                }
            }
        }
        o.add("UpcomingMeals", upcoming);

        // The weekly schedule, in effect since four weeks ago.
        JsonArray days = new JsonArray();
        for (int wd = 0; wd < 7; wd++) {
            JsonArray meals = new JsonArray();
            for (JsonObject m : objects(c, "meals")) {
                if (!on(m, wd)) continue;
                JsonObject meal = new JsonObject();
                meal.add("Name", m.get("name"));
                if (isOpen(m)) meal.add("Hours", hours(m));
                meal.addProperty("Status", status(m));
                meal.addProperty("Order", meals.size() + 1);
                meals.add(meal);
            }
            days.add(day(wd, "Meals", meals));
        }
        JsonObject period = new JsonObject();
        period.addProperty("Name", "Regular Hours");
        period.addProperty("Id", UUID.nameUUIDFromBytes((c.get("id").getAsString() + "/hours").getBytes(StandardCharsets.UTF_8)).toString());
        period.addProperty("EffectiveDate", DATE_TIME.format(today.minusDays(28).atStartOfDay()));
        period.add("Days", days);
        JsonArray periods = new JsonArray();
        periods.add(period);
        o.add("NormalHours", periods);
        return o;
    }

    private JsonObject menu(JsonObject c, LocalDate d) {
        JsonArray meals = new JsonArray();
        for (JsonObject m : mealsOn(c, d)) {
            JsonObject meal = new JsonObject();
            meal.addProperty("ID", mealId(c, d, m));
            meal.add("Name", m.get("name"));
            meal.addProperty("Status", status(m));
            meal.add("Type", m.get("type"));
            if (m.has("start")) meal.add("Hours", hours(m));
            if (m.has("notes")) meal.add("Notes", m.get("notes"));
            JsonArray stations = new JsonArray();
            for (JsonObject s : stationsOn(m, d)) {
                JsonObject station = new JsonObject();
                station.add("Name", s.get("name"));
                JsonArray list = new JsonArray();
                for (JsonElement id : array(s, "items")) list.add(itemJson(item(id.getAsString())));
                station.add("Items", list);
                if (s.has("notes")) station.add("Notes", s.get("notes"));
                if (s.has("iconUrl")) station.addProperty("IconUrl", url(str(s, "iconUrl")));
                if (s.has("foregroundColor")) station.add("ForegroundColor", s.get("foregroundColor"));
                if (s.has("backgroundColor")) station.add("BackgroundColor", s.get("backgroundColor"));
                stations.add(station);
            }
            meal.add("Stations", stations);
            meals.add(meal);
        }
        JsonObject menu = new JsonObject();
        menu.add("Location", c.get("name"));
        menu.addProperty("Date", DATE_TIME.format(d.atStartOfDay()));
        menu.add("Meals", meals);
        if (c.has("notes")) menu.add("Notes", c.get("notes"));
        return menu;
    }

    private static String status(JsonObject meal) {
        return meal.has("status") ? meal.get("status").getAsString() : "Open";
    }

    private static boolean isOpen(JsonObject meal) {
        return status(meal).equals("Open") && meal.has("start");
    }

    private static List<JsonObject> mealsOn(JsonObject court, LocalDate d) {
        List<JsonObject> meals = new ArrayList<>();
        for (JsonObject m : objects(court, "meals")) if (on(m, weekday(d))) meals.add(m);
        return meals;
    }

    private static List<JsonObject> stationsOn(JsonObject meal, LocalDate d) {
        List<JsonObject> stations = new ArrayList<>();
        for (JsonObject s : objects(meal, "stations")) if (on(s, weekday(d))) stations.add(s);
        return stations;
    }

    private static String mealId(JsonObject court, LocalDate d, JsonObject meal) {
        String key = court.get("id").getAsString() + "/" + d + "/" + meal.get("name").getAsString();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** One station of an open meal on one date. */
    private record Serving(JsonObject court, LocalDate date, JsonObject meal, JsonObject station) {
        LocalDateTime start() {
            return at(date, meal, "start");
        }

        LocalDateTime end() {
            return at(date, meal, "end");
        }

        boolean serves(String itemId) {
            return array(station, "items").contains(new JsonPrimitive(itemId));
        }
    }

    /** What is served from today on, day by day, court by court, meal by meal. */
    private List<Serving> servings(int days) {
        List<Serving> servings = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            LocalDate d = LocalDate.now().plusDays(i);
            for (JsonObject c : objects(data, "diningCourts")) {
                for (JsonObject m : mealsOn(c, d)) {
                    if (!isOpen(m)) continue;
                    for (JsonObject s : stationsOn(m, d)) servings.add(new Serving(c, d, m, s));
                }
            }
        }
        return servings;
    }

    private JsonArray itemSchedule(String itemId) {
        JsonArray list = new JsonArray();
        for (Serving s : servings(14)) {
            if (!s.serves(itemId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Date", DATE_TIME.format(s.start()));
            o.add("Location", s.court().get("name"));
            o.add("Meal", s.meal().get("name"));
            o.add("Station", s.station().get("name"));
            list.add(o);
        }
        return list;
    }

    /** Each favorite's servings in the coming week that have not ended, once per meal. */
    private JsonArray upcomingFavorites(String user) {
        JsonArray list = new JsonArray();
        Set<String> seen = new HashSet<>();
        LocalDateTime now = LocalDateTime.now();
        List<Serving> servings = servings(7);
        for (JsonObject favorite : favoritesOf(user)) {
            String itemId = favorite.get("ItemId").getAsString();
            for (Serving s : servings) {
                if (!s.serves(itemId) || !s.end().isAfter(now)
                        || !seen.add(itemId + s.court().get("id") + s.date() + s.meal().get("name"))) {
                    continue;
                }
                JsonObject o = favorite.deepCopy();
                o.add("UpcomingLocationId", s.court().get("id"));
                o.add("UpcomingLocation", s.court().get("name"));
                o.add("UpcomingMeal", s.meal().get("name"));
                o.addProperty("UpcomingDate", DATE_TIME.format(s.start()));
                o.addProperty("UpcomingTime", CLOCK.format(s.start()) + " - " + CLOCK.format(s.end()));
                list.add(o);
            }
        }
        return list;
    }

    private JsonObject item(String id) {
        JsonObject item = items.get(UUID.fromString(id).toString());
        if (item == null) throw new HttpError(404, "No such item: " + id);
        return item;
    }

    private JsonArray search(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)) found.add(item);
        }
        found.sort(Comparator.comparing(item -> item.get("name").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject item : found) list.add(itemJson(item));
        return list;
    }

    private JsonObject itemJson(JsonObject item) {
        JsonObject o = new JsonObject();
        o.add("ID", item.get("id"));
        o.add("Name", item.get("name"));
        if (item.has("ingredients")) o.add("Ingredients", item.get("ingredients"));
        JsonArray nutrition = new JsonArray();
        if (item.has("servingSize")) nutrition.add(fact("Serving Size", BigDecimal.ZERO, str(item, "servingSize"), null, 0));
        JsonObject facts = item.has("nutrition") ? item.getAsJsonObject("nutrition") : new JsonObject();
        for (int i = 0; i < NUTRIENTS.length; i++) {
            String[] n = NUTRIENTS[i];
            if (!facts.has(n[0])) continue;
            BigDecimal value = facts.get(n[0]).getAsBigDecimal();
            String daily = n[2] == null ? null
                    : value.multiply(BigDecimal.valueOf(100)).divide(new BigDecimal(n[2]), 0, RoundingMode.HALF_UP) + "%";
            nutrition.add(fact(n[0], value, value.stripTrailingZeros().toPlainString() + n[1], daily, i + 1));
        }
        o.add("Nutrition", nutrition);
        // Every dietary tag, flagged true for those the item has.
        JsonArray allergens = new JsonArray();
        for (JsonObject tag : objects(data, "dietaryTags")) {
            JsonObject allergen = new JsonObject();
            allergen.add("Name", tag.get("name"));
            allergen.addProperty("Value", array(item, "dietaryTags").contains(tag.get("name")));
            allergens.add(allergen);
        }
        o.add("Allergens", allergens);
        return o;
    }

    private static JsonObject fact(String name, BigDecimal value, String label, String daily, int ordinal) {
        JsonObject o = new JsonObject();
        o.addProperty("Name", name);
        o.addProperty("Value", value);
        o.addProperty("LabelValue", label);
        if (daily != null) o.addProperty("DailyValue", daily);
        o.addProperty("Ordinal", ordinal);
        return o;
    }

    private JsonArray dietaryTags() {
        JsonArray list = new JsonArray();
        for (JsonObject t : objects(data, "dietaryTags")) {
            JsonObject tag = new JsonObject();
            tag.add("Name", t.get("name"));
            tag.addProperty("IconUrl", url(str(t, "iconUrl")));
            list.add(tag);
        }
        return list;
    }

    // ---- Retail locations

    private JsonObject retailLocations() {
        JsonArray list = new JsonArray();
        for (JsonObject r : objects(data, "retailLocations")) list.add(retailJson(r));
        JsonObject result = wrap("Location", list);
        result.add("Types", data.get("retailTypes"));
        return result;
    }

    private JsonObject retailJson(JsonObject r) {
        JsonObject o = new JsonObject();
        o.add("Id", r.get("id"));
        o.add("Name", r.get("name"));
        o.add("Type", r.get("type"));
        if (r.has("phone")) o.add("PhoneNumber", r.get("phone"));
        o.add("Description", r.get("description"));
        o.addProperty("DescriptionUrl", url(str(r, "descriptionUrl")));
        for (String key : new String[]{"LogoUrl", "MenuUrl", "BannerUrl"}) {
            String value = str(r, Character.toLowerCase(key.charAt(0)) + key.substring(1));
            if (value != null) o.addProperty(key, url(value));
        }
        if (r.has("transactMobileOrderId")) o.add("TransactMobileOrderId", r.get("transactMobileOrderId"));
        place(o, r);

        LocalDate today = LocalDate.now();
        JsonArray days = new JsonArray();
        for (int wd = 0; wd < 7; wd++) {
            JsonArray hours = new JsonArray();
            for (JsonObject h : objects(r, "hours")) if (on(h, wd)) hours.add(hours(h));
            days.add(day(wd, "Hours", hours));
        }
        JsonObject normal = new JsonObject();
        normal.add("PeriodName", r.get("periodName"));
        normal.add("Days", days);
        normal.addProperty("IsPublished", true);
        normal.addProperty("StartDate", DATE_TIME.format(today.minusDays(28).atStartOfDay()));
        normal.addProperty("EndDate", DATE_TIME.format(today.plusDays(90).atStartOfDay()));
        o.add("NormalHours", normal);

        // The coming week's openings: a day's special hours replace its normal hours, and events
        // come on top.
        JsonArray openTimes = new JsonArray(), validDays = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = today.plusDays(i);
            validDays.add(DATE_TIME.format(d.atStartOfDay()));
            List<JsonObject> hours = new ArrayList<>();
            for (JsonObject h : objects(r, "specialHours")) if (h.get("day").getAsInt() == i) hours.add(h);
            if (hours.isEmpty()) {
                for (JsonObject h : objects(r, "hours")) if (on(h, weekday(d))) hours.add(h);
            }
            for (JsonObject h : hours) if (h.has("start")) openTimes.add(openPeriod(d, h));
            for (JsonObject e : objects(r, "events")) {
                if (e.get("day").getAsInt() != i) continue;
                JsonObject period = openPeriod(d, e);
                period.add("EventName", e.get("name"));
                if (e.has("locationName")) period.add("LocationName", e.get("locationName"));
                place(period, e);
                openTimes.add(period);
            }
        }
        JsonObject specific = new JsonObject();
        specific.add("OpenTimes", openTimes);
        specific.add("ValidDays", validDays);
        o.add("SpecificHours", specific);
        return o;
    }

    private static JsonObject openPeriod(LocalDate d, JsonObject h) {
        JsonObject period = new JsonObject();
        period.addProperty("Start", DATE_TIME.format(at(d, h, "start")));
        period.addProperty("End", DATE_TIME.format(at(d, h, "end")));
        if (h.has("notes")) period.add("Notes", h.get("notes"));
        return period;
    }

    // ---- Users, messages, notifications, line length

    private JsonObject userJson(String username) {
        JsonObject user = users.get(username).deepCopy();
        user.remove("password");
        return user;
    }

    private boolean isMessageEditor(String username) {
        for (JsonElement role : users.get(username).getAsJsonArray("Roles")) {
            if (role.getAsJsonObject().get("RoleId").getAsString().equals("Messages")) return true;
        }
        return false;
    }

    private JsonObject dietaryTagsOf(String username) {
        return userDietaryTags.computeIfAbsent(username, u -> {
            JsonObject tags = new JsonObject();
            for (String key : new String[]{"Flagged", "Hidden", "ShowOnly"}) tags.add(key, new JsonArray());
            return tags;
        });
    }

    private List<JsonObject> favoritesOf(String username) {
        return favorites.computeIfAbsent(username, u -> new ArrayList<>());
    }

    private Set<String> readOf(String username) {
        return readMessages.computeIfAbsent(username, u -> new HashSet<>());
    }

    /** Published messages: not drafts, started and not ended. Editors also see drafts and future ones. */
    private JsonArray messages(boolean editor) {
        JsonArray list = new JsonArray();
        LocalDateTime now = LocalDateTime.now();
        for (JsonObject m : objects(data, "messages")) {
            LocalDateTime start = LocalDate.now().plusDays(m.get("start").getAsInt()).atStartOfDay();
            if (m.has("end") && !LocalDate.now().plusDays(m.get("end").getAsInt()).atStartOfDay().isAfter(now)) continue;
            boolean published = !isDraft(m) && !start.isAfter(now);
            if (!published && !editor) continue;
            JsonObject o = new JsonObject();
            o.add("MessageId", m.get("id"));
            o.add("Title", m.get("title"));
            o.add("ShortText", m.get("shortText"));
            for (String key : new String[]{"DescriptionUrl", "Url", "LogoUrl", "BannerUrl"}) {
                String value = str(m, Character.toLowerCase(key.charAt(0)) + key.substring(1));
                if (value != null) o.addProperty(key, url(value));
            }
            o.addProperty("StartDate", DATE_TIME.format(start));
            if (m.has("end")) {
                o.addProperty("EndDate", DATE_TIME.format(LocalDate.now().plusDays(m.get("end").getAsInt()).atStartOfDay()));
            }
            o.add("MessageLocations", array(m, "locations"));
            o.add("MessageTags", array(m, "tags"));
            o.addProperty("IsDraft", isDraft(m));
            list.add(o);
        }
        return list;
    }

    private static boolean isDraft(JsonObject message) {
        return message.has("draft") && message.get("draft").getAsBoolean();
    }

    private JsonArray userMessages(String user) {
        JsonArray list = new JsonArray();
        for (JsonElement m : messages(false)) {
            JsonObject o = new JsonObject();
            String id = m.getAsJsonObject().get("MessageId").getAsString();
            o.addProperty("MessageId", id);
            o.addProperty("IsRead", readOf(user).contains(id));
            list.add(o);
        }
        return list;
    }

    private JsonArray messageTags() {
        JsonArray list = new JsonArray();
        for (JsonObject t : objects(data, "messageTags")) {
            JsonObject tag = new JsonObject();
            tag.add("Id", t.get("id"));
            tag.add("Name", t.get("name"));
            list.add(tag);
        }
        return list;
    }

    private JsonArray mealNotificationSettings() {
        JsonArray list = new JsonArray();
        for (JsonObject s : objects(data, "mealNotificationSettings")) {
            JsonObject o = new JsonObject();
            o.add("Meal", s.get("meal"));
            o.add("DefaultNotificationTime", s.get("defaultTime"));
            o.add("MaxNotificationTime", s.get("maxTime"));
            o.add("DisplayOrder", s.get("order"));
            list.add(o);
        }
        return list;
    }

    private JsonObject ballot(String location) {
        for (JsonObject ballot : objects(data, "lineLengthBallots")) {
            if (array(ballot, "locations").contains(new JsonPrimitive(location))) return ballot;
        }
        throw new HttpError(404, "No line-length ballot for " + location);
    }

    /**
     * For each location with a ballot: each voter's latest vote of the last 30 minutes (each
     * anonymous vote counts alone), and the option most of them chose; on a tie the one chosen
     * last. Locations without such votes have no report.
     */
    private JsonArray lineLengthReports() {
        JsonArray list = new JsonArray();
        long since = System.currentTimeMillis() - 30 * 60 * 1000;
        for (JsonObject ballot : objects(data, "lineLengthBallots")) {
            for (JsonElement location : array(ballot, "locations")) {
                Map<String, JsonObject> latest = new LinkedHashMap<>();
                for (JsonObject vote : votes) {
                    if (!vote.get("LocationName").equals(location) || vote.get("Time").getAsLong() < since) continue;
                    String voter = str(vote, "User") != null ? str(vote, "User") : "anonymous " + latest.size();
                    latest.remove(voter);
                    latest.put(voter, vote);
                }
                Map<String, Integer> counts = new HashMap<>();
                String best = null;
                for (JsonObject vote : latest.values()) {
                    String choice = vote.get("Choice").getAsString();
                    counts.merge(choice, 1, Integer::sum);
                    if (best == null || counts.get(choice) >= counts.get(best)) best = choice;
                }
                for (JsonObject option : objects(ballot, "options")) {
                    if (option.get("id").getAsString().equals(best)) {
                        JsonObject report = new JsonObject();
                        report.add("LocationName", location);
                        report.add("ShortLoadDescription", option.get("short"));
                        list.add(report);
                    }
                }
            }
        }
        return list;
    }

    // ---- JSON and date helpers

    private String url(String url) {
        return url == null || !url.startsWith("/") ? url : origin + url;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(o, key)) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o.deepCopy());
        return array;
    }

    private static JsonObject wrap(String key, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add(key, list);
        return o;
    }

    private static JsonObject hours(JsonObject o) {
        JsonObject hours = new JsonObject();
        hours.add("StartTime", o.get("start"));
        hours.add("EndTime", o.get("end"));
        return hours;
    }

    private static JsonObject day(int weekday, String key, JsonArray list) {
        JsonObject day = new JsonObject();
        day.addProperty("Name", DayOfWeek.of(weekday == 0 ? 7 : weekday).getDisplayName(TextStyle.FULL, Locale.US));
        day.addProperty("DayOfWeek", weekday);
        day.add(key, list);
        return day;
    }

    /** Address, Latitude and Longitude from the data's address, latitude and longitude. */
    private static void place(JsonObject o, JsonObject from) {
        if (from.has("address")) {
            JsonObject a = from.getAsJsonObject("address"), address = new JsonObject();
            address.add("Street", a.get("street"));
            address.add("City", a.get("city"));
            address.add("State", a.get("state"));
            address.add("ZipCode", a.get("zip"));
            o.add("Address", address);
        }
        if (from.has("latitude") && from.has("longitude")) {
            o.add("Latitude", from.get("latitude"));
            o.add("Longitude", from.get("longitude"));
        }
    }

    /** 0 for Sunday to 6 for Saturday. */
    private static int weekday(LocalDate d) {
        return d.getDayOfWeek().getValue() % 7;
    }

    /** True when the entry has no days or its days include weekday. */
    private static boolean on(JsonObject o, int weekday) {
        return !o.has("days") || o.getAsJsonArray("days").contains(new JsonPrimitive(weekday));
    }

    private static LocalDateTime at(LocalDate d, JsonObject o, String key) {
        return d.atTime(LocalTime.parse(o.get(key).getAsString()));
    }
}
