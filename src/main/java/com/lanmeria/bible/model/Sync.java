/*
 * Two-way synchronization of a user's bookmarks, folders, notes, highlights and margin notes with
 * a remote service, using XML over HTTP. A full pass in sync_all collects the ids and modification
 * times of recently changed records plus license flags. It posts them with doSyncAPI and hands the
 * reply to parseSyncXml, which writes the server's updates into the user database and serializes
 * full records for the ids the server lists under need; doSync2API then sends those records with a
 * PUT. Single edits go through enqueue, which debounces them on a Timer so that syncQueue later
 * pushes just those records through the same parser and PUT. On success time_last_sync is stored
 * in preferences and soft-deleted rows are purged; without stored credentials only the purge runs,
 * and the static queue, timer, inSync flag and date formats are shared by all callers.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Sync {
    /**
     * Values 200 to 500 are compared directly with the HTTP status codes returned by doSyncAPI and
     * doSync2API; any other status falls to the default text in resultToString.
     */
    public static final int SUCCESS = 200;
    public static final int BAD_REQUEST = 400;
    public static final int INCORRECT_LOGIN = 401;
    public static final int ALREADY_REGISTERED = 409;
    public static final int NOT_ACTIVATED = 423;
    public static final int INTERNAL_SERVER_ERROR = 500;
    
    // Local error codes (don't overlap with HTTP responses)
    public static final int INVALID_EMAIL_FORMAT = -10;
    public static final int PASSWORD_TOO_SHORT = -20;
    public static final int PASSWORD_MISMATCH = -30;
    
    /**
     * Maps both HTTP statuses and the negative local validation codes to text for the user. A code
     * with no case, such as 403 or 0, keeps the default "Unknown Sync Error." message. sync_all
     * returns this text when its first request fails.
     */
    public static String resultToString(int result){
    	/*
    	 * Returns a string for each error code
    	 */
    	String to_return = "Unknown Sync Error.";
    	switch(result){
	    	case SUCCESS:
	    		to_return = "Ok";
	    		break;
	    	case ALREADY_REGISTERED:
	    		to_return = "Registration failed.  User already registered.";
	    		break;
	    	case NOT_ACTIVATED:
	    		to_return = "Account has not been activated. Check your email for activation link.";
	    		break;
	    	case INCORRECT_LOGIN:
	    		to_return = "Unauthorized. Incorrect login.";
	    		break;
	    	case BAD_REQUEST:
	    		to_return = "Bad Request.";
	    		break;
	    	case INTERNAL_SERVER_ERROR:
	    		to_return = "Internal Server Error.";
	    		break;
	    	case PASSWORD_MISMATCH:
	    		to_return = "Passwords do not match.";
	    		break;
	    	case PASSWORD_TOO_SHORT:
	    		to_return = "Password too short.  Minimum is 4 characters.";
	    		break;
	    	case INVALID_EMAIL_FORMAT:
	    		to_return = "Invalid email format.";
	    		break;
    	}
    	return to_return;
    }
	/**
	 * Values 1 to 3 match the bmtype column of the bmnotes table, which sync_all switches on; they
	 * are also the types queued for rows of that table.
	 */
	private static final int ObjectTypeFolder		=   1;
	private static final int ObjectTypeBookmark		=   2;
	private static final int ObjectTypeNote			=   3;
	
	/**
	 * Types for records kept outside bmnotes. node2int maps XML tag names to these, and
	 * ObjectTypeUnknown (-1) matches no case in any switch, so unknown tags are skipped.
	 */
	public static final int ObjectTypeUnknown		= -1;
	public static final int ObjectTypeHighlight		= 100;
	public static final int ObjectTypeMarginNote	= 101;
	public static final int ObjectTypeLicense       = 102;
    /**
     * One day in milliseconds (24*60*60*1000 = 86,400,000), subtracted from the last sync time so
     * each delta overlaps the previous one: a last sync at time T sends records modified at or
     * after T minus 86,400,000.
     */
    static final int SYNC_OFFSET = 24*60*60*1000;
	/**
	 * Set while sync_all runs, so a second call returns "Already syncing..." instead of starting
	 * another pass.
	 */
	static boolean inSync = false;
	/**
	 * Both formats are created lazily by toDateString and parseDateString and then reused for
	 * every later call.
	 */
	static SimpleDateFormat gmtFormat = null;
	static SimpleDateFormat localFormat = null;
	/**
	 * Record id to object type for changes awaiting a debounced push. An id queued again replaces
	 * its earlier type, so each id appears once in the need list.
	 */
	public static HashMap<Long, Integer> queue = new HashMap<Long, Integer>();
	/**
	 * Holds the single pending SyncTask; enqueue replaces it with a fresh Timer each time because
	 * a canceled Timer cannot schedule again.
	 */
	public static Timer timer = new Timer();
	
	/* 
	 * Queued changes are synchronized two-way once no new change
	 * has been queued for two minutes.
	 */
	
	private static void emptyQueue(){
		// Also cancels the pending task, so a full sync started by sync_all does not trigger a
		// queued push of records it already sends.
		queue.clear();
		timer.cancel();
		Log.d("BibleApp", "[Sync emptyQueue]");
	}
	
	/**
	 * Runs on the Timer thread two minutes after the last enqueue, and returns at once when the
	 * queue is empty.
	 */
	private static void syncQueue(){
		if(queue.size() == 0) return;
        String email = AppSingleton.prefsStringGet("email");
        String password = AppSingleton.prefsStringGet("password");
        if(email == null || password == null || email.equals("") || password.equals("")){
        	// User isn't logged in, so just reset the queue;
        	emptyQueue();
        	// The purge runs inside an explicit transaction so the three removeDeleted calls
        	// commit together.
        	SQLiteDatabase db = AppSingleton.getUserDB();
        	db.execSQL("BEGIN TRANSACTION");
			StorageNodes.removeDeleted();
			Highlights.removeDeleted();
			MarginNotes.removeDeleted();
			db.execSQL("COMMIT");
        	return;
        }
        // The request is built with an empty update element, so parseSyncXml applies nothing
        // locally and only turns the need list into full records. For a queue {5→2, 9→100} the
        // buffer gets a bookmark tag with id 5 and a highlight tag with id 9, in whatever order
        // the HashMap iterates.
        StringBuilder xmlbuffer = new StringBuilder("<?xml version=\"1.0\" ?><tecartabible><update/><need>");
        Iterator it = queue.entrySet().iterator();
        while(it.hasNext()){
        	Map.Entry pairs = (Map.Entry)it.next();
        	Long key = (Long)pairs.getKey();
        	Integer value = (Integer)pairs.getValue();
        	// Types other than the five listed, including ObjectTypeLicense and unknown values,
        	// add nothing to the need list.
        	switch(value){
        		case ObjectTypeFolder:
        			xmlbuffer.append("<folder id=\"" + key + "\" />");
        			break;
        		case ObjectTypeBookmark:
        			xmlbuffer.append("<bookmark id=\"" + key + "\" />");
        			break;
        		case ObjectTypeNote:
        			xmlbuffer.append("<note id=\"" + key + "\" />");
        			break;
        		case ObjectTypeHighlight:
        			xmlbuffer.append("<highlight id=\"" + key + "\" />");
        			break;
        		case ObjectTypeMarginNote:
        			xmlbuffer.append("<marginnote id=\"" + key + "\" />");
        			break;
        	}
        }
        xmlbuffer.append("</need></tecartabible>");
        // The queue is cleared before the network calls, so edits enqueued while this push runs go
        // to a fresh batch with its own timer.
        emptyQueue();
		
        String deviceid = AppSingleton.prefsStringGet("device_guid");
        // Collect the queued records the server needs
        String extra_need = parseSyncXml(xmlbuffer.toString(), false);
        // parseSyncXml returns "Success" when the need list is empty, which happens here only if
        // no queued entry had a known type. It returns an empty string when parsing or serializing
        // failed, and otherwise the XML document of records to PUT.
        if(!extra_need.equals("Success")){
	        if(!extra_need.equals("")){
	        	// Let server get any additional records it may need
	            int result = doSync2API(email, password, deviceid, extra_need);
	            // Only a 200 from the PUT advances time_last_sync and purges deleted rows. Any
	            // other status leaves both untouched, so the next full sync still covers these
	            // records.
	            if(result == SUCCESS){
	                // Save the time so we'll do delta next time
	            	AppSingleton.prefsLongSet("time_last_sync", System.currentTimeMillis());
	                // implement garbage collection
	                StorageNodes.removeDeleted();
	                Highlights.removeDeleted();
	                MarginNotes.removeDeleted();
	                Log.d("BibleApp", "Queue Synchronization completed.");
	            }else{
	                Log.d("BibleApp", "Queue Synchronization returned error code: " + result);
	            }
	        }else{
                Log.d("BibleApp", "Queue resulted in invalid xml");
            }
        }
	}
	
	/**
	 * Full two-way pass that returns an empty string on success and the text to show the user
	 * otherwise. updateDialog turns on progress messages in the busy dialog during upload,
	 * download and saving.
	 */
	public static String sync_all(boolean updateDialog){
		/*
		 * Used to get all changes since last sync
		 */
		String to_return = "";
		if(inSync){
			// Can't sync right now
			to_return = "Already syncing...";
		}else{
			// The flag is set before any work, and both return paths below clear it again.
			inSync = true;
			String email = AppSingleton.prefsStringGet("email");
			String password = AppSingleton.prefsStringGet("password");
			String deviceid = AppSingleton.prefsStringGet("device_guid");
			// Without credentials the only work is purging soft-deleted rows. A null database
			// skips even that, and any exception is logged so the flag is still cleared.
			if(email == null || password == null || email.equals("") || password.equals("")){
				// If not logged in, just do garbage collection
				try{
					SQLiteDatabase db = AppSingleton.getUserDB();
					if(db != null){
						db.execSQL("BEGIN TRANSACTION");
						StorageNodes.removeDeleted();
						Highlights.removeDeleted();
						MarginNotes.removeDeleted();
						db.execSQL("COMMIT");
					}
				}catch(Exception e){
					Log.d("BibleApp", "Error trying to remove deleted nodes! - " + e.getMessage());
				}
				inSync = false;
				return "You are not logged in.";
			}
			// Drops any pending debounced push, because the delta below sends every record
			// modified since the last sync minus a day.
			emptyQueue();
			StringBuilder xmlbuffer = new StringBuilder(300000);
	        // A stored time of 0 (never synced) skips the offset, so every record with modified >=
	        // 0 is sent. Otherwise one day is subtracted exactly as in doSyncAPI, keeping this
	        // query and the "since" parameter aligned.
	        long lastmod = AppSingleton.prefsLongGet("time_last_sync");
			if(lastmod > 0) lastmod -= SYNC_OFFSET;
			xmlbuffer.append("<?xml version=\"1.0\" ?><tecartabible>");
			
            Cursor c;
            SQLiteDatabase db = AppSingleton.getUserDB();
            // *** Pushing Changes ***
			// skip the built-in nodes (id <= 2) and the children of node 2
			String query = "select id, modified, bmtype from bmnotes where id > 2 and parentID <> 2 and modified >= " + lastmod;
			// The modified column holds epoch milliseconds, read with getLong and formatted as a
			// GMT string. On an empty result moveToFirst leaves isAfterLast true, so the loop body
			// never runs.
			c = db.rawQuery(query, null);
			c.moveToFirst();
            while ( !c.isAfterLast() )
            {
            	switch(c.getInt(2)){
	            	case ObjectTypeFolder:
	            		xmlbuffer.append("<folder id=\"");
	            		break;
	            	case ObjectTypeBookmark:
	            		xmlbuffer.append("<bookmark id=\"");
	            		break;
	            	case ObjectTypeNote:
	            		xmlbuffer.append("<note id=\"");
	            		break;
	            	// Rows of any other bmtype are skipped. moveToNext must run here because
	            	// continue jumps past the call at the bottom of the loop, and without it the
	            	// cursor would never advance.
	            	default:
	            		c.moveToNext();
	            		continue;
            	}
            	xmlbuffer.append(c.getString(0));
            	xmlbuffer.append("\" modified=\"");
            	xmlbuffer.append(toDateString(new Date(c.getLong(1))));
            	xmlbuffer.append("\"/>");
            	
            	c.moveToNext();
            }
            c.close();
            
            // add margin notes
            query = "select id as _id, modified from margin_notes where modified >= " + lastmod;
            c = db.rawQuery(query, null);
            c.moveToFirst();
            while(!c.isAfterLast()){
            	xmlbuffer.append("<marginnote id=\"");
            	xmlbuffer.append(c.getString(0));
            	xmlbuffer.append("\" modified=\"");
            	xmlbuffer.append(toDateString(new Date(c.getLong(1))));
            	xmlbuffer.append("\"/>");
            	
            	c.moveToNext();
            }
            c.close();
            
            // add highlights
            query = "select id as _id, modified from highlights where modified >= " + lastmod;
            c = db.rawQuery(query, null);
            c.moveToFirst();
            while(!c.isAfterLast()){
            	xmlbuffer.append("<highlight id=\"");
            	xmlbuffer.append(c.getString(0));
            	xmlbuffer.append("\" modified=\"");
            	xmlbuffer.append(toDateString(new Date(c.getLong(1))));
            	xmlbuffer.append("\"/>");
            	
            	c.moveToNext();
            }
            c.close();
            
            // add license flags
            for(int i = 0; i < Volumes.locals().size(); i++) {
                Volume volume = Volumes.locals().get(Volumes.locals().keyAt(i));
                xmlbuffer.append("<license volume=\"");
                xmlbuffer.append(Integer.toString(volume.identifier));
                xmlbuffer.append("\" version=\"");
                xmlbuffer.append(Integer.toString(volume.version));
                xmlbuffer.append("\"/>");
            }
            
            // close off xml string
            xmlbuffer.append("</tecartabible>");

            // convert to a string
			String xmlstring = xmlbuffer.toString();
			StringBuilder ret = new StringBuilder();
			// Progress text is shown only when the caller asked for it, so a sync without the
			// dialog shows no messages.
			if(updateDialog){
	            AppSingleton.updateBusyDialogMessage("Uploading changes...");
			}
			// ret receives the response body only on a 200; any other status or a network
			// exception returns without it.
			int result = doSyncAPI(email, password, deviceid, xmlstring, updateDialog, ret);
			if(result == SUCCESS){
				// Apply the server's updates and collect the records it needs
				String extra_need = parseSyncXml(ret.toString(), updateDialog);
				// "Success" means the server needed nothing further, so only the time is stored;
				// unlike the PUT branch, no purge runs here.
				if(extra_need.equals("Success")){
					to_return = "";
					// Save the time so we'll do delta next time
					AppSingleton.prefsLongSet("time_last_sync", System.currentTimeMillis());
				}else if(!extra_need.equals("")){
					// Server needs additional data from us
					int put_result = doSync2API(email, password, deviceid, extra_need);
					// A 200 from the PUT stores the new time and purges soft-deleted rows; any
					// other status returns the support message.
					if(put_result == SUCCESS){
						// Server got the additional data.
						// Store last successful sync time so we don't pull the same data again
						AppSingleton.prefsLongSet("time_last_sync", System.currentTimeMillis());
						// implement garbage collection
						StorageNodes.removeDeleted();
						Highlights.removeDeleted();
						MarginNotes.removeDeleted();
						to_return = "";
					}else{
						to_return = "Sync Error.  Please contact tech support at support@bibleapp.example if you see this error again.";
					}
				}else{
					// An empty result means the reply could not be parsed or the needed records
					// could not be serialized, and time_last_sync stays unchanged.
					to_return = "Sync Error.  Please contact tech support at support@bibleapp.example if you see this error again.";
				}
			}else{
				to_return = resultToString(result);
				Log.d("BibleApp", "Step 1 of the Synchronization failed.");
			}
			inSync = false;
		}
		return to_return;
    }
	
	/**
	 * POSTs the delta as a form field together with credentials, device id and the "since" cutoff,
	 * then copies the response body into results. Returns the HTTP status, or BAD_REQUEST (400) if
	 * an exception occurs before a status is read.
	 */
	private static int doSyncAPI(String email, String password, String deviceid, String xml, boolean updateDialog, StringBuilder results){
	    // Cleared first, so a failed call never leaves an earlier body for the caller to parse.
	    results.setLength(0);
	    BufferedReader in = null;
	    int result = BAD_REQUEST; // initialized to bad request error code
	    long lastmod = AppSingleton.prefsLongGet("time_last_sync");
	    // Same cutoff as the query in sync_all: the stored time minus one day, or 0 when the
	    // device has never synced.
	    if (lastmod > 0) lastmod -= SYNC_OFFSET;
		String lastSyncStr= toDateString(new Date(lastmod));
	    // reset missing bible list
	    AppSingleton.prefsStringSet("missing_bibles", "");
	    try {
	        // Synchronize changes with the server
			HttpPost request = new HttpPost(AppSingleton.serviceUrl("https://sync.bibleapp.example/api/sync"));
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        	postParameters.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
	        postParameters.add(new BasicNameValuePair("version", "5"));
	        postParameters.add(new BasicNameValuePair("email", email));
	        postParameters.add(new BasicNameValuePair("password", password));
	        postParameters.add(new BasicNameValuePair("deviceid", deviceid));
	        postParameters.add(new BasicNameValuePair("platform", "2"));
	        postParameters.add(new BasicNameValuePair("since", lastSyncStr));
	        postParameters.add(new BasicNameValuePair("xml", xml));
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
            request.setEntity(formEntity);
            // set timeout of 8 seconds connect, and 60 seconds for data
            HttpParams httpParameters = new BasicHttpParams();
            // Connect timeout is 8,000 ms and socket read timeout is 60,000 ms; a timeout surfaces
            // as an exception, and the method then returns 400.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);
            HttpClient client = new DefaultHttpClient(httpParameters);
			if(updateDialog){
	            AppSingleton.updateBusyDialogMessage("Downloading changes...");
			}
            HttpResponse response = client.execute(request);
            result = response.getStatusLine().getStatusCode();
            Log.d("BibleApp", "httppost to sync returned code: " + result + " reason: " + response.getStatusLine().getReasonPhrase());
            if(result == SUCCESS){
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                // Each line gets the platform separator again because readLine strips line
                // terminators.
                String NL = System.getProperty("line.separator");
                while((line = in.readLine()) != null){
                    results.append(line + NL);
                }
                in.close();
                return result;
            }
	    } catch (Exception ex) {
	        Log.d("BibleApp", "Exception in Sync.java doSyncAPI: Streaming bible api for "
	            + "/sync"
	            + "&email=" + email
	            + "&deviceid=" + deviceid);
	    } finally {
            if (in != null) {
                try { in.close(); }
                catch (IOException ex) {
                    Log.d("BibleApp", "IOException in Sync.java doSyncAPI.");
                }
            }
        }
	    return result;
	}
	
	/**
	 * Sends the records the server asked for as a form-encoded PUT to the same endpoint. Returns
	 * the response code, or BAD_REQUEST (400) on any exception; the response body is not read.
	 */
	private static int doSync2API(String email, String password, String deviceid, String xml){
	    int result = BAD_REQUEST; // initialized to bad request error code
	    try {
	        // Synchronize changes with the server
	        String data = URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");
	        data += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode("5", "UTF-8");
	        data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
	        data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
	        data += "&" + URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceid, "UTF-8");
	        data += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("2", "UTF-8");
	        data += "&" + URLEncoder.encode("xml", "UTF-8") + "=" + URLEncoder.encode(xml, "UTF-8");
	        String type = "application/x-www-form-urlencoded";
	        URL url = new URL(AppSingleton.serviceUrl("https://sync.bibleapp.example/api/sync"));
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Only a connect timeout is set here, and getResponseCode waits for the server's reply
            // after the body is written.
            con.setConnectTimeout(8000);
	        con.setDoOutput(true);
	        con.setRequestMethod("PUT");
	        con.setRequestProperty("Content-Type", type);
	        con.setRequestProperty("Content-Length", "" + data.length());
	        con.connect();
	        OutputStream os = con.getOutputStream();
	        os.write(data.getBytes());
	        result = con.getResponseCode();
	        Log.d("BibleApp", "httpput to sync returned code: " + result + " reason: " + con.getResponseMessage());
	        con.disconnect();
	    } catch (Exception ex) {
	        Log.d("BibleApp", "Exception in Sync.java doSync2API: Streaming bible api for "
	        		+ "/sync"
	        		+ "&email=" + email
	        		+ "&deviceid=" + deviceid);
	    }
	    return result;
	}
	
	/**
	 * Case-insensitive match of an XML element name to an object type; text nodes such as "#text"
	 * and any other name give ObjectTypeUnknown.
	 */
	private static int node2int(String nodetype){
		if(nodetype.equalsIgnoreCase("folder"))
			return ObjectTypeFolder;
		if(nodetype.equalsIgnoreCase("highlight"))
			return ObjectTypeHighlight;
		if(nodetype.equalsIgnoreCase("bookmark"))
			return ObjectTypeBookmark;
		if(nodetype.equalsIgnoreCase("marginnote"))
			return ObjectTypeMarginNote;
		if(nodetype.equalsIgnoreCase("note"))
			return ObjectTypeNote;
        if(nodetype.equalsIgnoreCase("license"))
            return ObjectTypeLicense;
		return ObjectTypeUnknown;
	}
	
	/**
	 * Applies every element inside the first update element to the local database, then serializes
	 * full records for each element inside the first need element. Returns "Success" when need has
	 * no children, the serialized XML when it has some, and an empty string if anything fails. A
	 * missing update or need element throws and also yields the empty string.
	 */
	private static String parseSyncXml(String xmlString, boolean updateDialog){
		String xml_result = "";
	    try {
	        Log.d("BibleApp", "parsing the xml");
	        Document dom;
            Log.d("BibleApp", "building the DOM");
	        dom = AppSingleton.loadXMLFromString(xmlString);
	        Element root = dom.getDocumentElement();

	        Log.d("BibleApp", "handling the updates");
	        // getChildNodes includes the whitespace text nodes between elements; their name maps
	        // to ObjectTypeUnknown, so the switch ignores them.
	        NodeList items = root.getElementsByTagName("update").item(0).getChildNodes();
	        try {
                // All updates commit as one transaction. If an exception skips
                // setTransactionSuccessful, endTransaction in the finally rolls everything back
                // and the exception reaches the outer catch.
                AppSingleton.getUserDB().beginTransaction();
	            for(int i=0; i < items.getLength(); i++){
	            	if(updateDialog){
	            		AppSingleton.updateBusyDialogMessage("Saving change " + (i+1) + " of " + items.getLength() + "...");
	            	}
	                Node n = items.item(i);
	                String nodeType = n.getNodeName();
	                switch(node2int(nodeType)){
		                case ObjectTypeBookmark:
		                    Bookmark bm = xml2bookmark(n);
		                    StorageNodes.add(bm, false);
		                    break;
	
		                case ObjectTypeFolder:
		                    Folder f = xml2folder(n);
		                    StorageNodes.add(f, false);
		                    break;
	
		                case ObjectTypeNote:
		                    Note note = xml2note(n);
		                    StorageNodes.add(note, false);
		                    break;
	
		                case ObjectTypeHighlight:
		                    Highlight hl = xml2highlight(n);
		                    Highlights.add(hl, false);
		                    break;
	
		                case ObjectTypeMarginNote:
		                    MarginNote mn = xml2marginnote(n);
		                    MarginNotes.add(mn, false);
		                    break;
	
		                case ObjectTypeLicense:
                            xml2licenseflag(n);
		                    break;
	                }
	            }
                AppSingleton.getUserDB().setTransactionSuccessful();
	        } finally { 
	            AppSingleton.getUserDB().endTransaction();
	        }

	        Log.d("BibleApp", "handling the needs");
	        // Read only after the update transaction has ended, so records serialized below
	        // reflect the changes just applied.
	        items = root.getElementsByTagName("need").item(0).getChildNodes();
	        if(items.getLength() > 0){
	            // server wants more data, build it for another call
	        	XmlSerializer serializer = Xml.newSerializer();
	        	StringWriter swriter = new StringWriter();
	        	try{
	        		serializer.setOutput(swriter);
	        		// The serializer writes its own XML declaration and root element, and each
	        		// *2xml call appends one child element for its id.
	        		serializer.startDocument("UTF-8", true);
	        		serializer.startTag("", "tecartabible");
	        		for(int i=0; i < items.getLength(); i++){
		                Node n = items.item(i);
		                String nodeType = n.getNodeName();
		                // The id attribute is required. A missing or non-numeric value throws, the
		                // catch below logs it, and the method returns an empty string.
		                long id = Long.parseLong(n.getAttributes().getNamedItem("id").getNodeValue());
		                switch(node2int(nodeType)){
		                    case ObjectTypeBookmark:
		                    	bookmark2xml(serializer, id);
		                        break;
		
		                    case ObjectTypeFolder:
		                    	folder2xml(serializer, id);
		                        break;
		
		                    case ObjectTypeNote:
		                    	note2xml(serializer, id);
		                        break;
		
		                    case ObjectTypeHighlight:
		                    	highlight2xml(serializer, id);
		                        break;
		
		                    case ObjectTypeMarginNote:
		                    	marginnote2xml(serializer, id);
		                        break;
		                }
	        		}
	        		serializer.endTag("", "tecartabible");
	        		serializer.endDocument();
                    xml_result = swriter.toString();
    	        }catch(Exception e){
	        		Log.d("BibleApp", "Exception in Sync.java parseSyncXml while handling needs");
	        	}
	        }else{
	            Log.d("BibleApp", "Server is up-to-date.");
	            // All records are now in sync
                xml_result = "Success";
	        }
	    }catch(Exception e){
            e.printStackTrace();
	    	Log.d("BibleApp", "Exception in Sync.java parseSyncXml");
	    	Log.e("BibleApp", "Exception in Sync.java parseSyncXml for input: " + xmlString);
	    }
	    return xml_result;
	}
	
	/**
	 * Writes one bookmark element whose attributes match what xml2bookmark reads, plus location
	 * taken from bm.uri. The id is looked up in StorageNodes and cast to Bookmark; a failed lookup
	 * or cast is logged instead of thrown, and parseSyncXml moves on to the next id.
	 */
	private static void bookmark2xml(XmlSerializer serializer, long id){
		try{
			Bookmark bm = (Bookmark)StorageNodes.nodeWithIdentifier(id);
			serializer.startTag("", "bookmark");
			serializer.attribute("", "id", "" + bm.identifier);
			serializer.attribute("", "parent", "" + bm.parentIdentifier);
			serializer.attribute("", "title", bm.title);
			serializer.attribute("", "location", bm.uri);
			serializer.attribute("", "description", bm.description);
			serializer.attribute("", "position", "" + bm.position);
			serializer.attribute("", "book", "" + bm.reference.book);
			serializer.attribute("", "chapter", "" + bm.reference.chapter);
			serializer.attribute("", "verse", "" + bm.reference.verse);
			// Dates go out through toDateString, always in GMT, in the pattern parseDateString
			// reads.
			serializer.attribute("", "created", toDateString(bm.created));
			serializer.attribute("", "modified", toDateString(bm.modified));
			serializer.attribute("", "deleted", "" + bm.deleted);
			serializer.endTag("", "bookmark");
		}catch(Exception e){
        	Log.d("BibleApp", "Failed to create xml for bookmark id = " + id);
        }
	}
	
	/**
	 * Same pattern as bookmark2xml, limited to the folder fields: no description, location or
	 * verse reference.
	 */
	private static void folder2xml(XmlSerializer serializer, long id){
		try{
			Folder folder = (Folder)StorageNodes.nodeWithIdentifier(id);
			serializer.startTag("", "folder");
			serializer.attribute("", "id", "" + folder.identifier);
			serializer.attribute("", "parent", "" + folder.parentIdentifier);
			serializer.attribute("", "title", folder.title);
			serializer.attribute("", "position", "" + folder.position);
			serializer.attribute("", "created", toDateString(folder.created));
			serializer.attribute("", "modified", toDateString(folder.modified));
			serializer.attribute("", "deleted", "" + folder.deleted);
			serializer.endTag("", "folder");
		}catch(Exception e){
        	Log.d("BibleApp", "Failed to create xml for folder id = " + id);
        }
	}
	
	/**
	 * Like folder2xml plus description. The note body is written as element text, which xml2note
	 * reads back with getTextContentFromElement.
	 */
	private static void note2xml(XmlSerializer serializer, long id){
		try{
			Note note = (Note)StorageNodes.nodeWithIdentifier(id);
			serializer.startTag("", "note");
			serializer.attribute("", "id", "" + note.identifier);
			serializer.attribute("", "parent", "" + note.parentIdentifier);
			serializer.attribute("", "title", note.title);
			serializer.attribute("", "description", note.description);
			serializer.attribute("", "position", "" + note.position);
			serializer.attribute("", "created", toDateString(note.created));
			serializer.attribute("", "modified", toDateString(note.modified));
			serializer.attribute("", "deleted", "" + note.deleted);
			serializer.text(note.text);
			serializer.endTag("", "note");
		}catch(Exception e){
        	Log.d("BibleApp", "Failed to create xml for note id = " + id);
        }
	}
	
	/**
	 * Margin notes come from MarginNotes rather than StorageNodes and carry the volume identifier
	 * and a verse range ending at verse_end; the body goes in element text.
	 */
	private static void marginnote2xml(XmlSerializer serializer, long id){
		try{
			MarginNote mn = MarginNotes.get(id);
			serializer.startTag("", "marginnote");
			serializer.attribute("", "id", "" + mn.identifier);
			serializer.attribute("", "volume", "" + mn.reference.volume.identifier);
			serializer.attribute("", "book", "" + mn.reference.book);
			serializer.attribute("", "chapter", "" + mn.reference.chapter);
			serializer.attribute("", "verse", "" + mn.reference.verse);
            serializer.attribute("", "verse_end", "" + mn.reference.endVerse);
			serializer.attribute("", "created", toDateString(mn.created));
			serializer.attribute("", "modified", toDateString(mn.modified));
			serializer.attribute("", "deleted", "" + mn.deleted);
			serializer.text(mn.text);
			serializer.endTag("", "marginnote");
		}catch(Exception e){
        	Log.d("BibleApp", "Failed to create xml for margin note id = " + id);
        }
	}
	
	/**
	 * The wordBegin and wordEnd fields are written as characterBegin and characterEnd, the names
	 * xml2highlight reads them back from.
	 */
	private static void highlight2xml(XmlSerializer serializer, long id){
		try{
			Highlight hl = Highlights.getHighlight(id);
			serializer.startTag("", "highlight");
			serializer.attribute("", "id", "" + hl.identifier);
			serializer.attribute("", "color", "" + hl.color);
			serializer.attribute("", "volume", "" + hl.reference.volume.identifier);
			serializer.attribute("", "book", "" + hl.reference.book);
			serializer.attribute("", "chapter", "" + hl.reference.chapter);
			serializer.attribute("", "verse", "" + hl.reference.verse);
			serializer.attribute("", "characterBegin", "" + hl.wordBegin);
			serializer.attribute("", "characterEnd", "" + hl.wordEnd);
			serializer.attribute("", "created", toDateString(hl.created));
			serializer.attribute("", "modified", toDateString(hl.modified));
			serializer.attribute("", "deleted", "" + hl.deleted);
			serializer.endTag("", "highlight");
		}catch(Exception e){
        	Log.d("BibleApp", "Failed to create xml for highlight id = " + id);
        }
	}


    /**
     * Records volumes that the server lists but that are not installed locally in the
     * missing_bibles preference, a comma list that starts and ends with a comma. From an empty
     * value, volume 7 gives ",7," and then 12 gives ",7,12,"; a second 7 finds ",7," and adds
     * nothing, and the surrounding commas keep 1 from matching inside ",12,". A non-numeric volume
     * throws out to parseSyncXml and rolls back the update transaction.
     */
    private static void xml2licenseflag(Node xmlnode) {
        String vol = xmlnode.getAttributes().getNamedItem("volume").getNodeValue();
        Volume volume = Volumes.locals().get(Integer.valueOf(vol));
        if(volume == null){ // We don't have this Bible installed.
            String missing_bibles = AppSingleton.prefsStringGet("missing_bibles");
            if(missing_bibles == null || missing_bibles.length() == 0){
                missing_bibles = ",";
            }
            if(!missing_bibles.contains("," + vol + ",")){
                missing_bibles += vol + ",";
                AppSingleton.prefsStringSet("missing_bibles", missing_bibles);
            }
        }
    }

	private static Bookmark xml2bookmark(Node xmlnode){
        Bookmark bm = new Bookmark();
        int book = -1;
        int chapter = -1;
        int verse = -1;
        try{
	        bm.identifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("id").getNodeValue());
	        bm.parentIdentifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("parent").getNodeValue());
	        bm.title = xmlnode.getAttributes().getNamedItem("title").getNodeValue();
	        bm.description = xmlnode.getAttributes().getNamedItem("description").getNodeValue();
            book = Integer.parseInt(xmlnode.getAttributes().getNamedItem("book").getNodeValue());
            chapter = Integer.parseInt(xmlnode.getAttributes().getNamedItem("chapter").getNodeValue());
            verse = Integer.parseInt(xmlnode.getAttributes().getNamedItem("verse").getNodeValue());
            bm.uri = "bible://" + book + "/" + chapter + "/" + verse;
            bm.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, null);
	        bm.position = Integer.parseInt(xmlnode.getAttributes().getNamedItem("position").getNodeValue());
	        bm.created = parseDateString(xmlnode.getAttributes().getNamedItem("created").getNodeValue());
	        bm.modified = parseDateString(xmlnode.getAttributes().getNamedItem("modified").getNodeValue());
	        bm.deleted = Integer.parseInt(xmlnode.getAttributes().getNamedItem("deleted").getNodeValue());
        }catch(Exception e){
        	bm = null;
        	Log.d("BibleApp", "Error in xml2bookmark: " + xmlnode.toString());
        }
        return bm;
	}
	
	/**
	 * Same contract as xml2bookmark for the folder attributes: a complete Folder, or null after
	 * logging.
	 */
	private static Folder xml2folder(Node xmlnode){
		Folder aFolder;
        try {
        	aFolder = new Folder();
	        aFolder.identifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("id").getNodeValue());
	        aFolder.parentIdentifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("parent").getNodeValue());
	        aFolder.title = xmlnode.getAttributes().getNamedItem("title").getNodeValue();
	        aFolder.position = Integer.parseInt(xmlnode.getAttributes().getNamedItem("position").getNodeValue());
	        aFolder.created = parseDateString(xmlnode.getAttributes().getNamedItem("created").getNodeValue());
	        aFolder.modified = parseDateString(xmlnode.getAttributes().getNamedItem("modified").getNodeValue());
	        aFolder.deleted = Integer.parseInt(xmlnode.getAttributes().getNamedItem("deleted").getNodeValue());
        }catch(Exception e){
        	aFolder = null;
        	Log.d("BibleApp", "Error in Sync.java xml2folder for node: " + xmlnode.toString());
        }
        return aFolder;
	}
	
	/**
	 * The note body comes from the element's text content; any failure returns null after logging.
	 */
	private static Note xml2note(Node xmlnode){
		Note note = new Note();
        try {
	        note.identifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("id").getNodeValue());
	        note.parentIdentifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("parent").getNodeValue());
	        note.title = xmlnode.getAttributes().getNamedItem("title").getNodeValue();
	        note.description = xmlnode.getAttributes().getNamedItem("description").getNodeValue();
	        note.position = Integer.parseInt(xmlnode.getAttributes().getNamedItem("position").getNodeValue());
	        note.created = parseDateString(xmlnode.getAttributes().getNamedItem("created").getNodeValue());
	        note.modified = parseDateString(xmlnode.getAttributes().getNamedItem("modified").getNodeValue());
	        note.deleted = Integer.parseInt(xmlnode.getAttributes().getNamedItem("deleted").getNodeValue());
	        note.text = AppSingleton.getTextContentFromElement((Element)xmlnode);
        }catch(Exception e){
        	note = null;
        	Log.d("BibleApp", "Error in Sync.java xml2note for node: " + xmlnode.toString());
        }
        return note;
	}
	
	/**
	 * Volume, book, chapter and verse are parsed before the Reference is built with a new Volume
	 * for that id, and characterBegin and characterEnd become wordBegin and wordEnd. Returns null
	 * on any failure.
	 */
	private static Highlight xml2highlight(Node xmlnode){
		int volumeID = -1;
        int book = -1;
        int chapter = -1;
        int verse = -1;
        int wordBegin = -1;
        int wordEnd = -1;
		Highlight aHighlight;
        try {
        	aHighlight = new Highlight();
	        aHighlight.identifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("id").getNodeValue());
	        aHighlight.color = Integer.parseInt(xmlnode.getAttributes().getNamedItem("color").getNodeValue());
            volumeID = Integer.parseInt(xmlnode.getAttributes().getNamedItem("volume").getNodeValue());
            book = Integer.parseInt(xmlnode.getAttributes().getNamedItem("book").getNodeValue());
            chapter = Integer.parseInt(xmlnode.getAttributes().getNamedItem("chapter").getNodeValue());
            verse = Integer.parseInt(xmlnode.getAttributes().getNamedItem("verse").getNodeValue());
            wordBegin = Integer.parseInt(xmlnode.getAttributes().getNamedItem("characterBegin").getNodeValue());
            wordEnd = Integer.parseInt(xmlnode.getAttributes().getNamedItem("characterEnd").getNodeValue());
            aHighlight.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, new Volume(volumeID));
	        aHighlight.created = parseDateString(xmlnode.getAttributes().getNamedItem("created").getNodeValue());
	        aHighlight.modified = parseDateString(xmlnode.getAttributes().getNamedItem("modified").getNodeValue());
	        aHighlight.deleted = Integer.parseInt(xmlnode.getAttributes().getNamedItem("deleted").getNodeValue());
	        aHighlight.wordBegin = wordBegin;
	        aHighlight.wordEnd = wordEnd;
        }catch(Exception e){
        	aHighlight = null;
        	Log.d("BibleApp", "Error in Sync.java xml2highlight for node: " + xmlnode.toString());
        }
        return aHighlight;
	}

	/**
	 * endVerse is set on the Reference after it is built, because
	 * referenceWithBookChapterVerseVolume takes only the first verse. Returns null on any failure.
	 */
	private static MarginNote xml2marginnote(Node xmlnode) {
		int volume = -1;
        int book = -1;
        int chapter = -1;
        int verse = -1;
        int verse_end = -1;
        MarginNote mn = new MarginNote();
        try {
            volume = Integer.parseInt(xmlnode.getAttributes().getNamedItem("volume").getNodeValue());
            book = Integer.parseInt(xmlnode.getAttributes().getNamedItem("book").getNodeValue());
            chapter = Integer.parseInt(xmlnode.getAttributes().getNamedItem("chapter").getNodeValue());
            verse = Integer.parseInt(xmlnode.getAttributes().getNamedItem("verse").getNodeValue());
            verse_end = Integer.parseInt(xmlnode.getAttributes().getNamedItem("verse_end").getNodeValue());
            mn.identifier = Long.parseLong(xmlnode.getAttributes().getNamedItem("id").getNodeValue());
            mn.created = parseDateString(xmlnode.getAttributes().getNamedItem("created").getNodeValue());
            mn.modified = parseDateString(xmlnode.getAttributes().getNamedItem("modified").getNodeValue());
            mn.deleted = Integer.parseInt(xmlnode.getAttributes().getNamedItem("deleted").getNodeValue());
            mn.text = AppSingleton.getTextContentFromElement((Element)xmlnode);
            mn.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, new Volume(volume));
            mn.reference.endVerse = verse_end;
        }catch(Exception e){
        	mn = null;
        	Log.d("BibleApp", "Error in Sync.java xml2marginnote for node: " + xmlnode.toString());
        }
        return mn;
	}
	
	/**
	 * Cancels the pending debounced push. The ids stay in queue and go out once a later enqueue
	 * schedules a new task, unless sync_all empties the queue first.
	 */
	public static void close(){
		if(timer != null){
			timer.cancel();
		}
	}

    /**
     * Timer task that runs syncQueue on the Timer's background thread.
     */
    private static class SyncTask extends TimerTask{
		@Override
		public void run() {
			syncQueue();
		}
	}

    /**
     * Each call restarts the two-minute (120,000 ms) countdown, so a burst of edits triggers one
     * push two minutes after the last edit. A repeated id keeps only its latest type.
     */
    public static void enqueue(long id, int type){
		queue.put(id, type);
		timer.cancel();
		timer = new Timer();
		timer.schedule(new SyncTask(), 120000);
	}
	
	/**
	 * The pattern ends with Z, a numeric zone offset such as +0000, so the parsed instant does not
	 * depend on the device's zone. Text without a matching offset throws ParseException to the
	 * xml2* caller, which then returns null.
	 */
	static Date parseDateString(String datestring) throws ParseException {
	    // local parser
	    if (localFormat == null) {
            localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	    }
	    return localFormat.parse(datestring);
	}
	
	/**
	 * Always formats in GMT, so every date sent carries a +0000 offset in the pattern
	 * parseDateString expects.
	 */
	static String toDateString(Date date) {
	    // GMT formatter
	    if (gmtFormat == null) {
            gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    return gmtFormat.format(date);
	}
	
}
