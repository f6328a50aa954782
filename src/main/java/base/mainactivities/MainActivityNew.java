/*
 * Hosts a navigation drawer of five sections and a content frame that holds one section fragment
 * at a time. Picking a drawer row, or calling onItemClick directly with a position, builds a new
 * fragment, swaps it into the frame under the tag "current" and closes the drawer. While alive the
 * instance is kept in the static CommonVariables.AppMainActivity. Back closes an open drawer
 * first, then leaves from Home, and otherwise returns to Home.
 */
package base.mainactivities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import base.CommonVariables;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.HomeFragment;

import com.eurosofttech.kingscars.R;

/**
 * The main screen: a drawer of the app's sections and the content frame that shows the chosen one.
 * Position 99 of onItemClick is the way back to the home screen (PaymentActivity's Done).
 */
public class MainActivityNew extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String[] MENU = {"Home", "My Bookings", "Favourites", "Payment", "Info"};

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        // A static reference to this instance; onDestroy clears it only while it still points
        // here.
        CommonVariables.AppMainActivity = this;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, MENU));
        mDrawerList.setOnItemClickListener(this);

        Intent intent = getIntent();
        // Either extra opens the bookings list instead of Home. It is tested before
        // savedInstanceState, so a recreated activity whose intent carries such an extra shows the
        // bookings list again.
        if (intent.getBooleanExtra("bookingfrag", false) || intent.getBooleanExtra("bookingConfirmed", false)) {
            ShowBookingList();
        } else if (savedInstanceState == null) {
            // Home is shown only on a fresh start, because on recreation the fragment manager
            // restores the fragment already in the frame. The null parent and view do no harm,
            // since onItemClick reads only the position.
            onItemClick(null, null, 0, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new BookingsActivity();
                break;
            case 2:
                fragment = new FavouritiesActivity();
                break;
            case 3:
                fragment = new PaymentActivity();
                break;
            case 4:
                fragment = new InfoActivity();
                break;
            // Position 0 and any unmatched value, such as the 99 sent by onBackPressed, give Home,
            // so row order in MENU must match these cases.
            default:
                fragment = new HomeFragment();
                break;
        }
        showFragment(fragment);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private void showFragment(Fragment fragment) {
        // Replace, with no back stack entry, so the frame holds one section and Back never steps
        // to the previous section. The tag lets onBackPressed find the shown fragment, and
        // allowing state loss lets this run after the state is saved, though such a change may not
        // be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "current").commitAllowingStateLoss();
    }

    public void ShowBookingList() {
        showFragment(new BookingsActivity());
    }

    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is still connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /** Asks the passenger's name, email and mobile, which a booking needs, and stores them. */
    public void showUserDetailsPopUp() {
        // The model is read once, and Save writes the same object back with the three fields
        // changed.
        final SharedPrefrenceHelper helper = new SharedPrefrenceHelper(this);
        final SettingsModel model = helper.getSettingModel();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = field(layout, "Name", model.getName());
        final EditText email = field(layout, "Email", model.getEmail());
        final EditText mobile = field(layout, "Mobile No", model.getMobile());
        new AlertDialog.Builder(this)
                .setTitle("Your Details")
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Name and mobile are required and email may be empty; on a blank one the
                        // dialog still closes, as an AlertDialog button dismisses it, and nothing
                        // is stored.
                        if (name.getText().toString().trim().isEmpty() || mobile.getText().toString().trim().isEmpty()) {
                            Toast.makeText(MainActivityNew.this, "Please enter your name and mobile number", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        model.setName(name.getText().toString().trim());
                        model.setEmail(email.getText().toString().trim());
                        model.setMobile(mobile.getText().toString().trim());
                        helper.putSettingModel(model);
                    }
                }).show();
    }

    private EditText field(LinearLayout layout, String hint, String value) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setText(value);
        layout.addView(editText);
        return editText;
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0
                || getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            onItemClick(null, null, 99, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have registered itself in its own onCreate, so the field is
        // cleared only if it still holds this one.
        if (CommonVariables.AppMainActivity == this) {
            CommonVariables.AppMainActivity = null;
        }
        super.onDestroy();
    }
}
