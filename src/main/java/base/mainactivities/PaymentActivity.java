/*
 * Lets the user pick cash, account, card or card-in-car payment and keeps the choice under
 * "selectedPaymentType" in the default SharedPreferences. onCreateView shows the options listed in
 * "PaymentTypes", copies the Judo credentials into static fields and highlights the saved choice;
 * onClick rewrites both the stored key and the highlight. Card registration opens the Judo
 * RegisterCardActivity with request code 301. onActivityResult passes the receipt to
 * SaveCardReciept, which sends the token details to the "UpdateAppUser" SOAP method and, on
 * success, saves or clears the stored card through SharedPrefrenceHelper. The Done button checks
 * that the chosen method has backing details before calling the host activity's onItemClick with
 * position 99.
 */
package base.mainactivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.miscutilities.CardDetailsModel;
import base.miscutilities.CardJudoModel;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.signup.LoginMember;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eurosofttech.kingscars.R;
import com.judopay.Judo;
import com.judopay.RegisterCardActivity;
import com.judopay.model.Receipt;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Fragment that acts as its own click listener, so every registered view is routed through the
 * single onClick switch on view id.
 */
public class PaymentActivity extends Fragment implements View.OnClickListener {

    /**
     * One row per payment option. The selected row gets the rounded_corners_phone drawable and the
     * others get a plain white background, so each handler has to repaint all rows.
     */
    LinearLayout cash_lyt,card_lyt,acc_lyt;
    private TextView cardNo, cardExp;
    private static final String REGEX_NUMBER_SEPERATORS = "[\\,\\\\\\/\\-]";
    /**
     * Generated once when the class loads, so every Judo object built in this process carries the
     * same consumer reference.
     */
    public static final String REFERENCE = UUID.randomUUID().toString();
    private SharedPreferences sp;
    /**
     * The Judo credentials are static and filled from preferences in onCreateView. getJudo reads
     * them, so a call made before any view was created gets empty strings.
     */
    private static String judoId = "";
    private static String judoToken = "";
    private static String judoSecret = "";
    /**
     * cardManage's label ("Manage" or "Add Card") records whether a card is stored. The *subtxt
     * views are hint texts that are hidden once a choice or card exists.
     */
    TextView cardManage,accManage,cashsubtxt,cardsubtxt,accsubtxt,removeCard;
    LinearLayout CardJudoDetailsLyt,cardInCar;
    TextView cardcarsubtxt;
    /**
     * Created in onCreateView. onResume and the click handlers use it, so they rely on the
     * fragment lifecycle running onCreateView first.
     */
    private SharedPrefrenceHelper spHelper;
    @Override
    public void onResume() {
        super.onResume();

        CardJudoModel cardJudoModel = spHelper.getCardJudoModel();
        // A stored card counts only when its last four digits are non-empty. A model with "" falls
        // through to the "Add Card" label.
        if (cardJudoModel != null && !cardJudoModel.getLastFour().equals("")) {
            cardManage.setVisibility(View.GONE);
            // The label is changed even though the button is hidden, so later reads of the text
            // still know a card exists.
            cardManage.setText("Manage");
            cashsubtxt.setVisibility(View.GONE);
            cardsubtxt.setVisibility(View.GONE);
            cardcarsubtxt.setVisibility(View.GONE);
            accsubtxt.setVisibility(View.GONE);
        }else {
            cardManage.setText("Add Card");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container, and it is returned at the
        // end for the FragmentManager to attach.
        View rootView = inflater.inflate(R.layout.payment_activity,
                container, false);
        cash_lyt=rootView.findViewById(R.id.layout_cash);
        // spHelper must be set before onResume and the click handlers run, because they read the
        // stored card through it.
        spHelper  = new SharedPrefrenceHelper(getActivity());
        card_lyt=rootView.findViewById(R.id.layout_phone);
        cardInCar=rootView.findViewById(R.id.layout_cardCar);
        CardJudoDetailsLyt  = rootView.findViewById(R.id.cardJudoDetailsLyt);
        removeCard  = rootView.findViewById(R.id.removeCard);
        acc_lyt= rootView.findViewById(R.id.layout_acc);
        cardManage=rootView.findViewById(R.id.cardManage);
        accManage=rootView.findViewById(R.id.accManage);

        cashsubtxt=rootView.findViewById(R.id.cashTxtdetails);
        cardsubtxt=rootView.findViewById(R.id.cardTxtdetails);
        cardcarsubtxt=rootView.findViewById(R.id.cardCarTxtdetails);
        accsubtxt=rootView.findViewById(R.id.accTxtdetails);
        cardNo  = rootView.findViewById(R.id.cardNo);
        cardExp = rootView.findViewById(R.id.cardExp);
        

        // Default preferences hold the allowed payment types, the Judo credentials, the selected
        // type and the member-login flag.
        sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());


        // "PaymentTypes" is a comma-separated list of codes. For example, "1,3" shows the cash
        // row, and also the card row if a JudoId is stored. Codes other than 1 to 4 are ignored,
        // and a repeated code just sets the same visibility again.
        if(!sp.getString("PaymentTypes","").equals("")){
            String split[] = sp.getString("PaymentTypes","").split(",");

            for(int i=0; i<split.length; i++){
                if(split[i].equals("1")){
                    cash_lyt.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.cashSeprater).setVisibility(View.VISIBLE);
                }else if(split[i].equals("2")){
                    acc_lyt.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.accountSeprater).setVisibility(View.VISIBLE);
                }else if(split[i].equals("3")){
                    // The card row needs a stored JudoId, because registering a card builds its
                    // Judo object from these credentials.
                    if(!sp.getString("JudoId","").equals("")){
                        card_lyt.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.cardSeprater).setVisibility(View.VISIBLE);
                    }
                }else if(split[i].equals("4")){
                    cardInCar.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.cardcarSeprater).setVisibility(View.VISIBLE);
                }
            }
        }else{
            // With no list stored, cash, account and card-in-car are shown. The card row and the
            // separators keep whatever visibility the layout gives them.
            cash_lyt.setVisibility(View.VISIBLE);
            acc_lyt.setVisibility(View.VISIBLE);
            cardInCar.setVisibility(View.VISIBLE);
        }

        // Listeners are attached whether or not a row ended up visible.
        rootView.findViewById(R.id.layout_phone).setOnClickListener(this);
        rootView.findViewById(R.id.layout_cash).setOnClickListener(this);
        rootView.findViewById(R.id.layout_cardCar).setOnClickListener(this);

        
        rootView.findViewById(R.id.imgBack).setOnClickListener(this);
        rootView.findViewById(R.id.layout_acc).setOnClickListener(this);
        rootView.findViewById(R.id.accManage).setOnClickListener(this);
        rootView.findViewById(R.id.cardManage).setOnClickListener(this);
        rootView.findViewById(R.id.btnDone).setOnClickListener(this);
        rootView.findViewById(R.id.removeCard).setOnClickListener(this);

        // Copied into the static fields that getJudo reads when the card row or the manage button
        // starts registration.
        judoId = sp.getString("JudoId","");
        judoSecret = sp.getString("JudoSecret","");
        judoToken = sp.getString("JudoToken","");

        // Restores the highlight for the saved choice, defaulting to "cash" when the key is
        // absent. Values are lowercased first, so the "Card In Car" written by onClick matches
        // "card in car".
        if (sp.getString("selectedPaymentType", "cash").toLowerCase().equals("account")) {
            // Each restore block catches and drops any exception, for example from resource
            // lookups through getActivity(), which leaves the layout's default look.
            try {
                card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                acc_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));

                cashsubtxt.setVisibility(View.GONE);
                cardsubtxt.setVisibility(View.GONE);
                cardcarsubtxt.setVisibility(View.GONE);
                accsubtxt.setVisibility(View.GONE);
                cardManage.setVisibility(View.GONE);
                accManage.setVisibility(View.VISIBLE);

            }catch(Exception e){

            }




        } if (sp.getString("selectedPaymentType", "cash").toLowerCase().equals("card in car")) {
            try {
                card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                cardInCar.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                cardManage.setVisibility(View.GONE);
                accManage.setVisibility(View.GONE);

                cashsubtxt.setVisibility(View.GONE);
                cardsubtxt.setVisibility(View.GONE);
                cardcarsubtxt.setVisibility(View.GONE);
                accsubtxt.setVisibility(View.GONE);
            }catch(Exception e){

            }




        } else if (sp.getString("selectedPaymentType", "cash").toLowerCase().equals("credit card")) {
            try {
                card_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                accManage.setVisibility(View.GONE);
                cardManage.setVisibility(View.VISIBLE);


                // Two separate stored models are read. getCardModel decides the button label and
                // getCardJudoModel decides whether the masked card details appear.
                CardDetailsModel cardDetailsModel = spHelper.getCardModel();
                CardJudoModel cardJudoModel = spHelper.getCardJudoModel();

                // The label becomes "Manage" only when both a JudoId and a non-empty card number
                // are stored. Otherwise it reads "Add Card".
                if (!sp.getString("JudoId", "").equals("") && cardDetailsModel.getCardNumber() != null && !cardDetailsModel.getCardNumber().equals("")) {
                    cardManage.setVisibility(View.GONE);
                    cardManage.setText("Manage");
                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);
                } else {
                    cardManage.setText("Add Card");
                }

                if (cardJudoModel != null) {
                    // Shows only the last four digits. For example, a stored "1234" displays as
                    // "**** **** **** 1234" with its formatted end date below.
                    cardNo.setText("**** **** **** " + cardJudoModel.getLastFour());
                    cardExp.setText("Exp : " + cardJudoModel.getEndDate());
                    CardJudoDetailsLyt.setVisibility(View.VISIBLE);
                    cardManage.setVisibility(View.GONE);
                }
            }catch(Exception e){

            }



        } else if (sp.getString("selectedPaymentType", "cash").toLowerCase().equals("account")) {
            try {
                card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                acc_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                accManage.setVisibility(View.VISIBLE);
                cardManage.setVisibility(View.GONE);
                cashsubtxt.setVisibility(View.GONE);
                cardsubtxt.setVisibility(View.GONE);
                cardcarsubtxt.setVisibility(View.GONE);
                accsubtxt.setVisibility(View.GONE);
            }catch(Exception e){

            }


        } else {
            // Any other stored value, including the "cash" default, highlights the cash row and
            // hides both manage buttons.
            try {
                card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                cash_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));

                acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                cardInCar.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                cashsubtxt.setVisibility(View.GONE);
                cardsubtxt.setVisibility(View.GONE);
                cardcarsubtxt.setVisibility(View.GONE);
                accsubtxt.setVisibility(View.GONE);
                cardManage.setVisibility(View.GONE);
                accManage.setVisibility(View.GONE);
            }catch(Exception e){

            }


        }
        // Consume touches so they don't reach views underneath this fragment
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks every touch as handled at the root view.
                return true;
            }
        });
        return rootView;
    }
    @Override
    public void onClick(View view) {
        // One editor serves each click. Each case calls commit(), which writes synchronously, so
        // the Done button and a rebuilt view see the new value at once.
        SharedPreferences.Editor editor = sp.edit();

        switch (view.getId()) {
            // Selects card payment. It shows the stored Judo card if there is one, otherwise the
            // add button.
            case R.id.layout_phone:
                try {
                    card_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                    cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cardInCar.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);

                    accManage.setVisibility(View.GONE);
                    CardJudoModel cardJudoModel = spHelper.getCardJudoModel();
                    if (cardJudoModel != null) {
                        cardNo.setText("**** **** **** " + cardJudoModel.getLastFour());
                        cardExp.setText("Exp : " + cardJudoModel.getEndDate());
                        CardJudoDetailsLyt.setVisibility(View.VISIBLE);
                        cardManage.setVisibility(View.GONE);
                    } else {
                        cardManage.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){

                }
                // The choice is saved outside the try, so it is stored even if repainting the rows
                // threw.
                editor.putString("selectedPaymentType", "credit card");
                editor.commit();

                break;

            // Back toggles the host's drawer and then pops this fragment. The cast requires the
            // host activity to be MainActivityNew.
            case R.id.imgBack:
                ((MainActivityNew)getActivity()).toggleDrawer();
                getFragmentManager().popBackStack();

                break;
            // Asks for confirmation. Yes runs SaveCardReciept in remove mode with the stored card,
            // and No closes the dialog without changes.
            case R.id.removeCard:

                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Remove Card Details")
                        .setContentText("Do you want to delete card details?")
                        .setCancelText("No")
                        .setConfirmText("Yes")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                // The dialog is dismissed before the task starts, so the task's
                                // own progress dialog takes its place.
                                new SaveCardReciept(false).execute(spHelper.getCardJudoModel());

                            }

                            // The listener interface also declares a two-argument onClick, which
                            // has nothing to do here.
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog, String s) {

                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }

                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog, String s) {

                            }
                        })
                        .show();

                break;
            // Selects account payment. Here the preference write sits inside the try, so an
            // earlier exception skips saving the choice.
            case R.id.layout_acc:
                try {
                    card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    acc_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                    cardInCar.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    editor.putString("selectedPaymentType", "account");
                    editor.commit();

                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);
                    // Account payment shows its manage button, which leads to member login.
                    accManage.setVisibility(View.VISIBLE);
                    cardManage.setVisibility(View.GONE);
                }catch(Exception e){

                }
                break;
            // Selects cash payment. Both manage buttons are hidden because cash needs no extra
            // details.
            case R.id.layout_cash:
                try {
                    card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cash_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                    acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cardInCar.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);
                    cardManage.setVisibility(View.GONE);
                    accManage.setVisibility(View.GONE);
                }catch(Exception e){

                }
                editor.putString("selectedPaymentType", "cash");
                editor.commit();

                break;

            // Also selects account payment, then opens LoginMember. The Done button later checks
            // the "IsMemberUserlogin" flag for this choice.
            case R.id.accManage:

                try {
                    card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    acc_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));

                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);

                    editor.putString("selectedPaymentType", "account");
                    editor.commit();

                    Intent intent = new Intent(getActivity(), LoginMember.class);
                    getActivity().startActivity(intent);
                }catch(Exception e){

                }

                break;

            // Selects card-in-car payment and stores it with capitals as "Card In Car". Every
            // reader lowercases the value before comparing.
            case R.id.layout_cardCar :
                try {
                    card_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cardInCar.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));

                    cardManage.setVisibility(View.GONE);
                    accManage.setVisibility(View.GONE);

                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);

                    editor.putString("selectedPaymentType", "Card In Car");
                    editor.commit();

                }catch(Exception e){

                }
                break;
            // Either label leads to performRegisterCard, so "Manage" and "Add Card" both open card
            // registration. The card row is then highlighted and card payment stored.
            case R.id.cardManage:
                try {
                    if (cardManage.getText().toString().toLowerCase().equals("manage")) {
                        performRegisterCard();
                    } else {
                        performRegisterCard();
                    }
                    card_lyt.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_corners_phone));
                    cash_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    acc_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));
                    cardInCar.setBackgroundColor(getActivity().getResources().getColor(R.color.app_white));

                    cashsubtxt.setVisibility(View.GONE);
                    cardsubtxt.setVisibility(View.GONE);
                    cardcarsubtxt.setVisibility(View.GONE);
                    accsubtxt.setVisibility(View.GONE);
                    accManage.setVisibility(View.GONE);
                }catch(Exception e){

                }


                editor.putString("selectedPaymentType", "credit card");
                editor.commit();


                break;

            // Checks before continuing. Account needs "IsMemberUserlogin" to be true, credit card
            // needs a stored card with non-empty last four digits, and any other choice continues
            // at once. Continuing calls the host's onItemClick with position 99 and null views.
            case R.id.btnDone:
                if (sp.getString("selectedPaymentType", "cash").toLowerCase().equals("account")) {

                    if(sp.getBoolean("IsMemberUserlogin", false)){
                        ((MainActivityNew)getActivity()).onItemClick(null, null, 99, 0);

                    }else{
                        FBToast.errorToast(getActivity(), "Account details not found", Toast.LENGTH_SHORT);
                    }
                }else if (sp.getString("selectedPaymentType", "cash").toLowerCase().equals("credit card")) {
                    // getCardJudoModel is read twice. A null model fails the first test, so
                    // getLastFour is never called on null.
                    if(spHelper.getCardJudoModel()!=null && !spHelper.getCardJudoModel().getLastFour().equals("")) {
                       // Here the cast and the call are wrapped, so a host that is not
                       // MainActivityNew only logs a stack trace.
                       try {
                           ((MainActivityNew) getActivity()).onItemClick(null, null, 99, 0);
                       }catch (Exception e){
                           e.printStackTrace();
                       }

                    }else{
                        FBToast.errorToast(getActivity(), "Card details not found", Toast.LENGTH_SHORT);
                    }
                } else {
                    ((MainActivityNew)getActivity()).onItemClick(null, null, 99, 0);
                }

                break;

            default:
                break;
        }

    }

    /**
     * Builds the Judo configuration from the static credentials: amount "1.00" in GBP, consumer
     * reference REFERENCE, and Maestro and Amex cards enabled.
     */
    public static Judo getJudo() {
        return new Judo.Builder()
                .setJudoId(judoId)
                .setApiToken(judoToken)
                .setApiSecret(judoSecret)
                .setEnvironment(0)
                .setAmount("1.00")
                .setCurrency("GBP")
                .setConsumerReference(REFERENCE)
                .setMaestroEnabled(true)
                .setAmexEnabled(true)
                .build();
    }

    /**
     * Only request code 301, the code performRegisterCard starts with, is handled. Other request
     * codes are passed to super and otherwise ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 301: {
                handleRegisterCardResult(resultCode, data);
                break;
            }
        }
    }

    /**
     * Sends the Judo configuration under the extra key "Judo". Using startActivityForResult on the
     * fragment brings the result back to this fragment's onActivityResult.
     */
    public void performRegisterCard() {
        Intent intent = new Intent(getActivity(), RegisterCardActivity.class);
        intent.putExtra("Judo", getJudo());
        startActivityForResult(intent, 301);
    }

    /**
     * RESULT_OK copies the card token, formatted end date, last four digits, consumer token and
     * consumer reference from the "JudoReceipt" parcel into a CardJudoModel, then saves it through
     * the server. Cancel does nothing, result code 2 shows an invalid-card toast, and other codes
     * are ignored.
     */
    private void handleRegisterCardResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                Receipt receipt = data.getParcelableExtra("JudoReceipt");
                CardJudoModel cardJudoModel = new CardJudoModel();
                cardJudoModel.setToken(receipt.getCardDetails().getToken());
                cardJudoModel.setEndDate(receipt.getCardDetails().getFormattedEndDate());
                cardJudoModel.setLastFour(receipt.getCardDetails().getLastFour());

                cardJudoModel.setConsumerToken(receipt.getConsumer().getConsumerToken());
                cardJudoModel.setConsumerReference(receipt.getConsumer().getYourConsumerReference());
                // The card is stored locally only after the server accepts it, in
                // SaveCardReciept.onPostExecute.
                new SaveCardReciept(true).execute(cardJudoModel);
                break;

            case Activity.RESULT_CANCELED:
                break;

            case 2:
                FBToast.errorToast(getActivity(), "invalid card details", Toast.LENGTH_SHORT);

                break;
        }

    }


    /**
     * Sends the card token to the server or clears it there, then mirrors that result in local
     * storage and the UI. onPreExecute and onPostExecute run on the UI thread, and doInBackground
     * runs the SOAP call off it.
     */
    class SaveCardReciept extends AsyncTask<CardJudoModel, Void, String>
    {
        /**
         * Set in doInBackground and read in onPostExecute, which treats a null receipt like a
         * failed request.
         */
        CardJudoModel receipt;
        private SweetAlertDialog mDialog;
        /**
         * True saves the given card's token. False sends empty token details to remove it.
         */
        boolean isAddToken;
        SaveCardReciept(boolean isAddToken){
            this.isAddToken = isAddToken;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                mDialog = new SweetAlertDialog(PaymentActivity.this.getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                if(isAddToken){
                    mDialog.setTitleText("Saving Card Details");
                }else{
                    mDialog.setTitleText("Removing Card Details");
                }
                mDialog.setContentText("Please Wait");
                // Not cancelable, so the user cannot dismiss the dialog while the request runs.
                mDialog.setCancelable(false);
                mDialog.show();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(CardJudoModel... params)
        {
            // The saved settings supply the email and password that identify the user in the
            // update request.
            SharedPrefrenceHelper prefsHelper = new SharedPrefrenceHelper(PaymentActivity.this.getActivity());
            SettingsModel settingsModel = prefsHelper.getSettingModel();

            receipt  = params[0];
            // Packs the card fields into one string as "key|value" pairs joined by "<<<". For
            // example, token "t", reference "r", consumer token "c", last four "1234" and end date
            // "ed" give "Token|t<<<consumer|r<<<consumertoken|c<<<lastfour|1234<<<enddate|ed".
            String updatedToken = "Token|"+receipt.getToken()+"<<<consumer|"+receipt.getConsumerReference()+"<<<consumertoken|"
                    +receipt.getConsumerToken()+"<<<lastfour|"+receipt.getLastFour()+"<<<enddate|"+receipt.getEndDate();
            String sJSON = "";
            try {
                JSONObject jsonRequest = new JSONObject();
                // The phone number and user name are sent empty, so only the email and password
                // identify the user.
                jsonRequest.put("PhoneNo", "");
                jsonRequest.put("UserName", "");
                jsonRequest.put("Passwrd", String.valueOf(settingsModel.getPassword()));
                jsonRequest.put("Email", settingsModel.getEmail().trim());
                if(isAddToken){
                    jsonRequest.put("TokenDetails", updatedToken);
                }else{
                    // Removal sends empty token details, which the server receives in place of the
                    // stored card.
                    jsonRequest.put("TokenDetails", "");
                }
                jsonRequest.put("PickDetails", "yes");
                sJSON = jsonRequest.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning null makes onPostExecute show the connection warning instead of
                // changing anything.
                return null;
            }


            // The SOAP request targets the "UpdateAppUser" method, and its parameters are added
            // below.
            SoapHelper.Builder mainBuilder = new SoapHelper.Builder(2).setMethodName("UpdateAppUser", true);


            mainBuilder.addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS);
            mainBuilder.addProperty("jsonString", sJSON, PropertyInfo.STRING_CLASS);
            // uniqueValue is the client id with a fixed suffix appended.
            mainBuilder.addProperty("uniqueValue", CommonVariables.clientid+"4321orue", PropertyInfo.STRING_CLASS);



            try
            {
                // The response is expected to be a JSON string with "HasError" and "Message"
                // fields. Any exception here returns null.
                return mainBuilder.getResponse();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // A null response or a null receipt, and any exception while parsing, all end in the
            // same connection warning toast.
            if(result!=null && receipt!=null){
                try{
                    JSONObject jsonObject =  new JSONObject(result);
                    // On a server-reported error, the message is shown in a dialog and local card
                    // storage is left unchanged.
                    if(jsonObject.getBoolean("HasError")){

                        new SweetAlertDialog(PaymentActivity.this.getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Error!")

                                .setContentText(jsonObject.getString("Message"))
                                .setConfirmText("OK")
                                .showCancelButton(false)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog, String s) {

                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog, String s) {

                                    }
                                })
                                .show();
                    }else{
                        // Add mode copies the sent fields into a new model, stores it and shows
                        // the masked card in place of the add button.
                        if (isAddToken) {
                            CardJudoModel cardJudoModel = new CardJudoModel();
                            cardJudoModel.setToken(receipt.getToken());
                            cardJudoModel.setLastFour(receipt.getLastFour());
                            cardJudoModel.setEndDate(receipt.getEndDate());
                            cardJudoModel.setConsumerReference(receipt.getConsumerReference());
                            cardJudoModel.setConsumerToken(receipt.getConsumerToken());
                            spHelper.saveCardJudoModel(cardJudoModel);
                            cardNo.setText("**** **** **** " + receipt.getLastFour());
                            cardExp.setText("Exp : " + receipt.getEndDate());
                            CardJudoDetailsLyt.setVisibility(View.VISIBLE);
                            cardManage.setVisibility(View.GONE);
                        }else{
                            // Remove mode clears the stored card, hides the card details and shows
                            // the add button again.
                            spHelper.removeLastReciept();
                            CardJudoDetailsLyt.setVisibility(View.GONE);
                            cardManage.setVisibility(View.VISIBLE);

                        }
                        // The server's own message is shown as the success toast.
                        FBToast.successToast(PaymentActivity.this.getActivity(),jsonObject.getString("Message"), Toast.LENGTH_SHORT);
                    }
                }catch (Exception ex){
                    FBToast.warningToast(PaymentActivity.this.getActivity(), "Please check your internet connection", Toast.LENGTH_SHORT);
                }
            }else{
                FBToast.warningToast(PaymentActivity.this.getActivity(), "Please check your internet connection", Toast.LENGTH_SHORT);
            }
            // The progress dialog is dismissed on every path, including errors. The null check
            // covers a dialog that failed to build in onPreExecute.
            if(mDialog!=null)
                mDialog.dismiss();

        }

    }
}
