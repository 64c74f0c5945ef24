/*
 * Runs one volume's download and install as a background task for a service, and uses the shared
 * currentDownloads list so tasks take turns. doInBackground first records the volume in a
 * downloads table, where okToDownload gets the URL and size from a license service. It then waits
 * until no other task is downloading. downloadAndInstall fetches the zip by plain HTTP with resume
 * or through the system DownloadManager, unpacks it with DBInstaller.unZip and deletes the row.
 * The user sees progress and errors in one notification per volume, keyed by volumeID and rebuilt
 * by the show methods from the percent and installStarted fields. onPostExecute stops the service
 * once the list is empty.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volumes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Implements DBExtractor so that DBInstaller.unZip can report extraction progress back to this
 * task's notification.
 */
public class DBDownloader extends AsyncTask<Void, Void, Void> implements DBExtractor {
	public static class DBPercent {
		public int percent;
		public String title;
		public boolean downloading;
	}

	/**
	 * Whole-number progress from 0 to 100 of the current phase, written by the download loop and
	 * by updatePercent during install, and read by showNotification.
	 */
	int percent;
	/**
	 * False while downloading and true once extraction begins; it switches the notification
	 * wording from downloaded to installed.
	 */
	boolean installStarted;
	public int volumeID;

	String title;
	/**
	 * Tasks currently inside downloadAndInstall, shared by every instance; a task adds itself only
	 * after the list is empty, and another task for the same volume that finds it here gives up.
	 */
	static ArrayList<DBDownloader> currentDownloads = new ArrayList<DBDownloader>();
	DownloadService service;
	/**
	 * Start id from the service, handed back to stopSelfResult in onPostExecute.
	 */
	int startID;
	/**
	 * Created in onPreExecute and reused by every show method, so each update rebuilds the same
	 * builder.
	 */
	NotificationCompat.Builder notification;

	public DBDownloader(DownloadService service, int volumeID, String title, int startID) {
		this.title = title;
		this.volumeID = volumeID;
		this.service = service;
		this.startID = startID;
		this.installStarted = false;
		this.percent = 0;
	}

	/**
	 * Runs on the UI thread before doInBackground; the builder must exist before any show method
	 * is called.
	 */
	protected void onPreExecute() {
		notification = new NotificationCompat.Builder(service);
		return;
	}

