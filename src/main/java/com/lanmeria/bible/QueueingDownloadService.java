package com.lanmeria.bible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Downloads files one after another. Each start request queues its "url" to be saved as "path",
 * or, with "remove" set, takes that url and path off the queue if it has not started yet. A file
 * is written under a temporary name and renamed when complete, so a reader polling for it never
 * sees part of a file. The service stops itself when the queue is empty.
 */
public class QueueingDownloadService extends Service {

	/**
	 * Requests waiting, each { url, path }, oldest first. Guards itself and _running.
	 */
	final LinkedList<String[]> _queue = new LinkedList<String[]>();
	boolean _running = false;
	int _lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (_queue) {
			_lastStartId = startId;
			String url = intent == null ? null : intent.getStringExtra("url");
			String path = intent == null ? null : intent.getStringExtra("path");
			if (url != null && path != null) {
				String[] queued = null;
				for (String[] request : _queue)
					if (request[0].equals(url) && request[1].equals(path))
						queued = request;
				if (intent.getBooleanExtra("remove", false))
					_queue.remove(queued);
				else if (queued == null)
					_queue.add(new String[] { url, path });
			}
			if (!_running && _queue.isEmpty()) {
				stopSelf(startId);
			} else if (!_running) {
				_running = true;
				AppSingleton.getExecutor().execute(new Runnable() {
					public void run() {
						downloadQueue();
					}
				});
			}
		}
		return Service.START_NOT_STICKY;
	}

	void downloadQueue() {
		while (true) {
			String[] request;
			synchronized (_queue) {
				if (_queue.isEmpty()) {
					_running = false;
					stopSelf(_lastStartId);
					return;
				}
				request = _queue.removeFirst();
			}
			download(request[0], new File(request[1]));
		}
	}

	/**
	 * A failed download leaves no file, so the requester may ask again.
	 */
	void download(String url, File file) {
		File temp = new File(file.getPath() + ".part");
		try {
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
			temp.renameTo(file);
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to download " + url + " - " + e.getMessage());
			temp.delete();
		}
	}
}
