/*
 * Creates, fills and reads SQLite tables of parameter records, one row per function code with
 * group, sequence, name, spec, unit, range and default columns. initTable makes the table with
 * creatTable when tableIsExist finds none and stores the table name in shared preferences. If the
 * table has no rows, it parses an XML stream on a new thread and issues one insert per record_data
 * element, while the static DBIsCreating flag stays true. query and getCursorToOne turn rows back
 * into Funvar.DataBasesProperties objects; queryGroupNumbles, tableIsNull and DatabasesIsNull
 * answer questions about stored tables. The string constants serve both as column names and as XML
 * tag names.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talravik.sineemobile.Utils.Funvar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 与数据库及解析表格相关的类
 */

public class SQLUtils {
    /**
     * Log tag used by initTable for its progress messages.
     */
    private static final String TAG = "SQLUtils";
    public static final int Version = 14;
    public final static String InitialTableName = "sinee_em730_v100_b00_russian";

    /**
     * Each constant below names a column created by creatTable and, in initTable, the XML tag
     * whose text fills that field, so renaming one changes both the schema and the accepted XML.
     */
    public static final String GroupNumble = "GroupNumble";
    public static final String SequenceNumber = "SequenceNumber";
    public static final String FuncName = "FuncName";
    public static final String EnglishTag = "EnglishTag";
    public static final String ParaSpec = "ParaSpec";
    public static final String Unit = "Unit";
    public static final String Operation = "Operation";
    public static final String Dotbits = "Dotbits";
    public static final String ParaType = "ParaType";
    public static final String BitSize = "BitSize";
    // Note: holds "ParaSpec"; the "Write" column is addressed by its literal name below
    public static final String Write = "ParaSpec";
    public static final String MinValue = "MinValue";
    public static final String MaxValue = "MaxValue";
    public static final String DefaultValue = "DefaultValue";
    /**
     * Read back with getInt in query and getCursorToOne, while inserts write false or 0, so new
     * rows start with this column unset.
     */
    public static final String attention = "attention";
    public static final String Measure = "Measure";



    /**
     * 查询的条件封装类
     */
    public static class QueryCondition {
        /**
         * Defaults match a full-row read: with colummns null every column is returned, and since
         * _id is unique per row, distinct drops no rows in that case.
         */
        public boolean distinct = true;
        /**
         * When not null, this projection must still contain every column that query reads by name,
         * because getColumnIndex returns -1 for a column that is absent.
         */
        public String colummns[] = null;
        public String selection = null;
        public String[] selectionArgs = null;
        public String groupBy = null;
        public String having = null;
        public String orderBy = null;
        public String limit = null;
    }


    /**
     * True from the moment initTable finds an empty table until its background parse thread ends;
     * isDBIsCreating exposes it so callers can wait before reading the table.
     */
    public static boolean DBIsCreating = false;


