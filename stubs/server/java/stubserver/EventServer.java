/*
 * Event server stand-in (stubs/server): the program that replaces the event server the app
 * syncs with. Listens on 127.0.0.1:8080 (the app's rest_server) and, when it can, on
 * 127.0.0.1:80 for the outside hosts stubs/hosts maps to this machine. Serves the REST protocol
 * (RestApi), the navigation file download, the images its data names, the info page, the RSS
 * feed, share pages, the forgotten-password page and the outside services of stubs/hosts
 * (SocialApi). Started by the README command
 * (main) or in-process by tests (start(), once per JVM). Other stand-ins add their own routes
 * with addHandler(host, path, handler).
 *
 * System properties: stubserver.data (default stubs/server/data), stubserver.config (default
 * src/main/res/raw/config.json), stubserver.ports (default "8080,80"; the first must bind).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import stubserver.Http.ApiException;

public final class EventServer {

    /** Where the app finds this server. */
    public static final String BASE_URL = "http://127.0.0.1:8080";

    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    private static final DateTimeFormatter RFC_822 = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private static EventServer instance;

    /** A handler for a host (null: any host) and a path prefix. */
    private static final class Route {
        final String host;
        final String path;
        final HttpHandler handler;

        Route(String host, String path, HttpHandler handler) {
            this.host = host;
            this.path = path;
            this.handler = handler;
        }
    }

    private final EventData data;
    private final LiveStore store;
    private final List<Route> routes = new CopyOnWriteArrayList<Route>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "event-server");
        t.setDaemon(true);
        return t;
    });

    private EventServer(Path dataDir, Path configFile) throws IOException, JSONException {
        data = new EventData(dataDir, configFile);
        store = new LiveStore(dataDir.resolve("people.json"), data);
        addHandler(RestApi.PREFIX, new RestApi(this));
        addHandler("/secure/download/", this::download);
        addHandler("/images/", ex -> file(ex, "images", "/images/", "image/png"));
        addHandler("/info/", ex -> file(ex, "www", "/info/", "text/html; charset=UTF-8"));
        addHandler("/rss.xml", this::rss);
        addHandler("/share/", this::share);
        addHandler("/login/forgottenpassword.jsp", this::forgottenPassword);
        SocialApi.register(this, dataDir.resolve("social"));
    }

    /**
     * Starts the server once per JVM (later calls return the running one) on the ports of
     * stubserver.ports; the first port must bind, the others are skipped when they can't.
     */
    public static synchronized EventServer start() throws IOException {
        if (instance == null) {
            Path dataDir = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
            Path config = Paths.get(System.getProperty("stubserver.config", "src/main/res/raw/config.json"));
            EventServer s;
            try {
                s = new EventServer(dataDir, config);
            } catch (JSONException e) {
                throw new IOException("bad data file: " + e.getMessage(), e);
            }
            String[] ports = System.getProperty("stubserver.ports", "8080,80").split(",");
            for (int i = 0; i < ports.length; i++) {
                if (!s.listen(Integer.parseInt(ports[i].trim())) && i == 0) {
                    throw new IOException("cannot listen on 127.0.0.1:" + ports[i].trim());
                }
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        EventServer s = start();
        for (HttpServer h : s.servers) {
            System.out.println("Event server stand-in listening on http://127.0.0.1:" + h.getAddress().getPort());
        }
        System.out.println("Live data version " + s.data.newest(4).name + "; stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1:port too; false (and a note on stderr) when the port can't be had. */
    public synchronized boolean listen(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            h.createContext("/", this::dispatch);
            h.setExecutor(executor);
            // The dispatcher thread takes the daemon state of the thread that starts it, so a
            // daemon starter keeps an in-process server from holding the JVM open.
            Thread starter = new Thread(h::start, "event-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            servers.add(h);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | SecurityException e) {
            System.err.println("event server: not listening on 127.0.0.1:" + port + " (" + e + ")");
            return false;
        }
    }

    /** Adds a route for any host. */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        addHandler(null, pathPrefix, handler);
    }

    /**
     * Adds a route for requests whose Host header names host (null: any) and whose path starts
     * with pathPrefix. The longest matching prefix wins; on a tie a host route beats an any-host
     * route.
     */
    public void addHandler(String host, String pathPrefix, HttpHandler handler) {
        routes.add(new Route(host == null ? null : host.toLowerCase(Locale.ROOT), pathPrefix, handler));
    }

    /** Forgets what clients posted (messages, meetings, favourites, profiles). */
    public void reset() throws IOException {
        try {
            store.reset();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    EventData data() {
        return data;
    }

    LiveStore store() {
        return store;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null) {
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        }
        String path = ex.getRequestURI().getPath();
        Route best = null;
        for (Route r : routes) {
            if ((r.host == null || r.host.equals(host)) && path.startsWith(r.path)
                    && (best == null || r.path.length() > best.path.length()
                        || (r.path.length() == best.path.length() && best.host == null && r.host != null))) {
                best = r;
            }
        }
        try {
            if (best == null) {
                Http.sendText(ex, 404, "text/plain", "Not found: " + path + "\n");
            } else {
                best.handler.handle(ex);
            }
        } catch (ApiException e) {
            Http.sendText(ex, e.status, "text/plain", e.getMessage() + "\n");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            ex.close();
        }
    }

    /** A data file by id, for the app of the namespace; needs known credentials. */
    private void download(HttpExchange ex) throws IOException {
        RestApi.principal(this, ex);
        RestApi.Namespace ns = RestApi.requireNamespace(this, ex);
        String id = null;
        for (Http.Param p : Http.parseQuery(ex.getRequestURI().getRawQuery())) {
            if (p.name.equals("dataFileId")) {
                id = p.value;
            }
        }
        Path f;
        try {
            f = id == null ? null : data.file(ns.app, id);
        } catch (JSONException e) {
            throw new ApiException(500, e.getMessage());
        }
        if (f == null || !Files.isRegularFile(f)) {
            throw new ApiException(404, "no data file " + id);
        }
        Http.send(ex, 200, "application/octet-stream", Files.readAllBytes(f));
    }

    /** A file of one data folder by its plain name (no paths). */
    private void file(HttpExchange ex, String folder, String prefix, String contentType) throws IOException {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        Path f = data.dir.resolve(folder).resolve(FILE_NAME.matcher(name).matches() ? name : "-");
        if (!Files.isRegularFile(f)) {
            throw new ApiException(404, "Not found: " + ex.getRequestURI().getPath());
        }
        Http.send(ex, 200, contentType, Files.readAllBytes(f));
    }

    /** RSS 2.0 of the live version's articles in the group "press", newest first. */
    private void rss(HttpExchange ex) throws IOException {
        try {
            EventData.Version live = data.newest(4);
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject a : data.records(live, "articles")) {
                JSONArray groups = a.optJSONArray("articleGroups");
                if (groups != null && groups.toString().contains("\"press\"")) {
                    items.add(a);
                }
            }
            items.sort((a, b) -> b.optString("timestamp").compareTo(a.optString("timestamp")));
            String title = data.title();
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n")
                .append("<channel>\n<title>").append(Http.html(title)).append(" press</title>\n")
                .append("<link>").append(BASE_URL).append("/rss.xml</link>\n")
                .append("<description>Press releases of ").append(Http.html(title)).append("</description>\n")
                .append("<language>en-gb</language>\n")
                .append("<lastBuildDate>").append(RFC_822.format(live.timestamp)).append("</lastBuildDate>\n");
            for (JSONObject a : items) {
                Instant t = Http.parseDate(a.optString("timestamp"));
                sb.append("<item>\n<title>").append(Http.html(a.optString("name"))).append("</title>\n")
                    .append("<link>").append(Http.html(a.optString("shareUrl"))).append("</link>\n")
                    .append("<guid>").append(Http.html(a.optString("shareUrl"))).append("</guid>\n")
                    .append("<pubDate>").append(t == null ? "" : RFC_822.format(t)).append("</pubDate>\n")
                    .append("<description>").append(Http.html(a.optString("brief"))).append("</description>\n")
                    .append("<content:encoded><![CDATA[").append(a.optString("html").replace("]]>", "]]&gt;"))
                    .append("]]></content:encoded>\n</item>\n");
            }
            sb.append("</channel>\n</rss>\n");
            Http.sendText(ex, 200, "application/rss+xml", sb.toString());
        } catch (JSONException e) {
            throw new ApiException(500, e.getMessage());
        }
    }

    /** The page a shareUrl names: /share/<entity>/<key>.html from the live version. */
    private void share(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/share/".length()).split("/");
        JSONObject r = null;
        if (parts.length == 2 && parts[1].endsWith(".html") && EventData.isEntity(parts[0])) {
            r = data.record(data.newest(4), parts[0], parts[1].substring(0, parts[1].length() - 5));
        }
        if (r == null) {
            throw new ApiException(404, "Not found: " + ex.getRequestURI().getPath());
        }
        String name = r.has("name") ? r.optString("name")
                : (r.optString("firstNames") + " " + r.optString("lastNames")).trim();
        String text = r.optString("html", r.optString("fullDescription", r.optString("briefDescription", "")));
        Http.sendText(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>" + Http.html(name)
                + "</title></head>\n<body><h1>" + Http.html(name) + "</h1>\n"
                + (r.has("html") ? text : "<p>" + Http.html(text) + "</p>") + "\n</body></html>\n");
    }

    /**
     * The browser page the login screen links to (?appId=): a form asking for the user name;
     * posting it tells whether a reminder went to that account.
     */
    private void forgottenPassword(HttpExchange ex) throws IOException {
        String appId = "";
        for (Http.Param p : Http.parseQuery(ex.getRequestURI().getRawQuery())) {
            if (p.name.equals("appId") && p.value != null) {
                appId = p.value;
            }
        }
        String title;
        try {
            JSONObject app = appId.matches("\\d+") ? data.app(Long.parseLong(appId)) : null;
            if (app == null) {
                throw new ApiException(404, "unknown app " + appId);
            }
            title = app.getString("title");
        } catch (JSONException e) {
            throw new ApiException(500, e.getMessage());
        }
        String body;
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = Http.form(ex);
            String user = form.getOrDefault("username", "").trim();
            boolean known = store.knowsVisitor(user);
            body = known ? "<p>A password reminder has been sent to the e-mail address of " + Http.html(user) + ".</p>"
                    : "<p>There is no visitor account named " + Http.html(user) + ".</p>";
        } else {
            body = "<form method=\"post\" action=\"forgottenpassword.jsp?appId=" + Http.html(appId) + "\">\n"
                    + "<p>Enter your user name and we will send you a password reminder.</p>\n"
                    + "<input name=\"username\"> <button type=\"submit\">Send</button>\n</form>";
        }
        Http.sendText(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>" + Http.html(title)
                + ": forgotten password</title></head>\n<body><h1>" + Http.html(title)
                + "</h1>\n" + body + "\n</body></html>\n");
    }
}
