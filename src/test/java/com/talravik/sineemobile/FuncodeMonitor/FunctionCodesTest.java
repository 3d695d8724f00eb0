/*
 * Exercises the function code monitor and the single-code editor against the harness's drive.
 * openMonitor opens the monitor from the connected main menu and sets the monitor and list fields
 * the other helpers use. It waits for the current frequency to show, so the screen is known to be
 * reading the drive. The tests cover reading and changing F00.23 with its range check, handing a
 * new code to the open editor, a search by code with the two read-only refusals, and adding then
 * clearing a favourite.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.AttentionFuncodes.AttentionFuncodes_Activty;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FunctionCodesTest extends AppHarness {
    /**
     * The register address 0x0017 is 23, the code's number within group 00, as with 0x0005 for
     * F00.05 elsewhere.
     */
    private static final int F00_23 = 0x0017, F00_23_ROW = 16; // F00 is expanded; F00.23 is its 16th code
    private FuncodeMonitor_Activity monitor;
    private ExpandableListView list;

    @Test
    public void browseReadAndChangeACodeThroughItsEditor() throws Exception {
        // Raw 60 with one decimal reads as 6.0, shown first in the read dialog and then in the
        // editor.
        drive.set(F00_23, 60);
        openMonitor();
        AlertDialog read = tapF0023();
        waitText(read.findViewById(R.id.tv_dialog_funcodevalue), "6.0");
        // The positive button of the read dialog opens the change editor for that code.
        read.getButton(BUTTON_POSITIVE).performClick();
        idle(20);
        ChangeFuncodeValue_Activity change = follow(ChangeFuncodeValue_Activity.class);
        waitText(change.findViewById(R.id.tv_funcodevalue), "6.0");
        // Expected minimum, maximum, default and unit for F00.23, matched to ids by index.
        String[] shown = {"0.5", "16.0", "8.0", "kHz"};
        int[] ids = {R.id.tv_minvalue, R.id.tv_maxvalue, R.id.tv_defaulevalue, R.id.tv_unit};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) change.findViewById(ids[i])).getText().toString());
        }

        change.findViewById(R.id.btn_changevalue).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        // The change button opens the single-value entry dialog.
        assertTrue(editor instanceof Type_SingeDialog);
        EditText entry = editor.findViewById(R.id.et_changevalue);
        // 0.2 is below the 0.5 minimum, so the dialog shows the out-of-range hint and writes
        // nothing.
        entry.setText("0.2");
        editor.findViewById(R.id.btn_affirm).performClick();
        TextView hint = editor.findViewById(R.id.tv_userhint);
        assertEquals(change.getString(R.string.InputValueOutOfRange), hint.getText().toString());
        // 12.5 is in range; with one decimal it reaches the drive as raw 125.
        entry.setText("12.5");
        editor.findViewById(R.id.btn_affirm).performClick();
        waitFor("the new value on the drive", 5000, () -> drive.get(F00_23) == 125);
        waitText(change.findViewById(R.id.tv_funcodevalue), "12.5");

        // Another code handed to the open editor (it is singleTop) is shown as that code.
        change.onNewIntent(new Intent(app, ChangeFuncodeValue_Activity.class)
                .putExtra("GroupNumble", "F01").putExtra("SequenceNumber", "05"));
        // The editor reached after onNewIntent must show F01.05's name rather than F00.23's.
        ChangeFuncodeValue_Activity other = follow(ChangeFuncodeValue_Activity.class);
        assertEquals("Rated speed", ((TextView) other.findViewById(R.id.tv_funcodename)).getText().toString());
    }

    @Test
    public void aSearchByCodeOpensTheFoundCodeWhoseOperationRuleRefusesChanges() throws Exception {
        openMonitor();
        monitor.findViewById(R.id.imbtn_inputFuncodes).performClick();
        // The code list opened by the input button holds more than 300 codes.
        assertTrue(((ListView) follow(Funcodes_List_Activity.class).findViewById(R.id.lv_funcodes)).getCount() > 300);
        back();
        idle(20);

        // Search type 1 looks up a code number: "01.05" yields one group holding one code.
        assertEquals(1, search(1, "01.05").getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // A search type chosen but not yet queried has no arguments while the screen is left and resumed.
        select(2);
        // Sets the drive running, so the editor shows the running state and refuses the change
        // below.
        drive.set(0x7200, 1);
        ChangeFuncodeValue_Activity change = longPressFirstCode();
        assertEquals("Rated speed", ((TextView) change.findViewById(R.id.tv_funcodename)).getText().toString());
        // F01.05 reads 1460 from the drive.
        waitText(change.findViewById(R.id.tv_funcodevalue), "1460");
        waitText(change.findViewById(R.id.tv_currentFault), change.getString(R.string.DeviceRunning));
        // F01.05 is refused with the running read-only message.
        refused(change, R.string.ParameterRunReadOnlyAndVannotModified);
        back();
        idle(20);
        // Resuming with type 2 selected but never queried still lists the one group from the last
        // search.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        // F18.09 is refused with the plain read-only message, not the running one.
        search(1, "18.09");
        ChangeFuncodeValue_Activity readOnly = longPressFirstCode();
        waitText(readOnly.findViewById(R.id.tv_funcodevalue), "540");
        refused(readOnly, R.string.ParameterReadOnlyAndVannotModified);
    }

    @Test
    public void aFavouriteIsAddedListedAndCleared() throws Exception {
        openMonitor();
        AlertDialog read = tapF0023();
        // For a code that is not yet a favourite, the neutral button is labelled Add attention.
        assertEquals(monitor.getString(R.string.AddAttention), read.getButton(BUTTON_NEUTRAL).getText().toString());
        read.getButton(BUTTON_NEUTRAL).performClick();
        idle(20);
        monitor.findViewById(R.id.btn_goTomyFunctionCode).performClick();
        AttentionFuncodes_Activty favourites = follow(AttentionFuncodes_Activty.class);
        idle(20);
        ExpandableListView listed = favourites.findViewById(R.id.exlv_funcodes);
        // The favourites screen lists exactly one group holding one code.
        assertEquals(1, listed.getExpandableListAdapter().getChildrenCount(0));
        Funvar.DataBasesProperties code = (Funvar.DataBasesProperties) listed.getExpandableListAdapter().getChild(0, 0);
        assertEquals("F00.23", code.GroupNumble + "." + code.SequenceNumber);

        favourites.findViewById(R.id.btn_cancelAllAttention).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle(20);
        // After clearing all favourites and confirming, no groups remain.
        assertEquals(0, listed.getExpandableListAdapter().getGroupCount());
    }

    private void openMonitor() throws Exception {
        connectedMainMenu().findViewById(R.id.imbtn_goToConditionMonitoring).performClick();
        monitor = follow(FuncodeMonitor_Activity.class);
        list = monitor.findViewById(R.id.exlv_funcodes);
        waitText(monitor.findViewById(R.id.tv_currentFreq), "0.00"); // the screen talks to the drive
    }

    private AlertDialog tapF0023() {
        // Flat position 16 points at F00.23 only while F00 is the one expanded group.
        list.performItemClick(null, F00_23_ROW, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void select(int type) {
        ((Spinner) monitor.findViewById(R.id.Sp_condition)).setSelection(type);
        // Gives the spinner's selection listener time to run.
        idle(50);
    }

    private ExpandableListAdapter search(int type, String text) {
        select(type);
        ((EditText) monitor.findViewById(R.id.et_content)).setText(text);
        monitor.findViewById(R.id.imbtn_startQuery).performClick();
        idle(20);
        return list.getExpandableListAdapter();
    }

    private ChangeFuncodeValue_Activity longPressFirstCode() {
        list.expandGroup(0);
        // Calls the long-click listener directly with flat position 1, the first child under the
        // expanded group 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        return follow(ChangeFuncodeValue_Activity.class);
    }

    private void waitText(TextView view, String text) {
        // The message carries the current text, so a timeout shows what was on screen.
        waitFor(text + ", shown: " + view.getText(), 5000, () -> text.equals(view.getText().toString()));
    }

    private void refused(ChangeFuncodeValue_Activity change, int toast) {
        idle(1000); // the button ignores a press within 1 s of the last one
        change.findViewById(R.id.btn_changevalue).performClick();
        assertEquals(change.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
