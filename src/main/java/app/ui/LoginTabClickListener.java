/*
 * Switches the login form from the registration tab to the login tab. It swaps the two bookmarks'
 * backgrounds, hides registrationLayout, shows loginLayout and records selectedTab as 1. When
 * selectedTab holds any value other than 2, a click changes nothing.
 */
package app.ui;

import android.os.Build;
import android.view.View;

import com.raltator.ffnmanager.R;

public class LoginTabClickListener implements View.OnClickListener {
    public final LoginForm form;

    public LoginTabClickListener(LoginForm form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        //click login bookmark: switch from the registration tab (2) to the login tab (1)
        if (this.form.selectedTab == 2) {
            // setBackground only exists from JELLY_BEAN on, so older devices use
            // setBackgroundDrawable with the same drawable.
            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                form.registrationBookmark.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_inactive));
            else
                form.registrationBookmark.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_inactive));
            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
                form.loginBookmark.setBackgroundDrawable(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_active));
            else
                form.loginBookmark.setBackground(AppBase.activity.getResources().getDrawable(R.drawable.button_loginreg_active));
            form.registrationLayout.setVisibility(View.INVISIBLE);
            form.loginLayout.setVisibility(View.VISIBLE);
            this.form.selectedTab = 1;
        }
    }
}
