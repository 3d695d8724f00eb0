/*
 * Opens the macro screen with an EM730 model and macro 5 in F16.00. It checks that the system list
 * has the 730's 11 groups, with macro 5's group at index 8 expanded, and that the sixth row of
 * that group is F00.15. It then picks group 5 and applies it, expecting F16.00 = 3 and F27.00 = 2
 * on the drive.
 */
package com.talravik.sineemobile.Macro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

import org.junit.Test;

public class SystemMacroTest extends AppHarness {

    @Test
    public void modelsListShowsTheDrivesMacroAndAppliesTheChosenOne() throws Exception {
        drive.set(0x0C1D, 31);                     // an EM730
        drive.set(0x1000, 5);                      // F16.00 macro 5
        MainMenu_Activtiy menu = connectedMainMenu();
        menu.findViewById(R.id.imbtn_goToMacro).performClick();
        Macro_Activity macro = follow(Macro_Activity.class);
        ExpandableListView list = macro.findViewById(R.id.exlv_macro_system);
        waitFor("the 730 list with macro 5 open", 10000,
                () -> list.getExpandableListAdapter().getGroupCount() == 11 && list.isGroupExpanded(8));
        assertEquals("5:" + macro.getString(R.string.SpindleApplicationOfMachineTool),
                list.getExpandableListAdapter().getGroup(8));
        // Child 5 of group 8 is the sixth code listed for macro 5.
        View decelerationTime = list.getExpandableListAdapter().getChildView(8, 5, false, null, list);
        assertEquals("F00.15", ((TextView) decelerationTime.findViewById(R.id.tv_funcode)).getText().toString());

        // 3.2 wire drawing: F16.00 = 3 with the F27.00 option 2
        shadowOf(list).performItemClick(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5)));
        // The setting button applies the group picked by the click above; the wait needs both
        // registers written.
        macro.findViewById(R.id.btn_setting1).performClick();
        waitFor("the macro written", 10000, () -> drive.get(0x1000) == 3 && drive.get(0x1B00) == 2);
    }
}
