/*
 * Answers a JavaScript "echo" call with the PDF storage path that the main activity keeps in a
 * static field, using the argument only as a non-empty check.
 */
package org.apache.cordova.plugin.echo;

import com.torleza.kcm.MediaMatrixKnowledgeCenter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class echo extends CordovaPlugin {

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
    {
        boolean success = true;
        if (action.equals("echo")) {
            String echo = args.getString(0);
            echo(echo, callbackContext);
        }
        else{
            // Returning false tells Cordova the action is not recognised.
            success = false;
        }
        return success;
    }
	
	private void echo(String echo, CallbackContext callbackContext) {
        if (echo != null && echo.length() > 0) {
        	// This path is null when external storage was unavailable at startup.
        	callbackContext.success(MediaMatrixKnowledgeCenter.pdfs_path);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
