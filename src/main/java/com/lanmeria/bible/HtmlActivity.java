/*
 * Full-screen activity that shows a single page in a WebView, taking a file path or http URL from
 * the "filename" extra. A WebChromeClient drives a horizontal progress dialog while the page
 * loads. AppSingleton.init in onCreate is paired with AppSingleton.finis in onDestroy, and onStop
 * halts any load still running.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmeria.bible.model.AppSingleton;

import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlActivity extends Activity
{
    WebView _wv;
    ProgressDialog _pd;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Null is passed instead of the saved state, so the screen is always rebuilt from the
		// intent.
		super.onCreate(null);
        
        AppSingleton.init(this);
        
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		_wv = new WebView(this);
		
        _pd = new ProgressDialog(this);
        _pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user; only the progress callback closes it.
        _pd.setCancelable(false);
        _pd.setProgress(0);

		setContentView(_wv);
		
		WebSettings settings = _wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);
        try
        {
            // setAllowFileAccessFromFileURLs exists only from Jelly Bean, so it is looked up and
            // called by reflection. Any failure is only logged, and the page still loads.
            if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN)
            {
                Class[] paramTypes;
                paramTypes = new Class[1];
                paramTypes[0] = Boolean.TYPE;
                final Method setAllowFileAccessFromFileURLs = settings.getClass().getDeclaredMethod("setAllowFileAccessFromFileURLs", paramTypes);
                setAllowFileAccessFromFileURLs.invoke(settings, true);
            }
        }
        catch (Exception e)
        {
            Log.d("Lanmeria", "HtmlActivity - unable to set permissions on webview!");
        } 
		_wv.setVerticalScrollBarEnabled(false);
		
        _wv.setWebChromeClient(new WebChromeClient()
        { 
            @Override
            public void onProgressChanged(WebView view, int progress)
            {   
                // At 100% the bar is filled after 1 s and the dialog is closed after 2 s, so the
                // full bar shows briefly before it disappears.
                if (progress == 100)
                {   
                    _wv.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            _pd.dismiss();
                        }
                    }, 2000);
                    
                    _wv.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            _pd.setProgress(100);
                        }
                    }, 1000);                    
                    
                }   
                else
                {   
                    _pd.setProgress(progress);
                    
                    // The dialog is shown on the first progress report below 100 and stays open
                    // until the 100% path dismisses it.
                    if (!_pd.isShowing())
                        _pd.show();
                }   
            }   
        });
	
		// Process the intent data
        final Bundle extras = getIntent().getExtras();
        String filename = extras.getString("filename");
        if (!filename.startsWith("http"))
        	filename = "file:///" + extras.getString("filename");
        _wv.loadUrl(filename);
	}
	
    //**********************************************************************************************

    @Override
    public void onDestroy()
    {
        _pd.dismiss();
        AppSingleton.finis();
        super.onDestroy();
    }

    //**********************************************************************************************
    
    @Override
    public void onStop()
    {
        super.onStop();

        _wv.stopLoading();
    }
    
}
