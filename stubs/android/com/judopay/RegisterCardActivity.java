// Stand-in for the Judopay SDK's RegisterCardActivity (com.judopay), a billing service: plain
// stand-in. It registers no card: it finishes at once as cancelled, unless a test has set the
// next result with setNextResult (used once, then cleared).
package com.judopay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.judopay.model.Receipt;

public class RegisterCardActivity extends Activity {
    private static Integer nextResultCode;
    private static Receipt nextReceipt;

    /** Test hook: the result the next started RegisterCardActivity returns ("JudoReceipt" extra if receipt is set). */
    public static void setNextResult(int resultCode, Receipt receipt) {
        nextResultCode = resultCode;
        nextReceipt = receipt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resultCode = RESULT_CANCELED;
        Intent data = null;
        if (nextResultCode != null) {
            resultCode = nextResultCode;
            if (nextReceipt != null) {
                data = new Intent().putExtra("JudoReceipt", nextReceipt);
            }
            nextResultCode = null;
            nextReceipt = null;
        }
        setResult(resultCode, data);
        finish();
    }
}
