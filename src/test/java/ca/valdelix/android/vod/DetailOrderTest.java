/*
 * Drives the detail, wish-list, confirm-order, process-order and orders screens under Robolectric
 * against StubServer and checks what each shows to a signed-in customer. Each test starts from
 * Host.setUp with alice signed in. The helpers build intents, launch activities through Host and
 * poll with Host.waitFor until the network-backed views have appeared. Content passed to a screen
 * is first fetched through VodAdapterGateway.getAsset, so screens receive the same parsed objects
 * the app builds. StubServer.setPaying and StubServer.stop change the server's answers for the
 * calls that follow within the same test.
 */
package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.valdelix.android.vod.adapter.OrderAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Rental;
import ca.valdelix.android.vod.ui.WishlistButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Asset detail, wish list, ordering, orders. */
@RunWith(Host.Runner.class)
public class DetailOrderTest {

    @Before
    public void setUp() {
        Host.setUp();
        // All tests run as alice; the rating limits they expect (14A for movies, PG for the
        // series) are this account's.
        Host.signIn("alice");
    }

    /** Content as the app parses it from the stand-in's JSON. */
    private static Content content(String path) {
        // A one-element array lets the anonymous callback hand back its value, since a captured
        // local must stay effectively final.
        Content[] got = new Content[1];
        VodAdapterGateway.getAsset("https://media.example/adapter/content" + path, new ApiCallback() {
            @Override
            public void onCustomer(Content content) {
                got[0] = content;
            }
        });
        // getAsset answers asynchronously, so this polls until onCustomer has stored the parsed
        // Content.
        Host.waitFor(() -> got[0] != null);
        return got[0];
    }

