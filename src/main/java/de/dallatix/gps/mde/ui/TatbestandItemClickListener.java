/*
 * Handles a pick from a dialog listing offence details for the offence number tatNr. It writes
 * that number, the chosen entry's ID and its text into the fragment's fields, closes the dialog,
 * and only then tells the fragment the offence changed, so the fragment sees the new values.
 */
package de.dallatix.gps.mde.ui;

import android.content.DialogInterface;

import de.dallatix.gps.mde.tools.FilterableArrayAdapter;
import de.dallatix.gps.mde.tools.helper.KeyValueItem;

class TatbestandItemClickListener implements DialogInterface.OnClickListener {
    final VormerkEditFragment fragment;
    final FilterableArrayAdapter adapter;
    final int tatNr;

    TatbestandItemClickListener(VormerkEditFragment fragment, FilterableArrayAdapter adapter, int tatNr) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.tatNr = tatNr;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        KeyValueItem entry = (KeyValueItem) adapter.getItem(item);
        fragment.editCaseType.setText(String.valueOf(tatNr));
        fragment.editCaseDetail.setText(String.valueOf(entry.getId()));
        fragment.editCaseDetailText.setText(entry.getText());
        dialog.dismiss();
        fragment.onTatbestandChanged();
    }
}
