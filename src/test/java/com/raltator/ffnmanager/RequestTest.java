package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import app.ui.HttpPostTask;
import network.ResponseCallback;

/** The rules every request rests on: the gzip answer, a refused request, no network. */
public class RequestTest extends AppTest {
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
        task("").handleResponse("gzip|" + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        assertEquals("json:7", got.toString());
        got.setLength(0);
        task("").handleResponse("gzip|not base64 at all");
        assertEquals("text:gzip|not base64 at all", got.toString());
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
        HttpPostTask task = task("https:///app/login");
        task.startRequest();
        waitFor(() -> got.length() > 0 && visible(R.id.Errors));
        assertEquals("error:no internet connection", got.toString());
        assertEquals(activity.getString(R.string.noInternetConnection), ((TextView) activity.findViewById(R.id.ErrorsText)).getText().toString());
    }
}
