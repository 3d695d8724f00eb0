/*
 * Shows the fault state, output frequency and five motor parameters of a drive reached through
 * SocketService, and saves all parameters of the chosen motor to a file. Each resume starts two
 * background threads: one moves replies from the bound service into recivedatas as hex strings and
 * tracks the connection, the other sends queued writes first and otherwise steps through
 * readbuffer. Decoded replies go to mHandler, which updates the views and rebuilds readbuffer for
 * the motor type it reads. The isReading flag, taken through takeChannel, lets the polling thread
 * and the save thread hold the request/reply exchange one at a time. Saving runs from the save
 * button through a name dialog and a confirm dialog to readMotorFunc.
 */
package com.talravik.sineemobile.self_learning;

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
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.BootSettings.BootSettings_Activity;
import com.talravik.sineemobile.CommunicationsGiven.CommunicationsGiven_Activity;
import com.talravik.sineemobile.FileUtils.FileUtils;
import com.talravik.sineemobile.FileUtils.FunCodeSave;
import com.talravik.sineemobile.FileUtils.ReadFiles_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar.FunCode;
import com.talravik.sineemobile.Utils.Funvar.FuncodeState;
import com.talravik.sineemobile.Utils.Funvar.ReadFuncode;
import com.talravik.sineemobile.Utils.Funvar.WriteFuncode;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * State here is shared between the UI thread (mHandler, dialogs, spinner) and the receive, polling
 * and save threads; readbuffer, writebuffer and recivedatas are locked on themselves at most
 * access points.
 */
public class Self_Learning_2_Activity extends AppCompatActivity {
    private ImageView iv_currentFault, iv_wificonnect;
    private TextView tv_currentFault, tv_currentFreq;
    /**
     * Spinner position of the chosen motor: 0 means motor 1, anything else motor 2. It picks high
     * byte 01 or 0E for the type read, the saved parameter set and the confirm dialog title. It is
     * seeded from the intent extra before initview calls setSelection.
     */
    private int 
            MotorSelect = 0;
    /**
     * Five display slots that the polling thread fills from parameter replies and the UPDATA case
     * reads. Index 0..4 maps to the five labelled rows, whether the motor is asynchronous (low
     * bytes 09..0D) or synchronous (13..17). initview creates them empty.
     */
    private FuncodeState [] funcodeStates = new FuncodeState[5];
    /**
     * textViews holds the five value fields and textView_units the matching unit fields, both in
     * slot order, so UPDATA can pair each one with funcodeStates by index.
     */
    private ArrayList<TextView> textViews = new ArrayList<>(),textView_units = new ArrayList<>();
    //电机类型改变标志，0表示异步，1表示同步
    private int MotorType = 0;
    //现实数据用的控件
    TextView textView1,textView2,textView3,textView4,textView5;
    /**
     * What-codes for mHandler. The two groups, 0..6 here and 0x100..0x103 below, must not overlap,
     * because one switch dispatches them all.
     */
    private final int IS_Connect = 0, IS_NotConnect = 1, IV_currentFault = 2, RECEIVE_timeout = 3,
    WRTIE_err = 4, UPDATA_OUTFreq = 5,Connect_Err=6;
    /**
     * Counts RECEIVE_timeout notices. A good reply in the polling thread resets it to 0, and the
     * third notice in a row resets it and reports the connection as failed.
     */
    private int Err_Count = 0;
    private final int UPDATA = 0x100, UPDATA_Toast = 0x101, UPDATA_Motor1Type = 0x102, UPDATA_Motor2Type = 0x103;
    /**
     * Last state byte from the fault reply (arg2 of IV_currentFault). startLearningDialog branches
     * on it: 0 is treated as idle, 1..5 as running and 6 as faulted.
     */
    private int RunState = 0;
    /**
     * 读取列表
     */
    ArrayList<ReadFuncode> readbuffer = new ArrayList<>();

    /**
     * 写列表
     */
    ArrayList<WriteFuncode> writebuffer = new ArrayList<>();

