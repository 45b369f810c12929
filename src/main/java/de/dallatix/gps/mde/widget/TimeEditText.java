/*
 * An EditText that keeps its content in "HH:MM" form while the user types. A text watcher strips
 * non-digits, fills the missing positions with letters from "HHMM", clamps a complete entry to at
 * most 23:59, writes the result back and moves the cursor past the typed digits. isValid accepts
 * the text only when exactly four digits are present.
 */
package de.dallatix.gps.mde.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class TimeEditText extends EditText {
    public static String HHMMdot = "HH:MM";
    /**
     * Its length, 4, is the expected digit count, and its letters fill positions not yet typed,
     * e.g. a single "9" becomes "9HMM", shown as "9H:MM".
     */
    private String hhmm = "HHMM";

    public TimeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    public TimeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public TimeEditText(Context context) {
        super(context);
        setUp();
    }

    public boolean isValid() {
        // The colon and the H/M placeholders are stripped, so "12:3M" leaves "123" and fails the
        // check.
        String cur = getText().toString().replaceAll("[^\\d]", "");
        Log.i("TimeEditText", "clean=" + cur + ", length: " + cur.length());
        return cur.length() == hhmm.length();
    }

    private void setUp() {
        this.addTextChangedListener(new TextWatcher() {
            // The last text this watcher wrote. Comparing against it stops the setText call below
            // from being formatted a second time.
            private String current = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("TimeEditText", "afterTextChanged");
                if (!s.toString().equals(current)) {
                    String clean = s.toString().replaceAll("[^\\d]", "");
                    String cleanC = current.replaceAll("[^\\d]", "");

                    // The cursor is the digit count plus one for the colon once two digits exist:
                    // "1" gives 1, "12" gives 3, after "12:".
                    int cl = clean.length();
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 4; i += 2) {
                        sel++;
                    }
                    // Deleting the colon leaves the digits unchanged; step the cursor back
                    if (clean.equals(cleanC)) sel--;

                    String formatted = "";
                    // Fewer than four digits are padded from the template without clamping, so "9"
                    // becomes "9HMM".
                    if (clean.length() < hhmm.length()){
                        formatted =  clean + hhmm.substring(clean.length());
                    } else {
                        // With four or more digits only the first four are used, so an extra typed
                        // digit is dropped: "12345" stays "12:34".
                        int h = Integer.parseInt(clean.substring(0,2));
                        int m = Integer.parseInt(clean.substring(2,4));

                        //check the values
                        m = m > 59 ? 59 : m;
                        // Each part is clamped separately, e.g. "9975" becomes 23 and 59, giving
                        // "23:59".
                        h = h > 23 ? 23 : h;

                        formatted = String.format("%02d%02d", h, m);
                    }
                    current = String.format("%s:%s", formatted.substring(0, 2), formatted.substring(2, 4));
                    TimeEditText.this.setText(current);
                    // sel can drop to -1, for example when the text empties and the digits are
                    // unchanged; then the cursor is left where it is. Otherwise it is capped at
                    // the text length of 5.
                    if (sel >= 0) {
                        TimeEditText.this.setSelection(sel < current.length() ? sel : current.length());
                    }
                }
            }
        });
    }

}
