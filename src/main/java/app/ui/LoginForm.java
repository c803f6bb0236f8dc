/*
 * Looks up the login and registration views from the shared AppBase.activity when constructed, and
 * bindListeners then attaches the tab and button listeners, each given this form so they can
 * switch layouts and read the fields. The activity's layout must already be set, because each view
 * field is filled by findViewById.
 */
package app.ui;

import android.view.Menu;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltator.ffnmanager.R;

public class LoginForm extends AppBase{
    /**
     * 1 while the login tab is shown, 2 after RegistrationTabListener switches to registration.
     */
    public int selectedTab = 1;
    public TextView loginBookmark ;
    public TextView registrationBookmark;
    public TextView userLoginField;
    public TextView userPasswordField;
    public TextView registrationUserField;
    public TextView registrationPasswordField;
    public RelativeLayout loginLayout;
    public RelativeLayout registrationLayout;
    public Button loginButton;
    public Button registrationButton;

    public static Menu menu;



    public LoginForm () {

        loginBookmark = (TextView) AppBase.activity.findViewById(R.id.LoginBookMark);
        registrationBookmark = (TextView) AppBase.activity.findViewById(R.id.RegistrationBookMark);
        userLoginField = (TextView) AppBase.activity.findViewById(R.id.UserLogin);
        userPasswordField = (TextView) AppBase.activity.findViewById(R.id.UserPassword);
        registrationUserField = (TextView) AppBase.activity.findViewById(R.id.RegistrationUser);
        registrationPasswordField = (TextView) AppBase.activity.findViewById(R.id.RegistrationPassword);

        TextView header = (TextView) AppBase.activity.findViewById(R.id.AppName);
        loginLayout = (RelativeLayout) AppBase.activity.findViewById(R.id.LoginLayout);
        registrationLayout = (RelativeLayout) AppBase.activity.findViewById(R.id.RegistrationLayout);
        loginButton = (Button) AppBase.activity.findViewById(R.id.btnLogin);
        registrationButton = (Button) AppBase.activity.findViewById(R.id.btnRegistration);



    }
    /**
     * Call after the constructor; a missing tab or registration button throws
     * NullPointerException, while a failure attaching the login button listener is caught and
     * ignored.
     */
    public void bindListeners(){
        loginBookmark.setOnClickListener(new LoginTabClickListener(this));
        registrationBookmark.setOnClickListener(new RegistrationTabListener(this));
try {
    loginButton.setOnClickListener(new LoginClickListener(this));
}catch(Exception e){

}
        registrationButton.setOnClickListener(new RegisterClickListener(this));
    }
}
