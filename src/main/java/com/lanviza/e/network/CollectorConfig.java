package com.lanviza.e.network;

import android.net.Uri;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.utils.NameUtils;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpRequester;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Builds collector URLs from baseUrl. Every call creates a new HttpRequester, so no requester
 * state is shared between requests.
 */
public class CollectorConfig {

     public static final int VERSION = 2;

     public static final int METHOD_SEND_METRICS = 100;
     public static final int METHOD_UPLOAD_BINARY = 101;
     public static final int METHOD_SEND_VIDEO = 122;
     public static final int METHOD_SEND_APP_INFO = 107;
     public static final int METHOD_SEND_FILE_META = 119;
     private static final String BUILD_KEY = "build";
     private static final String SESSION_TOKEN_KEY = "sessionToken";
     private static final String DATA_KEY = "data";

     /**
      * Used only for image and binary uploads. Form requests keep the requester default unless a
      * timeout is passed.
      */
     private static final int DEFAULT_TIMEOUT_MS = 10 * 1000;

     public final String baseUrl;

     public CollectorConfig(String baseUrl) {
         this.baseUrl = baseUrl;
     }

     /**
      * Uploads the session data gzip-compressed. If encoding or compression throws, it is sent as
      * form parameters instead.
      */
     public void uploadSession(String build, String sessionToken, String data, HttpCallback resp) {
         String uri = buildQueryUrl(baseUrl, NameUtils.ApiMethod.UPLOAD_SESSION, build, sessionToken);

         sendWithFallback(build, sessionToken, data, resp, uri);
     }

     /**
      * Each params entry becomes a query parameter, encoded by Uri.Builder. The image bytes form
      * the request body.
      */
     public void uploadImage(final Map<String, String> params, byte[] data, HttpCallback callback) {
         String url = buildUrl(NameUtils.ApiMethod.UPLOAD_IMAGE);
         Uri.Builder builder = Uri.parse(url).buildUpon();
         for (String key : params.keySet()) {
             builder = builder.appendQueryParameter(key, params.get(key));
         }
         url = builder.toString();
         HttpRequester p = new HttpRequester();
         p.setTimeout(DEFAULT_TIMEOUT_MS);
         p.postBody(null, url, data, "image/jpeg", true, callback);
     }

     public void sendFeedback(RequestParams parameters, HttpCallback callback) {
         Log.d(AppConstants.TAG,"Sending feedback to:  " + NameUtils.describeUrl(baseUrl));
         sendMethod(NameUtils.ApiMethod.SEND_FEEDBACK, parameters, callback);
     }

     public void sendFile(RequestParams parameters, HttpCallback callback) {
         Log.d(AppConstants.TAG,"Sending file to:  " + NameUtils.describeUrl(baseUrl));
         sendMethod(NameUtils.ApiMethod.SEND_FILE, parameters, callback);
     }

     /**
      * Same as uploadSession, but sends to the given url instead of baseUrl.
      */
     public void uploadSessionTo(String build, String sessionToken, String url, String data, HttpCallback resp) {
         url = buildQueryUrl(url, NameUtils.ApiMethod.UPLOAD_SESSION, build, sessionToken);

         sendWithFallback(build, sessionToken, data, resp, url);
     }

     public void sendEvents(RequestParams parameters, HttpCallback httpCallback) {
         sendMethod(NameUtils.ApiMethod.SEND_EVENTS, parameters, httpCallback);

     }

     /**
      * Goes out through the app-info method, not through an endpoint of its own.
      */
     public void sendSessionData(String data, String sessionToken, HttpCallback resp) {

         RequestParams p = new RequestParams();
         p.put(SESSION_TOKEN_KEY, sessionToken);
         p.put(DATA_KEY, data);

         sendAppInfo(p, resp);
     }

     public void sendAnonymousFeedback(RequestParams params, HttpCallback callback) {
         Log.d(AppConstants.TAG,"Sending anonymous feedback to:  " + NameUtils.describeUrl(baseUrl));
         sendMethod(NameUtils.ApiMethod.SEND_ANONYMOUS_FEEDBACK, params, callback);
     }

     private void sendMethod(String method, RequestParams params, final HttpCallback callback) {
         sendRequest(method, params, false, callback);
     }

     public void uploadBinary(Map<String, String> params, byte[] data, HttpCallback callback) {
         String url = buildUrl(NameUtils.ApiMethod.UPLOAD_BINARY);
         Uri.Builder builder = Uri.parse(url).buildUpon();
         for (String key : params.keySet()) {
             builder = builder.appendQueryParameter(key, params.get(key));
         }
         url = builder.toString();
         HttpRequester p = new HttpRequester();
         p.setTimeout(DEFAULT_TIMEOUT_MS);
         p.postBody(null, url, data, "application/octet-stream", true, callback);
     }

     public String getBaseUrl() {
         return baseUrl;
     }

