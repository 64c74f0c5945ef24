/*
 * Holds one resource entry's metadata, type tags and optional scripture position, and loads its
 * thumbnail image on demand. The two isOfType methods scan the types list. getImage builds a file
 * path from the storagePath preference, volumeIdentifier and filename, and caches the drawable
 * once the file is found.
 */
package com.lanmeria.bible.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class ResourceItem {
    public int volumeIdentifier;
    public int identifier;
    public String title;
    public String caption;
    public String textData;
    public String link;
    public boolean isSectionTop = false;
    public String filename;
    /**
     * Read by both isOfType methods, which call types.size(), so it must be set before they are
     * used.
     */
    public ArrayList<ResourceItemType> types;
    /**
     * Cache filled by getImage; stays null until a thumbnail file exists.
     */
    private BitmapDrawable thumbnail;
    public int book;
    public int chapter;
    public int verse;
    public int endVerse;
    
    public boolean isOfType(ResourceItemType type){
        boolean result = false;
        for(int i = 0; i < types.size(); i++){
            if(types.get(i) == type){
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns true if any entry of checkTypes is in types. The break leaves only the inner loop,
     * but result never goes back to false.
     */
    public boolean isOfType(ArrayList<ResourceItemType> checkTypes){
        boolean result = false;
        for(int j = 0; j < checkTypes.size(); j++){
            ResourceItemType type = checkTypes.get(j);
            for(int i = 0; i < types.size(); i++){
                if(types.get(i) == type){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    public BitmapDrawable getImage(Context c){
        if(thumbnail == null && filename != null){
            try {
                // load thumbnail
                File thumbFile;
                if (filename.startsWith("http")) {
                    String localfilename = filename.substring(filename.indexOf('/', 9) + 1);
                    thumbFile = new File( AppSingleton.prefsStringGet("storagePath") + volumeIdentifier + "/thumbnails/" + AppSingleton.stripExtension(localfilename) + ".jpg" );
                } else {
                    thumbFile = new File( AppSingleton.prefsStringGet("storagePath") + volumeIdentifier + "/thumbnails/" + AppSingleton.stripExtension(filename) + ".jpg" );
                }
                // A missing file leaves thumbnail null, so the next call tries again. Any
                // exception is logged and null is returned.
                if (thumbFile.exists()) thumbnail = new BitmapDrawable( c.getResources(), thumbFile.getPath() );
            } catch (Exception e) {
                Log.d("Lanmeria", "Error getting resource thumb path " + e.getMessage());
            }
        }
        return thumbnail;
    }
}
