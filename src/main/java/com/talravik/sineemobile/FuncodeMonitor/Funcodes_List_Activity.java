/*
 * Reads the code table named in the "configuration" preferences, or SQLUtils.InitialTableName if
 * none is set. It drops group headings, fault rows and groups containing 98 or 99. Each remaining
 * row is shown as one line of text in a plain ListView. The query runs on the main thread, and the
 * rows are read into a list before the database is closed.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

import java.util.ArrayList;

/**
 * 当前表格中的功能码列表（组号.序号 名称）
 */
public class Funcodes_List_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funcodes_list);

        // If this version is above the file's stored version, MyOpenHelper.onUpgrade runs and
        // drops the current code table.
        MyOpenHelper myOpenHelper = new MyOpenHelper(this, "talravik.db", null, 14);
        SQLiteDatabase database = myOpenHelper.getReadableDatabase();
        String tablename = getSharedPreferences("configuration", Context.MODE_PRIVATE)
                .getString("tablename", SQLUtils.InitialTableName);

        // Same factory groups hidden as in FuncodeMonitor; fault rows and group headings are not codes.
        SQLUtils.QueryCondition condition = new SQLUtils.QueryCondition();
        condition.distinct = false;
        condition.selection = "GroupNumble not like ? and GroupNumble not like ? and GroupNumble != ? and SequenceNumber != ?";
        // The like patterns match anywhere in the text, so a group number such as "198" is hidden
        // as well as "98".
        condition.selectionArgs = new String[]{"%98%", "%99%", "FaultCode", "**"};
        ArrayList<Funvar.DataBasesProperties> properties = SQLUtils.query(database, tablename, condition);
        database.close();

        ArrayList<String> funcodes = new ArrayList<>();
        for (Funvar.DataBasesProperties property : properties) {
            // Two spaces separate the code from the name; for example, group 3, sequence 5 and
            // name N give "3.5  N".
            funcodes.add(property.GroupNumble + "." + property.SequenceNumber + "  " + property.FuncName);
        }
        ListView lv_funcodes = (ListView) findViewById(R.id.lv_funcodes);
        lv_funcodes.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, funcodes));
    }
}
