/*
 * Validates the typed email and sends it to the dispatch service with a SOAP ForgotAppUserPassword
 * call off the main thread. The service's message is then shown in a success or error dialog. The
 * system back, the on-screen back button and a confirmed success all go through onBackPressed,
 * which starts Login and finishes this screen.
 */
package base.signup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import base.CommonVariables;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Asks the account's email and has the dispatch service send the password to it
 * (SOAP ForgotAppUserPassword). Back and success return to Login.
 */
public class ForgotPassword extends AppCompatActivity {
    EditText edEmail;
    Button btnSend;
    String Email;
    SweetAlertDialog mDialog;
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        edEmail = (EditText) findViewById(R.id.forgot_password_email);
        btnSend = (Button) findViewById(R.id.forgot_password_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Email = edEmail.getText().toString().trim();
                // Empty text and an address that fails the CreatAccount.validate check get the
                // same prompt, and nothing is sent.
                if (Email.equals("") || !CreatAccount.validate(Email)) {
                    Toast.makeText(mContext, "Please Enter Email Address", Toast.LENGTH_LONG).show();
                } else {
                    new SendPassword().execute();
                }
            }
        });
    }

    public void goBack(View v) {
        // The on-screen back goes through the overridden onBackPressed, so both routes open Login.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Starts Login explicitly instead of relying on the activity stack.
        startActivity(new Intent(mContext, Login.class));
        finish();
    }

    class SendPassword extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            mDialog.setTitleText("Please wait..");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            SoapHelper.Builder builder = new SoapHelper.Builder(2)
                    .setMethodName("ForgotAppUserPassword", true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("jsonString", "{Email:" + JSONObject.quote(Email) + "}", PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid + "4321orue", PropertyInfo.STRING_CLASS);
            try {
                return builder.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null)
                mDialog.dismiss();
            // A null answer from a failed call, or an empty one, shows the connection toast.
            if (result == null || result.isEmpty()) {
                Toast.makeText(mContext, "Problems in getting data. Please check your internet connection", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // HasError picks the dialog's type and title, and the service's Message is shown
                // either way. It is final so the confirm listener can read it.
                final boolean hasError = json.getBoolean("HasError");
                new SweetAlertDialog(mContext, hasError ? SweetAlertDialog.ERROR_TYPE : SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText(hasError ? "Warning!" : "Email Sent")
                        .setContentText(json.getString("Message"))
                        .setConfirmText("OK")
                        .showCancelButton(false)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                // OK returns to Login only after a success; after an error the
                                // user stays on this screen to correct the email.
                                if (!hasError)
                                    onBackPressed();
                            }

                            @Override
                            public void onClick(SweetAlertDialog sDialog, String s) {
                            }
                        })
                        .show();
            } catch (Exception e) {
                // Unparsable JSON or a missing key is only logged, and no dialog appears.
                e.printStackTrace();
            }
        }
    }
}
