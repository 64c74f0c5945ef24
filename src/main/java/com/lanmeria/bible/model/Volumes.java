package com.lanmeria.bible.model;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The installed volumes (locals) and the catalogue of products.
 */
public class Volumes {
	private static volatile SparseArray<Volume> _locals = new SparseArray<Volume>();
	private static final ArrayList<Volume> _products = new ArrayList<Volume>();

	public static SparseArray<Volume> locals() { return _locals; }
	public static ArrayList<Volume> products() { return _products; }
	public static Volume get(int id) { return null; }
	public static Volume getLocal(int id) { return null; }
	public static boolean isComplete(int id) { return false; }
	public static synchronized void refreshLocals() { }
	public static void close() { }
	public static Volume getVolumeWithVerses() { return null; }
}
