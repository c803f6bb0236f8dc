/*
 * Validates the registration form and posts the trimmed user and password to the domain_url
 * resource plus "app/registration". When the server answers with login 1, the LogOut, Premium and
 * Ads menu items are shown on the UI thread, and the result goes to a new FileBrowser's
 * onLoginResult, as after a login. Any other login value marks both fields with the error
 * background. Input that fails the local checks gets the same marking and sends no request.
 */
package app.ui;

import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

import org.json.JSONObject;

import network.ResponseCallback;

public class RegisterClickListener implements View.OnClickListener {
    public final LoginForm form;

    public RegisterClickListener(LoginForm form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        //click register
        final String user = this.form.registrationUserField.getText().toString().trim();
        final String pass = this.form.registrationPasswordField.getText().toString().trim();
        HashMap<String,String> hm = new HashMap<>();
        if ((user.length() > 4) && (user.contains(".") && (user.contains("@")) && (pass.length() > 5))) {
            hm.put("user", user);
            hm.put("pass", pass);
            HttpPostTask http_post_task = new HttpPostTask(new ResponseCallback(1) {
                @Override
                public void onResponse(final JSONObject result) {
                    try {
                        // A result without an int "login" throws here; the catch logs it and no
                        // field is marked.
                        boolean is_logged_in = (result.getInt("login") == 1);
                        if (is_logged_in) {
                            AppBase.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (MainActivity.optionsMenu != null) {
                                            // login is read again inside the runnable; on this
                                            // path it is already 1, so every found item is made
                                            // visible.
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

                            // Runs on the callback's thread right after the menu task is posted,
                            // so the order of the two steps is not fixed.
                            FileBrowser fb = new FileBrowser();
                            fb.onLoginResult(result,0);
                        }
                        else {
                            // Both fields get the error drawable on a failed registration, as they
                            // do for invalid input below.
                            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                                form.registrationUserField.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
                            else
                                form.registrationUserField.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
                            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                                form.registrationPasswordField.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
                            else
                                form.registrationPasswordField.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
                        }
                    }
                    catch (Exception ex) {
                        AppBase.errorReporter.log(ex.getMessage());
                    }
                }
            });
            // url and params must both be set before startRequest sends the request.
            http_post_task.url = AppBase.activity.getResources().getString(R.string.domain_url) + "app/registration";
            http_post_task.params = hm;
            http_post_task.startRequest();
        }
        else {
            //show error
            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                form.registrationUserField.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
            else
                form.registrationUserField.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                form.registrationPasswordField.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
            else
                form.registrationPasswordField.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.edittext_background_error));
        }
    }
}
