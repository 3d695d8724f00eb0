/*
 * Walks the factory parameters screen of a locked drive through its password flow. While locked,
 * tapping F98.00 shows the not-unlocked text and an edit through its editor is refused by the
 * drive; a wrong factory password leaves the unlock bit clear and the password screen open; the
 * right one sets the bit and closes the screen, after which a tap on F98.00 shows the drive's
 * value.
 */
package com.talravik.sineemobile.FactoryFuncode;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.FuncodeMonitor.ChangeFuncodeValue_Activity;
import com.talravik.sineemobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class FactoryParametersTest extends AppHarness {
    private static final int F98_00 = 0x6200, LOCK_FLAGS = 0x7201, UNLOCKED = 0x0200;

    @Test
    public void lockRefusesWritesAndWrongPasswordsAndTheRightOneLetsAFactoryCodeBeRead() throws Exception {
        drive.set(F98_00, 34);
        connectedMainMenu().findViewById(R.id.imbtn_goToSystemSetting).performClick();
        FactoryFuncode_Activity factory = follow(FactoryFuncode_Activity.class);
        String offerTitle = factory.getString(R.string.FactoryPWValid);
        // Matching the title picks out the password offer from any other alert dialog that may be
        // the latest.
        waitFor("the password offer of a locked drive", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offerTitle.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The offer is kept now because later dialogs replace the latest one before it is
        // accepted.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();

        // Locked: a tapped code is not read; a long press opens its editor, but the drive refuses the write.
        ExpandableListView list = factory.findViewById(R.id.exlv_funcodes);
        list.performItemClick(null, 1, 0);
        assertEquals(factory.getString(R.string.NotUnlock), valueShown().getText().toString());
        // The long-click listener is called directly, with no item view, as a long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ChangeFuncodeValue_Activity change = follow(ChangeFuncodeValue_Activity.class);
        TextView shown = change.findViewById(R.id.tv_funcodevalue);
        waitFor("F98.00 in its editor", 5000, () -> "34".equals(shown.getText().toString()));
        change.findViewById(R.id.btn_changevalue).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_changevalue)).setText("40");
        editor.findViewById(R.id.btn_affirm).performClick();
        String failure = change.getString(R.string.DataTransmissionFailure);
        waitFor("the refused write", 5000, () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(34, drive.get(F98_00));
        // Closes the editor and resumes the factory screen under it.
        back();

        offer.getButton(BUTTON_POSITIVE).performClick();
        idle(20);
        Factory_PW_Activity pw = follow(Factory_PW_Activity.class);
        TextView state = pw.findViewById(R.id.tv_currentFault);
        waitFor("the screen polling the drive", 5000, () -> pw.getString(R.string.NotOperate).equals(state.getText().toString()));
        EditText password = pw.findViewById(R.id.et_password);
        password.setText("4321");
        pw.findViewById(R.id.btn_login).performClick();
        // The expected toast joins the two strings with a full-width comma.
        String error = pw.getString(R.string.PWError) + "，" + pw.getString(R.string.EnterAgain);
        waitFor("the password error", 10000, () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Masking the lock flags with UNLOCKED isolates that one bit, which must still be 0.
        assertEquals(0, drive.get(LOCK_FLAGS) & UNLOCKED);
        assertFalse(pw.isFinishing());

        password.setText(FACTORY_PW);
        pw.findViewById(R.id.btn_login).performClick();
        waitFor("the password screen to close", 10000, pw::isFinishing);
        assertEquals(UNLOCKED, drive.get(LOCK_FLAGS) & UNLOCKED);
        back();

        // The screen learns the lock state on its next poll round; until then a tap shows "not unlocked".
        TextView[] value = {null};
        // The one-element array lets the lambda keep the value view of the dialog the last tap
        // opened.
        waitFor("F98.00 read from the drive", 10000, () -> {
            // Tapping again only while there is no dialog yet, or while it still shows
            // not-unlocked, avoids opening a new dialog once the value has arrived.
            if (value[0] == null || factory.getString(R.string.NotUnlock).equals(value[0].getText().toString())) {
                list.performItemClick(null, 1, 0);
                value[0] = valueShown();
            }
            return "34".equals(value[0].getText().toString());
        });
    }

    private static TextView valueShown() {
        // Reads the value view of the newest dialog, which is the one the last tap opened.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_funcodevalue);
    }
}