    private static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * A Content value goes in as a typed extra and anything else is cast to String, so a value of
     * another type throws ClassCastException; the tests pass either "fetchUrl" with a path or
     * "asset" with Content.
     */
    private static AssetDetailActivity detail(String key, Object value) {
        Intent intent = intent(AssetDetailActivity.class);
        if (value instanceof Content) {
            intent.putExtra(key, (Content) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        AssetDetailActivity a = Host.launch(AssetDetailActivity.class, intent);
        // The detail screen counts as loaded once its root view is shown.
        Host.waitFor(() -> a.findViewById(R.id.root).isShown());
        return a;
    }

    /**
     * Wish list and orders screens share the orders_list id; the adapter is set only when their
     * data has arrived.
     */
    private static <T extends Activity> T list(Class<T> type) {
        T a = Host.launch(type, intent(type));
        Host.waitFor(() -> ((AbsListView) a.findViewById(R.id.orders_list)).getAdapter() != null);
        return a;
    }

    /**
     * Orders asset 101 in SD at 3.99; it waits for the error panel, so it only returns when alice
     * is not marked paying.
     */
    private static Activity process() {
        Intent intent = intent(ProcessOrderActivity.class).putExtra("asset", content("/asset/101"))
                .putExtra("license", "lic-101-sd").putExtra("price", "3.99");
        Activity p = Host.launch(ProcessOrderActivity.class, intent);
        Host.waitFor(() -> p.findViewById(R.id.error_content).isShown());
        return p;
    }

    /**
     * Every given text must be among the visible strings, in any order.
     */
    private static boolean shows(Activity a, String... texts) {
        return Host.visibleText(a).containsAll(Arrays.asList(texts));
    }

    /** A movie opened by URL shows its facts and offers Order and the wish list. */
    @Test
    public void movieDetailOffersOrdering() {
        AssetDetailActivity a = detail("fetchUrl", "/asset/101");
        Host.waitFor(() -> a.findViewById(R.id.btn_order_now).isShown());
        // The visible text goes into the failure message so a mismatch shows what was actually on
        // screen.
        assertTrue(Host.visibleText(a).toString(), shows(a, "Northern Lights", "Rated PG", "SD, HD", "Order"));
        assertTrue(a.findViewById(R.id.wishlist_button).isShown());
    }

    /** An episode opens its series, whose episodes expand and collapse, each gated by the TV limit. */
    @Test
    public void episodeOpensItsSeriesWithEpisodes() {
        AssetDetailActivity a = detail("asset", content("/asset/201"));
        ViewGroup episodes = a.findViewById(R.id.episodes);
        // The series answer is asynchronous, so this waits for all three episode rows before
        // checking them.
        Host.waitFor(() -> episodes.getChildCount() == 3);
        assertEquals("Harbour Watch", a.getTitle().toString());
        assertFalse(a.findViewById(R.id.movie_order_buttons).isShown());
        View first = episodes.getChildAt(0).findViewById(R.id.expanded_data);
        View third = episodes.getChildAt(2).findViewById(R.id.expanded_data);
        // Initially only the first episode is expanded; each top-bar click toggles its own row.
        assertTrue(first.isShown());
        assertFalse(third.isShown());
        episodes.getChildAt(0).findViewById(R.id.top_bar).performClick();
        episodes.getChildAt(2).findViewById(R.id.top_bar).performClick();
        assertFalse(first.isShown());
        assertTrue(third.isShown());
        // The third episode is above the PG limit, so its Order button stays hidden.
        assertTrue(shows(a, "Above your rating limit of PG"));
        assertFalse(third.findViewById(R.id.btn_order_now).isShown());
        View order = episodes.getChildAt(0).findViewById(R.id.btn_order_now);
        // The first episode's Order button appears asynchronously, hence a wait instead of an
        // immediate check.
        Host.waitFor(() -> order.getVisibility() == View.VISIBLE);
    }

    /** An 18A movie exceeds alice's 14A limit (no Order), a 14A one is allowed, a coming one has no buttons. */
    @Test
    public void ratingAndAvailabilityGateOrdering() {
        AssetDetailActivity over = detail("asset", content("/asset/104"));
        assertTrue(Host.visibleText(over).toString(), shows(over, "Above your rating limit of 14A"));
        assertFalse(over.findViewById(R.id.btn_order_now).isShown());
        // An over-limit title hides the wish-list button as well as Order.
        assertFalse(over.findViewById(R.id.wishlist_button).isShown());
        AssetDetailActivity limit = detail("asset", content("/asset/103"));
        Host.waitFor(() -> limit.findViewById(R.id.btn_order_now).isShown());
        // A title that is not yet available hides the whole order-button block.
        AssetDetailActivity coming = detail("fetchUrl", "/asset/107");
        assertFalse(coming.findViewById(R.id.movie_order_buttons).isShown());
    }

    /** With the server unreachable each screen, and a series' episodes, show the error dialog. */
    @Test
    public void unreachableServerShowsErrorDialogs() {
        // The series is fetched before the server stops, because content() itself needs an answer.
        Content series = content("/asset/200");
        StubServer.stop();
        for (Intent intent : Arrays.asList(intent(AssetDetailActivity.class).putExtra("fetchUrl", "/asset/101"),
                intent(AssetDetailActivity.class).putExtra("asset", series), intent(WishListActivity.class),
                intent(OrdersActivity.class))) {
            // Keeps the previous dialog so the wait below detects a new dialog by identity rather
            // than by text.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            Activity a = Host.launch(intent);
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.request_failed), shadowOf(dialog).getMessage().toString());
            // Dismissing the error dialog must finish the screen that showed it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.waitFor(a::isFinishing);
        }
    }

