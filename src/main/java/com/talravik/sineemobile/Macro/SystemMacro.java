/*
 * Builds fixed tables of named macros, each pairing a list of group-and-index codes with text
 * values and carrying one or two WriteFuncode records. The public getSystemMacro_730,
 * getSystemMacro_760 and getSystemMacro_init methods assemble lists from private builders. Every
 * builder makes a new SystemMacro, fills its three lists and returns it, so each call yields fresh
 * objects and reads its labels from the Context at that moment. The 760 list reuses macro 0 and
 * the four 3.x builders of the 730 list, replaces the other slots with single-entry
 * Reserve-labelled macros and appends three more. Nothing is cached or shared between calls.
 */
package com.talravik.sineemobile.Macro;

import android.content.Context;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar.FunCode;
import com.talravik.sineemobile.Utils.Funvar.WriteFuncode;

import java.util.ArrayList;

/**
 * Serves two roles: the instance a caller creates to reach the getSystemMacro methods, and the
 * record each builder returns. The builders never touch the calling instance's own fields, so
 * those fields keep whatever values they had, null by default.
 */
public class SystemMacro {
    /**
     * Label in the form "<prefix>:<localized text>", for example "3.1:" followed by the
     * UnwindingApplication string. The prefix is not the macro's position in the returned list.
     */
    public String MacroName;
    /**
     * Parallel to setVaules: entry i here is the code whose value is entry i of setVaules. Every
     * builder adds the two in lockstep, so both lists have equal size, and adding to one without
     * the other breaks the pairing.
     */
    public ArrayList<FunCode> funCodes;
    /**
     * One or two records per macro. The first always has funCode "06", funcHigh "10", funcLow
     * "00", numbleHigh "00", and a numbleLow equal to the macro's whole-number prefix in two hex
     * digits. The 3.x macros add a second record with funcHigh "1B".
     */
    public ArrayList<WriteFuncode> writebuffer;
    /**
     * Values are kept as text exactly as written, with varying decimal places ("25", "25.0" and
     * "25.00" all occur for F00-14 across macros), negatives such as "-1.50", and non-numeric
     * forms such as "xxxxxx0x". A reader has to parse each entry on its own terms rather than
     * assume one format.
     */
    public ArrayList<String> setVaules;

    /**
     * Wraps a group string and an index string in a new FunCode. Nothing is checked: the
     * Reserve-labelled macros pass localized text as the group and an empty string as the index.
     */
    private FunCode getFuncCode(String funcHigh,String funcLow)
    {
        FunCode funcode=new FunCode();
        funcode.funcHigh=funcHigh;
        funcode.funcLow=funcLow;
        return funcode;
    }

    /**
     * Builds macro 0, the only macro shared by all three public list methods. It holds a single
     * code (the Reserve string with an empty index) valued "0", whereas the Reserve-labelled 760
     * macros use a single space.
     */
    private SystemMacro addMacro0(Context context) {
        SystemMacro macro = new SystemMacro();
        // The same "0:" label heads all three public lists, so index 0 always carries this macro.
        macro.MacroName = "0:"+context.getString(R.string.GeneralModels);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add("0");
        // This is the same first write record that every macro carries; numbleLow "00" matches
        // prefix 0.
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="00";
        macro.writebuffer.add(writeFacade);
        return macro;
    }

    /**
     * Builds macro 1 of the 730 list: a write record with numbleLow "01", then codes across groups
     * F00, F02, F03, F05, F07 and F09. In the 760 list this slot is taken by PumpMacro_760, which
     * shares the write record but none of these codes.
     */
    private SystemMacro PumpMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "1:"+context.getString(R.string.WaterSupply);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        // The write record is built before the codes. Because writebuffer and funCodes are
        // separate lists, the order of these two blocks does not change either list's contents.
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="01";
        macro.writebuffer.add(writeFacade);

