/*
 * Shows and manages the photos stored for one record as a grid. The first tile starts the camera
 * and, for type 2 records, a second tile opens PhotoImportActivity to take over an unassigned
 * photo. Either result is resized, stamped with the record number plus a letter, tagged in EXIF
 * and saved on a worker thread as the next lettered file, while photoIndex tracks which letter
 * comes next. Static helpers do related work outside the activity: taking unassigned photos,
 * renaming a record's GUID-named photos to its document number (finishPhotos) and deleting them
 * (discardPhotos).
 */
package de.dallatix.gps.mde.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.KioskProgressDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;

public class PhotoGridActivity extends KioskActivity implements
	AdapterView.OnItemClickListener {
	/**
	 * Request codes for onActivityResult; CAMERA_SINGLE_REQUEST is public so the activity that
	 * calls startUnassignedCameraIntent can route its own result.
	 */
	private static final int CAMERA_REQUEST = 9001;
	private static final int IMPORT_REQUEST = 9002;
	public static final int CAMERA_SINGLE_REQUEST = 9003;
	/**
	 * Text stamped into each photo; it is empty when the photos belong to a GUID only, so no text
	 * is drawn.
	 */
	private String belegnummer;
	/**
	 * Prefix of every saved photo file of this record; the photo letter and Consts.PHOTO_EXT
	 * follow it.
	 */
	private String filename;
	private int type;

	/**
	 * File the camera writes into, set just before the camera starts and read again in
	 * onActivityResult.
	 */
	private File tempFile;
	/**
	 * Static so that handleUnassignedCameraResult can find the file that
	 * startUnassignedCameraIntent asked the camera to fill.
	 */
	public static File unassignedFile;
	// maximum number of photos
	private int maxImages = 25;

	private ImageAdapter adapter;
	/**
	 * Snapshot of the camera folder taken before the camera starts; deleteNewPhotos treats any
	 * file not in it as new.
	 */
	private static File[] photosBeforeIntent = new File[0];

	/**
	 * photoIndex is the letter the next saved photo gets; capturing is refused once it reaches
	 * limit.
	 */
	private char photoIndex = 'A', limit = 'Z';

	/**
	 * Type 0 and 1 use the document number both as stamped text and as file prefix, and type 2
	 * uses the GUID with Consts.PHOTO_OW_PREFIX. For any other type neither extra is put, so
	 * onCreate reads null for both.
	 */
	public static void startInstance(Activity activity, Mandat mandat) {
		Intent intent = new Intent(activity, PhotoGridActivity.class);
		if (mandat.getType() == 0
			|| mandat.getType() == 1) {
			intent.putExtra("belegnummer", mandat.getBelegnummer());
			intent.putExtra("filename", mandat.getBelegnummer());
		} else if (mandat.getType() == 2) {
			intent.putExtra("belegnummer", mandat.getGUID());
			intent.putExtra("filename", Consts.PHOTO_OW_PREFIX + mandat.getGUID());
		}
		intent.putExtra("type", mandat.getType());
		// Cleared before the grid opens and set back in onDestroy.
		MainActivity.requiresHomelock = false;
		activity.startActivity(intent);
	}

	/**
	 * Stamps no text, since belegnummer is empty, and names files by the bare GUID, the prefix
	 * that finishPhotos and discardPhotos search for.
	 */
	public static void startInstance(Activity activity, Mandat m,
		boolean useGUID) {
		Intent i = new Intent(activity, PhotoGridActivity.class);
		i.putExtra("belegnummer", "");
		i.putExtra("filename", m.getGUID());
		i.putExtra("type", m.getType());
		MainActivity.requiresHomelock = false;
		activity.startActivity(i);
	}

	private boolean hasImportFeature = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,
			android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		belegnummer = getIntent().getExtras().getString("belegnummer");
		filename = getIntent().getExtras().getString("filename");
		type = getIntent().getExtras().getInt("type");
		Logger.u("Fotos", "öffne Fotodialog für " + belegnummer + "(type=" + type
			+ ", filename=" + filename + ")");
		// Only type 2 records get the import tile, and that extra tile shifts all photo positions
		// by one.
		hasImportFeature = type == 2;
		setContentView(R.layout.activity_photo_grid);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(uiOptions, uiOptions);

		GridView photoGridView = findViewById(R.id.grid_view);
		adapter = new ImageAdapter(this);
		// Placeholder entries: ImageAdapter draws an icon for these names instead of decoding a
		// file, and positions 0 and 1 are handled as actions in onItemClick.
		adapter.add(new File("NEW_PHOTO"));
		if (hasImportFeature) {
			adapter.add(new File("IMPORT_IMAGE"));
		}

		File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		String[] files = path.list();
		// Sorting fixes the grid order; the index scan below keeps the largest letter anyway.
		Arrays.sort(files);
		boolean found = false;
		for (String file : files) {
			if (Tools.isPhotoOf(file, filename)) {
				adapter.add(new File(path, file));
				// The character right after the prefix is the photo letter. For example, with
				// prefix "X1", files "X1A.jpg" and "X1C.jpg" leave photoIndex at 'C', and the
				// increment below makes the next photo "X1D".
				char index = file.charAt(filename.length());
				photoIndex = (char) Math.max(photoIndex, index);
				found = true;
			}
		}

		if (found) {
			photoIndex++;
		} else {
			photoIndex = 'A';
		}
		photoGridView.setAdapter(adapter);
		photoGridView.setOnItemClickListener(this);

		// Up to 10 photos, or 25 when the sync method setting is "web".
		maxImages = 10;
		String data = Tools.getSetting("sync_method", "usb");
		if (data.equals("web")) {
			maxImages = 25;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
		final int position, long id) {
		if (position == 0) {
			// The adapter count includes the placeholder tiles. With maxImages 10 and no import
			// tile, a count of 10 (tile plus 9 photos) still allows one capture, so at most 10
			// photos are kept.
			if (photoIndex < limit && adapter.getCount() <= maxImages + (hasImportFeature ? 1 : 0)) {
				// Capture from camera
				Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
				tempFile = getTempFile(this);
				Uri fileUri = Uri.fromFile(tempFile);
				if (Build.VERSION.SDK_INT >= 24) {
					fileUri = FileProvider.getUriForFile(this,
						"de.dallatix.mobilepark.mde.provider", tempFile);
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				try {
					// The snapshot has to be taken before the camera runs so that files it adds to
					// its own folder can be told apart afterwards.
					readCurrentPhotos();
					Logger.i("Fotos", "Kamera EXTRA_OUTPUT=" + fileUri);
					Logger.u("Fotos", "starte Kamera für " + tempFile.getPath());
					startActivityForResult(intent, CAMERA_REQUEST);
				} catch (ActivityNotFoundException anfe) {
					Toast.makeText(this, "Kamera konnte nicht geladen werden",
						Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Maximum an Fotos erreicht!",
					Toast.LENGTH_SHORT).show();
			}
		} else if (position == 1 && hasImportFeature) {
			// Same limit as the camera tile, with the import tile counted as well.
			if (photoIndex < limit && adapter.getCount() <= maxImages + 1) {
				// import an unassigned photo
				Intent i = new Intent(this, PhotoImportActivity.class);
				startActivityForResult(i, IMPORT_REQUEST);
			}
		} else {
			// just a preview dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(adapter.getPreview(position)).setPositiveButton(
					"Schließen", null);
			File selectedFile = adapter.getItem(position);
			// Protected photos get only a close button; the others can also be deleted.
			if (!isProtected(selectedFile))
				builder.setNegativeButton("Löschen",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The item is looked up again when the button is pressed, then removed
							// from the adapter and deleted from storage.
							File file = adapter.getItem(position);
							Logger.u("Fotos", "Lösche Datei " + file.getName());
							adapter.remove(adapter.getItem(position));
							file.delete();
							adapter.notifyDataSetChanged();
						}
					});
			else
				Logger.v("Fotos", "Datei " + selectedFile.getName() + " is protected");

			builder.show();
		}
	}

	/**
	 * A photo is protected when the third colon-separated part of its EXIF model tag is "1".
	 * Photos saved here are tagged "type:number:0", so they stay deletable; an unreadable file
	 * counts as unprotected.
	 */
	private static boolean isProtected(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			String model = exif.getAttribute(ExifInterface.TAG_MODEL);
			if (!TextUtils.isEmpty(model)) {
				String[] parts = model.split(":");
				if (parts != null && parts.length >= 3) {
					if ("1".equals(parts[2]))
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only on a fixed set of device models; on all others the snapshot stays unchanged.
	 */
	private static void readCurrentPhotos() {
		if (applyPhotoFix()) {
			String extStoragePath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "/Camera/";
			File dir = new File(extStoragePath);
			Log.d("Photos",
				"readCurrentPhotos from " + dir.getAbsolutePath());
			photosBeforeIntent = dir.listFiles();
		}
	}

	/**
	 * After a photo is saved, removes every file in the camera folder that was not in the
	 * snapshot, so the camera app's own copy does not remain. If either listing is null, nothing
	 * is deleted.
	 */
	private static void deleteNewPhotos() {
		if (applyPhotoFix()) {
			String extStoragePath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "/Camera/";
			File dir = new File(extStoragePath);
			Log.d("Photos",
				"deleteNewPhotos from " + dir.getAbsolutePath());
			File[] currentPhotos = dir.listFiles();
			if (currentPhotos != null && photosBeforeIntent != null) {
				for (File f : currentPhotos) {
					if (!contains(photosBeforeIntent, f)) {
						Log.d("Photos", "deleteNewPhotos delete "
							+ f.getAbsolutePath());
						f.delete();
					}
				}
			}
		}
	}

	private static boolean applyPhotoFix() {
		return (Build.MODEL.equals("NAUTIZ_X2")
			|| Build.MODEL.equals("Nautiz X2")
			|| Build.MODEL.equals("Nautiz_X9"));
	}

	/**
	 * Compares with equals; two File objects are equal when their paths are equal.
	 */
	public static <T> boolean contains(T[] array, T obj) {
		for (T t : array) {
			if (t.equals(obj)) {
				return true;
			}
		}
		return false;
	}

	public void onExitClick(View v) {
		finish();
	}

	/**
	 * Target name for the photo that is about to be saved, built from the current photoIndex; the
	 * caller advances photoIndex after saving.
	 */
	private File getCurrentImage() {
		return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
			filename + photoIndex + Consts.PHOTO_EXT);
	}

	/**
	 * Makes a uniquely named empty file in app-specific external storage and returns null if it
	 * cannot be created.
	 */
	public static File getTempFile(Context context) {
		SimpleDateFormat imageFileNameDateFormat = new SimpleDateFormat(
			"yyyyMMdd_HHmmss", Locale.getDefault());
		String timeStamp = imageFileNameDateFormat
			.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = context.getExternalFilesDir(null);
		File tempFile = null;
		try {
			tempFile = File.createTempFile(imageFileName, ".jpg",
				storageDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFile;
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		// Restores the flag that startInstance cleared.
		MainActivity.requiresHomelock = true;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
		// When the camera is cancelled, the empty temporary file is removed; no photo is added.
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_CANCELED
			&& tempFile != null) {
			Logger.u("Fotos", "Kamera abgebrochen für " + tempFile.getAbsolutePath());
			if (tempFile.exists())
				tempFile.delete();
			Logger.i("Fotos", "Canceled for " + tempFile.getAbsolutePath() + ". " +
				"Does exists after delete? " + tempFile.exists());
		}
		if ((requestCode == CAMERA_REQUEST || requestCode == IMPORT_REQUEST)
			&& resultCode == RESULT_OK) {
			final KioskProgressDialog dialog = new KioskProgressDialog(
				PhotoGridActivity.this);
			dialog.setTitle("Speichern...");
			dialog.setMessage("Foto wird gespeichert");
			// Decoding, resizing and stamping run off the UI thread behind a progress dialog, and
			// every UI change is posted back with runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					File output;
					final File input;
					if (requestCode == IMPORT_REQUEST) {
						// The import screen returns the path of the chosen unassigned photo in the
						// "image" extra.
						String path = data.getStringExtra("image");
						input = new File(path);
						output = getCurrentImage();
					} else {
						input = tempFile;
						output = getCurrentImage();
					}
					Logger.u("Fotos", "speichere " + input.getAbsolutePath() + " als " + output.getAbsolutePath());
					Logger.i("Fotos", "Foto Input[" + input.getPath() + "? " + input.exists() + "]" + ", Output[" + output.getPath() + "? " + output.exists() + "]");
					// The camera may report success without writing a file; in that case the user
					// is told and nothing is saved.
					if (!input.exists()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PhotoGridActivity.this,
									"Es wurde kein Bild gespeichert",
									Toast.LENGTH_SHORT).show();
							}
						});
						Logger.i("Fotos", "Es wurde kein Bild gespeichert - " + input.getPath() + " not found");
						dialog.dismiss();
						return;
					}

					System.gc();
					try {
						int photoMaxSize = Consts.PHOTO_SIZE;
						SharedPreferences permPrefs = getSharedPreferences("gps", Context.MODE_PRIVATE);
						// The preference is stored as a string; a value that is not a number
						// throws, which leads to the error branch below.
						String photoMaxSizeInput = permPrefs.getString("photo_max_size", String.valueOf(photoMaxSize));
						photoMaxSize = Integer.valueOf(photoMaxSizeInput);

						if (TextUtils.isEmpty(belegnummer)) {
							// no document number: no text drawn into the photo
							Tools.drawTextInImage(input, output, null, photoMaxSize, true /* shouldRotate */);
						} else {
							Tools.drawTextInImage(input, output, belegnummer + photoIndex, photoMaxSize, true /* shouldRotate */);
						}

						ExifInterface exif = new ExifInterface(
							output.getAbsolutePath());
						// The third part, "0", marks the photo as unprotected for isProtected.
						exif.setAttribute(ExifInterface.TAG_MODEL,
							type + ":" + belegnummer + ":0");
						exif.saveAttributes();

						final File finalOutput = output;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.add(finalOutput);
								adapter.notifyDataSetChanged();
							}
						});
						// Advanced only after a successful save, so a failed save leaves the
						// letter free for the next try.
						photoIndex++;

						Logger.u("Fotos", output.getName() + " erfolgreich gespeichert");
						Logger.i("Fotos", "Work on " + output.getName() + " is done. Does " + input.getPath() + " still exist? " + input.exists());
						// Removes the camera's extra copy from its own folder on the affected
						// models.
						deleteNewPhotos();
					} catch (Exception e) {
						e.printStackTrace();
						Runtime info = Runtime.getRuntime();
						long allocatedMemory = info.totalMemory();
						long freeMemory = info.freeMemory();
						long usedMemory = allocatedMemory - freeMemory;
						Logger.i("Fotos", "Fehler beim Bearbeiten des Fotos '"+input.getPath()+"' - OutOfMemoryError (used "+usedMemory+"/"+allocatedMemory+")");
						// A failed camera temp file is removed, while an imported source photo is
						// kept so it can be imported again.
						if(requestCode != IMPORT_REQUEST && input.exists())
							input.delete();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PhotoGridActivity.this,
									"Fehler beim Bearbeiten des Fotos",
									Toast.LENGTH_SHORT).show();
							}
						});
						// report the error silently
						ACRA.getErrorReporter().handleSilentException(e);
						sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.parse("file://" + getExternalFilesDir(null)
							.getPath())));
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
							}
						});
					}
				}
			}).start();
			dialog.show();
		}
	}

	/**
	 * Takes a photo that is not yet tied to a record, named with the unassigned prefix and a
	 * day-month-year and hour-minute-second stamp. The result comes back to the calling activity
	 * under CAMERA_SINGLE_REQUEST.
	 */
	public static void startUnassignedCameraIntent(Activity activity) {
		Date date = Calendar.getInstance().getTime();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = Consts.PHOTO_UNASSIGNED_PREFIX
			+ DateFormat.format("ddMMyy", date) + "_"
			+ DateFormat.format("kkmmss", date)
			+ Consts.PHOTO_EXT;
		unassignedFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
			fileName);
		Uri fileUri = Uri.fromFile(unassignedFile);
		if (Build.VERSION.SDK_INT >= 24) {
			fileUri = FileProvider.getUriForFile(activity,
				"de.dallatix.mobilepark.mde.provider", unassignedFile);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		try {
			readCurrentPhotos();
			activity.startActivityForResult(intent,
				PhotoGridActivity.CAMERA_SINGLE_REQUEST);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(activity, "Kamera konnte nicht geladen werden",
				Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shrinks the photo in unassignedFile to the configured maximum size and writes it back in
	 * place as a JPEG. The dialog cannot be cancelled while this runs.
	 */
	public static void handleUnassignedCameraResult(final Activity activity) {
		final KioskProgressDialog dialog = new KioskProgressDialog(activity);
		dialog.setTitle("Speichern...");
		dialog.setMessage("Foto wird gespeichert");
		dialog.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int photoMaxSize = Consts.PHOTO_SIZE;
					SharedPreferences permPrefs = activity.getSharedPreferences(
						"gps", Context.MODE_PRIVATE);
					String photoMaxSizeInput = permPrefs.getString(
						"photo_max_size", String.valueOf(photoMaxSize));
					photoMaxSize = Integer.valueOf(photoMaxSizeInput);

					// The bitmap is decoded into memory first, because the file is deleted and
					// rewritten next.
					Bitmap bitmap = Tools.getResizedBitmapFromFile(
							unassignedFile.getPath(),
							photoMaxSize, true);

					if (unassignedFile.exists()) {
						unassignedFile.delete();
					}

					FileOutputStream out = new FileOutputStream(unassignedFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG,
							Consts.PHOTO_QUALITY, out);
					} finally {
						out.close();
					}
					bitmap.recycle();
					System.gc();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(activity,
								"Foto wurde erfolgreich gespeichert",
								Toast.LENGTH_SHORT).show();
						}
					});
					deleteNewPhotos();
				} catch (Exception e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(activity,
								"Fehler beim Speichern des Fotos",
								Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
		dialog.show();
	}

	/**
	 * Returns the letter after the highest one found for the prefix, or 'A' when there is none.
	 * For example, files "P1A.jpg" and "P1B.jpg" give 'C'.
	 */
	public static char getNextIndex(Context context, String prefix) {
		String[] files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
		Arrays.sort(files);
		boolean found = false;
		char photoIndex = 0;
		for (String file : files) {
			if (Tools.isPhotoOf(file, prefix)) {
				char index = file.charAt(prefix.length());
				photoIndex = (char) Math.max(photoIndex, index);
				found = true;
			}
		}

		if (found) {
			return ++photoIndex;
		} else {
			return 'A';
		}
	}

	/**
	 * Copies every photo named by the record's GUID into a file named by the document number with
	 * the next free letter, stamps that text into it and tags its EXIF data.
	 */
	public static void finishPhotos(Context context, Mandat mandat) {
		String belegnummer = mandat.getBelegnummer();
		String filename = mandat.getGUID();
		File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File[] foundFiles = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().startsWith(filename);
			}
		});
		if (foundFiles != null && foundFiles.length > 0) {
			// Sorting by name keeps the order in which the photos were taken when the new letters
			// are given out.
			Arrays.sort(foundFiles, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					return file1.getName().compareTo(file2.getName());
				}
			});
			for (File file : foundFiles) {
				// Asked again on each pass, so the file written in the previous pass is counted
				// and the letters run on in sequence.
				char index = getNextIndex(context, belegnummer);
				File outFile = new File(path, belegnummer + index + Consts.PHOTO_EXT);
				Logger.i("Fotos", "finishPhotos: finish " + file.getPath() + " to " + outFile.getPath());
				try {
					Tools.drawTextInImage(file, outFile, belegnummer + index, false /* shouldRotate */);
					ExifInterface exif = new ExifInterface(outFile.getAbsolutePath());
					exif.setAttribute(ExifInterface.TAG_MODEL,
						mandat.getType() + ":" + belegnummer + ":0");
					exif.saveAttributes();
					Logger.u("Fotos", "verarbeite " + file.getAbsolutePath() + " als \"" + belegnummer + index + "\" nach " + outFile.getAbsolutePath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("Fotos", "Error moving file to " + outFile.getPath());
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("Fotos", "Error writing Exif data to " + outFile.getPath());
				}
			}
		}
	}

	/**
	 * Deletes every file in the pictures folder whose name starts with the record's GUID.
	 */
	public static void discardPhotos(Context context, Mandat mandat) {
		final String filename = mandat.getGUID();
		File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File[] foundFiles = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().startsWith(filename);
			}
		});
		if(foundFiles != null) {
			for (File file : foundFiles)
				file.delete();
		}
	}

	/**
	 * Adapter over files that draws placeholder names as icons and real files as scaled
	 * thumbnails; PhotoImportActivity uses it as well.
	 */
	public static class ImageAdapter extends ArrayAdapter<File> {

		private int screenWidthPixels, screenHeightPixels;
		private static int THUMB_SIZE = 90; // pixels
		private Context context;

		public ImageAdapter(Context context) {
			super(context, 0);
			this.context = context;
			DisplayMetrics displaymetrics = context.getResources()
				.getDisplayMetrics();
			screenWidthPixels = displaymetrics.widthPixels;
			screenHeightPixels = displaymetrics.heightPixels;

			// Static, so each new adapter replaces the value with 90 density-independent pixels
			// converted for the current screen.
			THUMB_SIZE = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources()
				.getDisplayMetrics());
		}

		// return a view with preview image
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView and bitmap are made on every call and convertView is not reused.
			ImageView imageView = new ImageView(context);
			Bitmap bm = null;
			File file = getItem(position);
			if (file.getName().equals("NEW_PHOTO")) {
				bm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_content_new_photo);
			} else if (file.getName().equals("IMPORT_IMAGE")) {
				bm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_content_new_picture);
			} else {
				bm = Tools.decodeSampledBitmapFromFile(file.getPath(),
					THUMB_SIZE, THUMB_SIZE, false /* shouldRotate */);
			}
			if (bm != null)
				imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE,
				THUMB_SIZE));
			return imageView;
		}

		// return a view to preview whole image
		public View getPreview(int position) {
			ImageView imageView = new ImageView(context);
			Bitmap bm = null;
			File file = getItem(position);
			// Decoded at roughly screen size for the full view, while grid tiles use THUMB_SIZE.
			bm = Tools.decodeSampledBitmapFromFile(file.getPath(),
				screenWidthPixels, screenHeightPixels, false /* shouldRotate */);
			if (bm != null)
				imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}
	}
}
