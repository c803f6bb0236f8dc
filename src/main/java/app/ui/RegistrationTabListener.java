/*
 * Switches the login form to its registration tab: it swaps the active and inactive backgrounds of
 * the two bookmarks, shows the registration layout, hides the login layout and records tab 2.
 */
package app.ui;

import android.os.Build;
import android.view.View;

import com.raltator.ffnmanager.R;

public class RegistrationTabListener implements View.OnClickListener {

    public final LoginForm form;

    public RegistrationTabListener(LoginForm form) {
        this.form = form;
    }

    @Override
    public void onClick(View view) {
        // Acts only while tab 1 is selected, so clicks while registration is already shown change
        // nothing.
        if (form.selectedTab == 1) {

            // setBackground needs API 16, so older devices use setBackgroundDrawable.
            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                form.registrationBookmark.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_active));
                form.loginBookmark.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_inactive));

            } else {
                form.registrationBookmark.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_active));
                form.loginBookmark.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_inactive));

            }


            form.registrationLayout.setVisibility(View.VISIBLE);
            form.loginLayout.setVisibility(View.INVISIBLE);
            form.selectedTab = 2;
        }
    }
}
