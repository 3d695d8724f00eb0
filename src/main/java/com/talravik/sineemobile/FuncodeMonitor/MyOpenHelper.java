/*
 * Opens the named SQLite file. Creating the file adds no tables, and an upgrade drops only the
 * table named in the "configuration" preferences.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 功能码数据库。表格由SQLUtils按需创建并从XML导入，这里不建表。
 */
public class MyOpenHelper extends SQLiteOpenHelper {
    private Context context;

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // The context is kept only so that onUpgrade can read the preferences.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Drops the current code table, so the next screen that finds it missing imports it again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String tablename = context.getSharedPreferences("configuration", Context.MODE_PRIVATE)
                .getString("tablename", SQLUtils.InitialTableName);
        // Other tables in the file are kept; only the table whose name is read above is dropped.
        db.execSQL("drop table if exists " + tablename);
    }
}
