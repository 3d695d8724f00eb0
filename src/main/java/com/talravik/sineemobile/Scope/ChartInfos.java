/*
 * Plain mutable holder of per-chart display settings for two channels; ScopeData reads its
 * DataType as the byte width of each sample.
 */
package com.talravik.sineemobile.Scope;

public class ChartInfos {
    public int CurveStyle1;
    public int CurveStyle2;
    public boolean AutoScale_1;
    public boolean AutoScale_2;
    public float Channel_UP_1;
    public float Channel_UP_2;
    public float Channel_DOWN_1;
    public float Channel_DOWN_2;
    public int Channel_Numble;
    public int DataType;
    public int PinchZoom;
}
