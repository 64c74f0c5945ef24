/*
 * Shows folders in a spinner, each row's left padding set from the folder's indent, such as
 * AppSingleton.getFolders sets to tree depth. getView and getDropDownView both build the row
 * through folderRow and differ only in the platform layout they inflate.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;

/**
 * The parent-folder spinner: each folder's title, indented by its depth in the folder tree.
 */
public class ParentFolderAdapter extends ArrayAdapter<Folder> {

	public ParentFolderAdapter(Context context, int resource, Folder[] folders) {
		super(context, resource, folders);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return folderRow(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return folderRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View folderRow(int position, View convertView, ViewGroup parent, int layout) {
		TextView tv = (TextView)convertView;
		if (tv == null)
			tv = (TextView)LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Folder folder = getItem(position);
		tv.setText(folder.title);
		// Left padding is 10 DIPs plus 15 per level, so indent 2 gives 40 DIPs, scaled to pixels.
		// The other three paddings keep the layout's values.
		tv.setPadding(AppSingleton.getRealPixels(10 + 15 * folder.indent), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		return tv;
	}
}
