/*
 * Backs the three-step book, chapter and verse picker grid, with the shared ThreeTapFragment
 * holding the current mode, book, chapter, verse and button size. getCount picks the number of
 * cells from the Bible's chaptersVerses table and, as a side effect, sizes the square buttons and
 * the text size. getView reads that size and text size, so getCount must run before any getView.
 * handleSelection reads the tapped view's id, updates the fragment's mode, book, chapter and
 * verse, and then either calls fill_data to redraw the grid or calls tapGo to finish.
 */
package com.lanmeria.bible;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;

import java.util.Locale;

public class GridButtonAdapter extends BaseAdapter
{
    /**
     * Shared state lives on the fragment, which this adapter both reads and writes, including
     * buttonSize.
     */
    private ThreeTapFragment _ttFragment;
    /**
     * Text size in dip, set by getCount and read by every getView.
     */
    float txtSize;
    GridView _gridView;
    
    /**
     * Values of _ttFragment.mode; handleSelection moves between them.
     */
    public static final int GRID_MODE_BOOKS = 1;
    public static final int GRID_MODE_CHAPTERS = 2;
    public static final int GRID_MODE_VERSES = 3;
    
    //**********************************************************************************************

    public GridButtonAdapter(ThreeTapFragment ttFragment, GridView gridView)
    {
        _ttFragment = ttFragment;
        _gridView = gridView;
    }

    //**********************************************************************************************

    public int getCount()
    {
        int count = 0;
        switch(_ttFragment.mode)
        {
        case GRID_MODE_BOOKS:
            // In single-column book mode, the size is cleared on every count so that it is always
            // re-measured to the full grid width.
            if (_ttFragment.singleColumn)
                _ttFragment.buttonSize = 0; // force resize
            count = Bible.enbooks.length;
            break;
        case GRID_MODE_CHAPTERS:
        {
            // A size above 80 real pixels is most likely the full width left over from
            // single-column book mode, so it is cleared and recomputed as a square button.
            if (_ttFragment.singleColumn && (_ttFragment.buttonSize > AppSingleton.getRealPixels(80)))
                _ttFragment.buttonSize = 0; // force resize
            final int[] chapterVerses = ((Bible) AppSingleton.getReference().volume).chaptersVerses.get(_ttFragment.book);
            // The extra cell is position 0, the "<<" back button, so chapter numbers line up with
            // positions 1..n.
            count = chapterVerses.length + 1;
            break;
            }
        case GRID_MODE_VERSES:
        {
            if (_ttFragment.singleColumn && (_ttFragment.buttonSize > AppSingleton.getRealPixels(80)))
                _ttFragment.buttonSize = 0; // force resize
            final int[] chapterVerses = ((Bible) AppSingleton.getReference().volume).chaptersVerses.get(_ttFragment.book);
            // Chapter is 1-based, so it indexes chaptersVerses at chapter - 1; the extra cell is
            // again the back button.
            count = chapterVerses[_ttFragment.chapter - 1] + 1;
            break;
        }
        }
        
        if (_ttFragment.buttonSize == 0)
        {
            // set the new size - make sure we have enough room for the count AND fill the screen
            int width = _gridView.getMeasuredWidth();
            int height = _gridView.getMeasuredHeight();
            
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _gridView.getLayoutParams();
            // Margins are removed so that the size is based on the usable area only.
            width -= lp.leftMargin + lp.rightMargin;
            height -= lp.topMargin + lp.bottomMargin;
            
            if (_ttFragment.singleColumn && (_ttFragment.mode == GRID_MODE_BOOKS))
            {
                _ttFragment.buttonSize = width;
                _gridView.setColumnWidth(width);
            }
            else
            {
                int padding;
                if (AppSingleton.isTablet())
                    padding = AppSingleton.getRealPixels(5);
                else
                    padding = AppSingleton.getRealPixels(3);
                // Starts from the side of a square that would tile the area for enbooks.length
                // cells, then shrinks one pixel at a time until the whole grid fits. Example:
                // 600x800 px, 60 books and 3 px padding give sqrt(8000) = 89. Size 86 (pitch 89)
                // fits 6 x 8 = 48 cells, fewer than a count of 51. Size 85 (pitch 88) fits 6 x 9 =
                // 54, so the loop stops at 85.
                _ttFragment.buttonSize = (int) Math.sqrt(height*width/Bible.enbooks.length); // estimate
                while (((width/(_ttFragment.buttonSize+padding))*(height/(_ttFragment.buttonSize+padding))) < count)
                    _ttFragment.buttonSize -= 1;
                _gridView.setColumnWidth(_ttFragment.buttonSize);
            }
        }
        
        if (_ttFragment.singleColumn && (_ttFragment.mode == GRID_MODE_BOOKS))
            txtSize = 24.0f;
        else
            txtSize = _ttFragment.buttonSize/AppSingleton.getRealPixels(2.5f);
        
        return count;
    }
    
    //**********************************************************************************************
    
    public Object getItem(int position)
    {
        // No item objects are kept; each cell is identified only by its position and the id that
        // getView sets.
        return null;
    }
    
