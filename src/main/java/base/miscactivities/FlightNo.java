/*
 * Dialog asking an airport pickup's flight number and origin, or a tick meaning the passenger is
 * already at the airport. Done builds the result from these, Skip sends none, and both dismiss the
 * dialog and pass the outcome to the OnSetResult listener, if set.
 */
package base.miscactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import base.OnSetResult;

import com.eurosofttech.kingscars.R;

/**
 * Asks the flight details of an airport pickup: flight number and where it comes from, or that
 * the passenger is already at the airport. Done hands back "keyFlightNo" and "keyComingFrom";
 * Skip hands back null (the caller then returns the airport alone).
 */
public class FlightNo extends DialogFragment implements View.OnClickListener {

    private OnSetResult mListener;
    private EditText mFlightText, mComingFromText;
    /**
     * When ticked, the checkbox overrides both text fields.
     */
    private CheckBox mAtAirport;

    public FlightNo() {
    }

    public void setOnSetResultListener(OnSetResult listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.flightno, container, false);
        mFlightText = (EditText) view.findViewById(R.id.flightNoText);
        mComingFromText = (EditText) view.findViewById(R.id.flightComingFromText);
        mAtAirport = (CheckBox) view.findViewById(R.id.flightAtAirport);
        view.findViewById(R.id.flightNoDone).setOnClickListener(this);
        view.findViewById(R.id.flightNoSkip).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for Skip or any click other than Done.
        Intent data = null;
        if (v.getId() == R.id.flightNoDone) {
            data = new Intent();
            if (mAtAirport.isChecked()) {
                // A fixed sentence in place of a flight number, with an empty origin.
                data.putExtra("keyFlightNo", "Already at airport.");
                data.putExtra("keyComingFrom", "");
            } else {
                String flight = mFlightText.getText().toString().trim();
                // A blank flight number shows a toast and returns before dismiss, so the dialog
                // stays open and the listener is not called.
                if (flight.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter flight no", Toast.LENGTH_SHORT).show();
                    return;
                }
                data.putExtra("keyFlightNo", flight);
                // The origin is optional and may be empty.
                data.putExtra("keyComingFrom", mComingFromText.getText().toString().trim());
            }
        }
        dismiss();
        // With no listener set the outcome is dropped.
        if (mListener != null)
            mListener.setResult(data);
    }
}
