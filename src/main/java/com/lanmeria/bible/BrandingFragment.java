/*
 * Builds a tabbed drawer view once, keeps it across view re-creations, and swaps one of four child
 * fragments into R.id.content according to the persisted "branding_tab" preference. Tab buttons
 * call setTab, which highlights the chosen button and stores the tab. When the tab changes, or the
 * call is forced, it also replaces the content fragment and may report a new drawer width from
 * getWidth to the TabListener. onResume loads tab icons and backgrounds from the study volume's UI
 * folder, using view tags holding the volume identifier to skip reloading. Host calls such as
 * syncScroll, showResource and navigateTo are forwarded to the showing content fragment only when
 * it has the matching class. showQuestion overlays a list whose first row is an HTML answer in a
 * WebView, followed by expandable cross-reference verses.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.Volume;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrandingFragment extends Fragment {

	/**
	 * The inflated tab layout, created on the first onCreateView and returned again on later calls
	 * instead of being re-inflated.
	 */
	View _drawer = null;
	ViewGroup _container = null;
	/**
	 * Receives drawer width changes; setTab checks it for null before use.
	 */
	TabListener _tabListener;
	volatile String _JSReturn; // set by the page's bridge thread while the UI thread polls it
     /**
      * Last tab passed to the private setTab; onCreateView compares it with the stored preference
      * to detect a tab change made while the view was detached.
      */
     int  currentTab;

	public BrandingFragment() {
		_drawer = null;
		_container = null;
             currentTab = 0;
	}

	public void setTabListener(TabListener tabListener){
		_tabListener = tabListener;
	}
	
	/**
	 * A later call reuses _drawer, and content is refreshed only if the drawer is still attached
	 * to its previous parent; a parentless drawer is returned as is.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_container = container;
		if (_drawer == null) {
			createDrawer(inflater);
		} else {
			if (_drawer.getParent() != null) {
				((ViewGroup) _drawer.getParent()).removeView(_drawer);
                             FragmentManager fm = getActivity().getSupportFragmentManager();
                             Fragment f = fm.findFragmentById(R.id.content);
                             // see if the tab is different than the current tab
                             if (f != null) {
                                  // A different stored tab forces a rebuild of the content
                                  // fragment; otherwise an intro or notes fragment is refreshed in
                                  // place.
                                  if (currentTab != AppSingleton.prefsIntGet("branding_tab")) {
                                       setTab(AppSingleton.prefsIntGet("branding_tab"), true);
                                  } else if (f.getClass() == BrandingIntroFragment.class) {
                                       BrandingIntroFragment f2 = (BrandingIntroFragment)f;
                                       f2.loadView();
                                  } else if (f.getClass()==BrandingNotesFragment.class){
                                           ((BrandingNotesFragment)f).loadContent();
                                  }
                             }
			}
		}
		return _drawer;
	}
	
	@SuppressWarnings("unchecked")
	private void createDrawer(LayoutInflater inflater) {
		
		// Inflated without a parent so onCreateView can later hand the same view to whatever
		// container asks for it.
		_drawer = inflater.inflate(R.layout.branding_tabs, null);
		
		// Tab indices 0 to 3 (main, intro, resources, notes) must match the cases in the private
		// setTab.
		_drawer.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTab(0);
			}
		});
		_drawer.findViewById(R.id.intro).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTab(1);
			}
		});
		_drawer.findViewById(R.id.resources).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTab(2);
			}
		});
		_drawer.findViewById(R.id.notes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTab(3);
			}
		});
		
		// Consume all touch events on the drawer
		_drawer.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Forced so the content fragment is created even though the preference already holds this
		// tab; the firstRun flag also suppresses the width callback at creation time.
		setTab(AppSingleton.prefsIntGet("branding_tab"), true);
	}
	
	/**
	 * Starts from a base width and then widens it for some tabs. On a phone without split screen
	 * and a 1000 px display, 45% gives 450, raised to getRealPixels(275) if that is larger. Tabs 0
	 * and 1 always take the full display width, and tab 2 does only when the resources fragment
	 * reports full screen.
	 */
	public int getWidth() {
		int size = 0;
		if (AppSingleton.isTablet())
			size = AppSingleton.getSmallDrawerWidth();
		else {
			if (AppSingleton.prefsBoolGet("split_screen"))
				size = AppSingleton.getDisplayWidth();
			else {
				size = AppSingleton.getDisplayWidth() * 45 / 100;
				if (size < AppSingleton.getRealPixels(275))
					size = AppSingleton.getRealPixels(275);
			}
		}
		
		// This local hides the field of the same name and reads the preference, so the width
		// follows the stored tab rather than the last one shown.
		int currentTab = AppSingleton.prefsIntGet("branding_tab");

		// If we're on the first or second tab, use full-width
		if (currentTab <= 1) {
			size = AppSingleton.getDisplayWidth();
		}
		else if (currentTab == 2 && getActivity() != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.content);
			if (f.getClass() == BrandingResourcesFragment.class) {
				if (((BrandingResourcesFragment) f).isFullScreen())
					size = AppSingleton.getDisplayWidth();
			}
		}
		
		return size;
	}
	
	/**
	 * Does nothing unless the notes fragment is the one currently in R.id.content.
	 */
	public void syncScroll(int verse) {
		FragmentActivity fa;

		fa = getActivity();
		if (fa != null) {
			FragmentManager fm = fa.getSupportFragmentManager();
			if (fm != null) {
				Fragment f = fm.findFragmentById(R.id.content);
				if (f != null && f.getClass() == BrandingNotesFragment.class) {
					((BrandingNotesFragment) f).syncScroll(verse);
				}
			}
		}
	}
	
	/**
	 * Forwarded only to a showing notes fragment; with any other tab the request is dropped.
	 */
	public void showResource(int resourceID) {
		FragmentActivity fa;

		fa = getActivity();
		if (fa != null) {
			FragmentManager fm = fa.getSupportFragmentManager();
			if (fm != null) {
				Fragment f = fm.findFragmentById(R.id.content);
				if (f != null && f.getClass() == BrandingNotesFragment.class) {
					((BrandingNotesFragment) f).showResource(resourceID);
				}
			}
		}
	}
		
	/**
	 * An intro fragment just reloads its view and ignores ref; a notes fragment navigates to ref.
	 */
	public void navigateTo(Reference ref) {
		FragmentActivity fa;

		fa = getActivity();
		if (fa != null) {
			FragmentManager fm = fa.getSupportFragmentManager();
			if (fm != null) {
				Fragment f = fm.findFragmentById(R.id.content);
				if (f != null) {
					if (f.getClass() == BrandingIntroFragment.class) {
						((BrandingIntroFragment) f).loadView();
					} else if (f.getClass() == BrandingNotesFragment.class) {
						((BrandingNotesFragment) f).navigateTo(ref);
					}
				}
			}
		}
	}

	/**
	 * Not forced, so tapping the tab already stored only refreshes the button highlight; the
	 * content fragment is kept.
	 */
	public void setTab(int newTab) {
		setTab(newTab, false);
	}

	/**
	 * Both preferences are written first, so they hold even when no activity or content fragment
	 * exists and nothing else runs. If the resources fragment is already showing for tab 2, it
	 * gets the item directly instead of being rebuilt.
	 */
	public void setTab(int newTab, ResourceItem item) {
		AppSingleton.prefsIntSet("branding_tab", newTab);
		AppSingleton.prefsIntSet("branding_resource", item.identifier);

		if (getActivity() != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.content);

			if (f != null && f.isAdded()) {
				if (newTab == 2 && f.getClass() == BrandingResourcesFragment.class) {
					((BrandingResourcesFragment) f).showResource(item);
				} else if  (newTab == 3 && f.getClass() == BrandingNotesFragment.class) {
					// notes tab is already showing
				} else {
					// Forced, because the pref already equals newTab; the width follows the new tab.
					setTab(newTab, true);
					// The forced private setTab skips its own width callback, so the width is sent
					// here.
					if (_tabListener != null) _tabListener.setDrawerWidth(getWidth());
				}
			}
		}
	}
	
	/**
	 * showQuestion calls this first, so showing another question replaces the overlay rather than
	 * stacking a second one.
	 */
	public void hideCurrentQuestion(final ViewGroup parent) {
		View v = parent.findViewById(R.id.questionFrame);
		if (v != null) {
			parent.removeView(v);
		}
	}
	
	public void showQuestion(final ViewGroup parent, final ResourceItem question) {
		hideCurrentQuestion(parent);

		// The overlay is added on top of parent's existing children, and its back button removes
		// it again.
		final View frame = getActivity().getLayoutInflater().inflate(R.layout.question, null);
		parent.addView(frame);
		
		((ImageButton) frame.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parent.removeView(frame);
			}
		});
		
		final ListView lv = (ListView) frame.findViewById(R.id.questionListView);
		lv.setAdapter(new QuestionAdapter(question));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
				QuestionAdapter qa = (QuestionAdapter) lv.getAdapter();
				// Row 0 is the answer WebView; row n maps to xrefs.get(n - 1), so tapping position
				// 3 shows the verse of xrefs.get(2).
				if (position != 0) {
					final Button b = (Button) v.findViewById(R.id.verseText);
					// Each tap toggles the verse button between GONE and VISIBLE.
					if (b.getVisibility() == View.GONE) {
						// Tag "v" marks a button whose verse text and click handler are already
						// set, so the lookup runs once per bind (getView clears the tag).
						if (b.getTag() == null) {
							b.setTag("v");
							final Reference ref = (qa.xrefs.get(position - 1));
							b.setText(ref.getBible().getVerse(ref.book, ref.chapter, ref.verse));
							b.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									((MainActivity) getActivity()).navigateToFromDrawer(ref);
								}
							});
						}
						b.setVisibility(View.VISIBLE);
					} else {
						b.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void setTab(int newTab, boolean firstRun) {
		
		if (_drawer != null) {
			// Negative tabs clamp to 0.
			if (newTab < 0) newTab = 0;
			
			// All four buttons are cleared first so only the chosen one stays selected.
			_drawer.findViewById(R.id.main).setSelected(false);
			_drawer.findViewById(R.id.intro).setSelected(false);
			_drawer.findViewById(R.id.resources).setSelected(false);
			_drawer.findViewById(R.id.notes).setSelected(false);

			switch (newTab) {
			
			case 0:
				_drawer.findViewById(R.id.main).setSelected(true);
				break;
			case 1:
				_drawer.findViewById(R.id.intro).setSelected(true);
				break;
			case 2:
				_drawer.findViewById(R.id.resources).setSelected(true);
				break;
			case 3:
				_drawer.findViewById(R.id.notes).setSelected(true);
				break;
			}			
	
			// Compares against the preference, not currentTab, so callers that already wrote the
			// preference must pass firstRun to get new content.
			if (firstRun || newTab != AppSingleton.prefsIntGet("branding_tab")) {
				Fragment f = null;
				// The content area is reset to white before each fragment swap.
				_drawer.findViewById(R.id.content).setBackgroundColor(Color.WHITE);

				switch (newTab) {
				case 0:
					f = new BrandingMainFragment();
					break;
				case 1:
					f = new BrandingIntroFragment();
					break;
				case 2:
					// The resources fragment is given a reference to this fragment.
					f = new BrandingResourcesFragment();
					((BrandingResourcesFragment) f).setBrandingFragment(this);
					break;
				case 3:
					f = new BrandingNotesFragment();
					((BrandingNotesFragment) f).setBrandingFragment(this);
					break;
				}
				
				// Written before the transaction so later calls and getWidth see the new tab.
				AppSingleton.prefsIntSet("branding_tab", newTab);

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.content, f);
	        	ft.commit();
	        	
	        	// Skipped on forced runs; callers that need the width after a forced run send it
	        	// themselves.
	        	if (!firstRun && _tabListener != null) _tabListener.setDrawerWidth(getWidth());
			}
                     // Updated even when the content was not replaced, keeping it in step with the
                     // highlighted button.
                     currentTab = newTab;
		}
	}
	
	/**
	 * Hides the soft keyboard for the focused view and clears its focus; nothing happens when no
	 * view has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		if(v != null) {
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        v.clearFocus();
		} 
	}

	@Override
	public void onPause() {
		// Runs before the superclass pause so the keyboard is dismissed while the fragment is
		// still attached.
		hideKeyboard();
		super.onPause();
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
    public void onResume() {

    	super.onResume();

    	Volume sv = AppSingleton.getStudyVolume();
    	
		if (AppSingleton.isTablet()) {
	    	// The button's tag caches the volume identifier of the image it shows, so the image is
	    	// only reloaded after the study volume changes and the file exists.
	    	ImageButton btn = (ImageButton) _drawer.findViewById(R.id.brandingButton);
	    	Object o = btn.getTag();
	    	if (o == null || ((Integer) o).intValue() != sv.identifier) {
	        	File image = new File(sv.getAppUIPath(), "tab_tablet.png");
	        	if (image.exists()) {
		    		BitmapDrawable bd = new BitmapDrawable(getResources(), image.getPath());
		    		Drawable d = new BitmapDrawable(getResources(), 
		    				Bitmap.createScaledBitmap(bd.getBitmap(), AppSingleton.getRealPixels(43), AppSingleton.getRealPixels(108), true));
		    		btn.setImageDrawable(d);
		    		btn.setTag(sv.identifier);
	        	}
	    	}
		}

    	ImageView iconBG = (ImageView) _drawer.findViewById(R.id.icons);
    	// This tag gates the whole icon rebuild below; it is set only when drawer_top_bkgnd.png
    	// exists, so without that file the icons are rebuilt on every resume.
    	Object o = iconBG.getTag();
       	try {
	    	if (o == null || ((Integer) o).intValue() != sv.identifier) {
	        	File image = new File(sv.getAppUIPath(), "drawer_left_bkgnd.png");
	        	if (image.exists()) {
	        		ImageView stitching = (ImageView) _drawer.findViewById(R.id.stitching);
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), image.getPath());
	        		// Drawn at extra-high density and repeated vertically so the strip tiles down
	        		// the drawer's height.
	        		bd.setTargetDensity(DisplayMetrics.DENSITY_XHIGH);
	        		bd.setTileModeY(Shader.TileMode.REPEAT);
					stitching.setImageDrawable(bd);
		    	}
	        	image = new File(sv.getAppUIPath(), "drawer_top_bkgnd.png");
	        	if (image.exists()) {
		    		BitmapDrawable bd = new BitmapDrawable(getResources(), image.getPath());
					iconBG.setImageDrawable(bd);
					iconBG.setTag(sv.identifier);
		    	}
	    	
		    	// Icons are scaled to a fixed height while keeping aspect ratio. With iconHeight
		    	// 90 px and a 180x120 image, scale is 0.75, giving 135x90.
		    	float iconHeight = AppSingleton.getRealPixels(AppSingleton.isTablet() ? 45 : 40);
		    	int width, height;
		    	float scale;

		    	StateListDrawable drawables = new StateListDrawable();
				BitmapDrawable bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section1_on.png");
				scale = iconHeight / bd.getIntrinsicHeight();
				width = (int) (bd.getIntrinsicWidth() * scale);
				height = (int) (bd.getIntrinsicHeight() * scale);
				if (bd != null) {
					// States are added selected, pressed, then the wildcard; a StateListDrawable
					// uses the first match, so the wildcard default has to come last.
					drawables.addState(new int[] {android.R.attr.state_selected}, 
							new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));

					bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section1_on.png");
					drawables.addState(new int[] {android.R.attr.state_pressed}, 
							new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));

					bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section1.png");
					drawables.addState(StateSet.WILD_CARD, 
							new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
				
					((ImageButton) _drawer.findViewById(R.id.main)).setImageDrawable(drawables);

					drawables = new StateListDrawable();
					File section2Path = new File(sv.getAppUIPath() + "section2_on.png");
					// Sections 2 and 4 are optional: without their "_on" image the intro or notes
					// button is hidden. Sections 1 and 3 have no such check.
					if (!section2Path.exists()) {
						_drawer.findViewById(R.id.intro).setVisibility(View.GONE);
					} else {
						bd = new BitmapDrawable(getResources(), section2Path.getPath());
						scale = iconHeight / bd.getIntrinsicHeight();
						width = (int) (bd.getIntrinsicWidth() * scale);
						height = (int) (bd.getIntrinsicHeight() * scale);
						drawables.addState(new int[] {android.R.attr.state_selected}, 
								new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
		
						bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section2_on.png");
						drawables.addState( new int[] {android.R.attr.state_pressed}, 
								new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));

						bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section2.png");
						drawables.addState(StateSet.WILD_CARD, 
								new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
					
						((ImageButton) _drawer.findViewById(R.id.intro)).setImageDrawable(drawables);
						_drawer.findViewById(R.id.intro).setVisibility(View.VISIBLE);
					}
	
					drawables = new StateListDrawable();
					bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section3_on.png");
					scale = iconHeight / bd.getIntrinsicHeight();
					width = (int) (bd.getIntrinsicWidth() * scale);
					height = (int) (bd.getIntrinsicHeight() * scale);
					drawables.addState(new int[] {android.R.attr.state_selected}, 
							new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
			
					bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section3_on.png");
					drawables.addState(new int[] {android.R.attr.state_pressed}, 
							new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
	
					bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section3.png");
					drawables.addState(StateSet.WILD_CARD, 
							new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
				
					((ImageButton) _drawer.findViewById(R.id.resources)).setImageDrawable(drawables);
	
					drawables = new StateListDrawable();
					File section4Path = new File(sv.getAppUIPath() + "section4_on.png");
					if (!section4Path.exists()) {
						_drawer.findViewById(R.id.notes).setVisibility(View.GONE);
					} else {
						bd = new BitmapDrawable(getResources(), section4Path.getPath());
						scale = iconHeight / bd.getIntrinsicHeight();
						width = (int) (bd.getIntrinsicWidth() * scale);
						height = (int) (bd.getIntrinsicHeight() * scale);
						drawables.addState(new int[] {android.R.attr.state_selected}, 
								new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
		
						bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section4_on.png");
						drawables.addState(new int[] {android.R.attr.state_pressed}, 
								new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));

						bd = new BitmapDrawable(getResources(), sv.getAppUIPath() + "section4.png");
						drawables.addState(StateSet.WILD_CARD, 
								new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), width, height, true)));
					
						((ImageButton) _drawer.findViewById(R.id.notes)).setImageDrawable(drawables);
						_drawer.findViewById(R.id.notes).setVisibility(View.VISIBLE);
					}
				}
			}
       	} catch (Exception e) {
       		Log.d("Lanmeria", "Error creating branding tab icons - " + e.getMessage());
       		AppSingleton.toastMessage(getActivity(), "Unable to create icons :( Running low on memory?");
       	}
       	
		// Width is re-sent only when no help screen is shown and the resources fragment is in the
		// content area.
		if (!AppSingleton.showHelp(getActivity(), AppSingleton.HelpScreens.STUDY_BIBLE)) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.content);
			if (f != null && f.getClass() == BrandingResourcesFragment.class) {
				if (((BrandingResourcesFragment) f).isFullScreen())
					_tabListener.setDrawerWidth(AppSingleton.getDisplayWidth());
				else
					_tabListener.setDrawerWidth(getWidth());
			}
		}
    }

	/**
	 * Row 0 shows the question's HTML answer; each later row shows one parsed cross-reference with
	 * a collapsible verse.
	 */
	class QuestionAdapter extends BaseAdapter {
		WebView _wv;
		ResourceItem _question;
		
		public ArrayList<Reference> xrefs;
		
		/**
		 * Scans the answer text for links shaped like href="43/3/16", read as book 43, chapter 3,
		 * verse 16. References use the current reference's volume, and null results are dropped,
		 * so xrefs may be shorter than the number of links.
		 */
		public QuestionAdapter(ResourceItem question) {
			_question = question;
			
			xrefs = new ArrayList<Reference>();
			
			Pattern p = Pattern.compile("href=\"([0-9]+)/([0-9]+)/([0-9]+)");
			Matcher m = p.matcher(_question.textData);

			while (m.find()) {
				int book = Integer.parseInt(m.group(1));
				int chapter = Integer.parseInt(m.group(2));
				int verse = Integer.parseInt(m.group(3));
				Reference ref = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, AppSingleton.getReference().volume);
				if (ref != null) xrefs.add(ref);
			}
		}
		
		/**
		 * Called from the page through the "JAVA" interface registered on the WebView; it stores
		 * the value that runJavascript is polling for.
		 */
		public void JSReturn(String jsreturn) {
			_JSReturn = jsreturn;
		}

		/**
		 * Clears _JSReturn, then evaluates the expression so the page passes its value to
		 * JSReturn. It polls every 100 ms, up to 20 times, blocking the calling thread for about 2
		 * seconds at most, and returns null if no value arrived.
		 */
		String runJavascript(WebView wv, String jsCommand) {
			_JSReturn = null;

			try {
				
				int cnt = 0;
				wv.loadUrl("javascript:JAVA.JSReturn(" + jsCommand + ")");
				while (_JSReturn ==null  &&  cnt < 20) {
					cnt++;
					Thread.sleep(100);
				}
				
			} catch (InterruptedException e) {
				Log.d("Lanmeria", "InterruptedException in BrandingFragment waiting for javascript to finish...");
			}
			return _JSReturn;
		}
		
		/**
		 * One type for the answer WebView and one for verse rows.
		 */
		public int getViewTypeCount() {
			return 2;
		}

		public int getCount() {
			// One extra row for the answer at position 0.
			return (xrefs.size() + 1);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

        @SuppressLint("SetJavaScriptEnabled")
        public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (position == 0) {
				
				String html;

				// The title and answer text are embedded as raw HTML, with the stylesheet and
				// scripts resolved against the study volume's base URL.
				html = "<html><head><link rel=\"stylesheet\" href=\"answers-sm.css\"><script " +
						"type=\"text/javascript\" src=\"answers.js\"></script><script " +
						"type=\"text/javascript\" src=\"bible.js\"></script></head><body><h1>" +
						_question.title + "</h1><div id=\"answer\">" +
						_question.textData + "</div><div id=\"scriptures\"></div></body></html>";
				
			    if (_wv == null) {
					_wv = new WebView(getActivity());
					_wv.setTag("web");
                    _wv.setBackgroundColor(Color.TRANSPARENT);

					_wv.getSettings().setJavaScriptEnabled(true);
					_wv.addJavascriptInterface(this, "JAVA");
				    
				    _wv.setWebViewClient(new WebViewClient() {
					    public void onPageFinished(WebView view, String url) {
					    	try {
                                _wv.setBackgroundColor(Color.TRANSPARENT);
					    		
					    		ViewGroup.LayoutParams lp = view.getLayoutParams();
					    		// Sizes the WebView to the page's scrollHeight converted with
					    		// getRealPixels; any failure, such as a null result making
					    		// parseInt throw, is swallowed and leaves the height unchanged.
					    		lp.height = AppSingleton.getRealPixels(Integer.parseInt(runJavascript(view, "document.body.scrollHeight")));
			    				view.setLayoutParams(lp);
					    	} catch (Exception e) {}
					    }
				    });
				    
				    _wv.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(), html, "text/html", "utf-8", null);
			    }

			    v = _wv;
			} else {
				if (position == (xrefs.size() + 1)) {
				}
				// Only views tagged "verse" are recycled; the WebView carries the tag "web", so it
				// is never reused as a verse row.
				if (convertView != null && ((String) convertView.getTag()).compareTo("verse") == 0) {
					v = convertView;
				} else {
					v = getActivity().getLayoutInflater().inflate(R.layout.qlv_verse, null);
					v.setTag("verse");
				}
			}
			
			if (position > 0) {
				// The reference label comes from the same xrefs entry that the click handler uses
				// for this row.
				TextView tv = (TextView) v.findViewById(R.id.reference);
				tv.setText(xrefs.get(position - 1).toBookChapterVerseString());
				// Each bind starts with the verse text collapsed and unset; tapping the row toggles it.
				v.findViewById(R.id.verseText).setVisibility(View.GONE);
				v.findViewById(R.id.verseText).setTag(null);
			}
			
			return v;
		}
	}    
}
