// Stand-in for the camera QR scanner's preview view: there is no camera, it delivers only the
// results a test hands to deliver(...).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;

public class BarcodeView extends View {
    /** Decode mode: 0 none, 1 single, 2 continuous. */
    public int decodeMode;
    /** Decode callback. */
    public BarcodeCallback callback;
    private boolean torchOn;
    private boolean resumed;
    private boolean decoding;

    public BarcodeView(Context context) {
        super(context);
    }

    public void setTorch(boolean on) {
        // Only stores the flag, unlike the library's setTorch, which switches the camera's
        // flashlight.
        torchOn = on;
    }

    /** Resume: the preview runs. */
    public void resume() {
        // No camera opens here, unlike the library's resume.
        resumed = true;
    }

    /** Pause: stops the preview and decoding. */
    public void pause() {
        resumed = false;
        decoding = false;
    }

    /** Starts decoding with decodeMode and callback. */
    public void startDecoderThread() {
        decoding = true;
    }

    /** Hands a scanned result to callback while resumed and decoding; single mode then stops decoding. */
    public boolean deliver(Result result) {
        if (!resumed || !decoding || decodeMode == 0 || callback == null) {
            return false;
        }
        if (decodeMode == 1) {
            decoding = false;
        }
        callback.barcodeResult(new BarcodeResult(result));
        return true;
    }
}
