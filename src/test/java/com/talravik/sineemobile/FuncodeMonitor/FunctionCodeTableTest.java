/*
 * Imports the bundled function-code table into a fresh SQLite database and reads it back through
 * SQLUtils, with no screen involved. The import runs in the background, so the test polls
 * isDBIsCreating for up to 10 s. It then queries the group list, and one row by group and sequence
 * number.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FunctionCodeTableTest {

    @Test
    public void theSplashTableIsImportedAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the database through MyOpenHelper at version 14. The table must start empty, as
        // tableIsNull checks below.
        SQLiteDatabase db = new MyOpenHelper(app, "talravik.db", null, 14).getReadableDatabase();
        String table = SQLUtils.InitialTableName;
        assertTrue(SQLUtils.tableIsNull(db, table));
        SQLUtils.initTable(app, app.getResources().openRawResource(R.raw.sinee_em730_v100_b00_russian), db, table);
        long end = System.currentTimeMillis() + 10000;
        // The loop ends when the import finishes or when 10 s pass. On a timeout the asserts below
        // fail rather than hang.
        while (SQLUtils.isDBIsCreating() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        assertTrue(SQLUtils.queryGroupNumbles(db, table).contains("F00"));
        SQLUtils.QueryCondition q = new SQLUtils.QueryCondition();
        q.selection = "GroupNumble = ? and SequenceNumber = ?";
        q.selectionArgs = new String[]{"F00", "07"};
        ArrayList<Funvar.DataBasesProperties> rows = SQLUtils.query(db, table, q);
        // The group and sequence pair selects exactly one code.
        assertEquals(1, rows.size());
        // F00.07's default is 50.00 with two decimals. Attention 0 means it is not a favourite in
        // a fresh table.
        assertEquals("50.00", rows.get(0).DefaultValue);
        assertEquals("2", rows.get(0).Dotbits);
        assertEquals(0, rows.get(0).attention);
    }
}
