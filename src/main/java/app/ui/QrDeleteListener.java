/*
 * Handles the delete button of the QR panel: it posts the session token, the code and the delete
 * flag to app/qrcode, lets QrDeleteResponse handle the reply, and then hides the QR window and
 * both QR buttons.
 */
package app.ui;

import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

public class QrDeleteListener implements View.OnClickListener {

    public final String qrCode;
    public final String mode;

    public QrDeleteListener(QrShareScreen state, String qrcode, String curDir) {
        this.qrCode = qrcode;
        this.mode = curDir;
    }
    @Override
    public void onClick(View v) {
        HashMap<String, String> postData = new HashMap<String, String>();
        try {
            String sess = FileBrowser.sessionManager.getSessionData().getString("sess");
            // An empty token sends nothing, yet the panels below are still hidden; a session with
            // no "sess" key throws first and leaves them open.
            if (sess.length() != 0) {
                postData.put("sess", sess);
                // IDFiles is a fixed "1" here, not a selection; no ids are read from the listing.
                postData.put("IDFiles", "1");
                postData.put("qrcode", this.qrCode);
                postData.put("delete", "1");
                HttpPostTask requestTask = new HttpPostTask(new QrDeleteResponse(this));
                requestTask.url = AppBase.activity.getResources().getString(R.string.domain_url) + "app/qrcode";
                requestTask.params = postData;
                requestTask.startRequest();
            }
            AppBase.activity.findViewById(R.id.qr_window).setVisibility(View.INVISIBLE);
            AppBase.activity.findViewById(R.id.qr_delete).setVisibility(View.INVISIBLE);
            AppBase.activity.findViewById(R.id.qr_curr_set).setVisibility(View.INVISIBLE);
        }catch (Exception e){}
    }
}
