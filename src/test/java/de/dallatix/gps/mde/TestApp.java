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
import java.sql.Timestamp;

import de.dallatix.gps.mde.db.BaseDataImporter;
import de.dallatix.gps.mde.db.DatabaseHelper;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.ui.MainActivity;
import stubs.BackOffice;

/** Test helper: a fresh app start per test, and base data imported the app's own way. */
public final class TestApp {
    public static final String SERIAL = "TESTSERIAL01";

    /**
     * The database helper and the main screen's mode switches are process-wide; they are dropped so
     * that the app of this test starts on its own empty database, as a freshly installed device does.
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
        // the mode switches of the main screen are process-wide too
        MainActivity.MODE_ORNDUNGSWACHE_ON = MainActivity.MODE_CHECKPOINT_ON = false;
        MainActivity.MODE_RUHENDER_VERKEHR_ON = MainActivity.MODE_KURZPARZONE_ON = false;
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

    /** The back-office stand-in, knowing this device and officer 1234; the app syncs with it over the web. */
    public static BackOffice backOffice() throws IOException {
        BackOffice office = new BackOffice();
        office.devices.add(SERIAL);
        office.baseData.put("Wachorgane", java.util.Collections.singletonList("1234;Max Muster;;"));
        prefs().edit().putString("sync_method", "web").putString("sync_server", office.url()).commit();
        return office;
    }

    /** A printed ticket of the given type and number, stored as the app stores it. */
    public static Mandat printed(int type, String belegnummer) {
        Mandat m = new Mandat();
        m.setType(type);
        m.setStatus(Mandat.STATUS_ORG);
        m.setBelegnummer(belegnummer);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        m.setErstellt(now);
        m.setBrzBis(now);
        return MandatDataSource.getInstance().save(m);
    }
}
