package com.talravik.sineemobile.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.talravik.sineemobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataProcessingTest {

    private static String hex(String latin1) {
        return DataUtils.bytesToHexString(latin1.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Funvar.ReadFuncode read(String fc, String hi, String lo, String nHi, String nLo) {
        Funvar.ReadFuncode r = new Funvar.ReadFuncode();
        r.funCode = fc; r.funcHigh = hi; r.funcLow = lo; r.numblerHigh = nHi; r.numblerLow = nLo;
        return r;
    }

    private static Funvar.WriteFuncode write(String fc, String hi, String lo, String vHi, String vLo) {
        Funvar.WriteFuncode w = new Funvar.WriteFuncode();
        w.funCode = fc; w.funcHigh = hi; w.funcLow = lo; w.numbleHigh = vHi; w.numbleLow = vLo;
        return w;
    }

    /** Appends CRC-16/MODBUS, low byte first. */
    private static byte[] withCrc(String hexBody) {
        byte[] b = DataUtils.hexToByteArray(hexBody);
        int crc = 0xFFFF;
        for (byte x : b) {
            crc ^= x & 0xFF;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return DataUtils.hexToByteArray(hexBody + String.format("%02X%02X", crc & 0xFF, crc >> 8));
    }

    @Test
    public void buildsFrames() {
        assertEquals("010372000001" + "9F72", hex(DataProcessing.ReadFramesPrepare(read("03", "72", "00", "00", "01"))));
        assertEquals("011712000001B171", hex(DataProcessing.ReadFramesPrepare(read("17", "12", "00", "00", "01"))));
        // null count low byte is sent as 00
        assertEquals("011701000100", hex(DataProcessing.ReadFramesPrepare(read("17", "01", "00", "01", null))).substring(0, 12));
        // AA55 read without numblerHigh has the heartbeat's shape
        assertEquals("AA550000002DD4", hex(DataProcessing.ReadFramesPrepare(read("AA55", "00", "00", null, "00"))));
        assertEquals("014170000001E6C5", hex(DataProcessing.WriteFramesPrepare(write("41", "70", "00", "00", "01"))));
        assertEquals("0106012200" + "0B", hex(DataProcessing.WriteFramesPrepare(write("06", "01", "22", "00", "0b"))).substring(0, 12));
        String text = hex(DataProcessing.WriteFramesPrepare(write("AA55", "00", "05", null, "Ab")));
        assertEquals("AA5500050241" + "62", text.substring(0, 14));
        assertEquals(18, text.length());
        assertEquals("AA55000300", hex(DataProcessing.WriteFramesPrepare(write("AA55", "00", "03", null, null))).substring(0, 10));
    }

    @Test
    public void checksFrames() {
        assertEquals(0, DataProcessing.FramesIsErr(withCrc("0103020005")));
        assertEquals(0, DataProcessing.FramesIsErr(withCrc("010600020002")));
        assertEquals(0, DataProcessing.FramesIsErr(DataUtils.hexToByteArray("AA5501090A7F0000015445535430316750")));
        assertEquals(7, DataProcessing.FramesIsErr(DataUtils.hexToByteArray("AA550100007C14")));
        byte[] bad = withCrc("0103020005");
        bad[4] ^= 1;
        assertEquals(-1, DataProcessing.FramesIsErr(bad));
        assertEquals(-1, DataProcessing.FramesIsErr(withCrc("0103040005"))); // N does not match
        assertEquals(-1, DataProcessing.FramesIsErr(new byte[]{1, 3}));
        assertEquals(-1, DataProcessing.FramesIsErr(null));
        assertEquals(1, DataProcessing.FramesIsErr(withCrc("018302")));
        assertFalse(DataProcessing.maybeScope(new String(withCrc("0103020005"), StandardCharsets.ISO_8859_1)));
        assertTrue(DataProcessing.maybeScope("\u0001\u00ff\u0010"));
    }

    @Test
    public void cutsAndDecodes17() {
        // value -1.50, group 0, op 1, write 0, 16 bit, 2 dots, signed, max 50.00, min -10.00, factory 0.05, "Hz"
        byte[] raw = withCrc("011714" + "FF6A" + "00010010" + "0201" + "1388" + "FC18" + "0005" + "487A00000000");
        byte[] cut = DataProcessing.FramesDecaptitating(raw);
        assertEquals(raw.length - 2, cut.length);
        assertEquals(0x17, cut[1]);
        assertEquals(-1.5f, DataProcessing.get17ActualValue(cut), 1e-6);
        Funvar.FuncodeaAttribute a = DataProcessing.get17FuncodeaAttribute(cut);
        assertEquals(1, a.Operation);
        assertEquals(2, a.Dotbits);
        assertEquals(Funvar.ATTR_SING_S, a.reserve1);
        assertEquals(50f, a.Max, 1e-6);
        assertEquals(-10f, a.Min, 1e-6);
        assertEquals(0.05f, a.FactoryValue, 1e-6);
        assertEquals("Hz", a.Unit);
        assertEquals("-1.50", DataProcessing.get17DecimalFormat(a.Dotbits).format(-1.5f));
        // unsigned: FF6A is 65386 -> 653.86
        cut[10] = Funvar.ATTR_SING_U;
        assertEquals(653.86f, DataProcessing.get17ActualValue(cut), 1e-3);
        assertArrayEquals(new byte[]{1, 0, 12, 2, 3},
                DataProcessing.getAA55Data(withCrc("AA55010205" + "01000C0203")));
        assertNull(DataProcessing.getAA55Data(withCrc("AA55010500")));
    }

    @Test
    public void encodesInput() {
        Funvar.FuncodeaAttribute a = new Funvar.FuncodeaAttribute();
        a.Dotbits = 2;
        a.Max = 50f;
        a.Min = -10f;
        assertEquals("1388", DataProcessing.getInPutVaule(null, "50.0", a));
        assertEquals("FF6A", DataProcessing.getInPutVaule(null, "-1.50", a));
        assertEquals("1388", DataProcessing.getInPutVaule(null, "60", a));
        assertEquals("0000", DataProcessing.getInPutVaule(null, "abc", a));
        assertEquals("0001", DataProcessing.getInPutVaule_new("0.01", a));
        assertNull(DataProcessing.getInPutVaule_new(null, "50.01", a));
        assertNull(DataProcessing.getInPutVaule_new("x", a));
        InPutVavleState s = DataProcessing.getInPutVaule_2(null, "99", a);
        assertEquals(1, s.getState());
        assertEquals("1388", s.getNumber());
        s = DataProcessing.getInPutVaule_2(null, "-20", a);
        assertEquals(2, s.getState());
        assertEquals("FC18", s.getNumber());
        assertEquals(0, DataProcessing.getInPutVaule_2(null, "1", a).getState());
        s = DataProcessing.getInPutVaule_2(null, null, a);
        assertEquals(3, s.getState());
        assertNull(s.getNumber());
        // group digits are decimal
        assertEquals(2, DataUtils.getGroupNumbleData(1203, 2));
        assertEquals(1233, DataUtils.changeGroupNumble(1203, 1, 3));
        assertEquals("4D2", DataUtils.decToHex("1234"));
        assertEquals("FFFF", DataUtils.hexToHex_4B(DataUtils.shortToHex("-1")));
    }

    @Test
    public void showsMachineState() {
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        DataProcessing.machineState(tv, 0, 0);
        assertEquals(tv.getContext().getString(R.string.NotOperate), tv.getText().toString());
        DataProcessing.machineState(tv, (byte) 0, (byte) 3);
        assertEquals(tv.getContext().getString(R.string.DeviceSelf_learning), tv.getText().toString());
        DataProcessing.machineState(tv, 0, 6);
        assertEquals(tv.getContext().getString(R.string.DeviceFaulty), tv.getText().toString());
        DataProcessing.machineState(tv, 12, 6);
        assertEquals("E12", tv.getText().toString());
    }
}
