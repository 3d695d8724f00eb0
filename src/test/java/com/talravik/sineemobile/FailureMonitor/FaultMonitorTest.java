/*
 * Drives the fault monitor screen end to end. Each test writes fault and run state into the
 * harness's drive registers, opens the screen through the main menu's malfunction item, then polls
 * the shown views until the screen's reads of the drive arrive. The first test checks the latest
 * record's fields, and checks that the tripped fault's row in the list opens with its cause and
 * remedy. The second checks that page 1 keeps refreshing after new faults and that page 2 shows
 * the record pushed back by them. openFromMenu is the shared way in.
 */
package com.talravik.sineemobile.FailureMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

import org.junit.Test;

public class FaultMonitorTest extends AppHarness {

    @Test
    public void faultOnTheDriveOpensItsRowWithCauseAndRemedyAndTheLatestRecord() throws Exception {
        drive.set(0x7200, 1);                      // running at 50.00 Hz ...
        drive.set(0x7200, 3 << 8);                 // ... when E03 trips: logged in F19.00-05
        FailureMonitor_Activity fm = openFromMenu();
        TextView code = fm.findViewById(R.id.tv_FaultCode1);
        waitFor("the latest record, shown: " + code.getText(), 10000,
                () -> code.getText().toString().startsWith("E03:"));
        // The current-fault view shows the short form "E3", while the record line below starts
        // with "E03:".
        assertEquals("E3", ((TextView) fm.findViewById(R.id.tv_currentFault)).getText().toString());
        // The record keeps the run state from the moment of the trip: 50.00 Hz, and work state 1
        // with its label.
        assertEquals("50.00", ((TextView) fm.findViewById(R.id.tv_RunFreq1)).getText().toString());
        assertEquals("Hz", ((TextView) fm.findViewById(R.id.unit12)).getText().toString());
        assertEquals("1:" + fm.getString(R.string.PositiveAcceleration),
                ((TextView) fm.findViewById(R.id.tv_WorkState1)).getText().toString());

        ExpandableListView list = fm.findViewById(R.id.exlv_failure);
        // Group 3 is the row for E03, the fault just tripped. The test never expands it, so the
        // screen must have opened it.
        assertTrue(list.isGroupExpanded(3));
        // Lets the list settle before texts(list) gathers everything it shows.
        idle(100);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Sudden load change or output short circuit.")
                && shown.contains("Check the load and the output wiring."));
    }

    @Test
    public void historyKeepsRefreshingAndEachPageShowsItsRecord() throws Exception {
        FailureMonitor_Activity fm = openFromMenu();
        TextView code1 = fm.findViewById(R.id.tv_FaultCode1);
        // Page 1 first shows E00, before any fault is tripped in this test. Waiting for it ensures
        // the first pass over the pages is done.
        waitFor("the first pass over all pages", 10000, () -> code1.getText().toString().startsWith("E00:"));
        idle(1000);                                // the reader has trimmed its queue to page 1

        drive.set(0x7200, 5 << 8);                 // E05, then E07: E05 moves to the second record
        drive.set(0x7200, 0);
        drive.set(0x7200, 7 << 8);
        waitFor("page 1 refreshed, shown: " + code1.getText(), 10000,
                () -> code1.getText().toString().startsWith("E07:"));

        ((ViewPager) fm.findViewById(R.id.VP_failure)).setCurrentItem(1);
        TextView code2 = fm.findViewById(R.id.tv_FaultCode2);
        // Moving the pager to item 1 brings up the second record's views. E05 belongs there,
        // because E07 took the first place.
        waitFor("page 2, shown: " + code2.getText(), 10000, () -> code2.getText().toString().startsWith("E05:"));
    }

    /**
     * Shared entry: a connected main menu, a tap on the malfunction item, then the fault monitor
     * screen that opens.
     */
    private FailureMonitor_Activity openFromMenu() throws Exception {
        MainMenu_Activtiy menu = connectedMainMenu();
        shadowOf(menu).clickMenuItem(R.id.item_malfunction);
        return follow(FailureMonitor_Activity.class);
    }
}
