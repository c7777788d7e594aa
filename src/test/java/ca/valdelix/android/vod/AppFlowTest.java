/*
 * Drives the app under Robolectric from the splash screen through browser sign-in, sign-out,
 * settings and the options menu, against a stub server that tests stop and restart to cut the
 * network. Screens are reached by following the intents each screen starts, with Host doing the
 * launching and the browser step. SodApiClient.customer is the shared Session: tests replace it to
 * drop the in-memory profile, or read it to check sign-in state and the saved auth state. The
 * customer name given to Host picks the stub account: alice signs in, while carol and mallory end
 * on a dialog without being signed in.
 */
package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.model.Session;

import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Start, sign in, sign out, settings, options menu. */
@RunWith(Host.Runner.class)
public class AppFlowTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Starts where the launcher would, at SplashActivity, and returns whatever screen that start
     * leads to; the first test checks that screen's type.
     */
    private static Activity startApp() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Host.follow(launch, null);
    }

    /** The start lands on sign-in with nothing saved, else on the main screen or no-network. */
    @Test
    public void startFollowsTheSavedSignIn() {
        assertTrue(startApp() instanceof OAuthLoginActivity);

        // A new Session drops the profile loaded by signIn, but the auth state saved in default
        // SharedPreferences remains, so reaching ControllerActivity and isSignedIn returning true
        // show that the profile is loaded again at start.
        Host.signIn("alice");
        SodApiClient.customer = new Session();
        assertTrue(startApp() instanceof ControllerActivity);
        assertTrue(SodApiClient.customer.isSignedIn());

        // The saved sign-in is still there, but with the server stopped the profile cannot be
        // fetched, so the start ends on NoNetworkActivity.
        SodApiClient.customer = new Session();
        StubServer.stop();
        assertTrue(startApp() instanceof NoNetworkActivity);
    }

    /** A customer signs in through the browser and lands on the main screen. */
    @Test
    public void customerSignsIn() {
        Activity main = Host.signIn("alice");
        assertTrue(main instanceof ControllerActivity);
        // Session.loadProfile copies the customer info "key" into the API key, so this is the key
        // the stub serves for alice.
        assertEquals("k-alice", SodApiClient.customer.getApiKey());
        assertTrue(Host.visibleText(main).contains("Movies"));
    }

    /** An account without VOD gets the dialog; declining signs out back to the sign-in screen. */
    @Test
    public void accountWithoutVodIsTurnedAway() {
        // For carol, signIn returns the sign-in screen with the dialog over it, and the profile is
        // never marked signed in.
        Activity login = Host.signIn("carol");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.no_vod_error), shadowOf(dialog).getMessage().toString());
        assertFalse(SodApiClient.customer.isSignedIn());

        // The negative button declines; it starts LogOutActivity, and following that intent must
        // come back to the sign-in screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent logout = Host.awaitStarted();
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        assertTrue(Host.follow(logout, null) instanceof OAuthLoginActivity);
    }

    /** An unknown name at the authorization page ends in the same dialog. */
    @Test
    public void authorizationErrorShowsTheDialog() {
        Host.signIn("mallory");
        assertEquals("Contact Us", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(SodApiClient.customer.isSignedIn());
    }

    /**
     * A failed token exchange toasts and shows the button again; when the servers go away
     * after the exchange, a toast asks to check the network and the button returns.
     */
    @Test
    public void networkFailureDuringSignInShowsToast() throws InterruptedException {
        // First half: the server stops once the browser redirect has reached
        // RedirectUriReceiverActivity, so the token exchange fails and the request_failed toast is
        // expected once the login button is back.
        Host.launch(OAuthLoginActivity.class, new Intent()).findViewById(R.id.login_button).performClick();
        Host.follow(Host.awaitStarted(), "alice", RedirectUriReceiverActivity.class);
        StubServer.stop();
        Activity refused = Host.follow(Host.nextStarted(), null, OAuthLoginActivity.class);
        Host.waitFor(() -> refused.findViewById(R.id.login_button) != null);
        assertEquals(refused.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());

        // The server returns and old toasts are cleared, so the later wait can only be satisfied
        // by a new toast.
        StubServer.start();
        ShadowToast.reset();
        OAuthLoginActivity login = Host.launch(OAuthLoginActivity.class, new Intent());
        login.findViewById(R.id.login_button).performClick();
        Activity back = Host.follow(Host.awaitStarted(), "alice", OAuthLoginActivity.class);
        // Spins until the main looper has pending work, at most 20 seconds, then waits 300 ms
        // more, so the server stops after the token exchange has answered and before the request
        // that follows it.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        StubServer.stop();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_network),
                ShadowToast.getTextOfLatestToast());
        // The login button must be shown again, so the customer can retry.
        assertTrue(back.findViewById(R.id.login_button).isShown());
    }

    /** Sign out from the menu forgets the session and shows the sign-in screen. */
    @Test
    public void signOutForgetsTheSession() {
        Activity main = Host.signIn("alice");
        shadowOf(main).clickMenuItem(R.id.signin_out);
        Activity screen = Host.follow(Host.nextStarted(), null);
        assertTrue(screen instanceof OAuthLoginActivity);
        assertFalse(SodApiClient.customer.isSignedIn());
        // Session.reset removes the auth_state preference, so loadAuthState returns null only if
        // sign-out went through reset.
        assertNull(SodApiClient.customer.loadAuthState(screen));
        assertEquals(main.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());
    }

    /** Settings shows the rating limits, and French applies app-wide and reopens the main screen. */
    @Test
    public void settingsShowRatingsAndSwitchLanguage() {
        Host.signIn("alice");
        SettingActivity settings = Host.launch(SettingActivity.class, new Intent());
        // The summaries show alice's movie_rating and tv_rating as loaded into the Session by
        // loadProfile.
        assertEquals("14A", settings.findPreference("pref_key_movie_rating").getSummary());
        assertEquals("PG", settings.findPreference("pref_key_tv_rating").getSummary());

        Preference language = settings.findPreference("pref_language");
        // The change listener is called directly with "fr", which is what a choice in the list
        // would trigger; the stored preference is then checked separately.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr");
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("pref_language", null));
        // A language change restarts ControllerActivity, and its "Films" label shows that the
        // French resources are used app-wide.
        Intent reopened = Host.nextStarted();
        assertEquals(ControllerActivity.class.getName(), reopened.getComponent().getClassName());
        Activity main = Host.launch(reopened);
        assertTrue(Host.visibleText(main).contains("Films"));
    }

    /** Each menu item opens its screen, the sign-in item reads Sign out, no mail app toasts. */
    @Test
    public void optionsMenuOpensEachScreen() {
        Activity main = Host.signIn("alice");
        // A PopupMenu provides a real Menu outside the action bar, so onCreateOptionsMenu and
        // onPrepareOptionsMenu can be called directly; the second one sets the sign-in item's
        // title.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertEquals("Sign out", menu.findItem(R.id.signin_out).getTitle().toString());

        // items and screens are parallel arrays: the item at index i must start the screen at
        // index i.
        int[] items = {R.id.searchMenu, R.id.wishListMenu, R.id.ordersMenu, R.id.multiculturalMenu,
                R.id.helpMenu, R.id.settingsMenu};
        Class<?>[] screens = {SearchActivity.class, WishListActivity.class, OrdersActivity.class,
                MulticulturalActivity.class, HelpActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), Host.nextStarted().getComponent().getClassName());
        }

        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // the feedback item finds no mail app and must show the no_email_client toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.feedbackMenu);
        assertEquals(main.getString(R.string.no_email_client_message), ShadowToast.getTextOfLatestToast());
    }
}
