/*
 * Extracts a volume's zip into the storage path, either from a bundled .jet asset as a background
 * task or through the static unZip for a downloaded file. The host context doubles as the
 * DBExtractor: it receives percent updates during extraction and, in the task form, the final
 * DBInstallStatus on the UI thread. A db.complete file inside the volume's folder marks a finished
 * extraction.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBInstaller<C extends Context & DBExtractor> extends AsyncTask<String, Void, DBInstallStatus> {
	C mContext;
	/**
	 * Passed through to updatePercent so a host running several installs can tell them apart.
	 */
	int downloadNumber;
	
	public DBInstaller(C context, int downloadNumber) {
		mContext = context;
		this.downloadNumber = downloadNumber;
	}
	
	/**
	 * Returns false on any error, after closing the streams; true means every entry was written
	 * and the completion marker was created.
	 */
	public static boolean unZip(int volumeID, double zipSize, ZipInputStream zis, DBExtractor mContext, int downloadNumber) {
		boolean result = true;
		String sPath;
		ZipEntry entry;
		byte[] buffer;
		File f;
		int completeLen, fileCompletedLen, readSize;
		FileOutputStream fos = null;
		BufferedOutputStream bos;

		try {
			sPath = AppSingleton.prefsStringGet("storagePath");
			// The base path is canonical and ends with a separator, so the prefix test below
			// cannot mistake a sibling folder such as bibles2 for bibles.
			String basePath = new File(sPath).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			completeLen = 0;
			int percent = -1, lastPercent = -1;

			while ((entry = zis.getNextEntry())!=null) {
				String entryName = entry.getName();

				f = new File(sPath + entryName);
				// Rejects any entry whose resolved path, after .. segments, lies outside the
				// storage folder; the exception ends the whole extraction with false.
				if (!f.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("Invalid zip entry: " + entryName);
				}

				if (entry.isDirectory()) {
					//one run through should do it
					if (!f.exists()) {
						f.mkdirs();
					}
				} else {
					fileCompletedLen = 0;
					buffer = new byte[100 * 1024];
					readSize = 0;

					fos = new FileOutputStream(f);

					bos = new BufferedOutputStream(fos, buffer.length);
					while ((readSize = zis.read(buffer, 0, buffer.length)) != -1) {
						fileCompletedLen += readSize;
						bos.write(buffer, 0, readSize);

						// Estimates overall progress in compressed bytes: the compressed sizes of
						// finished entries, plus the written fraction of the current entry scaled
						// to its compressed size, divided by zipSize. Example: zipSize 1000,
						// completeLen 400, and an entry of 2000 bytes compressed to 500 with 1000
						// written give 400 + 250 = 650, so 65.
						percent = (int) (100. * (completeLen + (double) fileCompletedLen / entry.getSize() * entry.getCompressedSize()) / zipSize);
						if (percent != lastPercent) {
							mContext.updatePercent(percent, downloadNumber);
							lastPercent = percent;
						}
					}

					completeLen += entry.getCompressedSize();
					bos.flush();
					bos.close();
					fos.close();
				}
			}
			mContext.updatePercent(100, downloadNumber);
			zis.close();

			// The marker goes in <storagePath><volumeID>/; if the zip did not create that folder,
			// createNewFile throws and the result is false.
			f = new File(sPath + volumeID + "/db.complete");
			f.createNewFile();
		} catch (Exception e) {
			result = false;
			try { if (fos != null) fos.close(); zis.close(); } catch (IOException e2) {}
		}

		return result;
	}

	/**
	 * idString[0] is the volume id and the asset's base name, and idString[1] is the product named
	 * in the status. The asset is opened twice: first as a descriptor only to read its length for
	 * progress, then as a stream to extract.
	 */
	@Override
    protected DBInstallStatus doInBackground(String... idString) {
		DBInstallStatus result;
		try {
			AssetFileDescriptor afd = mContext.getAssets().openFd(idString[0] + ".jet");
			// calculate the expected size of the zip file in bytes
			double zipSize = afd.getLength();
			afd.close();
			
			ZipInputStream zis;
		
			zis = new ZipInputStream(mContext.getAssets().open(idString[0] + ".jet"));
			if (!unZip(Integer.parseInt(idString[0]), zipSize, zis, mContext, downloadNumber)) {
				throw new IOException("unable to extract " + idString[0] + ".jet");
			}
			result = new DBInstallStatus(true, null, idString[1]);
		} catch (Exception e) {
			Log.d("Lanmeria", "error install #" + downloadNumber + " " + e.getMessage());
			result = new DBInstallStatus(false, "Error installing " + idString[1] + "(" + e.getMessage() + ")", idString[1]);
		}
		return result;
    }

	protected void onPreExecute() {
	}
	
	/**
	 * Runs on the UI thread and hands the status to the host.
	 */
	protected void onPostExecute(DBInstallStatus result) {
		mContext.dbInstallComplete(result);
	}
}
