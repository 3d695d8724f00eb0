/*
 * Shows one group row labeled with the given item's name, which expands to one row per entry of
 * the list. Every row uses the platform's simple_expandable_list_item_1 layout and shows only a
 * name. The adapter keeps the list passed to the constructor and reads it on each call, so its
 * size and rows follow that list's current contents.
 */
package com.talravik.sineemobile.CommunicationsGiven;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One group showing the selected target's name; its children are all targets.
 */
public class ExpandableListviewAdapter extends BaseExpandableListAdapter {
    private Context context;
    private CommunicationUtils item;
    private ArrayList<CommunicationUtils> items;

    public ExpandableListviewAdapter(Context context, CommunicationUtils item, ArrayList<CommunicationUtils> items) {
        this.context = context;
        this.item = item;
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        // There is always exactly one group, so groupPosition is always 0 and the other methods
        // ignore it.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty list gives a group that expands to nothing.
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return item;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is looked up by childPosition alone, because every child belongs to the single
        // group.
        return items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when no recycled one is passed in; a reused view already has
            // text1, so only its text is set again.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.name);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(childPosition).name);
        return convertView;
    }

    // Children must be selectable, or the list never calls the activity's OnChildClickListener.
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
