/*
 * Lets the user search parking records by zone and license plate, runs the search as a background
 * task and shows the matches in a list. onCreateView builds the form, refills the zone from the
 * "gps" preferences, and wires both the check button and the keyboard's search action to
 * performSearch. performSearch checks the input against the provider's features, picks the search
 * behavior, saves the zone and starts a FramentMobileParkingTask kept in the task field; while
 * that task is running, further searches are ignored. The task swaps the button for a progress bar
 * and status text, then either fills the list through EntryAdapter or shows an error dialog.
 * onStop cancels a task that is still running.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.mpark.ParkEntry;
import de.dallatix.gps.mde.mpark.ParkingRequest;
import de.dallatix.gps.mde.tools.Connectivity;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.MobileParkingTask;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Fragment to enter Mobile Parking search.
 */
public class MobileParkingFragment extends Fragment {

    /**
     * Latest search task, or null before the first search. performSearch replaces it on each
     * search and reads its status to refuse a second concurrent search; onStop reads it to cancel.
     */
    FramentMobileParkingTask task = null;

    public static MobileParkingFragment newInstance() {
        return new MobileParkingFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // Together with setHasOptionsMenu(true) in onCreateView, this empties the menu while the
        // fragment is shown.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The same "gps" preferences file is written by performSearch (key "last_mpark_zone") and
        // read by EntryAdapter (keys "mpark_2_active" to "mpark_4_active").
        final SharedPreferences settings = getActivity()
                                                        .getSharedPreferences("gps",
                                                                              Context.MODE_PRIVATE);

        // Without this call onCreateOptionsMenu is never invoked, and the menu would not be
        // cleared.
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.input_mobileparking,
                                         container,
                                         false);

        // make stuff invisible on start
        ((View) rootView.findViewById(R.id.progressBar)).setVisibility(View.GONE);
        ((View) rootView.findViewById(R.id.textStatus)).setVisibility(View.GONE);

