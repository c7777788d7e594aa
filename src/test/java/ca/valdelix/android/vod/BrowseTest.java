/*
 * Browses the signed-in app under Robolectric: the Movies, TV and Subscriptions tabs of
 * ControllerActivity with their banners and rows, the asset lists with paging, the sort/filter and
 * genre dialogs, the genre and multicultural screens, and the error dialog shown when the stub
 * server is stopped. Tests act on views directly, then follow the intent each tap starts and read
 * its extras. Because content loads asynchronously, the private helpers at the end wait with
 * Host.waitFor before reading adapters. Row text is read by concatenating the TextViews of a
 * freshly built row view, so a row without any text reads as "".
 */
package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ca.valdelix.android.vod.fragment.BannerFragment;
import ca.valdelix.android.vod.model.Catalog;
import ca.valdelix.android.vod.model.Section;
import ca.valdelix.android.vod.subscription.content.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(Host.Runner.class)
public class BrowseTest {
    /**
     * Compared against the visible text of the screen, not against a string resource.
     */
    private static final String FAILED = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Movies tab banner slide opens its title; rows open their lists and the genre list. */
    @Test
    public void moviesTabOpensBannerTitleListsAndGenres() {
        // banner waits for exactly three features and rows for at least one row; the leading "" is
        // a row whose view holds no TextView text.
        BannerFragment movies = banner(tab(Host.signIn("alice"), 0, "movies"), 3);
        ListView rows = rows(movies, 1);
        assertEquals(Arrays.asList("", "New Releases", "Most Popular", "Genres", "All Movies", "Coming Soon"), rows(rows));
        slides(movies).getChildAt(1).performClick();
        Intent detail = Host.nextStarted();
        assertEquals(AssetDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Asset screens receive the path of their title in the "fetchUrl" extra.
        assertEquals("/asset/101", detail.getStringExtra("fetchUrl"));
        tap(rows, "Genres");
        assertEquals(GenreListActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        tap(rows, "Coming Soon");
        Activity list = Host.launch(Host.nextStarted());
        assertEquals("Coming Soon", list.getTitle().toString());
        assertEquals(Arrays.asList("Tomorrow's Harvest"), titles(list, null));
    }

    /** The banner follows the language, drops non-asset entries and wraps its slides. */
    @Test
    public void bannerFollowsLanguageAndWrapsSlides() {
        // commit writes synchronously, so the language is stored before sign-in builds the first
        // screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_language", "fr").commit();
        BannerFragment movies = banner(tab(Host.signIn("alice"), 0, "movies"), 2);
        assertEquals("Les Ombres du Nord", movies.getFeatures().get(0).getTitle());
        ViewGroup slides = slides(movies);
        // Two features give four slides, two more than there are features; the slides at both ends
        // still open titles.
        assertEquals(4, slides.getChildCount());
        slides.getChildAt(0).performClick();
        assertEquals("/asset/101", Host.nextStarted().getStringExtra("fetchUrl"));
        slides.getChildAt(3).performClick();
        assertEquals("/asset/111", Host.nextStarted().getStringExtra("fetchUrl"));
    }

    /** On a tablet: no Genres row, All Movies opens its list; TV channel tiles break names between words and open theirs. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabletRowsAndChannelsOpenTheirLists() {
        // The sw600dp qualifiers choose the tablet layouts, and native graphics gives TextView a
        // real line layout, so line starts can be checked.
        Activity main = Host.signIn("alice");
        ListView rows = rows(banner(tab(main, 0, "movies"), 3), 1);
        assertFalse(rows(rows).contains("Genres"));
        tap(rows, "All Movies");
        assertEquals("All Movies", ((Section) section(Host.nextStarted(), AssetListActivity.class)).getTitle());
        AbsListView grid = rows(tab(main, 1, "tv"), 1);
        Host.waitFor(() -> grid.getChildCount() > 0);
        View tile = grid.getChildAt(0);
        Layout name = ((TextView) tile.findViewById(R.id.title)).getLayout();
        assertEquals("On Demand", name.getText().toString());
        // Each wrapped line must begin right after a space, which means the name breaks only
        // between words; a one-line layout skips the loop.
        for (int line = 1; line < name.getLineCount(); line++) {
            assertEquals(' ', name.getText().charAt(name.getLineStart(line) - 1));
        }
        grid.performItemClick(tile, 0, grid.getItemIdAtPosition(0));
        assertEquals("On Demand", ((Section) section(Host.nextStarted(), AssetListActivity.class)).getTitle());
    }

    /** The TV tab keeps the customer's channels and "VOD", once each after a resume; a channel opens Movies and TV tabs. */
    @Test
    public void tvTabListsSubscribedChannelsAndOpensTheirLists() {
        BannerFragment tv = banner(tab(Host.signIn("alice"), 1, "tv"), 2);
        ListView rows = rows(tv, 2);
        assertEquals(Arrays.asList("", "On Demand", "HBO", "SUPER"), rows(rows));
        // The text-less first row is disabled, so it cannot be tapped.
        assertFalse(rows.getAdapter().isEnabled(0));
        // Resuming reloads the channels; after the 1.5 s settle the rows must be the same four,
        // with no channel repeated.
        tv.onResume();
        Host.settle(1500);
        assertEquals(Arrays.asList("", "On Demand", "HBO", "SUPER"), rows(rows));
        slides(tv).getChildAt(1).performClick();
        assertEquals("/asset/200", Host.nextStarted().getStringExtra("fetchUrl"));
        tap(rows, "HBO");
        Activity list = Host.launch(Host.nextStarted());
        // tabs returns the names sorted, so this checks which tabs exist, not their order on
        // screen.
        assertEquals(Arrays.asList("Movies", "TV"), tabs(list));
        tab(list, "Movies");
        // Sorted because only the set of titles is checked, not the order the server sends them
        // in.
        assertEquals(Arrays.asList("Silver Canyon", "The Last Orchard"), sorted(titles(list, "movies")));
        tab(list, "TV");
        assertEquals(3, titles(list, "tv").size());
        assertTrue(titles(list, "tv").contains("Maple Street Kids"));
    }

    /** The Subscriptions tab lists the customer's subscriptions; one opens a tab per filter. */
    @Test
    public void subscriptionsTabOpensOneTabPerFilter() {
        ListView rows = rows(tab(Host.signIn("alice"), 2, "subscriptions"), 1);
        assertEquals(Arrays.asList("HBO", "SUPER"), rows(rows));
        tap(rows, "SUPER");
        Activity list = Host.launch(Host.nextStarted());
        // The SUPER tabs read "Movies" and "TV Shows", but their fragments are still found by the
        // tags "movies" and "tv".
        assertEquals(Arrays.asList("Movies", "TV Shows"), tabs(list));
        tab(list, "Movies");
        assertEquals(Arrays.asList("Harbour of Glass"), titles(list, "movies"));
        tab(list, "TV Shows");
        assertEquals(2, titles(list, "tv").size());
    }

    /** A satellite customer gets his channels and subscriptions, once each on returning to the screen. */
    @Test
    public void satelliteChannelsAndSubscriptionsReloadOnReturn() {
        Host.signIn("bob");
        // A separate controller is built so the test can step the lifecycle itself; each restart
        // and resume must reload the rows without duplicating them.
        ActivityController<ControllerActivity> main = Robolectric.buildActivity(ControllerActivity.class).setup();
        AbsListView channels = rows(tab(main.get(), 1, "tv"), 2);
        main.pause().stop().restart().resume();
        Host.settle(1000);
        assertEquals(Arrays.asList("", "On Demand", "MOVIEPIX"), rows(channels));
        AbsListView subscriptions = rows(tab(main.get(), 2, "subscriptions"), 1);
        main.pause().stop().restart().resume();
        Host.settle(1000);
        assertEquals(Arrays.asList("MOVIEPIX"), rows(subscriptions));
    }

    /** All Movies shows 70 titles, then the next page when scrolled; a title opens its detail. */
    @Test
    public void assetListLoadsNextPageOnScroll() {
        // The first page holds 70 titles; scrolling, capped at 100 tries, goes on until position
        // 69 is visible, and the next page brings the count to 86.
        Activity list = allMovies();
        assertEquals(70, titles(list, null).size());
        ListView view = (ListView) list.findViewById(R.id.asset_list);
        for (int i = 0; i < 100 && view.getLastVisiblePosition() < 69; i++) {
            view.scrollListBy(view.getHeight());
        }
        Host.waitFor(() -> titles(list, null).size() == 86);
        // Position and id 85 are the last title; the detail intent carries that Content in its
        // "asset" extra, so its name must match the 86th title.
        view.performItemClick(null, 85, 85);
        Content last = section(Host.nextStarted(), AssetDetailActivity.class, "asset");
        assertEquals(titles(list, null).get(85), last.getName());
    }

    /** The sort/filter dialog re-sorts and filters the list, and reopens on the chosen sort. */
    @Test
    public void sortFilterDialogAppliesAndKeepsTheChoice() {
        Activity list = allMovies();
        AlertDialog dialog = menuDialog(list, R.id.filterMenu);
        Spinner sort = (Spinner) dialog.findViewById(R.id.sort_by_value);
        // The list opens sorted by Rating; spinner index 0 is Title, which the reopened dialog
        // shows at the end.
        assertEquals("Rating", sort.getSelectedItem());
        sort.setSelection(0);
        ((RadioButton) dialog.findViewById(R.id.ascending_radio_button)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.show_only_value)).setChecked(true);
        done(dialog);
        Host.waitFor(() -> titles(list, null).size() == 69);
        assertEquals("Atlas of Small Things", titles(list, null).get(0));
        assertFalse(titles(list, null).contains("Midnight Ferry"));
        sort = (Spinner) menuDialog(list, R.id.filterMenu).findViewById(R.id.sort_by_value);
        assertEquals("Title", sort.getSelectedItem());
    }

    /** All Movies' genre dialog narrows the list to the genre chosen. */
    @Test
    public void genreDialogFiltersAllMovies() {
        // Catalog.genres is static and may hold genres from an earlier load, so it is cleared to
        // make the wait see this list's own load.
        Catalog.genres.clear();
        Activity list = allMovies();
        Host.waitFor(() -> Catalog.genres.size() > 0);
        AlertDialog dialog = menuDialog(list, R.id.genreMenu);
        tap(dialog.getListView(), "Comedy");
        done(dialog);
        Host.waitFor(() -> titles(list, null).size() == 15);
        assertTrue(titles(list, null).containsAll(Arrays.asList("Paper Kingdoms", "Lantern Road")));
    }

    /** A list without titles says so, once after a re-sort; an unreachable server shows an error that closes the list. */
    @Test
    public void assetListEmptyMessageAndErrorDialog() {
        Host.signIn("alice");
        // The section is built by hand, so AssetListActivity is opened directly with its path
        // rather than through a row.
        Activity empty = open(new Section("Kids", "/category/movie/genre/kids?subscription=none"));
        Host.waitFor(() -> Host.visibleText(empty).contains("There are no titles here yet."));
        // Pressing Done with no change re-sorts the empty list; the count then proves the empty
        // message is not added twice.
        done(menuDialog(empty, R.id.filterMenu));
        Host.settle(1500);
        assertEquals(1, Collections.frequency(Host.visibleText(empty), "There are no titles here yet."));
        // With the server stopped, the Drama list's load fails and its error dialog must close the
        // screen.
        StubServer.stop();
        Activity failed = open(new Section("Drama", "/category/movie/genre/drama?subscription=none"));
        assertErrorCloses(failed);
    }

    /** The Genres row lists the genres; one opens that genre's titles. */
    @Test
    public void genreListOpensGenreTitles() {
        tap(rows(banner(tab(Host.signIn("alice"), 0, "movies"), 3), 1), "Genres");
        Activity genres = Host.launch(Host.nextStarted());
        ListView view = rows(genres.findViewById(R.id.genre_list), 1);
        assertEquals(Arrays.asList("Action", "Comedy", "Drama", "Family", "Thriller", "Documentary"), rows(view));
        tap(view, "Comedy");
        Activity list = Host.launch(Host.nextStarted());
        assertEquals("Comedy", list.getTitle().toString());
        assertEquals(15, titles(list, null).size());
        assertTrue(titles(list, null).contains("Lantern Road"));
    }

    /** Multicultural lists the languages; one opens its titles. */
    @Test
    public void multiculturalLanguageOpensItsTitles() {
        Activity main = Host.signIn("alice");
        shadowOf(main).clickMenuItem(R.id.multiculturalMenu);
        ListView view = rows(Host.launch(Host.nextStarted()).findViewById(R.id.list), 1);
        assertEquals(Arrays.asList("Italiano", "Punjabi", "Portugues"), rows(view));
        tap(view, "Italiano");
        assertEquals(Arrays.asList("Il Giardino Segreto"), titles(Host.launch(Host.nextStarted()), null));
    }

    /** An unreachable server shows an error whose button closes Multicultural. */
    @Test
    public void multiculturalErrorDialogCloses() {
        Host.signIn("alice");
        StubServer.stop();
        assertErrorCloses(Host.launch(MulticulturalActivity.class, new Intent()));
    }

    /**
     * Waits for the dialog, checks that FAILED is visible, presses the positive button and expects
     * the screen to be finishing.
     */
    private static void assertErrorCloses(Activity activity) {
        AlertDialog error = awaitDialog();
        assertTrue(Host.visibleText(activity).contains(FAILED));
        done(error);
        assertTrue(activity.isFinishing());
    }

    /**
     * Signs in, opens All Movies from the Movies rows and waits for its first titles; the titles
     * call is made only for that wait.
     */
    private static Activity allMovies() {
        tap(rows(banner(tab(Host.signIn("alice"), 0, "movies"), 3), 1), "All Movies");
        Activity list = Host.launch(Host.nextStarted());
        titles(list, null);
        return list;
    }

    /**
     * Puts the Section under the "section" extra, the same key that section() reads by default.
     */
    private static Activity open(Section section) {
        return Host.launch(AssetListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AssetListActivity.class).putExtra("section", section));
    }

