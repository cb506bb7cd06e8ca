/*
 * Feeds an expandable list from parallel data: group i shows mLstHeaders[i] with
 * mLstWorkStations[i], and its children are the titles stored under that header string in
 * mDctChildren, paired by index with the statuses in mDctStatuses. Every lookup goes from position
 * to header to map entry, so each header needs an entry in both maps with lists of equal length.
 * The adapter keeps references to the caller's collections rather than copies, so later changes to
 * them show once the list is notified.
 */
package com.telmelia.mepl.pressshopproduction.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The batch list: one group per machine (with its work station), and under it that machine's
 * batch titles with their statuses.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * The header strings are also the keys of both maps, so two groups with the same header share
     * one child list.
     */
    private final ArrayList<String> mLstHeaders;
    private final ArrayList<String> mLstWorkStations;
    private final HashMap<String, List<String>> mDctChildren;
    private final HashMap<String, List<String>> mDctStatuses;

    public ExpandableListViewAdapter(Context context, ArrayList<String> headers, ArrayList<String> workStations,
                                     HashMap<String, List<String>> children, HashMap<String, List<String>> statuses) {
        mContext = context;
        mLstHeaders = headers;
        mLstWorkStations = workStations;
        mDctChildren = children;
        mDctStatuses = statuses;
    }

    @Override
    public int getGroupCount() {
        return mLstHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Needs an entry in mDctChildren for every header; a missing key gives null here.
        return mDctChildren.get(mLstHeaders.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mLstHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDctChildren.get(mLstHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change whenever the lists are reordered.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups: the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; inflating with attach false leaves adding the row to
        // the list itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expandablelistviewgroup, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.lblListHeader)).setText(mLstHeaders.get(groupPosition));
        ((TextView) convertView.findViewById(R.id.lblListHeaderWorkStation)).setText(mLstWorkStations.get(groupPosition));
        ((ImageView) convertView.findViewById(R.id.imgvw)).setImageResource(
                isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expandablelistviewitem, parent, false);
        }
        // The header string is the key for both maps, and the title and status are read at the
        // same child index.
        String machine = mLstHeaders.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.lblListItem)).setText(mDctChildren.get(machine).get(childPosition));
        ((TextView) convertView.findViewById(R.id.lblListItemStatus)).setText(mDctStatuses.get(machine).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
