package com.talravik.sineemobile.FuncodeMonitor;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

public class FunctionCodesTest extends AppHarness {
    private static final int F00_23 = 0x0017, F01_05 = 0x0105;
    private FuncodeMonitor_Activity monitor;
    private ExpandableListView list;

    @Test
    public void browseReadAndChangeACodeThroughItsEditor() throws Exception {
        drive.set(F00_23, 60);
        openMonitor();
        list.performItemClick(null, row("F00.23"), 0);
        AlertDialog read = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView value = read.findViewById(R.id.tv_dialog_funcodevalue);
        waitFor("F00.23 read from the drive", 5000, () -> "6.0".equals(value.getText().toString()));
        read.getButton(BUTTON_POSITIVE).performClick();
        idle(20);
        ChangeFuncodeValue_Activity change = follow(ChangeFuncodeValue_Activity.class);
        assertEquals("6.0 0.5 16.0 8.0 kHz", shown(change, "6.0"));

        change.findViewById(R.id.btn_changevalue).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof Type_SingeDialog);
        EditText entry = editor.findViewById(R.id.et_changevalue);
        entry.setText("0.2");
        editor.findViewById(R.id.btn_affirm).performClick();
        assertEquals(change.getString(R.string.InputValueOutOfRange), ((TextView) editor.findViewById(R.id.tv_userhint)).getText().toString());
        entry.setText("12.5");
        editor.findViewById(R.id.btn_affirm).performClick();
        waitFor("the new value on the drive", 5000, () -> drive.get(F00_23) == 125);
        assertEquals("12.5 0.5 16.0 8.0 kHz", shown(change, "12.5"));
    }

    @Test
    public void aSearchByCodeOpensTheFoundCodeWhoseOperationRuleRefusesChanges() throws Exception {
        openMonitor();
        monitor.findViewById(R.id.imbtn_inputFuncodes).performClick();
        ListView codes = follow(Funcodes_List_Activity.class).findViewById(R.id.lv_funcodes);
        assertTrue(codes.getCount() > 300);
        back();

        ExpandableListAdapter found = search(1, "01.05");
        assertEquals(1, found.getGroupCount());
        assertEquals(1, found.getChildrenCount(0));
        // Another search type, not yet queried, leaves its arguments empty while the screen is left and resumed.
        ((Spinner) monitor.findViewById(R.id.Sp_condition)).setSelection(2);
        idle(50);
        drive.set(0x7200, 1);
        ChangeFuncodeValue_Activity change = longPressFirstCode();
        assertEquals("Rated speed", ((TextView) change.findViewById(R.id.tv_funcodename)).getText().toString());
        shown(change, "1460");
        TextView state = change.findViewById(R.id.tv_currentFault);
        waitFor("the running state", 5000, () -> change.getString(R.string.DeviceRunning).equals(state.getText().toString()));
        refused(change, R.string.ParameterRunReadOnlyAndVannotModified);
        back();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        drive.set(0x7200, 0);
        search(1, "18.09");
        ChangeFuncodeValue_Activity readOnly = longPressFirstCode();
        shown(readOnly, "540");
        refused(readOnly, R.string.ParameterReadOnlyAndVannotModified);
        assertEquals(1460, drive.get(F01_05));
    }

    @Test
    public void aFavouriteIsAddedListedAndCleared() throws Exception {
        openMonitor();
        list.performItemClick(null, row("F00.23"), 0);
        AlertDialog read = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(monitor.getString(R.string.AddAttention), read.getButton(BUTTON_NEUTRAL).getText().toString());
        read.getButton(BUTTON_NEUTRAL).performClick();
        idle(20);
        monitor.findViewById(R.id.btn_goTomyFunctionCode).performClick();
        AttentionFuncodes_Activty favourites = follow(AttentionFuncodes_Activty.class);
        idle(20);
        ExpandableListAdapter listed = ((ExpandableListView) favourites.findViewById(R.id.exlv_funcodes)).getExpandableListAdapter();
        assertEquals(1, listed.getGroupCount());
        assertEquals(1, listed.getChildrenCount(0));
        assertEquals("23", ((Funvar.DataBasesProperties) listed.getChild(0, 0)).SequenceNumber);

        favourites.findViewById(R.id.btn_cancelAllAttention).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle(20);
        listed = ((ExpandableListView) favourites.findViewById(R.id.exlv_funcodes)).getExpandableListAdapter();
        assertEquals(0, listed.getGroupCount());
    }

    private void openMonitor() throws Exception {
        connectedMainMenu().findViewById(R.id.imbtn_goToConditionMonitoring).performClick();
        monitor = follow(FuncodeMonitor_Activity.class);
        list = monitor.findViewById(R.id.exlv_funcodes);
        TextView freq = monitor.findViewById(R.id.tv_currentFreq);
        waitFor("the screen to talk to the drive", 5000, () -> "0.00".equals(freq.getText().toString()));
    }

    /** The list row of a code, its group expanded. */
    private int row(String code) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Funvar.DataBasesProperties p = (Funvar.DataBasesProperties) a.getChild(g, c);
                if (code.equals(p.GroupNumble + "." + p.SequenceNumber)) {
                    list.expandGroup(g);
                    return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        throw new AssertionError(code + " not listed");
    }

    private ExpandableListAdapter search(int type, String text) {
        ((Spinner) monitor.findViewById(R.id.Sp_condition)).setSelection(type);
        idle(50);
        ((EditText) monitor.findViewById(R.id.et_content)).setText(text);
        monitor.findViewById(R.id.imbtn_startQuery).performClick();
        idle(20);
        return list.getExpandableListAdapter();
    }

    private ChangeFuncodeValue_Activity longPressFirstCode() {
        list.expandGroup(0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        return follow(ChangeFuncodeValue_Activity.class);
    }

    /** Value, minimum, maximum, default and unit once the drive's reading shows the value. */
    private String shown(ChangeFuncodeValue_Activity change, String value) {
        TextView v = change.findViewById(R.id.tv_funcodevalue);
        waitFor("the value read from the drive", 5000, () -> value.equals(v.getText().toString()));
        StringBuilder all = new StringBuilder(v.getText());
        for (int id : new int[]{R.id.tv_minvalue, R.id.tv_maxvalue, R.id.tv_defaulevalue, R.id.tv_unit}) {
            all.append(' ').append(((TextView) change.findViewById(id)).getText());
        }
        return all.toString();
    }

    private void refused(ChangeFuncodeValue_Activity change, int toast) {
        idle(1000); // the button ignores a press within 1 s of the last one
        Dialog before = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.btn_changevalue).performClick();
        assertEquals(change.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** Closes the top screen and resumes the one under it, as Android does after finish(). */
    @SuppressWarnings("unchecked")
    private void back() throws Exception {
        Field f = AppHarness.class.getDeclaredField("controllers");
        f.setAccessible(true);
        List<ActivityController<?>> screens = (List<ActivityController<?>>) f.get(this);
        screens.remove(screens.size() - 1).pause().stop().destroy();
        screens.get(screens.size() - 1).restart().resume();
        idle(20);
    }
}
