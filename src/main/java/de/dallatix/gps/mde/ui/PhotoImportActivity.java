/*
 * Lists the photos stored with the unassigned prefix in the same grid layout and preview as
 * PhotoGridActivity. Picking one and pressing the assign button returns its path to the caller in
 * the "image" extra with RESULT_OK. PhotoGridActivity reads that extra under IMPORT_REQUEST and
 * saves the photo as the record's next photo.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Consts;

import java.io.File;
import java.util.Arrays;

public class PhotoImportActivity extends KioskActivity implements
	AdapterView.OnItemClickListener {
	private PhotoGridActivity.ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,
			android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

		// Shares the photo grid layout, but its save button is relabelled as a back button.
		setContentView(R.layout.activity_photo_grid);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(uiOptions, uiOptions);
		((Button) findViewById(R.id.buttonSave)).setText("Zurück");

		GridView photoGridView = findViewById(R.id.grid_view);
		adapter = new PhotoGridActivity.ImageAdapter(this);

		File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		String[] files = path.list();
		Arrays.sort(files);
		// Only unassigned photos are listed; there are no placeholder tiles here, so every
		// position is a real file.
		for (String file : files) {
			if (file.startsWith(Consts.PHOTO_UNASSIGNED_PREFIX)) {
				adapter.add(new File(path, file));
			}
		}
		photoGridView.setAdapter(adapter);
		photoGridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
		final int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setView(adapter.getPreview(position)).setPositiveButton(
				"Schließen", null).setNegativeButton("Zuweißen",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the path is returned; the source file is left in place for the
						// caller to read.
						File file = adapter.getItem(position);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("image", file.getPath());
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
		builder.show();
	}

	public void onExitClick(View v) {
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
