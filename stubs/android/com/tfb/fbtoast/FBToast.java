// Stand-in for the FBToast library (com.tfb.fbtoast): styled toasts, shown here as plain Toasts.
package com.tfb.fbtoast;

import android.content.Context;
import android.widget.Toast;

public final class FBToast {
    private FBToast() {
    }

    public static void errorToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void infoToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void successToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void warningToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
