package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import ca.valdelix.android.vod.config.RatingChecker;
import ca.valdelix.android.vod.helper.Expiry;
import ca.valdelix.android.vod.helper.QueryEncoder;
import ca.valdelix.android.vod.model.*;
import ca.valdelix.android.vod.subscription.content.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: ratings, content parsing, parcels between screens, subscriptions, query text. */
@RunWith(Host.Runner.class)
public class RulesTest {
    /**
     * Single-quoted JSON, which org.json accepts, keeps these literals free of escapes; the
     * movie's category, formats and rating feed the parsing and parcel checks.
     */
    private static final String MOVIE = "{'id':101,'name':'Northern Lights','category':'movie','url':'asset/101',"
            + "'price_url':'price/101/','status':{'date_available':'2020-01-01','date_expiry':'2030-12-31'},"
            + "'formats':['sd','hd'],'inLanguage':['en'],'contentRating':{'ofrbrating':'PG','vchiprating':''},"
            + "'aggregateRating':{'stars':3.5},'images':{'poster':'p.png'},'year':2019,"
            + "'actors':[{'name':'Ann'}],'directors':[{'name':'Dan'}],'duration':110,'subscriptions':[],'genres':['action']}";
    private static final String SERIES = "{'id':200,'name':'Harbour Watch','category':'series','url':'asset/200',"
            + "'episode_url':'asset/200/episodes','contentRating':{'vchiprating':'PG'},'images':{'poster':'s.png'}}";
    private static final String EPISODE = "{'id':201,'name':'Low Tide','category':'Episode','episode_url':'asset/200/episodes',"
            + "'parent_url':'asset/200','episode':1,'season':1,'status':{'date_expiry':'2030-12-31'},'contentRating':{'vchiprating':'G'}}";
    /**
     * The empty English title for 'tv' is what makes getEnglishTitle("tv") fall back to "TV" in
     * subscriptionFilters.
     */
    private static final String SUBSCRIPTION = "{'title':'HBO','filters':{"
            + "'movies':{'uri':'/category/movie?subscription=HBO','translation':{'eng':'Movies','fre':'Films'}},"
            + "'tv':{'uri':'/category/tv?subscription=HBO','translation':{'eng':'','fre':''}}}}";

    @Before
    public void setUp() {
        Host.setUp();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Writes the value, rewinds to position 0 so the read starts at the value and not past it,
     * then reads it back with this test's class loader; the class check catches a subclass such as
     * Episode coming back as a plainer type.
     */
    private static <T extends Parcelable> T parcel(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T back = parcel.readParcelable(RulesTest.class.getClassLoader());
        parcel.recycle();
        assertEquals(value.getClass(), back.getClass());
        return back;
    }

    /**
     * Compares label and both URLs as one list, so a failure shows all three side by side.
     */
    private static <T extends Section> T sameSection(T section) {
        T back = parcel(section);
        assertEquals(Arrays.asList(section.getLabel(), section.getUrl(), section.getAltUrl()),
                Arrays.asList(back.getLabel(), back.getUrl(), back.getAltUrl()));
        return back;
    }

    private static Rental rental(Date expires) throws Exception {
        // The pattern has no zone or milliseconds, so the time is written in the JVM's default
        // zone and truncated to whole seconds.
        String local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(expires);
        return new Rental(new JSONObject().put("Expires", local).put("Asset", json(MOVIE)));
    }

    /** Rating limits on the movie and TV scales gate ordering: at or below the limit only, unknown codes refused. */
    @Test
    public void ratingLimits() {
        // A rating equal to the limit is allowed.
        assertTrue(RatingChecker.isMovieRatingAllowed("14A", "14A"));
        // Lower case "pg" is accepted and ranks below 14A.
        assertTrue(RatingChecker.isMovieRatingAllowed("pg", "14A"));
        assertFalse(RatingChecker.isMovieRatingAllowed("18A", "14A"));
        // "NR" is refused even under a limit of R.
        assertFalse(RatingChecker.isMovieRatingAllowed("NR", "R"));
        assertTrue(RatingChecker.isTvRatingAllowed("C8", "PG"));
        assertFalse(RatingChecker.isTvRatingAllowed("14+", "PG"));
        // A movie-scale code passed to the TV check is refused even under 18+.
        assertFalse(RatingChecker.isTvRatingAllowed("14A", "18+"));
    }

    /** Content parsing: a missing price tier, rental time left, the content type chosen, availability dates. */
    @Test
    public void contentRules() throws Exception {
        // Only the sd tier exists, so the hd lookups must give the defaults -1.0 and "".
        Pricing pricing = new Pricing(json("{'sd':{'price':3.99,'licenses':{'lic-101-sd':'lic-101-sd'}}}"));
        assertEquals(Arrays.asList(3.99, "lic-101-sd", -1.0, ""),
                Arrays.asList(pricing.getPrice("sd"), pricing.getLicense("sd"), pricing.getPrice("hd"), pricing.getLicense("hd")));

        // Truncated to whole seconds to match the formatting in rental(); with milliseconds left
        // in, 30 hours ahead would read back as 29 h 59 min.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        Rental rental = rental(new Date(now.getTime() + 30 * 3600000L));
        Expiry left = rental.getTimeRemaining(now);
        assertEquals(30, left.getHours());
        assertEquals(0, left.getMinutes());
        assertTrue(rental.getAsset() instanceof Movie);
        // 90 minutes in the past; either split of the negative time (0 h -90 min or -1 h -30 min)
        // passes the check below.
        Expiry past = rental(new Date(now.getTime() - 90 * 60000L)).getTimeRemaining(now);
        assertTrue(past.getHours() <= 0 && past.getMinutes() < 0);

        // The categories are "movie", "series" and "Episode", so the factory's choice is tested
        // with mixed case.
        assertTrue(new ContentFactory(json(MOVIE)).create() instanceof Movie);
        assertTrue(new ContentFactory(json(SERIES)).create() instanceof Series);
        assertTrue(new ContentFactory(json(EPISODE)).create() instanceof Episode);

        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now.getTime() + 24 * 3600000L));
        // Available from today counts as available now; from tomorrow it does not, and no date or
        // no status object at all means not available.
        assertTrue(new Availability(json("{'date_available':'" + today + "'}")).isAvailableOn(new Date()));
        assertFalse(new Availability(json("{'date_available':'" + tomorrow + "'}")).isAvailableOn(new Date()));
        assertFalse(new Availability(json("{}")).isAvailableOn(new Date()));
        assertFalse(new Availability(null).isAvailableOn(new Date()));
        assertNull(new Availability(null).getExpiryDate());

