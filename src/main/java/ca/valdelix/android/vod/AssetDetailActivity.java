/*
 * Shows the detail screen for one content item and lets the user wishlist, order or watch it.
 * onResume decides whether the item from the launching intent can be bound at once or must first
 * be fetched, and fetchAsset feeds fetched content into bindAsset. bindAsset fills the shared
 * views, then bindOrderButtons applies the rating check and sets up the wishlist and purchase
 * buttons, and bindMovieDetails or bindTvDetails adds the type-specific parts. For a series,
 * loadEpisodes hands the episode list to showEpisodes, which reuses bindOrderButtons inside each
 * episode row. Wishlist and rental state come from the shared session, and buttons are rebound
 * once missing session data has loaded.
 */
package ca.valdelix.android.vod;

import com.squareup.picasso.Picasso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.valdelix.android.vod.config.RatingChecker;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.helper.QueryEncoder;
import ca.valdelix.android.vod.model.Session;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Episode;
import ca.valdelix.android.vod.subscription.content.Movie;
import ca.valdelix.android.vod.subscription.content.Series;
import ca.valdelix.android.vod.ui.VodRatingBar;
import ca.valdelix.android.vod.ui.WishlistButton;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AssetDetailActivity extends BaseActivity {
    /**
     * Set in onResume from the intent, then replaced by fetched content when fetchAsset succeeds;
     * every bind method reads it.
     */
    private Content asset;
    private final String tag = "AssetDetailActivity";
    /**
     * Holds the last episode list returned by loadEpisodes.
     */
    private List<Episode> episodes;
    /**
     * The shared customer session, read when the field is initialised; its rating limits, wishlist
     * items and rentals decide which buttons show.
     */
    private Session session = SodApiClient.customer;

    private ScrollView scrollView;
    private ProgressBar progressBar;

    /**
     * Fills the shared views from asset and swaps the loading spinner for the content, so it must
     * only run once asset is set. It ends with the type-specific binders, so content that is
     * neither a Movie nor a Series gets only the shared views and order buttons.
     */
    private void bindAsset() {
        scrollView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        Analytics.getInstance().trackEvent(tag, asset.getName());

        setTitle(asset.getName());

        ((TextView) findViewById(R.id.title)).setText(asset.getName());

        ImageView poster = (ImageView) findViewById(R.id.poster);
        // With no image path the poster view is left empty.
        if (asset.getPath() != null) {
            Picasso.with(getApplicationContext()).load(asset.getPath()).into(poster);
        }

        ((TextView) findViewById(R.id.description)).setText(asset.getSynopsis());
        VodRatingBar ratingBar = (VodRatingBar) findViewById(R.id.custom_stars);
        ratingBar.setRating((float) asset.getAggregateRating().getStars());
        ratingBar.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.rating))
                .setText(String.format(getResources().getString(R.string.rating_label),
                        asset.getRatingCode()));

        TextView duration = ((TextView) findViewById(R.id.duration));
        // A duration of zero or less hides the field; INVISIBLE keeps its space in the layout.
        if (asset.getDuration() > 0) {
            duration.setText(asset.getDuration() + " minutes");
        } else {
            duration.setVisibility(View.INVISIBLE);
        }

        ((TextView) findViewById(R.id.release_date)).setText(Integer.valueOf(asset.getYear())
                .toString());
        ((TextView) findViewById(R.id.format_info)).setText(QueryEncoder.join(
                asset.getFormats()).toUpperCase(Locale.getDefault()));
        ((TextView) findViewById(R.id.cast_members)).setText(QueryEncoder.join(
                asset.getActors(), ", "));

        // Lookups are scoped to the details container; showEpisodes calls the same method with
        // each episode row's own container.
        bindOrderButtons((ViewGroup) findViewById(R.id.details), asset);
        if (asset instanceof Movie) {
            bindMovieDetails();
        } else if (asset instanceof Series) {
            bindTvDetails();
        }
    }

    /**
     * Sets up ordering for one item inside container, so it serves both the main asset and each
     * episode row. Series, and movies not available today, get no order area at all; otherwise the
     * item's rating code is checked against the session's movie or TV limit. Items that pass get
     * wishlist and purchase buttons; the rest get a message made of the label, a space and the
     * session limit.
     */
    private void bindOrderButtons(ViewGroup container, Content asset) {
        final LinearLayout movieOrderButtons = (LinearLayout) container
                .findViewById(R.id.movie_order_buttons);
        if (asset instanceof Series || (asset instanceof Movie && !((Movie) asset).isAvailableOn(new Date()))) {
            movieOrderButtons.setVisibility(View.GONE);
        } else {
            movieOrderButtons.setVisibility(View.VISIBLE);

            Button loginButton = (Button) container.findViewById(R.id.btn_login);
            TextView exceedsRating = (TextView) container.findViewById(R.id.exceedsRating);
            loginButton.setVisibility(View.GONE);
            exceedsRating.setVisibility(View.GONE);

            // Only a Movie or an Episode can pass; any other content type reaching here always
            // gets the rating message.
            if ((asset instanceof Movie && RatingChecker.isMovieRatingAllowed(
                    asset.getRatingCode(), session.movieRating))
                    || ((asset instanceof Episode && RatingChecker.isTvRatingAllowed(asset
                            .getRatingCode(), session.tvRating)))) {
                bindWishlistButton(container, asset);
                bindPurchaseButtons(container, asset);
            } else {
                exceedsRating.setVisibility(View.VISIBLE);
                // Movies quote the movie limit; every other type quotes the TV limit.
                if (asset instanceof Movie) {
                    exceedsRating.setText(getApplicationContext().getResources().getString(
                            R.string.exceedsRating_label)
                            + " "
                            + session.movieRating);
                } else {
                    exceedsRating.setText(getApplicationContext().getResources().getString(
                            R.string.exceedsRating_label)
                            + " " + session.tvRating);
                }
            }
        }
    }

    /**
     * Requests the series' episodes from url, asking for up to 500 in one call. Success stores and
     * displays them; failure shows a blocking dialog whose OK button closes the screen. asset must
     * be a Series here because it is cast to one.
     */
    private void loadEpisodes(String url) {
        Map<String, String> query = new HashMap<String, String>();
        query.put("limit", "500");

        VodAdapterGateway.getEpisodeList(url, query, new ApiCallback() {
            @Override
            public void onError(Throwable throwable, String description) {
                progressBar.setVisibility(View.GONE);

                // Not cancelable, so OK is the only way out, and it finishes the activity.
                new AlertDialog.Builder(AssetDetailActivity.this)
                        .setMessage(R.string.request_failed)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        AssetDetailActivity.this.finish();
                                    }
                                }).create().show();
            }

            @Override
            public <T> void onList(List<T> list) {
                // Unchecked cast; the gateway is expected to deliver Episode objects for this
                // request.
                episodes = (List<Episode>) list;

                showEpisodes(episodes);
            }
        }, (Series) asset);
    }

    /**
     * Clearing the container first means a second call replaces the rows instead of appending
     * duplicates; one inflated row is then added per episode, in list order.
     */
    private void showEpisodes(List<Episode> episodes) {
        ViewGroup episodeContainer = (ViewGroup) findViewById(R.id.episodes);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        findViewById(R.id.episodeProgressBar).setVisibility(View.GONE);
        episodeContainer.removeAllViews();

        for (int i = 0; i < episodes.size(); i++) {
            Episode episode = episodes.get(i);
            final long episodeId = episode.getId();

            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.episode_list_item,
                    episodeContainer, false);
            final TextView episodeNumber = ((TextView) item.findViewById(R.id.episode_number));
            TextView title = ((TextView) item.findViewById(R.id.title));
            TextView description = ((TextView) item.findViewById(R.id.description));
            ViewGroup topBar = (ViewGroup) item.findViewById(R.id.top_bar);
            TextView length = ((TextView) item.findViewById(R.id.episode_length));
            TextView rating = ((TextView) item.findViewById(R.id.episode_rating));
            TextView expiry = ((TextView) item.findViewById(R.id.episode_expiry));
            final ViewGroup expandedData = (ViewGroup) item.findViewById(R.id.expanded_data);
            final ImageView arrow = (ImageView) item.findViewById(R.id.arrow);

            // The episode id is stored on the row as a Long tag.
            item.setTag(Long.valueOf(episodeId));
            // Episode number 0 is shown as a dash rather than as 0.
            if (episode.getEpisode() == 0) {
                episodeNumber.setText("-");
            } else {
                episodeNumber.setText(Integer.toString(episode.getEpisode()));
            }

            title.setText(episode.getName());
            description.setText(episode.getDescription());
            length.setText(String.format(getResources().getString(R.string.duration_label),
                    episode.getDuration()));
            rating.setText(String.format(getResources().getString(R.string.rating_label), episode
                    .getRatingCode()));

            // Without an expiry date the line is hidden but keeps its space.
            Date expiryDate = episode.getExpiryDate();
            if (expiryDate != null) {
                expiry.setText(String.format(getResources().getString(R.string.available_until_label),
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiryDate)));
            } else {
                expiry.setVisibility(View.INVISIBLE);
            }

            // Each row's expanded area gets its own order, wishlist and rating-message views.
            bindOrderButtons(expandedData, episode);

            // Rows at index 0, 2, 4 and so on get the darker background, giving alternating
            // stripes.
            boolean even = (i % 2 == 0);
            if (even) {
                item.setBackgroundColor(Color.parseColor("#2F2F2F"));
            }

            // Tapping the top bar toggles the expanded area and flips the arrow between right and
            // down.
            topBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandedData.getVisibility() == View.VISIBLE) {
                        expandedData.setVisibility(View.GONE);
                        arrow.setBackgroundResource(R.drawable.arrow_right);
                    } else {
                        expandedData.setVisibility(View.VISIBLE);
                        arrow.setBackgroundResource(R.drawable.arrow_down);
                    }
                }
            });

            // Only the first episode starts expanded.
            if (i == 0) {
                expandedData.setVisibility(View.VISIBLE);
                arrow.setBackgroundResource(R.drawable.arrow_down);
            }

            episodeContainer.addView(item);
        }
    }

    /**
     * Fills movie-only fields; asset must be a Movie. An empty director list hides the whole
     * director row with GONE. When the movie is available today its expiry date is shown under the
     * existing label; when it is not, the label switches to the availability text while the date
     * still comes from getExpiryDate. A null date hides the expiry group in both cases.
     */
    private void bindMovieDetails() {
        ((TextView) findViewById(R.id.genre)).setText(QueryEncoder
                .join(((Movie) asset).getGenres()));
        TextView directorView = ((TextView) findViewById(R.id.director));
        String directorStr = QueryEncoder.join(((Movie) asset).getDirectors(), ", ");
        if (directorStr.length() > 0) {
            directorView.setText(directorStr);
        } else {
            ViewGroup director = (ViewGroup) findViewById(R.id.director_layout);
            director.setVisibility(View.GONE);
        }

        ViewGroup expiry = (ViewGroup) findViewById(R.id.expiry_group);
        if (((Movie) asset).isAvailableOn(new Date())) {
            Date expiryDate = ((Movie) asset).getExpiryDate();
            if (expiryDate != null) {
                ((TextView) findViewById(R.id.expiry_info)).setText(DateFormat.getDateInstance(
                        DateFormat.MEDIUM).format(expiryDate));
            } else {
                expiry.setVisibility(View.INVISIBLE);
            }
        } else {
            Date expiryDate = ((Movie) asset).getExpiryDate();
            if (expiryDate != null) {
                ((TextView) findViewById(R.id.expiry_label)).setText(R.string.available_label);
                ((TextView) findViewById(R.id.expiry_info)).setText(DateFormat.getDateInstance(
                        DateFormat.MEDIUM).format(expiryDate));
            } else {
                expiry.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the wishlist button and sets it to add or remove asset according to the session's
     * wishlist items. If no wishlist is loaded yet, it requests one and calls itself again on
     * completion, so the retry can see the loaded items.
     */
    private void bindWishlistButton(final ViewGroup container, final Content asset) {
        WishlistButton button = (WishlistButton) container.findViewById(R.id.wishlist_button);
        button.setVisibility(View.VISIBLE);
  
        if (session.items == null) {
            VodAdapterGateway.getWishlist(AssetDetailActivity.this, session, new ApiCallback() {
                @Override
                public void onComplete() {
                    super.onComplete();
  
                    bindWishlistButton(container, asset);
                }
            });
        } else if (session.containsItem(asset.getId())) {
            button.setToRemove(asset);
        } else {
            button.setToAdd(asset);
        }
    }

    /**
     * Loads content from fetchUrl; on success it becomes asset and is bound. On failure the dialog
     * appears only while the inherited resumed flag is set; otherwise the spinner stays visible.
     */
    private void fetchAsset(String fetchUrl) {
        VodAdapterGateway.getAsset(fetchUrl, new ApiCallback() {
            @Override
            public void onCustomer(Content content) {
                asset = content;
                bindAsset();
            }

            @Override
            public void onError(Throwable throwable, String description) {
                if (resumed) {
                    progressBar.setVisibility(View.GONE);

                    new AlertDialog.Builder(AssetDetailActivity.this)
                            .setMessage(R.string.request_failed).setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                                        AssetDetailActivity.this.finish();
                                    }
                                }).create().show();
                }
            }
        });
    }

    /**
     * Starts the episode load, then shows the episode area and hides the movie-only fields with
     * INVISIBLE so the layout keeps their space. asset must be a Series.
     */
    private void bindTvDetails() {
        // TODO below URL hard-coded
        loadEpisodes("https://media.example/adapter/content/"
                + ((Series) asset).getEpisodeUrl());

        ((ViewGroup) findViewById(R.id.episode_info)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.director_layout)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.genre)).setVisibility(View.INVISIBLE);
        ((ViewGroup) findViewById(R.id.expiry_group)).setVisibility(View.INVISIBLE);
    }

    private void bindPurchaseButtons(final ViewGroup container, final Content content) {
        final Button orderNow = (Button) container.findViewById(R.id.btn_order_now);
        final Button watchOnTv = (Button) container.findViewById(R.id.btn_watch_on_tv);

        // Null rentals means they are not loaded yet. They are loaded, then this method runs
        // again. Content whose id is already in the session rentals gets Watch on TV instead of
        // Order.
        if (session.rentals != null) {
            if (session.containsRental(content.getId())) {
                orderNow.setVisibility(View.GONE);
                // Already rented, so Watch on TV replaces Order; no click handler is set on it
                // here.
                watchOnTv.setVisibility(View.VISIBLE);
            } else {
                orderNow.setVisibility(View.VISIBLE);
                watchOnTv.setVisibility(View.GONE);

                // Order hands this exact item, movie or episode, to ConfirmOrderActivity under the
                // asset extra.
                orderNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(tag, "ORDER ASSET");

                        Intent detailIntent = new Intent(AssetDetailActivity.this, 
                                ConfirmOrderActivity.class);
                        detailIntent.putExtra("asset", content);
                        startActivity(detailIntent);
                    }
                });
            }
        } else {
            // The callback re-runs this method for the same container and content, so the retry
            // can use the loaded rentals.
            VodAdapterGateway.getOrders(this, session, new ApiCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> void onList(List<T> list) {
                    super.onList(list);
                    
                    bindPurchaseButtons(container, content);
                };
            });
        }
    }

    /**
     * Inflates the layout and starts in the loading state, with content hidden and the spinner
     * shown until bindAsset swaps them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");
        setContentView(R.layout.asset_detail_layout);

        scrollView = (ScrollView) findViewById(R.id.root);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        scrollView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every resume, so the screen is fetched or rebound each time the user returns to it.
     * A fetchUrl extra wins over the asset extra and is appended to the base with no separator. An
     * Episode is replaced by its parent's content, and any other asset is bound directly. The
     * intent is expected to carry extras.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getIntent().getExtras();
        String fetchUrl = bundle.getString("fetchUrl");
        asset = (Content) bundle.getParcelable("asset");
        if (fetchUrl != null) {
            fetchAsset("https://media.example/adapter/content" + fetchUrl);
        } else if (asset instanceof Episode) {
            // TODO below URL hard-coded
            fetchAsset("https://media.example/adapter/content/" + ((Episode) asset).getParentUrl());
        } else {
            bindAsset();
        }
    }
}
