/*
 * Drives the search and help screens as a signed-in customer, using real clicks, keyboard actions
 * and list taps. Each test signs in through Host, opens a screen from the main menu, and waits on
 * the main looper while background requests fill the views. Activities the app starts are only
 * recorded, so the tests fetch the next started intent and launch it to go on. Search tests read
 * the result sections by position, and help tests read and tap topic rows by their text.
 */
package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.subscription.content.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(Host.Runner.class)
public class SearchHelpTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** A search shows TV, movie and subscription results; a result opens, "more" opens the full list. */
    @Test
    public void searchShowsSectionsAndMoreOpensFullList() {
        Activity search = open("alice", R.id.searchMenu);
        ViewGroup results = (ViewGroup) search.findViewById(R.id.results);
        ((EditText) search.findViewById(R.id.searchEditText)).setText("a");
        search.findViewById(R.id.buttonSearchGo).performClick();
        // Results arrive from background requests, so the test waits for all three section views
        // before reading them.
        Host.waitFor(() -> results.getChildCount() == 3);
        assertEquals(Arrays.asList("TV", "Movies", "Subscriptions"), Arrays.asList(
                heading(results, 0), heading(results, 1), heading(results, 2)));
        // The TV section holds 4 rows; the movie section shows 20, while its full list below holds
        // 64.
        assertEquals(4, section(results, 0).getChildCount());
        assertTrue(Host.visibleText(search).contains("Harbour Watch: Low Tide"));
        assertEquals(20, section(results, 1).getChildCount());
        // The TV section shows no "more" link.
        assertEquals(View.GONE, results.getChildAt(0).findViewById(R.id.more).getVisibility());
        // Tapping the first TV result must start the detail screen with the series parcelled in
        // the "asset" extra.
        section(results, 0).getChildAt(0).performClick();
        Intent detail = Host.nextStarted();
        assertEquals(AssetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Harbour Watch", ((Content) detail.getParcelableExtra("asset")).getName());

        results.getChildAt(1).findViewById(R.id.more).performClick();
        // The list screen was only recorded as started, so it is launched here to run.
        Activity list = Host.launch(Host.nextStarted());
        ListView view = (ListView) list.findViewById(R.id.asset_list);
        Host.waitFor(() -> view.getCount() == 64);
    }

    /** An empty query is ignored; the keyboard's search action searches; none found says so, signed in or out. */
    @Test
    public void emptyQueryIgnoredKeyboardSearchNoResults() {
        Activity search = open("alice", R.id.searchMenu);
        EditText query = (EditText) search.findViewById(R.id.searchEditText);
        // Blanks and punctuation count as an empty query: the hint stays and the button stays
        // enabled.
        query.setText("  ?! ");
        search.findViewById(R.id.buttonSearchGo).performClick();
        // Nothing is expected to start, so the looper just runs for a while before checking.
        Host.settle(300);
        assertTrue(Host.visibleText(search).contains("Search movies and TV shows by title."));
        assertTrue(search.findViewById(R.id.buttonSearchGo).isEnabled());

        query.setText("zzz");
        // The keyboard's search action alone must start the search, with no button click.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> Host.visibleText(search).contains("No results found."));
        assertFalse(Host.visibleText(search).contains("Search movies and TV shows by title."));
        // Signed out, a new search must still report no results.
        SodApiClient.logOut(search);
        query.setText("zzzz");
        search.findViewById(R.id.buttonSearchGo).performClick();
        Host.waitFor(() -> Host.visibleText(search).contains("No results found."));
    }

    /** Help lists the topics; one opens its page, whose links open outside the app. */
    @Test
    public void helpTopicOpensPageAndLinksOpenOutside() {
        Activity help = open("alice", R.id.helpMenu);
        ListView topics = topics(help);
        assertEquals(Arrays.asList("Frequently asked questions", "Renting a title", "Parental controls"), rows(topics));
        tap(topics, "Frequently asked questions");
        Activity page = Host.launch(Host.nextStarted());
        assertEquals("Frequently asked questions", page.getTitle().toString());
        WebView web = (WebView) page.findViewById(R.id.item_detail);
        assertEquals("https://vod.provider.example/data/ipad/help/en/faq.html", shadowOf(web).getLastLoadedUrl());

        // Returning true means the app takes the link itself, which it does by starting a VIEW
        // intent, checked next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://register.provider.example/"));
        Intent outside = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://register.provider.example/", outside.getDataString());
    }

    /** A satellite customer in French gets the French satellite topics and pages. */
    @Test
    public void helpFollowsLanguageAndAccountType() {
        // The language is set before sign-in so the help screen reads French from the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_language", "fr").commit();
        ListView topics = topics(open("bob", R.id.helpMenu));
        // Bob gets a different topic list from Alice, in French.
        assertEquals(Arrays.asList("Sur demande par satellite", "Louer un titre"), rows(topics));
        tap(topics, "Sur demande par satellite");
        WebView web = (WebView) Host.launch(Host.nextStarted()).findViewById(R.id.item_detail);
        assertEquals("https://vod.provider.example/data/ipad/help/direct/fr/satellite.html",
                shadowOf(web).getLastLoadedUrl());
    }

    /** On a tablet, the chosen page shows beside the topics, with no new screen. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void helpOnTabletShowsTwoPanes() {
        Activity help = open("alice", R.id.helpMenu);
        tap(topics(help), "Renting a title");
        // A zero wait still runs pending looper work once, so any activity start would already be
        // recorded.
        Host.settle(0);
        assertNull(Host.nextStarted());
        WebView web = (WebView) help.findViewById(R.id.help_detail_container).findViewById(R.id.item_detail);
        assertEquals("https://vod.provider.example/data/ipad/help/en/renting.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Signs in, picks the menu item on the main screen and launches the screen it starts.
     */
    private static Activity open(String customer, int menuItem) {
        Activity main = Host.signIn(customer);
        shadowOf(main).clickMenuItem(menuItem);
        return Host.launch(Host.nextStarted());
    }

    private static ListView topics(Activity help) {
        ListView list = ((ListFragment) help.getFragmentManager().findFragmentById(R.id.item_list)).getListView();
        // The topics load after the screen opens, so the wait ends once the list holds at least
        // one row.
        Host.waitFor(() -> list.getCount() > 0);
        return list;
    }

    private static String heading(ViewGroup results, int i) {
        return ((TextView) results.getChildAt(i).findViewById(R.id.heading)).getText().toString();
    }

    private static ViewGroup section(ViewGroup results, int i) {
        return (ViewGroup) results.getChildAt(i).findViewById(R.id.list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter with no recycled view and reads its text, which
            // requires each row view to be a TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static void tap(ListView list, String row) {
        // The row must be present; its position, row view and id are passed to performItemClick so
        // the list's click listener runs as for a tap.
        int i = rows(list).indexOf(row);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }
}
