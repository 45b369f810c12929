package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.TestApp;

/** Kiosk lock-down: the device lock of the HOME key (broadcast android.intent.action.USERDEFINE). */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /** The HOME key state of the last device-lock broadcast. */
    private static Boolean homeKey(Application app) {
        Boolean home = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.USERDEFINE".equals(sent.getAction()) && sent.hasExtra("home_key")) home = sent.getBooleanExtra("home_key", true);
        }
        return home;
    }

    /** Login gives way to the notices in Android's order: the new screen is created before the old one is destroyed. */
    private static InfoActivity changeScreen() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        InfoActivity notices = Robolectric.buildActivity(InfoActivity.class).setup().get();
        login.pause().stop().destroy();
        return notices;
    }

    @Test
    public void kioskModeKeepsHomeLockedAcrossScreenChanges() {
        Application app = TestApp.fresh();
        TestApp.prefs().edit().putBoolean("kiosk_mode", true).commit();
        assertEquals(R.style.ActionBarThemeKiosk, changeScreen().getThemeResId());
        assertEquals(Boolean.FALSE, homeKey(app));
    }

    @Test
    public void withoutKioskModeHomeStaysEnabled() {
        Application app = TestApp.fresh();
        assertEquals(R.style.ActionBarThemeNoKiosk, changeScreen().getThemeResId());
        assertEquals(Boolean.TRUE, homeKey(app));
    }
}
