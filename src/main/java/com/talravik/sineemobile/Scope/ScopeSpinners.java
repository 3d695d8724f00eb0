/*
 * Labels for the scope's spinners, plus groups of int constants for the same choices. In each pair
 * the constant equals the label's position in its array, so a spinner position can be compared
 * with a constant directly. DataypeEnum instead gives bytes per sample, which ScopeData uses both
 * to size a frame and to pick its decoder.
 */
package com.talravik.sineemobile.Scope;

public class ScopeSpinners {
    /**
     * Order matches Trigger_Modes, from Auto = 0 through Event = 4.
     */
    public static final String[] TriggerModes ={"Auto", "Normal", "Single Up", "Single Down", "Event"};
    /**
     * Order matches Trigger_Events.
     */
    public static final String[] TriggerEvents ={"RUN", "STOP", "ERROR"};
    /**
     * Order matches Channel_Numble: both channels at 0, then channel 1, then channel 2.
     */
    public static final String[] ChannelNumble ={"双通道","通道1","通道2"};
    /**
     * Order matches Zoom_Way.
     */
    public static final String[] ZoomWay ={"XY分离","XY等比缩放"};
    /**
     * Shown by the curve-style spinner in Dialog_Channel_Function; order matches Curve_Mode.
     */
    public static final String[] CurveMode = {"折线","曲线1","曲线2","脉冲"};
    public static class DataypeEnum{
        /**
         * ScopeData tests only for FourByte; any other value is decoded as two-byte samples.
         */
        public static final  int TwoByte = 2;
        public static final  int FourByte =4;
    }
    public static class Zoom_Way{
        public static final int NO_PinchZoom =0;
        public static final int PinchZoom =1;
    }
    public  static class Channel_Numble{
        public static final int TWO_channel =0;
        public static final int channel_1 =1;
        public static final int channel_2 =2;
    }
    public  static  class Curve_Mode{
        public static final int LINEAR  = 0;
        public static final int HORIZONTAL_BEZIER = 1;
        public static final int CUBIC_BEZIER  = 2;
        public static final int STEPPED  = 3;
    }
    /**
     * Feeds the function-code spinner in Dialog_Channel_Function; getSp_funcode_Select returns a
     * position in this array.
     */
    public static final String channelFuncodes[] = {
            "[0](SpdAccDec.output)",
            "[1](SystemVars.VoltOut)",
            "[2](SystemVars.ImagPu2Lp)",
            "[3](SystemVars.UdcPu2Lp)",
            "[4](ClarkeI.Alpha)",
            "[5](ClarkeI.Beta)",
            "[6](ParkI.D)",
            "[7](ParkI.Q)",
            "[8](SystemVars.IdLp)",
            "[9](SystemVars.IqLp)",
            "[10](pid_id.Ref)",
            "[11](pid_iq.Ref)",
            "[12](pid_spd.Ref)",
            "[13](Pid_PmsmId.Ref)",
            "[14](Pid_PmsmIq.Ref)",
            "[15](SystemVars.WrRef)",
            "[16](SystemVars.We)",
            "[17](SystemVars.Ws)",
            "[18](G_SpdPG.wrFltr)",
            "[19](ImEst.wr1)",
            "[20](SystemVars.UdRef)",
            "[21](SystemVars.UqRef)",
            "[22](svpwm.theta)",
            "[23](CVLProtect.VoltReg.Out)",
            "[24](CVLProtect.ImagReg.Out)",
            "[25](CVLProtect.IrReg.Ref)",
            "[26](CVLProtect.IrReg.Fdb)",
            "[27](CVLProtect.IrReg.Out)",
            "[28](CVLProtect.Fi)",
            "[29](CVLProtect.Fv)",
            "[30](CVLProtect.FreqPro)",
            "[31](CVLProtect.ImagReg.Fdb)",
            "[32](CVLProtect.ImagReg.Out)",
            "[33](ImVFCtrl.VRsCmpsLp)",
            "[34](ImVFCtrl.Wosc)",
            "[35](svpwm.dUalf)",
            "[36](svpwm.dutyA)",
            "[37](VoltRec.Ualpha)",
            "[38](SystemVars.ImagPu2)",
            "[39](G_SpdPG.wr)",
            "[40](G_SpdPG.SpdRpmM)",
            "[41](G_SpdPG.SpdRpmMT)",
            "[42](ParkI.Theta)",
            "[43](CVLProtect.IqGenLim)",
            "[44](pid_spd.OutMax)",
            "[45](pid_spd.OutMin)",
            "[46](SystemVars.Imag)",
            "[47](Scope_RunStopCtrl_RunStatus)",
            "[48](Scope_CPUA1_Uint16)",
            "[49](Scope_CPUA2_Uint16)",
            "[48](Scope_CPUA3_bit13)",
            "[49](Scope_CPUA4_bit14)",
            "[52](RunStopCtrl.FreqIns)",
    };
    public static class Trigger_Modes{
    public static final int Auto =0;
    public  static  final  int Normal =1;
    public  static  final  int SingleUp =2;
    public  static  final  int SingleDown =3;
    public  static  final  int Event =4;
    }

    public static class Trigger_Events{
        public static final int RUN =0;
        public static final int STOP =1;
        public static final int ERROR =2;
    }

}
