package de.dallatix.gps.mde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jim.h.common.android.lib.zxing.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import de.dallatix.gps.mde.db.BaseDataImporter;
import de.dallatix.gps.mde.db.DatabaseHelper;

/** Test helper: a fresh app start per test, and base data imported the app's own way. */
public final class TestApp {
    public static final String SERIAL = "TESTSERIAL01";

    /**
     * The database helper is a process singleton; it is dropped so that the app of this test starts
     * on its own empty database, as a freshly installed device does.
     */
    public static AcraApplication fresh() {
        try {
            Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) ((DatabaseHelper) instance.get(null)).close();
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AcraApplication app = (AcraApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, SERIAL);
        app.onCreate();
        return app;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gps", 0);
    }

    /** Writes each table as a semicolon file and imports it with BaseDataImporter, as the sync does. */
    public static void baseData(String table, String... lines) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), table + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BaseDataImporter.createSingleTable(RuntimeEnvironment.getApplication(), table, true);
        BaseDataImporter.importFromCSV(RuntimeEnvironment.getApplication(), table, file, null, "ISO-8859-1");
    }

    /** Plays the in-app scanner the host just started: the code is typed into its screen and confirmed. */
    public static void scan(Activity host, String code) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText(code);
        screen.getChildAt(1).performClick();
        shadowOf(host).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }
}