    /** The detail button adds a title; the wish list shows it (else its empty view) and opens it to remove. */
    @Test
    public void wishlistButtonAddsAndRemoves() {
        assertTrue(shows(list(WishListActivity.class), "Nothing here yet."));
        WishlistButton add = detail("fetchUrl", "/asset/101").findViewById(R.id.wishlist_button);
        // The click listener is attached only after the screen loaded its state, so clicking
        // earlier would do nothing.
        Host.waitFor(add::hasOnClickListeners);
        add.performClick();
        // The icon switches at once on click, before the server confirms the item at the next
        // line.
        assertSame(add.removeIcon, add.getBackground());
        Host.waitFor(() -> SodApiClient.customer.containsItem(101));

        WishListActivity wishes = list(WishListActivity.class);
        assertTrue(Host.visibleText(wishes).toString(), shows(wishes, "Northern Lights"));
        assertFalse(shows(wishes, "Nothing here yet."));
        AbsListView view = wishes.findViewById(R.id.orders_list);
        // Clicking row 0 starts a detail activity; Host.nextStarted supplies that intent and
        // Host.launch runs it.
        view.performItemClick(view.getChildAt(0), 0, 0);
        AssetDetailActivity opened = (AssetDetailActivity) Host.launch(Host.nextStarted());
        Host.waitFor(() -> opened.findViewById(R.id.root).isShown());
        assertEquals("Northern Lights", opened.getTitle().toString());
        WishlistButton remove = opened.findViewById(R.id.wishlist_button);
        // The reopened detail shows the remove icon because the title is now on the list.
        assertSame(remove.removeIcon, remove.getBackground());
        remove.performClick();
        assertSame(remove.addIcon, remove.getBackground());
        Host.waitFor(() -> !SodApiClient.customer.containsItem(101));
        assertTrue(shows(list(WishListActivity.class), "Nothing here yet."));
    }

    /** A paying customer orders in HD once, even if the screen is recreated, sees the confirmation, the rental in Orders, then Watch on TV. */
    @Test
    public void payingCustomerRentsAMovie() {
        StubServer.setPaying("alice", true);
        AssetDetailActivity a = detail("fetchUrl", "/asset/103");
        Host.waitFor(() -> a.findViewById(R.id.btn_order_now).isShown());
        // Order starts the confirm screen, which the next line launches from the started intent.
        a.findViewById(R.id.btn_order_now).performClick();
        Activity confirm = Host.launch(Host.nextStarted());
        Host.waitFor(() -> confirm.findViewById(R.id.price_section).isShown());
        assertTrue(Host.visibleText(confirm).toString(), shows(confirm, "Harbour of Glass", "$4.99", "$6.99"));
        // Choosing HD before completing is what makes the licence lic-103-hd instead of the SD
        // one.
        confirm.findViewById(R.id.hd_radio_button).performClick();
        confirm.findViewById(R.id.btn_complete_order).performClick();
        Intent order = Host.nextStarted();
        assertEquals("lic-103-hd", order.getStringExtra("license"));

        // Built through an ActivityController rather than Host.launch so the screen can be
        // recreated below.
        ActivityController<ProcessOrderActivity> placing = Robolectric.buildActivity(ProcessOrderActivity.class, order).setup();
        Activity placed = placing.get();
        Host.waitFor(() -> placed.findViewById(R.id.success_content).isShown());
        assertEquals("Order complete", placed.getTitle().toString());
        // The recreated screen places no second order, so no second confirmation comes.
        placing.recreate();
        // Two seconds give a second order's answer time to arrive; the recreated instance must
        // still lack the success panel.
        Host.settle(2000);
        assertFalse(placing.get().findViewById(R.id.success_content).isShown());

        OrdersActivity orders = list(OrdersActivity.class);
        assertTrue(Host.visibleText(orders).toString(), shows(orders, "Harbour of Glass", "47 hours 59 min left"));
        AbsListView view = orders.findViewById(R.id.orders_list);
        view.performItemClick(view.getChildAt(0), 0, 0);
        Activity again = Host.launch(Host.nextStarted());
        assertEquals(AssetDetailActivity.class, again.getClass());
        Host.waitFor(() -> again.findViewById(R.id.btn_watch_on_tv).isShown());
        // A rented title offers Watch on TV in place of Order.
        assertFalse(again.findViewById(R.id.btn_order_now).isShown());
        assertTrue(shows(again, "Harbour of Glass"));
    }

