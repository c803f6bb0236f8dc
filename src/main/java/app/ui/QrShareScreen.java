/*
 * Builds the QR panel for sharing checked remote entries. showShareQr checks the current mode and
 * selection, generates a random 33-character code, renders it with ZXing through encodeQr and
 * binds QrSetListener, which sends the code only when the set button is clicked. showDeleteQr
 * renders a given code, binds QrDeleteListener and, when mode and selection allow,
 * QrCurrentSetListener to assign the checked entries to that code. Codes are drawn at 400 dp on
 * tablets and 200 dp otherwise.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class QrShareScreen extends AppBase {

    public void showShareQr() {
        String[] currentFiles = this.getCheckedFileNames();
        // Sharing needs at least one checked entry and a mode that starts with "remoteDir" and
        // does not contain "-5"; otherwise only the error reporter is shown.
        if (currentFiles.length > 0 && (!FileBrowser.currentMode.contains("-5") && FileBrowser.currentMode.startsWith("remoteDir"))) {
            try {
                String curDir = FileBrowser.currentMode;
                ArrayList<String> filelist = new ArrayList<>();
                ArrayList<String> dirlist = new ArrayList<>();
                for(int i=0;i<currentFiles.length;i++) {
                    // Checked entries containing neither "remoteDir" nor "remoteFile" are left
                    // out, and if none remain nothing is shown and no error is reported.
                    if(currentFiles[i].contains("remoteDir"))
                        dirlist.add(currentFiles[i]);
                    else if(currentFiles[i].contains("remoteFile"))
                        filelist.add(currentFiles[i]);
                }
                if(filelist.size() > 0 || dirlist.size() > 0) {
                    String[] dirArray = dirlist.toArray(new String[dirlist.size()]);
                    String[] fileArray = filelist.toArray(new String[filelist.size()]);
                    ImageView image = (ImageView) activity.findViewById(R.id.qr_img);
                    // 62 characters: 10 digits plus 26 lower-case and 26 upper-case letters, so
                    // nextInt(62) can reach each of them through index 0 to 61.
                    String CHAR_LIST =
                            "0123456789qwertyuiopasdfghjklzxcvbnmABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    int RANDOM_STRING_LENGTH = 33;
                    // Each of the 33 characters is drawn independently, giving 62^33 possible
                    // codes.
                    Random randomobj = new SecureRandom();
                    StringBuilder randStr = new StringBuilder(RANDOM_STRING_LENGTH);
                    for (int i = 0; i < RANDOM_STRING_LENGTH; i++) {
                        int number = randomobj.nextInt(62);
                        char ch = CHAR_LIST.charAt(number);
                        randStr.append(ch);
                    }
                    // The code is only displayed at this point; it reaches the server once
                    // QrSetListener posts it.
                    String qrCode = randStr.toString();
                    String currentText = qrCode;
                    Bitmap bitmap = null;
                    if (isTablet()) {
                        bitmap = this.encodeQr(currentText, dpToPx(400, appContext), dpToPx(400, appContext));
                    } else {
                        bitmap = this.encodeQr(currentText, dpToPx(200, appContext),  dpToPx(200, appContext));
                    }
                    image.setImageBitmap(bitmap);
                    activity.findViewById(R.id.qr_window).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.qr_set).setVisibility(View.VISIBLE);
                    // The listener captures curDir now, so its later refresh targets the mode in
                    // which the code was created.
                    activity.findViewById(R.id.qr_set).setOnClickListener(new QrSetListener(this, fileArray, dirArray, qrCode, curDir));
                }
            }catch (Exception e){}
        } else {
            errorReporter.show();
        }
    }


    /**
     * An IllegalArgumentException from the writer yields null, which setImageBitmap shows as no
     * image; a WriterException is passed up to the caller's catch.
     */
    public final Bitmap encodeQr(String qrCode, int width, int height) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(qrCode, BarcodeFormat.QR_CODE, width, height, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored row by row at index y*w + x, so in a 3-wide matrix the cell at x=1,
        // y=2 lands at 7; set modules become black, all others white.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Only pure black and white are written, and ARGB_4444 holds both exactly.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, width, 0, 0, w, h);
        return bitmap;
    }


    /**
     * Shows an existing code again; the window and delete button are always made visible, while
     * the assign button depends on the checks further down.
     */
    public void showDeleteQr(String qrcode) {
        String[] currentFiles = this.getCheckedFileNames();
        try {
            String curDir = FileBrowser.currentMode;
            ImageView image = (ImageView) activity.findViewById(R.id.qr_img);
            Bitmap bitmap = null;
            if (isTablet()) {
                bitmap = this.encodeQr(qrcode, dpToPx(400, appContext), dpToPx(400, appContext));
            } else {
                bitmap = this.encodeQr(qrcode, dpToPx(200, appContext),dpToPx(200, appContext));
            }
            image.setImageBitmap(bitmap);
            activity.findViewById(R.id.qr_window).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.qr_delete).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.qr_delete).setOnClickListener(new QrDeleteListener(this, qrcode, curDir));
            // The assign button is bound and shown only under the same selection and mode checks
            // as sharing; otherwise the error reporter appears while the delete option stays open.
            if (currentFiles.length > 0 && (!FileBrowser.currentMode.contains("-5") && FileBrowser.currentMode.startsWith("remoteDir"))) {
                activity.findViewById(R.id.qr_curr_set).setOnClickListener(new QrCurrentSetListener(this, currentFiles, qrcode, curDir));
                activity.findViewById(R.id.qr_curr_set).setVisibility(View.VISIBLE);
            } else {
                errorReporter.show();
            }
        }catch (Exception e){}
    }
}
