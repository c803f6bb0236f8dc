/*
 * Base for HttpPostTask callbacks: type is fixed at construction for the caller to read, and every
 * handler does nothing until a subclass overrides it.
 */
package network;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Receives what an HttpPostTask reads: a bitmap, line chunks, a JSON object or plain text, or the
 * error message of a request that failed. Each caller overrides the forms it expects.
 */
public abstract class ResponseCallback {
    public final int type;

    public ResponseCallback(int type) {
        this.type = type;
    }

    public void onResponse(String response) {
    }

    public void onResponse(JSONObject response) {
    }

    public void onResponse(Bitmap bitmap) {
    }

    public void onChunk(String chunk, boolean finished) {
    }

    public void onError(String message) {
    }
}
