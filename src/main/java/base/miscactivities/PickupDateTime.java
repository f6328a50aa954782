/*
 * Sets up a 24-hour time picker and a date picker that cannot go before today, both starting ten
 * minutes ahead. Done builds a Calendar from the two pickers, formats it with
 * CommonVariables.getDateFormat(3) in Locale.US, splits the text at its space, closes the dialog
 * and then passes the intent to the listener given to setOnSetResultListener. Cancel only closes,
 * and with no listener Done also just closes.
 */
package base.miscactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import base.CommonVariables;
import base.OnSetResult;

import com.eurosofttech.kingscars.R;

/**
 * Asks the pickup date and time (ten minutes from now at first). Done hands back an intent with
 * "date" (dd/MM/yyyy) and "time" (HH:mm), the two halves of CommonVariables.getDateFormat(3).
 */
public class PickupDateTime extends DialogFragment implements View.OnClickListener {

    private OnSetResult mListener;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public PickupDateTime() {
    }

    public void setOnSetResultListener(OnSetResult listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.pickupdatetime, container, false);
        mDatePicker = (DatePicker) view.findViewById(R.id.pickupDatePicker);
        mTimePicker = (TimePicker) view.findViewById(R.id.pickupTimePicker);
        mTimePicker.setIs24HourView(true);

        Calendar c = Calendar.getInstance();
        // Calendar.add carries over: at 23:55 this gives 00:05, and the date picker then shows the
        // next day.
        c.add(Calendar.MINUTE, 10);
        // The minimum is one second before now, so today stays selectable and earlier days do not;
        // the time picker has no such limit, so an earlier hour today can still be chosen.
        mDatePicker.setMinDate(System.currentTimeMillis() - 1000);
        mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        view.findViewById(R.id.pickupDateTimeDone).setOnClickListener(this);
        view.findViewById(R.id.pickupDateTimeCancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pickupDateTimeDone) {
            Calendar c = Calendar.getInstance();
            // DatePicker months start at 0 like Calendar's, so they pass straight through; seconds
            // are set to 0.
            c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                    mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
            // Locale.US keeps the digits ASCII, and the split relies on the format having a single
            // space between the date part and the time part.
            String[] dateTime = new SimpleDateFormat(CommonVariables.getDateFormat(3), Locale.US)
                    .format(c.getTime()).split(" ");
            Intent data = new Intent();
            data.putExtra("date", dateTime[0]);
            data.putExtra("time", dateTime[1]);
            // The dialog is closed first; the listener then receives the intent.
            dismiss();
            if (mListener != null)
                mListener.setResult(data);
        } else {
            dismiss();
        }
    }
}
