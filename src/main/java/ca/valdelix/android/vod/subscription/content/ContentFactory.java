/*
 * Picks the `Content` subclass for a JSON object from its "episode_url" and "category" keys, then
 * builds it.
 */
package ca.valdelix.android.vod.subscription.content;

import org.json.JSONObject;

public class ContentFactory {

    private JSONObject json;

    public ContentFactory(JSONObject json) {
        this.json = json;
    }

    public Content create() {
        String category = json.optString("category");
        String episodeUrl = json.optString("episode_url");

        Content result;

        // `optString` returns an empty string for a missing key, so the length test decides: a
        // non-empty URL with category "episode" in any case gives `Episode`, any other non-empty
        // URL gives `Series`, and an empty one gives `Movie`.
        if (episodeUrl != null && episodeUrl.length() > 0) {
            if (category.equalsIgnoreCase("episode")) {
                result = new Episode(json);
            } else {
                result = new Series(json);
            }
        } else {
            result = new Movie(json);
        }

        return result;
    }

}