    //**********************************************************************************************
    
    public long getItemId(int position)
    {
        return 0;
    }
    
    //**********************************************************************************************
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView txt;

        // Create a new view or reuse old allocated one
        if(convertView == null)
        {
            txt = new TextView(_ttFragment.getActivity());
        }
        else
        {
            // A recycled view is reused, so every property set below must be set on each call;
            // otherwise state from the view's earlier position would remain.
            txt = (TextView) convertView;
        }

        if (_ttFragment.singleColumn && (_ttFragment.mode == GRID_MODE_BOOKS))
        {
            txt.setGravity(Gravity.LEFT);
            int verticalPadding = AppSingleton.getRealPixels(5);
            // Left padding is a raw 20 px, while vertical padding is converted with getRealPixels.
            txt.setPadding(20, verticalPadding, 0, verticalPadding);
        }
        else
        {
            txt.setHeight(_ttFragment.buttonSize);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(0, 0, 0, 0);
        }
        
        int id = 0;
        if (_ttFragment.mode == GRID_MODE_BOOKS)
        {
            // Looks up the book's id from its English name, lowercased with an English locale so
            // that the key does not depend on the device language. handleSelection later reads
            // this id back as the book.
            id = ((Bible) AppSingleton.getReference().volume).bookNameID.get(Bible.enbooks[position].toLowerCase(Locale.ENGLISH));
        }
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,txtSize);
        txt.setTextColor(Color.WHITE);

        // Books whose id is 47 or higher get the dark red background; all other cells are black.
        if ((_ttFragment.mode == GRID_MODE_BOOKS) && (id >= 47))
            txt.setBackgroundColor(0xff862929);  // dark red
        else
            txt.setBackgroundColor(Color.BLACK);
        
        if (_ttFragment.mode == GRID_MODE_BOOKS)
        {
            // The abbreviation table is chosen by the volume's numeric identifier, and any
            // identifier not listed falls back to Bible.abbreviations.
            switch (AppSingleton.getReference().volume.identifier)
            {
                case 42:
                case 59:
                    txt.setText(Bible.abbrev_esp[position]);
                    break;
                case 80:
                    txt.setText(Bible.abbrev_cuv[position]);
                    break;
                case 22:
                    txt.setText(Bible.abbrev_cuvs[position]);
                    break;
                case 20:
                    txt.setText(Bible.abbrev_ko[position]);
                    break;
                default:
                    txt.setText(Bible.abbreviations[position]);
            }
            txt.setId(id);
        }
        else if (position == 0)
        {
            txt.setText("<<");
            // For chapters and verses the view id is the position itself, so id 0 marks the back
            // button in handleSelection.
            txt.setId(position);
        }
        else
        {
            txt.setText(String.valueOf(position));
            txt.setId(position);
        }

        return txt;
    }
    
    //**********************************************************************************************
    
    public void handleSelection(View v)
    {
        // Handle user input
        switch(_ttFragment.mode)
        {
        case GRID_MODE_BOOKS:
            // The view id holds the book id set in getView, not the grid position.
            _ttFragment.book = v.getId();
            // A book with a single chapter skips the chapter grid and goes straight to its verses;
            // in both cases chapter and verse restart at 1.
            if (((Bible) AppSingleton.getReference().volume).chaptersVerses.get(_ttFragment.book).length > 1)
            {
                // Move to chapters
                _ttFragment.mode = GRID_MODE_CHAPTERS;
                _ttFragment.chapter = 1;
                _ttFragment.verse = 1;
            }
            else
            {
                // Move to verses
                _ttFragment.mode = GRID_MODE_VERSES;
                _ttFragment.chapter = 1;
                _ttFragment.verse = 1;
            }
            _ttFragment.fill_data();
            break;
        case GRID_MODE_CHAPTERS:
            _ttFragment.chapter = v.getId();
            // Id 0 is the "<<" cell, so this returns to the book grid and restores a valid
            // chapter.
            if (_ttFragment.chapter == 0)
            {
                _ttFragment.chapter = 1;
                _ttFragment.mode = GRID_MODE_BOOKS;
                _ttFragment.fill_data();
            }
            else
            {
                // When the "two_tap" preference is off, a verse grid follows. When it is on, the
                // chapter choice finishes at once at verse 1 through tapGo.
                if (AppSingleton.prefsBoolGet("two_tap") == false)
                {
                    // Go to verses
                    _ttFragment.mode = GRID_MODE_VERSES;
                    _ttFragment.fill_data();
                }
                else
                {
                    _ttFragment.mode = GRID_MODE_VERSES;
                    _ttFragment.verse = 1;
                    _ttFragment.tapGo();
                }
            }
            break;
        case GRID_MODE_VERSES:
            _ttFragment.verse = v.getId();
            // Id 0 is the back cell; the verse is reset to 1 and the chapter grid is shown again.
            if (_ttFragment.verse == 0)
            {
                _ttFragment.verse = 1;
                _ttFragment.mode = GRID_MODE_CHAPTERS;
                _ttFragment.fill_data();
            }
            else
            {
                _ttFragment.tapGo();
            }
        }
    }

}
