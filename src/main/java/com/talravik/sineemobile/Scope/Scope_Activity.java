/*
 * Shows a two-channel live chart of sample values received from a device through SocketService,
 * and lets the user configure and control that device from menu dialogs. Two background threads
 * started in onResume share the service binder. startReadThread drains replies, passes scope
 * frames to ScopeData and the rest to recivedatas as hex text. readingThread sends one queued
 * write or the next polled read every 10 ms or more, waits for the reply and posts the decoded
 * result to mHandler, which does all UI work. Dialogs only queue WriteFuncode frames into
 * writebuffer, and display settings round-trip through the "CurveSet" preferences between initChar
 * and onPause. Captures can be saved as XML files in "ScopeData" and reloaded into the chart.
 */
package com.talravik.sineemobile.Scope;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.talravik.sineemobile.FileUtils.FileUtils;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Scope.ScopeData.ChannelValues;
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar.FuncodeState;
import com.talravik.sineemobile.Utils.Funvar.ReadFuncode;
import com.talravik.sineemobile.Utils.Funvar.WriteFuncode;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.service.SocketService;
import com.talravik.sineemobile.service.SocketService.mBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

//软件示波界面

public class Scope_Activity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, OnChartValueSelectedListener {
    private LineChart chart;
    private ImageView iv_wificonnect;

    /**
     * Message codes for the chart. They share one switch in mHandler with the codes below, so
     * every what value used in this class must stay distinct. UpdaChart redraws and then queues
     * the four min/max refreshes.
     */
    private final int UpdaChart = 0x1101;
    private final int UpdaMax1 = 0x1102;
    private final int UpdaMin1 = 0x1103;
    private final int UpdaMax2 = 0x1104;
    private final int UpdaMin2 = 0x1105;

    /**
     * Created once by initChannel1/initChannel2 before setData runs and then updated in place.
     * myset1 draws against the left axis and myset2 against the right, and they sit at data-set
     * indexes 0 and 1.
     */
    private LineDataSet myset1 = null;
    private LineDataSet myset2 = null;

    /**
     * Marker shown on a selected point; onValueSelected writes the point's x and y into its two
     * text views.
     */
    private MyMarkerView mv;

    /**
     * Custom legend entries: index 0 labels channel 1 and index 1 labels channel 2. The labels are
     * rewritten when the device reports another channel source or a saved file is loaded.
     */
    private final LegendEntry[] legendEntrys = new LegendEntry[2];

    private SharedPreferences preferences;

    /**
     * Display settings. They are loaded in initChar, changed by the dialogs, written back in
     * onPause, and handed to ScopeData with every scope frame.
     */
    private ChartInfos chartInfos;


    /**
     * Device scope configuration parsed from the 0x7600 reply. Its HavaUpdata flag gates both the
     * sending of queued writes and the preselection of dialog fields.
     */
    private ScopeInfos scopeInfos = new ScopeInfos();

    /**
     * Collects scope frames from startReadThread and hands finished channel value lists back to
     * it.
     */
    private ScopeData scopeData = new ScopeData();


    /**
     * Local run-direction codes, used only to pick the im_runstate icon in the IV_currentFault
     * branch.
     */
    private final int FORWARD = 0;
    private final int REVERSE = 1;
    private final int FORWARD_JOG = 2;
    private final int REVERSE_JOG = 3;
    private final int STOP = 4;

    //数据缓存
    ArrayList<Float> myvalues1 = new ArrayList<>();
    /**
     * Both sample lists are replaced as whole objects, by startReadThread from ScopeData or by a
     * loaded file, and are never appended to here. setData and the save thread read whichever list
     * objects are current.
     */
    ArrayList<Float> myvalues2 = new ArrayList<>();

    /**
     * Null until onServiceConnected; startReadThread polls every 5 ms until it is set.
     */
    private SocketService.mBinder myservice;

    private ImageView iv_currentFault;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    private ImageView im_runstate;


    /**
     * Byte 4 of the last 0x7200 reply. It picks the run icon and decides whether
     * userPromptsDialog1 may switch the control mode, which happens only at state 0.
     */
    private int MachineState = 0x00;//变频器状态

    /**
     * Message codes posted by the two worker threads and handled in mHandler.
     */
    private final int IS_Connect = 0x00;                          //连接成功
    private final int IS_NotConnect = 0x01;                          //连接断开
    private final int IV_currentFault = 0x02;                          //更新变频器故障
    private final int RECEIVE_timeout = 0x03;                          //超时
    private final int WRTIE_err = 0x04;                              //写入变频器出错
    private final int UPDATA_OUTFreq = 0x05;                           //更新输出频率
    private final int Connect_Err = 0x06;                              //通信异常


    /**
     * Counts timeout messages. Any received reply in readingThread resets it, and the third
     * timeout in a row forces ServiceConnectErr and resets it to 0.
     */
    private int Err_Count = 0;

    /**
     * Messages from the worker threads for control mode, write confirmations, scope configuration,
     * user toasts and the trigger flag.
     */
    private final int UPDATA_CmdSource = 0x0101;        //更新当前控制模式

    private final int WRTIE_Success = 0x0102;             //写入成功

    private final int UpdaScopeInfo = 0x0103;
    private final int UPDATA_Toast = 0x0104;
    private final int DataMark = 0x0105;                   //数据打标

    /**
     * Time of the last success toast; WRTIE_Success shows at most one toast per 3000 ms.
     */
    private long ToastUpdataTime = 0;

    /**
     * Reads polled in a round robin, indexed by lastReadNumble. Its contents are fixed after
     * onCreate.
     */
    ArrayList<ReadFuncode> readbuffer = new ArrayList<>();
    /**
     * Queue of pending writes, taken from index 0 so they go out in the order they were added. A
     * pending write is sent before the next read.
     */
    ArrayList<WriteFuncode> writebuffer = new SyncList<>();
    /**
     * isReading is true while readingThread waits for a reply. lastTime marks the end of the last
     * exchange so the next one starts at least 10 ms later.
     */
    private boolean isReading = false;
    private long lastTime = 0;
    /**
     * Index into readbuffer of the read to send next. It advances only after a reply whose
     * function byte matches the request.
     */
    private int lastReadNumble = 0;

    /**
     * Replies that are not scope frames, stored as hex text. readingThread clears it before each
     * request and takes element 0 as the reply.
     */
    private ArrayList<String> recivedatas = new SyncList<>();


    /**
     * Written by startReadThread only when the socket state changes, so the connect and error
     * icons are posted once per change. Menu actions check it before queueing frames.
     */
    private boolean isConnect = false;    //通信是否正常
    /**
     * Set true in onCreate and onResume and false in onPause. Both worker threads exit once they
     * see false.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;

    /**
     * Value of the 0x0002 read. At 2, the control dialog sends run, stop and reset directly; 0 and
     * 1 choose the title of the prompt.
     */
    private int CmdSource;

    /**
     * Cached channel dialogs. Each is set to null on its confirm button or when the window regains
     * focus, so the next open builds a fresh one. The UpdaMax/UpdaMin handlers write only into a
     * non-null dialog.
     */
    private Dialog_Channel_Function channel1Dialog;
    private Dialog_Channel_Function channel2Dialog;

    /**
     * Set by setData only while live data is shown.
     */
    private boolean NeedUpdata = true;
    private long UpdataTime = 0;
    /**
     * The first setData that finds data already in the chart schedules one extra redraw 20 ms
     * later, then clears this flag.
     */
    private boolean isFirstUpdata = true;

    /**
     * True while the chart shows a file opened from readLoaclDialog. It blocks saving and stops
     * device reports from relabelling the legend, and addTrigger clears it.
     */
    private boolean ReadLoacl = false;

    /**
     * Radio index used by openDataTypeDialog: 0 stands for DataType 2 and 1 for DataType 4.
     */
    private int dataType;

    /**
     * Range of the last values drawn, computed in setData and shown in the channel dialogs.
     */
    private float channelMax1 = 0;
    private float channelMin1 = 0;
    private float channelMax2 = 0;
    private float channelMin2 = 0;


    /**
     * Channel source index last written into the legend. UpdaScopeInfo compares it with the
     * device's Channel_1/Channel_2 and relabels only when they differ.
     */
    private int channelSelect1 = 0;
    private int channelSelect2 = 0;

    //服务绑定
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service hands back SocketService.mBinder; the cast relies on that.
            myservice = (mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };


    //UI交互
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread, because the handler is built while the activity is
            // constructed there. Every view and chart change posted from the worker threads goes
            // through this switch.
            switch (msg.what) {
                case IS_Connect://连接成功
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case IS_NotConnect://连接断开
                    // Sent once startReadThread leaves its loop because the service asks for the
                    // socket to close. Fault text and run icon switch to the broken-link state.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);

                    im_runstate.setBackgroundResource(R.drawable.ic_warning);

                    break;
                case IV_currentFault:
                    // data is the reply with its frame head removed by FramesDecaptitating, and
                    // bytes 3, 4 and 6 are read from it. The no-fault icon needs data[3] == 0 and
                    // data[4] != 6. For example, data[3] = 0 with data[4] = 6 still shows the
                    // fault icon.
                    byte[] data = (byte[]) msg.obj;

                    MachineState = data[4];

                    //更新故障图标
                    if ((0x00 == data[3]) && (0x06 != data[4])) {
                        //无故障
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        //有故障
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }

                    //更新主页面状态字
                    DataProcessing.machineState(tv_currentFault, data[3], data[4]);

                    //正反转状态显示
                    int bit1 = ((data[6] >> 1) & 0x01);
                    // bit1 is bit 1 of data[6]; for example data[6] = 0x02 gives bit1 = 1. States
                    // 1, 3 and 4 then show forward or reverse, states 2 and 5 show forward or
                    // reverse jog, and any other state keeps STOP.
                    int status = STOP;
                    switch (MachineState) {
                        case 1:
                        case 3:
                        case 4:
                            if (bit1 == 0) {
                                status = FORWARD;
                            } else {
                                status = REVERSE;
                            }
                            break;
                        case 2:
                        case 5:
                            if (bit1 == 0) {
                                status = FORWARD_JOG;
                            } else {
                                status = REVERSE_JOG;
                            }
                            break;
                    }
                    switch (status) {
                        case FORWARD:
                            im_runstate.setBackgroundResource(R.drawable.pb_keyboard_forward);
                            break;
                        case REVERSE:
                            im_runstate.setBackgroundResource(R.drawable.pb_keyboard_reverse);
                            break;
                        case FORWARD_JOG:
                            im_runstate.setBackgroundResource(R.drawable.pb_keyboard_forward_jog);
                            break;
                        case REVERSE_JOG:
                            im_runstate.setBackgroundResource(R.drawable.pb_keyboard_reverse_jog);
                            break;
                        case STOP:
                            im_runstate.setBackgroundResource(R.drawable.im_stop);
                            break;
                    }
                    break;
                case RECEIVE_timeout://超时
                    // Timeouts arriving after onPause are ignored. Each one while running shows a
                    // toast, and the third consecutive one tells the service the connection failed
                    // and shows the error icons.
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if (Err_Count >= 3) {
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }

                    break;
                case WRTIE_err://写入变频器失败
                    Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_OUTFreq://更新主页面输出频率
                    FuncodeState vFuncodeState = (FuncodeState) msg.obj;
                    // The reply carries its own decimal count in Dotbits, so the frequency text is
                    // formatted with that many digits.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(vFuncodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(vFuncodeState.ActualValue));
                    break;
                case Connect_Err: //通信异常
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);

