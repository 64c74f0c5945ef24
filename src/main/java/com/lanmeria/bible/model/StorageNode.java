/*
 * A stored record. save stamps modified with the current time and then passes the node to
 * StorageNodes.add; remove passes it to StorageNodes.remove.
 */
package com.lanmeria.bible.model;

import java.util.Date;

public class StorageNode {
    public long identifier = 0;
    public long parentIdentifier;
    public String title;
    public String description;
    public Date created;
    public Date modified;
    public int position;
    public int deleted;
    public int type;

    public void save(){
        modified = new Date();
        StorageNodes.add(this);
    }
    
    public void remove(){ StorageNodes.remove(this); }
}
