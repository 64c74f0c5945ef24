package com.lanmeria.bible.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmeria.bible.HtmlActivity;
import com.lanmeria.bible.ImageResourceActivity;
import com.lanmeria.bible.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Application-wide state and helpers, used statically. Every Activity and Service pairs init() in
 * onCreate with finis() in onDestroy; the calls overlap, so they are counted.
 */
public class AppSingleton {
	public static final String STORAGE_DIR = "/.bibles/";
	public static final double REQUIRED_GB = 0.5;
	public static final String APP_PREFIX = "EASTER";
	public static final String TWITTER_LOCATION = "http://www.bibleapp.example/devo";
	// Placeholders: no service keys ship with the source.
	public static final String FACEBOOK_ID = "000000000000000";
	public static final String TWITTER_CONSUMER_KEY = "TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET";
	public static final String BITLY_LOGIN = "BITLY_LOGIN";
	public static final String BITLY_APIKEY = "BITLY_APIKEY";
	public static final String FLURRY_KEY = "FLURRY_KEY";
	public static final String PLAY_PUBLIC_KEY = "PLAY_PUBLIC_KEY";
	public static final String NOOK_EAN = "0000000000000";
	// Share details for FBActivity; DevoActivity replaces them before sharing a devotional.
	public static String FACEBOOK_ACTIONS = null;
	public static String FACEBOOK_CAPTION = null;
	public static String FACEBOOK_DESC = "Read the Bible on Android.";
	public static String FACEBOOK_PICTURE = "http://www.bibleapp.example/icon.png";
	public static String FACEBOOK_LINK = "http://www.bibleapp.example/";

	/**
	 * Tutorial overlays, each shown once until resetTutorials(): phone portrait, phone landscape,
	 * tablet portrait and tablet landscape art.
	 */
	public enum HelpScreens {
		MAIN(R.drawable.phone_portrait, R.drawable.phone_land, R.drawable.tablet_portrait, R.drawable.tablet_land),
		SEARCH(R.drawable.phone_search_portrait, R.drawable.phone_search_land, R.drawable.tablet_search_portrait, R.drawable.tablet_search_land),
		NAVIGATION(R.drawable.phone_navigation_portrait, R.drawable.phone_navigation_land, R.drawable.tablet_navigation_portrait, R.drawable.tablet_navigation_land),
		NOTES(R.drawable.phone_notes_portrait, R.drawable.phone_notes_land, R.drawable.tablet_notes_portrait, R.drawable.tablet_notes_land),
		STUDY_BIBLE(R.drawable.phone_sb_portrait, R.drawable.phone_sb_land, R.drawable.tablet_sb_portrait, R.drawable.tablet_sb_land),
		LIBRARY(R.drawable.phone_library_portrait, R.drawable.phone_library_land, R.drawable.tablet_library_portrait, R.drawable.tablet_library_land);

		private final int[] art;
		HelpScreens(int... art) { this.art = art; }
		int drawable() { return art[(isTablet() ? 2 : 0) + (isLandscape() ? 1 : 0)]; }
	}

	private static Context _context;
	private static SharedPreferences _prefs;
	private static int _users = 0;
	private static SQLiteDatabase _userDB;
	private static Executor _executor;
	private static long _lastGUID = 0;
	private static final Random _random = new Random();

	private static int _width, _height;
	private static float _scale = 1;
	private static boolean _tablet, _largeTablet, _landscape;

	private static Reference _reference;
	private static final ArrayList<Reference> _history = new ArrayList<Reference>();
	private static Reference _fromHistory;
	private static Volume _studyVolume;
	private static boolean _studyVolumeLoaded;

	private static ProgressDialog _busyDialog;
	private static ImageView _helpView;
	private static HelpScreens _helpScreen;

	private static final HashMap<String, Object> _defaults = new HashMap<String, Object>();
	static {
		_defaults.put("font_percent", 100);
		_defaults.put("tts_speed_slider", 10);
		_defaults.put("book", 1);
		_defaults.put("chapter", 1);
		_defaults.put("verse", 1);
		_defaults.put("folderid", 1L);
		_defaults.put("xrefs", true);
		_defaults.put("show_inline", true);
		_defaults.put("tts_accent", "uk");
		_defaults.put("as_speed", 5);
		_defaults.put("allow_autoscroll", true);
	}

