/*
 * Runs the account sign-up screen. It collects a name, mobile number, email and two password
 * entries, checks them on the device, and if they pass, sends them as a JSON string to a SOAP
 * method from UserSignUp on a background thread. The sign-up button and the Done key on the
 * password field run the same checks. Both fill the activity's FullName, MobileNo, Email and
 * Password fields, which the background work and its result handling read later. A positive reply
 * saves the name, email and mobile into the shared settings model and opens EnterMobile. A
 * separate socket request, requestappverification, reports back through the handle Handler with
 * numeric codes, and those codes decide between toasts, AuthorizeCode and Login.
 */
package base.signup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Activity state is shared between the UI thread and background work: the validation code writes
 * FullName, MobileNo, Email and Password, and UserSignUp and the socket thread read them
 * afterwards.
 */
public class CreatAccount extends AppCompatActivity {
    TextView errName, errEmail, errPass, errCpass;
    Button btnsigup;

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    ProgressDialog pdLoading;
    /**
     * Port for the socket connection opened in requestappverification.
     */
    int REDIRECTED_SERVERPORT = 1101;
    Activity context = this;
    String SOAP_ACTION = "http://tempuri.org/GetRegistrationInfo";
    String NAMESPACE = "http://tempuri.org/";
    String METHOD_NAME = "GetRegistrationInfo";
    String URL = "http://booking-service.example/Service1.asmx?";

