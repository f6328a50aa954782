/*
 * Shows a list of places in rows, each with the place's name, its sub-address line when it has
 * one, and one icon shared by the whole list. The list handed to the constructor is the very list
 * ArrayAdapter draws from, and getitemList returns that same object.
 */
package base.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import base.miscutilities.LocAndField;

import com.eurosofttech.kingscars.R;

/**
 * The rows of the address pickers (NewBookingDetails, NewHomeSelect): each place's name, its
 * sub-address when it has one, and the list's icon. The list passed in is the adapter's own.
 */
public class NewBookingDetailsAdaptor extends ArrayAdapter<LocAndField> {

    private final List<LocAndField> mItems;
    /**
     * A drawable resource id, applied unchanged to every row.
     */
    private final int mIcon;

    public NewBookingDetailsAdaptor(Context context, List<LocAndField> items, int iconDrawableRes) {
        super(context, R.layout.newbookingdetailsadaptor_row, items);
        mItems = items;
        mIcon = iconDrawableRes;
    }

    /**
     * The same list that backs the adapter, so changing it changes the rows; they are redrawn only
     * after notifyDataSetChanged.
     */
    public List<LocAndField> getitemList() {
        return mItems;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.newbookingdetailsadaptor_row, parent, false);
        // getItem reads from the list given to the constructor.
        LocAndField item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.addressRowIcon)).setImageResource(mIcon);
        ((TextView) convertView.findViewById(R.id.addressRowField)).setText(item.getField());
        TextView sub = (TextView) convertView.findViewById(R.id.addressRowSubAddress);
        String subAddress = item.getSubAddress();
        sub.setText(subAddress);
        // Set both ways because recycled rows keep their earlier visibility; null or empty hides
        // the line.
        sub.setVisibility(subAddress == null || subAddress.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
