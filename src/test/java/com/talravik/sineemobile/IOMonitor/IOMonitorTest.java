/*
 * Tests the I/O monitor, reached from the function code monitor. The first test sets the model
 * register and input bits, then checks each terminal's image: pressed for an input that is on,
 * plain for one that is off, and failure for a terminal the model lacks even when its bit is set.
 * It also checks the AI1 value and its unit. The second test changes X1's function on its setting
 * page, checks the registers written, and reopens the page to see the new function read back.
 */
package com.talravik.sineemobile.IOMonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.FuncodeMonitor.FuncodeMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

import org.junit.Test;

public class IOMonitorTest extends AppHarness {

    @Test
    public void inputBitsShowForTheModelTheDriveReports() throws Exception {
        drive.set(0x0C1D, 31);                     // an EM730: no X6, X7, AI3, Y2, R2, M2
        drive.set(0x1216, 0x04);                   // X3 on
        drive.set(0x1217, 0x01);                   // the X6 bit, on a terminal this model lacks
        IOMonitor_Activity io = openMonitor();
        waitFor("X3 shown on", 10000, () -> image(io, R.id.imbtn_setX3) == R.drawable.pb_terminal_pressed);
        // 0x04 sets only bit 2, which is X3, so X1's bit is clear and it shows the plain image.
        assertEquals(R.drawable.pb_terminal, image(io, R.id.imbtn_setX1));
        // X6 is missing on this model, so the failure image wins over its set bit.
        assertEquals(R.drawable.im_terminal_failure, image(io, R.id.imbtn_setX6));
        TextView ai1 = io.findViewById(R.id.tv_AI1vaule);
        // AI1 comes from a separate read, so its value is polled too.
        waitFor("AI1 value", 10000, () -> "2.5".equals(ai1.getText().toString()));
        assertEquals("V", ((TextView) io.findViewById(R.id.tv_unit1)).getText().toString());
    }

    @Test
    public void terminalFunctionChangedAndReadBack() throws Exception {
        IOMonitor_Activity io = openMonitor();
        Spinner function = openSetting(io, R.id.imbtn_setX1, 1);    // F02.00 = 1: forward run
        assertEquals("9:External fault input", function.getItemAtPosition(9));  // the DB's DI rows
        function.setSelection(9);
        // The spinner's context is the setting activity that holds it.
        IO_Setting_Activity set = (IO_Setting_Activity) function.getContext();
        set.findViewById(R.id.btn_setting).performClick();
        // The setting page finishes once its writes are done, so isFinishing marks completion.
        waitFor("the writes done", 10000, set::isFinishing);
        // 0x0200 holds F02.00, X1's function, now 9.
        assertEquals(9, drive.get(0x0200));
        assertEquals(10, drive.get(0x0211));       // DI filter 0.010 s written back unchanged

        back();
        // Opening X1 again must show function 9, read back from the drive.
        openSetting(io, R.id.imbtn_setX1, 9);
    }

    private IOMonitor_Activity openMonitor() throws Exception {
        MainMenu_Activtiy menu = connectedMainMenu();
        menu.findViewById(R.id.imbtn_goToConditionMonitoring).performClick();
        FuncodeMonitor_Activity codes = follow(FuncodeMonitor_Activity.class);
        codes.findViewById(R.id.btn_goToIOmonitor).performClick();
        return follow(IOMonitor_Activity.class);
    }

    /** Clicks a terminal and waits until its setting page shows the function the drive holds. */
    private Spinner openSetting(IOMonitor_Activity io, int terminal, int expected) {
        io.findViewById(terminal).performClick();
        IO_Setting_Activity set = follow(IO_Setting_Activity.class);
        Spinner function = set.findViewById(R.id.Sp_FunSel_X);
        // The selected position is compared with the function number, so position n stands for
        // function n, as "9:..." at position 9 shows.
        waitFor("the terminal's function read", 10000, () -> function.getSelectedItemPosition() == expected);
        return function;
    }

    private static int image(IOMonitor_Activity io, int id) {
        View v = io.findViewById(id);
        // Robolectric's shadow gives the resource id the background drawable was made from.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }
}
