/*
 * Collects the account number, login id and password, runs the check on a background task and,
 * when the JSON reply carries no error message, writes the verified flag, the credentials and the
 * returned account and company ids into the stored settings before closing. The Verify button is
 * disabled and relabelled while the request runs, then restored when the reply arrives. Every
 * failure, including a null reply, ends in a toast and leaves the dialog open for another try.
 */
package base.miscactivities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

import base.CommonVariables;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;

/**
 * Verifies the passenger's company account (account number, login id, password) with the
 * dispatch service (SOAP GetWebAccountDetails, as LoginMember does) and stores it in the
 * settings, so that PaymentType can offer payment by account.
 */
public class ManageAccount extends DialogFragment implements View.OnClickListener {

    private EditText mAccountNo, mLoginId, mPassword;
    private TextView mVerify;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public ManageAccount() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is shown embedded rather than as a dialog.
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.manageaccount, container, false);
        mAccountNo = (EditText) view.findViewById(R.id.manageAccountNo);
        mLoginId = (EditText) view.findViewById(R.id.manageAccountLogin);
        mPassword = (EditText) view.findViewById(R.id.manageAccountPassword);
        mVerify = (TextView) view.findViewById(R.id.manageAccountVerify);
        // Verify and Cancel both land in onClick, which treats any view other than Verify as
        // Cancel.
        mVerify.setOnClickListener(this);
        view.findViewById(R.id.manageAccountCancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.manageAccountVerify) {
            String account = mAccountNo.getText().toString().trim();
            String login = mLoginId.getText().toString().trim();
            // The account and login are trimmed but the password is not, so spaces in a password
            // count as characters.
            String password = mPassword.getText().toString();
            // Because of the trimming, an account or login of only spaces counts as empty, while a
            // password of only spaces does not.
            if (account.isEmpty() || login.isEmpty() || password.isEmpty()) {
                Toast.makeText(getActivity(), "Please fill in all fields", Toast.LENGTH_SHORT).show();
                return;
            }
            // doInBackground reads the arguments by position, so this order (account, login,
            // password) must match it.
            new VerifyAccount().execute(account, login, password);
        } else {
            dismiss();
        }
    }

    private class VerifyAccount extends AsyncTask<String, Void, String> {
        /**
         * Kept from the arguments so that onPostExecute can store the credentials that were
         * checked.
         */
        private String mLogin, mPass;

        @Override
        protected void onPreExecute() {
            // A disabled view gets no clicks, so a second tap cannot start a second request while
            // one is running.
            mVerify.setEnabled(false);
            mVerify.setText("VERIFYING...");
        }

        @Override
        protected String doInBackground(String... params) {
            mLogin = params[1];
            mPass = params[2];
            try {
                return new SoapHelper.Builder(2).setMethodName("GetWebAccountDetails", true)
                        .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("accountNumber", params[0], PropertyInfo.STRING_CLASS)
                        .addProperty("loginId", params[1], PropertyInfo.STRING_CLASS)
                        .addProperty("password", params[2], PropertyInfo.STRING_CLASS)
                        .addProperty("hashKey", CommonVariables.localid + "YOUR_HASH_SALT", PropertyInfo.STRING_CLASS)
                        .getResponse();
            } catch (Exception e) {
                e.printStackTrace();
                // A null result goes to onPostExecute, where parsing it throws and the connection
                // toast is shown.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment was detached while the request ran, there is no context for toasts
            // or settings, so the reply is dropped.
            if (getActivity() == null)
                return;
            mVerify.setEnabled(true);
            mVerify.setText("VERIFY");
            try {
                JSONObject json = new JSONObject(result);
                String message = json.optString("ResponseMessage", "");
                // Any message other than empty or the literal text "null" is taken as a rejection:
                // it is shown and nothing is stored.
                if (!message.isEmpty() && !message.equals("null")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The whole stored model is read, changed and written back, so the other settings
                // in it keep their values.
                SharedPrefrenceHelper helper = new SharedPrefrenceHelper(getActivity());
                SettingsModel model = helper.getSettingModel();
                model.setVerified(true);
                model.setLoginID(mLogin);
                model.setPassword(mPass);
                // getString throws when AccountNo or CompanyID is missing; since this happens
                // before putSettingModel, nothing is saved and the catch shows its toast.
                model.setAccountNo(json.getString("AccountNo"));
                model.setAccountWebID(json.getString("CompanyID"));
                helper.putSettingModel(model);
                // optString gives an empty name rather than failing when CompanyName is absent.
                Toast.makeText(getActivity(), "Account verified: " + json.optString("CompanyName"), Toast.LENGTH_SHORT).show();
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                // The same text is shown for a network failure, a null reply, invalid JSON and
                // missing fields.
                Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