    /**
     * 根据条件进行查询
     *
     * @param db             实际的数据库
     * @param table          表格
     * @param queryCondition 查询条件
     * @return 符合条件的value信息的集合
     */
    public static ArrayList<Funvar.DataBasesProperties> query(SQLiteDatabase db, String table, QueryCondition queryCondition) {
        // Collects one object per cursor row, in cursor order; an empty result gives an empty
        // list, not null.
        ArrayList<Funvar.DataBasesProperties> values = new ArrayList<>();
        Funvar.DataBasesProperties DBP;
        // All query parts come straight from queryCondition, so a null field simply leaves that
        // clause out of the SQL.
        Cursor cursor = db.query(queryCondition.distinct, table, queryCondition.colummns, queryCondition.selection,
                queryCondition.selectionArgs, queryCondition.groupBy, queryCondition.having, queryCondition.orderBy,
                queryCondition.limit);
        while (cursor.moveToNext()) {
            DBP = new Funvar.DataBasesProperties();
            DBP.GroupNumble = cursor.getString(cursor.getColumnIndex(GroupNumble));
            DBP.SequenceNumber = cursor.getString(cursor.getColumnIndex(SequenceNumber));
            DBP.FuncName = cursor.getString(cursor.getColumnIndex(FuncName));
            DBP.EnglishTag = cursor.getString(cursor.getColumnIndex(EnglishTag));
            DBP.ParaSpec = cursor.getString(cursor.getColumnIndex(ParaSpec));
            DBP.Unit = cursor.getString(cursor.getColumnIndex(Unit));
            DBP.Operation = cursor.getString(cursor.getColumnIndex(Operation));
            DBP.Dotbits = cursor.getString(cursor.getColumnIndex(Dotbits));
            DBP.ParaType = cursor.getString(cursor.getColumnIndex(ParaType));
            DBP.BitSize = cursor.getString(cursor.getColumnIndex(BitSize));
            // The column is addressed by the literal "Write", because the Write constant holds
            // "ParaSpec".
            DBP.Write = cursor.getString(cursor.getColumnIndex("Write"));
            DBP.MinValue = cursor.getString(cursor.getColumnIndex(MinValue));
            DBP.MaxValue = cursor.getString(cursor.getColumnIndex(MaxValue));
            DBP.DefaultValue = cursor.getString(cursor.getColumnIndex(DefaultValue));
            // attention is read as an int, unlike the other fields, which are all read as strings.
            DBP.attention = cursor.getInt(cursor.getColumnIndex(attention));
            DBP.Measure = cursor.getString(cursor.getColumnIndex(Measure));
            values.add(DBP);
        }
        // The cursor is closed before returning, so the returned objects hold copies of the values
        // and no open database resources.
        cursor.close();
        return values;
    }


    /**
     * 得到全部的GroupNumbles的值
     *
     * @param db    实际的数据库
     * @param table 表格
     * @return 不重复的GroupNumbles
     */
    public static ArrayList<String> queryGroupNumbles(SQLiteDatabase db, String table) {
        // Returns GroupNumble values with duplicates removed by the distinct flag below.
        ArrayList<String> GroupNumbles = new ArrayList<>();
        boolean distinct = true;
        String colummns[] = {"GroupNumble"};
        // In SQL LIKE only % and _ are wildcards, so the pattern "**" matches only rows whose
        // SequenceNumber is the two-character text "**". The result is therefore the groups that
        // have such a marker row, not every group in the table.
        String selection = "SequenceNumber like ?";
        String[] selectionArgs = {"**"};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        Cursor cursor = db.query(distinct, table, colummns, selection, selectionArgs, groupBy, having, orderBy, limit);
        while (cursor.moveToNext()) {
            String str = cursor.getString(cursor.getColumnIndex("GroupNumble"));
            GroupNumbles.add(str);
        }
        cursor.close();
        return GroupNumbles;
    }


    /**
     * 检测某表是否为空
     *
     * @param db        实际的数据库
     * @param tableName 表格名称
     * @return 校验结果
     */
    public static boolean tableIsNull(SQLiteDatabase db, String tableName) {
        // Starts as true, so a missing table counts as empty: tableIsExist is checked first, which
        // avoids querying a table that is not there.
        boolean res = true;
        if (!tableIsExist(db, tableName)) return res;
        // Selects every row only to count them; the table is non-empty exactly when getCount is
        // not zero.
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        cursor.moveToFirst();
        long count = cursor.getCount();
        if (count != 0) res = false;
        cursor.close();
        return res;
    }

