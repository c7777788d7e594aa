// Stand-in for the VOD adapter's content catalogue (the /adapter/content API and the price data behind
// /adapter/customer/price): loads stubs/data/catalog.json, expands its "generated" filler movies, and
// answers list queries by filtering, sorting and paging those titles.
package stubs;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {

    static final List<String> MOVIE_SCALE = Arrays.asList("G", "PG", "14A", "18A", "R");
    static final List<String> TV_SCALE = Arrays.asList("C", "C8", "G", "PG", "14+", "18+");

    /** Every title (movies, series, episodes) as served, in catalogue order. */
    final Map<Long, JSONObject> assets = new LinkedHashMap<>();
    /** Series id -> its episodes in season/episode order. */
    final Map<Long, List<JSONObject>> episodes = new HashMap<>();
    /** Title id -> {"sd":price,"hd":price}; titles without an entry have no price. */
    private final Map<Long, JSONObject> priceTable = new HashMap<>();
    private final JSONArray genreNames;
    private final JSONArray languageNames;

    Catalog(File file) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        genreNames = root.optJSONArray("genres") == null ? new JSONArray() : root.getJSONArray("genres");
        languageNames = root.optJSONArray("languages") == null ? new JSONArray() : root.getJSONArray("languages");
        JSONArray movies = root.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            add(movies.getJSONObject(i), "movie", null);
        }
        generate(root.optJSONObject("generated"));
        JSONArray series = root.optJSONArray("series");
        for (int i = 0; series != null && i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            JSONArray eps = (JSONArray) s.remove("episodes");
            add(s, "series", null);
            List<JSONObject> list = new ArrayList<>();
            for (int j = 0; eps != null && j < eps.length(); j++) {
                list.add(add(eps.getJSONObject(j), "episode", s));
            }
            list.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("season")).thenComparingInt(e -> e.optInt("episode")));
            episodes.put(s.getLong("id"), list);
        }
    }

    /** Fills the derived fields (urls, images, status name, defaults) and files the title. */
    private JSONObject add(JSONObject a, String category, JSONObject parent) throws Exception {
        long id = a.getLong("id");
        a.put("category", category).put("url", "asset/" + id).put("price_url", "price/" + id + "/");
        if (category.equals("series")) {
            a.put("episode_url", "asset/" + id + "/episodes");
        }
        if (parent != null) {
            long pid = parent.getLong("id");
            a.put("parent_url", "asset/" + pid).put("episode_url", "asset/" + pid + "/episodes");
            for (Iterator<String> it = parent.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!a.has(key)) {
                    a.put(key, parent.get(key));   // episodes inherit what they do not set
                }
            }
        }
        if (!a.has("images")) {
            a.put("images", new JSONObject().put("poster", "poster.png").put("thumbnail", "thumb.png"));
        }
        for (String key : new String[] {"subscriptions", "actors", "directors", "genres"}) {
            if (!a.has(key)) {
                a.put(key, new JSONArray());
            }
        }
        if (!a.has("inLanguage")) {
            a.put("inLanguage", new JSONArray().put("en"));
        }
        if (!a.has("formats")) {
            a.put("formats", new JSONArray().put("sd").put("hd"));
        }
        JSONObject status = a.optJSONObject("status");
        if (status == null) {
            a.put("status", status = new JSONObject().put("date_available", "2000-01-01").put("date_expiry", "2099-12-31"));
        }
        if (!status.has("name")) {
            status.put("name", isFuture(a, LocalDate.now()) ? "Coming Soon" : "Available");
        }
        Object price = a.remove("price");
        if (price instanceof JSONObject) {
            priceTable.put(id, (JSONObject) price);
        }
        assets.put(id, a);
        return a;
    }

    /** Expands the "generated" block into filler movies (enough for a second page of 70). */
    private void generate(JSONObject g) throws Exception {
        if (g == null) {
            return;
        }
        JSONArray adj = g.getJSONArray("adjectives"), noun = g.getJSONArray("nouns");
        JSONArray ratings = g.getJSONArray("ratings"), genres = g.getJSONArray("genres");
        JSONObject price = g.getJSONObject("price");
        LocalDate first = LocalDate.parse(g.getString("first_date"));
        int sdEvery = g.getInt("sd_only_every");
        for (int i = 0; i < g.getInt("count"); i++) {
            String name = "The " + adj.getString(i % adj.length()) + " " + noun.getString(i / adj.length() % noun.length());
            boolean sdOnly = i % sdEvery == sdEvery - 1;
            JSONObject m = new JSONObject().put("id", g.getLong("first_id") + i).put("name", name)
                    .put("status", new JSONObject().put("date_available", first.plusDays((long) i * g.getInt("days_apart")).toString())
                            .put("date_expiry", "2099-12-31"))
                    .put("formats", sdOnly ? new JSONArray().put("sd") : new JSONArray().put("sd").put("hd"))
                    .put("description", name + " is filler feature number " + (i + 1) + ".")
                    .put("synopsis", "Filler feature " + (i + 1) + ".")
                    .put("contentRating", new JSONObject().put("ofrbrating", ratings.getString(i % ratings.length())).put("vchiprating", ""))
                    .put("aggregateRating", new JSONObject().put("popularity", i * 37 % 100).put("stars", (i * 7 % 9) / 2.0 + 0.5))
                    .put("year", 1990 + i % 33).put("duration", 80 + i * 13 % 50)
                    .put("genres", new JSONArray().put(genres.getString(i % genres.length())))
                    .put("price", sdOnly ? new JSONObject().put("sd", price.get("sd")) : price);
            add(m, "movie", null);
        }
    }

    private static boolean isFuture(JSONObject a, LocalDate today) {
        return a.optJSONObject("status").optString("date_available").compareTo(today.toString()) > 0;
    }

    private static boolean isAvailable(JSONObject a, LocalDate today) {
        String expiry = a.optJSONObject("status").optString("date_expiry");
        return !isFuture(a, today) && (expiry.isEmpty() || expiry.compareTo(today.toString()) >= 0);
    }

    private static boolean inCategory(JSONObject a, String cat) {
        String c = a.optString("category");
        return cat.equals("all") || cat.equals(c) || (cat.equals("tv") && (c.equals("series") || c.equals("episode")));
    }

    private static boolean contains(JSONArray arr, String value) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** subscription / search / genre / language / hdonly / movie_ratings / tv_ratings filters. */
    private static boolean matches(JSONObject a, Map<String, String> p, String genre, String language) {
        String subs = p.get("subscription");
        if (subs != null && !subs.trim().isEmpty()) {
            Set<String> wanted = new HashSet<>();
            for (String s : subs.split(",")) {
                wanted.add(s.trim().toUpperCase(Locale.ROOT));
            }
            JSONArray own = a.optJSONArray("subscriptions");
            boolean ok = (own == null || own.length() == 0) && wanted.contains("NONE");
            for (int i = 0; own != null && i < own.length(); i++) {
                ok |= wanted.contains(own.optString(i).toUpperCase(Locale.ROOT));
            }
            if (!ok) {
                return false;
            }
        }
        String search = p.get("search");
        if (search != null && !a.optString("name").toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (genre != null && !contains(a.optJSONArray("genres"), genre)) {
            return false;
        }
        if (language != null && !contains(a.optJSONArray("inLanguage"), language)) {
            return false;
        }
        if ("true".equalsIgnoreCase(p.get("hdonly")) && !contains(a.optJSONArray("formats"), "hd")) {
            return false;
        }
        boolean movie = a.optString("category").equals("movie");
        List<String> scale = movie ? MOVIE_SCALE : TV_SCALE;
        String limit = p.get(movie ? "movie_ratings" : "tv_ratings");
        JSONObject cr = a.optJSONObject("contentRating");
        String rating = cr == null ? "" : cr.optString(movie ? "ofrbrating" : "vchiprating").toUpperCase(Locale.ROOT);
        if (limit != null && scale.contains(limit.trim().toUpperCase(Locale.ROOT)) && scale.contains(rating)) {
            return scale.indexOf(rating) <= scale.indexOf(limit.trim().toUpperCase(Locale.ROOT));
        }
        return true;
    }

    /** /category/{cat}[/section/x][/genre/x][/language/x] -> {"count","assets"}, or null for an unknown category. */
    JSONObject list(String cat, String section, String genre, String language, Map<String, String> p) throws Exception {
        if (!Arrays.asList("movie", "tv", "all").contains(cat)) {
            return null;
        }
        boolean comingSoon = "coming_soon".equalsIgnoreCase(section);
        LocalDate today = LocalDate.now();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : assets.values()) {
            if (inCategory(a, cat) && (comingSoon ? isFuture(a, today) : isAvailable(a, today))
                    && matches(a, p, genre != null ? genre : p.get("genre"), language)) {
                out.add(a);
            }
        }
        return page(out, p, StubServer.DEFAULT_LIMIT);
    }

    /** Sorts by p's "sort" ("key[ asc|desc]") and cuts out page "page" (1-based) of "limit" items. */
    static JSONObject page(List<JSONObject> items, Map<String, String> p, int defaultLimit) throws Exception {
        sort(items, p.get("sort"));
        int limit = intParam(p.get("limit"), defaultLimit);
        int page = Math.max(1, intParam(p.get("page"), 1));
        int from = (int) Math.min(items.size(), (long) (page - 1) * (limit <= 0 ? defaultLimit : limit));
        int to = (int) Math.min(items.size(), (long) from + (limit <= 0 ? defaultLimit : limit));
        return new JSONObject().put("count", items.size()).put("assets", new JSONArray(items.subList(from, to)));
    }

    private static int intParam(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static void sort(List<JSONObject> items, String sort) {
        String[] parts = sort == null ? new String[0] : sort.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return;
        }
        Comparator<JSONObject> c;
        switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "title": case "name":
                c = Comparator.comparing(a -> a.optString("name").toLowerCase(Locale.ROOT));
                break;
            case "popularity":
                c = Comparator.comparingDouble(a -> a.optJSONObject("aggregateRating").optDouble("popularity", 0));
                break;
            case "stars": case "rating":
                c = Comparator.comparingDouble(a -> a.optJSONObject("aggregateRating").optDouble("stars", 0));
                break;
            case "date_added": case "date_available": case "date":
                c = Comparator.comparing(a -> a.optJSONObject("status").optString("date_available"));
                break;
            case "year":
                c = Comparator.comparingInt(a -> a.optInt("year"));
                break;
            case "duration":
                c = Comparator.comparingInt(a -> a.optInt("duration"));
                break;
            default:
                return;   // unknown key: catalogue order
        }
        if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
            c = c.reversed();
        }
        items.sort(c.thenComparing(a -> a.optString("name").toLowerCase(Locale.ROOT)).thenComparingLong(a -> a.optLong("id")));
    }

    /** /category/{cat}/genres: the genres that have available titles under the subscription filter. */
    JSONObject genres(String cat, Map<String, String> p) throws Exception {
        if (!Arrays.asList("movie", "tv", "all").contains(cat)) {
            return null;
        }
        LocalDate today = LocalDate.now();
        String subs = p.get("subscription") == null ? "none" : p.get("subscription");
        JSONArray out = new JSONArray();
        for (int i = 0; i < genreNames.length(); i++) {
            JSONObject g = genreNames.getJSONObject(i);
            for (JSONObject a : assets.values()) {
                if (inCategory(a, cat) && isAvailable(a, today) && matches(a, p, g.getString("name"), null)) {
                    out.put(new JSONObject().put("name", g.getString("name")).put("title", g.getString("title"))
                            .put("url", "/category/" + cat + "/genre/" + g.getString("name") + "?subscription="
                                    + URLEncoder.encode(subs, "UTF-8")));
                    break;
                }
            }
        }
        return new JSONObject().put("genres", out);
    }

    /** /languages: the catalogue's languages that have at least one title. */
    JSONObject languages() throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < languageNames.length(); i++) {
            JSONObject l = languageNames.getJSONObject(i);
            for (JSONObject a : assets.values()) {
                if (contains(a.optJSONArray("inLanguage"), l.getString("code"))) {
                    out.put(new JSONObject().put("title", l.getString("title")).put("url", "/category/all/language/" + l.getString("code")));
                    break;
                }
            }
        }
        return new JSONObject().put("languages", out);
    }

    /** The offers of one title: {"sd":{"price":..,"licenses":{"lic-ID-sd":"lic-ID-sd"}},"hd":{..}} ({} if unpriced). */
    JSONObject prices(long id) throws Exception {
        JSONObject out = new JSONObject();
        JSONObject table = priceTable.get(id);
        JSONObject a = assets.get(id);
        for (String format : new String[] {"sd", "hd"}) {
            if (table != null && table.has(format) && contains(a.optJSONArray("formats"), format)) {
                String license = "lic-" + id + "-" + format;
                out.put(format, new JSONObject().put("price", table.getDouble(format))
                        .put("licenses", new JSONObject().put(license, license)));
            }
        }
        return out;
    }
}