        // An episode without status keeps its series, and one without a parent its art path.
        String noStatus = EPISODE.replace("'status':{'date_expiry':'2030-12-31'}", "'images':{'poster':'e.png'}");
        Series series = new Series(json(SERIES));
        // Given a series, the episode keeps that very instance as its parent.
        assertSame(series, new Episode(json(noStatus), series).getParent());
        assertFalse(new Episode(json(noStatus)).getPath().contains("null"));
        // Series that differ in their content fields are different series.
        assertNotEquals(series, new Series(json(SERIES.replace("'id':200", "'id':300"))));
    }

    /** The extras screens pass to each other come back from a Parcel with what the next screen reads. */
    @Test
    public void extrasSurviveParcels() throws Exception {
        // The whole movie must compare equal after the round trip, not just selected fields.
        Movie movie = new Movie(json(MOVIE));
        assertEquals(movie, parcel(movie));
        Series series = new Series(json(SERIES));
        Series seriesBack = parcel(series);
        // Name, rating, episode URL and art path are what the series screen reads from the extra.
        assertEquals(Arrays.asList("Harbour Watch", "PG", "asset/200/episodes", series.getPath()),
                Arrays.asList(seriesBack.getName(), seriesBack.getRatingCode(), seriesBack.getEpisodeUrl(), seriesBack.getPath()));
        Episode episode = new Episode(json(EPISODE), series);
        Episode episodeBack = parcel(episode);
        assertEquals(episode, episodeBack);
        assertEquals("Harbour Watch", episodeBack.getParent().getName());
        // An episode with a parent takes its art path from the series, and that still holds after
        // the parcel.
        assertEquals(series.getPath(), episodeBack.getPath());
        assertEquals("asset/200", episodeBack.getParentUrl());
        // Without a parent, the episode must rebuild the same path after parcelling.
        Episode orphan = new Episode(json(EPISODE));
        assertEquals(orphan.getPath(), parcel(orphan).getPath());
        assertEquals(orphan, parcel(orphan));

        MovieSection newReleases = sameSection(new MovieSection("New releases", R.drawable.movies_newreleases,
                "/category/movie/section/new_releases", "date_added desc"));
        // Drawable and sort key are joined into one string so both are checked in a single
        // assertion.
        assertEquals(R.drawable.movies_newreleases + " date_added desc", newReleases.getDrawableId() + " " + newReleases.getSortKey());
        GenreCategory genre = new GenreCategory(json("{'name':'action','title':'Action','url':'/category/movie/genre/action'}"));
        assertEquals(genre, sameSection(genre));
        TvSection channel = sameSection(new TvSection(json("{'name':'hbo','title':'HBO','service_name':'HBO','type':'asset_list',"
                + "'image_uri':'/data/img/hbo.png','uris':{'movies':'/category/movie?subscription=HBO','tv':'/category/tv?subscription=HBO'}}")));
        // The relative image_uri comes back under the provider's host, and type 'asset_list' sets
        // isAssetList.
        assertEquals(Arrays.asList("HBO", "https://vod.provider.example/data/img/hbo.png", true),
                Arrays.asList(channel.getServiceName(), channel.getImageUrl(), channel.isAssetList()));
        sameSection(new MulticulturalSection(json("{'title':'Italiano','url':'/category/all/language/it'}")));
        // A subscription survives as a section, and a null tag still gives the first filter's URL.
        assertEquals("/category/movie?subscription=HBO", sameSection(new Subscription(json(SUBSCRIPTION))).logAndGetUrl(null));
        Link link = parcel(new Link(json("{'name':'FAQ','url':'/faq.html'}")));
        assertEquals("FAQ /faq.html", link.getName() + " " + link.getUrl());
    }

    /** Subscription filters: the first is the default tab, titles fall back to the tag, URLs are found by tag in any case. */
    @Test
    public void subscriptionFilters() throws Exception {
        Subscription hbo = new Subscription(json(SUBSCRIPTION));
        // The first filter in the JSON, 'movies', is the default tab.
        assertEquals("movies", hbo.getSectionTag());
        assertEquals("/category/movie?subscription=HBO", hbo.logAndGetUrl(null));
        // "TV" finds the 'tv' filter, so the tag lookup ignores case.
        assertEquals("/category/tv?subscription=HBO", hbo.logAndGetUrl("TV"));
        assertEquals("Movies", hbo.getEnglishTitle("movies"));
        assertEquals("TV", hbo.getEnglishTitle("tv"));
        assertEquals("Subscription: HBO", hbo.getLabel());
        // With the key spelled 'Movies', the default URL and the English title are still found.
        Subscription upper = new Subscription(json(SUBSCRIPTION.replace("'movies':", "'Movies':")));
        assertEquals("/category/movie?subscription=HBO", upper.logAndGetUrl(null));
        assertEquals("Movies", upper.getEnglishTitle("Movies"));
    }

    /** Query and display text: joins without a trailing separator, search-term cleanup, URL encoding, prices per language. */
    @Test
    public void queryText() throws Exception {
        // The list joins with ", " and leaves no separator after the last item.
        assertEquals("sd, hd", QueryEncoder.join(Arrays.asList("sd", "hd")));
        // People are joined by their names.
        assertEquals("Ann / Dan", QueryEncoder.join(Arrays.asList(new Person(json("{'name':'Ann'}")), new Person(json("{'name':'Dan'}"))), " / "));
        Map<String, String> subscriptions = new LinkedHashMap<String, String>();
        subscriptions.put("hbo", "HBO");
        subscriptions.put("super", "SUPER");
        // A LinkedHashMap keeps insertion order, and the join uses the values, not the keys.
        assertEquals("HBO,SUPER", QueryEncoder.join(subscriptions, ","));
        // Runs of spaces shrink to one, ':', '!' and '?' are dropped, while the apostrophe, accent
        // and hyphen stay and the ends are trimmed.
        assertEquals("Star Wars l'Épisode-1", QueryEncoder.sanitize("  Star   Wars: l'Épisode-1!? "));
        assertEquals("", QueryEncoder.sanitize(null));
        // UTF-8 form encoding: é becomes %C3%A9, space becomes + and & becomes %26.
        assertEquals("caf%C3%A9+%26+co", QueryEncoder.urlEncode("café & co"));
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so formatPrice reads the new language on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "en").commit();
        assertEquals("$3.99", QueryEncoder.formatPrice(3.99, app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "fr").commit();
        String fr = QueryEncoder.formatPrice(3.99, app);
        // Only the decimal comma and the dollar sign are checked, leaving the exact spacing to the
        // French locale.
        assertTrue(fr, fr.startsWith("3,99") && fr.contains("$"));
    }
}
