/*
 * Signs a user in from an email and password screen and, on success, stores the account in
 * preferences and opens MainActivityNew. A tap on the login button or the keyboard's done action
 * reads both fields, looks the user up in the local database to fill MobileNo, varificationip and
 * Email, then runs the UserSignIn task. UserSignIn sends a SOAP request on a background thread and
 * handles the JSON reply on the UI thread, saving the profile, promotion and stored card data it
 * carries. A second route, requestappverification, asks a TCP server on a worker thread and
 * reports back to the main thread through the handle Handler with codes 1 to 3. Name, Password,
 * MobileNo and Email are shared fields written by the click handlers and read later by both
 * routes, so those handlers have to run first.
 */
package base.signup;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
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
import base.miscutilities.CardJudoModel;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Activity behind login_layout. iniViews must run after setContentView, because every view field
 * and listener is set up there.
 */
public class Login extends AppCompatActivity
{
    Button login;
    EditText edEmail, edSetPassword;
    String deviceid;
    String response;
    /**
     * Port for the socket that requestappverification opens to varificationip, which comes from
     * the matched local user row.
     */
    int REDIRECTED_SERVERPORT = 1101;
    String varificationip;
    SweetAlertDialog pdLoading;
    String MobileNo;
    SharedPreferences sp;
    String Name, Password, deviceinfo, ValidationCode, Email;
    /**
     * Rows returned by the local database; its first row supplies MobileNo, varificationip and
     * Email before sign-in.
     */
    List<UserModel> usermodel = new ArrayList<UserModel>();
    DatabaseOperations operations;
    Activity context = this;
    ImageView hidePass,showPass;
    LinearLayout registerLyt;
    TextView forgetPass;
    String SOAP_ACTION = "http://tempuri.org/GetRegistrationInfo";
    String NAMESPACE = "http://tempuri.org/";
    String METHOD_NAME = "GetRegistrationInfo";
    String URL = "http://taxi-service.example/Service1.asmx?";
    SettingsModel model;
    BufferedReader socketReadStream = null;
    /**
     * Fixed at 0, so only the first matching local row is ever read.
     */
    int userIndex = 0;
    /**
     * Progress dialog that UserSignIn owns: onPreExecute creates it and onPostExecute dismisses
     * it. The handle Handler dismisses pdLoading instead.
     */
    SweetAlertDialog mDialog;
    Context mContext = this;
    String METHOD_NAME_SignIn = "SigninAppUser";

