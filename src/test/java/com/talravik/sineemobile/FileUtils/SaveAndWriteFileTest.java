/*
 * Covers the round trip between favourite function codes, a saved XML file and the drive. The
 * first test marks two codes as favourites, saves them under a name while the drive is stopped,
 * changes the drive's values, then reopens the file through the macro screen and writes it back.
 * It checks that the drive again holds the saved values. The second test places files straight
 * into the favourites folder. It checks that an unreadable file leaves nothing to write, and that
 * an out-of-range value ends in the write failure dialog. openFile and pick share the navigation
 * and the wait for each file read.
 */
package com.talravik.sineemobile.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.AttentionFuncodes.AttentionFuncodes_Activty;
import com.talravik.sineemobile.FuncodeMonitor.FuncodeMonitor_Activity;
import com.talravik.sineemobile.Macro.Macro_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SaveAndWriteFileTest extends AppHarness {

    @Test
    public void favouritesSavedToAFileAreWrittenBackToTheDrive() throws Exception {
        MainMenu_Activtiy menu = connectedMainMenu();
        menu.findViewById(R.id.imbtn_goToConditionMonitoring).performClick();
        FuncodeMonitor_Activity monitor = follow(FuncodeMonitor_Activity.class);
        ExpandableListView codes = monitor.findViewById(R.id.exlv_funcodes);
        for (int child : new int[]{5, 7}) {            // F00.05 (0..150 %) and F00.07 (0.00..600.00 Hz)
            codes.performItemClick(null, child + 1, 0); // group F00 is open: flat position = child + 1
            button(DialogInterface.BUTTON_NEUTRAL);     // add to favourites
        }
        monitor.findViewById(R.id.btn_goTomyFunctionCode).performClick();
        AttentionFuncodes_Activty favourites = follow(AttentionFuncodes_Activty.class);
        TextView state = favourites.findViewById(R.id.tv_currentFault);
        // The state view must show the not-operating text before saving, so the drive's status has
        // been read.
        waitFor("the drive's state", 10000, () -> favourites.getString(R.string.NotOperate).equals(state.getText().toString()));

        favourites.findViewById(R.id.btn_saveToDiyMacro).performClick();
        // The save button opens a naming dialog whose view is the EditText for the file name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) shadowOf((AlertDialog) name).getView()).setText("two.xml");
        // The first positive button confirms the name; the second answers the dialog that follows.
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE);        // start reading with the drive stopped
        // Saving reads each favourite from the drive before the toast, hence the longer wait.
        waitFor("the saved toast", 20000, () -> favourites.getString(R.string.SaveOk).equals(ShadowToast.getTextOfLatestToast()));

        // The drive now holds 120 and 2500, unlike the 100 and 5000 it had at save time. The final
        // asserts can only pass if the file overwrote them.
        drive.set(0x0005, 120);
        drive.set(0x0007, 2500);
        ReadFiles_Activity files = openFile(favourites, "two.xml");
        ListView rows = files.findViewById(R.id.lv_filesdata);
        assertEquals(2, rows.getAdapter().getCount());
        // F00.07 has two decimals, so the raw 5000 saved from the drive is 5000 / 100 = 50.00 Hz,
        // listed as "50.0".
        assertEquals("F00.07 | 50.0", row(rows, 1));
        files.findViewById(R.id.btn_affirm).performClick();
        waitFor("the written dialog", 20000, () -> titled(files.getString(R.string.DataDownloadedSuccessfully)));
        // These are the values read at save time: raw 100 for F00.05, and 5000 (50.00 Hz) for
        // F00.07.
        assertEquals(100, drive.get(0x0005));
        assertEquals(5000, drive.get(0x0007));
    }

    @Test
    public void aFileThatCannotBeReadOrHoldsAValueOutOfRangeIsNotWritten() throws Exception {
        MainMenu_Activtiy menu = connectedMainMenu();
        // The files go into the favourites folder under the app's files directory, which the
        // own-macro file list reads.
        File dir = new File(app.getFilesDir(), FileUtils.AttentionFunCodes);
        dir.mkdirs();
        // 120.0 lies inside F00.05's range of 0 to 150 %.
        Files.write(new File(dir, "good.xml").toPath(), f00_05("120.0").getBytes());
        // The funcode element is never closed, so this file cannot be parsed.
        Files.write(new File(dir, "broken.xml").toPath(), "<FunCodes><funcode></FunCodes>".getBytes());
        // 151.0 is one past F00.05's upper limit of 150.
        Files.write(new File(dir, "bad.xml").toPath(), f00_05("151.0").getBytes());
        // good.xml is picked first so its codes are loaded before the broken file replaces them.
        ReadFiles_Activity files = openFile(menu, "good.xml");

        // A file that cannot be read, picked after a good one, leaves nothing to write.
        pick(files, "broken.xml");
        files.findViewById(R.id.btn_affirm).performClick();
        // With the broken file picked, the confirm tap only shows the select-parameters toast and
        // writes nothing.
        assertEquals(files.getString(R.string.SelectParametersDownload), ShadowToast.getTextOfLatestToast());

        pick(files, "bad.xml");
        files.findViewById(R.id.btn_affirm).performClick();
        // The out-of-range value gets as far as the write, which fails; the timeout allows for the
        // drive's replies.
        waitFor("the write failure dialog", 30000, () -> titled(files.getString(R.string.WriteParameterInfoFails)));
        // F00.05 still holds 100: neither 120 from good.xml nor 151 from bad.xml was written.
        assertEquals(100, drive.get(0x0005));
    }

    /** Main menu -> Macro -> own macros, then picks the named file. */
    private ReadFiles_Activity openFile(android.app.Activity from, String name) {
        // The macro button is on the main menu, so any other screen first goes back through the
        // Home item.
        if (!(from instanceof MainMenu_Activtiy)) {
            shadowOf(from).clickMenuItem(android.R.id.home);
            from = follow(MainMenu_Activtiy.class);
        }
        from.findViewById(R.id.imbtn_goToMacro).performClick();
        Macro_Activity macro = follow(Macro_Activity.class);
        idle(1100);                                     // the macro screen ignores taps within 1 s of the last one
        macro.findViewById(R.id.btn_macro_diy).performClick();
        ReadFiles_Activity files = follow(ReadFiles_Activity.class);
        pick(files, name);
        ListView rows = files.findViewById(R.id.lv_filesdata);
        // The rows adapter is set only once the picked file has been read.
        waitFor("the file's codes", 5000, () -> rows.getAdapter() != null);
        return files;
    }

    /** Taps the named file and waits until it has been read. */
    private void pick(ReadFiles_Activity files, String name) {
        ListView names = files.findViewById(R.id.lv_filesname);
        int i = 0;
        // The scan has no bound, so the name must be in the list.
        while (!name.equals(((File) names.getAdapter().getItem(i)).getName())) {
            i++;
        }
        shadowOf(names).performItemClick(i);
        // Reading a file shows a dialog; once that dialog is gone, the read is over.
        Dialog reading = ShadowDialog.getLatestDialog();
        waitFor("the file read", 5000, () -> !reading.isShowing());
    }

    private static String f00_05(String value) {
        // A minimal file with one code, group 00 and number 05, holding the given value.
        return "<FunCodes><funcode><funcHigh>00</funcHigh><funcLow>05</funcLow><ActualValue>" + value
                + "</ActualValue></funcode></FunCodes>";
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Gives the click's follow-up work a moment to run before the next step.
        idle(50);
    }

    private static boolean titled(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title may be null; String.valueOf turns it into "null", so the comparison is simply
        // false.
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
    }

    private static String row(ListView list, int i) {
        // Builds row i afresh from the adapter and reads its code and value, joined by " | " as in
        // the expected strings.
        android.view.View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.tv_funcode)).getText() + " | " + ((TextView) v.findViewById(R.id.tv_actualValue)).getText();
    }
}