     /**
      * For example, baseUrl "B" and method "m" give "B?method=m".
      */
     private String buildUrl(String method) {
         return baseUrl + "?method=" + method;
     }

     /**
      * Values are appended without encoding, so build and sessionToken must already be query-safe.
      * Example: "B?method=m&build=1&sessionToken=t".
      */
     private static String buildQueryUrl(String baseUrl, String method, String build,
                                         String sessionToken) {
         return new StringBuilder().append(baseUrl).append("?method=").append(method)
                 .append("&build=").append(build).append("&sessionToken=").append(sessionToken).toString();
     }

     private void sendRequest(final String method, final RequestParams parameters,
                              final boolean binary, final HttpCallback callback) {
         sendRequest(method, parameters, binary, callback, null);
     }

     /**
      * A null timeout leaves the requester's own default in place.
      */
     private void sendRequest(final String method, final RequestParams parameters,
                              final boolean binary, final HttpCallback callback, final Integer timeoutMs) {
         HttpRequester p = new HttpRequester();
         if (null != timeoutMs) {
             p.setTimeout(timeoutMs);
         }
         p.postForm(buildUrl(method), parameters, binary, callback);
     }

     private void sendBytes(String url, final byte[] data, final HttpCallback httpCallback) {
         sendBytes(url, data, false, httpCallback);
     }

     private void sendBytes(String url, final byte[] data, boolean gzip, final HttpCallback httpCallback) {
         HttpRequester p = new HttpRequester();
         p.postBody(null, url, data, "application/json", gzip, httpCallback);
     }

     /**
      * Posts to baseUrl itself and carries the method as a form field. This adds an entry to the
      * caller's params object.
      */
     private void sendDirect(String method, RequestParams params, final HttpCallback callback) {

         params.put("method", method);

         HttpRequester requesterTask = new HttpRequester();
         requesterTask.post(baseUrl, params, callback);

     }

     /**
      * Any Throwable from encoding or compression switches to the uncompressed form request, so
      * the data is still sent.
      */
     private void sendWithFallback(String build, String sessionToken, String data, HttpCallback resp, String uri) {
         try {
             byte[] compressedData = gzip(data.getBytes("UTF-8"));
             sendBytes(uri, compressedData, true, resp);
         } catch (Throwable e) {
             // compression failed, send the data as plain parameters
             RequestParams p = new RequestParams();
             p.put(BUILD_KEY, build);
             p.put(SESSION_TOKEN_KEY, sessionToken);
             p.put(DATA_KEY, data);
             new HttpRequester().postForm(uri, p, true, resp);
         }
     }

     /**
      * Returns the gzip bytes of data. close() writes the gzip trailer, so toByteArray must come
      * after it. The buffer is pre-sized to the input length.
      */
     private byte[] gzip(byte[] data) throws IOException {
         ByteArrayOutputStream str = new ByteArrayOutputStream(data.length);
         OutputStream gzipStream = new GZIPOutputStream(str);
         gzipStream.write(data);
         gzipStream.close();
         data = str.toByteArray();
         str.close();
         return data;
     }

     public void sendMetrics(RequestParams params, final HttpCallback callback) {
         sendMethod(NameUtils.ApiMethod.SEND_METRICS, params, callback);
     }

     public void sendVideo(RequestParams params, final HttpCallback callback) {
         sendMethod(NameUtils.ApiMethod.SEND_VIDEO, params, callback);
     }


     public void sendAppInfo(RequestParams params, final HttpCallback callback) {
         sendMethod(NameUtils.ApiMethod.SEND_APP_INFO, params, callback);
     }

     /**
      * Status goes through sendDirect, so the method travels as a form field posted to baseUrl.
      */
     public void sendStatus(RequestParams params, HttpCallback httpCallback) {


         sendDirect(NameUtils.ApiMethod.SEND_STATUS, params, httpCallback);

     }

     public void sendFileMeta(RequestParams parameters, HttpCallback httpCallback) {
         sendMethod(NameUtils.ApiMethod.SEND_FILE_META, parameters, httpCallback);
     }

     public void sendCrash(RequestParams parameters, HttpCallback httpCallback) {
         sendMethod(NameUtils.ApiMethod.SEND_CRASH, parameters, httpCallback);
     }

     public void sendCrash(String data, String sessionToken, HttpCallback httpCallback) {
         RequestParams p = new RequestParams();
         p.put(SESSION_TOKEN_KEY, sessionToken);
         p.put(DATA_KEY, data);
         sendCrash(p, httpCallback);
     }


     public void sendException(RequestParams parameters, HttpCallback httpCallback) {
         sendMethod(NameUtils.ApiMethod.SEND_EXCEPTION, parameters, httpCallback);
     }

     public void sendHeartbeat(RequestParams parameters, HttpCallback httpCallback) {
         // Heartbeats get a 30-second timeout, overriding the requester default.
         sendRequest(NameUtils.ApiMethod.HEARTBEAT, parameters, false, httpCallback, 30 * 1000);
     }


}
