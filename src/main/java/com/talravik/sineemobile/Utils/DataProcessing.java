package com.talravik.sineemobile.Utils;

import android.content.Context;
import android.widget.TextView;

import com.talravik.sineemobile.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Builds request frames, checks and cuts replies, and decodes 0x17 values and attributes.
 * Stateless, so it can be used from any thread.
 *
 * Drive frames are Modbus-RTU: addr func regHi regLo cntHi/valHi cntLo/valLo CRC_lo CRC_hi.
 * Replies: addr 03|17 N data[N] CRC, or the 8-byte echo for writes.
 * AA55 frames: AA 55 cmdHi cmdLo len data[len] CRC_lo CRC_hi; replies carry 01 at byte 2.
 * The CRC is CRC-16/MODBUS over every byte before it, low byte first.
 */
public class DataProcessing {

    private static final int ADDR = 0x01;

    /** Read request as raw bytes in a Latin-1 String. A null count field is sent as 00. */
    public static String ReadFramesPrepare(Funvar.ReadFuncode f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean aa55 = "AA55".equalsIgnoreCase(f.funCode);
        if (aa55) {
            out.write(0xAA);
            out.write(0x55);
        } else {
            out.write(ADDR);
            out.write(hexOr00(f.funCode));
        }
        out.write(hexOr00(f.funcHigh));
        out.write(hexOr00(f.funcLow));
        // An AA55 read has no high count byte; its low byte is the data length.
        if (!aa55 || f.numblerHigh != null) {
            out.write(hexOr00(f.numblerHigh));
        }
        out.write(hexOr00(f.numblerLow));
        return toFrameString(out);
    }

