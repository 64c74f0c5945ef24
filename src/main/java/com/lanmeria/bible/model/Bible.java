/*
 * Holds one Bible volume's book names, name lookup and chapter sizes, all built once in the
 * constructors by loadBooks. English names and the KJV counts come first, and then the volume's
 * own database rows replace them, so a volume without tables still has a full canon. Navigation
 * methods walk the sorted keys of books, and getVersesInBookAndChapter and getChaptersInBook read
 * chaptersVerses. getVerse, getXrefs and getFootnote each run one parameterised query per call.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.util.SparseArray;

import com.lanmeria.bible.SpeechRec;

import java.util.HashMap;
import java.util.Locale;

/**
 * A Bible, commentary or study Bible volume. Its database follows src/main/sql/bible.sql. A remote
 * Bible (no database) has the English book names and the KJV chapter and verse counts.
 */
public class Bible extends Volume {
	/** English book names in canonical order: the book grid's positions. */
	public static final String[] enbooks = new String[booksEnglish().size()];
	static {
		// SparseArray keeps its keys sorted, so valueAt(i) yields the names in ascending book-id
		// order, which is the position each name takes in enbooks.
		for (int i = 0; i < enbooks.length; i++)
			enbooks[i] = booksEnglish().valueAt(i);
	}
	/**
	 * Indexed by the same position as enbooks, so abbreviations[i] belongs to enbooks[i].
	 */
	public static final String[] abbreviations = { "Gen", "Exo", "Lev", "Num", "Deu", "Jos", "Jdg", "Rut",
		"1Sa", "2Sa", "1Ki", "2Ki", "1Ch", "2Ch", "Ezr", "Neh", "Est", "Job", "Psa", "Pro", "Ecc", "Son",
		"Isa", "Jer", "Lam", "Eze", "Dan", "Hos", "Joe", "Amo", "Oba", "Jon", "Mic", "Nah", "Hab", "Zep",
		"Hag", "Zec", "Mal", "Mat", "Mar", "Luk", "Joh", "Act", "Rom", "1Co", "2Co", "Gal", "Eph", "Php",
		"Col", "1Th", "2Th", "1Ti", "2Ti", "Tit", "Phm", "Heb", "Jas", "1Pe", "2Pe", "1Jo", "2Jo", "3Jo",
		"Jud", "Rev" };
	/**
	 * Spanish abbreviations, in the same position order as enbooks.
	 */
	public static final String[] abbrev_esp = { "Gn", "Éx", "Lv", "Nm", "Dt", "Jos", "Jue", "Rt",
		"1S", "2S", "1R", "2R", "1Cr", "2Cr", "Esd", "Neh", "Est", "Job", "Sal", "Pr", "Ec", "Cnt",
		"Is", "Jer", "Lm", "Ez", "Dn", "Os", "Jl", "Am", "Abd", "Jon", "Mi", "Nah", "Hab", "Sof",
		"Hag", "Zac", "Mal", "Mt", "Mr", "Lc", "Jn", "Hch", "Ro", "1Co", "2Co", "Gá", "Ef", "Fil",
		"Col", "1Ts", "2Ts", "1Ti", "2Ti", "Tit", "Flm", "He", "Stg", "1P", "2P", "1Jn", "2Jn", "3Jn",
		"Jud", "Ap" };
	/** Simplified script: the book grid uses it for volume 80, which Volume.getLanguage gives as zh_CN. */
	public static final String[] abbrev_cuv = { "创", "出", "利", "民", "申", "书", "士", "得",
		"撒上", "撒下", "王上", "王下", "代上", "代下", "拉", "尼", "斯", "伯", "诗", "箴", "传", "歌",
		"赛", "耶", "哀", "结", "但", "何", "珥", "摩", "俄", "拿", "弥", "鸿", "哈", "番",
		"该", "亚", "玛", "太", "可", "路", "约", "徒", "罗", "林前", "林后", "加", "弗", "腓",
		"西", "帖前", "帖后", "提前", "提后", "多", "门", "来", "雅", "彼前", "彼后", "约一", "约二", "约三",
		"犹", "启" };
	/** Traditional script: the book grid uses it for volume 22, which Volume.getLanguage gives as zh_TW. */
	public static final String[] abbrev_cuvs = { "創", "出", "利", "民", "申", "書", "士", "得",
		"撒上", "撒下", "王上", "王下", "代上", "代下", "拉", "尼", "斯", "伯", "詩", "箴", "傳", "歌",
		"賽", "耶", "哀", "結", "但", "何", "珥", "摩", "俄", "拿", "彌", "鴻", "哈", "番",
		"該", "亞", "瑪", "太", "可", "路", "約", "徒", "羅", "林前", "林後", "加", "弗", "腓",
		"西", "帖前", "帖後", "提前", "提後", "多", "門", "來", "雅", "彼前", "彼後", "約壹", "約貳", "約參",
		"猶", "啟" };
	/**
	 * Korean abbreviations, in the same position order as enbooks.
	 */
	public static final String[] abbrev_ko = { "창", "출", "레", "민", "신", "수", "삿", "룻",
		"삼상", "삼하", "왕상", "왕하", "대상", "대하", "스", "느", "에", "욥", "시", "잠", "전", "아",
		"사", "렘", "애", "겔", "단", "호", "욜", "암", "옵", "욘", "미", "나", "합", "습",
		"학", "슥", "말", "마", "막", "눅", "요", "행", "롬", "고전", "고후", "갈", "엡", "빌",
		"골", "살전", "살후", "딤전", "딤후", "딛", "몬", "히", "약", "벧전", "벧후", "요일", "요이", "요삼",
		"유", "계" };
	/** Verses per chapter of the 66 books (KJV), in the order of enbooks. */
	private static final String[] kjvVerses = {
		"31,25,24,26,32,22,24,22,29,32,32,20,18,24,21,16,27,33,38,18,34,24,20,67,34,35,46,22,35,43,55,32,20,31,29,43,36,30,23,23,57,38,34,34,28,34,31,22,33,26",
		"22,25,22,31,23,30,25,32,35,29,10,51,22,31,27,36,16,27,25,26,36,31,33,18,40,37,21,43,46,38,18,35,23,35,35,38,29,31,43,38",
		"17,16,17,35,19,30,38,36,24,20,47,8,59,57,33,34,16,30,37,27,24,33,44,23,55,46,34",
		"54,34,51,49,31,27,89,26,23,36,35,16,33,45,41,50,13,32,22,29,35,41,30,25,18,65,23,31,40,16,54,42,56,29,34,13",
		"46,37,29,49,33,25,26,20,29,22,32,32,18,29,23,22,20,22,21,20,23,30,25,22,19,19,26,68,29,20,30,52,29,12",
		"18,24,17,24,15,27,26,35,27,43,23,24,33,15,63,10,18,28,51,9,45,34,16,33",
		"36,23,31,24,31,40,25,35,57,18,40,15,25,20,20,31,13,31,30,48,25", "22,23,18,22",
		"28,36,21,22,12,21,17,22,27,27,15,25,23,52,35,23,58,30,24,42,15,23,29,22,44,25,12,25,11,31,13",
		"27,32,39,12,25,23,29,18,13,19,27,31,39,33,37,23,29,33,43,26,22,51,39,25",
		"53,46,28,34,18,38,51,66,28,29,43,33,34,31,34,34,24,46,21,43,29,53",
		"18,25,27,44,27,33,20,29,37,36,21,21,25,29,38,20,41,37,37,21,26,20,37,20,30",
		"54,55,24,43,26,81,40,40,44,14,47,40,14,17,29,43,27,17,19,8,30,19,32,31,31,32,34,21,30",
		"17,18,17,22,14,42,22,18,31,19,23,16,22,15,19,14,19,34,11,37,20,12,21,27,28,23,9,27,36,27,21,33,25,33,27,23",
		"11,70,13,24,17,22,28,36,15,44", "11,20,32,23,19,19,73,18,38,39,36,47,31", "22,23,15,17,14,14,10,17,32,3",
		"22,13,26,21,27,30,21,22,35,22,20,25,28,22,35,22,16,21,29,29,34,30,17,25,6,14,23,28,25,31,40,22,33,37,16,33,24,41,30,24,34,17",
		"6,12,8,8,12,10,17,9,20,18,7,8,6,7,5,11,15,50,14,9,13,31,6,10,22,12,14,9,11,12,24,11,22,22,28,12,40,22,13,17,13,11,5,26,17,11,9,14,20,23,19,9,6,7,23,13,11,11,17,12,8,12,11,10,13,20,7,35,36,5,24,20,28,23,10,12,20,72,13,19,16,8,18,12,13,17,7,18,52,17,16,15,5,23,11,13,12,9,9,5,8,28,22,35,45,48,43,13,31,7,10,10,9,8,18,19,2,29,176,7,8,9,4,8,5,6,5,6,8,8,3,18,3,3,21,26,9,8,24,13,10,7,12,15,21,10,20,14,9,6",
		"33,22,35,27,23,35,27,36,18,32,31,28,25,35,33,33,28,24,29,30,31,29,35,34,28,28,27,28,27,33,31",
		"18,26,22,16,20,12,29,17,18,20,10,14", "17,17,11,16,16,13,13,14",
		"31,22,26,6,30,13,25,22,21,34,16,6,22,32,9,14,14,7,25,6,17,25,18,23,12,21,13,29,24,33,9,20,24,17,10,22,38,22,8,31,29,25,28,28,25,13,15,22,26,11,23,15,12,17,13,12,21,14,21,22,11,12,19,12,25,24",
		"19,37,25,31,31,30,34,22,26,25,23,17,27,22,21,21,27,23,15,18,14,30,40,10,38,24,22,17,32,24,40,44,26,22,19,32,21,28,18,16,18,22,13,30,5,28,7,47,39,46,64,34",
		"22,22,66,22,22",
		"28,10,27,17,17,14,27,18,11,22,25,28,23,23,8,63,24,32,14,49,32,31,49,27,17,21,36,26,21,26,18,32,33,31,15,38,28,23,29,49,26,20,27,31,25,24,23,35",
		"21,49,30,37,31,28,28,27,27,21,45,13", "11,23,5,19,15,11,16,14,17,15,12,14,16,9", "20,32,21",
		"15,16,15,13,27,14,17,14,15", "21", "17,10,10,11", "16,13,12,13,15,16,20", "15,13,19", "17,20,19",
		"18,15,20", "15,23", "21,13,10,14,11,15,14,23,17,12,17,14,9,21", "14,17,18,6",
		"25,23,17,25,48,34,29,34,38,42,30,50,58,36,39,28,27,35,30,34,46,46,39,51,46,75,66,20",
		"45,28,35,41,43,56,37,38,50,52,33,44,37,72,47,20",
		"80,52,38,44,39,49,50,56,62,42,54,59,35,35,32,31,37,43,48,47,38,71,56,53",
		"51,25,36,54,47,71,53,59,41,42,57,50,38,31,27,33,26,40,42,31,25",
		"26,47,26,37,42,15,60,40,43,48,30,25,52,28,41,40,34,28,41,38,40,30,35,27,27,32,44,31",
		"32,29,31,25,21,23,25,39,33,21,36,21,14,23,33,27", "31,16,23,21,13,20,40,13,27,33,34,31,13,40,58,24",
		"24,17,18,18,21,18,16,24,15,18,33,21,14", "24,21,29,31,26,18", "23,22,21,32,33,24", "30,30,21,23",
		"29,23,25,18", "10,20,13,18,28", "12,17,18", "20,15,16,16,25,21", "18,26,17,22", "16,15,15", "25",
		"14,18,19,16,14,20,28,13,28,39,40,29,25", "27,26,18,17,20", "25,25,22,19,14", "21,22,18", "10,29,24,21,21",
		"13", "14", "25", "20,29,22,11,14,17,17,13,21,11,19,17,18,20,8,21,18,24,21,15,27,21"
	};
	/**
	 * Returned by getVerse when the query yields no row or no cursor.
	 */
	public static final String VERSE_NOT_FOUND = "Verse not found.";

