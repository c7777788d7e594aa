package ca.valdelix.android.vod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.model.Session;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * The host's part under Robolectric: runs the app's activities as Android would start them,
 * lets background requests reach the stand-ins, and plays the browser during sign-in.
 */
public class Host {
    private static final String BROWSER = "org.example.browser";
    private static ActivityController<AuthorizationManagementActivity> authorization;

    /**
     * Keeps the stand-ins outside Robolectric's sandbox, so every test class shares one server.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubs.").build();
        }
    }

    /**
     * Android's HttpURLConnection takes a POST body without setDoOutput(true), and the analytics
     * SDK relies on that; the JDK's, which Robolectric runs on, needs it.
     */
    private static void acceptRequestBodies() {
        try {
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    URLConnection connection = new URL(jdkHttps, url.toExternalForm()).openConnection();
                    connection.setDoOutput(true);
                    return connection;
                }
            });
        } catch (IOException | Error alreadySet) {
            // set once per JVM
        }
    }

    /** Starts the stand-ins, forgets earlier state and installs a browser AppAuth accepts. */
    public static void setUp() {
        acceptRequestBodies();
        StubServer.start();
        StubServer.reset();
        SodApiClient.customer = new Session();
        authorization = null;
        // A device holds the network state as a sticky broadcast; the analytics SDK waits for it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = BROWSER;
        info.activityInfo.name = BROWSER + ".Main";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(pm).installPackage(browser);
    }

    /** Runs the main looper until the condition holds, giving background requests time. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause(20);
        }
    }

    /** Runs the main looper for a while, its clock keeping pace (delayed work such as image loads runs). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pause(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent awaitStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Follows the activities the app starts from this intent until none starts for a while, and
     * returns the last one. When the app opens the browser to sign in, the customer named here
     * signs in on the stand-in's page (no customer: the browser is left open and that ends it).
     */
    public static Activity follow(Intent intent, String customer) {
        return follow(intent, customer, null);
    }

    /** As follow(intent, customer), stopping as soon as an activity of the given type starts. */
    public static Activity follow(Intent intent, String customer, Class<? extends Activity> until) {
        Activity current = null;
        while (intent != null) {
            ComponentName component = intent.getComponent();
            if (component == null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (customer == null || authorization == null) {
                    return current;
                }
                intent = browse(intent.getData().toString(), customer);
                continue;
            } else if (component.getClassName().equals(AuthorizationManagementActivity.class.getName())) {
                if (authorization == null || authorization.get().isFinishing()) {
                    authorization = Robolectric.buildActivity(AuthorizationManagementActivity.class, intent)
                            .setup();
                } else {
                    authorization.newIntent(intent).restart().resume();
                }
            } else {
                current = launch(intent);
                if (current.getClass() == until) {
                    return current;
                }
            }
            intent = quietNext(3000);
        }
        return current;
    }

    /** The browser's part: the customer signs in on the stand-in's page, which redirects back. */
    private static Intent browse(String url, String customer) {
        authorization.pause().stop();
        String redirect = StubServer.authorize(url, customer);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        back.setClass(RuntimeEnvironment.getApplication(), RedirectUriReceiverActivity.class);
        back.addCategory(Intent.CATEGORY_BROWSABLE);
        return back;
    }

    private static Intent quietNext(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = nextStarted();
            if (next != null) {
                return next;
            }
            pause(20);
        }
        return null;
    }

    /** Signs the customer in through the app's own sign-in screen and returns the main screen. */
    public static Activity signIn(String customer) {
        OAuthLoginActivity login = launch(OAuthLoginActivity.class, new Intent());
        login.findViewById(R.id.login_button).performClick();
        return follow(awaitStarted(), customer, ControllerActivity.class);
    }

    /** The text a person sees: visible text views of the activity and of a showing dialog. */
    public static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