                    im_runstate.setBackgroundResource(R.drawable.ic_warning);

                    break;
                case UPDATA_CmdSource://更新控制模式
                    FuncodeState vFuncodeState1 = (FuncodeState) msg.obj;
                    // Stored only. openControlDialog and userPromptsDialog1 read it when the user
                    // presses a control button.
                    CmdSource = (int) vFuncodeState1.ActualValue;


                    break;
                case WRTIE_Success:
                    // Limits success toasts to one per 3000 ms, because a burst of queued writes
                    // would otherwise stack one toast per reply.
                    if (((System.currentTimeMillis() - ToastUpdataTime) > 3000)) {
                        //写入成功
                        Toast.makeText(getApplicationContext(), R.string.DataSentSuccessfully, Toast.LENGTH_SHORT).show();
                        ToastUpdataTime = System.currentTimeMillis();
                    }
                    break;
                case UpdaScopeInfo:

                    // The reply to the 0x7600 read of 0x0E registers. Bytes 3 to 30 hold fourteen
                    // byte pairs, one per field below, each combined by DataUtils.twoByteToInt,
                    // for example Channel_1 from bytes 11 and 12.
                    byte[] scopeInfos_byte = (byte[]) msg.obj;

                    scopeInfos.Sampling_Mode = DataUtils.twoByteToInt(scopeInfos_byte[3], scopeInfos_byte[4]);

                    scopeInfos.Sampling_Rate = DataUtils.twoByteToInt(scopeInfos_byte[5], scopeInfos_byte[6]);
                    scopeInfos.Chanel_Numble = DataUtils.twoByteToInt(scopeInfos_byte[7], scopeInfos_byte[8]);
                    scopeInfos.Channel_Depth = DataUtils.twoByteToInt(scopeInfos_byte[9], scopeInfos_byte[10]);

                    scopeInfos.Channel_1 = DataUtils.twoByteToInt(scopeInfos_byte[11], scopeInfos_byte[12]);
                    scopeInfos.Channel_2 = DataUtils.twoByteToInt(scopeInfos_byte[13], scopeInfos_byte[14]);
                    scopeInfos.Channel_3 = DataUtils.twoByteToInt(scopeInfos_byte[15], scopeInfos_byte[16]);
                    scopeInfos.Channel_4 = DataUtils.twoByteToInt(scopeInfos_byte[17], scopeInfos_byte[18]);
                    scopeInfos.Channel_5 = DataUtils.twoByteToInt(scopeInfos_byte[19], scopeInfos_byte[20]);
                    scopeInfos.Channel_6 = DataUtils.twoByteToInt(scopeInfos_byte[21], scopeInfos_byte[22]);

                    scopeInfos.Trigger_Source = DataUtils.twoByteToInt(scopeInfos_byte[23], scopeInfos_byte[24]);
                    scopeInfos.Trigger_Level = DataUtils.twoByteToInt(scopeInfos_byte[25], scopeInfos_byte[26]);
                    scopeInfos.ForceTrig_Enabled = DataUtils.twoByteToInt(scopeInfos_byte[27], scopeInfos_byte[28]);

                    scopeInfos.Trigger_Event = DataUtils.twoByteToInt(scopeInfos_byte[29], scopeInfos_byte[30]);

                    // Once true, this flag stays true: readingThread then starts sending queued
                    // writes, and the dialogs preselect the device values.
                    if (!scopeInfos.HavaUpdata) {
                        scopeInfos.HavaUpdata = true;
                    }

                    // Set only when a channel source changed, so an unchanged report causes no
                    // redraw.
                    boolean needUpdata = false;



                    // In file mode the legend keeps the file's labels. Channel_1 and Channel_2 are
                    // used as indexes into ScopeSpinners.channelFuncodes, so they must be within
                    // that array's bounds.
                    if (!ReadLoacl) {
                        if (scopeInfos.Channel_1 != channelSelect1) {
                            legendEntrys[0].label = ScopeSpinners.channelFuncodes[scopeInfos.Channel_1];

                            Legend l = chart.getLegend();
                            l.setCustom(legendEntrys);

                            channelSelect1 = scopeInfos.Channel_1;

                            needUpdata = true;
                        }
                        if (scopeInfos.Channel_2 != channelSelect2) {
                            legendEntrys[1].label = ScopeSpinners.channelFuncodes[scopeInfos.Channel_2];

                            Legend l = chart.getLegend();
                            l.setCustom(legendEntrys);

                            channelSelect2 = scopeInfos.Channel_2;

                            needUpdata = true;
                        }
                    }

                    // The new labels reach the screen through the UpdaChart redraw.
                    if (needUpdata) {
                        mHandler.sendEmptyMessage(UpdaChart);

                    }


                    break;
                case UPDATA_Toast:
                    String msg_str = msg.obj.toString();
                    Toast.makeText(Scope_Activity.this, msg_str, Toast.LENGTH_SHORT).show();
                    break;
                case DataMark:
                    byte[] triggerData = (byte[]) msg.obj;
                    // Reply to the 0x760E read. A value of 1 in byte 4 queues addTrigger's frame
                    // and leaves file mode.
                    if (1 == triggerData[4]) {
                        //触发成功
                        addTrigger();
                    }
                    break;
                case UpdaChart:
                    if (Scope_Activity.this.chart != null) {
                        // Only auto-scaled axes of visible channels are reset: Channel_Numble 0
                        // resets both, 1 the left and 2 the right. Manual limits set in the
                        // dialogs are kept.
                        switch (chartInfos.Channel_Numble) {
                            case 0:
                                if (chartInfos.AutoScale_1) {
                                    YAxis leftAxis = chart.getAxisLeft();
                                    leftAxis.resetAxisMaximum();
                                    leftAxis.resetAxisMinimum();
                                }
                                if (chartInfos.AutoScale_2) {
                                    YAxis rightAxis = chart.getAxisRight();
                                    rightAxis.resetAxisMaximum();
                                    rightAxis.resetAxisMinimum();
                                }
                                break;
                            case 1:
                                if (chartInfos.AutoScale_1) {
                                    YAxis leftAxis = chart.getAxisLeft();
                                    leftAxis.resetAxisMaximum();
                                    leftAxis.resetAxisMinimum();
                                }
                                break;
                            case 2:
                                if (chartInfos.AutoScale_2) {
                                    YAxis rightAxis = chart.getAxisRight();
                                    rightAxis.resetAxisMaximum();
                                    rightAxis.resetAxisMinimum();
                                }
                                break;
                        }
                        // These run after this message returns, so open dialogs show the min/max
                        // from the latest setData.
                        mHandler.sendEmptyMessage(UpdaMax1);
                        mHandler.sendEmptyMessage(UpdaMin1);
                        mHandler.sendEmptyMessage(UpdaMax2);
                        mHandler.sendEmptyMessage(UpdaMin2);
                        // notifyDataSetChanged recomputes the ranges after the axis resets, and
                        // invalidate draws the result.
                        chart.notifyDataSetChanged();
                        chart.invalidate();
                    }
                    break;
                case UpdaMax1:
                    // Only an open channel-1 dialog with its views in place is updated. Each of
                    // the four handlers below follows the same rule for its own value.
                    if (Scope_Activity.this.channel1Dialog != null) {
                        TextView tv_maxValue = channel1Dialog.getTv_maxValue();
                        if (tv_maxValue != null) {
                            tv_maxValue.setText("" + channelMax1);
                        }
                    }
                    break;
                case UpdaMin1:
                    if (Scope_Activity.this.channel1Dialog != null) {
                        TextView tv_minValue = channel1Dialog.getTv_minValue();
                        if (tv_minValue != null) {
                            tv_minValue.setText("" + channelMin1);
                        }
                    }
                    break;
                case UpdaMax2:
                    if (Scope_Activity.this.channel2Dialog != null) {
                        TextView tv_maxValue = channel2Dialog.getTv_maxValue();
                        if (tv_maxValue != null) {
                            tv_maxValue.setText("" + channelMax2);
                        }
                    }
                    break;
                case UpdaMin2:
                    if (Scope_Activity.this.channel2Dialog != null) {
                        TextView tv_minValue = channel2Dialog.getTv_minValue();
                        if (tv_minValue != null) {
                            tv_minValue.setText("" + channelMin2);
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, so the chart gets the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scope);

        //在本页面绑定服务
        Intent intent = new Intent(Scope_Activity.this, SocketService.class);
        // Binding delivers the binder to serviceConnection. startService keeps the service alive
        // after unbindService in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(intent);

        isRuning = true; //表示陷入运行状态

        // initChar must come first: initChannel1/2 read the curve styles from chartInfos, and
        // setData needs both data sets built.
        initChar();
        initChannel1();
        initChannel2();

        // On this first call the chart has no data yet, so setData builds the LineData from the
        // two one-point data sets.
        setData();//初始化数据加载

        initview();

        // Queued now but sent only after the first 0x7600 reply sets scopeInfos.HavaUpdata,
        // because readingThread holds writes until then.
        addScopeDataChannel();

        // The four status reads are polled first, then the 0x7600 scope read appended by
        // addreadScopeBuffer.
        addreadbuffer();

        addreadScopeBuffer();
    }


    private void addScopeDataChannel() {
        // A write with function code 41, address 0x0A3C and value 0x0001, placed on writebuffer.
        WriteFuncode frame = new WriteFuncode();
        frame.funCode = "41";
        frame.funcHigh = "0A";
        frame.funcLow = "3C";
        frame.numbleHigh = "00";
        frame.numbleLow = "01";
        writebuffer.add(frame);
    }

    private void initview() {

        //主界面控件
        iv_currentFault = findViewById(R.id.iv_currentFault);
        // Status widgets at the top of the screen, written only by mHandler.
        iv_wificonnect = findViewById(R.id.iv_wificonnect);

        tv_currentFault = findViewById(R.id.tv_currentFault);

        tv_currentFreq = findViewById(R.id.tv_currentFreq);

        im_runstate = findViewById(R.id.im_runstate);
    }

