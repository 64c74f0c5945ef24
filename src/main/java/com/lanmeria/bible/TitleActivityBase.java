/*
 * Runs the startup screen: it locates or chooses the data folder, works out which volumes need
 * installing or downloading, installs them, and then opens the main or devotional reading screen.
 * onCreate either installs the volumes passed in the launch extras at once or calls
 * findStorageLocation, which saves a storage path and leads to checkDownloads. checkDownloads
 * restarts pending download services, compares assets/volumes.xml with the installed volumes, and
 * hands the embedded ones to afterWarning, which checks free space before calling installNow.
 * installNow starts one DBInstaller task per volume; each task reports through updatePercent and
 * dbInstallComplete. The counter set in openProgressPanel tells when the last task has finished,
 * so showMainWindow can run.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TitleActivityBase extends Activity implements DBExtractor {
	/**
	 * Progress dialog from openProgressPanel; it is nulled after the last install completes, so
	 * updatePercent ignores any later reports.
	 */
	Dialog m_progressPanel = null;
	/**
	 * Set to the number of installs in openProgressPanel and decremented once per completion; zero
	 * means the whole batch is done.
	 */
	SynchronizedCounter syncCounter = new SynchronizedCounter(); 
	/**
	 * Comma-separated names of failed installs, shown in the failure dialog; failedErrors collects
	 * one error line each for the support email.
	 */
	String failedProducts = "";
	String failedErrors = "";
	
	private String getStorageDirectory() {
		return AppSingleton.prefsStringGet("storagePath");
	}
	
	private void resetOrExit() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Data folder is missing! Is the SD Card mounted?");
		alert.setMessage("Reset data folder or exit application?");
		alert.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Clearing the saved path makes findStorageLocation choose a location again from
		    // scratch.
		    AppSingleton.prefsStringSet("storagePath", null);
		    findStorageLocation();
		  }
		});
		
		final TitleActivityBase base = this;
		
		alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  base.finish();
		  }
		});
		
		alert.show();
	}
	
	// The storage directory is set to be the most plentiful location for storage
	// If a storage directory is already saved, it is reused.
	private void findStorageLocation() {
		boolean found = false;
		
		//Get the current saved setting
		String path = AppSingleton.prefsStringGet("storagePath");

		// If a current path is saved -- test it out
		if( path != null ) {
			File d = new File(path);
			// A saved path that no longer exists does not lead on to checkDownloads; resetOrExit
			// lets the user reset or exit instead.
			if( d.exists() ) {
				found = true;
			}
			else {
				resetOrExit();
			}
		}
		else {
			boolean useSDCard = false;
			boolean useAppDir = false;
			
			// If they have an SD Card -- and the correct files exist, we'll use that as our base storage
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				useSDCard = true;
				File d = new File(Environment.getExternalStorageDirectory().getPath() + AppSingleton.STORAGE_DIR);
				if( d != null && d.exists() && d.isDirectory() ) {
					AppSingleton.prefsStringSet("storagePath", d.getPath() + "/");
					found = true;
				}
			}
			
			// If we didn't already find an app directory
			if( found == false ) {
				File d = this.getFilesDir();
				// useAppDir records that the files directory is usable even when no data folder
				// exists there yet, so the free-space comparison below can consider it.
				if( d != null && d.exists() && d.canWrite() && d.isDirectory() ) {
					useAppDir = true;
					d = new File(d.toString() + AppSingleton.STORAGE_DIR);
					if( d != null && d.exists() && d.isDirectory() ) {
						AppSingleton.prefsStringSet("storagePath", d.getPath() + "/");
						found = true;
					}
				}
			}

			// Still no directory?  Hmm...  Try to compare SD card to App Space and use the most available free space
			// The SD card is preferred when it has more than 3GB free
			if( !found ) {
				if( useAppDir && useSDCard ) {
					// Get the available space for the SD Card
					DecimalFormat df = new DecimalFormat("#.#");
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					// Free space is available blocks times block size, divided by 1024³ to give
					// GB; for example 2,000,000 blocks of 4096 bytes is about 7.6 GB.
					double sdGBAvail = ( (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() ) / (1024.0*1024.0*1024.0);

					// Get the available space for the app directory
					stat = new StatFs(this.getFilesDir().toString());
					double appGBAvail = ( (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() ) / (1024.0*1024.0*1024.0);

					// External storage wins when it has more than 3 GB free or more than the app
					// directory. SD 2.5 GB against app 1.0 GB picks SD; SD 2.5 GB against app 4.0
					// GB picks the app directory.
					if( sdGBAvail > 3.0 || sdGBAvail > appGBAvail ) {
						useAppDir = false;
					}
					else {
						useSDCard = false;
					}
					
					Log.d("Lanmeria", "SD Avail " + df.format(sdGBAvail) + " GB, App Avail " + df.format(appGBAvail) + " GB");
				}
				
				if (useSDCard) {
					AppSingleton.prefsStringSet("storagePath", Environment.getExternalStorageDirectory().getPath() + AppSingleton.STORAGE_DIR);
					found = true;
				}
				else if( useAppDir ) {
					AppSingleton.prefsStringSet("storagePath", this.getFilesDir().toString() + AppSingleton.STORAGE_DIR);
					found = true;
				}
				else {
					// Neither location is usable, so the message is shown and the activity then
					// finishes.
					exitWithMessage("SD Card not found. Check SD Card Status in device settings. Exiting Application.");
				}
			}
		}
		
		if( found ) {
			// A new folder is created empty, while an existing one is rescanned so the installed
			// volumes are known before checkDownloads compares them.
			File d = new File(AppSingleton.prefsStringGet("storagePath"));
			if( d.exists() == false ) {
				d.mkdirs();
			}
			else {
				Volumes.refreshLocals();
			}
			checkDownloads();
		}
	}
	
	/**
	 * Empty hook that onCreate calls after AppSingleton.init and before the layout is set.
	 */
	public void initVars() {
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
		AppSingleton.init(this);
		initVars();
        setContentView(R.layout.titlescreen);
		
        String[] names = null;
        int[] ids = null;
        
		Bundle extras = getIntent().getExtras();
		// The launch extras "names" and "ids" are parallel arrays. When both are present, the
		// storage search and the volumes.xml check are skipped and those volumes install at once.
		if( extras != null ) {
			
			names = extras.getStringArray("names");
			ids = extras.getIntArray("ids");
		}
		
		if( names != null && ids != null ) {
			ArrayList<String> anames = new ArrayList<String>();
			ArrayList<String> aids = new ArrayList<String>();
					
			for( int i = 0; i < names.length; i++ ) {
				anames.add(names[i]);
				// These ids get a "-" prefix, while ids built in checkDownloads do not; each id
				// string is passed to its DBInstaller task together with the title.
				aids.add("-"+ids[i]);
			}
			
			installNow(anames, aids);
		}
		else {
			findStorageLocation();
		}
        
    }
    
    boolean embedded(int id) {
  	  try {
  		  // A volume counts as embedded when the assets root holds a file named id followed by
  		  // ".jet"; any error while listing assets yields false.
  		  String[] files = getAssets().list("");
  		  for( String file : files ) {
  			  if( file.compareTo(id + ".jet") == 0 ) {
  				  return true;
  			  }
  		  }
  	  }
  	  catch( Exception e ) {}
  	  
  	  return false;
    }

    private void installNow(ArrayList<String> volumesToInstall, ArrayList<String> ids) {
    	// The panel gets one row per volume, and the same count sets syncCounter so
    	// dbInstallComplete can tell when the last task ends.
    	openProgressPanel(volumesToInstall.size(), "Installing data...", volumesToInstall.toArray(new String[0]));
  		// Each task receives its index i, which is the panel number it reports progress under.
  		// Below Honeycomb plain execute is used; later versions pass AppSingleton's executor
  		// explicitly.
  		for( int i = 0;  i < ids.size(); i++ ) {
  			DBInstaller<TitleActivityBase> task = new DBInstaller<TitleActivityBase>(this, i);
  			if( AppSingleton.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB ) {
  				task.execute(new String[] {ids.get(i), volumesToInstall.get(i)});
  			}
  			else {
  				task.executeOnExecutor(AppSingleton.getExecutor(), new String[] {ids.get(i), volumesToInstall.get(i)});
  			}
  		}	
    }
    
    void afterWarning(final ArrayList<String> volumesToInstall, final ArrayList<String> ids) {
		File d = new File(this.getStorageDirectory());
		if( d.exists() == false ) {
			d.mkdirs();
		}
		
		
		// The .nomedia marker keeps the Android media scanner from indexing the data folder; a
		// failure to create it is ignored.
		File noMedia = new File(d, ".nomedia");
		if( noMedia.exists() == false ) {
			try { noMedia.createNewFile(); } catch( Exception e ) {}
		}
		
		// With nothing embedded to install, the app goes straight on to the reading screen.
		if( volumesToInstall.size() == 0 ) {
			showMainWindow();
		}
		else {
			
			// Size check
			StatFs stat = new StatFs(this.getStorageDirectory());
			double gbAvail = ( (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() ) / (1024.0*1024.0*1024.0);
		
			// Below REQUIRED_GB free, nothing is installed. After Ok, the app opens the reader
			// only if some volume is already installed, and otherwise finishes.
			if( gbAvail < AppSingleton.REQUIRED_GB ) {
				String titles = "";
				for( int i = 0; i < volumesToInstall.size(); i++ ) {
					if( i > 0 ) {
						titles += ", ";
					}
					titles += volumesToInstall.get(i);
				}
				new AlertDialog.Builder(this).setMessage("There's not enough space to install " + titles + ". Restart the app after you've freed up some space.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if( Volumes.locals().size() > 0 ) {
							showMainWindow();
						}
						else {
							finish();
						}
					}
				})
				.show();
			}
			else {
				installNow(volumesToInstall, ids);
			}
		}
    }
    
    private void checkDownloads() {
    	// If downloads database exists -- make sure there are download services to resume
    	try {
	    	SQLiteDatabase db = AppSingleton.getDownloadDB();
	    	if( db != null ) {
	    		// Each row of the downloads table restarts DownloadService with its title and id
	    		// so unfinished downloads resume; any error here skips this step silently.
	    		Cursor c = db.rawQuery("select title, id from downloads", null);
	    		c.moveToFirst();
	    		while( c.isAfterLast() == false ) {
	        		Intent myIntent = new Intent(getApplicationContext(), DownloadService.class);
	        		myIntent.putExtra("title", c.getString(0));		
	        		myIntent.putExtra("volumeID", c.getInt(1));
	        		startService(myIntent);
	        		
	        		c.moveToNext();
	    		}
	    		
	    		c.close();
	    		
	    		db.close();
	    	}
    	}
    	catch( Exception e ) {}
    	
    	try {
			InputStream istr = this.getApplicationContext().getAssets().open("volumes.xml");
			

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			Document dom;
			Element root;
			
			builder = factory.newDocumentBuilder();
			dom = builder.parse(istr);
			istr.close();
			root = dom.getDocumentElement();

			NodeList volumes = root.getElementsByTagName("volume");

			ArrayList<String> volumesToInstall = new ArrayList<String>();
			ArrayList<String> ids = new ArrayList<String>();
			boolean needDownloadMessage = false;
			String remoteTitles = "";

			for( int i = 0; i < volumes.getLength(); i++ ) {
				Node volume = volumes.item(i);

				// An id that is missing or not a number ends the whole loop through the outer
				// catch, which only prints the stack trace.
				int volumeID = Integer.parseInt(volume.getAttributes().getNamedItem("id").getNodeValue());
				String title = volume.getAttributes().getNamedItem("title").getNodeValue();
				boolean embedded = this.embedded(volumeID);
				boolean completed = Volumes.isComplete(volumeID);
				int version = 0;
				int updateVersion = 0;

				try {
					// The update and version attributes are optional: absent or unparsable values
					// stay 0, and a version string starting with "0" is also treated as 0.
					updateVersion = Integer.parseInt(volume.getAttributes().getNamedItem("update").getNodeValue());
				}
				catch( Exception e2 ) {}

				try {
					String sVersion = volume.getAttributes().getNamedItem("version").getNodeValue();
					if( sVersion.startsWith("0") == false ) {
						version = Integer.parseInt(sVersion);
					}
				} catch( Exception e2 ) {}

				// Update Logic
				// Is This volume even installed yet?
				// If it is installed than should we uninstall/ignore because a for sure update is going to be installed.
				if( embedded && updateVersion > 0 ) {
					// For an embedded volume with an update number, an installed copy older than
					// the update stays embedded and is reinstalled from assets. An up-to-date copy
					// or an uninstalled one is treated as not embedded; an uninstalled one is then
					// downloaded. With update 3, installed version 2 is reinstalled and installed
					// version 3 is left alone.
					if( completed ) {
						Volume v = Volumes.getLocal(volumeID);
						if( v.version < updateVersion ) {
							completed = false;
						}
						else {
							embedded = false;
						}
					}
					else {
						embedded = false;
					}
				}

				if( embedded ) {
					if( completed ) {
						Volume v = Volumes.getLocal(volumeID);
						// An embedded volume whose local copy is missing or older than the listed
						// version is dropped from the local list and queued for install; version 5
						// over local 4 reinstalls.
						if( v == null || version > v.version ) {
							completed = false;
							Volumes.locals().remove(volumeID);
						}
					}
					
					if( completed == false ) {
						volumesToInstall.add(title);
						ids.add(""+volumeID);
					}
				}
				else {
					// A volume that cannot come from assets and is not complete is downloaded in
					// the background, and its title is added to a single notice.
					if(completed == false) {
						needDownloadMessage = true;
						if( remoteTitles.length() > 0 ) 
							remoteTitles += ", ";
						remoteTitles += title;
						
						Intent myIntent = new Intent(getApplicationContext(), DownloadService.class);
						myIntent.putExtra("title", title);		
						myIntent.putExtra("volumeID", volumeID);
						startService(myIntent);
					}
				}
			}
			
			if( needDownloadMessage ) {
				// The notice cannot be cancelled, so afterWarning runs only after the user taps
				// Ok.
				new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(remoteTitles + " will be downloaded and installed in the background.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						afterWarning(volumesToInstall, ids);
					}
				})
				.show();
			}
			else {
				afterWarning(volumesToInstall, ids);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onDestroy() {
    	AppSingleton.finis();
    	super.onDestroy();
    }
    
    ////////////////////////////////////////////////////////////////////
    // Installer stuff -- DB Extractor Protocol
    ////////////////////////////////////////////////////////////////////
    
    @Override
    synchronized public void  dbInstallComplete(DBInstallStatus result) {
    	// Results without a product name are skipped entirely and do not count toward the batch.
    	if( result.mProduct != null ) {
	    	syncCounter.decrement();
	    	
	    	if( result.mResult == false ) {
	    		if( failedProducts.length() > 0 ) failedProducts += ", ";
	    		failedProducts += result.mProduct;
	    		failedErrors += result.mError + "\n";
	    	}
	    	
	    	// Only the last completion refreshes the local volumes, closes the panel, and chooses
	    	// between the failure dialog and the reading screen. The method is synchronized on the
	    	// activity, so the failure strings and this check are not interleaved between
	    	// callbacks.
	    	if( syncCounter.value() == 0 ) {
	    		Volumes.refreshLocals();
	    		
	            m_progressPanel.cancel();
	            m_progressPanel = null;
	            
	            if( failedProducts.length() > 0 ) {
	            	new AlertDialog.Builder(this).setMessage("Some content failed to install. You won't have access to the " + failedProducts + " content until the download/install succeeds. Email help@support.example if the problem continues.")
	            	.setTitle("Download Failed")
	            	.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showMainWindow();
						}
					})
					.setNegativeButton("Email Support", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					        emailIntent.setType("message/rfc822");
					        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Help installing content!");
					        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"help@support.example"});

					        // The email body combines the build number resource with every
					        // collected error line.
					        String s = "Product Version: " + getResources().getString(R.string.build_number) + "\n";
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I'm having difficulty downloading/installing content.\n\nError Report:\n" + s + failedErrors);
					        startActivity(Intent.createChooser(emailIntent, "Email tech support"));
					        // The activity closes the volumes and finishes right after offering
					        // the email chooser, without opening the reader.
					        Volumes.close();
					        finish();
						}
					})
	            	.show();
	            }
	            else {
	            	showMainWindow();
	            }
	    	}
    	}
    }

	private void showMainWindow() {
        Reference ref = AppSingleton.getReference();
        Volume v;
        // Prefers the current reference's volume and otherwise the default local volume. A
        // devotional volume opens DevoActivity; any other volume, or none, opens MainActivity.
        if( ref != null && ref.volume != null ) {
        	v = ref.volume;
        }
        else {
        	v = Volumes.getLocal(AppSingleton.getDefaultVolume());
        }
        
        Intent intent;
        
		if( v != null && (v.isDevo()) )
			intent = new Intent(getApplicationContext(), DevoActivity.class);
		else
			intent = new Intent(getApplicationContext(), MainActivity.class);
        
        startActivity(intent);
		// Finishing removes the title screen, so going back from the reader does not return to it.
		finish();
	}

	@Override
	public void updatePercent(int percent, int panelNumber) {
        if( m_progressPanel != null ) {
            // Each bar is looked up by a resource name built from the panel number. The value maps
            // 0–100 percent onto 5–100, so 50 percent gives 52.
            String barName = "pbar" + panelNumber;
            ProgressBar pbar = (ProgressBar) m_progressPanel.findViewById(getResources().getIdentifier(barName, "id", getPackageName()));
            // the panel has ten bars; installs past the tenth have none
            if( pbar != null ) pbar.setProgress((int)(95.0*(double)percent/100.0)+5);
        }
	}
	
	public void openProgressPanel(int numberBars, String title, String[] labels) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.progress_panel);
        dialog.setCancelable(false);
        
        View titleView = dialog.getWindow().findViewById(android.R.id.title);
        // The title text is set to white except on device type 2 running above Honeycomb, where it
        // is left unchanged.
        if( titleView != null &&  titleView.getClass() == TextView.class ) {
        	if( AppSingleton.getDeviceType() == 2 && AppSingleton.getSdkVersion() > Build.VERSION_CODES.HONEYCOMB ) {

        	}
        	else {
        		TextView textTitle = (TextView) titleView;
                textTitle.setTextColor(Color.WHITE);
        	}
        }        
        
        // The counter takes the full count before the cap below, so every install must report
        // completion even though at most ten rows are shown.
        syncCounter.setValue(numberBars);
        
        // labels needs at least as many entries as the capped count; rows beyond that count are
        // hidden.
        if( numberBars > 10 ) numberBars = 10;
        
        for( int i = 0; i < numberBars; i++ ) {
            TextView label = (TextView) dialog.findViewById(getResources().getIdentifier("text" + i, "id", getPackageName()));
            label.setText(labels[i]);
        }
        
        for( int i = numberBars; i < 10; i++ ) {
            dialog.findViewById(getResources().getIdentifier("progress" + i, "id", getPackageName())).setVisibility(View.GONE);
            dialog.findViewById(getResources().getIdentifier("text" + i, "id", getPackageName())).setVisibility(View.GONE);
        }
        
        dialog.setTitle(title);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        
        m_progressPanel = dialog;
	}
    
	private void exitWithMessage(String msg) {
		// Runs twice: first with a message to show the dialog, then with an empty string from Ok,
		// which finishes the activity.
		if( msg.trim().length() > 0 )
			new AlertDialog.Builder(this).setMessage(msg).setTitle(getTitle())
			.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exitWithMessage("");
				}
			})
			.show();
		else {
			finish();
		}
	}
	
	/////////////////////////////////////////////////////////////////
	// Synchronized Counter class
	/////////////////////////////////////////////////////////////////
	private class SynchronizedCounter {
		/**
		 * Each accessor is synchronized on the counter, so setValue, decrement and value calls
		 * from installer callbacks see a consistent count.
		 */
		private int count;
		
		public SynchronizedCounter() {
			count = 0;
		}
		
		public synchronized void setValue(int val) {
			count = val;
		}
		
		public synchronized void decrement() {
			count--;
		}
		
		public synchronized int value() {
			return count;
		}
	}
}
