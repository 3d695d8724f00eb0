/*
 * Checks the two restore buttons of the factory settings screen against the drive's lock. While
 * locked, restore all only asks for the factory password, and the plain restore returns F00.07 to
 * its default while leaving F98.00 at 34 and F99.13 at 0; once the lock flags show unlocked,
 * restore all also returns F98.00 to its default.
 */
package com.talravik.sineemobile.FactorySetting;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FactorySettingsTest extends AppHarness {
    /**
     * Each address holds the group number in its high byte and the index in its low byte, so
     * F99.13 is 0x63 and 0x0D.
     */
    private static final int F00_07 = 0x0007, F98_00 = 0x6200, F99_13 = 0x630D;

    @Test
    public void restoreDefaultsKeepsTheFactoryCodesAndRestoreAllWaitsForTheUnlock() throws Exception {
        drive.set(F00_07, 3000); // digital frequency setting 30.00 Hz, default 50.00 Hz
        drive.set(F98_00, 34);   // drive power class, default 12
        connectedMainMenu().findViewById(R.id.imbtn_goToSystemSetting).performClick();
        follow(FactoryFuncode_Activity.class).findViewById(R.id.btn_goToFactorySetting).performClick();
        FactorySetting_Activity settings = follow(FactorySetting_Activity.class);
        TextView lock = settings.findViewById(R.id.btn_factoryLock);
        // The lock button's text shows the state read from the drive, so the test waits for it
        // before pressing anything.
        waitFor("the drive's lock state", 5000,
                () -> settings.getString(R.string.RelieveFactoryLock).equals(lock.getText().toString()));

        // Locked: restore all offers the password and writes nothing.
        settings.findViewById(R.id.btn_recoverAllFactoryDefault).performClick();
        confirm();
        assertEquals(settings.getString(R.string.FactoryPWValid) + "," + settings.getString(R.string.CannotModify),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        settings.findViewById(R.id.btn_recoverFactoryDefault).performClick();
        confirm();
        waitFor("F00.07 back at its default", 5000, () -> drive.get(F00_07) == 5000);
        assertEquals(0, drive.get(F99_13));
        assertEquals(34, drive.get(F98_00));

        drive.set(0x7201, 0x0200); // unlocked, as the factory password does (see FactoryParametersTest)
        // The screen finds the unlock through its own polling; the button's text changing confirms
        // this before restore all is pressed.
        waitFor("the unlock", 5000, () -> settings.getString(R.string.Factorylock).equals(lock.getText().toString()));
        settings.findViewById(R.id.btn_recoverAllFactoryDefault).performClick();
        confirm();
        waitFor("F98.00 back at its default", 5000, () -> drive.get(F98_00) == 12);
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(20);
    }
}