    private void initChar() {
        // Defaults when nothing is saved: DataType 2, limits +5 and -5, auto scale on, linear
        // curves, Channel_Numble 0 (both channels) and pinch zoom on.
        preferences = getSharedPreferences("CurveSet", MODE_PRIVATE);
        chartInfos = new ChartInfos();

        chartInfos.DataType = preferences.getInt("DataType", 2);


        chartInfos.Channel_UP_1 = preferences.getFloat("Channel_UP_1", 5f);
        chartInfos.Channel_DOWN_1 = preferences.getFloat("Channel_DOWN_1", -5f);
        chartInfos.AutoScale_1 = preferences.getBoolean("AutoScale_1", true);
        chartInfos.CurveStyle1 = preferences.getInt("CurveStyle1", 0);

        chartInfos.Channel_UP_2 = preferences.getFloat("Channel_UP_2", 5f);
        chartInfos.Channel_DOWN_2 = preferences.getFloat("Channel_DOWN_2", -5f);
        chartInfos.AutoScale_2 = preferences.getBoolean("AutoScale_2", true);
        chartInfos.CurveStyle2 = preferences.getInt("CurveStyle2", 0);

        chartInfos.Channel_Numble = preferences.getInt("Channel_Numble", 0);
        chartInfos.PinchZoom = preferences.getInt("PinchZoom", 1);

        // The marker is attached to the chart, and onValueSelected fills its fields.
        mv = new MyMarkerView(this, R.layout.custom_marker_view);

        chart = findViewById(R.id.chart1);
        chart.setOnChartValueSelectedListener(Scope_Activity.this);
        chart.setMarker(mv);

        chart.getDescription().setEnabled(false);

        chart.setTouchEnabled(true);

        // A friction of 0 makes a drag stop at once with no fling.
        chart.setDragDecelerationFrictionCoef(0f);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(true);
        chart.setHighlightPerDragEnabled(true);

        // PinchZoom 1 scales both axes together; any other value lets each axis scale on its own.
        if (chartInfos.PinchZoom == 1) {
            chart.setPinchZoom(true);
        } else {
            chart.setPinchZoom(false);
        }


        //白底
        chart.setBackgroundColor(Color.WHITE);

        // The y range follows the visible points whenever no manual limit is set.
        chart.setAutoScaleMinMaxEnabled(true);

        // A 20 ms x animation on the first draw.
        chart.animateX(20);


        //X轴放大倍数限制
        chart.getViewPortHandler().setMaximumScaleX(20);
        //Y轴放大倍数限制
        chart.getViewPortHandler().setMaximumScaleY(5);

        // The built-in legend is replaced by the two custom entries below, whose colours match the
        // two data sets.
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);   //白底的时候字体设为黑色
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setYOffset(11f);
        l.setEnabled(true);

        // Both entries start with the first channel name and are relabelled once the device or a
        // file names a source.
        LegendEntry legendEntry = new LegendEntry(ScopeSpinners.channelFuncodes[0], Legend.LegendForm.LINE, 20f, 3f, null, ColorTemplate.getHoloBlue());
        LegendEntry legendEntry1 = new LegendEntry(ScopeSpinners.channelFuncodes[0], Legend.LegendForm.LINE, 20f, 3f, null, Color.RED);


        legendEntrys[0] = legendEntry;
        legendEntrys[1] = legendEntry1;

        l.setCustom(legendEntrys);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(true);     //开启x轴网格线
        xAxis.setDrawAxisLine(false);     //x轴线不显示
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // x values are sample indexes, so only grid lines are drawn, with no numbers.
        xAxis.setDrawLabels(false);        //不显示x轴数值
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setLabelCount(10);
        xAxis.setAvoidFirstLastClipping(false);
        //x轴颜色与界面上的按钮颜色一致
        xAxis.setAxisLineColor(Color.YELLOW);
        xAxis.setAxisLineWidth(1f); // 设置坐标轴的宽度


