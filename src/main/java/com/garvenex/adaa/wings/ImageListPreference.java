/*
 * Shows a list preference's choices as rows that pair each entry's text with an image, and checks
 * the row of the stored value. The constructor copies the entryImages array into resource ids
 * once. onPrepareDialogBuilder then builds an adapter that fills each row from those ids by
 * position. A tap on a row stores the entry value at the same position.
 */
package com.garvenex.adaa.wings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

/**
 * A ListPreference whose dialog shows each entry as a listitem row: the image given in entryImages
 * beside the entry's text, checked for the current value.
 */
public class ImageListPreference extends ListPreference {
	/**
	 * Drawable resource ids in entry order. getView indexes this array by row position, so it must
	 * hold at least one id per entry.
	 */
	private int[] mEntryImages = null;

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray lAttributes = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		TypedArray lImages = context.getResources().obtainTypedArray(lAttributes.getResourceId(R.styleable.ImageListPreference_entryImages, 0));
		mEntryImages = new int[lImages.length()];
		for (int i = 0; i < mEntryImages.length; i++) {
			mEntryImages[i] = lImages.getResourceId(i, 0);
		}
		lImages.recycle();
		lAttributes.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// This is computed once per dialog. findIndexOfValue gives -1 when no value is stored or
		// the value matches no entry, and then no row is checked.
		final int lChecked = findIndexOfValue(getValue());
		ArrayAdapter<CharSequence> lAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.listitem, R.id.check, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View lRow = super.getView(position, convertView, parent);
				((ImageView) lRow.findViewById(R.id.image)).setImageResource(mEntryImages[position]);
				((CheckedTextView) lRow.findViewById(R.id.check)).setChecked(position == lChecked);
				return lRow;
			}
		};

		// A tap on a row stores its value; the dialog closes itself, so no OK button is needed.
		builder.setAdapter(lAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's position, and entries and entry values share their
				// order, so row 1 stores the second value. callChangeListener can still refuse it.
				String lValue = getEntryValues()[which].toString();
				if (callChangeListener(lValue)) {
					setValue(lValue);
				}
			}
		});
		builder.setPositiveButton(null, null);
	}
}
