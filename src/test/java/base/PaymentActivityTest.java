/*
 * Drives the payment screen opened from MainActivityNew's menu, with the PaymentTypes, JudoId,
 * JudoToken and JudoSecret preferences seeded before each test. Choices are read back from the
 * selectedPaymentType default preference. Done either returns to HomeFragment or stays with a
 * toast when account or card details are missing. Card tests prime
 * RegisterCardActivity.setNextResult and open registration through cardManage, and
 * runCardRegistration then hands the result back. A saved card is checked in
 * SharedPrefrenceHelper, in the customer's PickDetails on the dispatch service and on screen.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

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
import org.robolectric.shadows.ShadowToast;

import base.mainactivities.MainActivityNew;
import base.mainactivities.PaymentActivity;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.HomeFragment;
import base.signup.LoginMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PaymentActivity: payment type from the PaymentTypes setting, account, card registration and removal. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * The default preferences, where the screen writes selectedPaymentType and reads its payment
     * settings.
     */
    private SharedPreferences sp;
    private MainActivityNew main;
    /**
     * Replaced when the screen is reopened, because the menu then installs a new fragment
     * instance.
     */
    private Fragment payment;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        sp = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // Seeded before any screen is launched, so the payment screen reads them when it builds
        // its options.
        sp.edit().putString("PaymentTypes", "1,2,3,4").putString("JudoId", "100200300")
                .putString("JudoToken", "tok").putString("JudoSecret", "sec").commit();
    }

    private void openPayment() {
        main = AppHost.launch(MainActivityNew.class);
        // Menu position 3 is the entry the wait below expects to hold PaymentActivity.
        main.onItemClick(null, null, 3, 0);
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") instanceof PaymentActivity, 5000);
        payment = main.getSupportFragmentManager().findFragmentByTag("current");
    }

    private void click(int id) {
        payment.getView().findViewById(id).performClick();
        // Runs the work queued by the click so the next assertion sees its effect.
        AppHost.idleUntil(() -> false, 0);
    }

    /** Runs the started card registration (the Judopay stand-in) and hands its result back. */
    private void runCardRegistration() {
        // Read from the activity's shadow, where the fragment's request to start registration is
        // recorded.
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(RegisterCardActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity register = Robolectric.buildActivity(RegisterCardActivity.class, started.intent).setup().get();
        ShadowActivity r = shadowOf(register);
        // Delivered through the activity with the original intent so the pending request is
        // matched.
        shadow.receiveResult(started.intent, r.getResultCode(), r.getResultIntent());
        AppHost.idleUntil(() -> false, 0);
    }

    @Test
    public void choosePaymentTypeAndDone() {
        openPayment();
        assertEquals(View.VISIBLE, payment.getView().findViewById(R.id.layout_cardCar).getVisibility());
        click(R.id.layout_cardCar);
        // Card In Car is stored with this capitalisation, unlike the lower-case cash, account and
        // credit card values.
        assertEquals("Card In Car", sp.getString("selectedPaymentType", ""));
        click(R.id.layout_cash);
        assertEquals("cash", sp.getString("selectedPaymentType", ""));
        click(R.id.btnDone);
        // Done with cash chosen leaves for the home screen.
        assertTrue(AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment, 5000));
    }

    @Test
    public void accountNeedsLogin() {
        openPayment();
        click(R.id.layout_acc);
        assertEquals("account", sp.getString("selectedPaymentType", ""));
        click(R.id.btnDone);
        // Account payment without stored account details is refused with a toast, and the screen
        // stays.
        assertEquals("Account details not found", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("current") instanceof PaymentActivity);

        click(R.id.accManage);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Manage for accounts leads to LoginMember.
        assertEquals(LoginMember.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registerAndRemoveCard() {
        // A unique address per run, so addCustomer and the later PickDetails lookups concern only
        // this customer.
        String email = "card" + System.nanoTime() + "@example.com";
        AppHost.dispatch.addCustomer("Ann Rider", email, "07700900123", "pass123");
        SharedPrefrenceHelper helper = new SharedPrefrenceHelper(AppHost.app());
        SettingsModel model = helper.getSettingModel();
        model.setEmail(email);
        model.setPassword("pass123");
        helper.putSettingModel(model);

        openPayment();
        click(R.id.layout_phone);
        assertEquals("credit card", sp.getString("selectedPaymentType", ""));
        RegisterCardActivity.setNextResult(Activity.RESULT_OK,
                new Receipt(new CardToken("tok-1", "4242", "1229"), new Consumer("ctok-1", PaymentActivity.REFERENCE)));
        click(R.id.cardManage);
        runCardRegistration();
        assertTrue(AppHost.idleUntil(() -> helper.getCardJudoModel() != null, 30000));
        // PickDetails records the last four digits and the expiry, rewritten from 1229 to 12/29.
        assertTrue(AppHost.dispatch.customer(email).get("PickDetails").contains("lastfour|4242<<<enddate|12/29"));
        assertEquals(View.VISIBLE, payment.getView().findViewById(R.id.cardJudoDetailsLyt).getVisibility());

        // Opened again: the saved card shows, without the Add Card / Manage button.
        Fragment before = payment;
        main.onItemClick(null, null, 3, 0);
        // Waits for a different fragment instance under current, because the old one is replaced
        // and its views would be stale.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") != before, 5000);
        payment = main.getSupportFragmentManager().findFragmentByTag("current");
        assertEquals(View.VISIBLE, payment.getView().findViewById(R.id.cardJudoDetailsLyt).getVisibility());
        assertEquals(View.GONE, payment.getView().findViewById(R.id.cardManage).getVisibility());

        click(R.id.removeCard);
        // Removal goes ahead only after the confirm button in the dialog returned by
        // AppHost.showingDialog is pressed.
        AppHost.showingDialog().findViewById(R.id.sweet_confirm_button).performClick();
        assertTrue(AppHost.idleUntil(() -> helper.getCardJudoModel() == null, 30000));
        // Removing the card clears PickDetails on the service to an empty string.
        assertEquals("", AppHost.dispatch.customer(email).get("PickDetails"));
        assertEquals(View.GONE, payment.getView().findViewById(R.id.cardJudoDetailsLyt).getVisibility());
    }

    @Test
    public void declinedCardIsNotSaved() {
        openPayment();
        click(R.id.layout_phone);
        // A result code other than RESULT_OK with no data must not save a card; the screen answers
        // with a toast instead.
        RegisterCardActivity.setNextResult(2, null);
        click(R.id.cardManage);
        runCardRegistration();
        assertEquals("invalid card details", ShadowToast.getTextOfLatestToast());
        assertNull(new SharedPrefrenceHelper(AppHost.app()).getCardJudoModel());

        // Without a card, Done stays here.
        click(R.id.btnDone);
        // Done with credit card selected but no saved card is refused, and the screen stays.
        assertEquals("Card details not found", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("current") instanceof PaymentActivity);
    }
}
