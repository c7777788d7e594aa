/*
 * Lazily created single instance that forwards tracking to the com.adobe.mobile SDK. Screen states
 * and VOD events send a shared, empty-by-default params map. Purchases send a per-call copy of the
 * caller's map with product fields added. Session methods start and pause lifecycle collection.
 */
package ca.valdelix.android.vod.helper;

import com.adobe.mobile.Config;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
        private Map<String, Object> params = new HashMap<String, Object>();
        private static Analytics instance;
        private final String prefix = "vod.android.";

        private Analytics() {};

        public static Analytics getInstance() {
                if (instance == null) {
                        instance = new Analytics();
                }
                return instance;
        }

        public void logMessage(int line, String msg) {
        }

        public void startSession(Activity a) {
                Config.collectLifecycleData(a);
        }

        public void trackScreen(String screen){
                com.adobe.mobile.Analytics.trackState(screen, params);
        }

        public void trackEvent(String category, String action){
                // Category and action are joined into one state name, e.g. "Player - Play".
                trackScreen(category + " - " + action);
        }
        
        public void trackPurchase(String sku, String id, String price, Map<String, Object> baseParams) {
        	Map<String, Object> p = new HashMap<String, Object>(baseParams);
        	// Product string fields are ";sku;quantity;price" with quantity fixed at 1, e.g.
        	// ";X;1;4.99".
        	p.put("&&products", ";" + sku + ";1;" + price);
        	p.put(prefix + "purchase", "1");
        	p.put(prefix + "purchaseid", id);
        	com.adobe.mobile.Analytics.trackAction("purchase", p);
        }

        public void trackEventWithParams(String event, Map<String, Object> baseParams){
        	com.adobe.mobile.Analytics.trackAction(event, baseParams);
        }

        public void endSession() {
                Config.pauseCollectingLifecycleData();
        }

        public void startAppSession(Activity a) {
                // Uses the application context so no activity is held by the SDK.
                Config.setContext(a.getApplicationContext());
        }
        
        public void trackVodEvent(String event){
        	// Event names get the "vod.android." prefix, e.g. "MovieTab" becomes
        	// "vod.android.MovieTab".
        	com.adobe.mobile.Analytics.trackAction(prefix + event, params);
        }
}
