/*
 * Calls HttpPostTask directly with a callback that records each call into got as a tagged string,
 * so each test asserts the exact order of callbacks. The tests cover handleResponse's decoding,
 * streamed lines from a file on the test server, a refused request and an unreachable host.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.ui.HttpPostTask;
import network.ResponseCallback;
import server.Json;

/** The rules every request rests on: the gzip answer, a refused request, no network. */
public class RequestTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so got is shared only by the tasks of one test,
     * which clear it with setLength(0) between checks.
     */
    final StringBuilder got = new StringBuilder();

    HttpPostTask task(String url) {
        HttpPostTask task = new HttpPostTask(new ResponseCallback(1) {
            @Override
            public void onResponse(JSONObject response) {
                got.append("json:").append(response.optInt("a"));
            }

            @Override
            public void onResponse(String response) {
                got.append("text:").append(response);
            }

            @Override
            public void onError(String message) {
                got.append("error:").append(message);
            }

            @Override
            public void onChunk(String chunk, boolean finished) {
                // The finished call records "end" and drops its chunk text.
                got.append(finished ? "end" : chunk);
            }
        });
        task.url = url;
        task.params = new HashMap<>();
        return task;
    }

    @Test
    public void gzipAnswersAreUnpackedAndOtherTextPassesThrough() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("{\"a\":7}".getBytes("UTF-8"));
        }
        // A "gzip|" prefix followed by base64 of gzipped JSON is unpacked and parsed into a
        // JSONObject: here {"a":7} gives json:7.
        task("").handleResponse("gzip|" + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        assertEquals("json:7", got.toString());
        got.setLength(0);
        // When the part after the prefix is not valid base64, the whole string, prefix included,
        // goes to the text callback.
        task("").handleResponse("gzip|not base64 at all");
        assertEquals("text:gzip|not base64 at all", got.toString());
        got.setLength(0);
        // Text without the prefix is passed on as text, even when it is a JSON array.
        task("").handleResponse("[1,2]");
        assertEquals("text:[1,2]", got.toString());
    }

    @Test
    public void streamedLinesComeAsWholeObjects() throws Exception {
        JSONObject user = new JSONObject(Json.write(server.store.register("lines@example.com", "secret1")));
        server.store.upload(user.getString("UserID"), user.getString("upl_sess"), "0", "lines.json", "{\"a\":1}\n{\"a\":2}\n".getBytes());
        // The id is the SessName of the first file in the root listing; lines.json is the only
        // file there.
        String id = new JSONArray(Json.write(server.store.listing(server.store.account(user.getString("sess")), "0", 0, true).get("Files"))).getJSONObject(0).getString("SessName");
        HttpPostTask task = task(server.store.fileUrl(server.store.readableFile(server.store.account(user.getString("sess")), id)));
        task.streamLines = true;
        task.startRequest();
        waitFor(() -> got.toString().endsWith("end"));
        // Each line arrives as one chunk without its newline, followed by the finished call.
        assertEquals("{\"a\":1}{\"a\":2}end", got.toString());
    }

    @Test
    public void anAnswerOtherThan200IsAnError() {
        HttpPostTask task = task(activity.getString(R.string.domain_url) + "files/no-such-file");
        task.startRequest();
        waitFor(() -> got.length() > 0);
        assertEquals("error:site not available", got.toString());
    }

    @Test
    public void withoutNetworkTheBannerSaysSo() {
        // The URL has an empty host, so no connection can be made; the task reports this as no
        // internet and shows the banner.
        HttpPostTask task = task("https:///app/login");
        task.startRequest();
        waitFor(() -> got.length() > 0 && visible(R.id.Errors));
        assertEquals("error:no internet connection", got.toString());
        assertEquals(activity.getString(R.string.noInternetConnection), ((TextView) activity.findViewById(R.id.ErrorsText)).getText().toString());
    }
}
