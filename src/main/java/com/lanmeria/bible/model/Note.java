/*
 * Before saving a note whose parentIdentifier is 0 or more, derives its title and description from
 * the text. Blank text skips the save entirely.
 */
package com.lanmeria.bible.model;

public class Note extends StorageNode {
	
	public String text;
	
	public Note() {
		super();
		this.type = StorageNodes.ObjectTypeNote;
	}
	
	@Override
	public void save() {
		this.type = StorageNodes.ObjectTypeNote;
		if(this.parentIdentifier >= 0) {
			String t = this.text.trim();
			if(t.length()==0) 
				return;
			// E.g. "Hi\nsee\nthis" gives title "Hi" and description "see this". Either part is cut
			// to 149 characters when it is 150 or longer.
			int cr = t.indexOf('\n');
			if(cr==-1) { // no line break
				if(t.length() < 150) {
					this.title = t;
					this.description = "";
				} else {
					this.title = t.substring(0,149);
					this.description = "";
				}
			} else {
				this.title = t.substring(0,cr);
				
				t = t.substring(cr).trim().replace("\n", " ");
				if(t.length() < 150) {
					this.description = t;
				} else {
					this.description = t.substring(0,149);
				}
				
			}
		}
		super.save();
	}
	
}
