package de.dallatix.gps.mde.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupActivity;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.ErfassungSyncJobService;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends KioskActivity implements ActionBar.OnNavigationListener {

    /**
     * Used to save the last selected navigation item in onSaveInstanceState and recover via onCreate or when the activity was recreated
     */
    public static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    /**
     * Constants for the available app modes.
     * <p/>
     * Note: These are not the same as the instance types of VormerkEditFragment.
     */
    public final static int MODE_RUHENDER_VERKEHR = R.string.title_section1;
    public final static int MODE_INVENTUR = R.string.title_section4;
    public final static int MODE_KURZPARZONE = R.string.title_section2;
    public final static int MODE_MOBILEPARKING = R.string.title_section3;
    public final static int MODE_ORNDUNGSWACHE = R.string.title_section5;
    public final static int MODE_CHECKPOINT = R.string.title_section6;
    public final static int MODE_PAUSEZEITEN = R.string.title_section7;
    public final static int MODE_AUTOMATEN = R.string.title_section8;

    /**
     * Static vars to quickly obtain info on what is enabled without having to call getSetting.
     */
    public static boolean MODE_RUHENDER_VERKEHR_ON = false;
    public static boolean MODE_KURZPARZONE_ON = false;
    public static boolean MODE_ORNDUNGSWACHE_ON = false;
    public static boolean MODE_MOBILEPARKING_ON = false;
    public static boolean MODE_DIENSTNUMMER_DIFFERENT_ON = false;
    public static boolean MODE_PAUSEZEITEN_ON = false;
    public static boolean MODE_INVENTUR_ON = false;
    public static boolean MODE_PARKAUTOMATEN_ON = false;
    public static boolean MODE_CHECKPOINT_ON = false;
    public static boolean requiresHomelock = false;

    private ArrayAdapter<NavigatorEntry> navigationAdapter;
    private int appMode = 0;

    private Fragment activeFragment = null;
    private SparseArray<SparseArray<Fragment>> fragments = new SparseArray<SparseArray<Fragment>>();
    // saves Mode for each AppMode which is needed for navigation between entries in ActionBar.
    // Register: instanceType (Listenansicht = 0, Vormerken = 1, Bearbeiten = 2) for key mode (stvo, etc.)
    // The specific mode currently used is set when navigating through the GUI
    private SparseIntArray fragmentMode = new SparseIntArray();

    // Variables for keypress detection
    private int lastMenuKey = 0;
    private long lastMenuKeyTime = 0;

    /**
     * If we just switched the appMode, we shouldn't ask to show a dialog box
     */
    private boolean firstTimeShown = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The camera result is handled only on RESULT_OK. The super call follows in every case so
        // fragments still receive the result.
        if (resultCode == RESULT_OK) {
            if (requestCode == PhotoGridActivity.CAMERA_SINGLE_REQUEST) {
                PhotoGridActivity.handleUnassignedCameraResult(this);
            }
        }
        // Ensure onActivityResult is ALWAYS called, allows Fragments etc to implement it too
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reaktionen auf die Hauptknöpfe
        if (keyCode == 225 || keyCode == KeyEvent.KEYCODE_F1) {
            // Ersten Eintrag der Navigation wählen
            getActionBar().setSelectedNavigationItem(0);
            return true; // Returning true indicates we have handled the event
        }
        if (keyCode == 132 || keyCode == KeyEvent.KEYCODE_F2) {
            // Zweiten Eintrag der Navigation wählen
            getActionBar().setSelectedNavigationItem(1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        // Status der Module bestimmen:
        SharedPreferences settings = getSharedPreferences("gps", Context.MODE_PRIVATE);

        // mode_login is stored as a string; a non-numeric value makes parseInt throw. Values other
        // than 0 and 1 enable neither group of modes.
        int mode_login = Integer.parseInt(settings.getString("mode_login", String.valueOf(0)));

        MODE_RUHENDER_VERKEHR_ON = MODE_KURZPARZONE_ON = MODE_ORNDUNGSWACHE_ON = MODE_CHECKPOINT_ON = MODE_DIENSTNUMMER_DIFFERENT_ON = false;
        if (mode_login == 0) {
            MODE_RUHENDER_VERKEHR_ON = Tools.getBooleanSetting(settings, "mode_stvo", R.bool.mode_stvo);
            MODE_KURZPARZONE_ON = Tools.getBooleanSetting(settings, "mode_kpz", R.bool.mode_kpz);
        } else if (mode_login == 1) {
            // Ordnungswache
            MODE_ORNDUNGSWACHE_ON = true;
            MODE_CHECKPOINT_ON = true;
        }

        // zwei Dienstnummern für Kurzparkzone und Ruhenden Verkehr; nur wenn auch beides erlaubt ist
        if (MODE_RUHENDER_VERKEHR_ON && MODE_KURZPARZONE_ON
                && Tools.getBooleanSetting(settings, "mode_dienstnummer_different", R.bool.mode_dienstnummer_different)) {
            MODE_DIENSTNUMMER_DIFFERENT_ON = true;
        }

        MODE_INVENTUR_ON = Tools.getBooleanSetting(settings, "mode_inventur", R.bool.mode_inventur);
        MODE_MOBILEPARKING_ON = Tools.getBooleanSetting(settings, "mode_mpark", R.bool.mode_mpark);

        // Mobile Parking nur dann auswählbar, wenn entweder:
        //  - das UI nicht auf mobileparking gestellt ist oder
        //  - aber wenn UI auf parkscheinsuche eingestellt ist
        if (MODE_MOBILEPARKING_ON && Tools.getBooleanSetting(settings, "ui_mobilepark", R.bool.ui_mobilepark)) {
            // Mobile Parking UI wird dargestellt
            if (!Tools.getBooleanSetting(settings, "ui_mobilepark_search", R.bool.ui_mobilepark_search)) {
                // Parkscheinsuche nicht aktiv
                MODE_MOBILEPARKING_ON = false;
            }
        }

        MODE_PAUSEZEITEN_ON = Tools.getBooleanSetting(settings, "mode_pause", R.bool.mode_pause);
        MODE_PARKAUTOMATEN_ON = settings.getBoolean("mode_parkautomat", false);
        MODE_PAUSEZEITEN_ON = false;

        // This runs before the fragments are built, so a disabled Ruhender Verkehr gets no
        // dropdown entry.
        if (MODE_DIENSTNUMMER_DIFFERENT_ON) {
            // without a separate dienstnummer for stvo, ruhender verkehr is disabled
            if (TextUtils.isEmpty(settings.getString("dienstnummer_stvo", ""))) {
                MODE_RUHENDER_VERKEHR_ON = false;
            }
        }

        setContentView(R.layout.activity_main);
        Tools.init(this);

        // Set up the action bar to show a dropdown list.
        final ActionBar actionBar = getActionBar();
        setTitle("Vormerkung");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Adapter that holds the list for the dropdown navigation
        navigationAdapter = new ArrayAdapter<NavigatorEntry>(actionBar.getThemedContext(),
                android.R.layout.simple_list_item_1, android.R.id.text1);

        // mode switches
        if (MODE_RUHENDER_VERKEHR_ON) {
            // Slot 0 is the list, slot 1 the edit screen. Slot 2 is a placeholder that
            // showMandatFragment replaces with a MandatEditFragment. The order of the adapter adds
            // below fixes the dropdown positions used by the saved index and by the F1/F2 keys.
            SparseArray<Fragment> ruhender_verkehr = new SparseArray<Fragment>();
            ruhender_verkehr.put(0, VormerkListFragment.newInstance(0));
            ruhender_verkehr.put(1, VormerkEditFragment.newInstance(0, -1));
            ruhender_verkehr.put(2, VormerkEditFragment.newInstance(0, -1));
            fragments.put(MODE_RUHENDER_VERKEHR, ruhender_verkehr);
            fragmentMode.put(MODE_RUHENDER_VERKEHR, 1); // Set initial mode to "Vormerkung"

            navigationAdapter.add(new NavigatorEntry(MODE_RUHENDER_VERKEHR, getString(MODE_RUHENDER_VERKEHR)));
        }

        if (MODE_KURZPARZONE_ON) {
            SparseArray<Fragment> kurzparkzone = new SparseArray<Fragment>();
            kurzparkzone.put(0, VormerkListFragment.newInstance(1));
            kurzparkzone.put(1, VormerkEditFragment.newInstance(1, -1));
            kurzparkzone.put(2, VormerkEditFragment.newInstance(1, -1));
            fragments.put(MODE_KURZPARZONE, kurzparkzone);
            fragmentMode.put(MODE_KURZPARZONE, 1); // Set initial mode to "Vormerkung"

            // Only the label changes with mode_privatparkplatz; the entry keeps the
            // MODE_KURZPARZONE id.
            navigationAdapter.add(new NavigatorEntry(MODE_KURZPARZONE,
                    settings.getBoolean("mode_privatparkplatz", false) ? getString(R.string.title_section2_alt) : getString(MODE_KURZPARZONE)));
        }

        if (MODE_ORNDUNGSWACHE_ON) {
            SparseArray<Fragment> ordnungswache = new SparseArray<Fragment>();
            ordnungswache.put(0, VormerkListFragment.newInstance(2));
            ordnungswache.put(1, VormerkEditFragment.newInstance(2, -1));
            ordnungswache.put(2, VormerkEditFragment.newInstance(2, -1));
            fragments.put(MODE_ORNDUNGSWACHE, ordnungswache);
            fragmentMode.put(MODE_ORNDUNGSWACHE, 1); // Set initial mode to "Vormerkung"

            navigationAdapter.add(new NavigatorEntry(MODE_ORNDUNGSWACHE, getString(MODE_ORNDUNGSWACHE)));
        }

        if (MODE_CHECKPOINT_ON) {
            SparseArray<Fragment> checkpoint = new SparseArray<Fragment>();
            checkpoint.put(0, CheckpointFragment.newInstance());
            fragments.put(MODE_CHECKPOINT, checkpoint);
            fragmentMode.put(MODE_CHECKPOINT, 0);

            navigationAdapter.add(new NavigatorEntry(MODE_CHECKPOINT, getString(MODE_CHECKPOINT)));
        }

        if (MODE_MOBILEPARKING_ON) {
            SparseArray<Fragment> mobilepark = new SparseArray<Fragment>();
            mobilepark.put(0, MobileParkingFragment.newInstance());
            fragments.put(MODE_MOBILEPARKING, mobilepark);
            fragmentMode.put(MODE_MOBILEPARKING, 0); // mobile parking has only one mode

            navigationAdapter.add(new NavigatorEntry(MODE_MOBILEPARKING, getString(MODE_MOBILEPARKING)));
        }

        if (MODE_INVENTUR_ON) {
            SparseArray<Fragment> inventur = new SparseArray<Fragment>();
            inventur.put(0, InventurFragment.newInstance());
            fragments.put(MODE_INVENTUR, inventur);
            fragmentMode.put(MODE_INVENTUR, 0); // TODO: maybe change this when there are more than one of modes per appMode

            navigationAdapter.add(new NavigatorEntry(MODE_INVENTUR, getString(MODE_INVENTUR)));
        }

        if (MODE_PAUSEZEITEN_ON) {
            SparseArray<Fragment> pause = new SparseArray<Fragment>();
            pause.put(0, PauseFragment.newInstance());
            fragments.put(MODE_PAUSEZEITEN, pause);
            fragmentMode.put(MODE_PAUSEZEITEN, 0); // TODO: maybe change this when there are more than one of modes per appMode

            navigationAdapter.add(new NavigatorEntry(MODE_PAUSEZEITEN, getString(MODE_PAUSEZEITEN)));
        }

        if (MODE_PARKAUTOMATEN_ON) {
            SparseArray<Fragment> automaten = new SparseArray<Fragment>();
            automaten.put(0, AutomatenFragment.newInstance());
            fragments.put(MODE_AUTOMATEN, automaten);
            fragmentMode.put(MODE_AUTOMATEN, 0); // TODO: maybe change this when there are more than one of modes per appMode

            navigationAdapter.add(new NavigatorEntry(MODE_AUTOMATEN, getString(MODE_AUTOMATEN)));
        }

        // Set up the dropdown list navigation in the action bar.
        actionBar.setListNavigationCallbacks(
                // Specify a SpinnerAdapter to populate the dropdown list.
                navigationAdapter, this);

        // Restore last selected value for app mode
        int targetIndex = settings.getInt(STATE_SELECTED_NAVIGATION_ITEM, 0);
        // The stored index is a dropdown position. If fewer modes are enabled than when it was
        // saved, it can point past the list, so it falls back to the first entry.
        if (targetIndex >= navigationAdapter.getCount()) {
            Logger.w("Main", "targetIndex of " + targetIndex + " was outside the range. Setting to 0");
            targetIndex = 0;
        }
        firstTimeShown = true;
        // firstTimeShown is set before this selection, so the setAppMode it triggers does not mark
        // a VormerkEditFragment as a mode switch.
        getActionBar().setSelectedNavigationItem(targetIndex);

        // Restore last position of each fragment
        fragmentMode.put(MODE_RUHENDER_VERKEHR, settings.getInt("modeRuhend", 1));
        fragmentMode.put(MODE_KURZPARZONE, settings.getInt("modeKurzpark", 1));

        Logger.i("Main", "build UI in onCreate");
    }
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        try {
            // While a pause is running (non-zero pause id), choosing any other entry is undone by
            // jumping back to the pause entry. That reselection comes back here with the pause
            // position, which passes the check and calls setAppMode.
            if (MODE_PAUSEZEITEN_ON &&
                    PausenDataSource.getInstance().getCurrentPauseId() != 0 &&
                    findNavigationPosition(MODE_PAUSEZEITEN) != position) {
                if (getActionBar() != null)
                    getActionBar().setSelectedNavigationItem(findNavigationPosition(MODE_PAUSEZEITEN));
            } else {
                setAppMode(navigationAdapter.getItem(position).getId());
            }
        } catch (Exception e) {
            // If the pause lookup throws, the switch goes ahead as if no pause were running.
            setAppMode(navigationAdapter.getItem(position).getId());
        }
        return true;
    }

    private int findNavigationPosition(int id) {
        // Returns -1 when nothing matches, unlike getNavigationItemByMode, which returns 0.
        if (navigationAdapter == null) {
            return -1;
        }
        for (int i = 0; i < navigationAdapter.getCount(); i++) {
            if (navigationAdapter.getItem(i).getId() == id)
                return i;
        }
        return -1;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save the active screen in the preferences
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SharedPreferences settings = getSharedPreferences("gps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The state goes to SharedPreferences, not the Bundle, so onCreate restores it even on a
        // fresh start.
        editor.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
        editor.putInt("modeRuhend", fragmentMode.get(MODE_RUHENDER_VERKEHR));
        editor.putInt("modeKurzpark", fragmentMode.get(MODE_KURZPARZONE));
        editor.commit();
    }

    /**
     * Set or switch active application mode.
     *
     * @param appMode The new app mode to set.
     */
    public void setAppMode(int appMode) {
        this.appMode = appMode;

        // Set background color
        LinearLayout rootLayout = findViewById(R.id.root);
        Drawable[] drawables = {rootLayout.getBackground()};
        // A background that is not a ColorDrawable animates from 0 (fully transparent).
        int startColor = 0;
        if (drawables[0] instanceof ColorDrawable) {
            startColor = ((ColorDrawable) drawables[0]).getColor();
        }
        int endColor = 0;
        // Modes without a case here, such as MODE_AUTOMATEN, get endColor 0, so the background
        // fades to transparent.
        switch (this.appMode) {
            case MODE_KURZPARZONE:
                endColor = getResources().getColor(R.color.kurzpark);
                break;
            case MODE_RUHENDER_VERKEHR:
                endColor = getResources().getColor(R.color.ruhend);
                break;
            case MODE_ORNDUNGSWACHE:
                endColor = getResources().getColor(R.color.ordnungswache);
                break;
            case MODE_MOBILEPARKING:
                endColor = getResources().getColor(R.color.mobile);
                break;
            case MODE_INVENTUR:
                endColor = getResources().getColor(R.color.inventur);
                break;
            case MODE_CHECKPOINT:
                endColor = getResources().getColor(R.color.checkpoint);
                break;
            case MODE_PAUSEZEITEN:
                endColor = getResources().getColor(R.color.pausenzeiten);
                break;
            default:
                break;
        }
        // "backgroundColor" is applied through View.setBackgroundColor, and ArgbEvaluator blends
        // each ARGB channel separately.
        ObjectAnimator viewObjectAnimator = ObjectAnimator.ofObject(rootLayout, "backgroundColor", new ArgbEvaluator(), startColor, endColor);
        viewObjectAnimator.setDuration(getResources().getInteger(R.integer.card_flip_time_full));
        viewObjectAnimator.start();

        // appMode must be a mode that onCreate put into fragments; any other id makes
        // fragments.get return null. The slot shown is the last one recorded in fragmentMode for
        // that mode (0 list, 1 edit, 2 mandat).
        Fragment f = fragments.get(this.appMode).get(fragmentMode.get(this.appMode));

        // firstTimeShown is true only for the selection made from onCreate. So the mode-switch
        // toast is flagged only when the user changes mode, not on first display.
        if (!firstTimeShown && f instanceof VormerkEditFragment) {
            ((VormerkEditFragment) f).modeSwitch = true; // show toast in VormerkEditFragment.onResume
        }
        firstTimeShown = false;

        showFragment(f, false, false);
    }

    private void checkForSync(Mandat mandat) {
        if(mandat != null) {
            Mandat dbMandat = MandatDataSource.getInstance().get(mandat.getID(), BaseDataResolver.getInstance());
            Logger.d("checkForSync", "mandat.status = " + dbMandat.getStatus() + ", exported = " + dbMandat.isExported());
            // A sync job is scheduled only when all three hold: the stored status is not "VOR",
            // sync_method is "web", and the mandat has not been exported. The status is read from
            // the database, not from the passed object.
            if (!TextUtils.equals(dbMandat.getStatus(), "VOR") && Tools.getSetting("sync_method", "usb").equals("web") && !dbMandat.isExported()) {
                Logger.d("checkForSync", "will start sync for " + dbMandat.getID() + " because we left the edit screen");
                Tools.scheduleSyncJob(this, ErfassungSyncJobService.class, dbMandat);
            }
        }
        else {
            Logger.d("checkForSync", "mandat == null");
        }
    }


    public void showEditFragment(long mandatId) {
        showEditFragment(mandatId, null);
    }

    /**
     * Edit an existing or new mandat in the app mode set by setAppMode.
     *
     * @param mandatId The id of the mandat to edit, or <0 for a new mandat
     * @param mandat   optional parameter: the previously edited mandat
     */
    public void showEditFragment(long mandatId, Mandat mandat) {
        checkForSync(mandat);
        setTitle("Vormerkung");
        fragmentMode.put(appMode, 1);
        // A fresh edit fragment replaces slot 1 every time, so the previous edit fragment is
        // dropped. A negative mandatId means a new mandat. Modes other than the three Vormerk
        // modes get instance type -1.
        fragments.get(appMode).put(1, VormerkEditFragment.newInstance(getInstanceType(appMode), mandatId));
        showFragment(fragments.get(appMode).get(1), true, true);
    }

    /**
     * Edit a mandat in the app mode that is passed in instead of the current appMode.
     *
     * @param mandatId The id of the mandat to edit, or <0 for a new mandat
     */
    public void showEditFragmentForAppMode(long mandatId, int mode) {
        setTitle("Vormerkung");
        fragmentMode.put(mode, 1);
        // fragmentMode is set to 1 first, so the setAppMode triggered by the selection below shows
        // this same new edit fragment. The mode must be enabled, or fragments.get(mode) is null.
        // Unlike showEditFragment, no sync check runs here.
        fragments.get(mode).put(1, VormerkEditFragment.newInstance(getInstanceType(mode), mandatId));
        showFragment(fragments.get(mode).get(1), true, false);
        // getNavigationItemByMode falls back to 0 when the mode has no entry.
        getActionBar().setSelectedNavigationItem(getNavigationItemByMode(mode));
    }

    public ArrayList<NavigatorEntry> getCopyOptions() {
        ArrayList<NavigatorEntry> copyOptions = new ArrayList<NavigatorEntry>();
        if (MODE_KURZPARZONE_ON)
            copyOptions.add(new NavigatorEntry(MODE_KURZPARZONE, "Kurzparkzone"));
        if (MODE_RUHENDER_VERKEHR_ON)
            copyOptions.add(new NavigatorEntry(MODE_RUHENDER_VERKEHR, "Ruhender Verkehr"));
        return copyOptions;
    }

    protected void showFragment(Fragment mf, boolean animated, boolean disable_animations) {
        activeFragment = mf;

        // NFC sync
        if (activeFragment instanceof VormerkEditFragment) {
            enableNfcReader();
        } else {
            disableNfcReader();
        }

        // The tag is the class name, so all fragments of one class share the same tag and back
        // stack name.
        String tag = mf.getClass().getName();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, mf, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void showListFragment() {
        showListFragment(null);
    }

    public void showListFragment(Mandat mandat) {
        checkForSync(mandat);
        setTitle("Liste");

        // The list fragment built in onCreate is reused rather than recreated.
        fragmentMode.put(appMode, 0);
        showFragment(fragments.get(appMode).get(0), false, true);
    }

    public void showMandatFragment(long mandatId) {
        setTitle("Mandat");
        fragmentMode.put(appMode, 2);
        // Slot 2 is overwritten and fragmentMode is set to 2, so returning to this mode through
        // setAppMode shows the mandat screen again.
        fragments.get(appMode).put(2, MandatEditFragment.newInstance(mandatId));
        showFragment(fragments.get(appMode).get(2), true, true);
    }

    public int getNavigationItemByMode(int mode) {
        for (int i = 0; i < navigationAdapter.getCount(); i++) {
            if (navigationAdapter.getItem(i).getId() == mode)
                return i;
        }
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so repeated calls do not stack duplicate items.
        menu.clear();
        super.onCreateOptionsMenu(menu);

        // Get the menu items from activity_main.xml
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    private void performLogout() {
        if (MODE_PAUSEZEITEN_ON) {
            // The pause entry and sync run on a separate thread. Logout continues without waiting
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PausenDataSource.getInstance().createLoggingEntry("1970-01-01 23:59:59.9");
                    PausenDataSource.getInstance().performSync();
                }
            }).start();
        }

        SharedPreferences prefs = getSharedPreferences("gps", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        // commit() writes synchronously, so StartupActivity already reads im_dienst as false.
        ed.putBoolean("im_dienst", false);
        // with the street zone filter enabled, forget the last street
        if (Tools.getBooleanSetting("ui_street_zone_filter", R.bool.ui_street_zone_filter)) {
            // The last street is forgotten only when the street zone filter is on. Kfz type and
            // house number are always reset.
            Tools.lastStreet = "";
        }
        Tools.lastKfzArt = "";  // Reset last KFZ type (mopped, ...)
        Tools.lastStreetNr = "";  // Reset last house number
        ed.commit();

        Intent i = new Intent(MainActivity.this, StartupActivity.class);
        i.putExtra("no_sync", true);
        // CLEAR_TOP removes activities above StartupActivity, and finish() removes this one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        Log.i("ViewRootImpl", "MainActivity.startActivity StartupActivity");
        finish();
        Log.i("ViewRootImpl", "MainActivity.finish");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        SharedPreferences prefs = getSharedPreferences("gps", Context.MODE_PRIVATE);
        boolean logout_popup = Tools.getBooleanSetting(prefs, "ui_confim_logout", R.bool.ui_confim_logout);

        switch (item.getItemId()) {

            case R.id.menu_dienstende:
                onDienstende();
                lastMenuKey = item.getItemId();
                return true;

            case R.id.menu_logout:
                // Without the confirmation popup, logout needs two presses within 1500 ms. Any
                // other menu item in between overwrites lastMenuKey and restarts the count. With
                // the popup on, every press shows the dialog.
                if (logout_popup || (lastMenuKey == R.id.menu_logout && System.currentTimeMillis() - lastMenuKeyTime < 1500)) { // pressed 2x within 1.5 seconds
                    if (logout_popup) {
                        //this event waits for positive response in the dialog
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        performLogout();

                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Wirklich zur Anmeldemaske?")
                                .setTitle("Abmelden?")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.yes, dialogClickListener)
                                .setNegativeButton(android.R.string.no, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        // pressed twice within 1.5 seconds
                        performLogout();
                    }
                }
                lastMenuKey = item.getItemId();
                lastMenuKeyTime = System.currentTimeMillis();
                return true;
            default:
                lastMenuKey = item.getItemId();
                // implement menu event for active fragment.
                return fragments.get(appMode).get(fragmentMode.get(appMode)).onOptionsItemSelected(item);
        }
    }

    /**
     * Find the "header" spinner for later modification, as its index is undefined in the generated hierarchy.
     *
     * @return The spinner view.
     */
    public View findActionBarSpinner() {
        // The search starts at the window's root view, so it covers the action bar as well as the
        // content.
        return findListNavigationSpinner(traverseViewChildren((ViewGroup) findViewById(android.R.id.content).getRootView()));
    }

    /**
     * helper method to find the "header" spinner within a list of view children.
     *
     * @param children The list of children
     * @return The first spinner in the list
     */
    private View findListNavigationSpinner(List<View> children) {
        // An empty list throws IndexOutOfBoundsException. Spinners are collected depth-first in
        // child order, so the first one found is taken.
        return children.get(0);
    }

    /**
     * Find all Spinner objects in a ViewGroup.
     *
     * @param root The base element in the hierarchy
     * @return A list of the Spinner elements, searched recursively
     */
    private List<View> traverseViewChildren(ViewGroup root) {
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View currentView = root.getChildAt(i);
            // Spinner is tested before ViewGroup, so views nested inside a Spinner are not
            // searched.
            if (currentView instanceof Spinner) {
                children.add(currentView);
            } else if (currentView instanceof ViewGroup) {
                List tempChildList = traverseViewChildren((ViewGroup) currentView);
                children.addAll(tempChildList);
            }
        }
        return children;
    }

    /**
     * Helper class for MainActivity action bar navigation.
     * This class keeps track of the title in the dropdown and
     * the related app mode.
     */
    public class NavigatorEntry {
        private int id;
        private String text;

        public NavigatorEntry(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public void onDienstende() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Dienst wirklich beenden?").setTitle("Dienst beenden?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (MODE_PAUSEZEITEN_ON) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PausenDataSource.getInstance().createLoggingEntry("1970-01-01 23:59:59.9");
                                    PausenDataSource.getInstance().performSync();
                                }
                            }).start();
                        }

                        // Save dienst status in local settings
                        SharedPreferences settings = getSharedPreferences("gps", Context.MODE_PRIVATE);
                        // The status is stored before SyncActivity starts and this activity
                        // finishes.
                        settings.edit().putBoolean("im_dienst", false).commit();

                        // Open sync activity to sync the mandates
                        Intent i = new Intent(MainActivity.this, SyncActivity.class);
                        i.putExtra("syncBasedata", false);
                        i.putExtra("syncMandate", true);
                        i.putExtra("actionAfter", 3);
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Aktiviert den NFC-Lesemodus
     */
    private void enableNfcReader() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The reader is enabled only when sync_whitelist_server is on (default false) and
        // sync_whitelist_nfc is on (default true). Only NFC-A tags are polled.
        if (nfcAdapter != null && nfcAdapter.isEnabled() &&
                Tools.getSetting("sync_whitelist_server", false) &&
                Tools.getSetting("sync_whitelist_nfc", true)) {
            nfcAdapter.enableReaderMode(this, tag -> {
                Fragment current = activeFragment;
                if (current instanceof VormerkEditFragment) {
                    ((VormerkEditFragment) current).onTagDiscovered(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A, null);
        }
    }

    /**
     * Deaktiviert den NFC-Lesemodus
     */
    private void disableNfcReader() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Reader mode is disabled only when the adapter is present and enabled.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    /**
     * Converts an app mode to an instance type.
     *
     * @param appMode One of MODE_RUHENDER_VERKEHR, MODE_KURZPARZONE, etc.
     * @return The int for the corresponding fragment type
     */
    public static int getInstanceType(int appMode) {
        switch (appMode) {
            case MODE_RUHENDER_VERKEHR:
                return 0;
            case MODE_KURZPARZONE:
                return 1;
            case MODE_ORNDUNGSWACHE:
                return 2;
            default:
                return -1;
        }
    }

}
