package com.lanviza.crash;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.library.http.RequestParams;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.e.network.UploadOptions;
import com.lanviza.utils.NameUtils;
import com.lanviza.util.io.CrashFileStore;
import com.lanviza.util.io.FileStorage;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads crash reports and keeps each one on disk until its upload has been handled.
 */
public class CrashReportSender {

    private final CollectorConfig uploader;
    private CrashFileStore fileStore;

    public CrashReportSender(CollectorConfig uploader, String pendingCrashDir) {
        this.uploader = uploader;
        this.fileStore = new CrashFileStore(pendingCrashDir);
    }

    public void sendPendingReports() {
        File[] crashes = fileStore.listReports();
        if (crashes == null) {
            return;
        }

        for (File crash : crashes) {

            try {

                Log.v(AppConstants.TAG, "Sending " + crash.getName());

                String reportJson = FileStorage.readString(crash);
                Log.d(AppConstants.TAG, "Read this from file: '" + reportJson + "'");

                JSONObject data = new JSONObject(reportJson);

                // A stored report without a session token keeps its original params as a JSON
                // object under "data", and each entry is sent as a separate form field.
                if(!data.has("sessionToken")) {
                    // report was saved without a session token; send its raw params

                    Log.d(AppConstants.TAG, "Sending anonymous crash report from " + NameUtils.formatFileName(crash.getName()));

                    JSONObject rawParams = data.getJSONObject("data");

                    Iterator<String> keys = rawParams.keys();

                    RequestParams params = new RequestParams();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        params.put(key, rawParams.getString(key));
                    }

                    this.uploader.sendCrash(params, new UploadOptions(true, crash.getAbsolutePath() ));
                } else {

                    Log.d(AppConstants.TAG, "Sending crash report with sessionToken " + data.getString("sessionToken"));

                    this.uploader.sendCrash(
                        data.getString("data"),
                        data.getString("sessionToken"),
                        new UploadOptions(true, crash.getAbsolutePath())
                    );
                }

            } catch (Throwable t) {
                Log.e(AppConstants.TAG, "Skipping malformed report");
                // Any failure while reading or parsing the file deletes it, so a broken report is
                // not tried again on every start.
                FileStorage.deleteFile(crash);
            }
        }
    }

    public void sendCrash(String sessionToken, Map<String, String> params) {

        /* Forward crash to core */
        JSONObject crashData = new JSONObject(params);
        try {
            String guid = extractGuid(crashData.optString("stackTrace", ""));
            crashData.put("guid", guid);
        } catch (JSONException e) {
            Log.e(AppConstants.TAG, "Cannot generate guid during crash", e);
        }
        // The report is written to disk before the upload, so it can still be sent on a later
        // start if the upload does not finish.
        File outFile = fileStore.save(sessionToken, crashData);
        Log.i(AppConstants.TAG, "Sending crash " + crashData.toString());
        if (sessionToken != null) {
            this.uploader.sendCrash(crashData.toString(), sessionToken, new UploadOptions(true, outFile.getAbsolutePath()));
        } else {
            // no session token: send the raw params
            this.uploader.sendCrash(new RequestParams(params), new UploadOptions(true, outFile.getAbsolutePath()));
        }
    }

    /**
     * Uses the value of the first stack trace line starting with "CrashReporter Key:", or a random
     * UUID when no line matches; an empty trace also gets a UUID.
     */
    private String extractGuid(String stackTrace) {
        String guid = null;
        String[] trace = stackTrace.split("\n");
        for (String line : trace) {
            if (line.startsWith("CrashReporter Key:")) {
                guid = line.replace("CrashReporter Key:", "").trim();
                break;
            }
        }

        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }

        return guid;
    }
}
