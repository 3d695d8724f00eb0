/*
 * Tests the run-control screen against the drive's registers. A forward run and a stop are checked
 * both on the drive (0x7200 as run state, bit 1 of 0x7201 clear for forward) and on the screen's
 * values, its animated state picture and its Y1 output. A keypad command source and a pending
 * self-learning bring their prompts in turn. Keys are pressed with touch events, and the state
 * picture is compared by its pixels, which needs the native graphics mode set on the class.
 */
package com.talravik.sineemobile.runcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;

/** Native graphics, so the run-state view's GIF frame can be compared by its pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunControlTest extends AppHarness {

    private RunControlActivtiy openRunControl() throws Exception {
        connectedMainMenu().findViewById(R.id.imbtn_goToControlPanel).performClick();
        RunControlActivtiy rc = follow(RunControlActivtiy.class);
        TextView set = rc.findViewById(R.id.tv_SetFreqvalue);
        // Waiting for the set frequency means the tests start only after the screen's first reads
        // from the drive.
        waitFor("the set frequency F00.07", 10000, () -> "50.00".equals(set.getText().toString()));
        return rc;
    }

    @Test
    public void forwardRunThenStopShownOnTheScreen() throws Exception {
        RunControlActivtiy rc = openRunControl();
        TextView out = rc.findViewById(R.id.tv_OutFreqvalue);
        TextView amps = rc.findViewById(R.id.tv_OutCurrentvalue);
        TextView volts = rc.findViewById(R.id.tv_OutVolagevalue);
        ImageView gif = rc.findViewById(R.id.gifbim_runstate);
        View y1 = rc.findViewById(R.id.btn_Y1_value);

        press(rc.findViewById(R.id.imbtn_forward));
        // The drive's registers are checked before the screen, so a failure here shows that the
        // command itself was not written.
        waitFor("the drive running forward", 5000, () -> drive.get(0x7200) == 1 && (drive.get(0x7201) & 2) == 0);
        // The stand-in runs at F00.07 50.00 Hz with the no-load current F01.13 and V/f from F01.02/F01.04.
        waitFor("the running screen", 5000, () -> "50.00".equals(out.getText().toString())
                && "5.00".equals(amps.getText().toString()) && "380".equals(volts.getText().toString())
                && shows(gif, R.drawable.gifim_forward) && lit(y1, R.drawable.btn_bg_xy_valid));
        assertEquals(rc.getString(R.string.DeviceRunning), ((TextView) rc.findViewById(R.id.tv_currentFault)).getText().toString());

        press(rc.findViewById(R.id.imbtn_decelerateStop));
        waitFor("the drive stopped", 5000, () -> drive.get(0x7200) == 0);
        // Stopped, the screen shows 0.00 Hz and 0 V; the current is not checked here.
        waitFor("the stopped screen", 5000, () -> "0.00".equals(out.getText().toString())
                && "0".equals(volts.getText().toString())
                && shows(gif, R.drawable.gifim_stop) && lit(y1, R.drawable.btn_bg_xy_invalid));
    }

    @Test
    public void keypadSourceAndPendingSelfLearningBringTheirPrompts() throws Exception {
        drive.set(0x0002, 0);      // command source: keypad
        drive.set(0x0122, 1);      // motor 1 self-learning pending
        RunControlActivtiy rc = openRunControl();
        View forward = rc.findViewById(R.id.imbtn_forward);

        // With the keypad as source, the first press brings a confirmation dialog instead of
        // running, and its title names the current mode.
        press(forward);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rc.getString(R.string.CurrentControlMode) + "：" + rc.getString(R.string.KeyboardControl),
                shadowOf(source).getTitle().toString());
        source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming writes 2, the communication source, to 0x0002 but does not start the drive,
        // as 0x7200 still at 0 shows.
        waitFor("the source switched to communication", 5000, () -> drive.get(0x0002) == 2);
        assertEquals(0, drive.get(0x7200));

        // Once the app reads the source back, the key brings the self-learning prompt (prompts ignore
        // presses within 1 s of the last one).
        String learning = rc.getString(R.string.DeviceInReadySelf_learning);
        // The press is repeated on each round of the wait, because one press can land before the
        // new source is read back or within the prompt's 1 s guard.
        waitFor("the self-learning prompt", 10000, () -> {
            press(forward);
            return learning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the learning wait dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the self-learning prompt writes 3 to 0x7200, the state this file reads as
        // self-learning, and shows a progress dialog.
        assertEquals(3, drive.get(0x7200));
        // Nothing in the test closes the dialog, so it must close once the drive ends learning,
        // within 8 s.
        waitFor("self-learning to end", 8000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void press(View key) {
        // A down event then an up event, both at time 0 and point (0, 0); performClick would not
        // send these touch events.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The run-state view shows the first frame of that GIF. */
    private boolean shows(ImageView view, int gif) {
        try {
            // Both drawables are drawn into bitmaps at their intrinsic size; Bitmap.sameAs is true
            // only for equal sizes, configs and pixels.
            return frame(view.getDrawable()).sameAs(frame(new GifDrawable(app.getResources(), gif)));
        } catch (java.io.IOException e) {
            // A GIF resource that cannot be decoded fails the test instead of counting as no
            // match.
            throw new AssertionError(e);
        }
    }

    private static Bitmap frame(Drawable d) {
        // A drawable with no positive intrinsic size makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b;
    }

    private boolean lit(View io, int background) {
        // Drawables loaded from the same resource normally share one ConstantState, so an identity
        // test tells which resource the background came from without comparing pixels.
        return io.getBackground().getConstantState() == app.getResources().getDrawable(background).getConstantState();
    }
}
