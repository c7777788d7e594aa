package ca.valdelix.android.vod.gateway;

import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Pricing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives the results of a gateway call. Every method does nothing until overridden, so a caller
 * overrides only the results it cares about. The gateway calls onStart last, after the result.
 */
public abstract class ApiCallback {

    public void onStart() {
    }

    public void onError(Throwable error, String message) {
    }

    public void onLoaded(Pricing pricing) {
    }

    public void onJson(JSONObject json) {
    }

    public <T> void onList(List<T> list) {
    }

    public void onCode(Integer code) {
    }

    public void onComplete() {
    }

    public void onCustomer(Content content) {
    }

    /**
     * One page of a list, with the total number of matches the server reported.
     */
    public void onPage(ArrayList<Content> assets, int total) {
    }
}
