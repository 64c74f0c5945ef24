/*
 * Background service that reads a volume id and title from each start intent and passes them, with
 * the start id, to a DBDownloader. A start without extras is stopped at once.
 */
package com.lanmeria.bible;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.lanmeria.bible.model.AppSingleton;

public class DownloadService extends Service {

	int startId;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startId = startId;

		Bundle b = intent.getExtras();
		if(b != null){
			int volumeID = b.getInt("volumeID");
			String volumeName = b.getString("title");
			
			DBDownloader dbDownloader = new DBDownloader(this, volumeID, volumeName, startId);
			// From Honeycomb on, the downloader runs on AppSingleton's shared executor; older
			// releases use plain execute().
			if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				dbDownloader.executeOnExecutor(AppSingleton.getExecutor());
			else
				dbDownloader.execute();
		}else{
			stopSelf(startId);
		}
		// START_REDELIVER_INTENT has the system send the last intent again if the process is
		// killed before that start is stopped.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppSingleton.init(this);
	}
	
	@Override
	public void onDestroy() {
		AppSingleton.finis();
		super.onDestroy();
	}
}
