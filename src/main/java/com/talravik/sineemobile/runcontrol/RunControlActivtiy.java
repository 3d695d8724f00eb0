/*
 * Shows the live state of a drive reached through SocketService and sends it run, jog, stop and
 * reset commands. onCreate binds and starts the service and builds a fixed list of 18 read
 * requests. Each onResume starts two threads: a receive thread that copies replies into
 * recivedatas as hex text, and a polling thread that does one exchange per round, sending a queued
 * write if there is one and otherwise the next read in turn, then waiting up to 3 s for the reply.
 * Decoded values reach mHandler on the main thread, which updates the views and the fields that
 * gate the touch commands.
 */
package com.talravik.sineemobile.runcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.BootSettings.BootSettings_Activity;
import com.talravik.sineemobile.CommunicationsGiven.CommunicationsGiven_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.self_learning.Self_Learning_1_Activity;
import com.talravik.sineemobile.service.SocketService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Shares state across three threads. The main thread owns the views and writes MachineState,
 * CmdSource and the motor flags. The polling thread reads writebuffer, readbuffer and recivedatas.
 * The receive thread writes isConnect and fills recivedatas. The two queues are locked on
 * themselves wherever this class adds to or removes from them.
 */
public class RunControlActivtiy extends AppCompatActivity {
    private ImageButton imbtn_forward;//正转
    private ImageButton imbtn_reversal;//反转
    private ImageButton imbtn_forward_jog;//正点动
    private ImageButton imbtn_reversal_jog;//反点动
    private ImageButton imbtn_decelerateStop;//减速停车
    private ImageButton imbtn_fastStop;//快速停车
    private ImageButton imbtn_freedomStop;//自由停车
    private ImageButton imbtn_RST;//复位
    private ViewPager viewPager;
    private TextView tv_OutFreqvalue;//输出频率值
    private TextView tv_SetFreqvalue;//设定频率值
    private TextView tv_OutCurrentvalue;//输出电流值
    private TextView tv_OutVolagevalue;//输出电压值
    private TextView tv_BusVoltagevalue;//母线电压值
    private TextView tv_currentFault;//当前故障
    private ImageView iv_currentFault, iv_wificonnect;//当前故障指示 和 wifi连接指示
    private TextView tv_currentFreq;//当前频率
    /**
     * Null until onServiceConnected runs, because binding does not finish inside onCreate. The
     * receive thread spins on this field, so it must be volatile for that thread to see the binder
     * once it is set.
     */
    private volatile SocketService.mBinder myservice;
    /**
     * Written only by the receive thread, which sets it on each change of socket state. The
     * polling thread sends nothing while it is false, and the touch listener shows the
     * not-connected toast instead of queuing a command.
     */
    private boolean isConnect;//连接状态
    /**
     * Copied from byte 4 of the trimmed 0x7200 reply by the IV_currentFault handler. The code
     * opens the self-learning wait dialog on 3 and treats 6 as a fault in the toasts and dialogs.
     * It maps 1, 3 and 4 to running and 2 and 5 to jogging.
     */
    private int MachineState = 0;//变频器系统工作状态
    /**
     * Set from register 0x0002. Only the value 2 lets the run and stop buttons queue their
     * commands directly; other values open userPromptsDialog1. The value 2 is also what that
     * dialog writes back. The field starts at 2, so buttons act before the first read arrives.
     */
    private int CmdSource = 2;//控制指令来源
    /**
     * A flag stays true until its register 0x0122 or 0x0E22 reads 0 or 10. While either flag is
     * true, the run and jog buttons open the self-learning prompt instead of sending their own
     * command. Starting at true means presses before the first poll also open the prompt.
     */
    private boolean Motor1SelfL = true, Motor2SelfL = true;//进行电机辨识状态
    /**
     * Set by showProgressDialog before its dialog appears and cleared by its watcher thread. This
     * keeps the repeated 0x7200 replies that report state 3 from stacking a second dialog.
     */
    private boolean isWaiting = false;//自学习等待状态
    /**
     * Bit i of the polled word lights button i. The buttons are filled in intiview, and the bit
     * order follows these array indices.
     */
    private Button DInPutStates1[] = new Button[5];//数字量输入1状态指示（X1,X2,X3,X4,X5）
    /**
     * Indices 0 and 1 come from the first pager page and indices 2 to 4 from the second, so this
     * one word drives indicators on both pages.
     */
    private Button DInPutStates2[] = new Button[5];//数字量输入2状态指示（X6,X7,AI1,AI2,AI3）
    private Button DOutPutStates1[] = new Button[4];//数字量输出状态指示（Y1,Y2,R1,R2）
    /**
     * Values of Message.what handled by mHandler. FORWARD to Err further down are a separate set:
     * they travel in arg1 of Updata_RunStatus, so FORWARD sharing the value 0 with IS_Connect does
     * not clash.
     */
    private final int IS_Connect = 0;//连接
    private final int IS_NotConnect = 1;//未连接
    private final int TV_OutFreqvalue = 2;//输出频率值 关键字
    private final int TV_SetFreqvalue = 3;//设定频率值 关键字
    private final int TV_OutCurrentvalue = 4;//输出电流值 关键字
    private final int TV_OutVolagevalue = 5;//输出电压值 关键字
    private final int TV_BusVoltagevalue = 6;//母线电压值 关键字
    private final int IV_currentFault = 7;//当前故障指示器 关键字
    private final int RECEIVE_timeout = 9;//接收超时
    private final int WRTIE_err = 16;//写入错误
    private final int Connect_Err = 18;//连接异常
    private final int Updata_RunStatus = 19;//更新走向状态
    private final int Updata_Toast = 20;//toast提示
    /**
     * Counts RECEIVE_timeout messages. The receive thread resets it whenever any data arrives, so
     * only three timeouts with no reply in between raise a connection error.
     */
    private int Err_Count = 0;
    /**
     * Starts at 4, which is STOP, matching the stop animation that intiview loads. The first STOP
     * report therefore does not reload the same GIF.
     */
    private int Last_RunStatus = 4;//记录上一次状态
    /**
     * These start at 0x0101 so they never collide with the small what codes above.
     */
    private final int UPDATA_X = 0x0101;//更新数字量输入1状态指示（X1,X2,X3,X4,X5）关键字
    private final int UPDATA_AI = 0x0102;//更新数字量输入2状态指示（X6,X7,AI1,AI2,AI3） 关键字
    private final int UPDATA_Y = 0x0103;//更新数字量输出状态指示（Y1,Y2,R1,R2） 关键字
    private final int UPDATA_CmdSource = 0x0104;//更新控制信息来源指示 关键字
    private final int UPDATA_SelfLearn1 = 0x0105;//更新 自学习参数指示（电机1辨识方式） 关键字
    private final int UPDATA_SelfLearn2 = 0x0106;//更新 自学习参数指示（电机2辨识方式） 关键字
    private final int SelfLearnErr = 0x0107;//自学习错误
    /**
     * Run-state values sent in arg1 of Updata_RunStatus. Each selects one GIF in the handler.
     */
    private final int FORWARD = 0;//正转
    private final int REVERSE = 1;//反转
    private final int FORWARD_JOG = 2;//正点动
    private final int REVERSE_JOG = 3;//反点动
    private final int STOP = 4;//停车
    private final int Err = 5;//故障

