/*
 * Robolectric tests that drive the app's custom views and helpers and assert on what they show.
 * Before each test, setUp calls Host.setUp() and then builds a fresh resumed Activity, which most
 * tests use as context or content host. The private helpers either drive a view (swipeLeft, draw)
 * or read state back from it (stars, dot). Several tests idle the main looper after a change so
 * that posted layout and callbacks run before the assertions.
 */
package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ca.valdelix.android.vod.fragment.SubscriptionFragment;
import ca.valdelix.android.vod.helper.AesCipher;
import ca.valdelix.android.vod.model.Asset;
import ca.valdelix.android.vod.ui.EllipsizingTextView;
import ca.valdelix.android.vod.ui.ExpandableHeightGridView;
import ca.valdelix.android.vod.ui.HeroBanner;
import ca.valdelix.android.vod.ui.VodRatingBar;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The widgets and helpers the screens use. */
@RunWith(Host.Runner.class)
public class WidgetTest {
    /**
     * Rebuilt before every test, so no view or content set by one test reaches the next.
     */
    private Activity activity;

    @Before
    public void setUp() {
        Host.setUp();
        // Robolectric's setup() takes the controller through create, start and resume, so the
        // activity is ready to host content views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Every layout the screens inflate builds on a phone, a tablet and in French (the help pane needs its host). */
    @Test
    public void everyLayoutInflates() throws IllegalAccessException {
        // The empty string is the default configuration, sw600dp is a screen at least 600dp wide,
        // and fr is French. Each pass sets the qualifiers before building its host, so that host's
        // inflater resolves resources for that configuration.
        for (String qualifiers : new String[] {"", "sw600dp", "fr"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // Reads every public static field of R.layout by reflection; getInt(null) works
            // because the fields are static. The field name is the assertion message, so a failure
            // names the layout that did not inflate.
            for (java.lang.reflect.Field layout : R.layout.class.getFields()) {
                if (layout.getInt(null) != R.layout.activity_help) {
                    assertNotNull(layout.getName(), host.getLayoutInflater().inflate(layout.getInt(null), null));
                }
            }
        }
    }

    /**
     * Maps each child's background back to the drawable resource its bitmap came from, through
     * Robolectric's bitmap shadow. Full, half and grey become F, H and G, and anything else
     * becomes '?'. Each background must be a BitmapDrawable, or the cast throws.
     */
    private static String stars(VodRatingBar bar) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            int id = shadowOf(((BitmapDrawable) bar.getChildAt(i).getBackground()).getBitmap()).getCreatedFromResId();
            s.append(id == R.drawable.star_full ? 'F' : id == R.drawable.star_half ? 'H' : id == R.drawable.star_grey ? 'G' : '?');
        }
        return s.toString();
    }

    /** VodRatingBar: full, half and grey stars always total five; out-of-range ratings clamp; zero is all grey. */
    @Test
    public void ratingBarShowsStars() {
        VodRatingBar bar = new VodRatingBar(activity);
        // 3.5 gives three full stars, one half and one grey, for five in all.
        bar.setRating(3.5f);
        assertEquals("FFFHG", stars(bar));
        bar.setRating(1f);
        assertEquals("FGGGG", stars(bar));
        // 9 is above the five-star range and gives five full stars.
        bar.setRating(9f);
        assertEquals("FFFFF", stars(bar));
        bar.setRating(0f);
        assertEquals("GGGGG", stars(bar));
    }

