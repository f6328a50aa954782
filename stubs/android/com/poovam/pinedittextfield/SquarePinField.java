// Stand-in for the pinedittextfield library's SquarePinField (com.poovam.pinedittextfield): an
// edit field for a 4-digit pin, drawn as a plain edit text.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

public class SquarePinField extends AppCompatEditText {
    private static final int NUMBER_OF_FIELDS = 4;

    public SquarePinField(Context context) {
        super(context);
        init();
    }

    public SquarePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SquarePinField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(NUMBER_OF_FIELDS)});
    }
}
