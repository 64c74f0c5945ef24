/*
 * Runs the study-mode reading screen. A horizontal ChapterScroller holds up to three
 * StudyModeChapter pages (previous, current and next chapter), with side drawers, an overlay frame
 * and a search panel around it, and a text-to-speech reader with a verse seek bar. navigateTo is
 * the central path: it saves the reading position, updates the labels, drops or keeps pages and
 * then calls checkChapters, which rebuilds the page window around AppSingleton's reference through
 * posted re-checks. Touches on an overlay go to ChaptersGestureDetector, which picks horizontal
 * paging or vertical scrolling, flinging and auto-scroll. _smc and _currentPage are shared by most
 * handlers and are refreshed by getActivePage.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.AppSingleton.HelpScreens;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens for tab, mode and three-tap events from its fragments, and receives onInit from the mTts
 * engine created in onFinishInflate.
 */
public class MainActivity extends BaseFragmentActivity
	implements TabListener, ModeListener,
				TextToSpeech.OnInitListener, ThreeTapListener
{	
	/**
	 * Request and result codes for startActivityForResult; onActivityResult matches
	 * ACTIVITY_SHOW_SETTINGS and ACTIVITY_SPEECH as request codes, and ACTIVITY_SHOW_SETTINGS and
	 * ACTIVITY_FACEBOOK_FAILED as result codes.
	 */
	public static final int ACTIVITY_SELECT_ACTION = 20;
	public static final int ACTIVITY_SHOW_SETTINGS = 30;
	public static final int ACTIVITY_BOOKMARKS = 40;
	public static final int ACTIVITY_NOTES = 50;
	public static final int ACTIVITY_CHOOSE_TRANSLATION = 60;
	public static final int ACTIVITY_TTS_DATA_CHECK = 70;
	public static final int ACTIVITY_MARGIN_NOTE = 80;
	public static final int ACTIVITY_CLOUD = 90;
	public static final int ACTIVITY_SIGNUP = 100;
	public static final int ACTIVITY_SHOW_BIBLE = 110;
	public static final int ACTIVITY_SHOW_NOTES = 120;
	public static final int ACTIVITY_FACEBOOK = 130;
	public static final int ACTIVITY_FACEBOOK_FAILED = 140;
	public static final int ACTIVITY_SPEECH = 150;
	public static final int ACTIVITY_NAVIGATION_TAB = 200;
	public static final int ACTIVITY_CONTENT_TAB = 210;
	public static final int ACTIVITY_BRANDING_TAB = 220;
	
	/**
	 * Created lazily by toggleSearch and then kept; it counts as showing only while it has a
	 * parent, which is how isSearchShowing, onBackPressed and navigateTo test it.
	 */
	Search mSearch = null;
	/**
	 * Drawer fragments are created on first use and kept, so reopening a drawer reuses the same
	 * instance rather than building a new one.
	 */
	BrandingFragment _brandingFragment = null;
	MyContentFragment _mycontentFragment = null;
	TranslationFragment _translationFragment = null;
	
	/**
	 * SD_UNKNOWN until onScroll sees more than 5 pixels of movement; the axis then stays fixed
	 * until release, a fling or the end of a fling animation resets it.
	 */
	private enum ScrollDirection { SD_UNKNOWN, SD_HORIZONTAL, SD_VERTICAL }
	
	ChapterScroller _chapters;
	/**
	 * The child of _chapters whose book and chapter match the global reference, and its index;
	 * getActivePage refreshes both, and they keep old values when nothing matches.
	 */
	StudyModeChapter _smc;
	int _currentPage;
	GestureDetector _gestureDetector;
	ScrollDirection _scrollDirection;
	/**
	 * Passed to StudyModeChapter.create only for the current page; navigateTo sets it true, while
	 * settings and rotation set it false before the chapters are rebuilt.
	 */
	boolean _showPulse = true;
	boolean mSaveOnExit = true;
	private static final int MENU_SETTINGS = Menu.FIRST + 6;
	/**
	 * Static and set when a seek-bar drag or an off-hook call stops active speech, so that
	 * releasing the bar or returning to idle resumes reading with playNext.
	 */
	private static boolean readingInterrupted = false;
	ImageButton _backButton;
	
	// Lanmeria - begin audio
		boolean stopPlay_btn = false;
		/**
		 * True only while the user drags the seek bar; onProgressChanged changes the speaking
		 * verse only then.
		 */
		boolean sbarTouch = false;
		ImageButton play;
		/**
		 * Progress is zero-based: progress 0 is verse 1 and the maximum is the chapter's verse
		 * count minus one.
		 */
		SeekBar sbar;
		/**
		 * Its view id serves as the side setting: the flag passed to speakText is true only when
		 * the id is 1 and the button is visible.
		 */
		Button readLeftRight;
		TextToSpeech mTts;
		TextView verseDisplay;
		
		/**
		 * reveals the current page we're on and what the object is
		 */
		private void getActivePage()
		{
			// A linear scan over the pages; if none matches the reference, _smc and _currentPage
			// are left as they were, and _smc stays null before any page has matched.
			for (int i=0; i<_chapters.getChildCount(); i++)
			{
				StudyModeChapter smcToCheck = (StudyModeChapter)_chapters.getChildAt(i);
				
				if (smcToCheck.getReference().compareBookChapter(AppSingleton.getReference()) == 0)
				{
					_smc = smcToCheck;
					_currentPage = i;
					break;
				}
			}
		}
		
		// refresh the active chapter before handing it out

		public ChapterListener getCurrentChapter()
		{
			// Callers such as onFinishInflate test the result for null, since _smc is null until a
			// page matching the reference exists.
			getActivePage();
			return _smc;
		}
		
		/**
		 * Static and true when idle: speakText clears it, while stopSpeaking and a successful
		 * onInit set it again.
		 */
		private static boolean tts_doneReading = true;
		
		TelephonyManager tm;
		
		/**
		 * Forwards a verse to the study-notes drawer only while that drawer is the fragment in
		 * drawerFrame.
		 */
		public void syncStudyNotes(int verse) {
			if(studyNotesTabOpen()) {
				_brandingFragment.syncScroll(verse);
			}
			
		}
		
		/**
		 * This check and studyNotesTabOpen compare the exact class of the fragment in drawerFrame,
		 * and they report false while the kept fragment is null.
		 */
		public boolean contentTabOpen() {
			if (_mycontentFragment != null) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentById(R.id.drawerFrame);
				if (f != null && f.getClass() == MyContentFragment.class)
					return true;
			}			
			return false;
		}
		
		public boolean studyNotesTabOpen() {
			if (_brandingFragment != null) 
			{
				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentById(R.id.drawerFrame);
				if (f!=null && f.getClass() == BrandingFragment.class)
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public void openBrandingDrawer(int tab, ResourceItem item) 
		{
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			if (_brandingFragment == null)
			{
				_brandingFragment = new BrandingFragment();
				_brandingFragment.setTabListener(this);
			}
			_brandingFragment.setTab(tab, item);
			
			if (f == null || f.getClass() != BrandingFragment.class) {
				if (item.isOfType(ResourceItemType.ResourceItemTypeArticle))
					setDrawerWidth(AppSingleton.getDisplayWidth());
				else
					setDrawerWidth(_brandingFragment.getWidth());
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
				ft.replace(R.id.drawerFrame, _brandingFragment);
				ft.commit();
			}
		}

		/**
		 * Scrolls the page matching the global reference to the given verse; nothing happens when
		 * no page matches.
		 */
		public void syncBible(int verse)
		{
			for (int i=0; i<_chapters.getChildCount(); i++)
			{
				StudyModeChapter smcToCheck = (StudyModeChapter)_chapters.getChildAt(i);
				
				if (smcToCheck.getReference().compareBookChapter(AppSingleton.getReference()) == 0)
				{	
					smcToCheck.gotoVerse(verse);
					break;
				}
			}
	    }
		
		/**
		 * Calculate the page width this skin should be
		 */
		public int getPageWidth()
		{
			// Takes the study frame's explicit width; when that is MATCH_PARENT the display width
			// is used instead. Example: after setDrawerWidth set the frame to 615, each page and
			// each paging step is 615 wide.
			View studyModeFrame = findViewById(R.id.studyModeFrame);
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			
			ViewGroup.LayoutParams params = studyModeFrame.getLayoutParams();
			if (params != null) width = params.width;
			
			if (width == ViewGroup.LayoutParams.MATCH_PARENT)
			{				
				width = 0;
				
				// fall back to 0 if the display width can't be read
				try
				{
					width = AppSingleton.getDisplayWidth();
				}
				catch (Exception e)
				{
					
				}
			}
			
			return width;
		}
		
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	    	// The layout id goes to the base activity instead of setContentView; the view lookups
	    	// happen in onFinishInflate.
	    	super.onCreate(R.layout.studymode);		
	    }
	    
	    @SuppressLint("NewApi")
		@Override
	    public void onFinishInflate() 
	    {
	    	_chapters = (ChapterScroller)findViewById(R.id.studyModeChapters);
	    	
	    	// One detector serves every touch on the gesture overlay; its listener keeps fling and
	    	// auto-scroll state between events.
	    	_gestureDetector = new GestureDetector(new ChaptersGestureDetector());
			_scrollDirection = ScrollDirection.SD_UNKNOWN;
			_currentPage = 0;
			_backButton = (ImageButton)findViewById(R.id.back_button);
			_backButton.setSelected(true);
			
			// TTS
			play = (ImageButton) findViewById(R.id.playRead);
			// The engine starts asynchronously and reports readiness to onInit on this activity.
			mTts = new TextToSpeech(this, this);
			sbar = (SeekBar) findViewById(R.id.sBarSpeechRate);
			readLeftRight = (Button) findViewById(R.id.readLeftRight);
			verseDisplay = (TextView)findViewById(R.id.verseDisplay);
			
			// From API 15 this listener reports completion; on older versions speakText installs
			// an OnUtteranceCompletedListener instead.
			if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				final MainActivity activity = this;

				mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

					@Override
					public void onDone(String utteranceId) {
						utteranceComplete(utteranceId);

					}

					@Override
					public void onError(String utteranceId) {
						// Any speech error shows a toast and stops reading; the play button icon
						// is not reset here.
						AppSingleton.toastMessage(activity,
								"Uh oh, There was a tts error!");
						stopSpeaking();

					}

					@Override
					public void onStart(String utteranceId) {
					}
				});
			}
	        getTheme().applyStyle(R.style.FastScroller, true);
	        
	        // The reading controls are shown or hidden from the saved reading_mode preference each
	        // time the screen is built.
	        if (AppSingleton.prefsBoolGet("reading_mode")) {
	        	activateReadingMode();
	        } else {
	        	deactivateReadingMode();
	        }
	        
	        // The side button starts on Left and is shown only in landscape with split_screen on;
	        // onConfigurationChanged repeats the visibility rule.
	        readLeftRight.setText("Left");
	        if (AppSingleton.prefsBoolGet("split_screen") && AppSingleton.isLandscape()) 
	        	readLeftRight.setVisibility(View.VISIBLE);
	        else readLeftRight.setVisibility(View.GONE);
	        
	    	View v = findViewById(R.id.gestureOverlay);
			// Every touch on the overlay is consumed and passed to the gesture detector; on
			// release or cancel a horizontal drag snaps to a page.
			v.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) 
				{
                	if (_chapters.getChildCount() != 0)
					{
                		// Stops any scroller animation before the detector sees the event.
                		_chapters.stopScrolling();
						_gestureDetector.onTouchEvent(event);
						if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
						{
							if (_scrollDirection == ScrollDirection.SD_HORIZONTAL)
							{
								int scrollX = _chapters.getScrollX();
								int oldCurrentPage = _currentPage;
								final int pageWidth = getPageWidth();
								int numItems = _chapters.getChildCount();
								
								// A drag past a third of a page moves one page, clamped to
								// 0..numItems-1. Example: pageWidth 600, page 1, scrollX 850 gives
								// 250 > 200, so page 2; scrollX 750 gives 150 and snaps back to
								// page 1.
								if (scrollX - _currentPage * pageWidth > 0)
								{
									if (scrollX - _currentPage * pageWidth > pageWidth/3.0)
										_currentPage = (_currentPage<numItems-1)?_currentPage+1:numItems-1;
								}
								else
								{
									if (_currentPage * pageWidth - scrollX > pageWidth/3.0)
										_currentPage = (_currentPage>0)?_currentPage-1:0;
								}
								_chapters.smoothScrollTo(_currentPage * pageWidth, 0);
								// Only a real page change navigates; keeping the pages lets
								// checkChapters shift the window around the new chapter.
								if (oldCurrentPage != _currentPage)
								{
									final StudyModeChapter smc = ((StudyModeChapter)_chapters.getChildAt(_currentPage));
									navigateTo(smc.getReference(),0,false);
								}
							}
							else if (_scrollDirection == ScrollDirection.SD_UNKNOWN)
							{
								// A touch that never chose an axis ends as a plain touch on the
								// active page.
								getActivePage();
								if (_smc != null) _smc.onTouchComplete();
							}
						}
						
						// Lanmeria - when changing views make sure to lock the screen orientation appropriately
						updateScreenLock();
					}
						
					return true;
				}
			});
			
	    	// Builds the first pages from the saved global reference, clearing any already
	    	// present.
	    	navigateTo(null, 0, true);
	    	
	    	// Lanmeria phone listener
			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Registered here and removed with LISTEN_NONE in onDestroy.
			tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			
	    	// Lanmeria - initialize products - amazon and others
			LoadProductsTask.loadProducts(this);	
			
			// executeOnExecutor is only available from Honeycomb, so earlier versions fall back to
			// execute.
			SyncTask task = new SyncTask();
			if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			{
				task.executeOnExecutor(AppSingleton.getExecutor());
			}
			else
			{
				task.execute();
			}
			
			// Only No Thanks and Rate Now clear the review flag; Remind Me or a dismissal leaves
			// it set, so the dialog returns the next time this screen is built.
			if (AppSingleton.prefsBoolGet("review")) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Please Rate Us!");
				
				final int deviceType = AppSingleton.getDeviceType();
				
				// The device type picks the store named in the message, and the Rate Now handler
				// switches on the same value to pick the intent.
				switch (deviceType) {
				case 1:
					builder.setMessage("We see you've been using our app for a while. Please help us build better products by rating us on the Amazon Appstore.");
					break;
				case 2:
					builder.setMessage("We see you've been using our app for a while. Please help us build better products by rating us on the Nook Store.");
					break;
				default:
					builder.setMessage("We see you've been using our app for a while. Please help us build better products by rating us on the Play Store.");
					break;
				}
				
				
				builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				        	   AppSingleton.prefsBoolSet("review", false);
				           }
				       });
				builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				        	   AppSingleton.prefsBoolSet("review", false);
				        	   switch (deviceType) {
				        	   case 1:
				        		    Uri amazonUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
				        	        Intent amazonIntent = new Intent(Intent.ACTION_VIEW);
				        	        amazonIntent.setData(amazonUri);
				        	        MainActivity.this.startActivity(amazonIntent);
				        	        break;
				        	   case 2:
				        		   	Intent i = new Intent();
				        		    // This store is opened through its own action and an EAN extra
				        		    // rather than a URI.
				        		    i.setAction("com.bn.sdk.shop.details");
				        		    i.putExtra("product_details_ean", AppSingleton.NOOK_EAN);
				        		    MainActivity.this.startActivity(i);
				        		    break;
				        	   case 3:
				        		    Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
				        	        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				        	        marketIntent.setData(marketUri);
				        	        MainActivity.this.startActivity(marketIntent);
				        	        break;
				               
				        	   }
				           }
				       });
						builder.setNeutralButton("Remind Me", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   dialog.cancel();
						           }
						       });
						
						builder.show();
				}
				
			ChapterListener chapter = getCurrentChapter();

			
			if (chapter != null) {
				// The maximum is verses minus one because progress is zero-based; with no matching
				// page yet the seek bar keeps its default maximum.
				sbar.setMax(chapter.getMaxChapterVerse()-1);
			}
	        
			sbar.setProgress(0);
			// Toggles play and pause, with stopPlay_btn and the button icon changing together.
			play.setOnClickListener(new View.OnClickListener()
	        {
	       
	        	public void onClick(View v)
	        	{
	        		
	        		final ChapterListener chapter = getCurrentChapter();
					
					
					if (stopPlay_btn == false) 
					{				
						stopPlay_btn = true;
						play.setImageResource(R.drawable.pause);

						// delayed start for chapter transition
						v.postDelayed(new Runnable() {
							public void run() {
								
								// The chapter is captured when the button is pressed, so speech
								// starts on that page even if paging happens during the delay.
								chapter.speakText(chapter.getVerseSpeaking(), 
										(readLeftRight.getId() == 1 && readLeftRight.getVisibility() == View.VISIBLE  ));
							}
						},250);
						
					}
					else 
					{
						stopPlay_btn = false;
						play.setImageResource(R.drawable.play);
						// Pausing goes through the chapter rather than stopSpeaking here.
						chapter.pauseSpeaking();						
					}
					
	        		
	        	}
	        });
			
			sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        {
				
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					// Releasing the bar resumes reading only if the drag interrupted active
					// speech, starting at the verse picked in onProgressChanged; the floating
					// verse label is then hidden.
					sbarTouch = false;

					if (sbarTouch == false)
					{
						if (isReadingInterrupted())
						{
							playNext();
							markPlaying();
							readingInterrupted = false;
						}
						
						if (verseDisplay.getVisibility() == View.VISIBLE) 
						{
							verseDisplay.setVisibility(View.GONE);
						}						
					}
					
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
					// Every drag stops speech, but readingInterrupted is set only if speech was
					// active, so release knows whether to resume.
					if (isSpeaking()) readingInterrupted = true;
					stopSpeaking();        					
					notPlaying();        					
					sbarTouch = true;
					
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
					
					// Example: dragging to progress 4 makes verse 5 the speaking verse and shows
					// "verse 5"; setProgress calls from code have fromUser false and change
					// neither.
					if(_smc != null) if (sbarTouch && fromUser) 
					{        						       					
						_smc.setVerseSpeaking(progress + 1);
					}
					
					if (fromUser) 
					{
						verseDisplay.setVisibility(View.VISIBLE);
						verseDisplay.setText("verse " + (progress + 1));						
					}


				}
			});
			
			readLeftRight.setOnClickListener(new View.OnClickListener()
	        {		
				public void onClick(View arg0)
				{
					// Changing side stops speech and resets the play button; the next play uses
					// the new side.
					stopSpeaking();        					
					notPlaying();
					

					// Text and id are changed together, and the speak calls read id 1 as the right
					// side.
					if(readLeftRight.getId() == 0)
					{
						readLeftRight.setText("Right");
						readLeftRight.setId(1);
					}
					else
					{
						readLeftRight.setText("Left");
						readLeftRight.setId(0);
					}
					
				}
			
	        });
			
			// On device type 1 at display scale 1.5 the navigation bar and its buttons get fixed
			// widths converted by getRealPixels.
			if (AppSingleton.getDeviceType() == 1 && AppSingleton.getDisplayScale() == 1.5) {
				// fix navbar 
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.navFrame).getLayoutParams();

				lp.width = AppSingleton.getRealPixels(400);
				findViewById(R.id.navFrame).setLayoutParams(lp); 
				
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)findViewById(R.id.navButton).getLayoutParams();
				
				flp.width = AppSingleton.getRealPixels(256);
				findViewById(R.id.navButton).setLayoutParams(flp);
				
				flp = (FrameLayout.LayoutParams)findViewById(R.id.back_button).getLayoutParams();
				flp.width = AppSingleton.getRealPixels(200);
				findViewById(R.id.back_button).setLayoutParams(flp);
				
				flp = (FrameLayout.LayoutParams)findViewById(R.id.search_button).getLayoutParams();
				flp.width = AppSingleton.getRealPixels(200);
				findViewById(R.id.search_button).setLayoutParams(flp);
			}
			
			// Shown last so the main help screen opens on the finished layout.
			AppSingleton.showHelp(this, HelpScreens.MAIN);
	    }
	    
	    public void showBrandingDrawerTab(boolean visible)
	    {
	    	// The button's tag caches the identifier of the study volume whose image it holds, so
	    	// the image is loaded and scaled only when the study volume changes.
	    	ImageButton btn = ((ImageButton)findViewById(R.id.brandingDrawerButton));
	    	if (visible)
	    	{
	    		// Callers pass visible only when a study volume exists, so sv is non-null here.
	    		Volume sv = AppSingleton.getStudyVolume();
		    	Object o = btn.getTag();
		    	if (o != null && ((Integer)o).intValue() == sv.identifier)
		    	{
		    		btn.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		File image;
		    		int width, height;
		    		// Tablet and phone images are scaled to 43x108 and 32x68 through
		    		// getRealPixels; a missing image file hides the button.
		    		if (AppSingleton.isTablet())
		    		{
		    			image = new File(sv.getAppUIPath(), "tab_tablet.png");
		    			width = 43; height = 108;
				    }
		    		else 
		    		{
		    			image = new File(sv.getAppUIPath(), "tab_phone.png");
		    			width = 32; height = 68;
		    		}
		    		if (image.exists())
		    		{
		    			BitmapDrawable bd = new BitmapDrawable(getResources(), image.getPath());
		    			Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bd.getBitmap(), AppSingleton.getRealPixels(width), AppSingleton.getRealPixels(height), true));
		    			btn.setImageDrawable(d);
		    			btn.setVisibility(View.VISIBLE);
		    			btn.setTag(sv.identifier);
		    		}
		    		else btn.setVisibility(View.GONE);
		    	}
	    	}
	    	else
	    	{
	    		btn.setVisibility(View.GONE);
	    	}
	    	// An open translation drawer is told so that it can refresh its own branding tab.
	    	FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
	    	if (f != null && f.getClass() != null && f.getClass() == TranslationFragment.class)
			{
	    		((TranslationFragment)f).updateBrandingTab();
			}   	
	    }
	    @Override 
	    public void onResume()
	    {
	       super.onResume();
	    
	       // The branding tab is shown only when a study volume is set, checked again on every
	       // resume.
	       if (AppSingleton.getStudyVolume() == null)
	        	showBrandingDrawerTab(false);
	        else showBrandingDrawerTab(true);
	    	
	    }
	    
	    /**
	     * Force chapters to be the correct ones
	     */
	    public void checkChapters()
	    {	
	    	// Changes wait while the scroller moves; the check posts itself again every 250 ms
	    	// until it stops.
	    	if (_chapters.isScrolling())
	    	{
	    		_chapters.postDelayed(new Runnable(){ public void run(){checkChapters();}}, 250);
	    	}
	    	else
	    	{
		    	int pageWidth = getPageWidth();
		    	
		    	Reference currentRef = AppSingleton.getReference();
		    	if (currentRef != null)
		    	{
		    		// devotional volumes are shown in DevoActivity
		    		if (currentRef.volume.isDevo())
		    		{
		    			// finish removes this screen so that the devotional screen replaces it
		    			// rather than sitting above it.
		    			Intent intent = new Intent(this, DevoActivity.class);
		    			startActivity(intent);
		    			finish();
		    		}
		    		else
		    		{
			    		// get criticals
	    		    	Reference previousRef = currentRef.previous();
	    		    	Reference nextRef = currentRef.next();
	    		    	StudyModeChapter smcPrevious = null;
	    		    	StudyModeChapter smcNext = null;
		    	    	StudyModeChapter smcCurrent = null;
		    	    	
		    	    	// keep any that match and remove any that don't
		    	    	for (int i=_chapters.getChildCount()-1; i>=0; i--)
		    	    	{
		    	    		StudyModeChapter smc = (StudyModeChapter)_chapters.getChildAt(i);
		    	    		
		    	    		if (nextRef != null && smc.getReference().compareBookChapter(nextRef) == 0) smcNext = smc;
		    	    		else if (previousRef != null && smc.getReference().compareBookChapter(previousRef) == 0) smcPrevious = smc;
		    	    		else if (smc.getReference().compareBookChapter(currentRef) == 0) smcCurrent = smc;
		    	    		else
		    	    		{
		    	    			smc.close();
		    	    			_chapters.removeView(smc);
		    	    		}
		    	    	}
		    	    	
		    	    	// fix current chapter first
		    	    	if (smcCurrent == null)
		    	    	{
		    	    		// Without a current page the neighbours are dropped too, and the new
		    	    		// current page starts alone at margin 0.
		    	    		_chapters.removeAllViews();
		    	    		smcCurrent = StudyModeChapter.create(this, currentRef, _showPulse);
		    	    		FrameLayout.LayoutParams smcParams = new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.FILL_PARENT);
		    	    		smcParams.gravity = Gravity.TOP;
		    	    		smcParams.leftMargin = 0;
		    	    		_chapters.addView(smcCurrent, smcParams);
		    	    	}
		    	    	// then next fix rest
		    	    	else if (smcNext == null && nextRef != null)
		    	    	{
		    	    		smcNext = StudyModeChapter.create(this, nextRef, false);
		    	    		FrameLayout.LayoutParams smcParams = new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.FILL_PARENT);
		    	    		smcParams.gravity = Gravity.TOP;
		    	    		// With no previous page the window is current at 0 and next at
		    	    		// pageWidth; with one, next goes to 2*pageWidth.
		    	    		smcParams.leftMargin = (smcPrevious == null)?pageWidth:pageWidth*2;
		    	    		_chapters.addView(smcNext, smcParams);
		    	    		
		    	    		// and reset the position
		    	    		smcParams = (FrameLayout.LayoutParams)smcCurrent.getLayoutParams();
		    	    		smcParams.leftMargin = (smcPrevious == null)?0:pageWidth;
			    			smcCurrent.setLayoutParams(smcParams);
			    			if (smcPrevious != null)
			    			{
			    				smcParams = (FrameLayout.LayoutParams)smcPrevious.getLayoutParams();
			    	    		smcParams.leftMargin = 0;
			    	    		smcPrevious.setLayoutParams(smcParams);		    	    				
			    			}
		    	    	}
		    	    	// then previous
		    	    	else if (smcPrevious == null && previousRef != null)
		    	    	{
		    	    		smcPrevious = StudyModeChapter.create(this, previousRef, false);
		    	    		FrameLayout.LayoutParams smcParams = new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.FILL_PARENT);
		    	    		smcParams.gravity = Gravity.TOP; 
		    	    		smcParams.leftMargin= 0;
		    	    		// Inserted at index 0 so the child order stays previous, current,
		    	    		// next, which paging by _currentPage relies on.
		    	    		_chapters.addView(smcPrevious, 0, smcParams);

		    	    		smcParams = (FrameLayout.LayoutParams)smcCurrent.getLayoutParams();
		    	    		smcParams.leftMargin = pageWidth;
		    	    		smcCurrent.setLayoutParams(smcParams);
		    	    		if (smcNext != null)
		    	    		{
		    	    			smcParams = (FrameLayout.LayoutParams)smcNext.getLayoutParams();
		    	    			smcParams.leftMargin = 2 * pageWidth;
		    	    			smcNext.setLayoutParams(smcParams);
		    	    		}
		    	    	}
		    	    	// finally, fix the current pointer if needed
		    	    	else if (smcNext == null && nextRef == null)
		    	    	{
		    	    		FrameLayout.LayoutParams smcParams = (FrameLayout.LayoutParams)smcCurrent.getLayoutParams();
		    	    		smcParams.leftMargin = (smcPrevious == null)?0:pageWidth;
			    			smcCurrent.setLayoutParams(smcParams);
			    			if (smcPrevious != null)
			    			{
			    				smcParams = (FrameLayout.LayoutParams)smcPrevious.getLayoutParams();
			    	    		smcParams.leftMargin = 0;
			    	    		smcPrevious.setLayoutParams(smcParams);		    	    				
			    			}
		    	    	}
		    
		    	    	// adjust the scrolling
		    	    	int scrollX = (smcPrevious==null)?0:pageWidth;
		    	    	
		    	    	// If the scroller is not yet on the current page it jumps there and checks
		    	    	// again after 250 ms; loading waits until the position has settled.
		    	    	if (_chapters.getScrollX() != scrollX)
		    	    	{
		    	    		_chapters.scrollTo(scrollX,0);
		    	    		_chapters.postDelayed(new Runnable(){ public void run(){ checkChapters(); } }, 250);
		    	    	}
		    	    	else
		    	    	{
		    	    		
		    	    		final StudyModeChapter current = smcCurrent;
		    	    		final StudyModeChapter next = smcNext;
		    	    		final StudyModeChapter previous = smcPrevious;
		    	    		// At most one unloaded page is loaded per pass, in the order current,
		    	    		// next, previous.
		    	    		_chapters.post(new Runnable()
							{
								public void run()
								{
									if (current != null && !current.isLoaded()) current.load();
									else if (next != null && !next.isLoaded()) next.load();
									else if (previous != null && !previous.isLoaded()) previous.load();
								}
							});
		    	    	}
		    		}
		    	}
	    	}
	    }
	    
	    public void navigateToFromDrawer(final Reference ref)
	    {
	    	FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			if (f != null)
			{
				View drawer = findViewById(R.id.drawerFrame);
				if (drawer.getMeasuredWidth() == AppSingleton.getDisplayWidth())
				{
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
					ft.remove(f);
					ft.commit();
					setDrawerWidth(0);
				}
			}     
			_chapters.post(new Runnable() {
				public void run() {
					navigateTo(ref, 0, true);
				}
			});
	    }
	    
	    private boolean closeThreeTap(boolean navigating)
	    {
	    	boolean closed = false;
	    	
	    	FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.threeTapFrame);
			if (f != null)
			{
				FragmentTransaction ft = fm.beginTransaction();
				
				if (navigating) // from going from 3-tap to a navigation tab
				{
					if (AppSingleton.isTablet()) ft.setCustomAnimations(R.anim.hold, R.anim.push_up);
					else  ft.setCustomAnimations(R.anim.hold, R.anim.push_down);
				}
				else
				{
					// special case for HTML
					if (f.getClass() == HtmlFragment.class)
					{
						ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
					}
					// standard replacing of three-tap with navbar
					else if (AppSingleton.isTablet()) ft.setCustomAnimations(R.anim.hold, R.anim.push_up_long);
					else  ft.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
				}
				ft.remove(f);
				ft.commit();
				closed = true;
	        }
	    	
	    	return closed;
	    }
	    
	    
	    public void navigateTo(final Reference ref)
	    {
	    	// Used for navigation from the three-tap overlay: the overlay closes with its
	    	// navigation animation and all pages are rebuilt.
	    	closeThreeTap(true);
	    	navigateTo(ref, 0, true);
	    }
	    
	    public void navigateTo(Reference ref, int xrefNum, boolean clearChapters)
	    {
			inAutoScroll = false;
			// flee any search
			if (mSearch != null && mSearch.getParent() != null) toggleSearch();
			
			// Lanmeria - be sure we are updated to where user left off in the study volume before navigating away!
			if (ref != null)
			{			
				// Only loaded pages are asked for their verse; if none matches the old reference,
				// setReference is skipped here.
				for (int i=0; i<_chapters.getChildCount(); i++)
				{
					StudyModeChapter smc = (StudyModeChapter)_chapters.getChildAt(i);
					if (smc.isLoaded() && smc.getReference().compareBookChapter(AppSingleton.getReference()) == 0)
					{
			
						AppSingleton.setReference(ref, smc.getCurrentVerse(), xrefNum);
						break;
					}
				}
			}

			// now it is okay to reset the reference
			if (ref == null) ref = AppSingleton.getReference();
			
			if (ref != null)
			{
				// get volume name to show
				if (ref.volume == null)
				{
					// force volume to be local
					ref.volume = Volumes.locals().valueAt(0);
					AppSingleton.prefsIntSet("volume", ref.volume.identifier);
					AppSingleton.setReference(ref);
					clearChapters = true;
				}
				
				// The back button shows selected when no history is available.
				_backButton.setSelected(!AppSingleton.isHistoryAvailable());
				
				// clear chapters if requested
				if (clearChapters)
				{
					_chapters.removeAllViews();
				}
				
				// update UI to new reference
				((TextView)findViewById(R.id.location)).setText(ref.toBookChapterString());
				((TextView)findViewById(R.id.translationLabel)).setText(ref.volume.name);
				
				// show the stream marker for remote volumes
				if (ref.volume.isRemote()) findViewById(R.id.translationLabelStream).setVisibility(View.VISIBLE);
				else findViewById(R.id.translationLabelStream).setVisibility(View.GONE);
				
				// split mode?
				if (AppSingleton.prefsBoolGet("split_screen") && AppSingleton.isLandscape())
				{
					Volume v = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
					if (v != null)
					{
						findViewById(R.id.translationLayout_split).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.translationLabel_split)).setText(v.name);
						if (v.isRemote()) findViewById(R.id.translationLabelStream_split).setVisibility(View.VISIBLE);
						else findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);

					}
					else findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
				}
				else findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
				
				// make sure the chapters are in the right spots and with the right chapter
		    	if (_chapters.getChildCount() > 0)
		    	{
	    			// Kept pages go back to the top and lose their selections after 250 ms;
	    			// checkChapters is deferred 200 ms when pages exist and runs at once when
	    			// there are none.
	    			for (int i=0; i<_chapters.getChildCount(); i++)
	    			{	
	    				final StudyModeChapter smc = (StudyModeChapter)_chapters.getChildAt(i);
	    				smc.postDelayed(new Runnable()
	    				{
	    					public void run()
	    					{
	    						smc.scrollTo(0,0,0);
	    						smc.clearSelections();
	    					}
	    				}, 250);
	    			}
	    			
	    			_chapters.postDelayed(new Runnable(){public void run(){checkChapters();}}, 200);
		    	}
		    	else checkChapters();
        
		    	// always update the branding drawer no matter its state
				if (_brandingFragment != null) _brandingFragment.navigateTo(ref);
				_showPulse = true;

				// Lanmeria - reset the tts play state for the new chapter
				
				if (_smc != null) 
				{
					stopSpeaking();        					
					notPlaying();
					ChapterListener smc = getCurrentChapter();
					smc.setVerseSpeaking(1);
					sbar.setProgress(0);
					sbar.setMax(smc.getMaxChapterVerse()-1);	    					
				}
				
				// Lanmeria - when changing views make sure to lock the screen orientation appropriately
				updateScreenLock();				    			
			}
	    }
	    
		public boolean onSearchRequested()
		{
			// A full-screen drawer closes first, and a search already showing is reset rather than
			// closed; false reports that no system search was launched.
			if (isDrawerFullScreen()) closeDrawer();

			if (mSearch != null && mSearch.getParent() != null) mSearch.reset();
			else toggleSearch();
			return false;
		}
		
		public boolean isDrawerOpen()
		{
    		FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			// A full-screen drawer does not count as open.
			return (f != null && f.getClass() != null && !isDrawerFullScreen());
		}
		
	    boolean isDrawerFullScreen()
	    {
	    	// Compares the layout width, not the measured width, with the display; setDrawerWidth
	    	// makes anything wider than half the display full-width.
	    	View drawer = findViewById(R.id.drawerFrame);
	    	if (drawer != null)
	    	{
				int width = drawer.getLayoutParams().width;
				int screenWidth = AppSingleton.getDisplayWidth();
    			if (width >= screenWidth) return true;
	    	}
	    	return false;
	    }
	    
		public boolean closeDrawer()
		{
			// Returns true whenever a drawer fragment exists, even if the translation drawer
			// refuses to close, so back does not finish the activity in that case.
			boolean ret = false;
			
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			
			AppSingleton.showHelp(this, HelpScreens.MAIN);
						
			if (f != null)
			{
				// Lanmeria - if the translation menu is not ready to close don't allow close
				boolean close = true;
				if (f.getClass() == TranslationFragment.class) 
					close = ((TranslationFragment)f).okToClose();

				if(close)
				{
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
					ft.remove(f);
					ft.commit();
					setDrawerWidth(0);
				}
				ret = true;
			}
			
			return ret;
		}

		public void onBackPressed() 
		{
			// Lanmeria - if a help screen is showing DON'T allow any fragments to be closed
			if (!AppSingleton.isHelpShowing())
			{
				if (!closeThreeTap(false))
				{
					if (mSearch != null && mSearch.getParent() != null) toggleSearch();
					else if (!closeDrawer()) this.finish();
				}
			}
		}

		protected void onDestroy() 
		{
			// Closes every page, stops any speech, shuts the engine down and unregisters the phone
			// listener; mTts cannot be used after shutdown.
			AppSingleton.prefsIntSet("res_folder", 0);
			for (int i=0; i<_chapters.getChildCount(); i++)
			{
				StudyModeChapter smc = (StudyModeChapter)_chapters.getChildAt(i);
				smc.close();
			}

			// Lanmeria - if you destroyed the app while speaking shutdown
			if(isSpeaking())
			{
				stopSpeaking();
			}
			shutdown();
			tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			
			super.onDestroy();
	    }
	    
	    protected void onNewIntent(Intent intent)
	    {
			// The new intent becomes current; a clearselection extra clears the active page's
			// selection, and TwitterDialog.checkIntent also receives the intent.
			setIntent(intent);
			Bundle extras = intent.getExtras();
			if (extras!=null && extras.getBoolean("clearselection") && _smc!=null) _smc.clearSelections();
			TwitterDialog.checkIntent(this, intent);
	    }
		
		@Override
		protected void onStart()
		{
			super.onStart();
			FlurryAgent.setReportLocation(true);
			// The analytics session opens in onStart and closes in onStop, so the two calls stay
			// paired.
			FlurryAgent.onStartSession(this, AppSingleton.FLURRY_KEY);
		}
		
		@Override
		protected void onStop()
		{
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
		
		public void showHTMLResource(ResourceItem item)
		{
			inAutoScroll = false;
			// Get a fragment manager and transaction
			FragmentManager fm = getSupportFragmentManager();
			
			// load an html page for a resource item into the fragment
			HtmlFragment html = new HtmlFragment();
			// The page is shown in threeTapFrame, replacing any overlay there, so back closes it
			// through closeThreeTap.
			html.loadPage(item);
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
			ft.replace(R.id.threeTapFrame, html);
			ft.commit();
		}
	    
	    /**
	     * Tap in upper left bring up tab list
	     * @param v ignored
	     */
		public void onClickNav(View v)
		{
			inAutoScroll = false;
			// Get a fragment manager and transaction
			FragmentManager fm = getSupportFragmentManager();
			
			ThreeTapFragment ttf = new ThreeTapFragment();
			ttf.setListener(this);
			
			FragmentTransaction ft = fm.beginTransaction();
			
			// Tablets slide the overlay down from the top and phones up from the bottom, matching
			// the exits in closeThreeTap.
			if (AppSingleton.isTablet()) ft.setCustomAnimations(R.anim.pull_down, R.anim.hold);
			else ft.setCustomAnimations(R.anim.pull_up, R.anim.hold);
			ft.replace(R.id.threeTapFrame, ttf);
			ft.commit();
			
			// Lanmeria - when changing views make sure to lock the screen orientation appropriately
			updateScreenLock();
			
			
		}
		
		public void setDrawerWidth(int width)
		{
			int screenWidth = AppSingleton.getDisplayWidth();
			
			// Anything over half the display becomes full width. Example: display 1000 and request
			// 600 gives 1000; a request of 400 stays 400 and the study frame becomes 1000-400 plus
			// an overlap of getRealPixels(36) on tablets or getRealPixels(15) on phones.
			if (width * 2 > screenWidth) width = screenWidth;
			
			View drawer = findViewById(R.id.drawerFrame);
    		
    		// setting drawer width
    		if (width > 0)
    		{
    			ViewGroup.LayoutParams params = drawer.getLayoutParams(); 
    			
    			if (params.width != width)
    			{
    		    	params.width = width; 
    		    	drawer.setLayoutParams(params);
    			}
        		
    			// A partial drawer hides the three drawer buttons at once; a full-width drawer on
    			// a tablet hides them after 250 ms.
    			if (width < screenWidth)
    			{
    		    	showBrandingDrawerTab(false);
    		    	findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
    		    	findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);
				}
    			else if (AppSingleton.isTablet())
    			{
    				_chapters.postDelayed(new Runnable(){
    					public void run()
    					{
    						showBrandingDrawerTab(false);
        				
    						findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
    						findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);
    					}
    				}, 250); 	    				
    			}
    		}
    		// closing drawer
    		else
    		{
    			// show the branding tab
    			if (AppSingleton.getStudyVolume() == null)
    	        	showBrandingDrawerTab(false);
    	        else showBrandingDrawerTab(true);
    			// and the other tabs
    	    	findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
    	    	findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
    		}
    		// resize study mode frame
    		if (width < screenWidth)
    		{
    			View studyMode = findViewById(R.id.studyModeFrame);
    			ViewGroup.LayoutParams params = studyMode.getLayoutParams();
    			int newWidth = screenWidth - width;
    			if (width > 0)
    			{
    				if (AppSingleton.isTablet()) newWidth += AppSingleton.getRealPixels(36);
    				else newWidth += AppSingleton.getRealPixels(15);
    			}

    			int smWidth = params.width;
    			// MATCH_PARENT counts as the display width, so closing a drawer when the frame is
    			// already full-width triggers no rebuild.
    			if (smWidth == ViewGroup.LayoutParams.MATCH_PARENT) smWidth = screenWidth;
    			
				if (smWidth != newWidth)
				{ 		   
					params.width = newWidth;
		    		studyMode.setLayoutParams(params);
		    		
		    		// Pages were laid out at the old width, so a changed frame width rebuilds them
		    		// all.
		    		navigateTo(null, 0, true);
				}
    		}
		}
					
		public void onClickBranding(View notused)
		{
			inAutoScroll = false;
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			if (_brandingFragment == null)
			{
				// Without a study volume the branding drawer can't be created, and the click does
				// nothing.
				if (AppSingleton.getStudyVolume() == null)
					return;
				
				_brandingFragment = new BrandingFragment();
				_brandingFragment.setTabListener(this);
			}

			// Toggles the branding drawer: it slides out if it is the open drawer, and otherwise
			// replaces whatever drawer is open.
			if (f != null && f.getClass() == BrandingFragment.class)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
				ft.remove(_brandingFragment);
				ft.commit();
				setDrawerWidth(0);
			}
			else
			{
				setDrawerWidth(_brandingFragment.getWidth());
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
				ft.replace(R.id.drawerFrame, _brandingFragment);
				ft.commit();				
			}
			
			// Lanmeria - when changing views make sure to lock the screen orientation appropriately
			updateScreenLock();
		}
		
		public void onClickContents(View v)
		{
			inAutoScroll = false;
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			if (_mycontentFragment == null)
			{
				_mycontentFragment = new MyContentFragment();
				_mycontentFragment.setModeListener(this);
			}

			// The same toggle for the content drawer, which is created on first use and needs no
			// study volume.
			if (f != null && f.getClass() == MyContentFragment.class)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
				ft.remove(_mycontentFragment);
				ft.commit();
				setDrawerWidth(0);
			}
			else
			{
				setDrawerWidth(_mycontentFragment.getWidth());
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
				ft.replace(R.id.drawerFrame, _mycontentFragment);
				ft.commit();
			}
			
			// Lanmeria - when changing views make sure to lock the screen orientation appropriately
			updateScreenLock();
		}

		public void onClickLanmeria(View v)
		{
			inAutoScroll = false;
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			// Toggles the translation drawer; before opening it, the active page's current verse
			// is stored in the global reference.
			if (f != null && f.getClass() == TranslationFragment.class)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
				ft.remove(f);
				ft.commit();
				setDrawerWidth(0);
			}
			else
			{
				if (_smc != null) AppSingleton.getReference().updateVerse(_smc.getCurrentVerse());
				if (_translationFragment == null)
				{
					_translationFragment = new TranslationFragment();
					_translationFragment.setModeListener(this);
				}
				setDrawerWidth(_translationFragment.getWidth());
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
				ft.replace(R.id.drawerFrame, _translationFragment);
				ft.commit();
			}
		}
		
		public void onClickHistory(View v)
		{
			inAutoScroll = false;
			// Goes to the reference taken from history; if it has an endVerse, that
			// cross-reference is shown after 250 ms on each page with the same book and chapter.
			final Reference ref = AppSingleton.getHistory();
			if (ref != null)
			{
				navigateTo(ref, 0, true);
				if (ref.endVerse > 0)
				{
					_chapters.postDelayed(new Runnable()
					{
						public void run()
						{
				        	for (int i=0; i<_chapters.getChildCount(); i++)
							{
								StudyModeChapter smc = (StudyModeChapter)_chapters.getChildAt(i);
								if (smc.getReference().compareBookChapter(ref) == 0)
									smc.showXRef(ref.endVerse, false);
							}
						}
					}, 250);

				}
			}
		}
	    
		public void onClickSearch(View v)
		{
			inAutoScroll = false;
			toggleSearch();
		}

		public boolean onPrepareOptionsMenu(Menu menu) {
			// The menu is rebuilt each time, and Settings is left out while search is showing.
			menu.clear();
			
			if (!isSearchShowing()) menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
			
			return true;
		}
		
		public boolean isSearchShowing()
		{
			return (mSearch != null && mSearch.getParent() != null);
		}
		
		private void toggleSearch()
		{
			// Three cases: the first call inflates and slides the panel in; with the panel
			// attached it slides out and is detached at the end; otherwise it is reattached and
			// slides in. Tablets slide from the top and phones from the bottom.
			final FrameLayout fl = (FrameLayout)findViewById(R.id.topFrame);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.studyModeFrame);
			if (mSearch == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mSearch = (Search)vi.inflate(R.layout.search, null);
				mSearch.setVisibility(View.VISIBLE);
			    FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams)rl.getLayoutParams();
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						      FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);			    
			    lp.gravity = Gravity.TOP;
				// The panel fills the frame below the same top margin as the study frame.
				lp.topMargin = clp.topMargin;
			    mSearch.setLayoutParams(lp);
			}
			else if (mSearch.getParent() != null)
			{
				TranslateAnimation animation;
				
				if (AppSingleton.isTablet()) animation = new TranslateAnimation(0, 0, 0, -fl.getMeasuredHeight());
				else animation = new TranslateAnimation(0, 0, 0, fl.getMeasuredHeight());
				
				animation.setDuration(250);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation) 
					{
						// The detach waits for the slide to end, so isSearchShowing stays true
						// until then.
						fl.removeView(mSearch);
						_chapters.invalidate();
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
				});
				
				mSearch.startAnimation(animation);
				return;
			}
			
			fl.addView(mSearch);
			
			TranslateAnimation animation;
			if (AppSingleton.isTablet()) animation = new TranslateAnimation(0, 0, -fl.getMeasuredHeight(), 0);
			else animation = new TranslateAnimation(0, 0, fl.getMeasuredHeight(), 0);

			// When a search help screen appears, the search field is not given focus at the end of
			// the slide.
			final boolean helpShown = AppSingleton.showHelp(this, HelpScreens.SEARCH);
			animation.setDuration(250);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					if (!helpShown) mSearch.focus();
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation)
				{
					mSearch.updateFilterBookName();
				}
			});
			
			mSearch.startAnimation(animation);
		}
		
		public void showSettings()
		{
			// Saves the active verse and turns off the pulse; onActivityResult handles the return
			// with a full rebuild.
			if (_smc != null) AppSingleton.getReference().updateVerse(_smc.getCurrentVerse());
			_showPulse = false;
	        Intent i = new Intent(this, SettingsActivity.class);
	        startActivityForResult(i, ACTIVITY_SHOW_SETTINGS);		
		}

		public boolean onOptionsItemSelected(MenuItem item) 
		{
			inAutoScroll = false;
	        switch (item.getItemId()) 
	        {
		        case MENU_SETTINGS:
		        	if (isDrawerFullScreen()) closeDrawer();
		        	showSettings();
		        	return true;
	        }
	        return false;
		}
		
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	    	super.onActivityResult(requestCode, resultCode, data);
	        // The request code and then the result code are switched separately; a settings result
	        // code from another screen opens settings.
	        switch (requestCode) 
	        {
	        	case ACTIVITY_SHOW_SETTINGS:
	        	{
	        		if(_mycontentFragment != null)
	        		{
	        			_mycontentFragment.updateSettings();
	        		}
	        		navigateTo(null, 0, true);
	        		if (!isDrawerOpen())
	        		{
	        			AppSingleton.showHelp(this, HelpScreens.MAIN);
	        		}
	        		break;
	        	}
	        	case ACTIVITY_SPEECH:
	        		if (mSearch != null) mSearch.speechResult(resultCode, data);
	        		break;
	        }
	        switch (resultCode) 
	        {
	        	case ACTIVITY_SHOW_SETTINGS:
	        		// from help setup screen
	        		showSettings();
	        		break;
	        	case ACTIVITY_FACEBOOK_FAILED:
	        		AlertDialog.Builder adb=new AlertDialog.Builder(this);
			        adb.setMessage("Error. Please try posting again."); 	
			       	adb.setPositiveButton("Ok",new DialogInterface.OnClickListener()
			       		{
			       			 public void onClick(DialogInterface dialog,int id) {}
	                	});
			        adb.show();
	        	   break;
	        }
	    }
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	    	// The verse is saved and the pages dropped before super, and the display metrics are
	    	// refreshed so the drawer width is computed for the new size; pages are rebuilt 250 ms
	    	// later.
	    	if (_smc != null) AppSingleton.getReference().updateVerse(_smc.getCurrentVerse());
	        _showPulse = false;
	        _chapters.removeAllViews();
	        super.onConfigurationChanged(newConfig);
	        AppSingleton.setDisplayMetrics(this);

	        FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.drawerFrame);
			if (f != null)
			{
				if (f.getClass() == BrandingFragment.class)
				{
					setDrawerWidth(_brandingFragment.getWidth());
				}
				else if (f.getClass() == MyContentFragment.class)
				{
					try {
						setDrawerWidth(_mycontentFragment.getWidth());
						_mycontentFragment.getListView().invalidateViews();
					} catch (Exception e) {
						Log.d("Lanmeria", "Error resetting width of my content fragment - "
								+ e.getMessage());
					}
				}
				else if (f.getClass() == TranslationFragment.class)
				{
					setDrawerWidth(((TranslationFragment)f).getWidth());
				}
			}
			else
			{
				// With no drawer open, the study frame goes back to full width.
				View studyMode = findViewById(R.id.studyModeFrame);
				ViewGroup.LayoutParams params = studyMode.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				studyMode.setLayoutParams(params);
			}
			
	        _chapters.postDelayed(new Runnable()
	        {
				public void run() 
				{
					navigateTo(null, 0, true);
				}
			}, 250); 
	        
	        // With the reading controls visible, the last verse read is restored to the chapter
	        // and the seek bar, which is zero-based: verse 8 shows as progress 7.
	        if(findViewById(R.id.readChapter).getVisibility() == View.VISIBLE)
	        {
		       	ChapterListener smc = getCurrentChapter();
		       	smc.setVerseSpeaking(tts_lastVerseRead);
		       	sbar.setProgress(tts_lastVerseRead - 1);
	        }
	        
	        if (AppSingleton.prefsBoolGet("split_screen") && AppSingleton.isLandscape()) 
	        	readLeftRight.setVisibility(View.VISIBLE);
	        else readLeftRight.setVisibility(View.GONE);
	        
	        AppSingleton.rotateHelp();
	    }
	    
	    /**
	     * a change in the content menu indicates everything needs to be redrawn
	     */

		public void updatedContent()
		{
			// An open content drawer resets its adapter at once; a closed one only marks it for
			// reset.
			if (_mycontentFragment != null)
			{
				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentById(R.id.drawerFrame);
				if (f != null && f.getClass() == MyContentFragment.class)
				{
					_mycontentFragment.resetAdapter(true);
				}
				else
				{
					_mycontentFragment.adapterNeedsReset();
				}
			}
		}
		
		/**
		 * Called when the engine finishes an utterance. At the end of a chapter, reading moves on
		 * to the next chapter by posting to the chapter view (it stops when there is none).
		 * Otherwise the slider is updated and the next verse is read, unless speech was stopped.
		 */
		private void utteranceComplete(String utteranceId) {
		
			if (_smc.isEndChapter())
			{				
				_smc.post(new Runnable()
				{
					public void run()
					{
						navigateNext(); 
						// without a next chapter navigateNext has stopped reading
						if (stopPlay_btn) playNext();
					}
					
				});
			}
			else if (!isFinished())
			{
				if(sbar != null) 
				{
					// Progress is zero-based, so verse 7 shows as 6.
					int verse = _smc.getVerseSpeaking();
					sbar.setProgress(verse - 1);
				}
				playNext(); 
			}					
		}
			
		
		
		// Begin audio//
		
		/**
		 * Method to speak a provided text
		 */
		private String _lastLanguage = null;
		public void speakText(String text, String language) 
		{
			int currentSpeed = 0;
			
			text = text.trim();
			
			// The language is set again only when it differs from the last successful one; an
			// unsupported language stops playback and leaves _lastLanguage unchanged.
			if (_lastLanguage == null || language.compareTo(_lastLanguage) != 0)
			{
				boolean languageSupported = setLanguage(language);

				if (!languageSupported)
				{
					stopSpeaking();
					notPlaying();
					AppSingleton.toastMessage(getBaseContext(), "Language not supported :(");
					return;
				}
				_lastLanguage = language;
			}
			
			currentSpeed = AppSingleton.prefsIntGet("tts_speed_slider");
			
			// The rate is set again only after the slider preference changes: slider 15 gives rate
			// 1.5.
			if (lastSpeed != currentSpeed)
			{
				lastSpeed = currentSpeed;
				setSpeed((float)(currentSpeed/10.0));
			}
			
			if(AppSingleton.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						utteranceComplete(utteranceId);
					}
				});
			}
			
			
			
			// QUEUE_FLUSH drops anything still queued; every utterance uses the same id, which
			// utteranceComplete does not read.
			paramsTts.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"stringId");
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, paramsTts);
			tts_doneReading = false;
		}

		HashMap<String, String> paramsTts = new HashMap<String, String>();

		/**
		 * Method to stop speaking provided text
		 */
	        
		public void stopSpeaking() 
		{
			// The flag is set before stopping, so a later utteranceComplete sees isFinished and
			// does not read the next verse unless the page is at chapter end.
			tts_doneReading = true;
			mTts.stop();
		}
		
	        
		/**
		 * Called when the Text to Speech engine is initialized
		 */
	        
		public void onInit(int status) 
		{
			
			// On success the reader is marked idle and the saved slider speed is applied through
			// setSpeed(0).
			if (status != TextToSpeech.ERROR && mTts != null)
			{
				tts_doneReading = true;
				setSpeed(0);
			}
		}
	        
		/**
		 * Method to set voice according to the local
		 */
	        
		private boolean setLanguage (String lang)
		{
			// es, zh_CN, zh_TW and kr are matched ignoring case and succeed only if their voice
			// data is available; any other code falls to English, UK or US by the tts_accent
			// preference (default uk), and that branch always returns true.
			boolean result = false;
	        	Locale spanish;
	        	if(lang.compareToIgnoreCase("es") == 0) 
	        	{
	        		spanish = new Locale("spa","ESP");
	        		if(checkAvailability(spanish)) 
	        		{
	        			mTts.setLanguage(spanish);
	        			result = true;
	        		}
	        	}
	        	else if(lang.compareToIgnoreCase("zh_CN") == 0)
	        	{
	        		Locale simplified_chinese;
	        		simplified_chinese = new Locale("zh","CN");
	        		if(checkAvailability(simplified_chinese))
	        		{
	        			mTts.setLanguage(simplified_chinese);
	        			result = true;
	        		}
	        	}
	        	else if(lang.compareToIgnoreCase("zh_TW") == 0)
	        	{
	        		Locale traditional_chinese; 
	        		traditional_chinese = new Locale("zh","TW");
	        		if(checkAvailability(traditional_chinese))
	        		{
	        			mTts.setLanguage(traditional_chinese);
	        			result = true;
	        		}
	        	}
	        	else if(lang.compareToIgnoreCase("kr") == 0)
	        	{
	        		Locale korean; 
	        		korean = new Locale("ko","KR");
		       		if(checkAvailability(korean))
		       		{
		       			mTts.setLanguage(korean);
		       			result = true;
		       		}
	        	}
	        	else 
	        	{
	        		String preferred_accent = AppSingleton.prefsStringGet("tts_accent");

	        		if(preferred_accent == null) 
	        		{
	        			AppSingleton.prefsStringSet("tts_accent", "uk");
	        			preferred_accent = "uk";
	        		}
	        			
	        		try 
	        		{
						if (preferred_accent.equalsIgnoreCase("uk") && mTts.isLanguageAvailable(Locale.UK) != TextToSpeech.LANG_NOT_SUPPORTED) 
							mTts.setLanguage(Locale.UK);
						else mTts.setLanguage(Locale.US);
					}
	        		catch (Exception e)
					{
						Log.d("Lanmeria", "Error setting tts language " + e.getMessage());
					}
	        		result = true;
	        	}
	        	return result;
		}
	        
		private boolean checkAvailability(Locale local) 
		{
			// Missing voice data counts as unavailable, the same as an unsupported language.
			int isAvailable = mTts.isLanguageAvailable(local);	  

			return (isAvailable != TextToSpeech.LANG_MISSING_DATA
					&& isAvailable != TextToSpeech.LANG_NOT_SUPPORTED);
		}
	        
		/**
		 * Method to set speed for Text to speech
		 */
		
		public void setSpeed (float speed) 
		{
			// Zero or less means use the saved slider value divided by 10, so slider 12 gives 1.2;
			// with none saved the slider is stored as 10 and the rate becomes 1.1.
			if(speed <= 0) 
			{
				int defaultSpeed = AppSingleton.prefsIntGet("tts_speed_slider");
		        	
				if(defaultSpeed <= 0) 
				{
					AppSingleton.prefsIntSet("tts_speed_slider", 10);
					speed = 1.1f;
				}
				else 
				{
					speed = (float)(defaultSpeed/10.0);
				}
			}
			mTts.setSpeechRate(speed);
		}
		
		public boolean isSpeaking()
    	{
    		return !tts_doneReading;
    	}
		
		public void shutdown() 
		{
			mTts.shutdown();
		}
		
		public boolean isReadingInterrupted()
		{
			return readingInterrupted;
		}
		
		public boolean isFinished()
		{
			return tts_doneReading;
		}
		
		/**
		 * The verse most recently started by playNext; onConfigurationChanged restores it.
		 */
		int tts_lastVerseRead = 1;
		/**
		 * Starts as the saved slider value, so speakText calls setSpeed only after the preference
		 * changes; onInit applies the first rate.
		 */
		int lastSpeed = AppSingleton.prefsIntGet("tts_speed_slider");
		public void playNext() 
		{
			// Reads from the active page's speaking verse, with the side flag taken from
			// readLeftRight.
			ChapterListener chapter = getCurrentChapter();
			tts_lastVerseRead = chapter.getVerseSpeaking();
			chapter.speakText(tts_lastVerseRead,
					(readLeftRight.getId() == 1 && readLeftRight.getVisibility() == View.VISIBLE  ));
		}
		
		public void markPlaying()
		{
			stopPlay_btn = true;
    		play.setImageResource(R.drawable.pause);
		}
		
		public void notPlaying()
		{
			this.stopPlay_btn = false;
        	play.setImageResource(R.drawable.play);
		}
		
		public void navigatePrevious()
		{
			// getChildAt returns null outside the child range, so on the first page this does
			// nothing.
			if( _chapters.getChildAt(_currentPage - 1) != null)
			{
				final StudyModeChapter smc = ((StudyModeChapter)_chapters.getChildAt(_currentPage - 1));
				navigateTo(smc.getReference(),0,false);
				getActivePage();
			}
		}
		
		public void navigateNext()
		{
			// navigateTo resets the play state, so markPlaying restores it and utteranceComplete
			// can then resume with playNext; on the last page speech stops and the seek bar resets
			// instead.
			if( _chapters.getChildAt(_currentPage + 1) != null)
			{
				final StudyModeChapter smc = ((StudyModeChapter)_chapters.getChildAt(_currentPage + 1));
				navigateTo(smc.getReference(),0,false);
				getActivePage();
				markPlaying();				
				
			}
			else
			{
				stopSpeaking();
				notPlaying();
				ChapterListener smc = getCurrentChapter();
				sbar.setProgress(0);
				sbar.setMax(smc.getMaxChapterVerse()-1);
			}
			
		}
		
		public void activateReadingMode()
		{	
			View v = findViewById(R.id.readChapter);
			// Shows the reading controls when they are gone or invisible; deactivateReadingMode
			// hides them only when they are visible.
			if(v != null && (v.getVisibility() == View.GONE || v.getVisibility() == View.INVISIBLE)) v.setVisibility(View.VISIBLE);
		}
		
		public void deactivateReadingMode()
		{	
			View v = findViewById(R.id.readChapter);
			if(v != null && v.getVisibility() == View.VISIBLE) v.setVisibility(View.GONE);
		}
		
		private PhoneStateListener mPhoneListener = new PhoneStateListener()
		{
			 public void onCallStateChanged(int state, String incomingNumber) 
			 {
				 // Off-hook stops active speech and flags the interruption, and a return to idle
				 // resumes it; ringing alone changes nothing.
				 switch (state) 
				 {
				 	case TelephonyManager.CALL_STATE_IDLE:
				 	{
				 		if(isReadingInterrupted() == true) 
				 		{
				 			playNext();
							markPlaying();
							readingInterrupted = false; 			
					 	}
				 		break;
				 	}
				 	case TelephonyManager.CALL_STATE_RINGING:
				 	{
				 		break;
				 	}
				 	case TelephonyManager.CALL_STATE_OFFHOOK:
				 	{
				 		if (isSpeaking() == true)
				 		{
				 			readingInterrupted = true;
				 			stopSpeaking();
				 			notPlaying();
		    			}
				 		break;
				 	}
				 	default:
				 		Log.d("Lanmeria", "Unknown phone state=" + state);
				 }
		   	}	 
		};
    
	 /**
	  * Set by smoothScroll for short flings; cleared by most UI actions and by the next touch in
	  * onDown.
	  */
	 boolean inAutoScroll = false;
    
	/**
	 * Runs Sync.sync_all(false) off the UI thread; the result string is not used.
	 */
	class SyncTask extends AsyncTask<Void, Void, String> 
	{
	   @Override    
	   protected void onPreExecute() 
	   { 
	         // 604800 seconds is seven days; the stored stamp is in milliseconds, so it is divided
	         // by 1000 before it is compared.
	         long secs = System.currentTimeMillis() / 1000; 

	         // reset the last sync time once it is more than a week old
	         if (secs - (AppSingleton.prefsLongGet("time_last_sync")/1000) > 604800)
	        	 AppSingleton.prefsLongSet("time_last_sync", 0);
	   }   
	        
	   @Override   
	   protected String doInBackground(Void... params) 
	   {    
		   return Sync.sync_all(false);  
		   
	   }    
	        
	   @Override    
	   protected void onPostExecute(String result) 
	   {
	   }
	}
    
    class ChaptersGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
    	@Override
		public boolean onDown(MotionEvent e)
		{
    		// A touch during a fling or auto-scroll only stops it and its tap is ignored;
    		// otherwise the active page is refreshed and the axis reset. downY keeps the start
    		// offset for vertical drags.
    		if (inFling || inAutoScroll)
    		{
	    		inFling = false;
	    		inAutoScroll = false;
				ignoreTap = true;
    		}
    		else
    		{
	    		ignoreTap = false;
				getActivePage();
	    		_scrollDirection = ScrollDirection.SD_UNKNOWN;
    		}
			downY = _smc.getRealScrollY((int)e.getX());
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Taps ignored in onDown, which stopped a fling, do not reach the chapter.
			if (!ignoreTap) _smc.onTap((int)e.getX(), (int)e.getY(), false);
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e)
		{
			// Long presses reach the chapter with the flag set, even during a fling.
			_smc.onTap((int)e.getX(), (int)e.getY(), true);
		}
    	
    	/**
    	 * Fling animation state: start offset, total distance and progress from 0 to 1 in steps of
    	 * 0.05.
    	 */
    	boolean inFling = false;
    	int flingBeginY;
    	int flingDistance;
    	float flingProgress = 0;
    	boolean ignoreTap;
    	float downY;
    	
    	private void autoScroll()
    	{
    		if (inAutoScroll)
    		{
	    		// stepSize = as_speed * font_percent / 100 with a minimum of 1, and timeout = 200
	    		// / stepSize ms; below 25 ms the step distance grows instead. Example: speed 10 at
	    		// 100% gives stepSize 10, timeout 20, so distance 49 / 20 = 2 px every 25 ms until
	    		// the maximum scroll.
	    		final int height = _smc.getMaxScrollY();
		    	
		    	int distance = 1;
		    	int timeout = 200;
		    	int speed = AppSingleton.prefsIntGet("as_speed");
		    	int percentage = AppSingleton.prefsIntGet("font_percent");
		    	int stepSize = (speed * percentage) / 100;
		    	if (stepSize == 0) stepSize = 1;
		    	timeout = 200 / stepSize;
		    	
		    	if (timeout < 25)
		    	{
		    		distance = 49 / timeout;
		    		timeout = 25;
		    	}
		    	
		    	int y = _smc.getRealScrollY(0) + distance;
		    	if (y < height)
		    	{
					_smc.scrollTo(0, y, 0); 
					_chapters.postDelayed(new Runnable() {public void run(){ autoScroll(); }},
							timeout);
		    	}
		    	else
		    	{
		    		inAutoScroll = false;
		    	}
    		}
    	}
    	
    	private void smoothScroll(final int tapX){
    		// A fling stops once progress passes 1.0 or nothing is flinging.
    		if (!inFling || flingProgress > 1.0) 
			{
				inFling = false;
			}
    		
    		if (inFling)
    		{
    			// A positive fling shorter than 300 display-scaled units on a non-split page with
    			// allow_autoscroll set turns into auto-scroll instead.
    			if (!_smc._split && AppSingleton.prefsBoolGet("allow_autoscroll") &&
    					flingDistance / AppSingleton.getDisplayScale() < 300 && flingDistance > 0)
    			{
    				inAutoScroll = true;
    				inFling = false;
    				autoScroll();
    			}
    			else
    			{
    				inAutoScroll = false;
    				// Cubic ease-out: offset = begin + distance * (1 - (1 - p)^3), with p rising
    				// by 0.05 every 50 ms, so about 20 frames; p 0.5 covers 87.5% of the distance.
    				_smc.scrollTo(0, 
		            		(int)(flingBeginY + flingDistance * (1.0 - Math.pow(1.0 - flingProgress, 3)) ), 
		            		tapX);
					flingProgress += 0.05;
					if (flingProgress < 1.0) 
					{
						_chapters.postDelayed(new Runnable() {public void run(){ smoothScroll(tapX); }}, 50);
		            }
					else inFling = false;
    			}
			}
			if (!inFling) _scrollDirection = ScrollDirection.SD_UNKNOWN;
		}
    	
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{			
			// determine which scrolling mode the app should enter
			if (_scrollDirection == ScrollDirection.SD_UNKNOWN)
			{
				// The axis is chosen once per gesture, after more than 5 px of movement and only
				// when word selection is off; a tie counts as vertical.
				if (!_smc.wordSelectionEnabled(e1, e2))
				{
				    float horizDiff = Math.abs(e2.getX() - e1.getX());
				    float vertDiff = Math.abs(e2.getY() - e1.getY());
				    
				    if (horizDiff > 5 || vertDiff > 5)
				    {
				    	if (vertDiff >= horizDiff) _scrollDirection = ScrollDirection.SD_VERTICAL;
				    	else _scrollDirection = ScrollDirection.SD_HORIZONTAL;
				    }
				}
			}
			// now do the scroll
			if (_scrollDirection == ScrollDirection.SD_HORIZONTAL)
			{
				// how far to change the current chapter position
				int newX = (int) (_currentPage * getPageWidth() + e1.getX() - e2.getX());
				// Horizontal drags move the scroller from the current page's offset, and release
				// in the touch listener snaps it to a page.
				_chapters.scrollTo(newX, _chapters.getScrollY());
			}
			else if (_scrollDirection == ScrollDirection.SD_VERTICAL)
			{
				// how far to change the y pos of the current chapter position
				_smc.scrollTo(0, (int)(downY + e1.getY() - e2.getY()), (int)e1.getX());
			}
			return true;
     	}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			final int SWIPE_MIN_DISTANCE = 50;
			final int SWIPE_THRESHOLD_VELOCITY = 200;
			
			if (_scrollDirection == ScrollDirection.SD_HORIZONTAL)
			{
				int oldCurrentPage = _currentPage;
				int numItems = _chapters.getChildCount();
				final int pageWidth = getPageWidth();
				// Horizontal flings of over 50 px and over 200 px/s move one page, clamped at the
				// ends: swiping right on page 0 stays on page 0.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && velocityX < -SWIPE_THRESHOLD_VELOCITY)
				{
					// swipe from right to left
					_currentPage = (_currentPage<numItems-1)?_currentPage+1:numItems-1;
				}
		        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && velocityX > SWIPE_THRESHOLD_VELOCITY)
		        {
		        	// swipe from left to right
		        	_currentPage = (_currentPage>0)?_currentPage-1:0;
		        }
				_chapters.smoothScrollTo(_currentPage * pageWidth, 0);
				if (oldCurrentPage != _currentPage)
				{
					final StudyModeChapter smc = ((StudyModeChapter)_chapters.getChildAt(_currentPage));
					navigateTo(smc.getReference(),0,false);
				}
				_scrollDirection = ScrollDirection.SD_UNKNOWN;
			}
			else
			{
				if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
				{
					final int tapX = (int) e1.getX();
					inFling = true;
					// A vertical fling's distance is -velocityY / 2 / display scale: a velocity of
					// -1200 at scale 1.5 gives 400.
					flingDistance = (int) (-velocityY / 2 / AppSingleton.getDisplayScale());
					flingProgress = 0; 
					flingBeginY = _smc.getRealScrollY(tapX);
						
					_chapters.post(new Runnable(){ public void run() {smoothScroll(tapX); }});
				}
			}
	        return true;
		}
    }
}