	/**
	 * Returns true when the downloads table holds a usable row for this volume: either an existing
	 * one whose partial file is non-empty and under 48 hours old, or a new one built from the
	 * license reply. It closes the download database before returning.
	 */
	boolean okToDownload() {
		boolean ok = false;
		SQLiteDatabase downloadDB = AppSingleton.getDownloadDB();
		if (downloadDB != null) {
			//check table structure
			Cursor c = downloadDB.rawQuery("PRAGMA table_info('downloads');", null);
			if (c != null) {
				if ((c.getCount() > 0) && (c.getCount() != 7)) {
					downloadDB.execSQL("DROP TABLE downloads;");
				}

				c.close();
			}

			SQLiteStatement newStmt;
			downloadDB.execSQL("CREATE TABLE IF NOT EXISTS downloads (id integer primary key, title text, url text, dest string, filesize integer, starttime integer, queueid integer);");

			String url = null;
			// Example: a storagePath of /sdcard/.bibles/ gives /sdcard/lanmeria-12.zip for volume
			// 12, so the zip sits beside the bibles folder, not inside it.
			String dest = AppSingleton.prefsStringGet("storagePath");
			dest = dest.replace(".bibles/", "");
			dest += "lanmeria-" + volumeID + ".zip";
			long fileSize = -1;

			c = downloadDB.rawQuery("select starttime, dest from downloads where id = ?", new String[] { volumeID + "" });
			if (c != null) {
				if (c.getCount() == 1) {
					c.moveToFirst();
					File fDest = new File(c.getString(1));
					if ((fDest.exists()) && (fDest.length() > 0)) {
						//check time stamp - if it's more than 48 hours old, blow it away and start over
						if ((c.getLong(0) + 172800000) > (new Date().getTime())) {
							ok = true;
						} else {
							downloadDB.execSQL("delete from downloads where id = " + volumeID);
						}
					} else {
						// A missing or empty partial file leaves nothing to resume, so the row is
						// dropped and a fresh one is made below.
						downloadDB.execSQL("delete from downloads where id = " + volumeID);
					}
				}

				if (!ok) {
					try {
						//we are going to grab the url
						HttpGet request = new HttpGet(AppSingleton.serviceUrl("http://license-server.example/api/license?key=YOUR_API_KEY&version=5&product=" + volumeID));

					    HttpParams httpParameters = new BasicHttpParams();
					    // Set the timeout in milliseconds until a connection is established.
					    int timeoutConnection = 8000;
					    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					    // Set the default socket timeout (SO_TIMEOUT)
					    // in milliseconds which is the timeout for waiting for data.
					    int timeoutSocket = 8000;
					    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					    HttpClient client = new DefaultHttpClient(httpParameters);
						// A failure before the url attribute is read, such as a timeout after 8
						// seconds, bad XML or a missing license element, leaves url null, so no
						// row is inserted and false is returned.
						HttpResponse response = client.execute(request);

					    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					    // do not expand entities from the server response
					    factory.setExpandEntityReferences(false);
					    DocumentBuilder builder = factory.newDocumentBuilder();
					    Document doc = builder.parse(response.getEntity().getContent());

					    Element root = doc.getDocumentElement();
					    // Only the first license element is used: its url attribute is where the
					    // zip is fetched from, and its size attribute is the byte count that
					    // downloadAndInstall compares against to decide the file is complete.
					    NodeList licenses = root.getElementsByTagName("license");
					    org.w3c.dom.Node curNode = licenses.item(0);
					    NamedNodeMap atts = curNode.getAttributes();
					    org.w3c.dom.Node myURLatt = atts.getNamedItem("url");

					    url = myURLatt.getNodeValue();

						org.w3c.dom.Node mySizeAtt = atts.getNamedItem("size");

						fileSize = Long.parseLong(mySizeAtt.getNodeValue());
					} catch (Exception e) {
						Log.d("Lanmeria", "Error in okToDownload - " + e.toString() + " - " + e.getMessage());
					}

					if (url != null) {
						try {
							// queueid starts at -1, meaning no DownloadManager request exists yet;
							// downloadAndInstall stores the real id after enqueueing.
							newStmt = downloadDB.compileStatement("insert into downloads (id, title, url, dest, filesize, starttime, queueid) values (?,?,?,?,?,?,-1);");
							newStmt.bindLong(1, volumeID);
							newStmt.bindString(2, title);
							newStmt.bindString(3, url);
							newStmt.bindString(4, dest);
							newStmt.bindLong(5, fileSize);
							newStmt.bindLong(6, new Date().getTime());
							newStmt.execute();
							newStmt.close();
							ok = true;
						} catch (Exception e) {
							Log.d("Lanmeria", "Error creating row in downloads db - " + e.toString() + " - " + e.getMessage());
						}
					}
				}
				c.close();
			}
			downloadDB.close();
		}

		return ok;
	}

	/**
	 * Progress or no-WiFi notification without an error code.
	 */
	void showNotification(boolean noWifiNotification) {
		showNotification(noWifiNotification, 0);
	}

