/*
 * Opens the version screen from the connected main menu through the factory-parameter screen. It
 * checks that the firmware versions and the product number shown there come from the drive's
 * registers, both on the first read and while the screen keeps polling.
 */
package com.talravik.sineemobile.VersionsInfos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.R;

import org.junit.Test;

public class VersionsInfoTest extends AppHarness {

    @Test
    public void versionsProductNumberAndModuleSdkAreShownAndFollowTheDrive() throws Exception {
        drive.set(0x7502, 0x0203); // function version F2 V3, keyboard F3 V4 (B0 D0 each)
        drive.set(0x7504, 0x0304);
        connectedMainMenu().findViewById(R.id.imbtn_goToSystemSetting).performClick();
        follow(FactoryFuncode_Activity.class).findViewById(R.id.btn_goToVersionsInfo).performClick();
        VersionsInfos_Activtiy versions = follow(VersionsInfos_Activtiy.class);
        // The module's version is read last, after the drive's.
        waitFor("the module's SDK version", 10000, () -> "F1V100B0D0".equals(text(versions, R.id.tv_WiFiNumble)));
        // No separate waits are needed for these fields: the module's version is read after the
        // drive's, so once it shows, the drive's values are already on screen.
        assertEquals("F1V100B0D0", text(versions, R.id.tv_performanceNumber));
        assertEquals("F2V3B0D0", text(versions, R.id.tv_functionNumber));
        assertEquals("F3V4B0D0", text(versions, R.id.tv_keyboardNumber));
        // The product number is spread over three views; the third follows register 0x7508, which
        // holds 730 until the write below.
        assertEquals("1 0 730", text(versions, R.id.tv_productNumble1) + " " + text(versions, R.id.tv_productNumble2)
                + " " + text(versions, R.id.tv_productNumble3));

        drive.set(0x7508, 731);    // the poll goes on past the module's version
        waitFor("the changed product number", 10000, () -> "731".equals(text(versions, R.id.tv_productNumble3)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
