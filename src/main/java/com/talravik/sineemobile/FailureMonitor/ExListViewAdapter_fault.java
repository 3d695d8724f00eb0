/*
 * Turns a list of fault records into an expandable list. Each record is one group, labeled with
 * its code and type. Each group expands to one two-line child, with the cause on the first line
 * and the handling text on the second. Group and child rows both read the record at groupPosition.
 * Views are inflated from the parent's context, so the adapter holds no Context of its own.
 */
package com.talravik.sineemobile.FailureMonitor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One group per fault showing its code and type; the single child shows the cause and the handling.
 */
public class ExListViewAdapter_fault extends BaseExpandableListAdapter {
    private ArrayList<FaultHandling.FaultInfos> faultInfos;

    public ExListViewAdapter_fault(ArrayList<FaultHandling.FaultInfos> faultInfos) {
        this.faultInfos = faultInfos;
    }

    @Override
    public int getGroupCount() {
        return faultInfos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every fault has exactly one child, so childPosition is always 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return faultInfos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same record as its group, so it is found by groupPosition and not by
        // childPosition.
        return faultInfos.get(groupPosition);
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
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        // The group label joins FaultCode and FaultType with + and puts no separator between them.
        FaultHandling.FaultInfos faultInfo = faultInfos.get(groupPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(faultInfo.FaultCode + faultInfo.FaultType);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The child needs two text lines, so it uses simple_expandable_list_item_2, which has
            // both text1 and text2.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }
        FaultHandling.FaultInfos faultInfo = faultInfos.get(groupPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(faultInfo.FaultCause);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(faultInfo.Maintenance);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are for display only: with this false, the list does not pass child clicks to
        // an OnChildClickListener.
        return false;
    }
}