    /** Write request as raw bytes in a Latin-1 String. AA55 values are text, sent as UTF-8. */
    public static String WriteFramesPrepare(Funvar.WriteFuncode w) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("AA55".equalsIgnoreCase(w.funCode)) {
            byte[] data = ((w.numbleHigh == null ? "" : w.numbleHigh)
                    + (w.numbleLow == null ? "" : w.numbleLow)).getBytes(StandardCharsets.UTF_8);
            out.write(0xAA);
            out.write(0x55);
            out.write(hexOr00(w.funcHigh));
            out.write(hexOr00(w.funcLow));
            out.write(data.length);
            out.write(data, 0, data.length);
        } else {
            out.write(ADDR);
            out.write(hexOr00(w.funCode));
            out.write(hexOr00(w.funcHigh));
            out.write(hexOr00(w.funcLow));
            out.write(hexOr00(w.numbleHigh));
            out.write(hexOr00(w.numbleLow));
        }
        return toFrameString(out);
    }

    /**
     * 0 good frame, 7 heartbeat reply (AA 55 01 00), 1 device exception reply (function | 0x80),
     * -1 malformed (short, bad length or bad CRC). Never throws.
     */
    public static int FramesIsErr(byte[] rawFrame) {
        if (rawFrame == null || rawFrame.length < 5) {
            return -1;
        }
        int n = rawFrame.length;
        int crc = crc16(rawFrame, n - 2);
        if ((rawFrame[n - 2] & 0xFF) != (crc & 0xFF) || (rawFrame[n - 1] & 0xFF) != (crc >> 8)) {
            return -1;
        }
        if ((rawFrame[0] & 0xFF) == 0xAA && (rawFrame[1] & 0xFF) == 0x55) {
            if (n != 7 + (rawFrame[4] & 0xFF)) {
                return -1;
            }
            return (rawFrame[2] == 0x01 && rawFrame[3] == 0x00) ? 7 : 0;
        }
        int func = rawFrame[1] & 0xFF;
        if ((func & 0x80) != 0) {
            return n == 5 ? 1 : -1;
        }
        if (func == 0x03 || func == 0x17) {
            return n == 5 + (rawFrame[2] & 0xFF) ? 0 : -1;
        }
        return n == 8 ? 0 : -1;
    }

    /** The reply without its trailing CRC: [0] addr, [1] function, [2] N, [3..] data. */
    public static byte[] FramesDecaptitating(byte[] rawFrame) {
        if (rawFrame == null || rawFrame.length < 2) {
            return null;
        }
        return Arrays.copyOf(rawFrame, rawFrame.length - 2);
    }

    /** Data bytes [5 .. 5+len-1] of an uncut AA55 frame; null when there are none. */
    public static byte[] getAA55Data(byte[] rawAA55Frame) {
        if (rawAA55Frame == null || rawAA55Frame.length < 7) {
            return null;
        }
        int len = rawAA55Frame[4] & 0xFF;
        if (len == 0 || 5 + len > rawAA55Frame.length - 2) {
            return null;
        }
        return Arrays.copyOfRange(rawAA55Frame, 5, 5 + len);
    }

    /** True when the raw chunk is not a good frame, so it is taken as scope samples. */
    public static boolean maybeScope(String rawChunk) {
        if (rawChunk == null) {
            return true;
        }
        return FramesIsErr(rawChunk.getBytes(StandardCharsets.ISO_8859_1)) != 0;
    }

    /**
     * Cut 0x17 reply: [3..4] value, [5] ParaType, [6] Operation, [7] Write, [8] BitSize,
     * [9] Dotbits, [10] sign flag, [11..12] Max, [13..14] Min, [15..16] factory value,
     * [17..22] unit (UTF-8, NUL padded).
     */
    public static float get17ActualValue(byte[] cut) {
        return get17Number(cut, 3);
    }

    /** Attributes of a cut 0x17 reply; a new object each call. */
    public static Funvar.FuncodeaAttribute get17FuncodeaAttribute(byte[] cut) {
        Funvar.FuncodeaAttribute a = new Funvar.FuncodeaAttribute();
        a.ParaType = cut[5];
        a.Operation = cut[6];
        a.Write = cut[7];
        a.BitSize = cut[8];
        a.Dotbits = cut[9];
        a.reserve1 = cut[10];
        a.Max = get17Number(cut, 11);
        a.Min = get17Number(cut, 13);
        a.FactoryValue = get17Number(cut, 15);
        int end = 17;
        while (end < 23 && end < cut.length && cut[end] != 0) {
            end++;
        }
        a.Unit = new String(cut, 17, Math.max(0, end - 17), StandardCharsets.UTF_8);
        return a;
    }

    /** "0", "0.0", "0.00" or "0.000" for 0..3 decimal places; other values are clamped. */
    public static DecimalFormat get17DecimalFormat(int dotbits) {
        int d = Math.max(0, Math.min(3, dotbits));
        return new DecimalFormat(d == 0 ? "0" : "0." + "000".substring(0, d));
    }

    /** Four hex digits of the raw value, clamped to [Min, Max]; "0000" when not a number. */
    public static String getInPutVaule(Context c, String in, Funvar.FuncodeaAttribute a) {
        Long raw = toRaw(in, a);
        if (raw == null) {
            return "0000";
        }
        return toHex(Math.max(rawOf(a.Min, a), Math.min(rawOf(a.Max, a), raw)));
    }

    /** Four hex digits of the raw value; null when out of [Min, Max] or not a number. */
    public static String getInPutVaule_new(Context c, String in, Funvar.FuncodeaAttribute a) {
        return getInPutVaule_new(in, a);
    }

    public static String getInPutVaule_new(String in, Funvar.FuncodeaAttribute a) {
        Long raw = toRaw(in, a);
        if (raw == null || raw > rawOf(a.Max, a) || raw < rawOf(a.Min, a)) {
            return null;
        }
        return toHex(raw);
    }

    /**
     * State 0 in range, 1 above Max (number clamped to Max), 2 below Min (clamped to Min),
     * 3 empty or not a number (number null).
     */
    public static InPutVavleState getInPutVaule_2(Context c, String in, Funvar.FuncodeaAttribute a) {
        Long raw = toRaw(in, a);
        if (raw == null) {
            return new InPutVavleState(null, (byte) 3);
        }
        long max = rawOf(a.Max, a);
        long min = rawOf(a.Min, a);
        if (raw > max) {
            return new InPutVavleState(toHex(max), (byte) 1);
        }
        if (raw < min) {
            return new InPutVavleState(toHex(min), (byte) 2);
        }
        return new InPutVavleState(toHex(raw), (byte) 0);
    }

    /**
     * Status text from the 0x7200 word: a fault code shows as "E" + code, otherwise the state
     * (0 stopped, 1..5 running, 3 self-learning, 6 and unknown states faulty).
     */
    public static void machineState(TextView tv, int faultByte, int stateByte) {
        if ((faultByte & 0xFF) != 0) {
            tv.setText("E" + (faultByte & 0xFF));
            return;
        }
        switch (stateByte) {
            case 0:
                tv.setText(R.string.NotOperate);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
                tv.setText(R.string.DeviceRunning);
                break;
            case 3:
                tv.setText(R.string.DeviceSelf_learning);
                break;
            default:
                tv.setText(R.string.DeviceFaulty);
                break;
        }
    }

    /** Cut 0x7500 x6 reply: 4 bytes (F, V, B, D) for Performance, Function and Keyboard. */
    public static Funvar.ProductInfos getProductInfos(byte[] cut) {
        Funvar.ProductInfos p = new Funvar.ProductInfos();
        Funvar.VersionsInfos[] sections = {p.Performance, p.Function, p.Keyboard};
        for (int i = 0; i < 3; i++) {
            int o = 3 + 4 * i;
            sections[i].F = "F" + (cut[o] & 0xFF);
            sections[i].V = "V" + (cut[o + 1] & 0xFF);
            sections[i].B = "B" + (cut[o + 2] & 0xFF);
            sections[i].D = "D" + (cut[o + 3] & 0xFF);
        }
        return p;
    }

    /** Cut 0x7506 x3 reply: low, middle and high word as unsigned decimal text. */
    public static Funvar.ProductNumbles getProductNumbles(byte[] cut) {
        Funvar.ProductNumbles p = new Funvar.ProductNumbles();
        p.ProductNumble1 = "" + DataUtils.twoByteToInt(cut[3], cut[4]);
        p.ProductNumble2 = "" + DataUtils.twoByteToInt(cut[5], cut[6]);
        p.ProductNumble3 = "" + DataUtils.twoByteToInt(cut[7], cut[8]);
        return p;
    }

    /** Word at offset o of a cut 0x17 reply, signed if [10] is set, scaled by [9] Dotbits. */
    private static float get17Number(byte[] cut, int o) {
        int raw = cut[10] == Funvar.ATTR_SING_S
                ? DataUtils.twoByteToShort(cut[o], cut[o + 1])
                : DataUtils.twoByteToInt(cut[o], cut[o + 1]);
        return (float) (raw / Math.pow(10, cut[9]));
    }

    /** Text to the raw value (value x 10^Dotbits, rounded); null when empty or not a number. */
    private static Long toRaw(String in, Funvar.FuncodeaAttribute a) {
        try {
            return Math.round(Double.parseDouble(in.trim()) * Math.pow(10, a.Dotbits));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long rawOf(float v, Funvar.FuncodeaAttribute a) {
        return Math.round(v * Math.pow(10, a.Dotbits));
    }

    private static String toHex(long raw) {
        return DataUtils.shortToHex((short) raw);
    }

    private static int hexOr00(String hex) {
        return hex == null ? 0 : DataUtils.hexToByte(hex) & 0xFF;
    }

    private static String toFrameString(ByteArrayOutputStream out) {
        int crc = crc16(out.toByteArray(), out.size());
        out.write(crc & 0xFF);
        out.write(crc >> 8);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF) over the first len bytes. */
    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
