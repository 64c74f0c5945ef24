/*
 * Turns an array of margin notes into list rows built from the bookmarks row layout. Each row
 * shows the note's reference as its title and its text on a single line. An edit indicator appears
 * while editing mode is on.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeria.bible.model.MarginNote;

public class MarginNoteAdapter extends ArrayAdapter<MarginNote>
{
	MarginNote[] _notes;
	boolean _isEditing;
	
	public MarginNoteAdapter(Context context, MarginNote[] notes, boolean isEditing)
	{
		super(context, 0, notes);
		_notes = notes;
		_isEditing = isEditing;
	}
	/**
	 * Only changes the flag; rows show it the next time getView runs for them.
	 */
	public void setEditing(boolean editing) {
		_isEditing = editing;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A row is inflated only when none is recycled, and its move handle is hidden just once,
		// at that point.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.bookmarks_row, null);

			ImageView move = (ImageView) v.findViewById(R.id.move);
			move.setVisibility(View.GONE);
		}
		// Reset on every call, since a recycled row may have been disabled elsewhere.
		v.setEnabled(true);

		MarginNote mn = _notes[position];
		// The tag lets click handlers get the note straight from the row view.
		v.setTag(mn);

		View r = v.findViewById(R.id.reference);
		r.setVisibility(View.GONE);
		ImageView editIndicator = (ImageView) v.findViewById(R.id.editIndicator);
		if (_isEditing) 
			editIndicator.setVisibility(View.VISIBLE);
		else
			editIndicator.setVisibility(View.GONE);
		TextView titleControl = (TextView) v.findViewById(R.id.title);
		titleControl.setText(mn.reference.toBookChapterVerseString());
		TextView descriptionControl = (TextView) v.findViewById(R.id.description);
		// Newlines become spaces, so "a\nb" shows as "a b".
		descriptionControl.setText(mn.text.replace("\n", " "));

		return v;
	}
}
