/*
 * Full-screen list dialog with a search box. Typing filters the ArrayAdapter unless the dialog is
 * in editable mode, and tapping a row passes its position to the listener. When custom entries are
 * allowed, text confirmed with the add button or a trailing line break is stored in customItem and
 * reported as position -1; the listener reads it through getCustomItem. In editable mode a row tap
 * instead copies the row text into the search box for further editing. show(boolean) records
 * whether the keyboard was forced open, so that dismiss() and row taps can hide it. When the
 * window loses focus, the dialog sends a close-system-dialogs broadcast and calls forceForeground
 * on the context, so that context must be a MainActivity.
 */
package de.dallatix.gps.mde.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FilterableSpinnerDialog extends Dialog implements
		AdapterView.OnItemClickListener {
	private boolean hasTitle = false;

	DialogInterface.OnClickListener mListener;

	private EditText filterText;

	ArrayAdapter<String> spinnerAdapter;

	/**
	 * Text of the last confirmed custom entry; it stays "" until the add button or a line break
	 * sets it.
	 */
	private String customItem = "";

	private boolean canHasCustomEntry = false;

	private boolean canEditAnyEntry = false;

	/**
	 * Set by show(boolean); only when true do dismiss() and row taps hide the keyboard.
	 */
	private boolean keyboardIsShown;

    private Context context;

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// A trailing line break confirms the typed text as custom entry
			if (s.length() > 0
					&& s.subSequence(s.length() - 1, s.length()).toString()
							.equalsIgnoreCase("\n") && canHasCustomEntry) {

				// Example: typing "Musterweg" and then a line break stores "Musterweg" as the
				// custom item and reports position -1. Text that is only whitespace is ignored.
				CharSequence userInput = s.subSequence(0, s.length() - 1);
				String test = userInput.toString();
				if(test.trim().length() > 0) {
					customItem = test;
					onItemClick(null, null, -1, -1);
				}
			} else if (!canEditAnyEntry) {
				// In editable mode the list is not filtered, so every row stays visible while
				// editing.
				spinnerAdapter.getFilter().filter(s);
			}
		}

	};

	public FilterableSpinnerDialog(Context context, int selectedIndex,
			ListAdapter spinnerAdapter, OnClickListener listener,
			boolean canHasCustomEntry) {

		// Uses defaults: not editable, no initial text, no length limit.
		this(context, selectedIndex, spinnerAdapter, listener,
				canHasCustomEntry, false, null, -1, -1);

	}

	public FilterableSpinnerDialog(Context context, int selectedIndex,
			ListAdapter adapter, OnClickListener listener,
			boolean canHasCustomEntry, boolean editableDialog, String editable,
			int maxLength, int inputType) {
		super(context);
        this.context = context;

		if (!hasTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// The dialog fills the whole screen.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		setContentView(R.layout.dialog_searchable_list);

		mListener = listener;
        filterText = findViewById(R.id.editSearch);
        // set Inputtype, if no Inputtype was defined use the default one
        if(inputType == 0) {
        	filterText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);	
        } else {
        	filterText.setInputType(inputType);
        }        
        
        // Editable mode turns the search box into a three-line field for editing longer texts.
        if (editableDialog) {
			filterText.setSingleLine(false);
			filterText.setLines(3);

		}
		
		// Same filter set as in FilterableAutocomplete; a maxLength of -1 adds no length filter.
		List<InputFilter> filterList = new ArrayList<InputFilter>();
		filterList.add(Consts.alphaNumericFilter);
		
		if(maxLength != -1) {
		filterList.add(new InputFilter.LengthFilter(maxLength));
		}
		
		
		InputFilter filters[] = new InputFilter[filterList.size()];	
		filterList.toArray(filters);
		
		filterText.setFilters(filters);
		
		filterText.addTextChangedListener(filterTextWatcher);

		ListView lv = findViewById(R.id.list);
		final Button clear = findViewById(R.id.buttonClear);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first press clears the search text, which refilters the list through the
				// watcher; a press on an empty box closes the dialog.
				if (filterText.getText().toString().equals("")) {
					dismiss();
				} else {
					filterText.setText("");
				}
			}
		});

		this.canHasCustomEntry = canHasCustomEntry;

		final Button added = findViewById(R.id.buttonAdd);

		// The add button is shown only when custom entries are allowed.
		if (canHasCustomEntry) {
			added.setVisibility(View.VISIBLE);
		} else {
			added.setVisibility(View.GONE);

		}
		added.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String test = filterText.getEditableText().toString();
				// Input that is only whitespace is not accepted as a custom entry.
				if (test.trim().length() > 0) {
					customItem = test;
					onItemClick(null, null, -1, -1);
				}
			}
		});

		this.canEditAnyEntry = editableDialog;

		// The adapter must be an ArrayAdapter<String>, because filtering relies on getFilter() and
		// the cast fails otherwise.
		this.spinnerAdapter = (ArrayAdapter<String>) adapter;
		// Resets any filter left on the shared adapter from an earlier dialog, so that the full
		// list is shown at first.
		spinnerAdapter.getFilter().filter("");
		spinnerAdapter.setNotifyOnChange(false);
		lv.setAdapter(spinnerAdapter);
		lv.setOnItemClickListener(this);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Text that matches no row goes into the search box, where outside editable mode the
		// watcher uses it to filter the list.
		if (selectedIndex == -1 && editable != null) {
			filterText.setText(editable);
			lv.setSelection(0);
		} else {
			lv.setSelection(selectedIndex);
			if (editableDialog) {
				filterText.setText(spinnerAdapter.getItem(selectedIndex));
				spinnerAdapter.getFilter().filter("");
			}
		}

		// Shown instead of the list when the filter leaves no rows.
		View empty = findViewById(R.id.empty);
		lv.setEmptyView(empty);

	}

	@Override
	public void setTitle(CharSequence title) {
		if (title != null) {
			hasTitle = true;
		}
		super.setTitle(title);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

		// Example: in editable mode, tapping the row He said "yes"; fills the box with He said
		// yes, with the cursor at the end.
		if (canEditAnyEntry && position != -1) {
			if (keyboardIsShown) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
			}
			String text = (String) spinnerAdapter.getItem(position);
			text = text.replace("\"", "").replace(";", "").replace("'", "");
			filterText.setText(text);
			filterText.setSelection(filterText.getEditableText().length());
		} else {
			// Positions, including -1 for custom text, go to the listener, which is in charge of
			// dismissing the dialog.
			if (mListener != null) {
				mListener.onClick(this, position);
			}
		}

	}

	public String getCustomItem() {
		return this.customItem;
	}

	public void setCustomItem(String customItem) {
		this.customItem = customItem;
	}

	public void show(boolean showKeyboard) {
		// The dialog is shown before the search box asks for focus and the keyboard is forced
		// open.
		super.show();

		keyboardIsShown = showKeyboard;
		if (showKeyboard) {
			if (canEditAnyEntry) {
				// In editable mode the cursor starts at the beginning of the prefilled text.
				filterText.setSelection(0);
			}
			filterText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	public void dismiss() {
		if (keyboardIsShown) {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
		}
		super.dismiss();
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// Losing window focus closes system dialogs and brings the activity back to the front.
    	if(!hasFocus) {
	      	 Intent closeDialog= new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	       	 context.sendBroadcast(closeDialog);
	       	 ((MainActivity)context).forceForeground();
    	}
    }
	

}
