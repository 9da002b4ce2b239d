/*
 * Builds a single-choice AlertDialog from the adapter with adapter.selectedIndex checked. A tap
 * passes the row's position to the selection listener and then dismisses the dialog. Both setters
 * must be called before the dialog is created, or onCreateDialog or the tap throws
 * NullPointerException.
 */
package com.sollania.sdk.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollania.sdk.view.common.CountryAdapter;
import com.sollania.sdk.view.contract.SelectionListener;

/**
 * Lists the countries as radio buttons; a tap reports the index and closes the dialog.
 */
public class CountryPickerDialog extends DialogFragment {

    private CountryAdapter adapter;
    private SelectionListener selectionListener;

    public void setAdapter(CountryAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(adapter, adapter.selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in the adapter, reported before the
                        // dialog closes.
                        selectionListener.onItemSelected(which);
                        dismiss();
                    }
                })
                .create();
    }

}
