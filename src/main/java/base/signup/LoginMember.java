/*
 * Signs a member into a company account and tracks that login in shared preferences. A click on
 * the login button reads the account, login id and password fields and checks that none is empty.
 * It then runs VerifyAccountTask, which calls the GetWebAccountDetails SOAP method; a JSON reply
 * naming a company stores the account details and switches the screen to the logged-in layout. The
 * IsMemberUserlogin preference decides that layout on every start, and logout clears it.
 * UserSignIn and requestappverification are two other sign-in paths: the first calls SigninAppUser
 * over SOAP, the second sends a line over a raw socket and reports back through handle as message
 * 1, 2 or 3.
 */
package base.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.MainActivityNew;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.Default_Payment;
import base.newui.HomeFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

public class LoginMember extends AppCompatActivity {
    /**
     * Input values and lookup results, written by the click listener and read later by the tasks,
     * the socket thread and handle, so they must be set before any of those run.
     */
    String Name, MobileNo, ValidationCode, Password, Email, deviceid, deviceinfo, varificationip;
    /**
     * Remote port used by requestappverification, together with varificationip as the host.
     */
    int REDIRECTED_SERVERPORT = 1101;
    EditText edEmail, edSetPassword, edLoginId;
    Button login, logout;
    LinearLayout loggedinLyt, loginLyt;
    String LoginId;
    String response;
    /**
     * Replaced with the full local user list on each login click and searched by user name.
     */
    List<UserModel> usermodel = new ArrayList<UserModel>();
    TextView accname;
    SharedPreferences sp;
    SettingsModel model;
    DatabaseOperations operations;
    Activity context = this;
    String SOAP_ACTION = "http://tempuri.org/GetRegistrationInfo";
    String NAMESPACE = "http://tempuri.org/";
    String METHOD_NAME = "GetWebAccountDetails";
    String URL = "http://taxi-service.example/Service1.asmx?";
    String METHOD_NAME_SignIn = "SigninAppUser";
    BufferedReader socketReadStream = null;
    /**
     * Position of the matching user in usermodel, or -1 when the last search found no match.
     */
    int userIndex = 0;
    /**
     * True when the launching intent carried a "startup" extra; going back then opens
     * Default_Payment instead of only closing.
     */
    boolean startup = false;

    /**
     * Binds the views, picks the layout from saved login state and wires every button to one
     * ButtonClickListner.
     */
    public void iniViews() {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        login = (Button) findViewById(R.id.login);
        logout = (Button) findViewById(R.id.logout);
        loggedinLyt = (LinearLayout) findViewById(R.id.loggedinlyt);
        loginLyt = (LinearLayout) findViewById(R.id.loginLyt);
        imgback = (ImageView) findViewById(R.id.imgBack);
        edEmail = (EditText) findViewById(R.id.edEmail);
        edLoginId = (EditText) findViewById(R.id.edLoginId);
        accname = (TextView) findViewById(R.id.accname);
        edSetPassword = (EditText) findViewById(R.id.edSetPassword);
        // A saved member login shows the account name and hides the login form and button;
        // otherwise only the form is shown.
        if (sp.getBoolean("IsMemberUserlogin", false)) {
            loggedinLyt.setVisibility(View.VISIBLE);
            loginLyt.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            // If the stored account name can't be read (getString throws when another type is
            // stored under that key), the screen falls back to the login form.
            try {
                accname.setText(sp.getString("MEMBERACCNAME", "-"));
            } catch (Exception e) {
                loggedinLyt.setVisibility(View.GONE);
                loginLyt.setVisibility(View.VISIBLE);
                login.setVisibility(View.VISIBLE);
            }

        } else {
            loggedinLyt.setVisibility(View.GONE);
            loginLyt.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
        }
        // Created here so handle can dismiss it for any message.
        pdLoading = new ProgressDialog(this);

        login.setOnClickListener(new ButtonClickListner(login));
        logout.setOnClickListener(new ButtonClickListner(logout));
        imgback.setOnClickListener(new ButtonClickListner(imgback));
        usermodel = new ArrayList<UserModel>();
    }

