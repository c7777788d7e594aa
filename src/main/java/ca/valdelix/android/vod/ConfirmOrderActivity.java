/*
 * Confirms an order for one asset. onResume checks sign-in, starts the pricing request and binds
 * the title, poster and rating. When pricing arrives, bindPrices shows the SD and HD prices that
 * exist and preselects the only format offered. The complete button then passes the asset with the
 * chosen format, license and price to ProcessOrderActivity and closes this screen. The SD and HD
 * buttons uncheck each other through their click listeners.
 */
package ca.valdelix.android.vod;

import com.squareup.picasso.Picasso;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.helper.MenuHelper;
import ca.valdelix.android.vod.helper.QueryEncoder;
import ca.valdelix.android.vod.model.Session;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Episode;
import ca.valdelix.android.vod.subscription.content.Pricing;

public class ConfirmOrderActivity extends BaseActivity {
    private Content asset;
    private TextView sdPrice;
    private TextView hdPrice;
    private TextView title;
    private TextView rating;
    /**
     * The shared customer session, used for the pricing request.
     */
    private Session session = SodApiClient.customer;
    /**
     * Pricing for asset; null until loadLicense returns, and null again after a failed request.
     */
    private Pricing license;
    private ImageView poster;
    private RadioButton sdButton;
    private RadioButton hdButton;
    private View completeButton;
    private ViewGroup priceSection;
    private ProgressBar progressBar;

    /**
     * An episode's screen title is its parent's name, while the title view still shows the
     * episode's own name.
     */
    private void bindAsset() {
        if (asset instanceof Episode) {
            setTitle(((Episode) asset).getParent().getName());
        } else {
            setTitle(asset.getName());
        }

        title.setText(asset.getName());

        Picasso.with(getApplicationContext()).load(asset.getPath()).into(poster);
        // Wires the complete button; the order it sends depends on which radio button is checked
        // when it is tapped.
        completeButton.setOnClickListener(completeListener);

        String ratingStr = String.format(getResources().getString(R.string.rating_label), asset
                .getRatingCode());
        rating.setText(ratingStr);
    }

    /**
     * Reads license, which stays null until the pricing request returns. If HD is not checked,
     * including when neither button is, SD is ordered; a title offered only in HD has HD checked.
     */
    View.OnClickListener completeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent detailIntent = new Intent(ConfirmOrderActivity.this, ProcessOrderActivity.class);
            detailIntent.putExtra("asset", asset);

            if (hdButton.isChecked()) {
                Analytics.getInstance().logMessage(22, "HD");
                detailIntent.putExtra("format", "hd");
                detailIntent.putExtra("license", license.getLicense("hd"));
                detailIntent.putExtra("price", Double.valueOf(license.getPrice("hd")).toString());
            } else {
                Analytics.getInstance().logMessage(22, "SD");
                detailIntent.putExtra("format", "sd");
                detailIntent.putExtra("license", license.getLicense("sd"));
                detailIntent.putExtra("price", Double.valueOf(license.getPrice("sd")).toString());
            }
            startActivity(detailIntent);
            // Finishing right after startActivity drops this screen from the back stack, so back
            // from ProcessOrderActivity does not return here.
            finish();
        }
    };

    /**
     * A negative price means that format is not offered. For example, SD 3.99 with HD -1 hides the
     * HD row and checks SD, while SD -1 with HD 5.99 hides the SD row and checks HD. A null
     * license shows a toast and finishes, and two negative prices also call finish.
     */
    private void bindPrices() {
        if (license == null) {
            Toast.makeText(this, R.string.unable_to_get_price, Toast.LENGTH_LONG).show();
            finish();
        } else {
            double priceSd = license.getPrice("sd");
            double priceHd = license.getPrice("hd");

            if (priceSd < 0.0 && priceHd < 0.0) {
                finish();
            }

            if (priceHd >= 0.0) {
                String priceHdStr = QueryEncoder.formatPrice(priceHd, this);

                hdPrice.setText(priceHdStr);
            } else {
                findViewById(R.id.hdPriceLayout).setVisibility(ViewGroup.GONE);

                sdButton.setChecked(true);
                hdButton.setChecked(false);
            }

            if (priceSd >= 0.0) {
                String priceSdStr = QueryEncoder.formatPrice(priceSd, this);
                sdPrice.setText(priceSdStr);
            } else {
                // With no SD price, HD is forced on so the complete listener sends HD.
                findViewById(R.id.sdPriceLayout).setVisibility(ViewGroup.GONE);

                hdButton.setChecked(true);
                sdButton.setChecked(false);
            }
        }

        // Reached on every path, including after finish has been called.
        priceSection.setVisibility(View.VISIBLE);
    }

    /**
     * Both outcomes hide the spinner and go through bindPrices; an error clears license so
     * bindPrices takes its null path.
     */
    private void loadLicense() {
        VodAdapterGateway.getAssetPrice(this, session, asset, new ApiCallback() {
            @Override
            public void onLoaded(Pricing pricingData) {
                progressBar.setVisibility(View.GONE);

                license = pricingData;
                bindPrices();
            }

            @Override
            public void onError(Throwable throwable, String description) {
                progressBar.setVisibility(View.GONE);

                license = null;
                bindPrices();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_order);
        actionBar.setDisplayHomeAsUpEnabled(true);

        priceSection = (ViewGroup) findViewById(R.id.price_section);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The asset extra carries the item being ordered; onResume closes the screen when it is
        // missing.
        Bundle bundle = getIntent().getExtras();
        asset = (Content) bundle.getParcelable("asset");

        if (asset instanceof Episode) {
            Analytics.getInstance().logMessage(23, "TV");
        } else {
            Analytics.getInstance().logMessage(23, "Movie");
        }

        title = (TextView) findViewById(R.id.title);
        poster = (ImageView) findViewById(R.id.poster);
        rating = (TextView) findViewById(R.id.rating);
        completeButton = findViewById(R.id.btn_complete_order);
        sdButton = (RadioButton) findViewById(R.id.sd_radio_button);
        hdButton = (RadioButton) findViewById(R.id.hd_radio_button);

        // Clicking SD while it is checked clears HD, keeping the two buttons exclusive.
        sdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdButton.isChecked()) {
                    hdButton.setChecked(false);
                }
            }
        });

        hdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HD clears SD only when it is both checked and enabled.
                if (hdButton.isChecked() && hdButton.isEnabled()) {
                    sdButton.setChecked(false);
                }
            }
        });

        sdPrice = (TextView) findViewById(R.id.sd_price);
        hdPrice = (TextView) findViewById(R.id.hd_price);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = true;
        final int menuItemId = menuItem.getItemId();

        switch (menuItemId) {
            // Up in the action bar logs the back event and closes the screen.
            case android.R.id.home:
                Analytics.getInstance().logMessage(22, "Back");
                finish();
                break;
            default:
                consumed = MenuHelper.handleMenuItem(menuItemId, this);
                break;
        }

        return consumed;
    }

    /**
     * Runs on each resume, so pricing is requested again whenever the screen returns. A signed-out
     * customer or a missing asset closes the screen before any request is made.
     */
    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen("ConfirmOrderActivity");

        if (!SodApiClient.customer.isSignedIn()) {
            finish();
        } else if (asset != null) {
            loadLicense();
            bindAsset();
        } else {
            finish();
        }
    }
}
