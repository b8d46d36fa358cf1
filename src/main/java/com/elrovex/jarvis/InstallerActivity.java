/*
 * Shows the installer screen that prepares speech data on external storage. If storage is not
 * mounted, it shows an alert whose OK button is handled by InstallerDismissListener. Otherwise it
 * starts UnzipTask in the background and passes it this activity. It also has two static file
 * helpers: one sets Unix permission bits by calling the hidden android.os.FileUtils.setPermissions
 * through reflection, and one deletes a file tree depth-first.
 */
package com.elrovex.jarvis;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class InstallerActivity extends Activity
{
	ProgressBar progressBar;

	long assetSize = 10773168;
	
	long installedBytes = 0;
	
	public static int setFilePermissions(File path, int mode)
		throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		return (Integer) Class.forName("android.os.FileUtils")
			.getMethod("setPermissions", String.class, int.class, int.class, int.class)
			.invoke(null, path.getAbsolutePath(), mode, -1, -1);
	}
	
	private void showNoCardDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.ia_nocard_title)
			.setMessage(R.string.ia_nocard_message)
			.setPositiveButton(android.R.string.ok, new InstallerDismissListener(this))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}
	
	/**
	 * Deletes children before their parent because File.delete fails on a non-empty directory. It
	 * stops and returns false at the first child that cannot be removed. Any exception, such as
	 * list() returning null, is logged and also gives false.
	 */
	public static boolean deleteRecursively(File fileOrDirectory)
	{	
		boolean deleted = false;
		try 
		{
			if(fileOrDirectory.isDirectory())
		    { 
		      for(String child : fileOrDirectory.list()) 
		    	  if(!deleteRecursively(new File(fileOrDirectory, child)))
		    		  return false;
		    }
			deleted = fileOrDirectory.delete();
		} 
		catch (Exception ex) 
		{
			Log.e("Utils", "Failed to delete " + fileOrDirectory + " : " + ex);
		}
			
		return deleted;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installer);
		progressBar = (ProgressBar) findViewById(R.id.pb_Installer);
		
		// Check SD card is mounted
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			showNoCardDialog();
		}
		else
		{
			// Card is good, run the installer task off this UI thread
			new UnzipTask(this).execute();
		}
	}
}