    /**
     * 数据库插入，向表格中插入一条数据
     *
     * @param db                  实际的数据库
     * @param table               表格名称
     * @param dataBasesProperties 要插入的数据
     */
    static void SQL_Insert(SQLiteDatabase db, String table, Funvar.DataBasesProperties dataBasesProperties) {
        // Builds one row from the given object; Measure is not put, so in a table made by
        // creatTable that column is left NULL for rows inserted here.
        ContentValues value = new ContentValues();
        value.put(GroupNumble, dataBasesProperties.GroupNumble);
        value.put(SequenceNumber, dataBasesProperties.SequenceNumber);
        value.put(FuncName, dataBasesProperties.FuncName);
        value.put(EnglishTag, dataBasesProperties.EnglishTag);
        value.put(ParaSpec, dataBasesProperties.ParaSpec);
        value.put(Unit, dataBasesProperties.Unit);
        value.put(Operation, dataBasesProperties.Operation);
        value.put(Dotbits, dataBasesProperties.Dotbits);
        value.put(ParaType, dataBasesProperties.ParaType);
        value.put(BitSize, dataBasesProperties.BitSize);
        // The column is named by the literal "Write", since the Write constant would instead
        // target ParaSpec a second time.
        value.put("Write", dataBasesProperties.Write);
        value.put(MinValue, dataBasesProperties.MinValue);
        value.put(MaxValue, dataBasesProperties.MaxValue);
        value.put(DefaultValue, dataBasesProperties.DefaultValue);
        value.put(attention, false);
        // creatTable declares GroupNumble and SequenceNumber not null, so an object with either
        // field null makes this insert fail; SQLiteDatabase.insert reports the failure by
        // returning -1, which is ignored here.
        db.insert(table, null, value);
    }

    /**
     * 从Cursor中截取其中的1条数据
     *
     * @param cursor Cursor游标对象
     * @param point  指针，指示具体的第几行数据
     * @return 格式化后的数据
     */
    public static Funvar.DataBasesProperties getCursorToOne(Cursor cursor, int point) {
        // Walks the cursor forward until the row counter equals point and copies that row; if
        // point is negative or not below the row count, the loop runs out and null is returned.
        Funvar.DataBasesProperties dataBasesProperties = new Funvar.DataBasesProperties();
        int pointer = 0;
        while (cursor.moveToNext()) {
            // On the first pass the cursor is forced to row 0, so counting starts at the first row
            // even if moveToNext had moved elsewhere. For example, with point 2 on a fresh cursor,
            // the passes land on rows 0, 1 and 2, and the third pass returns row 2.
            if (pointer == 0) cursor.moveToFirst();
            if (pointer == point) {
                dataBasesProperties.GroupNumble = cursor.getString(cursor.getColumnIndex(GroupNumble));
                dataBasesProperties.SequenceNumber = cursor.getString(cursor.getColumnIndex(SequenceNumber));
                dataBasesProperties.FuncName = cursor.getString(cursor.getColumnIndex(FuncName));
                dataBasesProperties.EnglishTag = cursor.getString(cursor.getColumnIndex(EnglishTag));
                dataBasesProperties.ParaSpec = cursor.getString(cursor.getColumnIndex(ParaSpec));
                dataBasesProperties.Unit = cursor.getString(cursor.getColumnIndex(Unit));
                dataBasesProperties.Operation = cursor.getString(cursor.getColumnIndex(Operation));
                dataBasesProperties.Dotbits = cursor.getString(cursor.getColumnIndex(Dotbits));
                dataBasesProperties.ParaType = cursor.getString(cursor.getColumnIndex(ParaType));
                dataBasesProperties.BitSize = cursor.getString(cursor.getColumnIndex(BitSize));
                dataBasesProperties.Write = cursor.getString(cursor.getColumnIndex("Write"));
                dataBasesProperties.MinValue = cursor.getString(cursor.getColumnIndex(MinValue));
                dataBasesProperties.MaxValue = cursor.getString(cursor.getColumnIndex(MaxValue));
                dataBasesProperties.DefaultValue = cursor.getString(cursor.getColumnIndex(DefaultValue));
                // Measure is not copied here, unlike in query.
                dataBasesProperties.attention = cursor.getInt(cursor.getColumnIndex(attention));
                return dataBasesProperties;
            }
            pointer++;
        }
        return null;
    }

