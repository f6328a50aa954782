package base;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import base.mainactivities.MainActivityNew;

/**
 * Values shared across the app: the client's identity on the dispatch service, the settings
 * that the server sends at start-up, the service addresses and a few formatting helpers.
 */
public class CommonVariables {

    /** The client's id on the dispatch service. */
    public static long clientid = 1;
    /** The client's id for the account (web) service. */
    public static int localid = 1;

    /** Sent by the dispatch service at start-up (InitializeAppDb). */
    public static String Clientip = "";
    public static String GOOGLE_API_KEY = "";

    /** The dispatch web service (SOAP 1.1). A setting: the start and tests point it elsewhere. */
    public static String SERVICE_URL = "http://taxi-service.example/Service1.asmx?";
    /** The base address of Google's web APIs. A setting like SERVICE_URL. */
    public static String GOOGLE_MAPS_URL = "https://maps.googleapis.com/maps/api/";

    /** The running main screen, set by MainActivityNew. */
    public static MainActivityNew AppMainActivity;

    /**
     * The style setFont applies to a view.
     */
    public enum FontType { Normal, Bold }

    /**
     * The context is not used; the view's own typeface family is kept and only the style changes.
     */
    public static void setFont(Context context, TextView view, FontType type) {
        view.setTypeface(view.getTypeface(), type == FontType.Bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * 1: date only, 2: date and time as bookings store and show it, 3: date and time as the
     * booking screens send it to the dispatch service.
     */
    public static String getDateFormat(int type) {
        // Every type but 1, including 3, gets the same date-and-time pattern as 2: day first, then
        // a 24-hour clock, e.g. 14:30.
        switch (type) {
            case 1:
                return "dd/MM/yyyy";
            case 2:
                return "dd/MM/yyyy HH:mm";
            default:
                return "dd/MM/yyyy HH:mm";
        }
    }
}
