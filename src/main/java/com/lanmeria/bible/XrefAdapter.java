package com.lanmeria.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.Reference;

/**
 * Rows of the cross-reference dialog: each reference's label and its verse text.
 */
public class XrefAdapter extends ArrayAdapter<Reference> {
	int _resource;

	public XrefAdapter(Context context, int resource, Reference[] refs) {
		super(context, resource, refs);
		_resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(_resource, parent, false);
		Reference ref = getItem(position);
		((TextView)v.findViewById(R.id.reference)).setText(ref.toBookChapterVerseString());
		// A reference without a volume has no text to show.
		String text = ref.volume == null ? "" : ref.getBible().getVerse(ref.book, ref.chapter, ref.verse).replace("\u00ad", "");
		((TextView)v.findViewById(R.id.textView)).setText(text);
		return v;
	}
}
