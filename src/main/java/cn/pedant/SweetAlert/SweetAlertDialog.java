/*
 * Builds a dialog whose look is fixed by the type given at construction and whose texts and
 * listeners come from chained setters. Setters only store values until onCreate has found the
 * views; onCreate then reveals the icon, progress bar or input fields for the type and calls
 * updateViews, which applies the stored texts and button rules, and every later setter call
 * reapplies them at once. Both buttons report to onClick, which picks the via, flight, input or
 * plain confirm callback by type and otherwise closes or cancels the dialog.
 */
package cn.pedant.SweetAlert;

import android.content.Context;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's alert dialog: a title, a content text, an icon by type, confirm and cancel buttons.
 * Besides the message types it has a progress type and three input types: 6 (one text field,
 * confirm passes its text), 9 (via name and phone) and 10 (flight number, coming from and
 * "already at the airport").
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Type codes passed to the constructor; 4, 7 and 8 are not defined, and a code that onCreate
     * does not match shows no icon or field, just like NORMAL_TYPE.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;
    public static final int INPUT_TYPE = 6;
    public static final int VIA_DETAIL_TYPE = 9;
    public static final int FLIGHT_TYPE = 10;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);

        /** Called instead of the one-argument variant by the confirm button of type 6, with the typed text. */
        void onClick(SweetAlertDialog sweetAlertDialog, String inputText);
    }

    public interface OnSweetViaDetailListener {
        void onClick(SweetAlertDialog sweetAlertDialog, String name, String phone);
    }

    public interface OnSweetFlightListener {
        /** same is "0" when the passenger is already at the airport, else "1". */
        void onClick(SweetAlertDialog sweetAlertDialog, String flightno, String comingfrom, String same);
    }

    /**
     * Fixed for the dialog's life: onCreate reads it once to choose the views, while updateViews
     * and onClick read it on each call.
     */
    private final int mAlertType;
    private String mTitleText;
    private String mContentText;
    private String mConfirmText;
    private String mCancelText;
    private String mInputText;
    /**
     * False by default, so the cancel button stays hidden until setCancelText gets a non-null text
     * or showCancelButton(true) is called.
     */
    private boolean mShowCancel;
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;
    private OnSweetViaDetailListener mViaDetailListener;
    private OnSweetFlightListener mFlightListener;

    /**
     * All views are null until onCreate, which is why updateViews returns early and setInput
     * checks mInput first.
     */
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private TextView mIconView;
    private ProgressBar mProgress;
    private EditText mInput;
    private View mViaBox;
    private EditText mViaName;
    private EditText mViaPhone;
    private View mFlightBox;
    private EditText mFlightNo;
    private EditText mComingFrom;
    private CheckBox mAtAirport;
    private Button mConfirmButton;
    private Button mCancelButton;

    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context, R.style.sweet_alert_dialog);
        mAlertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sweet_alert_dialog);
        mTitleTextView = (TextView) findViewById(R.id.sweet_title_text);
        mContentTextView = (TextView) findViewById(R.id.sweet_content_text);
        mIconView = (TextView) findViewById(R.id.sweet_icon);
        mProgress = (ProgressBar) findViewById(R.id.sweet_progress);
        mInput = (EditText) findViewById(R.id.sweet_input);
        mViaBox = findViewById(R.id.sweet_via_box);
        mViaName = (EditText) findViewById(R.id.sweet_via_name);
        mViaPhone = (EditText) findViewById(R.id.sweet_via_phone);
        mFlightBox = findViewById(R.id.sweet_flight_box);
        mFlightNo = (EditText) findViewById(R.id.sweet_flight_no);
        mComingFrom = (EditText) findViewById(R.id.sweet_coming_from);
        mAtAirport = (CheckBox) findViewById(R.id.sweet_already_at_airport);
        mConfirmButton = (Button) findViewById(R.id.sweet_confirm_button);
        mCancelButton = (Button) findViewById(R.id.sweet_cancel_button);
        // Both buttons share this dialog as their listener, so onClick tells them apart by view
        // id.
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // Only the view belonging to the type is made visible; the others are not touched here and
        // keep the visibility the layout gives them.
        switch (mAlertType) {
            case ERROR_TYPE:
                showIcon(R.drawable.sweet_icon_error, "\u2715");
                break;
            case SUCCESS_TYPE:
                showIcon(R.drawable.sweet_icon_success, "\u2713");
                break;
            case WARNING_TYPE:
                showIcon(R.drawable.sweet_icon_warning, "!");
                break;
            case PROGRESS_TYPE:
                mProgress.setVisibility(View.VISIBLE);
                break;
            case INPUT_TYPE:
                mInput.setVisibility(View.VISIBLE);
                // Text stored by setInput before creation is applied here with the cursor after
                // its last character, e.g. "AB12" puts the cursor at position 4.
                if (mInputText != null) {
                    mInput.setText(mInputText);
                    mInput.setSelection(mInputText.length());
                }
                break;
            case VIA_DETAIL_TYPE:
                mViaBox.setVisibility(View.VISIBLE);
                break;
            case FLIGHT_TYPE:
                mFlightBox.setVisibility(View.VISIBLE);
                break;
        }
        // Runs after the switch so texts set before show() reach the views now.
        updateViews();
    }

    private void showIcon(int background, String symbol) {
        mIconView.setBackgroundResource(background);
        mIconView.setText(symbol);
        mIconView.setVisibility(View.VISIBLE);
    }

    private boolean hasInputs() {
        return mAlertType == INPUT_TYPE || mAlertType == VIA_DETAIL_TYPE || mAlertType == FLIGHT_TYPE;
    }

    private void updateViews() {
        // Every setter calls this, possibly before onCreate; it then does nothing, and onCreate
        // calls it again once the views exist.
        if (mTitleTextView == null)
            return;
        mTitleTextView.setText(mTitleText);
        mTitleTextView.setVisibility(isEmpty(mTitleText) ? View.GONE : View.VISIBLE);
        // The input types show their fields in place of a message.
        mContentTextView.setText(mContentText);
        mContentTextView.setVisibility(isEmpty(mContentText) || hasInputs() ? View.GONE : View.VISIBLE);
        // A null text leaves the button's current text, from the layout or an earlier call, in
        // place instead of clearing it.
        if (mConfirmText != null)
            mConfirmButton.setText(mConfirmText);
        if (mCancelText != null)
            mCancelButton.setText(mCancelText);
        // A progress dialog shows neither button, whatever mShowCancel holds, so code has to
        // dismiss it.
        boolean progress = mAlertType == PROGRESS_TYPE;
        mConfirmButton.setVisibility(progress ? View.GONE : View.VISIBLE);
        mCancelButton.setVisibility(!progress && mShowCancel ? View.VISIBLE : View.GONE);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleText = text;
        updateViews();
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContentText = text;
        updateViews();
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmText = text;
        updateViews();
        return this;
    }

    /** Setting a cancel text also shows the cancel button. */
    public SweetAlertDialog setCancelText(String text) {
        // A null text does not reset mShowCancel, so a button shown earlier stays visible;
        // showCancelButton(false) hides it.
        mCancelText = text;
        if (text != null)
            mShowCancel = true;
        updateViews();
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        mShowCancel = show;
        updateViews();
        return this;
    }

    /** The starting text of the type 6 input field. */
    public SweetAlertDialog setInput(String text) {
        // Before onCreate the text is only stored for onCreate to apply; afterwards it goes
        // straight into the field, with no cursor move and no updateViews call.
        mInputText = text;
        if (mInput != null)
            mInput.setText(text);
        return this;
    }

    /**
     * Listeners are only stored; onClick reads them at each click, so they can be swapped while
     * the dialog is showing.
     */
    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    public SweetAlertDialog setViaDetailListener(OnSweetViaDetailListener listener) {
        mViaDetailListener = listener;
        return this;
    }

    public SweetAlertDialog setFlightListener(OnSweetFlightListener listener) {
        mFlightListener = listener;
        return this;
    }

    /** No animation here: simply dismisses. */
    public void dismissWithAnimation() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // A cancel listener replaces the default cancel() completely, so the listener has to close
        // the dialog itself if that is wanted.
        if (v.getId() == R.id.sweet_cancel_button) {
            if (mCancelClickListener != null)
                mCancelClickListener.onClick(this);
            else
                cancel();
            return;
        }
        // A type-specific listener wins when set; a type 9 or 10 dialog without one falls through
        // to the confirm listener's one-argument onClick. No listener branch dismisses the dialog.
        if (mAlertType == VIA_DETAIL_TYPE && mViaDetailListener != null) {
            mViaDetailListener.onClick(this, mViaName.getText().toString().trim(),
                    mViaPhone.getText().toString().trim());
        } else if (mAlertType == FLIGHT_TYPE && mFlightListener != null) {
            // Both texts are trimmed, so "  BA123 " arrives as "BA123".
            mFlightListener.onClick(this, mFlightNo.getText().toString().trim(),
                    mComingFrom.getText().toString().trim(), mAtAirport.isChecked() ? "0" : "1");
        } else if (mConfirmClickListener != null) {
            if (mAlertType == INPUT_TYPE)
                mConfirmClickListener.onClick(this, mInput.getText().toString().trim());
            else
                mConfirmClickListener.onClick(this);
        } else {
            // With no matching listener, confirm just closes the dialog.
            dismiss();
        }
    }
}
