/*
 * Shows a full-screen dialog that cannot be cancelled by touch or back press, where the user
 * enters a licence plate and its country, fills a Mandat and reports results through
 * OnMandatCallback. Choosing a country with a space in its text stores its code and table ID on
 * the Mandat. Save has two paths. A Mandat prefilled from OCR goes straight back. Otherwise the
 * plate is normalised, the country's col_2 value is appended, and the result goes through
 * OcrParser, which sets district and plate before onSaved. Any edit to a prefilled plate clears
 * fromOcr, so the next save takes the parser path.
 */
package de.dallatix.gps.mde.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.OcrParser;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.FilterableAutocomplete;

public class QuickVormerkDialog extends DialogFragment {
    /**
     * Record filled by the country watcher and the parser callback. The no-argument constructor
     * leaves onMandatCallback null, so every button that calls the callback, and onCancel, rely on
     * the three-argument constructor.
     */
    private Mandat mandat;
    /**
     * Picks the prefill and the save path. It is cleared by the plate watcher as soon as the user
     * edits a prefilled plate.
     */
    private boolean fromOcr;
    private OnMandatCallback onMandatCallback;
    private Button buttonHandypark, buttonSave;

    public QuickVormerkDialog() {
        mandat = new Mandat();
    }

    public QuickVormerkDialog(Mandat mandat, boolean fromOcr, OnMandatCallback onMandatCallback) {
        this.mandat = new Mandat();
        this.mandat = mandat;
        this.fromOcr = fromOcr;
        this.onMandatCallback = onMandatCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_quick_vormerkung, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The "gps" preferences hold the OCR flags and the mode_mpark switch read below.
        SharedPreferences prefs = getActivity().getSharedPreferences("gps", Context.MODE_PRIVATE);
        final FilterableAutocomplete editLPCountry = view.findViewById(R.id.editLPCountry);
        final EditText editLp = view.findViewById(R.id.editLp);
        buttonHandypark = view.findViewById(R.id.buttonHandypark);
        buttonSave = view.findViewById(R.id.buttonSave);
        Button buttonExit = view.findViewById(R.id.buttonExit);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                // cancel() rather than dismiss() makes onCancel run, which reports
                // onCanceled(false).
                getDialog().cancel();
            }
        });
        Button buttonDienstende = view.findViewById(R.id.buttonDienstende);
        buttonDienstende.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                onMandatCallback.onDienstende();
            }
        });
        Button buttonOcr = view.findViewById(R.id.buttonOcr);
        buttonOcr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                // onCanceled(true) tells the host the user wants OCR again. The dismiss variant
                // tolerates being called after the activity saved its state.
                onMandatCallback.onCanceled(true);
                dismissAllowingStateLoss();
            }
        });
        // The OCR button appears only when both flags are set. Both default to false, so it is
        // hidden until configured.
        if (prefs.getBoolean("ocr_enable", false) && prefs.getBoolean("ocr_valid", false)) {
            buttonOcr.setVisibility(View.VISIBLE);
        } else {
            buttonOcr.setVisibility(View.GONE);
        }
        boolean mPark = Tools.getBooleanSetting(prefs, "mode_mpark", R.bool.mode_mpark);
        if (mPark) {
            buttonHandypark.setVisibility(View.VISIBLE);
        } else {
            buttonHandypark.setVisibility(View.GONE);
        }
        buttonSave.setEnabled(true);
        // Country entry is capped at five characters.
        editLPCountry.setMaxLength(5);
        // Suggestions come from the sorted "Laender" table, built from the column names passed
        // here.
        editLPCountry.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, BaseDataResolver.getInstance().getSortedData("Laender", "_id", "col_1", "col_0")));
        editLPCountry.setCanHasCustomEntry(false);
        editLPCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int row, int pos, int count) {
                // Text without a space is ignored, so partial typing does not overwrite the
                // Mandat.
                if (!arg0.toString().contains(" ")) {
                    return;
                }
                // The country code is the first space-separated token; for input "X Y" it is "X".
                String laenderkennzeichen = arg0.toString().split(" ")[0].trim();
                // The table ID is looked up by matching col_1 against that code, and both values
                // are stored together.
                int id = BaseDataResolver.getInstance().getIntID("Laender", new String[][]{{"col_1", laenderkennzeichen}});
                mandat.setLaenderkennzeichen(laenderkennzeichen);
                mandat.setLaenderkennzeichenID(id);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // A prefilled Mandat keeps its OCR country; a manual entry starts at "A".
        if (fromOcr) {
            editLPCountry.setSelectionText(mandat.getLaenderkennzeichen(), false);
        } else {
            editLPCountry.setSelectionText("A", false);
        }
        buttonHandypark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clears any earlier error so only the current check's message shows.
                editLp.setError(null);
                String lp = editLp.getEditableText().toString();
                if (TextUtils.isEmpty(lp)) {
                    editLp.setError("Kennzeichen eingeben!");
                    return;
                }
                // Receives the plate text exactly as typed, without the normalising that Save
                // applies.
                onMandatCallback.onHandypark(lp);
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editLp.setError(null);
                // Uppercases and strips spaces and hyphens, e.g. "w-12 ab" becomes "W12AB".
                String lp = editLp.getEditableText().toString().toUpperCase().replace(" ", "").replace("-", "");
                if (TextUtils.isEmpty(lp)) {
                    editLp.setError("Kennzeichen eingeben!");
                    return;
                }
                // The OCR path returns the Mandat unchanged. Because any edit clears fromOcr, this
                // only happens while the field still holds the prefilled text.
                if (fromOcr) {
                    onMandatCallback.onSaved(mandat);
                    dismissAllowingStateLoss();
                } else {
                    try {
                        // Appends "&" plus the country's col_2 value, e.g. "W12AB&" + value. Any
                        // lookup exception is swallowed and the plate goes on without the suffix.
                        String[] data = BaseDataResolver.getInstance().getData("Laender", "col_2", new String[][]{{"col_1", mandat.getLaenderkennzeichen()}});
                        if (data != null && data.length > 0)
                            lp += "&" + data[0];
                    } catch (Exception e) {
                    }
                    // On success the parser's district and plate go into the Mandat before it is
                    // handed back and the dialog closes. On error the dialog stays open with the
                    // message on the plate field.
                    OcrParser.handleOcr(lp, getActivity(), new OcrParser.ParserCallback() {
                        @Override
                        public void handleOCRParse(String ocr, String pbNew, String kzNew) {
                            mandat.setPolizeilicherBezirk(pbNew);
                            mandat.setKennzeichen(kzNew);
                            onMandatCallback.onSaved(mandat);
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onParseError(String ocr, String msg) {
                            editLp.setError("Ungültiges Format: " + ocr + ", " + msg);
                        }
                    });

                }
            }
        });
        if (fromOcr) {
            // A district of "*" shows only the plate; otherwise the full plate is shown.
            if (TextUtils.equals(mandat.getPolizeilicherBezirk(), "*")) {
                editLp.setText(mandat.getKennzeichen());
            } else {
                editLp.setText(mandat.getFullKennzeichen());
            }
            // In mpark mode the Handypark action fires at once with the prefilled text.
            if (Tools.getBooleanSetting(prefs, "mode_mpark", R.bool.mode_mpark)) {
                view.findViewById(R.id.buttonHandypark).performClick();
            }
            // Added only after setText, so the prefill itself does not clear fromOcr; any later
            // change does.
            editLp.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int row, int pos, int count) {
                    fromOcr = false;
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both the fragment and the dialog are made non-cancelable, so only the Exit button's
        // cancel() leads to onCancel.
        setCancelable(false);
        dialog.setCancelable(false);
        // The title feature must be requested here, before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached through the Exit button; false distinguishes it from the OCR button's
        // onCanceled(true).
        onMandatCallback.onCanceled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the full-screen layout again each time the dialog starts.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Host-side events: Handypark with the raw plate, save with the filled Mandat, cancel with or
     * without an OCR retry, and end of duty.
     */
    public interface OnMandatCallback {
        void onHandypark(String kennzeichen);

        void onSaved(Mandat mandat);

        void onCanceled(boolean withOcr);

        void onDienstende();
    }
}
