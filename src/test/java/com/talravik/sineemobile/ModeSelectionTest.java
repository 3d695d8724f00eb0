/*
 * Checks the mode selection screen's two buttons. Local connect starts the main menu, which the
 * test confirms by the next started activity's class name. The Wi-Fi button opens the connect
 * screen, whose scan list fills with one entry.
 */
package com.talravik.sineemobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

import org.junit.Test;

public class ModeSelectionTest extends AppHarness {

    @Test
    public void localOpensTheMainMenuAndWifiSetTheConnectScreen() {
        // Nothing in the app starts the mode selection; it is opened directly.
        ModeselectionActivtiy modes = open(ModeselectionActivtiy.class);
        modes.findViewById(R.id.btn_localconnect).performClick();
        // Only the started intent is checked; the main menu is not driven further.
        assertEquals(MainMenu_Activtiy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        modes.findViewById(R.id.btn_wifiset).performClick();
        WifiConnext_Activtiy connect = follow(WifiConnext_Activtiy.class);
        ListView list = connect.findViewById(R.id.lv_wifiInfo);
        // Scan results reach the list later, so the count is polled.
        waitFor("the stand-in in the scan list", 10000, () -> list.getCount() == 1);
    }
}
