/*
 * Checks the main activity's start-up work through Robolectric: the start page and pdfs_path, the
 * clearing of app data, the PDF copy and its low-space guard, and the Echo plugin. The launch
 * helper sets the free space seen by the external files folder, builds the activity and waits for
 * the clear_storage preference. Tests that check asynchronous results then poll with await. The
 * default shared preferences persist across launches within one test, so a second launch observes
 * the flags set by the first, which the "once" tests depend on.
 */
package com.torleza.kcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaMatrixKnowledgeCenterTest {
    // 10000 blocks of 4096 bytes pass the .0339 GB minimum, 8000 do not.
    static final int PLENTY = 10000, LITTLE = 8000;

    /**
     * Robolectric gives each test a fresh application, so files and preferences start empty for
     * every test method.
     */
    final Context app = org.robolectric.RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final File pdfs = new File(app.getExternalFilesDir(null), "mm_pdfs");

    /**
     * The stats must be registered before the activity is built, so that its space check sees
     * them.
     */
    MediaMatrixKnowledgeCenter launch(int freeBlocks) throws Exception {
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), freeBlocks, freeBlocks, freeBlocks);
        MediaMatrixKnowledgeCenter activity = Robolectric.buildActivity(MediaMatrixKnowledgeCenter.class).setup().get();
        // Returns only after the clear step has recorded its flag, so callers see the data folder
        // after clearing.
        await(() -> prefs.getBoolean(activity.clear_storage, false));
        return activity;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds, and the final assert turns a timeout
        // into a test failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Compares each bundled asset under www/pdfs/<folder> byte for byte with its copy in mm_pdfs;
     * a missing or unreadable copy throws and counts as false.
     */
    boolean copied(String folder) {
        try {
            for (String name : app.getAssets().list("www/pdfs/" + folder)) {
                try (InputStream apk = app.getAssets().open("www/pdfs/" + folder + "/" + name)) {
                    if (!Arrays.equals(apk.readAllBytes(), Files.readAllBytes(new File(pdfs, folder + "/" + name).toPath()))) return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void launchLoadsStartPageAndSetsPdfsPath() throws Exception {
        MediaMatrixKnowledgeCenter activity = launch(LITTLE);
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // pdfs_path is the absolute external files path with a trailing separator.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath() + File.separator, MediaMatrixKnowledgeCenter.pdfs_path);
        // Without external storage the app still starts, with no path and no copy.
        activity = Robolectric.buildActivity(NoExternalStorage.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // pdfs_path is static, so this shows that a launch without external storage sets it back
        // to null rather than keeping the earlier value.
        assertNull(MediaMatrixKnowledgeCenter.pdfs_path);
    }

    /**
     * Simulates a device without external storage by overriding the lookup to return null.
     */
    public static class NoExternalStorage extends MediaMatrixKnowledgeCenter {
        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }

    @Test
    public void clearsAllButLibOncePerVersion() throws Exception {
        // The app's data folder is taken as the cache folder's parent, with lib and other created
        // inside it.
        File data = app.getCacheDir().getParentFile(), lib = new File(data, "lib"), other = new File(data, "other");
        lib.mkdirs();
        other.mkdirs();
        Files.write(new File(other, "f.txt").toPath(), new byte[] {1});
        launch(LITTLE);
        assertTrue(lib.exists());
        // The first launch removes every child except lib, including other and its file.
        assertFalse(other.exists());
        other.mkdirs();
        // The flag from the first launch is still set, so this launch leaves the recreated other
        // in place.
        launch(LITTLE);
        assertTrue(other.exists());
    }

    @Test
    public void copiesPdfsOnceWithEnoughSpace() throws Exception {
        // A folder where manual.pdf goes fails the copy, which must leave the flag unset for the next launch.
        File blocker = new File(pdfs, "manuals/manual.pdf");
        blocker.mkdirs();
        launch(PLENTY);
        // Waits for marketing so that the flag is checked only after the copy has reached the
        // blocked manuals file.
        await(() -> copied("marketing"));
        assertFalse(prefs.getBoolean("pdfsinstalled", false));
        blocker.delete();
        launch(PLENTY);
        await(() -> copied("marketing") && copied("manuals") && prefs.getBoolean("pdfsinstalled", false));
        // Deletes the copies while pdfsinstalled stays true; the next launch must not copy them
        // again.
        MediaMatrixKnowledgeCenter.deleteDir(pdfs);
        launch(PLENTY);
        assertFalse(pdfs.exists());
    }

    @Test
    public void lowSpaceWarnsAndCopiesNothing() throws Exception {
        launch(LITTLE);
        // With 8000 blocks, about 32.8 MB, the app shows this toast and skips the copy.
        assertEquals("Insufficient storage space for PDFs. Free up space and run help again.", ShadowToast.getTextOfLatestToast());
        assertFalse(pdfs.exists());
        assertFalse(prefs.getBoolean("pdfsinstalled", false));
    }

    @Test
    public void echoRepliesPdfsPath() throws Exception {
        MediaMatrixKnowledgeCenter activity = launch(LITTLE);
        CordovaPlugin echo = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("Echo");
        // A non-empty string gets an OK reply carrying pdfs_path, whatever the string says.
        assertEquals("OK " + MediaMatrixKnowledgeCenter.pdfs_path, reply(echo, "[\"hi\"]"));
        assertEquals("ERROR Expected one non-empty string argument.", reply(echo, "[\"\"]"));
        // An unknown action returns false without replying.
        assertFalse(echo.execute("other", new JSONArray("[\"hi\"]"), new CallbackContext("1", null)));
        // An empty argument array throws JSONException instead of sending an error reply.
        assertThrows(JSONException.class, () -> echo.execute("echo", new JSONArray(), new CallbackContext("1", null)));
    }

    /**
     * Reads the result straight after execute, so it relies on the plugin replying before execute
     * returns; the one-slot array lets the anonymous callback store it.
     */
    static String reply(CordovaPlugin plugin, String args) throws JSONException {
        PluginResult[] result = new PluginResult[1];
        plugin.execute("echo", new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult r) {
                result[0] = r;
            }
        });
        return PluginResult.Status.values()[result[0].getStatus()] + " " + result[0].getStrMessage();
    }
}
