/*
 * Shows one button that starts or ends a pause, plus a live readout of the running pause and of
 * today's total. A click goes through onButtonClick, which may ask for confirmation, and then
 * togglePause runs PauseServerTask. That task's background step writes rows through
 * PausenDataSource and changes currentPauseId and currentPauseId2, and its UI step redraws through
 * updateUi. onResume reloads the open pause ids and starts a one-second Timer that keeps redrawing
 * until onPause cancels it. Those two id fields hold all pause state, and 0 means no pause is
 * open.
 */
package de.dallatix.gps.mde.ui;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.CircleButton;
import de.dallatix.gps.mde.widget.KioskDialog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PauseFragment extends Fragment {
    @BindView(R.id.btnPause)
    CircleButton mBtnPause;
    @BindView(R.id.textViewNow)
    TextView mTextViewNow;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;

    /**
     * Seconds that must pass after the data source's last entry before the button is enabled
     * again; at 0 all delay handling in updateUi and onPostExecute is skipped.
     */
    int ACTION_DELAY = 0;

    /**
     * Ids of the open pause rows; the second is set only when mode 1 records a second, different
     * service number.
     */
    long currentPauseId = 0;
    long currentPauseId2 = 0;
    /**
     * Created here so onPause can cancel it even before the first onResume; startTimer replaces
     * it.
     */
    Timer mTimer = new Timer();

    public static PauseFragment newInstance() {
        return new PauseFragment();
    }

    @OnClick(R.id.btnPause)
    public void onButtonClick() {
        // With no open pause, now is compared with today's start and end times from the settings;
        // with one open, the click stops it without any dialog.
        if (currentPauseId == 0) {
            // Starting a pause outside the configured window needs confirmation
            Date pausenStart = getTimeAsDate("warn_pause_start", getString(R.string.warn_pause_start));
            Date pausenEnde = getTimeAsDate("warn_pause_ende", getString(R.string.warn_pause_ende));
            Date now = Calendar.getInstance().getTime();
            // kk formats hours from 1 to 24, so midnight prints as 24:00.
            SimpleDateFormat stf = new SimpleDateFormat("kk:mm");
            String zeitUnzu = null;
            // A time exactly on a boundary counts as inside the window, since before and after are
            // strict.
            if (now.before(pausenStart))
                zeitUnzu = "Es ist vor " + stf.format(pausenStart) + "Uhr!";
            else if (now.after(pausenEnde))
                zeitUnzu = "Es ist nach " + stf.format(pausenEnde) + "Uhr!";
            if (zeitUnzu == null)
                togglePause();
            else {
                KioskDialog dlg = new KioskDialog(getActivity());
                dlg.setTitle("Pause");
                dlg.setMessage(zeitUnzu + "\nWollen Sie wirklich Pause gehen?");
                // Only Ja leads to togglePause; Nein just closes the dialog and leaves the state
                // unchanged.
                dlg.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        togglePause();
                    }
                });
                dlg.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }
        } else
            togglePause();
    }

    public void togglePause() {
        // onPreExecute runs synchronously on this thread and disables the button, so a second
        // click cannot start another task while one runs.
        new PauseServerTask().execute((Void[]) null);
    }

    /**
     * Turns an "HH:mm" setting, or the given default, into today's date at that hour and minute,
     * keeping the seconds and milliseconds of now. For "12:30" read at 09:15:42 it returns today
     * at 12:30:42. A value without a colon makes hhmm[1] throw.
     */
    private Date getTimeAsDate(String name, String def) {
        String[] hhmm = Tools.getSetting(name, def).split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hhmm[0]));
        cal.set(Calendar.MINUTE, Integer.valueOf(hhmm[1]));
        return cal.getTime();
    }

    /**
     * Does the database writes and the sync off the UI thread; onPreExecute and onPostExecute run
     * on the UI thread around it and set the progress bar and button state.
     */
    public class PauseServerTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mBtnPause.setEnabled(false);
        }

        protected Boolean doInBackground(Void... files) {
            // The id fields are changed here on the background thread, and updateUi reads them
            // afterwards from onPostExecute.
            if (currentPauseId == 0)
                startPause();
            else {
                stopPause(currentPauseId);
                currentPauseId = 0;
                if (currentPauseId2 != 0) {
                    stopPause(currentPauseId2);
                    currentPauseId2 = 0;
                }
            }
            // Sync runs after both start and stop, then the task sleeps 1.2 s so the progress bar
            // stays visible at least that long; the null result is ignored by onPostExecute.
            PausenDataSource.getInstance().performSync();
            SystemClock.sleep(1200);
            return null;
        }

        private void startPause() {
            // The login mode is stored as a string in the "gps" preferences and defaults to "0";
            // any value other than 0 or 1 saves no row and leaves currentPauseId at 0.
            int mode = Integer.parseInt(getActivity().
                    getSharedPreferences("gps", Context.MODE_PRIVATE).
                    getString("mode_login", String.valueOf(0)));
            ContentValues values = new ContentValues();
            values.put("dienstzeit", Tools.getDienstzeit());
            values.put("rayon", Tools.getRayon());
            values.put("zeit_begin", new Timestamp(Calendar.getInstance().getTime().getTime()).toString());
            // While the pause is open the end column holds a fixed epoch timestamp; stopPause
            // writes the real end time.
            values.put("zeit_ende", "1970-01-01 00:00:00.0");
            values.put("synced", false);
            values.put("done", false);
                if (mode == 0) {
                    values.put("dienstnummer", Tools.getDienstnummer());
                    currentPauseId = PausenDataSource.getInstance().save(-1, values);
                } else if (mode == 1) {
                    // A service number change may give a second pause entry
                    int dnr1 = Tools.getDienstnummerOw(1);
                    int dnr2 = Tools.getDienstnummerOw(2);
                    values.put("dienstnummer", dnr1);
                    currentPauseId = PausenDataSource.getInstance().save(-1, values);
                    // The same values object is reused with only dienstnummer changed, so both
                    // rows share the begin time.
                    if (dnr1 != dnr2) {
                        values.put("dienstnummer", dnr2);
                        currentPauseId2 = PausenDataSource.getInstance().save(-1, values);
                    }
                }
        }

        /**
         * Passes -1 with a full copy of the stored row plus the current end time and done set,
         * then passes pauseId with only done set so the open row is marked done too. The begin
         * time in the copy is read back through getRow, so it stays the original one.
         */
        private void stopPause(long pauseId) {
            ContentValues values = new ContentValues();
            HashMap<String, String> pauseData = PausenDataSource.getInstance().getRow(pauseId);
            values.put("dienstnummer", pauseData.get("dienstnummer"));
            values.put("dienstzeit", pauseData.get("dienstzeit"));
            values.put("rayon", pauseData.get("rayon"));
            values.put("zeit_begin", pauseData.get("zeit_begin"));
            values.put("zeit_ende", new Timestamp(Calendar.getInstance().getTime().getTime()).toString());
            values.put("synced", false);
            values.put("done", true);
            PausenDataSource.getInstance().save(-1, values);

            values = new ContentValues();
            values.put("done", true);
            PausenDataSource.getInstance().save(pauseId, values);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The button is re-enabled here only when there is no action delay; otherwise updateUi
            // decides from the time since the last entry.
            mProgressBar.setVisibility(View.GONE);
            updateUi();
            if (ACTION_DELAY <= 0)
                mBtnPause.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, where the menu is cleared.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pause, container, false);
        // Binding must come before updateUi, which uses mBtnPause and mTextViewNow.
        ButterKnife.bind(this, v);
        mProgressBar.setVisibility(View.GONE);
        updateUi();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The open pause is reloaded from the data source on every resume, so the state survives
        // the fragment being recreated. When both lookups return the same id, the second is
        // cleared so a stop does not close that row twice.
        currentPauseId = PausenDataSource.getInstance().getCurrentPauseId();
        currentPauseId2 = PausenDataSource.getInstance().getCurrentPauseId(true);
        if (currentPauseId == currentPauseId2)
            currentPauseId2 = 0;
        startTimer();
        updateUi();
    }

    private void startTimer() {
        // A cancelled java.util.Timer cannot schedule again, so each resume creates a new one
        // after onPause cancelled the old one.
        mTimer = new Timer();
        // Ticks every second after a one-second delay on the timer's thread; updateUi touches
        // views, so it is posted to the UI thread. If the fragment is detached, getActivity()
        // returns null and the resulting exception is swallowed.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUi();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            mTimer.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item the host put in the menu while this fragment is shown.
        menu.clear();
    }

    public void updateUi() {
        // One color and the stop icon while a pause is open, the other color and the play icon
        // otherwise.
        mBtnPause.setColor(currentPauseId != 0 ? 0xffcc140b : 0xff99cc00);
        mBtnPause.setImageResource(currentPauseId != 0 ? R.drawable.ic_av_stop : R.drawable.ic_av_play_arrow);
        mTextViewNow.setVisibility(currentPauseId != 0 ? View.VISIBLE : View.GONE);
        if (currentPauseId != 0) {
            HashMap<String, String> data = PausenDataSource.getInstance().getRow(currentPauseId);
            long jetzt = Calendar.getInstance().getTime().getTime();
            Timestamp von = Timestamp.valueOf(data.get("zeit_begin"));
            // Elapsed time of the open pause, with minutes not wrapped at 60: 125000 ms gives
            // 02:05, and 4500000 ms gives 75:00.
            Timestamp diff = new Timestamp(jetzt - von.getTime());
            long seconds = diff.getTime() / 1000 % 60;
            long minutes = diff.getTime() / (60 * 1000);
            String sReal = "";
            sReal += (minutes < 10 ? "0" : "") + minutes + ":";
            sReal += (seconds < 10 ? "0" : "") + seconds;
            String unterer = "";
            long sumForToday = PausenDataSource.getInstance().getSumForToday();
            // Today's total from getSumForToday, treated as seconds by formatSeconds, is shown
            // above the running time of the current pause.
            unterer = formatSeconds(sumForToday) + "\n" + sReal;
            mTextViewNow.setText(unterer);
        }
        ((MainActivity)getActivity()).findActionBarSpinner().setEnabled(currentPauseId == 0);
        getActivity().setTitle(currentPauseId != 0 ? "Auf Pause" : "");
        // With a delay set, enable is true only once more than ACTION_DELAY seconds have passed
        // since getLastEntry; a last entry in the future sets diff to 1001*ACTION_DELAY, which
        // enables the button. With no open pause the remaining whole seconds are shown:
        // ACTION_DELAY 5 and diff 2300 give (5000-2300)/1000 = 2 by integer division.
        if (ACTION_DELAY > 0) {
            Calendar calLetzteAkt = Calendar.getInstance();
            calLetzteAkt.setTime(PausenDataSource.getInstance().getLastEntry());
            Calendar calNow = Calendar.getInstance();
            long diff = calNow.getTimeInMillis() - calLetzteAkt.getTimeInMillis();
            if (diff < 0)
                diff = 1001 * ACTION_DELAY;
            boolean enable = (diff > ACTION_DELAY * 1000);
            if (currentPauseId == 0) {
                long timeToWait = Math.round(((ACTION_DELAY * 1000 - diff) / 1000));
                if (timeToWait > 0) {
                    mTextViewNow.setVisibility(View.VISIBLE);
                    mTextViewNow.setText("" + timeToWait);
                } else
                    mTextViewNow.setVisibility(View.GONE);
            }
            mBtnPause.setEnabled(enable);
        }
    }

    private String formatSeconds(long sumForToday) {
        // Splits a count of seconds into hours, minutes and seconds, each padded to two digits,
        // with hours wrapping at 24; 3725 gives 01:02:05.
        int seconds = (int) (sumForToday) % 60;
        int minutes = (int) ((sumForToday / 60) % 60);
        int hours = (int) ((sumForToday / (60 * 60)) % 24);
        StringBuilder sbRemaining = new StringBuilder();
        sbRemaining.append((hours < 10 ? "0" : "") + hours);
        sbRemaining.append(":");
        sbRemaining.append((minutes < 10 ? "0" : "") + minutes);
        sbRemaining.append(":");
        sbRemaining.append((seconds < 10 ? "0" : "") + seconds);
        return sbRemaining.toString();
    }
}
