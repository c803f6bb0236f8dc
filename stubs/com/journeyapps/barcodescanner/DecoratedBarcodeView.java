// Stand-in for the camera QR scanner's decorated view: a frame that holds the BarcodeView.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import com.google.zxing.ResultPoint;

public class DecoratedBarcodeView extends FrameLayout {
    /** Torch listener, told when the torch is switched off. */
    public interface a_2 {
        void a();
    }

    public BarcodeView f;
    public a_2 i;
    private d7.f_2 cameraSettings;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        f = new BarcodeView(context);
        addView(f);
    }

    public void setCameraSettings(d7.f_2 settings) {
        cameraSettings = settings;
    }

    /** Passes the BarcodeView's callbacks on to the given one. */
    public class b_2 implements c7.a_2 {
        private final c7.a_2 outer;

        public b_2(c7.a_2 outer) {
            this.outer = outer;
        }

        @Override
        public void a(List<ResultPoint> points) {
            outer.a(points);
        }

        @Override
        public void b(c7.b_2 result) {
            outer.b(result);
        }
    }
}
