/*
 * Lists the mandates of one type, passed in through the fragment arguments, in a ListView backed
 * by a cursor adapter. A context menu offers edit, open, copy and delete. onCreateView loads the
 * open entries, optionally merged with finished ones, and installs the adapter; search and update
 * later swap its cursor. A one-second timer redraws the rows until onDestroy cancels it. A tap and
 * a long press both open the context menu, coordinated through a shared flag. The chosen action
 * hands navigation to the hosting MainActivity, so the fragment must be attached to that activity.
 */
package de.dallatix.gps.mde.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.Mandat;
import de.dallatix.gps.mde.db.MandatCursorAdapter;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.PrinterDiscoverDialog;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.widget.KioskDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a ListView of all known {@link Mandat Mandates}.
 */
public class VormerkListFragment extends ListFragment {
	
	/**
	 * Context Menu (long click) Actions
	 */
	private static final int MENU_EDIT		= 0;
	/**
	 * MENU_CANCEL has no case in onContextItemSelected, so choosing it only closes the menu.
	 */
	private static final int MENU_MANDAT	= 1;
	private static final int MENU_COPY		= 2;
	private static final int MENU_DELETE	= 3;
	private static final int MENU_CANCEL	= 4;
	
	/**
	 * Recreated in onCreateView each time the view is built; search and update replace its cursor,
	 * not the adapter.
	 */
	private MandatCursorAdapter adapter;
	/**
	 * Read from the "type" argument. The values 0, 1 and 2 select the empty-list text, and 2 also
	 * shows camera instead of print in the options menu.
	 */
	private int type = 0;
	/**
	 * Shared by onListItemClick and the long-click listener so that the two paths opening the
	 * context menu do not interfere.
	 */
	private boolean showContextMenuFlag = false;
	/**
	 * Created in onCreate and cancelled in onDestroy.
	 */
	private Timer timer;
	
	
	/**
	 * Stores the type in the arguments bundle, where onCreate reads it; onCreate relies on this
	 * bundle being present.
	 */
	public static VormerkListFragment newInstance(int type) {
		VormerkListFragment vlf = new VormerkListFragment();
		
		Bundle b = new Bundle();
		b.putInt("type", type);
		vlf.setArguments(b);
		
		return vlf;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info holds the adapter position of the row the menu belongs to; the adapter's
		// item id at that position is used as the mandate id throughout.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case MENU_EDIT: { // edit case
				((MainActivity) getActivity()).showEditFragment(adapter.getItemId(info.position));
				break;
			}
			case MENU_MANDAT: { // proceed to mandate
				((MainActivity) getActivity()).showMandatFragment(adapter.getItemId(info.position));
				break;
			}
			case MENU_COPY: {
				// Kopie anlegen
				final Mandat m = MandatDataSource.getInstance().get(adapter.getItemId(info.position), BaseDataResolver.getInstance());
				Logger.u("Vormerkungsliste", m.toString() + " Kopiere " + m.toString());
				
				// Types 0 and 1 copy to a target chosen from the activity's copy options; type 2
				// always copies into the R.string.title_section5 section; any other type does
				// nothing.
				if (m.getType() == 0 || m.getType() == 1) { // copy option
					final ArrayList<MainActivity.NavigatorEntry> copyOpt =  ((MainActivity)getActivity()).getCopyOptions();

					// One target gets a yes/no confirmation; two or more get a pick list.
					if (copyOpt.size() == 1) { // nur ein Ziel: nachfragen
                        KioskDialog diaWechseln = new KioskDialog(getActivity());
                        diaWechseln.setMessage("Wirklich kopieren?");
                        diaWechseln.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entry id is used twice: getInstanceType maps it to the type
                                // of the new copy, and the same id is passed as the app mode when
                                // opening the editor.
                                int nextTag = copyOpt.get(0).getId();
                                Mandat nextMandat = MandatDataSource.getInstance().copy(m, MainActivity.getInstanceType(nextTag), false);
                                ((MainActivity)getActivity()).showListFragment();
                                ((MainActivity)getActivity()).showEditFragmentForAppMode(nextMandat.getID(), nextTag);
                            }
                        });
                        diaWechseln.setNeutralButton(R.string.no, null);
                        diaWechseln.show();

					} else { // zeige Auswahl
						// Labels come from each entry's toString in copyOpt order, so the clicked
						// index which maps straight back to copyOpt.get(which).
						String[] items = new String[copyOpt.size()];
						
						for (int i = 0; i < copyOpt.size(); i++) {
							items[i] = copyOpt.get(i).toString();
						}
						
						AlertDialog dia = new AlertDialog.Builder(getActivity())
								.setTitle("Kopieren nach")
								.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										int nextTag = copyOpt.get(which).getId();
										
										Mandat nextMandat = MandatDataSource.getInstance().copy(m, MainActivity.getInstanceType(nextTag), false);
										
										((MainActivity)getActivity()).showListFragment();
										((MainActivity)getActivity()).showEditFragmentForAppMode(nextMandat.getID(), nextTag);
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.create();
						dia.show();
					}
				} else if (m.getType() == 2) { // Ordnungswache
					// With no choice to make, the copy is created at once without a confirmation
					// dialog.
					Mandat nextMandat = MandatDataSource.getInstance().copy(m,
							MainActivity.getInstanceType(R.string.title_section5), false);
					((MainActivity)getActivity()).showListFragment();
					((MainActivity)getActivity()).showEditFragmentForAppMode(nextMandat.getID(), R.string.title_section5);
					
				}
				
				break;
			}
			case MENU_DELETE: {
                KioskDialog deleteDia = new KioskDialog(getActivity());
                deleteDia.setMessage(getString(R.string.dialog_delete_sure));
                deleteDia.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The mandate is loaded only after confirmation, from the position
                        // captured when the menu opened. Deletion comes first, then the optional
                        // photo cleanup with the loaded object, then update reloads the list.
                        Mandat m = MandatDataSource.getInstance().get(adapter.getItemId(info.position), BaseDataResolver.getInstance());
                        Logger.u("Vormerkliste", "Lösche " + m.toString());
                        MandatDataSource.getInstance().delete(m);
                        // cleanup
                        if (getResources().getBoolean(R.bool.discard_photo_on_delete))
                            PhotoGridActivity.discardPhotos(getActivity(), m);
                        update();
                    }
                });
                deleteDia.setNegativeButton(android.R.string.no, null);
                deleteDia.show();
                break;
			}
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// Requires the bundle set by newInstance.
		type = getArguments().getInt("type");
		super.onCreate(savedInstanceState);
		
		// Starting one second after creation and repeating each second, the adapter is told its
		// data changed. This rebinds the visible rows from the current cursor without running a
		// new query.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					// Adapter notifications must run on the UI thread, not on the timer's thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					// activity might have been destroyed
				}
			}
		}, 1000, 1000);
	}
	
	@Override
	public void onDestroy() {
		// Without cancelling, the timer thread keeps firing after the fragment is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The record is loaded each time the menu opens, so enabled states follow the stored data.
		// Edit and delete are enabled only for status "VOR", and open only when
		// getTatbestandVSTVID is non-zero.
		Mandat m = MandatDataSource.getInstance().get(adapter.getItemId(info.position), BaseDataResolver.getInstance());
		
		menu.add(Menu.NONE, MENU_EDIT, 0, "Bearbeiten")
				.setEnabled(m.getStatus().equals("VOR"));
		menu.add(Menu.NONE, MENU_MANDAT, 1, "zum Mandat")
				.setEnabled(m.getTatbestandVSTVID() != 0);
		
		// The copy item appears only when this setting is true, defaulting to the resource
		// boolean.
		if (Tools.getBooleanSetting("ui_copy", R.bool.ui_copy))
			menu.add(Menu.NONE, MENU_COPY, 2, "Kopieren");
		
		menu.add(Menu.NONE, MENU_DELETE, 3, "Löschen")
				.setEnabled(m.getStatus().equals("VOR"));
		// Order 99 keeps the cancel item below the others.
		menu.add(Menu.NONE, MENU_CANCEL, 99, "Abbrechen");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing before inflating both menu resources keeps items from stacking up on repeated
		// calls.
		menu.clear();
		inflater.inflate(R.menu.activity_main, menu);
		inflater.inflate(R.menu.activity_main_list, menu);
		
        // Type 2 shows camera and hides print. Other types hide camera and show print only when
        // the setting is true, which defaults to false.
        if (type == 2) {
            menu.findItem(R.id.menu_camera).setVisible(true);
            menu.findItem(R.id.menu_print).setVisible(false);
        } else {
            menu.findItem(R.id.menu_camera).setVisible(false);
            menu.findItem(R.id.menu_print).setVisible(Tools.getSetting("ui_change_printer_in_list", false));
        }
		
		menu.findItem(R.id.menu_search).setVisible(Tools.getBooleanSetting("ui_search", R.bool.ui_search));
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.input_list, container, false);
		
		// Open entries sorted by "erstellt".
		Cursor data = MandatDataSource.getInstance().getAllOpen(type, "erstellt");
		
		// Finished entries are appended after the open ones through a MergeCursor. The stored sort
		// is checked against the allowed values array: a value not in that array, such as a
		// leftover setting, is replaced by the array's first element.
		if (Tools.getBooleanSetting("ui_show_finished", R.bool.ui_show_finished)) {
			String order = Tools.getSetting("ui_finished_mandate_sort", getString(R.string.ui_finished_mandate_sort));
			List<String> possibleValues = Arrays.asList(getResources().getStringArray(R.array.ui_finished_mandate_sort_values));
			if (!possibleValues.contains(order))
				order = possibleValues.get(0);
			Cursor cf = MandatDataSource.getInstance().getAllFinished(type, order);
			data = new MergeCursor(new Cursor[]{data, cf});
		}
		
		// Passing null to changeCursor closes the old adapter's cursor before a new adapter
		// replaces it.
		if (this.adapter != null)
			this.adapter.changeCursor(null);
		this.adapter = new MandatCursorAdapter(
				getActivity().getApplicationContext(),
				data,
				R.layout.mandat_list_entry,
				BaseDataResolver.getInstance());
		setListAdapter(adapter);
		
		// Any other type keeps the empty text from the layout.
		switch (this.type) {

			case 2: {
				TextView tv = view.findViewById(android.R.id.empty);
				tv.setText("Keine Einträge der Ordungswache vorhanden");
				break;
			}
			case 1: {
				TextView tv = view.findViewById(android.R.id.empty);
				tv.setText("Keine Kurzpark Einträge vorhanden");
				break;
			}
			case 0: {
				TextView tv = view.findViewById(android.R.id.empty);
				tv.setText("Keine Ruhenden Verkehr Einträge vorhanden");
				break;
			}
		}
		
		// With an empty field, the clear button hides the search bar. Otherwise it empties the
		// field and reloads the unfiltered list.
		view.findViewById(R.id.buttonClearSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editSearch = getActivity().findViewById(R.id.editSearch);
				if (TextUtils.isEmpty(editSearch.getText().toString())) {
					toggleSearch();
					return;
				}
				editSearch.setText("");
				search(null);
			}
		});
		
		((EditText) view.findViewById(R.id.editSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				EditText editSearch = getActivity().findViewById(R.id.editSearch);
				search(editSearch.getText().toString());
				return true;
			}
		});
		
		return view;
	}
	
	/**
	 * A null or empty query falls back to update; otherwise the search cursor replaces the current
	 * one, and changeCursor closes the old cursor.
	 */
	public void search(String query) {
		if (TextUtils.isEmpty(query)) {
			update();
			return;
		}
		Cursor data = MandatDataSource.getInstance().search(type, query);
		adapter.changeCursor(data);
	}
	
	public void update() {
		// The query runs on the calling thread and only the cursor swap is posted to the UI
		// thread. Only the open entries, in creation order, are loaded here.
		final Cursor data = MandatDataSource.getInstance().getAllOpen(type, "erstellt");
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.changeCursor(data);
			}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		// A tap opens the same context menu as a long press, and the flag tells the long-click
		// listener that this menu is already on its way.
		showContextMenuFlag = true;
		l.showContextMenuForChild(view);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new: {
				((MainActivity) getActivity()).showEditFragment(-1);
				break;
			}
			case R.id.menu_search: {
				toggleSearch();
				break;
			}
			case R.id.menu_camera: {
				PhotoGridActivity.startUnassignedCameraIntent(getActivity());
				break;
			}
            case R.id.menu_print: {
                // Opens with the last known printer preselected. A printer chosen in the dialog is
                // stored as the new last known printer; errors are only logged.
                new PrinterDiscoverDialog(getActivity()).show(Tools.getLastKnowPrinter(getActivity()), new PrinterDiscoverDialog.PrinterDiscoverInterface() {
                            @Override
                            public void onChanged(String printer) {
                                Log.i("PrinterDiscoverDialog", "callback returned printer " + printer);
                                Tools.setLastKnowPrinter(getActivity(), printer);
                            }

                            @Override
                            public void onError(String message) {
                                Log.e("PrinterDiscoverDialog", "callback returned " + message);
                            }
                        });
            }
            break;
				
		}
		return true;
	}
	
	/**
	 * Hiding a visible search bar first resets the list through search(null). Any state other than
	 * GONE, including INVISIBLE, toggles to GONE.
	 */
	private void toggleSearch() {
		int vis = getActivity().findViewById(R.id.layoutSearch).getVisibility();
		if (vis == View.VISIBLE) {
			search(null);
		}
		vis = vis == View.GONE ? View.VISIBLE : View.GONE;
		getActivity().findViewById(R.id.layoutSearch).setVisibility(vis);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Registration lets long presses build the menu through onCreateContextMenu.
		registerForContextMenu(getListView());
		getListView().setOnItemLongClickListener((parent, child, pos, id) -> {
            // a long click right after a click lets the pending context menu through,
            // otherwise the context menu is opened here
            if (showContextMenuFlag) {
                // The flag is consumed here, and returning false lets the default long-press
                // handling show the pending menu.
                showContextMenuFlag = false;
                return false;
            }

            // Returning true suppresses the default handling, so the menu comes only from the
            // explicit call.
            showContextMenuFlag = true;
            getListView().showContextMenuForChild(child);
            return true;
		});
	}
}
