/*
 * Shows contact details and the app version, and fills the contact fields from a SOAP call that
 * GetWebInfo starts when the view is created. A good reply is split into four parts, shown and
 * saved to the database, while an empty or unparsable reply falls back to the saved values.
 * Tapping the phone row splits the number text at separators and offers each part to the dialer;
 * the back button toggles the drawer and pops the back stack.
 */
package base.mainactivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;

import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;

import java.io.IOException;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

public class InfoActivity extends Fragment implements View.OnClickListener {
	/**
	 * Splits at a comma, backslash, slash or hyphen, e.g. "0123/0456-789" gives three numbers.
	 */
	public static final String REGEX_NUMBER_SEPERATORS ="[\\,\\\\\\/\\-]";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.info_activity, container, false);

		root.findViewById(R.id.layout_phone).setOnClickListener(this);
		root.findViewById(R.id.imgBack).setOnClickListener(this);

		// Shown as "V 1.0" when the package lookup fails.
		String version = "1.0";
		try
		{
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		((TextView)root.findViewById(R.id.txtVersion)).setText("V " + version);

		// Returning true consumes every touch on the root, so taps do not reach views behind this
		// screen.
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Started on each view creation; its result fills views found through getView in
		// onPostExecute.
		new GetWebInfo().execute();
		return root;
	}
	
	@Override
	public void onClick(View view){
		if (view.getId() == R.id.layout_phone){

			// The number is read from the txtCall inside the tapped row, and each part is trimmed
			// of surrounding spaces before dialing.
			String number = ((TextView)view.findViewById(R.id.txtCall)).getText().toString();
			final String[] numbers = number.split(REGEX_NUMBER_SEPERATORS);

			if (numbers != null && numbers.length > 0){
				new AlertDialog.Builder(getActivity())
						.setTitle("Select Number")
						.setItems(numbers,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// ACTION_DIAL only opens the dialer with the number filled in; the
								// user still places the call.
								Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numbers[which].trim(), null));
								startActivity(dial);
							}
						})
						.show();
			}
			else {
				Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null));
				startActivity(dial);
			}
		}else if (view.getId() == R.id.imgBack){
			((MainActivityNew)getActivity()).toggleDrawer();
			getFragmentManager().popBackStack();
		}
	}
	
	private class GetWebInfo extends AsyncTask<Void, Void, String>{

		private ProgressDialog mProgress;
		private static final String METHOD_NAME = "GetInfo";
		private static final String SOAP_ACTION = "http://tempuri.org/GetInfo";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A failure building the dialog is logged and the task goes on without it;
			// onPostExecute checks mProgress for null.
			try {
				mProgress = new ProgressDialog(getActivity());
				mProgress.setMessage("Please Wait");
				mProgress.setTitle("Getting Information");
				mProgress.show();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
            try
            {
                // Sends the client id to GetInfo; IO, XML or null failures are logged and give the
                // empty string, which onPostExecute treats as no reply.
                return new SoapHelper.Builder(2)
                        .setMethodName(METHOD_NAME)
                        .setSoapAction(SOAP_ACTION)
                        .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("encKey", CommonVariables.clientid + "YOUR_ENC_KEY_SUFFIX", PropertyInfo.STRING_CLASS)
                        .getResponse();
            }catch (IOException | XmlPullParserException | NullPointerException ex){
                ex.printStackTrace();
            }
			return "";
		}

		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);
			if(mProgress!=null)
				mProgress.dismiss();
			// The screen was left before the answer came: there is nothing to fill.
			if (getActivity() == null)
				return;

			// No response from the service: fall back to the stored info
			if (s == null || s.isEmpty()){
				// The stored array is read by index 0 to 3 as phone, email, website and
				// powered-by, the order inserInfo saves them in.
				DatabaseOperations operations = new DatabaseOperations(new DatabaseHelper(getActivity()));
                String[] info = operations.getInfoValues();
                if (info == null){
                    return;
                }else{
                    try {
						((TextView) getView().findViewById(R.id.txtCall)).setText(info[0]);
						((TextView) getView().findViewById(R.id.txtEmail)).setText(info[1]);
						((TextView) getView().findViewById(R.id.txtWebsite)).setText(info[2]);
						((TextView) getView().findViewById(R.id.txtPoweredby)).setText(info[3]);
					}catch (NullPointerException ex){
						ex.printStackTrace();
					}
                }
				return;
            }
			try
			{
				JSONObject jsoinObj=new JSONObject(s);

				// A reply with HasError true leaves the fields as they are, without the stored
				// fallback.
				boolean isError=jsoinObj.getBoolean("HasError");

				if(!isError)
				{
					String data= jsoinObj.getString("Data");

					String[] infos=data.split(">>", -1);

					if(infos != null && infos.length >= 4)
					{
						try {
							((TextView) getView().findViewById(R.id.txtCall)).setText(infos[0]);
							((TextView) getView().findViewById(R.id.txtEmail)).setText(infos[1]);
							if(infos[2].equals(null) || infos[2].equals("")){
								getView().findViewById(R.id.layout_powered).setVisibility(View.GONE);
							}else {
								((TextView) getView().findViewById(R.id.txtWebsite)).setText(infos[2]);
							}
							((TextView) getView().findViewById(R.id.txtPoweredby)).setText(infos[3]);
							// Saving the four parts lets a later failed call show them through the
							// fallback above.
							DatabaseOperations operations = new DatabaseOperations(new DatabaseHelper(getActivity()));
							operations.inserInfo(infos[0], infos[1], infos[2], infos[3]);
						}catch (NullPointerException ex){
							ex.printStackTrace();
						}
					}
				}
			}
			catch (Exception e)
			{
				// A reply that is no JSON or lacks its fields falls back to the stored info too.
				onPostExecute("");
			}



		}
	}	
}