    /**
     * Returns the index of the first dot whose background came from dot_current. With no current
     * dot it returns -1, so the assertions fail instead of throwing.
     */
    private static int dot(ViewGroup dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.dot_current) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends DOWN, MOVE, MOVE and UP 50 ms apart at y 50, with x at 250, 190, 130 and 70. That is a
     * leftward drag of 180 px over 150 ms, all sharing one down time.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 250 - 60 * i, 50, 0));
        }
    }

    /** HeroBanner: sliding forward past the last feature wraps to the first, and the dots follow; new features replace the old. */
    @Test
    public void heroBannerWrapsAround() throws Exception {
        ArrayList<Asset> features = new ArrayList<Asset>();
        for (int i = 1; i <= 3; i++) {
            features.add(new Asset(new JSONObject().put("type", "asset").put("uri", "/asset/10" + i)));
        }
        HeroBanner banner = new HeroBanner(activity);
        banner.setActivity(activity);
        banner.setFeatureItems(features);
        activity.setContentView(banner);
        // Runs the posted layout pass, so the pager has a width before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View pager = banner.getChildAt(0);
        ViewGroup dots = (ViewGroup) banner.getChildAt(1);
        int width = pager.getWidth();
        // The pager starts scrolled one full page, so the first feature is in the second page
        // slot.
        assertEquals(width, pager.getScrollX());
        assertEquals(0, dot(dots));
        swipeLeft(pager);
        assertEquals(1, dot(dots));
        // From dot 1, these two swipes with three features give dot 2 and then wrap to dot 0.
        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(0, dot(dots));
        // Waits until the pager settles back at one page width, the same position it had at the
        // start.
        Host.waitFor(() -> pager.getScrollX() == width);

        features.remove(2);
        banner.setFeatureItems(features);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, banner.getChildCount());
        // The dots are looked up again after the reset; with two features there are two dots.
        ViewGroup newDots = (ViewGroup) banner.getChildAt(1);
        assertEquals(2, newDots.getChildCount());
        swipeLeft(banner.getChildAt(0));
        assertEquals(1, dot(newDots));
        banner.stopAutoScroll();
    }

    /** EllipsizingTextView: inflated with android:maxLines, long text is cut with "..." when drawn; short text is whole. */
    @Test
    public void longTextIsCutAtAWord() {
        EllipsizingTextView view = (EllipsizingTextView) activity.getLayoutInflater()
                .inflate(R.layout.episode_list_item, null).findViewById(R.id.description);
        // The limit of 4 comes from the layout XML, not from code.
        assertEquals(4, view.getMaxLines());
        // Six lines of text. With four lines allowed, the expected result keeps four and appends
        // "..." to the fourth.
        view.setText("one two\nthree four\nfive six\nseven eight\nnine ten\neleven");
        draw(view);
        // The text is checked only after draw(), because the cut happens while drawing.
        assertEquals("one two\nthree four\nfive six\nseven eight...", view.getText().toString());
        view.setText("Short");
        draw(view);
        assertEquals("Short", view.getText().toString());
    }

    private static void draw(View view) {
        // Exactly 200 px wide with unconstrained height, so the view picks its own height for the
        // text. It is then laid out at that height and drawn into a 200x400 bitmap.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 200, view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));
    }

    /** ExpandableHeightGridView: the tablet TV tab's expanded grid in its scroll view is tall enough for every row. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void expandedGridShowsAllRows() {
        // The sw600dp qualifier selects the tablet resources for this layout, which contain the
        // grid with id listing.
        activity.setContentView(R.layout.banner_list_fragment);
        ExpandableHeightGridView grid = activity.findViewById(R.id.listing);
        List<String> items = new ArrayList<String>(Collections.nCopies(10, "Channel"));
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        // Expansion is set before the looper idles, so the layout pass that follows measures the
        // expanded grid.
        grid.setExpanded(true);
        shadowOf(Looper.getMainLooper()).idle();
        int rowHeight = grid.getChildAt(0).getHeight();
        assertTrue(rowHeight > 0);
        // A grid at least four rows tall, with all ten items having child views, shows every item
        // laid out rather than only those fitting a scroll window.
        assertTrue(grid.getHeight() >= 4 * rowHeight);
        assertEquals(10, grid.getChildCount());
    }

    /** AesCipher: decrypting with the same key gives the text back; another key does not. */
    @Test
    public void aesRoundTrip() throws Exception {
        String secret = AesCipher.encrypt("k-alice", "alice:order-101");
        assertNotEquals("alice:order-101", secret);
        assertEquals("alice:order-101", AesCipher.decrypt("k-alice", secret));
        // A wrong key may either throw GeneralSecurityException, which counts as a pass, or
        // decrypt to text other than the original.
        try {
            assertNotEquals("alice:order-101", AesCipher.decrypt("k-bob", secret));
        } catch (GeneralSecurityException expected) {
        }
    }

    /** FragmentTabListener: the main screen's selected tab survives recreation. */
    @Test
    public void selectedTabKeptAcrossRecreation() {
        Host.signIn("alice");
        ActivityController<ControllerActivity> controller = Robolectric.buildActivity(ControllerActivity.class).setup();
        // Index 2 is the tab whose fragment carries the tag "subscriptions". Idling lets the tab
        // listener commit its fragment transaction.
        controller.get().getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the activity and builds a new instance from its saved state, so
        // "again" is a different object.
        ControllerActivity again = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, again.getActionBar().getSelectedNavigationIndex());
        assertTrue(again.getFragmentManager().findFragmentByTag("subscriptions") instanceof SubscriptionFragment);
        Fragment movies = again.getFragmentManager().findFragmentByTag("movies");
        // The movies fragment passes whether it was removed or is still known to the manager but
        // not added.
        assertTrue(movies == null || !movies.isAdded());
    }
}
