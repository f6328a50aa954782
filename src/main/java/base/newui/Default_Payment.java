/*
 * Lets the user pick a default payment method and then sends them on according to that choice.
 * onCreate shows only the options listed in the saved PaymentTypes preference and highlights the
 * one that matches the stored settings model. It also wires click listeners that restyle all four
 * options, update the in-memory model and record the choice under selectedPaymentType. Confirm
 * saves the model and opens the main screen, member login, or card registration with the Judo SDK.
 * A successful registration is sent to the server by SaveCardReciept, which on success stores the
 * card locally and opens the main screen.
 */
package base.newui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.mainactivities.MainActivityNew;
import base.mainactivities.PaymentActivity;
import base.miscutilities.CardJudoModel;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.signup.LoginMember;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.eurosofttech.kingscars.R;
import com.judopay.Judo;
import com.judopay.RegisterCardActivity;
import com.judopay.model.Receipt;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Default_Payment extends AppCompatActivity {
    LinearLayout cashLyt, cardLyt, accLyt,cardcarlyt;
    TextView txtcash, txtacc, txtcard,txtcardcar, btnConfirm;
    ImageView cardImg,cardcarImg, cashImg, accImg;
    /**
     * Loaded once in onCreate and changed in memory by every option click. It is written back
     * through SharedPrefrenceHelper only when Confirm is pressed, so leaving the screen without
     * confirming keeps the old settings.
     */
    SettingsModel model;
    SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Created once in onCreate and shared by all four click listeners. Each listener calls commit,
     * which writes selectedPaymentType synchronously before the click returns.
     */
    SharedPreferences.Editor edit;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        edit=sp.edit();
        setContentView(R.layout.defaultpayment);
        cashLyt = (LinearLayout) findViewById(R.id.cashlyt);
        cardLyt = (LinearLayout) findViewById(R.id.cardlyt);
        accLyt = (LinearLayout) findViewById(R.id.acclyt);
        cardcarlyt = (LinearLayout) findViewById(R.id.cardcarlyt);
        txtcash = (TextView) findViewById(R.id.cashtxt);
        txtacc = (TextView) findViewById(R.id.acctxt);
        txtcard = (TextView) findViewById(R.id.cardtxt);
        txtcardcar = (TextView) findViewById(R.id.cardcartxt);
        cardImg = (ImageView) findViewById(R.id.card_img);
        cardcarImg = (ImageView) findViewById(R.id.cardcar_img);
        cashImg = (ImageView) findViewById(R.id.cash_img);
        accImg = (ImageView) findViewById(R.id.acc_img);
        btnConfirm = (TextView) findViewById(R.id.btnConfirm);
        sharedPrefrenceHelper = new SharedPrefrenceHelper(this);
        model = sharedPrefrenceHelper.getSettingModel();
// PaymentTypes is a comma-separated list of codes: "1" is cash, "2" is account, "3" is card and
// "4" is card in car. For example "1,4" shows only cash and card in car. Unknown codes are
// ignored, and options not listed keep whatever visibility the layout gives them.
if(!sp.getString("PaymentTypes","").equals("")){
    String[] paymentCodes=sp.getString("PaymentTypes","").split(",");
    for(int i=0;i<paymentCodes.length;i++){
        if(paymentCodes[i].equals("1")){

            cashLyt.setVisibility(LinearLayout.VISIBLE);
        }else if(paymentCodes[i].equals("2")){
            accLyt.setVisibility(LinearLayout.VISIBLE);
        }else if(paymentCodes[i].equals("3")){
            // The card option appears only when a JudoId is also stored, because getJudo builds
            // the registration request from that value.
            if(!sp.getString("JudoId","").equals(""))
                   cardLyt.setVisibility(LinearLayout.VISIBLE);
        }else if(paymentCodes[i].equals("4")){
            cardcarlyt.setVisibility(LinearLayout.VISIBLE);
        }
    }
}else{
    // With no PaymentTypes stored, cash, account and card in car are shown, but card is not. So
    // the card option only appears when it is listed and a JudoId exists.
    cashLyt.setVisibility(LinearLayout.VISIBLE);
    accLyt.setVisibility(LinearLayout.VISIBLE);
    cardcarlyt.setVisibility(LinearLayout.VISIBLE);
}
        // The initial highlight follows the stored payment type, compared in lower case, so a
        // stored "Cash" or "CASH" both select cash. The selected option gets the
        // rounded_corners_payment background, footerBack text and the "_s" icon, and the others
        // get the "_un" background, disable_text and the "_u" icon.
        if (model.getPaymentType().toLowerCase().equals("cash")) {
            cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
            txtcash.setTextColor(getResources().getColor(R.color.footerBack));
            cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtcard.setTextColor(getResources().getColor(R.color.disable_text));
            accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtacc.setTextColor(getResources().getColor(R.color.disable_text));
            accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_u));
            cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_s));
            cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
            cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
            cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtcardcar.setTextColor(getResources().getColor(R.color.disable_text));

        } else if (model.getPaymentType().toLowerCase().equals("account")) {
            accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
            txtacc.setTextColor(getResources().getColor(R.color.footerBack));
            cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtcard.setTextColor(getResources().getColor(R.color.disable_text));
            txtcash.setTextColor(getResources().getColor(R.color.disable_text));
            accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_s));
            cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_u));
            cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
            cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
            cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtcardcar.setTextColor(getResources().getColor(R.color.disable_text));
        } else if (model.getPaymentType().toLowerCase().equals("card in car")) {
            cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
            txtcardcar.setTextColor(getResources().getColor(R.color.footerBack));
            cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_s));
        } else if (cardLyt.getVisibility() == View.VISIBLE) {
            cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
            txtcard.setTextColor(getResources().getColor(R.color.footerBack));
            cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtcash.setTextColor(getResources().getColor(R.color.disable_text));
            // Changed only on the model; selectedPaymentType is not written here. It is updated
            // only when one of the option listeners runs.
            model.setPaymentType("credit card");
            cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_u));
            cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_s));
            accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtacc.setTextColor(getResources().getColor(R.color.disable_text));
            accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_u));
            cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
            cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
            txtcardcar.setTextColor(getResources().getColor(R.color.disable_text));
        }
        cashLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
                txtcash.setTextColor(getResources().getColor(R.color.footerBack));
                cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcard.setTextColor(getResources().getColor(R.color.disable_text));
                accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtacc.setTextColor(getResources().getColor(R.color.disable_text));
                accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_u));
                cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_s));
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
                cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
                cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcardcar.setTextColor(getResources().getColor(R.color.disable_text));
                // The model is updated after restyling, and the same value is mirrored into the
                // default preferences so other screens can read the pick before Confirm saves the
                // model.
                model.setPaymentType("cash");
                edit.putString("selectedPaymentType",model.getPaymentType());
                edit.commit();
            }
        });

        cardLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
                txtcard.setTextColor(getResources().getColor(R.color.footerBack));
                cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcash.setTextColor(getResources().getColor(R.color.disable_text));
                // "credit card" matches none of the strings Confirm tests for cash, card in car or
                // account, so Confirm takes the card-registration branch.
                model.setPaymentType("credit card");
                cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_u));
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_s));
                accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtacc.setTextColor(getResources().getColor(R.color.disable_text));
                accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_u));
                cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
                cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcardcar.setTextColor(getResources().getColor(R.color.disable_text));
                edit.putString("selectedPaymentType",model.getPaymentType());
                edit.commit();

            }
        });

        accLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
                txtacc.setTextColor(getResources().getColor(R.color.footerBack));
                cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcard.setTextColor(getResources().getColor(R.color.disable_text));
                txtcash.setTextColor(getResources().getColor(R.color.disable_text));
                accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_s));
                cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_u));
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
                cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
                cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcardcar.setTextColor(getResources().getColor(R.color.disable_text));
                model.setPaymentType("account");
                edit.putString("selectedPaymentType",model.getPaymentType());
                edit.commit();
            }
        });

        cardcarlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardcarlyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment));
                txtcardcar.setTextColor(getResources().getColor(R.color.footerBack));
                cardLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                cashLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtcard.setTextColor(getResources().getColor(R.color.disable_text));
                txtcash.setTextColor(getResources().getColor(R.color.disable_text));
                cardcarImg.setImageDrawable(getResources().getDrawable(R.drawable.card_s));
                cashImg.setImageDrawable(getResources().getDrawable(R.drawable.cash_u));
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.card_u));
                accImg.setImageDrawable(getResources().getDrawable(R.drawable.cardac_u));
                accLyt.setBackground(getResources().getDrawable(R.drawable.rounded_corners_payment_un));
                txtacc.setTextColor(getResources().getColor(R.color.disable_text));
                // Stored with mixed case. Confirm and onCreate lower-case the value before
                // comparing, so it still matches "card in car".
                model.setPaymentType("Card In Car");
                edit.putString("selectedPaymentType",model.getPaymentType());
                edit.commit();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is saved before branching, so whichever screen opens next sees the new
                // payment type.
                sharedPrefrenceHelper.putSettingModel(model);
                // Cash and card in car need no further setup and go straight to the main screen.
                // Account goes to member login with the "startup" flag. Anything else is card and
                // starts card registration, only while the card option is offered.
                if (model.getPaymentType().toLowerCase().equals("cash") || model.getPaymentType().toLowerCase().equals("card in car")) {
                    startActivity(new Intent(Default_Payment.this, MainActivityNew.class));
                    Animatoo.animateSlideLeft(Default_Payment.this);
                    finish();
                } else {
                    if (model.getPaymentType().toLowerCase().equals("account")) {
                        // The startup extra tells LoginMember it was opened from this startup
                        // flow. This screen is finished so Back does not return to it.
                        startActivity(new Intent(Default_Payment.this, LoginMember.class).putExtra("startup", true));
                        Animatoo.animateSlideLeft(Default_Payment.this);
                        finish();
                    } else if (cardLyt.getVisibility() == View.VISIBLE) {
                        performRegisterCard();
                    }
                }

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 301 is the one performRegisterCard uses. Results for any other request code
        // are passed only to the superclass.
        if (requestCode == 301) {
            handleRegisterCardResult(resultCode, data);
        }
    }

    public Judo getJudo() {
        // Builds the card-registration configuration from the JudoId, JudoToken and JudoSecret
        // preferences, with an amount of "1.00" in GBP. The consumer reference is
        // PaymentActivity.REFERENCE, and Maestro and Amex cards are allowed. Missing preferences
        // become empty strings.
        return new Judo.Builder()
                .setJudoId(sp.getString("JudoId", ""))
                .setApiToken(sp.getString("JudoToken", ""))
                .setApiSecret(sp.getString("JudoSecret", ""))
                .setEnvironment(0)
                .setAmount("1.00")
                .setCurrency("GBP")
                .setConsumerReference(PaymentActivity.REFERENCE)
                .setMaestroEnabled(true)
                .setAmexEnabled(true)
                .build();
    }

    public void performRegisterCard() {
        Judo judo = getJudo();
        Intent intent = new Intent(this, RegisterCardActivity.class);
        intent.putExtra("Judo", judo);
        // The configuration travels under the "Judo" extra, and the result comes back through
        // onActivityResult with code 301.
        startActivityForResult(intent, 301);
    }

    /**
     * Only two result codes are handled: RESULT_OK and 2. Any other code, including a cancelled
     * registration, does nothing and leaves the user on this screen.
     */
    private void handleRegisterCardResult(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                // On RESULT_OK the intent is expected to carry a Receipt under "JudoReceipt". The
                // card token, formatted end date, last four digits, consumer token and consumer
                // reference are copied into a CardJudoModel for upload.
                Receipt receipt = data.getParcelableExtra("JudoReceipt");
                CardJudoModel judoModel = new CardJudoModel();
                judoModel.setToken(receipt.getCardDetails().getToken());
                judoModel.setEndDate(receipt.getCardDetails().getFormattedEndDate());
                judoModel.setLastFour(receipt.getCardDetails().getLastFour());
                judoModel.setConsumerToken(receipt.getConsumer().getConsumerToken());
                judoModel.setConsumerReference(receipt.getConsumer().getYourConsumerReference());
                // Passing true makes the task send the card token to the server and save the card
                // locally once the server reports no error.
                new SaveCardReciept(true).execute(judoModel);
                break;
            case 2:
                FBToast.errorToast(Default_Payment.this, "invalid card details", Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Uploads card token details to the server off the main thread, shows a blocking progress
     * dialog while it runs, and handles the reply on the main thread. The isAddToken flag chooses
     * between saving and clearing the token, but this activity only creates it with true.
     */
    class SaveCardReciept extends AsyncTask<CardJudoModel, Void, String> {
        CardJudoModel receipt;
        boolean isAddToken;
        private SweetAlertDialog mDialog;

        /**
         * When false, the dialog title reads "Removing Card Details" and an empty TokenDetails
         * value is sent in place of the token.
         */
        SaveCardReciept(boolean isAddToken) {
            this.isAddToken = isAddToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dialog creation is wrapped in a try block so a failure here does not stop the
            // upload. mDialog may then be null, which is why onPostExecute checks it before
            // dismissing.
            try {
                mDialog = new SweetAlertDialog(Default_Payment.this, SweetAlertDialog.PROGRESS_TYPE);
                if (isAddToken)
                    mDialog.setTitleText("Saving Card Details");
                else
                    mDialog.setTitleText("Removing Card Details");
                mDialog.setContentText("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(CardJudoModel... params) {
            // Settings are read fresh from preferences here to get the password and email, which
            // go into the request alongside the card details.
            SettingsModel model = new SharedPrefrenceHelper(Default_Payment.this).getSettingModel();
            receipt = params[0];
            // The card fields are joined as label|value pairs separated by "<<<". For example,
            // token "t1", consumer "r1", consumer token "c1", last four "1234" and end date
            // "12/30" give
            // "Token|t1<<<consumer|r1<<<consumertoken|c1<<<lastfour|1234<<<enddate|12/30".
            String token = "Token|" + receipt.getToken() + "<<<consumer|" + receipt.getConsumerReference() + "<<<consumertoken|" + receipt.getConsumerToken() + "<<<lastfour|" + receipt.getLastFour() + "<<<enddate|" + receipt.getEndDate();
            String jsonString;
            // Password and email are escaped with JSONObject.quote. The token string is placed
            // between literal quotes as built, and the keys are written without quotes.
            if (isAddToken)
                jsonString = "{PhoneNo:\"\",UserName:\"\",Passwrd:" + JSONObject.quote(model.getPassword()) + ",Email:" + JSONObject.quote(model.getEmail().trim()) + ",TokenDetails:\"" + token + "\",PickDetails:\"yes\"}";
            else
                jsonString = "{PhoneNo:\"\",UserName:\"\",Passwrd:" + JSONObject.quote(model.getPassword()) + ",Email:" + JSONObject.quote(model.getEmail().trim()) + ",TokenDetails:\"" + "" + "\",PickDetails:\"yes\"}";
            // Calls UpdateAppUser with the client id as a long, the JSON payload, and a
            // uniqueValue made from the client id followed by a fixed suffix.
            SoapHelper.Builder builder = new SoapHelper.Builder(2).setMethodName("UpdateAppUser", true).addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS).
                    addProperty("jsonString", jsonString, PropertyInfo.STRING_CLASS).addProperty("uniqueValue", CommonVariables.clientid + "4321orue", PropertyInfo.STRING_CLASS);
            try {
                // Any exception from the call is reduced to a null result. onPostExecute reports a
                // null result as a connection problem.
                return builder.getResponse();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result or a missing receipt shows the connection error instead of parsing.
            if (result != null && receipt != null) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The reply must be a JSON object with HasError and Message. If either key is
                    // missing or the text is not JSON, the catch below shows the connection error.
                    if (object.getBoolean("HasError")) {
                        SweetAlertDialog errorDialog = new SweetAlertDialog(Default_Payment.this, SweetAlertDialog.ERROR_TYPE).setTitleText("Error").
                                setContentText(object.getString("Message")).setConfirmText("OK")
                                .showCancelButton(false).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    // The cancel button is hidden, so this confirm handler is the
                                    // normal way to close the error dialog. The user stays on this
                                    // screen and can pick again.
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();

                                    }

                                    // The listener interface also requires this two-argument
                                    // overload, which is left empty here and in the cancel
                                    // listener.
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog, String s) {

                                    }

                                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sDialog, String s) {

                                    }

                                });
                        // The error dialog is shown before the progress dialog is dismissed at the
                        // end of this method.
                        errorDialog.show();
                    } else {
                        // The card is stored locally only after the server reports success. So a
                        // failed upload leaves no card saved on the device.
                        if (isAddToken) {
                            CardJudoModel judoModel = new CardJudoModel();
                            judoModel.setToken(receipt.getToken());
                            judoModel.setLastFour(receipt.getLastFour());
                            judoModel.setEndDate(receipt.getEndDate());
                            judoModel.setConsumerReference(receipt.getConsumerReference());
                            judoModel.setConsumerToken(receipt.getConsumerToken());
                            sharedPrefrenceHelper.saveCardJudoModel(judoModel);
                        }
                        FBToast.infoToast(Default_Payment.this, object.getString("Message"), Toast.LENGTH_SHORT);
                        // On success the server's Message is shown and the user moves on to the
                        // main screen. This activity is finished so Back does not return here.
                        startActivity(new Intent(Default_Payment.this, MainActivityNew.class));
                        Animatoo.animateSlideLeft(Default_Payment.this);
                        finish();

                    }
                } catch (Exception ex) {
                    // Parsing and reading failures are reported with the same message as a network
                    // failure.
                    FBToast.errorToast(Default_Payment.this, "Please check your internet connection", Toast.LENGTH_SHORT);
                }
            } else {
                FBToast.errorToast(Default_Payment.this, "Please check your internet connection", Toast.LENGTH_SHORT);
            }
            // Runs on every path, including after the error dialog is shown, so the progress
            // dialog never stays open once the task completes.
            if (mDialog != null)
                mDialog.dismiss();

        }
    }
}
