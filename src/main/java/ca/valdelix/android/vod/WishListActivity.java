/*
 * Wishlist screen that shows the customer's saved items in a list or grid and reloads them from
 * the content adapter on every resume. onResume fetches into the shared customer Session, and
 * refreshAdapter then rebuilds the adapter and the empty-state view from its items. Tapping an
 * item opens its detail screen, and a failed fetch shows a dialog whose OK button closes the
 * screen.
 */
package ca.valdelix.android.vod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import ca.valdelix.android.vod.adapter.AssetAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Session;
import ca.valdelix.android.vod.subscription.content.Content;

public class WishListActivity extends BaseActivity {
	private View footerView;
	private AbsListView listView;
	/**
	 * Points at the shared SodApiClient.customer session, so the items shown are that object's
	 * items list.
	 */
	private Session wishList = SodApiClient.customer;

	/**
	 * A new adapter is set over the same items list on each refresh; an empty list also shows the
	 * empty view.
	 */
	private void refreshAdapter(){ 
		// Set a fresh adapter on the list or grid
		if(listView instanceof ListView){
			((ListView)listView).setAdapter(new AssetAdapter(
								this.getApplicationContext(), wishList.items));
		}else{
			((GridView)listView).setAdapter(new AssetAdapter(
								this.getApplicationContext(), wishList.items));
		}
		 
		View emptyView = findViewById(R.id.empty_list_view);
		if (wishList.items.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The code handles the list view in this layout whether it is a ListView or a GridView.
		setContentView(R.layout.activity_orders);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Analytics.getInstance().trackScreen("Wishlist");
		listView = (AbsListView) findViewById(R.id.orders_list);
		footerView = ((LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.loading_footer, null);
		footerView.setVisibility(View.INVISIBLE);

		// Only a ListView takes the invisible, non-selectable loading footer; GridView has no
		// footer support.
		if(listView instanceof ListView){
			((ListView)listView).addFooterView(footerView, null, false);
		}
		
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {

					// The footer sits after all items, so a row's position indexes wishList.items
					// directly.
					Content item = wishList.items.get(position);

					Intent videoIntent = new Intent(WishListActivity.this,
							AssetDetailActivity.class);
					videoIntent.putExtra("asset", item);
					startActivity(videoIntent);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		VodAdapterGateway.getWishlist(this, wishList, new ApiCallback() {
			@Override
			public void onComplete() {
				refreshAdapter();
			}

			@Override
			public void onError(Throwable e, String errorMessage) {
				new AlertDialog.Builder(WishListActivity.this)
						.setMessage(R.string.request_failed)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										WishListActivity.this.finish();
									}
								}).create().show();
			}
		});
	}
}