	private AppSingleton() {
	}

	//------------------------------------------------------------------------------------------------
	// Lifecycle
	//------------------------------------------------------------------------------------------------
	public static synchronized void init(Context context) {
		Context app = context.getApplicationContext();
		// A new application object means a new process (or a new test): start from clean state.
		if (app != _context) {
			if (_userDB != null) _userDB.close();
			_userDB = null;
			_reference = null;
			_history.clear();
			_fromHistory = null;
			_studyVolume = null;
			_studyVolumeLoaded = false;
			_busyDialog = null;
			_helpView = null;
			_users = 0;
			_context = app;
			_prefs = PreferenceManager.getDefaultSharedPreferences(app);
		}
		_users++;
		if (prefsStringGet("device_guid") == null) prefsStringSet("device_guid", UUID.randomUUID().toString());
		setMetrics(app.getResources().getDisplayMetrics());
	}

	/**
	 * The last finis() saves the current reference and drops the dialogs of closed activities.
	 * The user database, preferences and executor stay, since background work may still use them.
	 */
	public static synchronized void finis() {
		if (_users > 0 && --_users == 0) {
			if (_reference != null) saveReference(_reference);
			dismissBusyDialog();
			if (_helpView != null && _helpView.getParent() != null) ((ViewGroup) _helpView.getParent()).removeView(_helpView);
			_helpView = null;
		}
	}

	//------------------------------------------------------------------------------------------------
	// Preferences: absent keys (and reads before init) give the defaults above, else 0/false/null.
	//------------------------------------------------------------------------------------------------
	private static Object defaultFor(String key, Object fallback) {
		Object value = _defaults.get(key);
		return value == null ? fallback : value;
	}

	public static String prefsStringGet(String key) {
		if (_prefs == null || !_prefs.contains(key)) return (String) defaultFor(key, null);
		return _prefs.getString(key, null);
	}

	public static void prefsStringSet(String key, String value) {
		if (value == null) _prefs.edit().remove(key).commit();
		else _prefs.edit().putString(key, value).commit();
	}

	public static int prefsIntGet(String key) {
		if (_prefs == null || !_prefs.contains(key)) return (Integer) defaultFor(key, 0);
		try {
			return _prefs.getInt(key, 0);
		} catch (ClassCastException e) {
			// List preferences store their values as strings.
			return Integer.parseInt(_prefs.getString(key, "0"));
		}
	}

	public static void prefsIntSet(String key, int value) {
		_prefs.edit().putInt(key, value).commit();
	}

	public static long prefsLongGet(String key) {
		if (_prefs == null || !_prefs.contains(key)) return (Long) defaultFor(key, 0L);
		return _prefs.getLong(key, 0);
	}

	public static void prefsLongSet(String key, long value) {
		_prefs.edit().putLong(key, value).commit();
	}

	public static boolean prefsBoolGet(String key) {
		if (_prefs == null || !_prefs.contains(key)) return (Boolean) defaultFor(key, false);
		return _prefs.getBoolean(key, false);
	}

	public static void prefsBoolSet(String key, boolean value) {
		_prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * The devotional day last shown for a volume, 1 at first.
	 */
	public static int prefsDayGet(int volumeId) {
		int day = prefsIntGet("day_" + volumeId);
		return day < 1 ? 1 : day;
	}

	//------------------------------------------------------------------------------------------------
	// Display
	//------------------------------------------------------------------------------------------------
	private static void setMetrics(DisplayMetrics dm) {
		_width = dm.widthPixels;
		_height = dm.heightPixels;
		_scale = dm.density;
		_landscape = _width > _height;
		float smallest = Math.min(_width, _height) / _scale;
		_tablet = smallest >= 600;
		_largeTablet = smallest >= 720;
	}

	public static void setDisplayMetrics(Activity a) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		setMetrics(dm);
	}

	public static int getDisplayWidth() { return _width; }
	public static int getDisplayHeight() { return _height; }
	public static float getDisplayScale() { return _scale; }
	public static boolean isTablet() { return _tablet; }
	public static boolean isLargeTablet() { return _largeTablet; }
	public static boolean isLandscape() { return _landscape; }

	public static int getRealPixels(float dips) {
		return Math.round(dips * _scale);
	}