    /**
     * Filled once by initReadBuffer in onCreate, then only read by the polling thread through
     * lastReadNumble, without a lock.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    /**
     * FIFO of pending writes. The main thread appends under the list's own lock, and the polling
     * thread takes index 0 under the same lock.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();
    /**
     * True while a request is outstanding. The wait loops clear it when 3 s pass with no reply,
     * and the code after each wait reads the cleared flag as "no reply".
     */
    private boolean isReading = false;
    /**
     * Stamped after every exchange, whether it succeeded or failed. The next send waits until at
     * least 10 ms have passed.
     */
    private long lastTime = 0;//上一次通讯时间
    /**
     * Index of the next read request. It advances only after a reply whose function byte matches.
     * After a timeout, an error status or a mismatch, the same request is sent again. It is a
     * field, so polling resumes at the same entry after onPause and onResume.
     */
    private int lastReadNumble = 0;
    /**
     * Hex-text replies waiting to be matched. The polling thread clears it before each send, so a
     * late reply to an earlier request is not taken as the answer to the new one.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    private GifImageView giv1;
    private GifDrawable gifDrawable;
    /**
     * Cleared by onPause and set by onResume. Both thread loops test it on every round.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;

    /**
     * Binds the service, lays out the views, then builds the read list. The threads start later,
     * in onResume, which Android calls after onCreate, so readbuffer is complete before the
     * polling thread indexes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_runcontrol);

        Intent intent=new Intent(this, SocketService.class);
        // The connection callback arrives later on the main thread. Until then myservice is null,
        // which is why startReadThread waits for it.
        bindService(intent, serviceConnection,BIND_AUTO_CREATE);
        // A started service keeps running after onDestroy unbinds, as long as nothing stops it.
        startService(intent);

        intiview();
        initReadBuffer();
    }

    /**
     * Appends the three I/O words. 0x1216 uses function "03", while 0x1217 and 0x1219 use "17".
     * This matters because the polling thread accepts a reply only when its byte 1 equals this
     * funCode, and it decodes 0x1216 by hand rather than through get17ActualValue.
     */
    private void addIOStation() {
        Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
        // funcHigh and funcLow are joined by twoByteToInt into the register number that the
        // polling thread's switch matches. "12" and "16" give 0x1216.
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "16";
        readFuncode.funCode = "03";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "17";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "19";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);
    }

    /**
     * Appends the motor 1 and motor 2 registers 0x0122 and 0x0E22 and the command-source register
     * 0x0002, each with function "17" and a count of 1. Their replies update Motor1SelfL,
     * Motor2SelfL and CmdSource.
     */
    private void addReadBuff1() {
        Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
        readFuncode.funCode = "17";
        readFuncode.funcHigh = "01";
        readFuncode.funcLow = "22";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);
        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funCode = "17";
        readFuncode.funcHigh = "0E";
        readFuncode.funcLow = "22";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);
        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funCode = "17";
        readFuncode.funcHigh = "00";
        readFuncode.funcLow = "02";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);
    }

    /**
     * Appends the drive-state read and five meter reads. It is called twice by initReadBuffer, so
     * these entries appear twice per pass.
     */
    private void addreadbuffer() {
        Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "72";
        readFuncode.funcLow = "00";
        readFuncode.funCode = "03";
        readFuncode.numblerHigh = "00";
        // Requests a count of 2 with function "03". The handler for this reply reads bytes 3, 4
        // and 6 of the trimmed frame.
        readFuncode.numblerLow = "02";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        // Registers 0x1200, 0x1201, 0x1206, 0x1208 and 0x1209 each map to one text view in the
        // polling switch. Their values are formatted with the decimal places the reply itself
        // reports.
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "00";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "01";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "06";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "08";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);

        readFuncode = new Funvar.ReadFuncode();
        readFuncode.funcHigh = "12";
        readFuncode.funcLow = "09";
        readFuncode.funCode = "17";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readbuffer.add(readFuncode);
    }

    /**
     * Build order is poll order: 0x0122, 0x0E22, the command source 0x0002, the 0x7200/0x1200/
     * 0x1201/0x1206/0x1208/0x1209 group, the I/O words 0x1216/0x1217/0x1219, then the same group
     * again. That is 18 requests in all, so drive state and meters refresh twice per pass for each
     * motor, source or I/O read.
     */
    private void initReadBuffer() {
        // Must finish before onResume starts readingThread, because that thread reads the list by
        // index without locking it.
        addReadBuff1();
        addreadbuffer();
        addIOStation();
        addreadbuffer();
    }

    /**
     * Shows a non-dismissable-by-touch wait dialog while the drive reports state 3, then watches
     * the state from a separate thread. isWaiting is set before anything else so that the
     * handler's next state-3 report does not call here again. Pressing back cancels the dialog but
     * does not stop the watcher, so isWaiting stays true until the state leaves 3.
     */
    private void showProgressDialog() {
        isWaiting = true;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.Self_learning) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Learning));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);//点击对话框外部不取消
        progressDialog.setCancelable(true);//可通过返回键取消

        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // MachineState changes only when the handler processes a later 0x7200 reply. The
                // loop polls every 5 ms until that happens.
                while (MachineState == 3) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.cancel();
                // State 6 at the moment the wait ends is reported as a self-learning failure. Any
                // other state ends the wait silently.
                if (MachineState == 6) {
                    mHandler.sendEmptyMessage(SelfLearnErr);
                }
                isWaiting = false;
            }
        }).start();
    }

    /**
     * Publishes the binder to both threads through the volatile myservice, and clears it again if
     * the service process goes away.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myservice = (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };

    /**
     * Created in a field initializer of the activity, which runs on the main thread, so the
     * handler uses the main looper. That makes every view update below run on the UI thread. It
     * also lets the background threads post values here instead of touching views themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WRTIE_err://写入错误
                    Toast.makeText(RunControlActivtiy.this, R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case IS_Connect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                // Posted by the receive thread when the service reports that the socket must
                // close. Besides the icons and text, it forces the warning animation through
                // Updata_RunStatus with Err.
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    Message msg_s = new Message();
                    msg_s.arg1 = Err;
                    msg_s.what = Updata_RunStatus;
                    mHandler.sendMessage(msg_s);
                    break;
                // obj is already a formatted string, built by the polling thread with the reply's
                // own decimal places. The same text goes to the meter and to the large frequency
                // display.
                case TV_OutFreqvalue:
                    tv_OutFreqvalue.setText(msg.obj.toString());
                    tv_currentFreq.setText(msg.obj.toString());
                    break;
                case TV_SetFreqvalue:
                    tv_SetFreqvalue.setText(msg.obj.toString());
                    break;
                case TV_OutCurrentvalue:
                    tv_OutCurrentvalue.setText(msg.obj.toString());
                    break;
                case TV_OutVolagevalue:
                    tv_OutVolagevalue.setText(msg.obj.toString());
                    break;
                case TV_BusVoltagevalue:
                    tv_BusVoltagevalue.setText(msg.obj.toString());
                    break;
                // obj is the trimmed 0x7200 reply. Byte 4 becomes MachineState, and byte 3
                // together with byte 4 choose the fault icon. The fault look is used when byte 3
                // is non-zero or when byte 4 is 6.
                case IV_currentFault:
                    byte[] bytFa = (byte[]) msg.obj;
                    MachineState = bytFa[4];

                    if (bytFa[3] == 0 && bytFa[4] != 6) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, bytFa[3], bytFa[4]);
                    // Opens the wait dialog on the first state-3 report only. isWaiting blocks the
                    // later reports until the watcher thread clears it.
                    if (3 == MachineState && !isWaiting) {
                        showProgressDialog();
                    }
                    int status_temp = STOP;
                    // Bit 1 of byte 6 gives the direction, where 0 means forward. For example,
                    // byte 6 = 0x02 gives 1, so state 1 maps to REVERSE and state 5 maps to
                    // REVERSE_JOG. States outside 1 to 5, such as 0 or 6, stay STOP.
                    int status = (bytFa[6] >> 1) & 1;//电机运行方向
                    switch (MachineState) {
                        case 1:
                        case 3:
                        case 4:
                            status_temp = status == 0 ? FORWARD : REVERSE;
                            break;
                        case 2:
                        case 5:
                            status_temp = status == 0 ? FORWARD_JOG : REVERSE_JOG;
                            break;
                        default:
                            break;
                    }
                    // Routed through Updata_RunStatus rather than setting the GIF here, so the
                    // change-detection in that case applies to this path and to the error paths
                    // alike.
                    Message msg_r = new Message();
                    msg_r.arg1 = status_temp;
                    msg_r.what = Updata_RunStatus;
                    mHandler.sendMessage(msg_r);
                    break;
                // Posted by the receive thread when the socket closes, and by the RECEIVE_timeout
                // case after three timeouts. It also forces the warning animation.
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    Message msg_r1 = new Message();
                    msg_r1.arg1 = Err;
                    msg_r1.what = Updata_RunStatus;
                    mHandler.sendMessage(msg_r1);
                    break;
                case UPDATA_X:
                    // The mask keeps bits 0 to 4. For example, arg1 = 0x13 (binary 10011) lights
                    // X1, X2 and X5 and clears X3 and X4.
                    int xvalue = msg.arg1 & 0x1F;//保留 X1 X2 X3 X4 X5
                    for (int i = 0; i < DInPutStates1.length; i++) {
                        if (((xvalue >> i) & 1) == 1) {
                            DInPutStates1[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_xy_valid));
                        } else {
                            DInPutStates1[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_xy_invalid));
                        }
                    }
                    break;
                case UPDATA_AI:
                    // Bits 0 and 1 drive X6 and X7 on the first page, and bits 2 to 4 drive AI1 to
                    // AI3 on the second page, following the order in which intiview fills
                    // DInPutStates2.
                    int AI_state = msg.arg1 & 0x1F; //保留 X6 X7 AI1,AI2,AI3
                    for (int i = 0; i < DInPutStates2.length; i++) {
                        if (((AI_state >> i) & 1) == 1) {
                            DInPutStates2[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_xy_valid));
                        } else {
                            DInPutStates2[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_xy_invalid));
                        }
                    }
                    break;
                case UPDATA_Y:
                    // Four bits for four outputs. For example, 0x05 lights Y1 (bit 0) and R1 (bit
                    // 2).
                    int Y_state = msg.arg1 & 0x0F;//保留 Y1,Y2,R1,R2
                    for (int i = 0; i < DOutPutStates1.length; i++) {
                        if (((Y_state >> i) & 1) == 1) {
                            DOutPutStates1[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_xy_valid));
                        } else {
                            DOutPutStates1[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_xy_invalid));
                        }
                    }
                    break;
                case UPDATA_CmdSource:
                    Funvar.FuncodeState state = (Funvar.FuncodeState) msg.obj;
                    // The cast drops any fraction. The run and stop buttons compare the result
                    // with 2, and userPromptsDialog1 compares it with 0 and 1.
                    CmdSource = (int) state.ActualValue;
                    break;
                case UPDATA_SelfLearn1:
                    state = (Funvar.FuncodeState) msg.obj;
                    // Only 0 and 10 clear the flag. Any other value, for example 1, keeps the
                    // self-learning prompt in front of the run buttons.
                    Motor1SelfL = (0 == state.ActualValue || 10 == state.ActualValue) ? false : true;
                    break;
                case UPDATA_SelfLearn2:
                    state = (Funvar.FuncodeState) msg.obj;
                    Motor2SelfL = (0 == state.ActualValue || 10 == state.ActualValue) ? false : true;
                    break;
                case SelfLearnErr:
                    Toast.makeText(getApplicationContext(), R.string.Self_learningFailure, Toast.LENGTH_LONG).show();
                    break;
                case RECEIVE_timeout:
                    // Counted only while the activity is resumed. The polling thread posts a
                    // timeout at most once per 10 s, and the first one at once, so the third
                    // report comes at least 20 s after the first. At that point the service is
                    // told of the error and the connection-error view is shown.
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
                case Updata_RunStatus:
                    int runstatus = msg.arg1;
                    // The animation is reloaded only on a change. Without this check, every poll
                    // reporting the same state would restart the GIF.
                    if (runstatus != Last_RunStatus) {
                        Last_RunStatus = runstatus;
                        switch (Last_RunStatus) {
                            case Err:
                                try {
                                    // Each case builds a new GifDrawable from a resource.
                                    // Last_RunStatus is already updated before this, so if loading
                                    // throws, the old animation stays until the status changes
                                    // again.
                                    gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_warning);
                                    giv1.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case STOP:
                                try {
                                    gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_stop);
                                    giv1.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case REVERSE_JOG:
                                try {
                                    gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_revers_jog);
                                    giv1.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case FORWARD_JOG:
                                try {
                                    gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_forward_jog);
                                    giv1.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case REVERSE:
                                try {
                                    gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_reverse);
                                    giv1.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case FORWARD:
                                try {
                                    gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_forward);
                                    giv1.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                    break;
                case Updata_Toast:
                    // obj carries a string built by the touch listener, such as the fault-refusal
                    // text.
                    String toast = msg.obj.toString();
                    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Polling loop. It sends one frame per round through the bound service and waits for the
     * reply, which the thread from startReadThread delivers through recivedatas. It runs until
     * onPause clears isRuning or a later onResume starts a new one.
     */
    private void readingThread() {
        // The generation is captured once. When a later onResume increments runGeneration, this
        // loop stops even if isRuning is true again, so a quick pause and resume does not leave
        // two pollers sharing the same buffers.
        final int generation = runGeneration;
        new Thread() {
            @Override
            public void run() {
                // Starting at 0 makes the first timeout report immediately. Later reports are
                // spaced by at least 10 s. This one variable covers both the write and the read
                // branches.
                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {
                    //发送指令
                    if (System.currentTimeMillis() - lastTime >= 10) {
                        if (!isReading && isConnect) {
                            // Clearing here, before the send, discards any reply that arrived
                            // after the previous exchange gave up waiting.
                            synchronized (recivedatas) { recivedatas.clear(); }
                            isReading = true;
                            Funvar.WriteFuncode writeFuncode = null;
                            // The touch listener and the dialogs append on the main thread, so
                            // both taking and removing the head are done under the list's lock.
                            synchronized (writebuffer) {
                                if (writebuffer.size() > 0) {
                                    writeFuncode = writebuffer.get(0);
                                    writebuffer.remove(0);
                                }
                            }
                            // A queued command always goes before the next read, so a button press
                            // waits for at most the exchange already in progress.
                            if (writeFuncode != null) {//优先写入
                                try {
                                    String Senddata = DataProcessing.WriteFramesPrepare(writeFuncode);
                                    myservice.sendMessage(Senddata);
                                    long cur_tim = System.currentTimeMillis();
                                    // Polls every 2 ms for up to 3000 ms. A timeout is signalled
                                    // only by clearing isReading.
                                    while (recivedatas.isEmpty()) {
                                        if (System.currentTimeMillis() - cur_tim > 3000) {
                                            isReading = false;
                                            break;
                                        }
                                        Thread.sleep(2);
                                    }
                                    if (isReading) {
                                        String recivedata;
                                        // Takes the first reply and drops any others, so one send
                                        // is matched with one reply.
                                        synchronized (recivedatas) {
                                            recivedata = recivedatas.get(0);

                                            recivedatas.remove(0);
                                            recivedatas.clear();
                                        }
                                        byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                        // A non-zero status from FramesIsErr shows the
                                        // write-failure toast. The command was already removed
                                        // from writebuffer, so it is not sent again.
                                        int statu = DataProcessing.FramesIsErr(recdata_byte);
                                        if (statu != 0) {
                                            mHandler.sendEmptyMessage(WRTIE_err);
                                        }
                                    } else {
                                        if (System.currentTimeMillis() - timeout_time > 10 * 1000) {
                                            mHandler.sendEmptyMessage(RECEIVE_timeout);
                                            timeout_time = System.currentTimeMillis();
                                        }
                                    }
                                } catch (Exception e) {
                                    mHandler.sendEmptyMessage(WRTIE_err);
                                    e.printStackTrace();
                                }
                            } else if (readbuffer.size() > 0) {
                                Funvar.ReadFuncode readFuncode = readbuffer.get(lastReadNumble);

                                try {
                                    String Senddata = DataProcessing.ReadFramesPrepare(readFuncode);
                                    myservice.sendMessage(Senddata);
                                    long cur_tim = System.currentTimeMillis();

                                    while (recivedatas.isEmpty()) {
                                        if (System.currentTimeMillis() - cur_tim > 3000) {
                                            isReading = false;
                                            break;
                                        }
                                        Thread.sleep(1);
                                    }
                                    if (isReading) {
                                        String recivedata;
                                        synchronized (recivedatas) {
                                            recivedata = recivedatas.get(0);

                                            recivedatas.remove(0);
                                            recivedatas.clear();
                                        }
                                        byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                        int statu = DataProcessing.FramesIsErr(recdata_byte);

                                        // Rebuilds the register number from the request's two hex
                                        // strings. For example, "12" and "06" give 0x1206, which
                                        // selects the output-current case.
                                        int funCode_I = DataUtils.twoByteToInt(DataUtils.hexToByte(readFuncode.funcHigh), DataUtils.hexToByte(readFuncode.funcLow));
                                        // On a non-zero status nothing is posted and
                                        // lastReadNumble stays put, so the same request is sent on
                                        // the next round.
                                        if (statu == 0) {

                                            if ((recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte)) != null) {
                                                byte funCode_0 = recdata_byte[1];

                                                // If the function byte in the reply differs from the
                                                // one sent, the reply is ignored and the index is
                                                // not advanced, so the request is retried.
                                                if (funCode_0 == DataUtils.hexToByte(readFuncode.funCode)) {
                                                    switch (funCode_I) {
                                                        // Each meter case decodes the value and its
                                                        // attribute, picks a DecimalFormat from the
                                                        // attribute's Dotbits, and posts only the formatted
                                                        // text. The handler therefore does no parsing.
                                                        case 0x1200://更新输出频率
                                                            Funvar.FuncodeState funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            DecimalFormat dec = DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);

                                                            Message msg0 = new Message();
                                                            msg0.what = TV_OutFreqvalue;
                                                            msg0.obj = dec.format(funcodeState1.ActualValue);
                                                            mHandler.sendMessage(msg0);
                                                            break;
                                                        case 0x1201://更新设定频率
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            dec = DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);
                                                            Message msg2 = new Message();
                                                            msg2.what = TV_SetFreqvalue;
                                                            msg2.obj = dec.format(funcodeState1.ActualValue);
                                                            mHandler.sendMessage(msg2);
                                                            break;
                                                        case 0x1206://更新输出电流值
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            dec = DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);

                                                            Message msg3 = new Message();
                                                            msg3.what = TV_OutCurrentvalue;
                                                            msg3.obj = dec.format(funcodeState1.ActualValue);
                                                            mHandler.sendMessage(msg3);
                                                            break;
                                                        case 0x1208://更新输出电压值
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            dec = DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);

                                                            Message msg4 = new Message();
                                                            msg4.what = TV_OutVolagevalue;
                                                            msg4.obj = dec.format(funcodeState1.ActualValue);
                                                            mHandler.sendMessage(msg4);
                                                            break;
                                                        case 0x1209://更新母线电压值
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            dec = DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);

                                                            Message msg5 = new Message();
                                                            msg5.what = TV_BusVoltagevalue;
                                                            msg5.obj = dec.format(funcodeState1.ActualValue);
                                                            mHandler.sendMessage(msg5);
                                                            break;
                                                        // The whole FuncodeState is posted, because the
                                                        // handler reads ActualValue from it to set
                                                        // CmdSource.
                                                        case 0x0002://控制指令源
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                            Message msg6 = new Message();
                                                            msg6.what = UPDATA_CmdSource;
                                                            msg6.obj = funcodeState1;
                                                            mHandler.sendMessage(msg6);
                                                            break;
                                                        case 0x0122://电机1辨识方式
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                            Message msg7 = new Message();
                                                            msg7.what = UPDATA_SelfLearn1;
                                                            msg7.obj = funcodeState1;
                                                            mHandler.sendMessage(msg7);
                                                            break;

                                                        case 0x0E22://电机2辨识方式
                                                            funcodeState1 = new Funvar.FuncodeState();
                                                            funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                            Message msg8 = new Message();
                                                            msg8.what = UPDATA_SelfLearn2;
                                                            msg8.obj = funcodeState1;
                                                            mHandler.sendMessage(msg8);
                                                            break;
                                                        // The raw trimmed frame is posted, because the
                                                        // handler needs bytes 3, 4 and 6, not one decoded
                                                        // value.
                                                        case 0x7200://故障代码和机器状态
                                                            Message msg1 = new Message();
                                                            msg1.what = IV_currentFault;
                                                            msg1.obj = recdata_byte;
                                                            mHandler.sendMessage(msg1);
                                                            break;
                                                        case 0x1216://数字量输入 X1 X2 X3 X4 X5
                                                            // This register is read with function "03", so its
                                                            // word is taken straight from bytes 3 and 4 instead
                                                            // of through get17ActualValue.
                                                            short sdatas = DataUtils.twoByteToShort(recdata_byte[3], recdata_byte[4]);
                                                            Message msg_up = new Message();
                                                            msg_up.what = UPDATA_X;
                                                            msg_up.arg1 = sdatas;
                                                            mHandler.sendMessage(msg_up);
                                                            break;
                                                        case 0x1217://输入状态 X6 X7 AI1 AI2 AI3
                                                            int AD_state = (int) DataProcessing.get17ActualValue(recdata_byte);
                                                            Message msg_AD_up = new Message();
                                                            msg_AD_up.what = UPDATA_AI;
                                                            msg_AD_up.arg1 = AD_state;
                                                            mHandler.sendMessage(msg_AD_up);
                                                            break;
                                                        case 0x1219://数字量输出 Y1 Y2 R1 R2
                                                            int Y_state = (int) DataProcessing.get17ActualValue(recdata_byte);
                                                            Message msg_Y_up = new Message();
                                                            msg_Y_up.what = UPDATA_Y;
                                                            msg_Y_up.arg1 = Y_state;
                                                            mHandler.sendMessage(msg_Y_up);
                                                            break;
                                                    }
                                                    // The index wraps to 0 after the last entry. With
                                                    // the 18 entries built by initReadBuffer it runs
                                                    // 0..17, and the index still advances when no case
                                                    // above matched the register.
                                                    lastReadNumble++;
                                                    if (lastReadNumble >= readbuffer.size()) {
                                                        lastReadNumble = 0;
                                                    }
                                                }
                                            } else {
                                                throw new AssertionError();
                                            }
                                        }
                                    } else {
                                        if (System.currentTimeMillis() - timeout_time > 10 * 1000) {
                                            if (isRuning) {
                                                mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                timeout_time = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    mHandler.sendEmptyMessage(WRTIE_err);
                                    e.printStackTrace();
                                }
                            }
                            // Stamped even after a timeout or error, so retries are also spaced by
                            // the 10 ms check at the top of the loop.
                            lastTime = System.currentTimeMillis();
                            isReading = false;
                        }
                    }
                    // The 10 ms sleep applies on every round, including rounds that sent nothing
                    // because the link was down.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Receive loop. It waits until onServiceConnected sets myservice, then every 5 ms mirrors the
     * socket state into isConnect and moves new service data into recivedatas as hex text. It ends
     * when isRuning is cleared, a later onResume starts a new one, or the service reports the
     * socket needs closing.
     */
    private void startReadThread() {
        // Captured so this loop ends when a later onResume starts a replacement, just as in
        // readingThread.
        final int generation = runGeneration;
        new Thread() {
            @Override
            public void run() {
                // Waits for onServiceConnected, because every call below goes through the binder.
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (!myservice.socketIsNeedclose()) {
                    // Messages are posted only on a change of state. Connect_Err is sent once when
                    // an open socket closes, and IS_Connect once when the socket opens. Because
                    // isConnect starts false, the first open socket shows the connected icon.
                    if (myservice.socketIsclose1()) {
                        if (isConnect) {
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);//连接异常
                        }
                    } else {
                        if (!isConnect) {
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    // The connection state is updated first, then a stopping thread leaves before
                    // it takes any more data from the service. Data left unread there is available
                    // to the replacement thread.
                    if (!isRuning || generation != runGeneration) {
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()) {
                        // Any incoming data clears the timeout tally kept by the RECEIVE_timeout
                        // case.
                        Err_Count = 0;
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // Latin-1 maps each char from 0 to 255 to a single byte, so binary
                            // reply data survives the string round trip before it is hex-encoded.
                            // If that charset is unsupported, the raw string is stored instead.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) { recivedatas.add(temp); }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            synchronized (recivedatas) { recivedatas.add(recivedata); }
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The not-connected state is reported only when the loop ended because the service
                // asked to close, not when it ended through onPause or a newer generation.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    /**
     * Looks up all views, wires the pager pages, loads the initial stop animation and attaches the
     * listeners. The stop GIF here matches the initial Last_RunStatus of STOP.
     */
    private void intiview() {
        this.imbtn_forward = (ImageButton) findViewById(R.id.imbtn_forward);
        this.imbtn_reversal = (ImageButton) findViewById(R.id.imbtn_reversal);
        this.imbtn_forward_jog = (ImageButton) findViewById(R.id.imbtn_forward_jog);
        this.imbtn_reversal_jog = (ImageButton) findViewById(R.id.imbtn_reversal_jog);
        this.imbtn_decelerateStop = (ImageButton) findViewById(R.id.imbtn_decelerateStop);
        this.imbtn_fastStop = (ImageButton) findViewById(R.id.imbtn_fastStop);
        this.imbtn_freedomStop = (ImageButton) findViewById(R.id.imbtn_freedomStop);
        this.imbtn_RST = (ImageButton) findViewById(R.id.imbtn_RST);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        giv1 = (GifImageView) findViewById(R.id.gifbim_runstate);

        try {
            gifDrawable = new GifDrawable(getResources(), R.drawable.gifim_stop);
            giv1.setImageDrawable(gifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifDrawable.start();

        Button btn_goToCommunicationsGiven = (Button) findViewById(R.id.btn_goToCommunicationsGiven);
        Button btn_goToSelf_learning = (Button) findViewById(R.id.btn_goToSelf_learning);
        Button btn_goToBootSettings = (Button) findViewById(R.id.btn_goToBootSettings);

        LayoutInflater li = getLayoutInflater();
        // Both pages are inflated with no parent. ViewAdapter receives them as a list and pages
        // between them.
        View v1 = li.inflate(R.layout.layout_runcontrol_io1, null);
        View v2 = li.inflate(R.layout.layout_runcontrol_io2, null);

        ArrayList<View> pageview = new ArrayList<>();
        pageview.add(v1);
        pageview.add(v2);

        ViewAdapter runcontIO = new ViewAdapter(pageview);
        viewPager.setAdapter(runcontIO);

        // The indicator buttons are found on the inflated page views, not through the activity's
        // findViewById, because the pages are not in the activity layout until the pager attaches
        // them.
        this.DInPutStates1[0] = (Button) v1.findViewById(R.id.btn_X1_value);
        this.DInPutStates1[1] = (Button) v1.findViewById(R.id.btn_X2_value);
        this.DInPutStates1[2] = (Button) v1.findViewById(R.id.btn_X3_value);
        this.DInPutStates1[3] = (Button) v1.findViewById(R.id.btn_X4_value);
        this.DInPutStates1[4] = (Button) v1.findViewById(R.id.btn_X5_value);

        this.DInPutStates2[0] = (Button) v1.findViewById(R.id.btn_X6_value);
        this.DInPutStates2[1] = (Button) v1.findViewById(R.id.btn_X7_value);

        this.DOutPutStates1[0] = (Button) v1.findViewById(R.id.btn_Y1_value);
        this.DOutPutStates1[1] = (Button) v1.findViewById(R.id.btn_Y2_value);

        // The second page holds R1 and R2, filling DOutPutStates1 indices 2 and 3 behind Y1 and
        // Y2, and AI1 to AI3 at DInPutStates2 indices 2 to 4.
        this.DOutPutStates1[2] = (Button) v2.findViewById(R.id.btn_R1_value);
        this.DOutPutStates1[3] = (Button) v2.findViewById(R.id.btn_R2_value);
        this.DInPutStates2[2] = (Button) v2.findViewById(R.id.btn_AI1_value);
        this.DInPutStates2[3] = (Button) v2.findViewById(R.id.btn_AI2_value);
        this.DInPutStates2[4] = (Button) v2.findViewById(R.id.btn_AI3_value);

        this.tv_OutFreqvalue = (TextView) findViewById(R.id.tv_OutFreqvalue);
        this.tv_SetFreqvalue = (TextView) findViewById(R.id.tv_SetFreqvalue);
        this.tv_OutCurrentvalue = (TextView) findViewById(R.id.tv_OutCurrentvalue);
        this.tv_OutVolagevalue = (TextView) findViewById(R.id.tv_OutVolagevalue);
        this.tv_BusVoltagevalue = (TextView) findViewById(R.id.tv_BusVoltagevalue);
        this.tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        this.iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);

        this.iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
        this.tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);

        MyOnClickListener Click = new MyOnClickListener();
        btn_goToCommunicationsGiven.setOnClickListener(Click);//进入通信给定界面
        btn_goToSelf_learning.setOnClickListener(Click);//进入自学习界面
        btn_goToBootSettings.setOnClickListener(Click);//进入引导设置界面

        // One listener instance serves all eight buttons and tells them apart by view id. The jog
        // buttons are assigned twice with the same listener, and the second assignment replaces
        // the first.
        MyOnTouchListener viewTouch = new MyOnTouchListener();
        imbtn_forward_jog.setOnTouchListener(viewTouch);
        imbtn_reversal_jog.setOnTouchListener(viewTouch);
        imbtn_decelerateStop.setOnTouchListener(viewTouch);
        imbtn_fastStop.setOnTouchListener(viewTouch);
        imbtn_freedomStop.setOnTouchListener(viewTouch);
        imbtn_RST.setOnTouchListener(viewTouch);
        imbtn_forward.setOnTouchListener(viewTouch);
        imbtn_reversal.setOnTouchListener(viewTouch);
        imbtn_forward_jog.setOnTouchListener(viewTouch);
        imbtn_reversal_jog.setOnTouchListener(viewTouch);
    }

    /**
     * Debounced to one dialog per 1000 ms by ButtonUtils. The title names keyboard control for
     * CmdSource 0 and terminal control for 1; any other value leaves the title empty.
     */
    private void userPromptsDialog1() {
        if (!ButtonUtils.isNotFastDoubleClick(1000)) {
            return;
        }
        String title = "";
        if (CmdSource == 0) {
            title = getString(R.string.CurrentControlMode) + "：" + getString(R.string.KeyboardControl);
        } else if (1 == CmdSource) {
            title = getString(R.string.CurrentControlMode) + "：" + getString(R.string.TerminalControl);
        }
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(title);//标题
        alterDiaglog.setIcon(R.drawable.ic_warning);//图标

        alterDiaglog.setMessage(getString(R.string.ControlModeCannotControlDeviceByAPP) + "\n" + getString(R.string.NeedCommunicationControl) + "\n" + getString(R.string.WhetherChangeControlMode));
        alterDiaglog.setPositiveButton(R.string.Change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The change is queued only in state 0 or 6. It writes 2 to register 0x0002 with
                // function "06", and 2 is the CmdSource value that lets the buttons send commands.
                // States 1, 2, 4 and 5 show the running hint instead, and state 3 or any other
                // value does nothing.
                if (0 == MachineState || 6 == MachineState) {
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "06";
                    writeFuncode.funcHigh = "00";
                    writeFuncode.funcLow = "02";
                    writeFuncode.numbleHigh = "00";
                    writeFuncode.numbleLow = "02";
                    synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                } else if (0 < MachineState && MachineState <= 5 && 3 != MachineState) {
                    userHintDialog1();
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

    /**
     * Only informs the user. Its single button closes the dialog without queuing anything.
     */
    private void userHintDialog1() {
        String title = getString(R.string.VFDIsRunning);
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);

        alterDiaglog.setTitle(title);//标题
        alterDiaglog.setIcon(R.drawable.ic_warning);//图标

        alterDiaglog.setMessage(getString(R.string.DeviceCannotSetParameters) + "\n" + getString(R.string.VFDNeedSafeAndOperation));
        alterDiaglog.setNegativeButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alterDiaglog.show();

    }

    /**
     * Debounced like userPromptsDialog1. Confirming queues the value 1 to register 0x7000 with
     * function "41", which is the same frame the forward button queues.
     */
    private void userPromptsDialog2(final int RunDirection) {
        if (!ButtonUtils.isNotFastDoubleClick(1000)) {
            return;
        }
        String title = getString(R.string.DeviceInReadySelf_learning);
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(title);//标题
        alterDiaglog.setIcon(R.drawable.ic_warning);//图标

        alterDiaglog.setMessage(getString(R.string.ContinueWillSelf_learning) + "\n" + getString(R.string.WhetherStartSelf_learning));
        alterDiaglog.setPositiveButton(R.string.StartSelf_learning, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                writeFuncode.funCode = "41";
                writeFuncode.funcHigh = "70";
                writeFuncode.funcLow = "00";
                writeFuncode.numbleHigh = "00";
                writeFuncode.numbleLow = "01";
                synchronized (writebuffer) { writebuffer.add(writeFuncode); }
            }
        });
        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alterDiaglog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow calls the overridden finish, so it returns to the main menu. The other
        // two items open the fault monitor and Wi-Fi screens on top of this one.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_malfunction:
                Intent intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
                return true;
            case R.id.item_wificonnect:
                intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the main menu before finishing. Every path that calls finish, including the home
     * arrow, therefore lands on the main menu.
     */
    @Override
    public void finish() {
        Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }

    /**
     * @category 点击事件监听器，包括跳转功能
     */
    private class MyOnClickListener implements View.OnClickListener {
        /**
         * Debounced to one navigation per 1000 ms. The self-learning screen is told it was opened
         * from here through the ComeFrom extra.
         */
        @Override
        public void onClick(View v) {
            if (!ButtonUtils.isNotFastDoubleClick(1000)) {
                return;
            }
            Intent intent;
            int id = v.getId();
            switch (id) {
                case R.id.btn_goToCommunicationsGiven://进入通信给定界面
                    intent = new Intent(getApplicationContext(), CommunicationsGiven_Activity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_goToSelf_learning://进入自学习界面
                    intent = new Intent(getApplicationContext(), Self_Learning_1_Activity.class);
                    intent.putExtra("ComeFrom", "RunControl");
                    startActivity(intent);
                    break;
                case R.id.btn_goToBootSettings://进入引导设置界面
                    intent = new Intent(getApplicationContext(), BootSettings_Activity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * isRuning is set before the generation bump, so both new threads see true and capture the new
     * generation. Threads from an earlier resume stop on the bump even if they have not yet seen a
     * false isRuning.
     */
    @Override
    protected void onResume() {
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both loops stop on their next check. writebuffer and lastReadNumble are kept, so queued
        // commands and the read position carry over to the next resume.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinding leaves the service running, because onCreate also started it.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Sends drive commands as writes to register 0x7000 with function "41". The values are 1
     * forward, 2 reverse, 3 and 4 jog on press, 0B on jog release, 5, 6 and 7 for the three stops,
     * and 8 reset. Each event builds its own WriteFuncode, so queued entries are never shared.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // This check runs on every touch event, so a single press while disconnected shows the
            // toast on both press and release.
            if (!isConnect) {
                Toast.makeText(getApplicationContext(), R.string.WiFiNoConnect, Toast.LENGTH_SHORT).show();
                return false;
            }
            Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
            Message msg = new Message();
            switch (v.getId()) {
                case R.id.imbtn_forward://正转
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            imbtn_forward.setBackgroundResource(R.drawable.pb_keyboard_forward);

                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_forward.setBackgroundResource(R.drawable.pb_keyboard_forward_pressed);
                            // A direct command requires CmdSource 2. The self-learning flags are
                            // checked next, and after them the fault state 6. Only when all three
                            // checks pass is the command queued.
                            if (2 == CmdSource) {
                                if (Motor1SelfL || Motor2SelfL) {
                                    userPromptsDialog2(1);
                                } else {
                                    if (6 == MachineState) {
                                        msg.obj = getString(R.string.VFDIsFault) + "，" + getString(R.string.UnableOperate);
                                        msg.what = Updata_Toast;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        writeFuncode.funCode = "41";
                                        writeFuncode.funcHigh = "70";
                                        writeFuncode.funcLow = "00";
                                        writeFuncode.numbleHigh = "00";
                                        writeFuncode.numbleLow = "01";
                                        synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                                    }
                                }
                            } else {
                                userPromptsDialog1();
                            }

                            break;
                    }
                    break;
                case R.id.imbtn_reversal://反转
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            imbtn_reversal.setBackgroundResource(R.drawable.pb_keyboard_reverse);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_reversal.setBackgroundResource(R.drawable.pb_keyboard_reverse_pressed);
                            if (2 == CmdSource) {
                                if (Motor1SelfL || Motor2SelfL) {
                                    userPromptsDialog2(2);
                                } else {
                                    if (6 == MachineState) {
                                        msg.obj = getString(R.string.VFDIsFault) + "，" + getString(R.string.UnableOperate);
                                        msg.what = Updata_Toast;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        writeFuncode.funCode = "41";
                                        writeFuncode.funcHigh = "70";
                                        writeFuncode.funcLow = "00";
                                        writeFuncode.numbleHigh = "00";
                                        writeFuncode.numbleLow = "02";
                                        synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                                    }
                                }
                            } else {
                                userPromptsDialog1();
                            }
                            break;
                    }
                    break;
                case R.id.imbtn_forward_jog://正点动
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            imbtn_forward_jog.setBackgroundResource(R.drawable.pb_keyboard_forward_jog);
                            // The release frame 0B is queued whatever the source or state, even
                            // when the press only opened a dialog.
                            writeFuncode.funCode = "41";
                            writeFuncode.funcHigh = "70";
                            writeFuncode.funcLow = "00";
                            writeFuncode.numbleHigh = "00";
                            writeFuncode.numbleLow = "0B";
                            synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_forward_jog.setBackgroundResource(R.drawable.pb_keyboard_forward_jog_pressed);
                            if (2 == CmdSource) {
                                if (Motor1SelfL || Motor2SelfL) {
                                    userPromptsDialog2(2);
                                } else {
                                    if (6 == MachineState) {
                                        msg.obj = getString(R.string.VFDIsFault) + "，" + getString(R.string.UnableOperate);
                                        msg.what = Updata_Toast;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        writeFuncode.funCode = "41";
                                        writeFuncode.funcHigh = "70";
                                        writeFuncode.funcLow = "00";
                                        writeFuncode.numbleHigh = "00";
                                        writeFuncode.numbleLow = "03";
                                        synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                                    }
                                }
                            } else {
                                userPromptsDialog1();
                            }
                            break;
                    }
                    break;
                case R.id.imbtn_reversal_jog://反点动
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            imbtn_reversal_jog.setBackgroundResource(R.drawable.pb_keyboard_reverse_jog);
                            writeFuncode.funCode = "41";
                            writeFuncode.funcHigh = "70";
                            writeFuncode.funcLow = "00";
                            writeFuncode.numbleHigh = "00";
                            writeFuncode.numbleLow = "0B";
                            synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_reversal_jog.setBackgroundResource(R.drawable.pb_keyboard_reverse_jog_pressed);

                            if (2 == CmdSource) {
                                if (Motor1SelfL || Motor2SelfL) {
                                    userPromptsDialog2(2);
                                } else {
                                    if (6 == MachineState) {
                                        msg.obj = getString(R.string.VFDIsFault) + "，" + getString(R.string.UnableOperate);
                                        msg.what = Updata_Toast;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        writeFuncode.funCode = "41";
                                        writeFuncode.funcHigh = "70";
                                        writeFuncode.funcLow = "00";
                                        writeFuncode.numbleHigh = "00";
                                        writeFuncode.numbleLow = "04";
                                        synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                                    }
                                }
                            } else {
                                userPromptsDialog1();
                            }
                            break;
                    }
                    break;
                case R.id.imbtn_decelerateStop://减速停车
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:

                            imbtn_decelerateStop.setBackgroundResource(R.drawable.imbtn_deceleratestop);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_decelerateStop.setBackgroundResource(R.drawable.imbtn_deceleratestop_valid);

                            // Command source is checked first, so in source 2 the stop goes out
                            // even in a fault. The fault toast appears only when the source is not
                            // 2.
                            if (2 == CmdSource) {
                                writeFuncode.funCode = "41";
                                writeFuncode.funcHigh = "70";
                                writeFuncode.funcLow = "00";
                                writeFuncode.numbleHigh = "00";
                                writeFuncode.numbleLow = "05";
                                synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                            } else if (6 == MachineState) {
                                msg.obj = getString(R.string.VFDIsFault) + "，" + getString(R.string.UnableOperate);
                                msg.what = Updata_Toast;
                                mHandler.sendMessage(msg);
                            } else {
                                userPromptsDialog1();
                            }
                            break;
                    }
                    break;
                case R.id.imbtn_fastStop://快速停车
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:

                            imbtn_fastStop.setBackgroundResource(R.drawable.imbtn_faststop);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_fastStop.setBackgroundResource(R.drawable.imbtn_faststop_valid);

                            if (2 == CmdSource) {
                                writeFuncode.funCode = "41";
                                writeFuncode.funcHigh = "70";
                                writeFuncode.funcLow = "00";
                                writeFuncode.numbleHigh = "00";
                                writeFuncode.numbleLow = "06";
                                synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                            } else if (6 == MachineState) {
                                msg.obj = getString(R.string.VFDIsFault) + "，" + getString(R.string.UnableOperate);
                                msg.what = Updata_Toast;
                                mHandler.sendMessage(msg);
                            } else {
                                userPromptsDialog1();
                            }
                            break;
                    }
                    break;
                case R.id.imbtn_freedomStop://自由停车
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:

                            imbtn_freedomStop.setBackgroundResource(R.drawable.imbtn_freedomstop);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_freedomStop.setBackgroundResource(R.drawable.imbtn_freedomstop_valid);

                            // Free stop and reset are queued on press with no source or state
                            // check.
                            writeFuncode.funCode = "41";
                            writeFuncode.funcHigh = "70";
                            writeFuncode.funcLow = "00";
                            writeFuncode.numbleHigh = "00";
                            writeFuncode.numbleLow = "07";
                            synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                            break;
                    }
                    break;
                case R.id.imbtn_RST://复位
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:

                            imbtn_RST.setBackgroundResource(R.drawable.imbtn_rst);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            imbtn_RST.setBackgroundResource(R.drawable.imbtn_rst_valid);

                            writeFuncode.funCode = "41";
                            writeFuncode.funcHigh = "70";
                            writeFuncode.funcLow = "00";
                            writeFuncode.numbleHigh = "00";
                            writeFuncode.numbleLow = "08";
                            synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                            break;
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    }
}
