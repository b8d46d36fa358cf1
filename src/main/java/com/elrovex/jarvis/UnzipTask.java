/*
 * Extracts a bundled zip resource into a "sphinx" folder under the app's external files directory,
 * reports progress, then finishes the installer. The AsyncTask callbacks only forward to helper
 * methods. unzipStream adds each written byte count to the activity's installedBytes and publishes
 * it as a percentage of assetSize. finishInstall compares installedBytes with assetSize to decide
 * whether to launch JarvisActivity.
 */
package com.elrovex.jarvis;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class UnzipTask extends AsyncTask<Void, Integer, Void> {

	final InstallerActivity activity;

	UnzipTask(InstallerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Any exception is printed and swallowed, and the boolean from unzipStream is discarded, so
	 * finishInstall judges success only through installedBytes.
	 */
	protected Void unzipInBackground(Void... params){
		try
		{
			InputStream fileInputStream = activity.getResources().openRawResource(
					R.raw.sphinx);
			// A trailing "/" is added when this is passed on, because entry names are appended
			// directly to the root path.
			File f = new File(activity.getExternalFilesDir(null), "sphinx");
			// unzip the resource into the sphinx directory
			unzipStream(this, fileInputStream, f.getAbsolutePath() + "/", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
		}

	protected void finishInstall(Void v) {
		Log.d("InstallerActivity", "installProgess: " + activity.installedBytes);
		// Requires an exact match with assetSize. Any shortfall just closes the installer without
		// starting the app.
		if (activity.installedBytes == activity.assetSize) {
			Intent startApp = new Intent(activity, JarvisActivity.class);
			activity.startActivity(startApp);
			activity.finish();
		} else {
			activity.finish();
		}
	}

	protected void updateProgressBar(Integer... p) {
		activity.progressBar.setProgress(p[0]);
	}

	/**
	 * The task parameter is used only to call publishProgress. Returns false after any exception,
	 * and true otherwise, even if some entries were skipped.
	 */
	public boolean unzipStream(UnzipTask task, InputStream stream,
			String rootFolder, boolean overwrite) {
		boolean success = false;
		try (ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(stream))) {
			success = true;
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[4096];
			String filename;
			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();

				File file = new File(rootFolder + filename);

				// With overwrite set, an existing path is deleted first so it gets rewritten; if
				// deletion fails, it still exists below and is skipped.
				if (file.exists() && overwrite) {
					try {
						if (!InstallerActivity.deleteRecursively(file)) {
							Log.e("InstallerActivity",
									"Unzip failed to delete " + rootFolder
											+ filename);
						} else {
							Log.d("InstallerActivity", "Unzip deleted "
									+ rootFolder + filename);
						}
					} catch (Exception e) {
						Log.e("InstallerActivity", "Unzip failed to delete "
								+ rootFolder + filename, e);
					}
				}

				file = new File(rootFolder + filename);

				// Files that still exist are left untouched, and their bytes are not added to
				// installedBytes.
				if (!file.exists()) {
					if (ze.isDirectory()) {
						file.mkdirs();
						InstallerActivity.setFilePermissions(file, 0755); // always set permissions on folder
					} else {
						// Creates parent folders for archives that hold no separate directory
						// entries.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
							InstallerActivity.setFilePermissions(file.getParentFile(), 0755); // always set permissions on folder
						}
						FileOutputStream fout = new FileOutputStream(file);
						try (BufferedOutputStream bufferOut = new BufferedOutputStream(
								fout, 4096)) {

							// read returns -1 at the end of the current entry, not at the end of
							// the archive.
							while ((count = zis.read(buffer, 0, 4096)) != -1) {
								bufferOut.write(buffer, 0, count);
								activity.installedBytes += count;
							}

							bufferOut.flush();
						}
					}
				}

				// Applies to .so files whether they were newly written or left in place.
				if (file.getName().endsWith(".so")) {
					InstallerActivity.setFilePermissions(file, 0755);
				}
				Log.d("InstallerActivity", "Unzip extracted " + rootFolder
						+ filename);
				// Float division, e.g. 512000 of 1024000 bytes gives 0.5, then 50 is published;
				// the int cast truncates, so 49.9 becomes 49.
				float percentage = (float) activity.installedBytes / activity.assetSize;
				percentage *= 100;
				task.publishProgress((int) percentage);
			}
		} catch (FileNotFoundException e) {
			Log.e("InstallerActivity", "Unzip error, file not found", e);
			success = false;
		} catch (Exception e) {
			Log.e("InstallerActivity", "Unzip error: ", e);
			success = false;
		}
		return success;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return unzipInBackground(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishInstall(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgressBar(values);
	}
}
