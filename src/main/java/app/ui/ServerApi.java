/*
 * Talks to the backend through three POST endpoints under the domain_url string resource, each
 * sending a form of string pairs. validateSession and fetchProducts hand their requests to
 * HttpPostTask and get results back through a callback, so they return before any reply arrives.
 * fetchFreeKey opens an HttpsURLConnection itself and blocks until it has the key. The session is
 * read from sessionData for validation and from the SettingsStore profile for the free key, and
 * product replies are written into that profile. Errors are caught and dropped throughout, so a
 * failure shows only as a missing result.
 */
package app.ui;

import network.ResponseCallback;
import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Handles communication with the backend server:
 * login validation, API endpoint calls (get free key, products).
 */
public class ServerApi extends AppBase {

    /**
     * Starts as an empty JSON object, so validateSession sends nothing until a "sess" entry is put
     * into it.
     */
    public JSONObject sessionData;
    /**
     * Supplies the stored session to fetchFreeKey and receives the reply from fetchProducts.
     */
    public SettingsStore profile;

    public ServerApi() {
        sessionData = new JSONObject();
        profile = new SettingsStore();
    }

    /**
     * Validate the user session.
     */
    public void validateSession() {
        HashMap<String, String> data = new HashMap<>();
        try {
            // org.json's getString throws when "sess" is absent, and the outer catch swallows
            // that, so no request is made.
            String sess = sessionData.getString("sess");
            // An empty session string also sends no request.
            if (sess.length() != 0) {
                data.put("sess", sess);
                HttpPostTask loginRequest = new HttpPostTask(new ResponseCallback(1) {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply goes to a newly created FileBrowser, and any exception it
                            // throws is dropped.
                            new FileBrowser().onLoginResult(response, 1);
                        } catch (Exception e) { /* swallow */ }
                    }
                });
                // activity is inherited from AppBase, and the URL is the domain_url resource
                // followed by "app/login".
                loginRequest.url = activity.getResources().getString(R.string.domain_url) + "app/login";
                loginRequest.params = data;
                loginRequest.startRequest();
            }
        } catch (Exception e) { /* swallow */ }
    }

    /**
     * Get free key from the API server.
     *
     * @return the free key string, or empty string on failure
     */
    public String fetchFreeKey() {
        HashMap<String, String> data = new HashMap<>();
        // Stays empty unless a 200 reply with a non-empty body and a "Key" field is parsed, so
        // callers get "" for every failure.
        String key = "";
        try {
            // The session comes from saved settings, not from sessionData.
            String userSess = profile.getSessionData().getString("sess");
            StringBuilder result = new StringBuilder();

            if (userSess.length() != 0) {
                data.put("sess", userSess);
                data.put("getFreeKey", "1");

                URL url = new URL(activity.getResources().getString(R.string.domain_url) + "app/getfreekey");
                // Encoded before the connection opens so that its length can be sent in the
                // Content-Length header.
                String query = encodeForm(data);

                // The cast needs domain_url to be an https URL; an http one throws
                // ClassCastException, which the catch turns into an empty result.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Both timeouts are 15000 ms, so a stalled server can block the calling thread for
                // up to 15 seconds per phase.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // URLEncoder output is ASCII, so the character count equals the number of bytes
                // sent.
                conn.setRequestProperty("Content-Length", String.valueOf(query.length()));

                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the status.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(query);
                wr.flush();
                wr.close();

                int responseCode = conn.getResponseCode();
                InputStream is = null;
                BufferedReader reader = null;

                // Any status other than 200 skips reading, which leaves key empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    if (result.length() > 0) {
                        JSONObject response = new JSONObject(result.toString());
                        // getString throws if "Key" is missing, and the catch turns that into an
                        // empty key.
                        key = response.getString("Key");
                    }
                }
                if (reader != null) reader.close();
                if (is != null) is.close();
                conn.disconnect();
            }
        } catch (Exception e) { /* swallow */ }
        return key;
    }

    /**
     * Encode a form map into URL-encoded string.
     */
    public final String encodeForm(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Joins the pairs as key=value with & between them, each side UTF-8 URL-encoded, in
        // HashMap order, which is not fixed. For example {sess: "a b", getFreeKey: "1"} can give
        // "sess=a+b&getFreeKey=1" or the reverse order. An empty map gives "", and a null key or
        // value makes URLEncoder throw.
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

    /**
     * Fetch products from the API and store them in the settings.
     */
    public void fetchProducts() {
        HashMap<String, String> data = new HashMap<>();
        try {
            // The form carries only products=1, so unlike the other two calls no session is sent.
            data.put("products", "1");

            HttpPostTask productsRequest = new HttpPostTask(new ResponseCallback(1) {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The whole response is passed to saveSessionData, and failures there are
                        // ignored.
                        profile.saveSessionData(response);
                    } catch (Exception e) { /* swallow */ }
                }
            });
            productsRequest.url = activity.getResources().getString(R.string.domain_url) + "app/products";
            productsRequest.params = data;
            // Returns once the task is started; the profile is updated later, when the callback
            // runs.
            productsRequest.startRequest();
        } catch (Exception e) { /* swallow */ }
    }
}
