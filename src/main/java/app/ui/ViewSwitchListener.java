/*
 * Click handler that only hides the button and the list and shows the progress layout. The list is
 * set to invisible rather than gone, so it keeps its space in the layout.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raltator.ffnmanager.FileBrowser;

public class ViewSwitchListener implements View.OnClickListener {
    public final RelativeLayout listLayout;
    public final RelativeLayout progressLayout;
    public final Button button;

    public ViewSwitchListener(FileBrowser activity, Button button,
                              RelativeLayout listLayout, RelativeLayout progressLayout) {
        this.button = button;
        this.listLayout = listLayout;
        this.progressLayout = progressLayout;
    }

    @Override
    public void onClick(View view) {
        button.setVisibility(View.INVISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
    }
}
