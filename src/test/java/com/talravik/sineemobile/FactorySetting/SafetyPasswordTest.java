/*
 * Tests the safety password screens, which keep the password in the PassWord preferences file. The
 * first test changes the password from the default, then finds that authentication refuses the old
 * one and, with cancel password checked, accepts the new one and stops asking; the second checks
 * the mismatch warning and that five wrong old passwords close the change screen. The change
 * helper returns the warning text, which is empty when the change was accepted.
 */
package com.talravik.sineemobile.FactorySetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.Macro.Macro_Activity;
import com.talravik.sineemobile.PW_Authentification.PW_Authentification_Activity;
import com.talravik.sineemobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Nothing in the app starts the password screens; they are opened directly. */
public class SafetyPasswordTest extends AppHarness {
    private static final String DEFAULT_PW = "123456";    // PW_Authentification's default

    private ChangeSafetyPW_Activity change;

    private String change(String old, String new1, String new2) {
        ((EditText) change.findViewById(R.id.et_oldpw)).setText(old);
        ((EditText) change.findViewById(R.id.et_newpw1)).setText(new1);
        ((EditText) change.findViewById(R.id.et_newpw2)).setText(new2);
        change.findViewById(R.id.btn_affirm).performClick();
        return ((TextView) change.findViewById(R.id.tv_warning)).getText().toString();
    }

    private void login(PW_Authentification_Activity auth, String pw) {
        ((EditText) auth.findViewById(R.id.et_password)).setText(pw);
        auth.findViewById(R.id.btn_login).performClick();
    }

    private String started() {
        // Robolectric removes each started intent as it is read, so every call sees the next start
        // once.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PassWord", 0);
    }

    @Test
    public void changedPasswordIsTheOneAuthenticationAccepts() throws Exception {
        connectedMainMenu();
        change = open(ChangeSafetyPW_Activity.class);
        assertEquals("", change(DEFAULT_PW, "2468", "2468"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        PW_Authentification_Activity auth = follow(PW_Authentification_Activity.class);
        TextView state = auth.findViewById(R.id.tv_currentFault);
        waitFor("the drive's status", 5000, () -> auth.getString(R.string.NotOperate).equals(state.getText().toString()));
        // Setting 0x7200 to 1 makes the drive report running, which the polling screen must show.
        drive.set(0x7200, 1);
        waitFor("the running drive", 5000, () -> auth.getString(R.string.DeviceRunning).equals(state.getText().toString()));
        // The left screen no longer polls, so a second of main-looper steps leaves its status as it was.
        for (int i = 0; i < 50; i++) {
            idle(20);
        }
        // The change screen was stopped when the authentication screen opened over it, so its
        // status text must not have followed the drive.
        TextView left = change.findViewById(R.id.tv_currentFault);
        assertNotEquals(auth.getString(R.string.DeviceRunning), left.getText().toString());

        login(auth, DEFAULT_PW);                   // the old password no longer opens the macros
        assertEquals(auth.getString(R.string.PWError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Null shows that the wrong password started nothing, since the earlier follow already
        // took the authentication screen's start.
        assertNull(shadowOf(app).getNextStartedActivity());

        ((CheckBox) auth.findViewById(R.id.cb_cancelPW)).setChecked(true);   // "cancel password"
        login(auth, "2468");
        assertEquals(Macro_Activity.class.getName(), started());
        // Both reads default to true, so false proves the values were written.
        assertFalse(prefs().getBoolean("isLock", true));
        assertFalse(prefs().getBoolean("needPassWord", true));

        open(PW_Authentification_Activity.class);  // no password needed any more: straight to the macros
        assertEquals(Macro_Activity.class.getName(), started());
    }

    @Test
    public void differentNewPasswordsWarnAndFiveWrongOldOnesClose() {
        // No connection is made here; the warnings come from the screen alone.
        change = open(ChangeSafetyPW_Activity.class);
        assertEquals(change.getString(R.string.TwoPWInconsistent) + "，" + change.getString(R.string.EnterAgain),
                change(DEFAULT_PW, "2468", "1357"));
        // Each wrong old password shows how many tries are left, 4 down to 0, and the fifth closes
        // the screen.
        for (int left = 4; left >= 0; left--) {
            assertFalse(change.isFinishing());
            assertEquals(change.getString(R.string.OldPWIncorrect) + left, change("111111", "2468", "2468"));
        }
        assertTrue(change.isFinishing());
        // No PassWord key means neither the mismatch nor the wrong attempts stored a password.
        assertFalse(prefs().contains("PassWord"));
    }
}
