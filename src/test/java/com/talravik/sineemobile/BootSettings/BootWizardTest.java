/*
 * Drives the boot settings wizard against the drive through the real screens. The first test reads
 * the motor, protection and common pages from the drive, edits the rated power and writes all
 * pages back; the second checks that self-learning is refused once the connection is closed. Each
 * page step clicks and then idles the main looper so the wizard's posted work runs.
 */
package com.talravik.sineemobile.BootSettings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BootWizardTest extends AppHarness {

    @Test
    public void motorPageReadFromTheDriveChangedAndWrittenWithTheLastPage() throws Exception {
        drive.set(0x0101, 55);                     // F01.01 rated power 5.5 kW
        MainMenu_Activtiy menu = connectedMainMenu();
        menu.findViewById(R.id.imbtn_goToControlPanel).performClick();
        RunControlActivtiy run = follow(RunControlActivtiy.class);
        run.findViewById(R.id.btn_goToBootSettings).performClick();
        BootSettings_Activity boot = follow(BootSettings_Activity.class);
        TextView freq = boot.findViewById(R.id.tv_currentFreq);
        waitFor("the wizard talking to the stand-in", 10000, () -> freq.getText().length() > 0);

        positive((AlertDialog) ShadowAlertDialog.getLatestDialog());    // "start": reads the model
        waitFor("the model read", 10000, () -> ShadowToast.getTextOfLatestToast() != null);

        next(boot);
        EditText power = boot.findViewById(R.id.et_RatedPower);
        waitFor("the motor page read", 10000, () -> "5.5".equals(power.getText().toString()));
        power.setText("11.0");
        next(boot);
        EditText maxFreq = boot.findViewById(R.id.et_maxFreq);
        waitFor("the protection page read", 10000, () -> "50.0".equals(maxFreq.getText().toString()));
        next(boot);
        EditText acc = boot.findViewById(R.id.et_AccTime1);
        waitFor("the common page read", 10000, () -> "10.0".equals(acc.getText().toString()));

        // Clearing the toasts keeps a success message shown earlier from satisfying the wait
        // below.
        ShadowToast.reset();
        next(boot);                                // last page: asks to write all four pages
        positive((AlertDialog) ShadowAlertDialog.getLatestDialog());
        waitFor("all pages written", 20000, () -> ShadowToast.showedToast(boot.getString(R.string.DataWrittenSuccessfully)));
        // The 11.0 typed on the motor page reaches the drive as 110, in the same tenths in which
        // 55 showed as 5.5.
        assertEquals(110, drive.get(0x0101));
    }

    @Test
    public void selfLearningIsRefusedWithoutTheDrive() throws Exception {
        connectedMainMenu();
        // Closing the connection after reaching the main menu leaves the wizard with a closed
        // socket when it opens.
        socket.disConnectSocket();
        BootSettings_Activity boot = open(BootSettings_Activity.class,
                new Intent(app, BootSettings_Activity.class).putExtra("HaveLearned", true));   // opens on page 1
        idle(100);
        // Toasts are cleared so the assertion sees only the one the click raises.
        ShadowToast.reset();
        boot.findViewById(R.id.layout_btn_goToLearning).performClick();
        assertEquals(boot.getString(R.string.WiFiNoConnect), ShadowToast.getTextOfLatestToast());
    }

    private void next(BootSettings_Activity boot) {
        boot.findViewById(R.id.btn_next).performClick();
        // The idle lets the main looper run what the click posted before the next step.
        idle(50);
    }

    private void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }
}
