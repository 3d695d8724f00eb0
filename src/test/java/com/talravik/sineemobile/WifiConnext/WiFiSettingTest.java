/*
 * Drives the Wi-Fi setting screen through its dialogs. The first test enters the module password,
 * gives a new name, confirms the module restart, then leaves and reopens the screen to see the
 * name read back. The second checks three refusals: a running drive, a wrong module password, and
 * two new passwords that differ. The helpers open the screen only once the module's name and mode
 * are read, space presses past the screen's 500 ms guard, and fill in and confirm the latest text
 * prompt.
 */
package com.talravik.sineemobile.WifiConnext;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.VersionsInfos.VersionsInfos_Activtiy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WiFiSettingTest extends AppHarness {

    @Test
    public void ssidChangedAfterTheRightModulePasswordIsReadBack() throws Exception {
        WiFiSetting_Activity wifi = openWiFiSetting();
        press(wifi, R.id.btn_changeWifiSSID);
        answer(MODULE_PW);
        // The count is taken after the password prompt, so the wait below expects exactly two new
        // toasts, one for each write, and a success text on the latest.
        int toasts = ShadowToast.shownToastCount();
        answer("NEWNAME");
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick(); // restart the module
        waitFor("both writes confirmed", 5000, () -> ShadowToast.shownToastCount() == toasts + 2
                && wifi.getString(R.string.DataWrittenSuccessfully).equals(ShadowToast.getTextOfLatestToast()));

        press(wifi, R.id.btn_goToVersionsInfo);
        // Going to the version screen and back creates a new WiFiSetting_Activity, so the name it
        // shows is read again from the module rather than kept from the old screen.
        follow(VersionsInfos_Activtiy.class).findViewById(R.id.btn_goToWiFiSetting).performClick();
        moduleRead(follow(WiFiSetting_Activity.class), "NEWNAME");
    }

    @Test
    public void runningDriveWrongModulePasswordAndMismatchedNewPasswordsAreRefused() throws Exception {
        WiFiSetting_Activity wifi = openWiFiSetting();
        TextView state = wifi.findViewById(R.id.tv_currentFault);
        // A value of 1 in 0x7200 makes the drive report running; the wait makes sure the screen
        // has read that state before the button is pressed.
        drive.set(0x7200, 1);
        waitFor("the drive running", 5000, () -> wifi.getString(R.string.DeviceRunning).equals(state.getText().toString()));
        press(wifi, R.id.btn_changeWifiPW);
        assertEquals(wifi.getString(R.string.WorkingStatusCannotModified), ShadowToast.getTextOfLatestToast());
        drive.set(0x7200, 0);
        waitFor("the drive stopped", 5000, () -> wifi.getString(R.string.NotOperate).equals(state.getText().toString()));

        press(wifi, R.id.btn_changeWifiSSID);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Any password other than MODULE_PW gives the error toast, and the same prompt comes back,
        // which the title comparison checks.
        answer("87654321");
        assertEquals(wifi.getString(R.string.PWError), ShadowToast.getTextOfLatestToast());
        assertEquals(shadowOf(prompt).getTitle(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); // asked again

        press(wifi, R.id.btn_changeWifiPW);
        // The right password opens the change dialog; with two different entries, confirming only
        // sets the warning text and leaves the dialog open.
        answer(MODULE_PW);
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.et_newpw1)).setText("newpass01");
        ((EditText) change.findViewById(R.id.et_newpw2)).setText("newpass02");
        change.findViewById(R.id.btn_affirm).performClick();
        assertEquals(wifi.getString(R.string.TwoPWInconsistent) + "，" + wifi.getString(R.string.EnterAgain),
                ((TextView) change.findViewById(R.id.tv_warning)).getText().toString());
        assertTrue(change.isShowing());
    }

    /** Main menu, factory parameters, Wi-Fi settings, once the module's values are read. */
    private WiFiSetting_Activity openWiFiSetting() throws Exception {
        connectedMainMenu().findViewById(R.id.imbtn_goToSystemSetting).performClick();
        follow(FactoryFuncode_Activity.class).findViewById(R.id.btn_goToWiFiSetting).performClick();
        return moduleRead(follow(WiFiSetting_Activity.class), SSID);
    }

    /** The mode is read after the name and the password; the stand-in module is not at the AP address. */
    private WiFiSetting_Activity moduleRead(WiFiSetting_Activity wifi, String ssid) {
        TextView name = wifi.findViewById(R.id.tv_ModuleName), mode = wifi.findViewById(R.id.tv_WorkingMode);
        // Both values must match: waiting on the name alone could end before the mode has been
        // read.
        waitFor("the module's name and mode", 10000, () -> ssid.equals(name.getText().toString())
                && wifi.getString(R.string.STA).equals(mode.getText().toString()));
        return wifi;
    }

    /** The screen ignores a press within 500 ms of its last one. */
    private void press(WiFiSetting_Activity wifi, int button) {
        // 600 ms of idle time clears the 500 ms guard, so the click is not ignored.
        idle(600);
        wifi.findViewById(button).performClick();
    }

    /** Types into the latest text dialog and confirms it. */
    private void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(BUTTON_POSITIVE).performClick();
        // The short idle lets the app handle the answer before the caller looks at toasts or the
        // next dialog.
        idle(20);
    }
}
