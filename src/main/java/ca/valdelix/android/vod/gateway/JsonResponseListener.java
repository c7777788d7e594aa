package ca.valdelix.android.vod.gateway;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Receives the answer of a RestClient request, on the main thread.
 */
public interface JsonResponseListener {

    void onSuccess(JSONObject json);

    /**
     * An org.apache.http.client.HttpResponseException when the server answered with an error
     * status, another ClientProtocolException when its answer was not a JSON object, and any
     * other IOException when it could not be reached.
     */
    void onError(IOException error);
}
