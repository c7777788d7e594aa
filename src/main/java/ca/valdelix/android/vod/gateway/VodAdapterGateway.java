/*
 * Wraps the provider's VOD and sign-in HTTP endpoints as static, callback-driven calls. Each
 * public method builds a parameter map (from the Session, a link's query string, or both) and a
 * JsonResponseListener, then hands them to a RestClient from createRequest and starts a GET or
 * POST. On success the listener parses the JSON into model objects and reports them through an
 * ApiCallback hook such as onList, onPage, onJson, onComplete or onCode; on failure it reports
 * onError. On every path the listener calls onStart last, after the result or the error. Static
 * state is the optional sharedClient and the lazily built JwtValidator used by getUserInfo.
 */
package ca.valdelix.android.vod.gateway;

import android.content.Context;
import android.util.Log;

import ca.valdelix.android.vod.model.Asset;
import ca.valdelix.android.vod.model.GenreCategory;
import ca.valdelix.android.vod.model.Link;
import ca.valdelix.android.vod.model.MulticulturalSection;
import ca.valdelix.android.vod.model.Session;
import ca.valdelix.android.vod.model.Subscription;
import ca.valdelix.android.vod.model.TvSection;
import ca.valdelix.android.vod.subscription.content.ContentFactory;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Episode;
import ca.valdelix.android.vod.subscription.content.Series;
import ca.valdelix.android.vod.subscription.content.Pricing;
import ca.valdelix.android.vod.subscription.content.Rental;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodAdapterGateway {

    /**
     * When non-null, createRequest returns this same instance for every call, so each call's
     * setters overwrite whatever the previous call configured on it.
     */
    private static RestClient sharedClient;
    /**
     * Created on first use by getJwtValidator and then reused, so values set on it by one call
     * remain until the next call replaces them.
     */
    private static JwtValidator jwtValidator;

    /**
     * Lazily creates the single validator on first call and returns that same object afterwards;
     * the check is not synchronized.
     */
    public static JwtValidator getJwtValidator(){
        if (jwtValidator == null){
            jwtValidator = new JwtValidator();
        }
        return jwtValidator;
    }


    private static Map<String, String> parseQueryParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            URI uri = new URI(url);
            List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(uri, "UTF-8");
            if (nameValuePairs != null) {
                for (NameValuePair nameValuePair : nameValuePairs) {
                    // A name repeated in the query keeps only its last value, because later puts
                    // overwrite earlier ones.
                    params.put(nameValuePair.getName(), nameValuePair.getValue());
                }
            }
        } catch (URISyntaxException e) {
        }
        // A URL that fails URI parsing falls through the empty catch and yields an empty map, so
        // the request goes out with no parameters rather than failing.
        return params;
    }

	/**
	 * Loads the wishlist with a callback that adds no behaviour, so the only lasting effect is the
	 * customer.setItems call made by the three-argument overload.
	 */
	public static void getWishlist(Context context,  final Session customer) {

        getWishlist(context, customer, new ApiCallback() {

        });
    }

    /**
     * Fetches pricing for one asset; the URL is the adapter base, then the asset's price path,
     * then the customer's API key, joined with no separator, so any slashes must come from
     * getPriceUrl.
     */
    public static void getAssetPrice(Context context, final Session customer, final Content asset, final ApiCallback busTask) {

        String url = "https://vod.provider.example/adapter/customer/" +
                asset.getPriceUrl() + customer.getApiKey();
        Map<String, String> params = customer.toParams();

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The response nests prices by API key, so the code goes down into "prices"
                    // and then into the entry for the key of SodApiClient.customer.
                    json = json.getJSONObject("prices");
                    json = json.getJSONObject(SodApiClient.customer.getApiKey());
                    Pricing pricing = new Pricing(json);
                    busTask.onLoaded(pricing);
                } catch (Exception e) {
                    Log.e("VODAdapterGateway", "Error parsing asset price", e);
                    busTask.onError(e, "Error parsing asset price");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setContext(context);
        client.setCustomer(customer);
        client.setUrl(url);
        client.setParams(params);
        client.setResponseListener(responseListener);
        client.get();
    }


    /**
     * Requests a license for an order; Locale.US makes %d render the asset id with ASCII digits
     * whatever the device locale, and code is inserted as given.
     */
    public static void getLicense(Context context, final Session customer, final Content asset, String code, final ApiCallback busTask) {

        String url = String.format(Locale.US, "https://vod.provider.example/adapter/customer/order/%d/license/%s", asset.getId(), code);
        Map<String, String> params = customer.toParams();

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // The raw response is passed through unparsed, so the caller owns reading the
                // license fields.
                busTask.onJson(json);
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setContext(context);
        client.setCustomer(customer);
        client.setUrl(url);
        client.setParams(params);
        client.setResponseListener(responseListener);
        // Turns on setAddParamsToQuery for this POST, as the wishlist add and remove calls also do
        // before their POSTs with customer parameters.
        client.setAddParamsToQuery(true);
        client.post();
    }

    /**
     * Fetches every order sorted by title with adult content excluded and the customer's TV and
     * movie rating limits applied.
     */
    public static void getOrders(Context context, final Session customer, final ApiCallback listener) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("adult", "0");
        params.put("tv_ratings", customer.getTvRating());
        params.put("movie_ratings", customer.getMovieRating());
        params.put("sort", "title");
        // Added after the fixed entries, so any same-named key from customer.toParams replaces
        // them.
        params.putAll(customer.toParams());

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<Rental> rentals = new ArrayList<>();
                    int total = json.getInt("count");
                    // When count is zero or negative the "assets" array is never read, so the
                    // session ends up with an empty list instead of a parse error.
                    if (total > 0) {
                        JSONArray arr = json.getJSONArray("assets");
                        for (int ii = 0; ii < arr.length(); ii++) {
                            JSONObject rentalJson = arr.getJSONObject(ii);
                            Rental order = new Rental(rentalJson);
                            rentals.add(order);
                        }
                    }
                    // The list is stored on the session before the listener is told, so a listener
                    // reading customer.rentals sees the new orders.
                    customer.rentals = rentals;
                    listener.onList(rentals);
                } catch (JSONException e) {
                    // On a parse error customer.rentals keeps its previous value and onList is not
                    // called.
                    listener.onError(e, "Error parsing orders list");
                }
                listener.onStart();
            }

            @Override
            public void onError(IOException error) {
                listener.onError(error, error.getMessage());
                listener.onStart();
            }
        };

        RestClient client = createRequest();
        client.setContext(context);
        client.setCustomer(customer);
        client.setUrl("https://vod.provider.example/adapter/customer/orders/all/");
        client.setParams(params);
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Posts to the sign-in userinfo endpoint; when verify is true the response is held back until
     * the stored ID token passes JWT validation.
     */
    public static void getUserInfo(final Context context, final Session customer, final boolean verify, final ApiCallback listener) {

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(final JSONObject json) {
                if (verify) {
                    // Reads the ID token from the auth state kept for the customer, so the
                    // customer must have signed in first.
                    String jwt = customer.loadAuthState(context).getIdToken();
                    // optString yields an empty string when "sub" is missing, so the subject check
                    // runs with an empty value instead of throwing.
                    String subject = json.optString("sub");

                    // The validator is a shared singleton, so jwt, subject, audience and callback
                    // set here replace those of any earlier call; two verifications running at
                    // once would share these fields.
                    JwtValidator validator = getJwtValidator();
                    validator.setJwt(jwt);
                    validator.setSubject(subject);
                    validator.setAudience("YOUR_AUDIENCE_ID");
                    validator.setCallback(new ApiCallback() {
                        @Override
                        public void onComplete() {
                            super.onComplete();
                            // The userinfo JSON reaches the listener only from the validator's
                            // onComplete, so callers receive it after the token has been checked.
                            listener.onJson(json);
                            listener.onStart();
                        }

                        @Override
                        public void onError(Throwable error, String message) {
                            super.onError(error, message);
                            listener.onError(error, message);
                            listener.onStart();
                        }
                    });
                    // Verification finishes asynchronously, so onSuccess returns before the
                    // listener hears anything on this path.
                    validator.verifyAsync();
                } else {
                    // Without verification the response is delivered right away.
                    listener.onJson(json);
                    listener.onStart();
                }
            }

            @Override
            public void onError(IOException error) {
                listener.onError(error, error.getMessage());
                listener.onStart();
            }
        };

        RestClient client = createRequest();
        client.setContext(context);
        client.setCustomer(customer);
        client.setUrl("https://signin.provider.example/idp/userinfo.openid");
        client.setResponseListener(responseListener);
        client.post();

    }

    /**
     * Loads the subscriptions feed; isDirect selects the satellite feed, otherwise the web feed.
     * No context or customer is set on the client.
     */
    public static void getSubscriptions(final Session customer, final ApiCallback busTask) {
        String url = customer.isDirect() ?
                "https://vod.provider.example/data/satellite/subscriptions/subscriptions.json" :
                "https://vod.provider.example/data/web/subscriptions/subscriptions.json";

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
                    JSONArray jsonSubscriptions = json.getJSONArray("subscriptions");
                    for (int ii = 0; ii < jsonSubscriptions.length(); ii++) {
                        JSONObject obj = (JSONObject) jsonSubscriptions.get(ii);
                        Subscription subscription = new Subscription(obj);
                        // Only subscriptions whose isAssetList is true are kept, so the list given
                        // to onList can be shorter than the JSON array.
                        if (subscription.isAssetList()) {
                            subscriptions.add(subscription);
                        }
                    }
                    busTask.onList(subscriptions);
                } catch (JSONException e) {
                    busTask.onError(e, "Error parsing subscriptions json");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setUrl(url);
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Loads the multicultural language sections; the parameter map is empty, so the request
     * carries no query parameters.
     */
    public static void getMulticulturalLanguages(final ApiCallback busTask) {
        HashMap<String, String> params = new HashMap<>();

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<MulticulturalSection> languages = new ArrayList<>();
                    JSONArray jsonLanguages = json.getJSONArray("languages");
                    for (int ii = 0; ii < jsonLanguages.length(); ii++) {
                        JSONObject obj = jsonLanguages.getJSONObject(ii);
                        MulticulturalSection section = new MulticulturalSection(obj);
                        languages.add(section);
                    }
                    busTask.onList(languages);
                } catch (JSONException e) {
                    Log.e("VODAdapterGateway", "Error parsing multicultural languages list", e);
                    busTask.onError(e, "Error parsing multicultural languages list");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setParams(params);
        client.setUrl("https://vod.provider.example/adapter/content/languages");
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Loads hero banners from a link whose query string is moved into the parameter map and
     * removed from the URL, so setUrl gets the bare path.
     */
    public static void getBanners(String url, final ApiCallback busAsset) {

        Map<String, String> params = parseQueryParams(url);
        url = stripQuery(url);

        RestClient client = createRequest();
        client.setUrl(url);
        client.setParams(params);

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<Asset> assets = new ArrayList<>();
                    JSONArray jsonHeroes = json.getJSONArray("heroes");
                    for (int ii = 0; ii < jsonHeroes.length(); ii++) {
                        JSONObject obj = (JSONObject) jsonHeroes.get(ii);
                        Asset asset = new Asset(obj);
                        // Heroes for which isAsset returns false are dropped.
                        if (asset.isAsset()) {
                            assets.add(asset);
                        }
                    }
                    busAsset.onList(assets);
                } catch (Exception e) {
                    busAsset.onError(e, "Error parsing banners json");
                }
                busAsset.onStart();
            }

            @Override
            public void onError(IOException error) {
                busAsset.onError(error, error.getMessage());
                busAsset.onStart();
            }
        };
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Loads one page of mixed content; a null params map is replaced by a new one, while a map
     * passed in is changed in place by the putAll below.
     */
    public static void getAssetList(final String url, Map<String, String> params, final ApiCallback busTask) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // Values from the URL's own query overwrite same-named caller values, since they are added
        // second; e.g. caller page=1 with "...?page=3" sends page=3.
        params.putAll(parseQueryParams(url));
        String link = stripQuery(url);

        RestClient client = createRequest();
        client.setParams(params);
        client.setUrl(link);

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<Content> assets = new ArrayList<>();
                    int total = json.getInt("count");
                    // A count of zero or less skips reading "assets", giving an empty page with
                    // that total.
                    if (total > 0) {
                        JSONArray arr = json.getJSONArray("assets");
                        for (int ii = 0; ii < arr.length(); ii++) {
                            JSONObject assetJson = arr.getJSONObject(ii);
                            ContentFactory factory = new ContentFactory(assetJson);
                            // ContentFactory picks the Content subtype from each asset's JSON, so
                            // the list may mix kinds.
                            assets.add(factory.create());
                        }
                    }
                    // total is the server's count field, not the size of the list just built.
                    busTask.onPage(assets, total);
                } catch (JSONException e) {
                    Log.e("VODAdapterGateway", "Error parsing asset list", e);
                    busTask.onError(e, "Error parsing asset list");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };
        client.setResponseListener(responseListener);
        client.get();
    }


    /**
     * Loads the episodes of one series; like getAssetList it merges the URL's query into params
     * (mutating a passed map) and requests the bare URL.
     */
    public static void getEpisodeList(final String url, Map<String, String> params, final ApiCallback ctrl, final Series season) {

        if (params == null) {
            params = new HashMap<String, String>();
        }
        Map<String, String> paramsFromUrl = parseQueryParams(url);
        String link = stripQuery(url);

        // Merged after the caller's entries, so URL values win on duplicate names.
        params.putAll(paramsFromUrl);

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<Episode> episodes = new ArrayList<>();
                    // Unlike getAssetList there is no count check, so a response without an
                    // "assets" array is reported as a parse error.
                    JSONArray arr = json.getJSONArray("assets");
                    for (int ii = 0; ii < arr.length(); ii++) {
                        JSONObject obj = arr.getJSONObject(ii);
                        // Each episode is built with a reference to the given series, which is
                        // what addToWishlist and removeFromWishlist read through getParent to
                        // build episode URLs.
                        Episode episode = new Episode(obj, season);
                        episodes.add(episode);
                    }
                    ctrl.onList(episodes);
                } catch (JSONException e) {
                    Log.e("VODAdapterGateway", "Error parsing asset list", e);
                    ctrl.onError(e, "Error parsing asset list");
                }
                ctrl.onStart();
            }

            @Override
            public void onError(IOException error) {
                ctrl.onError(error, error.getMessage());
                ctrl.onStart();
            }
        };

        RestClient client = createRequest();
        client.setParams(params);
        client.setUrl(link);
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Returns the sharedClient when one is set. Otherwise it builds a new RestClient
     * with its own HTTP client from RestClient.createHttpClient.
     */
    private static RestClient createRequest() {
        // A new client also gets a new HTTP client from RestClient.createHttpClient, so
        // consecutive calls do not share configuration.
        RestClient client;
        if (sharedClient == null) {
            client = new RestClient();
            client.setHttpClient(RestClient.createHttpClient());
        } else {
            client = sharedClient;
        }

        return client;
    }

    private static String stripQuery(String original) {

        String link = original;
        // '?' starts the query string
        int pos = original.indexOf('?');
        // pos > 0 also leaves a string starting with '?' untouched, since index 0 fails the test.
        if (pos > 0) {
            link = original.substring(0, pos);
        }
        return link;
    }

    /**
     * Adds content to the wishlist only for a signed-in customer; otherwise nothing is sent and
     * busTask is never called, not even onStart.
     */
    public static void addToWishlist(Context context,  final Session customer, final Content content, final ApiCallback busTask) {
        if (customer.isSignedIn()) {
            String url;
            // Episodes are addressed by their parent series id plus their own id; e.g. series 42,
            // episode 7 gives ".../add/asset/42/episode/7".
            if (content instanceof Episode) {
                Episode episode = (Episode) content;
                long seriesId = episode.getParent().getId();
                long episodeId = episode.getId();
                url = String.format(Locale.US, "https://vod.provider.example/adapter/customer/wishlist/add/asset/%d/episode/%d", seriesId, episodeId);
            }
            else {
                url = String.format(Locale.US, "https://vod.provider.example/adapter/customer/wishlist/add/asset/%d", content.getId());
            }
            Map<String, String> params = customer.toParams();

            JsonResponseListener responseListener = new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The response body is ignored; success is signalled only by onComplete.
                    busTask.onComplete();
                    busTask.onStart();
                }

                @Override
                public void onError(IOException error) {
                    busTask.onError(error, error.getMessage());
                    busTask.onStart();
                }
            };

            RestClient client = createRequest();
            client.setContext(context);
            client.setCustomer(customer);
            client.setUrl(url);
            client.setParams(params);
            client.setResponseListener(responseListener);
            client.setAddParamsToQuery(true);
            client.post();
        }
    }


    /**
     * Fetches the wishlist sorted by title with adult content excluded and the customer's rating
     * limits, letting customer.toParams override any same-named key.
     */
    public static void getWishlist(Context context,  final Session customer, final ApiCallback busTask) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("sort", "title");
        params.put("adult", "0");
        params.put("tv_ratings", customer.getTvRating());
        params.put("movie_ratings", customer.getMovieRating());
        params.putAll(customer.toParams());

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<Content> assets = new ArrayList<>();
                    int total = json.getInt("count");
                    if (total > 0) {
                        JSONArray arr = json.getJSONArray("assets");
                        for (int ii = 0; ii < arr.length(); ii++) {
                            JSONObject assetJson = arr.getJSONObject(ii);
                            ContentFactory factory = new ContentFactory(assetJson);
                            assets.add(factory.create());
                        }
                    }
                    // The parsed items are stored on the session and onComplete carries no data,
                    // so callers read the wishlist from customer after completion.
                    customer.setItems(assets);
                    busTask.onComplete();
                } catch (JSONException e) {
                    Log.e("VODAdapterGateway", "Error parsing wish list", e);
                    busTask.onError(e, "Error parsing wish list");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setContext(context);
        client.setCustomer(customer);
        client.setUrl("https://vod.provider.example/adapter/customer/wishlist/");
        client.setParams(params);
        client.setResponseListener(responseListener);
        client.get();
    }


    /**
     * Loads the channel sections, choosing the satellite or web feed by isDirect just as
     * getSubscriptions does.
     */
    public static void getChannels(final Session customer, final ApiCallback busTask) {
        String url = customer.isDirect() ?
                "https://vod.provider.example/data/satellite/channels/channels.json" :
                "https://vod.provider.example/data/web/channels/channels.json";

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    ArrayList<TvSection> channels = new ArrayList<TvSection>();
                    JSONArray jsonChannels = json.getJSONArray("channels");
                    for (int ii = 0; ii < jsonChannels.length(); ii++) {
                        JSONObject obj = (JSONObject) jsonChannels.get(ii);
                        TvSection channel = new TvSection(obj);
                        // Channels whose isAssetList is false are left out.
                        if (channel.isAssetList()) {
                            channels.add(channel);
                        }
                    }
                    busTask.onList(channels);
                } catch (JSONException e) {
                    busTask.onError(e, "Error parsing channels json");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setUrl(url);
        client.setResponseListener(responseListener);
        client.get();
    }


    /**
     * Fetches a single item from a link, splitting its query into parameters as the list calls do.
     */
    public static void getAsset(String link,  final ApiCallback busAsset) {

        Map<String, String> params = parseQueryParams(link);
        String url = stripQuery(link);

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // This listener has no try block, so an exception from ContentFactory is not
                // turned into onError and onStart is not reached.
                ContentFactory factory = new ContentFactory(json);
                Content asset = factory.create();
                // The single item is delivered through onCustomer.
                busAsset.onCustomer(asset);
                busAsset.onStart();
            }

            @Override
            public void onError(IOException error) {
                busAsset.onError(error, error.getMessage());
                busAsset.onStart();
            }
        };

        RestClient client = createRequest();
        client.setParams(params);
        client.setUrl(url);
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Mirror of addToWishlist using the remove endpoints; with a signed-out customer no request is
     * sent and no callback fires.
     */
    public static void removeFromWishlist(Context context,  final Session customer, final Content content, final ApiCallback busTask) {
        if (customer.isSignedIn()) {
            String url;
            if (content instanceof Episode) {
                Episode episode = (Episode) content;
                long seriesId = episode.getParent().getId();
                long episodeId = episode.getId();
                // Uses the same series-then-episode id order as the add URL.
                url = String.format(Locale.US, "https://vod.provider.example/adapter/customer/wishlist/remove/asset/%d/episode/%d", seriesId, episodeId);
            }
            else {
                url = String.format(Locale.US, "https://vod.provider.example/adapter/customer/wishlist/remove/asset/%d", content.getId());
            }
            Map<String, String> params = customer.toParams();

            JsonResponseListener responseListener = new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    busTask.onComplete();
                    busTask.onStart();
                }

                @Override
                public void onError(IOException error) {
                    busTask.onError(error, error.getMessage());
                    busTask.onStart();
                }
            };

            RestClient client = createRequest();
            client.setContext(context);
            client.setCustomer(customer);
            client.setUrl(url);
            client.setParams(params);
            client.setResponseListener(responseListener);
            client.setAddParamsToQuery(true);
            client.post();
        }
    }

    /**
     * Loads the customer profile and reports the outcome as a SodApiClient result code through
     * onCode rather than as an object.
     */
    public static void getCustomerInfo(Context context, final Session customer, final ApiCallback listener) {

        Map<String, String> params = customer.toParams();

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing "cable_customer" field counts as false, so such accounts get
                // RESULT_NON_SHAW_CUSTOMER and the profile is not loaded.
                boolean isCableCustomer = json.optBoolean("cable_customer", false);
                if (!isCableCustomer) {
                    listener.onCode(SodApiClient.RESULT_NON_SHAW_CUSTOMER);
                } else {
                    try {
                        // The profile is written into the session before RESULT_SUCCESS is sent,
                        // so a listener reacting to the code sees the loaded fields.
                        customer.loadProfile(json);
                        listener.onCode(SodApiClient.RESULT_SUCCESS);
                    } catch (JSONException e) {
                        listener.onCode(SodApiClient.RESULT_UNKNOWN_ERROR);
                    }
                }
                listener.onStart();
            }

            @Override
            public void onError(IOException error) {
                listener.onError(error, error.getMessage());
                listener.onStart();
            }
        };

        RestClient client = createRequest();
        client.setContext(context);
        client.setCustomer(customer);
        client.setUrl("https://vod.provider.example/adapter/customer/info/");
        client.setParams(params);
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Loads genre categories from a link, turning its query string into parameters and requesting
     * the bare URL.
     */
    public static void getGenres(String link, final ApiCallback busTask) {

        Map<String, String> params = parseQueryParams(link);
        String url = stripQuery(link);

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A missing "genres" array raises JSONException, which is logged and reported
                    // through onError.
                    JSONArray jsonGenres = json.getJSONArray("genres");
                    List<GenreCategory> genres = new ArrayList<GenreCategory>();

                    for (int ii = 0; ii < jsonGenres.length(); ii++) {
                        genres.add(new GenreCategory(jsonGenres.getJSONObject(ii)));
                    }
                    busTask.onList(genres);
                } catch (JSONException e) {
                    Log.e("VODAdapterGateway", "Error parsing genres list", e);
                    busTask.onError(e, "Error parsing genres list");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setUrl(url);
        client.setParams(params);
        client.setResponseListener(responseListener);
        client.get();
    }

    /**
     * Loads help page links from a link, splitting its query into parameters the same way.
     */
    public static void getHelpPages(String link, final ApiCallback busTask) {

        Map<String, String> params = parseQueryParams(link);
        String url = stripQuery(link);

        JsonResponseListener responseListener = new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // The list is created before the try, but on a parse error it is not delivered;
                // only onError and then onStart are called.
                List<Link> pages = new ArrayList<Link>();
                try {
                    JSONArray jsonLinks = json.getJSONArray("helpPages");
                    for (int ii = 0; ii < jsonLinks.length(); ii++) {
                        JSONObject obj = (JSONObject) jsonLinks.get(ii);
                        Link item = new Link(obj);
                        pages.add(item);
                    }
                    busTask.onList(pages);
                } catch (JSONException e) {
                    busTask.onError(e, "Error parsing help");
                }
                busTask.onStart();
            }

            @Override
            public void onError(IOException error) {
                busTask.onError(error, error.getMessage());
                busTask.onStart();
            }
        };

        RestClient client = createRequest();
        client.setUrl(url);
        client.setParams(params);
        client.setResponseListener(responseListener);
        client.get();
    }
}
