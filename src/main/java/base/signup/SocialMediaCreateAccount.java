package base.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the social (Facebook/Google) sign-up screen, which is not part of this build; only a
 * dead branch of Start opens it. It hands over to the email sign-up (CreatAccount).
 */
public class SocialMediaCreateAccount extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is shown. This opens CreatAccount at once and finishes, so back skips this
        // screen.
        startActivity(new Intent(this, CreatAccount.class));
        finish();
    }
}
