package base;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.eurosofttech.kingscars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import base.mainactivities.MainActivityNew;
import base.newui.Default_Payment;
import base.signup.AuthorizeCode;
import base.signup.CreatAccount;
import base.signup.EnterMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

    private static Activity next(Class<?> expected) throws Exception {
        Intent intent = AppHost.nextStarted(30000);
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppHost.launch(intent);
    }

    @Test
    public void signUpThroughTheCodeReachesMainScreen() throws Exception {
        String email = "new" + System.nanoTime() + "@example.com";
        String phone = "07700" + (System.nanoTime() % 1000000);
        // PaymentTypes as the sync stores it: more than one type, so the payment choice comes next
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("PaymentTypes", "1,2,3,4").commit();

        Activity create = AppHost.launch(CreatAccount.class);
        AppHost.type(create, R.id.edFullName, "Bob Newman");
        AppHost.type(create, R.id.edEmail, email);
        AppHost.type(create, R.id.edSetPassword, "secret9");
        AppHost.click(create, R.id.btnsigup);

        Activity enter = next(EnterMobile.class);
        AppHost.type(enter, R.id.enter_mobile_number, phone);
        AppHost.click(enter, R.id.enter_mobile_send);

        Activity authorize = next(AuthorizeCode.class);
        String code = AppHost.dispatch.lastAuthCode(phone);
        assertNotNull(code);
        AppHost.type(authorize, R.id.squareField, code);
        AppHost.click(authorize, R.id.btnok);

        Activity payment = next(Default_Payment.class);
        AppHost.click(payment, R.id.cashlyt);
        AppHost.click(payment, R.id.btnConfirm);
        next(MainActivityNew.class);

        assertNotNull(AppHost.dispatch.customer(email));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("IsUserlogin", false));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("ISAuthorized", ""));
    }
}
