/*
 * Shows a side drawer with five content tabs (notes, bookmarks, margin notes, highlights and a
 * folder browser) as one list whose adapter is rebuilt from the model stores. The tab, the open
 * folder and the highlight filter live in the "content_tab", "folderid" and "hls_to_show"
 * preferences, so they survive restarts. Tab buttons call setTab, which updates labels and
 * buttons, stores the tab and then calls resetAdapter. Edit mode sends row taps to the context
 * menu, whose delete, move and rename dialogs save to storage and call resetAdapter(true) to keep
 * the scroll position. onResume checks the stored folder and rebuilds the list when needed, and
 * onResume and onPause pass their events on to any NoteEditFragment in the noteContent container.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volume;

import java.io.File;

public class MyContentFragment extends ListFragment implements MyContentListener
{
	/**
	 * Inflated once and reused by later onCreateView calls, so listeners and button fields set in
	 * createDrawer stay bound to the same views.
	 */
	View										_drawer = null;
	ViewGroup              					    _container = null;
	/**
	 * Handles navigation requests and supplies the open chapter; closeDrawer and
	 * isContentDrawerOpen return false when it is unset.
	 */
	ModeListener								_listener;
	Button										btn_back, btn_clear, btn_edit, btn_plus;
	StorageNode									_contextItem;
	/**
	 * Passed to every adapter that resetAdapter builds, so edit mode survives a rebuild; every tab
	 * button turns it off before switching.
	 */
	boolean										_editing = false;
	/**
	 * Set by updateSettings and adapterNeedsReset and cleared at the end of resetAdapter; onResume
	 * reads it to decide whether to rebuild while keeping the scroll position.
	 */
	boolean										_adapterNeedsReset;
	
	/**
	 * Context menu item ids, shared by onCreateContextMenu and onContextItemSelected; they only
	 * need to differ from one another.
	 */
	final int									DELETE = 10;
	final int									MOVE = 20;
	final int									CANCEL = 30;
	final int									RENAME_MOVE = 40;
	
	public void setModeListener(ModeListener listener)
	{
		_listener = listener;
	}
	
	
	/**
	 * Applies the font size to an open note editor at once, but only flags the list, which is
	 * rebuilt on the next onResume.
	 */
	public void updateSettings()
	{
		FragmentActivity act = getActivity();
		if(act != null)
		{
			FragmentManager fm = act.getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.noteContent);
			// The check is on the exact class, so a subclass of NoteEditFragment would not be
			// updated.
			if(f!=null && f.getClass() == NoteEditFragment.class)
				((NoteEditFragment)f).setFontSize();
		}
		_adapterNeedsReset = true;
	}
	
	private void setEditing(boolean editing)
	{
		_editing = editing;
		
		((DragNDropListView)this.getListView()).setDraggable(editing && AppSingleton.prefsIntGet("content_tab") == 4);
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        _container = container;
		
		if (_drawer == null)
		{
			this._drawer = createDrawer(inflater);
		}
		else if (_drawer.getParent() != null)
		{
			((ViewGroup)_drawer.getParent()).removeView(_drawer);
		}
        
        return _drawer;
	}

	private View createDrawer(LayoutInflater inflater)
	{
		View drawer = inflater.inflate(R.layout.mycontent_tabs, null);


        // Each tab button leaves edit mode first and then passes the fragment's current root view;
        // setTab does nothing if that view is null.
        drawer.findViewById(R.id.pen).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(false);
				setTab(0, getView());
			}
		});
        
        drawer.findViewById(R.id.bookmark).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(false);
				setTab(1, getView());
			}
		});
        
        drawer.findViewById(R.id.margin_note).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(false);
				setTab(2, getView());
			}
		});
        
        drawer.findViewById(R.id.highlight).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(false);
				setTab(3, getView());
			}
		});
        
        drawer.findViewById(R.id.folder).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(false);
				setTab(4, getView());
			}
		});
        // The colour buttons store 0 to 4 in "hls_to_show" and rebuild only when the value
        // changes; queries use the value plus one, so yellow stores 1 and lists highlights of kind
        // 2.
        drawer.findViewById(R.id.blue_button).setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v)
			{
				if (AppSingleton.prefsIntGet("hls_to_show") != 0)
				{
					AppSingleton.prefsIntSet("hls_to_show", 0);
					resetAdapter(false);
				}
			}
		});
        drawer.findViewById(R.id.yellow_button).setOnClickListener(new OnClickListener() 
        {

		@Override
		public void onClick(View v)
		{
			if (AppSingleton.prefsIntGet("hls_to_show") != 1)
			{
				AppSingleton.prefsIntSet("hls_to_show", 1);
				resetAdapter(false);
			}
		}
	});
     drawer.findViewById(R.id.red_button).setOnClickListener(new OnClickListener() 
     {

		@Override
		public void onClick(View v)
		{
			if (AppSingleton.prefsIntGet("hls_to_show") != 2)
			{
				AppSingleton.prefsIntSet("hls_to_show", 2);
				resetAdapter(false);
			}
		}
	});
     drawer.findViewById(R.id.green_button).setOnClickListener(new OnClickListener() 
     {

		@Override
		public void onClick(View v)
		{
			if (AppSingleton.prefsIntGet("hls_to_show") != 3)
			{
				AppSingleton.prefsIntSet("hls_to_show", 3);
				resetAdapter(false);
			}
		}
	});
     drawer.findViewById(R.id.underline_button).setOnClickListener(new OnClickListener() 
     {

		@Override
		public void onClick(View v)
		{
			if (AppSingleton.prefsIntGet("hls_to_show") != 4)
			{
				AppSingleton.prefsIntSet("hls_to_show", 4);
				resetAdapter(false);
			}
		}
	});

        // this is here to prevent click through
		drawer.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		
		// Inside the anonymous listener, this is the listener, so the fragment is captured here to
		// hand to the note editor.
		final MyContentFragment fragment = this;
		btn_plus = ((Button)drawer.findViewById(R.id.btn_plus));
		btn_plus.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// On the notes tab the button opens a new, empty note editor; on the folders tab
				// it opens the new-folder dialog; on other tabs it does nothing.
				if (AppSingleton.prefsIntGet("content_tab") == 0)
				{
					// show the note editor
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
					NoteEditFragment nef = new NoteEditFragment();
					nef.setListener(fragment);
					ft.replace(R.id.noteContent, nef);
					ft.commit();
				}
				else if(AppSingleton.prefsIntGet("content_tab") == 4)
				{
					editFolder(null);
				}
			};
		});
		
		btn_clear = ((Button)drawer.findViewById(R.id.btn_clear));
		btn_clear.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setTitle("Clear Highlights");
		        builder.setMessage("Do you want to clear all the listed highlights?");
		        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		                dialog.cancel();
		            }
		        });
		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						
                        // Uses the same volume and kind (filter plus one) as the highlights query
                        // in resetAdapter, so it clears the group that is listed.
                        Highlights.remove(AppSingleton.getReference().volume.identifier, AppSingleton.prefsIntGet("hls_to_show") + 1);
                        resetAdapter(false);
                        
					}
		        });
		        builder.show();
			}
		});

		btn_edit = ((Button)drawer.findViewById(R.id.btn_edit));
		btn_edit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The new state is pushed into whichever adapter is installed, and invalidateViews
				// redraws the rows without rebuilding the adapter or losing the scroll position.
				setEditing(!_editing);
				if(getListAdapter().getClass() == StorageNodeAdapter.class)
				{
					StorageNodeAdapter sna = (StorageNodeAdapter)getListAdapter();
					sna.setEditing(_editing);
					getListView().invalidateViews();
				}
				else if(getListAdapter().getClass() == MarginNoteAdapter.class)
				{
					MarginNoteAdapter mna = (MarginNoteAdapter)getListAdapter();
					mna.setEditing(_editing);
					getListView().invalidateViews();
				}
				else if(getListAdapter().getClass() == HighlightAdapter.class)
				{
					HighlightAdapter hla = (HighlightAdapter)getListAdapter();
					hla.setEditing(_editing);
					getListView().invalidateViews();
				}

				setDoneButton();
			}
		});

		
		btn_back = ((Button)drawer.findViewById(R.id.btn_back));
		btn_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes up one level: the open folder's parent becomes "folderid". Example: inside
				// a folder whose parent is root, the back button hides and the label reads
				// "Folders"; one level deeper, the label shows the parent's title.
				Folder f = (Folder)StorageNodes.nodeWithIdentifier(AppSingleton.prefsLongGet("folderid"));
				AppSingleton.prefsLongSet("folderid", f.parentIdentifier);
				if(f.parentIdentifier == Folder.FOLDERID_ROOT)
				{
					getView().findViewById(R.id.btn_back).setVisibility(View.GONE);
					((TextView)getView().findViewById(R.id.contentLabel)).setText("Folders");
				}
				else
				{
					f = (Folder)StorageNodes.nodeWithIdentifier(f.parentIdentifier);
					((TextView)getView().findViewById(R.id.contentLabel)).setText(f.title);
				}
				resetAdapter(false);
			}
		});
		
		return drawer;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Rows carry their model object in the view tag; taps on rows without a tag are ignored.
		Object o = v.getTag();
		if (o != null)
		{
			if (_editing)
			{
				// In edit mode a tap opens the same menu as a long press, which onViewCreated
				// registered.
				getActivity().openContextMenu(v);
			}
			else if (o.getClass() == MarginNote.class)
			{
				MarginNote mn = (MarginNote)o;
				AppSingleton.prefsLongSet("show_mn", mn.identifier);	// tell chapter to show this margin note
				_listener.navigateToFromDrawer(mn.reference);
			}
			else if (o.getClass() == Highlight.class)
			{
				Highlight hl = (Highlight)o;
				_listener.navigateToFromDrawer(hl.reference);
				
			}
			else
			{
				// Any other tag is treated as a StorageNode, and its type field chooses the
				// action.
				StorageNode node = (StorageNode)o;
				switch (node.type)
				{
					case StorageNodes.ObjectTypeBookmark:
						Bookmark bm = (Bookmark)node;
						_listener.navigateToFromDrawer(bm.reference);
						
						break;
						
					case StorageNodes.ObjectTypeNote:
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
						NoteEditFragment nef = new NoteEditFragment();
						// Unlike the plus button, the editor is given the note's identifier, so it
						// opens that note.
						nef.setListener(node.identifier, this);
						ft.replace(R.id.noteContent, nef);
						ft.commit();						
						break;
						
					case StorageNodes.ObjectTypeFolder:
						// venture into folder
						getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
						
						// The folder id is stored before the folder is fetched back from storage
						// for its title, and the list is rebuilt from its children.
						AppSingleton.prefsLongSet("folderid", node.identifier);
						Folder f = (Folder)StorageNodes.nodeWithIdentifier(AppSingleton.prefsLongGet("folderid"));
						((TextView)getView().findViewById(R.id.contentLabel)).setText(f.title);
						resetAdapter(false);
		
						break;
				}
			}
		}
	}
	
	
	/**
	 * The Save handler writes only when the trimmed title is not empty; otherwise the dialog
	 * closes and nothing changes.
	 */
	private void editBookmark(final Bookmark bm)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
	    View input = inflater.inflate(R.layout.bookmark_edit, null);
		final Spinner parents = (Spinner)input.findViewById(R.id.parentFolders); 
		Folder[] folders = AppSingleton.getFolders(0);
		parents.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));

		// The spinner starts on the bookmark's own folder. If that folder is not in the list, it
		// stays on the first entry.
		long currentFolder = bm.parentIdentifier;
		for(int i=0;i<folders.length;i++)
		{
			if(folders[i].identifier == currentFolder)
			{
				parents.setSelection(i); 
				break;
			}
		}

	    final EditText name = (EditText)input.findViewById(R.id.bookmarkTitle);
	    ((TextView)input.findViewById(R.id.title)).setText(bm.reference.toBookChapterVerseString());
	    name.setText(bm.title);
	    alert.setView(input);
	
	    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				if(name.getText()!= null && name.getText().toString().trim().length()>0)
				{
					// Both the folder and the title are written before one save call, and
					// resetAdapter(true) then keeps the scroll position.
					bm.parentIdentifier = ((Folder)parents.getSelectedItem()).identifier;
					bm.title = name.getText().toString().trim();
					bm.save();
					resetAdapter(true);
				}
			}
		});
	
	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
	
	    alert.show();
	}
	
	/**
	 * A null folder means a new folder is made. The spinner preselects the folder being browsed
	 * ("folderid"), which for an edited folder listed there is its present parent.
	 */
	private void editFolder(final Folder folder)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
	    View input = inflater.inflate(R.layout.folder_edit, null);
		final Spinner parents = (Spinner)input.findViewById(R.id.parentFolders); 
		// When editing, the folder's own identifier is passed instead of 0.
		Folder[] folders = AppSingleton.getFolders(folder==null?0:folder.identifier);
		parents.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));

		long currentFolder = AppSingleton.prefsLongGet("folderid");
		for(int i=0;i<folders.length;i++)
		{
			if(folders[i].identifier == currentFolder)
			{
				parents.setSelection(i); 
				break;
			}
		}
		
	    final EditText name = (EditText)input.findViewById(R.id.folderName);
	    if(folder != null)
	    {
		    ((TextView)input.findViewById(R.id.title)).setText("Edit Folder");
		    name.setText(folder.title);
	    }
	    else
		    ((TextView)input.findViewById(R.id.title)).setText("New Folder");
	    
        alert.setView(input);
	
	    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				if(name.getText()!= null && name.getText().toString().trim().length()>0)
				{
					Folder f = folder;
					// The new Folder object is made only on a valid Save, so cancelling or an
					// empty name creates nothing.
					if(folder == null)
						f = new Folder();
					f.parentIdentifier = ((Folder)parents.getSelectedItem()).identifier;
					f.title = name.getText().toString().trim();
					f.save();
					resetAdapter(true);
				}				
			}
		});
	
	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
	
	    alert.show();
	}

	
	/**
	 * Moves any node to the chosen folder; there is no name check, so Save always writes the
	 * parent and saves.
	 */
	private void selectFolder(final StorageNode node)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
	    View input = inflater.inflate(R.layout.folder_select, null);
		final Spinner parents = (Spinner)input.findViewById(R.id.parentFolders); 
		Folder[] folders = AppSingleton.getFolders(0);
		parents.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));

		for(int i=0;i<folders.length;i++)
		{
			if(folders[i].identifier == node.parentIdentifier)
			{
				parents.setSelection(i); 
				break;
			}
		}
		
        alert.setView(input);
	
	    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				node.parentIdentifier = ((Folder)parents.getSelectedItem()).identifier;
				node.save();
				resetAdapter(true);
			}
		});
	
	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
	
	    alert.show();
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
        super.onViewCreated(view, savedInstanceState);

		// This is called when the drawer is created, so this is where we attach our context menu
        registerForContextMenu( getListView() );
    }
	

	public int getWidth()
	{
		return AppSingleton.getSmallDrawerWidth();
	}
	
	/**
	 * The items depend on the row's tag class. Margin notes and highlights get delete and cancel;
	 * other untagged-class nodes get move, delete and cancel; folders and bookmarks get
	 * rename/move, delete and cancel only when the checks below pass. A row with no tag gets no
	 * items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		
		if(info.targetView.getTag() != null)
		{
			if(info.targetView.getTag().getClass() == MarginNote.class || info.targetView.getTag().getClass() == Highlight.class)
			{
				menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
				menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
			}
			else if(info.targetView.getTag().getClass() == Folder.class)
			{
				// Folders with identifiers at or below FOLDERID_HISTORY get no menu items.
				if(((Folder)info.targetView.getTag()).identifier > Folder.FOLDERID_HISTORY)
				{
					menu.add(0, RENAME_MOVE, 0, R.string.ctx_menu_rename_move);
					menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
					menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
				}
			}
			else if(info.targetView.getTag().getClass() == Bookmark.class)
			{
				// Bookmarks shown inside the history folder get no menu items.
				if(AppSingleton.prefsLongGet("folderid") != Folder.FOLDERID_HISTORY)
				{
					menu.add(0, RENAME_MOVE, 0, R.string.ctx_menu_rename_move);
					menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
					menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
				}
			}
			else
			{
				menu.add(0, MOVE, 0, R.string.ctx_menu_move);
				menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
				menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
			}
			
		}
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId())
		{
			case DELETE:
				if(info.targetView.getTag() != null)
				{
					if(info.targetView.getTag().getClass() == MarginNote.class)
					{
						// When a chapter is open, it is asked to delete the note; otherwise the
						// note is removed from MarginNotes directly. The list is rebuilt in both
						// cases.
						MarginNote mn = (MarginNote)info.targetView.getTag();
						boolean found = false;
						if(_listener != null)
						{
							ChapterListener cl = _listener.getCurrentChapter();
							if(cl != null)
							{
								cl.deleteMarginNote(mn.identifier); 
								found = true;
							}
						}
						if(!found)
						{
							MarginNotes.remove(mn);
						}
						resetAdapter(true);
					}
					else if(info.targetView.getTag().getClass() == Highlight.class)
					{
						// The highlight is removed first, so the verse redraw in the open chapter
						// no longer shows it.
						Highlight hl = (Highlight)info.targetView.getTag();
						Highlights.remove(hl);
						// redraw the verse in the current chapter
						if(_listener != null)
						{
							ChapterListener cl = _listener.getCurrentChapter();
							if(cl != null)
								cl.redrawHighlightForVerse(hl.reference.verse);
						}
						resetAdapter(true);
					}
					else if(info.targetView.getTag().getClass() == Folder.class)
					{
						// The list is rebuilt by the confirmation dialog's Yes handler, not here.
						deleteFolder((Folder)info.targetView.getTag());
					}
					else
					{
						StorageNodes.remove((StorageNode)info.targetView.getTag());
						resetAdapter(true);
					}
				}
				break;

			case RENAME_MOVE:
				// RENAME_MOVE is only offered for folders and bookmarks, so the tag is set here.
				if(info.targetView.getTag().getClass() == Folder.class)
				{
					editFolder((Folder)info.targetView.getTag());
				}
				else if(info.targetView.getTag().getClass() == Bookmark.class)
				{
					editBookmark((Bookmark)info.targetView.getTag());
				}
				break;
			case MOVE:
				// MOVE is only offered for rows whose tag is not a margin note, highlight, folder
				// or bookmark.
				selectFolder((StorageNode)info.targetView.getTag());
				break;
			case CANCEL:
				break;
		}
		// Every item is reported as handled, CANCEL included.
		return true;
	}
	
	/**
	 * The folder is removed only if the user confirms; the message tells the user its contents are
	 * deleted too, and the removal itself is left to Folder.remove.
	 */
	private void deleteFolder(final Folder folder)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		alert.setMessage("Delete this folder and all its contents?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				folder.remove();
				resetAdapter(true);
			}
		});
	
	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
	
	    alert.show();
	}
	
	

	/**
	 * To keep the scroll position, this saves the first visible index and the pixel offset of the
	 * top row, installs a new adapter for the current tab, and then restores both. Example: index
	 * 12 with the top row 30px above the edge gives setSelectionFromTop(12, -30).
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void resetAdapter(boolean restorePosition)
	{
		int index = 0, top = 0;
		if(restorePosition)
		{
		    index = this.getListView().getFirstVisiblePosition();
	
		    View v = this.getListView().getChildAt(0);
		    top = (v == null) ? 0 : v.getTop();
		}
		
		// The plus and edit buttons are shown first; each tab then hides the ones it does not use.
		getView().findViewById(R.id.btn_plus).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
		switch (AppSingleton.prefsIntGet("content_tab"))
		{
			case 0:
				// Notes are listed by date, and the drop listener is cleared because only the
				// folders tab supports dragging.
				this.setListAdapter(new StorageNodeAdapter(getActivity(), StorageNodes.nodesOrderedByDateWithType(StorageNodes.ObjectTypeNote), _editing, false));
				((DragNDropListView)this.getListView()).setDropListener(null);
				break;
				
			case 1:
				getView().findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
				// Bookmarks are listed in book, chapter and verse order, across all folders.
				this.setListAdapter(new StorageNodeAdapter(getActivity(), StorageNodes.nodesOrderedByBCVWithType(StorageNodes.ObjectTypeBookmark), _editing, false));
				((DragNDropListView)this.getListView()).setDropListener(null);
				break;
				
			case 2:
				getView().findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
				// Margin notes and highlights are limited to the volume of the current reference.
				this.setListAdapter(new MarginNoteAdapter(getActivity(), MarginNotes.nodesOrderedByBCV(AppSingleton.getReference().volume.identifier), _editing));
				((DragNDropListView)this.getListView()).setDropListener(null);
				break;
				
			case 3:
				getView().findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
				this.setListAdapter(new HighlightAdapter(getActivity(), Highlights.nodesOrderedByBCV(AppSingleton.getReference().volume.identifier, AppSingleton.prefsIntGet("hls_to_show")+1), _editing));
				((DragNDropListView)this.getListView()).setDropListener(null);
				break;
				
			case 4:
				// The history folder allows no adding and no editing, so both buttons are hidden.
				if(AppSingleton.prefsLongGet("folderid") == Folder.FOLDERID_HISTORY)
				{
					getView().findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_edit).setVisibility(View.INVISIBLE);
				}
				// Only the folders tab passes true as the last adapter argument, and its adapter
				// also handles drops.
				StorageNodeAdapter sna = new StorageNodeAdapter(getActivity(), StorageNodes.nodeSectionsWithParent(AppSingleton.prefsLongGet("folderid")), _editing, true);
				this.setListAdapter(sna);
				((DragNDropListView)this.getListView()).setDropListener(sna);
				
				break;
		}

		// restore position
		if(restorePosition)
			this.getListView().setSelectionFromTop(index, top);
		
		_adapterNeedsReset = false;
	}

	public void adapterNeedsReset()
	{
		_adapterNeedsReset = true;
	}
	
	/**
	 * In edit mode the button reads "Done" and plus is hidden, and clear appears only on the
	 * highlights tab. Otherwise plus depends on the tab, and tab 3 leaves it as setTab set it.
	 */
	private void setDoneButton()
	{
		if(_editing)
		{
			btn_edit.setText("Done");
			btn_plus.setVisibility(View.INVISIBLE);
			switch (AppSingleton.prefsIntGet("content_tab"))
			{
				case 3:
					btn_clear.setVisibility(View.VISIBLE);
					break;
				default:
					btn_clear.setVisibility(View.GONE);
					break;
			}
		}
		else
		{
			btn_edit.setText("Edit");
			btn_clear.setVisibility(View.GONE);
			switch (AppSingleton.prefsIntGet("content_tab"))
			{
				case 1:
				case 2:
					btn_plus.setVisibility(View.INVISIBLE);
					break;
					
				case 0:
				case 4:
					btn_plus.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	/**
	 * Labels and button states are set first; then the tab is stored, because setDoneButton and
	 * resetAdapter read "content_tab" rather than newTab.
	 */
	private void setTab(int newTab, View drawer)
	{
		if(drawer != null)
		{
			// unselect all the buttons
			drawer.findViewById(R.id.pen).setSelected(false);
			drawer.findViewById(R.id.bookmark).setSelected(false);
			drawer.findViewById(R.id.margin_note).setSelected(false);
			drawer.findViewById(R.id.highlight).setSelected(false);
			drawer.findViewById(R.id.folder).setSelected(false);
	
			drawer.findViewById(R.id.hl_bar).setVisibility(View.GONE);
			TextView contentLabel = ((TextView)drawer.findViewById(R.id.contentLabel));
			
			switch (newTab)
			{
				case 0:
					contentLabel.setText("Notes");
					drawer.findViewById(R.id.pen).setSelected(true);
					drawer.findViewById(R.id.btn_back).setVisibility(View.GONE);
					btn_plus.setVisibility(View.VISIBLE);
					break;
					
				case 1:
					contentLabel.setText("Bookmarks");
					drawer.findViewById(R.id.bookmark).setSelected(true);
					drawer.findViewById(R.id.btn_back).setVisibility(View.GONE);
					btn_plus.setVisibility(View.INVISIBLE);
					break;
					
				case 2:
					contentLabel.setText("Margin Notes");
					drawer.findViewById(R.id.margin_note).setSelected(true);
					drawer.findViewById(R.id.btn_back).setVisibility(View.GONE);
					btn_plus.setVisibility(View.INVISIBLE);
					break;
					
				case 3:
					contentLabel.setText("Highlights");
					drawer.findViewById(R.id.highlight).setSelected(true);
					drawer.findViewById(R.id.btn_back).setVisibility(View.GONE);
					btn_plus.setVisibility(View.INVISIBLE);
					drawer.findViewById(R.id.hl_bar).setVisibility(View.VISIBLE);
					break;
					
				case 4:
					drawer.findViewById(R.id.folder).setSelected(true);
					btn_plus.setVisibility(View.VISIBLE);
					if(AppSingleton.prefsLongGet("folderid") == Folder.FOLDERID_ROOT)
					{
						drawer.findViewById(R.id.btn_back).setVisibility(View.GONE);
						contentLabel.setText("Folders");
					}
					else
					{
						drawer.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
	
						// This relies on onResume having already replaced a missing or non-folder
						// "folderid" with root.
						Folder f = (Folder)StorageNodes.nodeWithIdentifier(AppSingleton.prefsLongGet("folderid"));
	
						contentLabel.setText(f.title);
					}
					break;
			}

			AppSingleton.prefsIntSet("content_tab", newTab);
			setDoneButton();
			
			resetAdapter(false);
		}
	}
	
	@Override
	public void hideKeyboard()
	{
		// Hides the soft keyboard for whichever view has focus and clears that focus; nothing
		// happens when no view is focused.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		View v = getActivity().getCurrentFocus();
		if (v != null)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			v.clearFocus();
		}
	}
	
	/**
	 * The stored folder is checked first because nodes may have been deleted elsewhere. With no
	 * adapter yet, setTab builds everything. A flagged reset rebuilds while keeping the position.
	 * Otherwise margin notes and highlights are rebuilt from the top, and the history folder is
	 * rebuilt keeping the position.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// make sure the current folder is still good
		long currentFolder = AppSingleton.prefsLongGet("folderid");
		StorageNode node = StorageNodes.nodeWithIdentifier(currentFolder);
		if (node == null || node.type != StorageNodes.ObjectTypeFolder)
		{
			AppSingleton.prefsLongSet("folderid", Folder.FOLDERID_ROOT);
		}
		if(getListAdapter() == null)
		{
			setTab(AppSingleton.prefsIntGet("content_tab"), getView());
		}
		else if(_adapterNeedsReset)
		{
			resetAdapter(true);
		}
		else
		{
			int tab = AppSingleton.prefsIntGet("content_tab");
			if(tab == 2 || tab == 3)
			{
				resetAdapter(false);
			}
			else if(tab == 4 && AppSingleton.prefsLongGet("folderid") == Folder.FOLDERID_HISTORY)
			{
				resetAdapter(true);
			}
		}
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.noteContent);
		// An open note editor is resumed. Otherwise tablets get the branding button, and the notes
		// help screen is offered.
		if(f!=null && f.getClass() == NoteEditFragment.class)
			((NoteEditFragment)f).resume();
		else
		{
			// Show the branding button if we're on a tablet
			if (AppSingleton.isTablet())
			{
				Volume studyVolume = AppSingleton.getStudyVolume();
				ImageButton btn = (ImageButton)getView().findViewById(R.id.brandingButton);
				Object o = btn.getTag();
				if (studyVolume == null)
				{
					btn.setVisibility(View.INVISIBLE);
				}
				else if (o == null || (Integer)o != studyVolume.identifier)
				{
					File image = new File(studyVolume.getAppUIPath(), "tab_tablet.png");
					if(image.exists())
					{
						BitmapDrawable bd = new BitmapDrawable(getResources(), image.getPath());
						// The image is scaled to 43 by 108 units, which getRealPixels converts to
						// screen pixels.
						Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), AppSingleton.getRealPixels(43), AppSingleton.getRealPixels(108), true));
						btn.setImageDrawable(d);
						btn.setTag(studyVolume.identifier);
					}
					btn.setVisibility(View.VISIBLE);
				}
			}
			
			AppSingleton.showHelp(getActivity(), AppSingleton.HelpScreens.NOTES);
		}
	}
	
	/**
	 * The note editor is paused and the keyboard hidden before the superclass pause runs.
	 */
	@Override
	public void onPause()
	{
		// let the note editor know we're paused
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.noteContent);
		if(f!=null && f.getClass() == NoteEditFragment.class)
			((NoteEditFragment)f).pause();
		hideKeyboard();
		super.onPause();
	}

	@Override
	public boolean closeDrawer()
	{
		// Delegates to the listener when there is one.
		if (_listener != null)
			return _listener.closeDrawer();
		
		return false;
	}


	@Override
	public boolean isContentDrawerOpen()
	{
		// Reports the listener's content-tab state, or false when no listener is set.
		if (_listener != null)
			return _listener.contentTabOpen();
		
		return false;
	}
}
