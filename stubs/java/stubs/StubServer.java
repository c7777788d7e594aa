// Stand-in for every server the VOD app calls: the VOD adapter API (vod.provider.example, media.example,
// content.example, vod.example), the sign-in provider, the analytics collector, the static feeds and the art
// host. One in-process HTTPS server on port 443 of the address stubs/hosts gives (127.0.0.1), driven by the files under stubs/ (data/, www/, stubs.jks).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public API for tests and the start command: {@link #start()}, {@link #stop()}, {@link #setPaying},
 * {@link #reset()}, {@link #analyticsHits()}, {@link #authorize}. The tests' runner loads this package
 * outside Robolectric's sandbox, so one server and one state serve the whole JVM.
 */
public final class StubServer {

    static final int DEFAULT_LIMIT = 70;
    private static final long RENTAL_MILLIS = 48L * 3600 * 1000;
    private static final byte[] PNG = png(0x3366cc);

    static Catalog catalog;
    static Map<String, JSONObject> customers;
    private static HttpsServer server;

    /** Per-customer state: issued codes and tokens, wishlists, rentals, who pays; analytics hits. */
    static final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, List<Long>> wishlists = new ConcurrentHashMap<>();
    static final Map<String, Map<Long, Long>> rentals = new ConcurrentHashMap<>();
    static final Set<String> paying = ConcurrentHashMap.newKeySet();
    static final List<String> hits = new CopyOnWriteArrayList<>();
    static final AtomicLong orderSeq = new AtomicLong();

    private StubServer() {
    }

    /** Starts the server once per JVM (safe to call from every test). */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            File dir = dataDir();
            catalog = new Catalog(new File(dir, "data/catalog.json"));
            customers = new HashMap<>();
            JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(dir, "data/customers.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                customers.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getJSONObject("info"));
            }
            char[] pass = "stubpass".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(dir, "stubs.jks"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("vod.provider.example"), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubs-http");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", StubServer::handle);
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(server::start, "stubs-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start (stubs.dir=" + dataDir().getAbsolutePath() + ")", e);
        }
    }

    /** Stops the server, as a server that can't be reached; start() brings it back. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Lets (or stops) this customer's orders go through; everyone starts unpaid. */
    public static void setPaying(String customerName, boolean paying) {
        if (paying) {
            StubServer.paying.add(customerName.toLowerCase());
        } else {
            StubServer.paying.remove(customerName.toLowerCase());
        }
    }

    /** Forgets wishlists, rentals, paying flags, issued codes and tokens, and recorded analytics hits. */
    public static void reset() {
        paying.clear();
        codes.clear();
        tokens.clear();
        wishlists.clear();
        rentals.clear();
        hits.clear();
    }

    /** The analytics collector requests so far: "METHOD path[?query][ body]". */
    public static List<String> analyticsHits() {
        return new ArrayList<>(hits);
    }

    /**
     * Plays the browser on the authorization page: requests authorizationUrl with &user=customerName
     * (nothing added for null) and returns the redirect it answers (the 302 Location).
     */
    public static String authorize(String authorizationUrl, String customerName) {
        String url = authorizationUrl;
        if (customerName != null) {
            url += (url.contains("?") ? "&" : "?") + "user=" + URLEncoder.encode(customerName, StandardCharsets.UTF_8);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            try {
                String location = c.getHeaderField("Location");
                if (c.getResponseCode() != 302 || location == null) {
                    throw new IOException("authorization page answered " + c.getResponseCode());
                }
                return location;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File dataDir() {
        return new File(System.getProperty("stubs.dir", "stubs"));
    }

    /** The customer name behind the request's Bearer token, or null. */
    static String bearerUser(Req r) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return tokens.get(auth.substring(7).trim());
    }

    /** One request: method, host, path, query and form parameters, body. */
    static final class Req {
        final HttpExchange ex;
        final String method, host, path, body;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String form) {
            for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        void send(int code, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        void json(int code, Object json) throws IOException {
            send(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void error(int code, String message) throws Exception {
            json(code, new JSONObject().put("error", message));
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            String p = r.path;
            if (r.host.startsWith("collector.")) {
                String query = ex.getRequestURI().getRawQuery();
                hits.add(r.method + " " + ex.getRequestURI().getRawPath()
                        + (query == null ? "" : "?" + query) + (r.body.isEmpty() ? "" : " " + r.body));
                // The SDK first asks for a visitor id, then sends its hits.
                String id = p.equals("/id") ? "{\"id\":\"" + Long.toHexString(System.nanoTime()) + "\"}" : "";
                r.send(200, "application/json", id.getBytes(StandardCharsets.UTF_8));
            } else if (p.equals("/as/authorization.oauth2")) {
                SignIn.authorization(r);
            } else if (p.equals("/as/token.oauth2")) {
                SignIn.token(r);
            } else if (p.equals("/idp/userinfo.openid")) {
                SignIn.userinfo(r);
            } else if (p.startsWith("/adapter/content/")) {
                content(r, segments(p.substring("/adapter/content/".length())));
            } else if (p.startsWith("/adapter/customer/")) {
                customer(r, segments(p.substring("/adapter/customer/".length())));
            } else if (p.startsWith("/art/") || p.startsWith("/data/img/")) {
                // In this stub, every path under /art/ or /data/img/ gets the same one-colour
                // 16x16 PNG, whatever image the path names, unlike an image host, which serves the
                // picture that was asked for.
                r.send(200, "image/png", PNG);
            } else {
                file(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the response had already started
            }
        } finally {
            ex.close();
        }
    }

    private static String[] segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** /adapter/content/...: languages, asset/{id}[/episodes], category/{cat}[/genres | /section|genre|language/x ...]. */
    private static void content(Req r, String[] s) throws Exception {
        JSONObject answer = null;
        if (s.length == 1 && s[0].equalsIgnoreCase("languages")) {
            answer = catalog.languages();
        } else if (s.length >= 2 && s[0].equalsIgnoreCase("asset")) {
            long id = id(s[1]);
            if (s.length == 2) {
                answer = catalog.assets.get(id);
            } else if (s.length == 3 && s[2].equalsIgnoreCase("episodes") && catalog.episodes.containsKey(id)) {
                answer = Catalog.page(new ArrayList<>(catalog.episodes.get(id)), r.params, Integer.MAX_VALUE);
            }
        } else if (s.length >= 2 && s[0].equalsIgnoreCase("category")) {
            String cat = s[1].toLowerCase();
            if (s.length == 3 && s[2].equalsIgnoreCase("genres")) {
                answer = catalog.genres(cat, r.params);
            } else if (s.length % 2 == 0) {
                Map<String, String> parts = new HashMap<>();
                for (int i = 2; i < s.length; i += 2) {
                    parts.put(s[i].toLowerCase(), s[i + 1]);
                }
                if (parts.keySet().stream().allMatch(k -> Arrays.asList("section", "genre", "language").contains(k))) {
                    answer = catalog.list(cat, parts.get("section"), parts.get("genre"), parts.get("language"), r.params);
                }
            }
        }
        if (answer == null) {
            r.error(404, "not found");
        } else {
            r.json(200, answer);
        }
    }

    /** /adapter/customer/...: info, price, wishlist, orders, order; all need a valid Bearer token. */
    private static void customer(Req r, String[] s) throws Exception {
        String user = bearerUser(r);
        if (user == null) {
            r.error(401, "invalid_token");
            return;
        }
        JSONObject info = customers.get(user);
        String key = info.optString("key", null);
        String what = s.length == 0 ? "" : s[0].toLowerCase();
        boolean post = r.method.equals("POST");
        if (what.equals("info") && s.length == 1) {
            r.json(200, info);
        } else if (what.equals("price") && s.length == 3) {
            long id = id(s[1]);
            if (key == null || !key.equals(s[2]) || !catalog.assets.containsKey(id)) {
                r.error(404, "no prices for that title and key");
            } else {
                // A title with no offers has no entry under the customer's key.
                JSONObject offers = catalog.prices(id);
                JSONObject prices = offers.length() == 0 ? new JSONObject() : new JSONObject().put(key, offers);
                r.json(200, new JSONObject().put("prices", prices));
            }
        } else if (what.equals("wishlist") && s.length == 1) {
            List<JSONObject> items = new ArrayList<>();
            for (Long id : wishlists.getOrDefault(user, new ArrayList<>())) {
                items.add(catalog.assets.get(id));
            }
            r.json(200, Catalog.page(items, r.params, Integer.MAX_VALUE));
        } else if (what.equals("wishlist") && (s.length == 4 || s.length == 6) && s[2].equals("asset")
                && (s[1].equals("add") || s[1].equals("remove"))) {
            wishlist(r, user, s);
        } else if (what.equals("orders") && s.length == 2 && s[1].equals("all")) {
            orders(r, user);
        } else if (what.equals("order") && s.length == 4 && s[2].equals("license")) {
            if (!post) {
                r.error(405, "POST required");
                return;
            }
            long id = id(s[1]);
            JSONObject offers = catalog.assets.containsKey(id) ? catalog.prices(id) : new JSONObject();
            boolean known = false;
            for (String format : new String[] {"sd", "hd"}) {
                known |= offers.has(format) && offers.getJSONObject(format).getJSONObject("licenses").has(s[3]);
            }
            if (!known) {
                r.error(404, "unknown title or license");
            } else if (!paying.contains(user)) {
                r.error(402, "payment required");
            } else {
                rentals.computeIfAbsent(user, u -> new ConcurrentHashMap<>())
                        .put(id, System.currentTimeMillis() + RENTAL_MILLIS);
                long n = orderSeq.incrementAndGet();
                r.json(200, new JSONObject().put("results", new JSONObject().put("order_id", "o-" + n)));
            }
        } else {
            r.error(404, "not found");
        }
    }

    /** POST wishlist/{add|remove}/asset/{id}[/episode/{eid}]. */
    private static void wishlist(Req r, String user, String[] s) throws Exception {
        if (!r.method.equals("POST")) {
            r.error(405, "POST required");
            return;
        }
        long id = id(s[3]);
        if (s.length == 6) {
            List<JSONObject> eps = catalog.episodes.get(id);
            long eid = id(s[5]);
            if (!s[4].equals("episode") || eps == null || eps.stream().noneMatch(e -> e.optLong("id") == eid)) {
                r.error(404, "no such episode");
                return;
            }
            id = eid;
        } else if (!catalog.assets.containsKey(id)) {
            r.error(404, "no such title");
            return;
        }
        List<Long> list = wishlists.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>());
        if (s[1].equals("add")) {
            if (!list.contains(id)) {
                list.add(id);
            }
        } else {
            list.remove(Long.valueOf(id));
        }
        r.json(200, new JSONObject().put("status", "ok"));
    }

    /** orders/all: rentals not yet expired, {"Expires":local time,"Asset":{..}}, sorted/paged like the asset lists. */
    private static void orders(Req r, String user) throws Exception {
        Map<Long, Long> rented = StubServer.rentals.getOrDefault(user, new HashMap<>());
        long now = System.currentTimeMillis();
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<Long, Long> e : rented.entrySet()) {
            if (e.getValue() > now) {
                items.add(catalog.assets.get(e.getKey()));
            }
        }
        JSONObject page = Catalog.page(items, r.params, Integer.MAX_VALUE);
        JSONArray assets = page.getJSONArray("assets"), out = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            out.put(new JSONObject().put("Expires", format.format(new Date(rented.get(asset.getLong("id"))))).put("Asset", asset));
        }
        r.json(200, page.put("assets", out));
    }

    /** Static feeds and pages from stubs/www by path. */
    private static void file(Req r) throws Exception {
        Path root = new File(dataDir(), "www").toPath().toAbsolutePath().normalize();
        Path f = root.resolve(r.path.substring(1)).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            r.error(404, "not found");
            return;
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        r.send(200, type, Files.readAllBytes(f));
    }

    /** A 16x16 PNG of one colour, built by hand. */
    private static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 16; y++) {
                    z.write(0);   // filter: none
                    for (int x = 0; x < 16; x++) {
                        z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(png, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
