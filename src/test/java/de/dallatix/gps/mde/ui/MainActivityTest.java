/*
 * Checks the main screen of a logged-in duty: which mode screens its action-bar navigation offers
 * for given preferences, how function keys move between them, and what logout and end of duty
 * leave behind. setUp marks a duty as active with a Dienstnummer and a district, and each test's
 * MainActivity starts from that state. modeScreens walks the navigation and records the fragment
 * each entry shows. The later tests read the next started activity to see where logout and end of
 * duty lead.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupActivity;
import de.dallatix.gps.mde.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestApp.fresh();
        TestApp.prefs().edit().putBoolean("im_dienst", true).putString("dienstnummer", "1234").putString("rayon", "1").commit();
    }

    /**
     * Selects each navigation entry in turn and collects the simple class name of the fragment in
     * R.id.container. Idling after each selection lets the fragment transaction run, so the lookup
     * sees the new entry's fragment.
     */
    private static List<String> modeScreens(MainActivity main) {
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < main.getActionBar().getNavigationItemCount(); i++) {
            main.getActionBar().setSelectedNavigationItem(i);
            ShadowLooper.idleMainLooper();
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
            screens.add(shown.getClass().getSimpleName());
        }
        return screens;
    }

    @Test
    public void navigationOffersTheModesTheSettingsSwitchOn() {
        // With these four modes on and mode_kpz off, the four screens are expected in the order
        // Vormerkung, mobile parking, inventory and ticket machines; mode_pause adds no entry.
        TestApp.prefs().edit().putBoolean("mode_inventur", true).putBoolean("mode_parkautomat", true)
                .putBoolean("mode_mpark", true).putBoolean("mode_pause", true).putBoolean("mode_kpz", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("VormerkEditFragment", "MobileParkingFragment", "InventurFragment", "AutomatenFragment"), modeScreens(main));

        // F2 moves the navigation to index 1 and F1 back to index 0, so the function keys choose
        // entries by position.
        main.onKeyDown(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        main.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void ordnungswacheLoginOffersCaseAndCheckpointScreens() {
        TestApp.baseData("Wachorgane", "1234;Max Muster;;", "5678;Eva Beispiel;;");
        // Two Dienstnummern under mode_login "1" make this an Ordnungswache duty, whose navigation
        // holds only the case and checkpoint screens.
        TestApp.prefs().edit().putString("mode_login", "1").putString("dienstnummer_ow_1", "1234").putString("dienstnummer_ow_2", "5678").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("VormerkEditFragment", "CheckpointFragment"), modeScreens(main));
    }

    @Test
    public void logoutNeedsTwoPressesAndReturnsToTheStartWithoutSync() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first logout press leaves the activity running; it finishes only on the second
        // press.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertTrue(main.isFinishing());
        assertFalse(TestApp.prefs().getBoolean("im_dienst", true));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        // The start screen is opened with no_sync set to true, while end of duty opens
        // SyncActivity instead.
        assertTrue(next.getBooleanExtra("no_sync", false));
    }

    @Test
    public void endOfDutyStartsTheUpload() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_dienstende);
        // End of duty is confirmed through a dialog; its positive button clears im_dienst and
        // starts the sync.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(TestApp.prefs().getBoolean("im_dienst", true));
        Intent sync = shadowOf(main).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        // The sync is requested with syncBasedata off, syncMandate on and actionAfter set to 3.
        assertFalse(sync.getBooleanExtra("syncBasedata", true));
        assertTrue(sync.getBooleanExtra("syncMandate", false));
        assertEquals(3, sync.getIntExtra("actionAfter", 0));
    }
}
