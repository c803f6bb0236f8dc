/*
 * Click handler that hides the option button and the button row, shows the progress area and
 * clears the static FileBrowser.moveFromRemote flag; the FileBrowser argument is not stored, only
 * the three views.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raltator.ffnmanager.FileBrowser;

public class DismissClickListener implements View.OnClickListener {
    public final Button btnOption;
    public final RelativeLayout linearBtn;
    public final RelativeLayout linearProgress;

    public DismissClickListener(FileBrowser fileBrowser, Button btnOption,RelativeLayout linearBtn, RelativeLayout linearProgress){
       this.btnOption=btnOption;
       this.linearBtn=linearBtn;
       this.linearProgress=linearProgress;
    }

    @Override
    public void onClick(View v)
    {
        btnOption.setVisibility(View.INVISIBLE);
        linearBtn.setVisibility(View.INVISIBLE);
        linearProgress.setVisibility(View.VISIBLE);
        FileBrowser.moveFromRemote=false;
    }
}
