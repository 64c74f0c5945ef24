/*
 * Record of one margin note: its verse reference, text, timestamps and stored deletion flag.
 */
package com.lanmeria.bible.model;

import java.util.Date;

public class MarginNote {
	
	public long identifier = 0;
	public Reference reference;
	public String text;
	
	public Date created;
	public Date modified;
	public int deleted;
	
}
