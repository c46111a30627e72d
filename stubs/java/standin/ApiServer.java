// Stand-in for the Ixterio API server, which can't be had here: a small HTTP server on 127.0.0.1
// that does the back end's work in memory. It starts from stubs/data/places.json (categories and
// places) with no users, and serves the paths that the app's Const names, the REST endpoints that
// IxterioREST calls (drops, settings, activities), the files it keeps (place thumbnails and the
// pictures that are posted), and Twitter's OAuth and status update (see TwitterEndpoints).
// Run alone: see the README (the port comes from the first argument or -Dstandin.port).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final int PAGE = 10;
    static final int COMMENT_PAGE = 20;
    static final int DETAIL_COMMENTS = 5;
    static final double NEAR_MILES = 25;

    final HttpServer http;
    final String baseUrl;
    final List<Category> categories = new ArrayList<Category>();
    final List<Place> places = new ArrayList<Place>();
    final List<User> users = new ArrayList<User>();
    final List<Drop> drops = new ArrayList<Drop>();
    final List<Prop> props = new ArrayList<Prop>();
    final List<Comment> comments = new ArrayList<Comment>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final TwitterEndpoints twitter = new TwitterEndpoints();
    private int nextId = 1;

    static class Category { int id; String name, service, serviceId, thumb; }
    static class Place { int id; Category category; String name, address, city, state, zip, serviceId, twitterPrefix, twitterSuffix, thumb; double lat, lng; }
    static class User {
        int id; String firstName, lastName, email, password, dob, gender, zip, picture = "", thumb = "", token, facebookToken = "", deviceToken = "";
        final Map<Integer, Date> follows = new LinkedHashMap<Integer, Date>();
        final Map<Integer, Boolean> settings = new HashMap<Integer, Boolean>();
        Date readDrops = new Date(0), readComments = new Date(0), readProps = new Date(0);
        int alertsDrop, alertsProp, alertsComment;
    }
    static class Drop { int id, sentiment; User user; Place place; String description, picture = "", thumb = ""; boolean anonymous; Date created; }
    static class Prop { int id; Drop drop; User user; Date created; }
    static class Comment { int id; Drop drop; User user; String description; boolean anonymous, onSite; Date created; }

    /** The notification settings every user has: id, title, default value. */
    static final Object[][] SETTINGS = {
        {1, "Drops in my feed", true}, {2, "Comments on my drops", true}, {3, "Props on my drops", true}, {4, "Comments in my conversations", false},
    };

    public ApiServer(int port, File dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        load(dataFile);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public ApiServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every user, drop, prop, comment and posted file; the places stay. */
    public synchronized void reset() {
        users.clear();
        drops.clear();
        props.clear();
        comments.clear();
        files.keySet().removeIf(key -> key.startsWith("files/uploads/"));
        twitter.tweets.clear();
    }

    /** What was tweeted through the Twitter stand-in. */
    public List<String> tweets() {
        return twitter.tweets;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0);
        ApiServer server = new ApiServer(port, new File("stubs/data/places.json")).start();
        System.out.println("Ixterio API stand-in at " + server.getBaseUrl());
    }

    private void load(File dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONArray cats = data.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                Category category = new Category();
                category.id = c.getInt("id");
                category.name = c.getString("name");
                category.service = c.getString("service");
                category.serviceId = c.getString("service_id");
                category.thumb = fileUrl(dataFile, c.getString("thumb"));
                categories.add(category);
            }
            JSONArray list = data.getJSONArray("places");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                Place place = new Place();
                place.id = i + 1;
                place.name = p.getString("name");
                place.address = p.getString("address");
                place.city = p.getString("city");
                place.state = p.getString("state");
                place.zip = p.getString("zip");
                place.lat = p.getDouble("lat");
                place.lng = p.getDouble("lng");
                for (Category category : categories) {
                    if (category.id == p.getInt("category")) {
                        place.category = category;
                    }
                }
                place.serviceId = p.getString("service_id");
                place.twitterPrefix = p.getString("twitter_prefix");
                place.twitterSuffix = p.getString("twitter_suffix");
                place.thumb = fileUrl(dataFile, p.getString("thumb"));
                places.add(place);
            }
            fileUrl(dataFile, "facebook_user.png");
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
    }

    private String fileUrl(File dataFile, String name) throws IOException {
        String key = "files/" + name;
        if (!files.containsKey(key)) {
            files.put(key, Files.readAllBytes(new File(dataFile.getParentFile(), name).toPath()));
        }
        return baseUrl + key;
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = new HashMap<String, String>();
            Map<String, byte[]> uploads = new HashMap<String, byte[]>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params, uploads);
            synchronized (this) {
                if (path.startsWith("graph/") && path.endsWith("/picture")) {
                    // Facebook's profile pictures, for the Facebook stand-in's users
                    body = files.get("files/facebook_user.png");
                    // Every graph/…/picture path gets the same PNG with status 200, whatever id it
                    // names, whereas the Graph API answers a user's picture path with a redirect
                    // to that user's own image.
                    type = "image/png";
                } else if (files.containsKey(path)) {
                    body = files.get(path);
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (path.startsWith("oauth/") || path.startsWith("1.1/") || path.startsWith("1/")) {
                    params.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                    TwitterEndpoints.Answer answer = twitter.handle(path, params);
                    status = answer.status;
                    body = answer.body.getBytes(StandardCharsets.UTF_8);
                    type = answer.type;
                    if (answer.location != null) {
                        exchange.getResponseHeaders().add("Location", answer.location);
                    }
                } else {
                    Object answer = route(exchange.getRequestMethod(), path, params, uploads);
                    if (answer == null) {
                        status = 404;
                        answer = error(404, "No such endpoint: " + path);
                    }
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            // the REST endpoints answer errors with their HTTP status; the others in the body alone
            String path = exchange.getRequestURI().getPath();
            status = path.equals("/drops") || path.equals("/settings") || path.equals("/activities") ? e.code : 200;
            body = error(e.code, e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static JSONObject error(int code, String message) {
        return obj("Error", obj("code", String.valueOf(code), "message", message));
    }

    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> uploads) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || bytes.size() == 0) {
            return;
        }
        if (contentType.startsWith("multipart/form-data")) {
            Multipart.parse(bytes.toByteArray(), contentType.substring(contentType.indexOf("boundary=") + 9), params, uploads);
        } else if (contentType.startsWith("application/json")) {
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next();
                    params.put(key, json.get(key).toString());
                }
            } catch (JSONException e) {
                throw new ApiError(400, "Bad JSON body");
            }
        } else {
            parseQuery(bytes.toString("UTF-8"), params);
        }
    }

    // ------------------------------------------------------------------ routes

    private Object route(String method, String path, Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
        switch (path) {
            case "users/register": return register(p, uploads);
            case "users/login": return login(p);
            case "users/facebook_login": return facebookLogin(p);
            case "users/post_register": user(p).deviceToken = p.getOrDefault("device_token", ""); return obj("Success", obj());
            case "users/profile": return profile(user(p), page(p));
            case "users/profile_edit": return profileEdit(p, uploads);
            case "users/alerts_data": return alertsData(user(p));
            case "users/set_alerts_viewed": return setAlertsViewed(user(p), p);
            case "users/drops_by_activity": return dropsByActivity(user(p));
            case "user_props/set_prop": return setProp(user(p), p);
            case "drops/latest": return latest();
            case "drops/new_drop": return newDrop(user(p), p, uploads);
            case "drops/listening": return listening(user(p), p);
            case "drops/details": return details(user(p), drop(p.get("drop_id")), p);
            case "drops/comments": return dropComments(user(p), p);
            case "drops/new_comment": return newComment(user(p), p);
            case "locations/get": return nearby(p);
            case "locations/view": return viewLocation(user(p), p);
            case "locations/splash": return radar(user(p), p);
            case "locations/listen": return listen(user(p), placeByServiceId(p.get("service_id")), null);
            case "locations/set_listen": return listen(user(p), place(p.get("id")), "1".equals(p.get("set_listening")));
            case "locations/search": return search(user(p), p);
            case "categories/categories": return categoryList();
            case "categories/locations": return categoryLocations(user(p), p);
            case "drops": return restDrop(user(p), drop(p.get("drop_id")));
            case "settings": return method.equals("POST") ? postSetting(user(p), p) : settings(user(p));
            case "activities": return method.equals("DELETE") ? markRead(user(p), p) : activities(user(p), p);
            default: return null;
        }
    }

    private User user(Map<String, String> p) {
        String token = p.get("user_token");
        for (User u : users) {
            if (token != null && token.equals(u.token)) {
                return u;
            }
        }
        throw new ApiError(401, "Unknown user token. Please sign in again.");
    }

    private Drop drop(String id) {
        for (Drop d : drops) {
            if (String.valueOf(d.id).equals(id)) {
                return d;
            }
        }
        throw new ApiError(404, "No such drop.");
    }

    private Place place(String id) {
        for (Place pl : places) {
            if (String.valueOf(pl.id).equals(id)) {
                return pl;
            }
        }
        throw new ApiError(404, "No such place.");
    }

    private Place placeByServiceId(String serviceId) {
        for (Place pl : places) {
            if (pl.serviceId.equals(serviceId)) {
                return pl;
            }
        }
        throw new ApiError(404, "No such place.");
    }

    static int page(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static <T> List<T> pageOf(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** Now, to the second, as the API's dates are. */
    static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date parseDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String required(Map<String, String> p, String key, String label) {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, label + " is required.");
        }
        return value.trim();
    }

    // ------------------------------------------------------------------ JSON of the models

    /** A user as APIUser reads it inside "User". */
    private JSONObject fullUser(User u) {
        int dropCount = 0;
        List<Integer> dropPlaces = new ArrayList<Integer>();
        int propsReceived = 0;
        for (Drop d : drops) {
            if (d.user == u) {
                dropCount++;
                if (!dropPlaces.contains(d.place.id)) {
                    dropPlaces.add(d.place.id);
                }
            }
        }
        for (Prop pr : props) {
            if (pr.drop.user == u) {
                propsReceived++;
            }
        }
        Place home = placeForZip(u.zip);
        return obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "email", u.email, "dob", u.dob, "gender", u.gender,
                "zip", u.zip, "city", home == null ? "" : home.city, "state", home == null ? "" : home.state, "picture", u.picture, "thumb", u.thumb,
                "drop_count", String.valueOf(dropCount), "listen_count", u.follows.size(), "drop_location_count", dropPlaces.size(),
                "total_props_received", propsReceived);
    }

    /** A user as APIUserArray reads it. */
    private JSONObject shortUser(User u) {
        Place home = placeForZip(u.zip);
        return obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "city", home == null ? "" : home.city,
                "state", home == null ? "" : home.state, "zip", u.zip, "picture", u.picture, "thumb", u.thumb);
    }

    private Place placeForZip(String zip) {
        for (Place pl : places) {
            if (pl.zip.equals(zip)) {
                return pl;
            }
        }
        return null;
    }

    /** A drop as APIDrop reads it; an anonymous drop names its author only to the author. */
    private JSONObject drop(Drop d, User viewer, Double fromLat, Double fromLng) {
        int propCount = 0;
        boolean propped = false;
        for (Prop pr : props) {
            if (pr.drop == d) {
                propCount++;
                propped |= pr.user == viewer;
            }
        }
        int commentCount = 0;
        for (Comment c : comments) {
            if (c.drop == d) {
                commentCount++;
            }
        }
        return obj("id", d.id, "user_id", d.anonymous && d.user != viewer ? -2 : d.user.id, "location_id", d.place.id,
                "description", d.description, "sentiment", d.sentiment, "anonymous", d.anonymous, "is_business", false,
                "created", date(d.created), "picture", d.picture, "thumb", d.thumb, "propped", propped ? 1 : 0,
                "user_prop_count", propCount, "drop_comment_count", commentCount,
                "distance", fromLat == null ? 0 : miles(fromLat, fromLng, d.place.lat, d.place.lng));
    }

    /** A place as APILocation, APIGetLocations and APIListLocations read it. */
    private JSONObject place(Place pl, User viewer, Double fromLat, Double fromLng) {
        int dropCount = 0, userDrops = 0, sentiment = 0;
        Drop last = null, lastOfUser = null;
        for (Drop d : drops) {
            if (d.place == pl) {
                dropCount++;
                sentiment += d.sentiment;
                last = d;
                if (viewer != null && d.user == viewer) {
                    userDrops++;
                    lastOfUser = d;
                }
            }
        }
        return obj("id", pl.id, "service_id", pl.serviceId, "name", pl.name, "description", pl.category == null ? "" : pl.category.name,
                "address", pl.address, "city", pl.city, "state", pl.state, "zip", pl.zip, "country", "US", "lat", pl.lat, "lng", pl.lng,
                "distance", fromLat == null ? 0 : miles(fromLat, fromLng, pl.lat, pl.lng), "sentiment", Integer.signum(sentiment),
                "drop_count", dropCount, "user_drop_count", userDrops, "picture", pl.thumb, "thumb", pl.thumb,
                "last_drop_created", last == null ? "" : date(last.created), "last_user_drop_created", lastOfUser == null ? "" : date(lastOfUser.created),
                "twitter_prefix", pl.twitterPrefix, "twitter_suffix", pl.twitterSuffix, "twitter_suffix_length", pl.twitterSuffix.length(),
                "modified", date(new Date()));
    }

    private JSONObject userProp(Prop pr) {
        return obj("id", pr.id, "user_id", pr.user.id, "display_name", pr.user.firstName + " " + pr.user.lastName.charAt(0) + ".",
                "picture_url", pr.user.thumb, "created", date(pr.created), "drop_id", pr.drop.id);
    }

    private JSONObject comment(Comment c, User viewer) {
        boolean droppedHere = false;
        for (Drop d : drops) {
            droppedHere |= d.user == c.user && d.place == c.drop.place;
        }
        return obj("id", c.id, "drop_id", c.drop.id, "description", c.description, "anonymous", c.anonymous,
                "user_id", c.anonymous && c.user != viewer ? -2 : c.user.id, "user_has_dropped_here", droppedHere,
                "is_on_site", c.onSite, "is_business", false, "created", date(c.created));
    }

    /** Drops with the users and places they name, as the list endpoints answer them. */
    private JSONObject dropLists(List<Drop> list, User viewer, Double fromLat, Double fromLng) {
        JSONArray jDrops = new JSONArray(), jUsers = new JSONArray(), jPlaces = new JSONArray();
        List<User> seenUsers = new ArrayList<User>();
        List<Place> seenPlaces = new ArrayList<Place>();
        for (Drop d : list) {
            jDrops.put(drop(d, viewer, fromLat, fromLng));
            if ((!d.anonymous || d.user == viewer) && !seenUsers.contains(d.user)) {
                seenUsers.add(d.user);
                jUsers.put(shortUser(d.user));
            }
            if (!seenPlaces.contains(d.place)) {
                seenPlaces.add(d.place);
                jPlaces.put(place(d.place, viewer, fromLat, fromLng));
            }
        }
        return obj("Drop", jDrops, "User", jUsers, "Location", jPlaces);
    }

    private List<Drop> newestFirst(List<Drop> list) {
        List<Drop> sorted = new ArrayList<Drop>(list);
        sorted.sort(Comparator.comparingInt((Drop d) -> d.id).reversed());
        return sorted;
    }

    /** Drops older than the "older" cursor of the request, when it gives one. */
    private static List<Drop> olderThan(List<Drop> newestFirst, Map<String, String> p) {
        if (!"older".equals(p.get("type")) || p.get("drop_id") == null || p.get("drop_id").isEmpty()) {
            return newestFirst;
        }
        int cursor = Integer.parseInt(p.get("drop_id"));
        List<Drop> older = new ArrayList<Drop>();
        for (Drop d : newestFirst) {
            if (d.id < cursor) {
                older.add(d);
            }
        }
        return older;
    }

    // ------------------------------------------------------------------ users

    private JSONObject register(Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
        String email = required(p, "email", "Email").toLowerCase(Locale.US);
        for (User u : users) {
            if (u.email.equals(email)) {
                throw new ApiError(409, "An account with that email already exists.");
            }
        }
        User u = new User();
        u.id = nextId++;
        u.firstName = required(p, "first_name", "First name");
        u.lastName = required(p, "last_name", "Last name");
        u.email = email;
        u.facebookToken = p.getOrDefault("access_token", "");
        // an account made from Facebook signs in through Facebook and needs no password
        u.password = u.facebookToken.isEmpty() ? required(p, "password", "Password") : p.getOrDefault("password", "");
        u.dob = p.getOrDefault("dob", "");
        u.gender = p.getOrDefault("gender", "");
        u.zip = p.getOrDefault("zip", "");
        u.token = UUID.randomUUID().toString();
        storePicture(u, uploads);
        users.add(u);
        return signedIn(u);
    }

    private void storePicture(User u, Map<String, byte[]> uploads) {
        if (uploads.containsKey("picture")) {
            String[] urls = storeImage(uploads.get("picture"));
            u.picture = urls[0];
            u.thumb = urls[1];
        }
    }

    /** Keeps a posted picture and a thumbnail of it; answers both URLs. */
    private String[] storeImage(byte[] image) {
        int n = files.size() + 1;
        String picture = "files/uploads/" + n + ".jpg", thumb = "files/uploads/" + n + "_thumb.jpg";
        files.put(picture, image);
        files.put(thumb, Images.thumbnail(image, 100));
        return new String[] { baseUrl + picture, baseUrl + thumb };
    }

    private JSONObject signedIn(User u) throws JSONException {
        JSONObject success = obj("User", fullUser(u), "UserToken", obj("token", u.token));
        success.put("Drop", new JSONArray()).put("Location", new JSONArray())
                .put("UserLocation", userLocations(u, false)).put("UserFavorite", userLocations(u, true));
        return obj("Success", success);
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String email = required(p, "email", "Email").toLowerCase(Locale.US);
        String password = p.getOrDefault("password", "");
        for (User u : users) {
            if (u.email.equals(email) && u.password.equals(password)) {
                return signedIn(u);
            }
        }
        throw new ApiError(401, "The email or password is not right.");
    }

    private JSONObject facebookLogin(Map<String, String> p) throws JSONException {
        String accessToken = required(p, "access_token", "Access token");
        for (User u : users) {
            if (accessToken.equals(u.facebookToken)) {
                return signedIn(u);
            }
        }
        return obj("Success", obj());
    }

    /** The places a user dropped at (favorites false) or follows (true), as APIUserLocation reads them. */
    private JSONArray userLocations(User u, boolean favorites) {
        JSONArray list = new JSONArray();
        for (Place pl : places) {
            Drop lastOfUser = null, last = null;
            int count = 0;
            for (Drop d : drops) {
                if (d.place == pl) {
                    last = d;
                    if (d.user == u) {
                        lastOfUser = d;
                        count++;
                    }
                }
            }
            if (favorites ? u.follows.containsKey(pl.id) : count > 0) {
                list.put(obj("id", pl.id, "user_id", u.id, "location_id", pl.id, "location_name", pl.name, "user_drop_count", count,
                        "last_user_drop_id", lastOfUser == null ? 0 : lastOfUser.id, "last_user_drop_created", lastOfUser == null ? "" : date(lastOfUser.created),
                        "last_drop_id", last == null ? 0 : last.id, "last_drop_created", last == null ? "" : date(last.created),
                        "is_listening", String.valueOf(u.follows.containsKey(pl.id)), "thumb", pl.thumb, "address", pl.address,
                        "city", pl.city, "state", pl.state));
            }
        }
        return list;
    }

    private JSONObject profile(User u, int page) throws JSONException {
        List<Drop> mine = new ArrayList<Drop>();
        for (Drop d : newestFirst(drops)) {
            if (d.user == u) {
                mine.add(d);
            }
        }
        JSONObject lists = dropLists(pageOf(mine, page, PAGE), u, null, null);
        JSONArray dropped = pageOfArray(userLocations(u, false), page), followed = pageOfArray(userLocations(u, true), page);
        // the places that this page's drops, dropped-at places and followed places name
        JSONArray named = lists.getJSONArray("Location");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < named.length(); i++) {
            ids.add(named.getJSONObject(i).getInt("id"));
        }
        for (JSONArray list : new JSONArray[] { dropped, followed }) {
            for (int i = 0; i < list.length(); i++) {
                int id = list.getJSONObject(i).getInt("location_id");
                if (!ids.contains(id)) {
                    ids.add(id);
                    named.put(place(place(String.valueOf(id)), u, null, null));
                }
            }
        }
        JSONObject success = obj("User", fullUser(u), "Drop", lists.get("Drop"), "Location", named,
                "UserLocation", dropped, "UserFavorite", followed);
        return obj("Success", success);
    }

    private static JSONArray pageOfArray(JSONArray all, int page) throws JSONException {
        JSONArray part = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.length(), page * PAGE); i++) {
            part.put(all.get(i));
        }
        return part;
    }

    private JSONObject profileEdit(Map<String, String> p, Map<String, byte[]> uploads) {
        User u = user(p);
        String email = required(p, "email", "Email").toLowerCase(Locale.US);
        for (User other : users) {
            if (other != u && other.email.equals(email)) {
                throw new ApiError(409, "An account with that email already exists.");
            }
        }
        u.firstName = required(p, "first_name", "First name");
        u.lastName = required(p, "last_name", "Last name");
        u.email = email;
        if (p.containsKey("password") && !p.get("password").isEmpty()) {
            u.password = p.get("password");
        }
        u.dob = p.getOrDefault("dob", u.dob);
        u.gender = p.getOrDefault("gender", u.gender);
        u.zip = p.getOrDefault("zip", u.zip);
        storePicture(u, uploads);
        return obj("Success", obj("User", fullUser(u)));
    }

    private List<Drop> feedDrops(User u) {
        List<Drop> list = new ArrayList<Drop>();
        for (Drop d : newestFirst(drops)) {
            if (u.follows.containsKey(d.place.id) && d.user != u) {
                list.add(d);
            }
        }
        return list;
    }

    private JSONObject alertsData(User u) {
        JSONArray jDrops = new JSONArray(), jProps = new JSONArray(), jComments = new JSONArray();
        for (Drop d : feedDrops(u)) {
            if (d.id > u.alertsDrop) {
                JSONObject o = drop(d, u, null, null);
                List<Prop> dropProps = propsOf(d);
                jDrops.put(obj("id", d.id, "user_id", o.opt("user_id"), "location_id", d.place.id, "is_business", false, "description", d.description,
                        "sentiment", d.sentiment, "anonymous", d.anonymous, "propped", o.optInt("propped") == 1, "user_prop_count", o.opt("user_prop_count"),
                        "last_user_prop_created", dropProps.isEmpty() ? null : date(dropProps.get(0).created), "drop_comment_count", o.opt("drop_comment_count"), "thumb", d.thumb,
                        "picture", d.picture, "created", date(d.created)));
            }
        }
        for (Prop pr : props) {
            if (pr.drop.user == u && pr.user != u && pr.id > u.alertsProp) {
                jProps.put(obj("user_prop_id", pr.id, "drop_id", pr.drop.id, "created", date(pr.created)));
            }
        }
        for (Comment c : comments) {
            if (c.drop.user == u && c.user != u && c.id > u.alertsComment) {
                jComments.put(comment(c, u));
            }
        }
        return obj("Success", obj("UnreadFeedDrop", jDrops, "UnreadUserProp", jProps, "UnreadDropComment", jComments));
    }

    private JSONObject setAlertsViewed(User u, Map<String, String> p) {
        u.alertsDrop = Math.max(u.alertsDrop, Integer.parseInt(p.getOrDefault("newest_unread_feed_drop_id", "0")));
        u.alertsProp = Math.max(u.alertsProp, Integer.parseInt(p.getOrDefault("newest_unread_user_prop_id", "0")));
        u.alertsComment = Math.max(u.alertsComment, Integer.parseInt(p.getOrDefault("newest_unread_drop_comment_id", "0")));
        return obj("Success", obj());
    }

    /** The user's drops, those with the latest props or comments first. */
    private JSONObject dropsByActivity(final User u) {
        final Map<Drop, Integer> latest = new HashMap<Drop, Integer>();
        for (Drop d : drops) {
            if (d.user == u) {
                latest.put(d, 0);
            }
        }
        for (Prop pr : props) {
            if (latest.containsKey(pr.drop)) {
                latest.put(pr.drop, Math.max(latest.get(pr.drop), (int) (pr.created.getTime() / 1000)));
            }
        }
        for (Comment c : comments) {
            if (latest.containsKey(c.drop)) {
                latest.put(c.drop, Math.max(latest.get(c.drop), (int) (c.created.getTime() / 1000)));
            }
        }
        List<Drop> list = new ArrayList<Drop>(latest.keySet());
        list.sort(Comparator.comparingInt((Drop d) -> latest.get(d)).thenComparingInt(d -> d.id).reversed());
        return obj("Success", dropLists(list, u, null, null));
    }

    // ------------------------------------------------------------------ drops

    private JSONObject latest() {
        if (drops.isEmpty()) {
            return obj("Success", obj());
        }
        Drop d = newestFirst(drops).get(0);
        JSONObject lists = dropLists(Collections.singletonList(d), null, null, null);
        JSONArray jUsers = lists.optJSONArray("User");
        return obj("Success", obj("Drop", lists.optJSONArray("Drop").opt(0), "Location", lists.optJSONArray("Location").opt(0),
                "User", jUsers.length() > 0 ? jUsers.opt(0) : obj("id", -2, "first_name", "Anonymous", "last_name", "")));
    }

    private JSONObject newDrop(User u, Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
        Place pl = placeByServiceId(required(p, "service_id", "Place"));
        String description = required(p, "description", "Drop text");
        if (description.length() > 140) {
            throw new ApiError(400, "A drop is at most 140 characters.");
        }
        Drop d = new Drop();
        d.id = nextId++;
        d.user = u;
        d.place = pl;
        d.description = description;
        d.sentiment = Integer.signum(Integer.parseInt(p.getOrDefault("sentiment", "0")));
        d.anonymous = "1".equals(p.get("anonymous"));
        d.created = now();
        if (uploads.containsKey("picture")) {
            String[] urls = storeImage(uploads.get("picture"));
            d.picture = urls[0];
            d.thumb = urls[1];
        }
        drops.add(d);
        return obj("Success", obj("Drop", drop(d, u, null, null), "Location", place(pl, u, null, null)));
    }

    private JSONObject listening(User u, Map<String, String> p) {
        return obj("Success", dropLists(pageOf(olderThan(feedDrops(u), p), 1, PAGE), u, null, null));
    }

    /** At most comment_limit comments (by default twice DETAIL_COMMENTS): the oldest half, rounded up, and the newest. */
    private JSONObject details(User u, Drop d, Map<String, String> p) throws JSONException {
        List<Comment> list = commentsOf(d);
        int limit = Integer.parseInt(p.getOrDefault("comment_limit", String.valueOf(2 * DETAIL_COMMENTS)));
        List<Comment> oldest, newest;
        if (list.size() <= limit) {
            oldest = list;
            newest = new ArrayList<Comment>();
        } else {
            oldest = list.subList(0, limit - limit / 2);
            newest = list.subList(list.size() - limit / 2, list.size());
        }
        List<Prop> propList = propsOf(d);
        List<User> named = new ArrayList<User>();
        JSONArray jProps = new JSONArray();
        for (Prop pr : propList) {
            jProps.put(userProp(pr));
            if (!named.contains(pr.user)) {
                named.add(pr.user);
            }
        }
        JSONObject success = obj("drop_id", d.id, "total_prop_count", propList.size(), "total_comment_count", list.size(),
                "UserProp", jProps, "oldest_comments", comments(oldest, u, named), "newest_comments", comments(newest, u, named));
        success.put("User", users(named));
        return obj("Success", success);
    }

    private JSONArray comments(List<Comment> list, User viewer, List<User> named) {
        JSONArray array = new JSONArray();
        for (Comment c : list) {
            array.put(comment(c, viewer));
            if ((!c.anonymous || c.user == viewer) && !named.contains(c.user)) {
                named.add(c.user);
            }
        }
        return array;
    }

    private JSONArray users(List<User> list) {
        JSONArray array = new JSONArray();
        for (User u : list) {
            array.put(shortUser(u));
        }
        return array;
    }

    private List<Comment> commentsOf(Drop d) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.drop == d) {
                list.add(c);
            }
        }
        return list;
    }

    /** The props of a drop, newest first. */
    private List<Prop> propsOf(Drop d) {
        List<Prop> list = new ArrayList<Prop>();
        for (Prop pr : props) {
            if (pr.drop == d) {
                list.add(0, pr);
            }
        }
        return list;
    }

    private JSONObject dropComments(User u, Map<String, String> p) {
        Drop d = drop(p.get("drop_id"));
        List<Comment> all = commentsOf(d), chosen;
        int relative = Integer.parseInt(p.getOrDefault("relative_comment_id", "0"));
        if (relative <= 0) {
            chosen = all.subList(0, Math.min(all.size(), COMMENT_PAGE));
        } else if ("older".equals(p.get("relative_direction"))) {
            List<Comment> older = new ArrayList<Comment>();
            for (Comment c : all) {
                if (c.id < relative) {
                    older.add(c);
                }
            }
            chosen = older.subList(Math.max(0, older.size() - COMMENT_PAGE), older.size());
        } else {
            List<Comment> newer = new ArrayList<Comment>();
            for (Comment c : all) {
                if (c.id > relative) {
                    newer.add(c);
                }
            }
            chosen = newer.subList(0, Math.min(newer.size(), COMMENT_PAGE));
        }
        List<User> named = new ArrayList<User>();
        JSONArray jComments = comments(chosen, u, named);
        return obj("Success", obj("total_drop_comments", all.size(), "page_size", COMMENT_PAGE, "DropComment", jComments, "User", users(named)));
    }

    private JSONObject newComment(User u, Map<String, String> p) {
        Drop d = drop(p.get("drop_id"));
        String text = required(p, "description", "Comment");
        if (text.length() > 140) {
            throw new ApiError(400, "A comment is at most 140 characters.");
        }
        Comment c = new Comment();
        c.id = nextId++;
        c.drop = d;
        c.user = u;
        c.description = text;
        c.anonymous = "1".equals(p.get("anonymous"));
        c.onSite = p.containsKey("lat") && miles(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")), d.place.lat, d.place.lng) < 0.2;
        c.created = now();
        comments.add(c);
        int after = Integer.parseInt(p.getOrDefault("last_fetched_comment_id", "0"));
        List<Comment> newer = new ArrayList<Comment>();
        for (Comment other : commentsOf(d)) {
            if (other.id > after) {
                newer.add(other);
            }
        }
        List<User> named = new ArrayList<User>();
        JSONArray jComments = comments(newer, u, named);
        return obj("Success", obj("total_comment_count", commentsOf(d).size(), "DropComment", jComments, "User", users(named)));
    }

    private JSONObject setProp(User u, Map<String, String> p) {
        Drop d = drop(p.get("drop_id"));
        if (d.user == u) {
            throw new ApiError(403, "You can't give props to your own drop.");
        }
        boolean set = "1".equals(p.get("set_propped"));
        Prop mine = null;
        for (Prop pr : props) {
            if (pr.drop == d && pr.user == u) {
                mine = pr;
            }
        }
        if (set && mine == null) {
            mine = new Prop();
            mine.id = nextId++;
            mine.drop = d;
            mine.user = u;
            mine.created = now();
            props.add(mine);
        } else if (!set && mine != null) {
            props.remove(mine);
        }
        List<Prop> list = propsOf(d);
        int limit = Integer.parseInt(p.getOrDefault("props_to_return", "0"));
        JSONArray jProps = new JSONArray();
        for (Prop pr : limit > 0 ? list.subList(0, Math.min(limit, list.size())) : list) {
            jProps.put(userProp(pr));
        }
        return obj("Success", obj("drop_id", d.id, "propped", set, "total_prop_count", list.size(), "UserProp", jProps));
    }

    // ------------------------------------------------------------------ places

    private static Double coordinate(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }

    /** The places an address names by city, state or zip; their centre is the address's point. */
    private double[] findAddress(String address) {
        String wanted = address.toLowerCase(Locale.US);
        double lat = 0, lng = 0;
        int found = 0;
        for (Place pl : places) {
            if (wanted.contains(pl.city.toLowerCase(Locale.US)) || wanted.contains(pl.zip)
                    || wanted.matches(".*\\b" + pl.state.toLowerCase(Locale.US) + "\\b.*")) {
                lat += pl.lat;
                lng += pl.lng;
                found++;
            }
        }
        if (found == 0) {
            throw new ApiError(404, "Could not find \"" + address + "\".");
        }
        return new double[] { lat / found, lng / found };
    }

    private List<Place> byDistance(final double lat, final double lng, double within) {
        List<Place> list = new ArrayList<Place>();
        for (Place pl : places) {
            if (miles(lat, lng, pl.lat, pl.lng) <= within) {
                list.add(pl);
            }
        }
        list.sort(Comparator.comparingDouble(pl -> miles(lat, lng, pl.lat, pl.lng)));
        return list;
    }

    private JSONObject nearby(Map<String, String> p) {
        double lat = Double.parseDouble(required(p, "lat", "Latitude")), lng = Double.parseDouble(required(p, "lng", "Longitude"));
        String search = p.getOrDefault("search", "").toLowerCase(Locale.US);
        List<Place> list = new ArrayList<Place>();
        for (Place pl : byDistance(lat, lng, NEAR_MILES)) {
            if (pl.name.toLowerCase(Locale.US).contains(search)) {
                list.add(pl);
            }
        }
        JSONArray array = new JSONArray();
        for (Place pl : pageOf(list, page(p), 2 * PAGE)) {
            array.put(place(pl, null, lat, lng));
        }
        return obj("Success", array);
    }

    private JSONObject viewLocation(User u, Map<String, String> p) throws JSONException {
        Place pl = p.containsKey("location_id") ? place(p.get("location_id")) : placeByServiceId(p.get("service_id"));
        List<Drop> here = new ArrayList<Drop>();
        for (Drop d : newestFirst(drops)) {
            if (d.place == pl) {
                here.add(d);
            }
        }
        JSONObject lists = dropLists(pageOf(olderThan(here, p), 1, PAGE), u, null, null);
        return obj("Success", obj("Drop", lists.get("Drop"), "User", lists.get("User"), "Location", place(pl, u, null, null),
                "IsFavorite", String.valueOf(u.follows.containsKey(pl.id))));
    }

    private JSONObject radar(User u, Map<String, String> p) throws JSONException {
        Double lat = coordinate(p, "lat"), lng = coordinate(p, "lng");
        String address = p.getOrDefault("search_address", "");
        if (!address.isEmpty()) {
            double[] point = findAddress(address);
            lat = point[0];
            lng = point[1];
        }
        int category = Integer.parseInt(p.getOrDefault("category_id", "0"));
        List<Drop> list = new ArrayList<Drop>();
        for (Drop d : newestFirst(drops)) {
            boolean near = lat == null || miles(lat, lng, d.place.lat, d.place.lng) <= NEAR_MILES;
            if (near && (category <= 0 || d.place.category.id == category)) {
                list.add(d);
            }
        }
        list = pageOf(list, 1, 5 * PAGE);
        JSONObject success = dropLists(list, u, lat, lng);
        if (lat != null) {
            success.put("MapCenter", obj("lat", lat, "lng", lng));
        }
        return obj("Success", success);
    }

    private JSONObject listen(User u, Place pl, Boolean set) {
        boolean follow = set == null ? !u.follows.containsKey(pl.id) : set;
        if (follow) {
            u.follows.put(pl.id, new Date());
        } else {
            u.follows.remove(pl.id);
        }
        return obj("Success", obj("listening", follow));
    }

    private JSONArray listLocations(User u, List<Place> list, double lat, double lng, int page) {
        JSONArray array = new JSONArray();
        for (Place pl : pageOf(list, page, PAGE)) {
            array.put(place(pl, u, lat, lng));
        }
        return array;
    }

    private JSONObject search(User u, Map<String, String> p) {
        String address = p.getOrDefault("search_address", "");
        double[] point = address.isEmpty()
                ? new double[] { Double.parseDouble(required(p, "lat", "Latitude")), Double.parseDouble(required(p, "lng", "Longitude")) }
                : findAddress(address);
        int category = Integer.parseInt(p.getOrDefault("category_id", "0"));
        String[] words = p.getOrDefault("search", "").toLowerCase(Locale.US).trim().split("\\s+");
        List<Place> list = new ArrayList<Place>();
        for (Place pl : byDistance(point[0], point[1], NEAR_MILES)) {
            String text = (pl.name + " " + pl.category.name).toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches && (category <= 0 || pl.category.id == category)) {
                list.add(pl);
            }
        }
        return obj("Success", listLocations(u, list, point[0], point[1], page(p)));
    }

    private JSONObject categoryList() {
        JSONArray array = new JSONArray();
        for (Category c : categories) {
            int count = 0;
            for (Place pl : places) {
                if (pl.category == c) {
                    count++;
                }
            }
            array.put(obj("id", c.id, "service", c.service, "service_id", c.serviceId, "name", c.name, "location_count", count,
                    "picture", c.thumb, "thumb", c.thumb));
        }
        return obj("Success", array);
    }

    private JSONObject categoryLocations(User u, Map<String, String> p) {
        double lat = Double.parseDouble(required(p, "lat", "Latitude")), lng = Double.parseDouble(required(p, "lng", "Longitude"));
        int category = Integer.parseInt(required(p, "category_id", "Category"));
        List<Place> list = new ArrayList<Place>();
        for (Place pl : byDistance(lat, lng, Double.MAX_VALUE)) {
            if (pl.category.id == category) {
                list.add(pl);
            }
        }
        return obj("Success", listLocations(u, list, lat, lng, page(p)));
    }

    // ------------------------------------------------------------------ REST endpoints

    /** GET drops: one drop with its place and author, as the v2 Drop model reads it. */
    private JSONObject restDrop(User viewer, Drop d) throws JSONException {
        JSONObject o = drop(d, viewer, null, null);
        JSONObject pl = place(d.place, viewer, null, null);
        JSONObject json = obj("id", d.id, "user_id", o.get("user_id"), "location_id", d.place.id, "description", d.description,
                "picture", d.picture, "thumb", d.thumb, "sentiment", d.sentiment, "anonymous", d.anonymous ? 1 : 0, "is_business", 0,
                "propped", o.getInt("propped"), "prop_count", o.getInt("user_prop_count"), "drop_comment_count", o.getInt("drop_comment_count"),
                "created", date(d.created), "modified", date(d.created), "last_prop_created", date(d.created), "location", pl);
        boolean named = !d.anonymous || d.user == viewer;
        json.put("user", obj("id", named ? d.user.id : -2, "first_name", named ? d.user.firstName : "Anonymous",
                "last_initial", named ? d.user.lastName.substring(0, 1) : "", "picture", named ? d.user.picture : "",
                "thumb", named ? d.user.thumb : "", "modified", date(d.created)));
        return obj("drop", json);
    }

    private JSONObject setting(User u, Object[] s) {
        int id = (Integer) s[0];
        return obj("user_id", u.id, "setting_id", id, "settings_group_id", 1, "settings_group_name", "Notifications",
                "setting_active_title", s[1], "setting_inactive_title", s[1], "setting_display_order", id,
                "setting_display_type", 6, "setting_data_type", 2, "setting_default_value", s[2],
                "user_setting_value", u.settings.containsKey(id) ? u.settings.get(id) : s[2],
                "created", date(new Date(0)), "modified", date(new Date()));
    }

    private JSONObject settings(User u) {
        JSONArray array = new JSONArray();
        for (int i = SETTINGS.length - 1; i >= 0; i--) {
            array.put(setting(u, SETTINGS[i]));
        }
        return obj("user_setting", array);
    }

    private JSONObject postSetting(User u, Map<String, String> p) {
        int id = Integer.parseInt(required(p, "setting_id", "Setting"));
        for (Object[] s : SETTINGS) {
            if ((Integer) s[0] == id) {
                String value = p.getOrDefault("user_setting_value", "");
                u.settings.put(id, value.equals("1") || value.equals("true"));
                return obj("user_setting", setting(u, s));
            }
        }
        throw new ApiError(404, "No such setting.");
    }

    /** GET activities: the user's unread drops at followed places, props and comments on their drops. */
    private JSONObject activities(User u, Map<String, String> p) {
        Date after = p.containsKey("after") ? parseDate(p.get("after")) : null;
        JSONArray jDrops = new JSONArray(), jComments = new JSONArray(), jProps = new JSONArray();
        for (Drop d : feedDrops(u)) {
            if (d.created.after(u.readDrops) && (after == null || d.created.after(after))) {
                String who = d.anonymous ? "Someone" : d.user.firstName + " " + d.user.lastName.charAt(0) + ".";
                jDrops.put(obj("created", date(d.created), "modified", date(d.created), "drop_id", d.id, "location_id", d.place.id,
                        "drop_text", d.description, "is_business", 0, "anonymous", d.anonymous ? 1 : 0, "thumb", d.anonymous ? "" : d.user.thumb,
                        "message", who + " dropped at " + d.place.name, "message_user", who, "message_verb", "dropped", "message_location", d.place.name));
            }
        }
        for (Comment c : comments) {
            if (c.drop.user == u && c.user != u && c.created.after(u.readComments) && (after == null || c.created.after(after))) {
                String who = c.anonymous ? "Someone" : c.user.firstName + " " + c.user.lastName.charAt(0) + ".";
                jComments.put(obj("created", date(c.created), "modified", date(c.created), "drop_id", c.drop.id, "drop_comment_id", c.id,
                        "comment_text", c.description, "is_business", 0, "anonymous", c.anonymous ? 1 : 0, "thumb", c.anonymous ? "" : c.user.thumb,
                        "message", who + " commented on your drop at " + c.drop.place.name, "message_user", who, "message_verb", "commented",
                        "message_drop_user", "your", "message_location", c.drop.place.name));
            }
        }
        for (Prop pr : props) {
            if (pr.drop.user == u && pr.user != u && pr.created.after(u.readProps) && (after == null || pr.created.after(after))) {
                String who = pr.user.firstName + " " + pr.user.lastName.charAt(0) + ".";
                jProps.put(obj("created", date(pr.created), "modified", date(pr.created), "drop_id", pr.drop.id, "prop_id", pr.id,
                        "is_business", 0, "thumb", pr.user.thumb, "message", who + " gave props to your drop at " + pr.drop.place.name,
                        "message_user", who, "message_verb", "gave props", "message_location", pr.drop.place.name));
            }
        }
        return obj("unread_activities", obj("unread_feed_drop", jDrops, "unread_feed_drop_count", jDrops.length(),
                "unread_drop_comment", jComments, "unread_drop_comment_count", jComments.length(),
                "unread_prop", jProps, "unread_prop_count", jProps.length()));
    }

    /** DELETE activities: marks them read up to the dates given. */
    private JSONObject markRead(User u, Map<String, String> p) {
        Date d = parseDate(p.getOrDefault("last_viewed_unread_feed_drop_date", ""));
        if (d != null && d.after(u.readDrops)) {
            u.readDrops = d;
        }
        d = parseDate(p.getOrDefault("last_viewed_unread_drop_comment_date", ""));
        if (d != null && d.after(u.readComments)) {
            u.readComments = d;
        }
        d = parseDate(p.getOrDefault("last_viewed_unread_prop_date", ""));
        if (d != null && d.after(u.readProps)) {
            u.readProps = d;
        }
        return obj("unread_activities", obj());
    }
}
