package base.miscutilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands the verification code found in the
 * message to the Listener it was registered from (the registering activity, e.g. AuthorizeCode).
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void onTextReceived(String text);
    }

    /**
     * Word boundaries exclude longer digit runs: "Code 12345" gives "12345", but "1234567" matches
     * nothing.
     */
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,6})\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
            return;
        // A long message arrives as several parts; they are joined in order before matching, so a
        // code split across parts is still found.
        StringBuilder body = new StringBuilder();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages != null) {
            for (SmsMessage message : messages) {
                if (message != null && message.getMessageBody() != null)
                    body.append(message.getMessageBody());
            }
        }
        String code = parseCode(body.toString());
        // Nothing is passed on when no code is found or the Context is not a Listener.
        if (code != null && context instanceof Listener)
            ((Listener) context).onTextReceived(code);
    }

    /** The first group of 4 to 6 digits in the text, or null. */
    public static String parseCode(String text) {
        Matcher m = CODE.matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : null;
    }
}
