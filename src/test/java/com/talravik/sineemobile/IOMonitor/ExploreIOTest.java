package com.talravik.sineemobile.IOMonitor;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.AppHarness;
import com.talravik.sineemobile.R;

import org.junit.Test;

public class ExploreIOTest extends AppHarness {
    static String texts(View v) {
        if (v instanceof Spinner) return " [sp " + ((Spinner) v).getSelectedItemPosition() + "]";
        if (v instanceof TextView) return " | " + ((TextView) v).getText();
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    void settle(long ms) { long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) idle(20); }

    @Test
    public void ai() throws Exception {
        drive.set(0x0220, 212); // AI1 curve 3
        connectedMainMenu();
        IOMonitor_Activity io = open(IOMonitor_Activity.class);
        long t0=System.currentTimeMillis();
        TextView ai1 = io.findViewById(R.id.tv_AI1vaule);
        waitFor("ai1", 20000, () -> ai1.getText().length() > 0);
        System.out.println("MONTIME " + (System.currentTimeMillis()-t0));
        System.out.println("MON: " + texts(io.getWindow().getDecorView()));
        io.findViewById(R.id.imbtn_setAI1).performClick();
        IO_Setting_Activity set = follow(IO_Setting_Activity.class);
        Spinner app = set.findViewById(R.id.Sp_AppSel_AI);
        final android.widget.AdapterView.OnItemSelectedListener l = app.getOnItemSelectedListener();
        System.out.println("PAGES0 " + ((ViewPager) set.findViewById(R.id.vP_io_setting)).getAdapter().getCount());
        app.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) { new Exception("FIRE " + pos).printStackTrace(System.out); l.onItemSelected(p, v, pos, id); }
            public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
        settle(3000);
        System.out.println("PAGES1 " + ((ViewPager) set.findViewById(R.id.vP_io_setting)).getAdapter().getCount());
        System.out.println("AI p0: " + texts(set.getWindow().getDecorView()));
        set.findViewById(R.id.btn_setting).performClick();
        settle(3000);
        System.out.println("AI p1: " + texts(set.getWindow().getDecorView()));
        EditText inf = set.findViewById(R.id.et_Inflexion1);
        System.out.println("inf1=" + (inf == null ? null : inf.getText()));
        if (inf != null) inf.setText("4.5");
        ((EditText) set.findViewById(R.id.et_FltrTime_AI)).setText("0.2");
        set.findViewById(R.id.btn_setting).performClick();
        settle(4000);
        System.out.println("AFTER 0x22B=" + drive.get(0x022B) + " 0x239=" + drive.get(0x0239) + " 0x220=" + drive.get(0x0220) + " 0x21F=" + drive.get(0x021F) + " fin=" + set.isFinishing());
    }

    @Test
    public void yAndM() throws Exception {
        connectedMainMenu();
        IOMonitor_Activity io = open(IOMonitor_Activity.class);
        settle(1500);
        for (int id : new int[]{R.id.imbtn_setY1, R.id.imbtn_setR2, R.id.imbtn_setM1, R.id.imbtn_setX6, R.id.imbtn_setAI2}) {
            io.findViewById(id).performClick();
            IO_Setting_Activity set = follow(IO_Setting_Activity.class);
            settle(2500);
            System.out.println("PAGE: " + texts(set.getWindow().getDecorView()));
            set.findViewById(R.id.btn_setting).performClick();
            settle(2500);
            System.out.println("fin=" + set.isFinishing() + " 0x305=" + drive.get(0x0305) + " 0x306=" + drive.get(0x0306));
        }
    }
}
