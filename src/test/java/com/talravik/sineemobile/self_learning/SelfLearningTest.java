/*
 * Exercises the self-learning form reached from the run-control screen. A valid entry is written
 * to the drive, learning starts and the learned-parameter screen shows what the drive measured. An
 * entry over the rated maximum is cleared and writing is refused. A failed run puts the command
 * source back to communication. The helpers open the form once the rated data is read, confirm the
 * start and pick a learning mode from the list that follows.
 */
package com.talravik.sineemobile.self_learning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SelfLearningTest extends AppHarness {

    /** Main menu -> run control -> self-learning, with the motor's rated data read from the drive. */
    private Self_Learning_1_Activity openForm() throws Exception {
        MainMenu_Activtiy menu = connectedMainMenu();
        menu.findViewById(R.id.imbtn_goToControlPanel).performClick();
        follow(RunControlActivtiy.class).findViewById(R.id.btn_goToSelf_learning).performClick();
        Self_Learning_1_Activity form = follow(Self_Learning_1_Activity.class);
        EditText speed = form.findViewById(R.id.et_RatedSpeed);
        // The rated speed of 1460.0 shows that the drive's data has reached the form before any
        // field is changed.
        waitFor("the motor's rated data", 10000, () -> "1460.0".equals(speed.getText().toString()));
        return form;
    }

    /** Start learning and confirm writing the form. */
    private Dialog confirmStart(Self_Learning_1_Activity form) {
        form.findViewById(R.id.btn_StartLearning).performClick();
        // Right after the click the latest dialog is the start confirmation; its positive button
        // starts writing the form.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    /** Picks a mode in the list shown once the form is written. */
    private void chooseMode(Dialog confirm, int mode) {
        // The mode list is the first later dialog that is neither the confirmation nor a progress
        // dialog, which the wait skips while the form is written.
        waitFor("the mode list", 10000, () -> ShadowDialog.getLatestDialog() != confirm
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor("the mode list shown", 5000, () -> modes.isShowing() && modes.getListView() != null);
        // The item click and the confirm are posted, so they run later on the main thread, when
        // the list view handles its queued work, instead of at once.
        modes.getListView().post(() -> {
            shadowOf(modes.getListView()).performItemClick(mode);
            modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void learningRunFromEntryToLearnedParameters() throws Exception {
        Self_Learning_1_Activity form = openForm();
        ((EditText) form.findViewById(R.id.et_RatedPower)).setText("5.5");
        // List item 1 leads to 0x0122 set to 1, checked below.
        chooseMode(confirmStart(form), 1);
        waitFor("self-learning on the drive", 10000, () -> (drive.get(0x7200) & 0xFF) == 3);
        // Rated power is stored in tenths of a kW: 5.5 becomes 55.
        assertEquals(55, drive.get(0x0101));
        assertEquals(1, drive.get(0x0122));          // static learning of an asynchronous motor
        drive.set(0x0109, 512);                      // the stator resistance it measures
        waitFor("the learned-parameter screen", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        TextView rs = follow(Self_Learning_2_Activity.class).findViewById(R.id.tv_AsynRs);
        // The 512 in 0x0109 is shown with three decimals as 0.512.
        waitFor("the learned stator resistance, shown: " + rs.getText(), 10000, () -> "0.512".contentEquals(rs.getText()));
    }

    @Test
    public void entryAboveRatedMaximumIsRefused() throws Exception {
        Self_Learning_1_Activity form = openForm();
        EditText power = form.findViewById(R.id.et_RatedPower);
        power.setText("1000.1");                     // rated power: at most 1000.0 kW
        // The field does not clip the text to 1000.0; it leaves the field empty.
        assertEquals("", power.getText().toString());
        confirmStart(form);
        // With the power field empty, writing the form is refused with this toast.
        waitFor("the refusal", 5000, () -> ShadowToast.showedToast(form.getString(R.string.MakeSureFunCodeCorrectly)));
        // The idle gives any write time to land, so the registers below show that none was sent:
        // 0x0101 keeps 75, that is 7.5 kW, and 0x7200 stays 0.
        idle(500);
        assertEquals(75, drive.get(0x0101));
        assertEquals(0, drive.get(0x7200));
    }

    @Test
    public void failedLearningRestoresTheCommandSource() throws Exception {
        Self_Learning_1_Activity form = openForm();
        chooseMode(confirmStart(form), 1);
        TextView state = form.findViewById(R.id.tv_currentFault);
        waitFor("self-learning shown", 10000, () -> form.getString(R.string.DeviceSelf_learning).contentEquals(state.getText()));
        assertEquals(0, drive.get(0x0002));          // keypad while learning (EM760)
        // The low byte of 0x1100 is 0, no longer the 3 of self-learning.
        drive.set(0x7200, 0x1100);                   // the learning fails
        waitFor("the failure notice", 5000, () -> ShadowToast.showedToast(form.getString(R.string.Self_learningFailure)));
        // After the failure the app writes 2 back to 0x0002, the communication source it had
        // before learning.
        waitFor("communication control again", 5000, () -> drive.get(0x0002) == 2);
    }
}