        (rootView.findViewById(R.id.buttonCheck)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });

        ((EditText) rootView.findViewById(R.id.editZone)).setText(settings.getString("last_mpark_zone",
                                                                                     ""));

        ((EditText) rootView.findViewById(R.id.editInput)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,
                                          int actonId,
                                          KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search. Returning true consumes it,
                // and false leaves any other action to default handling.
                if (actonId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        getActivity().setTitle("Suche");

        return rootView;
    }

    /**
     * Checks run in a fixed order: task already running, keyboard, provider configuration, zone
     * format, plate presence or length. The first failure marks the field or shows a dialog, then
     * returns without starting the task. Views are looked up through getActivity(), so the
     * fragment's layout must already be in the activity.
     */
    public void performSearch() {
        if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }

        // hide keypad on activation
        try {
            // getCurrentFocus() may be null when no view has focus. The resulting exception is
            // swallowed so that the search still goes ahead.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                                 InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }

        // A fresh task is needed each time because an AsyncTask instance can be executed only
        // once.
        task = new FramentMobileParkingTask(getActivity());

        // Code 7 maps to "Ungültige Handyparken Einstellungen" in showErrorDialog. The task
        // created above is then never executed.
        if ((task.getProvider() == null) || !task.getProvider().isConfigurationValid()) {
            task.showErrorDialog(7);
            return;
        }

        // Starts as EXACT and becomes WILDCARD when the provider supports it. It is later
        // overridden to ZONE when no plate is entered.
        ParkingRequest.Behavior behavior = ParkingRequest.Behavior.EXACT;

        if (task.getProvider().getFeatures().findWildcard) {
            behavior = ParkingRequest.Behavior.WILDCARD;
        }

        // get the given zone
        String zone = ((EditText) getActivity().findViewById(R.id.editZone)).getEditableText()
                                                                            .toString();
        // Set when the zone field is empty. The request is then still built with the empty zone
        // string.
        boolean ignoreZone = false;

        ((EditText) getActivity().findViewById(R.id.editZone)).setError(null);

        // An empty zone skips validation. Otherwise each comma-separated part must be a positive
        // integer; for example "12,5" passes, while "0" or "a" marks the field and stops the
        // search.
        if (TextUtils.isEmpty(zone)) {
            ignoreZone = true;
        } else if (!validateZone(zone)) {
            ((EditText) getActivity().findViewById(R.id.editZone)).setError("Ungültiger Wert!");
            getActivity().findViewById(R.id.editZone).requestFocus();
            return;
        }

        SharedPreferences settings = getActivity().getSharedPreferences("gps",
                                                                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The zone is stored before the plate is checked, so it is kept even when the search stops
        // later. An empty zone is stored too, which clears the previously saved value.
        editor.putString("last_mpark_zone",
                         zone);
        editor.apply();

        // get the given license plate
        String licensePlate = ((EditText) getActivity().findViewById(R.id.editInput)).getEditableText()
                                                                                     .toString();

        // make sure an entry is given
        if (licensePlate.equals("")) {
            // zone search without license plate supported?
            if (!task.getProvider().getFeatures().findZone) {
                ((EditText) getActivity().findViewById(R.id.editInput)).setError("Feld darf nicht leer sein!");
                // set focus
                getActivity().findViewById(R.id.editInput).requestFocus();
                return;
            } else {
                // A zone search needs a zone, so an empty zone is rejected here even though
                // ignoreZone was set for it. This path marks the field without moving focus to it.
                behavior = ParkingRequest.Behavior.ZONE;

                if (TextUtils.isEmpty(zone)) {
                    ((EditText) getActivity().findViewById(R.id.editZone)).setError("Feld darf nicht leer sein!");
                    return;
                }
            }
        } else {
            // Applies to every search that has a plate. For example, with wildcardLimit 3, "AB" is
            // rejected with "Min. 3 Zeichen eingeben!", while "ABC" passes.
            if (licensePlate.length() < task.getProvider().getFeatures().wildcardLimit) {
                ((EditText) getActivity().findViewById(R.id.editInput)).setError("Min. " + task.getProvider().getFeatures().wildcardLimit + " Zeichen eingeben!");
                // set focus
                getActivity().findViewById(R.id.editInput).requestFocus();
                return;
            }
        }

        Logger.i("MobileParking",
                 "Start request with " + zone + ", " + licensePlate + " and Connectivity " + Connectivity.getConnectionType(getActivity()));

        // The region is always "*". The built request is handed to the task's background work.
        task.execute(new ParkingRequest().zone(zone)
                                         .region("*")
                                         .lp(licensePlate)
                                         .behavior(behavior)
                                         .ignoreZone(ignoreZone)
                                         .build());
    }

    /**
     * Builds one list row per ParkEntry: the plate with optional zone and provider lines appended,
     * the provider's status text, and the start and end dates.
     */
    private class EntryAdapter extends ArrayAdapter<ParkEntry> {

        /**
         * Two-digit day, month and year, then the time in 24-hour hours and minutes.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
        private boolean  isMultiZone;
        private boolean  isMultiProvider;

        EntryAdapter(Context context,
                     int resource,
                     int textViewResourceId,
                     List<ParkEntry> objects,
                     boolean showZone) {
            super(context,
                  resource,
                  textViewResourceId,
                  objects);

            final SharedPreferences settings = context.getSharedPreferences("gps",
                                                                            Context.MODE_PRIVATE);

            this.isMultiZone = showZone;
            // Provider lines are shown if any of the three "mpark_N_active" flags is set in the
            // "gps" preferences.
            this.isMultiProvider = settings.getBoolean("mpark_2_active",
                                                       false) || settings.getBoolean("mpark_3_active",
                                                                                     false) || settings.getBoolean("mpark_4_active",
                                                                                                                   false);
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            // Recycled rows are reused as they are. All fields are set again below, so no stale
            // text remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.mobile_parking_list_entry,
                                               null);
            }

            ParkEntry entry = getItem(position);

            ((TextView) convertView.findViewById(R.id.textViewKZ)).setText(entry.getLicensePlate());

            // The status text comes from the provider implementation attached to the entry, not
            // from the entry itself.
            String status = entry.getProviderImpl().getStatus(entry);

            if (this.isMultiZone) {
                ((TextView) convertView.findViewById(R.id.textViewKZ)).append("\n(Z: " + entry.getZone() + ")");
            }

            if (this.isMultiProvider) {
                // Keeps the part of the provider string before its first '#' and puts a '#' in
                // front of it. For example, "abc#1" is shown as "(#abc)".
                String showProvider = "#" + entry.getProvider()
                                                 .substring(0,
                                                            entry.getProvider()
                                                                 .indexOf("#"));
                ((TextView) convertView.findViewById(R.id.textViewKZ)).append("\n(" + showProvider + ")");
            }

            ((TextView) convertView.findViewById(R.id.textViewStatus)).setText(status);

            // A missing start or end date is shown as "-".
            if (entry.getStartDate() != null) {
                ((TextView) convertView.findViewById(R.id.textViewVon)).setText(sdf.format(entry.getStartDate()));
            } else {
                ((TextView) convertView.findViewById(R.id.textViewVon)).setText("-");
            }

            if (entry.getEndDate() != null) {
                ((TextView) convertView.findViewById(R.id.textViewBis)).setText(sdf.format(entry.getEndDate()));
            } else {
                ((TextView) convertView.findViewById(R.id.textViewBis)).setText("-");
            }

            return convertView;
        }
    }

    /**
     * Drives the fragment's views through the request. Most getActivity() calls assume the
     * fragment is still attached.
     */
    private class FramentMobileParkingTask extends MobileParkingTask {

        FramentMobileParkingTask(Context context) {
            super(context);

        }

        /**
         * Hides the button and any earlier result list, shows the progress bar and clears the
         * status text. restoreControls reverses all of this except the list.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getActivity().findViewById(R.id.buttonCheck)
                         .setVisibility(View.GONE);
            getActivity().findViewById(R.id.progressBar)
                         .setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.listView)
                         .setVisibility(View.GONE);

            ((TextView) getActivity().findViewById(R.id.textStatus)).setText("");
            getActivity().findViewById(R.id.textStatus)
                         .setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Only the first progress value is shown, replacing the previous status text.
            if (values != null && values.length > 0) {
                ((TextView) getActivity().findViewById(R.id.textStatus)).setText(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // restoreControls throws a NullPointerException once the fragment is detached, because
            // getActivity() is null then. That exception is caught here so that the attachment
            // check below can return quietly.
            try {
                restoreControls();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (getActivity() == null) {
                return;
            }

            // -1 signals a successful request
            if (result != -1) {
                // Every code other than -1, including unmapped ones, ends in a dialog.
                showErrorDialog(result);
            } else {
                // The list and isMultiZone fields used here come from MobileParkingTask, which
                // fills them during the request.
                getActivity().findViewById(R.id.listView)
                             .setVisibility(View.VISIBLE);
                ((ListView) getActivity().findViewById(R.id.listView)).setAdapter(new EntryAdapter(getActivity(),
                                                                                                   0,
                                                                                                   0,
                                                                                                   list,
                                                                                                   isMultiZone));
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);

            // After onStop cancels the task, the fragment may already be detached. In that case
            // nothing is touched.
            if (getActivity() != null) {
                restoreControls();
            }
        }

        /**
         * Brings the check button back and hides the progress bar and status text. The result list
         * keeps whatever visibility it had.
         */
        private void restoreControls() {
            getActivity().findViewById(R.id.buttonCheck)
                         .setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.progressBar)
                         .setVisibility(View.GONE);
            getActivity().findViewById(R.id.textStatus)
                         .setVisibility(View.GONE);
        }

        /**
         * Also called from performSearch before the task runs, with code 7. Codes without a case
         * here, such as 4, keep "Unbekannter Fehler". Code 6 appends errorMessage when it is set,
         * and code 3 includes getKennzeichen() in the text.
         */
        public void showErrorDialog(int error) {
            String message = "Unbekannter Fehler";

            switch (error) {
                case 1:
                    message = "Fehlerhafter Login";
                    break;
                case 2:
                    message = "Fehlerhafter Session";
                    break;
                case 6:
                    message = "Ungültige Eingabe";
                    if (errorMessage != null) {
                        message += " - " + errorMessage;
                    }
                    break;
                case 3:
                    message = "Handyparkenabfrage für " + getKennzeichen() + ": kein gültiges Ticket gefunden";
                    break;
                case 7:
                    message = "Ungültige Handyparken Einstellungen";
                    break;
                case 5:
                    message = "Verbindung zu Server nicht verfügbar";
                    break;
            }

            new AlertDialog.Builder(getActivity()).setMessage(message)
                                                  .setPositiveButton(android.R.string.ok,
                                                                     null)
                                                  .show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel(true) interrupts the background work. AsyncTask then calls onCancelled instead of
        // onPostExecute, so no results are shown and only the controls are restored.
        if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
            task.cancel(true);
        }
    }

    /**
     * Accepts comma-separated positive integers. "3,7" and "3,7," pass, because split drops
     * trailing empty parts. "3,,7", "3, 7" (leading space) and "3,0" fail. Any parse exception
     * counts as invalid.
     */
    private boolean validateZone(String zone) {
        String[] split = zone.split(",");

        for (String z : split) {
            try {
                if (Integer.valueOf(z) <= 0) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }
}
