package app.ui;

import android.view.View;

import com.raltator.ffnmanager.R;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Each construction toggles the QR scanner: a hidden scanner is set up and shown, and a visible
 * one is hidden.
 */
public class QrScannerView extends AppBase {
    public DecoratedBarcodeView scannerView;
    /**
     * Passed to each QrAccessThread that is started on a result.
     */
    public QrShareScreen scanHandler = new QrShareScreen();

    public QrScannerView() {
        this.scannerView = (DecoratedBarcodeView) AppBase.activity.findViewById(R.id.qr_scanner_view);
        // Any exception is ignored, which leaves the scanner as far as setup had got.
        try {
            d7.f_2 settings = new d7.f_2();

            // Visibility check for camera state
            if (this.scannerView.getVisibility() == View.INVISIBLE) {
                // Initialize and start scanning
                DecoratedBarcodeView view = this.scannerView;
                view.f.setTorch(false);
                DecoratedBarcodeView.a_2 listener = view.i;
                if (listener != null) listener.a();

                settings.a = 0;
                this.scannerView.setCameraSettings(settings);
                this.scannerView.f.e();

                this.scannerView.setVisibility(View.VISIBLE);

                this.scannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the shown scanner hides it, the same way the else branch does.
                        scannerView.setVisibility(View.INVISIBLE);
                        scannerView.f.c();
                    }
                });

                DecoratedBarcodeView v = this.scannerView;
                c7.a_2 outerHandler = new c7.a_2() {
                    @Override
                    public void a(List<com.google.zxing.ResultPoint> list) {
                    }

                    @Override
                    public void b(c7.b_2 result) {
                        // A result hides the scanner first and then hands result.a.getText() to a
                        // QrAccessThread running off the UI thread.
                        scannerView.setVisibility(View.INVISIBLE);
                        scannerView.f.c();
                        new QrAccessThread(scanHandler, result.a.getText()).start();
                    }
                };

                BarcodeView barcodeView = v.f;
                DecoratedBarcodeView.b_2 innerHandler = v.new b_2(outerHandler);
                barcodeView.G = 2;
                barcodeView.H = innerHandler;
                barcodeView.i();
            } else {
                this.scannerView.setVisibility(View.INVISIBLE);
                this.scannerView.f.c();
            }

        } catch (Exception ignored) {
        }
    }
}
