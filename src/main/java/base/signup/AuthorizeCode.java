/*
 * Runs the sign-up code check. It receives the new user's details by Intent and collects a code,
 * either typed into the pin field or delivered by SMS. It sends that code with the details to the
 * AuthorizeAppUser SOAP call through SignUp_AuthCode. Background work reports back only through
 * the handle Handler, whose message codes decide the UI reaction: 1 connection failure, 2
 * unreadable reply, 3 rejected code, 4 success, 13 code resent, 14 resend failed. On success the
 * account goes into the local database and preferences. A one-minute countdown gates the resend
 * button.
 */
package base.signup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.MainActivityNew;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.miscutilities.SmsBroadcastReceiver;
import base.newui.Default_Payment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.eurosofttech.kingscars.R;
import com.poovam.pinedittextfield.SquarePinField;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class AuthorizeCode extends Activity implements SmsBroadcastReceiver.Listener {
	Button btnVerify;
	SweetAlertDialog pdLoading;
	EditText input;
	SquarePinField inputPin;
	TextView tvCodeSent;
	TextView tvMobileNo;
	String Email;
	String FullName;
	String Password;
	String ConfirmPassword;
	String MobileNo;
	/**
	 * Filled by the verify click or by onTextReceived, then read by SignUp_AuthCode and stored
	 * with the local account on success.
	 */
	String ValidationCode;
	Button btnRes, btnResendLabel;
	private Button btnCountdown;
	LinearLayout resendLyt;
	/**
	 * Only requestappverification assigns this, from the thread that owns the socket.
	 */
	BufferedReader socketReadStream = null;
	/**
	 * Filled lazily from Settings.Secure.ANDROID_ID by whichever request runs first, and reused
	 * afterwards.
	 */
	String deviceid;
	String deviceinfo;
	/**
	 * Copied from CommonVariables.Clientip at creation; it is the socket host in
	 * requestappverification and is stored with the account on success.
	 */
	String varificationip;
	private SharedPreferences sp;
	private SmsBroadcastReceiver smsBroadcastReceiver;
	private CountDownTimer countDownTimer;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the READ_SMS request.
	 */
	private static final int SMS_PERMISSION_CODE = 8963;
	/**
	 * Reads the sign-up extras, binds the views, starts the resend countdown at once and wires the
	 * resend and verify buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_code);
		Intent in = getIntent();
		inputPin = findViewById(R.id.squareField);
		// A missing extra leaves its field null; SignUp_AuthCode later sends such a value as the
		// text "null".
		try {
			Email = in.getStringExtra("Email");
			Password = in.getStringExtra("Password");
			FullName = in.getStringExtra("Name");
			MobileNo = in.getStringExtra("MobileNo");
			varificationip = CommonVariables.Clientip;
		} catch (Exception e) {
			e.printStackTrace();
		}
		btnVerify = findViewById(R.id.btnok);
		pdLoading = new SweetAlertDialog(AuthorizeCode.this, SweetAlertDialog.PROGRESS_TYPE);
		input = findViewById(R.id.userInput);
		tvCodeSent = findViewById(R.id.tvmobile);
		tvMobileNo = findViewById(R.id.tvmobileNo);
		input.setSelection(input.getText().toString().length());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		btnRes = (Button) findViewById(R.id.btnresend);
		btnResendLabel = (Button) findViewById(R.id.btnresendtxt);
		btnSecondsLabel = (Button) findViewById(R.id.btnresend2);
		btnCountdown = (Button) findViewById(R.id.btnresend3);
		resendLyt = (LinearLayout) findViewById(R.id.resendLyt);

		// The countdown runs before any code can be resent, so the resend button starts hidden.
		startTimer();

		btnRes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResendDialogue();
			}
		});

		tvCodeSent.setText("We have sent you a verification code on your number ");
		tvMobileNo.setText(MobileNo);

		btnVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code comes from the square pin field, not from the plain EditText bound
				// above.
				ValidationCode = inputPin.getText().toString().trim();
				// Codes under five characters start verification, for example "1234" (length 4);
				// "12345" or longer only shows the re-enter toast.
				if (ValidationCode.length() < 5) {
					pdLoading.setTitleText("Validating Code....");
					pdLoading.show();
					verificationafterregistration();
				} else {
					Toast.makeText(getApplicationContext(), "Re-enter Code", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public boolean isSmsPermissionGranted() {
		return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Created on the thread that builds the activity, so messages sent from worker threads and
	 * AsyncTasks are handled on the UI thread.
	 */
	Handler handle = new Handler() {
		// Every branch except 4 dismisses the progress dialog and shows a toast; 13 also restarts
		// the resend countdown. Codes with no branch are ignored.
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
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
					Toast.makeText(getApplicationContext(), "Try Again", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 4) {
				try {
					if (pdLoading != null)
						pdLoading.dismiss();
					DatabaseHelper db= new DatabaseHelper(getApplicationContext());
					DatabaseOperations operations = new DatabaseOperations(db);
					// The account row is written before the login flags so local data exists once
					// IsUserlogin is true.
					operations.INSERTAccount(FullName,"1",ValidationCode,varificationip,Email,MobileNo,Password);
					sp =
							PreferenceManager.getDefaultSharedPreferences(AuthorizeCode.this);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("Userlogin", Email);
					editor.putBoolean("IsUserlogin", true);
					editor.putString("ISAuthorized", "1");
					editor.commit();
					SettingsModel settingsModel = new SharedPrefrenceHelper(AuthorizeCode.this).getSettingModel();
					// Defaults to "1" when the key is absent, which counts as cash only.
					String paymentTypes = sp.getString("PaymentTypes", "1");
					// A single value (no comma) is mapped to one payment type before opening
					// MainActivityNew. A list such as "1,3" splits into two parts, so the user
					// gets Default_Payment to choose instead.
					if (paymentTypes.equals("1") || paymentTypes.split(",").length == 1) {
						if (paymentTypes.equals("1"))
							settingsModel.setPaymentType("cash");
						else if (paymentTypes.equals("3"))
							settingsModel.setPaymentType("credit card");
						else if (paymentTypes.equals("4"))
							settingsModel.setPaymentType("card in car");
						else if (paymentTypes.equals("2"))
							settingsModel.setPaymentType("account");
						startActivity(new Intent(AuthorizeCode.this, MainActivityNew.class));
					} else {
						startActivity(new Intent(AuthorizeCode.this, Default_Payment.class));
					}
					// A "true=<id>" reply carries the server user id. For "true=57" the split
					// gives "57", and the payment type is then forced to cash, overriding the
					// mapping above. For "true=" the split yields a single element, the catch
					// swallows the index error and the settings are not saved.
					if (msg.obj != null && msg.obj.toString().toLowerCase().startsWith("true=")) {
						try {
							String id = msg.obj.toString().split("=")[1];
							settingsModel.setMobile(MobileNo);
							settingsModel.setPaymentType("cash");
							settingsModel.setUserServerID(id);
							new SharedPrefrenceHelper(AuthorizeCode.this).putSettingModel(settingsModel);
						} catch (Exception e) {
						}
					} else {
						settingsModel.setMobile(MobileNo);
						new SharedPrefrenceHelper(AuthorizeCode.this).putSettingModel(settingsModel);
					}
					Animatoo.animateSlideLeft(AuthorizeCode.this);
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
			} else if (msg.what == 13) {
				try {
					pdLoading.dismiss();
					FBToast.infoToast(getApplicationContext(), "Code sent successfully", Toast.LENGTH_LONG);
					startTimer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 14) {
				try {
					pdLoading.dismiss();
					FBToast.errorToast(getApplicationContext(), "please try again", Toast.LENGTH_LONG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	Button btnSecondsLabel = null;

	/**
	 * Alternative way to request a code: a raw socket on port 1101 of varificationip. It uses a 5
	 * s connect timeout and a 20 s read timeout, and sends one '='-joined line with the number,
	 * device id and OS version.
	 */
	public void requestappverification() {
		if (deviceid == null || deviceid.equals("")) {
			deviceid = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		deviceinfo = "Android - " + android.os.Build.VERSION.RELEASE;
		Thread td = new Thread() {
			@Override
			public void run() {
				try (Socket my_socket = new Socket()) {
					SocketAddress socketAddress = new InetSocketAddress(varificationip, 1101);
					my_socket.connect(socketAddress, 5000);
					my_socket.setSoTimeout(20000);

					String request = "request app verification code" + "=" + MobileNo + "=" + deviceid + "=" + deviceinfo;
					DataOutputStream out = new DataOutputStream(my_socket.getOutputStream());

					out.write(request.getBytes());

					socketReadStream = new BufferedReader(new InputStreamReader(my_socket.getInputStream()));
					// Reads a single reply line. Exactly "true" reports code 13 and anything else
					// 14. A null line (the server closed) throws in the calls below and lands in
					// the catch as code 1.
					final String res = socketReadStream.readLine();
					Log.i("socket result", res);
					if (res.equals("true")) {
						out.close();
						my_socket.close();
						Message message = new Message();
						message.what = 13;
						handle.sendMessage(message);
					} else {
						out.close();
						my_socket.close();
						Message message = new Message();
						message.what = 14;
						handle.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 1;
					handle.sendMessage(message);
				}
			}
		};
		td.start();
	}

	/**
	 * SMS listener callback. The received text becomes the code and is sent straight to the
	 * server, without the length check or the progress dialog the verify button uses.
	 */
	@Override
	public void onTextReceived(String text) {
		ValidationCode = text;
		new SignUp_AuthCode().execute();
	}

	/**
	 * Fills the device fields, then starts SignUp_AuthCode from a new thread. Any exception while
	 * starting it reports code 1.
	 */
	public void verificationafterregistration() {
		try {
			if (deviceid == null || deviceid.equals("")) {
				deviceid = Settings.Secure.getString(this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			deviceinfo = "Android - " + Build.VERSION.RELEASE;

			Thread td = new Thread() {
				@Override
				public void run() {
					try {
						new SignUp_AuthCode().execute();
					} catch (Exception e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 1;
						handle.sendMessage(message);
					}
				}
			};
			td.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears ISAuthorized so the pending-authorisation state is dropped, then returns to Login and
	 * closes this screen.
	 */
	public void goBack(View v) {
		if (sp == null) {
			sp = PreferenceManager.getDefaultSharedPreferences(AuthorizeCode.this);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ISAuthorized", "");
		editor.commit();
		startActivity(new Intent(AuthorizeCode.this, Login.class));
		Animatoo.animateSlideLeft(this);
		finish();
	}

	/**
	 * Sends the code and sign-up details to AuthorizeAppUser and turns the JSON reply into a
	 * Handler message.
	 */
	class SignUp_AuthCode extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Keys are written unquoted while values are quoted. A null field becomes the quoted text
		 * "null" through String.valueOf.
		 */
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
			// values are quoted and escaped so user input cannot break the JSON
			String json = "{Code:" + JSONObject.quote(String.valueOf(ValidationCode))
					+ ",PhoneNo:" + JSONObject.quote(String.valueOf(MobileNo))
					+ ",UserName:" + JSONObject.quote(String.valueOf(FullName))
					+ ",Email:" + JSONObject.quote(String.valueOf(Email))
					+ ",Passwrd:" + JSONObject.quote(String.valueOf(Password)) + ",Address:\"\"}";
			SoapHelper.Builder builder = new SoapHelper.Builder(2)
					.setMethodName("AuthorizeAppUser", true)
					.addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
					.addProperty("jsonString", json, PropertyInfo.STRING_CLASS)
					.addProperty("uniqueValue", CommonVariables.clientid + "4321orue", PropertyInfo.STRING_CLASS);

			try {
				return builder.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
				e.printStackTrace();
				Message message = new Message();
				message.what = 1;
				handle.sendMessage(message);
				return null;
			}
		}

		/**
		 * Expects JSON with HasError, Message and Data. HasError shows the server message in a
		 * dialog whose OK sends code 3. Data "true" sends 4, Data starting with "true=" (any case)
		 * sends 4 carrying the string, any other Data sends 3, and a parse failure sends 2.
		 */
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("HasError")) {
						(new SweetAlertDialog(AuthorizeCode.this, SweetAlertDialog.ERROR_TYPE))
								.setTitleText("Invalid Code!")
								.setContentText(json.getString("Message"))
								.setConfirmText("OK")
								.showCancelButton(false)
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
										Message message = new Message();
										message.what = 3;
										handle.sendMessage(message);
									}

									@Override
									public void onClick(SweetAlertDialog sDialog, String inputText) {
									}
								})
								.show();
					} else {
						final String response_Str = json.getString("Data");
						if (response_Str.equals("true")) {
							Message message = new Message();
							message.what = 4;
							handle.sendMessage(message);
						} else if (response_Str.toLowerCase().startsWith("true=")) {
							Message message = new Message();
							message.what = 4;
							message.obj = response_Str;
							handle.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 3;
							handle.sendMessage(message);
						}
					}
				} catch (Exception e) {
					Message message = new Message();
					message.what = 2;
					handle.sendMessage(message);
				}
			} else {
				Message message = new Message();
				message.what = 2;
				handle.sendMessage(message);
			}
			// Runs on every path, while the posted message is handled only after this method
			// returns, so the dialog may be dismissed twice.
			if (pdLoading != null) {
				pdLoading.dismissWithAnimation();
			}
		}
	}

	/**
	 * Asks ResendAuthCode to send a new code to MobileNo with the device id and OS version. It
	 * reports 13 only when HasError is false and Data is exactly "true"; a null result reports 1,
	 * and every other case reports 14.
	 */
	class Resend_AuthCode extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
			// Device fields are refreshed here as well, because a resend can happen before any
			// other request has filled them.
			deviceinfo = "Android - " + Build.VERSION.RELEASE;
			if (deviceid == null || deviceid.equals("")) {
				deviceid = Settings.Secure.getString(AuthorizeCode.this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			String json = "{PhoneNo:" + JSONObject.quote(String.valueOf(MobileNo)) + ",UniqueId:\"" + deviceid
					+ "\",DeviceInfo:\"" + deviceinfo + "\"}";
			SoapHelper.Builder builder = new SoapHelper.Builder(2)
					.setMethodName("ResendAuthCode", true)
					.addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
					.addProperty("jsonString", json, PropertyInfo.STRING_CLASS)
					.addProperty("uniqueValue", CommonVariables.clientid + "4321orue", PropertyInfo.STRING_CLASS);
			try {
				return builder.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
				e.printStackTrace();
				Message message = new Message();
				message.what = 1;
				handle.sendMessage(message);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("HasError")) {
						Message message = new Message();
						message.what = 14;
						handle.sendMessage(message);
					} else {
						final String response_Str = json.getString("Data");
						if (response_Str.equals("true")) {
							Message message = new Message();
							message.what = 13;
							handle.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 14;
							handle.sendMessage(message);
						}
					}
				} catch (Exception e) {
					Message message = new Message();
					message.what = 14;
					handle.sendMessage(message);
				}
			} else {
				Message message = new Message();
				message.what = 1;
				handle.sendMessage(message);
			}
		}
	}

	/**
	 * Hides the resend button behind a 60,000 ms countdown that ticks every second. Each tick
	 * shows whole seconds left, so 59,400 ms shows "59". When it finishes, the countdown row is
	 * hidden and the resend button is shown and enabled.
	 */
	public void startTimer() {
		resendLyt.setVisibility(View.VISIBLE);
		btnRes.setVisibility(View.GONE);
		countDownTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btnCountdown.setText("" + millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				resendLyt.setVisibility(View.GONE);
				btnRes.setVisibility(View.VISIBLE);
				btnRes.setClickable(true);
				btnRes.setEnabled(true);
			}
		}.start();

	}

	/**
	 * Stops the latest countdown. It unregisters the SMS receiver only if permission handling
	 * created one; any unregister error is swallowed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		try {
			if (smsBroadcastReceiver != null) {
				unregisterReceiver(smsBroadcastReceiver);
			}
		} catch (Exception e) {

		}
	}


	/**
	 * Confirms the number before resending. "Yes" resends to the current MobileNo; the cancel
	 * button opens an input dialog for a new number.
	 */
	public void showResendDialogue() {
		new SweetAlertDialog(AuthorizeCode.this, SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(MobileNo)
				.setContentText("Is this your correct mobile number?")
				.setConfirmText("Yes")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						new Resend_AuthCode().execute();
					}

					@Override
					public void onClick(SweetAlertDialog sDialog, String inputText) {
					}
				})
				.setCancelText("Re-enter Mobile No")
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						new SweetAlertDialog(AuthorizeCode.this, SweetAlertDialog.INPUT_TYPE)
								.setTitleText("Enter Mobile Number")
								.setConfirmText("Send Code")
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog, String inputText) {
										// MobileNo is replaced before the server answers, so later
										// verification and the saved account use the new number
										// even if the resend fails.
										MobileNo = inputText;
										// Empty input keeps the dialog open with a toast; nothing
										// is sent.
										if (MobileNo.length() == 0) {
											Toast.makeText(AuthorizeCode.this, "Enter Mobile Number", Toast.LENGTH_SHORT).show();
										} else {
											tvCodeSent.setText("We have sent you a verification code on your number ");
											tvMobileNo.setText(MobileNo);
											sDialog.dismissWithAnimation();
											new Resend_AuthCode().execute();
										}
									}

									@Override
									public void onClick(SweetAlertDialog sDialog) {
									}
								})
								.showCancelButton(true)
								.setCancelText("Cancel")
								.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismissWithAnimation();
									}

									@Override
									public void onClick(SweetAlertDialog sDialog, String inputText) {
										sDialog.dismissWithAnimation();
									}
								})
								.show();
					}

					@Override
					public void onClick(SweetAlertDialog sDialog, String inputText) {
					}
				})
				.show();
	}

	private void requestReadAndSendSmsPermission() {
		ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_SMS);
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_SMS}, SMS_PERMISSION_CODE);
	}

	/**
	 * Registers the SMS receiver only when the READ_SMS request came back granted and the
	 * permission check agrees. onDestroy later unregisters it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SMS_PERMISSION_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (isSmsPermissionGranted()) {
						smsBroadcastReceiver = new SmsBroadcastReceiver();
						registerReceiver(smsBroadcastReceiver,
								new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
					}
				}
			}
		}
	}
}
