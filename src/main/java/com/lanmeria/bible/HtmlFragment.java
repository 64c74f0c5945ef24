/*
 * Fragment that shows an HTML resource file in a LinkView and answers that view's listener
 * callbacks. The caller must call loadPage before the fragment starts, because onStart builds the
 * file path from the stored ResourceItem. onStart reads the file from the storage path, sets the
 * body font size from preferences and loads it against the study volume's base URL. Link taps and
 * devotional completion are passed back to MainActivity and to the resource list adapter.
 */
package com.lanmeria.bible;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;

public class HtmlFragment extends Fragment implements LinkViewListener
{
    ResourceItem _item;
  
    //**********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(null);
        
        View v = inflater.inflate(R.layout.html_view, null);
        		
        return v;
    }

    //**********************************************************************************************

    public void loadPage(ResourceItem item)
    {
        _item = item;
    }
    
    //**********************************************************************************************

    @Override
    public void onStart() 
    {
        super.onStart(); 

        // Read the html file
        final String path = AppSingleton.prefsStringGet("storagePath") + _item.volumeIdentifier + "/data/" + _item.filename;
        String html = AppSingleton.readFile(path);
        	
        	// Load into webview
        final LinkView lv = (LinkView)getView().findViewById(R.id.linkView);
        	
        // Override font scale
        html = html.replace("<body>", "<body onLoad=\"javascript:Android=1;\" style=\"font-size: " + AppSingleton.prefsIntGet("font_percent") + "%;\">");
        
        // The study volume's base URL lets relative links and images in the file resolve.
        lv.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(), html, "text/html", "utf-8", null);
        lv.setListener(this);
    }

    //**********************************************************************************************

    // LinkViewListener implementation ************************************************************************
    
    @Override
    public void scrollComplete(int percent)
    {
    }

    //**********************************************************************************************
    
    @Override
    public void modeNavigateTo(Reference reference)
    {
        // In the main activity, pop back to the top and navigate
        final Class activityClass = getActivity().getClass();
        // The class is compared exactly, so navigation happens only when the host is MainActivity
        // itself. The back press comes first, and then the reference is opened.
        if (MainActivity.class == activityClass)
        {
            getActivity().onBackPressed();
            ((MainActivity)getActivity()).navigateToFromDrawer(reference);
        }
    }

    //**********************************************************************************************

    @Override
    public boolean needScrollNotices()
    {
        // Returning false tells the LinkView that this fragment does not need scroll reports;
        // scrollComplete is empty.
        return false;
    }
    
    //**********************************************************************************************
    
    @Override
    public ResourceItem getItem()
    {
        return _item;
    }
    
    //**********************************************************************************************
    
    @Override
    public void devoStatus(boolean complete)
    {
        // Update the item's completion state in the resource list
        try
        {
            // Reaches the resource list's adapter through the activity's views. If the list or
            // adapter is missing or of another type, the exception is caught and only logged.
            View rl = getActivity().findViewById(R.id.resourceList);
            ListView lv = (ListView)rl.findViewById(android.R.id.list);
            BrandingResourcesFragment.ResourceArrayAdapter adapter = (BrandingResourcesFragment.ResourceArrayAdapter)lv.getAdapter();
            adapter.setComplete(_item, complete);
        }
        catch (Exception e)
        {
            Log.d("Lanmeria", "Error refreshing devo list " + e.getMessage());
        }
    }   

}
