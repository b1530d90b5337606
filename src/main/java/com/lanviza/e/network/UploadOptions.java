package com.lanviza.e.network;

import com.lanviza.data.json.DataMap;
import com.lanviza.util.io.FileStorage;
import com.lanviza.library.http.HttpCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the uploaded files or directories after a response, unless the response reports a failed
 * status.
 */
public class UploadOptions extends HttpCallback {
     private final boolean ignoreStatus;
     private String[] paths;

     /**
      * Used to check for upload success/fail and possibly deleting the path files
      */
     public UploadOptions(boolean ignoreStatus, String ...paths) {
         super();
         this.paths = paths;
         this.ignoreStatus = ignoreStatus;
     }

     /**
      * Called with the server response; deletes the paths once the upload is accepted.
      */
     @Override
     public void onResponse(String resp) {
         super.onResponse(resp);

         // With nothing to delete, the response is not even parsed.
         if (paths == null || paths.length == 0) {
             return;
         }

         try {
             // check for json response
             JSONObject jsonResponseObj = new DataMap(resp);

             // With ignoreStatus set, any JSON response counts as success. Otherwise a missing
             // status counts as "fail".
             if (!ignoreStatus) {
                 // check for ok status
                 String status = jsonResponseObj.optString("status", "fail");
                 if (!status.equals("ok")) {
                     return;
                 }
             }

             for (String path : paths) {
                 // A failure on one path does not stop the remaining paths from being deleted.
                 try {
                     // remove original file
                     File f = new File(path);
                     if (f.exists() && f.isFile()) {
                         f.delete();
                     } else if (f.exists() && f.isDirectory()) {
                         FileStorage.deleteRecursively(f);
                     }
                 } catch (Throwable t) {
                     // swallow
                 }
             }
         } catch (JSONException ex) {
             // response is not in JSON format, nothing to do here
         }
     }
}
