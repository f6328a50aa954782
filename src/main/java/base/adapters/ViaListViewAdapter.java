package base.adapters;

import android.content.Context;
import android.location.Address;
import android.widget.ArrayAdapter;

import base.miscutilities.AddressModel;

/**
 * The via points of a journey, shown one a row (AddressModel.toString()). addAddress tells the
 * notifier, so the screen can redraw the route; add() (used when restoring) does not.
 */
public class ViaListViewAdapter extends ArrayAdapter<AddressModel> {

    public interface OnListChangeNotifier {
        void onListChanged(int listSize);
    }

    private OnListChangeNotifier mNotifier;

    public ViaListViewAdapter(Context context, int resource) {
        // Starts empty; resource is the row layout, a single TextView showing each model's
        // toString().
        super(context, resource);
    }

    public void setNotifier(OnListChangeNotifier notifier) {
        mNotifier = notifier;
    }

    public void addAddress(AddressModel model) {
        add(model);
        if (mNotifier != null) {
            // Reports the size after the add, e.g. 1 for the first via.
            mNotifier.onListChanged(getCount());
        }
    }

    /**
     * The address lines joined with ", ", e.g. "10 Downing Street, London SW1A 2AA, UK".
     * Returns null for a null address.
     */
    public static String getAddressAsString(Address address) {
        if (address == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            // Empty lines are skipped so no doubled ", " appears; an address with no lines gives
            // an empty string.
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(line);
        }
        return text.toString();
    }
}
