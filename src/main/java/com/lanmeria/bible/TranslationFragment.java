/*
 * Shows a drawer with an expandable list of volumes and, outside devo mode, toggle buttons for
 * single or split screen, day or night, and reading mode. resetAdapter fills two index-aligned
 * lists, groups and children, from the recent-use preference, the local volumes and the remote
 * product catalogue, and TranslationAdapter renders straight from those lists. A tapped row goes
 * through onChildClick to selectedVolume, downloadNow or gotoStore. selectedVolume records the
 * volume as recently used, then navigates through a listener, shows a pane dialog, or switches
 * activity. The updateAdapter flag, set by selection, settings and finished downloads, makes the
 * next onResume rebuild the list. Download progress is followed by polling the local volumes every
 * 5 seconds from a row's spinner.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.NetworkImageView;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implements both list callbacks itself so that setListAdapter can register this fragment directly
 * on its ExpandableListView.
 */
public class TranslationFragment extends Fragment implements
		ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {
	/**
	 * Root view from the first createView, kept and returned again by later onCreateView calls;
	 * getListView searches inside it.
	 */
	View _drawer;

	/**
	 * Receives navigation, branding-tab and speech calls; selectedVolume checks it for null in
	 * most branches, while the mode buttons cast the host activity instead.
	 */
	ModeListener _listener = null;
	
	/**
	 * Used only by the last branch of selectedVolume, reached when _listener is null.
	 */
	DevoModeListener _devoModeListener = null;
	
	/**
	 * Chooses the library layout and skips the mode buttons and branding tab; it must be set
	 * before the view is first created, because createView reads it once and the view is then
	 * reused.
	 */
	boolean _devoMode = false;

	boolean clickListenerSet = false;
	
	/**
	 * Starts true so the first onResume builds the list; cleared there only once the product
	 * catalogue is non-empty.
	 */
	boolean updateAdapter = true;
    
	/**
	 * Assigned only in createView outside devo mode, so they stay null in devo mode.
	 */
	ImageButton btn_day, btn_night, btn_single, btn_split, btn_tts;
	
	public void setModeListener(ModeListener l) {
		_listener = l;
	}

	public void setDevoModeListener(DevoModeListener l) {
		_devoModeListener = l;
	}
	
	/**
	 * One-way switch; nothing here sets the flag back to false.
	 */
	public void setDevoMode() {
		_devoMode = true;
	}
	
	/**
	 * On tablets outside devo mode, hides the branding button when there is no study volume;
	 * otherwise shows it with that volume's tab image. The button's tag holds the identifier of
	 * the volume whose image is already loaded, so the image is decoded and scaled only when the
	 * study volume changes.
	 */
	public void updateBrandingTab() {
		if (!_devoMode) {
			if (AppSingleton.isTablet()) {
				Volume sv = AppSingleton.getStudyVolume();
				View fragView = getView();
				if (fragView != null) {
					ImageButton btn = (ImageButton) fragView.findViewById(R.id.brandingButton);
					if (btn != null) {
						Object o = btn.getTag();

						if (sv == null) {
							btn.setVisibility(View.INVISIBLE);
						} else if (o != null && (Integer)o == sv.identifier) {
							btn.setVisibility(View.VISIBLE);
						} else {
							// The image is scaled to 43 by 108 units converted by getRealPixels.
							// If the file is missing, the button is still shown with its previous
							// image and the tag is left unchanged, so the next call tries again.
							File image = new File(sv.getAppUIPath(), "tab_tablet.png");
							if (image.exists()) {
								BitmapDrawable bdrawable = new BitmapDrawable(getResources(), image.getPath());
								Drawable d = new BitmapDrawable(getResources(), 
										Bitmap.createScaledBitmap(bdrawable.getBitmap(), AppSingleton.getRealPixels(43), AppSingleton.getRealPixels(108), true));
								btn.setImageDrawable(d);
								btn.setTag(sv.identifier);
							}
							btn.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilds with forceLoad set. With an empty catalogue it starts a product load and leaves
		// updateAdapter true, so every later resume rebuilds again until products exist.
		if (updateAdapter) {
			resetAdapter(true);
			if (Volumes.products().size() == 0) {
				LoadProductsTask.loadProducts(getActivity());
				AppSingleton.toastMessage(getActivity(), "Connect to the internet to have access to more content.");
			} else {
				updateAdapter = false;
			}
		}
        ExpandableListView lv = getListView();
        // groups is always non-null here, because updateAdapter starts true and the first resume
        // calls resetAdapter. Only the first group, when there is one, is left expanded.
        for (int i = 1; i < groups.size(); i++) {
            lv.collapseGroup(i);
        }
        if (groups.size() > 0) {
            lv.expandGroup(0);
        }
        updateBrandingTab();
		// Passes the library help screen on every resume.
		AppSingleton.showHelp(getActivity(), AppSingleton.HelpScreens.LIBRARY);
	}

	
	/**
	 * Parallel lists: children.get(i) holds the volumes of the group named groups.get(i).
	 * resetAdapter replaces both, and the adapter, onGroupExpand and onChildClick all index them
	 * by group position.
	 */
	ArrayList<String>groups;
    ArrayList<ArrayList<Volume>>children; 
	
	/**
	 * Builds groups in a fixed order: Recently Used, Local Content, then one group per remote
	 * category. A group with no volumes is never added, so groups can end up empty.
	 */
	public void resetAdapter(boolean forceLoad) {
		groups = new ArrayList<String>();
		children = new ArrayList<ArrayList<Volume>>();
		
		AppSingleton.parseProducts(getActivity(), forceLoad);
		
		// Build Recents & Local Content list
		ArrayList<Volume> volumes = new ArrayList<Volume>();

	    // Recently Used
	    String recent = AppSingleton.prefsStringGet("recent");
	    // The preference holds semicolon-separated identifiers, newest first, as written by
	    // selectedVolume; for example "12;7" gives volumes 12 and 7. Entries that fail to parse
	    // are logged and skipped, and identifiers that Volumes.get does not resolve are dropped.
	    if (recent != null) {
	        String[] recents = recent.split(";");

	        for (int i = 0; i < recents.length; i++) {
	            try {
	                if (recents[i] != null && recents[i].length() > 0) {
	                    Volume v = Volumes.get(Integer.parseInt(recents[i]));
	                    if (v != null) {
	                        volumes.add(v);
	                    }
	                }
	            } catch (Exception e) {
	                 Log.d("BibleApp", "Error parsing recent list - " + recent);
	            }
	        }
	        
	        if (volumes.size() > 0) {
	        	groups.add("Recently Used");
	        	children.add(volumes);
	        }
	    }
	    
		volumes = new ArrayList<Volume>();
	    // Only local entries with a positive identifier that report isLocal are kept.
	    for(int i = 0; i < Volumes.locals().size(); i++) { 
	    	Volume v = Volumes.locals().valueAt(i);
	    	if (v.identifier > 0 && v.isLocal()) {
	    		volumes.add(v);
	    	}
	    }
	    if (volumes.size() > 0) {
	    	// String.compareTo orders by character code, so the sort is case-sensitive and
	    	// uppercase names come before lowercase ones.
	    	Collections.sort(volumes, new Comparator<Volume>() {
		        public int compare(Volume a, Volume b) {
	            	return a.name.compareTo(b.name);
	            }
	        });
	    	groups.add("Local Content");
	        children.add(volumes);
	    }
	    
	    // Content from Remote Repositories
	    String category = null;
	    volumes = new ArrayList<Volume>();
	    // The catalogue is a flat list in which an entry with a negative identifier starts a
	    // category and the remote volumes after it belong to that category. For example, [header
	    // "Bibles", A, B, header "Notes", C] yields "Bibles" with A and B, and "Notes" with C.
	    // Entries before the first header, non-remote entries and headers with no remote volumes
	    // produce nothing.
	    for (int i = 0; i < Volumes.products().size(); i++) {
	    	Volume v = Volumes.products().get(i);
	    	if (v.identifier < 0) {
	            if (category != null && volumes.size() > 0) {
	            	groups.add(category);
	            	children.add(volumes);
	            }
	            
	            category = v.name;
	            volumes = new ArrayList<Volume>();
	    	} else if (v.isRemote()) {
	    		volumes.add(v);
	    	}
	    }
	    // Flushes the last category, which no following header closes.
	    if (category != null && volumes.size() > 0) {
	    	groups.add(category);
	    	children.add(volumes);
	    }
	    
		// A new adapter is installed on every rebuild, so positions from the old one no longer
		// apply.
		setListAdapter(new TranslationAdapter());
	}
	
	/**
	 * Returns null when the lookup throws, for example when _drawer is still null before
	 * onCreateView.
	 */
	private ExpandableListView getListView() {
		ExpandableListView lv = null;
		try {
			lv = (ExpandableListView)_drawer.findViewById(android.R.id.list);
		} catch (Exception e) {}
		return lv;
	}
	
    /**
     * Saves the group's current members as ";id;id;" under "content_" plus the group name, then
     * refreshes that group's header badge. Children 3 and 9 give ";3;9;". Because the snapshot is
     * written first, expanding a group clears the "new" part of its count and leaves only volumes
     * with updates counted.
     */
    public void onGroupExpand (int groupPosition) {
        // The leading separator encloses every identifier, so updateViewCount can search for ";3;"
        // without matching 13 or 31.
        String contents = ";";
        Volume v;
        
	    for (Iterator<Volume> i = children.get(groupPosition).iterator(); i.hasNext() ; ) {
	    	v = i.next();
    		contents += v.identifier + ";";
	    }
        
        AppSingleton.prefsStringSet("content_" + groups.get(groupPosition), contents);
        // The header is found by the group-name tag that getGroupView sets.
        updateViewCount(getListView().findViewWithTag(groups.get(groupPosition)), groupPosition);

    }
    
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Rows in Recently Used go straight to selectedVolume. A local volume with an update first
		// asks whether to download it now. A remote volume opens its local copy if one exists,
		// opens the volume if a download record exists, and otherwise goes to the store. Returning
		// true marks the click as handled.
		final Volume volume = children.get(groupPosition).get(childPosition);

		if (groups.get(groupPosition).compareTo("Recently Used") == 0) {
			selectedVolume(volume);
		} else if (volume.isLocal()) {
			if (volume.updateAvailable) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        
		        builder.setTitle("Update Available");
		        builder.setMessage("Download the latest " + volume.name + "?");
		        builder.setNegativeButton("Another Time", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		            selectedVolume(volume);
		           }
		       });
		       builder.setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		            downloadNow(volume);
		           }
		       });
		       builder.show();
			} else {
				selectedVolume(volume);
			}
		} else {
			// A remote entry and a local copy can share an identifier; the local one is passed on
			// so the downloaded volume is opened.
			Volume lv = Volumes.getLocal(volume.identifier);
			if (lv != null) {
				selectedVolume(lv);
			} else if (isDownloading(volume.identifier)) {
				selectedVolume(volume);
			} else {
				gotoStore(volume);
			}
		}

		return true;
	}
	
    /**
     * Does nothing when the list view cannot be found.
     */
    private void setListAdapter(ExpandableListAdapter adapter) { 
        final ExpandableListView lv = getListView();
        if (lv != null) {
        	lv.setAdapter(adapter);
        	if (!clickListenerSet) {
	            lv.setOnGroupExpandListener(this);
	            lv.setOnChildClickListener(this);
        	}
        
        }
    }

	public int getWidth() {
		return AppSingleton.getSmallDrawerWidth();
	}

	/**
	 * The cached view is detached from any previous parent first; Android refuses to add a view
	 * that still has a parent to a new container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (_drawer == null) {
			_drawer = createView(inflater);
		} else {
			ViewGroup vg = (ViewGroup)_drawer.getParent();
			if (vg != null) {
				vg.removeView(_drawer);
			}
		}
		
		return _drawer;
	}
	
	/**
	 * Inflates without a parent; in devo mode only the library layout is used and no buttons are
	 * wired.
	 */
	private View createView(LayoutInflater inflater) {
		View drawer;
		
		if (_devoMode) {
			drawer = inflater.inflate(R.layout.library, null);			
		} else {
			drawer = inflater.inflate(R.layout.translation_tabs, null);
		}
		
		// An empty listener makes the drawer clickable, so taps on its empty areas are consumed by
		// it.
		drawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		if (!_devoMode) {
			btn_night = (ImageButton)drawer.findViewById(R.id.btn_night);
			
			btn_day = (ImageButton)drawer.findViewById(R.id.btn_day);
			
			btn_single = (ImageButton)drawer.findViewById(R.id.btn_single);
			
			btn_split = (ImageButton)drawer.findViewById(R.id.btn_split);
			
			btn_tts = (ImageButton)drawer.findViewById(R.id.btn_tts);
			
			// Looked up in the activity's layout, not the drawer, so it can be null.
			readLeftRight = (Button)getActivity().findViewById(R.id.readLeftRight);
			
			// Exactly one button of each pair starts selected, from the stored preference. Each
			// pair then acts like radio buttons: a handler does something only when the other
			// button is selected, so tapping the active one does nothing.
			if (AppSingleton.prefsBoolGet("split_screen")) {
				btn_split.setSelected(true);
			} else {
				btn_single.setSelected(true);
			}
			
			if (AppSingleton.prefsBoolGet("night_mode")) {
				btn_night.setSelected(true);
			} else {
				btn_day.setSelected(true);
			}
			
			if (AppSingleton.prefsBoolGet("reading_mode")) {
				btn_tts.setSelected(true);
			}
			
			
			btn_split.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btn_single.isSelected()) {
						// When no split volume is stored (0), seeds it with the first local
						// volume, or failing that the current reference's volume, so the second
						// pane has content.
						if (AppSingleton.prefsIntGet("volume_split") == 0) {
							if (Volumes.locals().size() > 0) {
								AppSingleton.prefsIntSet("volume_split", Volumes.locals().valueAt(0).identifier);
							} else {
								AppSingleton.prefsIntSet("volume_split", AppSingleton.getReference().volume.identifier);
							}
						}
						
						AppSingleton.prefsBoolSet("split_screen", true);
						btn_single.setSelected(false);
						btn_split.setSelected(true);
						
						// The Right button appears only in landscape, where the split view is
						// shown.
						if (readLeftRight != null) {
							if (AppSingleton.isLandscape()) {
								readLeftRight.setVisibility(View.VISIBLE);
								readLeftRight.setText("Right");
							} else {
								readLeftRight.setVisibility(View.GONE);
							}
							
						}
						
						((ModeListener) getActivity()).navigateTo(null, 0, true);
						
						if (!AppSingleton.isLandscape())
							AppSingleton.toastMessage(getActivity(), "Parallel mode works in landscape (horizontal view).");
					}
				}
			});

			btn_single.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btn_split.isSelected()) {
						AppSingleton.prefsBoolSet("split_screen", false);
						btn_single.setSelected(true);
						btn_split.setSelected(false);
						
						if (readLeftRight != null) {
							readLeftRight.setVisibility(View.GONE);
						}
			
						((ModeListener) getActivity()).navigateTo(null, 0, true);
					}
				}
			});
			
			btn_night.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btn_day.isSelected()) {
						btn_day.setSelected(false);
						btn_night.setSelected(true);
						AppSingleton.prefsBoolSet("night_mode", true);
						((ModeListener) getActivity()).navigateTo(null, 0, true);
					}
				}
			});
			
			btn_day.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btn_night.isSelected()) {
						btn_day.setSelected(true);
						btn_night.setSelected(false);
						AppSingleton.prefsBoolSet("night_mode", false);
						((ModeListener) getActivity()).navigateTo(null, 0, true);
					}
				}
			});
			
			btn_tts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// activateReadingMode flips the readChapter view's visibility on each call
					// rather than taking the new state. Turning reading mode off also stops speech
					// through _listener.
					if (btn_tts.isSelected()) {
						btn_tts.setSelected(false);
						AppSingleton.prefsBoolSet("reading_mode", false);
						activateReadingMode();
						_listener.stopSpeaking();
					} else {
						btn_tts.setSelected(true);
						AppSingleton.prefsBoolSet("reading_mode", true);
						activateReadingMode();
						// The Right button is shown only while split mode is selected and the
						// screen is landscape.
						if (readLeftRight != null) {
							if (btn_split.isSelected() && AppSingleton.isLandscape()) {
								readLeftRight.setVisibility(View.VISIBLE);
							} else {
								readLeftRight.setVisibility(View.GONE);
							}
						}
					}
				}
			});

           drawer.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                	   // Makes the list rebuild on the next resume, after returning from settings.
                	   updateAdapter = true;
                	   ((ModeListener)getActivity()).showSettings();
                   }
           });
		}

		return drawer;
	}
	
	/**
	 * When a ProductDetail page with a view is showing, removes it with a slide-out animation and
	 * returns false, meaning this call dismissed the page; it returns true when no such page was
	 * open.
	 */
	public boolean okToClose() {
		boolean ok = true;
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.productDetail);
		if (f != null && f.getClass() == ProductDetail.class && f.getView() != null) {
			FragmentTransaction ft = fm.beginTransaction();

    		ft.setCustomAnimations(R.anim.hold, R.anim.push_right);    
    		ft.remove(f);

			ft.commit();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * True when the downloads table has a row for this identifier. Any exception, such as a
	 * missing table, gives false. The database returned by getDownloadDB is closed after the
	 * query.
	 */
	private boolean isDownloading(final int volumeId) {
		boolean alreadyDownloading = false;
		SQLiteDatabase db = AppSingleton.getDownloadDB();
		
		if (db != null) {
			try {
		        Cursor c = db.rawQuery("select starttime, dest from downloads where id = ?", new String[]{"" + volumeId});
		        if (c != null && c.getCount() > 0) {
		        	alreadyDownloading = true;
		        }
		        c.close();
    			db.close();
    		} catch (Exception e) {
    			
    		}
		}
		return alreadyDownloading;
	}
	
	/**
	 * Acts only on positive identifiers. It first updates the recent list and sets updateAdapter,
	 * then takes exactly one route: switch to DevoActivity, switch to MainActivity, toggle the
	 * study volume, ask which pane to use in split mode, or navigate through whichever listener is
	 * set. It ends by closing every local volume.
	 */
	public void selectedVolume(Volume volume) {
		
		if (volume.identifier > 0) {
			Reference ref = null;
			String recents = AppSingleton.prefsStringGet("recent");
			String newRecent = "" + volume.identifier;
			int addedRecent = 1;
			
			if (recents == null) {
				recents = "";
			}

			// The new identifier goes first, followed by up to four earlier, different ones. With
			// "5;8;3;9;2;7" and volume 3 selected, the result is "3;5;8;9;2": 3 is skipped as a
			// duplicate, and the loop stops once addedRecent reaches 5.
			String[] recent = recents.split(";");
			
			for (int i = 0; i < recent.length && addedRecent < 5; i++) {
				if (recent[i].length() > 0 && Integer.parseInt(recent[i]) != volume.identifier) {
					newRecent += ";" + recent[i];
					addedRecent++;
				}
			}

			AppSingleton.prefsStringSet("recent", newRecent);
			updateAdapter = true;
			
			// Saves the current book, chapter and verse plus the devo volume in the preferences,
			// points the reference at that volume's stored day, then replaces this activity with
			// DevoActivity.
			if (volume.isDevo() && getActivity().getClass() != DevoActivity.class) {
				ref = AppSingleton.getReference();
				AppSingleton.prefsIntSet("book", ref.book);
				AppSingleton.prefsIntSet("chapter", ref.chapter);
				AppSingleton.prefsIntSet("verse", ref.verse);
				AppSingleton.prefsIntSet("volume", volume.identifier);
				AppSingleton.setReference(Reference.referenceWithDayVolume(AppSingleton.prefsDayGet(volume.identifier), volume));
				
				Intent intent = new Intent(getActivity(), DevoActivity.class);
				startActivity(intent);
				getActivity().finish();
			} else if (!volume.isDevo() && getActivity().getClass() != MainActivity.class) {
				// Coming from another activity, a study volume is set as the study volume and the
				// first local volume is opened instead. The position is restored from the book,
				// chapter and verse preferences.
				if (volume.isStudyVolume()) {
					AppSingleton.setStudyVolume(volume);
					volume = Volumes.locals().valueAt(0);
				}
				AppSingleton.prefsIntSet("volume", volume.identifier);
				AppSingleton.setReference(Reference.referenceWithBookChapterVerseVolume(AppSingleton.prefsIntGet("book"), 
																	AppSingleton.prefsIntGet("chapter"), 
																	AppSingleton.prefsIntGet("verse"),
																	volume));		
				
				Intent intent = new Intent(getActivity(), MainActivity.class);
				startActivity(intent);
				getActivity().finish();

			} else if (volume.isStudyVolume()) {
				Volume sv = AppSingleton.getStudyVolume();
				if (sv != null && sv.identifier == volume.identifier) {
					AppSingleton.setStudyVolume(null);
					if (_listener != null) {
						_listener.showBrandingDrawerTab(false);
						_listener.navigateTo(ref, 0, true);
					}
					if (!AppSingleton.isTablet()) {
						AppSingleton.toastMessage(getActivity(), "Study Bible tab has been disabled");
					}
				} else {
					AppSingleton.setStudyVolume(volume);
					if (_listener != null) {
						_listener.showBrandingDrawerTab(true);
						ref = AppSingleton.getReference();
						if (!AppSingleton.isTablet()) {
							AppSingleton.toastMessage(getActivity(), "Study Bible tab is enabled");
							_listener.navigateTo(ref, 0, true);
						} else if (AppSingleton.isLandscape()){
							_listener.navigateToFromDrawer(ref);
						} else {
							_listener.navigateTo(ref, 0, true);
						}
					}
					
				}
				updateBrandingTab();
			} else if (!_devoMode && AppSingleton.prefsBoolGet("split_screen")) {
				final int volumeID = volume.identifier;
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        
		        builder.setTitle(volume.name);
		        builder.setMessage("Show the translation on the left or right in landscape (horizontal view) ?");
		        if (AppSingleton.getDeviceType() == 2) {
			        builder.setNegativeButton("  Left  ", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			            AppSingleton.prefsIntSet("volume", volumeID);
		   
			            Reference ref = Reference.referenceWithReference(AppSingleton.getReference());
			    		ref.volume = Volumes.get(volumeID);
			            _listener.navigateTo(ref, 0, true);
			           }
			       });
			       builder.setNeutralButton("  Right  ", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			   
			            AppSingleton.prefsIntSet("volume_split", volumeID);
			   
			            if (AppSingleton.isLandscape()) {
			            	_listener.navigateTo(null, 0, true);
			            }
			            
			           }
			       });
		        } else {
			        builder.setNeutralButton("Left", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				            AppSingleton.prefsIntSet("volume", volumeID);
			   
				            Reference ref = Reference.referenceWithReference(AppSingleton.getReference());
				    		ref.volume = Volumes.get(volumeID);
				            _listener.navigateTo(ref, 0, true);
				           }
				       });
				       builder.setNegativeButton("Right", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				   
				            AppSingleton.prefsIntSet("volume_split", volumeID);
				   
				            if (AppSingleton.isLandscape()) {
				            	_listener.navigateTo(null, 0, true);
				            }
				            
				           }
				       });
		        	
		        }
		        builder.show();

			} else if (_listener != null) {
				AppSingleton.prefsIntSet("volume", volume.identifier);

				// Stores the id and navigates from the drawer with the current reference switched
				// to the selected volume.
				ref = Reference.referenceWithReference(AppSingleton.getReference());
				ref.volume = Volumes.get(volume.identifier);
				_listener.navigateToFromDrawer(ref);
			} else if (_devoModeListener != null) {
				AppSingleton.prefsIntSet("volume", volume.identifier);
				// Outside any activity switch, a devo volume reopens at the day stored for that
				// volume, after the toolbar is reset.
				AppSingleton.setReference(Reference.referenceWithDayVolume(AppSingleton.prefsDayGet(volume.identifier), volume));
				_devoModeListener.resetToolbar();
				_devoModeListener.navigateToFromDrawer(null);
			}
			
			// Closes every local volume; the volume variable is reused for this loop only.
			for(int i = 0; i < Volumes.locals().size(); i++) {
				volume = Volumes.locals().valueAt(i);
				volume.closeVolume();
			}
		}            
	}
	
	/**
	 * Counts volumes that have an update and, in every group except Recently Used, volumes missing
	 * from the snapshot saved by onGroupExpand. With snapshot ";3;9;" and children 3, 9 and 14,
	 * none updated, the count is 1. With no snapshot every volume counts. The badge is hidden at
	 * zero, and a null view is ignored.
	 */
	private void updateViewCount(View view, int groupPosition) {
        if (view != null) {
        	int new_or_updated_count = 0;
        	boolean checkContents = (groups.get(groupPosition).compareTo("Recently Used") != 0);
        	String lastContents = AppSingleton.prefsStringGet("content_" + groups.get(groupPosition));
        	
        	if (lastContents == null) {
        		lastContents = "";
        	}
    	    for (Iterator<Volume> i = children.get(groupPosition).iterator(); i.hasNext() ; ) {
    	    	Volume volume = i.next();
    	    	
    	    	if (volume.updateAvailable || (checkContents && (lastContents.indexOf(";" + volume.identifier + ";") == -1))) {
    	    		new_or_updated_count++;
    	    	}
    	    }

    	    if (new_or_updated_count > 0) {
	        	((TextView)view.findViewById(R.id.updateCount)).setText("" + new_or_updated_count);
	        	view.findViewById(R.id.updateCountLayout).setVisibility(View.VISIBLE);
        	} else {
	        	view.findViewById(R.id.updateCountLayout).setVisibility(View.GONE);
        	}
        }
	}
	
	public void downloadNow(final Volume volume) {
		// A local copy is closed, its file deleted and its path cleared, and the local list is
		// refreshed, so the volume no longer counts as local while the new copy downloads.
		if (volume.isLocal()) {
			volume.closeVolume();
			File path = new File(volume.path);
			path.delete();
			volume.path = null;
			Volumes.refreshLocals();
		}
		
		// The download service is started with the title and volume identifier.
		Intent myIntent = new Intent(getActivity(), DownloadService.class);

		myIntent.putExtra("title", volume.name);
		myIntent.putExtra("volumeID", volume.identifier);

		getActivity().startService(myIntent);
		// The row is found through the Volume tag set in getChildView. The spinner, toast and
		// polling happen only when that row is currently shown.
		View v = getListView().findViewWithTag(volume);
		
		if (v != null) {
            final ImageButton statusIcon = (ImageButton)v.findViewById(R.id.volumeStatusIcon);
            final ProgressBar spinner = (ProgressBar)v.findViewById(R.id.spinner);
            
            statusIcon.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            volume.downloadStarted = true;

    		Volume cv = Volumes.locals().get(volume.identifier);

    		// Dropping the local entry and deleting its db.complete marker under the storage path
    		// makes the poll below wait for the new copy instead of finding the old one.
    		if (cv != null) {
            	Volumes.locals().remove(cv.identifier);
            	
    			File f = new File(AppSingleton.prefsStringGet("storagePath") + cv.identifier + "/" + "db.complete");
    			if (f.exists()) {
    				f.delete();
    			}
    		}

            spinner.postDelayed(new Runnable() {
    			{
    				// the row's latest poller owns its spinner
    				spinner.setTag(this);
    			}
    			@Override
    			public void run() {
                    // Once the volume appears among the local volumes, the row shows the complete
                    // icon, the update flag is cleared, the new path is copied, and the list is
                    // set to rebuild on the next resume.
                    if (spinner.getVisibility() == View.VISIBLE && spinner.getTag() == this) {
                    	Volume cv = Volumes.locals().get(volume.identifier);

                    	if (cv == null) {
                    		spinner.postDelayed(this, 5 * 1000);
                    	} else {
	                        statusIcon.setImageResource(R.drawable.tt_complete_button);
	            			statusIcon.setVisibility(View.VISIBLE);
	                        spinner.setVisibility(View.GONE);
	                        volume.updateAvailable = false;
	                        volume.path = cv.path;
	                        updateAdapter = true;
                    	}
                    }
    			}
    		}, 5 * 1000);

			AppSingleton.toastMessage(getActivity(), volume.name + " will be downloaded in the background.");
		}
	}
	
	private void gotoStore(final Volume volume) {
		// Volumes with no store id, or one that starts with "not-for-sale", cannot be bought, so
		// they are opened directly.
		if (volume.appStoreID == null || volume.appStoreID.startsWith("not-for-sale")) {
			selectedVolume(volume);
		} else {
			// Opens a ProductDetail page in the productDetail container with a slide-in animation.
			// Any failure is logged and reported with a toast.
			try {
			    ProductDetail pd = new ProductDetail();
				pd.setVolume(volume, this);
				
				FragmentManager fm = getActivity().getSupportFragmentManager();
			    FragmentTransaction ft = fm.beginTransaction();
	
	    		ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);    
	    		ft.replace(R.id.productDetail, pd);
	
				ft.commit();
			} catch (Exception e) {
				Log.d("BibleApp", "Error opening product detail page - " + e.getMessage());
				AppSingleton.toastMessage(getActivity(), "Sorry :( Unable to display product page.");
			}
		}
	}

	/**
	 * Assigned in createView from the activity's layout, so it may be null.
	 */
	Button readLeftRight;
	
	/**
	 * Shows the activity's readChapter view if it is hidden or invisible, and hides it otherwise;
	 * returns true only when it was just shown, and false when the view is missing.
	 */
	public boolean activateReadingMode() { 
		boolean active = false;
		View v = getActivity().findViewById(R.id.readChapter);
 		if (v != null) {
			if (v.getVisibility() == View.GONE || v.getVisibility() == View.INVISIBLE) {
				v.setVisibility(View.VISIBLE);
				active = true;
			} else {
				v.setVisibility(View.GONE);
				active = false;
			}
		}
 		
 		return active;
	}
	
	/**
	 * Reads groups and children at call time, so it always reflects the lists from the latest
	 * resetAdapter; ids are plain positions.
	 */
	public class TranslationAdapter extends BaseExpandableListAdapter {
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        return children.get(groupPosition).get(childPosition);
	    }
	
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	
	    @Override
	    public View getChildView(int groupPosition, int childPosition,
	                             boolean isLastChild, View convertView, ViewGroup parent) {
	        View v = convertView;
	        final Volume volume = children.get(groupPosition).get(childPosition);
	
	        // Rows are recycled, so the code below sets the name, streaming marker, status icon,
	        // spinner and click listener again; otherwise they would keep the previous volume's
	        // state.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.translation_cell, null);
	        }
	        
	        TextView name = (TextView)v.findViewById(R.id.volumeName);
	        name.setText(volume.name);

	        // Rows with a non-positive identifier get only their name and tag.
	        if (volume != null && volume.identifier > 0) {
	        	View streaming = v.findViewById(R.id.streaming);
                if (!volume.streamable) {
                	streaming.setVisibility(View.GONE);
                } else {
                	streaming.setVisibility(View.VISIBLE);
                }
                
	            NetworkImageView volumeIcon = (NetworkImageView)v.findViewById(R.id.volumeIcon);
	            // Bibles and commentaries use built-in icons. Other volumes use a cached thumbnail
	            // in the files directory named by identifier; when it is absent, the icon is
	            // requested from the icon service URL, passing the cache file and View.GONE.
	            if (volume.isBible()) {
	            	volumeIcon.setImageResource(R.drawable.bible_icon);
	            	volumeIcon.setVisibility(View.VISIBLE);
	            	
	            } else if (volume.isCommentary()) {
	            	volumeIcon.setImageResource(R.drawable.commentary_icon);
	            	volumeIcon.setVisibility(View.VISIBLE);
	            	
	            } else {
	            	File iconFile = new File(getActivity().getFilesDir(), volume.identifier + "-thumbnail-image.png");
	            
		            if (iconFile != null && iconFile.exists()) {
		            	volumeIcon.setVisibility(View.VISIBLE);
		            	volumeIcon.setImageDrawable(new BitmapDrawable(getActivity().getResources(), iconFile.getPath()));
		            } else if (iconFile != null) {
		                String url = AppSingleton.serviceUrl("http://www.bible-app.example/5/icons/" + volume.identifier + ".png");
		 	            volumeIcon.loadNetworkImage(v, url, iconFile, View.GONE);
		            } 
	            } 
	
	            final ImageButton statusIcon = (ImageButton)v.findViewById(R.id.volumeStatusIcon);
	            final ProgressBar spinner = (ProgressBar)v.findViewById(R.id.spinner);
	            
	            // Default row state before the branches: status icon shown, spinner hidden.
	            statusIcon.setVisibility(View.VISIBLE);
	            spinner.setVisibility(View.GONE);
	            
	            // Status cases in order: an update with a download record shows the spinner and
	            // polls; an update already started here shows the complete icon; any other update
	            // offers the download button; a local volume shows complete; a purchasable volume
	            // opens the store; everything else reports that it is unavailable.
	            if (volume.updateAvailable) {
	                if (isDownloading(volume.identifier)) {
	                	statusIcon.setVisibility(View.GONE);
	                    spinner.setVisibility(View.VISIBLE);

	                    // Polls every 5 s until the volume appears among the local volumes.
	                    // Polling stops once the spinner is hidden or has a newer poller, for
	                    // example when the row is rebound.
	                    spinner.postDelayed(new Runnable() {
	            			{
	            				spinner.setTag(this);
	            			}
	            			@Override
	            			public void run() {
	                            if (spinner.getVisibility() == View.VISIBLE && spinner.getTag() == this) {
	    	                    	Volume cv = Volumes.locals().get(volume.identifier);

	    	                    	if (cv == null) {
	    	                    		spinner.postDelayed(this, 5 * 1000);
	    	                    	} else {
			                            statusIcon.setImageResource(R.drawable.tt_complete_button);
			                			statusIcon.setVisibility(View.VISIBLE);
	    			                    spinner.setVisibility(View.GONE);
			                            volume.updateAvailable = false;
			                            volume.path = cv.path;
			                            updateAdapter = true;
	    	                    	}
	                            }
	            			}
	                	}, 5 * 1000);

	                } else if (volume.downloadStarted) {
	                	statusIcon.setImageResource(R.drawable.tt_complete_button);
	                	statusIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppSingleton.toastMessage(getActivity(), volume.name + " is downloaded and up to date.");
							}
	                	});
	                } else {
	                	statusIcon.setImageResource(R.drawable.tt_download_button);
	                	statusIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadNow(volume);
							}
	                	});
	                }
	            } else if (volume.isLocal()) {
	            	statusIcon.setImageResource(R.drawable.tt_complete_button);
	            	statusIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppSingleton.toastMessage(getActivity(), volume.name + " is downloaded and up to date.");
						}
                	});
	            } else if (volume.appStoreID != null && !volume.appStoreID.startsWith("not-for-sale")) {
	            	statusIcon.setImageResource(R.drawable.tt_add_button);
	            	statusIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gotoStore(volume);
						}
                	});
	            } else {
	            	statusIcon.setImageResource(R.drawable.tt_unavailable_button);
	            	statusIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppSingleton.toastMessage(getActivity(), volume.name + " is not available for download.");
						}
                	});
	            }
	            // A focusable widget inside a list row stops the row from getting the list's child
	            // clicks, so the button is made non-focusable.
	            statusIcon.setFocusable(false);
	            statusIcon.setFocusableInTouchMode(false);
	
	        }
	
        	// This tag lets downloadNow find the row with findViewWithTag(volume).
        	v.setTag(volume);
	
	        return v;
	    }
	
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return children.get(groupPosition).size();
	    }
	
	    @Override
	    public Object getGroup(int groupPosition) {
	        return groups.get(groupPosition);
	    }
	
	    @Override
	    public int getGroupCount() {
	        return groups.size();
	    }
	
	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	                             View convertView, ViewGroup parent) {
	        View v = convertView;
	
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.translation_closed_section_cell, null);
	        }
	        
	        TextView name = (TextView)v.findViewById(R.id.volumeName);
	        name.setText(groups.get(groupPosition));
	        
	        // The group-name tag lets onGroupExpand find this header; the badge is recomputed
	        // every time the header is bound.
	        v.setTag(groups.get(groupPosition));
	        
	        updateViewCount(v, groupPosition);
	
	        return v;
	    }
	
	    @Override
	    public boolean hasStableIds() {
	        // Ids are positions that shift whenever resetAdapter rebuilds the lists, so they are
	        // not stable.
	        return false;
	    }
	
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	}
}
