/*
 * Fetches the app's start-up data from a SOAP service in the background, then parses it on the UI
 * thread and stores it locally. The vehicle list is written to the local database, and settings
 * are saved to the default shared preferences and to static fields in CommonVariables. When
 * isFinish is true, the vehicle images are then downloaded one at a time with Glide and saved as
 * PNG files, and the app opens the authorization, login or main screen. The fields sp and edit,
 * the vehicleImages queue and the imageIndex counter are shared across these steps. They are
 * filled in the order doInBackground, onPostExecute, downloadVehicleImages.
 */
package base.databaseoperations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import base.CommonVariables;
import base.mainactivities.MainActivityNew;
import base.miscutilities.Config;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.signup.AuthorizeCode;
import base.signup.Login;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.support.parser.SoapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance runs once as an AsyncTask; every retry path builds a fresh instance instead of
 * re-executing this one.
 */
public class InitializeAppDb extends AsyncTask<Void, Void, String> {
    private Activity mContext;
    private ProgressDialog mProgress;
    /**
     * Passed to setMethodName in both request branches of doInBackground.
     */
    private static String METHOD_NAME = "GetInitialDetailsFromDispatch";
    /**
     * Written from Data.BaseAddress.Coordinate only after a successful response, so both stay ""
     * until then.
     */
    public static String LAT = "", LNG = "";
    /**
     * False shows the progress dialog and stops after saving the data. True skips the dialog and
     * continues into the image download and navigation. Every retry button passes true.
     */
    private boolean isFinish = false;
    /**
     * Filled with "name=url" entries while the vehicle list is parsed, then consumed in order by
     * downloadVehicleImages.
     */
    ArrayList<String> vehicleImages = new ArrayList<String>();
    public InitializeAppDb(Activity mContext, boolean isfinish) {
        this.mContext = mContext;
        this.isFinish = isfinish;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {

            // The dialog exists only when isFinish is false; the dismiss at the end checks for
            // null because of this.
            if (!isFinish) {
                mProgress = new ProgressDialog(mContext);
                mProgress.setTitle("Fetching Vehicle List");
                mProgress.setMessage("Please Wait..");
                mProgress.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {

            // Opened on every result, including error results, because the vehicle and promotion
            // tables are rewritten further down.
            DatabaseOperations dbOperator = new DatabaseOperations(new DatabaseHelper(mContext));
            sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Both flags are reset to "0" before the result is even checked, so this happens on
            // success, error and empty responses alike.
            sp.edit().putString("isStationLoaded", "0").putString("isStoreLoaded", "0")
                    .commit();
            // An empty or null result means doInBackground had no response body or caught an
            // exception that had no message.
            if (s != null && !s.isEmpty()) {
                try {
                    // Matches the "Error : " prefix that doInBackground's catch block builds; OK
                    // closes the hosting activity.
                    if(s.toLowerCase().startsWith("error")){
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Error").setMessage("" + s)
                                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mContext.finish();
                            }

                        }).show();

                    }else {

                        // Any other text is expected to be a JSON envelope with HasError, Message
                        // and Data; text that is not JSON throws JSONException and shows the toast
                        // below.
                        JSONObject mainJSON = new JSONObject(s);
                        if (mainJSON.getBoolean("HasError")) {
                            new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Try Again")
                                    .setContentText(mainJSON.getString("Message"))
                                    .setCancelText("Exit!")
                                    .setConfirmText("Retry")
                                    .showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            // The retry uses isFinish true, so no progress dialog
                                            // appears and a successful retry goes on to download
                                            // the images and navigate.
                                            new InitializeAppDb(mContext, true).execute();
                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sDialog, String s) {
                                        }

                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();

                                            mContext.finish();
                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sDialog, String s) {
                                        }
                                    })
                                    .show();
                        } else {
                            // Data holds JSON encoded as a string, so it is parsed a second time
                            // rather than read with getJSONObject.
                            JSONObject dataJSON = new JSONObject(mainJSON.getString("Data"));
                            JSONArray vehicleArray = dataJSON.getJSONArray("VehicleList");

                            // The table is emptied first so it mirrors only this response. A
                            // missing key inside the loop throws JSONException, which leaves only
                            // the vehicles inserted before that point.
                            dbOperator.deleteVehicle(); // clearing prev vehicle data
                            for (int i = 0; i < vehicleArray.length(); i++) {
                                JSONObject vehicleObject = vehicleArray.getJSONObject(i);
                                String vehicleName = vehicleObject.getString("Name");
                                // Compared case-insensitively, so "Shopping Collection" is also
                                // skipped. It is skipped before being queued, so it is neither
                                // stored nor downloaded.
                                if(vehicleName.toLowerCase().equals("shopping collection")) {
                                    continue;
                                }
                                String maxPassenger = vehicleObject.getString("TotalPassengers");
                                String maxLuggage = vehicleObject.getString("TotalLuggages");
                                String maxhandLuggage = vehicleObject.getString("TotalHandLuggages");
                                String sortOrder = vehicleObject.getString("SortOrderNo");
                                String vehicleImage = vehicleObject.getString("VehicleImage");

                                // Queued as "name=url" and split at the first "=" when
                                // downloading; an empty url gives an empty element [1].
                                vehicleImages.add(vehicleName+"="+vehicleImage);
                                // getString returns the text "null" for a JSON null, so a vehicle
                                // without a sort order is stored as 0.
                                if (sortOrder.equals("null"))
                                    sortOrder = "0";

                                dbOperator.insertVehicle(vehicleName, maxPassenger, maxLuggage, maxhandLuggage, sortOrder);
                            }


                            sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // The static key is later checked for non-emptiness before the app
                            // leaves this screen.
                            CommonVariables.GOOGLE_API_KEY = dataJSON.getString("MapKey");
                            // Clientip is optional here; when it is missing, the previous static
                            // value is kept and that value is what gets saved below.
                            try {
                                CommonVariables.Clientip = dataJSON.getString("Clientip");
                            }catch (JSONException e){e.printStackTrace();}

                            // Read before any of these preferences are written; a missing
                            // BaseAddress or Coordinate throws JSONException, which means none of
                            // the settings below get saved.
                            JSONObject coordinateJSON = dataJSON.getJSONObject("BaseAddress").getJSONObject("Coordinate");
                            edit = sp.edit();
                            edit.putString("googlemapkey", dataJSON.getString("MapKey"));
                            edit.putString("Clientip",CommonVariables.Clientip);
                            // optString gives "" for an absent key, so absent flags are stored as
                            // empty strings rather than being left unset.
                            edit.putString(Config.PaymentTypes, dataJSON.optString("PaymentTypes"));
                            try {
                                edit.putString("enableSignup", dataJSON.optString("enableSignup"));
                                edit.putString("isVia", dataJSON.optString("isVia"));
                                edit.putString(Config.ShowFares, dataJSON.optString("showFares"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            try {
                                edit.putString(Config.ShoppingEnabled, dataJSON.optString("shoppingEnabled"));
                                edit.putString(Config.ShoppingNotice, dataJSON.optString("shoppingNotice"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try{
                                // optInt yields 0 when the key is absent or not numeric, and the
                                // int widens to the float that is stored; for example, 25 is
                                // stored as 25.0f.
                                edit.putFloat(Config.maxMilesLimit,dataJSON.optInt("maxMilesLimit"));
                            }catch (Exception e){
                                e.printStackTrace();
                                // This fallback writes an int under the same key that the success
                                // path writes as a float.
                                edit.putInt(Config.maxMilesLimit,0);
                            }

                            // commit writes synchronously, so these values are on disk before the
                            // coordinates and optional blocks run.
                            edit.commit();
                            LAT = coordinateJSON.getString("Lat");
                            LNG = coordinateJSON.getString("Lng");


                            try {
                                // The three Judo values are stored only when JudoId is non-empty.
                                // If the JudoId key is absent, getString throws and Gateway is
                                // skipped as well, because it is in the same try.
                                if (dataJSON.getString("JudoId") != null && !dataJSON.getString("JudoId").equals("")) {
                                    edit.putString(Config.JudoId, dataJSON.getString("JudoId"));
                                    edit.putString(Config.JudoSecret, dataJSON.getString("JudoSecret"));
                                    edit.putString(Config.JudoToken, dataJSON.getString("JudoToken"));
                                    edit.commit();
                                }
                                // Runs whether or not JudoId was empty, provided the JudoId key
                                // exists.
                                edit.putString(Config.Gateway, dataJSON.getString("Gateway"));
                                edit.commit();


                            } catch (Exception que) {
                            }
                            try {
                                // A missing ApplyPromotion key is ignored and leaves the
                                // previously saved value.
                                edit.putString(Config.ApplyPromotion, dataJSON.getString("ApplyPromotion"));
                                edit.commit();


                            } catch (Exception que) {
                            }
                            try {
                                // getJSONObject throws when JobPromotion is absent or not an
                                // object. That also skips CallConnect, which shares this try.
                                JSONObject jobPromotion = dataJSON.getJSONObject("JobPromotion");
                                if (jobPromotion != null && !jobPromotion.equals("") && !jobPromotion.equals("PromotionCode")) {
                                    // The promotion table is cleared and then holds just this
                                    // single promotion.
                                    dbOperator.deletePromo();
                                    dbOperator.insertPromoCode(jobPromotion.getString("PromotionCode"),
                                            jobPromotion.getString("PromotionTitle"),
                                            jobPromotion.getString("PromotionMessage"),
                                            jobPromotion.getString("PromotionStartDateTime"),
                                            jobPromotion.getString("PromotionEndDateTime"),
                                            jobPromotion.getString("PromotionTypeID"),
                                            jobPromotion.getString("Charges"));
                                }
                                // The call-connect host, credentials, port and enabled flag are
                                // saved under the Drv* preference keys.
                                JSONObject callConnect = dataJSON.getJSONObject("CallConnect");
                                if (callConnect != null && !callConnect.equals("")) {

                                    // sp is normally already set by doInBackground; this re-reads
                                    // it if not.
                                    if (sp == null) {
                                        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    }
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("DrvConnectHost", callConnect.getString("CallConnectHostName"));
                                    editor.putString("DrvConnectPass", callConnect.getString("CallConnectPassword"));
                                    editor.putString("DrvConnectPort", callConnect.getString("CallConnectPort"));
                                    editor.putString("DrvConnectUsername", callConnect.getString("CallConnectUserName"));
                                    // getBoolean throws if IsCallConnectActive is missing or not a
                                    // boolean, after the four strings are queued but before
                                    // commit, so none of them are written.
                                    editor.putBoolean("DrvConnectEnabled", callConnect.getBoolean("IsCallConnectActive"));
                                    editor.commit();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only JSON problems reach here; other runtime exceptions fall through to the
                    // outer retry dialog.
                    Toast.makeText(mContext, "Error fetching vehicles", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Shown for an empty or null result; the vehicle table and settings are left as
                // they were.
                Toast.makeText(mContext, "Please check internet connection and sync later", Toast.LENGTH_SHORT).show();
            }

            // With isFinish false nothing in this method opens another screen. With isFinish true
            // the chain runs even after an error result, and it then ends in the retry dialog or
            // navigation based on what is stored.
            if(isFinish){

                // The list may be empty if parsing failed, in which case navigation is decided at
                // once from the database and the static key.
                downloadVehicleImages(vehicleImages);
            }


            // Dismissed last, after all synchronous work; the image downloads go on after this.
            if (mProgress != null)
                mProgress.dismiss();

        }catch (Exception e) {
            // Reached by any non-JSON exception in the block above, such as a failure while
            // building the dialogs or a database error; it offers the same retry-or-exit choice.
            new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Try Again")
                    .setContentText("Failed to sync data from server!")
                    .setCancelText("Exit!")
                    .setConfirmText("Retry")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            new InitializeAppDb(mContext, true).execute();
                        }

                        @Override
                        public void onClick(SweetAlertDialog sDialog, String s) {
                        }

                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();

                            mContext.finish();
                        }

                        @Override
                        public void onClick(SweetAlertDialog sDialog, String s) {
                        }
                    })
                    .show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {

            // sp is assigned here first, so onPostExecute and downloadVehicleImages can rely on
            // it.
            sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // A logged-in user sends the server ID from the saved settings model; otherwise an
            // empty customer ID is sent.
            if(sp.getBoolean("IsUserlogin", false)){
                SharedPrefrenceHelper sph = new SharedPrefrenceHelper(mContext);
                SettingsModel settings = sph.getSettingModel();

                return new SoapHelper.Builder(2)
                        .addProperty("defaultclientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                        .addProperty("hashKey", "YOUR_HASH_KEY", PropertyInfo.STRING_CLASS)
                        .addProperty("customerId",  settings.getUserServerID(), PropertyInfo.STRING_CLASS)
                        .setMethodName(METHOD_NAME, true).getResponse();

            }else {
                return new SoapHelper.Builder(2)
                        .addProperty("defaultclientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                        .addProperty("hashKey", "YOUR_HASH_KEY", PropertyInfo.STRING_CLASS)
                        .addProperty("CustomerId", "", PropertyInfo.STRING_CLASS)
                        .setMethodName(METHOD_NAME, true).getResponse();

            }
        } catch (IOException | XmlPullParserException|NullPointerException e) {
            e.printStackTrace();
            // A non-null message becomes "Error : message", which onPostExecute detects through
            // its lowercase "error" prefix. A null message returns null, which leads to the
            // connection toast.
            if(e.getMessage()!=null){
                return "Error : "+e.getMessage();
            }else{
                return null;
            }

        }
    }

    /**
     * Shared between the background step and the UI steps; edit is reused for several commits in
     * onPostExecute.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edit;

    /**
     * Returns true once the bitmap is written to the app's private files directory, and false
     * after logging any exception. The file name is the lowercased vehicle name plus ".png", so
     * "Saloon" becomes saloon.png.
     */
    public boolean saveImageToInternalStorage(String image,Bitmap bmap) {

        try {

            // Deletes any existing file for this name first; its boolean result is not checked.
            removeFile(image);
            // Use the compress method on the Bitmap object to write image to the OutputStream
            try (FileOutputStream fos = mContext.openFileOutput(image.toLowerCase() + ".png", Context.MODE_PRIVATE)) {

                // Writing the bitmap to the output stream
                bmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // The try-with-resources block closes the stream before true is returned.
            return true;
        } catch (Exception e) {
            Log.e("saveToInternalStorage()", String.valueOf(e.getMessage()));
            return false;
        }
    }


    /**
     * Returns true when the file was deleted or did not exist, and false only when a delete
     * attempt fails.
     */
    public boolean removeFile(String name)
    {
        boolean deleted = false;
        File filesDir = mContext.getFilesDir();
        File file = new File(filesDir, name + ".png");
        if (file.exists( ))
        {
            deleted = file.delete( );
        }
        else
        {
            deleted = true;
        }
        return deleted;
    }


    /**
     * Position in the image queue; it only ever increases and is never reset, so a second call on
     * the same instance starts past the end.
     */
    int imageIndex=0;
    // Downloads the vehicle images one after another, then opens the next screen
    public void downloadVehicleImages(final ArrayList<String> carList){
        // Each load starts the next one from its callback, so the downloads run one after another,
        // never in parallel.
        if(imageIndex<carList.size()){
            // The limit of 2 splits only at the first "=", so "Estate=img?id=5" gives ["Estate",
            // "img?id=5"].
            final String[] carlistitem=carList.get(imageIndex).split("=", 2);
            Glide.with(mContext)
                    .load(carlistitem[1])
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                            imageIndex++;
                            downloadVehicleImages(carList);
                            // Returning false lets Glide go on with its own failure handling.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                            // Returning false lets the bitmap reach the SimpleTarget below, which
                            // saves it.
                            return false;
                        }
                    })
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            // The save result is ignored; the chain advances whether or not the
                            // file was written.
                            saveImageToInternalStorage(carlistitem[0],resource);
                            imageIndex++;
                            downloadVehicleImages(carList);

                        }
                    });
        }else {
            // Reached once the index has passed the last entry, or at once when the queue is
            // empty.
            if(imageIndex>=carList.size()-1){
                DatabaseOperations dbOperator = new DatabaseOperations(new DatabaseHelper(mContext));
                String vehicleNames[] = dbOperator.getAllVehiclesNames();
                // The app moves on only if at least one vehicle is stored and a map key was set;
                // otherwise the retry dialog is shown.
                if(vehicleNames.length>0&&!CommonVariables.GOOGLE_API_KEY.equals("")) {
                    SharedPrefrenceHelper sph;
                    SettingsModel settings;
                    // An "ISAuthorized" value of "0" sends the saved profile fields and the client
                    // IP to the authorization screen.
                    if(sp.getString("ISAuthorized", "").equals("0")){

                        sph = new SharedPrefrenceHelper(mContext);
                        settings = sph.getSettingModel();
                        mContext.startActivity(new Intent(mContext, AuthorizeCode.class)
                                .putExtra("MobileNo", settings.getMobile())
                                .putExtra("Name", settings.getName())
                                .putExtra("Email", settings.getEmail())
                                .putExtra("address", settings.getAddress())
                                .putExtra("telno", settings.getPhone())
                                .putExtra("Password", settings.getPassword())
                                .putExtra("ip", CommonVariables.Clientip));

                        mContext.finish();
                    }else if(!sp.getBoolean("IsUserlogin", false)){
                        if(!sp.getString("enableSignup","1").equals("0")) {
                            mContext.startActivity(new Intent(mContext, Login.class));
                            mContext.finish();
                        }else{
                            Intent intent = new Intent(mContext, MainActivityNew.class);
                            mContext.startActivity(intent);
                            mContext.finish();
                        }
                    }else{
                        // A logged-in, authorized user goes straight to the main screen.
                        Intent intent = new Intent(mContext, MainActivityNew.class);
                        mContext.startActivity(intent);
                        mContext.finish();
                    }



                }else {
                    // Retry starts a new task with isFinish true, and Exit closes the activity.
                    new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Try Again")
                            .setContentText("Failed to sync data from server!")
                            .setCancelText("Exit!")
                            .setConfirmText("Retry")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    new InitializeAppDb(mContext, true).execute();
                                }

                                @Override
                                public void onClick(SweetAlertDialog sDialog, String s) {
                                }

                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();

                                    mContext.finish();
                                }

                                @Override
                                public void onClick(SweetAlertDialog sDialog, String s) {
                                }
                            })
                            .show();
                }

            }

        }
    }


}
