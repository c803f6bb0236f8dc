// Stand-in for the camera QR scanner's decode callback.
package com.journeyapps.barcodescanner;

import java.util.List;

import com.google.zxing.ResultPoint;

public interface BarcodeCallback {
    void possibleResultPoints(List<ResultPoint> points);

    void barcodeResult(BarcodeResult result);
}