    /**
     * Channel flag, true while one thread owns the request/reply exchange. takeChannel sets it
     * under a lock. During an exchange the polling thread also uses it as a got-reply flag,
     * because its 3 s timeout clears it.
     */
    private volatile boolean isReading = false;
    /**
     * End time of the last polling exchange, used to keep at least 10 ms between exchanges.
     */
    private long lastTime = 0;
    /**
     * Index of the next readbuffer entry to request. It advances under the readbuffer lock only
     * after a good reply, and it wraps to 0 when it reaches the list size.
     */
    private int lastReadNumble = 0;
    /**
     * Binder of SocketService. It is set when the bind completes and cleared on disconnect, and
     * startReadThread waits for it to become non-null.
     */
    private SocketService.mBinder myservice;
    /**
     * Reply inbox. The receive thread appends to it, the polling thread clears it and takes
     * element 0, and FunCodeSave is handed this same list. Entries are hex strings of the received
     * bytes.
     */
    private ArrayList<String> recivedatas = new ArrayList<>();
    /**
     * Connection state as last seen by the receive thread. mHandler is messaged only when it
     * changes, and both the polling thread and the save button require it to be true.
     */
    private boolean isConnect = false;
    /**
     * Cleared in onPause so both background loops end and timeout toasts are dropped; onResume
     * sets it again.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised in onResume, so a polling thread from an earlier resume exits.
     */
    private volatile int runGeneration = 0;
    /**
     * Stores the binder for the threads. startReadThread waits for this assignment, and the
     * polling thread sends only after isConnect turns true, which in turn needs the binder.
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
     * Uses the looper of the thread that builds the activity, so every view update from the
     * background threads goes through these messages. It also rebuilds readbuffer after a
     * motor-type reply, which is why that list is locked here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int state = msg.what;
            switch (state) {
                case IS_Connect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault:
                    // The fault icon shows when the fault byte is non-zero or the state byte is 6.
                    // For example, arg1 0 with arg2 3 shows no fault, but still records RunState 3
                    // below.
                    if (msg.arg1 != 0 || msg.arg2 == 6) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    RunState = msg.arg2;
                    break;
                case RECEIVE_timeout:
                    // Notices that arrive after onPause are ignored. For example, three notices
                    // from the polling thread, each at least 10 s apart, make the third one call
                    // ServiceConnectErr and switch the icons to the connection-error look.
                    if(isRuning){
                        Toast.makeText(Self_Learning_2_Activity.this, R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if (Err_Count >= 3) {
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err:
                    Toast.makeText(Self_Learning_2_Activity.this, R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_OUTFreq:
                    FuncodeState funcodeState = (FuncodeState) msg.obj;
                    // The number of decimal places comes from the reply's Dotbits attribute, so
                    // the frequency is shown at the precision the reply carries.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    break;
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case UPDATA:
                    // The polling thread sends this only after slot 4 arrives, by which point
                    // slots 0..3 of the same cycle have been filled. Each row takes its value and
                    // its unit from the same slot.
                    for ( int i=0; i<5; i++ ) {
                        DecimalFormat decimalFormat = DataProcessing.get17DecimalFormat(funcodeStates[i].funcodeaAttribute.Dotbits);
                        TextView textView = textViews.get(i);
                        textView.setText(decimalFormat.format(funcodeStates[i].ActualValue));
                        TextView textView_unit = textView_units.get(i);
                        textView_unit.setText(funcodeStates[i].funcodeaAttribute.Unit);
                    }
                    break;
                case UPDATA_Motor1Type:
                    FuncodeState funcodeState1 = (FuncodeState)msg.obj;
                    // 电机类型不为 0 或 1 时为同步电机
                    if(0.0 != funcodeState1.ActualValue && 1.0 != funcodeState1.ActualValue){
                        // 把电机类型改为同步并且更新读列表
                        textView1.setText(getString(R.string.StatorResistanceOfSynchronousMotor));
                        textView2.setText(getString(R.string.D_axisInductanceOfSynchronousMotor));
                        textView3.setText(getString(R.string.Q_axisInductanceOfSynchronousMotor));
                        textView4.setText(getString(R.string.CounterElectromotiveForceOfSynchronousMotor));
                        textView5.setText(getString(R.string.InitialElectricalAngleOfSynchronousMotor));
                        MotorType = 1;
                        // Locked because the polling thread indexes and wraps this same list from
                        // its own thread.
                        synchronized (readbuffer) {
                            readbuffer.clear();
                            addreadbuffer();
                            //往读列表中加入同步电机读取的参数
                            addSynReadBuffer1();
                        }
                    }
                    // 异步电机
                    else{
                        textView1.setText(getString(R.string.AsynRs));
                        textView2.setText(getString(R.string.AsynRr));
                        textView3.setText(getString(R.string.AsynLl));
                        textView4.setText(getString(R.string.AsynLm));
                        textView5.setText(getString(R.string.AsynIo));
                        MotorType = 0;
                        synchronized (readbuffer) {
                            readbuffer.clear();
                            addreadbuffer();
                            addAsynReadBuffer1();
                        }
                    }
                    break;
                case UPDATA_Motor2Type:
                    FuncodeState funcodeState2 = (FuncodeState)msg.obj;
                    // 电机类型不为 0 或 1 时为同步电机
                    if(0.0 != funcodeState2.ActualValue && 1.0 != funcodeState2.ActualValue){
                        // 把电机类型改为同步并且更新读列表
                        textView1.setText(getString(R.string.StatorResistanceOfSynchronousMotor));
                        textView2.setText(getString(R.string.D_axisInductanceOfSynchronousMotor));
                        textView3.setText(getString(R.string.Q_axisInductanceOfSynchronousMotor));
                        textView4.setText(getString(R.string.CounterElectromotiveForceOfSynchronousMotor));
                        textView5.setText(getString(R.string.InitialElectricalAngleOfSynchronousMotor));
                        MotorType = 1;
                        synchronized (readbuffer) {
                            readbuffer.clear();
                            addreadbuffer();
                            //往读列表中加入同步电机读取的参数
                            addSynReadBuffer2();
                        }
                    }
                    // 异步电机
                    else{
                        textView1.setText(R.string.AsynRs);
                        textView2.setText(R.string.AsynRr);
                        textView3.setText(R.string.AsynLl);
                        textView4.setText(R.string.AsynLm);
                        textView5.setText(R.string.AsynIo);
                        MotorType = 0;
                        synchronized (readbuffer) {
                            readbuffer.clear();
                            addreadbuffer();
                            addAsynReadBuffer2();
                        }
                    }
                    break;
                case UPDATA_Toast:
                    // obj carries the finished message text, for example an exception string or
                    // the read-failure text from the save thread.
                    String data = msg.obj.toString();
                    Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);// 设置Home键可用
        }
        // The binding supplies the binder for the threads. startService also keeps the service in
        // the started state, so unbinding in onDestroy does not by itself end it.
        Intent bindintent = new Intent(this, SocketService.class);
        bindService(bindintent, serviceConnection, BIND_AUTO_CREATE);
        startService(bindintent);

        setContentView(R.layout.activity_self_learning_2);

        Intent intent = getIntent();
        // Both extras default to 0 when absent. MotorSelect must be set before initview, because
        // initview selects that spinner row.
        int F0002 = intent.getIntExtra("F0002", 0);
        MotorSelect = intent.getIntExtra("MotorSelect", 0);

        // F0002 不为 2 时写入 F00.02
        if (F0002 != 2) {
            // Queues a write with function string 06 at 00/02, with the value taken from
            // DataUtils.intTohex(F0002). The polling thread sends queued writes before any read,
            // so this goes out first. For example, with no extra F0002 is 0, which is not 2, so
            // the write is queued with 0.
            WriteFuncode writeFuncode2 = new WriteFuncode();
            writeFuncode2.funCode = "06";
            writeFuncode2.funcHigh = "00";
            writeFuncode2.funcLow = "02";
            writeFuncode2.numbleHigh = "00";
            writeFuncode2.numbleLow = DataUtils.intTohex(F0002);
            writebuffer.add(writeFuncode2);
        }

        // initview creates funcodeStates and the view lists that the handler and the polling
        // thread index later.
        initview();
        // Initial read list: fault (72/00), frequency (12/00), then the selected motor's type
        // read, 3 entries in all.
        addreadbuffer();

        if (MotorSelect == 0) {
            addMotor1ReadBuffer();
        } else {
            addMotor2ReadBuffer();
        }

    }

    // 读故障状态和输出频率
    private void addreadbuffer() {
        // Each request asks for a count of 00 01. The handler rebuild also calls this method, so
        // these two reads always come first in the list.
        ReadFuncode readFuncode1 = new ReadFuncode();
        readFuncode1.funcHigh = "72";
        readFuncode1.funcLow = "00";
        readFuncode1.funCode = "03";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        readbuffer.add(readFuncode1);

        ReadFuncode readFuncode2 = new ReadFuncode();
        readFuncode2.funcHigh = "12";
        readFuncode2.funcLow = "00";
        readFuncode2.funCode = "17";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        readbuffer.add(readFuncode2);
    }

    // 读电机1类型
    private void addMotor1ReadBuffer() {
        // The reply to this request is handled as case 0x0100, which makes the handler rebuild the
        // list with motor 1's parameter reads.
        ReadFuncode readFuncode3 = new ReadFuncode();
        readFuncode3.funCode = "17";
        readFuncode3.funcHigh = "01";
        readFuncode3.funcLow = "00";
        readFuncode3.numblerHigh = "00";
        readFuncode3.numblerLow = "01";
        readbuffer.add(readFuncode3);
    }

    // 读电机2类型
    private void addMotor2ReadBuffer() {
        // Same as addMotor1ReadBuffer but with high byte 0E; its reply is handled as case 0x0E00.
        ReadFuncode readFuncode3 = new ReadFuncode();
        readFuncode3.funCode = "17";
        readFuncode3.funcHigh = "0E";
        readFuncode3.funcLow = "00";
        readFuncode3.numblerHigh = "00";
        readFuncode3.numblerLow = "01";
        readbuffer.add(readFuncode3);
    }

    //逐个向读列表中加入电机1的5个异步电机参数,低字节从9加起到13
    private  void addAsynReadBuffer1(){
        // For example, i = 0..4 gives low values 9..13. The polling switch receives these as
        // 0x0109..0x010D and stores them in slots 0..4.
        ReadFuncode [] AsynReadFuncodes = new ReadFuncode[5];
        for(int i=0; i<5; i++){
            AsynReadFuncodes[i] = new ReadFuncode();
            AsynReadFuncodes[i].funCode = "17";
            AsynReadFuncodes[i].funcHigh = "01";
            AsynReadFuncodes[i].funcLow = DataUtils.intTohex(i+9);
            AsynReadFuncodes[i].numblerHigh = "00";
            AsynReadFuncodes[i].numblerLow = "01";
            readbuffer.add(AsynReadFuncodes[i]);
        }
    }
    //逐个向读列表中加入电机1的5个同步电机参数,低字节从19加起到23
    private  void addSynReadBuffer1(){
        // i = 0..4 gives low values 19..23. The polling switch matches these as cases
        // 0x0113..0x0117 and stores them in slots 0..4.
        ReadFuncode [] SynReadFuncodes = new ReadFuncode[5];
        for(int i=0; i<5; i++){
            SynReadFuncodes[i] = new ReadFuncode();
            SynReadFuncodes[i].funCode = "17";
            SynReadFuncodes[i].funcHigh = "01";
            SynReadFuncodes[i].funcLow = DataUtils.intTohex(i+19);
            SynReadFuncodes[i].numblerHigh = "00";
            SynReadFuncodes[i].numblerLow = "01";
            readbuffer.add(SynReadFuncodes[i]);
        }
    }

    //逐个向读列表中加入电机2的5个异步电机参数,低字节从9加起到13
    private  void addAsynReadBuffer2(){
        // Motor 2 counterpart of addAsynReadBuffer1. Replies arrive as 0x0E09..0x0E0D and share
        // slots 0..4 with motor 1.
        ReadFuncode [] AsynReadFuncodes = new ReadFuncode[5];
        for(int i=0; i<5; i++){
            AsynReadFuncodes[i] = new ReadFuncode();
            AsynReadFuncodes[i].funCode = "17";
            AsynReadFuncodes[i].funcHigh = "0E";
            AsynReadFuncodes[i].funcLow = DataUtils.intTohex(i+9);
            AsynReadFuncodes[i].numblerHigh = "00";
            AsynReadFuncodes[i].numblerLow = "01";
            readbuffer.add(AsynReadFuncodes[i]);
        }
    }
    //逐个向读列表中加入电机2的5个同步电机参数,低字节从19加起到23
    private  void addSynReadBuffer2(){
        // Motor 2 counterpart of addSynReadBuffer1. Replies arrive as 0x0E13..0x0E17 in the same
        // five slots.
        ReadFuncode [] SynReadFuncodes = new ReadFuncode[5];
        for(int i=0; i<5; i++){
            SynReadFuncodes[i] = new ReadFuncode();
            SynReadFuncodes[i].funCode = "17";
            SynReadFuncodes[i].funcHigh = "0E";
            SynReadFuncodes[i].funcLow = DataUtils.intTohex(i+19);
            SynReadFuncodes[i].numblerHigh = "00";
            SynReadFuncodes[i].numblerLow = "01";
            readbuffer.add(SynReadFuncodes[i]);
        }
    }

    private void initview() {
        iv_currentFault = findViewById(R.id.iv_currentFault);
        iv_wificonnect = findViewById(R.id.iv_wificonnect);
        tv_currentFault = findViewById(R.id.tv_currentFault);
        tv_currentFreq = findViewById(R.id.tv_currentFreq);
        Button btn_goToRuncontrol, btn_goToCommunicationsGiven, btn_goToBootSettings, btn_SaveParameters, btn_ReadParameters;
        btn_goToRuncontrol = findViewById(R.id.btn_goToRuncontrol);
        btn_goToCommunicationsGiven = findViewById(R.id.btn_goToCommunicationsGiven);
        btn_goToBootSettings = findViewById(R.id.btn_goToBootSettings);
        btn_SaveParameters = findViewById(R.id.btn_SaveParameters);
        btn_ReadParameters = findViewById(R.id.btn_ReadParameters);

        // 选择电机（ Spinner ）
        Spinner Sp_selectMotor = findViewById(R.id.Sp_selectMotor);

        // Spinner rows: position 0 is motor 1 and position 1 is motor 2, matching MotorSelect.
        String[] motorArray = new String[2];
        motorArray[0] = getString(R.string.Motor) + "1";
        motorArray[1] = getString(R.string.Motor) + "2";
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_activated_1, motorArray);

        Sp_selectMotor.setAdapter(arrayAdapter);
        Sp_selectMotor.setSelection(MotorSelect);
        Sp_selectMotor.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only MotorSelect changes here. The read list moves to the other motor when the
                // polling thread next wraps and re-adds the type read, and the save dialogs read
                // the value when they run.
                MotorSelect = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 按键监听对象
        MyonClickListener myonClickListener = new MyonClickListener();
        btn_goToRuncontrol.setOnClickListener(myonClickListener);
        btn_goToCommunicationsGiven.setOnClickListener(myonClickListener);
        btn_goToBootSettings.setOnClickListener(myonClickListener);
        btn_SaveParameters.setOnClickListener(myonClickListener);
        btn_ReadParameters.setOnClickListener(myonClickListener);

        //现实五个变量的标签
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        textView4 = findViewById(R.id.textView4);
        textView5 = findViewById(R.id.textView5);



        // Rs ， Rr ， Ll ， Lm ， I0
        TextView tv_AsynRs, tv_AsynRr, tv_AsynLl, tv_AsynLm, tv_AsynIo;
        tv_AsynRs = findViewById(R.id.tv_AsynRs);
        tv_AsynRr = findViewById(R.id.tv_AsynRr);
        tv_AsynLl = findViewById(R.id.tv_AsynLl);
        tv_AsynLm = findViewById(R.id.tv_AsynLm);
        tv_AsynIo = findViewById(R.id.tv_AsynIo);
        textViews.add(tv_AsynRs);
        textViews.add(tv_AsynRr);
        textViews.add(tv_AsynLl);
        textViews.add(tv_AsynLm);
        textViews.add(tv_AsynIo);

        TextView tv_unit1, tv_unit2, tv_unit3, tv_unit4, tv_unit5;
        tv_unit1 = findViewById(R.id.tv_unit1);
        tv_unit2 = findViewById(R.id.tv_unit2);
        tv_unit3 = findViewById(R.id.tv_unit3);
        tv_unit4 = findViewById(R.id.tv_unit4);
        tv_unit5 = findViewById(R.id.tv_unit5);
        textView_units.add(tv_unit1);
        textView_units.add(tv_unit2);
        textView_units.add(tv_unit3);
        textView_units.add(tv_unit4);
        textView_units.add(tv_unit5);

        // The slots must exist before the polling thread writes into them and before UPDATA reads
        // them.
        for(int i = 0 ;i < 5;i ++) {
            funcodeStates[i] = new FuncodeState();
        }

    }

    /**
     * 保存电机参数的函数
     * @param filesname 已有的文件
     */
    private void saveMotorParameters(ArrayList<String> filesname) {
        // Copied into a final local so the dialog's listener can use it.
        final ArrayList<String> filesname_in = filesname;
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(getString(R.string.ImportFileName));
        final EditText edit = new EditText(getApplicationContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        // 生成一个yyMMdd_HHmm格式的字符串
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd_HHmm", Locale.getDefault());
        String filename = simpleDateFormat.format(new Date());
        // The default name is motorAll_ plus the timestamp plus .xml, and the user may edit it.
        edit.setText("motorAll_" + filename + ".xml");
        edit.setHintTextColor(getResources().getColor(R.color.color279c));
        edit.setTextColor(getResources().getColor(R.color.black));

        alterDiaglog.setView(edit);
        alterDiaglog.setCancelable(false);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The input is trimmed, then compared exactly and case-sensitively with the
                // existing names. An empty name or a match only shows a toast, and the dialog
                // closes either way; a new name moves on to the confirm dialog.
                String filename = edit.getText().toString().trim();
                if (!filename.isEmpty()) {
                    boolean haveExist = false;
                    for (String temp : filesname_in) {
                        if (temp.equals(filename)) {
                            Toast.makeText(getApplicationContext(), R.string.FileNameExists, Toast.LENGTH_LONG).show();
                            haveExist = true;
                            break;
                        }
                    }
                    if(!haveExist){
                        startLearningDialog(filename);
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


    /**
     * 弹出一个对话框询问是否执行学习操作。
     */
    private void startLearningDialog(String filename) {
        final String INPUT_filename = filename;
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        if (MotorSelect == 0) {
            alterDiaglog.setTitle(R.string.SavedAllParametersOfMotor1);
        } else {
            alterDiaglog.setTitle(R.string.SavedAllParametersOfMotor2);
        }
        // The message depends on RunState. For a value outside 0..6 no message is set, and Start
        // then does nothing.
        if (RunState == 0) {
            alterDiaglog.setIcon(R.drawable.ic_nofault1);
            alterDiaglog.setMessage(getString(R.string.VFDNeedSafe) + "\n"
                    + getString(R.string.MakeSureFunCodeCorrectly) + "\n"
                    + getString(R.string.WriteOrNot));
        } else if (RunState >= 1 && RunState <= 5) {
            alterDiaglog.setIcon(R.drawable.ic_warning);
            alterDiaglog.setMessage(getString(R.string.VFDIsRunning) + "\n"
                    + getString(R.string.VFDNeedSafeAndOperation) + "\n"
                    + getString(R.string.ClickConfirm) + "," + getString(R.string.ToStop));
        } else if (6 == RunState) {
            alterDiaglog.setIcon(R.drawable.ic_warning);
            alterDiaglog.setMessage(getString(R.string.VFDIsFault) + "\n"
                    + getString(R.string.VFDNeedSafeAndOperation));
        }
        alterDiaglog.setPositiveButton(R.string.Start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the idle state reads and saves. States 1..5 queue a stop write instead and
                // 6 does nothing, so the user must press Start again once the drive reports 0.
                if (RunState == 0) {
                    final ArrayList<FunCode> funCodes = new ArrayList<>();
                    String funcHigh;
                    // 根据电机选择决定
                    if (MotorSelect == 0) {
                        funcHigh = "01";
                    } else {
                        funcHigh = "0E";
                    }
                    // 根据索引添加所需要读取的FunCode，低字节 0 ~ 23
                    for (int i = 0; i < 24; i++) {
                        // Each FunCode carries only an address. The high byte comes from
                        // MotorSelect at click time; for example, motor 2 gives high 0E with low
                        // values 0..23.
                        FunCode funCode = new FunCode();
                        funCode.funcHigh = funcHigh;
                        funCode.funcLow = DataUtils.intTohex(i);
                        funCodes.add(funCode);
                        Log.i("Self_Learning2", "FunCde: " + funCode.funcHigh + "." + funCode.funcLow);
                    }
                    readMotorFunc(INPUT_filename, funCodes);
                } else if (RunState >= 1 && RunState <= 5) {
                    // 运行中则发送停机命令
                    WriteFuncode writeFuncode = new WriteFuncode();
                    // A write with function string 41 to 70/00 and value 00 05. It is queued under
                    // the writebuffer lock, and the polling thread sends it ahead of any read.
                    writeFuncode.funCode = "41";
                    writeFuncode.funcHigh = "70";
                    writeFuncode.funcLow = "00";
                    writeFuncode.numbleHigh = "00";
                    writeFuncode.numbleLow = "05";
                    synchronized (writebuffer) {
                        writebuffer.add(writeFuncode);
                    }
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
     * 读取并保存变频器电机参数的函数 (Thread)
     *
     * @param funCodes 功能码对象
     */
    private void readMotorFunc(final String filename, final ArrayList<FunCode> funCodes) {
        // The dialog is indeterminate; the background thread closes it with cancel() at the end of
        // both outcomes.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.ParametersReadAndSaved) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.ReadAndSave));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Spins in 1 ms steps until the channel is free. The polling thread is then idle
                // and will not clear recivedatas while FunCodeSave uses it, and the channel stays
                // held until the save ends.
                while (true) {
                    if (!takeChannel()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // FunCodeSave gets the same recivedatas list that the receive thread fills, so the
                // replies to its 24 requests arrive there.
                final FunCodeSave funCodeSave = new FunCodeSave(funCodes, myservice, recivedatas);
                funCodeSave.start();
                // 等待保存状态离开 0 和 1
                while (true) {
                    // Polls every 2 ms and ends only when getSave_state() is neither SAVE_Reading
                    // nor SAVE_Init. The next branch treats SAVE_Succeed as success and every
                    // other end state as a failed read.
                    if (funCodeSave.SAVE_Reading != funCodeSave.getSave_state() && funCodeSave.getSave_state() != funCodeSave.SAVE_Init) {
                        break;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (funCodeSave.SAVE_Succeed == funCodeSave.getSave_state()) {
                    ArrayList<FuncodeState>funcodeStates = funCodeSave.getFuncodeStates();
                    funCodeSave.closeFunCodeSave();
                    // Released before the file is written so polling resumes at once. A file error
                    // is logged and shown in a toast.
                    isReading = false;
                    FileUtils utils = new FileUtils();
                    try {
                        // The file goes into the AllMotorParameters folder under the chosen name.
                        // The save button lists that same folder for duplicates, and
                        // ReadFiles_Activity opens it.
                        FileOutputStream fileOutputStream = utils.getFileOutputStream(Self_Learning_2_Activity.this, "AllMotorParameters", filename);
                        utils.saveFunCodesValue(fileOutputStream, funcodeStates);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.obj = e.toString();
                        message.what = UPDATA_Toast;
                        mHandler.sendMessage(message);
                    }
                } else {
                    // The channel must be released on this path too, or the polling thread could
                    // never take it again.
                    funCodeSave.closeFunCodeSave();
                    isReading = false;
                    Message message = new Message();
                    message.obj = getString(R.string.VFDInfoReadFail) + "，" + getString(R.string.CheckNet);
                    message.what = UPDATA_Toast;
                    mHandler.sendMessage(message);
                }
                progressDialog.cancel();
            }
        }).start();
    }

    /**
     * Synchronized test-and-set on isReading: it sets the flag and returns true only if the flag
     * was clear, so only one of the polling and save threads holds the channel. Holders release it
     * by writing false directly.
     */
    private synchronized boolean takeChannel() {
        if (isReading) {
            return false;
        }
        isReading = true;
        return true;
    }

    /**
     * 启动接收thread
     */
    private void startReadThread() {
        new Thread() {
            @Override
            public void run() {
                // Binding completes asynchronously, so this waits in 5 ms steps for
                // onServiceConnected.
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs until the service reports that the socket must close. Each pass updates the
                // connection state, then moves at most one received message into recivedatas.
                while (!myservice.socketIsNeedclose()) {
                    // 检测连接是否断开
                    if (myservice.socketIsclose1()) {
                        // Messages go out only when the state changes. For example, a drop after
                        // being connected sends one Connect_Err, not one per 5 ms pass.
                        if (isConnect) {
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    } else {
                        if (!isConnect) {
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    // Checked after the connection update, so a paused activity leaves without
                    // sending IS_NotConnect.
                    if (!isRuning) {
                        break;
                    }
                    // 获取信息并解析
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each char to a single byte, so bytesToHexString
                            // turns the raw reply back into the hex form that the polling thread
                            // decodes with hexToByteArray.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) {
                                recivedatas.add(temp);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            recivedatas.add(recivedata);
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 出现断开连接
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();

    }

    /**
     * 当程序开始运行时，启动读取线程
     */
    private void readingThread() {
        // For example, two resumes give generation 1 and then 2. The first thread, still in its
        // sleep, finds 1 != 2 on its next check and ends, even though isRuning is true again.
        final int generation = runGeneration;
        new Thread() {
            @Override
            public void run() {
                // Time of the last timeout notice. A fresh thread starts at 0, so it reports its
                // first timeout at once.
                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {
                    // 每 10ms 读写一次
                    if (System.currentTimeMillis() - lastTime >= 10 && isConnect && takeChannel()) {
                        // Old replies are dropped before sending, so the wait below sees only the
                        // reply to this request.
                        synchronized (recivedatas) {
                            recivedatas.clear();
                        }
                        // Writes take priority. While writebuffer has entries, one is sent per
                        // exchange and the read cycle pauses, and entries go out in queue order
                        // from index 0.
                        if (writebuffer.size() > 0) {
                            // 写线
                            WriteFuncode writeFuncode;
                            synchronized (writebuffer) {
                                writeFuncode = writebuffer.get(0);
                                writebuffer.remove(0);
                            }
                            try {
                                String data = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(data);

                                long write_time = System.currentTimeMillis();
                                // Waits in 2 ms steps, up to 3 s, for the receive thread to add a
                                // reply. On expiry isReading is cleared, which the check below
                                // reads as no reply.
                                while (recivedatas.size() == 0) {
                                    // 超过3s
                                    if (System.currentTimeMillis() - write_time > 3000) {
                                        isReading = false;
                                        break;
                                    } else {
                                        Thread.sleep(2);
                                    }
                                }
                                if (isReading) {
                                    // A write reply only goes through the frame check; its data is
                                    // not used.
                                    Err_Count = 0;
                                    // 处理读取到的数据
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    // 数据帧有错误
                                    if (DataProcessing.FramesIsErr(recdata_byte) != 0) {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    // 十秒内只提示一次接收超时
                                    if (System.currentTimeMillis() - timeout_time > 10 * 1000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(WRTIE_err);
                            }

                        } else if (readbuffer.size() > 0) {
                            // 读线
                            ReadFuncode funcode;
                            synchronized (readbuffer) {
                                // The entry is read in place, not removed. lastReadNumble moves on
                                // only after a good reply, so a timeout, bad frame or exception
                                // repeats the same request next time.
                                funcode = readbuffer.get(lastReadNumble);
                            }
                            try {
                                String data = DataProcessing.ReadFramesPrepare(funcode);
                                myservice.sendMessage(data);

                                long read_time = System.currentTimeMillis();
                                while (recivedatas.size() == 0) {
                                    // 超过3s
                                    if (System.currentTimeMillis() - read_time > 3000) {
                                        isReading = false;
                                        break;
                                    } else {
                                        Thread.sleep(1);
                                    }
                                }

                                if (isReading) {
                                    Err_Count = 0;
                                    // 处理读取到的数据
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] data1 = DataUtils.hexToByteArray(recivedata);
                                    // A non-zero Err drops the reply without a toast and keeps the
                                    // index, unlike writes, which show one.
                                    int Err = DataProcessing.FramesIsErr(data1);
                                    // 数据帧没有问题
                                    if (Err == 0) {
                                        byte[] recdata_byte140 = DataProcessing.FramesDecaptitating(data1);
                                        // Rebuilds the address from the request strings, not from
                                        // the reply, to decide where the value goes. For example,
                                        // request 0E/00 is handled by case 0x0E00.
                                        int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh),
                                                DataUtils.hexToByte(funcode.funcLow));

                                        switch (funcode_i) {
                                            // 电机 1 类型
                                            case 0x0100:
                                                FuncodeState funcodeState1State;
                                                funcodeState1State = new FuncodeState();
                                                Message msg1State = new Message();
                                                funcodeState1State.ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeState1State.funcodeaAttribute = DataProcessing
                                                        .get17FuncodeaAttribute(recdata_byte140);
                                                msg1State.what = UPDATA_Motor1Type;
                                                msg1State.obj = funcodeState1State;
                                                mHandler.sendMessage(msg1State);
                                                break;

                                            // 故障代码
                                            case 0x7200:
                                                Message msg = new Message();
                                                msg.what = IV_currentFault;
                                                // Bytes 3 and 4 of the trimmed frame become the
                                                // fault and state values. Java bytes are signed, so
                                                // a byte above 0x7F arrives as a negative int.
                                                msg.arg1 = recdata_byte140[3];
                                                msg.arg2 = recdata_byte140[4];
                                                mHandler.sendMessage(msg);
                                                break;
                                            // 电机 2 类型
                                            case 0x0E00:
                                                FuncodeState funcodeState2State;
                                                funcodeState2State = new FuncodeState();
                                                Message msg2State = new Message();
                                                funcodeState2State.ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeState2State.funcodeaAttribute = DataProcessing
                                                        .get17FuncodeaAttribute(recdata_byte140);
                                                msg2State.what = UPDATA_Motor2Type;
                                                msg2State.obj = funcodeState2State;
                                                mHandler.sendMessage(msg2State);
                                                break;
                                            // 输出频率
                                            case 0x1200:
                                                Message msgfreq = new Message();
                                                FuncodeState funcodeState = new FuncodeState();
                                                funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeState.funcodeaAttribute = DataProcessing
                                                        .get17FuncodeaAttribute(recdata_byte140);
                                                msgfreq.what = UPDATA_OUTFreq;
                                                msgfreq.obj = funcodeState;
                                                mHandler.sendMessage(msgfreq);
                                                break;

                                            //Motor1 Rs
                                            case 0x0109:
                                            //Motor2 Rs
                                            case 0x0E09:
                                                // Motor 1 and motor 2 replies share a slot, since
                                                // only one motor's parameters are in the list at a
                                                // time.
                                                funcodeStates[0].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[0].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[0].funcHigh = "01";
                                                funcodeStates[0].funcLow = "09";
                                                break;
                                            //Motor1 Rr
                                            case 0x010A:
                                            //Motor2 Rr
                                            case 0x0E0A:
                                                funcodeStates[1].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[1].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[1].funcHigh = "01";
                                                funcodeStates[1].funcLow = "10";
                                                break;
                                            //Motor1 L1
                                            case 0x010B:
                                            //Motor2 L1
                                            case 0x0E0B:
                                                funcodeStates[2].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[2].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[2].funcHigh = "01";
                                                funcodeStates[2].funcLow = "0B";
                                                break;
                                            //Motor1 Lm
                                            case 0x010C:
                                            //Motor2 Lm
                                            case 0x0E0C:
                                                funcodeStates[3].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[3].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[3].funcHigh = "01";
                                                funcodeStates[3].funcLow = "0B";
                                                break;
                                            //Motor1 I0
                                            case 0x010D:
                                            //Motor2 I0
                                            case 0x0E0D:
                                                funcodeStates[4].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[4].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[4].funcHigh = "01";
                                                funcodeStates[4].funcLow = "0D";
                                                //将最后一个参数读完则发送信息到handler通知更新界面
                                                mHandler.sendEmptyMessage(UPDATA);
                                                break;

                                            //同步电机的Rs
                                            case 0x0113:
                                            case 0x0E13:
                                                funcodeStates[0].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[0].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[0].funcHigh = "01";
                                                funcodeStates[0].funcLow = "13";
                                                break;
                                            //同步电机d轴电感量
                                            case 0x0114:
                                            case 0x0E14:
                                                funcodeStates[1].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[1].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[1].funcHigh = "01";
                                                funcodeStates[1].funcLow = "14";
                                                break;
                                            //同步电机Q轴电感量
                                            case 0x0115:
                                            case 0x0E15:
                                                funcodeStates[2].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[2].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[2].funcHigh = "01";
                                                funcodeStates[2].funcLow = "15";
                                                break;
                                            //同步电机反电势常数
                                            case 0x0116:
                                            case 0x0E16:
                                                funcodeStates[3].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[3].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[3].funcHigh = "01";
                                                funcodeStates[3].funcLow = "16";
                                                break;
                                            //同步电机初始电角度
                                            case 0x0117:
                                            case 0x0E17:
                                                funcodeStates[4].ActualValue = DataProcessing.get17ActualValue(recdata_byte140);
                                                funcodeStates[4].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte140);
                                                funcodeStates[4].funcHigh = "01";
                                                funcodeStates[4].funcLow = "17";
                                                // Slot 4 ends both parameter sets, so UPDATA is sent
                                                // here just as in the asynchronous case.
                                                mHandler.sendEmptyMessage(UPDATA);
                                                break;
                                        }

                                        // For example, with the 7-entry list, index 6 advances to
                                        // 7, which equals the size. The list is then cut to the
                                        // single type read for the current MotorSelect, and that
                                        // reply makes the handler rebuild the full list, so every
                                        // cycle rechecks the motor type.
                                        synchronized (readbuffer) {
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                                readbuffer.clear();
                                                if (MotorSelect == 0) {
                                                    addMotor1ReadBuffer();
                                                } else {
                                                    addMotor2ReadBuffer();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // 十秒内只提示一次接收超时
                                    if (System.currentTimeMillis() - timeout_time > 10 * 1000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Runs after any exchange, success or timeout. It restarts the 10 ms
                        // spacing and releases the channel.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
                    }
                    try {
                        // Sleeps 10 ms on every pass, whether or not an exchange ran.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载Menu布局
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Opens WifiConnext_Activtiy. The home arrow enabled in onCreate arrives as
            // android.R.id.home and finishes this activity.
            case R.id.item_wificonnect:
                intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Both values are set before the threads start, so their loop conditions hold from the
        // first pass. runGeneration++ retires the previous poller, and each resume also starts a
        // new receive thread.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The loops see the cleared flag on their next pass: the receive thread exits without
        // posting, the poller stops, and queued RECEIVE_timeout messages are ignored.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate with bindService.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * One listener serves all five buttons and dispatches on the view id.
     */
    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.btn_SaveParameters:
                    // Saving needs a live connection, because it reads every parameter from the
                    // drive. The existing names are gathered now for the duplicate check in the
                    // name dialog.
                    if (isConnect) {
                        FileUtils fileUtils = new FileUtils();
                        ArrayList<String> filesname = fileUtils
                                .getAllFilesName(Self_Learning_2_Activity.this, "AllMotorParameters");
                        saveMotorParameters(filesname);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，"
                                + getString(R.string.CannotSaveParameter), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btn_ReadParameters:
                    intent = new Intent(getApplicationContext(), ReadFiles_Activity.class);
                    // The Folder extra names the same folder that saves are written into.
                    intent.putExtra("Folder", "AllMotorParameters");
                    startActivity(intent);
                    break;
                case R.id.btn_goToBootSettings:
                    intent = new Intent(getApplicationContext(), BootSettings_Activity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_goToCommunicationsGiven:
                    intent = new Intent(getApplicationContext(), CommunicationsGiven_Activity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_goToRuncontrol:
                    intent = new Intent(getApplicationContext(), RunControlActivtiy.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
