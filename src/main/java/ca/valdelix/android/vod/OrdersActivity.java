/*
 * Lists the customer's rentals and opens AssetDetailActivity for the one tapped. onCreate wires
 * the list, which may be a ListView or a GridView depending on the layout. Each time the screen
 * resumes, onResume fetches orders again into the shared session, then rebuilds the adapter from
 * its rentals and toggles the empty-list view.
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

import ca.valdelix.android.vod.adapter.OrderAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Session;
import ca.valdelix.android.vod.subscription.content.Content;

import java.util.List;

public class OrdersActivity extends BaseActivity {
    private AbsListView ordersList;
    /**
     * Inflated with no parent and added, invisible and not selectable, as a footer only when the
     * layout supplies a ListView; the GridView branch adds no footer.
     */
    private View loadingFooter;

    /**
     * This is a reference to the shared static session. fetchOrders is given this session, and
     * updateOrdersView reads orders.rentals after it succeeds.
     */
    private Session orders = SodApiClient.customer;

    private void updateOrdersView() {
        // A new OrderAdapter is built from orders.rentals on every refresh, so the list shows the
        // result of the latest fetch.
        if (ordersList instanceof ListView) {
            ((ListView) ordersList).setAdapter(new OrderAdapter(
                    this.getApplicationContext(), orders.rentals));
        } else {
            ((GridView) ordersList).setAdapter(new OrderAdapter(
                    this.getApplicationContext(), orders.rentals));
        }

        View emptyListView = findViewById(R.id.empty_list_view);
        // For example, 0 rentals shows empty_list_view and 3 rentals hides it.
        if (orders.rentals.size() > 0) {
            emptyListView.setVisibility(View.GONE);
        } else {
            emptyListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        actionBar.setDisplayHomeAsUpEnabled(true);

        Analytics.getInstance().trackScreen("Orders");

        ordersList = (AbsListView) findViewById(R.id.orders_list);
        LayoutInflater inflater =
                (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingFooter = inflater.inflate(R.layout.loading_footer, null);
        loadingFooter.setVisibility(View.INVISIBLE);

        if (ordersList instanceof ListView) {
            ((ListView) ordersList).addFooterView(loadingFooter, null, false);
        }

        // instanceof above is simply false for a null ordersList, so only this block needs the
        // null check.
        if (ordersList != null) {
            ordersList.setVisibility(View.VISIBLE);
            ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The footer is added as not selectable, so pos always falls within
                    // orders.rentals.
                    Content content =
                            orders.rentals.get(pos).getAsset();
                    Intent intent = new Intent(OrdersActivity.this, AssetDetailActivity.class);
                    intent.putExtra("asset", content);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so coming back from a detail screen fetches
        // the list again. The fetch fills the shared session passed in. onList calls super first
        // and then redraws from orders.rentals rather than from result.
        VodAdapterGateway.getOrders(this, orders, new ApiCallback() {
            @Override
            public void onError(Throwable throwable, String responseString) {
                new AlertDialog.Builder(OrdersActivity.this)
                        .setMessage(R.string.request_failed)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        OrdersActivity.this.finish();
                                    }
                                })
                        .create().show();
            }

            @Override
            public <T> void onList(List<T> result) {
                super.onList(result);

                updateOrdersView();
            }
        });
    }
}
