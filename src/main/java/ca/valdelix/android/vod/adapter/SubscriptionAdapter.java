/*
 * Renders Subscription entries in one of two ways, depending on the layout. If the row has an icon
 * view, it is a plain row showing an image that Picasso loads. Otherwise it is a preview row with
 * a more icon and an asset list. For preview rows, getView attaches a listener that opens
 * AssetListActivity with the subscription as the "section" extra. When the list is empty, it
 * starts an AssetRow load from the fixed content base plus the url that logAndGetUrl(null)
 * returns. A recycled row whose title differs from the new subscription is emptied and shows its
 * progress bar so the load runs again.
 */
package ca.valdelix.android.vod.adapter;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.model.Subscription;
import ca.valdelix.android.vod.ui.AssetRow;

import java.util.ArrayList;

public class SubscriptionAdapter extends ArrayAdapter<Subscription> {

	private LayoutInflater inflater;
	private int layoutResId;

	/**
	 * The resource id is kept so that getView inflates the same layout the base class was given.
	 */
	public SubscriptionAdapter(Context context, int resource, ArrayList<Subscription> titles) {
		super(context, resource, titles);
		layoutResId = resource;
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Subscription subscription;
		try {
			subscription = getItem(position);
		} catch(Exception e) {
			Log.e("SubscriptionAdapter", "Error in getView, position is " + position, e);
			subscription = null;
		}

		SubscriptionViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new SubscriptionViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.moreIcon = (ImageView)convertView.findViewById(R.id.moreIcon);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			holder.assetList = (ViewGroup)convertView.findViewById(R.id.asset_list);
			convertView.setTag(holder);
		} else {
			holder = (SubscriptionViewHolder)convertView.getTag();
			// Only a row reused for a different subscription title loses its loaded assets, while
			// a rebind of the same title keeps them.
			if(!holder.title.getText().equals(subscription.getTitle()) && holder.assetList != null) {
				holder.assetList.removeAllViews();
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		}

		holder.title.setText(subscription.getTitle());
		// The icon view marks the plain layout. Without it the preview layout is assumed, and its
		// moreIcon and assetList are used without null checks.
		if(holder.icon != null) {
			Picasso.with(getContext()).load(subscription.getImageUrl()).into(holder.icon);
		} else {
			SubscriptionClickListener clickListener = new SubscriptionClickListener(subscription);
			holder.moreIcon.setOnClickListener(clickListener);
			if(holder.assetList.getChildCount() == 0) {
				String url = "https://vod.example/adapter/content";

				// logAndGetUrl runs only when the list is empty, so it is called once per load
				// rather than on every bind.
				url += subscription.logAndGetUrl(null);
				new AssetRow(convertView.getContext(), url, holder.assetList, holder.progressBar, clickListener).load();
			}
		}

		return convertView;
	}

	/**
	 * Captures the subscription when the row is bound, so a click opens the entry the row showed
	 * at that time.
	 */
	private class SubscriptionClickListener implements View.OnClickListener {

		private Subscription section;

		public SubscriptionClickListener(Subscription section) {
			this.section = section;
		}

		@Override
		public void onClick(View view) {
			Intent openAssetsActivity = new Intent(view.getContext(), AssetListActivity.class);
			openAssetsActivity.putExtra("section", section);
			view.getContext().startActivity(openAssetsActivity);
		}

	}

	/**
	 * Holds a row's child views. icon is null in preview rows, and the list views may be null in
	 * plain rows.
	 */
	public static class SubscriptionViewHolder {
		public TextView title;
		public ViewGroup assetList;
		public ImageView icon;
		public ImageView moreIcon;
		public ProgressBar progressBar;
	}
}
