/*
 * Sends one form-encoded POST request on an AsyncTask background thread and hands the reply to a
 * ResponseCallback. doInBackground picks sendHttps or sendHttp from the url text. Both ping the
 * host through hasNetwork, add gzip=1 to the params and write the encoded body. On a 200 reply the
 * body is read in one of three ways: as a Bitmap for image file requests, as brace-terminated
 * chunks when streamLines is set, or as one string passed to handleResponse for gzip decoding and
 * JSON parsing. Callers set url and params, then call startRequest.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ResponseCallback;

public class HttpPostTask extends AsyncTask<String, Void,
        String> {

    /**
     * Must be set before startRequest; its host is pinged, and whether its text contains https:
     * picks the connection type.
     */
    public String url;
    /**
     * Set by the caller; the send methods add a gzip entry to this same map, and its IDFile and
     * download keys choose how the reply is read.
     */
    public HashMap<String, String> params;
    public HttpURLConnection httpConnection;
    public HttpsURLConnection httpsConnection;
    /**
     * Reset to empty at the start of each send; a non-empty value afterwards is passed to onError
     * by doInBackground.
     */
    public String errorMessage = "";
    /**
     * When true, the reply is split into chunks and sent through onChunk instead of being read
     * whole.
     */
    public boolean streamLines = false;
    public ResponseCallback callback;
    /**
     * Only checked in the streaming read loop, where setting it stops reading after the current
     * line.
     */
    public boolean cancelled = false;
    /**
     * Set false once a 200 reply has been read (or its reading failed) or a non-200 code came
     * back; it stays true if an exception is thrown before either point.
     */
    public boolean pending = true;

    // constructor
    public HttpPostTask(ResponseCallback callback) {
        this.callback = callback;
    }

    // http connection
    public String sendHttp(){
        // Clearing first means a message from an earlier send on this object does not block this
        // one.
        errorMessage = "";

        if(!hasNetwork()){
            AppBase.errorReporter.reportNoInternet();
            this.errorMessage = "no internet connection";
        }

        // The request runs only when the network check left errorMessage empty.
        if (errorMessage == "") {
            try {
                URL obj = new URL(url);
                String encodedParam = "";

                // This writes into the caller's params map, so gzip=1 is part of every request
                // body and stays in the map afterwards.
                params.put("gzip", "1");
                encodedParam = encodeParams(params);
                httpConnection = (HttpURLConnection) obj.openConnection();
                httpConnection.setReadTimeout(15000);
                httpConnection.setConnectTimeout(15000);
                httpConnection.setUseCaches(false);
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // URLEncoder output is plain ASCII, so the character count equals the number of
                // bytes sent.
                httpConnection.setRequestProperty("Content-Length", String.valueOf(encodedParam.length()));
                OutputStreamWriter writer = new OutputStreamWriter(httpConnection.getOutputStream());

                writer.write(encodedParam);
                writer.flush();
                writer.close();

                // Any other status code skips reading and sets the site not available message.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpConnection.getInputStream();
                    BufferedReader in = null;

                    try {
                        // treat as binary stream (file stream)
                        if (!streamLines && params.containsKey("IDFile") && isImageUrl(params.get("IDFile")) && !params.containsKey("download")) {
                            // decodeStream returns null if the bytes are not an image, and that
                            // null is still passed to onResponse.
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            this.callback.onResponse(bmp);
                        }
                        // treat stream as lines and pass them trough callback
                        else if (streamLines) {
                            in = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String inputLine;
                            // The loop ends at end of stream or when cancelled is set; in both
                            // cases onChunk(null, true) below marks the end.
                            while ((inputLine = in.readLine()) != null && !cancelled) {
                                sb.append(inputLine);

                                // Lines are joined without line breaks until one holds a closing
                                // brace. For example, the lines {"a":1, and "b":2} are buffered
                                // and then emitted as {"a":1,"b":2}. Text after the first brace
                                // stays in the buffer as the start of the next chunk.
                                if (inputLine.contains("}")) {
                                    // The chunk runs up to and with its closing brace.
                                    String json = sb.substring(0, sb.indexOf("}") + 1);
                                    this.callback.onChunk(json, false);

                                    if (sb.length() != sb.indexOf("}")) {
                                        sb.delete(0, sb.indexOf("}") + 1);
                                    } else {
                                        sb = new StringBuilder();
                                    }
                                }
                            }
                            this.callback.onChunk(null, true);
                        }
                        // treat regular json
                        else {
                            in = new BufferedReader(
                                    new InputStreamReader(is));
                            String inputLine;
                            StringBuilder sb = new StringBuilder();
                            while ((inputLine = in.readLine()) != null) {
                                sb.append(inputLine);
                            }

                            // The whole body reaches handleResponse as one string with its line
                            // breaks removed.
                            this.handleResponse(sb.toString());
                        }

                        // Streams and connection are closed on both the success and failure paths
                        // so the connection is released.
                        if (in != null) {
                            in.close();
                        }
                        is.close();
                        httpConnection.disconnect();
                        pending = false;

                    } catch (Exception ex) {
                        // These close calls can throw as well; the outer catch takes that and the
                        // method returns the current message.
                        if (in != null) {
                            in.close();
                        }
                        is.close();
                        httpConnection.disconnect();
                        pending = false;
                    }
                }
                else{
                    this.pending = false;
                    this.errorMessage = "site not available";
                }
            }
            catch(Exception ex){
            }
        }

        // Empty when the request ran or threw; otherwise the ping-failure or non-200 message.
        return this.errorMessage;
    }

    // https connection
    public String sendHttps(){
        errorMessage = "";

        if(!hasNetwork()){
            AppBase.errorReporter.reportNoInternet();
            this.errorMessage = "no internet connection";
        }

        if (errorMessage == "") {
            try {
                URL obj = new URL(url);
                String encodedParam = "";

                params.put("gzip", "1");
                encodedParam = encodeParams(params);
                // Same flow as sendHttp, except the socket factory comes from a TLS context built
                // with TrustAllManager for this task.
                httpsConnection = (HttpsURLConnection) obj.openConnection();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new TrustAllManager(this)}, null);
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                httpsConnection.setReadTimeout(15000);
                httpsConnection.setConnectTimeout(15000);
                httpsConnection.setUseCaches(false);
                httpsConnection.setRequestMethod("POST");
                httpsConnection.setDoInput(true);
                httpsConnection.setDoOutput(true);
                httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpsConnection.setRequestProperty("Content-Length", String.valueOf(encodedParam.length()));

                OutputStreamWriter writer = new OutputStreamWriter(httpsConnection.getOutputStream());

                writer.write(encodedParam);
                writer.flush();
                writer.close();

                // As in sendHttp, a non-200 code skips reading and sets site not available.
                if (httpsConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream s = httpsConnection.getInputStream();
                    BufferedReader in = null;

                    try {
                        // treat as binary stream (file stream)
                        if (!streamLines && params.containsKey("IDFile") && isImageUrl(params.get("IDFile")) && !params.containsKey("download")) {
                            Bitmap bmp = BitmapFactory.decodeStream(s);
                            this.callback.onResponse(bmp);
                        }
                        // treat stream as lines and pass them trough callback
                        else if (streamLines) {
                            in = new BufferedReader(new InputStreamReader(s));
                            StringBuilder sb = new StringBuilder();
                            String inputLine;
                            while ((inputLine = in.readLine()) != null && !cancelled) {
                                sb.append(inputLine);

                                if (inputLine.contains("}")) {
                                    String json = sb.substring(0, sb.indexOf("}") + 1);
                                    this.callback.onChunk(json, false);

                                    if (sb.length() != sb.indexOf("}")) {
                                        sb.delete(0, sb.indexOf("}") + 1);
                                    } else {
                                        sb = new StringBuilder();
                                    }
                                }
                            }
                            this.callback.onChunk(null, true);
                        }
                        // treat regular json
                        else {
                            in = new BufferedReader(
                                    new InputStreamReader(s));
                            String inputLine;
                            StringBuilder sb = new StringBuilder();
                            while ((inputLine = in.readLine()) != null) {
                                sb.append(inputLine);
                            }

                            this.handleResponse(sb.toString());
                        }

                        if (in != null) {
                            in.close();
                        }
                        s.close();
                        httpsConnection.disconnect();
                        this.pending = false;

                    } catch (Exception ex) {
                        if (in != null) {
                            in.close();
                        }
                        s.close();
                        httpsConnection.disconnect();
                        this.pending = false;
                    }
                }
                else{
                    this.pending = false;
                    this.errorMessage = "site not available";
                }

            }
            catch(Exception ex){
            }
        }

        return this.errorMessage;
    }

    @Override
    public String doInBackground(String... arg0){

        // A url containing https: anywhere takes the HTTPS path; every other url goes through
        // sendHttp.
        try {
            // check if usage of HTTPS is needed
            if(url.contains("https:")){
                this.sendHttps();
            }
            // send regular http request
            else{
                this.sendHttp();
            }
            // Only a failed ping and a non-200 status set a message, so onError fires for those
            // two cases.
            if (errorMessage.length() > 0) {
                this.callback.onError(errorMessage);
            }
        } catch (Exception ex){
        }

        // The result is unused; replies reach the caller only through the callback.
        return null;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Void... values) {
    }

    @Override
    public void onCancelled() {
    }

    /**
     * The body is delivered to onResponse. When streamLines is set, gzip decoding and JSON
     * parsing are skipped and the body goes straight to onResponse(String).
     */
    public void handleResponse(String response){
        boolean validJson = false;
        String decodedResponse = response;

        // A reply counts as compressed when its first five characters are gzip|. For example,
        // gzip|<base64> has everything after the bar Base64-decoded, gunzipped and read as UTF-8
        // text. If any step throws, decodedResponse keeps the raw text, prefix included.
        if(!streamLines && response.length() > 5 && response.substring(0, 5).contains("gzip|")){
            String decodeValue = response.substring(5);

            try {
                // from base64 to byte array (from string)
                byte[] decoded = Base64.decode(decodeValue, Base64.DEFAULT);

                // from byte array to bytearrayinputstream
                byte[] buffer = decoded;
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

                // define gziped-inputStream from bytearrayinputstream
                GZIPInputStream gzin = new GZIPInputStream(bais, buffer.length);

                // Reading data from the inputstream to bytearrayoutputstream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the unpacked bytes in 1024-byte steps until read signals end of data.
                byte[] tempBuffer = new byte[1024];
                int len;
                while((len = gzin.read(tempBuffer)) > 0)
                {
                    baos.write(tempBuffer, 0, len);
                }

                // set regular response (previously gzipped)
                decodedResponse = baos.toString("UTF-8");

            } catch (Exception e) {
            }
        }

        // check if the response is valid json
        if(!streamLines) {
            // A body counts as valid if it parses either as a JSON object or as a JSON array.
            try {
                new JSONObject(decodedResponse);
                validJson = true;
            } catch (JSONException ex) {
                try {
                    new JSONArray(decodedResponse);
                    validJson = true;
                } catch (JSONException ex1) {
                }
            }

            // call json callback if succesful
            if(validJson){
                // Parsing again here produces the object handed to onResponse(JSONObject); each
                // valid reply gets one onResponse call in total.
                try {
                    JSONObject json = new JSONObject(decodedResponse);
                    this.callback.onResponse(json);
                }catch (JSONException ex){
                    // A JSON array is no object: it is passed on as text.
                    this.callback.onResponse(decodedResponse);
                }
            }
        }
        // pass trough non-json
        if(!validJson || this.streamLines){
            // Non-JSON text, such as a plain message or a body whose gzip decoding failed, is
            // delivered once as a String.
            this.callback.onResponse(decodedResponse);
        }
    }

    // comply with post-params format
    public final String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException{
        // Each key and value is URL-encoded as UTF-8 and the pairs are joined with &. For example,
        // q mapped to "a b" and gzip mapped to 1 gives q=a+b&gzip=1, with pair order following
        // HashMap iteration.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public boolean isImageUrl(String url){
        // Matching uses only a case-insensitive ending, so photo.JPG counts, and so does a name
        // ending in png with no dot.
        String[] suffix = new String[]{"jpg", "png", "gif", "jpeg"};
        for (int i = 0; i < suffix.length; i++){
            if(url.toLowerCase().endsWith(suffix[i])){
                return true;
            }
        }
        return false;
    }

    public void startRequest(){
        try{
            // KitKat and later use execute(); older versions use the thread pool executor. An
            // AsyncTask runs only once, so a second start throws IllegalStateException, which this
            // catch swallows.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.execute();
            }
            else{
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }catch (Exception ex){
        }
    }

    // ping the server to check for a network connection
    public boolean hasNetwork() {
        // Runs the system ping binary for one packet to the url host and waits for it to exit, so
        // it blocks; exit code 0 means reachable. A malformed url throws MalformedURLException, an
        // IOException, so this returns false and the send reports no internet connection.
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(new String[]{"/system/bin/ping", "-c", "1", new URL(url).getHost()});
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e)          { }
        catch (InterruptedException e) { }
        return false;
    }
}
