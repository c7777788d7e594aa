/*
 * Lets the user pick one genre from the shared Catalog.genres list and hands the choice to the
 * hosting AssetListActivity. onCreate must run first, because it caches the host and builds the
 * TitleAdapter that onCreateDialog uses. onCreateDialog preselects the activity's current filter,
 * and a row tap only updates selectedGenre. Done passes selectedGenre to applyFilter and records
 * its label as a screen, while Cancel asks the activity to dismiss the dialog.
 */
package ca.valdelix.android.vod.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.adapter.TitleAdapter;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Catalog;
import ca.valdelix.android.vod.model.GenreCategory;

import java.util.List;

public class GenreDialog extends DialogFragment
{
    /**
     * Same list object as Catalog.genres, so row positions from the dialog index straight into it.
     */
    private List<GenreCategory> genres = Catalog.genres;

    private AssetListActivity activity;

    private TitleAdapter adapter;

    /**
     * Starts as the activity's current filter and is replaced on each row tap; Done applies
     * whatever it holds at that moment.
     */
    private GenreCategory selectedGenre;

    public GenreDialog()
    {
    }

    public static GenreDialog newInstance()
    {
        return new GenreDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Dialog);
        // The host must be an AssetListActivity, or this cast throws ClassCastException.
        this.activity = (AssetListActivity) getActivity();
        this.adapter = new TitleAdapter(getActivity().getApplicationContext(), R.layout.dialog_genre_item, genres);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.selectedGenre = this.activity.getFilter();
        // indexOf returns -1 when the current filter is not in the list, and a checked position of
        // -1 shows no row as checked.
        int pos = genres.indexOf(this.selectedGenre);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Choose Genre");
        dialog.setSingleChoiceItems(adapter, pos, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectedGenre = genres.get(which);
            }
        });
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
                activity.applyFilter(selectedGenre);
                Analytics.getInstance().trackScreen(selectedGenre.getLabel());
            }
        });

        return dialog.create();
    }
}
