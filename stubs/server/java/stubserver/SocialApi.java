/*
 * Event server stand-in (stubs/server): the outside services the app reaches by host names fixed
 * in its code or libraries, which stubs/hosts maps to 127.0.0.1 (the server answers them on port
 * 80). Twitter's REST API 1 (api.twitter.com, statuses/user_timeline.json) and search API
 * (search.twitter.com, search.json) in the JSON twitter4j 2.1.11 reads; the YouTube GData Atom
 * feed of a user's uploads (gdata.youtube.com, /feeds/api/users/<user>/uploads); Flickr's REST
 * API in JSON (api.flickr.com, /services/rest/: flickr.photosets.getList,
 * flickr.photosets.getPhotos, flickr.people.getPublicPhotos); and the images these answers name
 * (avatars on the host of each user's profile_image_url, video thumbnails on i.ytimg.com, photos
 * on farm<n>.staticflickr.com). Each answer is computed from the request and data/social:
 * tweets.json (a tweet's time is its minutesAgo before the request), videos.json, photos.json and
 * the placeholder PNGs in images/. Requests are anonymous: nothing is retweeted "by me".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import stubserver.Http.ApiException;

final class SocialApi {

    private static final DateTimeFormatter STATUS_DATE = DateTimeFormatter
            .ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SEARCH_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    /** Flickr sizes: extras key, URL suffix, width and height of a 4:3 photo. */
    private static final String[][] SIZES = {
        {"sq", "_s", "75", "75"}, {"s", "_m", "240", "180"}, {"m", "", "500", "375"}, {"l", "_b", "1024", "768"}};
    private static final Pattern PHOTO_FILE = Pattern.compile("/(\\w+)/(\\d+)_(\\w+?)(_[a-z])?\\.jpg");

    private final Path images;
    private final List<JSONObject> users = new ArrayList<JSONObject>();
    private final List<JSONObject> tweets = new ArrayList<JSONObject>();
    private final List<JSONObject> videos = new ArrayList<JSONObject>();
    private final List<JSONObject> photosets = new ArrayList<JSONObject>();
    private final List<JSONObject> photos = new ArrayList<JSONObject>();

    private SocialApi(Path dir) throws IOException, JSONException {
        images = dir.resolve("images");
        JSONObject t = read(dir.resolve("tweets.json"));
        addAll(users, t.getJSONArray("users"));
        addAll(tweets, t.getJSONArray("tweets"));
        addAll(videos, read(dir.resolve("videos.json")).getJSONArray("videos"));
        JSONObject p = read(dir.resolve("photos.json"));
        addAll(photosets, p.getJSONArray("photosets"));
        addAll(photos, p.getJSONArray("photos"));
    }

    /** Adds the routes of every outside host, the image hosts taken from the data. */
    static void register(EventServer server, Path dir) throws IOException, JSONException {
        SocialApi api = new SocialApi(dir);
        server.addHandler("api.twitter.com", "/1/statuses/user_timeline.json", handler(api::userTimeline));
        server.addHandler("search.twitter.com", "/search.json", handler(api::search));
        server.addHandler("gdata.youtube.com", "/feeds/api/users/", handler(api::uploads));
        server.addHandler("api.flickr.com", "/services/rest/", handler(api::flickr));
        server.addHandler("i.ytimg.com", "/vi/", handler(api::thumbnail));
        for (JSONObject u : api.users) {
            server.addHandler(URI.create(u.getString("profile_image_url")).getHost(), "/", handler(api::avatar));
        }
        for (JSONObject p : api.photos) {
            server.addHandler("farm" + p.getInt("farm") + ".staticflickr.com", "/", handler(api::photo));
        }
    }

    /** A handler whose JSON slips become a 500 answer. */
    private interface Answer {
        void answer(HttpExchange ex) throws IOException, JSONException;
    }

    private static HttpHandler handler(Answer answer) {
        return ex -> {
            try {
                answer.answer(ex);
            } catch (JSONException e) {
                throw new ApiException(500, e.getMessage());
            }
        };
    }

    // --- Twitter ---

    /** statuses/user_timeline.json?screen_name=|user_id=&page=&count=: newest first. */
    private void userTimeline(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query(ex);
        JSONObject user = null;
        for (JSONObject u : users) {
            if (u.optString("screen_name").equalsIgnoreCase(q.getOrDefault("screen_name", ""))
                    || u.optString("id").equals(q.get("user_id"))) {
                user = u;
            }
        }
        if (user == null) {
            Http.sendJson(ex, 404, "{\"error\":\"Not found\",\"request\":" + JSONObject.quote(ex.getRequestURI().getPath()) + "}", null);
            return;
        }
        List<JSONObject> own = new ArrayList<JSONObject>();
        for (JSONObject t : newestFirst()) {
            if (t.optString("user").equals(user.optString("screen_name"))) {
                own.add(t);
            }
        }
        int count = Math.min(200, number(q, "count", 20));
        JSONArray out = new JSONArray();
        Instant now = Instant.now();
        for (JSONObject t : page(own, number(q, "page", 1), count)) {
            // This stub reads no since_id or max_id, so every call pages over all of the user's
            // tweets. The fields favorited, retweeted and retweet_count are fixed values rather
            // than anything counted. Twitter's user_timeline used since_id and max_id to limit the
            // tweets it returned.
            out.put(new JSONObject().put("created_at", STATUS_DATE.format(time(t, now)))
                    .put("id", t.getLong("id")).put("text", t.getString("text")).put("source", "web")
                    .put("truncated", false).put("favorited", false).put("retweeted", false)
                    .put("retweet_count", 0).put("user", userJson(user, own.size())));
        }
        Http.sendJson(ex, 200, out.toString(), null);
    }

    /** search.json?q=&rpp=&page=: matching tweets, newest first. */
    private void search(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query(ex);
        String text = q.getOrDefault("q", "").trim();
        if (text.isEmpty()) {
            Http.sendJson(ex, 403, "{\"error\":\"You must enter a query.\"}", null);
            return;
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject t : newestFirst()) {
            if (matches(text, t.getString("text"), t.getString("user"))) {
                found.add(t);
            }
        }
        // The since_id and max_id in the request are ignored in this stub, so following
        // refresh_url or next_page just reruns the full match list and pages it again. Twitter
        // search used those values to keep only newer or older tweets.
        int rpp = Math.min(100, number(q, "rpp", 15));
        int page = number(q, "page", 1);
        JSONArray results = new JSONArray();
        Instant now = Instant.now();
        for (JSONObject t : page(found, page, rpp)) {
            JSONObject user = user(t.getString("user"));
            // Here iso_language_code is "en" for every tweet and source is always web. Twitter
            // search set the language code from each tweet's detected language.
            results.put(new JSONObject().put("created_at", SEARCH_DATE.format(time(t, now)))
                    .put("from_user", user.getString("screen_name")).put("from_user_id", user.getLong("id"))
                    .put("to_user_id", JSONObject.NULL).put("id", t.getLong("id")).put("text", t.getString("text"))
                    .put("iso_language_code", "en").put("source", "&lt;a href=&quot;http://twitter.com/&quot;&gt;web&lt;/a&gt;")
                    .put("profile_image_url", user.getString("profile_image_url")));
        }
        String encoded = URLEncoder.encode(text, StandardCharsets.UTF_8);
        long maxId = found.isEmpty() ? 0 : found.get(0).getLong("id");
        // The since_id in the reply is always 0 and completed_in is a fixed 0.01. Twitter search
        // reported the request's since_id and the time the query actually took.
        JSONObject out = new JSONObject().put("results", results).put("max_id", maxId).put("since_id", 0)
                .put("refresh_url", "?since_id=" + maxId + "&q=" + encoded).put("results_per_page", rpp)
                .put("page", page).put("completed_in", 0.01).put("query", encoded);
        if (page * rpp < found.size()) {
            out.put("next_page", "?page=" + (page + 1) + "&max_id=" + maxId + "&q=" + encoded);
        }
        Http.sendJson(ex, 200, out.toString(), null);
    }

    /**
     * Twitter search's rules for the terms used here: terms must all match, "OR" joins its
     * neighbours into alternatives, "-" negates, from:name names the author; other terms (words,
     * hashtags) match whole words of the text, any case.
     */
    static boolean matches(String query, String text, String author) {
        List<List<String>> all = new ArrayList<List<String>>();
        boolean or = false;
        for (String term : query.trim().split("\\s+")) {
            if (term.equals("OR")) {
                or = !all.isEmpty();
            } else if (or) {
                all.get(all.size() - 1).add(term);
                or = false;
            } else {
                all.add(new ArrayList<String>(Arrays.asList(term)));
            }
        }
        for (List<String> anyOf : all) {
            boolean found = false;
            for (String term : anyOf) {
                found |= termMatches(term, text, author);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean termMatches(String term, String text, String author) {
        if (term.length() > 1 && term.startsWith("-")) {
            return !termMatches(term.substring(1), text, author);
        }
        if (term.startsWith("from:")) {
            return term.substring(5).equalsIgnoreCase(author);
        }
        return Pattern.compile("(?<!\\w)" + Pattern.quote(term) + "(?!\\w)", Pattern.CASE_INSENSITIVE)
                .matcher(text).find();
    }

    private JSONObject userJson(JSONObject u, int statuses) throws JSONException {
        return new JSONObject().put("id", u.getLong("id")).put("name", u.getString("name"))
                .put("screen_name", u.getString("screen_name")).put("description", u.optString("description"))
                .put("profile_image_url", u.getString("profile_image_url")).put("protected", false)
                .put("statuses_count", statuses).put("lang", "en");
    }

    private JSONObject user(String screenName) {
        for (JSONObject u : users) {
            if (u.optString("screen_name").equals(screenName)) {
                return u;
            }
        }
        throw new ApiException(500, "no user " + screenName + " in tweets.json");
    }

    private List<JSONObject> newestFirst() {
        List<JSONObject> sorted = new ArrayList<JSONObject>(tweets);
        sorted.sort(Comparator.comparingInt(t -> t.optInt("minutesAgo")));
        return sorted;
    }

    private static Instant time(JSONObject tweet, Instant now) {
        return now.minusSeconds(60L * tweet.optInt("minutesAgo")).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
    }

    private void avatar(HttpExchange ex) throws IOException, JSONException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        for (JSONObject u : users) {
            URI url = URI.create(u.optString("profile_image_url"));
            if (url.getHost().equalsIgnoreCase(host) && url.getPath().equals(ex.getRequestURI().getPath())) {
                image(ex, u.optString("image"));
                return;
            }
        }
        throw new ApiException(404, "Not found");
    }

    // --- YouTube ---

    /**
     * /feeds/api/users/<user>/uploads?max-results=&start-index=&orderby=published&category=: the
     * user's videos as a GData Atom feed. A category of "a|b" asks for either, "a,b" for both; a
     * term matches a video's category or keyword.
     */
    private void uploads(HttpExchange ex) throws IOException, JSONException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length != 6 || !path[5].equals("uploads")) {
            throw new ApiException(404, "Not found");
        }
        String user = path[4];
        Map<String, String> q = query(ex);
        List<JSONObject> own = new ArrayList<JSONObject>();
        boolean known = false;
        for (JSONObject v : videos) {
            if (v.optString("user").equalsIgnoreCase(user)) {
                known = true;
                if (inCategory(v, q.get("category"))) {
                    own.add(v);
                }
            }
        }
        if (!known) {
            Http.sendText(ex, 404, "text/plain", "User not found");
            return;
        }
        // Any orderby value other than published is ignored, so videos keep their order from
        // videos.json. YouTube's GData feed also sorted by other keys, such as viewCount and
        // rating.
        if ("published".equals(q.get("orderby"))) {
            own.sort((a, b) -> b.optString("published").compareTo(a.optString("published")));
        }
        int max = Math.min(50, number(q, "max-results", 25));
        int start = number(q, "start-index", 1);
        String feed = "http://gdata.youtube.com/feeds/api/users/" + user;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:openSearch=\"http://a9.com/-/spec/opensearchrss/1.0/\"")
            .append(" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:gd=\"http://schemas.google.com/g/2005\"")
            .append(" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">\n")
            .append("<id>").append(feed).append("/uploads</id>\n")
            .append("<title type=\"text\">Uploads by ").append(Http.html(user)).append("</title>\n")
            .append("<author><name>").append(Http.html(user)).append("</name><uri>").append(feed).append("</uri></author>\n")
            .append("<openSearch:totalResults>").append(own.size()).append("</openSearch:totalResults>\n")
            .append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>\n")
            .append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>\n");
        for (JSONObject v : own.subList(Math.min(own.size(), start - 1), Math.min(own.size(), start - 1 + max))) {
            String id = v.optString("id");
            String thumbs = "http://i.ytimg.com/vi/" + id + "/";
            sb.append("<entry>\n<id>http://gdata.youtube.com/feeds/api/videos/").append(id).append("</id>\n")
                .append("<published>").append(v.optString("published")).append("</published>\n")
                .append("<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://gdata.youtube.com/schemas/2007#video\"/>\n");
            for (String c : strings(v.optJSONArray("categories"))) {
                sb.append("<category scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\" term=\"")
                    .append(Http.html(c)).append("\"/>\n");
            }
            for (String k : strings(v.optJSONArray("keywords"))) {
                sb.append("<category scheme=\"http://gdata.youtube.com/schemas/2007/keywords.cat\" term=\"")
                    .append(Http.html(k)).append("\"/>\n");
            }
            sb.append("<title type=\"text\">").append(Http.html(v.optString("title"))).append("</title>\n")
                .append("<content type=\"text\">").append(Http.html(v.optString("description"))).append("</content>\n")
                .append("<link rel=\"alternate\" type=\"text/html\" href=\"http://www.youtube.com/watch?v=").append(id)
                .append("&amp;feature=youtube_gdata\"/>\n")
                .append("<link rel=\"self\" type=\"application/atom+xml\" href=\"http://gdata.youtube.com/feeds/api/videos/")
                .append(id).append("\"/>\n")
                .append("<author><name>").append(Http.html(user)).append("</name></author>\n<media:group>\n")
                .append("<media:player url=\"http://www.youtube.com/watch?v=").append(id).append("&amp;feature=youtube_gdata_player\"/>\n")
                .append("<media:thumbnail url=\"").append(thumbs).append("0.jpg\" height=\"360\" width=\"480\"/>\n")
                .append("<media:thumbnail url=\"").append(thumbs).append("default.jpg\" height=\"90\" width=\"120\"/>\n");
            for (int i = 1; i <= 3; i++) {
                sb.append("<media:thumbnail url=\"").append(thumbs).append(i).append(".jpg\" height=\"90\" width=\"120\"/>\n");
            }
            sb.append("<yt:duration seconds=\"").append(v.optInt("seconds")).append("\"/>\n</media:group>\n")
                .append("<gd:rating average=\"").append(v.optDouble("rating")).append("\" max=\"5\" min=\"1\" numRaters=\"")
                .append(v.optInt("raters")).append("\" rel=\"http://schemas.google.com/g/2005#overall\"/>\n")
                .append("<yt:statistics favoriteCount=\"").append(v.optInt("favorites")).append("\" viewCount=\"")
                .append(v.optInt("views")).append("\"/>\n</entry>\n");
        }
        Http.sendText(ex, 200, "application/atom+xml", sb.append("</feed>\n").toString());
    }

    private static boolean inCategory(JSONObject video, String category) {
        if (category == null || category.isEmpty()) {
            return true;
        }
        List<String> terms = new ArrayList<String>();
        for (String s : strings(video.optJSONArray("categories"))) {
            terms.add(s.toLowerCase(Locale.ROOT));
        }
        for (String s : strings(video.optJSONArray("keywords"))) {
            terms.add(s.toLowerCase(Locale.ROOT));
        }
        for (String both : category.toLowerCase(Locale.ROOT).split(",")) {
            if (!Arrays.stream(both.split("\\|")).anyMatch(terms::contains)) {
                return false;
            }
        }
        return true;
    }

    /** /vi/<video id>/<name>.jpg: the video's picture, whatever size is asked for. */
    private void thumbnail(HttpExchange ex) throws IOException, JSONException {
        String[] path = ex.getRequestURI().getPath().split("/");
        for (JSONObject v : videos) {
            if (path.length == 4 && v.optString("id").equals(path[2]) && path[3].endsWith(".jpg")) {
                image(ex, v.optString("image"));
                return;
            }
        }
        throw new ApiException(404, "Not found");
    }

    // --- Flickr ---

    /** /services/rest/?method=...&format=json[&nojsoncallback=1]: Flickr's JSON replies. */
    private void flickr(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query(ex);
        // Flickr's REST endpoint answered in XML when no format was given. This stub refuses
        // everything except format=json with an HTTP 400 rather than a Flickr error reply.
        if (!"json".equals(q.get("format"))) {
            throw new ApiException(400, "only format=json is answered here");
        }
        JSONObject reply;
        String method = q.getOrDefault("method", "");
        if (method.equals("flickr.photosets.getList")) {
            reply = photosetList(q.getOrDefault("user_id", ""), extras(q.get("primary_photo_extras")));
        } else if (method.equals("flickr.photosets.getPhotos")) {
            reply = photosetPhotos(q.getOrDefault("photoset_id", ""), extras(q.get("extras")),
                    number(q, "per_page", 500), number(q, "page", 1));
        } else if (method.equals("flickr.people.getPublicPhotos")) {
            reply = publicPhotos(q.getOrDefault("user_id", ""), extras(q.get("extras")),
                    number(q, "per_page", 100), number(q, "page", 1));
        } else {
            reply = fail(112, "Method \"" + method + "\" not found");
        }
        String json = reply.toString();
        Http.sendText(ex, 200, "application/json", "1".equals(q.get("nojsoncallback")) ? json : "jsonFlickrApi(" + json + ")");
    }

    private JSONObject photosetList(String userId, List<String> extras) throws JSONException {
        if (!knowsOwner(userId)) {
            return fail(1, "User not found");
        }
        JSONArray sets = new JSONArray();
        for (JSONObject s : photosets) {
            if (s.optString("owner").equals(userId)) {
                JSONObject primary = photo(s.optString("primary"));
                JSONObject set = photoFields(new JSONObject().put("id", s.optString("id")), primary, List.of())
                        .put("primary", primary.optString("id")).put("photos", inSet(s.optString("id")).size())
                        .put("videos", 0).put("title", new JSONObject().put("_content", s.optString("title")))
                        .put("description", new JSONObject().put("_content", s.optString("description")));
                sets.put(set.put("primary_photo_extras", photoFields(new JSONObject(), primary, extras)));
            }
        }
        return new JSONObject().put("photosets", new JSONObject().put("page", 1).put("pages", 1)
                .put("perpage", sets.length()).put("total", sets.length()).put("photoset", sets)).put("stat", "ok");
    }

    private JSONObject photosetPhotos(String setId, List<String> extras, int perPage, int page) throws JSONException {
        JSONObject set = null;
        for (JSONObject s : photosets) {
            if (s.optString("id").equals(setId)) {
                set = s;
            }
        }
        if (set == null) {
            return fail(1, "Photoset not found");
        }
        List<JSONObject> all = inSet(setId);
        JSONArray list = new JSONArray();
        for (JSONObject p : page(all, page, perPage)) {
            list.put(photoFields(new JSONObject().put("id", p.optString("id")), p, extras)
                    .put("isprimary", p.optString("id").equals(set.optString("primary")) ? "1" : "0"));
        }
        return new JSONObject().put("photoset", pageFields(new JSONObject().put("id", setId)
                .put("primary", set.optString("primary")).put("owner", set.optString("owner"))
                .put("photo", list), page, perPage, all.size()).put("per_page", perPage)).put("stat", "ok");
    }

    private JSONObject publicPhotos(String userId, List<String> extras, int perPage, int page) throws JSONException {
        if (!knowsOwner(userId)) {
            return fail(1, "User not found");
        }
        List<JSONObject> own = new ArrayList<JSONObject>();
        for (JSONObject p : photos) {
            if (p.optString("owner").equals(userId)) {
                own.add(p);
            }
        }
        own.sort((a, b) -> b.optString("taken").compareTo(a.optString("taken")));
        JSONArray list = new JSONArray();
        for (JSONObject p : page(own, page, perPage)) {
            list.put(photoFields(new JSONObject().put("id", p.optString("id")).put("owner", userId), p, extras)
                    .put("ispublic", 1).put("isfriend", 0).put("isfamily", 0));
        }
        return new JSONObject().put("photos", pageFields(new JSONObject().put("photo", list), page, perPage, own.size()))
                .put("stat", "ok");
    }

    /** A photo's secret, server, farm and title, then the extras asked for (dates and URLs). */
    private static JSONObject photoFields(JSONObject o, JSONObject p, List<String> extras) throws JSONException {
        o.put("secret", p.optString("secret")).put("server", p.optString("server")).put("farm", p.optInt("farm"))
            .put("title", p.optString("title"));
        if (extras.contains("date_taken")) {
            o.put("datetaken", p.optString("taken")).put("datetakengranularity", "0");
        }
        for (String[] size : SIZES) {
            if (extras.contains("url_" + size[0])) {
                o.put("url_" + size[0], "http://farm" + p.optInt("farm") + ".staticflickr.com/" + p.optString("server")
                        + "/" + p.optString("id") + "_" + p.optString("secret") + size[1] + ".jpg")
                    .put("width_" + size[0], size[2]).put("height_" + size[0], size[3]);
            }
        }
        return o;
    }

    private static JSONObject pageFields(JSONObject o, int page, int perPage, int total) throws JSONException {
        return o.put("page", page).put("pages", Math.max(1, (total + perPage - 1) / perPage))
                .put("perpage", perPage).put("total", total);
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }

    private boolean knowsOwner(String userId) {
        for (JSONObject p : photos) {
            if (p.optString("owner").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject photo(String id) {
        for (JSONObject p : photos) {
            if (p.optString("id").equals(id)) {
                return p;
            }
        }
        throw new ApiException(500, "no photo " + id + " in photos.json");
    }

    private List<JSONObject> inSet(String setId) {
        List<JSONObject> in = new ArrayList<JSONObject>();
        for (JSONObject p : photos) {
            if (strings(p.optJSONArray("sets")).contains(setId)) {
                in.add(p);
            }
        }
        return in;
    }

    private static List<String> extras(String list) {
        return list == null ? List.of() : Arrays.asList(list.split(","));
    }

    /** /<server>/<id>_<secret>[_<size>].jpg: the photo's picture, whatever size is asked for. */
    private void photo(HttpExchange ex) throws IOException, JSONException {
        java.util.regex.Matcher m = PHOTO_FILE.matcher(ex.getRequestURI().getPath());
        for (JSONObject p : photos) {
            if (m.matches() && p.optString("server").equals(m.group(1)) && p.optString("id").equals(m.group(2))
                    && p.optString("secret").equals(m.group(3))) {
                image(ex, p.optString("image"));
                return;
            }
        }
        throw new ApiException(404, "Not found");
    }

    // --- shared ---

    private void image(HttpExchange ex, String name) throws IOException {
        Path f = images.resolve(name);
        if (name.isEmpty() || name.contains("/") || !Files.isRegularFile(f)) {
            throw new ApiException(404, "Not found");
        }
        // Every picture is sent as image/png, even when a video thumbnail or Flickr photo URL ends
        // in .jpg. YouTube's and Flickr's image hosts serve JPEG files at those names.
        Http.send(ex, 200, "image/png", Files.readAllBytes(f));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        for (Http.Param p : Http.parseQuery(ex.getRequestURI().getRawQuery())) {
            if (p.value != null) {
                q.put(p.name, p.value);
            }
        }
        return q;
    }

    private static int number(Map<String, String> q, String name, int otherwise) {
        try {
            return Math.max(1, Integer.parseInt(q.getOrDefault(name, "" + otherwise)));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (int) Math.min(all.size(), (long) (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    private static JSONObject read(Path f) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }
}
