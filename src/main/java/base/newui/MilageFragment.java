package base.newui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eurosofttech.kingscars.R;

/**
 * The mileage panel of the booking screen (HomeFragment2 adds it under the addresses once the
 * route is known): shows the text passed as "keyMilageText".
 */
public class MilageFragment extends Fragment {

    public static final String KEY_MILAGE_TEXT = "keyMilageText";

    /**
     * The framework re-creates fragments through this no-argument constructor, so the text has to
     * arrive through the arguments.
     */
    public MilageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.milagefragment, container, false);
        // With no arguments, or no value under the key, the panel shows empty text rather than
        // null.
        String text = getArguments() != null ? getArguments().getString(KEY_MILAGE_TEXT) : null;
        ((TextView) view.findViewById(R.id.milageText)).setText(text != null ? text : "");
        return view;
    }
}
