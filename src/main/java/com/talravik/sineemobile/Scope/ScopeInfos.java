/*
 * Holds scope acquisition settings for trigger, sampling and channel selection; ScopeData reads
 * Chanel_Numble and Channel_Depth from it to size each frame.
 */
package com.talravik.sineemobile.Scope;

public class ScopeInfos {
    public int Trigger_Source;
    public int Trigger_Event;
    public int Trigger_Level;
    public int Sampling_Mode;
    public int Sampling_Rate;
    public int Channel_1;
    public int Channel_2;
    public int Channel_3;
    public int Channel_4;
    public int Channel_5;
    public int Channel_6;
    public int Chanel_Numble;
    public int Channel_Depth;
    public int ForceTrig_Enabled;

    public boolean HavaUpdata = false;

}
