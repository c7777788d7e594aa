/*
 * Places one order and shows its outcome. onCreate reads the asset, price and license extras,
 * wires the retry and cancel buttons, and on a first creation calls processOrder. processOrder
 * shows the status text and spinner and asks the gateway for a license. A JSON reply leads to
 * showOrderConfirmation, which records the purchase in analytics and loads a confirmation page in
 * a new WebView; an error leads to showError, which shows the error panel. Retry runs processOrder
 * again with the same extras.
 */
package ca.valdelix.android.vod;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Episode;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessOrderActivity extends BaseActivity {
    private Content asset;
    private String license;
    private String price;

    private LinearLayout successContent;
    private LinearLayout errorContent;
    private TextView statusText;
    private ProgressBar loadingSpinner;

    /**
     * Every panel is reset first, so a retry starts from the same state as the first attempt, with
     * only the status text and spinner visible.
     */
    private void processOrder() {
        statusText.setText(R.string.processing_order_msg);
        statusText.setVisibility(View.VISIBLE);
        successContent.setVisibility(View.GONE);
        errorContent.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        VodAdapterGateway.getLicense(this, SodApiClient.customer, asset, license,
                new ApiCallback() {
            @Override
            public void onError(Throwable error, String message) {
                super.onError(error, message);
                showError();
            }

            @Override
            public void onJson(JSONObject responseJson) {
                super.onJson(responseJson);
                showOrderConfirmation(responseJson);
            }
        });
    }

    private void showOrderConfirmation(JSONObject responseJson) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        // Episodes are reported as TV with the parent's name in front, so a parent named "Show"
        // and an episode "Pilot" give "Show - Pilot". Any other asset is reported as a Movie under
        // its own name.
        if (asset instanceof Episode) {
            properties.put("Type", "TV");
            properties.put("Name", ((Episode) asset).getParent().getName() +
                    " - " + asset.getName());
        } else {
            properties.put("Type", "Movie");
            properties.put("Name", asset.getName());
        }

        // Stays null when the reply has no results.order_id. The JSON error is only logged, and
        // the purchase is still tracked with a null order id and no OrderId property.
        String orderId = null;
        try {
            JSONObject results = responseJson.getJSONObject("results");
            orderId = results.getString("order_id");
            properties.put("OrderId", orderId);
        } catch (JSONException e) {
            Log.v("Analytics", e.toString());
        }
        Analytics.getInstance().trackPurchase(license, orderId, price, properties);

        setTitle(R.string.order_completed_title);
        statusText.setVisibility(View.GONE);
        successContent.setVisibility(View.VISIBLE);
        WebView webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(layoutParams);
        boolean isDirect = SodApiClient.customer.isDirect();

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The language comes from the "pref_language" setting, falling back to the device
        // language. Only "fr", compared without case, selects French, so "FR" counts and any other
        // value gets English. With the isDirect choice below, this picks one of four confirmation
        // pages.
        String languagePref = sharedPrefs.getString("pref_language",
                Locale.getDefault().getLanguage());
        boolean isFrench = languagePref.equalsIgnoreCase("fr");

        String url;
        if (isDirect) {
            url = isFrench ? "https://vod.provider.example/data/mobile/satproviderorderconfirmation/order_confirmation_french.html" :
                    "https://vod.provider.example/data/mobile/satproviderorderconfirmation/order_confirmation_english.html";
        } else {
            url = isFrench ? "https://vod.provider.example/data/mobile/providerorderconfirmation/order_confirmation_french.html" :
                    "https://vod.provider.example/data/mobile/providerorderconfirmation/order_confirmation_english.html";
        }
        webView.loadUrl(url);

        // A fresh WebView is created for each confirmation and added to successContent, which was
        // made visible above.
        successContent.addView(webView);
        errorContent.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
    }

    private void showError() {
        statusText.setText("");
        statusText.setVisibility(View.VISIBLE);
        successContent.setVisibility(View.GONE);
        errorContent.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Both listeners are field initializers that run at construction, so they are set before
     * onCreate attaches them to the buttons.
     */
    private View.OnClickListener tryAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processOrder();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_order);

        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = this.getIntent().getExtras();
        // asset, price and license are expected in the extras. license goes to the license
        // request, and together with price it is reported in the purchase event.
        asset = extras.getParcelable("asset");
        price = extras.getString("price");
        license = extras.getString("license");

        successContent = (LinearLayout) findViewById(R.id.success_content);
        errorContent = (LinearLayout) findViewById(R.id.error_content);
        statusText = (TextView) findViewById(R.id.status);
        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        View tryAgainButton = findViewById(R.id.try_again_button);
        tryAgainButton.setOnClickListener(tryAgainListener);
        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        // The order is placed once; a recreated activity does not order again.
        if (savedInstanceState == null) {
            processOrder();
        }
    }
}
