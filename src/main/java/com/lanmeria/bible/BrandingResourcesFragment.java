/*
 * Lets the user browse a study volume's resource folders as a list, search them, and open the
 * chosen item, inside a drawer. fillData first redraws the breadcrumb buttons with showCrumbs,
 * then ResourceLoadTask reads the folder named by folderIdentifier on a worker thread. Its
 * onPostExecute wraps the result in a ResourceArrayAdapter, which builds a fast-scroll section
 * index and draws each row; doSearch and ResourceSearchTask follow the same path for search
 * results. Row taps go through onListItemClick to showItem, which picks a handling by item type.
 * Local HTML pages open in the R.id.htmlResource container, and a breadcrumb tap removes them
 * again. List positions are kept in lastOffset and lastOffsetTop, and a pending article id read
 * from the "branding_resource" preference is consumed by isFullScreen and onResume.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volume;

import java.util.ArrayList;
import java.util.HashMap;

public class BrandingResourcesFragment extends ListFragment {

	/**
	 * Public entry for opening an item from outside the list; it takes the same per-type handling
	 * as a row tap.
	 */
	public void showResource(ResourceItem r){ showItem(r); }
	
	/**
	 * Used as the crumb tag and the lastOffset key for the search results list. Folder identifiers
	 * must never equal -1000. showCrumbs tags crumb[1] with it.
	 */
	static final int SEARCH_CRUMB = -1000;
	
	/**
	 * Folder whose contents the list shows. 0 is the root, which ResourceLoadTask queries through
	 * a synthetic folder item; showItem and the crumb handlers change it, and the change takes
	 * effect only on the next fillData.
	 */
	int folderIdentifier = 0;
	int resourceIdentifier = 0;
	
	/**
	 * Besides taking search text, this view's postDelayed queue runs the deferred actions in
	 * isFullScreen and in the crumb handlers.
	 */
	EditText searchBox;
	
	/**
	 * Must be set before a crumb tap closes an HTML page and before showItem handles a study note,
	 * question or HTML item, because those paths dereference it.
	 */
	BrandingFragment _brandingFragment;
	public void setBrandingFragment(BrandingFragment f){ _brandingFragment = f; }

	/**
	 * ResourceLoadTask sets these flags on its worker thread, and the adapter constructor reads
	 * them in onPostExecute to choose the kind of index. Root loads and empty folders that fall
	 * back to subfolders leave them unchanged, so such a load keeps the previous folder's choice.
	 */
	boolean alphaIndex;
	boolean bibleIndex;

	/**
	 * True from a non-empty doSearch until a crumb other than the results crumb is tapped; it
	 * changes which key showItem saves the scroll position under.
	 */
	boolean showingSearch;

	/**
	 * Kept after the user browses into a folder from the results, so the results crumb can put
	 * this adapter back without searching again.
	 */
	ResourceArrayAdapter searchResults;

	static final int numCrumbs = 4;
	/**
	 * crumb[0] is always the root ("Study Bible", tag 0). The rest are tagged with folder
	 * identifiers, or with SEARCH_CRUMB, by showCrumbs, and the click handler reads that tag.
	 */
	Button[] crumb;

	/**
	 * Reports whether an HTML page occupies the drawer, or is about to. It also consumes the
	 * pending "branding_resource" id: the preference is reset to 0 whatever the item's type, but
	 * only an article is opened. With no page showing, an article is opened 250 ms later through
	 * the search box's queue, and true is returned so the caller treats the drawer as already
	 * full. With a page already showing, the result is always true.
	 */
	public boolean isFullScreen(){
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.htmlResource);
		if(f == null || !f.isAdded()){
			int itemID = AppSingleton.prefsIntGet("branding_resource");
			if(itemID > 0){
				AppSingleton.prefsIntSet("branding_resource", 0);
				final ResourceItem item = AppSingleton.getStudyVolume().getResource(itemID);
				if(item.isOfType(ResourceItemType.ResourceItemTypeArticle) && searchBox != null){
					searchBox.postDelayed(new Runnable(){
						public void run(){
							showResource(item);
						}
					}, 250);
					return true;
				}
			}
			return false;
		}
		else{
			int itemID = AppSingleton.prefsIntGet("branding_resource");
			if(itemID > 0){
				AppSingleton.prefsIntSet("branding_resource", 0);
				ResourceItem item = AppSingleton.getStudyVolume().getResource(itemID);
				if(item.isOfType(ResourceItemType.ResourceItemTypeArticle)){
					showResource(item);
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Maps a folder identifier, or SEARCH_CRUMB, to the first visible row that showItem saved on
	 * leaving that list; the entry is removed when that list is shown again.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Integer> lastOffset = new HashMap<Integer, Integer>();
	
	/**
	 * Pixel top of the first visible row. Only one value is kept, so whichever list is restored
	 * next uses the value from the most recent showItem folder entry, and it is reset to 0 after
	 * use.
	 */
	int lastOffsetTop = 0;

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.branding_tab_resource, null);
		
		// Reopens on the folder stored under "res_folder"; a stored 0 means the root.
		folderIdentifier =  AppSingleton.prefsIntGet("res_folder");
		
		searchBox = (EditText)v.findViewById(R.id.searchBox);
		
		crumb = new Button[numCrumbs];
		crumb[0] = (Button)v.findViewById(R.id.crumb1);
		crumb[1] = (Button)v.findViewById(R.id.crumb2);
		crumb[2] = (Button)v.findViewById(R.id.crumb3);
		crumb[3] = (Button)v.findViewById(R.id.crumb4);
		
		// All four crumbs share one handler and tell themselves apart only by the tag that
		// showCrumbs set.
		for(int i = 0; i < numCrumbs; ++i){
			crumb[i].setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v){
					
					FragmentManager fm = getActivity().getSupportFragmentManager();
					
					Fragment f = fm.findFragmentById(R.id.htmlResource);

					final int tappedFolder = (Integer)v.getTag();
					
					// Any crumb other than the results crumb ends search mode. Clearing the text
					// is delayed 250 ms, and dropping searchResults means the results can no
					// longer be restored.
					if(showingSearch && tappedFolder != SEARCH_CRUMB){
						searchBox.clearFocus();
						searchBox.postDelayed(new Runnable(){
							public void run(){searchBox.setText("");}
						}, 250);
						showingSearch = false;
						searchResults = null;
					}
					
					// An HTML page is open: slide it out and shrink the drawer back to the
					// branding fragment's width. The list underneath already shows
					// folderIdentifier, so a reload is needed only when a different folder crumb
					// was tapped, and it is run 100 ms later.
					if(f != null && f.isAdded()){
						FragmentTransaction ft = fm.beginTransaction();
						
						ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
						ft.remove(f);
						ft.commit();

						_brandingFragment._tabListener.setDrawerWidth(_brandingFragment.getWidth());
						if(tappedFolder != SEARCH_CRUMB && tappedFolder != folderIdentifier){
							searchBox.postDelayed(new Runnable(){
								public void run(){
									folderIdentifier = tappedFolder;
									fillData();
								}
							}, 100);
						}

					}
					else if(tappedFolder == SEARCH_CRUMB){
						if(getListAdapter() != searchResults){
							setListAdapter(searchResults);
							
							Integer offset = lastOffset.get(SEARCH_CRUMB);
							if(offset != null){
								getListView().setSelectionFromTop(offset, lastOffsetTop);
								lastOffset.remove(SEARCH_CRUMB);
								lastOffsetTop = 0;
							}	
						}
					}
					else{
						folderIdentifier = tappedFolder;
						fillData();
					}
				}
			});
		}
		
		// The keyboard's search action and a hardware Enter key both start doSearch.
		OnEditorActionListener goListener = new OnEditorActionListener(){

	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                doSearch();
	                return true;
	            }
	            return false;
	        }
	    };

	    searchBox.setOnEditorActionListener(goListener);
	    
	    searchBox.setOnKeyListener(new OnKeyListener(){
			public boolean  onKey(View v, int keyCode, KeyEvent event){
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					// Key-down and key-up both come here; the search starts once, on key-down.
					if(event.getAction() == KeyEvent.ACTION_DOWN) doSearch();
					return true;
				}
				return false;
			}
		});
	    
	    // Gaining focus raises the soft keyboard for the search box.
	    searchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
					showKeyboard();
			}
		});
		
		return v;		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){		         
		super.onViewCreated(view, savedInstanceState);

		// On tablets the list is pinned to the left edge with a 20-unit margin passed through
		// AppSingleton.getRealPixels instead of filling the frame.
		if(AppSingleton.isTablet()){	     
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
			params.gravity = Gravity.LEFT;
			params.leftMargin = AppSingleton.getRealPixels(20);
			view.setLayoutParams(params);
		}

		// First load of the folder restored in onCreateView.
		fillData();
	}
	
	/**
	 * Runs the volume's resource search for the text in words[0] on a worker thread, then shows
	 * the matches with per-type section headings.
	 */
	private class ResourceSearchTask extends AsyncTask<String, Void, ResourceItem[]>{
		
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	     protected ResourceItem[] doInBackground(String... words) {
	         return AppSingleton.getStudyVolume().searchResources(words[0], null);
	     }

	     /** The system calls this to perform work in the UI thread and delivers
	       * the result from doInBackground() */
	     protected void onPostExecute(ResourceItem[] resourceArray) {
	         // Flags the first item of each run of one type as a section top; getView shows its
	         // heading. For example, types [Article, Article, Map] flag items 0 and 2. Starting
	         // from Unknown makes item 0 flagged unless it is itself of Unknown type, and results
	         // from one type that are split apart get a heading for each run.
	         ResourceItemType resType = ResourceItemType.ResourceItemTypeUnknown;
	         for(int i = 0; i < resourceArray.length; ++i){
	        		 if(!resourceArray[i].isOfType(resType)){
	        			 resType = resourceArray[i].types.get(0);
	        			 resourceArray[i].isSectionTop = true;
	        		 }
	         }
	         // showSectionLabels true means the adapter builds no fast-scroll index, so
	         // setListAdapter turns fast scroll off for results.
	         searchResults = new ResourceArrayAdapter(getActivity(), R.layout.studyresources_row, resourceArray, true);
	         setListAdapter(searchResults);
	         
	         searchBox.clearFocus();
	         hideKeyboard();

	         // Closes the "Searching..." dialog that doSearch opened.
	         AppSingleton.dismissBusyDialog();
	     }
	}
	
	/**
	 * Loads the children of folderIdentifier on a worker thread and, in onPostExecute, shows them
	 * with a restored scroll position.
	 */
	private class ResourceLoadTask extends AsyncTask<String, Void, ResourceItem[]>{
		
		boolean devoFolder = false;
		
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	     protected ResourceItem[] doInBackground(String... words) {
	    	 ResourceItem[] items;
	 		if(folderIdentifier == 0){
	 			ResourceItem folderItem = new ResourceItem();
	 			folderItem.identifier = 0;
	 			folderItem.types = new ArrayList<ResourceItemType>();
	 			folderItem.types.add(ResourceItemType.ResourceItemTypeFolder);
	 			items = AppSingleton.getStudyVolume().getResourcesFromFolderOrderById(folderItem);
	 		}
	 		else {
	 			ResourceItem folderItem = AppSingleton.getStudyVolume().getResource(folderIdentifier);
	 			items = AppSingleton.getStudyVolume().getResourcesFromFolderOrderById(folderItem);
	 			// A folder with no direct resources shows its subfolders instead.
	 			if(items.length == 0) {
	 				items = AppSingleton.getStudyVolume().subFoldersOfFolder(folderIdentifier);
	 			}
	 			else if(folderItem.isOfType(ResourceItemType.ResourceItemTypeFolderSortBible)){
	 				alphaIndex = false;
	 				bibleIndex = true;
	 			}
	 			else {
	 				alphaIndex = true;
	 				bibleIndex = false;
	 			}
	 			
	 			// Devotional folders scroll to the reader's last completed entry instead of a
	 			// saved offset.
	 			if(folderItem.isOfType(ResourceItemType.ResourceItemTypeFolderDevo))
	 				devoFolder = true;
	 		}
	         return items;
	     }

	     /** The system calls this to perform work in the UI thread and delivers
	       * the result from doInBackground() */
	     protected void onPostExecute(ResourceItem[] resourceArray) {
	         ResourceArrayAdapter resources = new ResourceArrayAdapter(getActivity(), R.layout.studyresources_row, resourceArray, false);
	         setListAdapter(resources);
	         
	         // For example, with the last completed item at index 3, row 2 is placed at the top,
	         // so the completed item shows with one row above it. Index 0 means either no record
	         // or the first item, and then no scroll is made.
	         if(devoFolder){
	        	 int index = resources.getLastCompleted();
	        	 if(index > 0)
	        		 getListView().setSelection(index-1);
	         }
	         else{
	        	 // Restores the position saved by showItem when the user left this folder, then
	        	 // consumes it so later reloads start at the top.
	        	 Integer offset = lastOffset.get(folderIdentifier);
	        	 if(offset != null){
	        		 getListView().setSelectionFromTop(offset, lastOffsetTop);
	        		 lastOffset.remove(folderIdentifier);
	        		 lastOffsetTop = 0;
	        	 }	
	         }

	         // Called on every load, although fillData opens the busy dialog only for non-root
	         // folders.
	         AppSingleton.dismissBusyDialog();
	     }
	}
	
	
	/**
	 * Draws resource rows and, for long plain folder lists, supplies the sections used by fast
	 * scroll.
	 */
	public class ResourceArrayAdapter extends ArrayAdapter<ResourceItem> implements SectionIndexer {

		private boolean showSectionLabels = false;
		private ResourceItem[] resArray;
		private SparseIntArray alphaIndexer;
		private ArrayList<String> sections;
		
		private ArrayList<String> completed;

		public ResourceArrayAdapter(Context context, int textViewResourceId, ResourceItem[] resArray, boolean showSectionLabels) {
			super(context, textViewResourceId, resArray);
			this.resArray = resArray;

			alphaIndexer = new SparseIntArray();
			sections = new ArrayList<String>();

			this.showSectionLabels = showSectionLabels;
			
			completed = AppSingleton.getStudyVolume().getCompleted();

			// The index is built only for folder lists of more than 25 items. alphaIndexer maps a
			// section number to the first row of that section, and sections holds the matching
			// labels.
			if(!showSectionLabels && resArray.length > 25){
				if(alphaIndex){
					char lastLetter = 0;
					String lastLetters = "";
					
					boolean useThreeLetters = false;
					
					// A 365- or 366-item list whose first title starts with "Jan" is treated as a
					// daily calendar and indexed by three-letter prefix. For example, "Jan 1"
					// through "Dec 31" gives twelve sections, "Jan" through "Dec". Every such
					// title must have at least three characters, or substring throws.
					if((resArray.length == 365 || resArray.length == 366) && resArray[0].title.startsWith("Jan"))
						useThreeLetters = true;

					for(int i = 0; i < resArray.length; ++i){ 
						if(resArray[i].title != null){
							if(useThreeLetters){
								String letters = resArray[i].title.substring(0, 3);
								if(letters.compareTo(lastLetters) != 0){
									alphaIndexer.put(sections.size(), i);
									sections.add(letters);
									lastLetters = letters;
								}
							}
							else{
								// Letters are compared upper-cased, so "apple", "Banana", "bread"
								// give sections A at 0 and B at 1. Only changes from the previous
								// row count, so unsorted titles give repeated letters.
								char letter = Character.toUpperCase(resArray[i].title.charAt(0));
								if(letter != lastLetter){
									alphaIndexer.put(sections.size(), i);
									sections.add("" + letter);
									lastLetter = letter;
								}
							}
						}
					}  
				}
				else if(BrandingResourcesFragment.this.bibleIndex){
					// Bible-ordered folders get one section per book as it changes, and book 0
					// gets an empty label. Rows with a null title are skipped here but keep their
					// positions.
					int lastBook = -1;
					for(int i = 0; i < resArray.length; ++i){
						if(resArray[i].title != null){
							int book = resArray[i].book;
							if(book != lastBook){
								alphaIndexer.put(sections.size(), i);
								if(book == 0)
									sections.add("");
								else
									sections.add(Bible.getBook(book));
								lastBook = book;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Marks an item done or not done and redraws the visible rows. Completion also stores the
		 * item's id as the title of a Note found by parent negative volume id and position
		 * negative parent folder id, creating it if absent. getLastCompleted reads that same note
		 * back.
		 */
		public void setComplete(ResourceItem item, boolean f){
			
			String k = "devo://" + AppSingleton.getStudyVolume().identifier + "/" + item.identifier;
			
			if(f) {
				if(!completed.contains(k))
					completed.add(k);
			}
			else {
				int index = completed.indexOf(k);
				if(index >= 0)
					completed.remove(index);
			}

			getListView().invalidateViews();
			
			if(f){

				int parentIdentifier = AppSingleton.getStudyVolume().getParentFolderID(item.identifier);
				Note n = (Note)StorageNodes.nodeWithParentAndPosition(-item.volumeIdentifier, -parentIdentifier);
				if(n == null){
					n = new Note();
					n.parentIdentifier = -item.volumeIdentifier;
					n.position = -parentIdentifier;

					n.description = "";
					n.text = "";
				}

				n.title = "" + item.identifier;
				n.save();
			}
		}
		
		/**
		 * Returns the row of the item whose id is stored in the current folder's completion note,
		 * or 0 when there is no note or no matching row. The note title must be a decimal number,
		 * or parseInt throws.
		 */
		public int getLastCompleted(){

			Note n = (Note)StorageNodes.nodeWithParentAndPosition(-AppSingleton.getStudyVolume().identifier, -folderIdentifier);
			if(n != null){
				int lastCompleteId = Integer.parseInt(n.title);
				
				for(int i = 0; i < resArray.length; ++i){
					if(lastCompleteId == resArray[i].identifier) {
						return i;
					}
				}
			}
			
			return 0;
		}
		
		/**
		 * True only when the constructor built sections; setListAdapter uses it to turn fast
		 * scroll on.
		 */
		public boolean hasFastIndexer(){
			return (sections.size() > 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep the visibility and images of the item they last showed, so each
			// visibility below is set again on every call.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.studyresources_row, null);
			}

			v.setEnabled(true);

			ResourceItem o = resArray[position];
			if (o != null) {
				
				// Items streamed from an "http" filename show the network badge.
				if(o.filename != null && o.filename.startsWith("http")){
					View network = v.findViewById(R.id.content_streaming);
					network.setVisibility(View.VISIBLE);
				}
				else{
					View network = v.findViewById(R.id.content_streaming);
					network.setVisibility(View.GONE);
				}

				TextView title = (TextView) v.findViewById(R.id.title);
				TextView description = (TextView) v.findViewById(R.id.description);
				ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
				ImageView resIcon = (ImageView) v.findViewById(R.id.imgtype);
				TextView section_title = (TextView) v.findViewById(R.id.section_title);

				title.setVisibility(View.VISIBLE);
				description.setVisibility(View.VISIBLE);
				thumbnail.setVisibility(View.VISIBLE);
				section_title.setVisibility(View.VISIBLE);

				if(showSectionLabels){
					if(o.isSectionTop){
						section_title.setVisibility(View.VISIBLE);
					}
					else
						section_title.setVisibility(View.GONE);
				}
				else
					section_title.setVisibility(View.GONE);


				// Only the first listed type decides the label, the icon and the section heading.
				final ResourceItemType restype = o.types.get(0);
				String label = o.title;
				String desc = null;

				// For a study note with a chapter the label is a reference such as "<book> 3:16 -
				// 18". <img tags become <span so the plain-text description carries no image
				// placeholders. A book-level note (chapter 0) shows the book's first verse as its
				// description.
				if(restype == ResourceItemType.ResourceItemTypeStudyNote){
					if(o.book > 0){
						if(o.chapter > 0){
							label = Bible.getBook(o.book)+" "+o.chapter+":"+o.verse;
							if(o.endVerse > 0)
								label += " - " + o.endVerse;
							desc = (Html.fromHtml( ( o.textData ).replace("<img ", "<span ") ) ).toString() ;
						}
						else {
							label = ""+Bible.getBook(o.book);
							Reference tempRef = AppSingleton.getReference();
							desc = ( tempRef.getBible().getVerse(o.book, 1,1) );
						}
					}
				}
				else if(restype == ResourceItemType.ResourceItemTypeReference){
					if(o.title != null){
						label = o.title;

						desc = Bible.getBook(o.book)+" "+o.chapter+":"+o.verse;
					}
					else{
						label = Bible.getBook(o.book)+" "+o.chapter+":"+o.verse;
						if(o.endVerse > 0)
							label += " - " + o.endVerse;

						Reference tempRef = AppSingleton.getReference();
						desc = (  tempRef.getBible().getVerse(o.book, o.chapter, o.verse) );
					}
				}
				else{
					// Other items show a reference only when book, chapter and verse are all set.
					if(o.book >= 1 && o.chapter >= 1 && o.verse >= 1)
						desc = Bible.getBook(o.book)+" "+o.chapter+":"+o.verse;
				}

				// A missing title makes the row a bookmark: reference as label, bookmark icon, and
				// no description or thumbnail.
				if(label == null){

					if(o.chapter > 0){
						label = Bible.getBook(o.book)+" "+o.chapter+":"+o.verse;
						if(o.endVerse > 0)
							label += " - " + o.endVerse;
					}
					else {
						label = ""+Bible.getBook(o.book);
					}

					resIcon.setImageResource(R.drawable.res_icon_bookmark);
					section_title.setText("Bookmarks");
					// The label is the reference, which any description would repeat.
					title.setText(label);
					description.setVisibility(View.GONE);
					thumbnail.setImageDrawable(null);
				}
				else {
					switch(restype){
					case ResourceItemTypeFolder:

						// Root folders get icons matched by title, ignoring case, and unknown
						// titles fall back to the folder icon.
						if(folderIdentifier == 0) {
							if(label.equalsIgnoreCase("Maps"))
								resIcon.setImageResource(R.drawable.res_icon_globe);
							else if(label.equalsIgnoreCase("Charts"))
								resIcon.setImageResource(R.drawable.res_icon_chart);	
							else if(label.equalsIgnoreCase("Images"))
								resIcon.setImageResource(R.drawable.res_icon_picture);								
							else if(label.equalsIgnoreCase("Videos"))
								resIcon.setImageResource(R.drawable.res_icon_tv);
							else if(label.equalsIgnoreCase("Interactive"))
								resIcon.setImageResource(R.drawable.res_icon_hand);
							else if(label.equalsIgnoreCase("Timelines"))
								resIcon.setImageResource(R.drawable.res_icon_star);
							else if(label.equalsIgnoreCase("Articles"))
								resIcon.setImageResource(R.drawable.res_icon_article);
							else if(label.equalsIgnoreCase("Topics"))
								resIcon.setImageResource(R.drawable.res_icon_pushpin);
							else if(label.equalsIgnoreCase("Questions"))
								resIcon.setImageResource(R.drawable.res_icon_question);
							else if(label.equalsIgnoreCase("Top 100 Questions"))
								resIcon.setImageResource(R.drawable.res_icon_question_top100);
							else
								resIcon.setImageResource(R.drawable.res_icon_folder);
							
							if(o.isSectionTop){
								section_title.setText("Topics");
							}
						}
						else {
							resIcon.setImageResource(R.drawable.res_icon_folder);
							section_title.setText("Folders");
						}
						break;
					case ResourceItemTypeArticle:
						section_title.setText("Articles");
						
						// Devotional articles switch icon once their completion key is in the
						// completed list.
						if(this.completed.contains("devo://"+AppSingleton.getStudyVolume().identifier + "/" + o.identifier))
							resIcon.setImageResource(R.drawable.res_icon_devo_complete);
						else
							resIcon.setImageResource(R.drawable.res_icon_article);

                        break;
					case ResourceItemTypeFile:
						resIcon.setImageResource(R.drawable.res_icon_article);
						section_title.setText("Files");
						break;
					case ResourceItemTypeChart:
						resIcon.setImageResource(R.drawable.res_icon_chart);
						section_title.setText("Charts");
						break;
					case ResourceItemTypeMap:
						resIcon.setImageResource(R.drawable.res_icon_globe);
						section_title.setText("Maps");
						break;
					case ResourceItemTypeVideo:
						resIcon.setImageResource(R.drawable.res_icon_tv);
						section_title.setText("Videos");
						break;
					case ResourceItemTypeTimeline:
						resIcon.setImageResource(R.drawable.res_icon_star);
						section_title.setText("Timelines");
						break;
					case ResourceItemTypeQuestion:
						resIcon.setImageResource(R.drawable.res_icon_question);
						section_title.setText("Questions");
						break;
					case ResourceItemTypeInteractive:
						resIcon.setImageResource(R.drawable.res_icon_hand);
						section_title.setText("Interactives");
						break;
					case ResourceItemTypeImage:
						resIcon.setImageResource(R.drawable.res_icon_picture);
						section_title.setText("Images");
						break;
					case ResourceItemTypeReference:
						resIcon.setImageResource(R.drawable.res_icon_bookmark);
						section_title.setText("Bookmarks");
						break;
					case ResourceItemTypeStudyNote:
						resIcon.setImageResource(R.drawable.res_icon_paperclip);
						section_title.setText("Study Notes");
						break;
					case ResourceItemTypeHighlight:
						resIcon.setImageResource(R.drawable.res_icon_article);
						section_title.setText("Highlights");
						break;
					case ResourceItemTypeIntroduction:
						resIcon.setImageResource(R.drawable.res_icon_article);
						section_title.setText("Introductions");
						break;
					default:
						resIcon.setImageResource(R.drawable.res_icon_folder);
						section_title.setText("Miscellaneous");
					}

					title.setText(label);
					// With no description the title gets a fixed height of 40 (through
					// getRealPixels); otherwise it wraps its content.
					if(desc == null){
						description.setVisibility(View.GONE);
						ViewGroup.LayoutParams lp = title.getLayoutParams();
						lp.height = AppSingleton.getRealPixels(40);
						title.setLayoutParams(lp);
					}
					else {
						description.setText(desc);
						ViewGroup.LayoutParams lp = title.getLayoutParams();
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						title.setLayoutParams(lp);
					}

					// Articles never show thumbnails. For other items, running out of memory while
					// loading the image just hides the thumbnail and keeps the row.
					try {
						if(restype == ResourceItemType.ResourceItemTypeArticle){
							thumbnail.setVisibility(View.GONE);
							thumbnail.setImageDrawable(null);
						}
						else {
							BitmapDrawable thumbnailPng = o.getImage(getContext());
							if(thumbnailPng == null){
								thumbnail.setVisibility(View.GONE);
								thumbnail.setImageDrawable(null);
							}
							else
								thumbnail.setImageDrawable(thumbnailPng);
						}
					}
					catch(OutOfMemoryError e){
						thumbnail.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}

		/**
		 * Returns the first row of a section; SparseIntArray gives 0 for a section that was never
		 * put.
		 */
		@Override
		public int getPositionForSection(int section) {
			try {
				return alphaIndexer.get(section);
			}
			catch(Exception e){
				return 0;
			}
		}

		/**
		 * Walks the section start rows until one lies past the position. For example, starts [0,
		 * 5, 12] put position 7 in section 1 and position 20 in section 2. An empty index returns
		 * -1.
		 */
		@Override
		public int getSectionForPosition(int position) {
			for(int i = 1; i < alphaIndexer.size(); ++i){
				final int thisPosition = alphaIndexer.get(alphaIndexer.keyAt(i));
				if(position < thisPosition)
					return i-1;
			}
			return alphaIndexer.size() - 1;
		}

		@Override
		public Object[] getSections() {
			return sections.toArray(new String[0]);
		}
	}



	/**
	 * Redraws the breadcrumbs and shows or hides the search box in one of three modes: search
	 * results, inside a folder, or at the root. addCurrentFolder is true when an HTML page is
	 * opening, so the current folder becomes a tappable crumb leading back to its list. Otherwise
	 * the crumbs list only the ancestors of the folder the list shows.
	 */
	private void showCrumbs(boolean addCurrentFolder){

		if(showingSearch){
			crumb[0].setText("Study Bible");
			crumb[0].setVisibility(View.VISIBLE);
			crumb[0].setTag(0);
			crumb[1].setText("Results: " + searchBox.getText().toString());
			crumb[1].setVisibility(View.VISIBLE);
			crumb[1].setTag(SEARCH_CRUMB);
			for(int i = 2; i < numCrumbs; ++i)
				crumb[i].setVisibility(View.GONE);

			searchBox.setVisibility(View.GONE);
		}
		else if(folderIdentifier != 0){

			searchBox.setVisibility(View.GONE);

			ArrayList<ResourceItem> folders = new ArrayList<ResourceItem>();

			Volume v = AppSingleton.getStudyVolume();

			int currentFolder;
			if(addCurrentFolder)
				currentFolder = folderIdentifier;
			else
				currentFolder = v.getParentFolderID(folderIdentifier);

			// Collects ancestors by walking parent ids up to the root, adding each at the front.
			// For folder 7 inside 3 inside the root, false gives [3] and true gives [3, 7]. A
			// missing record ends the walk.
			while(currentFolder > 0){
				ResourceItem folder = v.getResource(currentFolder);
				if(folder == null)
					break;

				folders.add(0, folder);
				currentFolder = v.getParentFolderID(folder.identifier);

			}

			crumb[0].setText("Study Bible");
			crumb[0].setVisibility(View.VISIBLE);
			crumb[0].setTag(0);
			// Only three crumbs follow the root, so in deeper paths the folders nearest the root
			// are kept and the deepest ones are dropped.
			for(int i = 0; i < folders.size() && i < numCrumbs-1; ++i){
				ResourceItem folder = folders.get(i);
				crumb[i+1].setText(folder.title);
				crumb[i+1].setVisibility(View.VISIBLE);
				crumb[i+1].setTag(folder.identifier);
			}
			for(int i = folders.size()+1; i < numCrumbs; ++i)
				crumb[i].setVisibility(View.GONE);
		}
		else {

			int start = 0;

			// At the root the search box is shown only while the list itself is visible; an HTML
			// page opened from the root hides it behind a single root crumb.
			if(addCurrentFolder){
				crumb[0].setText("Study Bible");
				crumb[0].setVisibility(View.VISIBLE);
				crumb[0].setTag(0);
				++start;
				searchBox.setVisibility(View.GONE);
			}
			else {
				searchBox.setVisibility(View.VISIBLE);
			}

			for(int i = start; i < numCrumbs; ++i)
				crumb[i].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reloads the list for folderIdentifier: the crumbs first, then the background load, which
	 * replaces the adapter when it finishes.
	 */
	private void fillData(){

		showCrumbs(false);
		
		if(folderIdentifier != 0) AppSingleton.showBusyDialog(getActivity(), "Loading..."); 
		ResourceLoadTask task = new ResourceLoadTask();
		
		// From Honeycomb on, the task runs on AppSingleton's executor through executeOnExecutor,
		// which earlier versions lack.
		if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AppSingleton.getExecutor(), searchBox.getText().toString());
		else
			task.execute(searchBox.getText().toString());
	}
	
	/**
	 * Overload used for both adapters: fast scroll is on, and from Honeycomb always visible, only
	 * when the adapter built sections.
	 */
	@SuppressLint("NewApi")
	public void setListAdapter(ResourceArrayAdapter resources){
		super.setListAdapter(resources);
		if(resources.hasFastIndexer()){
			getListView().setFastScrollEnabled(true);
			if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				getListView().setFastScrollAlwaysVisible(true);
		}
		else
			getListView().setFastScrollEnabled(false);
	}

	private void doSearch() {

		// Empty text starts no search. The crumbs are drawn before the task runs, so the
		// "Results:" crumb shows the text that was submitted.
		if(searchBox.getText().length() > 0){
			
			AppSingleton.showBusyDialog(getActivity(), "Searching...");
			showingSearch = true;
			showCrumbs(false);
			ResourceSearchTask task = new ResourceSearchTask();
			
			if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AppSingleton.getExecutor(), searchBox.getText().toString());
			else
				task.execute(searchBox.getText().toString());
		}
	}

	private void showKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBox, 0);
	}

	/**
	 * Also clears focus, so the focus listener cannot raise the keyboard again at once.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		searchBox.clearFocus();
	}

	@SuppressWarnings("deprecation")
	private void showItem(ResourceItem item){

		// Folders: save the current list's first visible row under the search key or the folder's
		// key, and that row's pixel top, so a crumb or reload can come back to the same spot; then
		// load the new folder.
		if(item.isOfType(ResourceItemType.ResourceItemTypeFolder)){
			if(showingSearch)
				lastOffset.put(SEARCH_CRUMB, getListView().getFirstVisiblePosition());
			else
				lastOffset.put(folderIdentifier, getListView().getFirstVisiblePosition());
			View cv = getListView().getChildAt(0);
			lastOffsetTop = (cv == null) ? 0 : cv.getTop();
			folderIdentifier = item.identifier;
			fillData();
		}
		else if(item.isOfType(ResourceItemType.ResourceItemTypeStudyNote)){

			// Study notes jump the reader to the note's verse. If the activity is not a
			// ModeListener or navigation throws, the reference is stored through AppSingleton
			// instead; either way the branding fragment switches to tab 3.
			Reference ref = Reference.referenceWithBookChapterVerseVolume(item.book, item.chapter, item.verse, 
					AppSingleton.getReference().volume);
			try{
				((ModeListener)getActivity()).navigateTo(ref, 0, true);
			}
			catch(Exception e){
				AppSingleton.setReference(ref, item.verse, 0);
			}
			_brandingFragment.setTab(3);
		}
		else if(item.isOfType(ResourceItemType.ResourceItemTypeReference) || item.isOfType(ResourceItemType.ResourceItemTypeHighlight)){
			Reference ref = Reference.referenceWithBookChapterVerseVolume(item.book, item.chapter, item.verse, 
					AppSingleton.getReference().volume);
			((ModeListener)getActivity()).navigateToFromDrawer(ref);
		}
		else if(item.isOfType(ResourceItemType.ResourceItemTypeQuestion)){
			_brandingFragment.showQuestion((ViewGroup)getView(), item);
		}
		else if(item.filename != null && item.filename.endsWith(".html") && !item.filename.startsWith("http")){
			// Show HTML resources *in situ* in the drawer.

			showCrumbs(true);

			FragmentManager fm = this.getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// The page is loaded into the new fragment before the commit, and the drawer is
			// widened to the full display width while it shows; the crumb handler shrinks it
			// again.
			HtmlFragment f = new HtmlFragment();
			f.loadPage(item);

			ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
			ft.replace(R.id.htmlResource, f);
			ft.commit();

			_brandingFragment._tabListener.setDrawerWidth(AppSingleton.getDisplayWidth());
		}
		else if(item.filename != null && item.filename.startsWith("http") 
				&& !AppSingleton.isMobileConnected(getActivity())
				&& !AppSingleton.isWiFiConnected(getActivity())) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Network Required");
			alert.setMessage("Please connect to the internet to view " + item.title + ".");

			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
			alert.show();
		}
		else {
			// Every other item, including streamed items when a connection is present, is opened
			// through AppSingleton.
			AppSingleton.showResource(getActivity(), item);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		searchBox.clearFocus();
		ResourceItem tempItem = (ResourceItem)getListAdapter().getItem(position);
		// Link rows stand for another resource, whose numeric id is kept as text in link; the tap
		// opens that target instead of the link row.
		if(tempItem.isOfType(ResourceItemType.ResourceItemTypeLink) && tempItem.link != null)
			tempItem = AppSingleton.getStudyVolume().getResource(Integer.parseInt(tempItem.link));

		showItem(tempItem);
	}

	/**
	 * Opens a pending article left in the "branding_resource" preference and then clears it.
	 * Unlike isFullScreen, a pending id that is not an article is left in place.
	 */
	@Override
	public void onResume(){ 
		super.onResume(); 

		int itemToShow = AppSingleton.prefsIntGet("branding_resource");
		if(itemToShow > 0){
			ResourceItem item = AppSingleton.getStudyVolume().getResource(AppSingleton.prefsIntGet("branding_resource"));
			if(item.isOfType(ResourceItemType.ResourceItemTypeArticle)){
				showResource(item);
				AppSingleton.prefsIntSet("branding_resource", 0);
			}
		}
	}

	@Override
	public void onPause(){ hideKeyboard(); super.onPause(); }
}
