/*
 * Launches the app's main activity under Robolectric and prints what it did, as a manual
 * demonstration rather than a checked test. The external files folder first gets a chosen amount
 * of free space, and the activity is then built and run through its start-up lifecycle. The loop
 * then polls shared preferences and the latest toast until start-up work settles, and the method
 * prints the loaded URL, pdfs_path, folder contents and flags. Last, it calls the Echo plugin
 * directly and prints the reply.
 */
package com.torleza.kcm;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher would, with Robolectric as the device:
 * mvn -q test -Dtest=LaunchExample [-DfreeMb=1024] [-Decho=hello]
 * freeMb is the free space in the external files folder; echo is the argument the page hands the plugin.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LaunchExample {
    /**
     * Prints its results and asserts nothing, so it passes whatever the app does, unless a call
     * throws.
     */
    @Test
    public void launch() throws Exception {
        // All files below resolve against this Robolectric application, so the space stats and the
        // activity's storage see the same folder.
        Application app = RuntimeEnvironment.getApplication();
        File files = app.getExternalFilesDir(null);
        // Converts megabytes to StatFs blocks: the default 1024 MB gives 1024 * 1048576 /
        // BLOCK_SIZE, which is 262144 blocks of 4096 bytes.
        int blocks = (int) (Long.getLong("freeMb", 1024) * 1048576 / ShadowStatFs.BLOCK_SIZE);
        // Registered before the activity is built, so its space check reads these counts for free,
        // available and total blocks.
        ShadowStatFs.registerStats(files, blocks, blocks, blocks);

        // setup() runs the activity through create, start and resume, as a launcher start would.
        MediaMatrixKnowledgeCenter activity = Robolectric.buildActivity(MediaMatrixKnowledgeCenter.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        File marketing = new File(files, "mm_pdfs/marketing"), manuals = new File(files, "mm_pdfs/manuals");
        // Waits, bounded, for the clear thread's flag and for the copy's flag or the low-space toast.
        for (int i = 0; i < 400 && !(prefs.getBoolean(activity.clear_storage, false)
                && (prefs.getBoolean("pdfsinstalled", false) || ShadowToast.getTextOfLatestToast() != null)); i++) {
            // 400 rounds of 25 ms cap the wait at about 10 seconds; on timeout the output below
            // simply shows the unfinished state.
            Thread.sleep(25);
        }

        // Looks up the view with id 100 and uses it as a SystemWebView to reach Cordova's plugin
        // manager.
        SystemWebView webView = activity.findViewById(100);
        System.out.println("start URL:     " + org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl());
        System.out.println("pdfs_path:     " + MediaMatrixKnowledgeCenter.pdfs_path);
        System.out.println("marketing:     " + list(marketing));
        System.out.println("manuals:       " + list(manuals));
        System.out.println("pdfsinstalled: " + prefs.getBoolean("pdfsinstalled", false));
        System.out.println(activity.clear_storage + ": " + prefs.getBoolean(activity.clear_storage, false));
        System.out.println("toast:         " + ShadowToast.getTextOfLatestToast());

        String argument = System.getProperty("echo", "hello");
        // Calls the plugin in-process, without the page, so the argument comes from the echo
        // system property.
        webView.getCordovaWebView().getPluginManager().getPlugin("Echo").execute("echo",
                new JSONArray().put(argument), new CallbackContext("Echo1", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        System.out.println("echo(\"" + argument + "\"): "
                                + PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
                    }
                });
    }

    /**
     * File.list gives null when the folder is missing or is not a directory, which prints as
     * "(none)".
     */
    static String list(File folder) {
        String[] names = folder.list();
        return names == null ? "(none)" : Arrays.toString(names);
    }
}
