package com.lanmeria.bible.model;

import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;

/**
 * The installed volumes (locals) and the catalogue of products. A volume lives in
 * <storagePath><id>/ with its database DB_FILE; the marker db.complete means installed.
 */
public class Volumes {
	public static final String DB_FILE = "volume.db";

	// refreshLocals builds a new map and swaps it in, as it also runs on worker threads
	private static volatile SparseArray<Volume> _locals = new SparseArray<Volume>();
	private static final ArrayList<Volume> _products = new ArrayList<Volume>();

	/** The installed volumes by id (the live map: callers may remove entries). */
	public static SparseArray<Volume> locals() {
		return _locals;
	}

	/** The catalogue in document order; ids below 0 are category headers. AppSingleton.parseProducts fills it. */
	public static ArrayList<Volume> products() {
		return _products;
	}

	/** The installed volume, else the catalogue entry, else null. */
	public static Volume get(int id) {
		Volume v = getLocal(id);
		for (int i = 0; v == null && i < _products.size(); i++)
			if (_products.get(i).identifier == id)
				v = _products.get(i);
		return v;
	}

	public static Volume getLocal(int id) {
		return _locals.get(id);
	}

	public static boolean isComplete(int id) {
		return new File(AppSingleton.prefsStringGet("storagePath") + id + "/db.complete").exists();
	}

	/**
	 * Scans the storage folder for installed volumes (folders named by an id, which may be
	 * negative). An instance already registered with the same database is kept.
	 */
	public static synchronized void refreshLocals() {
		SparseArray<Volume> old = _locals;
		SparseArray<Volume> locals = new SparseArray<Volume>();
		File dirs[] = new File(AppSingleton.prefsStringGet("storagePath")).listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			if (!dirs[i].getName().matches("-?[0-9]+"))
				continue;
			int id = Integer.parseInt(dirs[i].getName());
			File db = new File(dirs[i], DB_FILE);
			if (!isComplete(id))
				continue;
			Volume v = old.get(id);
			if (v == null || !db.getPath().equals(v.path)) {
				v = new Volume(id, db.getPath());
				v.openVolume(); // reads info.type
				v.closeVolume();
				v = v.isDevo() ? new Devo(id, db) : new Bible(id, db.getPath());
			}
			locals.put(id, v);
		}
		_locals = locals;
	}

	public static void close() {
		SparseArray<Volume> locals = _locals;
		for (int i = 0; i < locals.size(); i++)
			locals.valueAt(i).closeVolume();
	}

	/** A local Bible with verse text, preferring the current reference's volume; null when none. */
	public static Volume getVolumeWithVerses() {
		Reference ref = AppSingleton.getReference();
		if (ref != null && ref.volume instanceof Bible && ref.volume.hasVerses())
			return ref.volume;
		SparseArray<Volume> locals = _locals;
		for (int i = 0; i < locals.size(); i++)
			if (locals.valueAt(i) instanceof Bible && locals.valueAt(i).hasVerses())
				return locals.valueAt(i);
		return null;
	}
}