    /**
     * Looks up the views, attaches the listeners and prefills the email field with the last name
     * that signed in successfully. If a listener runs before this method, it finds null view
     * fields.
     */
    public void iniViews()
    {
        login = (Button) findViewById(R.id.login);
        edEmail = (EditText) findViewById(R.id.edEmail);
        edSetPassword = (EditText) findViewById(R.id.edSetPassword);
        pdLoading = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        showPass=findViewById(R.id.showPass);
        hidePass=findViewById(R.id.hidePass);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        login.setOnClickListener(new ButtonClickListner(login));
        edSetPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's done action starts a sign-in. Other editor actions fall
                // through unchanged.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    try
                    {
                        // The device id is read once and cached. Later attempts reuse the stored
                        // value.
                        if (deviceid == null || deviceid.equals(""))
                            deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        Name = edEmail.getText().toString().trim();
                        Password = edSetPassword.getText().toString();
                        usermodel = new ArrayList<UserModel>();
                        // Local lookup by the entered name and password. When it finds nothing,
                        // MobileNo, varificationip and Email keep their old values, which may be
                        // null on a first attempt.
                        usermodel = new DatabaseOperations(new DatabaseHelper(getApplicationContext())).LoginUser(Name, Password);
                        if (usermodel.size() > 0)
                        {
                            MobileNo = usermodel.get(userIndex).getmobileno();
                            varificationip = usermodel.get(userIndex).getip();
                            Email = usermodel.get(userIndex).getEmail();
                        }
                        // check goes to 0 if either field is empty. Unlike the login button, this
                        // path shows one shared message for both cases.
                        int check = 1;
                        if (Name.equals(""))
                        {
                            check = 0;
                        }
                        else if (Password.equals(""))
                        {
                            check = 0;
                        }
                        if(check==0)
                        {
                            Toast.makeText(getApplicationContext(), "Invalid Email/Password", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            new UserSignIn().execute(new String[0][]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the event unconsumed, so the keyboard still does its
                // default done handling, such as closing.
                return false;
            }
        });
        // The eye icon only shows while the password field has focus. When focus leaves, both
        // icons are hidden and the text is masked again, so the password is never left visible off
        // focus.
        edSetPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    showPass.setVisibility(View.VISIBLE);
                }
                else
                {
                    showPass.setVisibility(View.GONE);
                    hidePass.setVisibility(View.GONE);
                    // Masks the text again, whichever icon was showing when focus left.
                    edSetPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        showPass.setOnClickListener(new ButtonClickListner(showPass));
        hidePass.setOnClickListener(new ButtonClickListner(hidePass));
        forgetPass=findViewById(R.id.forgetPass);
        forgetPass.setOnClickListener(new ButtonClickListner(forgetPass));
        registerLyt=findViewById(R.id.lyt_register);
        registerLyt.setOnClickListener(new ButtonClickListner(registerLyt));
        usermodel = new ArrayList<UserModel>();
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Loads every stored user into usermodel. The click handlers replace this list later with
        // the result of LoginUser.
        usermodel = new DatabaseOperations(new DatabaseHelper(getApplicationContext())).getUsers();
        // Userlogin is written only after a successful sign-in, so the email field is prefilled
        // with the last account that logged in.
        if (!sp.getString("Userlogin", "").equals(""))
        {
            edEmail.setText(sp.getString("Userlogin", ""));
        }
    }


    /**
     * Click handler, presumably wired from the layout, that simply closes this screen.
     */
    public void goBack(View v)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        iniViews();
    }

    /**
     * Checks the credentials over a raw TCP connection on its own thread and never touches views
     * directly. The result reaches the UI thread through handle as message 3 (server answered
     * true), 2 (any other line) or 1 (any exception). It uses the Name, Password and
     * varificationip fields, so a click handler must already have filled them.
     */
    public void requestappverification()
    {
        if (deviceid == null || deviceid.equals(""))
            deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceinfo = "Android - " + Build.VERSION.RELEASE;
        Thread verifyregistration = new Thread()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void run()
            {
                // try-with-resources closes the socket even when connecting or reading throws. The
                // explicit close calls in the branches below come first and are harmless.
                try (Socket socket = new Socket())
                {
                    // Gives up after 5 seconds if the connection cannot be made, and after 20
                    // seconds of waiting for a reply. Either timeout throws into the catch and
                    // produces message 1.
                    socket.connect((new InetSocketAddress(varificationip, REDIRECTED_SERVERPORT)), 5000);
                    socket.setSoTimeout(20000);
                    // Reads the phone number again from the database for these credentials,
                    // overwriting the value the click handler copied from usermodel.
                    MobileNo = new DatabaseOperations(new DatabaseHelper(getApplicationContext())).getPhoneNoByUser(Name, Password);
                    String request = "SigninAppUser(" + CommonVariables.clientid + "{" + MobileNo + "," + Name + "," + Password + "}" + CommonVariables.clientid + "4321orue)";
                    DataOutputStream os = new DataOutputStream(socket.getOutputStream());
                    os.write(request.getBytes());
                    socketReadStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the first line of the reply counts. If the server closes without
                    // sending a line, readLine returns null, the code below throws and message 1
                    // is sent.
                    String sReceivedLine = socketReadStream.readLine();
                    Log.i("socket result", sReceivedLine);
                    // An exact, case-sensitive match with "true" counts as verified. Any other
                    // text, "True" included, gives message 2.
                    if (sReceivedLine.equals("true"))
                    {
                        os.close();
                        socket.close();
                        Message msg = new Message();
                        msg.what = 3;
                        handle.sendMessage(msg);
                    }
                    else
                    {
                        os.close();
                        socket.close();
                        Message msg = new Message();
                        msg.what = 2;
                        handle.sendMessage(msg);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Network, timeout and null-reply failures all end up here as message 1.
                    Message msg = new Message();
                    msg.what = 1;
                    handle.sendMessage(msg);
                }
            }
        };
        verifyregistration.start();
    }

