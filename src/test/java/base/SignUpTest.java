/*
 * Robolectric tests for account creation, following the screens from the sign-up form to the main
 * screen against the dispatch service AppHost starts. next() links the steps: it takes the Intent
 * the previous screen started, checks its target class and launches it, so each step runs on the
 * screen the app actually opened. signUp fills CreatAccount with a fixed name and password and
 * lets callers vary only the email and the confirmation. The failure tests shape replies with
 * failNext and editNext, count service calls, and advance the main Looper clock to reach the
 * resend button.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.eurosofttech.kingscars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import base.mainactivities.MainActivityNew;
import base.newui.Default_Payment;
import base.signup.AuthorizeCode;
import base.signup.CreatAccount;
import base.signup.EnterMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up through the code: CreatAccount (ValidateAppUser) -> EnterMobile (the code is sent) ->
 * AuthorizeCode (AuthorizeAppUser with the code the stand-in issued) -> Default_Payment -> main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
    }

    /**
     * Names the expected class in the failure message when nothing starts within the wait, instead
     * of failing with a NullPointerException on the Intent.
     */
    private static Activity next(Class<?> expected) throws Exception {
        Intent intent = AppHost.nextStarted(30000);
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Launches from the started Intent rather than from the class, so any extras it carries
        // reach the new screen.
        return AppHost.launch(intent);
    }

    /** Fills CreatAccount's form and taps Sign Up. */
    private static Activity signUp(String email, String confirmPassword) {
        // The password is fixed at secret9, so any other confirmPassword produces a mismatch.
        Activity create = AppHost.launch(CreatAccount.class);
        AppHost.type(create, R.id.edFullName, "Bob Newman");
        AppHost.type(create, R.id.edEmail, email);
        AppHost.type(create, R.id.edSetPassword, "secret9");
        AppHost.type(create, R.id.edConfirmPassword, confirmPassword);
        // Returns CreatAccount so a caller can check its error views after the tap.
        AppHost.click(create, R.id.btnsigup);
        return create;
    }

    @Test
    public void signUpThroughTheCodeReachesMainScreen() throws Exception {
        String email = "new" + System.nanoTime() + "@example.com";
        // The phone is 07700 followed by nanoTime % 1000000. For example, nanoTime 12345678901
        // gives 07700678901, and a remainder of 42 gives the shorter 0770042.
        String phone = "07700" + (System.nanoTime() % 1000000);
        // PaymentTypes as the sync stores it: more than one type, so the payment choice comes next
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("PaymentTypes", "1,2,3,4").commit();

        // A matching confirmation, so CreatAccount goes on to ValidateAppUser.
        signUp(email, "secret9");

        Activity enter = next(EnterMobile.class);
        AppHost.type(enter, R.id.enter_mobile_number, phone);
        AppHost.click(enter, R.id.enter_mobile_send);

        Activity authorize = next(AuthorizeCode.class);
        // The code is read from what the dispatch service issued for this phone, so the test types
        // the real code instead of guessing it.
        String code = AppHost.dispatch.lastAuthCode(phone);
        assertNotNull(code);
        AppHost.type(authorize, R.id.squareField, code);
        AppHost.click(authorize, R.id.btnok);

        // Default_Payment appears only because PaymentTypes above lists more than one type;
        // cashlyt picks cash before confirming.
        Activity payment = next(Default_Payment.class);
        AppHost.click(payment, R.id.cashlyt);
        AppHost.click(payment, R.id.btnConfirm);
        next(MainActivityNew.class);

        // At the end the customer must exist at the service, and the app must record a logged-in
        // user whose ISAuthorized value is 1.
        assertNotNull(AppHost.dispatch.customer(email));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("IsUserlogin", false));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("ISAuthorized", ""));
    }

    @Test
    public void mistypedConfirmPasswordStopsSignUp() {
        // The call count is taken first, so an unchanged count after the tap shows that no request
        // left the form.
        int calls = AppHost.dispatch.calls().size();
        // secret8 does not match the fixed secret9, so the confirm-password error view must become
        // visible.
        Activity create = signUp("bob" + System.nanoTime() + "@example.com", "secret8");

        assertEquals(View.VISIBLE, create.findViewById(R.id.errCpass_).getVisibility());
        assertEquals(calls, AppHost.dispatch.calls().size());
        // A short 500 wait: the form must start no next screen at all.
        assertNull(AppHost.nextStarted(500));
    }

    @Test
    public void failedResendIsReportedAsFailed() throws Exception {
        // AuthorizeCode is launched directly with a MobileNo extra, skipping the sign-up steps
        // before it.
        Activity authorize = AppHost.launch(new Intent(AppHost.app(), AuthorizeCode.class).putExtra("MobileNo", "07700900555"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the resend button shows when the timer ends
        // Only the next ResendAuthCode call fails. The app must show its own please try again
        // rather than the service's message.
        AppHost.dispatch.failNext("ResendAuthCode", "Code could not be sent");
        AppHost.click(authorize, R.id.btnresend);
        AppHost.showingDialog().findViewById(R.id.sweet_confirm_button).performClick(); // Yes, the number is right
        // The test waits for any toast and then compares its text, which reports the wrong text
        // rather than only a timeout.
        assertTrue(AppHost.idleUntil(() -> AppHost.latestToast() != null, 30000));
        assertEquals("please try again", AppHost.latestToast());
    }

    @Test
    public void unreadableRepliesAreReported() throws Exception {
        // Three unreadable replies follow in turn, one each for ValidateAppUser, AuthorizeAppUser
        // and ResendAuthCode, and each must produce its own toast.
        AppHost.dispatch.editNext("ValidateAppUser", r -> "no json");
        signUp("bob" + System.nanoTime() + "@example.com", "secret9");
        assertTrue(AppHost.idleUntil(() -> "Problems in getting data. Please check your internet connection".equals(AppHost.latestToast()), 30000));

        Activity authorize = AppHost.launch(new Intent(AppHost.app(), AuthorizeCode.class).putExtra("MobileNo", "07700900556"));
        AppHost.dispatch.editNext("AuthorizeAppUser", r -> "no json");
        // Any code works here, because the reply is replaced before the app can act on it.
        AppHost.type(authorize, R.id.squareField, "1234");
        AppHost.click(authorize, R.id.btnok);
        assertTrue(AppHost.idleUntil(() -> "Try Again".equals(AppHost.latestToast()), 30000));

        // The same 61 second advance as in failedResendIsReportedAsFailed, so the resend button is
        // showing before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppHost.dispatch.editNext("ResendAuthCode", r -> "no json");
        AppHost.click(authorize, R.id.btnresend);
        AppHost.showingDialog().findViewById(R.id.sweet_confirm_button).performClick();
        assertTrue(AppHost.idleUntil(() -> "please try again".equals(AppHost.latestToast()), 30000));
    }
}
