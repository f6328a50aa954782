/*
 * Start screen that loads the local user list and sends the user to either the login screen or the
 * account creation screen. Each branch compares two fixed string literals, so the outcome is the
 * same every run.
 */
package base.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;

import com.eurosofttech.kingscars.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

public class Start extends Activity {
    Context mContext = this;
    List<UserModel> usermodel = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two literals differ, so the Facebook SDK setup is skipped.
        if ("brandone".equals("brandtwo")){
            FacebookSdk.sdkInitialize(mContext);
            if (mContext != null) {
                AppEventsLogger.activateApp(mContext, "YOUR_FACEBOOK_APP_ID");
            }
        }

        setContentView(R.layout.start);
        usermodel = new ArrayList<UserModel>();
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        DatabaseOperations operations = new DatabaseOperations(helper);
        usermodel = operations.getUsers();
        // None of these literal pairs match, so the login button is always set invisible.
        if ("brandone".equals("brandtwo") ||
                "brandone".equals("brandtwo") ||
                "brandone".equals("brandthree")
                || "brandone".equalsIgnoreCase("Brandfour"))
            findViewById(R.id.btnlogin).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.btnlogin).setVisibility(View.INVISIBLE);
    }

    /**
     * The literal comparison is false, so this always opens Login and then closes the start
     * screen.
     */
    public void btnLogin(View v) {
        if ("brandone".equals("brandtwo"))
            startActivity(new Intent(mContext, SocialMediaLogin.class));
        else
            startActivity(new Intent(mContext, Login.class));
        finish();
    }

    /**
     * The literal comparison is false, so this always opens CreatAccount and then closes the start
     * screen.
     */
    public void btnsignup(View v) {
        if ("brandone".equals("brandtwo"))
            startActivity(new Intent(mContext, SocialMediaCreateAccount.class));
        else
            startActivity(new Intent(mContext, CreatAccount.class));
        finish();
    }
}
