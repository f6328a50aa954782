/*
 * Backs an expandable list with an ordered list of group titles and a sorted map from title to
 * places: a group's position is its index in the title list, and its children are found by looking
 * that title up in the map, so the titles and the map keys must match. addNearBy replaces the list
 * of the group at position 2 and redraws. Group and child rows are inflated once and then reused,
 * and a child row hides its sub-address line when the place has none.
 */
package base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import base.miscutilities.LocAndField;

import com.eurosofttech.kingscars.R;

/**
 * The grouped places of the address pickers (ExpandableListDataPump's groups, by title): a
 * group row per title and a child row per place.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    /** The position of the nearby places' group (ExpandableListDataPump's name order). */
    private static final int NEARBY_GROUP = 2;
    /**
     * Used only to get a LayoutInflater for new rows.
     */
    private final Context mContext;
    /**
     * The caller's list itself, not a copy; its order fixes every group position and id.
     */
    private final List<String> mTitles;
    /**
     * Also the caller's own map, which addNearBy writes into; a title with no entry shows as an
     * empty group.
     */
    private final TreeMap<String, List<LocAndField>> mDetail;

    public CustomExpandableListAdapter(Context context, List<String> titles, TreeMap<String, List<LocAndField>> detail) {
        mContext = context;
        mTitles = titles;
        mDetail = detail;
    }

    /** Shows the places found near the passenger in the nearby group. */
    public void addNearBy(ArrayList<LocAndField> nearBy) {
        // Needs at least three titles. With two, size() is 2, which is not greater than 2, so the
        // call does nothing and the nearby places are dropped.
        if (mTitles.size() > NEARBY_GROUP) {
            // put replaces whatever list that title held, so each call shows only the latest
            // nearby results, not an accumulation.
            mDetail.put(mTitles.get(NEARBY_GROUP), nearBy);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return mTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title missing from the map gives null here and counts as zero children, so that group
        // can still be drawn and expanded without failing.
        List<LocAndField> list = mDetail.get(mTitles.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTitles.get(groupPosition);
    }

    @Override
    public LocAndField getChild(int groupPosition, int childPosition) {
        // Has no null check of its own; the list only asks for positions below getChildrenCount,
        // which is zero for a missing title.
        return mDetail.get(mTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; with hasStableIds false the list does not rely on them
        // surviving a data change.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates a group row only when there is no recycled one to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.customexpandablelistadapter_group, parent, false);
        ((TextView) convertView.findViewById(R.id.expandableGroupTitle)).setText(mTitles.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.customexpandablelistadapter_item, parent, false);
        // Goes through getChild, so the same title-to-list lookup decides both the count and the
        // row contents.
        LocAndField item = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.expandableItemField)).setText(item.getField());
        TextView sub = (TextView) convertView.findViewById(R.id.expandableItemSubAddress);
        String subAddress = item.getSubAddress();
        sub.setText(subAddress);
        // Visibility is set in both directions because a recycled row may still be hidden from an
        // earlier place; a null or empty sub-address hides the line so no blank gap is left under
        // the name.
        sub.setVisibility(subAddress == null || subAddress.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
