package base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.DispatchService;
import standin.GoogleWebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host-side helpers shared by the tests and the Launcher: starts the server stand-ins on 127.0.0.1
 * and points the app's settings at them, runs the main looper while background work (AsyncTasks,
 * Glide, HTTP) finishes, follows started activities and reads a screen's visible texts.
 */
public final class AppHost {
    public static DispatchService dispatch;
    public static GoogleWebService google;

    private AppHost() {
    }

    /**
     * Starts the stand-ins once per Robolectric sandbox and points CommonVariables at them. The
     * HTTPS defaults belong to the JVM, which a test of another sandbox may have pointed at its own
     * Google stand-in, so they are set on each call.
     */
    public static synchronized void startStandIns() throws Exception {
        // Started only when absent. stopStandIns clears the fields, so the next call starts fresh
        // ones.
        if (dispatch == null)
            dispatch = DispatchService.start();
        if (google == null)
            google = GoogleWebService.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(google.socketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        // Set on every call, since the app's settings may have been changed by an earlier test.
        CommonVariables.SERVICE_URL = dispatch.url();
        CommonVariables.GOOGLE_MAPS_URL = google.baseUrl();
    }

    public static synchronized void stopStandIns() {
        if (dispatch != null)
            dispatch.stop();
        if (google != null)
            google.stop();
        dispatch = null;
        google = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with short sleeps for real background threads, until cond or timeout. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper runs before the first check, so even a zero timeout tests the condition
            // once.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // The sleep lets real background threads progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The exception clears the interrupt flag, and it is not set again.
                return false;
            }
        }
    }

    /** The next activity the app started, waiting for it up to timeoutMs; null if none. */
    public static Intent nextStarted(long timeoutMs) {
        // peek leaves the intent queued; get removes it, so each started activity is returned
        // once.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, timeoutMs);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component. Its class is loaded by name.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        T a = Robolectric.buildActivity(cls, new Intent(app(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Waits for the next started activity and launches it; null if none started. */
    public static Activity follow(long timeoutMs) throws ClassNotFoundException {
        Intent next = nextStarted(timeoutMs);
        return next == null ? null : launch(next);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        // The looper runs after the click, so work the click posts to the main thread is done on
        // return.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every dialog shown so far that is still showing. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null)
                out.addAll(texts(d.getWindow().getDecorView()));
        return out;
    }

    /** The dialog on top, if one is showing. */
    public static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static String latestToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null)
            return null;
        String text = ShadowToast.getTextOfLatestToast();
        // A toast with a custom view and no plain text is read from its view, texts joined by
        // spaces.
        if (text == null && t.getView() != null)
            text = String.join(" ", texts(t.getView()));
        return text;
    }

    /** Visible texts under a view: TextViews and Buttons, EditTexts as [hint] or their text. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Invisible and gone views are skipped along with all their children.
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText();
            // An empty EditText with a hint is shown as "[hint]". Blank texts are dropped, and
            // others are trimmed.
            if (v instanceof EditText && (text == null || text.length() == 0) && tv.getHint() != null)
                out.add("[" + tv.getHint() + "]");
            else if (text != null && text.toString().trim().length() > 0)
                out.add(text.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), out);
        }
    }

    /** One screen as text: the activity, its visible texts, a showing dialog and the latest toast. */
    public static String describe(Activity a) {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(a.getClass().getSimpleName()).append('\n');
        // One line per screen, with texts separated by " | ".
        sb.append("   ").append(String.join(" | ", texts(a.getWindow().getDecorView()))).append('\n');
        Dialog d = showingDialog();
        if (d != null && d.getWindow() != null)
            sb.append("   dialog: ").append(String.join(" | ", texts(d.getWindow().getDecorView()))).append('\n');
        String toast = latestToast();
        if (toast != null)
            sb.append("   toast: ").append(toast).append('\n');
        return sb.toString();
    }
}
