/*
 * Builds a two-level expandable list from one SQLite table. The groups are the distinct
 * GroupNumble values matching the LIKE pattern "F__" (an F followed by exactly two characters).
 * Each group's children are its rows whose SequenceNumber is not "**". updataDatabases runs the
 * queries and fills groupnumbles together with the parallel funcodes array, so funcodes[i] holds
 * the children of groupnumbles.get(i). The constructor and mynotify both call it, and mynotify
 * then calls notifyDataSetChanged. The caller's QueryCondition is ANDed onto both queries, and its
 * groupBy, having, orderBy and limit are copied onto them. Group titles come from a separate
 * lookup of the "**" row each time a group view is bound.
 */
package com.talravik.sineemobile.AttentionFuncodes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils.QueryCondition;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

import java.util.ArrayList;

/**
 * 功能码监控显示的Adapter
 */

public class ExListViewAdapter_funcodes extends BaseExpandableListAdapter {
    final String TAG = "ExListViewAdapter";
    private SQLiteDatabase database;
    private String tablename;
    /**
     * Indexed in step with groupnumbles; it is null when the last rebuild found no groups.
     */
    private ArrayList<Funvar.DataBasesProperties>[] funcodes;//全部的关注的功能码
    /**
     * Filled in cursor order, so its size is the group count and its order is the display order.
     */
    private ArrayList<String> groupnumbles = new ArrayList<>();
    /**
     * This default is replaced by the constructor's argument before any query runs.
     */
    private QueryCondition queryCondition = new QueryCondition();

    public ExListViewAdapter_funcodes(String tablename, SQLiteDatabase database, QueryCondition queryCondition) {
        this.tablename = tablename;
        this.database = database;
        this.queryCondition = queryCondition;
        updataDatabases();
    }