    /**
     * Reader over the verification socket's input, replaced on every requestappverification call.
     */
    BufferedReader socketReadStream = null;
    Context mContext = this;
    SweetAlertDialog mDialog;
    SettingsModel model;
    String response;
    private LinearLayout loginLyt;
    private DatabaseHelper mDatabaseHelper;
    private DatabaseOperations mDatabaseOperations;
    String Email;
    String ConfirmPassword;
    String Password;
    String ValidationCode;
    String MobileNo;
    String FullName;
    /**
     * Host used for the socket request; the code 13 case passes it to AuthorizeCode as the "ip"
     * extra.
     */
    String varificationip;
    String METHOD_NAME_SignUp = "ValidateAppUser";
    String deviceid, deviceinfo;
    SharedPreferences sp;
    EditText edFullName, edMobileNo, edEmail, edSetPassword, edConfirmPassword;
    /**
     * Created on the activity's main thread, so messages sent from the socket thread in
     * requestappverification are handled here, where views, toasts and activity starts are
     * allowed; msg.what picks the outcome.
     */
    Handler handle = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1 is sent when the socket request throws, which includes connect and read
            // timeouts.
            if (msg.what == 1) {
                try {
                    pdLoading.dismiss();
                    Toast.makeText(getApplicationContext(), "Connection Failed, Please check fields or internet connection", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 2) {
                try {
                    pdLoading.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 4) {
                try {
                    pdLoading.dismiss();
                    DatabaseHelper mDatabaseHelper = new DatabaseHelper(getApplicationContext());
                    DatabaseOperations mDatabaseOperations = new DatabaseOperations(mDatabaseHelper);
                    mDatabaseOperations.INSERTAccount(FullName, "1", ValidationCode, varificationip, Email, MobileNo, Password);
                    startActivity(new Intent(CreatAccount.this, Login.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 3) {
                try {
                    pdLoading.dismiss();
                    Toast.makeText(getApplicationContext(), "Please Resend Verification Code", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 14) {
                try {
                    pdLoading.dismiss();
                    Toast.makeText(getApplicationContext(), "something went wrong ", Toast.LENGTH_LONG).show();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (msg.what == 13) {
                //success
                try {
                    pdLoading.dismiss();

                    // Password is read again from the field, so the extra carries the current
                    // entry.
                    Password = edSetPassword.getText().toString();
                    // Hands the collected details and the socket host to AuthorizeCode as extras.
                    startActivity(new Intent(CreatAccount.this, AuthorizeCode.class).putExtra("MobileNo", MobileNo).putExtra("Name", FullName).putExtra("Email", Email).putExtra("Password", Password).putExtra("ip", varificationip));
                    finish();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Because of the ^ and $ anchors, find() only succeeds when the whole string matches; both
     * callers pass the trimmed email only after checking that it is not empty.
     */
    public static boolean validate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    /**
     * Binds the form views and wires their listeners. The watchers and the editor listener read
     * the error labels and other fields only when they fire, so those fields can be assigned
     * further down this method, as long as that happens before the user types.
     */
    public void iniViews() {

        btnsigup = (Button) findViewById(R.id.btnsigup);


        edEmail = (EditText) findViewById(R.id.edEmail);
        edEmail.addTextChangedListener(new TextWatcher() {

            // Hides the email error as soon as any text is present; the format is checked again
            // only on submit.
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    errEmail.setVisibility(View.INVISIBLE);

                }
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        edSetPassword = (EditText) findViewById(R.id.edSetPassword);
        edSetPassword.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    errPass.setVisibility(View.INVISIBLE);

                }
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Pressing Done on the password keyboard runs the same validation as the sign-up button.
        edSetPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // ANDROID_ID is looked up once and kept in deviceid, which the request
                        // sends as UniqueId.
                        if (deviceid == null || deviceid.equals("")) {
                            deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        // Every check runs even after one fails, so all error labels show at once,
                        // and valid stays 1 only if none failed; the mobile number has no check.
                        int valid = 1;
                        FullName = edFullName.getText().toString();
                        MobileNo = edMobileNo.getText().toString();
                        // Email is trimmed before the checks, so surrounding spaces neither cause
                        // an error nor reach the server.
                        Email = edEmail.getText().toString().trim();
                        if (Email.equals("")) {
                            errEmail.setText("Email required");
                            errEmail.setVisibility(View.VISIBLE);
                            valid = 0;
                        } else if (validate(Email)) {
                        } else {
                            errEmail.setText("Email Not Valid");
                            errEmail.setVisibility(View.VISIBLE);
                            valid = 0;
                        }
                        if (edSetPassword.getText().toString().equals("")) {
                            errPass.setVisibility(View.VISIBLE);
                            valid = 0;
                        }
                        Password = edSetPassword.getText().toString();
                        // Example: password "abc" with confirm "abd" shows errCpass; two empty
                        // entries are equal and pass this check but fail the empty-password check
                        // above.
                        if (!edConfirmPassword.getText().toString().equals(Password)) {
                            errCpass.setVisibility(View.VISIBLE);
                            valid = 0;
                        }

                        if (FullName.equals("")) {
                            errName.setVisibility(View.VISIBLE);
                            valid = 0;
                        }
                        if (valid == 1) {
                            // Each valid submit starts a new UserSignUp task, which reads the
                            // fields just set.
                            new UserSignUp().execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
            }
        });


        edConfirmPassword = (EditText) findViewById(R.id.edConfirmPassword);

        edConfirmPassword.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Hides the mismatch error when the confirmation equals the password, and the
                // second branch covers both being empty. Example: with password "abc", a
                // confirmation of "ab" leaves the error visible and "abc" hides it.
                if (s.toString().length() > 0 && edSetPassword.getText().toString().equals(s.toString())) {
                    errCpass.setVisibility(View.INVISIBLE);

                } else if (edSetPassword.getText().toString().equals(s.toString())) {
                    errCpass.setVisibility(View.INVISIBLE);

                }
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        edFullName = (EditText) findViewById(R.id.edFullName);
        edFullName.setHeight(100);
        edFullName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    errName.setVisibility(View.INVISIBLE);

                }
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        edMobileNo = (EditText) findViewById(R.id.edMobileNo);
        errName = (TextView) findViewById(R.id.errName);
        errEmail = (TextView) findViewById(R.id.errEmail_);
        errPass = (TextView) findViewById(R.id.errpass__);
        errCpass = (TextView) findViewById(R.id.errCpass_);


        // Created once here; each Handler case dismisses it.
        pdLoading = new ProgressDialog(this);


        loginLyt = (LinearLayout) findViewById(R.id.lyt_login);
        // Each listener is built with its own view, and onClick switches on that stored view's id.
        loginLyt.setOnClickListener(new ButtonClickListner(loginLyt));
        btnsigup.setOnClickListener(new ButtonClickListner(btnsigup));


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the platform requires window features to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps the activity open when the user touches outside it; the call is limited to
            // Honeycomb and later.
            this.setFinishOnTouchOutside(false);
        }
        setContentView(R.layout.create_account);
        mDatabaseHelper = new DatabaseHelper(getApplicationContext());
        mDatabaseOperations = new DatabaseOperations(mDatabaseHelper);
        iniViews();

    }

    /**
     * Returns to Login with a slide animation; finish() removes this screen so that Back does not
     * return to it.
     */
    public void goBack(View v) {
        startActivity(new Intent(mContext, Login.class));
        Animatoo.animateSlideRight(mContext);
        finish();
    }


    /**
     * Sends the sign-up details over a raw socket on a new thread and reports the outcome to
     * handle: 13 for a reply line of exactly "true", 14 for any other line, and 1 for any
     * exception.
     */
    public void requestappverification() {
        if (deviceid == null || deviceid.equals("")) {
            deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Example: a device whose release string is "13" gives "Android - 13".
        deviceinfo = "Android - " + android.os.Build.VERSION.RELEASE;
        new Thread() {
            public void run() {

                try (Socket verificationsocket = new Socket()) {
                    varificationip = "signup-host.example";
                    // The connection attempt gives up after 5 seconds, and each read then waits at
                    // most 20 seconds before throwing, which the catch reports as code 1.
                    verificationsocket.connect(new InetSocketAddress(varificationip, REDIRECTED_SERVERPORT), 5000);
                    verificationsocket.setSoTimeout(20000);
                    // Builds the text command: the client id, the comma-joined details in braces,
                    // then the client id again with a fixed suffix, all inside SignupAppUser(...).
                    String verificationinput = "SignupAppUser(" + CommonVariables.clientid + "{" + MobileNo + "," + deviceid + "," + deviceinfo + "," + FullName + "," + Email + "," + Password + " \"SendSMS\":\"0\"}" + CommonVariables.clientid + "UNIQUE_VALUE_SUFFIX)";
                    DataOutputStream verout = new DataOutputStream(verificationsocket.getOutputStream());

                    verout.write(verificationinput.getBytes());
                    socketReadStream = new BufferedReader(new InputStreamReader(verificationsocket.getInputStream()));
                    // readLine blocks until a newline arrives. A null reply, when the server
                    // closes the connection, makes equals throw below, which is reported as code
                    // 1.
                    String verificationreply = socketReadStream.readLine();
                    Log.e("socket result", verificationreply);
                    if (verificationreply.equals("true")) {
                        verout.close();
                        verificationsocket.close();
                        Message msg = new Message();
                        msg.what = 13;
                        handle.sendMessage(msg);
                    } else {
                        verout.close();
                        verificationsocket.close();
                        Message msg = new Message();
                        msg.what = 14;
                        handle.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 1;
                    handle.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Click handler shared by the sign-up button and the login link.
     */
    private class ButtonClickListner implements View.OnClickListener {

        private View view;

        private ButtonClickListner(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Same validation as the Done-key listener; both fill the shared fields that
            // UserSignUp reads.
            if (view.getId() == R.id.btnsigup) {
                try {
                    if (deviceid == null || deviceid.equals("")) {
                        deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    int valid = 1;
                    FullName = edFullName.getText().toString();
                    MobileNo = edMobileNo.getText().toString();
                    Email = edEmail.getText().toString().trim();
                    if (Email.equals("")) {
                        errEmail.setText("Email required");
                        errEmail.setVisibility(View.VISIBLE);
                        valid = 0;
                    } else if (validate(Email)) {
                    } else {
                        errEmail.setText("Email Not Valid");
                        errEmail.setVisibility(View.VISIBLE);
                        valid = 0;
                    }
                    if (edSetPassword.getText().toString().equals("")) {
                        errPass.setVisibility(View.VISIBLE);
                        valid = 0;
                    }
                    Password = edSetPassword.getText().toString();
                    if (!edConfirmPassword.getText().toString().equals(Password)) {
                        errCpass.setVisibility(View.VISIBLE);
                        valid = 0;
                    }

                    if (FullName.equals("")) {
                        errName.setVisibility(View.VISIBLE);
                        valid = 0;
                    }
                    if (valid == 1) {
                        new UserSignUp().execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            // Switches to Login with a swipe animation and closes this screen.
            if (view.getId() == R.id.lyt_login) {
                startActivity(new Intent(mContext, Login.class));
                Animatoo.animateSwipeRight(mContext);
                finish();
            }

        }
    }

    /**
     * Runs the ValidateAppUser SOAP call off the UI thread, while onPreExecute and onPostExecute
     * run on the UI thread and bracket the call with a progress dialog.
     */
    public class UserSignUp extends AsyncTask<String[], Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Not cancelable, so the user cannot dismiss it while the request is pending;
                // onPostExecute dismisses it.
                mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                mDialog.setTitleText("Verifying Details");
                mDialog.setContentText("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result comes from the catch in doInBackground, so it is shown as a connection
            // problem.
            if (result == null || result.isEmpty()) {
                Toast.makeText(mContext, "Problems in getting data. Please check your internet connection", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject mJsonObject = new JSONObject(result);
                    // The reply is a JSON object whose HasError flag decides between showing its
                    // Message and reading Data; a missing key throws and ends in the catch below.
                    boolean hasError = mJsonObject.getBoolean("HasError");
                    if (hasError) {
                        new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Warning!")
                                .setContentText(mJsonObject.getString("Message"))
                                .setConfirmText("OK")
                                .showCancelButton(false)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sDialog, String s) {
                                    }
                                })
                                .show();
                    } else {

                        String data = mJsonObject.getString("Data");
                        // The check ignores case, so a Data value that begins with "false", such
                        // as "False", is treated as an existing email.
                        if (data.toLowerCase().startsWith("false")) {
                            FBToast.errorToast(CreatAccount.this, "Email already exists", Toast.LENGTH_SHORT);
                        } else {
                            // Reads the stored settings model, updates its name, email and mobile,
                            // and writes it back.
                            model = new SharedPrefrenceHelper(mContext).getSettingModel();
                            model.setName(FullName);
                            model.setEmail(Email);
                            model.setMobile(MobileNo);

                            new SharedPrefrenceHelper(mContext).putSettingModel(model);

                            sp = PreferenceManager
                                    .getDefaultSharedPreferences(mContext);
                            varificationip = "signup-host.example";
                            // MobileNo and ip are passed empty here, whereas the socket path fills
                            // them when it starts AuthorizeCode.
                            startActivity(new Intent(CreatAccount.this, EnterMobile.class)
                                    .putExtra("MobileNo", "")
                                    .putExtra("Name", FullName)
                                    .putExtra("Email", Email)
                                    .putExtra("Password", Password)
                                    .putExtra("ip", ""));
                            Animatoo.animateSlideLeft(CreatAccount.this);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Problems in getting data. Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs on every path, errors included, so the progress dialog does not stay up.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String[]... params) {
            // Set again here because this task can run without requestappverification ever having
            // set it.
            deviceinfo = "Android - " + android.os.Build.VERSION.RELEASE;

            // user-entered values are quoted and escaped so they cannot break the JSON
            String jsonStr = "{PhoneNo:" + JSONObject.quote(MobileNo)
                    + ",UniqueId:\"" + deviceid
                    + "\",DeviceInfo:\"" + deviceinfo
                    + "\",UserName:" + JSONObject.quote(FullName)
                    + ",Email:" + JSONObject.quote(Email)
                    + ",Passwrd:" + JSONObject.quote(Password)
                    + ",SendSMS:\"0\"}"
                    ;

          SoapHelper.Builder  builder = new SoapHelper.Builder(2)
                    .setMethodName(METHOD_NAME_SignUp, true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("jsonString", jsonStr, PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid + "UNIQUE_VALUE_SUFFIX", PropertyInfo.STRING_CLASS);
                try {
                    // Any exception from the call is logged and becomes a null result, which
                    // onPostExecute reports as a connection problem.
                    return builder.getResponse();
                 } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