        // The left axis belongs to channel 1 and the right to channel 2; the text colours match
        // the curves.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        //左Y轴为蓝色
        if (!chartInfos.AutoScale_1) {
            //手动标尺模式
            leftAxis.setAxisMaximum(chartInfos.Channel_UP_1);
            leftAxis.setAxisMinimum(chartInfos.Channel_DOWN_1);
        }

        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(false);
        // Six labels per axis, with granularity off so the labels may fall on fractional values.
        leftAxis.setLabelCount(6);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        if (!chartInfos.AutoScale_2) {
            //手动标尺模式
            rightAxis.setAxisMaximum(chartInfos.Channel_UP_2);
            rightAxis.setAxisMinimum(chartInfos.Channel_DOWN_2);
        }
        rightAxis.setAxisMaximum(chartInfos.Channel_UP_2);
        rightAxis.setAxisMinimum(chartInfos.Channel_DOWN_2);
        rightAxis.setDrawGridLines(true);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setLabelCount(6);

    }

    private void addreadbuffer() {
        // Read of 0x0002 registers from address 0x7200. Its reply goes to IV_currentFault for the
        // status icons.
        ReadFuncode funcode1 = new ReadFuncode();
        funcode1.funcHigh = "72";
        funcode1.funcLow = "00";
        funcode1.funCode = "03";
        funcode1.numblerHigh = "00";
        funcode1.numblerLow = "02";
        readbuffer.add(funcode1);

        // Read with function code 17 at address 0x1200; its reply becomes the output frequency
        // text.
        ReadFuncode funcode4 = new ReadFuncode();
        funcode4.funcHigh = "12";
        funcode4.funcLow = "00";
        funcode4.funCode = "17";
        funcode4.numblerHigh = "00";
        funcode4.numblerLow = "01";
        readbuffer.add(funcode4);


        // Read with function code 17 at address 0x0002; its reply sets CmdSource.
        ReadFuncode funcode6 = new ReadFuncode();
        funcode6.funCode = "17";
        funcode6.funcHigh = "00";
        funcode6.funcLow = "02";
        funcode6.numblerHigh = "00";
        funcode6.numblerLow = "01";
        readbuffer.add(funcode6);


        // Read of one register at 0x760E; its reply is checked for the trigger flag in DataMark.
        ReadFuncode funcode8 = new ReadFuncode();
        funcode8.funCode = "03";
        funcode8.funcHigh = "76";
        funcode8.funcLow = "0E";
        funcode8.numblerHigh = "00";
        funcode8.numblerLow = "01";
        readbuffer.add(funcode8);
    }

    private void getRoot() {
        // Queued by readingThread each time the read cycle wraps. A clean reply to this frame
        // shows no success toast.
        WriteFuncode frame = new WriteFuncode();
        frame.funCode = "AA55";
        frame.funcHigh = "00";
        frame.funcLow = "10";
        frame.numbleHigh = "" + ((char) 0x02);
        frame.numbleLow = "" + ((char) 0x10);
        writebuffer.add(frame);
    }

    private void addreadScopeBuffer() {
        // Reads 0x0E registers from 0x7600; UpdaScopeInfo parses all fourteen values from the
        // reply.
        ReadFuncode frame = new ReadFuncode();
        frame.funcHigh = "76";
        frame.funcLow = "00";
        frame.funCode = "03";
        frame.numblerHigh = "00";
        frame.numblerLow = "0E";
        readbuffer.add(frame);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.line, menu);
        return true;
    }


    /**
     * Rebuilds both chart datasets from myvalues1/myvalues2 and records each channel's min and
     * max. It runs on the UI thread; the receive thread posts it there. For example, values 3, -1
     * and 7 give min -1 and max 7. An empty list leaves the previous min/max unchanged and is drawn
     * as a single (0,0) point.
     */
    private void setData() {

        // Only live data refreshes NeedUpdata and UpdataTime; a loaded file leaves them as they
        // were.
        if (!ReadLoacl) {
            NeedUpdata = true;
            UpdataTime = System.currentTimeMillis();
        }

        // Entries use the list index as x, so for values 3, -1 and 7 the points are (0,3), (1,-1)
        // and (2,7).
        ArrayList<Entry> values1 = new ArrayList<>();
        ArrayList<Entry> values2 = new ArrayList<>();

        float val = 0;

        // The first value seeds min and max and later values widen them. A NaN in the list takes
        // over both, since Math.min and Math.max return NaN.
        for (int i = 0; i < myvalues1.size(); i++) {
            val = myvalues1.get(i);

            values1.add(new Entry(i, val));

            if (i == 0) {
                channelMax1 = val;
                channelMin1 = val;
            } else {
                channelMin1 = Math.min(val, channelMin1);
                channelMax1 = Math.max(val, channelMax1);
            }

        }

        for (int i = 0; i < myvalues2.size(); i++) {

            val = myvalues2.get(i);

            values2.add(new Entry(i, val));

            if (i == 0) {

                channelMax2 = val;
                channelMin2 = val;
            } else {
                channelMin2 = Math.min(val, channelMin2);
                channelMax2 = Math.max(val, channelMax2);
            }
        }


        // Once a LineData exists it is reused, and only the entries inside the two data sets
        // change.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {

            //判断是否显示通道
            switch (chartInfos.Channel_Numble) {
                // Channel_Numble 0 shows both channels, 1 only channel 1 and 2 only channel 2. The
                // hidden channel is reduced to one point at the origin.
                case 0:
                    updataChannel(myset1, values1);
                    updataChannel(myset2, values2);
                    break;
                case 1:
                    updataChannel(myset1, values1);

                    clearChannel(myset2);

                    break;
                case 2:
                    updataChannel(myset2, values2);

                    clearChannel(myset1);

                    break;

            }

            // The redraw goes through the handler, so the axis resets for auto scale happen before
            // drawing.
            mHandler.sendEmptyMessage(UpdaChart);

            // Only the first update takes this path. One more UpdaChart is posted 20 ms later,
            // after the first has been handled.
            if (isFirstUpdata) {
                isFirstUpdata = false;

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(UpdaChart);
                    }
                }, 20);
            }


        } else {
            // First call: both sets are filled before the switch, and the hidden one is then cut
            // back to the origin point.
            updataChannel(myset1, values1);
            updataChannel(myset2, values2);


            //判断是否显示通道
            switch (chartInfos.Channel_Numble) {
                case 0:

                    break;
                case 1:
                    clearChannel(myset2);

                    break;
                case 2:
                    clearChannel(myset1);

                    break;

            }


            // Data set order here fixes indexes 0 and 1, which onValueSelected uses to look up the
            // axis of a touched point.
            LineData data = new LineData(myset1, myset2);  //添加数据
            data.setValueTextColor(Color.BLACK);
            data.setValueTextSize(9f);
            chart.setData(data);

            mHandler.sendEmptyMessage(UpdaChart);

        }


    }

    private void clearChannel(LineDataSet set_1) {
        // The data set stays in the LineData with one point at (0,0), so the data-set indexes do
        // not shift when a channel is hidden.
        ArrayList<Entry> values = new ArrayList<>();

        values.add(new Entry(0, 0));

        set_1.setValues(values);
    }

    private void initChannel1() {
        // Starts with one point at the origin, so the chart has a valid data set before the first
        // samples arrive.
        ArrayList<Entry> values1 = new ArrayList<>();

        values1.add(new Entry(0, 0));


        myset1 = new LineDataSet(values1, "DataSet 1");
        myset1.setAxisDependency(YAxis.AxisDependency.LEFT);
        myset1.setColor(ColorTemplate.getHoloBlue());
        myset1.setCircleColor(Color.WHITE);
        myset1.setLineWidth(2f);
        myset1.setCircleRadius(2f);
        myset1.setFillAlpha(65);
        myset1.setFillColor(ColorTemplate.getHoloBlue());
        myset1.setDrawCircleHole(false);
        myset1.setHighLightColor(ColorTemplate.getHoloBlue());
        myset1.setHighlightEnabled(true);
        myset1.setHighlightLineWidth(2f);
        myset1.enableDashedHighlightLine(10f, 5f, 0f);
        myset1.setDrawCircles(false);    //不显示折线节点


        // CurveStyle 0 to 3 selects linear, horizontal bezier, cubic bezier or stepped; any other
        // value falls back to linear.
        switch (chartInfos.CurveStyle1) {
            case 0:
                myset1.setMode(LineDataSet.Mode.LINEAR);
                break;
            case 1:
                myset1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                break;
            case 2:
                myset1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                break;
            case 3:
                myset1.setMode(LineDataSet.Mode.STEPPED);
                break;
            default:
                myset1.setMode(LineDataSet.Mode.LINEAR);
                break;
        }

        // Values print as the plain float text, for example 2.5 as "2.5".
        myset1.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "" + value;
            }
        });

    }

    private void initChannel2() {
        // Same setup as channel 1, but red and tied to the right axis.
        ArrayList<Entry> values2 = new ArrayList<>();

        values2.add(new Entry(0, 0));


        myset2 = new LineDataSet(values2, "DataSet 2");
        myset2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        myset2.setColor(Color.RED);
        myset2.setCircleColor(Color.WHITE);
        myset2.setLineWidth(2f);
        myset2.setCircleRadius(2f);
        myset2.setFillAlpha(65);
        myset2.setFillColor(ColorTemplate.colorWithAlpha(Color.RED, 200));
        myset2.setDrawCircleHole(false);
        myset2.setHighLightColor(Color.RED);
        myset2.setHighlightEnabled(true);
        myset2.setHighlightLineWidth(2f);
        myset2.enableDashedHighlightLine(10f, 5f, 0f);
        myset2.setDrawCircles(false);    //不显示折线节点

        // Same mapping as channel 1; values outside 0 to 3 fall back to linear.
        switch (chartInfos.CurveStyle2) {
            case 0:
                myset2.setMode(LineDataSet.Mode.LINEAR);
                break;
            case 1:
                myset2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                break;
            case 2:
                myset2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                break;
            case 3:
                myset2.setMode(LineDataSet.Mode.STEPPED);
                break;
            default:
                myset2.setMode(LineDataSet.Mode.LINEAR);
                break;
        }


        myset2.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "" + value;
            }
        });
    }

    private void updataChannel(LineDataSet set_1, ArrayList<Entry> values1) {
        // An empty list becomes a single (0,0) point. This adds the point to the caller's list.
        if (values1.isEmpty()) {
            values1.add(new Entry(0, 0));
        }
        // notifyDataSetChanged recomputes this set's min and max after the values are swapped.
        set_1.setValues(values1);
        set_1.notifyDataSetChanged();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Scrolls so the touched point is centred, over 500 ms, using the axis of the data set the
        // point belongs to.
        chart.centerViewToAnimated(e.getX(), e.getY(), chart.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(), 500);
        // The marker shows the raw value and the sample index.
        mv.tvYContent.setText("" + e.getY());
        mv.tvXContent.setText("" + e.getX());
    }

    @Override
    public void onNothingSelected() {

    }

    private void addTrigger() {
        // A write with function code 6B, address 0x0000 and value AA55. readingThread shows
        // neither the error toast nor the timeout toast for function 6B.
        WriteFuncode frame = new WriteFuncode();
        frame.funCode = "6B";
        frame.funcHigh = "00";
        frame.funcLow = "00";
        frame.numbleHigh = "AA";
        frame.numbleLow = "55";
        writebuffer.add(frame);

        // Clearing file mode lets the next device report relabel the legend and allows saving
        // again.
        ReadLoacl = false; //表示读取本地数据模式结束
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //控制按钮 和 超过1秒的重复点击检测
        if (!ButtonUtils.isNotFastDoubleClick(1000))
            return false;

        // A second tap within 1000 ms is rejected before any item is handled, and the method
        // returns false.
        switch (item.getItemId()) {
            //数据类型设置
            case R.id.item_DataType:
                openDataTypeDialog();

                break;

            //通道设置
            case R.id.item_ChannelFunction_1:
                openChannelFunctionDialog(1);

                break;

            case R.id.item_ChannelFunction_2:
                openChannelFunctionDialog(2);

                break;

            case R.id.item_ScopeSet:
                openScopeSetDialog();

                break;

            //退出
            case R.id.item_back:
                finish();

                break;


            //控制设置
            case R.id.item_control:
                openControlDialog();

                break;


            //读取数据
            case R.id.item_read:
                readLoaclDialog();

                break;

            case R.id.item_FORCETRIG:
                // Writes 0x0001 to address 0x760C only while the link is up; otherwise it just
                // shows a toast.
                if (isConnect) {
                    WriteFuncode frame = new WriteFuncode();
                    frame.funCode = "06";
                    frame.funcHigh = "76";
                    frame.funcLow = "0C";
                    frame.numbleHigh = "00";
                    frame.numbleLow = "01";
                    writebuffer.add(frame);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.WiFiNoConnect, Toast.LENGTH_SHORT).show();
                }

                break;

            //保存
            case R.id.item_save:

                // A loaded file cannot be saved again, and nothing is written if either channel
                // list is empty.
                if (ReadLoacl) {
                    Message message = new Message();
                    message.what = UPDATA_Toast;
                    message.obj = getString(R.string.LocalDataCannotSaved);
                    mHandler.sendMessage(message);
                    break;
                }

                if (myvalues1.isEmpty() || myvalues2.isEmpty()) {
                    Message message = new Message();
                    message.what = UPDATA_Toast;
                    message.obj = getString(R.string.EmptyDataCannotSaved);
                    mHandler.sendMessage(message);
                    break;
                }

                FileUtils fileUtils = new FileUtils();
                // Names already in the "ScopeData" folder go to the name dialog so that duplicates
                // are refused.
                ArrayList<String> filesname = fileUtils.getAllFilesName(this, "ScopeData");
                setScopedataName(filesname);
                break;
        }

        return true;
    }

    private void setScopedataName(final ArrayList<String> filesname) {

        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);

        alterDiaglog.setTitle(R.string.ImportFileName);

        final EditText edit = new EditText(getApplicationContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default name joins a two-digit year, month, day and 24-hour time, giving one
        // suggested name per minute.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmm", Locale.getDefault());
        String filename = "ScopeData_" + sdf.format(new Date()) + ".xml";
        edit.setText(filename);

        edit.setHintTextColor(getResources().getColor(R.color.color279c));
        edit.setTextColor(getResources().getColor(R.color.black));
        alterDiaglog.setView(edit);
        // The dialog cannot be dismissed by tapping outside; only its two buttons close it.
        alterDiaglog.setCancelable(false);

        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean haveExist = false;

                // Spaces at the ends are trimmed before checking. The comparison is exact and
                // case-sensitive, and a duplicate only shows a toast; the dialog still closes.
                final String filename = edit.getText().toString().trim();
                if (!filename.isEmpty()) {
                    for (String temp : filesname) {
                        if (temp.equals(filename)) {
                            Toast.makeText(getApplicationContext(), R.string.FileNameExists, Toast.LENGTH_LONG).show();
                            haveExist = true;
                            break;
                        }
                    }

                    if (!haveExist) {
                        //保存数据
                        startSaveData(filename);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty, Toast.LENGTH_LONG).show();
                }
            }
        });

        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    private void startSaveData(final String filename) {

        //等待对话框
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.DataBeingSaved));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The wait dialog can be cancelled with Back, but the save thread keeps going.
        progressDialog.setCancelable(true);
        progressDialog.show();

        //异步线程保存数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing runs off the UI thread; only the toast goes back through mHandler.
                FileUtils fileUtils = new FileUtils();
                try {
                    FileOutputStream out = fileUtils.getFileOutputStream(Scope_Activity.this, "ScopeData", filename);
                    ChannelValues data = new ChannelValues();
                    // Copies of the current lists are taken at this point, so a later swap by the
                    // read thread does not change what is written.
                    data.ChannelValue_1 = new ArrayList<>(myvalues1);
                    data.ChannelValue_2 = new ArrayList<>(myvalues2);

                    // The channel sources saved are the device's current ones from scopeInfos.
                    data.ChannelChoice_1 = scopeInfos.Channel_1;
                    data.ChannelChoice_2 = scopeInfos.Channel_2;
                    fileUtils.saveScopeDataToXml(out, data);
                    // Reported only once the file is written. A failure is only logged.
                    Message message = new Message();
                    message.obj = getString(R.string.SaveOk);
                    message.what = UPDATA_Toast;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed after the try block, so the wait dialog closes whether or not the save
                // succeeded.
                progressDialog.cancel();
            }
        }).start();
    }

    private void openDataTypeDialog() {
        String[] singleChoiceItems = new String[]{"16 bit", "32 bit"};

        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        singleChoiceDialog.setTitle(R.string.DataType);

        // Maps the stored DataType 2 or 4 to radio index 0 or 1. Any other stored value leaves
        // dataType at its previous index.
        switch (chartInfos.DataType) {
            case 2:
                dataType = 0;
                break;
            case 4:
                dataType = 1;
                break;
            default:
                break;
        }

        // Selecting a radio only stores its index; nothing changes until the confirm button is
        // pressed.
        singleChoiceDialog.setSingleChoiceItems(singleChoiceItems, dataType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //临时变量，暂存选项
                dataType = which;
            }
        });

        singleChoiceDialog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm the index becomes DataType 2 or 4. Cancel leaves chartInfos
                // untouched, and onPause saves the result.
                switch (dataType) {
                    case 0:
                        chartInfos.DataType = 2;
                        break;
                    case 1:
                        chartInfos.DataType = 4;
                        break;
                }
            }
        });
        singleChoiceDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        singleChoiceDialog.show();
    }

    private void openChannelFunctionDialog(int ChannelNume) {

        // ChannelNume 1 edits the left axis and data set 1, and 2 edits the right axis and data
        // set 2. Any other value does nothing.
        if ((1 == ChannelNume)) {

            // The dialog and its listener are built only when no dialog is cached; a cached dialog
            // is shown again as it is.
            if (channel1Dialog == null) {
                channel1Dialog = new Dialog_Channel_Function(this);
                channel1Dialog.setCancelable(false);

                Dialog_Channel_Function.OnCenterItemClickListener DialogItemListener = new Dialog_Channel_Function.OnCenterItemClickListener() {
                    @Override
                    public void OnCenterItemClick(Dialog_Channel_Function dialog, View view) {
                        int ID = view.getId();
                        switch (ID) {
                            // Confirm dismisses the dialog and drops the reference, so the next
                            // open builds a new one.
                            case R.id.btn_confirm:
                                channel1Dialog.dialogDismiss();
                                channel1Dialog = null;
                                break;
                            case R.id.btn_set:
                                if (!isConnect) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter), Toast.LENGTH_SHORT).show();
                                    break;
                                }

                                CheckBox cb_AutoScale = channel1Dialog.getCb_AutoScale();

                                YAxis leftAxis = chart.getAxisLeft();

                                final EditText et_limitDown = channel1Dialog.getEt_limitDown();
                                final EditText et_limitUP = channel1Dialog.getEt_limitUP();

                                // In auto mode the limits are reset, and the current axis max and
                                // min are read back into chartInfos and the edit fields.
                                if (cb_AutoScale.isChecked()) {
                                    chart.setAutoScaleMinMaxEnabled(true);
                                    leftAxis.resetAxisMaximum();
                                    leftAxis.resetAxisMinimum();

                                    chartInfos.AutoScale_1 = true;

                                    mHandler.sendEmptyMessage(UpdaChart);

                                    chartInfos.Channel_UP_1 = leftAxis.getAxisMaximum();
                                    chartInfos.Channel_DOWN_1 = leftAxis.getAxisMinimum();

                                    et_limitUP.setText("" + chartInfos.Channel_UP_1);
                                    et_limitDown.setText("" + chartInfos.Channel_DOWN_1);
                                } else {

                                    // An empty field keeps that limit as it was. For example, only
                                    // "10" in the upper field sets max 10 and keeps the old min.
                                    chartInfos.AutoScale_1 = false;


                                    String myUP = et_limitUP.getText().toString().trim();
                                    String myDOWN = et_limitDown.getText().toString().trim();

                                    // A limit that is not a number, such as a lone "-",
                                    // is reported and the rest of the settings still apply.
                                    try {
                                        if (!myUP.isEmpty()) {
                                            chartInfos.Channel_UP_1 = Float.parseFloat(myUP);
                                            leftAxis.setAxisMaximum(chartInfos.Channel_UP_1);
                                        }
                                        if (!myDOWN.isEmpty()) {
                                            chartInfos.Channel_DOWN_1 = Float.parseFloat(myDOWN);
                                            leftAxis.setAxisMinimum(chartInfos.Channel_DOWN_1);
                                        }
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(getApplicationContext(), R.string.InputFormatError, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Spinner positions 0 to 3 match the modes used in initChannel1;
                                // other positions leave the curve unchanged.
                                int CurveStyle = channel1Dialog.getSp_CurveStyle_Select();

                                switch (CurveStyle) {
                                    case 0:
                                        myset1.setMode(LineDataSet.Mode.LINEAR);
                                        chartInfos.CurveStyle1 = 0;
                                        break;
                                    case 1:
                                        myset1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                                        chartInfos.CurveStyle1 = 1;
                                        break;
                                    case 2:
                                        myset1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                                        chartInfos.CurveStyle1 = 2;
                                        break;
                                    case 3:
                                        myset1.setMode(LineDataSet.Mode.STEPPED);
                                        chartInfos.CurveStyle1 = 3;
                                        break;
                                }

                                mHandler.sendEmptyMessage(UpdaChart);

                                // The spinner position is the channel source number. Its
                                // four-character hex form is split into a high and a low byte and
                                // written to 0x7604 for channel 1. The legend changes only after
                                // the device reports the new source in the 0x7600 read.
                                int iFunCode = channel1Dialog.getSp_funcode_Select();
                                String funCode = DataUtils.shortToHex((short) iFunCode);
                                funCode = DataUtils.hexToHex_4B(funCode);

                                if (funCode != null) {
                                    WriteFuncode frame = new WriteFuncode();
                                    frame.funCode = "06";
                                    frame.funcHigh = "76";
                                    frame.funcLow = "04";
                                    frame.numbleHigh = funCode.substring(0, 2);
                                    frame.numbleLow = funCode.substring(2, 4);
                                    writebuffer.add(frame);
                                }
                                break;
                        }
                    }
                };
                channel1Dialog.setOnCenterItemClickListener(DialogItemListener);

                // Fields are filled after show(), once the dialog's views exist; a getter can
                // return null before that, hence the checks.
                channel1Dialog.show();

                channel1Dialog.setTv_myTitle(getString(R.string.Channel1Set));
                channel1Dialog.setTv_channel(getString(R.string.Channel1));

                EditText et_limitDown = channel1Dialog.getEt_limitDown();
                EditText et_limitUP = channel1Dialog.getEt_limitUP();

                if (et_limitDown != null && et_limitUP != null) {
                    YAxis leftAxis = chart.getAxisLeft();

                    et_limitDown.setText(leftAxis.getAxisMinimum() + "");
                    et_limitUP.setText(leftAxis.getAxisMaximum() + "");
                }

                CheckBox cb_AutoScale = channel1Dialog.getCb_AutoScale();
                if (cb_AutoScale != null) {
                    cb_AutoScale.setChecked(chartInfos.AutoScale_1);
                }

                // The values come from the last setData and are kept current while the dialog is
                // open by the UpdaMax1 and UpdaMin1 messages.
                channel1Dialog.setTv_maxValue(channelMax1 + "");
                channel1Dialog.setTv_minValue(channelMin1 + "");
                Spinner Sp_CurveStyle = channel1Dialog.getSp_CurveStyle();

                LineDataSet.Mode Curvemode = myset1.getMode();

                switch (Curvemode) {
                    case LINEAR:
                        Sp_CurveStyle.setSelection(0);
                        break;
                    case HORIZONTAL_BEZIER:
                        Sp_CurveStyle.setSelection(1);
                        break;
                    case CUBIC_BEZIER:
                        Sp_CurveStyle.setSelection(2);
                        break;
                    case STEPPED:
                        Sp_CurveStyle.setSelection(3);
                        break;
                }

                // The source spinner is preset only once the device configuration has been read.
                if (scopeInfos.HavaUpdata) {
                    Spinner Sp_funcode = channel1Dialog.getSp_funcode();
                    Sp_funcode.setSelection(scopeInfos.Channel_1);
                }


            } else {
                channel1Dialog.show();
            }

        } else if (2 == ChannelNume) {
            if (channel2Dialog == null) {
                channel2Dialog = new Dialog_Channel_Function(this);

                channel2Dialog.setCancelable(false);

                Dialog_Channel_Function.OnCenterItemClickListener DialogItemListener = new Dialog_Channel_Function.OnCenterItemClickListener() {
                    @Override
                    public void OnCenterItemClick(Dialog_Channel_Function dialog, View view) {
                        int ID = view.getId();
                        switch (ID) {
                            case R.id.btn_confirm:
                                channel2Dialog.dialogDismiss();
                                channel2Dialog = null;
                                break;
                            case R.id.btn_set:
                                // Same steps as channel 1, for the right axis and myset2.
                                CheckBox cb_AutoScale = channel2Dialog.getCb_AutoScale();
                                YAxis rightAxis = chart.getAxisRight();

                                final EditText et_limitDown = channel2Dialog.getEt_limitDown();
                                final EditText et_limitUP = channel2Dialog.getEt_limitUP();

                                if (cb_AutoScale.isChecked()) {

                                    chart.setAutoScaleMinMaxEnabled(true);
                                    rightAxis.resetAxisMaximum();
                                    rightAxis.resetAxisMinimum();

                                    chartInfos.AutoScale_2 = true;

                                    mHandler.sendEmptyMessage(UpdaChart);

                                    chartInfos.Channel_UP_2 = rightAxis.getAxisMaximum();
                                    chartInfos.Channel_DOWN_2 = rightAxis.getAxisMinimum();

                                    et_limitUP.setText("" + chartInfos.Channel_UP_2);
                                    et_limitDown.setText("" + chartInfos.Channel_DOWN_2);
                                } else {

                                    chartInfos.AutoScale_2 = false;

                                    String myUP = et_limitUP.getText().toString().trim();
                                    String myDOWN = et_limitDown.getText().toString().trim();

                                    // A limit that is not a number, such as a lone "-",
                                    // is reported and the rest of the settings still apply.
                                    try {
                                        if (!myUP.isEmpty()) {
                                            chartInfos.Channel_UP_2 = Float.parseFloat(myUP);
                                            rightAxis.setAxisMaximum(chartInfos.Channel_UP_2);
                                        }
                                        if (!myDOWN.isEmpty()) {
                                            chartInfos.Channel_DOWN_2 = Float.parseFloat(myDOWN);
                                            rightAxis.setAxisMinimum(chartInfos.Channel_DOWN_2);
                                        }
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(getApplicationContext(), R.string.InputFormatError, Toast.LENGTH_SHORT).show();
                                    }

                                }

                                int CurveStyle = channel2Dialog.getSp_CurveStyle_Select();

                                switch (CurveStyle) {
                                    case 0:
                                        myset2.setMode(LineDataSet.Mode.LINEAR);

                                        chartInfos.CurveStyle2 = 0;

                                        break;
                                    case 1:
                                        myset2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                                        chartInfos.CurveStyle2 = 1;

                                        break;
                                    case 2:
                                        myset2.setMode(LineDataSet.Mode.CUBIC_BEZIER);

                                        chartInfos.CurveStyle2 = 2;

                                        break;
                                    case 3:
                                        myset2.setMode(LineDataSet.Mode.STEPPED);

                                        chartInfos.CurveStyle2 = 3;

                                        break;
                                }

                                mHandler.sendEmptyMessage(UpdaChart);

                                // The channel 2 source goes to address 0x7605, split into bytes as
                                // for channel 1.
                                int iFunCode = channel2Dialog.getSp_funcode_Select();
                                String funCode = DataUtils.shortToHex((short) iFunCode);
                                funCode = DataUtils.hexToHex_4B(funCode);

                                if (funCode != null) {
                                    WriteFuncode frame = new WriteFuncode();
                                    frame.funCode = "06";
                                    frame.funcHigh = "76";
                                    frame.funcLow = "05";
                                    frame.numbleHigh = funCode.substring(0, 2);
                                    frame.numbleLow = funCode.substring(2, 4);
                                    writebuffer.add(frame);
                                }

                                break;
                        }
                    }
                };
                channel2Dialog.setOnCenterItemClickListener(DialogItemListener);

                channel2Dialog.show();

                channel2Dialog.setTv_myTitle(getString(R.string.Channel2Set));
                channel2Dialog.setTv_channel(getString(R.string.Channel2));

                EditText et_limitDown = channel2Dialog.getEt_limitDown();
                EditText et_limitUP = channel2Dialog.getEt_limitUP();

                if (et_limitDown != null && et_limitUP != null) {
                    YAxis rightAxis = chart.getAxisRight();

                    et_limitDown.setText(rightAxis.getAxisMinimum() + "");
                    et_limitUP.setText(rightAxis.getAxisMaximum() + "");
                }
                channel2Dialog.setTv_maxValue(channelMax2 + "");
                channel2Dialog.setTv_minValue(channelMin2 + "");
                Spinner Sp_CurveStyle = channel2Dialog.getSp_CurveStyle();
                CheckBox cb_AutoScale = channel2Dialog.getCb_AutoScale();
                if (cb_AutoScale != null) {
                    cb_AutoScale.setChecked(chartInfos.AutoScale_2);
                }

                LineDataSet.Mode Curvemode = myset2.getMode();

                switch (Curvemode) {
                    case LINEAR:
                        Sp_CurveStyle.setSelection(0);
                        break;
                    case HORIZONTAL_BEZIER:
                        Sp_CurveStyle.setSelection(1);
                        break;
                    case CUBIC_BEZIER:
                        Sp_CurveStyle.setSelection(2);
                        break;
                    case STEPPED:
                        Sp_CurveStyle.setSelection(3);
                        break;
                }

                if (scopeInfos.HavaUpdata) {
                    Spinner Sp_funcode = channel2Dialog.getSp_funcode();
                    Sp_funcode.setSelection(scopeInfos.Channel_2);
                }
            } else {
                channel2Dialog.show();
            }
        }
    }

    private void openScopeSetDialog() {
        // A new dialog is built on each open; it gets the chart so it can read the chart's state.
        final Dialog_ScopeSet mydialog = new Dialog_ScopeSet(this, chart);
        Dialog_ScopeSet.OnCenterItemClickListener DialogItemListener = new Dialog_ScopeSet.OnCenterItemClickListener() {
            @Override
            public void OnCenterItemClick(Dialog_ScopeSet dialog, View view) {
                int ID = view.getId();
                switch (ID) {
                    case R.id.btn_confirm:
                        mydialog.dialogDismiss();
                        break;
                    case R.id.btn_set:
                        if (!isConnect) {
                            Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // Zoom position 0 turns pinch zoom off and 1 turns it on. The choice is
                        // also kept in chartInfos for onPause.
                        int ZoomWay = mydialog.getSp_ZoomWay_Select();
                        switch (ZoomWay) {
                            case 0:
                                chart.setPinchZoom(false);
                                chartInfos.PinchZoom = 0;

                                break;
                            case 1:
                                chart.setPinchZoom(true);

                                chartInfos.PinchZoom = 1;

                                break;
                        }

                        // The visible-channel choice takes effect at once through setData, before
                        // any device write is queued.
                        int ChannelNum = mydialog.getSp_ChannelNum_Select();
                        switch (ChannelNum) {
                            case 0:
                                chartInfos.Channel_Numble = 0;
                                break;
                            case 1:
                                chartInfos.Channel_Numble = 1;
                                break;
                            case 2:
                                chartInfos.Channel_Numble = 2;
                                break;
                        }

                        setData();

                        int Triggermode = mydialog.getSp_Triggermode_Select();
                        int event = mydialog.getSp_event_Select();

                        // Trigger mode and event are sent as spinner positions, each turned into
                        // two hex bytes.
                        String TriggermodeStr = DataUtils.shortToHex((short) (Triggermode));
                        String eventStr = DataUtils.shortToHex((short) (event));

                        TriggermodeStr = DataUtils.hexToHex_4B(TriggermodeStr);
                        eventStr = DataUtils.hexToHex_4B(eventStr);


                        EditText et_SamplingRate = mydialog.getEt_SamplingRate();
                        EditText er_ChannelDepth = mydialog.getEt_ChannelDepth();

                        String SamplingRate = et_SamplingRate.getText().toString().trim();
                        String ChannelDepth = er_ChannelDepth.getText().toString().trim();

                        // All four writes are queued together, or none of them. Either hex
                        // conversion returning null or an empty field shows the empty-input toast
                        // instead.
                        if ((TriggermodeStr != null) && (eventStr != null) && (!SamplingRate.isEmpty()) && (!ChannelDepth.isEmpty())) {
                            WriteFuncode frame1 = new WriteFuncode();
                            frame1.funCode = "06";
                            frame1.funcHigh = "76";
                            frame1.funcLow = "00";
                            frame1.numbleHigh = TriggermodeStr.substring(0, 2);
                            frame1.numbleLow = TriggermodeStr.substring(2, 4);

                            WriteFuncode frame2 = new WriteFuncode();
                            frame2.funCode = "06";
                            frame2.funcHigh = "76";
                            frame2.funcLow = "0D";
                            frame2.numbleHigh = eventStr.substring(0, 2);
                            frame2.numbleLow = eventStr.substring(2, 4);

                            // Sampling rate and depth are typed in decimal and converted to hex
                            // before the byte split.
                            String SamplingRateStr = DataUtils.decToHex(SamplingRate);
                            String ChannelDepthStr = DataUtils.decToHex(ChannelDepth);

                            SamplingRateStr = DataUtils.hexToHex_4B(SamplingRateStr);
                            ChannelDepthStr = DataUtils.hexToHex_4B(ChannelDepthStr);

                            WriteFuncode frame3 = new WriteFuncode();
                            frame3.funCode = "06";
                            frame3.funcHigh = "76";
                            frame3.funcLow = "01";
                            frame3.numbleHigh = SamplingRateStr.substring(0, 2);
                            frame3.numbleLow = SamplingRateStr.substring(2, 4);


                            WriteFuncode frame4 = new WriteFuncode();
                            frame4.funCode = "06";
                            frame4.funcHigh = "76";
                            frame4.funcLow = "03";
                            frame4.numbleHigh = ChannelDepthStr.substring(0, 2);
                            frame4.numbleLow = ChannelDepthStr.substring(2, 4);

                            // Queued in this order: trigger mode to 0x7600, event to 0x760D,
                            // sampling rate to 0x7601 and depth to 0x7603.
                            writebuffer.add(frame1);
                            writebuffer.add(frame2);
                            writebuffer.add(frame3);
                            writebuffer.add(frame4);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
        mydialog.setOnCenterItemClickListener(DialogItemListener);

        mydialog.show();

        // The channel count is always preset; the trigger mode, event, rate and depth come from
        // the device only after it has reported them.
        Spinner Sp_Triggermode = mydialog.getSp_Triggermode();
        Spinner Sp_event = mydialog.getSp_event();
        Spinner Sp_ChannelNum = mydialog.getSp_ChannelNum();
        Sp_ChannelNum.setSelection(chartInfos.Channel_Numble);

        if (scopeInfos.HavaUpdata) {

            EditText et_SamplingRate = mydialog.getEt_SamplingRate();
            EditText et_ChannelDepth = mydialog.getEt_ChannelDepth();

            Sp_Triggermode.setSelection(scopeInfos.Sampling_Mode);
            Sp_event.setSelection(scopeInfos.Trigger_Event);

            et_SamplingRate.setText(scopeInfos.Sampling_Rate + "");
            et_ChannelDepth.setText(scopeInfos.Channel_Depth + "");
        }
    }

    private void readLoaclDialog() {
        // Lists the saved files in "ScopeData"; the adapter starts with nothing selected.
        final FileUtils fileUtils = new FileUtils();
        final ArrayList<File> files = fileUtils.getAllFiles(this, "ScopeData");

        final MyFilesAdapter myFilesAdapter = new MyFilesAdapter(files, null);

        final Dialog_ReadLocal readLocaldialog = new Dialog_ReadLocal(this);

        Dialog_ReadLocal.OnCenterItemClickListener DialogItemListener = new Dialog_ReadLocal.OnCenterItemClickListener() {
            @Override
            public void OnCenterItemClick(Dialog_ReadLocal dialog, View view) {
                int ID = view.getId();
                switch (ID) {
                    case R.id.btn_cancel:
                        readLocaldialog.dialogDismiss();
                        break;
                    case R.id.btn_show:
                        try {
                            // Show needs a selected file. A file that cannot be parsed gives null
                            // and leaves the chart unchanged.
                            File myselect = myFilesAdapter.getMySelect();
                            if (myselect != null) {

                                //读取所选文档，并计算文档参数
                                final ChannelValues channelValues = fileUtils.readXmlToScopeData(myselect);

                                if (channelValues != null) {
                                    // Entering file mode before the values are swapped means no
                                    // live legend update interferes while the file is shown.
                                    ReadLoacl = true; //表示进入读取本地数据模式

                                    // The file's lists replace the live ones. setData then draws
                                    // them and recomputes the min and max.
                                    myvalues1 = channelValues.ChannelValue_1;
                                    myvalues2 = channelValues.ChannelValue_2;

                                    //标志切换为本地读取数据通道
                                    channelSelect1 = channelValues.ChannelChoice_1;
                                    channelSelect2 = channelValues.ChannelChoice_2;

                                    legendEntrys[0].label = "2131755225" + ScopeSpinners.channelFuncodes[channelSelect1];
                                    legendEntrys[1].label = "2131755225" + ScopeSpinners.channelFuncodes[channelSelect2];

                                    Legend l = chart.getLegend();
                                    l.setCustom(legendEntrys);

                                    setData();

                                    // After drawing, both selections are set to 0x0035. Once file
                                    // mode ends, any device channel other than 0x0035 then counts
                                    // as a change and relabels the legend.
                                    channelSelect1 = channelSelect2 = 0x0035;//本地模式恢复默认

                                }
                            } else {

                                Message message = new Message();
                                message.what = UPDATA_Toast;
                                message.obj = getString(R.string.SelectFileWantOperate);
                                mHandler.sendMessage(message);
                            }

                        } catch (Exception e) {

                        }
                        break;
                    case R.id.btn_delete:
                        // Delete needs a selection. After an attempt the file list is reloaded and
                        // the selection cleared, whether or not the delete worked.
                        File myselect = myFilesAdapter.getMySelect();
                        if (myselect == null) {
                            Message message = new Message();
                            message.what = UPDATA_Toast;
                            message.obj = getString(R.string.SelectFileWantOperate);
                            mHandler.sendMessage(message);
                            break;
                        } else {
                            if (fileUtils.deleteFile(myselect)) {

                                Message message = new Message();
                                message.what = UPDATA_Toast;
                                message.obj = getString(R.string.FileDeletionSucceeded);
                                mHandler.sendMessage(message);

                            } else {
                                Message message = new Message();
                                message.what = UPDATA_Toast;
                                message.obj = getString(R.string.FileDeletionFailed);
                                mHandler.sendMessage(message);
                            }
                            ArrayList<File> newfiles = fileUtils.getAllFiles(Scope_Activity.this, "ScopeData");

                            myFilesAdapter.setFiles(newfiles);
                            myFilesAdapter.setMySelect(null);
                            myFilesAdapter.notifyDataSetInvalidated();
                        }
                        break;
                }
            }
        };
        readLocaldialog.setOnCenterItemClickListener(DialogItemListener);

        readLocaldialog.show();

        ListView lv_filesname = readLocaldialog.getLv_filesname();
        lv_filesname.setAdapter(myFilesAdapter);
        lv_filesname.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选择了某一项后
                myFilesAdapter.setMySelect(myFilesAdapter.getFiles().get(position));
                // Redraws the list so only the chosen row shows the selected icon.
                myFilesAdapter.notifyDataSetInvalidated();
            }
        });

    }

    private void openControlDialog() {
        // Control buttons act only while connected, and device commands are sent only when
        // CmdSource is 2.
        final Dialog_Control mydialog = new Dialog_Control(this);

        Dialog_Control.OnCenterItemClickListener DialogItemListener = new Dialog_Control.OnCenterItemClickListener() {
            @Override
            public void OnCenterItemClick(Dialog_Control dialog, View view) {
                int ID = view.getId();
                switch (ID) {
                    case R.id.btn_run:
                        if (isConnect) {
                            // Run, stop and reset write values 1, 5 and 8 with function 41 to
                            // address 0x7000. In any other control mode, userPromptsDialog1 offers
                            // to switch the mode.
                            if (2 == CmdSource) {
                                WriteFuncode frame = new WriteFuncode();
                                frame.funCode = "41";
                                frame.funcHigh = "70";
                                frame.funcLow = "00";
                                frame.numbleHigh = "00";
                                frame.numbleLow = "01";
                                writebuffer.add(frame);
                            } else {
                                userPromptsDialog1();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.btn_stop:
                        if (isConnect) {
                            if (2 == CmdSource) {
                                WriteFuncode frame = new WriteFuncode();
                                frame.funCode = "41";
                                frame.funcHigh = "70";
                                frame.funcLow = "00";
                                frame.numbleHigh = "00";
                                frame.numbleLow = "05";
                                writebuffer.add(frame);
                            } else {
                                userPromptsDialog1();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.btn_reset:
                        if (isConnect) {
                            if (2 == CmdSource) {
                                WriteFuncode frame = new WriteFuncode();
                                frame.funCode = "41";
                                frame.funcHigh = "70";
                                frame.funcLow = "00";
                                frame.numbleHigh = "00";
                                frame.numbleLow = "08";
                                writebuffer.add(frame);
                            } else {
                                userPromptsDialog1();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.btn_set:
                        TextView tv_userhint = mydialog.getTv_userhint();
                        // Problems are shown in the dialog's hint line rather than as toasts.
                        if (isConnect) {
                            EditText et_Addresses = mydialog.getEt_Addresses();
                            EditText et_Value = mydialog.getEt_Value();

                            String Addresses = et_Addresses.getText().toString().trim();
                            String Value = et_Value.getText().toString().trim();

                            if (Addresses.isEmpty()) {
                                tv_userhint.setText(R.string.AddressCannotEmpty);
                                break;
                            }

                            if (Value.isEmpty()) {
                                tv_userhint.setText(R.string.InputCannotEmpty);
                                break;
                            }


                            // The address must be exactly four characters; its first two and last
                            // two become the two address bytes.
                            if (Addresses.length() != 4) {
                                tv_userhint.setText(R.string.AddressFormatErrorAndFourHex);
                                break;
                            }

                            // The decimal value is turned into four hex characters, split into two
                            // bytes and written with function 06.
                            String value_hex = DataUtils.shortToHex(Value);
                            value_hex = DataUtils.hexToHex_4B(value_hex);

                            WriteFuncode frame = new WriteFuncode();

                            frame.funCode = "06";
                            frame.funcHigh = Addresses.substring(0, 2);
                            frame.funcLow = Addresses.substring(2, 4);

                            frame.numbleHigh = value_hex.substring(0, 2);
                            frame.numbleLow = value_hex.substring(2, 4);

                            writebuffer.add(frame);

                        } else {
                            tv_userhint.setText(getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter));
                        }
                        break;
                }
            }
        };
        mydialog.setOnCenterItemClickListener(DialogItemListener);

        mydialog.show();
    }

    private void userPromptsDialog1() {
        // Repeated taps within 1000 ms are ignored.
        if (!ButtonUtils.isNotFastDoubleClick(1000))
            return;

        // The title stays empty unless CmdSource is 0 or 1.
        String title = "";

        if (CmdSource == 0) {
            title = getString(R.string.CurrentControlMode) + "：" + getString(R.string.KeyboardControl);
        } else if ((1 == CmdSource)) {
            title = getString(R.string.CurrentControlMode) + "：" + getString(R.string.TerminalControl);
        }

        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(title);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setMessage(getString(R.string.ControlModeCannotControlDeviceByAPP) + "\n" + getString(R.string.NeedCommunicationControl) + "\n" + getString(R.string.WhetherChangeControlMode));
        alterDiaglog.setPositiveButton(R.string.Change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //无故障，未运行时切换为通信控制模式
                if (MachineState == 0) {
                    // Only when MachineState is 0: writes 2 to address 0x0002, the same register
                    // whose read sets CmdSource, so the next poll sees mode 2.
                    WriteFuncode frame3 = new WriteFuncode();
                    frame3.funCode = "06";
                    frame3.funcHigh = "00";
                    frame3.funcLow = "02";
                    frame3.numbleHigh = "00";
                    frame3.numbleLow = "02";
                    writebuffer.add(frame3);
                } else if (MachineState > 0 && MachineState <= 5 && 3 != MachineState) {

                    // States 1, 2, 4 and 5 bring up the warning dialog. State 3 and any other
                    // value do nothing.
                    userHintDialog1();
                }
            }
        });

        alterDiaglog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    private void userHintDialog1() {
        // The title follows MachineState: states 1, 2, 4 and 5 mean running, 3 means
        // self-learning, and anything else means a fault.
        String title = null;

        if (MachineState > 0 && MachineState <= 5 && 3 != MachineState) {
            title = getString(R.string.DeviceRunning);
        } else if (3 == MachineState) {
            title = getString(R.string.DeviceSelf_learning);
        } else {
            title = getString(R.string.DeviceFaulty);
        }

        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(title);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setMessage(getString(R.string.DeviceCannotSetParameters) + "\n" + getString(R.string.VFDNeedSafeAndOperation));

        alterDiaglog.setNegativeButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Whenever the window regains focus, the cached channel dialogs are dropped, so the next
        // open builds a fresh dialog.
        if (hasFocus) {
            if (channel1Dialog != null) {
                channel1Dialog = null;
            }

            if (channel2Dialog != null) {
                channel2Dialog = null;
            }
        }
    }

    //消息读取线程
    private void startReadThread() {
        // Reader thread: it watches the link state, routes each new reply and publishes finished
        // scope data to the chart.
        new Thread() {
            @Override
            public void run() {
                String recivedata = null;
                // Waits for the binding, since the binder is only set in onServiceConnected.
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {

                    }
                }
                // A reply the previous screen left in the service is dropped. Taken as the
                // reply to the 0x7200 or 0x7600 read, its few bytes crashed the handler.
                myservice.clearReceiveMessages();
                while (true) {
                    // The service's close request ends the loop; IS_NotConnect is then posted
                    // below.
                    if (myservice.socketIsNeedclose()) {    //连接需要关闭

                        break;
                    }
                    // isConnect changes only on a transition, so each icon message is posted once
                    // per change of state.
                    if (myservice.socketIsclose1()) {
                        //通信异常
                        if (isConnect) {
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);

                        }
                    } else {
                        //连接正常
                        if (!isConnect) {
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    // Checked after the link state, so the icons are still updated once after
                    // onPause before the thread ends.
                    if (!isRuning) {   //退出线程标志
                        break;
                    }

                    //查看是否有新的消息入栈

                    boolean IsUpdata = myservice.receiveMessagesIsUpdata();

                    if (IsUpdata) {
                        recivedata = myservice.readReceiveMessages();

                        // Scope frames are given the current display settings and device
                        // configuration before being added.
                        boolean isScope = DataProcessing.maybeScope(recivedata);

                        if (isScope) {
                            scopeData.setScopeData(chartInfos, scopeInfos);
                            scopeData.addData(recivedata);
                        } else {

                            try {
                                // Each ISO-8859-1 character becomes one byte, so the reply text
                                // turns into bytes and then into hex for readingThread. If that
                                // conversion throws, the raw text is stored instead.
                                byte[] data = recivedata.getBytes("ISO_8859_1");
                                String temp = DataUtils.bytesToHexString(data);
                                recivedatas.add(temp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                recivedatas.add(recivedata);
                            }

                        }
                    }

                    //读取示波器数据
                    if (scopeData.ScopeDataHavaInfo()) {
                        // New values are published only once ScopeData has its configuration and
                        // at least one value.
                        if (scopeData.getValueList_Size() > 0) {

                            ChannelValues mychannelValues = scopeData.getChannelValue();

                            // The lists are swapped by reference; setData then reads them on the
                            // UI thread.
                            myvalues1 = mychannelValues.ChannelValue_1;
                            myvalues2 = mychannelValues.ChannelValue_2;



                            // The chart is drawn and touched on the UI thread, so its datasets
                            // are replaced there too.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData();
                                }
                            });
                        }
                    }

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Only a close request from the service shows the disconnected state; a pause
                // exits quietly.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;  //通信异常
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();

    }

    private void readingThread() {
        // Writer thread: it sends one frame per pass and waits for the matching reply. Requests
        // are spaced at least 10 ms apart.
        final int generation = runGeneration;
        //发送消息线程
        new Thread() {
            @Override
            public void run() {
                long time1 = 0;
                long timeout_time = 0;

                while (true) {
                    // Leaves on pause, or when a later onResume has raised runGeneration, so only
                    // the newest writer thread keeps sending.
                    if (!isRuning || generation != runGeneration) {
                        break;
                    }

                    if ((System.currentTimeMillis() - lastTime) >= 10) {
                        // A request goes out only while no other one is pending and the link is
                        // up.
                        if (!isReading && isConnect) {
                            // Clearing first means a stale reply cannot be taken as the answer to
                            // this request.
                            recivedatas.clear();
                            isReading = true;
                            ReadFuncode funcode = null;
                            String ReadFrames = null;
                            // Requests are sent only when scopeData.resetBetyData() returns true;
                            // otherwise this pass just updates lastTime.
                            if (scopeData.resetBetyData()) {

                                // Writes go first but wait until the device configuration has been
                                // read once; until then only reads are sent.
                                if (writebuffer.size() > 0 && scopeInfos.HavaUpdata) {
                                    // Removed before sending, so a failed or timed-out write is
                                    // not retried.
                                    WriteFuncode writeFuncode = writebuffer.get(0);
                                    writebuffer.remove(0);
                                    try {
                                        ReadFrames = DataProcessing.WriteFramesPrepare(writeFuncode);

                                        myservice.sendMessage(ReadFrames);
                                        time1 = System.currentTimeMillis(); //发送后初始时间


                                        // Polls every 2 ms for up to 3000 ms; after that the reply
                                        // counts as lost.
                                        while (recivedatas.size() == 0) {

                                            if (System.currentTimeMillis() - time1 > 3000) {
                                                //认为数据丢失
                                                isReading = false;
                                                break;
                                            } else {
                                                Thread.sleep(2);
                                            }
                                        }

                                        if (isReading) {
                                            Err_Count = 0;
                                            String recivedata = recivedatas.get(0);
                                            recivedatas.clear();

                                            byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                            // A clean reply shows the success toast, except for
                                            // the getRoot frame (AA55, address 0x0010). An error
                                            // reply shows the failure toast, except for function
                                            // 6B.
                                            if (DataProcessing.FramesIsErr(recdata_byte) == 0) {
                                                if (!writeFuncode.funCode.equalsIgnoreCase("AA55") || !writeFuncode.funcHigh.equalsIgnoreCase("00") || !writeFuncode.funcLow.equalsIgnoreCase("10"))
                                                    mHandler.sendEmptyMessage(WRTIE_Success);
                                            } else {
                                                if (!writeFuncode.funCode.equalsIgnoreCase("6B")) {
                                                    mHandler.sendEmptyMessage(WRTIE_err);
                                                }
                                            }
                                        } else {

                                            // Lost writes report a timeout at most once every 10
                                            // s. timeout_time starts at 0, so the first one is
                                            // reported at once.
                                            if (System.currentTimeMillis() - timeout_time > (10) * 1000) {

                                                if (!writeFuncode.funCode.equalsIgnoreCase("6B"))
                                                    mHandler.sendEmptyMessage(RECEIVE_timeout);

                                                timeout_time = System.currentTimeMillis();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (readbuffer.size() > 0) {
                                    // Reads go out in readbuffer order, starting from
                                    // lastReadNumble.
                                    funcode = readbuffer.get(lastReadNumble);

                                    try {
                                        ReadFrames = DataProcessing.ReadFramesPrepare(funcode);

                                        myservice.sendMessage(ReadFrames);
                                        time1 = System.currentTimeMillis(); //发送后初始时间


                                        while (recivedatas.size() == 0) {

                                            if (System.currentTimeMillis() - time1 > 3000) {
                                                //认为数据丢失
                                                isReading = false;
                                                break;
                                            } else {
                                                Thread.sleep(1);

                                            }
                                        }

                                        // Any reply resets the timeout counter, even one that
                                        // fails the checks below.
                                        if (isReading) {
                                            Err_Count = 0;
                                            String recivedata = recivedatas.get(0);
                                            recivedatas.clear();


                                            byte[] recdata_1 = DataUtils.hexToByteArray(recivedata);
                                            int IsErr = DataProcessing.FramesIsErr(recdata_1);
                                            if (IsErr == 0) {

                                                // The frame head is removed before the address
                                                // switch. The status, configuration and trigger
                                                // handlers index into this shortened array.
                                                byte[] recdata_byte = DataProcessing.FramesDecaptitating(recdata_1);

                                                if (recdata_byte == null) {
                                                    throw new AssertionError();
                                                }

                                                // Byte 1 must equal the requested function code. On
                                                // a mismatch the index does not move, so the same
                                                // read is sent again.
                                                if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)) {
                                                    // The switch is on the requested address, not on
                                                    // anything in the reply.
                                                    int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh), DataUtils.hexToByte(funcode.funcLow));
                                                    switch (funcode_i) {

                                                        case 0x0002:
                                                            //得到当前控制模式
                                                            FuncodeState vFuncodeState1 = new FuncodeState();

                                                            vFuncodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            vFuncodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                            //发送更新UI消息
                                                            Message message_11 = new Message();
                                                            message_11.what = UPDATA_CmdSource;
                                                            message_11.obj = vFuncodeState1;
                                                            mHandler.sendMessage(message_11);
                                                            break;

                                                        case 0x1200:
                                                            //得到主页面刷新数据内容
                                                            FuncodeState vFuncodeState = new FuncodeState();

                                                            vFuncodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            vFuncodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                            //发送更新UI消息
                                                            Message message_1 = new Message();
                                                            message_1.what = UPDATA_OUTFreq;
                                                            message_1.obj = vFuncodeState;
                                                            mHandler.sendMessage(message_1);

                                                            break;

                                                        case 0x7200:
                                                            //更新主页面状态字
                                                            Message message1 = new Message();
                                                            message1.what = IV_currentFault;
                                                            message1.obj = recdata_byte;
                                                            mHandler.sendMessage(message1);

                                                            break;

                                                        case 0x7600:

                                                            Message message9 = new Message();
                                                            message9.obj = recdata_byte;
                                                            message9.what = UpdaScopeInfo;
                                                            mHandler.sendMessage(message9);

                                                            break;

                                                        case 0x760E:

                                                            Message message10 = new Message();
                                                            message10.obj = recdata_byte;
                                                            message10.what = DataMark;
                                                            mHandler.sendMessage(message10);
                                                            break;
                                                    }
                                                    // With five reads, after index 4 the index wraps to
                                                    // 0 and one getRoot write is queued for each full
                                                    // cycle.
                                                    lastReadNumble++;
                                                    if (lastReadNumble >= readbuffer.size()) {
                                                        lastReadNumble = 0;
                                                        getRoot();
                                                    }
                                                }
                                            }
                                        } else {

                                            //判断延时
                                            if (System.currentTimeMillis() - timeout_time > (10) * 1000) {
                                                // A lost read is reported only while running, and
                                                // only when no scope data has arrived for 5 s, at
                                                // most once every 10 s.
                                                if (isRuning) {
                                                    if (System.currentTimeMillis() - scopeData.getUpdataTime() > (5) * 1000) {
                                                        //说明示波器界面暂停运行
                                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                    }
                                                    timeout_time = System.currentTimeMillis();
                                                }

                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // Reached after every attempt, even one that threw, so the next pass
                            // can run at least 10 ms later.
                            lastTime = System.currentTimeMillis();   //上一个循环的结束时间为下一个循环的开始
                            isReading = false;  //本次读取任务已经结束
                        }
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    @Override
    protected void onResume() {
        // Set before the threads start, otherwise they would exit on their first check.
        isRuning = true;
        // Raised before the new writer starts, so a writer from an earlier resume stops.
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both worker threads see this and stop; queued writes stay in writebuffer.
        isRuning = false;
        // Saves every chart setting that initChar reads back, under the same keys.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DataType", chartInfos.DataType);
        editor.putFloat("Channel_UP_1", chartInfos.Channel_UP_1);
        editor.putFloat("Channel_DOWN_1", chartInfos.Channel_DOWN_1);
        editor.putBoolean("AutoScale_1", chartInfos.AutoScale_1);
        editor.putInt("CurveStyle1", chartInfos.CurveStyle1);


        editor.putFloat("Channel_UP_2", chartInfos.Channel_UP_2);
        editor.putFloat("Channel_DOWN_2", chartInfos.Channel_DOWN_2);
        editor.putBoolean("AutoScale_2", chartInfos.AutoScale_2);
        editor.putInt("CurveStyle2", chartInfos.CurveStyle2);

        editor.putInt("Channel_Numble", chartInfos.Channel_Numble);
        editor.putInt("PinchZoom", chartInfos.PinchZoom);
        // apply writes in the background without blocking the pause.
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinding leaves the service running, since onCreate also started it.
        unbindService(serviceConnection);
        super.onDestroy();
    }


    /**
     * Lists saved capture files and marks the one chosen with the selected icon.
     */
    private static class MyFilesAdapter extends BaseAdapter {
        private ArrayList<File> files = null;
        private File MySelect = null;


        /**
         * The selection starts as the given file and changes only through setMySelect.
         */
        public MyFilesAdapter(ArrayList<File> filesname, File mySelect) {
            this.files = filesname;
            MySelect = mySelect;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds a row's views so recycled rows skip findViewById.
         */
        static class ViewHolder {
            TextView tv_filename;
            ImageView im_select;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // New rows are inflated and tagged with their holder; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_readfilename, parent, false);
                holder = new ViewHolder();
                holder.tv_filename = convertView.findViewById(R.id.tv_filename);
                holder.im_select = convertView.findViewById(R.id.im_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File file = files.get(position);
            String filename = "";

            filename = file.getName();
            holder.tv_filename.setText(filename);
            // A row counts as selected when its absolute path equals the selected file's, so a
            // reloaded list still matches by path.
            if (MySelect == null) {
                holder.im_select.setBackgroundResource(R.drawable.im_noselect);
            } else {
                if (MySelect.getAbsolutePath().equals(file.getAbsolutePath())) {
                    holder.im_select.setBackgroundResource(R.drawable.im_select);
                } else {
                    holder.im_select.setBackgroundResource(R.drawable.im_noselect);
                }
            }
            return convertView;
        }

        /**
         * Replaces the list; the caller must then notify the adapter for the rows to change.
         */
        public void setFiles(ArrayList<File> files) {
            this.files = files;
        }

        public void setMySelect(File mySelect) {
            MySelect = mySelect;
        }

        public ArrayList<File> getFiles() {
            return files;
        }

        public File getMySelect() {
            return MySelect;
        }
    }
}