    /**
     * 创建表格
     *
     * @param db    实际的数据库
     * @param table 表格名称
     */
    public static void creatTable(SQLiteDatabase db, String table) {
        // The table name is concatenated into the SQL rather than bound, so it must be a valid
        // SQLite identifier. The _id column autoincrements on its own, and every other column is
        // stored as text.
        String sql2 = "create table " + table + "(_id integer primary key autoincrement," +
                "GroupNumble varchar(20) not null," +
                "SequenceNumber varchar(20) not null, " +
                "FuncName text," +
                "EnglishTag varchar(50)," +
                "ParaSpec TEXT," +
                "Unit varchar(20)," +
                "Operation varchar(20) ," +
                "Dotbits varchar(20) ," +
                "ParaType varchar(20) ," +
                "BitSize varchar(20)," +
                "Write varchar(20) ," +
                "MinValue varchar(20)," +
                "MaxValue varchar(20) ," +
                "DefaultValue varchar(20)," +
                "attention varchar(20)," +
                "Measure text" +
                ")";
        // execSQL throws if the table already exists, which is why initTable calls this only after
        // tableIsExist returns false.
        db.execSQL(sql2);
    }

    /**
     * 检测某表是否存在
     *
     * @param db        实际的数据库
     * @param tableName 表格名称
     * @return 校验结果
     */
    public static boolean tableIsExist(SQLiteDatabase db, String tableName) {
        boolean result = false;
        // A null name returns false without touching the database.
        if (tableName == null) return false;

        try {
            // Looks the name up in sqlite_master, binding the trimmed name as an argument, so
            // surrounding spaces in tableName do not affect the match.
            String sql = "select count(*) from sqlite_master where type ='table' and name = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断数据库是否创建
     *
     * @param db 实际数据库
     * @return 判断结果
     */
    public boolean DatabasesIsNull(SQLiteDatabase db) {
        // Returns true when at least one table name matches 'talravik%', that is, starts with
        // talravik; SQLite LIKE ignores ASCII case, so names such as Talravik_x also count.
        boolean result = false;

        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name like 'talravik%' ";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 初始化数据库，表格为空时在后台线程中根据XML里的数据填充表格
     *
     * @param context     上下文对象
     * @param inputStream 输入流asset/xml
     * @param db          实际的数据库
     * @param tablename   表格名称
     * @throws Exception 可能出现异常
     */
    public static void initTable(final Context context, final InputStream inputStream, final SQLiteDatabase db, final String tablename) throws Exception {

        // Creates the table first, so the row count query below always has a table to read.
        if (!tableIsExist(db, tablename)) {
            Log.i(TAG, tablename + "不存在，开始创建表格");
            creatTable(db, tablename);
        }
        // Saves the table name under key "tablename" in the private "configuration" preferences;
        // apply writes to disk asynchronously, while readers of the same preferences object see
        // the new value at once.
        final SharedPreferences preferences = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tablename", tablename);
        editor.apply();

        // Rows are filled only when the table is empty, so an already populated table is left
        // unchanged and the XML stream is not read.
        Cursor cursor = db.query(tablename, null, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            // The flag is set before the thread starts, so isDBIsCreating already reports true by
            // the time initTable returns.
            DBIsCreating = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The parser reads the stream as UTF-8 and handles one event per loop
                        // pass, advancing with parser.next at the bottom of the loop.
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(inputStream, "utf-8");
                        int eventType = parser.getEventType();
                        ContentValues value;
                        Funvar.DataBasesProperties dataBasesProperties = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    Log.i(TAG, "parser.getName :" + parser.getName());
                                    // A record_data start tag begins a new object; the field tags
                                    // that follow fill it until the matching end tag triggers the
                                    // insert.
                                    if ("record_data".equals(parser.getName())) {
                                        Log.i(TAG, "进入record_data，创建funcodeaAttribute对象");
                                        dataBasesProperties = new Funvar.DataBasesProperties();
                                    } else if (GroupNumble.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        // nextText returns the element's text and moves the parser
                                        // to its end tag, so the parser.next call at the bottom of
                                        // the loop continues past this field.
                                        dataBasesProperties.GroupNumble = parser.nextText();
                                    } else if (SequenceNumber.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.SequenceNumber = parser.nextText();
                                    } else if (FuncName.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.FuncName = parser.nextText();
                                    } else if (SQLUtils.ParaSpec.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.ParaSpec = parser.nextText();
                                    } else if (Unit.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.Unit = parser.nextText();
                                    } else if (Operation.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.Operation = parser.nextText();
                                    } else if (Dotbits.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.Dotbits = parser.nextText();
                                    } else if (ParaType.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.ParaType = parser.nextText();
                                    } else if (BitSize.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.BitSize = parser.nextText();
                                    } else if ("Write".equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.Write = parser.nextText();
                                    } else if (MinValue.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.MinValue = parser.nextText();
                                    } else if (MaxValue.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.MaxValue = parser.nextText();
                                    } else if (DefaultValue.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.DefaultValue = parser.nextText();
                                    } else if (Measure.equals(parser.getName())) {
                                        assert dataBasesProperties != null;
                                        dataBasesProperties.Measure = parser.nextText();
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    // Only the end of a record_data element causes a write; end
                                    // tags of the field elements fall through to break.
                                    if (eventType == XmlPullParser.END_TAG & "record_data".equals(parser.getName())) {
                                        value = new ContentValues();
                                        if (dataBasesProperties != null) {
                                            value.put(GroupNumble, dataBasesProperties.GroupNumble);
                                            value.put(SequenceNumber, dataBasesProperties.SequenceNumber);
                                            value.put(FuncName, dataBasesProperties.FuncName);
                                            value.put(EnglishTag, dataBasesProperties.EnglishTag);
                                            value.put(ParaSpec, dataBasesProperties.ParaSpec);
                                            value.put(Unit, dataBasesProperties.Unit);
                                            value.put(Operation, dataBasesProperties.Operation);
                                            value.put(Dotbits, dataBasesProperties.Dotbits);
                                            value.put(ParaType, dataBasesProperties.ParaType);
                                            value.put(BitSize, dataBasesProperties.BitSize);
                                            value.put("Write", dataBasesProperties.Write);
                                            value.put(MinValue, dataBasesProperties.MinValue);
                                            value.put(MaxValue, dataBasesProperties.MaxValue);
                                            value.put(DefaultValue, dataBasesProperties.DefaultValue);
                                            value.put(Measure, dataBasesProperties.Measure);
                                            // New rows start with attention 0, matching the int
                                            // read back by query.
                                            value.put(attention, 0);
                                        } else
                                            throw new AssertionError();
                                        // Each record is inserted as its own statement as soon as
                                        // its end tag is seen, so rows appear one by one while
                                        // parsing continues.
                                        db.insert(tablename, null, value);
                                        Log.i(TAG, " Funcode:" + dataBasesProperties.GroupNumble + dataBasesProperties.SequenceNumber);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            eventType = parser.next();
                        }
                    } catch (XmlPullParserException | IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The stream is closed in finally, so it is released whether parsing
                            // ends normally or with a caught exception.
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared only after the parse loop ends, so readers checking isDBIsCreating
                    // wait until every record has been inserted.
                    DBIsCreating = false;
                }
            }.start();
        } else {
            // A table that already has rows needs no filling, so the flag is cleared here instead
            // of by a thread.
            DBIsCreating = false;
        }
        // The count cursor is closed on the calling thread; the background thread does not use it.
        cursor.close();
    }

    /**
     * Returns the shared flag set by initTable, so polling callers can tell whether the table is
     * still being filled.
     */
    public static boolean isDBIsCreating() {
        return DBIsCreating;
    }
}
