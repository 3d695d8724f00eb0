/*
 * Feeds an expandable list in which each group is one SystemMacro, showing its name and an icon
 * for its expanded state, and each child is one of that macro's function codes. Each time a child
 * row is bound, it looks up the code's name and unit in the SQLite table given to the constructor
 * through SQLUtils.query. It also shows the macro's set value at the same index. refresh swaps in
 * a new list and posts a message to the handler, which calls notifyDataSetChanged.
 */
package com.talravik.sineemobile.Macro;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

import java.util.ArrayList;

public class ExListViewAdapter_macro extends BaseExpandableListAdapter {
    /**
     * Holds the macros in the order they were passed in, and every group and child position
     * indexes into this list. It is replaced as a whole by refresh.
     */
    private ArrayList<SystemMacro> macros = new ArrayList<>();
    private final Handler handler;

    private SQLiteDatabase database;
    private String tablename;

    public ExListViewAdapter_macro(ArrayList<SystemMacro> macros, SQLiteDatabase database, String tablename) {
        this.macros = macros;
        this.database = database;
        this.tablename = tablename;
        // The no-argument Handler binds to the Looper of the thread running the constructor. So
        // every message, and the notifyDataSetChanged it triggers, runs on that thread, whichever
        // thread calls refresh.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ExListViewAdapter_macro.this.notifyDataSetChanged();
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public int getGroupCount() {
        return macros.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the macro's funCodes list, so getChildView's
        // childPosition always indexes funCodes.
        SystemMacro macro = macros.get(groupPosition);
        return macro.funCodes.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return macros.get(groupPosition).MacroName;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return macros.get(groupPosition);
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
        // Inflates the row and caches its views in a holder stored as the view's tag only when
        // there is no view to reuse. Recycled rows read the holder back and skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_systemmacro_parent, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.parent_tv_macroNmae = (TextView) convertView.findViewById(R.id.tv_macroName);
            groupViewHolder.parent_im_select = (ImageView) convertView.findViewById(R.id.im_select);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // The icon tracks the isExpanded flag passed in by the list on each bind, not any state
        // kept by the adapter.
        if (isExpanded) {
            groupViewHolder.parent_im_select.setBackgroundResource(R.drawable.im_select);
        } else {
            groupViewHolder.parent_im_select.setBackgroundResource(R.drawable.im_noselect);
        }
        groupViewHolder.parent_tv_macroNmae.setText(macros.get(groupPosition).MacroName);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_systemmacro_chirdren, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.chidren_tv_funcode = (TextView) convertView.findViewById(R.id.tv_funcode);
            childViewHolder.chidren_tv_funcodeName = (TextView) convertView.findViewById(R.id.tv_funcodename);
            childViewHolder.chidren_tv_setValue = (TextView) convertView.findViewById(R.id.tv_setVaule);
            childViewHolder.chidren_tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        SystemMacro systemMacro = macros.get(groupPosition);
        Funvar.FunCode funCode = systemMacro.funCodes.get(childPosition);
        // Codes whose high part equals this fixed marker string are shown as high and low parts
        // joined with no dot. They are never queried, and their other fields are cleared.
        if("无".equals(funCode.funcHigh)) {
            childViewHolder.chidren_tv_funcode.setText(funCode.funcHigh + funCode.funcLow);
            childViewHolder.chidren_tv_funcodeName.setText("");
            childViewHolder.chidren_tv_setValue.setText("");
            childViewHolder.chidren_tv_unit.setText("");
        } else {
            SQLUtils.QueryCondition condition = new SQLUtils.QueryCondition();
            condition.distinct = true;
            condition.colummns = null;
            // The high and low parts are passed as LIKE patterns, so any % or _ in them would act
            // as wildcards. DISTINCT rows are requested.
            condition.selection = "GroupNumble like ? and SequenceNumber like ?";
            condition.selectionArgs = new String[]{funCode.funcHigh, funCode.funcLow};
            condition.groupBy = null;
            condition.having = null;
            condition.orderBy = null;
            condition.limit = null;
            ArrayList<Funvar.DataBasesProperties> propertiesArray = SQLUtils.query(database, tablename, condition);
            // With no matching row, the code is shown undotted and the name, value and unit are
            // blanked, so a recycled view keeps no text from an earlier row.
            if (propertiesArray.isEmpty()) {
                childViewHolder.chidren_tv_funcode.setText(funCode.funcHigh + funCode.funcLow);
                childViewHolder.chidren_tv_funcodeName.setText("");
                childViewHolder.chidren_tv_setValue.setText("");
                childViewHolder.chidren_tv_unit.setText("");
            }else {
                // Only the first matching row is used. The set value comes from setVaules at the
                // same index as the code, so setVaules must have an entry for every funCodes index
                // that has a match.
                Funvar.DataBasesProperties dataBasesProperties = propertiesArray.get(0);
                childViewHolder.chidren_tv_funcode.setText(funCode.funcHigh + "." + funCode.funcLow);
                childViewHolder.chidren_tv_funcodeName.setText(dataBasesProperties.FuncName);
                childViewHolder.chidren_tv_setValue.setText(systemMacro.setVaules.get(childPosition));
                childViewHolder.chidren_tv_unit.setText(dataBasesProperties.Unit);
            }

            // Rows alternate colors by index, for example childPosition 3 gives 3 % 2 = 1 and uses
            // color1. Only rows that go through the database lookup set a background.
            if (childPosition % 2 == 0) {
                convertView.setBackgroundResource(R.color.colorWhite);
            } else {
                convertView.setBackgroundResource(R.color.color1);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * May be called from any thread, because the repaint is sent to the handler's thread instead
     * of running here.
     */
    public void refresh(ArrayList<SystemMacro> macros) {
        this.macros = macros;
        this.handler.sendMessage(new Message());

    }

    protected static class GroupViewHolder {
        TextView parent_tv_macroNmae;
        ImageView parent_im_select;

    }

    protected static class ChildViewHolder {
        TextView chidren_tv_funcode;
        TextView chidren_tv_funcodeName;
        TextView chidren_tv_setValue;
        TextView chidren_tv_unit;
    }

}