    /**
     * One listener class serves several views. The view passed to the constructor, not the clicked
     * v, decides which branch runs.
     */
    private class ButtonClickListner implements View.OnClickListener
    {
        private View view;

        private ButtonClickListner(View v)
        {
            view = v;
        }

        @Override
        public void onClick(View v)
        {
            // Same lookup as the keyboard path, but with a separate message for each empty field
            // so the user knows which one to fill.
            if (view.getId() == R.id.login)
            {
                try
                {
                    if (deviceid == null || deviceid.equals(""))
                        deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    Name = edEmail.getText().toString().trim();
                    Password = edSetPassword.getText().toString();
                    usermodel = new ArrayList<UserModel>();
                    usermodel = new DatabaseOperations(new DatabaseHelper(getApplicationContext())).LoginUser(Name, Password);
                    if (usermodel.size() > 0)
                    {
                        MobileNo = usermodel.get(userIndex).getmobileno();
                        varificationip = usermodel.get(userIndex).getip();
                        Email = usermodel.get(userIndex).getEmail();
                    }
                    // The email check comes first. If both fields are empty, only the email
                    // message appears.
                    if (Name.equals(""))
                    {
                        Toast.makeText(getApplicationContext(), "Please Enter Email Address", Toast.LENGTH_LONG).show();
                    }
                    else if (Password.equals(""))
                    {
                        Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        new UserSignIn().execute(new String[0][]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (view.getId() == R.id.showPass)
            {
                // Shows the password as plain text and swaps the icons, so only hidePass stays
                // visible.
                edSetPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // Changing the transformation resets the cursor. This puts it back at the end of
                // the text so typing continues where it left off.
                edSetPassword.setSelection(edSetPassword.getText().length());

                showPass.setVisibility(View.GONE);
                hidePass.setVisibility(View.VISIBLE);

            }
            else if (view.getId() == R.id.hidePass)
            {
                // Masks the password again and brings back the show icon.
                edSetPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                edSetPassword.setSelection(edSetPassword.getText().length());

                showPass.setVisibility(View.VISIBLE);
                hidePass.setVisibility(View.GONE);
            }
            else if (view.getId() == R.id.forgetPass)
            {
                // finish() takes Login off the back stack, so leaving ForgotPassword does not
                // return here.
                startActivity(new Intent(mContext,ForgotPassword.class));
                finish();
            }
            // A plain if, not else-if. Because each view has its own id, at most one branch still
            // acts per click.
            if (view.getId()==R.id.lyt_register)
            {
                startActivity(new Intent(mContext, CreatAccount.class));
                // Slide-left animation for the move to account creation. Login is then finished
                // the same way as for the forgot-password link.
                Animatoo.animateSlideLeft(mContext);
                finish();
            }
        }
    }

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread. That is what lets the socket thread show toasts and
     * start activities through it.
     */
    Handler handle = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Code 1 comes from the socket thread's catch: the connection, the timeout or the
            // reply failed.
            if (msg.what == 1)
            {
                try
                {
                    pdLoading.dismiss();
                    Toast.makeText(getApplicationContext(), "Connection Failed, Please check fields or internet connection", Toast.LENGTH_LONG).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (msg.what == 2)
            {
                try
                {
                    pdLoading.dismiss();
                    Toast.makeText(getApplicationContext(), "Not Verify", Toast.LENGTH_LONG).show();
                    // Code 2 means the server answered but not with true. The stored logged-in
                    // flag is cleared, so a previous session is not kept.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("IsUserlogin", false);
                    editor.commit();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (msg.what == 3)
            {
                try
                {
                    pdLoading.dismiss();
                    Toast.makeText(getApplicationContext(), "  Verify", Toast.LENGTH_LONG).show();
                    // Code 3 means verified. The name is saved for prefilling, the user is marked
                    // logged in and the main screen opens.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("Userlogin", Name);
                    editor.putBoolean("IsUserlogin", true);
                    editor.commit();

                    // Reads the stored settings, changes only name, mobile and email, then writes
                    // them back so the other settings are kept.
                    SettingsModel settingModel = new SharedPrefrenceHelper(Login.this).getSettingModel();
                    settingModel.setName(Name);
                    settingModel.setMobile(MobileNo.toString());
                    settingModel.setEmail(Email);
                    new SharedPrefrenceHelper(Login.this).putSettingModel(settingModel);
                    startActivity(new Intent(Login.this, MainActivityNew.class));
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Build.VERSION.SDK is the API level as a string, parsed to an int. Only the first back
        // press (repeat count 0) on API levels above 5 is consumed and sent to onBackPressed.
        // Repeats and other keys go to the default handling.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // finish() and then System.exit(0) end the whole process, not just this screen, so back
        // from login quits the app.
        finish();
        System.exit(0);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Shows custom_dialog with its title text empty. The window background is made transparent so
     * the layout's own background draws on its own.
     */
    public void showDialogue()
    {
        ViewGroup viewGroup = findViewById(android.R.id.content);

        // The content view is passed only so the layout parameters can be resolved. attachToRoot
        // is false because the builder adds the view itself.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dialogView);

        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positiveButton);
        TextView negativeButton = (TextView) dialogView.findViewById(R.id.negativeButton);
        TextView title=dialogView.findViewById(R.id.d_text);
        title.setText("");

        AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after create(), since getWindow() needs the dialog built. It clears the
        // default frame behind the custom layout.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();


    }

    // Escapes a value for use inside a quoted JSON string
    private static String escapeJson(String value)
    {
        // Null becomes an empty string, so a missing MobileNo is sent as "" rather than failing.
        if (value == null)
            return "";
        // Backslashes are doubled before quotes are escaped. Otherwise the backslash added in
        // front of each quote would be doubled as well. For example a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    //-------------------------------------------Logged In Asyn Task
    public class UserSignIn extends AsyncTask<String[], Void, String>
    {
        /**
         * Shows a progress dialog that cannot be cancelled before the background request runs.
         * After that, doInBackground runs off the UI thread and onPostExecute runs back on it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                mDialog.setTitleText("SignIn");
                mDialog.setContentText("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // A null or empty result means the SOAP call failed or returned nothing. That case is
            // reported as wrong credentials.
            if (result != null && !result.isEmpty())
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    // The reply is a JSON object. When HasError is true, its Message text is shown
                    // in an error dialog and nothing is stored.
                    if (json.getBoolean("HasError"))
                    {
                        new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Login Failed!")
                                .setContentText(json.getString("Message"))
                                .setConfirmText("OK")
                                .showCancelButton(false)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sDialog, String text) {
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        String response = json.getString("Data");
                        // A Data value of "true:" followed by a JSON user object is a full
                        // sign-in. A plain "true" only sets the login flags. Any other Data value
                        // stores nothing and shows no message.
                        if (response != null && response.startsWith("true:"))
                        {
                            try
                            {
                                // Splitting on "ue:" removes the "true:" prefix. For example
                                // true:{"UserName":"a"} splits into "tr" and {"UserName":"a"}, and
                                // index 1 is parsed.
                                JSONObject jsonUser = new JSONObject(response.split("ue:")[1]);

                                ArrayList<String> listUser = new ArrayList<>();
                                operations = new DatabaseOperations(new DatabaseHelper(mContext));
                                // Collects the local record for this name. When there is none, it
                                // falls back to the entered name, Email and MobileNo.
                                listUser.addAll(operations.getUser(Name));
                                if(listUser.size()==0){
                                    listUser.add(Name);
                                    listUser.add(Email);
                                    listUser.add(MobileNo);
                                }

                                // The server's profile fields overwrite the stored settings. A
                                // missing key throws JSONException, which goes to the catch below:
                                // a Login Failed toast and nothing saved.
                                model = new SharedPrefrenceHelper(mContext).getSettingModel();
                                model.setName(jsonUser.getString("UserName"));
                                model.setEmail(jsonUser.getString("Email"));
                                model.setMobile(jsonUser.getString("PhoneNo"));
                                model.setAddress(jsonUser.getString("Address"));
                                model.setPhone(jsonUser.getString("Telephone"));
                                // The password is taken from what the user typed, not from the
                                // reply.
                                model.setPassword(Password);
                                try{
                                    // JobPromotion is a JSON object held inside a string. If it is
                                    // missing or cannot be parsed, the exception is swallowed
                                    // before deletePromo runs, and the stored promotions stay as
                                    // they were.
                                    JSONObject promoJosn=new JSONObject(jsonUser.getString("JobPromotion"));
                                    // Old promotions are deleted before the new one is inserted,
                                    // so only the promotion from this reply is kept.
                                    operations.deletePromo();
                                    if(!promoJosn.equals("")&&!promoJosn.equals("PromotionCode")){

                                        operations.insertPromoCode(promoJosn.getString("PromotionCode"),
                                                promoJosn.getString("PromotionTitle"),
                                                promoJosn.getString("PromotionMessage"),
                                                promoJosn.getString("PromotionStartDateTime"),
                                                promoJosn.getString("PromotionEndDateTime"),
                                                promoJosn.getString("PromotionTypeID"),
                                                promoJosn.getString("Charges"));
                                    }

                                } catch (Exception e)
                                {

                                }


                                try
                                {
                                    // PickDetails holds five "<<<"-separated pieces, each with a
                                    // label prefix. An empty value leaves the stored card data as
                                    // it is.
                                    if (!jsonUser.getString("PickDetails").equals(""))
                                    {
                                        String[] pickDetails = jsonUser.getString("PickDetails").split("<<<");
                                        for (int i = 0; i < pickDetails.length; i++)
                                        {
                                            // Removes each known label prefix. "consumertoken|" is
                                            // lowercase, so removing "Token|" does not cut into
                                            // it.
                                            pickDetails[i] = pickDetails[i].replace("Token|", "");
                                            pickDetails[i] = pickDetails[i].replace("enddate|", "");
                                            pickDetails[i] = pickDetails[i].replace("consumer|", "");
                                            pickDetails[i] = pickDetails[i].replace("consumertoken|", "");
                                            pickDetails[i] = pickDetails[i].replace("lastfour|", "");
                                        }
                                        CardJudoModel judoModel = new CardJudoModel();
                                        // Piece 0 is the token, 1 the consumer reference, 2 the
                                        // consumer token, 3 the last four digits and 4 the end
                                        // date. Fewer than five pieces throws, and the catch below
                                        // skips saving the card.
                                        judoModel.setToken(pickDetails[0]);
                                        // An end date without a slash is treated as four digits in
                                        // a row and reformatted as two digits, slash, two digits.
                                        if (!pickDetails[4].contains("/"))
                                        {
                                            try
                                            {
                                                //04/20
                                                String[] digits = pickDetails[4].split("(?!^)");
                                                // The lookahead split gives single characters, so
                                                // "0420" becomes 0,4,2,0 and is joined as "04/20".
                                                // With fewer than four characters this throws, and
                                                // the date is kept as received.
                                                pickDetails[4] = digits[0] + digits[1] + "/" + digits[2] + digits[3];
                                            }
                                            catch (Exception e)
                                            {

                                            }
                                        }
                                        // The end date is stored either reformatted or exactly as
                                        // it came in.
                                        judoModel.setEndDate(pickDetails[4]);
                                        judoModel.setLastFour(pickDetails[3]);
                                        judoModel.setConsumerToken(pickDetails[2]);
                                        judoModel.setConsumerReference(pickDetails[1]);
                                        new SharedPrefrenceHelper(mContext).saveCardJudoModel(judoModel);
                                    }
                                }
                                catch (Exception e)
                                {

                                }

                                // If the signed-in email differs, ignoring case, from the stored
                                // member account email, that member account is cleared. Its
                                // account number, web id and address are blanked so they are not
                                // carried over to another user.
                                if (!model.getEmail().toLowerCase().equals(sp.getString("MEMBERACCEMAIL", "").toLowerCase()))
                                {
                                    sp.edit().putString("MEMBERACCEMAIL", "").putString("MEMBERACCNAME", "").putBoolean("IsMemberUserlogin", false).commit();
                                    model.setAccountNo("");
                                    model.setAccountWebID("");
                                    model.setAddress("");
                                }
                                // The settings are saved only after all edits, including the
                                // member-account clearing above.
                                new SharedPrefrenceHelper(mContext).putSettingModel(model);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("Userlogin", Name);
                                editor.putBoolean("IsUserlogin", true);
                                editor.commit();
                                mContext.startActivity(new Intent(mContext, MainActivityNew.class));
                                finish();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                FBToast.errorToast(mContext, "Login Failed!", Toast.LENGTH_SHORT);
                            }
                        }
                        else if (response.startsWith("true"))
                        {
                            // Plain "true" with no user data: the current settings are written
                            // back unchanged and only the login flags are set.
                            model = new SharedPrefrenceHelper(mContext).getSettingModel();
                            new SharedPrefrenceHelper(mContext).putSettingModel(model);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Userlogin", Name);
                            editor.putBoolean("IsUserlogin", true);
                            editor.commit();
                            mContext.startActivity(new Intent(mContext, MainActivityNew.class));
                            finish();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reply text that is not valid JSON, or a missing HasError or Data key, ends
                    // here.
                    FBToast.errorToast(mContext, "Login Failed!", Toast.LENGTH_SHORT);
                }
            }
            else
            {
                // Also reached when doInBackground caught an exception and returned null.
                FBToast.errorToast(mContext,"Email or Password is incorrect",Toast.LENGTH_SHORT);
            }

            // Runs after every branch above, so the progress dialog from onPreExecute is closed
            // whether the sign-in worked or not.
            if (mDialog != null)
            {
                mDialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String[]... params)
        {
            // Stays null if the SOAP call throws, and onPostExecute treats null as a failed login.
            String response=null;
            deviceinfo = "Android - " + Build.VERSION.RELEASE;
            // The typed login is sent as both UserName and Email. PickDetails set to yes asks the
            // reply to include the stored card data. Each value goes through escapeJson so quotes
            // and backslashes cannot break the string.
            String jsonString = "{PhoneNo:\"" + escapeJson(MobileNo) + "\",UserName:\"" + escapeJson(Name) + "\",Passwrd:\"" + escapeJson(Password) + "\",Email:\"" + escapeJson(Name) + "\",PickDetails:\"yes\"}";
            // Sends the client id, the JSON payload and a uniqueValue made of the client id
            // followed by a fixed suffix, the same form the socket request uses.
            SoapHelper.Builder builder = new SoapHelper.Builder(2)
                    .setMethodName(METHOD_NAME_SignIn, true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("jsonString", jsonString, PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid + "4321orue", PropertyInfo.STRING_CLASS);
            try
            {
                // Blocking network call, allowed here because doInBackground runs off the UI
                // thread.
                response = builder.getResponse();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return response;
        }
    }


    @Override
    protected void onDestroy()
    {
        // Removes any queued socket results so a late message is not handled after the activity
        // has been destroyed.
        super.onDestroy();
        try {
            if (handle != null) {
                handle.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
    }
}