	/** Lower-case (Locale.ENGLISH) name or abbreviation to book id. */
	public HashMap<String, Integer> bookNameID;
	/** This volume's own book names by book id. */
	public SparseArray<String> books = new SparseArray<String>();
	/** Book id to the verse count of each chapter ([0] = chapter 1). */
	public SparseArray<int[]> chaptersVerses = new SparseArray<int[]>();

	/**
	 * loadBooks runs after super so that rawQuery can use whatever database the Volume constructor
	 * opened.
	 */
	public Bible(int ident) {
		super(ident);
		loadBooks();
	}

	/**
	 * Same loading as the id-only constructor.
	 */
	public Bible(int ident, String pathString) {
		super(ident, pathString);
		loadBooks();
	}

	/**
	 * Starts from the spoken-name map, the English names and the KJV counts, then takes this
	 * volume's own names and counts from its database.
	 */
	private void loadBooks() {
		// Copies the shared spoken-name map so that this volume's additions never change
		// SpeechRec.bookID. Later puts overwrite earlier ones for the same key, so database names
		// win over English names, which win over spoken names.
		bookNameID = new HashMap<String, Integer>(SpeechRec.bookID);
		SparseArray<String> en = booksEnglish();
		for (int i = 0; i < en.size(); i++) {
			bookNameID.put(en.valueAt(i).toLowerCase(Locale.ENGLISH), en.keyAt(i));
			// kjvVerses is read by the position i of the sorted booksEnglish keys, so both must
			// list books in the same order. For Genesis, "31,25,…" gives verses[0] = 31, the count
			// for chapter 1.
			String counts[] = kjvVerses[i].split(",");
			int verses[] = new int[counts.length];
			for (int c = 0; c < counts.length; c++)
				verses[c] = Integer.parseInt(counts[c]);
			chaptersVerses.put(en.keyAt(i), verses);
		}
		// A null cursor (no database) skips this step and keeps only the English and KJV data.
		Cursor cursor = rawQuery("select id, name, abbreviation from books order by id");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				books.put(cursor.getInt(0), cursor.getString(1));
				// Keys are lower-cased with Locale.ENGLISH, so lookups must lower-case the same
				// way to match.
				bookNameID.put(cursor.getString(1).toLowerCase(Locale.ENGLISH), cursor.getInt(0));
				if (!cursor.isNull(2))
					bookNameID.put(cursor.getString(2).toLowerCase(Locale.ENGLISH), cursor.getInt(0));
			}
			cursor.close();
		}
		// With no books rows, the volume takes the English names so that navigation still has keys
		// to walk.
		if (books.size() == 0)
			books = en.clone();
		// Grouping gives one row per chapter with its highest verse number. Ordering chapters
		// descending makes the first row of each book the last chapter, whose number sets the
		// array length.
		cursor = rawQuery("select book, chapter, max(verse) from verses group by book, chapter order by book, chapter desc");
		if (cursor != null) {
			int book = 0, verses[] = null;
			// each book's last chapter comes first and sizes the book's array
			while (cursor.moveToNext()) {
				// A new book id starts a fresh array, which replaces the KJV counts for that book.
				// For rows (1,50,26), (1,49,33), the first creates int[50] and sets verses[49] =
				// 26.
				if (cursor.getInt(0) != book) {
					book = cursor.getInt(0);
					verses = new int[cursor.getInt(1)];
					chaptersVerses.put(book, verses);
				}
				// Chapters that have no rows in verses keep a count of 0.
				verses[cursor.getInt(1) - 1] = cursor.getInt(2);
			}
			cursor.close();
		}
	}

	/** The English name of a book id (no volume needed). */
	public static String getBook(int bookId) {
		// SparseArray.get returns null for an id that has no English name.
		return booksEnglish().get(bookId);
	}

	public String getBookName(int book) {
		String name = books.get(book);
		// Falls back to the English name when the database has no name for this id.
		return name != null ? name : getBook(book);
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	/** Plain text of one verse, or "Verse not found.". */
	public String getVerse(int book, int chapter, int verse) {
		String text = VERSE_NOT_FOUND;
		// Bound arguments are passed as strings, so the ints are concatenated onto "".
		Cursor cursor = rawQuery("select text from verses where book = ? and chapter = ? and verse = ?",
				new String[] { "" + book, "" + chapter, "" + verse });
		if (cursor != null) {
			// Only the first matching row is used.
			if (cursor.moveToFirst())
				text = cursor.getString(0);
			cursor.close();
		}
		return text;
	}

	/**
	 * The references of cross-reference link xrefNum of a chapter ("b/c/v" or "b/c/v-e" items
	 * separated by ";"), in this volume; null when there is none.
	 */
	public Reference[] getXrefs(int book, int chapter, int xrefNum) {
		Reference refs[] = null;
		Cursor cursor = rawQuery("select refs from xrefs where book = ? and chapter = ? and number = ?",
				new String[] { "" + book, "" + chapter, "" + xrefNum });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// For "40/5/3-7; 43/3/16", the items are "40/5/3-7" and " 43/3/16". trim removes
				// the space that follows a ";".
				String items[] = cursor.getString(0).split(";");
				refs = new Reference[items.length];
				for (int i = 0; i < items.length; i++) {
					// Splitting on "/" or "-" gives ["40","5","3","7"] for a range and three parts
					// for a single verse.
					String bcv[] = items[i].trim().split("[/-]");
					refs[i] = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(bcv[0]),
							Integer.parseInt(bcv[1]), Integer.parseInt(bcv[2]), this);
					// A fourth part is the range end: endVerse is set to 7 in the example above.
					if (bcv.length > 3)
						refs[i].endVerse = Integer.parseInt(bcv[3]);
				}
			}
			cursor.close();
		}
		return refs;
	}

	/** Footnote n of a chapter (HTML), or null. */
	public String getFootnote(int book, int chapter, int n) {
		String text = null;
		Cursor cursor = rawQuery("select text from footnotes where book = ? and chapter = ? and number = ?",
				new String[] { "" + book, "" + chapter, "" + n });
		if (cursor != null) {
			if (cursor.moveToFirst())
				text = cursor.getString(0);
			cursor.close();
		}
		return text;
	}

	public int getVersesInBookAndChapter(int book, int chapter) {
		int verses[] = chaptersVerses.get(book);
		// Chapters are 1-based. An unknown book or an out-of-range chapter gives 0 rather than an
		// exception.
		return (verses != null && chapter >= 1 && chapter <= verses.length) ? verses[chapter - 1] : 0;
	}

	// Navigation walks the book ids of this volume; they have gaps, so not +/-1.
	@Override public int getBookBefore(int book) {
		int before = 0;
		// Keys are ascending, so the scan stops at the first key that is not below book. For keys
		// 1, 2, 5, getBookBefore(5) gives 2, and getBookBefore(1) gives 0, meaning there is none.
		for (int i = 0; i < books.size() && books.keyAt(i) < book; i++)
			before = books.keyAt(i);
		return before;
	}

	@Override public int getBookAfter(int book) {
		// Returns the first key greater than book. For keys 1, 2, 5, getBookAfter(2) gives 5, and
		// getBookAfter(5) gives 0.
		for (int i = 0; i < books.size(); i++)
			if (books.keyAt(i) > book)
				return books.keyAt(i);
		return 0;
	}

	@Override public int getChaptersInBook(int book) {
		int verses[] = chaptersVerses.get(book);
		// The chapter count is the length of the array that loadBooks sized from the last chapter.
		return verses != null ? verses.length : 0;
	}

	@Override public int getFirstBook() {
		// Keys are sorted, so index 0 is the lowest book id.
		return books.keyAt(0);
	}

	@Override public int getLastBook() {
		// The last index holds the highest book id.
		return books.keyAt(books.size() - 1);
	}

	@Override public boolean isFirstBook(int book) {
		// Using <= treats any id below the first book as first as well.
		return book <= getFirstBook();
	}

	@Override public boolean isLastBook(int book) {
		// Using >= treats any id above the last book as last as well.
		return book >= getLastBook();
	}
}
