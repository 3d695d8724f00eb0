package com.talravik.sineemobile.Scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ScopeTest extends AppHarness {
    private Scope_Activity scope;
    private LineChart chart;

    /** Nothing in the app starts the scope (FactorySetting keeps Scope_isOpen false), so it is opened directly. */
    private void openScope() throws Exception {
        drive.set(0x7200, 1);                      // running at 50 Hz: the stand-in samples sines
        connectedMainMenu();
        scope = open(Scope_Activity.class);
        chart = scope.findViewById(R.id.chart1);
        // The stand-in's set-up (0x7605 = 1) read from the 0x7600 block relabels channel 2.
        waitFor("the scope set-up read", 10000,
                () -> ScopeSpinners.channelFuncodes[1].equals(chart.getLegend().getEntries()[1].label));
    }

    private void menu(int item) {
        idle(1100);                                // the menu ignores taps within 1 s of the last
        shadowOf(scope).clickMenuItem(item);
    }

    private List<Entry> channel(int i) {
        return chart.getData().getDataSetByIndex(i).getValues();
    }

    /** Force trigger: the stand-in reports ready at 0x760E, the 6B request brings 2 x 200 samples. */
    private void capture(float sample5) {
        menu(R.id.item_FORCETRIG);
        waitFor("a capture on the chart", 15000, () -> channel(0).size() == 200 && channel(0).get(5).getY() == sample5);
    }

    @Test
    public void triggeredCaptureIsChartedSavedAndReadBack() throws Exception {
        openScope();
        capture(100f);                             // sin(90 deg) at 1 ms x 50 Hz, 8.8 fixed point
        assertEquals(200, channel(1).size());
        assertEquals(22170 / 256f, channel(1).get(0).getY(), 0f);     // channel 2 starts at 120 deg

        menu(R.id.item_save);                      // a name in a folder that isn't there can't be written
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("old/ScopeData.xml");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the failed save", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        idle(50);
        assertFalse(ShadowToast.showedToast(scope.getString(R.string.SaveOk)));

        menu(R.id.item_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the save", 5000, () -> scope.getString(R.string.SaveOk).equals(ShadowToast.getTextOfLatestToast()));

        drive.set(0x7200, 0);                      // stopped: channel 1 is flat
        capture(0f);

        menu(R.id.item_read);
        Dialog_ReadLocal files = (Dialog_ReadLocal) ShadowDialog.getLatestDialog();
        assertEquals(1, files.getLv_filesname().getCount());
        shadowOf(files.getLv_filesname()).performItemClick(0);
        files.findViewById(R.id.btn_show).performClick();
        idle(50);
        assertEquals(100f, channel(0).get(5).getY(), 0f);
        assertEquals(22170 / 256f, channel(1).get(0).getY(), 0f);
    }

    @Test
    public void manualWriteNeedsAnAddressAndAnAxisLimitANumber() throws Exception {
        openScope();
        menu(R.id.item_control);
        Dialog_Control control = (Dialog_Control) ShadowDialog.getLatestDialog();
        control.getEt_Value().setText("3000");
        control.findViewById(R.id.btn_set).performClick();
        assertEquals(scope.getString(R.string.AddressCannotEmpty), control.getTv_userhint().getText().toString());

        control.getEt_Addresses().setText("0007");  // F00.07 set frequency
        control.findViewById(R.id.btn_set).performClick();
        waitFor("the manual write", 5000, () -> drive.get(0x0007) == 3000);
        control.dismiss();

        menu(R.id.item_ChannelFunction_1);
        Dialog_Channel_Function limits = (Dialog_Channel_Function) ShadowDialog.getLatestDialog();
        limits.getCb_AutoScale().setChecked(false);
        limits.getEt_limitUP().setText("-");
        limits.findViewById(R.id.btn_set).performClick();
        assertEquals(scope.getString(R.string.InputFormatError), ShadowToast.getTextOfLatestToast());
    }
}
