/*
 * Robolectric tests of PhotoGridActivity for ticket BELEG. Tapping tile 0 launches the camera with
 * a FileProvider output uri; the test writes a JPEG there, feeds back RESULT_OK, waits for the
 * grid to grow, then checks the stored photo's size, its EXIF tag and its deletion. A second test
 * fills the pictures folder up to the limit and expects a toast. open() builds the activity with
 * the extras the grid reads, and tap() calls its click handler directly, so no touch events are
 * needed.
 */
package de.dallatix.gps.mde.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Before;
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
public class PhotoGridTest {
    /**
     * Passed as both belegnummer and filename; the stored photos are named from it plus a letter,
     * as in BELEG + "A.jpg".
     */
    private static final String BELEG = "000000000100";
    private File pictures;

    @Before
    public void setUp() {
        // App-specific external pictures folder, where the tests create photo files and where the
        // stored photo is looked for.
        pictures = TestApp.fresh().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private PhotoGridActivity open() {
        Intent intent = new Intent(TestApp.fresh(), PhotoGridActivity.class)
                .putExtra("belegnummer", BELEG).putExtra("filename", BELEG).putExtra("type", 0);
        // setup() runs create, start and resume, so the grid is populated before the test taps it.
        return Robolectric.buildActivity(PhotoGridActivity.class, intent).setup().get();
    }

    private static void tap(PhotoGridActivity grid, int position) {
        GridView view = grid.findViewById(R.id.grid_view);
        // Calls the activity's OnItemClickListener directly with a null view and the position
        // doubling as the id, so this works only while the handler ignores both.
        grid.onItemClick(view, null, position, position);
    }

    @Test
    public void cameraPhotoIsStampedResizedAndStoredThenDeleted() throws Exception {
        // the photo of another ticket whose number begins with this one's
        File other = new File(pictures, BELEG + "1A.jpg");
        // This lookalike name starts with this ticket's number, yet it must not count as one of
        // its photos: the new photo still gets letter A, and this file survives the delete below.
        assertTrue(other.createNewFile());
        PhotoGridActivity grid = open();
        tap(grid, 0);
        // Tile 0 is the add-photo tile; the captured intent is inspected and answered by the test,
        // not by a camera app.
        ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its picture to the output it was handed (a FileProvider uri)
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("de.dallatix.mobilepark.mde.provider", output.getAuthority());
        // 1600x1200 is expected back as 800x600, halved on both sides, so the 4:3 aspect is kept.
        Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        try (OutputStream out = grid.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, null);

        File stored = new File(pictures, BELEG + "A.jpg");
        // the new tile is added once the photo is stored with its EXIF tag
        GridView tiles = grid.findViewById(R.id.grid_view);
        // The count is read after the result is delivered, so the wait covers storing that
        // finishes later; it goes on until the adapter has one more tile.
        int before = tiles.getAdapter().getCount();
        StartupTest.await(() -> tiles.getAdapter().getCount() > before);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // A bounds-only decode reads width and height without allocating pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), size);
        assertEquals(800, size.outWidth);
        assertEquals(600, size.outHeight);
        assertEquals("0:" + BELEG + ":0", new ExifInterface(stored.getPath()).getAttribute(ExifInterface.TAG_MODEL));

        // Tile 1 is the photo just stored; tapping it opens a dialog whose negative button deletes
        // the file.
        tap(grid, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the pending main-looper tasks so the deletion has happened before the files are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(stored.exists());
        assertTrue(other.exists());
    }

    @Test
    public void noMorePhotosThanTheLimit() throws Exception {
        // Creates ten photos, letters A through J, because 'K' is excluded; that many reaches the
        // limit.
        for (char letter = 'A'; letter < 'K'; letter++) {
            assertTrue(new File(pictures, BELEG + letter + ".jpg").createNewFile());
        }
        PhotoGridActivity grid = open();
        tap(grid, 0);
        // At the limit, tapping the add tile shows this toast.
        assertEquals("Maximum an Fotos erreicht!", ShadowToast.getTextOfLatestToast());
    }
}
