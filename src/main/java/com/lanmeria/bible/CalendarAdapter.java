/*
 * Adapts calendar-style devotional entries to list rows. Each row shows a completed or uncompleted
 * date image and date color, depending on whether the entry's link is in the devo's completed
 * list. For lists of exactly 365 or 366 items, it builds month sections for fast scrolling,
 * treating the items as one per day starting from January 1.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.ResourceItem;

import java.util.ArrayList;

public class CalendarAdapter extends ArrayAdapter<ResourceItem> implements SectionIndexer{
	BitmapDrawable _completedImage;
	BitmapDrawable _uncompletedImage;
	ColorStateList _textColor;
	int _listColor;
	int _dateCompleteColor;
	int _dateColor;
	int _listSelectedColor;

	ArrayList<String> _completed;
	ResourceItem[] _items;
	
	public CalendarAdapter(Context context, Devo devo, ResourceItem[] items) {
		super(context, 0, items);
		_completed = devo.getCompleted();
		_items = items;
		_completedImage = devo.getImage(getContext().getResources(),"calendar-date-completed-image");
		_uncompletedImage = devo.getImage(getContext().getResources(),"calendar-date-uncompleted-image");

		// The selected state is listed first because ColorStateList uses the first matching state.
		// The empty state set matches any state, so it must come last.
		int[][] states = new int[][] {
				new int[] {android.R.attr.state_selected}, // selected
				new int[] {},  // default
			};

		int[] colors = new int[] {
			devo.colorFor("list-selected-text-color"),
			devo.colorFor("list-text-color")
		};
		_textColor = new ColorStateList(states, colors);
		_dateCompleteColor = devo.colorFor("calendar-date-completed-text-color");
		_dateColor = devo.colorFor("calendar-date-uncompleted-text-color");
		
		// Stores the start position of each month, keyed 0 to 11 for January to December. In a
		// 366-item list, for example, March starts at 31 + 29 = 60. Lists of any other length get
		// no indexer.
		if(_items.length == 365 || _items.length == 366){
			int days = 0;
			alphaIndexer = new SparseIntArray();
			alphaIndexer.put(0, 0);
			
			days += 31;//jan
			alphaIndexer.put(1, days);
			
			if(_items.length == 366){
				days += 29;//feb
				alphaIndexer.put(2, days);
			}else{
				days += 28;//feb
				alphaIndexer.put(2, days);
			}
		
			days += 31;//mar
			alphaIndexer.put(3, days);

			days += 30;//apr
			alphaIndexer.put(4, days);

			days += 31;//may
			alphaIndexer.put(5, days);

			days += 30;//jun
			alphaIndexer.put(6, days);

			days += 31;//jul
			alphaIndexer.put(7, days);

			days += 31;//aug
			alphaIndexer.put(8, days);

			days += 30;//sep
			alphaIndexer.put(9, days);

			days += 31;//oct
			alphaIndexer.put(10, days);

			days += 30;//nov
			alphaIndexer.put(11, days);
			
			//we don't need dec
		}
	}

	String[] sections = new String[] { " Jan ", " Feb ", " Mar ", " Apr ", " May ", " Jun ", " Jul ", " Aug ", " Sep ", " Oct ", " Nov ", " Dec " };
	private SparseIntArray alphaIndexer;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		ResourceItem item = _items[position];

		// The title color is set only when a row is inflated. Recycled rows keep it.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_row, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setTextColor(_textColor);
		}

		TextView title = (TextView) v.findViewById(R.id.title);
		TextView date = (TextView) v.findViewById(R.id.dateLabel);
		ImageView dateImage = (ImageView) v.findViewById(R.id.dateImage);
		if(_completed.contains(item.link)){
			dateImage.setImageDrawable(_completedImage);
			date.setTextColor(_dateCompleteColor);
		}else{
			dateImage.setImageDrawable(_uncompletedImage);
			date.setTextColor(_dateColor);
		}
		
		title.setText(item.title);
		String [] dateParts = item.caption.split(" ");
		if(dateParts != null && dateParts.length >= 2){
			// Takes the first three letters of the first word of the caption, then a newline, then
			// the second word. For example, a caption of "January 5" shows as "Jan" over "5".
			date.setText(dateParts[0].substring(0,3)+"\n"+dateParts[1]);
		}

		return v;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		int i;
		// If the indexer was never built, the exception is caught and position 0 is returned.
		try {
			i = alphaIndexer.get(sectionIndex);
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section before the first month start that lies past the position. For
		// example, in a leap-year list, position 45 is not below 31 but is below 60, so the result
		// is 1 (February).
		for(int i=1; i < alphaIndexer.size(); i++){
			int thisPosition = alphaIndexer.get(alphaIndexer.keyAt(i));
			if(position < thisPosition)
				return i-1;
		}
		return alphaIndexer.size() - 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
}
