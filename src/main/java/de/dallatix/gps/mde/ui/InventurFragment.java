/*
 * Collects one inventory entry from a form: a start and end receipt number, typed or filled from a
 * QR scan, an issuing number prefilled from Tools.getDienstnummer(), and either a receiving number
 * or the Lager checkbox. save() checks every field, marks each bad one with an error, and writes
 * through the InventurDataSource singleton. A range of exactly 50 numbers becomes one row on the
 * UI thread. A longer range is split into 50-number rows, written in one database transaction on a
 * worker thread behind a modal progress dialog. Scan results come back through onActivityResult
 * and are matched to a field by request code 1001 or 1002.
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.InventurDataSource;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Tools;

import java.sql.Timestamp;
import java.util.Calendar;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;

/**
 * This fragment holds the manual input form for inventur entries
 */
public class InventurFragment extends Fragment {
    /**
     * Range bounds and block size, set by save() on the UI thread and read by the worker thread it
     * starts; size stays 0 when the order check fails.
     */
    long size, bStart, bEnd;
    /**
     * Rows written by the worker thread, shown in its final toast.
     */
    int count = 0;

    public static InventurFragment newInstance() {
        return new InventurFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so no action items appear while this fragment is
        // shown; setHasOptionsMenu(true) in onCreateView is what makes this callback run.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.input_inventur, container, false);

        view.findViewById(R.id.buttonScanBelegnummerStart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1001 routes the scan result to the start field in onActivityResult;
                // 1002 below routes it to the end field.
                Tools.startQrScan(getActivity(), 1001, InventurFragment.this);
            }
        });

        view.findViewById(R.id.buttonScanBelegnummerEnd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tools.startQrScan(getActivity(), 1002, InventurFragment.this);
            }
        });

        ((CheckBox)view.findViewById(R.id.checkBoxLager)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A Lager entry has no receiving number, so the field is hidden; save() then skips
                // its check and stores an empty string.
                view.findViewById(R.id.editOrganNrAn).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        ((EditText)view.findViewById(R.id.editOrganNrVon)).setText(String.valueOf(Tools.getDienstnummer()));

        return view;
    }

    /** save entry to database **/
    private void save() {
        try {
            // Hiding the button first blocks a second tap while this save runs; the error paths
            // and reset() make it visible again.
            getActivity().findViewById(R.id.buttonSave).setVisibility(View.GONE);

            ((EditText)getActivity().findViewById(R.id.editBelegnummerStart)).setError(null);
            ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setError(null);
            ((EditText)getActivity().findViewById(R.id.editOrganNrVon)).setError(null);
            ((EditText)getActivity().findViewById(R.id.editOrganNrAn)).setError(null);

            final String nrStart = ((EditText)getActivity().findViewById(R.id.editBelegnummerStart)).getEditableText().toString();
            String nrEnd = ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).getEditableText().toString();
            String vonNr = ((EditText)getActivity().findViewById(R.id.editOrganNrVon)).getEditableText().toString();
            String anNr = ((EditText)getActivity().findViewById(R.id.editOrganNrAn)).getEditableText().toString();
            final boolean lager = ((CheckBox)getActivity().findViewById(R.id.checkBoxLager)).isChecked();

            boolean error = false;

            final ContentValues values = new ContentValues();
            // Every row from this save, including each 50-number block, shares this one creation
            // timestamp.
            values.put("erstellt", new Timestamp(Calendar.getInstance().getTimeInMillis()).toString());

            // A receipt number must be all digits and exactly Consts.BELEGNUMMER_LENGTH characters
            // long.
            if(nrStart==null||!Tools.isNumeric(nrStart)||nrStart.length()!=Consts.BELEGNUMMER_LENGTH) {
                ((EditText)getActivity().findViewById(R.id.editBelegnummerStart)).setError("Ungültige Eingabe");
                error = true;
            } else {
                values.put("beleg_start", nrStart);
            }

            if(nrEnd==null||!Tools.isNumeric(nrEnd)||nrEnd.length()!=Consts.BELEGNUMMER_LENGTH) {
                ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setError("Ungültige Eingabe");
                error = true;
            } else {
                values.put("beleg_end", nrEnd);
            }

            // The issuing number is stored as typed, without any check.
            values.put("ausgabe_von", vonNr);

            // Runs even when a check above failed; an empty or non-numeric number throws
            // NumberFormatException here, skipping the rest and showing the format toast while the
            // field errors already set stay visible.
            bStart = Long.valueOf(nrStart);
            bEnd = Long.valueOf(nrEnd);
            size = 0;

            // Equal numbers are rejected, so a valid range holds at least two numbers.
            if(bStart>=bEnd) {
                ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setError("Endnummer muss größer sein als die Startnummer");
                error = true;
            } else {
                // Both ends count: start 1000 and end 1099 give size 100, two whole blocks of 50;
                // end 1098 gives 99 and is rejected.
                size = bEnd-bStart+1;
                if((size%50)!=0) {
                    ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setError("Keine 50er Blöcke");
                    error = true;
                }
            }

            // With Lager unchecked the receiving number must be numeric; with it checked, any text
            // left in the hidden field is ignored.
            if(!lager&&(anNr==null||!Tools.isNumeric(anNr))) {
                ((EditText)getActivity().findViewById(R.id.editOrganNrAn)).setError("Ungültige Eingabe");
                error = true;
            } else {
                values.put("ausgabe_an", lager ? "" : anNr);
            }

            if(!error) {
                // Size is a positive multiple of 50 here, so this branch takes exactly 50 numbers
                // and stores the range as entered in a single row.
                if(size<=50) {
                    InventurDataSource.getInstance().save(-1, values);
                    Toast.makeText(getActivity(), "Eintag wurde gespeichert", Toast.LENGTH_SHORT).show();
                    reset();
                } else {
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage("Einträge werden gespeichert...\nBitte warten...");
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    final Activity activity = getActivity();

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // Runs off the UI thread so many inserts don't block it; the shared
                            // values keep erstellt, ausgabe_von and ausgabe_an, and only the
                            // bounds change per row.
                            count = 0;
                            InventurDataSource.getInstance().getDatabase().beginTransaction();
                            // one entry per block of 50
                            for(long i=bStart;i<bEnd; i+=50) {
                                // Each pass writes i to i+49: for 1000 to 1099 that is 1000-1049
                                // and 1050-1099, then i reaches 1100, the loop ends and count is
                                // 2.
                                values.put("beleg_start", String.valueOf(i));
                                values.put("beleg_end", String.valueOf(i+49));
                                InventurDataSource.getInstance().save(-1, values);
                                count++;
                            }
                            // Marking success before endTransaction is what makes all block rows
                            // commit together.
                            InventurDataSource.getInstance().getDatabase().setTransactionSuccessful();
                            InventurDataSource.getInstance().getDatabase().endTransaction();

                            // The toast, the dialog and the views may only be touched on the UI
                            // thread, so the result is posted back there. The activity was taken
                            // before the thread, as the fragment may be detached by now.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, count+" Einträge wurden gespeichert", Toast.LENGTH_SHORT).show();
                                    if (!activity.isDestroyed()) dialog.dismiss();
                                    if (isAdded()) reset();
                                }
                            });
                        }
                    });

                    // The dialog cannot be cancelled, so it stays until the posted result
                    // dismisses it.
                    dialog.show();
                    thread.start();
                }
            } else {
                getActivity().findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
            }

        } catch (NumberFormatException ex) {
            // Reached when a receipt number cannot be parsed as a long.
            Toast.makeText(getActivity(), "Ungültiges Nummernformat", Toast.LENGTH_SHORT).show();
            getActivity().findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Unbekannter Fehler", Toast.LENGTH_SHORT).show();
            getActivity().findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
        }
    }

    /** reset inputs **/
    private void reset() {
        ((EditText)getActivity().findViewById(R.id.editBelegnummerStart)).setError(null);
        ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setError(null);
        ((EditText)getActivity().findViewById(R.id.editOrganNrVon)).setError(null);
        ((EditText)getActivity().findViewById(R.id.editOrganNrAn)).setError(null);

        ((EditText)getActivity().findViewById(R.id.editBelegnummerStart)).setText("");
        ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setText("");
        ((EditText)getActivity().findViewById(R.id.editOrganNrAn)).setText("");
        ((CheckBox)getActivity().findViewById(R.id.checkBoxLager)).setChecked(false);

        // Restores the button hidden at the start of save(); the issuing number keeps its value
        // for the next entry.
        getActivity().findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled scan changes no field.
        if (resultCode == Activity.RESULT_OK) {
            // A null from Tools.resolveQrCode is reported by a toast, yet the switch below still
            // writes it into the matching field.
            String content = Tools.resolveQrCode(IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents());
            if(content==null) Toast.makeText(getActivity(), "Ungültiger QR-Code", Toast.LENGTH_SHORT).show();

            // The request code tells which scan button started the scan; other codes only reach
            // the superclass.
            switch (requestCode) {
                case 1001: {
                    ((EditText)getActivity().findViewById(R.id.editBelegnummerStart)).setText(content);
                    break;
                }
                case 1002: {
                    ((EditText)getActivity().findViewById(R.id.editBelegnummerEnd)).setText(content);
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
