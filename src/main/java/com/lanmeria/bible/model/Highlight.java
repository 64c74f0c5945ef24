/*
 * Holds one highlight: a word range in a referenced verse, its colour and timestamps.
 */
package com.lanmeria.bible.model;

import java.util.Date;

public class Highlight
{
	public long		identifier		= 0;
	public int		wordBegin;
	public int		wordEnd;
	public Reference reference;
	public int		color;
	
	public int		deleted;
	public Date	created;
	public Date	modified;
}
