/*
 * Turns an array of storage nodes (section headers, notes, bookmarks and folders) into list rows,
 * and reorders them on drag and drop. getItemViewType and getView branch the same way: a negative
 * identifier means a header, and otherwise the node type picks the row layout. The editing and
 * folder-tab flags decide which indicators, dates and folder labels appear. onDrop permutes the
 * same array that was given to ArrayAdapter and rewrites each moved node's position, saving every
 * one, so array order and positions stay in step.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageNodeAdapter extends ArrayAdapter<StorageNode> implements DropListener {
	StorageNode[] _nodes;
	boolean _isEditing;
	/**
	 * Current year, taken once when the adapter is built; notes created in it show month and day
	 * rather than month and year.
	 */
	int	_year;
	boolean _folderTab;
	private static final SimpleDateFormat monthformatter = new SimpleDateFormat("MMM", Locale.US);
	private static final SimpleDateFormat dayformatter = new SimpleDateFormat("d", Locale.US);
	private static final SimpleDateFormat mdyformatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
	
	public StorageNodeAdapter(Context context, StorageNode[] nodes, boolean isEditing, boolean folderTab) {
		super(context, 0, nodes);
		_nodes = nodes;
		_isEditing = isEditing;
		_year = (new Date()).getYear() + 1900;
		_folderTab = folderTab;
	}
	
	public void setEditing(boolean editing) {
		_isEditing = editing;
	}

	private String getMonthDayYear(Date daytime) {
		return mdyformatter.format(daytime);
	}
	
	private String getMonth(Date daytime) {
		return monthformatter.format(daytime);
	}
	
	private String getDay(Date daytime) {
		return dayformatter.format(daytime);	
	}
	
	@Override
	public int getViewTypeCount() {
		// Four row kinds: 0 header, 1 note, 2 bookmark or any other type, 3 folder;
		// getItemViewType must stay within 0 to 3.
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		StorageNode node = _nodes[position];
		if (node.identifier < 0) {
			return 0;
		} else if (node.type != StorageNodes.ObjectTypeNote) {
			if (node.type == StorageNodes.ObjectTypeBookmark) {
				return 2;
			} else if (node.type == StorageNodes.ObjectTypeFolder) {
				return 3;
			} else {
				return	2;
			}
		} else {
			return 1;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		StorageNode node = _nodes[position];
		
		if (node.identifier < 0) {
			// Header rows are never tagged, so a recycled view that carries a tag has another
			// layout and must be re-inflated.
			if (v == null || v.getTag() != null) {
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.section_header_row, null);
			}
		} else if (node.type == StorageNodes.ObjectTypeNote) {
			// A row's tag is the node it last showed, so the tag's class tells whether the
			// recycled view already has a note layout.
			if (v == null || v.getTag() == null || v.getTag().getClass() != Note.class) {
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        if (_folderTab) {
		        	v = vi.inflate(R.layout.notes_row_no_date, null);
		        } else {
		        	v = vi.inflate(R.layout.notes_row, null);
		        }
			}
		} else if (node.type == StorageNodes.ObjectTypeBookmark) {
			if (v == null || v.getTag() == null || v.getTag().getClass() != Bookmark.class) {
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.bookmarks_row, null);
			}
		} else {
			if (node.type == StorageNodes.ObjectTypeFolder) {
				if (v == null || v.getTag() == null || v.getTag().getClass() != Folder.class) {
			        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        v = vi.inflate(R.layout.folder_row, null);
				}
			}			
		}
		v.setEnabled(true);
		// Only positive identifiers get tagged, and that tag is what the recycle checks above
		// compare by class.
		if (node.identifier > 0) {
			v.setTag(node);
		}
		
		ImageView editIndicator = (ImageView) v.findViewById(R.id.editIndicator);
		if (editIndicator != null) {
			// The history folder never shows the edit indicator.
			if (_isEditing && node.identifier != Folder.FOLDERID_HISTORY) {
				editIndicator.setVisibility(View.VISIBLE);
			} else {
				editIndicator.setVisibility(View.GONE);
			}
		}
		
        TextView titleControl = (TextView) v.findViewById(R.id.title);
        titleControl.setText(node.title);
        
        TextView descriptionControl = (TextView) v.findViewById(R.id.description);
        
        {
        	ImageView moveImage = (ImageView) v.findViewById(R.id.move);
        	if (moveImage != null) {
        		if (_folderTab && _isEditing) {
        			moveImage.setVisibility(View.VISIBLE);
        		} else {
        			moveImage.setVisibility(View.GONE);
        		}
        	}
        }
        
        String description = null;
        if (node.getClass() == Folder.class) {
        	TextView arrow = (TextView) v.findViewById(R.id.arrow);
        	if (_isEditing) {
        		arrow.setVisibility(View.INVISIBLE);
        	} else {
        		arrow.setVisibility(View.VISIBLE);
        	}
        } else if (node.getClass() == Bookmark.class) {
        	if (node.identifier > 0) {
        		String refString = ((Bookmark)node).reference.toBookChapterVerseString();
        		TextView tvRef = (TextView) v.findViewById(R.id.reference);
        		// The reference line is hidden when it would only repeat the title, e.g. a
        		// bookmark titled with its own book-chapter-verse string.
        		if (refString.compareTo(((Bookmark)node).title) == 0) {
        			tvRef.setVisibility(View.GONE);
        		} else {
        			tvRef.setText(refString);
        			tvRef.setVisibility(View.VISIBLE);
        		}
        	}
        	description = ((Bookmark)node).description;
        } else if (node.getClass() == Note.class) {
        	description = ((Note)node).description;
            if (_folderTab) {
            	TextView date = (TextView) v.findViewById(R.id.date);
            	int year = node.created.getYear() + 1900;
            	// Notes dated before 2010 show a fixed label instead of their date.
            	if (year < 2010) {
            		date.setText("Before 2010");
            	} else {
            		date.setText(getMonthDayYear(node.created));            		
            	}
            } else {
            	TextView month = (TextView) v.findViewById(R.id.month);
        		TextView day = (TextView) v.findViewById(R.id.day);
        		
            	int year = node.created.getYear() + 1900;
        		// A recycled row may carry the sizes of an older year's date.
        		month.setTextSize(14);
        		day.setTextSize(22);
        		// A same-year note shows month over day (Mar / 7). Another year shows month over
        		// year (Mar / 2015) with a larger lower line. Before 2010 shows Before / 2010 with
        		// a larger upper line.
        		if (year == _year) {
        			month.setText(getMonth(node.created));
        			day.setText(getDay(node.created));
        		} else {
        			day.setTextSize(24);
        			if (year < 2010) {
        				month.setText("Before");
        				month.setTextSize(18);
        				day.setText("2010");
        			} else {
        				month.setText(getMonth(node.created));
        				day.setText(year + "");
        			}
        		}
        		
        		TextView folderControl = (TextView) v.findViewById(R.id.note_folder);
        		// Shows the title of the note's parent folder; the label is hidden when no node
        		// has that identifier.
        		StorageNode folder = StorageNodes.nodeWithIdentifier(node.parentIdentifier);
        		if (folder == null) {
        			folderControl.setVisibility(View.GONE);
        		} else {
        			folderControl.setVisibility(View.VISIBLE);
        			folderControl.setText(folder.title);
        		}
            }
        }
        if (descriptionControl != null) {
        	// A description of only whitespace counts as empty and hides the line.
        	if (description == null || "".equals(description.trim())) {
        		descriptionControl.setVisibility(View.GONE);
        	} else {
        		descriptionControl.setVisibility(View.VISIBLE);
                descriptionControl.setText(description);
        	}
        }
        
        return v;
	}

	@Override
	public void onDrop(ListView lv, int from, int to) {
		// Headers and other nodes with a negative position cannot be dragged.
		StorageNode temp = _nodes[from];
		
		// Negative positions are used to identify special non draggable nodes like section headers
		if (temp.position < 0) {
			return;
		}
		
		if (from > to) {
			// When moving up, a node at position 0 or in the top row stays put.
			if (temp.position == 0 || from == 0) {
				return;
			}
			
			// Use a bubble sort to move around node positions
			
			for (int i = from; i > to; i--) {
				// Each step swaps the dragged node with the one above it and takes that node's
				// position, pushing it one down. The walk stops at a negative position, so a drag
				// never crosses a header. E.g. positions 1,2,3 at indices 1..3, dragged from 3 to
				// 1, leave the dragged node at 1 and the others at 2 and 3.
				StorageNode node = _nodes[i - 1];
				if (node.position < 0) {
					break;
				}
				temp.position = node.position;
				node.position++;
				node.save();
				_nodes[i] = node;
				_nodes[i - 1] = temp;
			}
			temp.save();
		} else if (to > from) {
			// When moving down, nothing happens from the last row or when the next row's position
			// is 0 or less.
			if (from == _nodes.length - 1 || _nodes[from + 1].position <= 0) {
				return;
			}

			// Use a bubble sort to move around node positions
			
			for (int i = from; i < to; i++) {
				// This mirrors the upward walk: each node below shifts up one position, and the
				// walk stops at a position of 0 or less.
				StorageNode node = _nodes[i + 1];
				if (node.position <= 0) {
					break;
				}
				temp.position = node.position;
				node.position--;
				node.save();
				_nodes[i] = node;
				_nodes[i + 1] = temp;
			}
			temp.save();
		}
		
		// Rebinds every visible row from the reordered array.
		lv.invalidateViews();
	}

}
