/*
 * Drives the Default_Payment screen in Robolectric for a newly registered customer and checks
 * where each payment choice leads. setUp seeds the PaymentTypes and JudoId preferences and adds a
 * customer with a unique email to AppHost's dispatch service. It then stores that email, the
 * password and a cash payment type through SharedPrefrenceHelper, which both the screen and the
 * assertions read. Card tests go through confirmCard, which builds the RegisterCardActivity the
 * screen asked for and feeds its result back, so each outcome depends on what
 * RegisterCardActivity.setNextResult was primed with beforehand.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.eurosofttech.kingscars.R;
import com.judopay.RegisterCardActivity;
import com.judopay.model.CardToken;
import com.judopay.model.Consumer;
import com.judopay.model.Receipt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import base.mainactivities.MainActivityNew;
import base.mainactivities.PaymentActivity;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.Default_Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Default_Payment after sign-up: cash goes on to the main screen, card goes through the Judopay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPaymentTest {
    /**
     * Reads back the payment type and saved card model from the same preferences the screen
     * writes, so assertions see the screen's effects.
     */
    private SharedPrefrenceHelper helper;
    private String email;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("PaymentTypes", "1,3").putString("JudoId", "100200300").commit();
        // System.nanoTime gives each run its own customer address, so the later
        // dispatch.customer(email) lookups find exactly this customer.
        email = "new" + System.nanoTime() + "@example.com";
        AppHost.dispatch.addCustomer("Ann Rider", email, "07700900123", "pass123");
        helper = new SharedPrefrenceHelper(AppHost.app());
        SettingsModel model = helper.getSettingModel();
        model.setEmail(email);
        model.setPassword("pass123");
        // Starting from cash means a stored type of credit card can only come from choosing the
        // card row, as cancelledRegistrationStaysHere checks.
        model.setPaymentType("cash");
        helper.putSettingModel(model);
    }

    /** Confirms the card choice and runs the started card registration (the Judopay stand-in). */
    private Default_Payment confirmCard() {
        Default_Payment screen = AppHost.launch(Default_Payment.class);
        AppHost.click(screen, R.id.cardlyt);
        AppHost.click(screen, R.id.btnConfirm);
        ShadowActivity shadow = shadowOf(screen);
        // Card confirmation must use startActivityForResult; a plain startActivity would leave
        // started null and fail the next assert.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        // setup() runs RegisterCardActivity's whole start-up, during which it sets the result
        // primed by setNextResult, or a cancelled one when nothing was primed.
        Activity register = Robolectric.buildActivity(RegisterCardActivity.class, started.intent).setup().get();
        // receiveResult passes the original intent so the pending request is matched and the
        // screen's onActivityResult gets the code and data.
        shadow.receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        return screen;
    }

    @Test
    public void cashGoesToMainScreen() {
        Default_Payment screen = AppHost.launch(Default_Payment.class);
        AppHost.click(screen, R.id.cashlyt);
        AppHost.click(screen, R.id.btnConfirm);
        // Cash needs no card step, so the very first started activity is already the main screen.
        assertEquals(MainActivityNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("cash", helper.getSettingModel().getPaymentType());
    }

    @Test
    public void registeredCardIsSavedThenMainScreen() {
        // Primed before confirmCard, because the result is taken when RegisterCardActivity is
        // built inside it.
        RegisterCardActivity.setNextResult(Activity.RESULT_OK,
                new Receipt(new CardToken("tok-9", "1111", "0130"), new Consumer("ctok-9", PaymentActivity.REFERENCE)));
        Default_Payment screen = confirmCard();
        // Saving the card is asynchronous; idleUntil keeps running the app's pending work for up
        // to 30 seconds until the card model appears, and returns false if it never does.
        assertTrue(AppHost.idleUntil(() -> helper.getCardJudoModel() != null, 30000));
        assertEquals("1111", helper.getCardJudoModel().getLastFour());
        // The customer's PickDetails on the service must begin with the token entry, showing the
        // card reached the server and not only local storage.
        assertTrue(AppHost.dispatch.customer(email).get("PickDetails").startsWith("Token|tok-9<<<"));
        boolean main = false;
        // Other activities may be started before the main screen, so every started intent is
        // drained and the flag is set if any one is MainActivityNew.
        for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity())
            main |= MainActivityNew.class.getName().equals(i.getComponent().getClassName());
        assertTrue(main);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelledRegistrationStaysHere() {
        // No setNextResult: the stand-in answers cancelled.
        Default_Payment screen = confirmCard();
        // A zero timeout with a never-true condition just runs the work already queued, so a late
        // save would have happened before the null check.
        AppHost.idleUntil(() -> false, 0);
        assertNull(helper.getCardJudoModel());
        // Only RegisterCardActivity may have been started; a cancelled registration must not move
        // on to the main screen.
        for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity())
            assertEquals(RegisterCardActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(screen.isFinishing());
        // Choosing the card row already switched the stored type from cash to credit card, and
        // cancelling does not restore it.
        assertEquals("credit card", helper.getSettingModel().getPaymentType());
    }

    @Test
    public void savedCardInCarStaysAndHiddenCardStartsNoRegistration() {
        // Widens the PaymentTypes setting before a stored card-in-car type is tested.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("PaymentTypes", "1,3,4").commit();
        SettingsModel model = helper.getSettingModel();
        model.setPaymentType("card in car");
        helper.putSettingModel(model);
        Default_Payment screen = AppHost.launch(Default_Payment.class);
        // Confirming without clicking a row keeps the stored type, which leads straight to the
        // main screen.
        AppHost.click(screen, R.id.btnConfirm);
        assertEquals(MainActivityNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("card in car", helper.getSettingModel().getPaymentType());

        // No JudoId: the card option is hidden, so confirming without a choice registers no card.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().remove("JudoId").commit();
        // An empty stored type leaves nothing preselected when the screen is launched again.
        model.setPaymentType("");
        helper.putSettingModel(model);
        screen = AppHost.launch(Default_Payment.class);
        AppHost.click(screen, R.id.btnConfirm);
        // With no selection and the card option hidden, Confirm starts nothing at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Choosing card in car afterwards still reaches the main screen without a JudoId.
        AppHost.click(screen, R.id.cardcarlyt);
        AppHost.click(screen, R.id.btnConfirm);
        assertEquals(MainActivityNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
