// Stand-in for the camera QR scanner's preview view: there is no camera, it delivers only the
// results a test hands to deliver(...).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;

public class BarcodeView extends View {
    /** Decode mode: 0 none, 1 single, 2 continuous. */
    public int G;
    /** Decode callback. */
    public c7.a_2 H;
    private boolean torchOn;
    private boolean resumed;
    private boolean decoding;

    public BarcodeView(Context context) {
        super(context);
    }

    public void setTorch(boolean on) {
        torchOn = on;
    }

    /** Resume: the preview runs. */
    public void e() {
        resumed = true;
    }

    /** Pause: stops the preview and decoding. */
    public void c() {
        resumed = false;
        decoding = false;
    }

    /** Starts decoding with G and H. */
    public void i() {
        decoding = true;
    }

    /** Hands a scanned result to H while resumed and decoding; single mode then stops decoding. */
    public boolean deliver(Result result) {
        if (!resumed || !decoding || G == 0 || H == null) {
            return false;
        }
        if (G == 1) {
            decoding = false;
        }
        H.b(new c7.b_2(result));
        return true;
    }
}