	public static int getDIPs(float pixels) {
		return (int) (pixels / _scale);
	}

	/**
	 * A side drawer is 320 DIPs wide, or the whole screen when that is narrower.
	 */
	public static int getSmallDrawerWidth() {
		return Math.min(getRealPixels(320), _width);
	}

	//------------------------------------------------------------------------------------------------
	// Platform
	//------------------------------------------------------------------------------------------------
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 1 Amazon (Kindle), 2 Barnes & Noble (Nook), 3 Google Play.
	 */
	public static int getDeviceType() {
		String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		if (maker.equalsIgnoreCase("Amazon")) return 1;
		if (maker.equalsIgnoreCase("BarnesAndNoble")) return 2;
		return 3;
	}

	/**
	 * One shared pool without a size limit: downloads wait inside their tasks for a long time.
	 */
	public static synchronized Executor getExecutor() {
		if (_executor == null) _executor = Executors.newCachedThreadPool();
		return _executor;
	}

	private static boolean isConnected(Context c, int type) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	public static boolean isWiFiConnected(Context c) {
		return isConnected(c, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context c) {
		return isConnected(c, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * The system download manager saves into external storage, so it is used only when that is
	 * mounted; otherwise downloads go through a plain HTTP connection.
	 */
	public static boolean useDownloadManager() {
		return getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Service URLs go to the server named by the system property lanmeria.services when it is set:
	 * "http://host/path" becomes "<base>/host/path".
	 */
	public static String serviceUrl(String url) {
		String base = System.getProperty("lanmeria.services");
		if (base == null || base.length() == 0) return url;
		return base + "/" + url.replaceFirst("^https?://", "");
	}

	//------------------------------------------------------------------------------------------------
	// Databases
	//------------------------------------------------------------------------------------------------
	/**
	 * One shared connection, created with its tables, the root folder (1) and History (2) on first
	 * use.
	 */
	public static synchronized SQLiteDatabase getUserDB() {
		if (_userDB == null || !_userDB.isOpen()) {
			_userDB = _context.openOrCreateDatabase("userdata.db", Context.MODE_PRIVATE, null);
			_userDB.execSQL("CREATE TABLE IF NOT EXISTS bmnotes (id INTEGER PRIMARY KEY, parentID INTEGER, label TEXT, desc TEXT, location TEXT, note TEXT, position INTEGER, bmtype INTEGER, book INTEGER, chapter INTEGER, verse INTEGER, created INTEGER, modified INTEGER, modified_flag INTEGER DEFAULT 0)");
			_userDB.execSQL("CREATE TABLE IF NOT EXISTS highlights (id INTEGER PRIMARY KEY, color INTEGER, version INTEGER, book INTEGER, chapter INTEGER, verse INTEGER, characterBegin INTEGER, characterEnd INTEGER, created INTEGER, modified INTEGER, modified_flag INTEGER DEFAULT 0)");
			_userDB.execSQL("CREATE TABLE IF NOT EXISTS margin_notes (id INTEGER PRIMARY KEY, volume INTEGER, book INTEGER, chapter INTEGER, verse_start INTEGER, verse_end INTEGER, note TEXT, created INTEGER, modified INTEGER, modified_flag INTEGER DEFAULT 0)");
			String now = "" + System.currentTimeMillis();
			String seed = "INSERT OR IGNORE INTO bmnotes (id, parentID, label, position, bmtype, created, modified, modified_flag) VALUES (?, ?, ?, 0, 1, ?, ?, 0)";
			_userDB.execSQL(seed, new Object[] { Folder.FOLDERID_ROOT, 0, "Folders", now, now });
			_userDB.execSQL(seed, new Object[] { Folder.FOLDERID_HISTORY, Folder.FOLDERID_ROOT, "History", now, now });
		}
		return _userDB;
	}

	/**
	 * A new connection each call (the caller closes it); the caller makes the downloads table.
	 */
	public static SQLiteDatabase getDownloadDB() {
		try {
			return _context.openOrCreateDatabase("downloads.db", Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to open the downloads database - " + e.getMessage());
			return null;
		}
	}

	/**
	 * Ids are synced across devices, so they come from the clock with a random part, and never
	 * repeat within this process.
	 */
	public static synchronized long getNextGUID() {
		long id = System.currentTimeMillis() * 1000 + _random.nextInt(1000);
		if (id <= _lastGUID) id = _lastGUID + 1;
		_lastGUID = id;
		return id;
	}

	/**
	 * Every folder, depth first from the root, with indent set to its depth. History and the
	 * excluded folder (with all below it) are left out.
	 */
	public static Folder[] getFolders(long excludeFolderId) {
		ArrayList<Folder> folders = new ArrayList<Folder>();
		Folder root = (Folder) StorageNodes.nodeWithIdentifier(Folder.FOLDERID_ROOT);
		if (root != null) {
			root.indent = 0;
			folders.add(root);
			addFolders(folders, Folder.FOLDERID_ROOT, 1, excludeFolderId);
		}
		return folders.toArray(new Folder[0]);
	}

	private static void addFolders(ArrayList<Folder> folders, long parentId, int indent, long excludeFolderId) {
		for (StorageNode node : StorageNodes.nodesWithParent(parentId, StorageNodes.ObjectTypeFolder, false)) {
			if (node.identifier == excludeFolderId) continue;
			Folder folder = (Folder) node;
			folder.indent = indent;
			folders.add(folder);
			addFolders(folders, folder.identifier, indent + 1, excludeFolderId);
		}
	}

	//------------------------------------------------------------------------------------------------
	// Current reference, history and study volume
	//------------------------------------------------------------------------------------------------
	public static int getDefaultVolume() {
		return 1;
	}

	/**
	 * The live current reference. Before any is set, it is read back from the preferences.
	 */
	public static Reference getReference() {
		if (_reference == null) {
			Reference ref;
			Volume v = Volumes.get(prefsIntGet("volume"));
			if (v == null) v = Volumes.getLocal(getDefaultVolume());
			if (v != null && v.isDevo())
				ref = Reference.referenceWithDayVolume(prefsDayGet(v.identifier), v);
			else if (v != null)
				ref = Reference.referenceWithBookChapterVerseVolume(Math.max(1, prefsIntGet("book")), prefsIntGet("chapter"), Math.max(1, prefsIntGet("verse")), v);
			else
				ref = Reference.referenceWithReference(null);
			// Kept only once it has a volume, so a later call can still find the installed ones.
			if (ref.volume == null) return ref;
			_reference = ref;
		}
		return _reference;
	}

	public static void setReference(Reference ref) {
		_reference = ref;
		saveReference(ref);
	}

	/**
	 * Navigation: the reference being left goes on the back stack with the given verse, and
	 * endVerse set to the cross reference to reopen (0 for none). A reference taken from
	 * getHistory() is not pushed again. Bible places also go into the History folder.
	 */
	public static void setReference(Reference ref, int verse, int xrefNum) {
		if (ref != _fromHistory && _reference != null) {
			Reference left = Reference.referenceWithReference(_reference);
			left.verse = verse;
			left.endVerse = xrefNum;
			_history.add(left);
		}
		_fromHistory = null;
		if (ref.volume == null) {
			// a place read back from the user database (a bookmark) opens in the first local volume
			Reference visit = Reference.referenceWithReference(ref);
			visit.volume = Volumes.locals().valueAt(0);
			Bookmark.updateHistory(visit);
		} else if (!ref.volume.isDevo()) Bookmark.updateHistory(ref);
		setReference(ref);
	}

	private static void saveReference(Reference ref) {
		if (ref.volume == null) return;
		prefsIntSet("volume", ref.volume.identifier);
		if (ref.volume.isDevo()) {
			prefsIntSet("day_" + ref.volume.identifier, ref.day);
		} else {
			prefsIntSet("book", ref.book);
			prefsIntSet("chapter", ref.chapter);
			prefsIntSet("verse", ref.verse);
		}
	}

	/**
	 * Takes the last place off the back stack, or null when it is empty.
	 */
	public static Reference getHistory() {
		if (_history.isEmpty()) return null;
		_fromHistory = _history.remove(_history.size() - 1);
		return _fromHistory;
	}

	public static boolean isHistoryAvailable() {
		return !_history.isEmpty();
	}

	public static Volume getStudyVolume() {
		if (!_studyVolumeLoaded) {
			_studyVolumeLoaded = true;
			int id = prefsIntGet("study_volume");
			if (id != 0) _studyVolume = Volumes.getLocal(id);
		}
		// Callers query it at once; a volume choice closes every local volume.
		if (_studyVolume != null) _studyVolume.openVolume();
		return _studyVolume;
	}

	public static void setStudyVolume(Volume v) {
		_studyVolume = v;
		_studyVolumeLoaded = true;
		prefsIntSet("study_volume", v == null ? 0 : v.identifier);
	}

	//------------------------------------------------------------------------------------------------
	// Messages and dialogs; safe from any thread, the work runs on the main looper.
	//------------------------------------------------------------------------------------------------
	private static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	public static void toastMessage(final Context c, final String msg) {
		onMain(new Runnable() {
			public void run() {
				Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * An unshown dialog with an OK button that closes it.
	 */
	public static AlertDialog createAlertDialog(Context c, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		if (title != null) builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		return builder.create();
	}

	public static void showBusyDialog(Context c, String msg) {
		showBusyDialog(c, msg, false);
	}

	/**
	 * One busy dialog at a time; with showPercent it is a 0-100 bar driven by updateDialogPercent.
	 */
	public static void showBusyDialog(final Context c, final String msg, final boolean showPercent) {
		onMain(new Runnable() {
			public void run() {
				dismissNow();
				_busyDialog = new ProgressDialog(c);
				if (showPercent) {
					_busyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_busyDialog.setMax(100);
				}
				_busyDialog.setMessage(msg);
				_busyDialog.setCancelable(false);
				_busyDialog.show();
			}
		});
	}

	public static void updateBusyDialogMessage(final String msg) {
		onMain(new Runnable() {
			public void run() {
				if (_busyDialog != null) _busyDialog.setMessage(msg);
			}
		});
	}

	public static void updateDialogPercent(final int percent) {
		onMain(new Runnable() {
			public void run() {
				if (_busyDialog != null) _busyDialog.setProgress(percent);
			}
		});
	}

	public static void dismissBusyDialog() {
		onMain(new Runnable() {
			public void run() {
				dismissNow();
			}
		});
	}

	private static void dismissNow() {
		try {
			if (_busyDialog != null && _busyDialog.isShowing()) _busyDialog.dismiss();
		} catch (Exception e) {
			// The activity that showed it is already gone.
		}
		_busyDialog = null;
	}

	//------------------------------------------------------------------------------------------------
	// Help overlays: a full-window picture over the activity, closed by a tap.
	//------------------------------------------------------------------------------------------------
	/**
	 * Shows the screen's help the first time only. Returns true when it showed it now.
	 */
	public static boolean showHelp(Activity a, HelpScreens screen) {
		String key = "help_" + screen.name();
		if (a == null || prefsBoolGet(key) || isHelpShowing()) return false;
		prefsBoolSet(key, true);
		_helpScreen = screen;
		_helpView = new ImageView(a);
		_helpView.setScaleType(ImageView.ScaleType.FIT_XY);
		_helpView.setImageResource(screen.drawable());
		_helpView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
				_helpView = null;
			}
		});
		a.addContentView(_helpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return true;
	}

	public static boolean isHelpShowing() {
		return _helpView != null && _helpView.getParent() != null;
	}

	/**
	 * Swaps the showing overlay's picture after an orientation change.
	 */
	public static void rotateHelp() {
		if (isHelpShowing()) _helpView.setImageResource(_helpScreen.drawable());
	}

	public static void resetTutorials() {
		for (HelpScreens screen : HelpScreens.values()) prefsBoolSet("help_" + screen.name(), false);
	}

	//------------------------------------------------------------------------------------------------
	// Pages: bible.css and bible.js come from the volume's urlbase folder (the page's base URL).
	//------------------------------------------------------------------------------------------------
	private static String page(String body, String[] cssFiles, String style) {
		StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">");
		for (String css : cssFiles)
			html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\">");
		html.append("<script type=\"text/javascript\" src=\"bible.js\"></script>");
		html.append("<style type=\"text/css\"> body{" + style + "}</style></head>");
		html.append(prefsBoolGet("night_mode") ? "<body class=\"night\">" : "<body>");
		return html.append(body).append("</body></html>").toString();
	}

	/**
	 * The paddings are real pixels, in the order top, left, bottom, right.
	 */
	public static String htmlForString(String body, int top, int left, int bottom, int right, Volume v) {
		return page(body, new String[] { "bible.css" }, "font-size: " + prefsIntGet("font_percent") + "%; padding: "
				+ getDIPs(top) + "px " + getDIPs(right) + "px " + getDIPs(bottom) + "px " + getDIPs(left) + "px;");
	}

	/**
	 * A page with extra style sheets; fontScale applies the font_percent preference.
	 */
	public static String htmlForString(String body, String[] cssFiles, boolean fontScale, Volume v) {
		String[] css = new String[cssFiles.length + 1];
		css[0] = "bible.css";
		System.arraycopy(cssFiles, 0, css, 1, cssFiles.length);
		return page(body, css, "font-size: " + (fontScale ? prefsIntGet("font_percent") : 100) + "%;");
	}

	/**
	 * The devotional's day, or the Bible chapter of the reference.
	 */
	public static String htmlForReference(Reference ref, int top, int left, int bottom, int right) {
		String body = ref.volume.isDevo() ? ((Devo) ref.volume).getDay(ref.day) : chapterHtml(ref);
		return htmlForString(body, top, left, bottom, right, ref.volume);
	}

	/**
	 * Verse spans of words; a cross-referenced word is a link "book_chapter_n:xref", a footnote a
	 * letter linking "book_chapter_n:fnot" after its word.
	 */
	private static String chapterHtml(Reference ref) {
		Bible bible = (Bible) ref.volume;
		String[] bc = new String[] { "" + ref.book, "" + ref.chapter };
		String prefix = ref.book + "_" + ref.chapter + "_";
		SparseArray<Integer> xrefs = marks(bible, "select number, verse, word from xrefs where book = ? and chapter = ?", bc);
		SparseArray<Integer> notes = marks(bible, "select number, verse, word from footnotes where book = ? and chapter = ?", bc);
		StringBuilder html = new StringBuilder("<h1 class=\"chapter\">" + TextUtils.htmlEncode(bible.getBookName(ref.book) + " " + ref.chapter) + "</h1>");
		Cursor cur = bible.rawQuery("select verse, text from verses where book = ? and chapter = ? order by verse", bc);
		if (cur != null) {
			while (cur.moveToNext()) {
				int v = cur.getInt(0);
				html.append("<span class=\"verse\" id=\"v" + v + "\" data-verse=\"" + v + "\"><sup class=\"vn\">" + v + "</sup> ");
				String[] words = cur.getString(1).trim().split("\\s+");
				for (int k = 0; k < words.length; k++) {
					if (k > 0) html.append(' ');
					String word = "<span class=\"w\">" + TextUtils.htmlEncode(words[k]) + "</span>";
					Integer n = xrefs.get(v * 1000 + k);
					html.append(n == null ? word : "<a href=\"" + prefix + n + ":xref\">" + word + "</a>");
					n = notes.get(v * 1000 + k);
					if (n != null)
						html.append("<sup class=\"fn\"><a href=\"" + prefix + n + ":fnot\">" + (char) ('a' + (n - 1) % 26) + "</a></sup>");
				}
				html.append("</span> ");
			}
			cur.close();
		}
		return html.toString();
	}

	/**
	 * Link numbers of a chapter keyed by verse * 1000 + word index.
	 */
	private static SparseArray<Integer> marks(Volume v, String sql, String[] args) {
		SparseArray<Integer> marks = new SparseArray<Integer>();
		Cursor cur = v.rawQuery(sql, args);
		if (cur != null) {
			while (cur.moveToNext())
				marks.put(cur.getInt(1) * 1000 + cur.getInt(2), cur.getInt(0));
			cur.close();
		}
		return marks;
	}

	//------------------------------------------------------------------------------------------------
	// XML and files
	//------------------------------------------------------------------------------------------------
	public static Document loadXMLFromString(String xml) throws Exception {
		return loadXML(new InputSource(new StringReader(xml)));
	}

	public static Document loadXMLFromStream(InputStream in) throws Exception {
		return loadXML(new InputSource(in));
	}

	private static Document loadXML(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(source);
	}

	public static String getTextContentFromElement(Element e) {
		String text = e.getTextContent();
		return text == null ? "" : text;
	}

	/**
	 * The whole file as UTF-8 text, or "" when it cannot be read.
	 */
	public static String readFile(String path) {
		try {
			File f = new File(path);
			byte[] data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) break;
					read += n;
				}
			} finally {
				in.close();
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to read " + path);
			return "";
		}
	}

	public static String stripExtension(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot > filename.lastIndexOf('/') ? filename.substring(0, dot) : filename;
	}

	//------------------------------------------------------------------------------------------------
	// Products and resources
	//------------------------------------------------------------------------------------------------
	/**
	 * Fills Volumes.products() from filesDir/products.xml in document order: categories as
	 * headers with negative ids, installed products as their local volumes (flagged when the
	 * catalogue has a newer version), the rest as remote volumes. Without forceLoad a filled list
	 * is kept.
	 */
	public static void parseProducts(Context c, boolean forceLoad) {
		ArrayList<Volume> products = Volumes.products();
		if (!forceLoad && products.size() > 0) return;
		File file = new File(c.getFilesDir(), "products.xml");
		if (!file.exists()) return;
		ArrayList<Volume> list = new ArrayList<Volume>();
		String missing = prefsStringGet("missing_bibles");
		try {
			Document doc = loadXMLFromStream(new FileInputStream(file));
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) continue;
				Element e = (Element) n;
				int id = Integer.parseInt(e.getAttribute("id"));
				if (e.getTagName().equals("category")) {
					Volume header = new Volume(id);
					header.name = e.getAttribute("name");
					list.add(header);
					continue;
				}
				int version = e.getAttribute("version").length() > 0 ? Integer.parseInt(e.getAttribute("version")) : 1;
				Volume local = Volumes.getLocal(id);
				if (local != null) {
					if (version > local.version) local.updateAvailable = true;
					list.add(local);
					continue;
				}
				int type = e.getAttribute("type").length() > 0 ? Integer.parseInt(e.getAttribute("type")) : 1;
				// A devotional is made at its would-be install place; with no database there it is remote.
				Volume v = type == 4 ? new Devo(id, new File(prefsStringGet("storagePath") + id + "/" + Volumes.DB_FILE)) : new Bible(id);
				for (Volume.VolumeType t : Volume.VolumeType.values())
					if (t.getValue() == type) v.volumeType = t;
				v.name = e.getAttribute("name");
				v.abbreviation = e.getAttribute("abbreviation");
				v.language = e.getAttribute("language");
				v.version = version;
				v.appStoreID = e.getAttribute("appStoreID");
				v.author = e.getAttribute("author");
				v.publisher = e.getAttribute("publisher");
				v.streamable = e.getAttribute("streamable").equals("1");
				v.updateAvailable = e.getAttribute("updateAvailable").equals("1") || (missing != null && missing.contains("," + id + ","));
				v.description = childText(e, "description");
				v.summary = childText(e, "summary");
				v.legal = childText(e, "legal");
				list.add(v);
			}
		} catch (Exception ex) {
			Log.d("Lanmeria", "Error parsing products.xml - " + ex.getMessage());
			return;
		}
		synchronized (products) {
			products.clear();
			products.addAll(list);
		}
	}

	private static String childText(Element e, String tag) {
		Node n = e.getElementsByTagName(tag).item(0);
		return n == null ? null : getTextContentFromElement((Element) n);
	}

	/**
	 * Pictures (images, maps, charts) open in the image viewer, everything else in the HTML viewer.
	 * Local files live in the volume's data folder.
	 */
	public static void showResource(Context c, ResourceItem item) {
		String file = item.filename == null ? "" : item.filename;
		String path = file.startsWith("http") ? file : prefsStringGet("storagePath") + item.volumeIdentifier + "/data/" + file;
		String lower = file.toLowerCase();
		boolean picture = item.isOfType(ResourceItemType.ResourceItemTypeImage) || item.isOfType(ResourceItemType.ResourceItemTypeMap)
				|| item.isOfType(ResourceItemType.ResourceItemTypeChart) || lower.endsWith(".jpg") || lower.endsWith(".png");
		Intent intent = new Intent(c, picture ? ImageResourceActivity.class : HtmlActivity.class);
		intent.putExtra("filename", path);
		if (picture) {
			intent.putExtra("title", item.title == null ? "" : item.title);
			intent.putExtra("caption", item.caption == null ? "" : item.caption);
		}
		if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}
}