    public static final String CASH = "Cash";

    public static final String ACCOUNT = "Account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        startup = getIntent() != null && getIntent().hasExtra("startup");
        iniViews();
    }

    /**
     * Checks the saved user on a background thread over a socket and hands the outcome to handle,
     * because the views can only change on the main thread.
     */
    public void requestappverification() {
        // The device id is read only once; later calls reuse the cached value.
        if (deviceid == null || deviceid.equals("")) {
            deviceid = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        deviceinfo = "Android - " + android.os.Build.VERSION.RELEASE;
        new Thread() {
            @Override
            public void run() {
                try (Socket sock = new Socket()) {
                    // Waits at most 5 seconds to connect and 20 seconds for each read; either
                    // timeout throws into the catch below, which posts message 1.
                    sock.connect(new InetSocketAddress(varificationip,
                            REDIRECTED_SERVERPORT), 5000);
                    sock.setSoTimeout(20000);

                    DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
                    DatabaseOperations operations = new DatabaseOperations(helper);
                    // The mobile number comes from the local database and is looked up by both
                    // name and password.
                    MobileNo = operations.getPhoneNoByUser(Name, Password);
                    String request = "SigninAppUser("+ CommonVariables.clientid +"{" + MobileNo + "," + Name + "," + Password + "}"+ CommonVariables.clientid +"YOUR_HASH_SALT)";
                    DataOutputStream writeStream = new DataOutputStream(
                            sock.getOutputStream());
                    writeStream.write(request.getBytes());

                    socketReadStream = new BufferedReader(
                            new InputStreamReader(sock.getInputStream()));
                    // Only one reply line is read, and only the exact text "true" counts as
                    // verified. Any other text posts 2. A closed stream gives null, which throws
                    // and posts 1.
                    String Result = socketReadStream.readLine();
                    Log.i("socket result", Result);
                    if (Result.equals("true")) {
                        writeStream.close();
                        sock.close();
                        Message m = new Message();
                        m.what = 3;
                        handle.sendMessage(m);

                    } else {
                        writeStream.close();
                        sock.close();
                        Message m = new Message();
                        m.what = 2;

                        handle.sendMessage(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message m = new Message();
                    m.what = 1;
                    handle.sendMessage(m);
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back press of a key hold (repeat count 0) on SDK levels above 5.
        // It runs the same path as onBackPressed and consumes the event.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened at startup, the payment screen is opened before this one
        // closes.
        if (startup)
            startActivity(new Intent(LoginMember.this, Default_Payment.class));
        finish();
    }

    private ImageView imgback;
    /**
     * Progress dialog shared by UserSignIn and VerifyAccountTask; each task creates a new one in
     * onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog mDialog;
    Context mContext = this;

    /**
     * Signs in an app user through the SigninAppUser SOAP method and, on success, stores that user
     * as the logged-in user and opens the main screen.
     */
    public class UserSignIn extends AsyncTask<String[], Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                mDialog = new ProgressDialog(mContext);
                mDialog.setTitle("SignIn");
                mDialog.setMessage("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String[]... params) {
            deviceinfo = "Android - " + android.os.Build.VERSION.RELEASE;

            // Name and Password are inserted as they are, between quotes, into a JSON-like string.
            String jsonString = "{UserName:\"" + Name + "\",Passwrd:\"" + Password + "\"}";
            SoapHelper.Builder builder = new SoapHelper.Builder(2)
                    .setMethodName(METHOD_NAME_SignIn, true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("jsonString", jsonString, PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid +"YOUR_HASH_SALT", PropertyInfo.STRING_CLASS);
            try {
                // A failed call returns null, which onPostExecute treats the same as a wrong
                // password.
                return builder.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only the exact reply "true" is a successful sign-in.
            if (result != null && result.equals("true")) {
                ArrayList<String> userdetaillist = new ArrayList<String>();
                operations = new DatabaseOperations(new DatabaseHelper(mContext));
                userdetaillist.addAll(operations.getUser(Name));
                // With no local record for Name, the name fills all three slots, so the lookups by
                // index 0, 1 and 2 below can't go out of range.
                if (userdetaillist.size() == 0) {
                    userdetaillist.add(Name);
                    userdetaillist.add(Name);
                    userdetaillist.add(Name);
                }
                model = new SharedPrefrenceHelper(mContext).getSettingModel();

                // Slot order is name, email, mobile; for example ["ann","a@x","0712"] gives name
                // "ann", email "a@x", mobile "0712".
                model.setName(String.valueOf(userdetaillist.get(0)));
                model.setEmail(String.valueOf(userdetaillist.get(1)));
                model.setMobile(String.valueOf(userdetaillist.get(2)));
                new SharedPrefrenceHelper(mContext).putSettingModel(model);

                sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor ed = sp.edit();
                // Stores the plain user login, which is separate from the IsMemberUserlogin flag
                // this screen reads on start.
                ed.putString("Userlogin", Name);
                ed.putBoolean("IsUserlogin", true);
                ed.commit();
                SharedPreferences.Editor storeEditor = getSharedPreferences("Store Data", Context.MODE_PRIVATE).edit();
                storeEditor.putString("User_name", Name);
                storeEditor.commit();

                // The main screen is opened before finish so that the user doesn't land back on
                // this screen.
                mContext.startActivity((new Intent(mContext,
                        MainActivityNew.class)));
                finish();

            } else {
                Toast.makeText(mContext, "User name or Password is incorrect",
                        Toast.LENGTH_SHORT).show();
            }
            // Dismissed in both branches so the non-cancelable dialog never stays on screen.
            if (mDialog != null)
                mDialog.dismiss();
        }
    }

    /**
     * One listener class serves the login, logout and back views, and chooses what to do by the id
     * of the view it was built with, not the view passed to onClick.
     */
    private class ButtonClickListner implements View.OnClickListener {
        private View view;

        private ButtonClickListner(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Reads all three fields fresh from the views on each click.
            if (this.view.getId() == R.id.login) {
                Name = ((TextView) findViewById(R.id.edEmail)).getText()
                        .toString();
                LoginId = ((TextView) findViewById(R.id.edLoginId)).getText().toString();
                Password = ((TextView) findViewById(R.id.edSetPassword)).getText()
                        .toString();
                try {
                    String errormsg = "";
                    if (deviceid == null || deviceid.equals("")) {
                        deviceid = Settings.Secure.getString(getApplicationContext()
                                .getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
                    DatabaseOperations operations = new DatabaseOperations(helper);
                    // The local user list provides the mobile number, verification IP and email
                    // that handle later saves for a matched name.
                    usermodel = operations.getUsers();

                    // With an empty user list, MobileNo, varificationip and Email keep whatever
                    // values they had before.
                    if (usermodel.size() > 0) {
                        userIndex = -1;
                        for (int i = 0; i < usermodel.size(); i++) {
                            if (usermodel.get(i).getname().equals(Name)) {
                                userIndex = i;
                                break;
                            }
                        }
                        // For example, with users ["ann","bob"] and Name "bob", userIndex is 1 and
                        // bob's details are taken; a name that isn't listed sets all three to
                        // null.
                        MobileNo = userIndex < 0 ? null : usermodel.get(userIndex).getmobileno();
                        varificationip = userIndex < 0 ? null : usermodel.get(userIndex).getip();
                        Email = userIndex < 0 ? null : usermodel.get(userIndex).getEmail();
                    }
                    boolean status = true;

                    // Every empty field is marked with its own error, but errormsg keeps only the
                    // last one checked, so with all fields empty the toast asks for the login id.
                    if (Name.equals("")) {
                        status = false;
                        errormsg = "Please Write User Name";
                        edEmail.setError("User Name is missing");
                    }
                    if (Password.equals("")) {
                        status = false;
                        errormsg = "Please Write Password";
                        edSetPassword.setError("Password is missing");
                    }
                    if (LoginId.equals("")) {
                        status = false;
                        errormsg = "Please Write Login id";
                        edLoginId.setError("Please enter login id");
                    }

                    if (status) {
                        // The field values go in the order account, login id, password, which
                        // VerifyAccountTask reads by position.
                        new VerifyAccountTask().execute(new String[][]{{Name, LoginId, Password}});
                    } else {
                        Toast.makeText(getApplicationContext(), errormsg,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Back arrow: same routing as onBackPressed, plus a slide-right animation before
            // closing.
            if (this.view.getId() == R.id.imgBack) {
                if (startup)
                    startActivity(new Intent(LoginMember.this, Default_Payment.class));
                Animatoo.animateSlideRight(LoginMember.this);
                finish();
            }
            // Logout asks for confirmation first; choosing "No" changes nothing.
            if (this.view.getId() == R.id.logout) {
                new android.app.AlertDialog.Builder(LoginMember.this)
                        .setTitle("Are You Sure You want to logout?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HomeFragment.isHomeVissibel = false;
                                // Besides the member login flag, logout resets the saved payment
                                // type to cash and clears isGoogle. It then shows the login form
                                // again without leaving the screen.
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putBoolean("IsMemberUserlogin", false);
                                edit.putString("selectedPaymentType", "cash");
                                edit.putBoolean("isGoogle", false);
                                edit.commit();
                                loggedinLyt.setVisibility(View.GONE);
                                loginLyt.setVisibility(View.VISIBLE);
                                login.setVisibility(View.VISIBLE);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    ProgressDialog pdLoading;
    // Results of requestappverification: 1 = connection failed, 2 = not verified, 3 = verified
    Handler handle = new Handler() {
        // Runs on the main thread, because handle is created with the activity, so it can show
        // toasts and open screens for requestappverification.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                try {
                    pdLoading.dismiss();
                    Toast.makeText(
                            getApplicationContext(),
                            "Connection Failed, Please check fields or internet connection",
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 2) {
                try {
                    pdLoading.dismiss();
                    Toast.makeText(
                            getApplicationContext(),
                            "Not Verify",
                            Toast.LENGTH_LONG).show();
                    // Message 2 clears the saved user login.
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putBoolean("IsUserlogin", false);
                    ed.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (msg.what == 3) {
                try {
                    pdLoading.dismiss();
                    Toast.makeText(
                            getApplicationContext(),
                            "  Verify",
                            Toast.LENGTH_LONG).show();
                    // Message 3 saves the user as logged in, copies the name, mobile and email
                    // found in the last login click into the settings model, then opens the main
                    // screen.
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("Userlogin", Name);
                    ed.putBoolean("IsUserlogin", true);
                    ed.commit();
                    SettingsModel model = new SharedPrefrenceHelper(LoginMember.this).getSettingModel();
                    model.setName(Name);
                    model.setMobile(MobileNo);
                    model.setEmail(Email);
                    new SharedPrefrenceHelper(LoginMember.this).putSettingModel(model);

                    startActivity((new Intent(LoginMember.this,
                            MainActivityNew.class)));
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Looks up a company account over SOAP in the background, then either shows the server's error
     * message or saves the account and switches to the logged-in layout.
     */
    private class VerifyAccountTask extends AsyncTask<String[], Void, String> {
        private ProgressDialog mProgressDialog;
        private String mPassword = "";
        private String mLogin = "";
        private String mAccount = "";

        public VerifyAccountTask() {
        }

        @Override
        protected String doInBackground(String[]... params) {
            String[] login;
            // Expects account number, login id and password
            if (params[0] != null && params[0].length >= 3) {
                login = params[0];
            }else
                return null;


            try {
                // Array order matches the click handler: account number, login id, password.
                mAccount = login[0];
                mLogin = login[1];
                mPassword = login[2];
                // This call sends CommonVariables.localid as an integer client id, while
                // UserSignIn sends CommonVariables.clientid as a long.
                SoapHelper.Builder builder = new SoapHelper.Builder(2)
                        .setMethodName(METHOD_NAME, true)
                        .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("accountNumber", mAccount, PropertyInfo.STRING_CLASS)
                        .addProperty("loginId", mLogin, PropertyInfo.STRING_CLASS)
                        .addProperty("password", mPassword, PropertyInfo.STRING_CLASS)
                        .addProperty("hashKey", CommonVariables.localid+"YOUR_HASH_SALT", PropertyInfo.STRING_CLASS);

                return builder.getResponse();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Uses the activity's shared mDialog, so onPostExecute can dismiss it on every
                // path.
                mDialog = new ProgressDialog(mContext);
                mDialog.setTitle("Signing in");
                mDialog.setMessage("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty reply shows the text in the response field if it has any, otherwise
            // a generic connection message.
            if (result == null || result.isEmpty()) {
                if (response != null && !response.isEmpty())
                    FBToast.errorToast(getApplicationContext(), response, Toast.LENGTH_SHORT);
                else
                    FBToast.errorToast(getApplicationContext(), "Unable to connect to service, Please check your internet connection", Toast.LENGTH_SHORT);
            }else if(result != null && !result.isEmpty()){

                    try {
                        JSONObject responseJSON = new JSONObject(result);
                        // A ResponseMessage with text means the login was rejected. A JSON null
                        // reads back as the text "null", so that case and an empty message both
                        // count as no error.
                        if (responseJSON.getString("ResponseMessage") != null && (!responseJSON.getString("ResponseMessage").equals("")&&!responseJSON.getString("ResponseMessage").equals("null"))){

                            new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Login Failed!")
                                    .setContentText(responseJSON.getString("ResponseMessage"))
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
                                    .show();
                            // Dismissed here because the early return skips the dismiss at the end
                            // of the method.
                            if (mDialog != null)
                                mDialog.dismiss();

                            return;

                        }
                        SettingsModel model = new SharedPrefrenceHelper(getApplicationContext()).getSettingModel();
                        // The account counts as verified only when CompanyName holds a real value.
                        // Otherwise nothing is saved and the form stays visible.
                        if (responseJSON.getString("CompanyName") != null && !responseJSON.getString("CompanyName").equals("null")) {
                            model.setAccountWebID(responseJSON.getString("CompanyID"));
                            Toast.makeText(getApplicationContext(), "Account Verified", Toast.LENGTH_SHORT).show();
                            model.setVerified(true);
                            model.setAccountNo(responseJSON.getString("AccountNo"));
                            model.setAccountWebID(responseJSON.getString("CompanyID"));
                            model.setAddress(responseJSON.getString("CompanyAddress"));

                            SharedPreferences.Editor ed = sp.edit();
                            ed.putBoolean("IsMemberUserlogin", true);
                            ed.putString("MEMBERACCNAME", responseJSON.getString("CompanyName"));
                            // The email saved for the account is the one already in the settings
                            // model, not one taken from the reply.
                            ed.putString("MEMBERACCEMAIL", model.getEmail());
                            ed.commit();

                            SharedPreferences.Editor storeEditor = getSharedPreferences("Store Data",
                                    Context.MODE_PRIVATE).edit();
                            storeEditor.putString("LoginId", responseJSON.getString("LoginID"));
                            storeEditor.commit();

                            new SharedPrefrenceHelper(getApplicationContext()).putSettingModel(model);
                            // The same company name saved under MEMBERACCNAME is shown now,
                            // matching what iniViews displays on the next start.
                            accname.setText(responseJSON.getString("CompanyName"));
                            login.setVisibility(View.GONE);
                            loginLyt.setVisibility(View.GONE);
                            loggedinLyt.setVisibility(View.VISIBLE);

                        }
                    } catch (Exception e) {
                        // A missing key or a reply that isn't JSON makes the JSON calls throw, so
                        // the user sees a generic failure.
                        FBToast.errorToast(getApplicationContext(), "Login Failed!", Toast.LENGTH_SHORT);
                    }
            }

            // Dismisses the progress dialog after every path that reaches the end of the method.
            if (mDialog != null)
                mDialog.dismiss();
        }

    }


}
