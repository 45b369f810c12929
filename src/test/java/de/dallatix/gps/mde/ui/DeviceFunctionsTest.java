/*
 * Sets up a handheld with telephony, GPS, SMS-read and fine-location permissions and an enabled
 * GPS provider, and installs a FakeSmsProvider with two messages. The status-bar test feeds a
 * battery broadcast and a Wi-Fi connection into LoginActivity and checks the shown values and
 * icons. It then checks which screen each tap starts. The phone test drives PhoneActivity's editor
 * action. The SMS test lists the inbox and marks a message read through its item menu.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.dallatix.gps.mde.FakeSmsProvider;
import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;

/** Status bar, phone and SMS screens of a handheld with telephony and GPS. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionsTest {
    private FakeSmsProvider sms;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Features and permissions are set before TestApp.fresh(), and all screens are built after
        // them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestApp.fresh();
        // After the first message is marked read, unread() is expected to be 0, so only that
        // message counts as unread at the start.
        sms = FakeSmsProvider.install(new String[]{"+43664111", "Bitte Zentrale anrufen", "0"}, new String[]{"+43664222", "Dienstplan", "1"});
    }

    /**
     * Compares icons by the drawable resource they were created from rather than by pixels.
     */
    private static int shownImage(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusBarShowsBatteryNetworkSmsAndGpsAndOpensPhoneAndSms() {
        Context app = RuntimeEnvironment.getApplication();
        // Level 45 of scale 100 appears as "45". EXTRA_PLUGGED 0 means no power source, and with
        // it the battery image is expected hidden.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the status-bar updates posted during setup run before the views are read.
        ShadowLooper.idleMainLooper();

        assertEquals("45", ((TextView) login.findViewById(R.id.textStatusbarBattery)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.imageStatusbarBattery).getVisibility());
        assertEquals(R.drawable.ic_head_network_wifi, shownImage(login, R.id.imageStatusbarNetwork));
        assertEquals(R.drawable.ic_head_sms_new, shownImage(login, R.id.imageStatusbarSMS));
        // "Searching" is expected because GPS is enabled but no fix has been delivered.
        assertEquals(R.drawable.ic_head_gps_searching, shownImage(login, R.id.imageStatusbarGPS));

        login.findViewById(R.id.imageStatusbarPhone).performClick();
        assertEquals(PhoneActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.imageStatusbarSMS).performClick();
        assertEquals(SMSActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedNumberIsCalledAndAnEmptyOneIsNot() {
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        EditText number = phone.findViewById(R.id.editTextPhone);
        // With an empty field the GO action must not start any activity.
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNull(shadowOf(phone).getNextStartedActivity());

        number.setText("+43 5572 1234");
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent call = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI exactly as typed, spaces included.
        assertEquals("tel:+43 5572 1234", call.getData().toString());
    }

    @Test
    public void smsInboxListsTheMessagesAndMarksOneRead() {
        SMSActivity inbox = Robolectric.buildActivity(SMSActivity.class).setup().get();
        ListView list = inbox.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The list creates its child rows only after a measure and layout, which getChildAt(0)
        // needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Bitte Zentrale anrufen", ((TextView) list.getChildAt(0).findViewById(R.id.message)).getText().toString());

        // A tap on a message opens a menu dialog whose first item marks it read.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Als gelesen makieren", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, sms.unread());
    }
}
