/*
 * Shows an image from a local file and asks QueueingDownloadService to fetch it when the file is
 * missing. While it waits, it polls every WAIT_TIME (200 ms) through the parent view until the
 * file appears and decodes. loadNetworkImage sets the url, file and parent fields that
 * CheckForImage reads at run time, so a pending check always looks at the most recent request.
 */
package com.lanmeria.bible.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lanmeria.bible.QueueingDownloadService;

import java.io.File;

public class NetworkImageView extends ImageView {

    File localFile;
    String url;
    View parent;
    int WAIT_TIME = 200;
    
    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void loadNetworkImage(View parent, String url, File localFile, int defaultVisibility) {
    	boolean localExists = localFile.exists();
    	if (!localExists) {
    		// When the view is reused for a different url and the new file is missing, the service
    		// is sent the previous url and path with remove set to true. This step is skipped when
    		// the new file already exists.
    		if (this.url != null && !this.url.equals(url)) {
    			Intent myIntent = new Intent(getContext(), QueueingDownloadService.class);
	            myIntent.putExtra("url", this.url);
	            myIntent.putExtra("path", this.localFile.getPath());
	            myIntent.putExtra("remove", true);
	            getContext().startService(myIntent);
    		}
    	}
        
        this.parent = parent;
        this.url = url;
        this.localFile = localFile;
        
        if (localExists) {
            this.setImageDrawable(new BitmapDrawable(this.getContext().getResources(), localFile.getPath()));
            this.setVisibility(VISIBLE);
        }
        else {
            this.setVisibility(defaultVisibility);
            
            // check after a delay whether the image has been downloaded
            parent.postDelayed(new CheckForImage(), WAIT_TIME);

            // start download image
            Intent myIntent = new Intent(getContext(), QueueingDownloadService.class);
            myIntent.putExtra("url", url);
            myIntent.putExtra("path", localFile.getPath());
            getContext().startService(myIntent);
        }
    }
    
    private class CheckForImage implements Runnable {
        @Override
        public void run() {
            if(localFile.exists()) {
                BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), localFile.getPath());
                // A file that exists but does not decode is deleted and requested again, and
                // polling continues. A file that never decodes keeps this loop running.
                if(bd.getBitmap() == null){
                    Log.d("Lanmeria","invalid bitmap file - "+localFile.getPath());
                    localFile.delete();
                    Intent myIntent = new Intent(getContext(), QueueingDownloadService.class);
                    myIntent.putExtra("url", url);
                    myIntent.putExtra("path", localFile.getPath());
                    getContext().startService(myIntent);
                    
                    parent.postDelayed(this, WAIT_TIME);
                    return;
                }
                
                setImageDrawable(new BitmapDrawable(getContext().getResources(), localFile.getPath()));
                setVisibility(VISIBLE);
            }
            else {
                // check again in a bit
                parent.postDelayed(this, WAIT_TIME);
            }                
        }
    }
}
