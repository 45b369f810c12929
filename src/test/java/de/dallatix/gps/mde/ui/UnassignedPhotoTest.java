/*
 * Robolectric test of a photo taken without a ticket and later attached to a case. MainActivity's
 * camera menu starts a capture whose output is an ow_unassigned_ file in the pictures folder; the
 * test writes a JPEG there and returns RESULT_OK. A PhotoGridActivity for case guid-1 then opens
 * PhotoImportActivity, and the test relays its result by hand. The photo ends up as ow_guid-1A.jpg
 * while the original stays.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.StartupTest;
import de.dallatix.gps.mde.TestApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnassignedPhotoTest {

    @Test
    public void unassignedPhotoIsTakenAndAssignedToACase() throws Exception {
        TestApp.fresh();
        // Two rows whose numbers match dienstnummer_ow_1 and dienstnummer_ow_2 set below.
        TestApp.baseData("Wachorgane", "1234;Max Muster;;", "5678;Eva Beispiel;;");
        TestApp.prefs().edit().putString("mode_login", "1").putBoolean("im_dienst", true)
                .putString("dienstnummer_ow_1", "1234").putString("dienstnummer_ow_2", "5678").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.menu_camera);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9003, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri's last segment is the file name, and the file is looked for directly in the
        // pictures folder.
        File unassigned = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(unassigned.getName().startsWith("ow_unassigned_"));
        // Width 2000 is expected back as 800 once the photo is stored.
        Bitmap shot = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.DKGRAY);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits until the success toast shows that the photo was stored.
        StartupTest.await(() -> "Foto wurde erfolgreich gespeichert".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(800, BitmapFactory.decodeFile(unassigned.getPath()).getWidth());

        Intent caseIntent = new Intent(main, PhotoGridActivity.class)
                .putExtra("belegnummer", "guid-1").putExtra("filename", "ow_guid-1").putExtra("type", 2);
        PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, caseIntent).setup().get();
        // Tile 1 starts PhotoImportActivity for a result.
        grid.onItemClick(grid.findViewById(R.id.grid_view), null, 1, 1);
        ShadowActivity.IntentForResult importing = shadowOf(grid).getNextStartedActivityForResult();
        // The import screen is built from the captured intent, since Robolectric does not start
        // the next activity itself.
        PhotoImportActivity chooser = Robolectric.buildActivity(PhotoImportActivity.class, importing.intent).setup().get();
        // Picking the first photo opens a dialog; with its negative button the original file is
        // kept, as the last check shows.
        chooser.onItemClick((GridView) chooser.findViewById(R.id.grid_view), null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        GridView tiles = grid.findViewById(R.id.grid_view);
        int before = tiles.getAdapter().getCount();
        // Passes the chooser's result code and intent to the grid by hand, since the two
        // controllers are not linked.
        shadowOf(grid).receiveResult(importing.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        File assigned = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ow_guid-1A.jpg");
        // the new tile is added once the photo is stored
        StartupTest.await(() -> tiles.getAdapter().getCount() > before);
        assertTrue(assigned.exists());
        // The unassigned file still exists, so assigning copied it rather than moving it.
        assertTrue(unassigned.exists());
    }
}