        // Codes are added in the order listed, not sorted: F00-06 comes before F00-05, and F00-21
        // before F00-19. Any code that walks the lists sees this order.
        macro.funCodes.add(getFuncCode("F00", "06"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "05"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("25.0");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("30.0");

        macro.funCodes.add(getFuncCode("F00", "21"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "19"));
        macro.setVaules.add("5.0");

        macro.funCodes.add(getFuncCode("F00", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("23");

        macro.funCodes.add(getFuncCode("F02", "37"));
        macro.setVaules.add("2.1");

        macro.funCodes.add(getFuncCode("F03", "00"));
        macro.setVaules.add("59");

        macro.funCodes.add(getFuncCode("F05", "00"));
        macro.setVaules.add("4");

        macro.funCodes.add(getFuncCode("F07", "06"));
        macro.setVaules.add("11");

        macro.funCodes.add(getFuncCode("F07", "14"));
        macro.setVaules.add("5");

        macro.funCodes.add(getFuncCode("F07", "16"));
        macro.setVaules.add("30.0");

        // The F09 entries 27, 29, 30 and 31 in this block appear in no other macro; the 3.x macros
        // use a different set of F09 indices.
        macro.funCodes.add(getFuncCode("F09", "01"));
        macro.setVaules.add("1.0");

        macro.funCodes.add(getFuncCode("F09", "02"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F09", "03"));
        macro.setVaules.add("10.0");

        macro.funCodes.add(getFuncCode("F09", "27"));
        macro.setVaules.add("3");

        macro.funCodes.add(getFuncCode("F09", "29"));
        macro.setVaules.add("5.0");

        macro.funCodes.add(getFuncCode("F09", "30"));
        macro.setVaules.add("9.0");

        macro.funCodes.add(getFuncCode("F09", "31"));
        macro.setVaules.add("5.0");

        return macro;
    }

    /**
     * Builds macro 2: a write record with numbleLow "02", and codes in F00 and F02 only. Its
     * F00-14 and F00-15 values are written without decimals ("25", "30"), while the pump macro
     * writes "25.0" and "30.0" for the same codes.
     */
    private SystemMacro AirCPMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "2:"+context.getString(R.string.AirCompressor);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="02";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("25");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("30");

        // F00-19 here is "30.0", against "5.0" in the pump macro. Each macro keeps its own value
        // table, and none is shared.
        macro.funCodes.add(getFuncCode("F00", "19"));
        macro.setVaules.add("30.0");

        macro.funCodes.add(getFuncCode("F00", "20"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "24"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("9");

        macro.funCodes.add(getFuncCode("F02", "37"));
        macro.setVaules.add("2.1");

        return macro;
    }

    /**
     * Builds the macro with prefix 4, which getSystemMacro_730 places at list index 7, after the
     * four 3.x macros. Its write record has numbleLow "04".
     */
    private SystemMacro BlowerMotorMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "4:"+context.getString(R.string.AraughtFanMacro);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="04";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode("F00", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "07"));
        // F00-07 is set here to "35.00"; among the 3.x macros it appears only in 3.1, with
        // "75.00".
        macro.setVaules.add("35.00");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("25.00");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("30.00");

        macro.funCodes.add(getFuncCode("F00", "21"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("24");

        macro.funCodes.add(getFuncCode("F02", "02"));
        macro.setVaules.add("9");

        // F04-00 and F04-08 are set only in this macro; F04-19 also appears in the 3.x macros.
        macro.funCodes.add(getFuncCode("F04", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F04", "08"));
        macro.setVaules.add("11");

        macro.funCodes.add(getFuncCode("F04", "19"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F05", "00"));
        macro.setVaules.add("4");

        macro.funCodes.add(getFuncCode("F07", "06"));
        macro.setVaules.add("11");

        macro.funCodes.add(getFuncCode("F07", "14"));
        macro.setVaules.add("5");

        macro.funCodes.add(getFuncCode("F07", "16"));
        macro.setVaules.add("30.00");

        // Group F17 is used only in this macro.
        macro.funCodes.add(getFuncCode("F17", "01"));
        macro.setVaules.add("51");

        macro.funCodes.add(getFuncCode("F17", "28"));
        // "xxxxxx0x" is not a number and is stored verbatim. A plain numeric parse of this string,
        // such as Double.parseDouble, would throw, so this entry has to be handled as text.
        macro.setVaules.add("xxxxxx0x");

        return macro;
    }

    /**
     * Builds macro 5, with write numbleLow "05". It sits at list index 8 in getSystemMacro_730.
     */
    private SystemMacro MachineToolMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "5:"+context.getString(R.string.SpindleApplicationOfMachineTool);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="05";
        macro.writebuffer.add(writeFacade);

        // F00-01 is set only here and in the high-speed macro, both times to "0".
        macro.funCodes.add(getFuncCode("F00", "01"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F00", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "03"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("2.00");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("2.00");

        // F00-18 is added before F00-16 here, while the 3.x macros add F00-16 first. List order is
        // kept exactly as written.
        macro.funCodes.add(getFuncCode("F00", "18"));
        macro.setVaules.add("100.00");

        macro.funCodes.add(getFuncCode("F00", "16"));
        macro.setVaules.add("100.00");

        macro.funCodes.add(getFuncCode("F07", "06"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F07", "27"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F15", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F15", "31"));
        macro.setVaules.add("132.0");

        return macro;
    }

    /**
     * Builds macro 6, with write numbleLow "06", at index 9 of the 730 list. Its codes lie only in
     * F00, F02 and F05.
     */
    private SystemMacro ExtrudingMachineMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "6:"+context.getString(R.string.ExtruderApplication);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="06";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode("F00", "03"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("25.0");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("30.0");

        macro.funCodes.add(getFuncCode("F02", "02"));
        macro.setVaules.add("23");

        // F05-00 is "1" here and in 3.3, but "4" in the pump and blower macros.
        macro.funCodes.add(getFuncCode("F05", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F05", "02"));
        macro.setVaules.add("20");

        macro.funCodes.add(getFuncCode("F05", "04"));
        macro.setVaules.add("55");

        macro.funCodes.add(getFuncCode("F05", "10"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F05", "11"));
        macro.setVaules.add("0");

        return macro;
    }

    /**
     * Builds macro 7, with write numbleLow "07", the last entry of getSystemMacro_730 at index 10.
     */
    private SystemMacro HighSpeedMotorMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "7:"+context.getString(R.string.High_speedMotorApplication);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="07";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode("F00", "01"));
        macro.setVaules.add("0");

        // F00-31 precedes F00-23 and F00-24 in this list.
        macro.funCodes.add(getFuncCode("F00", "31"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "23"));
        macro.setVaules.add("8.0");

        macro.funCodes.add(getFuncCode("F00", "24"));
        macro.setVaules.add("0");

        // F05-10 and F05-11 carry "0.00" here but "0" in the extruder macro for the same codes.
        // The text differs even though both are zero.
        macro.funCodes.add(getFuncCode("F05", "10"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F05", "11"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F07", "00"));
        // A mask-style text value like F17-28 in the blower macro. It is kept verbatim and is not
        // numeric.
        macro.setVaules.add("xxxxxxx1");

        macro.funCodes.add(getFuncCode("F15", "42"));
        macro.setVaules.add("80.00");

        return macro;
    }

    /**
     * Builds macro 3.0, the first of four related 3.x macros that also appear unchanged in
     * getSystemMacro_760. Each of the four carries two write records: the common one with
     * numbleLow "03" for the whole-number part of the prefix, and a second with funcHigh "1B"
     * whose numbleLow ("00" to "03") follows the digit after the point.
     */
    private SystemMacro ModeWindingMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        // The "3.0" prefix has a fractional part, so Integer.parseInt on the text before ':' would
        // throw for these four macros while working for the others.
        macro.MacroName = "3.0:"+context.getString(R.string.RewindingApplication);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="03";
        macro.writebuffer.add(writeFacade);
        // The second record is added after the first, so writebuffer index 0 holds the shared "10"
        // record and index 1 holds the "1B" record, here with numbleLow "00" for variant 3.0.
        WriteFuncode writeFacade1 = new WriteFuncode();
        writeFacade1.funCode="06";
        writeFacade1.funcHigh="1B";
        writeFacade1.funcLow="00";
        writeFacade1.numbleHigh="00";
        writeFacade1.numbleLow="00";
        macro.writebuffer.add(writeFacade1);

        macro.funCodes.add(getFuncCode("F00", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "03"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "05"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F00", "06"));
        macro.setVaules.add("6");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F00", "16"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "18"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "21"));
        macro.setVaules.add("1");

        // F02-00 through F02-04 recur in all four 3.x macros with differing values for 01 to 04.
        // For example, F02-01 is 89 here and in 3.1, 19 in 3.2 and 2 in 3.3.
        macro.funCodes.add(getFuncCode("F02", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("89");

        macro.funCodes.add(getFuncCode("F02", "02"));
        macro.setVaules.add("121");

        macro.funCodes.add(getFuncCode("F02", "03"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F02", "04"));
        macro.setVaules.add("9");

        macro.funCodes.add(getFuncCode("F02", "57"));
        macro.setVaules.add("0.05");

        macro.funCodes.add(getFuncCode("F02", "58"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F03", "00"));
        macro.setVaules.add("3");

        macro.funCodes.add(getFuncCode("F03", "02"));
        macro.setVaules.add("7");

        macro.funCodes.add(getFuncCode("F04", "19"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F04", "20"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F04", "21"));
        macro.setVaules.add("50.0");

        // F04-23 is added before F04-22, the same order the other three 3.x macros use.
        macro.funCodes.add(getFuncCode("F04", "23"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F04", "22"));
        macro.setVaules.add("3.00");

        macro.funCodes.add(getFuncCode("F05", "11"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F15", "21"));
        macro.setVaules.add("1.00");

        // Negative values keep a leading minus sign as text, for example "-1.50" for F15-22 and
        // F15-24.
        macro.funCodes.add(getFuncCode("F15", "22"));
        macro.setVaules.add("-1.50");

        macro.funCodes.add(getFuncCode("F15", "23"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F15", "24"));
        macro.setVaules.add("-1.50");

        macro.funCodes.add(getFuncCode("F15", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F27", "01"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F27", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F27", "04"));
        macro.setVaules.add("500.00");

        macro.funCodes.add(getFuncCode("F27", "05"));
        macro.setVaules.add("50.00");

        // F27-20 takes "1201" here and in 3.2, "101" in 3.1 and "201" in 3.3.
        macro.funCodes.add(getFuncCode("F27", "20"));
        macro.setVaules.add("1201");

        // The F09 block begins after F27, so the list is not grouped in ascending group order.
        macro.funCodes.add(getFuncCode("F09", "01"));
        macro.setVaules.add("5.0");

        macro.funCodes.add(getFuncCode("F09", "02"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F09", "03"));
        macro.setVaules.add("10.0");

        macro.funCodes.add(getFuncCode("F09", "05"));
        macro.setVaules.add("0.06");

        macro.funCodes.add(getFuncCode("F09", "06"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F09", "07"));
        // F09-07 and F09-10 are written with three decimals ("30.000"), while most other values
        // here use one or two.
        macro.setVaules.add("30.000");

        macro.funCodes.add(getFuncCode("F09", "08"));
        macro.setVaules.add("0.10");

        macro.funCodes.add(getFuncCode("F09", "09"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F09", "10"));
        macro.setVaules.add("30.000");

        macro.funCodes.add(getFuncCode("F09", "11"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F09", "12"));
        macro.setVaules.add("5.00");

        macro.funCodes.add(getFuncCode("F09", "13"));
        macro.setVaules.add("45.00");

        // F09-19 precedes F09-17. F09-16 is absent here but present in the 3.3 macro.
        macro.funCodes.add(getFuncCode("F09", "19"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F09", "17"));
        macro.setVaules.add("-50.0");

        macro.funCodes.add(getFuncCode("F09", "21"));
        macro.setVaules.add("2.000");

        macro.funCodes.add(getFuncCode("F09", "35"));
        macro.setVaules.add("9.50");

        macro.funCodes.add(getFuncCode("F09", "36"));
        macro.setVaules.add("0.50");

        return macro;
    }

    /**
     * Builds macro 3.1 with the same code layout as 3.0, plus F00-07 and F27-13 to F27-19. Its
     * values differ from 3.0 in F00-04, F00-21, most of F27, and F09-05, 08, 11, 12 and 13.
     */
    private SystemMacro ModeUnwindingMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "3.1:"+context.getString(R.string.UnwindingApplication);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="03";
        macro.writebuffer.add(writeFacade);
        // This second record differs from the one in 3.0 only in numbleLow, "01" versus "00".
        WriteFuncode writeFacade1 = new WriteFuncode();
        writeFacade1.funCode="06";
        writeFacade1.funcHigh="1B";
        writeFacade1.funcLow="00";
        writeFacade1.numbleHigh="00";
        writeFacade1.numbleLow="01";
        macro.writebuffer.add(writeFacade1);

        macro.funCodes.add(getFuncCode("F00", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "03"));
        macro.setVaules.add("0");

        // F00-04 is "0" here, where the other three 3.x macros use "1".
        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F00", "05"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F00", "06"));
        macro.setVaules.add("6");

        macro.funCodes.add(getFuncCode("F00", "07"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F00", "16"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "18"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "21"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F02", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("89");

        macro.funCodes.add(getFuncCode("F02", "02"));
        macro.setVaules.add("121");

        macro.funCodes.add(getFuncCode("F02", "03"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F02", "04"));
        macro.setVaules.add("9");

        macro.funCodes.add(getFuncCode("F02", "57"));
        macro.setVaules.add("0.05");

        macro.funCodes.add(getFuncCode("F02", "58"));
        // F02-58 is "0" here but "0.00" in 3.0, so the same zero is written two ways across
        // macros.
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F03", "00"));
        macro.setVaules.add("3");

        macro.funCodes.add(getFuncCode("F03", "02"));
        macro.setVaules.add("7");

        macro.funCodes.add(getFuncCode("F04", "19"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F04", "20"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F04", "21"));
        macro.setVaules.add("50.0");

        macro.funCodes.add(getFuncCode("F04", "23"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F04", "22"));
        macro.setVaules.add("3.00");

        macro.funCodes.add(getFuncCode("F05", "11"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F15", "21"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F15", "22"));
        macro.setVaules.add("-1.50");

        macro.funCodes.add(getFuncCode("F15", "23"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F15", "24"));
        macro.setVaules.add("-1.50");

        macro.funCodes.add(getFuncCode("F15", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F27", "01"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F27", "02"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F27", "04"));
        macro.setVaules.add("100.00");

        macro.funCodes.add(getFuncCode("F27", "05"));
        macro.setVaules.add("0.00");

        // F27-13 through F27-19 are set in no other macro in this class.
        macro.funCodes.add(getFuncCode("F27", "13"));
        macro.setVaules.add("0.70");

        macro.funCodes.add(getFuncCode("F27", "14"));
        macro.setVaules.add("0.18");

        macro.funCodes.add(getFuncCode("F27", "15"));
        macro.setVaules.add("0.50");

        macro.funCodes.add(getFuncCode("F27", "16"));
        macro.setVaules.add("1.30");

        macro.funCodes.add(getFuncCode("F27", "17"));
        macro.setVaules.add("2.75");

        macro.funCodes.add(getFuncCode("F27", "18"));
        macro.setVaules.add("7.4");

        macro.funCodes.add(getFuncCode("F27", "19"));
        macro.setVaules.add("20.50");

        macro.funCodes.add(getFuncCode("F27", "20"));
        macro.setVaules.add("101");

        macro.funCodes.add(getFuncCode("F09", "01"));
        macro.setVaules.add("5.0");

        macro.funCodes.add(getFuncCode("F09", "02"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F09", "03"));
        macro.setVaules.add("10.0");

        macro.funCodes.add(getFuncCode("F09", "05"));
        macro.setVaules.add("0.30");

        macro.funCodes.add(getFuncCode("F09", "06"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F09", "07"));
        macro.setVaules.add("30.000");

        macro.funCodes.add(getFuncCode("F09", "08"));
        macro.setVaules.add("0.40");

        macro.funCodes.add(getFuncCode("F09", "09"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F09", "10"));
        macro.setVaules.add("30.000");

        macro.funCodes.add(getFuncCode("F09", "11"));
        macro.setVaules.add("3");

        macro.funCodes.add(getFuncCode("F09", "12"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F09", "13"));
        macro.setVaules.add("100.00");

        macro.funCodes.add(getFuncCode("F09", "19"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F09", "17"));
        macro.setVaules.add("-50.0");

        // F09-21 is "2.00" here against "2.000" in 3.0.
        macro.funCodes.add(getFuncCode("F09", "21"));
        macro.setVaules.add("2.00");

        macro.funCodes.add(getFuncCode("F09", "35"));
        macro.setVaules.add("9.50");

        macro.funCodes.add(getFuncCode("F09", "36"));
        macro.setVaules.add("0.50");
        return macro;

    }

    /**
     * Builds macro 3.2, whose second write record has numbleLow "02". Unlike 3.0, 3.1 and 3.3, it
     * omits F00-05, F00-06, F27-01 to F27-05 and the whole F09 group, and it adds F03-08 and
     * F15-00 to F15-04.
     */
    private SystemMacro ModeDragMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "3.2:"+context.getString(R.string.WireDrawingApplication);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="03";
        macro.writebuffer.add(writeFacade);
        WriteFuncode writeFacade1 = new WriteFuncode();
        writeFacade1.funCode="06";
        writeFacade1.funcHigh="1B";
        writeFacade1.funcLow="00";
        writeFacade1.numbleHigh="00";
        writeFacade1.numbleLow="02";
        macro.writebuffer.add(writeFacade1);

        macro.funCodes.add(getFuncCode("F00", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "03"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("70.00");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("70.00");

        macro.funCodes.add(getFuncCode("F00", "16"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "18"));
        macro.setVaules.add("75.00");

        macro.funCodes.add(getFuncCode("F00", "21"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("19");

        macro.funCodes.add(getFuncCode("F02", "02"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F02", "03"));
        macro.setVaules.add("4");

        macro.funCodes.add(getFuncCode("F02", "04"));
        macro.setVaules.add("9");

        macro.funCodes.add(getFuncCode("F02", "57"));
        macro.setVaules.add("0.05");

        macro.funCodes.add(getFuncCode("F02", "58"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F03", "00"));
        macro.setVaules.add("3");

        macro.funCodes.add(getFuncCode("F03", "02"));
        macro.setVaules.add("7");

        // "001100" keeps its leading zeros only as text; converting it to an integer would leave
        // 1100.
        macro.funCodes.add(getFuncCode("F03", "08"));
        macro.setVaules.add("001100");

        macro.funCodes.add(getFuncCode("F04", "19"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F04", "20"));
        macro.setVaules.add("2.50");

        macro.funCodes.add(getFuncCode("F04", "21"));
        macro.setVaules.add("50.0");

        macro.funCodes.add(getFuncCode("F04", "23"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F04", "22"));
        macro.setVaules.add("3.00");

        macro.funCodes.add(getFuncCode("F05", "11"));
        macro.setVaules.add("0");

        // F15-00 to F15-04 appear only in this macro.
        macro.funCodes.add(getFuncCode("F15", "00"));
        macro.setVaules.add("5.00");

        macro.funCodes.add(getFuncCode("F15", "01"));
        macro.setVaules.add("8.00");

        macro.funCodes.add(getFuncCode("F15", "02"));
        macro.setVaules.add("8.00");

        macro.funCodes.add(getFuncCode("F15", "03"));
        macro.setVaules.add("70.00");

        macro.funCodes.add(getFuncCode("F15", "04"));
        macro.setVaules.add("5.00");

        // F15-21 to F15-24 use "2.00" and "-1.00" here, against "1.00" and "-1.50" in the other
        // three 3.x macros.
        macro.funCodes.add(getFuncCode("F15", "21"));
        macro.setVaules.add("2.00");

        macro.funCodes.add(getFuncCode("F15", "22"));
        macro.setVaules.add("-1.00");

        macro.funCodes.add(getFuncCode("F15", "23"));
        macro.setVaules.add("2.00");

        macro.funCodes.add(getFuncCode("F15", "24"));
        macro.setVaules.add("-1.00");

        macro.funCodes.add(getFuncCode("F15", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F27", "20"));
        macro.setVaules.add("1201");
        return macro;
    }

    /**
     * Builds macro 3.3, whose second write record has numbleLow "03". Among the 3.x macros, only
     * this one sets F05-00, 02, 04 and 06, F07-11, F09-16 and F09-37.
     */
    private SystemMacro ModeStraWireDrawMacro_730(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "3.3:"+context.getString(R.string.StraightDrawinApplication);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="03";
        macro.writebuffer.add(writeFacade);
        WriteFuncode writeFacade1 = new WriteFuncode();
        writeFacade1.funCode="06";
        writeFacade1.funcHigh="1B";
        writeFacade1.funcLow="00";
        writeFacade1.numbleHigh="00";
        writeFacade1.numbleLow="03";
        macro.writebuffer.add(writeFacade1);

        macro.funCodes.add(getFuncCode("F00", "02"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "03"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F00", "04"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F00", "05"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F00", "06"));
        macro.setVaules.add("6");

        macro.funCodes.add(getFuncCode("F00", "14"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F00", "15"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F00", "16"));
        macro.setVaules.add("50.00");

        macro.funCodes.add(getFuncCode("F00", "18"));
        macro.setVaules.add("50.00");

        macro.funCodes.add(getFuncCode("F00", "21"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F02", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F02", "01"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F02", "02"));
        macro.setVaules.add("10");

        macro.funCodes.add(getFuncCode("F02", "03"));
        macro.setVaules.add("26");

        macro.funCodes.add(getFuncCode("F02", "04"));
        macro.setVaules.add("121");

        macro.funCodes.add(getFuncCode("F02", "57"));
        macro.setVaules.add("0.05");

        macro.funCodes.add(getFuncCode("F02", "58"));
        macro.setVaules.add("0");

        // F03-00 is "68" here, against "3" in the other three 3.x macros.
        macro.funCodes.add(getFuncCode("F03", "00"));
        macro.setVaules.add("68");

        macro.funCodes.add(getFuncCode("F03", "02"));
        macro.setVaules.add("7");

        macro.funCodes.add(getFuncCode("F04", "19"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F04", "20"));
        macro.setVaules.add("0.00");

        macro.funCodes.add(getFuncCode("F04", "21"));
        macro.setVaules.add("50.00");

        macro.funCodes.add(getFuncCode("F04", "23"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F04", "22"));
        macro.setVaules.add("3.00");

        macro.funCodes.add(getFuncCode("F05", "00"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F05", "02"));
        macro.setVaules.add("3.0");

        macro.funCodes.add(getFuncCode("F05", "04"));
        macro.setVaules.add("6.0");

        macro.funCodes.add(getFuncCode("F05", "06"));
        macro.setVaules.add("15.0");

        macro.funCodes.add(getFuncCode("F05", "11"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F07", "11"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F15", "21"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F15", "22"));
        macro.setVaules.add("-1.50");

        macro.funCodes.add(getFuncCode("F15", "23"));
        macro.setVaules.add("1.00");

        macro.funCodes.add(getFuncCode("F15", "24"));
        macro.setVaules.add("-1.50");

        macro.funCodes.add(getFuncCode("F15", "30"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F27", "01"));
        macro.setVaules.add("1");

        macro.funCodes.add(getFuncCode("F27", "02"));
        macro.setVaules.add("0");

        macro.funCodes.add(getFuncCode("F27", "04"));
        macro.setVaules.add("500.00");

        macro.funCodes.add(getFuncCode("F27", "05"));
        macro.setVaules.add("100.00");

        macro.funCodes.add(getFuncCode("F27", "20"));
        macro.setVaules.add("201");


        macro.funCodes.add(getFuncCode("F09", "01"));
        macro.setVaules.add("5.0");

        macro.funCodes.add(getFuncCode("F09", "02"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F09", "03"));
        macro.setVaules.add("10.0");

        macro.funCodes.add(getFuncCode("F09", "05"));
        macro.setVaules.add("0.03");

        macro.funCodes.add(getFuncCode("F09", "06"));
        macro.setVaules.add("4.00");

        macro.funCodes.add(getFuncCode("F09", "07"));
        macro.setVaules.add("30.00");

        macro.funCodes.add(getFuncCode("F09", "08"));
        macro.setVaules.add("0.07");

        macro.funCodes.add(getFuncCode("F09", "09"));
        macro.setVaules.add("4.00");

        macro.funCodes.add(getFuncCode("F09", "10"));
        macro.setVaules.add("50.00");

        macro.funCodes.add(getFuncCode("F09", "11"));
        macro.setVaules.add("2");

        macro.funCodes.add(getFuncCode("F09", "12"));
        macro.setVaules.add("5.00");

        macro.funCodes.add(getFuncCode("F09", "13"));
        macro.setVaules.add("45.00");

        macro.funCodes.add(getFuncCode("F09", "19"));
        macro.setVaules.add("0.50");

        // F09-16 and F09-17 are set as a mirrored pair, "40.0" and "-40.0". The other 3.x macros
        // set only F09-17, to "-50.0".
        macro.funCodes.add(getFuncCode("F09", "16"));
        macro.setVaules.add("40.0");

        macro.funCodes.add(getFuncCode("F09", "17"));
        macro.setVaules.add("-40.0");

        macro.funCodes.add(getFuncCode("F09", "21"));
        macro.setVaules.add("0.50");

        macro.funCodes.add(getFuncCode("F09", "35"));
        macro.setVaules.add("9.50");

        macro.funCodes.add(getFuncCode("F09", "36"));
        macro.setVaules.add("0.50");

        // F09-37 is the last entry and is set in no other macro.
        macro.funCodes.add(getFuncCode("F09", "37"));
        macro.setVaules.add("2");
        return macro;
    }
    /**
     * Assembles eleven macros in a fixed order that is not the order of their prefixes. The four
     * 3.x macros sit at indices 3 to 6, so from index 7 on the position and the numbleLow in
     * writebuffer differ. For example, index 7 carries numbleLow "04" and index 10 carries "07".
     */
    public ArrayList<SystemMacro> getSystemMacro_730(Context context)
    {
        // A new list is made on each call; the Context supplies each localized label at build
        // time.
        ArrayList<SystemMacro> macros=new ArrayList<>();
        macros.add(addMacro0(context));
        macros.add(PumpMacro_730(context));
        macros.add(AirCPMacro_730(context));
        // Indices 3 to 6 hold prefixes 3.0, 3.1, 3.2 and 3.3. Their first write records all carry
        // numbleLow "03", and only their "1B" records tell them apart.
        macros.add(ModeWindingMacro_730(context));
        macros.add(ModeUnwindingMacro_730(context));
        macros.add(ModeDragMacro_730(context));
        macros.add(ModeStraWireDrawMacro_730(context));
        // From here on, the index and the prefix differ by three: index 7 holds prefix 4.
        macros.add(BlowerMotorMacro_730(context));
        macros.add(MachineToolMacro_730(context));
        macros.add(ExtrudingMachineMacro_730(context));
        macros.add(HighSpeedMotorMacro_730(context));
        return macros;
    }

    /**
     * Returns a one-element list holding only macro 0, the same entry that heads the other two
     * lists.
     */
    public ArrayList<SystemMacro> getSystemMacro_init(Context context)
    {
        ArrayList<SystemMacro> macros=new ArrayList<>();
        macros.add(addMacro0(context));
        return macros;
    }

    /**
     * Reserve-labelled macro for slot 1 of the 760 list. Its label uses the Reserve string, and
     * its one code is the Reserve text with an empty index, valued by a single space. The write
     * record still matches the 730 pump macro, with numbleLow "01".
     */
    private SystemMacro PumpMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "1:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="01";
        macro.writebuffer.add(writeFacade);
        // The group is localized text and the index is empty, so a consumer cannot assume that
        // funcHigh has the "F"-plus-digits form used by the other macros.
        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        // A single space, not the "0" used by macro 0; the two Reserve styles differ in their
        // value text.
        macro.setVaules.add(" ");
        return macro;
    }

    /**
     * Same shape as PumpMacro_760, for prefix 2, with numbleLow "02".
     */
    private SystemMacro AirCPMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "2:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="02";
        macro.writebuffer.add(writeFacade);
        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add(" ");

        return macro;
    }

    /**
     * Reserve-labelled macro for prefix 4 at index 7 of the 760 list, with write numbleLow "04".
     */
    private SystemMacro BlowerMotorMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "4:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="04";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add(" ");

        return macro;
    }

    /**
     * Reserve-labelled macro for prefix 5, with write numbleLow "05".
     */
    private SystemMacro MachineToolMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "5:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();

        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="05";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add(" ");
        return macro;
    }

    /**
     * Reserve-labelled macro for prefix 6, with write numbleLow "06".
     */
    private SystemMacro ExtrudingMachineMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "6:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="06";
        macro.writebuffer.add(writeFacade);
        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add(" ");
        return macro;
    }

    /**
     * Reserve-labelled macro for prefix 7, with write numbleLow "07". It is the last slot whose
     * position matches the 730 list.
     */
    private SystemMacro HighSpeedMotorMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "7:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="07";
        macro.writebuffer.add(writeFacade);
        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add(" ");
        return macro;
    }

    /**
     * Reserve-labelled macro for prefix 8, which has no counterpart in the 730 list; its write
     * numbleLow is "08".
     */
    private SystemMacro SystemMacro8_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "8:"+context.getString(R.string.Reserve);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="08";
        macro.writebuffer.add(writeFacade);
        macro.funCodes.add(getFuncCode(context.getString(R.string.Reserve), ""));
        macro.setVaules.add(" ");
        return macro;
    }

    /**
     * Builds macro 9, with write numbleLow "09". Apart from F04-04, all its codes are in group
     * F45. The F45 indices follow a fixed pattern: 00, then the pairs 3k+1 and 3k+2 for k from 0
     * to 16 (01/02, 04/05, and so on up to 49/50), so no other multiple of three is ever set.
     */
    private SystemMacro EM100Macro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "9:"+context.getString(R.string.EM100CommMacro);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="09";
        macro.writebuffer.add(writeFacade);

        // F04-04 is set to "0" first, ahead of the F45 block, both here and in EM303B.
        macro.funCodes.add(getFuncCode("F04", "04"));
        macro.setVaules.add("0");

        // The entries from F45-00 up to F45-20 are identical in this macro and in EM303B; the two
        // diverge from F45-22 on.
        macro.funCodes.add(getFuncCode("F45", "00"));
        macro.setVaules.add("1");
        macro.funCodes.add(getFuncCode("F45", "01"));
        macro.setVaules.add("7");
        macro.funCodes.add(getFuncCode("F45", "02"));
        // Several values exceed 32767, up to "35073" here and "36098" in EM303B, so they do not
        // fit a signed 16-bit field. In this class they stay strings.
        macro.setVaules.add("32775");

        macro.funCodes.add(getFuncCode("F45", "04"));
        macro.setVaules.add("8199");
        macro.funCodes.add(getFuncCode("F45", "05"));
        macro.setVaules.add("32775");
        macro.funCodes.add(getFuncCode("F45", "07"));
        macro.setVaules.add("16384");

        macro.funCodes.add(getFuncCode("F45", "08"));
        macro.setVaules.add("28672");
        macro.funCodes.add(getFuncCode("F45", "10"));
        macro.setVaules.add("9");
        macro.funCodes.add(getFuncCode("F45", "11"));
        macro.setVaules.add("32782");

        macro.funCodes.add(getFuncCode("F45", "13"));
        macro.setVaules.add("10");
        macro.funCodes.add(getFuncCode("F45", "14"));
        macro.setVaules.add("32783");
        macro.funCodes.add(getFuncCode("F45", "16"));
        macro.setVaules.add("8201");

        macro.funCodes.add(getFuncCode("F45", "17"));
        macro.setVaules.add("32782");
        macro.funCodes.add(getFuncCode("F45", "19"));
        macro.setVaules.add("8202");
        macro.funCodes.add(getFuncCode("F45", "20"));
        macro.setVaules.add("32783");

        // From F45-22 on, the values are specific to this macro.
        macro.funCodes.add(getFuncCode("F45", "22"));
        macro.setVaules.add("2305");
        macro.funCodes.add(getFuncCode("F45", "23"));
        macro.setVaules.add("35073");
        macro.funCodes.add(getFuncCode("F45", "25"));
        macro.setVaules.add("10497");

        macro.funCodes.add(getFuncCode("F45", "26"));
        macro.setVaules.add("35073");
        macro.funCodes.add(getFuncCode("F45", "28"));
        macro.setVaules.add("4096");
        macro.funCodes.add(getFuncCode("F45", "29"));
        macro.setVaules.add("29187");
        macro.funCodes.add(getFuncCode("F45", "31"));
        macro.setVaules.add("16640");
        macro.funCodes.add(getFuncCode("F45", "32"));
        macro.setVaules.add("29184");
        macro.funCodes.add(getFuncCode("F45", "34"));
        macro.setVaules.add("4098");
        macro.funCodes.add(getFuncCode("F45", "35"));
        macro.setVaules.add("4614");
        macro.funCodes.add(getFuncCode("F45", "37"));
        macro.setVaules.add("4100");
        macro.funCodes.add(getFuncCode("F45", "38"));
        macro.setVaules.add("4622");
        macro.funCodes.add(getFuncCode("F45", "40"));
        macro.setVaules.add("4097");
        macro.funCodes.add(getFuncCode("F45", "41"));
        macro.setVaules.add("4616");
        macro.funCodes.add(getFuncCode("F45", "43"));
        macro.setVaules.add("4352");
        macro.funCodes.add(getFuncCode("F45", "44"));
        macro.setVaules.add("4864");
        macro.funCodes.add(getFuncCode("F45", "46"));
        macro.setVaules.add("4353");
        macro.funCodes.add(getFuncCode("F45", "47"));
        macro.setVaules.add("4870");
        macro.funCodes.add(getFuncCode("F45", "49"));
        macro.setVaules.add("4354");
        macro.funCodes.add(getFuncCode("F45", "50"));
        macro.setVaules.add("4876");

        return macro;
    }

    /**
     * Builds macro 10. Its write numbleLow "0A" is 10 in two hex digits, following the same
     * prefix-to-numbleLow rule as the others. Its F45 pattern extends that of EM100 to k = 23,
     * ending at the 70/71 pair.
     */
    private SystemMacro EM303BMacro_760(Context context)
    {
        SystemMacro macro = new SystemMacro();
        macro.MacroName = "10:"+context.getString(R.string.EM303BCommMacro);
        macro.funCodes = new ArrayList<>();
        macro.setVaules = new ArrayList<>();
        macro.writebuffer = new ArrayList<>();
        WriteFuncode writeFacade = new WriteFuncode();
        writeFacade.funCode="06";
        writeFacade.funcHigh="10";
        writeFacade.funcLow="00";
        writeFacade.numbleHigh="00";
        writeFacade.numbleLow="0A";
        macro.writebuffer.add(writeFacade);

        macro.funCodes.add(getFuncCode("F04", "04"));
        macro.setVaules.add("0");
        macro.funCodes.add(getFuncCode("F45", "00"));
        macro.setVaules.add("1");
        macro.funCodes.add(getFuncCode("F45", "01"));
        macro.setVaules.add("7");
        macro.funCodes.add(getFuncCode("F45", "02"));
        macro.setVaules.add("32775");
        macro.funCodes.add(getFuncCode("F45", "04"));
        macro.setVaules.add("8199");
        macro.funCodes.add(getFuncCode("F45", "05"));
        macro.setVaules.add("32775");
        macro.funCodes.add(getFuncCode("F45", "07"));
        macro.setVaules.add("16384");
        macro.funCodes.add(getFuncCode("F45", "08"));
        macro.setVaules.add("28672");
        macro.funCodes.add(getFuncCode("F45", "10"));
        macro.setVaules.add("9");
        macro.funCodes.add(getFuncCode("F45", "11"));
        macro.setVaules.add("32782");
        macro.funCodes.add(getFuncCode("F45", "13"));
        macro.setVaules.add("10");
        macro.funCodes.add(getFuncCode("F45", "14"));
        macro.setVaules.add("32783");
        macro.funCodes.add(getFuncCode("F45", "16"));
        macro.setVaules.add("8201");
        macro.funCodes.add(getFuncCode("F45", "17"));
        macro.setVaules.add("32782");
        macro.funCodes.add(getFuncCode("F45", "19"));
        macro.setVaules.add("8202");
        macro.funCodes.add(getFuncCode("F45", "20"));
        macro.setVaules.add("32783");

        // The divergence from EM100 begins here: EM100 has "2305" at F45-22, where this macro has
        // "1025".
        macro.funCodes.add(getFuncCode("F45", "22"));
        macro.setVaules.add("1025");
        macro.funCodes.add(getFuncCode("F45", "23"));
        macro.setVaules.add("35073");
        macro.funCodes.add(getFuncCode("F45", "25"));
        macro.setVaules.add("1292");
        macro.funCodes.add(getFuncCode("F45", "26"));
        macro.setVaules.add("36098");
        macro.funCodes.add(getFuncCode("F45", "28"));
        macro.setVaules.add("9217");
        macro.funCodes.add(getFuncCode("F45", "29"));
        macro.setVaules.add("35073");
        macro.funCodes.add(getFuncCode("F45", "31"));
        macro.setVaules.add("9484");
        macro.funCodes.add(getFuncCode("F45", "32"));
        macro.setVaules.add("36098");
        macro.funCodes.add(getFuncCode("F45", "34"));
        macro.setVaules.add("28673");
        macro.funCodes.add(getFuncCode("F45", "35"));
        macro.setVaules.add("32775");
        macro.funCodes.add(getFuncCode("F45", "37"));
        macro.setVaules.add("28675");
        macro.funCodes.add(getFuncCode("F45", "38"));
        macro.setVaules.add("36098");
        macro.funCodes.add(getFuncCode("F45", "40"));
        macro.setVaules.add("28676");
        macro.funCodes.add(getFuncCode("F45", "41"));
        macro.setVaules.add("35073");
        macro.funCodes.add(getFuncCode("F45", "43"));
        macro.setVaules.add("28680");
        macro.funCodes.add(getFuncCode("F45", "44"));
        macro.setVaules.add("32782");
        macro.funCodes.add(getFuncCode("F45", "46"));
        macro.setVaules.add("28681");
        macro.funCodes.add(getFuncCode("F45", "47"));
        macro.setVaules.add("32783");
        // F45-49 to F45-53 here carry the values that EM100 puts at F45-28 to F45-32 ("4096",
        // "29187", "16640", "29184").
        macro.funCodes.add(getFuncCode("F45", "49"));
        macro.setVaules.add("4096");
        macro.funCodes.add(getFuncCode("F45", "50"));
        macro.setVaules.add("29187");
        macro.funCodes.add(getFuncCode("F45", "52"));
        macro.setVaules.add("16640");
        macro.funCodes.add(getFuncCode("F45", "53"));
        macro.setVaules.add("29184");
        macro.funCodes.add(getFuncCode("F45", "55"));
        macro.setVaules.add("4109");
        macro.funCodes.add(getFuncCode("F45", "56"));
        macro.setVaules.add("4614");
        macro.funCodes.add(getFuncCode("F45", "58"));
        macro.setVaules.add("4111");
        macro.funCodes.add(getFuncCode("F45", "59"));
        macro.setVaules.add("4616");
        macro.funCodes.add(getFuncCode("F45", "61"));
        macro.setVaules.add("4097");
        macro.funCodes.add(getFuncCode("F45", "62"));
        macro.setVaules.add("4654");
        macro.funCodes.add(getFuncCode("F45", "64"));
        macro.setVaules.add("4352");
        macro.funCodes.add(getFuncCode("F45", "65"));
        macro.setVaules.add("4864");
        macro.funCodes.add(getFuncCode("F45", "67"));
        macro.setVaules.add("4360");
        macro.funCodes.add(getFuncCode("F45", "68"));
        macro.setVaules.add("4870");
        macro.funCodes.add(getFuncCode("F45", "70"));
        macro.setVaules.add("4368");
        macro.funCodes.add(getFuncCode("F45", "71"));
        macro.setVaules.add("4876");
        return macro;
    }

    /**
     * Assembles fourteen macros. Indices 0 to 10 carry the same prefixes and the same first write
     * records as getSystemMacro_730, so a position below 11 selects the same numbleLow in either
     * list. Prefixes 8, 9 and 10 then follow at indices 11 to 13. Only macro 0, the four 3.x
     * macros and the EM100 and EM303B macros hold real codes; the rest are Reserve-labelled.
     */
    public ArrayList<SystemMacro> getSystemMacro_760(Context context)
    {
        ArrayList<SystemMacro> macros=new ArrayList<>();
        macros.add(addMacro0(context));
        macros.add(PumpMacro_760(context));
        macros.add(AirCPMacro_760(context));
        // These four builders are shared with the 730 list and produce identical content.
        macros.add(ModeWindingMacro_730(context));
        macros.add(ModeUnwindingMacro_730(context));
        macros.add(ModeDragMacro_730(context));
        macros.add(ModeStraWireDrawMacro_730(context));
        macros.add(BlowerMotorMacro_760(context));
        macros.add(MachineToolMacro_760(context));
        macros.add(ExtrudingMachineMacro_760(context));
        macros.add(HighSpeedMotorMacro_760(context));
        // Indices 11 to 13 exist only in this list, with prefixes 8, 9 and 10.
        macros.add(SystemMacro8_760(context));
        macros.add(EM100Macro_760(context));
        macros.add(EM303BMacro_760(context));
        return macros;
    }

}
