// Stand-in for the camera QR scanner's scan result: wraps zxing's Result.
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

public class BarcodeResult {
    public final Result result;

    /**
     * Takes only the Result; the library's constructor also takes SourceData.
     */
    public BarcodeResult(Result result) {
        this.result = result;
    }
}
