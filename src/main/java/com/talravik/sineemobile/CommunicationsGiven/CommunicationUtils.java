/*
 * Builds the list of communication setting entries, each pairing a localized display name with a
 * three-part write function code. addWriteFunctions sets up the caller's item as one entry, then
 * appends 25 newly built entries to the caller's list in index order. Every entry here gets
 * funCode "41" and funcHigh "70"; only funcLow differs. Slots without a dedicated string resource
 * get the shared Reserve name.
 */
package com.talravik.sineemobile.CommunicationsGiven;

import android.content.Context;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One entry per communication parameter. Only name and writeFuncode are filled in by this code.
 */
public class CommunicationUtils {

    /**
     * Each instance creates its own WriteFuncode, so setting codes on one entry never changes
     * another entry.
     */
    public Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
    /**
     * Not assigned by the code here, so it stays 0; the same goes for min, while unit stays null,
     * sign false and precision 0.
     */
    public float max;
    public float min;
    public String unit;
    public String name;
    public boolean sign;
    public int precision;

    /**
     * Mutates item in place but does not add it to items; item ends up with the same name and
     * codes as array[20]. All three arguments are dereferenced, so passing null for any of them
     * throws NullPointerException. Existing list contents are kept, and calling twice appends 25
     * more duplicate entries.
     */
    public static void addWriteFunctions(CommunicationUtils item, ArrayList<CommunicationUtils> items, Context context) {
        item.name = context.getString(R.string.CommunicationsGiven20);
        // Low code "15" is hex for 21, matching index 20 of the array below.
        item.writeFuncode.funCode = "41";
        item.writeFuncode.funcHigh = "70";
        item.writeFuncode.funcLow = "15";

        // Index i holds the entry whose low code is the hex form of i + 1, so there are 25 slots
        // for codes 1 through 25.
        CommunicationUtils[] array = new CommunicationUtils[25];
        for (int i = 0; i < array.length; i++) {
            // Every slot must hold an object before the field writes below, or the first
            // array[i].name assignment would throw NullPointerException.
            array[i] = new CommunicationUtils();
        }
        array[0].name = context.getString(R.string.CommunicationsGiven0);
        array[0].writeFuncode.funCode = "41";
        array[0].writeFuncode.funcHigh = "70";
        array[0].writeFuncode.funcLow = "01";

        array[1].name =  context.getString(R.string.CommunicationsGiven1);
        array[1].writeFuncode.funCode = "41";
        array[1].writeFuncode.funcHigh = "70";
        array[1].writeFuncode.funcLow = "02";

        array[2].name =  context.getString(R.string.CommunicationsGiven2);
        array[2].writeFuncode.funCode = "41";
        array[2].writeFuncode.funcHigh = "70";
        array[2].writeFuncode.funcLow = "03";

        array[3].name =  context.getString(R.string.CommunicationsGiven3);
        array[3].writeFuncode.funCode = "41";
        array[3].writeFuncode.funcHigh = "70";
        array[3].writeFuncode.funcLow = "04";

        array[4].name =  context.getString(R.string.CommunicationsGiven4);
        array[4].writeFuncode.funCode = "41";
        array[4].writeFuncode.funcHigh = "70";
        array[4].writeFuncode.funcLow = "05";

        array[5].name =  context.getString(R.string.CommunicationsGiven5);
        array[5].writeFuncode.funCode = "41";
        array[5].writeFuncode.funcHigh = "70";
        array[5].writeFuncode.funcLow = "06";

        // Reserve slots build funcLow with DataUtils.intTohex(index + 1) instead of a literal;
        // here index 6 passes 7.
        array[6].name = context.getString(R.string.Reserve);
        array[6].writeFuncode.funCode = "41";
        array[6].writeFuncode.funcHigh = "70";
        array[6].writeFuncode.funcLow = DataUtils.intTohex(7);


        array[7].name = context.getString(R.string.Reserve);
        array[7].writeFuncode.funCode = "41";
        array[7].writeFuncode.funcHigh = "70";
        array[7].writeFuncode.funcLow = DataUtils.intTohex(8);


        array[8].name = context.getString(R.string.Reserve);
        array[8].writeFuncode.funCode = "41";
        array[8].writeFuncode.funcHigh = "70";
        array[8].writeFuncode.funcLow = DataUtils.intTohex(9);


        array[9].name = context.getString(R.string.CommunicationsGiven9);
        array[9].writeFuncode.funCode = "41";
        array[9].writeFuncode.funcHigh = "70";
        // Index 9 plus one is 10, written in hex as "0A".
        array[9].writeFuncode.funcLow = "0A";


        array[10].name = context.getString(R.string.CommunicationsGiven10);
        array[10].writeFuncode.funCode = "41";
        array[10].writeFuncode.funcHigh = "70";
        array[10].writeFuncode.funcLow = "0B";


        array[11].name = context.getString(R.string.CommunicationsGiven11);
        array[11].writeFuncode.funCode = "41";
        array[11].writeFuncode.funcHigh = "70";
        array[11].writeFuncode.funcLow = "0C";


        // Indexes 12 and 13 are reserve slots, so low codes 0D and 0E come from intTohex(13) and
        // intTohex(14).
        array[12].name = context.getString(R.string.Reserve);
        array[12].writeFuncode.funCode = "41";
        array[12].writeFuncode.funcHigh = "70";
        array[12].writeFuncode.funcLow = DataUtils.intTohex(13);


        array[13].name =context.getString(R.string.Reserve);
        array[13].writeFuncode.funCode = "41";
        array[13].writeFuncode.funcHigh = "70";
        array[13].writeFuncode.funcLow = DataUtils.intTohex(14);

        array[14].name =context.getString(R.string.CommunicationsGiven14);
        array[14].writeFuncode.funCode = "41";
        array[14].writeFuncode.funcHigh = "70";
        // Index 14 plus one is 15, written as "0F".
        array[14].writeFuncode.funcLow = "0F";


        // Indexes 15 through 19 are all reserve slots, passing 16 through 20 to intTohex.
        array[15].name = context.getString(R.string.Reserve);
        array[15].writeFuncode.funCode = "41";
        array[15].writeFuncode.funcHigh = "70";
        array[15].writeFuncode.funcLow = DataUtils.intTohex(16);


        array[16].name = context.getString(R.string.Reserve);
        array[16].writeFuncode.funCode = "41";
        array[16].writeFuncode.funcHigh = "70";
        array[16].writeFuncode.funcLow = DataUtils.intTohex(17);


        array[17].name = context.getString(R.string.Reserve);
        array[17].writeFuncode.funCode = "41";
        array[17].writeFuncode.funcHigh = "70";
        array[17].writeFuncode.funcLow = DataUtils.intTohex(18);


        array[18].name = context.getString(R.string.Reserve);
        array[18].writeFuncode.funCode = "41";
        array[18].writeFuncode.funcHigh = "70";
        array[18].writeFuncode.funcLow = DataUtils.intTohex(19);


        array[19].name = context.getString(R.string.Reserve);
        array[19].writeFuncode.funCode = "41";
        array[19].writeFuncode.funcHigh = "70";
        array[19].writeFuncode.funcLow = DataUtils.intTohex(20);


        // Index 20 plus one is 21, which is 0x15, the same code given to item above.
        array[20].name = context.getString(R.string.CommunicationsGiven20);
        array[20].writeFuncode.funCode = "41";
        array[20].writeFuncode.funcHigh = "70";
        array[20].writeFuncode.funcLow = "15";

        array[21].name =context.getString(R.string.CommunicationsGiven21);
        array[21].writeFuncode.funCode = "41";
        array[21].writeFuncode.funcHigh = "70";
        array[21].writeFuncode.funcLow = "16";


        array[22].name = context.getString(R.string.CommunicationsGiven22);
        array[22].writeFuncode.funCode = "41";
        array[22].writeFuncode.funcHigh = "70";
        array[22].writeFuncode.funcLow = "17";


        array[23].name = context.getString(R.string.CommunicationsGiven23);
        array[23].writeFuncode.funCode = "41";
        array[23].writeFuncode.funcHigh = "70";
        array[23].writeFuncode.funcLow = "18";


        array[24].name = context.getString(R.string.CommunicationsGiven24);
        array[24].writeFuncode.funCode = "41";
        array[24].writeFuncode.funcHigh = "70";
        // Last slot: index 24 plus one is 25, written as "19".
        array[24].writeFuncode.funcLow = "19";


        // Appends all 25 entries after whatever items already holds, in array order, so a position
        // in the added block still matches the array index.
        Collections.addAll(items, array);
    }


}
