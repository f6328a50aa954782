/*
 * Robolectric tests that drive the Login screen against the dispatch service AppHost starts,
 * checking where sign-in leads and what it stores or shows. Before each test, setUp registers a
 * fresh customer under a nanoTime-based email. signIn is the common path: launch Login, type the
 * email and password, then tap login. Each test then either waits for the next started activity or
 * polls toasts and dialog texts through AppHost.idleUntil. Several tests shape or inspect the
 * SigninAppUser exchange with dispatch.editNext and the dispatch call log.
 */
package base;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.eurosofttech.kingscars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import base.mainactivities.MainActivityNew;
import base.signup.ForgotPassword;
import base.signup.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (Login, SOAP SigninAppUser), the errors it checks, and its ForgotPassword link. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private String email;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        // nanoTime keeps each address distinct, so repeated setUp calls never try to register the
        // same customer twice.
        email = "rider" + System.nanoTime() + "@example.com";
        // The password registered here is the one signIn must send to succeed;
        // wrongPasswordShowsLoginFailed relies on any other value being rejected.
        AppHost.dispatch.addCustomer("Ann Rider", email, "07700900123", "pass123");
    }

    /**
     * Returns the Login activity, but the tests here act only on what the tap leads to.
     */
    private Login signIn(String name, String password) {
        Login login = AppHost.launch(Login.class);
        AppHost.type(login, R.id.edEmail, name);
        AppHost.type(login, R.id.edSetPassword, password);
        AppHost.click(login, R.id.login);
        return login;
    }

    @Test
    public void signInReachesMainScreen() {
        signIn(email, "pass123");
        // Asserting non-null first makes a missing next screen fail plainly rather than as a
        // NullPointerException on getComponent.
        Intent next = AppHost.nextStarted(30000);
        assertNotNull(next);
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
        // A successful sign-in must set the IsUserlogin flag and copy the mobile number registered
        // in setUp into the stored settings model.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("IsUserlogin", false));
        assertEquals("07700900123", new base.miscutilities.SharedPrefrenceHelper(AppHost.app()).getSettingModel().getMobile());
        // no phone number is stored here for this user: none is sent, not the text null
        assertTrue(AppHost.dispatch.lastCall("SigninAppUser").get("jsonString").startsWith("{PhoneNo:\"\","));
    }

    @Test
    public void unreadableRepliesShowLoginFailed() {
        // First case: the whole reply is replaced with text that is not JSON.
        AppHost.dispatch.editNext("SigninAppUser", r -> "no json");
        signIn(email, "pass123");
        assertTrue(AppHost.idleUntil(() -> "Login Failed!".equals(AppHost.latestToast()), 30000));
        // Clears the recorded toasts, so the second wait cannot be satisfied by the Login Failed!
        // toast left from the first case.
        ShadowToast.reset();
        // Second case: the reply stays JSON but the UserName key is renamed, so it parses without
        // that field and must still end in Login Failed!.
        AppHost.dispatch.editNext("SigninAppUser", r -> r.replace("UserName", "Name"));
        signIn(email, "pass123");
        assertTrue(AppHost.idleUntil(() -> "Login Failed!".equals(AppHost.latestToast()), 30000));
        // Neither bad reply may move the app past Login.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void plainTrueKeepsTheStoredSettings() {
        base.miscutilities.SharedPrefrenceHelper settings = new base.miscutilities.SharedPrefrenceHelper(AppHost.app());
        base.miscutilities.SettingsModel model = settings.getSettingModel();
        model.setMobile("07700900999");
        settings.putSettingModel(model);
        // Data is the bare string true rather than a user record, so the reply carries no profile;
        // the app must still move on while keeping the mobile number saved above.
        AppHost.dispatch.editNext("SigninAppUser", r -> "{\"HasError\":false,\"Message\":\"\",\"Data\":\"true\"}");
        signIn(email, "pass123");
        assertNotNull(AppHost.nextStarted(30000));
        assertEquals("07700900999", settings.getSettingModel().getMobile());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        // The password differs from the registered pass123. The failure appears as a dialog with
        // both texts, not as the toast the unreadable-reply test waits for.
        signIn(email, "wrong");
        assertTrue(AppHost.idleUntil(() -> AppHost.dialogTexts().contains("Login Failed!"), 30000));
        assertTrue(AppHost.dialogTexts().contains("Email or Password is incorrect"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("IsUserlogin", false));
    }

    @Test
    public void forgotPasswordSendsItToTheEmail() {
        // Only the Intent is checked after the tap; ForgotPassword is then launched directly so
        // its form can be filled.
        AppHost.click(AppHost.launch(Login.class), R.id.forgetPass);
        Intent next = AppHost.nextStarted(1000);
        assertEquals(ForgotPassword.class.getName(), next.getComponent().getClassName());
        ForgotPassword forgot = AppHost.launch(ForgotPassword.class);
        AppHost.type(forgot, R.id.forgot_password_email, email);
        AppHost.click(forgot, R.id.forgot_password_send);
        // Success shows a dialog naming the address the password was sent to.
        assertTrue(AppHost.idleUntil(() -> AppHost.dialogTexts().contains("Your password has been sent to " + email), 30000));
    }

    @Test
    public void emptyEmailIsAskedFor() {
        // The call count is taken before the tap, so an equal count afterwards proves the
        // empty-email check stops sign-in before any request is sent.
        int calls = AppHost.dispatch.calls().size();
        signIn("", "pass123");
        assertEquals("Please Enter Email Address", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, AppHost.dispatch.calls().size());
    }
}
