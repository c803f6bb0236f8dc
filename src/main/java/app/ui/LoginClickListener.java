/*
 * Sends the login form's trimmed user and password as a POST to the domain_url resource plus
 * "app/login". The response callback posts a UI task that shows or hides the LogOut, Premium and
 * Ads menu items according to whether result's "login" equals 1. It then passes result to a new
 * FileBrowser's onLoginResult on the callback's thread. onError ignores errors, and exceptions in
 * both steps are swallowed.
 */
package app.ui;

import android.view.MenuItem;
import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

import org.json.JSONObject;

import network.ResponseCallback;

public class LoginClickListener implements View.OnClickListener {
    public final LoginForm form;

    public LoginClickListener(LoginForm form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        //click login
        final String user = form.userLoginField.getText().toString().trim();
        final String pass = form.userPasswordField.getText().toString().trim();
        HashMap<String,String> hm = new HashMap<>();
        // Only a field that is empty after trimming blocks the request, and no format check is
        // made here, unlike in registration.
        if (user.length() != 0 && pass.length() != 0) {
            hm.put("user", user);
            hm.put("pass", pass);
            HttpPostTask http_post_task = new HttpPostTask(new ResponseCallback(1) {
                @Override
                public void onResponse(final JSONObject result) {
                    //@note it's handled in FileBrowser class
                    try {
                        // Menu items are changed inside runOnUiThread, while onLoginResult below
                        // runs right after posting, so the two steps may run in either order.
                        AppBase.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // optionsMenu is null until the menu exists; in that case no
                                    // item changes, but the login result is still passed on.
                                    if (MainActivity.optionsMenu != null) {
                                        // A result without an int "login" throws inside the
                                        // runnable and leaves the menu unchanged.
                                        boolean is_logged_in = (result.getInt("login") == 1);
                                        MenuItem logout_item = MainActivity.optionsMenu.findItem(R.id.LogOut);
                                        if (logout_item != null)
                                            logout_item.setVisible(is_logged_in);
                                        MenuItem premium_item = MainActivity.optionsMenu.findItem(R.id.Premium);
                                        if (premium_item != null)
                                            premium_item.setVisible(is_logged_in);
                                        MenuItem ads_item = MainActivity.optionsMenu.findItem(R.id.Ads);
                                        if (ads_item != null)
                                            ads_item.setVisible(is_logged_in);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });
                        FileBrowser fb = new FileBrowser();
                        fb.onLoginResult(result,0);
                    }
                    catch (Exception ex) {

                    }
                }

                @Override
                public void onError(final String message) {
                }
            });
            // url and params must both be set before startRequest sends the request.
            http_post_task.url = AppBase.activity.getResources().getString(R.string.domain_url) + "app/login";
            http_post_task.params = hm;
            http_post_task.startRequest();
        }
    }
}
