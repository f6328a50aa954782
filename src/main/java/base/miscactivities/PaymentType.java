/*
 * Shows a dialog where the user picks cash or account payment, saving the choice in the settings
 * model read and written through SharedPrefrenceHelper. onCreateView inflates the layout, routes
 * four views to onClick, and calls InitializeUi to highlight the stored type. onClick reloads the
 * settings on each click, writes changes back with putSettingModel, and pops the fragment back
 * stack once a choice is saved. Account can be picked only while the settings report verified.
 */
package base.miscactivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import com.eurosofttech.kingscars.R;

public class PaymentType extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_payment_type, container, false);

        view.findViewById(R.id.btnClear).setOnClickListener(this);
        view.findViewById(R.id.btnManage).setOnClickListener(this);
        view.findViewById(R.id.txtCash).setOnClickListener(this);
        view.findViewById(R.id.layAccount).setOnClickListener(this);

        // Account payment is not offered for the manorcar site
        if ("canarywharf".equals("manorcar")){
            view.findViewById(R.id.layAccount).setVisibility(View.INVISIBLE);
        }

        InitializeUi(view);
        return view;
    }


    /**
     * Marks the stored payment type as selected; when it is null or neither "Cash" nor "Account",
     * both views keep their current selected state.
     */
    private void InitializeUi(View view){
        SharedPrefrenceHelper helper = new SharedPrefrenceHelper(getActivity());
        SettingsModel settingsModel = helper.getSettingModel();
        String type = settingsModel.getPaymentType();
        if(type !=null){
            if(type.equals("Cash")){
                view.findViewById(R.id.txtCash).setSelected(true);
                view.findViewById(R.id.layAccount).setSelected(false);
            }else if(type.equals("Account")){
                view.findViewById(R.id.txtCash).setSelected(false);
                view.findViewById(R.id.layAccount).setSelected(true);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Settings are read again on every click rather than kept in a field, so each branch edits
        // and saves the latest stored values.
        final SharedPrefrenceHelper helper = new SharedPrefrenceHelper(getActivity());
        final SettingsModel userSettings = helper.getSettingModel();
        if(v.getId() == R.id.btnClear){

            new AlertDialog.Builder(getActivity())
                    .setTitle("Confirm")
                    .setMessage("Are you sure you want to clear data?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing drops verification and blanks the credentials, and the type
                            // falls back to Cash because Account needs a verified state in the
                            // layAccount branch below.
                            userSettings.setVerified(false);
                            userSettings.setLoginID("");
                            userSettings.setAccountWebID("");
                            userSettings.setAccountNo("");
                            userSettings.setPassword("");
                            userSettings.setPaymentType("Cash");
                            helper.putSettingModel(userSettings);
                            Toast.makeText(getActivity(), "Account details cleared.", Toast.LENGTH_SHORT).show();
                            // Here v is btnClear, so clearing hides itself and shows btnManage in
                            // its place.
                            v.setVisibility(View.GONE);
                            getView().findViewById(R.id.btnManage).setVisibility(View.VISIBLE);
                            // Reruns the selection so the view reflects the Cash type just saved.
                            InitializeUi(getView());}})
                    .setNegativeButton("No", null).show();


        } else if(v.getId() == R.id.btnManage){
            new ManageAccount().show(getFragmentManager(), null);


        }else if(v.getId() == R.id.txtCash){
            userSettings.setPaymentType("Cash");
            helper.putSettingModel(userSettings);
            getFragmentManager().popBackStack();
        }else if(v.getId() == R.id.layAccount){
            // Unverified users get a toast and the dialog stays open, so they must go through
            // ManageAccount first.
            if(userSettings.isVerified()){
                userSettings.setPaymentType("Account");
                helper.putSettingModel(userSettings);
                getFragmentManager().popBackStack();
            }else{
                Toast.makeText(getActivity(), "Please Manage Account First" , Toast.LENGTH_SHORT).show();
            }
        }
    }
}