    /**
     * Asserts the intent's target screen, then returns its Parcelable extra, "section" unless
     * another key is passed; the cast goes to whatever type the caller expects.
     */
    private static <T> T section(Intent intent, Class<?> screen, String... extra) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return (T) intent.getParcelableExtra(extra.length > 0 ? extra[0] : "section");
    }

    /**
     * Selects the action bar tab at index and waits until a fragment with the tag exists; the
     * index and the tag must name the same tab.
     */
    private static Fragment tab(Activity main, int index, String tag) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(index));
        Host.waitFor(() -> main.getFragmentManager().findFragmentByTag(tag) != null);
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Selects every tab whose text matches; when none matches nothing is selected.
     */
    private static void tab(Activity list, String text) {
        ActionBar bar = list.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (bar.getTabAt(i).getText().toString().equals(text)) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
    }

    private static List<String> tabs(Activity list) {
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < list.getActionBar().getTabCount(); i++) {
            tabs.add(list.getActionBar().getTabAt(i).getText().toString());
        }
        return sorted(tabs);
    }

    /**
     * Waits until the fragment holds exactly the given number of features; a tab that is not a
     * BannerFragment fails the cast.
     */
    private static BannerFragment banner(Fragment tab, int features) {
        BannerFragment fragment = (BannerFragment) tab;
        Host.waitFor(() -> fragment.getFeatures().size() == features);
        return fragment;
    }

    /**
     * The slides are two levels inside hero_banner_id: the first child of its first child.
     */
    private static ViewGroup slides(BannerFragment fragment) {
        ViewGroup banner = (ViewGroup) fragment.getBannerView().findViewById(R.id.hero_banner_id);
        return (ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
    }

    /** The list of a tab or screen once it holds more than min rows. */
    @SuppressWarnings("unchecked")
    private static <T extends AbsListView> T rows(Object owner, int min) {
        // A Fragment is searched for R.id.listing; any other owner must itself be the list. The
        // wait is for a count above min - 1, which means at least min rows.
        View view = owner instanceof Fragment ? ((Fragment) owner).getView().findViewById(R.id.listing) : (View) owner;
        Host.waitFor(() -> ((AbsListView) view).getCount() > min - 1);
        return (T) view;
    }

    /** The titles of an asset list once it has loaded. */
    private static List<String> titles(Activity list, String tag) {
        // With a null tag the single list in asset_list_container is used, otherwise the tab
        // fragment with that tag.
        Host.waitFor(() -> list.getFragmentManager().findFragmentById(R.id.asset_list_container) != null
                || list.getFragmentManager().findFragmentByTag(tag) != null);
        Fragment fragment = tag == null ? list.getFragmentManager().findFragmentById(R.id.asset_list_container)
                : list.getFragmentManager().findFragmentByTag(tag);
        AbsListView view = (AbsListView) fragment.getView().findViewById(R.id.asset_list);
        // Waits for more than one adapter entry, then keeps only entries that are Content, so
        // other entries never show up as titles.
        Host.waitFor(() -> view.getAdapter().getCount() > 1);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i) instanceof Content) {
                titles.add(((Content) view.getAdapter().getItem(i)).getName());
            }
        }
        return titles;
    }

    /**
     * Sorts a copy so the caller's list is left unchanged; a null comparator means natural String
     * order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        copy.sort(null);
        return copy;
    }

    private static AlertDialog menuDialog(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return awaitDialog();
    }

    private static AlertDialog awaitDialog() {
        // Waits until the most recent dialog is showing, then casts it, so callers must expect an
        // AlertDialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button and waits for the dialog to close, so the next step sees the
     * result it applied.
     */
    private static void done(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !dialog.isShowing());
    }

    /**
     * Builds a new view for every position with no convertView, so rows scrolled out of sight are
     * read too and on-screen children are left untouched.
     */
    private static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Taps the first row whose text matches; a missing row fails with the full list of rows in the
     * message.
     */
    private static void tap(AbsListView list, String row) {
        int i = rows(list).indexOf(row);
        assertTrue(row + " not in " + rows(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /**
     * Depth-first: the text of every TextView inside is joined in child order, and a view without
     * any TextView gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
