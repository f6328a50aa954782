package base.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Social (Facebook/Google) sign-in. Start opens it only for a brand with social sign-in, which this
 * one is not. It hands over to the email sign-in (Login).
 */
public class SocialMediaLogin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Login.class));
        finish();
    }
}