    /**
     * Rebuilds both collections with one distinct query for the group numbers, then one
     * SQLUtils.query per group for its children.
     */
    public void updataDatabases() {
        // Search types 1-3 leave selectionArgs null until the query button fills them; the lists
        // built last are kept until then.
        if (queryCondition.selection != null && queryCondition.selectionArgs == null) {
            return;
        }
        // The old lists are cleared in place, which also empties any array a caller got earlier
        // from getFuncodes, before a fresh array replaces them below.
        if (!groupnumbles.isEmpty()) {
            groupnumbles.clear();
            for (ArrayList<Funvar.DataBasesProperties> funcode : funcodes) {
                if (!funcode.isEmpty()) {
                    funcode.clear();
                }
            }
        }
        QueryCondition queryConditionGroupnumble = new QueryCondition();
        String colummns[] = {"GroupNumble"};
        // With distinct set, each group number comes back once even though many rows share it.
        queryConditionGroupnumble.distinct = true;
        queryConditionGroupnumble.colummns = colummns;
        // The caller's placeholders come after the group pattern, so its arguments shift one place
        // right.
        if (queryCondition.selection != null) {
            queryConditionGroupnumble.selection = "GroupNumble like ? and " + queryCondition.selection;
            int arglength = queryCondition.selectionArgs.length;
            queryConditionGroupnumble.selectionArgs = new String[arglength + 1];
            // Example: caller selection "FuncName like ?" with args {"%x%"} becomes "GroupNumble
            // like ? and FuncName like ?" with args {"F__", "%x%"}.
            for (int i = 0; i < arglength + 1; i++) {
                if (i == 0) {
                    queryConditionGroupnumble.selectionArgs[0] = "F__";
                } else {
                    queryConditionGroupnumble.selectionArgs[i] = queryCondition.selectionArgs[i - 1];
                }
            }

        } else {
            queryConditionGroupnumble.selection = "GroupNumble like ?";
            String selectionArgs[] = {"F__"};
            queryConditionGroupnumble.selectionArgs = selectionArgs;
        }
        for (int i = 0; i < queryConditionGroupnumble.selectionArgs.length; i++) {
        }
        // The caller's limit also caps the group list, so a limit of "5" yields at most five
        // groups.
        queryConditionGroupnumble.groupBy = queryCondition.groupBy;
        queryConditionGroupnumble.having = queryCondition.having;
        queryConditionGroupnumble.limit = queryCondition.limit;
        queryConditionGroupnumble.orderBy = queryCondition.orderBy;
        Cursor cursor = database.query(queryConditionGroupnumble.distinct, tablename, queryConditionGroupnumble.colummns, queryConditionGroupnumble.selection, queryConditionGroupnumble.selectionArgs, queryConditionGroupnumble.groupBy, queryConditionGroupnumble.having, queryConditionGroupnumble.orderBy, queryConditionGroupnumble.limit);
        String groupnumble;
        // Group positions used by every other method follow the order of this cursor.
        while (cursor.moveToNext()) {
            groupnumble = cursor.getString(cursor.getColumnIndex("GroupNumble"));
            groupnumbles.add(groupnumble);
        }
        // With no groups, funcodes becomes null; getChildrenCount guards this by checking
        // groupnumbles first.
        if (!groupnumbles.isEmpty()) {
            funcodes = new ArrayList[groupnumbles.size()];
            for (int i = 0; i < groupnumbles.size(); i++) {
                // This empty list is overwritten below by the list SQLUtils.query returns.
                funcodes[i] = new ArrayList<Funvar.DataBasesProperties>();
                groupnumble = groupnumbles.get(i);

                QueryCondition queryConditionFuncode = new QueryCondition();
                queryConditionFuncode.distinct = true;
                // Null columns make SQLite return every column of the table for the child rows.
                queryConditionFuncode.colummns = null;
                // The group number and "**" fill the first two placeholders, and the caller's
                // arguments shift two places right. Example: group "F01" with caller args {"%x%"}
                // gives {"F01", "**", "%x%"}.
                if (queryCondition.selection != null) {
                    // "**" contains no LIKE wildcards, so "not like" drops just the group's title
                    // row that getGroupView reads.
                    queryConditionFuncode.selection = "GroupNumble like ? and SequenceNumber not like ? and " + queryCondition.selection;

                    int arglength = queryCondition.selectionArgs.length;
                    queryConditionFuncode.selectionArgs = new String[arglength + 2];
                    for (int j = 0; j < arglength + 2; j++) {
                        if (j == 0) {
                            queryConditionFuncode.selectionArgs[0] = groupnumble;
                        } else if (j == 1) {
                            queryConditionFuncode.selectionArgs[1] = "**";
                        } else {
                            queryConditionFuncode.selectionArgs[j] = queryCondition.selectionArgs[j - 2];
                        }
                    }

                } else {
                    queryConditionFuncode.selection = "GroupNumble like ? and SequenceNumber not like ?";
                    String selectionArgs[] = {groupnumble, "**"};
                    queryConditionFuncode.selectionArgs = selectionArgs;
                }
                queryConditionFuncode.groupBy = queryCondition.groupBy;
                queryConditionFuncode.having = queryCondition.having;
                queryConditionFuncode.orderBy = queryCondition.orderBy;
                // Here the limit applies per group, so "10" allows up to ten children in every
                // group.
                queryConditionFuncode.limit = queryCondition.limit;

                funcodes[i] = SQLUtils.query(database, tablename, queryConditionFuncode);
            }
        } else {
            funcodes = null;
        }
        // The cursor stays open until every per-group query has run, because the loop reads it
        // first.
        cursor.close();
    }

