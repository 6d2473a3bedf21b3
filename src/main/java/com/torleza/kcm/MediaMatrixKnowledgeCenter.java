package com.torleza.kcm;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MediaMatrixKnowledgeCenter extends CordovaActivity 
{
    //need this to provide an absolute path for a WebView to use to load files
	public static String pdfs_path;
	//minimum free space needed before the PDFs are copied
	public static double pdfs_space_required = .0339; //gb
	//posts back to the UI thread once the PDF copy has finished
	private Handler myHandler = new Handler();
	//for clearing older versions cache and storage by a new version of the app
	//so it will do this only once on update and any time on first install
	public String clear_storage;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
        super.init();
        
        // Must run before copy_pdfs, which passes pdfs_path to StatFs.
        try {get_storage_path();} catch (IOException e1) {e1.printStackTrace();}
        try
        {
	        int app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	        // The key carries the versionCode, so each new version starts with an unset flag and
	        // clears storage once. For example, versionCode 12 gives "clear_storage12".
	        clear_storage = "clear_storage" + app_version;
	        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(clear_storage, false))
	        {  
	        	// Dropping this flag makes copy_pdfs copy the PDFs again after the clear.
	        	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("pdfsinstalled").commit();
	        	clear_cache();
	        	copy_pdfs();
	        }
	        else copy_pdfs();
        }
	    catch (PackageManager.NameNotFoundException ex) {;}  	
	    
        super.loadUrl(Config.getStartUrl());	    
    }
    
    private void copy_pdfs()
    {
        if (pdfs_path != null && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pdfsinstalled", false))
        {
        	StatFs stat = new StatFs(pdfs_path);
        	// Available bytes divided by 2^30 gives gigabytes. For example, 10000 blocks of 4096
        	// bytes is about 0.038, which passes the .0339 minimum of roughly 36 MB.
        	double gigaAvailable = (double)stat.getAvailableBlocks() * stat.getBlockSize() / 1073741824;
        	if (gigaAvailable < pdfs_space_required) 
        	{Toast.makeText(getBaseContext(),"Insufficient storage space for PDFs. Free up space and run help again.", Toast.LENGTH_LONG).show();}
        	else
        	{
				new Thread(new Runnable()
				{
				    public void run()
				    {
				    	performcopyTask();
				        myHandler.post(new Runnable()
				        {
				            public void run() {}}
				        );
				    }
				    private void performcopyTask()
				    {
				    	// Set only once every PDF is copied, so a failed or cut-off copy runs again on the next launch.
				    	try {copy_pdfs_apk_to_storage(); PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("pdfsinstalled", true).commit();}catch (IOException e) {e.printStackTrace();}
				    }
				}).start();
        	}      	
        }
    }
    
    private void clear_cache()
    {
		new Thread(new Runnable()
		{
		    public void run() {performTask();}
		    private void performTask()
		    {
	    		File cache = getCacheDir();
	    		File appDir = new File(cache.getParent());
	    		if (appDir.exists()) 
	    		{
	    			String[] children = appDir.list();
	        		// Everything in the app data directory except "lib" is deleted recursively.
	        		for (String s : children) {if (!s.equals("lib")) {deleteDir(new File(appDir, s));}}
	        	}
	        	// Written only after the deletion, so removing the stored preferences does not
	        	// also remove this flag.
	        	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(clear_storage, true).commit();
		    }}
		).start();
    }
    
    /**
     * Deletes depth-first and returns false at the first child that cannot be deleted, leaving the
     * rest in place.
     */
    public static boolean deleteDir(File dir)
    {
    	if (dir != null && dir.isDirectory()) 
    	{
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {boolean success = deleteDir(new File(dir, children[i])); if (!success) {return false;}}
    	}
        return dir.delete();
    }
    
    private void get_storage_path() throws IOException
    {
		// The trailing separator lets callers append names directly. Null while external storage is
		// unavailable, and copy_pdfs then copies nothing.
		File dir = getExternalFilesDir(null);
		pdfs_path = dir == null ? null : dir.getAbsolutePath() + File.separator;
    }
    
    private void copy_pdfs_apk_to_storage() throws IOException
    {
    	InputStream in = null; OutputStream out = null;
    	AssetManager assetManager = this.getAssets();
    	String[] marketing_files, manuals_files;
    	
		//Create the manuals and marketing directories in local storage
		File main_folder = new File(pdfs_path + "mm_pdfs");
		// mkdir creates only one level, so the parent must exist before the subfolders.
		main_folder.mkdir();
    	File marketing_folder = new File(pdfs_path + "mm_pdfs" + "/marketing");	
    	File manuals_folder = new File(pdfs_path + "mm_pdfs" + "/manuals");
    	manuals_folder.mkdir();
    	marketing_folder.mkdir();

    	//Copy the contents of the pdfs directories from the APK to the local file storage, local storage
    	marketing_files = assetManager.list("www/pdfs/marketing");
		for (String s : marketing_files) 
		{
    		String current_file = "www/pdfs/marketing/"+s;
	        in = assetManager.open(current_file);
	        //Create the file to write the data with, at the corresponding file path in local storage
	        File outfile = new File(pdfs_path + "mm_pdfs" + "/marketing" + "/" + s);
	        //If the files exists then delete it
	        if (outfile.exists()) { outfile.delete();}
	        out = new FileOutputStream(outfile);
			// Transfer bytes from in to out
			int len = 0; byte[] buf = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			try {while ((len = in.read(buf)) > 0){out.write(buf, 0, len);}}
			finally {in.close(); out.close();}
		}
    	manuals_files = assetManager.list("www/pdfs/manuals");
		for (String s : manuals_files) 
		{
    		String current_file = "www/pdfs/manuals/"+s;
	        in = assetManager.open(current_file);
	        File outfile = new File(pdfs_path + "mm_pdfs" + "/manuals" + "/" + s);
	        out = new FileOutputStream(outfile);
			int len = 0; byte[] buf = new byte[1024];
			try {while ((len = in.read(buf)) > 0){out.write(buf, 0, len);}}
			finally {in.close(); out.close();}
		}		
    }
}
