/*
 * Shows the sort and filter choices for the hosting AssetListActivity and sends the chosen values
 * back to it. onCreate caches the host. onCreateDialog inflates the form, preloads it from the
 * activity's current sort key, sort order and filter state, and wires the buttons. Done reads the
 * controls, logs the choice and calls applyFilterValues, while Cancel calls the activity's
 * dismissGenreDialog.
 */
package ca.valdelix.android.vod.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.config.AppConfig;
import ca.valdelix.android.vod.helper.Analytics;

import java.util.Arrays;

public class SortFilterDialog extends DialogFragment
{
    private RadioButton ascendingRadio;

    private RadioButton descendingRadio;

    private Spinner     sortSpinner;

    private CheckBox    showOnlyCheckBox;

    private AssetListActivity activity;

    public SortFilterDialog()
    {
    }

    public static SortFilterDialog newInstance()
    {
        return new SortFilterDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                android.R.style.Theme_Holo_Dialog :
                android.R.style.Theme_Dialog);
        // The host must be an AssetListActivity, or this cast throws.
        this.activity = (AssetListActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_dialog, null);
        this.showOnlyCheckBox = (CheckBox) view.findViewById(R.id.show_only_value);
        this.ascendingRadio= (RadioButton) view.findViewById(R.id.ascending_radio_button);
        this.descendingRadio = (RadioButton) view.findViewById(R.id.descending_radio_button);
        this.sortSpinner = (Spinner) view.findViewById(R.id.sort_by_value);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.drop_list_item, getResources().getStringArray(R.array.dialog_filter_list));
        adapter.setDropDownViewResource(R.layout.dropdown_item);
        this.sortSpinner.setAdapter(adapter);
        String currentSort = this.activity.getSortKey();
        // The spinner position is used as an index into AppConfig.sortKeys and sortLabels, so the
        // entries of dialog_filter_list must be in the same order as both arrays.
        int pos = Arrays.asList(AppConfig.sortKeys).indexOf(currentSort);

        if (pos >= 0)
        {
            this.sortSpinner.setSelection(pos);
        }
        else
        {
            // A sort key that is not found in sortKeys falls back to spinner position 3.
            this.sortSpinner.setSelection(3);
        }

        // Only descending is set from the activity; ascending keeps whatever state the layout
        // gives it. getSortOrder must not return null, since equalsIgnoreCase is called on its
        // result.
        if (this.activity.getSortOrder().equalsIgnoreCase("desc"))
        {
            this.descendingRadio.setChecked(true);
        }

        if (this.activity.hasFilter()) {
            this.showOnlyCheckBox.setChecked(true);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activity.dismissGenreDialog();
            }
        });

        dialog.setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Any state other than ascending checked is sent as "desc".
                String order = "desc";
                if (ascendingRadio.isChecked())
                {
                    order = "asc";
                }
                // Set the Sort Base
                final int sortPos = sortSpinner.getSelectedItemPosition();

                String gaNote = "";
                if (showOnlyCheckBox.isChecked())
                    gaNote = "HD Only";

                // For example, with spinner position 0, ascending checked and the box ticked, the
                // message is sortLabels[0] + ": asc: HD Only". An unticked box leaves an empty
                // note after the last colon.
                Analytics.getInstance().logMessage(24, AppConfig.sortLabels[sortPos] + ": " + order + ": " + gaNote);
                activity.applyFilterValues(AppConfig.sortKeys[sortPos], order, showOnlyCheckBox.isChecked());
            }
        });

        return dialog.create();
    }
}
