/*
 * Fetches one page of content items from a gateway URL and fills a container with one inflated
 * tile per item, adding a trailing "more" tile when the server's total exceeds what came back.
 * load() adds paging parameters and calls VodAdapterGateway.getAssetList; its callback hides the
 * progress bar and hands the page to showItems. Each item tile opens AssetDetailActivity with its
 * Content on click, while the more tile runs the listener the caller passed in. An empty page
 * hides the container altogether.
 */
package ca.valdelix.android.vod.ui;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.valdelix.android.vod.AssetDetailActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.subscription.content.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a row of assets for display on the main page. Retrieves items from the passed url.
 */
public class AssetRow {

    private String url;
    private LayoutInflater inflater;

    private Map<String, String> params;
    private ViewGroup container;
    private Context context;
    private ProgressBar progressBar;
    private View.OnClickListener moreClickListener;

    public AssetRow(Context context, String url, ViewGroup container, ProgressBar progressBar, View.OnClickListener moreClickListener) {
        this.container = container;
        this.moreClickListener = moreClickListener;
        this.url = url;
        this.progressBar = progressBar;
        // Starts empty; the six-argument constructor replaces it with the caller's map.
        this.params = new HashMap<String, String>();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public AssetRow(Context context, String url, ViewGroup container, ProgressBar progressBar, View.OnClickListener moreClickListener, Map<String, String> params) {
        this(context, url, container, progressBar, moreClickListener);
        // The caller's map is kept by reference, so load() writes its limit and page entries into
        // that same map.
        this.params = params;
    }

    public void load() {
        // Always asks for the first page of 10 items; showItems compares the count received with
        // total to decide on the more tile.
        params.put("limit", Integer.toString(10));
        params.put("page", "1");
        Log.d("HORIZONTAL", "URL: "+url+" PARAMS: "+params.toString());
        VodAdapterGateway.getAssetList(
            url,
            params,
            new ApiCallback() {
                @Override
                public void onError(Throwable error, String message) {
                    Log.d("HORIZONTAL", "FAILURE: "+message);
                }

                @Override
                public void onPage(ArrayList<Content> page, int total) {
                    Log.d("HORIZONTAL", "URL: "+url+" TOTAL: "+total);
                    // The progress bar is hidden only when a page arrives.
                    progressBar.setVisibility(View.GONE);
                    showItems(page, total);
                }
            }
        );

    }

    public void showItems(ArrayList<Content> items, int total) {
        // Clearing first means a second showItems call replaces the tiles instead of appending to
        // them.
        container.removeAllViews();
        if (items.size() == 0) {
            container.setVisibility(View.GONE);
            return;
        }

        for(int i = 0; i < items.size(); i++)
        {
            Content asset = items.get(i);
            RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.asset_list_item,
                    container, false);
            ImageView iconView = (ImageView)item.findViewById(R.id.icon);
            // Loads the image from the asset path with "/width:145" appended.
            Picasso.with(context).load(asset.getPath()+"/width:145").into(iconView);
            TextView titleView = (TextView)item.findViewById(R.id.title);
            titleView.setText(asset.getName());
            item.setOnClickListener(new AssetClickListener(asset));
            container.addView(item);
        }

        // If we have more items than we are showing
        if(items.size() < total) {
            // Example: a total of 25 with 10 items shown adds an eleventh tile, while a total of
            // 10 adds none.
            RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.asset_list_item,
                    container, false);
            ImageView iconView = (ImageView)item.findViewById(R.id.icon);
            // The more tile uses a fixed drawable as its background instead of a Picasso load.
            iconView.setBackgroundResource(R.drawable.poster_more);
            TextView titleView = (TextView)item.findViewById(R.id.title);
            titleView.setText(R.string.more);
            item.setOnClickListener(moreClickListener);
            container.addView(item);
        }
    }

    /**
     * Carries the Content of one tile, so each click opens the matching asset.
     */
    private class AssetClickListener implements View.OnClickListener {
        private Content asset;

        public AssetClickListener(Content asset) {
            this.asset = asset;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), AssetDetailActivity.class);
            intent.putExtra("asset", asset);
            // The new-task flag lets startActivity work even when the view's context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        }
    }

}