    /** Unpaid, the order shows the error panel and nothing is rented; Cancel closes, Try again retries. */
    @Test
    public void unpaidOrderShowsTheErrorPanel() {
        Activity failed = process();
        assertTrue(shows(failed, "Something went wrong. Please try again later.", "Try Again", "Cancel"));
        // The failed order leaves the orders list empty.
        assertTrue(shows(list(OrdersActivity.class), "Nothing here yet."));
        failed.findViewById(R.id.cancel_button).performClick();
        assertTrue(failed.isFinishing());

        Activity retried = process();
        // Paying is switched on before Try again, so the retry reaches the success panel.
        StubServer.setPaying("alice", true);
        retried.findViewById(R.id.try_again_button).performClick();
        Host.waitFor(() -> retried.findViewById(R.id.success_content).isShown());
    }

    /** An SD-only title offers and orders SD, an HD-only one HD; no price, or no answer, toasts and closes. */
    @Test
    public void confirmOrderHandlesMissingPrices() {
        // Both assets are fetched while the server is still up, since the last loop stops it.
        Content sdOnly = content("/asset/113");
        Content unpriced = content("/asset/106");
        Activity sd = Host.launch(intent(ConfirmOrderActivity.class).putExtra("asset", sdOnly));
        Host.waitFor(() -> sd.findViewById(R.id.price_section).isShown());
        assertFalse(sd.findViewById(R.id.hdPriceLayout).isShown());
        assertTrue(shows(sd, "$2.99"));
        sd.findViewById(R.id.btn_complete_order).performClick();
        assertEquals("lic-113-sd", Host.nextStarted().getStringExtra("license"));

        Activity hd = Host.launch(intent(ConfirmOrderActivity.class).putExtra("asset", content("/asset/105")));
        Host.waitFor(() -> hd.findViewById(R.id.price_section).isShown());
        assertFalse(hd.findViewById(R.id.sdPriceLayout).isShown());
        hd.findViewById(R.id.btn_complete_order).performClick();
        assertEquals("lic-105-hd", Host.nextStarted().getStringExtra("license"));

        // First a title with no price while the server answers, then an SD-only title with the
        // server stopped; both end in the same toast and close.
        for (Content asset : Arrays.asList(unpriced, sdOnly)) {
            if (asset == sdOnly) {
                StubServer.stop();
            }
            // Clearing toasts makes the latest toast the one this launch produced.
            ShadowToast.reset();
            Activity c = Host.launch(intent(ConfirmOrderActivity.class).putExtra("asset", asset));
            Host.waitFor(c::isFinishing);
            assertEquals(c.getString(R.string.unable_to_get_price), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Time left reads in hours or minutes and turns red under three hours. */
    @Test
    public void rentalTimeLeftTurnsRedUnderThreeHours() throws Exception {
        // Values straddle the thresholds: 180 is exactly three hours and stays uncoloured, 179
        // turns red, and 61 against 59 switches from hours to minutes only.
        int[] minutes = {180, 179, 61, 59};
        String[] texts = {"3 hours 0 min left", "2 hours 59 min left", "1 hour 1 min left", "59 min left"};
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        ArrayList<Rental> rentals = new ArrayList<>();
        for (int m : minutes) {
            // The extra 30 seconds keep the whole minutes at m despite time passing before
            // getView, so 180 reads 3 hours 0 min, not 2 hours 59 min.
            String expires = format.format(new Date(System.currentTimeMillis() + m * 60000L + 30000));
            // A Rental is built from JSON holding only Expires and a minimal Asset.
            rentals.add(new Rental(new JSONObject().put("Expires", expires)
                    .put("Asset", new JSONObject().put("id", 101).put("name", "Northern Lights"))));
        }
        OrderAdapter adapter = new OrderAdapter(RuntimeEnvironment.getApplication(), rentals);
        for (int i = 0; i < minutes.length; i++) {
            TextView expires = adapter.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()))
                    .findViewById(R.id.expires);
            assertEquals(texts[i], expires.getText().toString());
            // Only the first row, at three hours, keeps 0xFF555555; every shorter time is red.
            assertEquals(i == 0 ? 0xFF555555 : Color.RED, expires.getCurrentTextColor());
        }
    }
}
