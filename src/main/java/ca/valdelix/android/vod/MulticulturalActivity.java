/*
 * Shows the multicultural language categories. onCreate finds the views and calls loadCategories.
 * Its gateway callback either stores the list and calls showCategories, or, on error, shows a
 * dialog whose OK button finishes the activity. showCategories swaps the spinner for the list, and
 * each row opens AssetListActivity with the chosen category as the "section" extra.
 */
package ca.valdelix.android.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ca.valdelix.android.vod.adapter.MulticulturalAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.MulticulturalSection;

import java.util.ArrayList;
import java.util.List;

public class MulticulturalActivity extends BaseActivity {

    /**
     * Starts empty and is replaced by the gateway's list. The click handler reads this field by
     * position, which matches the adapter because both use the same list.
     */
    private List<MulticulturalSection> categories =
            new ArrayList<MulticulturalSection>();
    private ListView categoryList;
    private ProgressBar progressBar;

    private void loadCategories(){
        VodAdapterGateway.getMulticulturalLanguages(new ApiCallback() {
            @Override
            public void onError(Throwable throwable, String responseString) {
                // Not cancelable, so neither back nor a tap outside dismisses it; the only way out
                // is OK, which closes this screen.
                new AlertDialog.Builder(MulticulturalActivity.this)
                        .setMessage(R.string.request_failed)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        MulticulturalActivity.this.finish();
                                    }
                                })
                        .create().show();
            }

            @Override
            public <T> void onList(List<T> result) {
                // Unchecked cast that assumes the gateway returns MulticulturalSection items.
                MulticulturalActivity.this.categories = (List<MulticulturalSection>) result;
                MulticulturalActivity.this.showCategories();
            }
        });
    }
    
    private void showCategories(){
        // progressBar and categoryList are assigned in onCreate before loadCategories is called,
        // so both are set by the time the callback gets here.
        progressBar.setVisibility(View.GONE);
        categoryList.setVisibility(View.VISIBLE);
        categoryList.setAdapter(new MulticulturalAdapter(this.getApplicationContext(),
                    R.layout.category_item, this.categories));
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent intent = new Intent(MulticulturalActivity.this, AssetListActivity.class);
                intent.putExtra("section", categories.get(pos));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multicultural);

        actionBar.setDisplayHomeAsUpEnabled(true);
        Analytics.getInstance().trackScreen("Multicultural");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        categoryList = (ListView) findViewById(R.id.list);
        setTitle(R.string.title_multicultural);

        loadCategories();
    }
}