    /**
     * Replaces table, database and condition together, rebuilds the data, then tells the attached
     * list to redraw.
     */
    public void mynotify(String tablename, SQLiteDatabase database, QueryCondition queryCondition) {
        this.queryCondition = queryCondition;
        this.tablename = tablename;
        this.database = database;
        updataDatabases();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groupnumbles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty group list returns 0 without touching funcodes, which may be null in that case.
        int count = 0;
        if (!groupnumbles.isEmpty()) {
            count = funcodes[groupPosition].size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupnumbles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No bounds checks are made, so positions must stay within getGroupCount and
        // getChildrenCount.
        ArrayList<Funvar.DataBasesProperties> funcode = funcodes[groupPosition];
        return funcode.get(childPosition);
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
        GroupViewHolder groupViewHolder;
        // A view is inflated only when none is recycled; its TextView is cached in the tag and
        // reused on later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_funmonitor_parent_0, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.parent_tv_groupnumble = (TextView) convertView.findViewById(R.id.tv_groupnumble);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Even groups get color2 and odd groups color1, which alternates the rows.
        if (groupPosition % 2 == 0) {
            convertView.setBackgroundResource(R.color.color2);
        } else {
            convertView.setBackgroundResource(R.color.color1);
        }
        // The title is queried again on every bind from the row whose SequenceNumber is "**" for
        // this group.
        String colummns[] = {"GroupNumble", "FuncName"};
        String selection = "GroupNumble like ? and " + "SequenceNumber like ?";
        String groupnumble = groupnumbles.get(groupPosition);
        String sequenceNumber = "**";
        String[] selectionArgs = {groupnumble, sequenceNumber};
        Cursor cursor = database.query(true, tablename, colummns, selection, selectionArgs, null, null, null, null);
        // With no title row, the group shows its number followed by the Reserve string.
        if (cursor.getCount() == 0) {
            groupViewHolder.parent_tv_groupnumble.setText(groupnumble + " " + parent.getContext().getString(R.string.Reserve));
        } else {
            // Only the first matching row's FuncName is used.
            cursor.moveToFirst();
            String funcodename = cursor.getString(cursor.getColumnIndex("FuncName"));
            groupViewHolder.parent_tv_groupnumble.setText(groupnumble + " " + funcodename);
        }
        cursor.close();
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_funmonitor_chirdren_0, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.chidren_tv_funcode = (TextView) convertView.findViewById(R.id.tv_funcode);
            childViewHolder.chidren_tv_funcName = (TextView) convertView.findViewById(R.id.tv_funcName);
            childViewHolder.iv_Operation = (ImageView) convertView.findViewById(R.id.iv_Operation);
            childViewHolder.iv_isAttention = (ImageView) convertView.findViewById(R.id.iv_isAttention);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        // Parity of group plus child position picks the color. Example: group 1, child 0 gives 1,
        // which is odd, so the view is colorWhite.
        if ((groupPosition + childPosition) % 2 == 0) {
            convertView.setBackgroundResource(R.color.color1);
        } else {
            convertView.setBackgroundResource(R.color.colorWhite);
        }
        String temp;
        // A null entry renders as a placeholder showing the group number with ".##" and the
        // Reserve text.
        Funvar.DataBasesProperties dataBasesProperties = funcodes[groupPosition].get(childPosition);
        if (dataBasesProperties != null) {
            childViewHolder.chidren_tv_funcode.setText(dataBasesProperties.GroupNumble + "." + dataBasesProperties.SequenceNumber);
            childViewHolder.chidren_tv_funcName.setText(dataBasesProperties.FuncName);
            temp = dataBasesProperties.Operation;
            // Operation "0" shows im_rw, "1" shows im_rro, and any other value, including null,
            // shows im_ro.
            if ("0".equals(temp)) {
                childViewHolder.iv_Operation.setBackgroundResource(R.drawable.im_rw);
            } else if ("1".equals(temp)) {
                childViewHolder.iv_Operation.setBackgroundResource(R.drawable.im_rro);
            } else {
                childViewHolder.iv_Operation.setBackgroundResource(R.drawable.im_ro);
            }
            // Only an attention value of 1 shows as selected.
            if (dataBasesProperties.attention == 1) {
                childViewHolder.iv_isAttention.setBackgroundResource(R.drawable.im_select);
            } else {
                childViewHolder.iv_isAttention.setBackgroundResource(R.drawable.im_noselect);
            }
        } else {
            childViewHolder.chidren_tv_funcode.setText(groupnumbles.get(groupPosition) + ".##");
            childViewHolder.chidren_tv_funcName.setText(R.string.Reserve);
            childViewHolder.iv_Operation.setBackgroundResource(R.drawable.im_ro);
            childViewHolder.iv_isAttention.setBackgroundResource(R.drawable.im_noselect);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected static class GroupViewHolder {
        TextView parent_tv_groupnumble;
    }

    protected static class ChildViewHolder {
        TextView chidren_tv_funcode;
        TextView chidren_tv_funcName;
        ImageView iv_Operation;
        ImageView iv_isAttention;

    }

    /**
     * Returns the live list, which updataDatabases clears and refills in place, so holders see
     * each rebuild.
     */
    public ArrayList<String> getGroupnumbles() {
        return groupnumbles;
    }

    /**
     * Each rebuild assigns a new array, so a reference held from before keeps the old, cleared
     * lists.
     */
    public ArrayList<Funvar.DataBasesProperties>[] getFuncodes() {
        return funcodes;
    }
}
