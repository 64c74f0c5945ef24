package com.lanmeria.bible.model;

import android.util.SparseArray;

import java.util.HashMap;

public class Bible extends Volume {
	public static String[] enbooks = new String[0];
	public static String[] abbreviations = new String[0];
	public static String[] abbrev_esp = new String[0];
	public static String[] abbrev_cuv = new String[0];
	public static String[] abbrev_cuvs = new String[0];
	public static String[] abbrev_ko = new String[0];

	public HashMap<String, Integer> bookNameID = new HashMap<String, Integer>();
	public SparseArray<String> books = new SparseArray<String>();
	public SparseArray<int[]> chaptersVerses = new SparseArray<int[]>();

	public Bible(int ident) { super(ident); }
	public Bible(int ident, String pathString) { super(ident, pathString); }

	public static String getBook(int bookId) { return booksEnglish().get(bookId); }
	public String getBookName(int book) { return books.get(book); }
	public String getVerse(int book, int chapter, int verse) { return "Verse not found."; }
	public String getAbbreviation() { return abbreviation; }
	public Reference[] getXrefs(int book, int chapter, int xrefNum) { return null; }
	public String getFootnote(int book, int chapter, int n) { return null; }
	public int getVersesInBookAndChapter(int book, int chapter) { return 0; }
	@Override public int getBookBefore(int book) { return 0; }
	@Override public int getBookAfter(int book) { return 0; }
	@Override public int getChaptersInBook(int book) { return 0; }
	@Override public int getFirstBook() { return 0; }
	@Override public int getLastBook() { return 0; }
	@Override public boolean isFirstBook(int book) { return false; }
	@Override public boolean isLastBook(int book) { return false; }
}
