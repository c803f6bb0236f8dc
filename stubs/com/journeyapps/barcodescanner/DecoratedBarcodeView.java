// Stand-in for the camera QR scanner's decorated view: a frame that holds the BarcodeView.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public class DecoratedBarcodeView extends FrameLayout {
    /** Torch listener, told when the torch is switched off. */
    public interface TorchListener {
        /**
         * The library's TorchListener also declares onTorchOn(); this one has only onTorchOff().
         */
        void onTorchOff();
    }

    public BarcodeView barcodeView;
    public TorchListener torchListener;
    private CameraSettings cameraSettings;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barcodeView = new BarcodeView(context);
        addView(barcodeView);
    }

    public void setCameraSettings(CameraSettings settings) {
        // Only kept in this field, unlike the library, which hands the settings on to its
        // BarcodeView.
        cameraSettings = settings;
    }

    /** Passes the BarcodeView's callbacks on to the given one. */
    public class WrappedCallback implements BarcodeCallback {
        private final BarcodeCallback outer;

        public WrappedCallback(BarcodeCallback outer) {
            this.outer = outer;
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> points) {
            outer.possibleResultPoints(points);
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            outer.barcodeResult(result);
        }
    }
}
