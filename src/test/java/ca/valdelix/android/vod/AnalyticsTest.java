package ca.valdelix.android.vod;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ca.valdelix.android.vod.helper.Analytics;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The analytics SDK keeps its state for the life of the process, as on a device; each test
 * class runs in a JVM of its own, so this class keeps to one test.
 */
@RunWith(Host.Runner.class)
public class AnalyticsTest {

    /** Screens, events and purchases reach the analytics SDK and its collector. */
    @Test
    public void analyticsReachTheCollector() {
        Host.setUp();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Host.follow(launch, null).findViewById(R.id.login_button).performClick();
        Host.follow(Host.awaitStarted(), "alice", ControllerActivity.class);
        Analytics.getInstance().trackPurchase("lic-101-sd", "o-1", "3.99", new HashMap<String, Object>());
        Host.waitFor(() -> String.join("\n", StubServer.analyticsHits()).contains("products="));
        String hits = String.join("\n", StubServer.analyticsHits());
        assertTrue(hits.contains("pageName=Movies"));
        assertTrue(hits.contains("action=vod.android.signInComplete"));
        assertTrue(hits.contains("products=%3Blic-101-sd%3B1%3B3.99"));
    }
}
