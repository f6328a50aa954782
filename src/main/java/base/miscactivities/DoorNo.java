/*
 * Dialog asking for a door number, with the address it belongs to shown above the field. Done and
 * Skip both dismiss it and hand an Intent to the OnSetResult listener, if one is set.
 */
package base.miscactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import base.OnSetResult;

import com.eurosofttech.kingscars.R;

/**
 * Asks the door (house or flat) number of an address. The optional argument "keyDoorNumber" is
 * the address it is for. Done hands back "keyDoorNumber" with the text typed, Skip with "".
 */
public class DoorNo extends DialogFragment implements View.OnClickListener {

    /**
     * Serves twice: as the argument key for the address and as the result key for the number.
     */
    public static final String KEY_DOOR_NUMBER = "keyDoorNumber";
    private OnSetResult mListener;
    private EditText mDoorText;

    public DoorNo() {
    }

    public void setOnSetResultListener(OnSetResult listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is embedded rather than shown as a dialog.
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.doorno, container, false);
        mDoorText = (EditText) view.findViewById(R.id.doorNoText);
        String address = getArguments() != null ? getArguments().getString(KEY_DOOR_NUMBER) : null;
        ((TextView) view.findViewById(R.id.doorNoAddress)).setText(address != null ? address : "");
        view.findViewById(R.id.doorNoDone).setOnClickListener(this);
        view.findViewById(R.id.doorNoSkip).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // Done gives the trimmed text, which may itself be empty; any other clicked view, that is
        // Skip, gives an empty string.
        data.putExtra(KEY_DOOR_NUMBER, v.getId() == R.id.doorNoDone ? mDoorText.getText().toString().trim() : "");
        dismiss();
        // Without a listener the result is dropped.
        if (mListener != null)
            mListener.setResult(data);
    }
}
