/*
 * Shows a list of Highlight records, one row each, with a color marker, an optional edit
 * indicator, the book-chapter-verse title and the verse text on one line. The adapter keeps its
 * own copy of the array reference and indexes it directly in getView. setEditing only flips a
 * flag, so the caller must refresh the list for the indicator to change.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Volumes;

public class HighlightAdapter extends ArrayAdapter<Highlight> {

    Highlight[] _highlights;
    boolean _isEditing;
    
    public HighlightAdapter(Context context, Highlight[] array, boolean isEditing) {
        // Resource id 0 is passed because getView inflates highlights_row itself.
        super(context, 0, array);
        _highlights = array;
        _isEditing = isEditing;
    }

    //**********************************************************************************************
    
    public void setEditing(boolean val)
    {
        _isEditing = val;
    }
    
    //**********************************************************************************************
    
    @Override
    public View getView(int index, View v, ViewGroup parent) {
        if(v == null) {
        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.highlights_row, null);
        }
        v.setEnabled(true);
        Highlight hl = _highlights[index];
        ImageView hlcolor = (ImageView) v.findViewById(R.id.hlcolor);
        // Colors 1 to 5 choose a marker image; any other value hides the marker but keeps its
        // space, since it is set to INVISIBLE rather than GONE.
        switch (hl.color) {
            case 1:
                hlcolor.setImageResource(R.drawable.popup_hilight_blue);
                hlcolor.setVisibility(View.VISIBLE);
                break;
            case 2:
                hlcolor.setImageResource(R.drawable.popup_hilight_yellow);
                hlcolor.setVisibility(View.VISIBLE);
                break;
            case 3:
                hlcolor.setImageResource(R.drawable.popup_hilight_pink);
                hlcolor.setVisibility(View.VISIBLE);
                break;
            case 4:
                hlcolor.setImageResource(R.drawable.popup_hilight_green);
                hlcolor.setVisibility(View.VISIBLE);
                break;
            case 5:
                hlcolor.setImageResource(R.drawable.popup_hilight_underline);
                hlcolor.setVisibility(View.VISIBLE);
                break;
            default:
                hlcolor.setVisibility(View.INVISIBLE);
                break;
        }
        // The row carries its Highlight as its tag, so a click handler can get the record from the
        // view alone.
        v.setTag(hl);
        
        ImageView editIndicator = (ImageView)v.findViewById(R.id.editIndicator);
        if (_isEditing)
            editIndicator.setVisibility(View.VISIBLE);
        else
            editIndicator.setVisibility(View.GONE);
        
        String title;

        TextView titleControl = (TextView) v.findViewById(R.id.title);
        try
        {
            title = hl.reference.toBookChapterVerseString();
        }
        catch (Exception e)
        {
            // If the title cannot be built from the stored volume, the highlight is repointed at
            // the first local volume and the title is built again; this change stays on the
            // Highlight object.
            hl.reference.volume = Volumes.locals().valueAt(0);
            title = hl.reference.toBookChapterVerseString();
        }
        titleControl.setText(title);
        
        TextView descriptionControl = (TextView) v.findViewById(R.id.description);
        // Newlines in the verse are replaced with spaces so the description reads as one line.
        String description = ((Bible)hl.reference.volume).getVerse(hl.reference.book, hl.reference.chapter, hl.reference.verse).replace("\n", " ");
        descriptionControl.setText(description);
        
        return v;
    }

}