	/**
	 * Picks one message by priority: an error code above zero wins, then the no-WiFi flag, then
	 * install progress, then download progress. Error and install-complete messages auto-cancel
	 * and may alert again, while progress messages alert only once so repeated updates stay quiet.
	 * Example: installStarted false and percent 37 gives "37% downloaded...".
	 */
	void showNotification(boolean noWifiNotification, int errorCode) {
		String message;
		Intent intent = new Intent(service, MainActivity.class);
		boolean autoCancel = false;

		// MainActivity gets the volume id under remove_notification, and the PendingIntent request
		// code is also volumeID so each volume keeps its own intent.
		intent.putExtra("remove_notification", this.volumeID);

		if (errorCode > 0) {
			autoCancel = true;

			switch (errorCode) {
				case DownloadManager.ERROR_HTTP_DATA_ERROR:
					message = "Download unsuccessful. Bad download.";
					break;

				case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
					message = "Download unsuccessful. Bad return code.";
					break;

				case DownloadManager.ERROR_DEVICE_NOT_FOUND:
					message = "Download unsuccessful. SD Card not found.";
					break;

				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
					message = "Download unsuccessful. Not enough storage space.";
					break;

				case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
					message = "Download unsuccessful. Error downloading file.";
					break;

				case DownloadManager.ERROR_FILE_ERROR:
					message = "Download unsuccessful. Error saving file.";
					break;

				case DownloadManager.ERROR_CANNOT_RESUME:
					message = "Download unsuccessful. Unable to resume a previous download.";
					break;

				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
					message = "Download unsuccessful. This file has already been downloaded.";
					break;

				// Also reached by DownloadManager.ERROR_UNKNOWN, which downloadAndInstall passes
				// for a vanished request or a failed unzip.
				default:
					message = "Download unsuccessful. Unknown error.";
					break;
			}
		} else if (noWifiNotification) {
			message = "Reconnect to WiFi to continue downloading...";
		} else if (this.installStarted) {
			if (this.percent == 100) {
				message = "Install complete";
				autoCancel = true;
			} else {
				message = this.percent + "% installed...";
			}
		} else {
			if (this.percent == 0) {
				message = "downloading...";
			} else {
				message = this.percent + "% downloaded...";
			}
		}

		try {
			int deviceType = AppSingleton.getDeviceType();

			// Device type 1 keeps the notification ongoing even in finished or failed states; on
			// other devices those states can be swiped away.
			if (deviceType == 1) {
				notification.setSmallIcon(android.R.drawable.stat_sys_download)
						.setAutoCancel(autoCancel)
						.setOnlyAlertOnce(!autoCancel)
						.setContentIntent(PendingIntent.getActivity(service, this.volumeID, intent, 0))
						.setContentTitle(this.title)
						.setOngoing(true)
						.setContentText(message);

			} else {
                notification.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setAutoCancel(autoCancel)
                        .setOnlyAlertOnce(!autoCancel)
                        .setContentIntent(PendingIntent.getActivity(service, this.volumeID, intent, 0))
                        .setContentTitle(this.title)
                        .setOngoing(!autoCancel)
                        .setContentText(message);
            }

			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			// Every show method uses the same id, so each call replaces this volume's single
			// notification.
			notificationManager.notify(this.volumeID, notification.build());
		} catch (Exception e){
			Log.d("Lanmeria", "Error resetting notification " + e.getMessage());
		}
	}

	/**
	 * Shown while the task waits for other downloads in currentDownloads to finish.
	 */
	void showQueuedNotification() {
		Intent intent = new Intent(service, MainActivity.class);
		intent.putExtra("remove_notification", this.volumeID);

		try {
			notification.setSmallIcon(android.R.drawable.stat_sys_download)
					.setAutoCancel(false)
					.setOnlyAlertOnce(true)
					.setContentIntent(PendingIntent.getActivity(service, this.volumeID, intent, 0))
					.setContentTitle(this.title)
					.setOngoing(true)
					.setContentText("Waiting to download...");

			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(this.volumeID, notification.build());

		} catch (Exception e) {}
	}

	/**
	 * Shown while a file with the download's name exists in Downloads or the storage root but does
	 * not yet have the expected size.
	 */
	void showWaitingNotification() {
		Intent intent = new Intent(service, MainActivity.class);
		intent.putExtra("remove_notification", this.volumeID);

		try {
			notification.setSmallIcon(android.R.drawable.stat_sys_download)
					.setAutoCancel(false)
					.setOnlyAlertOnce(true)
					.setContentIntent(PendingIntent.getActivity(service, this.volumeID, intent, 0))
					.setContentTitle(this.title)
					.setOngoing(true)
					.setContentText("Waiting for manual download...");

			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(this.volumeID, notification.build());
		} catch (Exception e) {}
	}

