/*
 * Sends a communication setpoint from the CommunicationsGiven screen to the drive and reads it
 * back, then checks that an out-of-range entry is cleared by the field's filter and that sending
 * the empty field only raises a toast and leaves the drive's value unchanged.
 */
package com.talravik.sineemobile.CommunicationsGiven;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommunicationsGivenTest extends AppHarness {

    @Test
    public void setpointSentAndReadBackOutOfRangeOrEmptyEntryRefused() throws Exception {
        connectedMainMenu().findViewById(R.id.imbtn_goToControlPanel).performClick();
        follow(RunControlActivtiy.class).findViewById(R.id.btn_goToCommunicationsGiven).performClick();
        CommunicationsGiven_Activity cg = follow(CommunicationsGiven_Activity.class);
        ExpandableListView targets = cg.findViewById(R.id.exlv_funcode);
        TextView value = cg.findViewById(R.id.tv_currentvalue);
        TextView max = cg.findViewById(R.id.tv_numble_max);
        EditText entry = cg.findViewById(R.id.et_numble);

        targets.performItemClick(null, 0, 0);             // open the list of targets
        idle(100);
        assertEquals(25, targets.getExpandableListAdapter().getChildrenCount(0));
        // With group 0 expanded, flat position 1 is its first child.
        targets.performItemClick(null, 1, 0);             // the first target, 0x7001
        assertEquals(cg.getString(R.string.CommunicationsGiven0), ((CommunicationUtils) targets.getExpandableListAdapter().getGroup(0)).name);
        waitFor("0x7001's value and range", 5000, () -> "65535".equals(max.getText().toString()) && "0".equals(value.getText().toString()));

        entry.setText("1234");
        send(cg);
        waitFor("the setpoint in the drive", 5000, () -> drive.get(0x7001) == 1234);
        waitFor("the setpoint read back", 5000, () -> "1234".equals(value.getText().toString()));

        // 70000 is above the 65535 maximum shown, so the filter rejects the whole replacement text
        // and the field stays empty.
        entry.setText("70000");                           // above Max: the input filter drops it
        assertEquals("", entry.getText().toString());
        send(cg);
        assertEquals(cg.getString(R.string.InputCannotEmpty), ShadowToast.getTextOfLatestToast());
        // The pause gives any write a chance to reach the drive before the value is checked.
        idle(300);
        assertEquals(1234, drive.get(0x7001));
    }

    /** The app's buttons ignore a click within 1 s of the last one. */
    private void send(CommunicationsGiven_Activity cg) {
        // Idling before the click, not after it, spaces the click a full second from the previous
        // send.
        idle(1000);
        cg.findViewById(R.id.btn_send).performClick();
    }
}
