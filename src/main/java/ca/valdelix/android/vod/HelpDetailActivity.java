package ca.valdelix.android.vod;

import android.os.Bundle;

import ca.valdelix.android.vod.fragment.HelpDetailFragment;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Link;

/**
 * An activity representing a single Item detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link HelpActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link HelpDetailFragment}.
 */
public class HelpDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);

        actionBar.setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity.
        if (savedInstanceState == null) {
            // On recreation the system restores the earlier fragment, so adding one here as well
            // would stack a second copy.
            Bundle arguments = new Bundle();
            
            // The Link comes from the "item_id" extra set by HelpActivity in single-pane mode. Its
            // name is used both as the title and as the analytics event.
            Link aLink = getIntent().getParcelableExtra(
                    "item_id");

            setTitle(aLink.getName());
            Analytics.getInstance().trackEvent("Help", aLink.getName());

            arguments.putParcelable(
                    "item_id",
                    aLink);

            HelpDetailFragment fragment = new HelpDetailFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.help_detail_container, fragment)
                    .commit();
        }
    }
}
