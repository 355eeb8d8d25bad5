/*
 * Event server stand-in (stubs/server): the sample event's published data. Reads
 * data/versions.json, the first version's full data (data/event/*.json) and each later version's
 * delta (data/deltas/*.json), and builds from them every version's state, its delta as the app
 * reads it, the log of deleted keys, the app rows (data/apps.json) and the app configuration
 * (the app's own res/raw/config.json with the app's id, title and navigation file filled in).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class EventData {

    /** Every entity that data versions carry, with its key attribute. */
    static final Map<String, String> KEYS = new LinkedHashMap<String, String>();

    static {
        String[][] keys = {
            { "messages", "id" }, { "tracks", "name" }, { "sessions", "id" }, { "scheduleitems", "id" },
            { "exhibitors", "id" }, { "eventdays", "name" }, { "categories", "name" }, { "speakers", "id" },
            { "subsessions", "id" }, { "exhibitortypes", "name" }, { "countries", "name" }, { "tags", "name" },
            { "locations", "name" }, { "maps", "id" }, { "infopages", "id" }, { "articles", "id" },
            { "articlegroups", "name" }, { "products", "id" }, { "productcategories", "name" },
        };
        for (String[] k : keys) {
            KEYS.put(k[0], k[1]);
        }
    }

    /** One data version: its state after the version and what changed in it. */
    static final class Version {
        final String name;
        final Instant timestamp;
        final int liveStatus;
        final String description;
        Map<String, LinkedHashMap<String, JSONObject>> entities;
        JSONObject delta;
        final List<JSONObject> deleted = new ArrayList<JSONObject>();

        Version(JSONObject o) throws JSONException {
            name = o.getString("name");
            timestamp = Http.parseDate(o.getString("timestamp"));
            if (timestamp == null) {
                throw new IllegalStateException("version " + name + ": bad timestamp");
            }
            liveStatus = o.getInt("liveStatus");
            description = o.optString("description", null);
        }

        String time() {
            return Http.format(timestamp);
        }

        JSONObject toJSON() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("_id", "dataversions-" + name);
            o.put("name", name);
            o.put("timestamp", time());
            o.put("liveStatus", liveStatus);
            o.put("description", description);
            o.put("approximateJsonSize", Http.ascii(delta.toString()).length());
            o.put("createdDate", time());
            o.put("modifiedDate", time());
            return o;
        }
    }

    final Path dir;
    private final List<Version> versions = new ArrayList<Version>();
    private final Map<Long, JSONObject> apps = new LinkedHashMap<Long, JSONObject>();
    private final String configText;
    private final ZoneId zone;

    EventData(Path dir, Path configFile) throws IOException, JSONException {
        this.dir = dir;
        configText = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
        JSONObject setup = new JSONObject(configText).optJSONObject("setup");
        zone = ZoneId.of(setup != null ? setup.optString("timeZone", "UTC") : "UTC");

        JSONArray list = readArray(dir.resolve("versions.json"));
        for (int i = 0; i < list.length(); i++) {
            versions.add(new Version(list.getJSONObject(i)));
        }
        versions.sort(Comparator.comparing((Version v) -> v.timestamp));
        Map<String, LinkedHashMap<String, JSONObject>> state = new LinkedHashMap<String, LinkedHashMap<String, JSONObject>>();
        for (String entity : KEYS.keySet()) {
            state.put(entity, new LinkedHashMap<String, JSONObject>());
        }
        for (Version v : versions) {
            JSONObject source = find(list, v.name);
            JSONObject changes = source.has("data") ? readFull(dir.resolve(source.getString("data")))
                    : readObject(dir.resolve(source.getString("delta")));
            state = apply(v, state, changes);
        }

        JSONArray appList = readArray(dir.resolve("apps.json"));
        for (int i = 0; i < appList.length(); i++) {
            JSONObject app = appList.getJSONObject(i);
            apps.put(app.getLong("id"), app);
        }
    }

    private static JSONObject find(JSONArray list, String name) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i);
            }
        }
        throw new IllegalStateException("version " + name);
    }

    /** Every record in the files of a full-data folder, as the updates of one delta. */
    private static JSONObject readFull(Path folder) throws IOException, JSONException {
        JSONObject updates = new JSONObject();
        TreeSet<Path> files = new TreeSet<Path>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder, "*.json")) {
            for (Path p : ds) {
                files.add(p);
            }
        }
        for (Path p : files) {
            JSONObject file = readObject(p);
            for (String entity : file.keySet()) {
                JSONArray records = file.getJSONArray(entity);
                for (int i = 0; i < records.length(); i++) {
                    updates.append(entity, records.get(i));
                }
            }
        }
        JSONObject changes = new JSONObject();
        changes.put("updates", updates);
        return changes;
    }

    /**
     * Builds the state after a version from the one before: deletes first, then updates, as the
     * app applies a delta. Records get the common fields they lack: _id, createdDate (kept from
     * the record they replace) and modifiedDate (the version's time).
     */
    private static Map<String, LinkedHashMap<String, JSONObject>> apply(Version v,
            Map<String, LinkedHashMap<String, JSONObject>> before, JSONObject changes) throws JSONException {
        Map<String, LinkedHashMap<String, JSONObject>> state = new LinkedHashMap<String, LinkedHashMap<String, JSONObject>>();
        for (Map.Entry<String, LinkedHashMap<String, JSONObject>> e : before.entrySet()) {
            state.put(e.getKey(), new LinkedHashMap<String, JSONObject>(e.getValue()));
        }
        JSONObject updates = new JSONObject();
        JSONObject deletes = new JSONObject();
        JSONObject del = changes.optJSONObject("deletes");
        if (del != null) {
            for (String entity : del.keySet()) {
                LinkedHashMap<String, JSONObject> records = table(state, entity);
                JSONArray keys = del.getJSONArray(entity);
                for (int i = 0; i < keys.length(); i++) {
                    Object key = keys.getJSONObject(i).get("key");
                    if (records.remove(String.valueOf(key)) == null) {
                        throw new IllegalStateException(v.name + ": no " + entity + " " + key + " to delete");
                    }
                    deletes.append(entity, new JSONObject().put("key", key));
                    v.deleted.add(new JSONObject().put("key", key).put("entityName", entity).put("timestamp", v.time()));
                }
            }
        }
        JSONObject upd = changes.optJSONObject("updates");
        if (upd != null) {
            for (String entity : upd.keySet()) {
                LinkedHashMap<String, JSONObject> records = table(state, entity);
                JSONArray list = upd.getJSONArray(entity);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = new JSONObject(list.getJSONObject(i).toString());
                    String key = String.valueOf(r.get(KEYS.get(entity)));
                    JSONObject old = records.get(key);
                    if (!r.has("_id")) {
                        r.put("_id", entity + "-" + key);
                    }
                    if (!r.has("createdDate")) {
                        r.put("createdDate", old != null ? old.get("createdDate") : v.time());
                    }
                    if (!r.has("modifiedDate")) {
                        r.put("modifiedDate", v.time());
                    }
                    records.put(key, r);
                    updates.append(entity, r);
                }
            }
        }
        v.entities = state;
        v.delta = new JSONObject().put("updates", updates).put("deletes", deletes);
        return state;
    }

    private static LinkedHashMap<String, JSONObject> table(Map<String, LinkedHashMap<String, JSONObject>> state,
            String entity) {
        LinkedHashMap<String, JSONObject> records = state.get(entity);
        if (records == null) {
            throw new IllegalStateException("unknown entity " + entity);
        }
        return records;
    }

    static JSONObject readObject(Path p) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    static JSONArray readArray(Path p) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    /** The version of that name, or null. */
    Version version(String name) {
        for (Version v : versions) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** The newest version whose live status is at least minStatus (4 = live, 3 = staging). */
    Version newest(int minStatus) {
        Version found = null;
        for (Version v : versions) {
            if (v.liveStatus >= minStatus) {
                found = v;
            }
        }
        return found;
    }

    /** Versions with at least minStatus, up to and including upTo when it is not null. */
    List<Version> versions(int minStatus, Version upTo) {
        List<Version> list = new ArrayList<Version>();
        for (Version v : versions) {
            if (upTo != null && v.timestamp.isAfter(upTo.timestamp)) {
                break;
            }
            if (v.liveStatus >= minStatus) {
                list.add(v);
            }
        }
        return list;
    }

    /** The keys deleted by the versions up to upTo, as {key, entityName, timestamp}. */
    List<JSONObject> deleteLog(int minStatus, Version upTo) {
        List<JSONObject> log = new ArrayList<JSONObject>();
        for (Version v : versions(minStatus, upTo)) {
            log.addAll(v.deleted);
        }
        return log;
    }

    static boolean isEntity(String entity) {
        return KEYS.containsKey(entity);
    }

    Collection<JSONObject> records(Version v, String entity) {
        return v.entities.get(entity).values();
    }

    JSONObject record(Version v, String entity, String key) {
        return v.entities.get(entity).get(key);
    }

    ZoneId zone() {
        return zone;
    }

    /** The event's title in the app configuration. */
    String title() throws JSONException {
        return new JSONObject(configText).optString("title");
    }

    JSONObject app(long id) {
        return apps.get(id);
    }

    /** An app as the apps entity and the proofer read it. */
    JSONObject appRow(JSONObject app) throws JSONException {
        Version live = newest(4);
        Version staging = newest(0);
        JSONObject row = new JSONObject();
        row.put("_id", "apps-" + app.getLong("id"));
        row.put("id", app.getLong("id"));
        row.put("name", app.getString("name"));
        row.put("title", app.getString("title"));
        row.put("liveVersion", new JSONObject().put("name", live.name));
        row.put("stagingVersion", new JSONObject().put("name", staging.name));
        row.put("createdDate", versions.get(0).time());
        row.put("modifiedDate", staging.time());
        return row;
    }

    /** The app configuration as configs/1 serves it for that app. */
    JSONObject config(JSONObject app) throws JSONException, IOException {
        JSONObject config = new JSONObject(configText);
        config.put("appId", app.getLong("id"));
        config.put("name", app.getString("name"));
        config.put("title", app.getString("title"));
        JSONObject widgets = config.optJSONObject("widgets");
        JSONObject dashboard = widgets == null ? null : widgets.optJSONObject("dashboard");
        if (dashboard != null) {
            dashboard.put("title", app.getString("title"));
        }
        JSONObject mapping = widgets == null ? null : widgets.optJSONObject("mapping");
        JSONObject navi = app.optJSONObject("navFile");
        if (mapping != null && navi != null) {
            JSONObject navFile = new JSONObject();
            navFile.put("name", app.getLong("id") + ".navi");
            navFile.put("id", navi.getString("id"));
            navFile.put("md5Hash", md5(dir.resolve(navi.getString("file"))));
            mapping.put("navFile", navFile);
        }
        return config;
    }

    /** The data file of that id that an app names, or null. */
    Path file(JSONObject app, String fileId) throws JSONException {
        JSONObject navi = app.optJSONObject("navFile");
        if (navi != null && navi.getString("id").equals(fileId)) {
            return dir.resolve(navi.getString("file"));
        }
        return null;
    }

    /** MD5 in the app's form: lower-case hex without leading zeros. */
    static String md5(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
