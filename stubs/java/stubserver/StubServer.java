// Stand-in for the app's outside servers (shop API, newsfeed config and feeds, images, Contentful delivery API):
// one small local HTTP server over the plain files in stubs/data. The app reaches it as an HTTP proxy for its
// plain-http *.example hosts, so it answers absolute-form request URIs and routes on the path.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Answers Contentful requests for any space id and never checks an access token, unlike
 * Contentful's delivery API, which answers 404 for an unknown space and 401 for a missing or wrong
 * token.
 */
public class StubServer {
    /** System property naming the data directory; default stubs/data under the working directory. */
    public static final String DATA_PROPERTY = "stubserver.data";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String LOCALE = "en-GB";
    private static final Pattern TODAY = Pattern.compile("\\{\\{today([+-]\\d+)?}}");
    private static StubServer forApp;

    private final HttpServer server;
    private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    // Contentful sync bookkeeping: id -> {content hash, stamp of last change, revision, 1 if asset}; deletions: id -> {stamp, 1 if asset}
    private final Map<String, long[]> seen = new HashMap<>();
    private final Map<String, long[]> deleted = new HashMap<>();
    private long lastStamp;

    private StubServer(int port, boolean daemon) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread takes the daemon flag of the thread that starts it
        Thread starter = new Thread(server::start);
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once per JVM on a free loopback port and makes it the JVM's HTTP proxy. */
    public static synchronized StubServer startForApp() {
        if (forApp == null) {
            try {
                forApp = new StubServer(0, true);
            } catch (IOException e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
        // Set on every call: each Robolectric sandbox has its own server, and the proxy is JVM-wide.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(forApp.port()));
        String noProxy = System.getProperty("http.nonProxyHosts");
        if (noProxy != null && noProxy.contains("example")) {
            System.setProperty("http.nonProxyHosts", Arrays.stream(noProxy.split("\\|"))
                    .filter(h -> !h.contains("example")).collect(Collectors.joining("|")));
        }
        return forApp;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        synchronized (StubServer.class) {
            if (forApp == this) forApp = null;
        }
    }

    /** The fields of every feedback form posted so far, oldest first. */
    public List<Map<String, String>> feedbackPosts() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, false);
        System.out.println("Stub server on port " + s.port() + " (data " + dataDir().toAbsolutePath()
                + "); use it as HTTP proxy, e.g. curl -x http://localhost:" + s.port() + " http://api.shop.example/...");
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        long lastModified;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String origin = uri.getHost() != null ? "http://" + uri.getRawAuthority()
                    : "http://" + ex.getRequestHeaders().getFirst("Host");
            String host = URI.create(origin).getHost();
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex.getRequestMethod(), origin, host == null ? "" : host, uri.getPath(),
                    query(uri.getRawQuery()), new String(body, StandardCharsets.UTF_8), ex.getRequestHeaders());
        } catch (Exception e) {
            System.err.println("stubserver: " + ex.getRequestURI() + ": " + e);
            reply = json(500, map("Success", false, "Reason", "ServerError", "Message", String.valueOf(e)));
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type);
        if (reply.status == 200) h.set("ETag", "\"" + sha(reply.body).substring(0, 16) + "\"");
        if (reply.lastModified > 0)
            h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(reply.lastModified).atOffset(ZoneOffset.UTC)));
        if ("HEAD".equals(ex.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String method, String origin, String host, String path, Map<String, String> q, String body,
                        Headers headers) throws IOException {
        boolean post = "POST".equals(method);
        if (!post && !"GET".equals(method) && !"HEAD".equals(method)) return json(405, map("Message", "method not allowed"));
        if (path.startsWith("/spaces/")) return contentful(origin, path, q);
        if (path.matches("/api/session/authenticate/?"))
            return post ? login(body) : json(405, map("Message", "POST only"));
        if (path.matches("/api/orders/recent/?")) return orders(headers.getFirst("Cookie"));
        if (path.matches("/api/list(/.*)?")) return category(origin, path.substring("/api/list".length()));
        if (path.matches(".*/typeahead/?")) return typeahead(q.get("s"));
        if (post && path.matches(".*/(feedback|messages)/?")) return feedback(body);
        if (post) return json(405, map("Message", "POST not accepted at " + path));
        Path file = staticFile(host, path);
        if (file != null) {
            Reply r = new Reply(200, typeOf(file.toString()), Files.readAllBytes(file));
            r.lastModified = Files.getLastModifiedTime(file).toMillis();
            return r;
        }
        if (host.startsWith("images.") || path.matches("(?i).*\\.(png|jpe?g|gif|webp)"))
            return new Reply(200, "image/png", Files.readAllBytes(dataDir().resolve("images/placeholder.png")));
        return json(404, map("Message", "nothing at " + origin + path));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "json": return JSON;
            case "xml": case "rss": return "application/rss+xml; charset=utf-8";
            case "atom": return "application/atom+xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "text/plain; charset=utf-8";
        }
    }

    // ------------------------------------------------------------------ data files

    static Path dataDir() {
        return Paths.get(System.getProperty(DATA_PROPERTY, "stubs/data"));
    }

    /** Reads a UTF-8 data file, with {{today}}, {{today+N}} and {{today-N}} replaced by that UTC date (yyyy-MM-dd). */
    private static String text(Path file) throws IOException {
        String s = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Matcher m = TODAY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
            m.appendReplacement(out, LocalDate.now(ZoneOffset.UTC).plusDays(days).toString());
        }
        return m.appendTail(out).toString();
    }

    private static Object load(String relative) throws IOException {
        return Json.parse(text(dataDir().resolve(relative)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    /** files/<host>/<path> first, then files/<path>. */
    private static Path staticFile(String host, String path) throws IOException {
        if (path.contains("..") || path.endsWith("/")) return null;
        for (Path p : new Path[]{dataDir().resolve("files").resolve(host + path), dataDir().resolve("files" + path)})
            if (Files.isRegularFile(p)) return p;
        return null;
    }

    // ------------------------------------------------------------------ shop API

    private static String token(Map<String, Object> user) {
        return sha(("stub-session:" + user.get("email").toString().toLowerCase(Locale.ROOT) + ":" + user.get("password"))
                .getBytes(StandardCharsets.UTF_8)).substring(0, 32);
    }

    private static String unquote(Object v) {
        String s = v == null ? "" : v.toString();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private Reply login(String body) throws IOException {
        Map<String, ?> sent = body.trim().startsWith("{") ? cast(Json.parse(body)) : query(body.trim());
        String name = unquote(sent.get("username")), password = unquote(sent.get("password"));
        if (name.isEmpty() || password.isEmpty()) return json(400, map("Success", false, "Reason", "MissingCredentials"));
        List<Map<String, Object>> users = cast(load("shop/users.json"));
        for (Map<String, Object> u : users) {
            if (!name.equalsIgnoreCase((String) u.get("email"))) continue;
            // an unknown user gets the same answer as a wrong password
            if (!password.equals(u.get("password"))) break;
            Map<String, Object> r = map("Success", true, "Token", token(u));
            for (Map.Entry<String, Object> e : u.entrySet())
                if (!Arrays.asList("email", "password", "Title", "FirstName", "Surname").contains(e.getKey()))
                    r.put(e.getKey(), e.getValue());
            r.put("CustomerName", Json.write(map("Title", u.get("Title"), "FirstName", u.get("FirstName"), "Surname", u.get("Surname"))));
            return json(200, r);
        }
        return json(200, map("Success", false, "Reason", "PasswordIncorrect"));
    }

    private Reply orders(String cookie) throws IOException {
        String sent = null;
        for (String c : cookie == null ? new String[0] : cookie.split(";"))
            if (c.trim().startsWith("SecureLogin=")) sent = c.trim().substring("SecureLogin=".length());
        String email = null;
        for (Map<String, Object> u : StubServer.<List<Map<String, Object>>>cast(load("shop/users.json")))
            if (token(u).equals(sent)) email = (String) u.get("email");
        if (email == null) return json(401, map("Success", false, "Reason", "NotLoggedIn"));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> o : StubServer.<List<Map<String, Object>>>cast(load("shop/orders.json"))) {
            if (!email.equalsIgnoreCase((String) o.remove("Customer"))) continue;
            for (String key : new ArrayList<>(o.keySet())) {
                Object v = o.get(key);
                if (key.endsWith("Date") && v instanceof String && !((String) v).isEmpty()) {
                    long ms = instant((String) v);
                    o.put(key, "/Date(" + ms + ")/");
                    o.putIfAbsent(key + "Formatted", DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK)
                            .format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC)));
                }
            }
            mine.add(o);
        }
        mine.sort(Comparator.comparing((Map<String, Object> o) -> Long.valueOf(o.get("OrderDate").toString().replaceAll("\\D", ""))).reversed());
        return json(200, map("Orders", mine));
    }

    private Reply category(String origin, String rest) throws IOException {
        String path = rest.replaceAll("^/+|/+$", "");
        Map<String, Object> data = cast(load("shop/categories.json"));
        Map<String, String> names = cast(data.get("categories"));
        if (!path.isEmpty() && !names.containsKey(path)) return json(404, map("Message", "no category " + path));
        List<Object> children = new ArrayList<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            String key = e.getKey();
            boolean child = path.isEmpty() ? !key.contains("/") : key.startsWith(path + "/") && !key.substring(path.length() + 1).contains("/");
            if (child) children.add(map("Name", e.getValue(), "ApiUrl", origin + "/api/list/" + key,
                    "Url", data.get("pageBase") + "/" + key + "/"));
        }
        return json(200, map("Results", map("Navigation", map("Category",
                map("Name", path.isEmpty() ? "" : names.get(path), "Refinements", children)))));
    }

    private Reply typeahead(String s) throws IOException {
        String wanted = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> data = cast(load("shop/typeahead.json"));
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : StubServer.<List<Map<String, Object>>>cast(data.get("groups"))) {
            List<Object> hits = new ArrayList<>();
            for (Map<String, Object> item : StubServer.<List<Map<String, Object>>>cast(data.get("items")))
                if (!wanted.isEmpty() && g.get("Type").equals(item.get("Type"))
                        && item.get("Name").toString().toLowerCase(Locale.ROOT).contains(wanted)) hits.add(item);
            if (!hits.isEmpty()) {
                Map<String, Object> group = new LinkedHashMap<>(g);
                group.put("results", hits);
                groups.add(group);
            }
        }
        return json(200, map("result", groups));
    }

    private Reply feedback(String body) throws IOException {
        Map<String, String> fields = query(body.trim());
        if (!fields.containsKey("text")) return json(400, map("message", "'text' parameter is missing"));
        feedback.add(Collections.unmodifiableMap(fields));
        Path log = Paths.get("target", "stubserver-feedback.log");
        Files.createDirectories(log.getParent());
        Files.write(log, (Json.write(fields) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return json(200, map("id", "<feedback-" + feedback.size() + "@mail.shop.example>", "message", "Queued. Thank you."));
    }

    // ------------------------------------------------------------------ Contentful delivery API

    private static Reply cfError(int status, String id, String message) {
        return json(status, map("sys", map("type", "Error", "id", id), "message", message));
    }

    private static Map<String, Object> array(List<?> items, int skip, int limit) {
        List<?> page = items.subList(Math.min(skip, items.size()), Math.min(skip + limit, items.size()));
        return map("sys", map("type", "Array"), "total", items.size(), "skip", skip, "limit", limit, "items", new ArrayList<>(page));
    }

    private static Map<String, Object> link(String linkType, String id) {
        return map("sys", map("type", "Link", "linkType", linkType, "id", id));
    }

    private Reply contentful(String origin, String path, Map<String, String> q) throws IOException {
        String[] p = path.split("/");   // "", spaces, {space}, environments, {env}, {type}
        String space = p[2];
        if (p.length == 3)
            return json(200, map("sys", map("type", "Space", "id", space), "name", "Shop content", "locales", locales()));
        int t = p.length > 4 && "environments".equals(p[3]) ? 5 : 3;
        // Only collection paths get past this check, so a single resource such as entries/{id} or
        // assets/{id} gets 404 here, while Contentful's delivery API returns that one entry or
        // asset.
        if (p.length != t + 1) return cfError(404, "NotFound", "The resource could not be found.");
        int skip = Integer.parseInt(q.getOrDefault("skip", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        if (limit > 1000) return cfError(400, "BadRequest", "limit must be at most 1000");
        switch (p[t]) {
            case "locales":
                return json(200, array(locales(), skip, limit));
            case "content_types":
                List<Map<String, Object>> types = cast(load("contentful/content_types.json"));
                for (Map<String, Object> ct : types) StubServer.<Map<String, Object>>cast(ct.get("sys")).put("type", "ContentType");
                types.removeIf(ct -> q.containsKey("sys.id") && !q.get("sys.id").equals(field(ct, "sys.id")));
                return json(200, array(types, skip, limit));
            case "entries":
            case "assets":
                return json(200, search(p[t], q, skip, limit));
            case "sync":
                return sync(origin + String.join("/", Arrays.copyOf(p, t + 1)), q);
            default:
                return cfError(404, "NotFound", "The resource could not be found.");
        }
    }

    private List<Map<String, Object>> locales() throws IOException {
        List<Map<String, Object>> l = cast(load("contentful/locales.json"));
        for (Map<String, Object> m : l) m.put("sys", map("id", m.get("code"), "type", "Locale", "version", 1));
        return l;
    }

    /** All entries (contentful/entries/*.json) and assets (contentful/assets.json), with sys filled in and stamps refreshed. */
    private synchronized Map<String, Map<String, Object>> resources() throws IOException {
        Map<String, Map<String, Object>> all = new LinkedHashMap<>();
        Map<String, Long> fileTimes = new HashMap<>();
        List<Path> files = new ArrayList<>();
        files.add(dataDir().resolve("contentful/assets.json"));
        try (Stream<Path> s = Files.list(dataDir().resolve("contentful/entries"))) {
            s.filter(f -> f.toString().endsWith(".json")).sorted().forEach(files::add);
        }
        for (Path f : files) {
            boolean assets = f.getFileName().toString().equals("assets.json");
            for (Map<String, Object> r : StubServer.<List<Map<String, Object>>>cast(Json.parse(text(f)))) {
                Map<String, Object> sys = cast(r.get("sys"));
                String id = (String) sys.get("id");
                sys.put("type", assets ? "Asset" : "Entry");
                if (!assets) sys.put("contentType", link("ContentType", (String) sys.get("contentType")));
                all.put(id, r);
                fileTimes.put(id, Files.getLastModifiedTime(f).toMillis());
            }
        }
        boolean first = seen.isEmpty();
        for (Map.Entry<String, Map<String, Object>> e : all.entrySet()) {
            long hash = Json.write(e.getValue()).hashCode();
            long[] s = seen.get(e.getKey());
            // known at start: changed when its file changed; new or edited while running: changed now
            long asset = "Asset".equals(field(e.getValue(), "sys.type")) ? 1 : 0;
            if (s == null) seen.put(e.getKey(), new long[]{hash, first ? fileTimes.get(e.getKey()) : stamp(), 1, asset});
            else if (s[0] != hash) seen.put(e.getKey(), new long[]{hash, stamp(), s[2] + 1, asset});
            deleted.remove(e.getKey());
        }
        for (String id : new ArrayList<>(seen.keySet()))
            if (!all.containsKey(id)) deleted.put(id, new long[]{stamp(), seen.remove(id)[3]});
        for (Map.Entry<String, Map<String, Object>> e : all.entrySet()) {
            Map<String, Object> sys = cast(e.getValue().get("sys"));
            long[] s = seen.get(e.getKey());
            sys.putIfAbsent("createdAt", Instant.ofEpochMilli(fileTimes.get(e.getKey())).toString());
            sys.put("updatedAt", Instant.ofEpochMilli(Math.max(s[1], instant((String) sys.get("createdAt")))).toString());
            sys.put("revision", s[2]);
        }
        return all;
    }

    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** Fields keyed by locale, as the sync API and locale=* give them; otherwise plain values and sys.locale. */
    private static Map<String, Object> localized(Map<String, Object> r, boolean byLocale) {
        Map<String, Object> out = new LinkedHashMap<>(r);
        Map<String, Object> sys = new LinkedHashMap<>(StubServer.<Map<String, Object>>cast(r.get("sys")));
        out.put("sys", sys);
        if (!byLocale) {
            sys.put("locale", LOCALE);
            return out;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> f : StubServer.<Map<String, Object>>cast(r.get("fields")).entrySet())
            fields.put(f.getKey(), map(LOCALE, f.getValue()));
        out.put("fields", fields);
        return out;
    }

    private Map<String, Object> search(String kind, Map<String, String> q, int skip, int limit) throws IOException {
        Map<String, Map<String, Object>> all = resources();
        String type = kind.equals("assets") ? "Asset" : "Entry";
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> r : all.values()) {
            boolean ok = type.equals(field(r, "sys.type"));
            // Only content_type, fields.* and sys.* narrow the hits; other search parameters such
            // as query (full-text search), select and links_to_entry are ignored here, whereas
            // Contentful applies them.
            for (Map.Entry<String, String> c : q.entrySet()) {
                String key = c.getKey();
                if (key.equals("content_type")) ok &= c.getValue().equals(field(r, "sys.contentType.sys.id"));
                else if (key.startsWith("fields.") || key.startsWith("sys.")) ok &= matches(r, key, c.getValue());
            }
            if (ok) hits.add(r);
        }
        if (q.containsKey("order")) {
            Comparator<Map<String, Object>> order = null;
            for (String o : q.get("order").split(",")) {
                String key = o.startsWith("-") ? o.substring(1) : o;
                Comparator<Map<String, Object>> c = (a, b) -> compare(field(a, key), field(b, key));
                c = o.startsWith("-") ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            hits.sort(order);
        }
        // Any locale other than * is ignored and each item is labelled en-GB, while Contentful
        // returns the fields in the locale that was asked for.
        boolean byLocale = "*".equals(q.get("locale"));
        Map<String, Object> result = array(hits, skip, limit);
        List<Map<String, Object>> page = cast(result.get("items"));
        Map<String, Map<String, Object>> linked = new LinkedHashMap<>();
        // Links are gathered only from the fields of the page's own items, one level deep, so
        // include=2 or more gives no more than include=1, unlike Contentful, which follows links
        // up to the requested depth (at most 10).
        for (Map<String, Object> r : page) collectLinks(r.get("fields"), all, linked);
        result.put("items", page.stream().map(r -> localized(r, byLocale)).collect(Collectors.toList()));
        Map<String, Object> includes = new LinkedHashMap<>();
        for (String t : new String[]{"Entry", "Asset"}) {
            List<Object> l = linked.values().stream().filter(r -> t.equals(field(r, "sys.type")))
                    .map(r -> localized(r, byLocale)).collect(Collectors.toList());
            if (!l.isEmpty()) includes.put(t, l);
        }
        if (!includes.isEmpty() && !"0".equals(q.get("include"))) result.put("includes", includes);
        return result;
    }

    private static void collectLinks(Object v, Map<String, Map<String, Object>> all, Map<String, Map<String, Object>> out) {
        if (v instanceof Map) {
            Map<String, Object> m = cast(v);
            if ("Link".equals(field(m, "sys.type")) && all.containsKey(field(m, "sys.id")))
                out.put((String) field(m, "sys.id"), all.get(field(m, "sys.id")));
            else m.values().forEach(x -> collectLinks(x, all, out));
        } else if (v instanceof List) {
            for (Object x : (List<?>) v) collectLinks(x, all, out);
        }
    }

    /** Contentful search parameters as the app and the SDK send them: key=value, key[in], key[lt|lte|gt|gte]. */
    private static boolean matches(Map<String, Object> r, String key, String value) {
        Matcher m = Pattern.compile("(.*)\\[(\\w+)]").matcher(key);
        String op = m.matches() ? m.group(2) : "eq";
        Object actual = field(r, m.matches() ? m.group(1) : key);
        List<Object> values = actual instanceof List ? cast(actual) : Collections.singletonList(actual);
        // Operators other than in, lt, lte, gt and gte fall through to plain equality, so [ne],
        // [nin], [exists], [all] and [match], which Contentful supports with their own meanings,
        // are compared here as if no operator were given.
        switch (op) {
            case "in": return values.stream().anyMatch(a -> Arrays.asList(value.split(",")).contains(String.valueOf(a)));
            case "lt": return actual != null && compare(actual, value) < 0;
            case "lte": return actual != null && compare(actual, value) <= 0;
            case "gt": return actual != null && compare(actual, value) > 0;
            case "gte": return actual != null && compare(actual, value) >= 0;
            default: return values.stream().anyMatch(a -> String.valueOf(a).equals(value));
        }
    }

    /** Numbers by value, dates by instant, anything else as text; missing values last. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        try {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException notNumbers) {
            try {
                return Long.compare(instant(a.toString()), instant(b.toString()));
            } catch (RuntimeException notDates) {
                return a.toString().compareTo(b.toString());
            }
        }
    }

    /** yyyy-MM-dd, or yyyy-MM-ddTHH:mm[:ss][.SSS] with Z or an offset (+01:00 or +0100). */
    static long instant(String s) {
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss][.SSS][XXX][XX]")).toInstant().toEpochMilli();
    }

    private static Object field(Map<String, Object> r, String dotted) {
        Object v = r;
        for (String part : dotted.split("\\."))
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        return v;
    }

    private Reply sync(String syncUrl, Map<String, String> q) throws IOException {
        boolean initial = "true".equals(q.get("initial"));
        long since;
        try {
            since = initial ? Long.MIN_VALUE : Long.parseLong(q.getOrDefault("sync_token", "").replaceFirst("^t", ""));
        } catch (NumberFormatException e) {
            return cfError(400, "BadRequest", "initial=true or a valid sync_token is required");
        }
        Map<String, Map<String, Object>> all = resources();
        String type = q.getOrDefault("type", "all");
        List<Object> items = new ArrayList<>();
        synchronized (this) {
            for (Map<String, Object> r : all.values()) {
                String t = (String) field(r, "sys.type");
                boolean wanted = type.equals("all") || type.equals(t)
                        && (!q.containsKey("content_type") || q.get("content_type").equals(field(r, "sys.contentType.sys.id")));
                if (wanted && seen.get((String) field(r, "sys.id"))[1] > since) items.add(localized(r, true));
            }
            // type=DeletedEntry or type=DeletedAsset matches nothing here, because resources only
            // carry Entry or Asset and deletions are listed only for all and Deletion, whereas
            // Contentful's sync API accepts both as filters.
            if (!initial && (type.equals("all") || type.equals("Deletion")))
                for (Map.Entry<String, long[]> d : deleted.entrySet())
                    if (d.getValue()[0] > since)
                        items.add(map("sys", map("type", d.getValue()[1] == 1 ? "DeletedAsset" : "DeletedEntry", "id", d.getKey(),
                                "deletedAt", Instant.ofEpochMilli(d.getValue()[0]).toString())));
        }
        // Every changed item comes back in this one response with only nextSyncUrl, while
        // Contentful's sync API splits large results over pages linked by nextPageUrl.
        Map<String, Object> r = map("sys", map("type", "Array"), "items", items);
        r.put("nextSyncUrl", syncUrl + "?sync_token=t" + stampNow());
        return json(200, r);
    }

    private synchronized long stampNow() {
        return stamp();
    }

    // ------------------------------------------------------------------ helpers

    private static String sha(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minimal JSON reader (objects as LinkedHashMap, arrays as ArrayList, integers as Long) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.error();
            return v;
        }

        private RuntimeException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            ws();
            if (i >= s.length()) throw error();
            return s.charAt(i++);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') return m;
                i--;
                do {
                    if (next() != '"') throw error();
                    String k = string();
                    if (next() != ':') throw error();
                    m.put(k, value());
                } while ((c = next()) == ',');
                if (c != '}') throw error();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (next() == ']') return l;
                i--;
                do l.add(value()); while ((c = next()) == ',');
                if (c != ']') throw error();
                return l;
            }
            if (c == '"') return string();
            i--;
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        int k = "nrtbf".indexOf(c);
                        c = k >= 0 ? "\n\r\t\b\f".charAt(k) : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object x : (Collection<?>) v) {
                    b.append(sep);
                    write(b, x);
                    sep = ",";
                }
                b.append(']');
            } else if (v == null || v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
