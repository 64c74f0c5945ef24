/*
 * Runs the paged daily-devotional reader. A horizontal ChapterScroller holds DevoDay pages for the
 * previous, current and next day around the reference kept in AppSingleton. A transparent gesture
 * overlay turns touches into page swipes, vertical drags with a timed glide, taps and long
 * presses. navigateTo sets the shared reference and calls checkDays, which trims, adds and
 * repositions pages, waits while the scroller moves, then loads the first unloaded page.
 * setupToolbar builds the tablet top bar or phone bottom bar from images the current Devo
 * supplies, and side frames for the note editor and library are opened and closed by fragment
 * transactions, with the note frame's width shrinking the reading frame.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volumes;

import java.util.Calendar;

@SuppressLint("NewApi")
public class DevoActivity extends BaseFragmentActivity implements DevoModeListener {
	/**
	 * Resource id of the Devo folder whose items are the calendar days; both the calendar list and
	 * the notes list read it. It is public and non-final, so any code can reassign it.
	 */
	public static int CALENDAR_FOLDER_ID = 1;

	/**
	 * Axis of the current gesture: it stays SD_UNKNOWN until the finger moves more than 5 pixels,
	 * then locks to the axis that moved more; onDown, onFling and the end of a glide reset it.
	 */
	private enum ScrollDirection { SD_UNKNOWN, SD_HORIZONTAL, SD_VERTICAL };
	ScrollDirection _scrollDirection;
	GestureDetector _gestureDetector;
	/**
	 * Container of DevoDay pages, each placed by its left margin at a multiple of getPageWidth(),
	 * so page n starts at n times the page width.
	 */
	ChapterScroller _devoScroller;
	/**
	 * Index of the visible child in _devoScroller; child order must match left-to-right order,
	 * because the scroll offset for this page is _currentPage times the page width.
	 */
	int _currentPage;
	/**
	 * Day page the gesture handlers act on, refreshed by getActivePage from the shared reference's
	 * day; it keeps its old value when no child matches.
	 */
	DevoDay _dd;
	/**
	 * Created lazily by toggleNote and reused, so the fragment removed from the note frame is the
	 * same instance that was added.
	 */
	DevoNoteEditFragment _noteFragment;
	/**
	 * Created lazily by the library button and reused on later opens.
	 */
	TranslationFragment _translationFragment;
	ImageView _topToolbarShadow;
	LinearLayout _topToolbar;
	LinearLayout _bottomToolbar;
	/**
	 * Stored only on tablets, so onConfigurationChanged can switch its scale type on rotation.
	 */
	ImageView _logo;
	/**
	 * Intrinsic height of the top toolbar background image, recorded by setupToolbar.
	 */
	int _topToolbarHeight = 0;

	
	/**
	 * Starts an analytics session with location reporting each time the activity becomes visible;
	 * onStop ends it, so the two calls must stay paired.
	 */
	@Override
	protected void onStart() {
	   super.onStart();

	   FlurryAgent.setReportLocation(true);
	   FlurryAgent.onStartSession(this, AppSingleton.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    /**
     * Every other removal path in this class calls close() on a page before dropping it; this loop
     * covers pages still attached at teardown.
     */
    @Override
    protected void onDestroy() {
    	// close all of the day's resources
		for (int i = 0; i < _devoScroller.getChildCount(); i++) {
			DevoDay dd = (DevoDay)_devoScroller.getChildAt(i);
			dd.close();
		}
        super.onDestroy();        
    }

    /**
     * Returns true whenever any fragment occupies the library frame, even if a TranslationFragment
     * refused through okToClose and stays open, so onBackPressed still treats the press as
     * handled. It returns false only for an empty frame. The push_right exit pairs with the
     * pull_left entry used by the library button.
     */
    boolean closeLibrary() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.libraryFrame);
		if (f != null) {
			boolean close = true;
			// Exact class comparison, so only a TranslationFragment itself, not a subclass, is
			// asked okToClose.
			if (f.getClass() == TranslationFragment.class)
				close = ((TranslationFragment)f).okToClose();
			if (close) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
				ft.remove(f);
				ft.commit();
			}
			return true;
		}
		return false;
    }
    
	/**
	 * Passes only the layout id to the BaseFragmentActivity overload; the saved-state bundle is
	 * not handed on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(R.layout.devomode);

	}
	
	/**
	 * Counts the note as open whenever any fragment sits in the note frame, whatever its class.
	 */
	public boolean isNoteOpen() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.noteFrame);
		return (f != null) ? true : false;
	}
	
	/**
	 * Compares the frame's layout-param width with the display width. A MATCH_PARENT width is
	 * negative, so it counts as not full screen, and a missing frame returns false.
	 */
	boolean isNoteFullScreen() {
		View noteFrame = findViewById(R.id.noteFrame);
		if (noteFrame != null) {
			int width = noteFrame.getLayoutParams().width;
			int screenWidth = AppSingleton.getDisplayWidth();
			if (width >= screenWidth)
				return true;
		}
		return false;
	}

	/**
	 * Shows a dialog with three image buttons whose images come from the current Devo: a Facebook
	 * post, a Twitter post and an email, each about the day under the shared reference. A
	 * non-empty message becomes the body; null or empty shares only the day title. With neither
	 * mobile nor Wi-Fi connected, only a toast is shown.
	 */
	public void showShare(final String message) {
		final DevoActivity activity = this; 
		// The cast requires the shared reference's volume to be a Devo.
		Devo devo = (Devo)AppSingleton.getReference().volume;
		if (!(AppSingleton.isMobileConnected(this) || AppSingleton.isWiFiConnected(this)))
			AppSingleton.toastMessage(this, "Snap! You're not connected to a network!");
		else {

	        LinearLayout ll = new LinearLayout(getApplicationContext());
	        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			final LanmeriaDialog dialog = new LanmeriaDialog(this);
			dialog.okToResize = false;

			BitmapDrawable share = devo.getImage(getResources(), "share-facebook-image");
			BitmapDrawable tapped = devo.getImage(getResources(), "share-facebook-image-tapped");
			// The pressed image is optional. The wildcard state must be added last because a
			// StateListDrawable uses the first state that matches, and WILD_CARD matches every
			// state.
			StateListDrawable drawables = new StateListDrawable();
			if (tapped != null)
				drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
			drawables.addState(StateSet.WILD_CARD, share);
	 
			ImageButton ib = new ImageButton(getApplicationContext());
			ib.setImageDrawable(drawables);
			ib.setScaleType(ScaleType.CENTER_INSIDE);
			ib.setLayoutParams(new ViewGroup.LayoutParams(AppSingleton.getRealPixels(100), AppSingleton.getRealPixels(100)));
			ib.setBackgroundResource(R.drawable.transparent);
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Refreshes _dd from the shared reference, so the title and date belong to the
					// page now showing.
					getActivePage();
					String title = devo.titleForDay(_dd._reference.day);
			        Intent facebookIntent = new Intent(activity, FBActivity.class);
					String fbMessage;
					if (message != null && message.length() > 0) {
						fbMessage = message;
						// Messages over 700 characters are cut to their first 690 plus an
						// ellipsis. For example, a 1000-character note becomes 693 characters,
						// then the title and a newline are put in front.
						if (fbMessage.length() > 700)
							fbMessage = message.substring(0, 690) + "...";
						facebookIntent.putExtra("facebookMessage", title + "\n" + fbMessage);
					} else
						facebookIntent.putExtra("facebookMessage", title);
					// Post details other than the message are left in static AppSingleton fields,
					// set here just before the activity is launched.
					AppSingleton.FACEBOOK_DESC = devo.dateForDay(_dd._reference.day) + " - " + title;
					AppSingleton.FACEBOOK_ACTIONS = null;
					AppSingleton.FACEBOOK_PICTURE = "http://www.devo-share.example/Content/fb/" + devo.identifier + ".png";
					// Device types 1 and 2 each read their own link key from the Devo; every other
					// value falls to the default key.
					switch (AppSingleton.getDeviceType()) {
					case 1:
						AppSingleton.FACEBOOK_LINK = devo.valueFor("facebook-link-kindle");
						break;
					case 2:
						AppSingleton.FACEBOOK_LINK = devo.valueFor("facebook-link-nook");
						break;
					default:
						AppSingleton.FACEBOOK_LINK = devo.valueFor("facebook-link-play");
						break;
					}
					AppSingleton.FACEBOOK_CAPTION = devo.valueFor("facebook-caption");
			        // A result code of ACTIVITY_FACEBOOK_FAILED from this activity shows the retry
			        // alert in onActivityResult.
			        startActivityForResult(facebookIntent, MainActivity.ACTIVITY_FACEBOOK);
					dialog.dismiss();
				}
			});
			ll.addView(ib);

			share = devo.getImage(getResources(), "share-twitter-image");
			tapped = devo.getImage(getResources(), "share-twitter-image-tapped");
			drawables = new StateListDrawable();
			if (tapped != null)
				drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
			drawables.addState(StateSet.WILD_CARD, share);
	 
			ib = new ImageButton(getApplicationContext());
			ib.setImageDrawable(drawables);
			ib.setScaleType(ScaleType.CENTER_INSIDE);
			ib.setLayoutParams(new ViewGroup.LayoutParams(AppSingleton.getRealPixels(100), AppSingleton.getRealPixels(100)));
			ib.setBackgroundResource(R.drawable.transparent);
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivePage();
					String title = devo.titleForDay(_dd._reference.day);
					String twMessage;
					// Three cases. If message plus title is under 103 characters, both are joined
					// with " - " (105 at most). Otherwise, a message under 105 characters is
					// posted alone. Otherwise, it is cut to 105 characters plus "...". For
					// example, a 40-character title and an 80-character message total 120, so only
					// the 80-character message is posted.
					if (message != null && message.length() > 0) {
						if (message.length() + title.length() < 103)
							twMessage = title + " - " + message;
						else if (message.length() < 105)
							twMessage = message;
						else
							twMessage = message.substring(0, 105) + "...";
					} else
						twMessage = title;
					TwitterDialog.show(activity, twMessage, AppSingleton.TWITTER_LOCATION, true);
					dialog.dismiss();
				}
			});
			ll.addView(ib);
			

			share = devo.getImage(getResources(), "share-email-image");
			tapped = devo.getImage(getResources(), "share-email-image-tapped");
			drawables = new StateListDrawable();
			if (tapped != null)
				drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
			drawables.addState(StateSet.WILD_CARD, share);
	 
			ib = new ImageButton(getApplicationContext());
			ib.setImageDrawable(drawables);
			ib.setScaleType(ScaleType.CENTER_INSIDE);
			ib.setLayoutParams(new ViewGroup.LayoutParams(AppSingleton.getRealPixels(100), AppSingleton.getRealPixels(100)));
			ib.setBackgroundResource(R.drawable.transparent);
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivePage();
					String title = devo.titleForDay(_dd._reference.day);
					// The message/rfc822 type asks the chooser for apps that handle mail messages.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, devo.dateForDay(_dd._reference.day) + " - " + title);
					// The body is the optional message, a blank line, the day title, then the
					// Devo's email template file appended directly after the title.
					if (message != null && message.length() > 0)
						emailIntent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + title + AppSingleton.readFile(devo.pathFor("email-text-template")));
					else
						emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + title + AppSingleton.readFile(devo.pathFor("email-text-template")));
					activity.startActivity(Intent.createChooser(emailIntent, "Share as Email"));
					dialog.dismiss();
				}
			});
			ll.addView(ib);
	        // All three buttons sit in one LinearLayout, whose default orientation is horizontal,
	        // so they form a single row.
	        dialog.setContentView(ll);
			dialog.show();
		}
	}

	/**
	 * Sizes the note frame and shrinks the reading frame to match. On tablets a width over half
	 * the screen becomes full screen; on phones any positive width becomes full screen. Width 0
	 * leaves the note frame's params untouched and restores the reading frame to full width. A
	 * change to the reading frame's width rebuilds all pages at the new page width.
	 */
	private void setNoteWidth(int width) {
		int screenWidth = AppSingleton.getDisplayWidth();
		if (AppSingleton.isTablet()) {
			if (width*2 > screenWidth)
				width = screenWidth;
		} else if (width > 0)
			width = screenWidth;
		View drawer = findViewById(R.id.noteFrame);
		if (width > 0) {
			ViewGroup.LayoutParams params = drawer.getLayoutParams();
			if (params.width != width) {
				params.width = width;
				drawer.setLayoutParams(params);
			}
		}
		// Example: a screen of 1280 and a tablet note of 400 give a reading frame of 880 plus
		// getRealPixels(10), so the two frames overlap by that amount. A full-screen note skips
		// this block entirely.
		if (width < screenWidth) { // grow the devo mode frame
			View devoMode = findViewById(R.id.devoModeFrame);
			ViewGroup.LayoutParams params = devoMode.getLayoutParams();
			int newWidth = screenWidth - width;
			if (width > 0)
				newWidth += AppSingleton.getRealPixels(10);
			int smWidth = params.width;
			// MATCH_PARENT is read as the screen width, so closing the note (width 0, newWidth =
			// screen width) leaves a full-width frame unchanged; otherwise the frame gets an
			// explicit pixel width.
			if (smWidth == ViewGroup.LayoutParams.MATCH_PARENT)
				smWidth = screenWidth;
			if (smWidth != newWidth) {
				params.width = newWidth;
				devoMode.setLayoutParams(params);
				// Page width is read from this frame, so existing pages are discarded and rebuilt
				// at the new size.
				navigateTo(null, true);
			}
		}
	}
	
	/**
	 * Keeps the newest intent for later getIntent calls and lets TwitterDialog inspect it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		TwitterDialog.checkIntent(this, intent);
	}

	/**
	 * If the editor fragment is in the note frame, it is removed with a slide-out and the reading
	 * frame goes back to full width. Otherwise the frame is sized first from the fragment's
	 * getWidth, then the fragment is put in with replace, displacing whatever else was there.
	 */
	public void toggleNote() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.noteFrame);
		if (_noteFragment == null)
			_noteFragment = new DevoNoteEditFragment();
		// A fragment of any other class in the note frame counts as closed, so the editor replaces
		// it.
		if (f != null && f.getClass() == DevoNoteEditFragment.class) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
			ft.remove(_noteFragment);
			ft.commit();
			setNoteWidth(0);
		} else {
			setNoteWidth(_noteFragment.getWidth());
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
			ft.replace(R.id.noteFrame, _noteFragment);
			ft.commit();
		}
	}
	
	/**
	 * setupToolbar does nothing while _topToolbar is set, so clearing both references here is what
	 * forces a full rebuild of the buttons and images.
	 */
	@Override
	public void resetToolbar() {
		if (_topToolbar != null) {
			_topToolbar.removeAllViews();
			_topToolbar = null;
		}
		if (_bottomToolbar != null) {
			_bottomToolbar.removeAllViews();
			_bottomToolbar = null;
		}
		setupToolbar();
	}

    /**
     * Runs only while _topToolbar is null. Image names combine a prefix, a device word ("ipad" on
     * tablets, "iphone" otherwise) and "-night" when the night_mode preference is on. For example,
     * a phone in night mode asks for "toolbar-iphone-calendar-button-image-night". Each button is
     * added only if its image exists, with an optional "-tapped" image as its pressed state.
     */
    private void setupToolbar() {
    	Devo devo = (Devo)AppSingleton.getReference().volume;

        if (_topToolbar == null) {
        	
        	// get the toolbar references
    		_topToolbar = (LinearLayout)findViewById(R.id.topToolbar);
    		_bottomToolbar = (LinearLayout)findViewById(R.id.bottomToolbar);
    		_topToolbarShadow = (ImageView)findViewById(R.id.toolbarShadow);
        
            BitmapDrawable shadow = devo.getImage(getResources(), "toolbar-shadow-image");
            // Tiled horizontally so a narrow shadow image repeats across the toolbar width.
            shadow.setTileModeX(Shader.TileMode.REPEAT);
    		_topToolbarShadow.setImageDrawable(shadow);
    		_topToolbarShadow.setScaleType(ScaleType.FIT_XY);

    		String night = AppSingleton.prefsBoolGet("night_mode") ? "-night" : "";
    		String device = "iphone";
            // The top background and logo always use the tablet names; only phones also load a
            // bottom background.
            BitmapDrawable topbg = devo.getImage(getResources(), "toolbar-ipad-background-image" + night);
            BitmapDrawable library = null;
            BitmapDrawable bottombg = null;
            BitmapDrawable logo = devo.getImage(getResources(), "toolbar-ipad-logo-image" + night);
            if (AppSingleton.isTablet())
            	device = "ipad";
            else
        		bottombg = devo.getImage(getResources(), "toolbar-iphone-background-image" + night);

            BitmapDrawable calendar = devo.getImage(getResources(), "toolbar-" + device + "-calendar-button-image" + night);
            BitmapDrawable notes = devo.getImage(getResources(), "toolbar-" + device + "-notes-button-image" + night);
            BitmapDrawable content = devo.getImage(getResources(), "toolbar-ipad-content-button-image" + night);
            BitmapDrawable share = devo.getImage(getResources(), "toolbar-" + device + "-share-button-image" + night);
            BitmapDrawable settings = devo.getImage(getResources(), "toolbar-" + device + "-settings-button-image" + night);
            
            // The library button appears only when Volumes lists at least one product.
            if (Volumes.products().size() > 0)
            	library = devo.getImage(getResources(), "toolbar-" + device + "-library-button-image" + night);

            
            // set the toolbars height and images
            _topToolbarHeight = topbg.getIntrinsicHeight();
            // Requires the Devo to supply the top background, whose intrinsic height was just read
            // into _topToolbarHeight.
            _topToolbar.setBackgroundDrawable(topbg);
            if (_bottomToolbar != null && bottombg != null)
            	_bottomToolbar.setBackgroundDrawable(bottombg);

            // add the logo
			ImageView iv = new ImageView(this);
			iv.setImageDrawable(logo);

			// set the logo layout params
			LayoutParams llp;
			// On tablets the logo takes weight 1, absorbing the width the fixed-size buttons
			// leave. It is left-aligned in landscape and centred in portrait, the same rule
			// onConfigurationChanged reapplies on rotation.
			if (AppSingleton.isTablet()) {
				if (AppSingleton.isLandscape())
					iv.setScaleType(ScaleType.FIT_START);
				else
					iv.setScaleType(ScaleType.FIT_CENTER);
				llp = new LayoutParams(AppSingleton.getRealPixels(200), AppSingleton.getRealPixels(50));
				llp.weight = 1;
				llp.gravity = Gravity.CENTER_VERTICAL;
				llp.setMargins(10, 0, 10, 0);
				_logo = iv;
			} else {
				iv.setScaleType(ScaleType.FIT_CENTER);
				// On phones the logo fills the top bar, because the buttons go to the bottom bar.
				llp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			}

			// and then add it
			_topToolbar.addView(iv, llp);

			// buttons
			if (calendar != null) {
				final DevoActivity activity = this;
				StateListDrawable drawables = new StateListDrawable();
				BitmapDrawable tapped = devo.getImage(getResources(), "toolbar-" + device + "-calendar-button-image-tapped" + night);
				if (tapped != null)
					drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
				drawables.addState(StateSet.WILD_CARD, calendar);

				ImageButton ib = new ImageButton(this);
				ib.setImageDrawable(drawables);
				ib.setBackgroundResource(R.drawable.transparent);
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens a list of calendar days taken from the CALENDAR_FOLDER_ID folder,
						// ordered by id; tapping a day navigates to its link and rebuilds the
						// pages.
						final LanmeriaDialog dialog = new LanmeriaDialog(activity);
						dialog.useFullWidthOnTablet = true;
				        getActivePage();
				        // inflate and prepare a calendar/list view
				        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        View calendarView = vi.inflate(R.layout.devo_list, null);
						((TextView)calendarView.findViewById(R.id.label)).setText("Calendar");
						
						ResourceItem calendarFolder = devo.getResource(CALENDAR_FOLDER_ID);
						final ListView listView = (ListView)calendarView.findViewById(R.id.listView);
						
						// if we have refs to all of the calendar days then support fast scroll and go to today
						// button, otherwise hide the today button
						ResourceItem[] items = devo.getResourcesFromFolderOrderById(calendarFolder);
						// A 365- or 366-item list is treated as one item per day of the year, so
						// DAY_OF_YEAR - 1 is a valid position. For example, 1 February is day 32,
						// which selects position 31.
						if ( items.length == 365 || items.length == 366) {
							listView.setFastScrollEnabled(true);
							// setFastScrollAlwaysVisible exists only from Honeycomb on.
							if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
								listView.setFastScrollAlwaysVisible(true);
							calendarView.findViewById(R.id.todayButton).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									listView.setSelection(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1);
								}
							});
						} else
							calendarView.findViewById(R.id.todayButton).setVisibility(View.GONE);

						// set a list view adapter and item click listener
						listView.setAdapter(new CalendarAdapter(activity, devo, items));
						listView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								ResourceItem item = (ResourceItem)parent.getAdapter().getItem(position);
								// Navigation rebuilds all pages; an open note editor is then
								// closed by toggleNote 100 ms later.
								navigateTo(Reference.referenceWithUri(item.link), true);
								if (isNoteOpen()) {
									_topToolbar.postDelayed(new Runnable() {
										@Override
										public void run() {
											toggleNote();
										}
									}, 100);
								}
					    		dialog.dismiss();
							}
						});
						
						// if we have a current day then scroll near it
						if (_dd != null && _dd._reference.day > 2)
							listView.setSelection(_dd._reference.day - 2);

						// Before showing, the list was positioned at day - 2 when the day exceeds
						// 2, so day 10 selects position 8; days 1 and 2 leave it at the top.
						dialog.setContentView(calendarView);
						dialog.show();
					}
				});
				// Tablets put a fixed 62 by 45 scaled-pixel button in the top bar. Phones give it
				// zero width and weight 0.5 in the bottom bar; because every phone button uses
				// 0.5, the bar's width is split evenly between them.
				if (AppSingleton.isTablet()) {
					ib.setScaleType(ScaleType.CENTER_CROP);
					LayoutParams llp1 = new LayoutParams(AppSingleton.getRealPixels(62), AppSingleton.getRealPixels(45));
					llp1.setMargins(0, AppSingleton.getRealPixels(3), 0, 0);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_topToolbar.addView(ib, llp1);
				} else {
					ib.setScaleType(ScaleType.FIT_CENTER);
					LayoutParams llp1 = new LayoutParams(0, AppSingleton.getRealPixels(45));
					llp1.topMargin = AppSingleton.getRealPixels(4);
					llp1.weight = 0.5f;
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_bottomToolbar.addView(ib, llp1);
				}
			}

			if (notes != null) {
				StateListDrawable drawables = new StateListDrawable();
				BitmapDrawable tapped = devo.getImage(getResources(), "toolbar-" + device + "-notes-button-image-tapped" + night);
				if (tapped != null)
					drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
				drawables.addState(StateSet.WILD_CARD, notes);

				ImageButton ib = new ImageButton(this);
				ib.setImageDrawable(drawables);
				ib.setBackgroundResource(R.drawable.transparent);
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleNote();
					}
				});
				if (AppSingleton.isTablet()) {
					ib.setScaleType(ScaleType.CENTER_CROP);
					LayoutParams llp1 = new LayoutParams(AppSingleton.getRealPixels(62), AppSingleton.getRealPixels(45));
					llp1.setMargins(0, AppSingleton.getRealPixels(3), 0, 0);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_topToolbar.addView(ib, llp1);
				} else {
					ib.setScaleType(ScaleType.FIT_CENTER);
					LayoutParams llp1 = new LayoutParams(0, AppSingleton.getRealPixels(45));
					llp1.weight = 0.5f;
					llp1.topMargin = AppSingleton.getRealPixels(4);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_bottomToolbar.addView(ib, llp1);
				}
			}

			if (share != null) {
				BitmapDrawable tapped;
				StateListDrawable drawables = new StateListDrawable();
				tapped = devo.getImage(getResources(), "toolbar-" + device + "-share-button-image-tapped" + night);
				if (tapped != null)
					drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
				drawables.addState(StateSet.WILD_CARD, share);

				ImageButton ib = new ImageButton(this);
				ib.setImageDrawable(drawables);
				ib.setBackgroundResource(R.drawable.transparent);
				final DevoActivity activity = this;
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// In tablet landscape with a note open, the user chooses between sharing
						// the note text and sharing just the day. In any other layout an open note
						// is shared automatically, and otherwise only the day is shared.
						if (AppSingleton.isTablet() && AppSingleton.isLandscape() && isNoteOpen()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle("Share");
							builder.setMessage("Would you like to share your note or something else?");
							builder.setNeutralButton("Note", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Reads the text from the reused editor fragment's view. It is
									// trimmed, so a blank note reaches showShare as empty and
									// shares only the title.
									EditText noteContent = (EditText)_noteFragment.getView().findViewById(R.id.noteContent);
									showShare(noteContent.getText().toString().trim());
								}
							});
							builder.setNegativeButton("Something else", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									showShare(null);
								}
							});
							builder.show();
						} else if (isNoteOpen()) {
							EditText noteContent = (EditText)_noteFragment.getView().findViewById(R.id.noteContent);
							showShare(noteContent.getText().toString().trim());
						} else
							showShare(null);
					}
				});
				if (AppSingleton.isTablet()) {
					ib.setScaleType(ScaleType.CENTER_CROP);
					LayoutParams llp1 = new LayoutParams(AppSingleton.getRealPixels(62), AppSingleton.getRealPixels(45));
					llp1.setMargins(0, AppSingleton.getRealPixels(3), 0, 0);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_topToolbar.addView(ib, llp1);
				} else {
					ib.setScaleType(ScaleType.FIT_CENTER);
					LayoutParams llp1 = new LayoutParams(0, AppSingleton.getRealPixels(45));
					llp1.topMargin = AppSingleton.getRealPixels(4);
					llp1.weight = 0.5f;
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_bottomToolbar.addView(ib, llp1);
				}
			}

			// The content button is tablet only. It lists notes whose parent is the negated Devo
			// identifier, matched against the calendar days.
			if (content != null && AppSingleton.isTablet()) {
				StateListDrawable drawables = new StateListDrawable();
				BitmapDrawable tapped = devo.getImage(getResources(), "toolbar-ipad-content-button-image-tapped" + night);
				if (tapped != null)
					drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
				drawables.addState(StateSet.WILD_CARD, content);

				ImageButton ib = new ImageButton(this);
				ib.setImageDrawable(drawables);
				ib.setBackgroundResource(R.drawable.transparent);
				final DevoActivity activity = this;
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Note[] notes = StorageNodes.notesWithParent(-devo.identifier);
						// With no such notes, only a hint dialog is shown.
						if (notes.length == 0) {
							MessageDialog.show(activity, "After you enter some notes (tap the pen at the top of the screen) your notes will be listed here.");
						} else {
							final LanmeriaDialog dialog = new LanmeriaDialog(activity);
							dialog.useFullWidthOnTablet = true;
					        getActivePage();
					        // inflate and prepare a calendar/list view
					        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					        View notesView = vi.inflate(R.layout.devo_list, null);
							((TextView)notesView.findViewById(R.id.label)).setText("Notes List");
							
							ListView listView = (ListView)notesView.findViewById(R.id.listView);

							ResourceItem calendarFolder = devo.getResource(CALENDAR_FOLDER_ID);
							listView.setAdapter(new DevoNotesAdapter(activity, devo, devo.getResourcesFromFolderOrderById(calendarFolder), notes));
							listView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									DevoNotesAdapter adapter = (DevoNotesAdapter)parent.getAdapter();
									String itemLink = adapter.getLink(position);
									navigateTo(Reference.referenceWithUri(itemLink), true);
									// The reverse of the calendar list: choosing a note opens the
									// editor 100 ms after navigating, if the editor is not already
									// open.
									if (!isNoteOpen()) {
										_topToolbar.postDelayed(new Runnable() {
											@Override
											public void run() {
												toggleNote();
											}
										}, 100);
									}
						    		dialog.dismiss();
								}
							});
							dialog.setContentView(notesView);
							dialog.show();
						}
					}
				});
				if (AppSingleton.isTablet()) {
					ib.setScaleType(ScaleType.CENTER_CROP);
					LayoutParams llp1 = new LayoutParams(AppSingleton.getRealPixels(62), AppSingleton.getRealPixels(45));
					llp1.setMargins(0, AppSingleton.getRealPixels(3), 0, 0);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_topToolbar.addView(ib, llp1);
				}
			}

			// Slides the TranslationFragment into the library frame. The fragment is created once
			// with this activity as its DevoModeListener and is switched to devo mode on every
			// open.
			if (library != null) {
				StateListDrawable drawables = new StateListDrawable();
				BitmapDrawable tapped = devo.getImage(getResources(), "toolbar-" + device + "-library-button-image-tapped" + night);
				if (tapped != null)
					drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
				drawables.addState(StateSet.WILD_CARD, library);

				ImageButton ib = new ImageButton(this);
				ib.setImageDrawable(drawables);
				ib.setBackgroundResource(R.drawable.transparent);
				if (AppSingleton.isTablet()) {
					ib.setScaleType(ScaleType.CENTER_CROP);
					LayoutParams llp1 = new LayoutParams(AppSingleton.getRealPixels(62), AppSingleton.getRealPixels(45));
					llp1.setMargins(0, AppSingleton.getRealPixels(3), 0, 0);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_topToolbar.addView(ib, llp1);
				} else {
					ib.setScaleType(ScaleType.FIT_CENTER);
					LayoutParams llp1 = new LayoutParams(0, AppSingleton.getRealPixels(45));
					llp1.topMargin = AppSingleton.getRealPixels(4);
					llp1.weight = 0.5f;
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_bottomToolbar.addView(ib, llp1);
				}
				final DevoActivity activity = this;
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManager fm = getSupportFragmentManager();
						if (_translationFragment == null) {
							_translationFragment = new TranslationFragment();
							_translationFragment.setDevoModeListener(activity);
						}
						_translationFragment.setDevoMode();
						FragmentTransaction ft = fm.beginTransaction();
						ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
						ft.replace(R.id.libraryFrame, _translationFragment);
						ft.commit();
					}
				});
			}

			if (settings != null) {
				StateListDrawable drawables = new StateListDrawable();
				BitmapDrawable tapped = devo.getImage(getResources(), "toolbar-" + device + "-settings-button-image-tapped" + night);
				if (tapped != null)
					drawables.addState(new int[] { android.R.attr.state_pressed }, tapped);
				drawables.addState(StateSet.WILD_CARD, settings);

				ImageButton ib = new ImageButton(this);
				ib.setImageDrawable(drawables);
				ib.setBackgroundResource(R.drawable.transparent);
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), DevoSettingsActivity.class);
						// Request code 1 makes onActivityResult rebuild the pages when the
						// settings screen returns.
						startActivityForResult(i, 1);
					}
				});
				if (AppSingleton.isTablet()) {
					ib.setScaleType(ScaleType.CENTER_CROP);
					LayoutParams llp1 = new LayoutParams(AppSingleton.getRealPixels(62), AppSingleton.getRealPixels(45));
					llp1.setMargins(0, AppSingleton.getRealPixels(3), 0, 0);
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_topToolbar.addView(ib, llp1);
				} else {
					ib.setScaleType(ScaleType.FIT_CENTER);
					LayoutParams llp1 = new LayoutParams(0, AppSingleton.getRealPixels(45));
					llp1.topMargin = AppSingleton.getRealPixels(4);
					llp1.weight = 0.5f;
					llp1.gravity = Gravity.CENTER_VERTICAL;
					_bottomToolbar.addView(ib, llp1);
				}
			}
        }
    }
	
	/**
	 * Request code and result code are checked separately. A settings return rebuilds the pages
	 * whatever its result, and an ACTIVITY_FACEBOOK_FAILED result raises the retry alert whichever
	 * request produced it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// after we return from settings navigate to current reference
		switch (requestCode) {
		case 1:
			navigateTo(null, true);
			break;
		}
		
		// respond to facebook errors
		switch (resultCode) {
		// The Facebook error reported back from FBActivity.
		case MainActivity.ACTIVITY_FACEBOOK_FAILED:
			// Error alert msg
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("Error. Please try posting again.");
			adb.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						// Empty listener; the alert's button dismisses the dialog by itself.
						public void onClick(DialogInterface dialog,
								int id) {
						}
					});
			adb.show();
			break;
		}
	}

	/**
	 * Looks up the scroller, builds the gesture detector and toolbars, installs the touch overlay,
	 * then loads the current day with a full rebuild.
	 */
	@Override
	public void onFinishInflate() {
		_devoScroller = (ChapterScroller)findViewById(R.id.devoModeDays);
		_gestureDetector = new GestureDetector(new ScrollerGestureDetector());


		setupToolbar();

		// This view intercepts all touches for paging and scrolling
		View v = findViewById(R.id.gestureOverlay);
		// Every event is consumed, and an empty scroller swallows touches outright. Each touch
		// stops any running scroll and feeds the detector. On lift or cancel during a horizontal
		// drag, the offset past the current page decides the page: more than a third of a page
		// moves one page that way, clamped at the ends. For example, with width 900 and page 1
		// (offset 900), releasing at 1250 is 350 past, above 300, so it moves to page 2.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (_devoScroller.getChildCount() == 0)
					return true;
				_devoScroller.stopScrolling();
				_gestureDetector.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					if (_scrollDirection == ScrollDirection.SD_HORIZONTAL) {
						int scrollX = _devoScroller.getScrollX();
						int oldCurrentPage = _currentPage;
						int pageWidth = getPageWidth();
						int numItems = _devoScroller.getChildCount();
			    		if (scrollX - _currentPage*pageWidth > 0) {
			    			if (scrollX - _currentPage*pageWidth > pageWidth / 3.0)
			    				_currentPage = _currentPage < (numItems-1) ? _currentPage + 1 : (numItems - 1);
			    		} else {
			    			if (_currentPage*pageWidth - scrollX > pageWidth / 3.0)
			    				_currentPage = _currentPage > 0 ? _currentPage - 1 : 0;
			    		}
						// Runs even when the page is unchanged, so a short drag snaps back to the
						// current page.
						_devoScroller.smoothScrollTo(_currentPage*pageWidth, 0);
			    		// if we changed page check days
						if (oldCurrentPage != _currentPage) {
							// Only a page change updates the shared reference. Passing false keeps
							// the pages, and checkDays shifts them around the new day.
							Reference ref = ((DevoDay)_devoScroller.getChildAt(_currentPage)).getReference();
							navigateTo(ref, false);
						}
					} else if (_scrollDirection == ScrollDirection.SD_UNKNOWN) {
						// Runs after the detector call, so a horizontal fling, which resets the
						// axis to SD_UNKNOWN, also reaches this branch.
						getActivePage();
						if (_dd != null)
							_dd.onTouchComplete();
					}
				}
				updateScreenLock();
				return true;
			}
		});
		
		// load the current day
		navigateTo(null, true);
	}	
	
	/**
	 * Back closes the library first, then the note editor, then the activity. A library fragment
	 * that refuses to close still consumes the press.
	 */
	@Override
	public void onBackPressed() {
		if (!closeLibrary()) {
			if (isNoteOpen())
				toggleNote();
			else
				finish();
		}
	}

	/**
	 * A null ref reloads the shared reference; a non-null ref becomes the shared reference first.
	 * With clearDays true, all pages are closed and removed, so checkDays rebuilds from the
	 * current day alone. With false, the pages are kept, each is scrolled to the top after 200 ms,
	 * and checkDays is posted at the same delay. An open note editor then follows to the new day's
	 * note.
	 */
	public void navigateTo(Reference ref, boolean clearDays) {
		// update current reference and get day to set
		if (ref == null)
			ref = AppSingleton.getReference();
		else
			AppSingleton.setReference(ref);
		if (ref != null) {
			
			// clear the days if asked to
			if (clearDays) {
				for (int i = 0; i < _devoScroller.getChildCount(); i++)
					((DevoDay)_devoScroller.getChildAt(i)).close();
				_devoScroller.removeAllViews();
			}
			
			// reset all views to scroll to top
			if (_devoScroller.getChildCount() > 0) {
				for (int i = 0; i < _devoScroller.getChildCount(); i++) {
					final DevoDay dd = (DevoDay)_devoScroller.getChildAt(i);
					dd.postDelayed(new Runnable() {
						@Override
						public void run() {
							dd.scrollTo(0, 0);
						}
					}, 200);
				}
				_devoScroller.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkDays();
					}
				}, 200);
			} else
				checkDays();
			
			// if the note edit frame is open then select the note we're navigating to
			if (isNoteOpen())
				_noteFragment.navigateToNote();
		}
	}
	
	public void checkDays() {
		// While the scroller is still animating, retries every 250 ms rather than moving pages
		// under the animation.
		if (_devoScroller.isScrolling()) {
			_devoScroller.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkDays();
				}
			}, 250);
		} else {
			int pageWidth = getPageWidth();
			Reference currentRef = AppSingleton.getReference();
			if (currentRef != null) {
				Reference previousRef = currentRef.previous();
				Reference nextRef = currentRef.next();
				DevoDay ddPrevious = null;
				DevoDay ddNext = null;
				DevoDay ddCurrent = null;
				// Walks children from the end so removeView does not shift indexes still to visit.
				// Pages are matched by day number only; any page that is not previous, current or
				// next is closed and removed.
				for (int i = _devoScroller.getChildCount() - 1; i >= 0; i--) {
					DevoDay dd = (DevoDay)_devoScroller.getChildAt(i);
					if (nextRef != null && dd.getReference().day == nextRef.day)
						ddNext = dd;
					else if (previousRef != null && dd.getReference().day == previousRef.day)
						ddPrevious = dd;
					else if (dd.getReference().day == currentRef.day)
						ddCurrent = dd;
					else {
						dd.close();
						_devoScroller.removeView(dd);
					}
				}
				// At most one page is added per call. With no current page, everything is cleared
				// and only the current day is added, at margin 0. Otherwise the missing next page
				// is added, or else the missing previous page. Pages end at margins 0, pageWidth
				// and 2*pageWidth in previous, current, next order.
				if (ddCurrent == null) {
					_devoScroller.removeAllViews();
					ddCurrent = DevoDay.create(this, currentRef);
					FrameLayout.LayoutParams ddParams = new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT);
					ddParams.gravity = Gravity.TOP;
					ddParams.leftMargin = 0;
					_devoScroller.addView(ddCurrent, ddParams);
				} else if (ddNext == null && nextRef != null) {
					ddNext = DevoDay.create(this, nextRef);
					FrameLayout.LayoutParams ddParams = new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT);
					ddParams.gravity = Gravity.TOP;
					// For example, with page width 800 and a previous page present, the next page
					// goes at 1600 and the current page is pinned at 800.
					ddParams.leftMargin = ddPrevious == null ? pageWidth : pageWidth*2;
					_devoScroller.addView(ddNext, ddParams);
					FrameLayout.LayoutParams ddParams1 = (FrameLayout.LayoutParams)ddCurrent.getLayoutParams();
					ddParams1.leftMargin = ddPrevious == null ? 0 : pageWidth;
					ddCurrent.setLayoutParams(ddParams1);
					if (ddPrevious != null) {
						FrameLayout.LayoutParams ddParams2 = (FrameLayout.LayoutParams)ddPrevious.getLayoutParams();
						ddParams2.leftMargin = 0;
						ddPrevious.setLayoutParams(ddParams2);
					}
				} else if (ddPrevious == null && previousRef != null) {
					ddPrevious = DevoDay.create(this, previousRef);
					FrameLayout.LayoutParams ddParams = new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT);
					ddParams.gravity = Gravity.TOP;
					ddParams.leftMargin = 0;
					// Inserted at child index 0 so child order matches left-to-right order, which
					// the _currentPage index in the gesture code relies on.
					_devoScroller.addView(ddPrevious, 0, ddParams);
					FrameLayout.LayoutParams ddParams1 = (FrameLayout.LayoutParams)ddCurrent.getLayoutParams();
					ddParams1.leftMargin = pageWidth;
					ddCurrent.setLayoutParams(ddParams1);
					if (ddNext != null) {
						FrameLayout.LayoutParams ddParams2 = (FrameLayout.LayoutParams)ddNext.getLayoutParams();
						ddParams2.leftMargin = pageWidth*2;
						ddNext.setLayoutParams(ddParams2);
					}
				} else if (ddNext == null && nextRef == null) {
					// At the last day there is no next page to add, so the current and previous
					// pages are only realigned.
					FrameLayout.LayoutParams ddParams = (FrameLayout.LayoutParams)ddCurrent.getLayoutParams();
					ddParams.leftMargin = ddPrevious == null ? 0 : pageWidth;
					ddCurrent.setLayoutParams(ddParams);
					if (ddPrevious != null) {
						FrameLayout.LayoutParams ddParams1 = (FrameLayout.LayoutParams)ddPrevious.getLayoutParams();
						ddParams1.leftMargin = 0;
						ddPrevious.setLayoutParams(ddParams1);
					}
				}
				// The current page sits at pageWidth when a previous page exists, otherwise at 0.
				// A correction re-runs checkDays 250 ms later to verify the layout.
				int scrollX = ddPrevious == null ? 0 : pageWidth;
				if (_devoScroller.getScrollX() != scrollX) {
					_devoScroller.scrollTo(scrollX, 0);
					_devoScroller.postDelayed(new Runnable() {
						@Override
						public void run() {
							checkDays();
						}
					}, 250);
				} else {
					final DevoDay dd1 = ddCurrent;
					final DevoDay dd2 = ddNext;
					final DevoDay dd3 = ddPrevious;
					// Loads at most one page per pass, in order current, then next, then previous,
					// posted to run after the layout changes above.
					_devoScroller.post(new Runnable() {
						@Override
						public void run() {
							if (dd1 != null && !dd1.isLoaded())
								dd1.load();
							else if (dd2 != null && !dd2.isLoaded())
								dd2.load();
							else if (dd3 != null && !dd3.isLoaded())
								dd3.load();
						}
					});
				}
			}
		}
	}

	/**
	 * Sets _dd and _currentPage to the first child whose day equals the shared reference's day; if
	 * none matches, both keep their previous values.
	 */
	private void getActivePage() {
		for (int i = 0; i < _devoScroller.getChildCount(); i++) {
			DevoDay dayToCheck = (DevoDay)_devoScroller.getChildAt(i);
			if (dayToCheck.getReference().day == AppSingleton.getReference().day) {
				_dd = dayToCheck;
				_currentPage = i;
				break; 
			}
		}
	}

	/**
	 * Returns the reading frame's explicit width. MATCH_PARENT yields the display width, or 0 if
	 * that lookup throws; missing layout params yield -1, and WRAP_CONTENT would come back as its
	 * negative constant.
	 */
	public int getPageWidth() {
		View devoModeFrame = findViewById(R.id.devoModeFrame); 
		int width = -1;
		ViewGroup.LayoutParams params = devoModeFrame.getLayoutParams();
		if (params != null)
			width = params.width;
		if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
			width = 0;
			try {
				width = AppSingleton.getDisplayWidth();
			} catch (Exception ex) { }
		}
		return width;
	}
	
	/**
	 * Refreshes display metrics, realigns the tablet logo and re-sizes an open note frame against
	 * the new screen width. It then rebuilds all pages, since the page width may have changed.
	 */
	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppSingleton.setDisplayMetrics(this);
		if (AppSingleton.isTablet() && _logo != null) {
			if (AppSingleton.isLandscape())
				_logo.setScaleType(ScaleType.FIT_START);
			else
				_logo.setScaleType(ScaleType.FIT_CENTER);
		}

		// set the note drawer width
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.noteFrame);
		if (f != null && f.getClass() == DevoNoteEditFragment.class)
			setNoteWidth(((DevoNoteEditFragment)f).getWidth());
		
		// navigate to current loaded reference (this will change days as necessary)
		navigateTo(null, true);
	}
	
	/**
	 * Turns detector callbacks into actions on the outer activity's state. onDown picks the active
	 * page and resets the axis; onScroll locks an axis and drags either the scroller or the day.
	 * onFling snaps pages or starts a timed vertical glide. Taps go to the day page or toggle the
	 * phone toolbars.
	 */
	class ScrollerGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * The day's scroll offset at touch-down; vertical drags are measured from it.
		 */
		float downY;
		/**
		 * Set by onFling: the total glide distance in pixels and the day's starting offset.
		 */
		int flingDistance, flingBeginY;
		boolean inFling = false;
		/**
		 * Set when a touch lands during a glide, so that touch only stops the glide and its tap is
		 * not passed to the day.
		 */
		boolean ignoreTap;
		/**
		 * Glide position from 0 to 1, advanced 0.05 per step.
		 */
		float flingProgress = 0.0f;
		
		/**
		 * Ease-out cubic: offset = begin + distance * (1 - (1 - p)^3), with p rising 0.05 every 50
		 * ms, so a glide takes about 20 steps, roughly one second. For example, at p = 0.5 the day
		 * has covered 87.5% of the distance. Clearing inFling in onDown ends the chain at its next
		 * step.
		 */
		private void smoothScroll() {
			if (!inFling || flingProgress > 1)
				inFling = false;
			if (inFling) {
				_dd.scrollTo(0, (int)(flingBeginY + flingDistance * (1 -Math.pow(1 - flingProgress, 3))));
				flingProgress += 0.05f;
				if (flingProgress < 1)
					_devoScroller.postDelayed(new Runnable() {
						@Override
						public void run() {
							smoothScroll();
						}
					}, 50);
				else
					inFling = false;
			}
			// Resetting the axis when the glide ends lets the next gesture choose afresh.
			if (!inFling)
				_scrollDirection = ScrollDirection.SD_UNKNOWN;
		}
		
		/**
		 * The day page gets the tap first. On phones, an unconsumed tap hides or shows both
		 * toolbars and the shadow.
		 */
		@Override
        public boolean onSingleTapUp(MotionEvent e) {
			if (!ignoreTap) {
				boolean consumed = _dd.onTap((int)e.getX(), (int)e.getY(), false);

				// show/hide toolbar if not tablet and the tap wasn't consumed
				if (!AppSingleton.isTablet() && !consumed) {
					// From Honeycomb on, alpha fades in steps of 0.17 every 25 ms. That is six
					// steps from 1 to 0, because 6 × 0.17 = 1.02 is clamped, and views are hidden
					// only at zero. A tap mid-fade, with alpha neither 0 nor 1, does nothing.
					// Older versions switch visibility at once.
					if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
						if (_topToolbar.getAlpha() == 1.0f) {
							_devoScroller.post(new Runnable() {
								@Override
								public void run() {
									float newAlpha = _topToolbar.getAlpha() - 0.17f;
									if (newAlpha < 0)
										newAlpha = 0;
									_topToolbar.setAlpha(newAlpha);
									_bottomToolbar.setAlpha(newAlpha);
									_topToolbarShadow.setAlpha(newAlpha);
									if (newAlpha > 0)
										_devoScroller.postDelayed(this, 25);
									else {
						        		_topToolbar.setVisibility(View.INVISIBLE);
						        		_bottomToolbar.setVisibility(View.INVISIBLE);
						        		_topToolbarShadow.setVisibility(View.INVISIBLE);
									}
								}
							});
						} else if (_topToolbar.getAlpha() == 0.0f) {
			        		_topToolbar.setVisibility(View.VISIBLE);
			        		_bottomToolbar.setVisibility(View.VISIBLE);
			        		_topToolbarShadow.setVisibility(View.VISIBLE);
							_devoScroller.post(new Runnable() {
								@Override
								public void run() {
									float newAlpha = _topToolbar.getAlpha() + 0.17f;
									if (newAlpha > 1)
										newAlpha = 1;
									_topToolbar.setAlpha(newAlpha);
									_bottomToolbar.setAlpha(newAlpha);
									_topToolbarShadow.setAlpha(newAlpha);
									if (newAlpha < 1)
										_devoScroller.postDelayed(this, 25);
								}
							});
						}
					} else {
						if (_topToolbar.getVisibility() == View.VISIBLE) {
			        		_topToolbar.setVisibility(View.INVISIBLE);
			        		_bottomToolbar.setVisibility(View.INVISIBLE);
			        		_topToolbarShadow.setVisibility(View.INVISIBLE);
						} else {
			        		_topToolbar.setVisibility(View.VISIBLE);
			        		_bottomToolbar.setVisibility(View.VISIBLE);
			        		_topToolbarShadow.setVisibility(View.VISIBLE);
						}
					}
				}
			}
            return true;
		}

		
		/**
		 * A long press goes to the day page with the long-press flag set.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			_dd.onTap((int)e.getX(), (int)e.getY(), true);
		}
		
		/**
		 * A touch during a glide only stops it and marks the coming tap to be ignored. Otherwise
		 * the active page is refreshed, the axis is reset, and the vertical scroll bar that a
		 * horizontal drag turned off comes back after 250 ms.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
           if (inFling) {
        	   inFling = false;
        	   ignoreTap = true;
           } else {
        	   ignoreTap = false;
        	   // re-enable the vertical scroll bar after a bit
				getActivePage();
				_scrollDirection = ScrollDirection.SD_UNKNOWN;
				_dd.postDelayed(new Runnable() {
					@Override
					public void run() {
						_dd.setVerticalScrollBarEnabled(true);						
					}
				}, 250);
           }
			// Recorded in both branches, so a drag after a stopped glide starts from where the
			// glide left the day.
			downY = _dd.getRealScrollY();
		
		   return true;
		}

		/**
		 * The axis is decided once per gesture, when either offset from the down point exceeds 5
		 * pixels; ties go vertical, so moving 12 right and 4 down locks horizontal. Both axes then
		 * set absolute positions from the down point instead of adding distanceX or distanceY.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float horizDiff, vertDiff;
			if (_scrollDirection == ScrollDirection.SD_UNKNOWN) {
				horizDiff = Math.abs(e2.getX() - e1.getX());
				vertDiff = Math.abs(e2.getY() - e1.getY());
				if (horizDiff > 5 || vertDiff > 5) {
					if (vertDiff >= horizDiff)
						_scrollDirection = ScrollDirection.SD_VERTICAL;
					else {
						_scrollDirection = ScrollDirection.SD_HORIZONTAL;
						// turn off vertical scroll bar
						for (int i = 0; i < _devoScroller.getChildCount(); i++) {
							DevoDay dd = (DevoDay)_devoScroller.getChildAt(i);
							dd.setVerticalScrollBarEnabled(false);
						}
					}
				}
			}

			if (_scrollDirection == ScrollDirection.SD_HORIZONTAL) {
				// For example, on page 1 with width 800 and the finger moved 100 to the left, the
				// scroller goes to 900.
				int newX = (int) (_currentPage * getPageWidth() + e1.getX() - e2.getX());
				_devoScroller.scrollTo(newX, _devoScroller.getScrollY());
			} else if (_scrollDirection == ScrollDirection.SD_VERTICAL)
				_dd.scrollTo(0, (int)(downY + e1.getY() - e2.getY())); 
			return true;
		}

		/**
		 * Horizontal: a fling over 50 pixels at more than 200 pixels per second moves one page in
		 * the finger's direction, clamped at the ends; anything weaker snaps back. Vertical or
		 * undecided: a fling faster than 200 pixels per second in either direction starts a glide.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int SWIPE_MIN_DISTANCE = 50;
			int SWIPE_THRESHOLD_VELOCITY = 200;

			if (_scrollDirection == ScrollDirection.SD_HORIZONTAL) {
				int oldCurrentPage = _currentPage;
				int numItems = _devoScroller.getChildCount();
				int pageWidth = getPageWidth();
				if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && velocityX < -SWIPE_THRESHOLD_VELOCITY) {
					_currentPage = _currentPage < (numItems-1) ? _currentPage + 1 : (numItems - 1);
				} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && velocityX > SWIPE_THRESHOLD_VELOCITY) {
					_currentPage = _currentPage > 0 ? _currentPage - 1 : 0;
				}
				_devoScroller.smoothScrollTo(_currentPage*pageWidth, 0);
				// if we changed page reload the days
				if (oldCurrentPage != _currentPage) {
					Reference ref = ((DevoDay)_devoScroller.getChildAt(_currentPage)).getReference();
					navigateTo(ref, false);
				}
				// Resetting the axis here means the overlay's lift handling runs its SD_UNKNOWN
				// branch instead of snapping the page a second time.
				_scrollDirection = ScrollDirection.SD_UNKNOWN;
			} else {
				if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					inFling = true;
		            // Distance is -velocityY / 2 / display scale. For example, velocityY -3000 at
		            // scale 2 gives 750, raising the day's scroll offset by 750 pixels.
		            flingDistance = (int)(-velocityY / 2 / AppSingleton.getDisplayScale());
		            flingProgress = 0;
					flingBeginY = _dd.getRealScrollY();
					
					// kick off scroller
					_devoScroller.post(new Runnable() {
						@Override
						public void run() {
							smoothScroll();
						}
					});
				}
			}
			return true;

		}
	}

	/**
	 * Closes the library first. A null ref rebuilds around the current reference; a ref in a
	 * different volume becomes current and is loaded; a ref in the same volume as the current one
	 * changes nothing.
	 */
	@Override
	public void navigateToFromDrawer(Reference ref) {
		closeLibrary();
		if (ref == null)
			navigateTo(AppSingleton.getReference(), true);
		else if (AppSingleton.getReference().volume.identifier != ref.volume.identifier) {
			AppSingleton.setReference(ref);
			navigateTo(ref, true);
		}
	}
}