	/**
	 * Loops until the zip is fully present. Each pass chooses between a manually placed file,
	 * waiting for WiFi, a resumable HTTP fetch and a DownloadManager request. It then unzips the
	 * file, cleans up and deletes the volume's row. An error inside a pass is logged and the pass
	 * is retried after ten seconds.
	 */
	@SuppressLint("NewApi")
	void downloadAndInstall() {

		Log.d("Lanmeria","beginning downloadAndInstall");

		File outputFile;
		// the file size of a volume - not the md5
		long fileSize, queueId = -1;
		boolean finished = false;
		URL u;
		String url;

		SQLiteDatabase downloadDB = AppSingleton.getDownloadDB();
		if(downloadDB==null)
			Log.d("Lanmeria","ERROR in downloadAndInstall - download db is null!");

		try {
			Cursor c = downloadDB.rawQuery("select url, dest, filesize, queueid from downloads where id = ?", new String[] { volumeID + "" });
			if(c.getCount()==0)
				Log.d("Lanmeria","ERROR in downloadAndInstall - volume not found in db!");
			c.moveToFirst();

			url = c.getString(0);
			outputFile = new File(c.getString(1));
			fileSize = c.getLong(2);
			queueId = c.getLong(3);

			// A file left at the recorded size by an earlier run skips the loop and goes straight
			// to install.
			finished = (fileSize == outputFile.length());
			c.close();

			u = new URL(url);


			Integer resultCode = 0;
			int curPercent = 0;
			while (!finished) {
				Log.d("Lanmeria", "in downloadAndInstall loop...");
				try {
					//first thing we do is check to see if a file was downloaded manually
					File fComplete = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), u.getFile());

					// u.getFile() is the URL's path plus any query; the code looks under that name
					// in the public Downloads folder first, then under the external storage root.
					if (fComplete.exists() == false)
						fComplete = new File(Environment.getExternalStorageDirectory(), u.getFile());

					if (fComplete.exists()) {
						// the user created the download manually
						if (fComplete.length() == fileSize) {
							// Only an exact size match counts as complete; any other size keeps
							// the task waiting and polling every ten seconds.
							finished = true;
							outputFile = fComplete;

						} else {
							//show waiting for manual download

							showWaitingNotification();

							//wait for ten seconds then move on
							Thread.sleep(10000);
						}
					} else {
						// Without WiFi nothing is fetched; the pass only refreshes the
						// notification and sleeps, so the outer loop checks again every ten
						// seconds.
						if (AppSingleton.isWiFiConnected(service) == false){
							Log.d("Lanmeria", "wifi check is false...");

							showNotification(true);

							//wait for ten seconds then move on
							Thread.sleep(10000);

						} else {
							Log.d("Lanmeria", "Trying to download from " + InetAddress.getByName(u.getHost()));
							if (AppSingleton.useDownloadManager() == false) {
								//use regular http connection
								// If the server and client support resume of downloads
								int bufferLen = 100 * 1024;
								// A 100 KB buffer serves both for reads and as the
								// BufferedOutputStream size.
								byte[] buffer = new byte[bufferLen];
								int lenRead = 0;
								HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();

								// set the connection timeout
								urlConnection.setConnectTimeout(8000);

								// identity keeps the body uncompressed so byte counts match the
								// file size. The Range header asks for the bytes after what is
								// already on disk, for example bytes=5000000- for a 5,000,000-byte
								// partial file.
								urlConnection.setRequestProperty("Accept-Encoding", "identity");
								urlConnection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");

								InputStream httpInputStream = urlConnection.getInputStream();
								// a server that ignores the range sends the whole file, which replaces the part already here
								FileOutputStream fos = new FileOutputStream(outputFile, urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
								BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
								// Counting starts from the bytes already on disk, so percent
								// covers the whole file: 15,000,000 of 20,000,000 gives 75.
								long downloaded = outputFile.length();
								while ((lenRead = httpInputStream.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, lenRead);
									downloaded += lenRead;
									percent = (int) (100. * downloaded / fileSize);
									// The notification changes only when the whole-number percent
									// changes, which caps updates at about one hundred per
									// download.
									if (percent != curPercent) {
										showNotification(false);
										curPercent = percent;
									}
								}
								urlConnection.disconnect();
								bos.close();
								finished = true;
							} else {
								// we're using the download manager
								DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
								// -1 means no request exists yet; a queue id stored by an earlier
								// run is polled instead of enqueueing again.
								if (queueId == -1) {
									NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
									// Clears this task's notification, because a DownloadManager
									// request shows its own progress notification by default.
									notificationManager.cancel(volumeID);

									//the file hasn't been queued
									DownloadManager.Request myRequest = new DownloadManager.Request(Uri.parse(url));
									// The file is saved as Lanmeria/<volumeID>.download in
									// external storage, the same path the pre-Honeycomb branch
									// below rebuilds.
									myRequest.setDestinationInExternalPublicDir("Lanmeria", volumeID + ".download");
									myRequest.setTitle(title);
									
									if(AppSingleton.getSdkVersion()<Build.VERSION_CODES.JELLY_BEAN_MR1)
										myRequest.setDescription(" ");
										
									queueId = downloadManager.enqueue(myRequest);
									// Storing the id lets a restarted task go back to polling this
									// request.
									downloadDB.execSQL("update downloads set queueid = " + queueId + " where id = " + volumeID);
								}

								boolean downloadFinished = false;

								// Polls the request every five seconds until it succeeds, fails or
								// disappears; any other status just keeps polling.
								while (downloadFinished == false) {
									DownloadManager.Query downloadQuery = new DownloadManager.Query();
									downloadQuery.setFilterById(queueId);
									Cursor cursor = downloadManager.query(downloadQuery);

									if (cursor.moveToFirst()) {
										int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
										int status = cursor.getInt(columnIndex);

										switch (status) {
										case DownloadManager.STATUS_SUCCESSFUL:
											downloadFinished = true;
											finished = true;

											if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
												outputFile = new File(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
											} else {
												outputFile = new File(Environment.getExternalStorageDirectory(), "Lanmeria/" + volumeID + ".download");
											}
											break;
										case DownloadManager.STATUS_FAILED:
											int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
											// COLUMN_REASON holds a code such as
											// ERROR_INSUFFICIENT_SPACE; a value above zero makes
											// the code after the loop show the matching error
											// message instead of installing.
											resultCode = cursor.getInt(columnReason);
											downloadManager.remove(queueId);
											downloadFinished = true;
											break;
										}
									} else {
										// the user removed the download from the system's download list
										resultCode = DownloadManager.ERROR_UNKNOWN;
										downloadFinished = true;
									}
									cursor.close();

									if (downloadFinished == false) {
										Thread.sleep(5000);
									}
								}
								// Set after either outcome, so a failed request ends the outer
								// loop with resultCode set and is not retried.
								finished = true;
							}
						}
					}
				} catch (Exception e) {
					// Any error in this pass, whether network or file, is retried after ten
					// seconds without leaving the loop.
					Log.d("Lanmeria", "ERROR in downloadAndInstall " + e.toString() + "(" + e.getMessage() + ")");
					Thread.sleep(10000);
				}
			}

			if (resultCode > 0) {
				showNotification(false, resultCode);
			} else {
				// Shows "100% downloaded..." before installStarted flips; after that, the
				// updatePercent calls from unZip show install progress.
				percent = 100;
				showNotification(false);
				installStarted = true;

				double zipSize = outputFile.length();

				ZipInputStream zis = new ZipInputStream(new FileInputStream(outputFile));
				// Passes this task as the DBExtractor so extraction progress reaches
				// updatePercent. A false return shows the unknown-error message, but cleanup still
				// runs.
				if (!DBInstaller.unZip(volumeID, zipSize, zis, this, 0)) {
					showNotification(false, DownloadManager.ERROR_UNKNOWN);
				}

				// Removes the DownloadManager entry only when one was made; the zip file is then
				// deleted wherever it came from.
				if (queueId >= 0 && AppSingleton.useDownloadManager())  {
					DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
					downloadManager.remove(queueId);
				} if (outputFile.exists()) {
					outputFile.delete();
				}

				// Refreshes local volume and product data after the install.
				Volumes.refreshLocals();

				AppSingleton.parseProducts(service, true);
			}

			//remove entry from downloads db
			downloadDB.execSQL("delete from downloads where id = " + volumeID);
		} catch (Exception e) {
			Log.d("Lanmeria","ERROR (2) in downloadAndInstall - " + e.getMessage());
		}

