/*
 * Event server stand-in (stubs/server): the REST protocol under /secure/rest/ as the app uses it.
 * Checks Basic credentials against the anonymous, visitor and CMS-user accounts, reads the
 * EGNamespace header ("<appId>" or "<appId>#<data version>"), answers lists with filters
 * (field=value, field=>value, <, >=, <=), sort(field) / sort(+field) / sort(-field) and
 * _offset/_limit paging with x-jrs-range, and scopes each visitor's own lists by the credentials.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubserver.Http.ApiException;
import stubserver.Http.Param;
import stubserver.LiveStore.Principal;
import stubserver.LiveStore.Visitor;

final class RestApi implements HttpHandler {

    static final String PREFIX = "/secure/rest/";

    /** The app and data version a request names in its EGNamespace header. */
    static final class Namespace {
        final JSONObject app;
        final EventData.Version version;

        Namespace(JSONObject app, EventData.Version version) {
            this.app = app;
            this.version = version;
        }
    }

    /** A reply: JSON text, plus x-jrs-range for a page of a list. */
    private static final class Reply {
        final String json;
        final String range;

        Reply(String json, String range) {
            this.json = json;
            this.range = range;
        }
    }

    private final EventServer server;

    RestApi(EventServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply = route(ex);
            Http.sendJson(ex, 200, reply.json, reply.range);
        } catch (ApiException e) {
            Http.sendError(ex, e.status, e.getMessage());
        } catch (JSONException e) {
            Http.sendError(ex, 400, "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.sendError(ex, 500, String.valueOf(e));
        }
    }

    /** Checks the credentials (any request here needs a known account). */
    static Principal principal(EventServer server, HttpExchange ex) {
        String[] credentials = Http.basicCredentials(ex);
        Principal p = credentials == null ? null : server.store().authenticate(credentials[0], credentials[1]);
        if (p == null) {
            throw new ApiException(401, "unknown user name or password");
        }
        return p;
    }

    /** The EGNamespace header; null when absent. Unknown apps and versions are refused. */
    static Namespace namespace(EventServer server, HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("EGNamespace");
        if (header == null) {
            return null;
        }
        String[] parts = header.trim().split("#", 2);
        JSONObject app;
        try {
            app = server.data().app(Long.parseLong(parts[0].trim()));
        } catch (NumberFormatException e) {
            throw new ApiException(400, "bad EGNamespace " + header);
        }
        if (app == null) {
            throw new ApiException(404, "unknown namespace " + parts[0]);
        }
        EventData.Version version = null;
        if (parts.length > 1 && !parts[1].isEmpty()) {
            version = server.data().version(parts[1]);
            if (version == null) {
                throw new ApiException(404, "unknown data version " + parts[1]);
            }
        }
        return new Namespace(app, version);
    }

    static Namespace requireNamespace(EventServer server, HttpExchange ex) {
        Namespace ns = namespace(server, ex);
        if (ns == null) {
            throw new ApiException(400, "EGNamespace header missing");
        }
        return ns;
    }

    private static Visitor requireVisitor(Principal p) {
        if (p.visitor == null) {
            throw new ApiException(401, "a visitor must sign in");
        }
        return p.visitor;
    }

    private static void method(HttpExchange ex, String... allowed) {
        if (!Arrays.asList(allowed).contains(ex.getRequestMethod())) {
            throw new ApiException(405, ex.getRequestMethod() + " not allowed here");
        }
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiException(404, "no such id " + s);
        }
    }

    private Reply route(HttpExchange ex) throws IOException, JSONException {
        String rawPath = ex.getRequestURI().getRawPath();
        List<String> seg = new ArrayList<String>();
        for (String s : rawPath.substring(PREFIX.length()).split("/")) {
            if (!s.isEmpty()) {
                seg.add(Http.decode(s));
            }
        }
        List<Param> query = Http.parseQuery(ex.getRequestURI().getRawQuery());
        Principal p = principal(server, ex);
        EventData data = server.data();
        LiveStore store = server.store();
        if (seg.isEmpty()) {
            throw new ApiException(404, "no collection named");
        }
        String entity = seg.get(0);
        int n = seg.size();

        // CMS-user login
        if (entity.equals("users") && n == 3 && seg.get(1).equals("rpc") && seg.get(2).equals("whoami")) {
            method(ex, "GET", "POST");
            if (p.user == null) {
                throw new ApiException(401, "not a CMS user");
            }
            JSONObject user = new JSONObject().put("username", p.user.username).put("name", p.user.name)
                    .put("apps", new JSONArray(p.user.apps));
            return object(new JSONObject().put("data", user));
        }
        // The CMS user's apps
        if (entity.equals("apps") && n == 1) {
            method(ex, "GET");
            if (p.user == null) {
                throw new ApiException(401, "a CMS user must sign in");
            }
            namespace(server, ex);
            List<JSONObject> apps = new ArrayList<JSONObject>();
            for (long id : p.user.apps) {
                apps.add(data.appRow(data.app(id)));
            }
            return list(apps, query);
        }

        Namespace ns = requireNamespace(server, ex);

        // Visitor login and own profile
        if (entity.equals("visitors") && n == 3 && seg.get(1).equals("rpc") && seg.get(2).equals("whoami")) {
            method(ex, "GET", "POST");
            return object(new JSONObject().put("data", store.whoami(requireVisitor(p))));
        }
        // Data versions (also an entity of INIT)
        if (entity.equals("dataversions")) {
            method(ex, "GET");
            if (n == 1) {
                int minStatus = liveStatus(query, 0);
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (EventData.Version v : data.versions(minStatus, ns.version)) {
                    list.add(v.toJSON());
                }
                return list(list, query);
            }
            EventData.Version v = data.version(seg.get(1));
            if (v == null) {
                throw new ApiException(404, "no data version " + seg.get(1));
            }
            if (n == 2) {
                return object(v.toJSON());
            }
            // The delta of one version, in a one-element array
            if (n == 4 && seg.get(2).equals("rpc") && seg.get(3).equals("delta")) {
                return new Reply(new JSONArray().put(v.delta).toString(), null);
            }
            throw new ApiException(404, "no such resource");
        }
        // App configuration
        if (entity.equals("configs")) {
            method(ex, "GET");
            if (n != 2 || !seg.get(1).equals("1")) {
                throw new ApiException(404, "no such config");
            }
            return object(data.config(ns.app));
        }
        // One app row
        if (entity.equals("apps") && n == 2) {
            method(ex, "GET");
            JSONObject app = data.app(id(seg.get(1)));
            if (app == null) {
                throw new ApiException(404, "no app " + seg.get(1));
            }
            return object(data.appRow(app));
        }
        // Deleted keys
        if (entity.equals("logdelete") && n == 1) {
            method(ex, "GET");
            int minStatus = liveStatus(query, 4);
            return list(data.deleteLog(minStatus, snapshot(ns, query)), query);
        }
        // Visitors
        if (entity.equals("visitors")) {
            Visitor me = requireVisitor(p);
            if (n == 1) {
                method(ex, "GET");
                return list(searchVisitors(me, query), query);
            }
            long id = id(seg.get(1));
            if (n == 2 && ex.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(Http.bodyText(ex));
                return object(store.updateProfile(me, id, body, data.newest(4)));
            }
            if (n == 2) {
                method(ex, "GET");
                return object(store.visitorJSON(me, id));
            }
            if (n == 4 && seg.get(2).equals("rpc")) {
                method(ex, "POST");
                if (seg.get(3).equals("sendmessage")) {
                    return object(new JSONObject().put("data", store.sendMessage(me, id, Http.form(ex))));
                }
                if (seg.get(3).equals("sendmeetingrequest")) {
                    return object(new JSONObject().put("data", store.requestMeeting(me, id, Http.form(ex))));
                }
            }
            throw new ApiException(404, "no such resource");
        }
        if (entity.equals("recommendedvisitors") && n == 1) {
            method(ex, "GET");
            return list(store.recommended(requireVisitor(p)), query);
        }
        // Answers to a meeting request
        if (entity.equals("messages") && n == 4 && seg.get(2).equals("rpc")) {
            method(ex, "POST");
            Visitor me = requireVisitor(p);
            long id = id(seg.get(1));
            switch (seg.get(3)) {
            case "propose_new_time":
                return object(new JSONObject().put("data", store.proposeNewTime(me, id, Http.form(ex))));
            case "accept":
                return object(new JSONObject().put("data", store.answer(me, id, true, Http.form(ex))));
            case "decline":
                return object(new JSONObject().put("data", store.answer(me, id, false, Http.form(ex))));
            default:
                throw new ApiException(404, "no method " + seg.get(3));
            }
        }
        if (entity.equals("meetings") && n == 4 && seg.get(2).equals("rpc") && seg.get(3).equals("cancel")) {
            method(ex, "POST");
            return object(new JSONObject().put("data",
                    store.cancelMeeting(requireVisitor(p), id(seg.get(1)), Http.form(ex))));
        }
        // Favourites and agenda
        if (LiveStore.isFavouriteEntity(entity) && n == 4 && seg.get(2).equals("rpc")) {
            method(ex, "POST");
            Http.readBody(ex);
            return object(new JSONObject().put("data",
                    store.favourite(requireVisitor(p), entity, id(seg.get(1)), seg.get(3), data.newest(4))));
        }
        // The signed-in visitor's own lists (empty for the anonymous account)
        if (n == 1 && (LiveStore.isFavouriteList(entity) || entity.equals("meetings"))) {
            method(ex, "GET");
            List<JSONObject> list = new ArrayList<JSONObject>();
            if (p.visitor != null) {
                list = entity.equals("meetings") ? store.meetingsOf(p.visitor) : store.favouritesOf(p.visitor, entity);
            }
            return list(list, query);
        }
        // Event data of a version; messages add the visitor's own to the alerts
        if (EventData.isEntity(entity)) {
            method(ex, "GET");
            EventData.Version v = snapshot(ns, query);
            if (n == 1) {
                List<JSONObject> list = new ArrayList<JSONObject>(data.records(v, entity));
                if (entity.equals("messages") && p.visitor != null) {
                    list.addAll(store.messagesOf(p.visitor));
                }
                return list(list, query);
            }
            if (n == 2) {
                JSONObject record = data.record(v, entity, seg.get(1));
                if (record == null) {
                    throw new ApiException(404, "no " + entity + " " + seg.get(1));
                }
                if (entity.equals("categories") || entity.equals("productcategories")) {
                    return object(categoryConfig(record));
                }
                return object(record);
            }
        }
        throw new ApiException(404, "no such resource " + rawPath);
    }

    private static Reply object(JSONObject o) {
        return new Reply(o.toString(), null);
    }

    /** The liveStatus the query asks for (4 = live, 3 = staging and live), else the default. */
    private static int liveStatus(List<Param> query, int otherwise) {
        for (Param q : query) {
            if (q.name.equals("liveStatus") && q.value != null) {
                try {
                    return Integer.parseInt(q.value.trim());
                } catch (NumberFormatException e) {
                    throw new ApiException(400, "bad liveStatus " + q.value);
                }
            }
        }
        return otherwise;
    }

    /** The data version a request reads: the one it names, else the newest with its liveStatus. */
    private EventData.Version snapshot(Namespace ns, List<Param> query) {
        if (ns.version != null) {
            return ns.version;
        }
        EventData.Version v = server.data().newest(liveStatus(query, 4));
        if (v == null) {
            throw new ApiException(404, "no data version with that liveStatus");
        }
        return v;
    }

    /**
     * A category read as a section configuration (BaseConfig): title, isSecure, widgets and
     * the sponsor with infoPage / exhibitor as {id} objects.
     */
    private static JSONObject categoryConfig(JSONObject category) throws JSONException {
        JSONObject o = new JSONObject(category.toString());
        o.put("title", category.getString("name"));
        o.put("isSecure", false);
        o.put("widgets", new JSONArray());
        JSONObject sponsor = category.optJSONObject("sponsor");
        if (sponsor != null) {
            JSONObject s = new JSONObject(sponsor.toString());
            for (String ref : new String[] { "infoPage", "exhibitor" }) {
                if (sponsor.has(ref) && sponsor.optJSONObject(ref) == null) {
                    s.put(ref, new JSONObject().put("id", sponsor.getLong(ref)));
                }
            }
            o.put("sponsor", s);
        }
        return o;
    }

    /** Keywords (words, all must match) and interests ("A||B", any may match). */
    private List<JSONObject> searchVisitors(Visitor me, List<Param> query) throws JSONException {
        List<String> keywords = new ArrayList<String>();
        List<String> interests = new ArrayList<String>();
        for (Param q : query) {
            String text = null;
            if (q.name.equals("keywords")) {
                text = q.value;
            } else if (q.value == null && !isFlag(q.name)) {
                text = q.name;
            } else if (q.name.equals("interests") && q.value != null) {
                for (String i : q.value.split("\\|\\|")) {
                    if (!i.trim().isEmpty()) {
                        interests.add(i.trim());
                    }
                }
            }
            if (text != null) {
                for (String k : text.trim().split("\\s+")) {
                    if (!k.isEmpty()) {
                        keywords.add(k);
                    }
                }
            }
        }
        return server.store().search(me, keywords, interests);
    }

    private static boolean isFlag(String name) {
        return name.startsWith("_") || name.startsWith("sort(");
    }

    private static boolean reserved(String name) {
        return name.equals("liveStatus") || name.equals("keywords") || name.equals("interests");
    }

    /**
     * A page of a list: the query's filters, then its sort, then _offset/_limit. x-jrs-range is
     * sent only for a non-empty page of a request that pages.
     */
    private static Reply list(Collection<JSONObject> all, List<Param> query) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject o : all) {
            boolean keep = true;
            for (Param q : query) {
                if (q.value != null && !isFlag(q.name) && !reserved(q.name)) {
                    keep &= matches(o.opt(q.name), q.value);
                }
            }
            if (keep) {
                items.add(o);
            }
        }
        Comparator<JSONObject> order = null;
        for (Param q : query) {
            if (q.value == null && q.name.startsWith("sort(") && q.name.endsWith(")")) {
                for (String field : q.name.substring(5, q.name.length() - 1).split(",")) {
                    Comparator<JSONObject> c = byField(field);
                    order = order == null ? c : order.thenComparing(c);
                }
            }
        }
        if (order != null) {
            items.sort(order);
        }
        int offset = intParam(query, "_offset", 0);
        int limit = intParam(query, "_limit", Integer.MAX_VALUE);
        boolean paged = hasParam(query, "_offset") || hasParam(query, "_limit");
        int total = items.size();
        int from = Math.min(offset, total);
        int to = (int) Math.min((long) from + limit, total);
        JSONArray page = new JSONArray();
        for (JSONObject o : items.subList(from, to)) {
            page.put(o);
        }
        String range = paged && to > from ? from + "-" + (to - 1) + "/" + total : null;
        return new Reply(page.toString(), range);
    }

    private static boolean hasParam(List<Param> query, String name) {
        for (Param q : query) {
            if (q.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static int intParam(List<Param> query, String name, int otherwise) {
        for (Param q : query) {
            if (q.name.equals(name) && q.value != null) {
                try {
                    return Math.max(0, Integer.parseInt(q.value.trim()));
                } catch (NumberFormatException e) {
                    throw new ApiException(400, "bad " + name + " " + q.value);
                }
            }
        }
        return otherwise;
    }

    /** sort(field), sort(+field): ascending; sort(-field): descending; absent values last. */
    private static Comparator<JSONObject> byField(String spec) {
        String s = spec.trim();
        boolean descending = s.startsWith("-");
        String field = s.startsWith("-") || s.startsWith("+") || s.startsWith(" ") ? s.substring(1).trim() : s;
        return (a, b) -> {
            Object x = a.opt(field);
            Object y = b.opt(field);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : 1) : -1;
            }
            int r = compare(x, String.valueOf(y));
            return descending ? -r : r;
        };
    }

    /**
     * A filter value with an optional leading operator (>, >=, <, <=; "%3E" arrives decoded as
     * ">"); no operator means equal. References match on their name or id, arrays on any element.
     */
    private static boolean matches(Object field, String filter) {
        String op = "=";
        for (String o : new String[] { ">=", "<=", ">", "<" }) {
            if (filter.startsWith(o)) {
                op = o;
                filter = filter.substring(o.length());
                break;
            }
        }
        if (field instanceof JSONArray) {
            JSONArray a = (JSONArray) field;
            for (int i = 0; i < a.length(); i++) {
                if (matches(a.opt(i), op + filter)) {
                    return true;
                }
            }
            return false;
        }
        if (field instanceof JSONObject) {
            JSONObject ref = (JSONObject) field;
            field = ref.has("name") ? ref.opt("name") : ref.opt("id");
        }
        if (field == null || field == JSONObject.NULL) {
            return false;
        }
        int c = compare(field, filter);
        switch (op) {
        case ">":
            return c > 0;
        case ">=":
            return c >= 0;
        case "<":
            return c < 0;
        case "<=":
            return c <= 0;
        default:
            return c == 0;
        }
    }

    /** Compares as dates when both are dates, as numbers when both are numbers, else as text. */
    private static int compare(Object value, String other) {
        String text = String.valueOf(value);
        Instant a = Http.parseDate(text);
        Instant b = Http.parseDate(other);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        try {
            return Double.compare(Double.parseDouble(text), Double.parseDouble(other));
        } catch (NumberFormatException e) {
            return text.toLowerCase(Locale.ROOT).compareTo(other.toLowerCase(Locale.ROOT));
        }
    }
}
