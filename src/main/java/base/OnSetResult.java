package base;

import android.content.Intent;

/**
 * Callback through which a picker screen or dialog hands its result back to the screen that
 * opened it.
 */
public interface OnSetResult {
    /**
     * The intent carries the chosen value back to the screen that opened the picker.
     */
    void setResult(Intent result);
}