		if (downloadDB != null) {
			downloadDB.close();
		}
	}

	/**
	 * Runs on the worker thread. It gives up at once if another task for the same volume is in
	 * currentDownloads. Otherwise it registers the row, polls every five seconds until the list is
	 * empty, then stays in the list for the length of downloadAndInstall.
	 */
	@Override
	protected Void doInBackground(Void ... params) {
		boolean alreadyDownloading = false;

		for (DBDownloader downloadTask : currentDownloads) {
			if (downloadTask.volumeID == this.volumeID && downloadTask != this) {
				alreadyDownloading = true;
				break;
			}
		}

		if (!alreadyDownloading) {
			if (okToDownload()) {
				showQueuedNotification();

				// we are going to wait our turn
				while (currentDownloads.size() > 0) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
				}

				showNotification(false);

				// Added only for the length of the work, so waiting tasks and onPostExecute see an
				// empty list once this task is done.
				currentDownloads.add(this);
				downloadAndInstall();
				currentDownloads.remove(this);
			}
		}
		return null;
	}

	/**
	 * Runs on the UI thread; stopSelfResult(startID) stops the service only if startID is its
	 * latest start, so a later start keeps it alive.
	 */
	protected void onPostExecute(Void result) {
		if (service != null && currentDownloads.size() == 0) {
			service.stopSelfResult(startID);
		}
	}

	/**
	 * Downloads install through the static unZip, which never calls this method; only
	 * updatePercent matters here.
	 */
	public void dbInstallComplete(DBInstallStatus result) {
		// do nothing
	}

	/**
	 * Called by unZip during extraction; downloadNumber is ignored because this task handles a
	 * single volume.
	 */
	public void updatePercent(int percent, int downloadNumber) {
		this.percent = percent;
		showNotification(false);
	}
}
