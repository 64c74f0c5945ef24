/*
 * Turns the text of a speech recognition result into a Bible location. The constructor records
 * whether any activity handles the speech recognition intent. processResult rewrites known
 * mishearings in the top candidate into book names or ordinal digits and passes the cleaned text
 * to doSearch. doSearch first tries chapter-only forms (isRelative), then forms that name a book
 * (isReference), which look the book up in bookID. Results are left in the book, chapter and verse
 * fields for the caller to read after a true return.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechRec {

	/**
	 * All patterns are anchored to the whole string. \w+ takes a single word, so a book name with
	 * spaces can only match in its underscore form. [1-3]+ is the numbered-book prefix produced by
	 * the ordinal rewrites.
	 */
	static final Pattern re_numBookChapterVerse = Pattern.compile("^([1-3]+)\\s+(\\w+)\\s+([0-9]+):([0-9]+)$");
	/**
	 * Group 4 accepts trailing range text, such as "-18" in "john 3:16-18", so the match still
	 * succeeds. Only groups 1 to 3 are read.
	 */
	static final Pattern re_bookChapterVerse = Pattern.compile("^(\\w+)\\s+([0-9]+):([0-9]+)([-0-9,:]*)$");
	static final Pattern re_chapterVerse = Pattern.compile("^([0-9]+):([0-9]+)$");
	static final Pattern re_number = Pattern.compile("^([0-9]+)$");
	static final Pattern re_numBook = Pattern.compile("^([1-3]+)\\s+(\\w+)$");
	static final Pattern re_book = Pattern.compile("^(\\w+)$");
	static final Pattern re_bookNumber = Pattern.compile("^(\\w+)\\s+([0-9]+)$");
	static final Pattern re_numBookChapter = Pattern.compile("^([1-3]+)\\s+(\\w+)\\s+([0-9]+)$");


	public static final int COMMAND_TYPE = 10;
	public static final int LOCATION_TYPE = 10;

	/**
	 * True only when the package manager found at least one activity for the speech intent.
	 */
	private boolean active = false;
	
	/**
	 * Output of the last successful parse. isRelative sets only chapter, or chapter and verse, and
	 * leaves book as it was.
	 */
	int book;
	int chapter;
	int verse;

	/**
	 * Keys are lowercase full names, singular forms and short forms. Numbered books are keyed as
	 * digit, space and name, which is the form isReference builds from group 1, a space and group
	 * 2.
	 */
	public static final HashMap<String, Integer> bookID = new HashMap<String, Integer>();
	static{
		bookID.put("gen", 1);
		bookID.put("genesis", 1);

		bookID.put("exodus", 2);
		bookID.put("exo", 2);

		bookID.put("leviticus", 3);
		bookID.put("lev", 3);

		bookID.put("number", 4);
		bookID.put("numbers", 4);
		bookID.put("num", 4);


		bookID.put("deuteronomy", 5);


		bookID.put("joshua", 6);
		bookID.put("josh", 6);


		bookID.put("judge", 7);
		bookID.put("judges", 7);

		bookID.put("ruth", 8);


		bookID.put("1 samuel", 9);
		bookID.put("1 sam", 9);


		bookID.put("2 samuel", 10);
		bookID.put("2 sam", 10);


		bookID.put("1 king", 11);
		bookID.put("2 king", 12);
		bookID.put("1 kings", 11);
		bookID.put("2 kings", 12);
		bookID.put("1 chronicle", 13);
		bookID.put("2 chronicle", 14);
		bookID.put("1 chronicles", 13);
		bookID.put("2 chronicles", 14);

		bookID.put("ezra", 15);


		bookID.put("nehemiah", 16);


		bookID.put("esther", 19);


		bookID.put("job", 22);


		bookID.put("psalms", 23);
		bookID.put("psalm", 23);


		bookID.put("proverb", 24);
		bookID.put("proverbs", 24);
		bookID.put("prov", 24);

		bookID.put("ecclesiastes", 25);
		bookID.put("song of solomon", 26);
		// The underscore key is the one that actually matches, because isReference turns "song of
		// solomon" into this form before matching the single-word patterns.
		bookID.put("song_of_solomon", 26);
		bookID.put("isaiah", 29);

		bookID.put("jeremiah", 30);
		bookID.put("jer", 30);

		bookID.put("lamentation", 31);
		bookID.put("lamentations", 31);
		bookID.put("lam", 31);

		bookID.put("ezekiel", 33);
		bookID.put("daniel", 34);
		bookID.put("dan", 34);

		bookID.put("hosea", 35);
		bookID.put("joel", 36);
		bookID.put("amos", 37);
		bookID.put("obadiah", 38);
		bookID.put("jonah", 39);
		bookID.put("micah", 40);
		bookID.put("nahum", 41);
		bookID.put("habakkuk", 42);
		bookID.put("hab", 42);
		bookID.put("zephaniah", 43);
		bookID.put("zep", 43);

		bookID.put("haggai", 44);
		bookID.put("hag", 44);

		bookID.put("zechariah", 45);
		bookID.put("zec", 45);
		
		bookID.put("malachi", 46);
		bookID.put("mal", 46);
		
		bookID.put("matthew", 47);
		bookID.put("matt", 47);
		
		bookID.put("mark", 48);
		bookID.put("luke", 49);
		bookID.put("john", 50);
		bookID.put("acts", 51);
		bookID.put("act", 51);

		bookID.put("romans", 52);
		bookID.put("roman", 52);
		bookID.put("rom", 52);

		bookID.put("1 corinthians", 53);
		bookID.put("1 corinthian", 53);
		bookID.put("1 cor", 53);

		bookID.put("2 corinthian", 54);
		bookID.put("2 corinthians", 54);
		bookID.put("2 cor", 54);
		
		bookID.put("galatian", 55);
		bookID.put("galatians", 55);
		bookID.put("gal", 55);
		
		bookID.put("ephesian", 56);
		bookID.put("ephesians", 56);

		bookID.put("philippian", 57);
		bookID.put("philippians", 57);
		bookID.put("phil", 57);

		bookID.put("colossian", 58);
		bookID.put("colossians", 58);
		bookID.put("col", 58);

		bookID.put("1 thessalonian", 59);
		bookID.put("1 thessalonians", 59);
		
		bookID.put("2 thessalonian", 60);
		bookID.put("2 thessalonians", 60);
		
		bookID.put("1 timothy", 61);
		bookID.put("1 tim", 61);

		bookID.put("2 timothy", 62);
		bookID.put("2 tim", 62);
		
		bookID.put("titus", 63);
		bookID.put("philemon", 64);
		
		bookID.put("hebrew", 65);
		bookID.put("hebrews", 65);
		bookID.put("heb", 65);
		
		bookID.put("james", 66);
		bookID.put("1 peter", 67);
		bookID.put("2 peter", 68);
		bookID.put("1 john", 69);
		bookID.put("1 johns", 69);

		bookID.put("2 john", 70);
		bookID.put("2 johns", 70);
		
		bookID.put("3 john", 71);
		bookID.put("3 johns", 71);
		
		bookID.put("jude", 72);
		bookID.put("revelation", 73);
		bookID.put("revelations", 73);
		bookID.put("rev", 73);
	}

	public SpeechRec(Context context){
		//check for presence of voice rec activity
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0){
			this.active = true;
		}
	}
	
	public boolean isActive(){
		return active;
	}

	/**
	 * Only the top candidate is used, and an empty list throws. Known mishearings are rewritten
	 * token by token, unmatched tokens are copied with a trailing space, and the joined text is
	 * trimmed. Returns true when a place was found: book (only for a named book), chapter and verse
	 * then hold it.
	 */
	public boolean processResult(ArrayList<String> rawresult){
		StringBuffer strbuf = new StringBuffer();
		// "how to cook" is replaced as a whole phrase before tokenizing, since the tokenizer would
		// split it into words. For example, "first corinthians 13:4" becomes "1 corinthians 13:4",
		// which yields book 53, chapter 13 and verse 16's pattern equivalent of verse 4.
		StringTokenizer tokenizer = new StringTokenizer(rawresult.get(0).replace("how to cook", "habakkuk"));
		while (tokenizer.hasMoreTokens()){

			String str = tokenizer.nextToken();
			if(str.equalsIgnoreCase("first")){
				strbuf.append("1 ");
			}
			else if(str.equalsIgnoreCase("second")){
				strbuf.append("2 ");
			}
			else if(str.equalsIgnoreCase("to")){
				// Both "to" and "too" become the digit 2 wherever they appear in the phrase.
				strbuf.append("2 ");
			}
			else if(str.equalsIgnoreCase("too")){
				strbuf.append("2 ");
			}
			else if(str.equalsIgnoreCase("third")){
				strbuf.append("3 ");
			}
			else if(str.equalsIgnoreCase("tree")){
				strbuf.append("3 ");
			}
			else if(str.equalsIgnoreCase("ax")){
				strbuf.append("acts ");
			}
			else if(str.equalsIgnoreCase("x")){
				strbuf.append("acts ");
			}
			else if(str.equalsIgnoreCase("filename")){
				strbuf.append("philemon ");
			}
			else if(str.equalsIgnoreCase("philippines")){
				strbuf.append("philippians ");
			}
			else if(str.equalsIgnoreCase("illusions")){
				strbuf.append("galatians ");
			}
			else if(str.equalsIgnoreCase("delusions")){
				strbuf.append("galatians ");
			}
			else if(str.equalsIgnoreCase("dude")){
				strbuf.append("jude ");
			}
			else if(str.equalsIgnoreCase("nathan")){
				strbuf.append("nahum ");
			}
			else if(str.equalsIgnoreCase("malachite")){
				strbuf.append("malachi ");
			}
			else if(str.equalsIgnoreCase("malakai")){
				strbuf.append("malachi ");
			}
			else if(str.equalsIgnoreCase("titis")){
				strbuf.append("titus ");
			}
			else if(str.equalsIgnoreCase("thanks")){
				strbuf.append("titus ");
			}
			else if(str.equalsIgnoreCase("habbakuk")){
				strbuf.append("habakkuk ");
			}
			else if(str.equalsIgnoreCase("abacus")){
				strbuf.append("habakkuk ");
			}
			else if(str.equalsIgnoreCase("zachariah")){
				strbuf.append("zechariah ");
			}
			else if(str.equalsIgnoreCase("jose")){
				strbuf.append("hosea ");
			}
			else if(str.equalsIgnoreCase("esra")){
				strbuf.append("ezra ");
			}
			else if(str.equalsIgnoreCase("as")){
				strbuf.append("ezra ");
			}
			else if(str.equalsIgnoreCase("rough")){
				// Filler words such as this one are dropped entirely instead of being copied.
				continue;
			}
			else if(str.equalsIgnoreCase("route")){
				strbuf.append("ruth ");
			}
			else if(str.equalsIgnoreCase("annual")){
				strbuf.append("samuel ");
			}
			else if(str.equalsIgnoreCase("mica")){
				strbuf.append("micah ");
			}
			else if(str.equalsIgnoreCase("vagina")){
				strbuf.append("obadiah ");
			}
			else if(str.equalsIgnoreCase("oh")){
				strbuf.append("obadiah ");
				// Scanning stops here, so later tokens are discarded. For example, "oh 3" becomes
				// "obadiah", which matches re_book and gives book 38, chapter 1, verse 1.
				break;
			}
			else if(str.equalsIgnoreCase("phylum")){
				strbuf.append("philemon ");
			}
			else if(str.equalsIgnoreCase("on") || str.equalsIgnoreCase("a")){
				continue;
			}
			else if(str.equalsIgnoreCase("zappa")){
				strbuf.append("zephaniah ");
			}
			else if(str.equalsIgnoreCase("nya")){
				continue;
			}
			else if(str.equalsIgnoreCase("weapon")){
				strbuf.append("zephaniah ");
			}
			else if(str.equalsIgnoreCase("09")){
				continue;
			}
			else if(str.equalsIgnoreCase("yes")){
				strbuf.append("ecclesiastes ");
			}
			else if(str.equalsIgnoreCase("please")){
				continue;
			}
			else if(str.equalsIgnoreCase("hey")){
				strbuf.append("haggai ");
			}
			else if(str.equalsIgnoreCase("hi")){
				strbuf.append("haggai ");
			}
			else if(str.equalsIgnoreCase("guy")){
				continue;
			}
			else if(str.equalsIgnoreCase("e")){
				// A lone "e" becomes nehemiah only when the raw candidate contains the spelled-out
				// "e m i". Otherwise the token is dropped.
				if (rawresult.get(0).contains("e m i")){
					strbuf.append("nehemiah ");
				}
			}
			else strbuf.append(str+" ");
		}

		// trim removes the space appended after the last token.
		return doSearch(strbuf.toString().trim());

	}

	/**
	 * The order matters. For input "5", isReference would match re_book, set chapter and verse to
	 * 1 and then fail the lookup. Running isRelative first sets chapter 5 and returns true.
	 */
	private boolean doSearch(String string) {
		Log.d("Vellum", "searching for "+string);
		boolean ranquery = false;
		//try numbered chapter verse relative
		ranquery = isRelative(string);
		if(!ranquery){

			//see if book and chapter for navigate
			ranquery = isReference(string);
		}

		return ranquery;
	}

	private boolean isRelative(String string){
		// The text is lowercased before the replacement, so the multi-word book matches regardless
		// of case.
		String s = string.toLowerCase().replace("song of solomon", "song_of_solomon");
		boolean fail;

		fail = true;
		if(fail){
			Matcher m = re_chapterVerse.matcher(s);
			if(m.matches()){
				fail = false;
				// For example, "3:16" sets chapter 3 and verse 16. A bare number such as "5" sets
				// only the chapter.
				this.chapter = Integer.parseInt(m.group(1));
				this.verse = Integer.parseInt(m.group(2));
			}
		}

		if(fail){
			Matcher m = re_number.matcher(s);
			if(m.matches()){
				fail = false;
				this.chapter = Integer.parseInt(m.group(1));
			}
		}

		return !fail;

	}

	private boolean isReference(String string){
		String s = string.toLowerCase().replace("song of solomon", "song_of_solomon");
		boolean fail;
		String sBook = null;

		fail = true;
		if(fail){
			// Patterns go from most to least specific, and the first match wins. Forms without a
			// verse reset verse to 1.
			Matcher m = re_numBookChapterVerse.matcher(s);
			if(m.matches()){
				fail = false;
				// For example, "2 kings 5:3" gives sBook "2 kings", chapter 5 and verse 3.
				sBook = m.group(1) + " " + m.group(2);
				this.chapter = Integer.parseInt(m.group(3));
				this.verse = Integer.parseInt(m.group(4));
			}
		}

		if(fail){
			Matcher m = re_bookChapterVerse.matcher(s);
			if(m.matches()){
				fail = false;
				sBook = m.group(1);
				this.chapter = Integer.parseInt(m.group(2));
				this.verse = Integer.parseInt(m.group(3));
			}
		}

		if(fail){
			Matcher m = re_numBookChapter.matcher(s);
			if(m.matches()){
				fail = false;
				sBook = m.group(1) + " " + m.group(2);
				this.chapter = Integer.parseInt(m.group(3));
				this.verse = 1;
			}
		}

		if(fail){
			Matcher m = re_bookNumber.matcher(s);
			if(m.matches()){
				fail = false;
				sBook = m.group(1);
				this.chapter = Integer.parseInt(m.group(2));
				this.verse = 1;
			}
		}

		if(fail){
			Matcher m = re_numBook.matcher(s);
			if(m.matches()){
				fail = false;
				sBook = m.group(1) + " " + m.group(2);
				this.chapter = 1;
				this.verse = 1;
			}
		}

		if(fail){
			Matcher m = re_book.matcher(s);
			if(m.matches()){
				fail = false;
				sBook = m.group(1);
				this.chapter = 1;
				this.verse = 1;
			}
		}

		if(!fail){
			// Chapter and verse are already assigned when this lookup runs, so a false return can
			// still leave them changed while book stays as it was.
			Integer id = bookID.get(sBook.toLowerCase());
			if(id == null){
				fail = true;
			} else{
				this.book = id;
			}
		}

		return !fail;

	}

}
