/*
 * Each construction toggles the QR scanner view. When the view is invisible, the torch is turned
 * off, the camera is configured and resumed, and decoding starts. Otherwise the scanner is hidden
 * and paused. A decoded code hides the scanner and passes its text, with the shared QrShareScreen,
 * to a new QrAccessThread; tapping the view closes it without a result.
 */
package app.ui;

import android.view.View;

import com.raltator.ffnmanager.R;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public class QrScannerView extends AppBase {
    public DecoratedBarcodeView scannerView;
    /**
     * The QrShareScreen instance handed to each QrAccessThread this scanner starts.
     */
    public QrShareScreen scanHandler = new QrShareScreen();

    public QrScannerView() {
        this.scannerView = (DecoratedBarcodeView) AppBase.activity.findViewById(R.id.qr_scanner_view);
        try {
            CameraSettings settings = new CameraSettings();

            // Visibility check for camera state
            if (this.scannerView.getVisibility() == View.INVISIBLE) {
                // Initialize and start scanning
                DecoratedBarcodeView view = this.scannerView;
                // The torch is switched off before resuming, and a registered torch listener is
                // notified through onTorchOff.
                view.barcodeView.setTorch(false);
                DecoratedBarcodeView.TorchListener listener = view.torchListener;
                if (listener != null) listener.onTorchOff();

                // Camera id 0 asks for the first camera the system lists.
                settings.requestedCameraId = 0;
                this.scannerView.setCameraSettings(settings);
                this.scannerView.barcodeView.resume();

                this.scannerView.setVisibility(View.VISIBLE);

                this.scannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scannerView.setVisibility(View.INVISIBLE);
                        scannerView.barcodeView.pause();
                    }
                });

                DecoratedBarcodeView v = this.scannerView;
                BarcodeCallback outerHandler = new BarcodeCallback() {
                    @Override
                    public void possibleResultPoints(List<com.google.zxing.ResultPoint> list) {
                    }

                    @Override
                    public void barcodeResult(BarcodeResult result) {
                        // A result hides the scanner first and then hands result.result.getText()
                        // to a QrAccessThread running off the UI thread.
                        scannerView.setVisibility(View.INVISIBLE);
                        scannerView.barcodeView.pause();
                        new QrAccessThread(scanHandler, result.result.getText()).start();
                    }
                };

                BarcodeView barcodeView = v.barcodeView;
                // The callback is wrapped in the view's WrappedCallback, and both it and the
                // decode mode are set directly on the inner BarcodeView before its decoder thread
                // starts.
                DecoratedBarcodeView.WrappedCallback innerHandler = v.new WrappedCallback(outerHandler);
                barcodeView.decodeMode = 2;
                barcodeView.callback = innerHandler;
                barcodeView.startDecoderThread();
            } else {
                // A construction while the scanner is visible closes it, so two constructions in a
                // row open and then close it.
                this.scannerView.setVisibility(View.INVISIBLE);
                this.scannerView.barcodeView.pause();
            }

        } catch (Exception ignored) {
        }
    }
}
