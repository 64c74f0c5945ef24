package com.lanmeria.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.ResourceItem;

/**
 * Lists one devo's notes; _items[k] holds the devo entry whose link matches _notes[k], and getLink
 * and getView rely on that pairing.
 */
public class DevoNotesAdapter extends ArrayAdapter<Note>{

	ResourceItem[] _items;
	Note[] _notes;
	
	//items contain the dates -
	//  devo://xxx/nnn       where xxx is id #, nnn is position
	public DevoNotesAdapter(Context context, Devo d, ResourceItem[] items, Note[] notes){
		super(context, 0, notes);
		_items = items;
		_notes = notes;
		
		//many items and notes will probably not match (items is all
		//  devos, notes is only this one
		//so we just find matching item for each note, continuing the search
		//  in items where the previous note left off
		int i, n;
		String link;
		// i starts at -1 so the first i++ begins the search at items[0]; later notes resume after
		// the last match.
		i = -1;
		// Notes must come in the same order as their items, because the search never moves back.
		for(n=0; n < notes.length; n++){
			int day = notes[n].position; //position is stored instead of date
			link = "devo://"+d.identifier+"/"+day;
			for(i++; i < items.length; i++){
				if( items[i].link.compareTo(link) != 0 ) continue;
				// This overwrites the caller's items array in place. Slot n gets the match for
				// note n; with no match, slot n keeps its old entry.
				items[n] = items[i];
				break;
			}
		}
	}
	
	public String getLink(int position){
		return _items[position].link;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Note n = _notes[position];
            ResourceItem item = _items[position];
            
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.devo_notes_row, null);
            }

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView date = (TextView) v.findViewById(R.id.dateLabel);
            
            // Caps the preview at 150 characters, then flattens newlines so the row shows one run
            // of text.
            if(n.text.length() > 150)
                    title.setText(n.text.substring(0, 150).replace("\n", " ")); //limit to 150 chars
            else
                    title.setText(n.text.replace("\n", " "));

            // A caption such as "January 5" gives "Jan\n5": the first word cut to three letters,
            // then the second word.
            String[] splitDate = item.caption.split(" ");
            if(splitDate != null && splitDate.length >= 2){
            	String outDate = splitDate[0].substring(0, 3) + "\n";
            	outDate += splitDate[1];
            	date.setText(outDate);
            }
            
            return v;
    }
}
