/*
 * Starts the app as a launcher would, lets the start screen hand over to the main menu, connects
 * through the Wi-Fi scan list and checks that the connected main menu shows the running drive at
 * 50.00 Hz. The second test removes the Wi-Fi address and expects the no-connection toast and an
 * empty list.
 */
package com.talravik.sineemobile.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.Main_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartAndConnectTest extends AppHarness {

    @Test
    public void launcherToConnectedMainMenuShowingTheDrivesFrequency() {
        drive.set(0x7200, 1); // the drive runs at its set frequency
        // The launcher intent must name Main_Activity, so the test enters the app the way a user's
        // launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main_Activity.class.getName(), launch.getComponent().getClassName());
        open(Main_Activity.class, launch);
        // The idle time lets the start screen open the main menu before follow looks for it.
        idle(2100);
        MainMenu_Activtiy menu = follow(MainMenu_Activtiy.class);

        shadowOf(menu).clickMenuItem(R.id.item_wificonnect);
        WifiConnext_Activtiy connect = follow(WifiConnext_Activtiy.class);
        ListView list = connect.findViewById(R.id.lv_wifiInfo);
        // The list must hold exactly one entry before item 0 is clicked; a click on an empty or
        // partly filled list would pick nothing or the wrong entry.
        waitFor("the stand-in in the scan list", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // peekNextStartedActivity only looks at the queue, so follow can still take the started
        // activity.
        waitFor("main menu after connecting", 15000, () -> shadowOf(app).peekNextStartedActivity() != null);
        MainMenu_Activtiy connected = follow(MainMenu_Activtiy.class);

        TextView freq = connected.findViewById(R.id.tv_currentFreq);
        TextView state = connected.findViewById(R.id.tv_currentFault);
        // The current text is put in the message so that a timeout shows what the screen held.
        waitFor("the drive's output frequency, shown: " + freq.getText(), 10000, () -> "50.00".equals(freq.getText().toString()));
        assertEquals(connected.getString(R.string.DeviceRunning), state.getText().toString());
        System.out.println("Screen: " + connected.getTitle() + texts(connected.getWindow().getDecorView()));
    }

    @Test
    public void scanWithoutWifiAddressShowsTheNoConnectionToast() throws Exception {
        // With no Wi-Fi address the scan has nothing to list, so the screen is expected to show
        // only the toast.
        setWifi(null);
        WifiConnext_Activtiy connect = open(WifiConnext_Activtiy.class);
        waitFor("the no-connection toast", 5000, () -> ShadowToast.showedToast(connect.getString(R.string.WhetherWiFiConnected)));
        assertTrue(((ListView) connect.findViewById(R.id.lv_wifiInfo)).getCount() == 0);
    }
}
