/*
 * A text field that acts as a selector over an ArrayAdapter of strings. By default it has no
 * cursor and cannot take focus. A click opens a FilterableSpinnerDialog with this view as its
 * click listener. The dialog reports either a row position or -1 for a custom text through
 * onClick, which writes the text and moves focus to the view named by nextFocusForward.
 * setSelectionText maps a string to an adapter index through findItem, which also remembers the
 * matching mode and split marker for the next click. updateEditMode makes the field directly
 * editable only when custom entries are allowed, there are no list entries and the view is
 * clickable.
 */
package de.dallatix.gps.mde.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import de.dallatix.gps.mde.tools.Consts;

import java.util.ArrayList;
import java.util.List;

public class FilterableAutocomplete extends AutoCompleteTextView implements
		DialogInterface.OnClickListener {
	private String mPrompt = null;
	/**
	 * Resource id from android:nextFocusForward, or 0 when the attribute is absent; setEditText
	 * moves focus there after each text change.
	 */
	private final int mNextFocusForward;

	private Context context;

	private boolean mShowKeyboard = true;

	private boolean canHasCustomEntry = false;

	private boolean canEditAnyEntry = false;

	/**
	 * -1 means no limit; the value is passed on to the dialog's search box.
	 */
	private int maxLength = -1;

	private FilterableSpinnerDialog dialog = null;
	/**
	 * Adapter index of the current text, or -1 when it matches no entry.
	 */
	private int selectedItem = 0;

	/**
	 * Matching mode and split marker from the last findItem call; performClick reuses them.
	 */
	private boolean mustEqual = true;

	private String split = null;

	public FilterableAutocomplete(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// Index 0 is the prompt and index 1 is nextFocusForward. maxLength is read from the raw
		// attribute further down, not from this array.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.prompt, android.R.attr.nextFocusForward,
				android.R.attr.maxLength });
		mPrompt = a.getString(0);

		mNextFocusForward = a.getResourceId(1, 0);

		setCursorVisible(false);
		setFocusable(false);

		setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		List<InputFilter> filterList = new ArrayList<InputFilter>();
		filterList.add(Consts.alphaNumericFilter);

		// Example: android:maxLength="20" gives the filters alphaNumericFilter and
		// LengthFilter(20), and the field maxLength becomes 20.
		String maxLengthStr = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "maxLength");
		int maxLength = maxLengthStr == null ? -1 : Integer
				.parseInt(maxLengthStr);

		if (maxLength != -1) {
			filterList.add(new InputFilter.LengthFilter(maxLength));
			setMaxLength(maxLength);
		}

		InputFilter filters[] = new InputFilter[filterList.size()];

		filterList.toArray(filters);

		setFilters(filters);
		
		a.recycle();
	}

	public String getItem() {
		// Returns the current text with every occurrence of the literal string
		// FilterableAutocomplete removed.
		return getEditableText().toString().replace("FilterableAutocomplete", "");
	}

	public void setEditText(CharSequence charSequence) {
		setText(charSequence);
		// Only ids greater than 0 are followed, because 0 stands for no nextFocusForward
		// attribute.
		if (mNextFocusForward > 0) {
			getRootView().findViewById(mNextFocusForward).requestFocus();
		}
	}

	public void setSelectionText(String item) {
		setSelectionText(item, true);
	}

	public void setSelectionText(String item, boolean mustEqual) {
		setSelectionText(item, mustEqual, null);
	}

	public void setSelectionText(String item, boolean mustEqual, String split) {

		int findItem = findItem(item, mustEqual, split);

		selectedItem = findItem;

		// An adapter match shows the adapter's text. An empty or null item falls back to the first
		// entry when the adapter has one. Any other unmatched text is kept as a custom value.
		if (selectedItem != -1) {
			setEditText((CharSequence) getAdapter().getItem(selectedItem));
		} else if (findItem == -1 && (item == null || item.equals(""))
				&& getAdapter() != null && getAdapter().getCount() > 0) {
			setEditText((CharSequence) getAdapter().getItem(0));
		} else {
			setEditText(item);
		}
	}

	/**
	 * Entries are compared as Strings and null entries are skipped. With a split marker, only the
	 * part before its first occurrence is compared. Example: entry "DE - Deutschland" with split "
	 * - " is compared as "DE". A null item never matches.
	 */
	private int findItemInAdapter(String item, String split, boolean equal) {
		if (getAdapter() == null)
			return -1;

		for (int i = 0; i < getAdapter().getCount(); i++) {
			if (getAdapter().getItem(i) != null) {

				String aval = (String) getAdapter().getItem(i);

				if (split != null) {
					if (aval.contains(split)) {
						aval = aval.substring(0, aval.indexOf(split));
					}
				}

				if (equal) {
					if (aval.equals(item)) {
						return i;
					}
				} else {
					if (item != null && aval.startsWith(item)) {
						return i;
					}
				}
			}
		}
		return -1;

	}

	/**
	 * Example: for entries "Berlin" and "Bern", item "Ber" with equal false finds no exact match,
	 * and the prefix pass then returns 0.
	 */
	public int findItem(String item, boolean equal, String split) {

		mustEqual = equal;
		this.split = split;

		// An exact match wins over a prefix match
		int findItem = findItemInAdapter(item, split, true);

		if (findItem == -1) {
			// When equal is true, this second pass repeats the exact search, so the result stays
			// -1.
			findItem = findItemInAdapter(item, split, equal);

		}
		return findItem;
	}

	@Override
	public boolean performClick() {
		if (!isClickable()) {
			return false;
		}

		// The dialog opens only when an adapter is set and it has entries or custom entries are
		// allowed; otherwise the click is not consumed.
		if (getAdapter() != null && (getAdapter().getCount() != 0
				|| canHasCustomEntry())) {

			// The index is recomputed from the current text so that the dialog can preselect the
			// matching row.
			selectedItem = findItem(getEditableText().toString(), mustEqual,
					split);

			// Kept in a field so that onClick can read the custom text from this dialog.
			dialog = new FilterableSpinnerDialog(context, selectedItem,
					getAdapter(), this, canHasCustomEntry(), canEditAnyEntry,
					getEditableText().toString(), maxLength,
					this.getInputType());
			if (mPrompt != null) {
				dialog.setTitle(mPrompt);
			}
			dialog.show(mShowKeyboard);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog passes -1 for custom text confirmed with its add button or a trailing line
		// break.
		if (which == -1) {
			setEditText(this.dialog.getCustomItem());
		} else {
			selectedItem = which;
			setEditText(getAdapter().getItem(selectedItem).toString());
		}

		// A valid choice clears any error shown on the field.
		setError(null);
		dialog.dismiss();
	}

	public void setAdapter(ArrayAdapter<String> adapter) {
		super.setAdapter(adapter);
		updateEditMode();
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		updateEditMode();
	}

	private void updateEditMode() {
		// Example: with no adapter, custom entries allowed and clickable set, the field gets a
		// cursor and focus and can be typed into like a normal text field.
		if (((getAdapter() == null || getAdapter().getCount() == 0)
				&& canHasCustomEntry() && this.isClickable())) {
			setCursorVisible(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
		} else {
			setCursorVisible(false);
			setFocusable(false);
			setFocusableInTouchMode(false);

		}
	}

	/**
	 * Unlike the one-argument overload, this does not re-run updateEditMode. It then selects the
	 * given text, falling back to the first entry for a null or empty selection.
	 */
	public void setAdapter(ArrayAdapter<String> aa, String selection) {
		super.setAdapter(aa);
		setSelectionText(selection);
	}

	public boolean canHasCustomEntry() {
		return canHasCustomEntry;
	}

	public void setCanHasCustomEntry(boolean canHasCustomEntry) {
		this.canHasCustomEntry = canHasCustomEntry;
		updateEditMode();
	}

	public boolean isShowKeyboard() {
		return mShowKeyboard;
	}

	public void setShowKeyboard(boolean showKeyboard) {
		this.mShowKeyboard = showKeyboard;
	}

	public boolean canEditAnyEntry() {
		return canEditAnyEntry;
	}

	public void setCanEditAnyEntry(boolean canEditAnyEntry) {
		this.canEditAnyEntry = canEditAnyEntry;
	}

	/**
	 * Only stores the limit for the dialog; the input filters set in the constructor are not
	 * changed.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

}
