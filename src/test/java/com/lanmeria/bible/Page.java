package com.lanmeria.bible;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

/**
 * The chapter page's script (bible.js) for Robolectric's WebView, which runs none: a
 * "javascript:JAVA.JSReturn(expr)" call is answered at once through the page's bridge, from a plain
 * layout of the page it loaded. Verse v is one line, its top at LINE * v CSS px and HEIGHT high; word k
 * of it starts at LEFT + STEP * k and is WIDTH wide; a footnote marker fills the gap after its word.
 * Use with @Config(shadows = Page.class).
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
	public static final int LINE = 30, HEIGHT = 20, LEFT = 20, STEP = 60, WIDTH = 50;

	private static final Pattern CALL = Pattern.compile("(?s)javascript:JAVA\\.(JSReturn\\w*)\\((.*)\\)");
	private static final Pattern TOKEN = Pattern.compile("<span class=\"verse\" id=\"v(\\d+)\""
			+ "|(?:<a href=\"([^\"]*)\">)?<span class=\"w\">([^<]*)</span>|<sup class=\"fn\"><a href=\"([^\"]*)\">");

	/** A word of the page: its text, and the hrefs of its cross reference and of the footnote after it. */
	static class Word {
		String text, xref, footnote;
	}

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		Matcher m = CALL.matcher(url);
		Object bridge = getJavascriptInterface("JAVA");
		if (!m.matches() || !(bridge instanceof StudyModeChapter)) return;
		String answer = answer(m.group(2));
		if (answer == null) return;
		try {
			bridge.getClass().getMethod(m.group(1), String.class).invoke(bridge, answer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The verses of the page it loaded, each a list of its words. */
	TreeMap<Integer, ArrayList<Word>> verses() {
		TreeMap<Integer, ArrayList<Word>> verses = new TreeMap<Integer, ArrayList<Word>>();
		ArrayList<Word> words = null;
		Matcher m = TOKEN.matcher(getLastLoadDataWithBaseURL() == null ? "" : getLastLoadDataWithBaseURL().data);
		while (m.find()) {
			if (m.group(1) != null) verses.put(Integer.parseInt(m.group(1)), words = new ArrayList<Word>());
			else if (m.group(3) != null && words != null) {
				Word w = new Word();
				w.text = m.group(3).replace("&#39;", "'").replace("&quot;", "\"").replace("&amp;", "&");
				w.xref = m.group(2);
				words.add(w);
			}
			else if (words != null && !words.isEmpty()) words.get(words.size() - 1).footnote = m.group(4);
		}
		return verses;
	}

	private String answer(String expr) {
		Matcher m = Pattern.compile("(?s)([\\w.]+)\\((.*)\\)").matcher(expr);
		if (expr.equals("window.pageXOffset")) return "0";
		if (!m.matches()) return null;
		String f = m.group(1);
		String[] a = m.group(2).split(",");
		TreeMap<Integer, ArrayList<Word>> verses = verses();
		if (f.equals("getVerse")) {
			Integer v = verses.floorKey(Integer.parseInt(a[1].trim()) / LINE);
			return v == null ? "not_found" : "" + v;
		}
		if (f.equals("getLink")) {
			int x = Integer.parseInt(a[0].trim()), y = Integer.parseInt(a[1].trim());
			ArrayList<Word> words = verses.get(y / LINE);
			int k = (x - LEFT) / STEP;
			if (words == null || y % LINE >= HEIGHT || x < LEFT || k >= words.size()) return "not_found";
			String href = (x - LEFT) % STEP < WIDTH ? words.get(k).xref : words.get(k).footnote;
			return href == null ? "not_found" : href;
		}
		if (f.equals("getWordRects")) {
			int v = Integer.parseInt(a[0].trim());
			StringBuilder sb = new StringBuilder();
			ArrayList<Word> words = verses.containsKey(v) ? verses.get(v) : new ArrayList<Word>();
			for (int k = 0; k < words.size(); k++) {
				if (k > 0) sb.append('|');
				sb.append(a.length > 1 ? words.get(k).text : (LEFT + STEP * k) + "," + LINE * v + "," + WIDTH + "," + HEIGHT);
			}
			return sb.toString();
		}
		if (f.equals("getScrollHeight")) return "" + LINE * (verses.isEmpty() ? 1 : verses.lastKey() + 2);
		if (f.equals("addResources")) {
			// each resource box goes at the left before its verse, below the boxes already there
			try {
				JSONArray list = new JSONArray(m.group(2).replaceFirst("^eval\\('", "").replaceFirst("'\\)$", "")), out = new JSONArray();
				TreeMap<Integer, Integer> below = new TreeMap<Integer, Integer>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject box = list.getJSONObject(i);
					int v = box.getInt("verse"), y = LINE * v + (below.containsKey(v) ? below.get(v) : 0);
					below.put(v, y - LINE * v + Integer.parseInt(box.getString("height").replace("px", "")));
					JSONArray res = box.getJSONArray("resources");
					for (int j = 0; j < res.length(); j++)
						out.put(new JSONObject().put("id", res.getJSONObject(j).getInt("id")).put("x", LEFT).put("y", y));
				}
				return out.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		if (f.matches("setHighlight|clearHighlight|markComplete|gotoVerse")) return "";
		return null;
	}

	/** The centre of word k of verse v on the screen, for a chapter at scroll 0 (y as the gesture overlay sees it). */
	public static int[] wordPoint(int v, int k) {
		return new int[] { LEFT + STEP * k + WIDTH / 2, LINE * v + HEIGHT / 2 };
	}
}
