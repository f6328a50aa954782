package base.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Social (Facebook/Google) sign-up. Start opens it only for a brand with social sign-in, which this
 * one is not. It hands over to the email sign-up (CreatAccount).
 */
public class SocialMediaCreateAccount extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, CreatAccount.class));
        finish();
    }
}
