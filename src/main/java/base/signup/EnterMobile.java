/*
 * Takes the mobile number for a new account and asks the dispatch service, through a SOAP
 * ValidateAppUser call, to text a verification code to it. The user's details arrive as intent
 * extras and go out with the number as one JSON string. SendCode runs the call off the main
 * thread. Its onPostExecute then shows an error dialog or an error toast, or saves the details and
 * moves on to AuthorizeCode.
 */
package base.signup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import base.CommonVariables;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Sign-up, step 2: asks the mobile number, has the dispatch service send the verification code to
 * it (ValidateAppUser with SendSMS "1") and opens AuthorizeCode. Extras from CreatAccount:
 * MobileNo, Name, Email, Password, ip.
 */
public class EnterMobile extends AppCompatActivity {
    EditText edMobileNo;
    Button btnSendCode;
    /**
     * MobileNo starts as the extra from the previous screen and is replaced by the trimmed field
     * text on each tap.
     */
    String MobileNo, FullName, Email, Password;
    /**
     * deviceid is filled in the background from the device's ANDROID_ID the first time and is
     * reused on later attempts.
     */
    String deviceid, deviceinfo;
    SweetAlertDialog mDialog;
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_mobile);
        Intent in = getIntent();
        MobileNo = in.getStringExtra("MobileNo");
        FullName = in.getStringExtra("Name");
        Email = in.getStringExtra("Email");
        Password = in.getStringExtra("Password");
        edMobileNo = (EditText) findViewById(R.id.enter_mobile_number);
        btnSendCode = (Button) findViewById(R.id.enter_mobile_send);
        // Prefills the field so that a user coming back keeps the number passed in.
        if (MobileNo != null)
            edMobileNo.setText(MobileNo);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileNo = edMobileNo.getText().toString().trim();
                // Only an empty number is refused here; anything else is sent to the service as
                // typed.
                if (MobileNo.length() == 0) {
                    Toast.makeText(mContext, "Enter Mobile Number", Toast.LENGTH_LONG).show();
                } else {
                    new SendCode().execute();
                }
            }
        });
    }

    public void goBack(View v) {
        // Back starts CreatAccount afresh instead of returning through the activity stack, then
        // finishes this screen.
        startActivity(new Intent(mContext, CreatAccount.class));
        Animatoo.animateSlideRight(mContext);
        finish();
    }

    class SendCode extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            mDialog.setTitleText("Sending Code");
            mDialog.setContentText("Please wait..");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (deviceid == null || deviceid.equals(""))
                deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceinfo = "Android - " + Build.VERSION.RELEASE;
            // Built by hand; user values pass through JSONObject.quote, which adds quotes and
            // escapes, and a null extra goes through String.valueOf and is sent as the text
            // "null". SendSMS "1" asks the service to text the code.
            String jsonStr = "{PhoneNo:" + JSONObject.quote(MobileNo)
                    + ",UniqueId:\"" + deviceid
                    + "\",DeviceInfo:\"" + deviceinfo
                    + "\",UserName:" + JSONObject.quote(String.valueOf(FullName))
                    + ",Email:" + JSONObject.quote(String.valueOf(Email))
                    + ",Passwrd:" + JSONObject.quote(String.valueOf(Password))
                    + ",SendSMS:\"1\"}";
            SoapHelper.Builder builder = new SoapHelper.Builder(2)
                    .setMethodName("ValidateAppUser", true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("jsonString", jsonStr, PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid + "UNIQUE_VALUE_SUFFIX", PropertyInfo.STRING_CLASS);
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
            // A failed call returns null, and null or an empty answer both show the connection
            // toast.
            if (result == null || result.isEmpty()) {
                Toast.makeText(mContext, "Problems in getting data. Please check your internet connection", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // The answer carries HasError, Message and Data. HasError shows the service's
                // Message; Data starting with "false", ignoring case, means the code was not sent.
                if (json.getBoolean("HasError")) {
                    new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Warning!")
                            .setContentText(json.getString("Message"))
                            .setConfirmText("OK")
                            .showCancelButton(false)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }

                                // The second callback of the listener interface; nothing is done
                                // here.
                                @Override
                                public void onClick(SweetAlertDialog sDialog, String s) {
                                }
                            })
                            .show();
                } else if (json.getString("Data").toLowerCase().startsWith("false")) {
                    FBToast.errorToast(mContext, "Unable to send the code, please try again", Toast.LENGTH_SHORT);
                } else {
                    // kept so that a restart resumes at the code screen (InitializeAppDb reads these)
                    SettingsModel model = new SharedPrefrenceHelper(mContext).getSettingModel();
                    model.setName(FullName);
                    model.setEmail(Email);
                    model.setMobile(MobileNo);
                    model.setPassword(Password);
                    new SharedPrefrenceHelper(mContext).putSettingModel(model);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // ISAuthorized "0" marks the account as not yet verified; commit writes it
                    // synchronously before the next screen starts.
                    sp.edit().putString("ISAuthorized", "0").commit();

                    // The same details travel on as extras, together with the client ip, to
                    // AuthorizeCode.
                    startActivity(new Intent(EnterMobile.this, AuthorizeCode.class)
                            .putExtra("MobileNo", MobileNo)
                            .putExtra("Name", FullName)
                            .putExtra("Email", Email)
                            .putExtra("Password", Password)
                            .putExtra("ip", CommonVariables.Clientip));
                    Animatoo.animateSlideLeft(EnterMobile.this);
                    finish();
                }
            } catch (Exception e) {
                // A malformed answer or a missing key is only logged; the progress dialog is
                // already gone and nothing else is shown.
                e.printStackTrace();
            }
        }
    }
}
