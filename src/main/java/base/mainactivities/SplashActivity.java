/*
 * Decides where the app goes at launch. onCreate prepares the local databases and reads the stored
 * vehicle count. On Android M and later it first makes sure fine location is granted, and when a
 * prompt is needed the rest of startup moves to onRequestPermissionsResult. Every path then makes
 * the same three-way choice. Online starts InitializeAppDb. Offline with no vehicles stored shows
 * a dialog that finishes the activity. Offline with vehicles stored either opens Start or Login,
 * chosen by the saved IsUserlogin flag, or starts InitializeAppDb, as a company check decides.
 */
package base.mainactivities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import base.databaseoperations.AddressesDatabase;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.databaseoperations.InitializeAppDb;
import base.signup.Login;
import base.signup.Start;

import com.eurosofttech.kingscars.R;

import java.io.IOException;
import java.util.List;

public class SplashActivity extends Activity {

    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private DatabaseHelper mDatabaseHelper;
    private DatabaseOperations mDatabaseOperations;
    /**
     * Request code used both by requestPermissions in onCreate and by the check in
     * onRequestPermissionsResult. It is not assigned in this class, so both see the int default of
     * 0, and any change must keep the two uses in step.
     */
    int REQUEST_LOCATION;
    SharedPreferences sp;

    private static final int INITIAL_REQUEST = 1337;
    /**
     * Derived as 1337 + 1 = 1338.
     */
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 1;
    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Number of vehicles in the local database, read once in onCreate. Zero with no network means
     * the app cannot go on offline.
     */
    int vcount;

    /**
     * Walks every running service that ActivityManager reports (Integer.MAX_VALUE asks for no
     * limit) and returns true on the first whose component class name equals serviceClassName
     * exactly and case-sensitively. Returns false when none match or the list is empty.
     * serviceClassName must be non-null and fully qualified, since equals is called on it against
     * full class names.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {

            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {

                return true;
            }

        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The helper must exist before DatabaseOperations wraps it, and both must exist before
        // vcount is read below.
        mDatabaseHelper = new DatabaseHelper(this);
        mDatabaseOperations = new DatabaseOperations(mDatabaseHelper);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before any branch because every offline path tests it against zero.
        vcount = mDatabaseOperations.getvehiclesCount();

        // A failure to create the addresses database only prints the IOException, and startup
        // continues either way.
        try {
            AddressesDatabase addressesDatabase = new AddressesDatabase(this);
            addressesDatabase.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runtime permissions exist only from Android M, so older versions skip the location
        // prompt and go straight to the network decision.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only fine location is checked. When it is missing, startup stops here: the dialog
            // cannot be cancelled, and its OK button raises the system request whose answer
            // resumes the flow in onRequestPermissionsResult.
            if (!canAccessLocation()) {
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission")
                        .setMessage("Location access is required to show map within the app.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            } else {

                if (isNetworkAvailable()) {
                    // Posting to a Handler created on the main thread runs InitializeAppDb after
                    // onCreate returns rather than inside it.
                    new Handler().post(new Runnable() {
                        public void run() {
                            new InitializeAppDb(SplashActivity.this,true).execute();
                        }
                    });
                }else if (vcount == 0 && !isNetworkAvailable()) {
                    // Offline with no vehicles stored: the app cannot go on, so OK closes the
                    // dialog and finishes the activity. This dialog is not cancellable, so OK is
                    // the only way out.
                    new AlertDialog.Builder(this).setCancelable(false).setTitle("No Internet Connection").setMessage("You need an active internet connection for this app")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                }else {
                    // Offline with vehicles stored. When the name matches one of the three listed,
                    // the user goes to Start if the IsUserlogin preference is false or absent, and
                    // to Login if it is true. Otherwise InitializeAppDb runs with the stored data.
                    if ("companyone".equals("companytwo")
                            || "companyone".equals("companythree")
                            || "companyone".equalsIgnoreCase("Companyfour")) {

                        if (!sp.getBoolean("IsUserlogin", false)){
                            startActivity(new Intent(this,Start.class));
                        }else {
                            startActivity(new Intent(this,Login.class));
                        }


                    } else {
                        new InitializeAppDb(this,true).execute();

                    }
                }

            }


        } else {

            // Same three-way choice as the Android M path, without the location check.
            // InitializeAppDb is executed directly here rather than posted.
            if (isNetworkAvailable()) {
                new InitializeAppDb(this,true).execute();
            }else if (vcount == 0 && !isNetworkAvailable()) {
                // Unlike the Android M dialog, this one is cancellable, so pressing back dismisses
                // it without finishing the activity.
                new AlertDialog.Builder(this).setTitle("No Internet Connection").setMessage("You need active internet connection for this app")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).show();
            }else {

                if ("companyone".equals("companytwo")
                        || "companyone".equals("companythree")
                        || "companyone".equalsIgnoreCase("Companyfour")) {

                    if (!sp.getBoolean("IsUserlogin", false)){
                        startActivity(new Intent(this,Start.class));
                    }else {
                        startActivity(new Intent(this,Login.class));
                    }

                } else {
                    new InitializeAppDb(this,true).execute();

                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Checks ACCESS_FINE_LOCATION only. The coarse permission has its own check in
     * canAccessCourseLocation.
     */
    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean canAccessCourseLocation() {
        return(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(this, perm));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to the prompt raised from onCreate are handled. Other request codes are
        // ignored and the splash screen stays as it is.
        if (requestCode == REQUEST_LOCATION) {
            // The length check covers an interrupted request, which delivers empty arrays. Granted
            // or not, the same network decision follows, so a denial does not stop startup.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isNetworkAvailable()) {
                    new InitializeAppDb(this,true).execute();
                }else if (vcount == 0 && !isNetworkAvailable()) {
                    new AlertDialog.Builder(this).setTitle("No Internet Connection").setMessage("You need active internet connection for this app")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                }else {
                    if ("companyone".equals("companytwo")
                            || "companyone".equals("companythree")
                            || "companyone".equalsIgnoreCase("Companyfour")) {

                        if (!sp.getBoolean("IsUserlogin", false)){
                            startActivity(new Intent(this,Start.class));
                        }else {
                            startActivity(new Intent(this,Login.class));
                        }


                    } else {
                        new InitializeAppDb(this,true).execute();

                    }
                }


            } else {
                // Denied or interrupted: the decision below mirrors the granted branch step for
                // step.
                if (isNetworkAvailable()) {
                    new InitializeAppDb(this,true).execute();
                }else if (vcount == 0 && !isNetworkAvailable()) {
                    new AlertDialog.Builder(this).setTitle("No Internet Connection").setMessage("You need active internet connection for this app")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                }else {
                    if ("companyone".equals("companytwo")
                            || "companyone".equals("companythree")
                            || "companyone".equalsIgnoreCase("Companyfour")) {

                        if (!sp.getBoolean("IsUserlogin", false)){
                            startActivity(new Intent(this,Start.class));
                        }else {
                            startActivity(new Intent(this,Login.class));
                        }


                    } else {
                        new InitializeAppDb(this,true).execute();

                    }
                }

            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so the null check must
     * come before isConnected. The result is true only for a network that is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
