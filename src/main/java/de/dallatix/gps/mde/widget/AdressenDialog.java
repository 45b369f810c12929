/*
 * Edits an address held in a caller-supplied ContentValues. show() builds the form, fills the five
 * fields from the keys strasse, nr, plz, ort and land, and installs its own positive button
 * handler. That handler writes all five texts back into the same map and only then calls the
 * listener given to setPositiveButton. The country field is a FilterableAutocomplete whose list
 * comes from the sorted "Laender" data, and the soft keyboard is forced open in show() and hidden
 * again in dismiss().
 */
package de.dallatix.gps.mde.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.tools.Consts;

public class AdressenDialog extends KioskDialog {

    private EditText inputStrasse;
    private EditText inputNr;
    private EditText inputPlz;
    private EditText inputOrt;
    private FilterableAutocomplete inputLand;

    private android.content.DialogInterface.OnClickListener onPositiveClickListener;

    /**
     * Shared map that is read in show() and overwritten on save; getValue() hands back this same
     * instance, so callers see the saved values in the object they passed in.
     */
    private ContentValues value;

    public AdressenDialog(Context context, ContentValues value) {
        super(context);
        this.value = value;
    }

    @Override
    public void show() {

        setTitle("Wohnadresse");
        View v = getLayoutInflater().inflate(R.layout.dialog_adressen, null);

        inputStrasse = v.findViewById(R.id.editText1);
        inputNr = v.findViewById(R.id.editText2);
        inputPlz = v.findViewById(R.id.editText3);
        inputOrt = v.findViewById(R.id.editText4);
        inputLand = v.findViewById(R.id.editText5);
        // Length limits per field: street 70, number 10, postcode 5, town 50, country 50
        // characters.
        inputStrasse.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70), Consts.alphaNumericFilter});
        inputNr.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10), Consts.alphaNumericFilter});
        inputPlz.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5), Consts.alphaNumericFilter});
        inputOrt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50), Consts.alphaNumericFilter});
        inputLand.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50), Consts.alphaNumericFilter});

        // Goes through FilterableAutocomplete.setAdapter, which also re-evaluates whether the
        // country field can be typed into.
        inputLand.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line , BaseDataResolver.getInstance().getSortedData("Laender", "_id", "col_0")));

        // Keys missing from the map leave their field empty, so a new address can start from an
        // empty ContentValues.
        if (value.containsKey("strasse")) { inputStrasse.setText(value.getAsString("strasse")); }
        if (value.containsKey("nr"))      { inputNr.setText(value.getAsString("nr")); }
        if (value.containsKey("plz"))     { inputPlz.setText(value.getAsString("plz")); }
        if (value.containsKey("ort"))     { inputOrt.setText(value.getAsString("ort")); }
        if (value.containsKey("land"))    { inputLand.setText(value.getAsString("land")); }

        setView(v, 4, 4, 4, 4);
        // Calls the superclass directly so this handler is the one installed; the override below
        // only records the caller's listener.
        super.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every key is written, even for empty fields, so after saving the map always
                // holds all five keys.
                value.put("strasse", inputStrasse.getText().toString());
                value.put("nr", inputNr.getText().toString());
                value.put("plz", inputPlz.getText().toString());
                value.put("ort", inputOrt.getText().toString());
                value. put("land", inputLand.getEditableText().toString());
                if (onPositiveClickListener != null) {
                    onPositiveClickListener.onClick(dialog, which);
                }
            }
        });
        super.show();
        // Makes the window full width once it is shown.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Focus starts on the street field and the keyboard is forced open; dismiss() closes it
        // again.
        inputStrasse.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    @Override
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        // The listener is called by the own button handler after the values were stored
        super.setPositiveButton(text, null);
        // Called from the handler set up in show(), only after the five values have been put into
        // the map.
        onPositiveClickListener = listener;
    }

    private void setLandSpinnerPosition(String anrede) {
        ArrayAdapter xAdap = (ArrayAdapter) inputLand.getAdapter();
        for (int i = 0; i < xAdap.getCount(); i++) {
            if (TextUtils.equals(anrede, (CharSequence) xAdap.getItem(i))) {
                inputLand.setSelection(i);
                break;
            }
        }
    }


    @Override
    public void dismiss() {
        // inputStrasse is only assigned in show(), so this relies on show() having run before
        // dismiss().
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputStrasse.getWindowToken(), 0);
        super.dismiss();
    }

    /**
     * After a save click this map contains the edited texts under strasse, nr, plz, ort and land.
     */
    public ContentValues getValue() {
        return value;
    }



}
