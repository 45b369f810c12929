/*
 * Edits a list of at most eight entries, each with a kind, a number, begin and end times and a
 * text field, passed in and returned as a JSON array string in the intent extra "value". onCreate
 * parses the incoming array into ParkscheinEntry views, which ParkscheinEntryAdapter stores.
 * Instead of handing views out through getView, the adapter puts the entries themselves into a
 * LinearLayout inside a scroll view and rebuilds and renumbers that layout whenever its data
 * changes. Saving validates the entries and returns the new array; exiting returns the text the
 * screen was opened with. Both paths finish with RESULT_OK.
 */
package de.dallatix.gps.mde.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.widget.TimeEditText;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkscheinListActivity extends KioskActivity {

    public static final int            REQUEST_CODE = 9010;
    private ParkscheinEntryAdapter     adapter;
    /**
     * The incoming extra as received, or "[]" when it was empty. onExitClick returns it unchanged.
     */
    private String                     openData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two-argument onCreate of KioskActivity receives a Holo light dialog theme without an
        // action bar.
        super.onCreate(savedInstanceState,
                       android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        setContentView(R.layout.activity_parkscheine_list);

        // Stretches the dialog-themed window to fill the screen. FLAG_FULLSCREEN additionally
        // hides the status bar.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                              WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        adapter = new ParkscheinEntryAdapter(this,
                                             R.layout.parkschein_list_entry);
        // The container must be set before anything is added. Without it, the overridden
        // notifyDataSetChanged does nothing and no rows appear.
        adapter.setScrollContainer((LinearLayout) findViewById(R.id.scrollContainer));
        adapter.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view passed in is the entry itself, not the delete button, because
                // ParkscheinEntry.setOnButtonClickListener forwards it that way.
                // ArrayAdapter.remove notifies by default, so the remaining rows are rebuilt and
                // renumbered.
                adapter.remove((ParkscheinEntry) v);
            }
        });

        try {
            String input = getIntent().getExtras().getString("value");
            // A missing or empty value is treated as an empty array, so the screen opens with no
            // entries.
            input = TextUtils.isEmpty(input) ? "[]" : input;

            this.openData = input;

            // A JSON error stops parsing. Entries added before it stay in the list, and openData
            // still holds the unparsable text.
            JSONArray array = new JSONArray(input);

            for (int i = 0; i < array.length(); i++) {
                adapter.add(new ParkscheinEntry(this,
                                                array.getJSONObject(i)));
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onAddClick(View view) {
        // At eight entries the add click does nothing and shows no message.
        if (adapter.getCount() < 8) {
            final ParkscheinEntry entry = new ParkscheinEntry(this);

            adapter.add(entry);

            adapter.notifyDataSetChanged();

            final ScrollView scrollView = findViewById(R.id.scrollView);

            // Scrolling is posted so that it runs after the new row has been laid out. Otherwise
            // fullScroll would stop above it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    public void onSaveClick(View view) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < adapter.getCount(); i++) {
            ParkscheinEntry entry = adapter.getItem(i);

            // Stops at the first invalid entry. That entry's fields are marked, while later
            // entries are neither checked nor marked, and nothing is returned to the caller.
            if (entry.isValid()) {
                array.put(entry.toJsonObject());
            } else {
                Toast.makeText(this,
                               "Leere Pflichtfelder",
                               Toast.LENGTH_SHORT)
                     .show();
                return;
            }
        }

        Log.i("Parkscheine",
              "save: " + array.toString());

        Intent returnIntent = new Intent();
        returnIntent.putExtra("value",
                              array.toString());

        // Returns only when every entry passed isValid, so toJsonObject never adds a null here.
        setResult(RESULT_OK,
                  returnIntent);
        finish();
    }

    public void onExitClick(View view) {
        Log.i("Parkscheine",
              "exit with old data: " + openData);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("value",
                              openData);

        // Uses the same result code as saving, so the caller sees the original data as a normal
        // result.
        setResult(RESULT_OK,
                  returnIntent);
        finish();
    }

    private static class ParkscheinEntryAdapter extends ArrayAdapter<ParkscheinEntry> {

        private View.OnClickListener onButtonClickListener;
        private LinearLayout         scrollContainer;

        public ParkscheinEntryAdapter(Context context,
                                      int resource) {
            super(context,
                  resource);
        }

        public void setScrollContainer(LinearLayout scrollContainer) {
            this.scrollContainer = scrollContainer;
        }

        public void setOnButtonClickListener(View.OnClickListener onButtonClickListener) {
            this.onButtonClickListener = onButtonClickListener;
        }

        /**
         * This override does not call super. The only effect of a change is rebuilding the
         * container from the current items.
         */
        @Override
        public void notifyDataSetChanged() {
            if (scrollContainer != null) {
                // Entry views are added directly as children, and a view that already has a parent
                // cannot be added again. So all of them are detached first.
                scrollContainer.removeAllViews();
                setupRows();
            }
        }

        public void setupRows() {
            for (int i = 0; i < getCount(); i++) {
                ParkscheinEntry entry = getItem(i);

                // Renumbering from 1 on each rebuild keeps the shown numbers in line after
                // removals. For example, index 0 shows "1".
                entry.setPosition(i);
                entry.setOnButtonClickListener(onButtonClickListener);

                scrollContainer.addView(entry);
            }
        }
    }

    /**
     * A row view that both displays an entry and holds its data. Its getters read straight from
     * the child widgets.
     */
    private static class ParkscheinEntry extends LinearLayout {

        private TextView    textNumber;
        private Spinner     spinnerArt;
        private EditText    editNummer;
        private TimeEditText    editBeginn;
        private TimeEditText    editEnde;
        private EditText    editBeanstandung;

        public ParkscheinEntry(Context context,
                               AttributeSet attrs) {
            super(context,
                  attrs);

            initView(context);
        }

        public ParkscheinEntry(Context context,
                               AttributeSet attrs,
                               int defStyleAttr) {
            super(context,
                  attrs,
                  defStyleAttr);

            initView(context);
        }

        public ParkscheinEntry(Context context) {
            super(context);

            initView(context);
        }

        public ParkscheinEntry(Context context,
                               String art,
                               String nummer,
                               String beginn,
                               String ende,
                               String beanstandung) {
            super(context);

            initView(context);

            setArt(art);
            setNummer(nummer);
            setBeginn(beginn);
            setEnde(ende);
            setBeanstandung(beanstandung);
        }

        /**
         * getString throws when a key is missing. The remaining setters are then skipped, so those
         * fields stay at their defaults.
         */
        public ParkscheinEntry(ParkscheinListActivity context,
                               JSONObject jsonObject) {
            super(context);

            initView(context);

            try {
                setArt(jsonObject.getString("art"));
                setNummer(jsonObject.getString("nummer"));
                setBeginn(jsonObject.getString("beginn"));
                setEnde(jsonObject.getString("ende"));
                setBeanstandung(jsonObject.getString("beanstandung"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void clearInputErrors() {
            editNummer.setError(null);
            editBeginn.setError(null);
            editEnde.setError(null);
            editBeanstandung.setError(null);
        }

        /**
         * All four fields are checked before returning, so every failing field is marked at once.
         * The time fields also fail when TimeEditText rejects their content. The kind spinner is
         * not checked.
         */
        public boolean isValid() {
            clearInputErrors();

            boolean ok = true;

            if (isEmpty(getNummer())) {
                editNummer.setError("Pflichtfeld");
                ok = false;
            }
            if (isEmpty(getBeginn()) || !editBeginn.isValid()) {
                editBeginn.setError("Pflichtfeld");
                ok = false;
            }
            if (isEmpty(getEnde()) || !editEnde.isValid()) {
                editEnde.setError("Pflichtfeld");
                ok = false;
            }
            if (isEmpty(getBeanstandung())) {
                editBeanstandung.setError("Pflichtfeld");
                ok = false;
            }

            return ok;
        }

        public void setPosition(int position) {
            textNumber.setText(String.valueOf(position + 1));
        }

        public String getArt() {
            // initView always gives the spinner eight items, so a selected item exists.
            return spinnerArt.getSelectedItem().toString();
        }

        public void setArt(String art) {
            // A value not among the spinner's items leaves the current selection unchanged.
            if (spinnerArt.getAdapter() == null) {
                return;
            }

            for (int i = 0; i < spinnerArt.getAdapter().getCount(); i++) {
                if (spinnerArt.getAdapter().getItem(i).equals(art)) {
                    spinnerArt.setSelection(i);
                    break;
                }
            }
        }

        public String getNummer() {
            return editNummer.getText().toString();
        }

        public void setNummer(String nummer) {
            editNummer.setText(nummer);
        }

        public String getBeginn() {
            return editBeginn.getText().toString();
        }

        public void setBeginn(String beginn) {
            editBeginn.setText(beginn);
        }

        public String getEnde() {
            return editEnde.getText().toString();
        }

        public void setEnde(String ende) {
            editEnde.setText(ende);
        }

        public String getBeanstandung() {
            return editBeanstandung.getText().toString();
        }

        public void setBeanstandung(String beanstandung) {
            editBeanstandung.setText(beanstandung);
        }

        @Override
        protected void onLayout(boolean changed,
                                int l,
                                int t,
                                int r,
                                int b) {
            super.onLayout(changed,
                           l,
                           t,
                           r,
                           b);
        }

        private void initView(Context context) {
            // Inflates the row layout into this view. The time widgets are looked up under the ids
            // editVon and editBis.
            inflate(context,
                    R.layout.parkschein_list_entry,
                    this);

            textNumber = findViewById(R.id.textNumber);
            spinnerArt = findViewById(R.id.spinnerArt);
            editNummer = findViewById(R.id.editNummer);
            editBeginn = findViewById(R.id.editVon);
            editEnde = findViewById(R.id.editBis);
            editBeanstandung = findViewById(R.id.editBeanstandung);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context,
                                                                          android.R.layout.simple_spinner_item,
                                                                          new String[]{
                                                                              "1",
                                                                              "2",
                                                                              "3",
                                                                              "4",
                                                                              "B",
                                                                              "G",
                                                                              "R",
                                                                              "T"
                                                                          });
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerArt.setAdapter(spinnerArrayAdapter);
        }

        /**
         * Wraps the caller's listener so that it receives this entry rather than the delete
         * button. The removal handler in onCreate relies on that.
         */
        public void setOnButtonClickListener(final View.OnClickListener onButtonClickListener) {
            ((ImageButton) findViewById(R.id.buttonDelete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClickListener.onClick(ParkscheinEntry.this);
                }
            });
        }

        public JSONObject toJsonObject() {
            try {
                JSONObject object = new JSONObject();

                object.put("art",
                           getArt());
                object.put("nummer",
                           getNummer());
                object.put("beginn",
                           getBeginn());
                object.put("ende",
                           getEnde());
                object.put("beanstandung",
                           getBeanstandung());

                // Returns null when any field counts as empty under isEmpty, including a time
                // still reading "HH:MM".
                return isAnyEmpty(object) ? null : object;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reads each stored key back as a string and reports true at the first empty one.
         */
        private boolean isAnyEmpty(JSONObject object) throws JSONException {
            Iterator<String> keys = object.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                if (isEmpty(object.getString(key))) {
                    return true;
                }
            }

            return false;
        }

        public boolean isEmpty(String text) {
            // The literal "HH:MM" counts as empty, as do null and "".
            return TextUtils.isEmpty(text) || "HH:MM".equals(text);
        }
    }
}
