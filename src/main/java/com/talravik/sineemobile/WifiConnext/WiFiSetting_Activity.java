/*
 * Shows a drive's fault state, its output frequency and its Wi-Fi module settings, and lets the
 * user rename the module, change its password or move it between AP and STA mode, all over the
 * socket held by the bound SocketService. Two background threads started in onResume share state
 * with the main thread: one watches the socket, posts connect and disconnect changes to mHandler,
 * and stores each incoming message as a hex string in recivedatas. The other sends one frame at a
 * time, taking a queued write before the next readbuffer entry, waits up to 3 s for a reply and
 * posts decoded results to mHandler. mHandler updates the views and caches the module's SSID,
 * password and mode, which the dialog chain (password check, edit dialog, reset prompt) reads to
 * validate input before adding frames to writebuffer. onPause clears isRuning so both loops end,
 * then waits for the frame in flight to finish.
 */
package com.talravik.sineemobile.WifiConnext;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.FactorySetting.FactorySetting_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.VersionsInfos.VersionsInfos_Activtiy;
import com.talravik.sineemobile.WiFiSetting.ChangePWDialog;
import com.talravik.sineemobile.WiFiSetting.ChangeWiFiState;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Everything here runs either on the main thread (lifecycle, dialogs, mHandler) or on the two
 * threads started in onResume, which communicate through recivedatas, readbuffer, writebuffer and
 * the volatile flags.
 */
public class WiFiSetting_Activity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the receive thread
     * spins until it is set before using it, and the worker only sends once isConnect has become
     * true, which needs the binder.
     */
    private SocketService.mBinder myservice;
    //连接状态灯
    private ImageView iv_wificonnect;
    //文本
    private TextView tv_currentFault,tv_WorkingMode,tv_currentFreq,tv_ModuleName,tv_ModulePW;
    /**
     * Fault lamp shared by three handler cases: a lost connection, a connection error and a
     * fault-code reply all set it.
     */
    private ImageView iv_currentFault;

    //是否连接
    private boolean isConnect;
    //STA模式开启标记
    private final boolean STA_isOpen=false;
    /**
     * Starts at 0, the same value as WIFI_AP, so until the mode reply arrives startChangeDialog
     * treats the module as being in AP mode; the UPDATA_WIFISTATE case overwrites it.
     */
    private int WorkingMode;//0:AP模式  1:STA模式

    //当前的机器状态
    private int MachineState=0;

    //标记:wifi目前的连接模式
    private final int WIFI_AP=0;
    private final int WIFI_STA=1;
    //标记：wifi目前的连接情况
    private final int IS_Connect=0;
    /**
     * IS_Connect and IS_NotConnect have the same values as the literal what codes 0 and 1 that the
     * receive thread posts and mHandler matches.
     */
    private final int IS_NotConnect=1;
    //标记：设置当前故障代码
    private final int IV_currentFault=2;
    //接收超时
    private final int RECEIVE_timeout=3;
    //写入失败
    private final int WRTIE_err=4;
    //更新输出频率
    private final int UPDATA_OUTFreq=5;
    //写入成功
    private final int WRTIE_Succeed=6;
    //标记：connect异常
    private final int Connect_Err =7;
    //标记连续的count
    private int Err_Count=0;

    /**
     * These what codes start at 0x101, above the 0 to 7 codes declared before, so all of them
     * share mHandler's one switch and no two cases have the same value.
     */
    private final int UPDATA_WIFISSID=0x101;
    private final int UPDATA_WIFIPW=0x102;
    private final int UPDATA_WIFISTATE=0x103;
    private final int UPDATA_STASSID=0x104;
    private final int UPDATA_STAPW=0x105;

    //对wifi信息的读写标记
    private final int ChangeSSID=0;//修改wifi名字
    /**
     * ChangeSSID, ChangePW and ChangeState are the numble values startValidatePW branches on: 0
     * opens startChangeSSID, 1 the new-password dialog, 2 startChangeDialog.
     */
    private final int ChangePW=1;//修改wifiPW
    private final int ChangeState=2;//更改工作状态

    /**
     * Module values cached from AA55 replies and set to null when a read returns no data; WiFiSSID
     * and WiFiPW gate the rename and password dialogs, while STASSID and STAPW only prefill the
     * station dialog.
     */
    private String WiFiSSID;
    private String WiFiPW;
    private String STASSID;
    private String STAPW;

    //是否正在读取
    private volatile boolean isReading=false;
    /**
     * Time the worker finished its last exchange; it sends nothing until at least 10 ms after
     * this.
     */
    private long lastTime=0;
    /**
     * Index of the next readbuffer entry to send; it advances only after a reply that passes
     * FramesIsErr and decodes, so a timed-out or rejected reply makes the same entry go out again
     * on the next cycle.
     */
    private int lastReadNumble=0;
    //接收的数据
    private ArrayList<String> recivedatas = new SyncList<>();

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so every case runs on the main thread and may touch views; the two background threads reach
     * the UI only by posting messages here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://connect连接成功
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case 1://connect中断
                    // Posted by the receive thread only when its loop ends with the service
                    // reporting that the socket must close.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    //当机器连接中断时，视为故障
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case Connect_Err://connect连接异常
                    // Posted by the receive thread when the socket goes from up to down, and by
                    // the RECEIVE_timeout case below after three counted timeouts.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    //当机器连接中断时，视为故障
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case RECEIVE_timeout://接收数据超时
                    // isRuning is false between onPause and onResume, so a timeout reported after
                    // the screen has paused neither shows a toast nor counts.
                    if (isRuning){//空闲界面不显示
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        //计算ERR次数：连续超时3次视为连接异常
                        Err_Count++;
                        if (Err_Count>=3){
                            Err_Count=0;
                            // The service is told of the error first; the posted Connect_Err is
                            // handled later on this same thread, after this case returns.
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case IV_currentFault:
                    //保存机器状态
                    MachineState=msg.arg2;
                    // Only arg1 equal to 0 together with arg2 different from 0x6 gets the no-fault
                    // look; for example arg1 0 with arg2 0x6 still shows the fault lamp. Either
                    // way DataProcessing.machineState sets the text from both values.
                    if(msg.arg1==0&&msg.arg2!=0x6){
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                    break;
                case WRTIE_Succeed: //写入成功
                    // Reached when the reply to a queued write passes FramesIsErr; a failed check
                    // posts WRTIE_err instead.
                    Toast.makeText(getApplicationContext(), R.string.DataWrittenSuccessfully, Toast.LENGTH_LONG).show();
                    break;
                case WRTIE_err:
                    Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;

                case UPDATA_OUTFreq://更新输出频率
                    // msg.obj is the FuncodeState the worker builds for the 0x1200 read; the
                    // Dotbits of its attribute selects the DecimalFormat that ActualValue is shown
                    // with.
                    Funvar.FuncodeState funcodeState1=(Funvar.FuncodeState)msg.obj;
                    DecimalFormat df1=DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df1.format(funcodeState1.ActualValue));
                    break;

                //wifi信息获取
                case UPDATA_WIFISSID:
                    byte[] data1= (byte[]) msg.obj;
                    // Null means getAA55Data gave no payload for the name read; the cache is
                    // cleared so startChangeSSID refuses to write, and addWifiReadBuffer appends
                    // all five module reads again so the worker retries them on its current pass.
                    if (data1==null){
                        WiFiSSID=null;
                        tv_ModuleName.setText(R.string.InformationReadException);
                        addWifiReadBuffer();
                        break;
                    }
                    // The SSID is decoded as UTF-8 and both cached and shown.
                    WiFiSSID=new String(data1, StandardCharsets.UTF_8);
                    tv_ModuleName.setText(WiFiSSID);
                    break;
                case UPDATA_WIFIPW:
                    byte[] data2= (byte[]) msg.obj;
                    // Same recovery as for the name: a missing password clears the cache, which
                    // makes startValidatePW reject every attempt, and requeues the five module
                    // reads.
                    if (data2==null){
                        WiFiPW=null;
                        tv_ModulePW.setText(R.string.InformationReadException);
                        addWifiReadBuffer();
                        break;
                    }
                    // The password is only cached, never displayed; tv_ModulePW is written only in
                    // the failure branch above. This decode uses the platform default charset
                    // rather than UTF-8.
                    WiFiPW=new String(data2);
                    break;
                case UPDATA_WIFISTATE:
                    byte[] data3= (byte[]) msg.obj;
                    StringBuilder S_ip=new StringBuilder();
                    short s_recivedata[] = DataUtils.bytesToshorts(data3);
                    for (int i = 0; i <4 ; i++) {
                        String S_ipTemp = ""+s_recivedata[i];
                        S_ip.append(S_ipTemp);
                        if (i<3)
                            S_ip.append(".");
                    }
                    // contentEquals compares the literal with the builder's characters directly,
                    // without building a String first.
                    if ("192.168.4.1".contentEquals(S_ip)){
                        tv_WorkingMode.setText(getString(R.string.AP));
                        WorkingMode=WIFI_AP;
                    }else {
                        tv_WorkingMode.setText(getString(R.string.STA));
                        WorkingMode=WIFI_STA;
                    }
                    break;
                case UPDATA_STASSID:
                    byte[] data4= (byte[]) msg.obj;
                    // A missing station name or password only clears the cache; unlike the AP name
                    // and password, these failures do not requeue any reads, and changeToSTA then
                    // leaves the field empty.
                    if (data4==null){
                        STASSID=null;
                        break;
                    }
                    STASSID=new String(data4, StandardCharsets.UTF_8);
                    break;
                case UPDATA_STAPW:
                    byte[] data5= (byte[]) msg.obj;
                    if (data5==null){
                        STAPW=null;
                        break;
                    }
                    STAPW=new String(data5, StandardCharsets.UTF_8);
                    break;
            }
        }
    };

    //读取缓冲单元
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    //写入缓冲单元
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The threads are not started here but in onResume, so they are restarted each time the
        // screen comes back to the front.
        setContentView(R.layout.activity_wifisetting);
        //开启标题栏
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //启用ActionBar
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //绑定服务
        Intent mintent = new Intent(this, SocketService.class);
        // The binder arrives later through serviceConnection rather than before onCreate returns,
        // which is why both threads test myservice before use. startService also makes it a
        // started service, which under Android's rules keeps running after onDestroy unbinds until
        // it is stopped.
        bindService(mintent, serviceConnection, BIND_AUTO_CREATE);
        startService(mintent);

        //初始化view
        initview();
        //初始化功能码
        addreadbuffer();
        //初始化wifi配置功能码
        addWifiReadBuffer();
    }

    /**
     * All six buttons share one MyonClickListener, which picks the action by view id.
     */
    private void initview() {
        iv_currentFault=(ImageView)findViewById(R.id.iv_currentFault);
        iv_wificonnect=(ImageView)findViewById(R.id.iv_wificonnect);

        tv_currentFault=(TextView)findViewById(R.id.tv_currentFault);
        tv_currentFreq=(TextView)findViewById(R.id.tv_currentFreq);
        tv_WorkingMode=(TextView)findViewById(R.id.tv_WorkingMode);
        tv_ModuleName=(TextView)findViewById(R.id.tv_ModuleName);
        tv_ModulePW=(TextView)findViewById(R.id.tv_ModulePW);
        Button btn_changeWifiMode = (Button)findViewById(R.id.btn_changeWifiMode);
        Button btn_changeWifiSSID = (Button)findViewById(R.id.btn_changeWifiSSID);
        Button btn_changeWifiPW = (Button)findViewById(R.id.btn_changeWifiPW);
        Button btn_goToFactorySetting = (Button)findViewById(R.id.btn_goToFactorySetting);
        Button btn_goToFactoryParameter = (Button)findViewById(R.id.btn_goToFactoryParameter);
        Button btn_goToVersionsInfo = (Button)findViewById(R.id.btn_goToVersionsInfo);
        //设置监听
        MyonClickListener myonClickListener = new MyonClickListener();
        btn_changeWifiMode.setOnClickListener(myonClickListener);
        btn_changeWifiSSID.setOnClickListener(myonClickListener);
        btn_changeWifiPW.setOnClickListener(myonClickListener);
        btn_goToFactorySetting.setOnClickListener(myonClickListener);
        btn_goToFactoryParameter.setOnClickListener(myonClickListener);
        btn_goToVersionsInfo.setOnClickListener(myonClickListener);
    }

    //初始化读取缓存：故障代码、当前频率
    private void addreadbuffer() {
        //当前故障代码
        Funvar.ReadFuncode Funcode0 = new Funvar.ReadFuncode();
        // Each ReadFuncode holds hex text that DataProcessing.ReadFramesPrepare turns into a
        // frame; funcHigh and funcLow together form the code the worker switches on after the
        // reply, here 0x7200 for the fault read and 0x1200 below for the frequency read.
        Funcode0.funcHigh = "72";
        Funcode0.funcLow = "00";
        Funcode0.funCode="03";
        Funcode0.numblerHigh = "00";
        Funcode0.numblerLow = "01";
        // Added without a lock of its own: onCreate calls this before any thread starts, and the
        // worker calls it while already holding readbuffer's lock after clearing the list, so the
        // fault and frequency reads repeat on every pass.
        readbuffer.add(Funcode0);
        //当前频率
        Funvar.ReadFuncode Funcode1 = new Funvar.ReadFuncode();
        Funcode1.funcHigh = "12";
        Funcode1.funcLow = "00";
        Funcode1.funCode="17";
        Funcode1.numblerHigh = "00";
        Funcode1.numblerLow = "01";
        readbuffer.add(Funcode1);
    }

    //初始化Wifi配置内容
    private void addWifiReadBuffer(){
        //wifi名称
        Funvar.ReadFuncode Funcode0 = new Funvar.ReadFuncode();
        // Five module reads, each with funCode AA55 and a null numblerHigh, so the worker sends
        // their replies through the AA55 switch, keyed by funcLow.
        Funcode0.funcHigh = "00";
        Funcode0.funcLow = "0A";
        Funcode0.funCode="AA55";
        Funcode0.numblerHigh = null;
        Funcode0.numblerLow = "00";
        // Each add takes readbuffer's lock because this method is also called from mHandler on the
        // main thread while the worker may be indexing the list.
        synchronized (readbuffer) { readbuffer.add(Funcode0); }
        //wifi密码
        Funvar.ReadFuncode Funcode1 = new Funvar.ReadFuncode();
        Funcode1.funcHigh = "00";
        Funcode1.funcLow = "0B";
        Funcode1.funCode="AA55";
        Funcode1.numblerHigh = null;
        Funcode1.numblerLow = "00";
        synchronized (readbuffer) { readbuffer.add(Funcode1); }
        //工作模式
        Funvar.ReadFuncode Funcode2 = new Funvar.ReadFuncode();
        Funcode2.funcHigh = "00";
        Funcode2.funcLow = "01";
        Funcode2.funCode="AA55";
        Funcode2.numblerHigh = null;
        Funcode2.numblerLow = "00";
        // Called from onCreate this leaves seven entries: indexes 0 and 1 for fault and frequency,
        // then 2 to 6 for these five reads. After the reply to index 6 the counter becomes 7,
        // equals the size, and the list is rebuilt with only the first two, so the module is read
        // once per call of this method.
        synchronized (readbuffer) { readbuffer.add(Funcode2); }
        //STA_wifi名称
        Funvar.ReadFuncode Funcode3 = new Funvar.ReadFuncode();
        Funcode3.funcHigh = "00";
        Funcode3.funcLow = "0C";
        Funcode3.funCode="AA55";
        Funcode3.numblerHigh = null;
        Funcode3.numblerLow = "00";
        synchronized (readbuffer) { readbuffer.add(Funcode3); }
        //STA_wifi密码
        Funvar.ReadFuncode Funcode4 = new Funvar.ReadFuncode();
        Funcode4.funcHigh = "00";
        Funcode4.funcLow = "0D";
        Funcode4.funCode="AA55";
        Funcode4.numblerHigh = null;
        Funcode4.numblerLow = "00";
        synchronized (readbuffer) { readbuffer.add(Funcode4); }
    }

    /**
     * 提示对话框
     */
    private void hint1(){
        // Shown by the mode-change button; its only button has an empty handler, so pressing it
        // just closes the dialog.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.FunctionNotOpenAndUnavailable);//设定对话框标题

        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alterDiaglog.show();
    }

    /**
     * Reached from startValidatePW with numble 2. It uses WorkingMode as last read: in AP mode
     * Start opens changeToSTA to collect station credentials, otherwise it queues a single mode
     * write and opens the reset prompt.
     */
    private void startChangeDialog(){
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.SwitchModeWiFiModule);//设定对话框标题
        alterDiaglog.setIcon(R.drawable.ic_warning);//设定对话标签
        String temp = null;
        if (WorkingMode==WIFI_AP)
            temp = getString(R.string.ConnectWiFiModuleToLAN);
        else
            temp = getString(R.string.SwitchWiFiModuleToPeer_to_peer);
        alterDiaglog.setMessage(temp);//设定具体对话信息
        alterDiaglog.setPositiveButton(R.string.Start, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (WorkingMode==WIFI_AP)
                    changeToSTA();
                else{
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "AA55";
                    writeFuncode.funcHigh = "00";
                    writeFuncode.funcLow = "04";
                    writeFuncode.numbleHigh = null;
                    // STA_isOpen is a constant false, so this value is the character with code 0,
                    // while changeToSTA sends the character with code 1 for the same 00 04 code.
                    writeFuncode.numbleLow = String.valueOf((char)(STA_isOpen? 1:0));
                    synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                    // The queued write goes out once the worker next has a free cycle, whatever
                    // the user chooses in the prompt; Start only adds the reset frame after it.
                    startWriteParameters();
                }
            }
        });

        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alterDiaglog.show();
    }

    //ap模式转STA模式，需要输入wifi名称和密码
    private void changeToSTA(){
        // The id array lists the three views whose clicks the dialog forwards to OnCenterItemClick
        // below.
        final ChangeWiFiState mydialog=new ChangeWiFiState(this,new int[]{R.id.btn_cancel, R.id.btn_affirm,R.id.imbtn_seePw});
        // Only the affirm and cancel buttons can close this dialog, so a failed check below leaves
        // it open showing the warning.
        mydialog.setCancelable(false);// 使其点击对话框外面,对话框不消失
        ChangeWiFiState.OnCenterItemClickListener DialogItemListeber = new ChangeWiFiState.OnCenterItemClickListener(){

            @Override
            public void OnCenterItemClick(ChangeWiFiState normalDialog, View view) {
                switch (view.getId()){
                    case R.id.btn_affirm:
                        // Both fields must be filled and the password must have at least 8
                        // characters; each failure sets tv_warning and leaves the switch with
                        // break before dismiss, so the dialog stays open for another try.
                        EditText et_networkName = mydialog.getEt_networkName();
                        EditText et_networkPW = mydialog.getEt_networkPW();
                        TextView tv_warning = mydialog.getTv_warning();

                        String data1 = et_networkName.getText().toString();
                        String data2 = et_networkPW.getText().toString();
                        if (data1.isEmpty()||data2.isEmpty()){
                            tv_warning.setText(R.string.InputCannotEmpty);
                            break;
                        }
                        if (data2.length()<8){
                            tv_warning.setText(R.string.MinPasswordLength_8);
                            break;
                        }
                        // Three writes are queued under one lock in this order: station name (07),
                        // station password (08), then the mode value (04). The worker always takes
                        // index 0 of writebuffer, so they go out in that order, each after the
                        // reply to the one before or its 3 s timeout.
                        Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                        writeFuncode.funCode = "AA55";
                        writeFuncode.funcHigh = "00";
                        writeFuncode.funcLow = "07";
                        writeFuncode.numbleHigh = null;
                        writeFuncode.numbleLow = data1;

                        Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
                        writeFuncode1.funCode = "AA55";
                        writeFuncode1.funcHigh = "00";
                        writeFuncode1.funcLow = "08";
                        writeFuncode1.numbleHigh = null;
                        writeFuncode1.numbleLow = data2;

                        Funvar.WriteFuncode writeFuncode2 = new Funvar.WriteFuncode();
                        writeFuncode2.funCode = "AA55";
                        writeFuncode2.funcHigh = "00";
                        writeFuncode2.funcLow = "04";
                        writeFuncode2.numbleHigh = null;
                        writeFuncode2.numbleLow = String.valueOf((char)(STA_isOpen? 0:1));

                        synchronized (writebuffer) {
                            writebuffer.add(writeFuncode);
                            writebuffer.add(writeFuncode1);
                            writebuffer.add(writeFuncode2);
                        }
                        // The dialog is dismissed before the reset prompt opens, so only one
                        // dialog is on screen at a time.
                        mydialog.dialogDismiss();
                        startWriteParameters();
                        break;
                    case R.id.btn_cancel:
                        mydialog.dialogDismiss();
                        break;
                    case R.id.imbtn_seePw:
                        //设置密码隐藏和可见
                        EditText et_networkPW1 = mydialog.getEt_networkPW();
                        ImageButton imbtn_seePw = mydialog.getImbtn_seePw();
                        // Clicks on the eye button never dismiss the dialog, they only toggle how
                        // the password field is shown.
                        setPasswordEye(et_networkPW1,imbtn_seePw);
                        break;
                }
            }

        };
        mydialog.setOnCenterItemClickListener(DialogItemListeber);
        mydialog.show();
        // The fields are fetched after show(); the cached station name and password are filled in
        // only when they were read, otherwise the fields stay empty.
        EditText et_networkName = mydialog.getEt_networkName();
        EditText et_networkPW = mydialog.getEt_networkPW();

        if (STASSID!=null)
            et_networkName.setText(STASSID);
        if (STAPW!=null)
            et_networkPW.setText(STAPW);

    }

    //密码可见设置
    private void setPasswordEye(EditText et, ImageButton imbtn) {
        // Treats the field as visible only when its input type exactly equals TEXT plus
        // VISIBLE_PASSWORD; any other type is switched to visible on the tap, and a visible field
        // back to hidden.
        if ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == (et.getInputType())) {
            //隐藏密码
            imbtn.setBackgroundResource(R.drawable.imbtn_closeeyes);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //设置密码隐藏
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            //显示密码
            imbtn.setBackgroundResource(R.drawable.imbtn_eyes);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Puts the cursor after the last character once the input type and transformation have
        // been changed.
        et.setSelection(et.getText().toString().length());
    }

    //弹出PW对话框，验证WIFI密码
    private void startValidatePW(int numble){
        // The typed password is compared here with WiFiPW, the value last read from the module;
        // nothing is sent to the module for this check.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(getString(R.string.FunctionRequireWiFiModulePWVerification));//设定对话框标题
        alterDiaglog.setMessage(getString(R.string.EnterWiFiModulePW));//设定具体对话信息
        alterDiaglog.setIcon(R.drawable.ic_warning);//设定对话标签
        final EditText edit = new EditText(getApplicationContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //设置密码隐藏
        edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // At most 16 characters can be typed, the same limit as the rename dialog.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        edit.setHint(getString(R.string.EnterPW));
        edit.setHintTextColor(getResources().getColor(R.color.color279c));
        edit.setTextColor(getResources().getColor(R.color.black));
        alterDiaglog.setView(edit);
        // Not cancellable, so only the two buttons close it and the positive handler below always
        // runs its checks.
        alterDiaglog.setCancelable(false);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leading and trailing spaces are removed before the checks, so input made only of
                // spaces counts as empty.
                String pw = edit.getText().toString().trim();
                if (pw.isEmpty()){
                    Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty, Toast.LENGTH_LONG).show();
                    // Each retry builds a fresh dialog with the same numble, so to the user the
                    // prompt seems to stay open after the toast.
                    startValidatePW(numble);
                    return;
                }
                // Without a cached password there is nothing to compare with: a toast is shown
                // and, unlike a wrong or empty entry, the prompt is not reopened.
                if (WiFiPW!=null){
                    if (pw.equals(WiFiPW)){
                        if (0==numble)
                            startChangeSSID();
                        else if (1==numble){
                            //创建对话框对象:修改PW的对话框
                            final ChangePWDialog mydialog = new ChangePWDialog(WiFiSetting_Activity.this,R.layout.layout_change_pw,new int[]{R.id.btn_cancel, R.id.btn_affirm});
                            mydialog.setCancelable(false);// 使其点击对话框外面,对话框不消失
                            ChangePWDialog.OnCenterItemClickListener DialogItemListeber = new ChangePWDialog.OnCenterItemClickListener(){

                                @Override
                                public void OnCenterItemClick(ChangePWDialog normalDialog, View view) {
                                    switch (view.getId()){
                                        case R.id.btn_affirm:
                                            EditText et_newpw1 = mydialog.getEditTextID()[0];
                                            EditText et_newpw2 = mydialog.getEditTextID()[1];
                                            TextView tv_warning = mydialog.getTv_warning();

                                            String data1 = et_newpw1.getText().toString();
                                            String data2 = et_newpw2.getText().toString();
                                            // Checks run in this order: both fields filled, both
                                            // equal, at least 8 characters, different from WiFiPW.
                                            // For example, abc123 typed twice fails on length, and
                                            // the current password typed twice fails on the last
                                            // check.
                                            if (data1.isEmpty()||data2.isEmpty()){
                                                tv_warning.setText(R.string.InputCannotEmpty);
                                                break;
                                            }
                                            if (data1.equals(data2)){
                                                if (data1.length()<8){
                                                    tv_warning.setText(getString(R.string.MinPasswordLength_8));
                                                    break;
                                                }
                                                if (data1.equals(WiFiPW)){
                                                    tv_warning.setText(getString(R.string.NewPWCannotSameOriginalPW));
                                                    break;
                                                }
                                                // Code 06 carries the new password; the reset prompt
                                                // then decides whether a reset frame follows it.
                                                Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                                                writeFuncode.funCode = "AA55";
                                                writeFuncode.funcHigh = "00";
                                                writeFuncode.funcLow = "06";
                                                writeFuncode.numbleHigh = null;
                                                writeFuncode.numbleLow = data1;
                                                synchronized (writebuffer) { writebuffer.add(writeFuncode); }
                                                mydialog.dialogDismiss();
                                                startWriteParameters();
                                            }else {
                                                // Mismatched entries only set the warning, and the
                                                // dialog stays open.
                                                tv_warning.setText(getString(R.string.TwoPWInconsistent)+"，"+getString(R.string.EnterAgain));
                                            }
                                            break;
                                        case R.id.btn_cancel:
                                            mydialog.dialogDismiss();
                                            break;
                                    }
                                }

                            };
                            mydialog.setOnCenterItemClickListener(DialogItemListeber);
                            mydialog.show();
                        }else if (2==numble){
                            startChangeDialog();
                        }
                    }else {
                        // A wrong password reopens the prompt with the same numble, so the user
                        // can try again until they cancel.
                        Toast.makeText(getApplicationContext(), R.string.PWError, Toast.LENGTH_LONG).show();
                        startValidatePW(numble);
                    }
                }else {
                    Toast.makeText(getApplicationContext(), R.string.PWVerificationAbnormalAndCheckNetworkConnection, Toast.LENGTH_LONG).show();
                }
            }
        });

        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alterDiaglog.show();
    }


    //弹出EditView对话框，通过修改该对话框修改SSID
    private void startChangeSSID(){
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.EnterNodifiedWiFiModuleName);//设定对话框标题
        alterDiaglog.setIcon(R.drawable.ic_warning);//设定对话标签
        // Prefilled with the cached name and limited to 16 characters.
        final EditText edit = new EditText(getApplicationContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT); //普通文本输入
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        edit.setText(WiFiSSID);
        edit.setHintTextColor(getResources().getColor(R.color.color279c));
        edit.setTextColor(getResources().getColor(R.color.black));
        alterDiaglog.setView(edit);
        alterDiaglog.setCancelable(false);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed like the password; empty input and a name equal to the cached one both
                // show a toast and reopen this dialog.
                String ssid = edit.getText().toString().trim();
                if (ssid.isEmpty()){
                    Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty, Toast.LENGTH_LONG).show();
                    startChangeSSID();
                    return;
                }
                // A null cached name means the last name read failed; the entry is then dropped
                // with a toast and no write is queued.
                if (WiFiSSID!=null) {
                    if(ssid.equals(WiFiSSID)){
                        Toast.makeText(getApplicationContext(), R.string.NewNameNotSameOriginalName, Toast.LENGTH_LONG).show();
                        startChangeSSID();
                        return;
                    }
                    // Code 05 carries the new name; the reset prompt follows.
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "AA55";
                    writeFuncode.funcHigh = "00";
                    writeFuncode.funcLow = "05";
                    writeFuncode.numbleHigh = null;
                    writeFuncode.numbleLow = ssid;
                    synchronized (writebuffer) { writebuffer.add(writeFuncode); }

                    startWriteParameters();
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.InfoAbnormalAndCheckNetworkConnection, Toast.LENGTH_LONG).show();
            }
        });

        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alterDiaglog.show();
    }

    //弹出写入选择框
    private void startWriteParameters(){
        // Only adds a frame: writes queued before this call are already in writebuffer and are
        // sent whatever the user chooses. Start appends a frame with code 03 and no data behind
        // them, so it goes out after them; Cancel adds nothing.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.WhetherResetWiFiModuleImmediately);//设定对话框标题
        alterDiaglog.setIcon(R.drawable.ic_warning);//设定对话标签
        alterDiaglog.setMessage(getString(R.string.Notice)+"：  \n"+getString(R.string.ResettingWiFiModuleAndNeedReconnected)+"\n"+getString(R.string.CancelingWillChangedNextPower_off));//设定具体对话信息
        alterDiaglog.setPositiveButton(R.string.Start, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                writeFuncode.funCode = "AA55";
                writeFuncode.funcHigh = "00";
                writeFuncode.funcLow = "03";
                writeFuncode.numbleHigh = null;
                writeFuncode.numbleLow = null;
                synchronized (writebuffer) { writebuffer.add(writeFuncode); }
            }
        });

        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alterDiaglog.show();
    }



    //创建菜单栏
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the connection and malfunction items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.mainmenu_title,menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Goes through the overridden finish, so the up arrow also opens the main menu.
                WiFiSetting_Activity.this.finish();
                return true;
            case R.id.item_wificonnect://连接转换
                // Opens the connection screen on top of this one; this screen stays in the back
                // stack.
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                Intent intent1 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //设置返回按钮
    @Override
    public void finish() {
        // Any path that calls finish, including the up arrow, starts MainMenu_Activtiy before this
        // activity closes.
        Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }


    /*****************************************service服务*****************************************************/
    //服务连接
    private ServiceConnection serviceConnection =new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //拿到service返回的mbinder
            myservice = (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service connection is lost.
            myservice=null;
        }
    };
    //service接收消息处理线程
    private volatile boolean isRuning=true;//线程继续标记
    /**
     * Started on every onResume. It waits for the binder, then every 5 ms updates isConnect from
     * the socket state and moves each new service message into recivedatas as hex, until the
     * service asks for the socket to close or isRuning turns false.
     */
    private void startReadThread(){
        new Thread(){
            @Override
            public void run() {
                // The binder comes through serviceConnection some time after bindService, so this
                // thread sleeps in 5 ms steps until it is set.
                while (myservice==null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //socket socketIsNeedclose()中断线程
                while(!myservice.socketIsNeedclose()){
                    //socket是否可以链接
                    if (myservice.socketIsclose1()){//socket中断
                        // isConnect holds the last seen state, so each change is posted once: up
                        // to down posts Connect_Err, down to up posts 0 and only then sets the
                        // flag the worker waits for.
                        if (isConnect){//若之前为连接状态，状态回执连接中断
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }else {//socket正常
                        if (!isConnect){//回执连接状态
                            mHandler.sendEmptyMessage(0);
                            isConnect =true;
                        }
                    }

                    // Checked after the connection update and before reading, so a paused screen
                    // stops reading service messages.
                    if (!isRuning){//app暂停关闭线程
                        break;
                    }

                    // A new service message is turned into bytes with the charset named ISO_8859_1
                    // and then into a hex string, which is the form the worker expects; if that
                    // throws, the raw string is stored instead.
                    if (myservice.receiveMessagesIsUpdata()){
                        //更新service缓存
                        String recivedata=myservice.readReceiveMessages();
                        try {
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            // Only the worker removes entries, so this list fills up with service
                            // messages until the worker's next clear.
                            synchronized (recivedatas) { recivedatas.add(temp); }
                        } catch (Exception e) {
                            e.printStackTrace();
                            //报表错误下直接保存接收到的字符串
                            synchronized (recivedatas) { recivedatas.add(recivedata); }
                        }

                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Posts 1 only if, when the loop ends, the service reports that the socket must
                // close; ending through the isRuning break posts nothing.
                if (myservice.socketIsNeedclose()){
                    isConnect = false;
                    mHandler.sendEmptyMessage(1);
                }

            }
        }.start();
    }
    //定时读取线程

    /**
     * 发送读写指令功能
     * 所有数据操作必须在此线程
     */

    private void readingThread(){

        // The only thread that sends frames. Each cycle it sends at most one, a queued write
        // before any read, and blocks until a reply or a 3 s timeout, so it never has two frames
        // waiting for replies at once.
        new Thread(){
            @Override
            public void run() {
                // Starts at 0, so the first timeout is reported at once; after that at most one
                // RECEIVE_timeout is posted per 10 s.
                long timeout_time=0;
                while (isRuning){
                    // A cycle starts only when at least 10 ms have passed since the last exchange,
                    // no exchange is running, and the receive thread has marked the socket as up.
                    if (System.currentTimeMillis()-lastTime>=10&&!isReading&&isConnect){//间隔10ms
                        //准备开始读取工作，防止接收数据快时时发生数据混乱
                        synchronized (recivedatas) { recivedatas.clear(); }
                        // onPause waits on this flag, so it stays true for the whole exchange and
                        // is cleared at the end of the cycle or in the decode-failure branch.
                        isReading=true;
                        // Writes have priority: while writebuffer holds entries no read is sent,
                        // so the fault and frequency display stops updating during a burst of
                        // writes.
                        if (writebuffer.size()>0) {//写入缓存区有数据时，发送写入帧
                            Funvar.WriteFuncode writeFuncode;
                            synchronized (writebuffer) {
                                // The entry is removed before it is sent, so a write that times
                                // out or fails its check is not retried.
                                writeFuncode = writebuffer.get(0);
                                //remove索引操作，超索引后出错，
                                writebuffer.remove(0);
                            }

                            try {
                                String writeFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage( writeFrames);
                                //记录发送指令时间
                                long time1 = System.currentTimeMillis();
                                //等待接收数据
                                while (recivedatas.isEmpty()) {
                                    if (System.currentTimeMillis() - time1 > 3000 || !isRuning) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }

                                // A reply arrived in time; only the first stored message is used
                                // and any others are cleared.
                                if (isReading) {//接收数据正常时处理回执帧
                                    Err_Count = 0;//清零Err计数
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    //将接收的数据字符串转换为数字byte[] 数组
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    //校验接收帧
                                    if (DataProcessing.FramesIsErr(recdata_byte) == 0) {
                                        mHandler.sendEmptyMessage(WRTIE_Succeed);
                                    } else {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {//超时未接收到数据
                                    // No reply within 3 s; the report is throttled to once per 10
                                    // s, and the write itself is already gone from the buffer.
                                    if (System.currentTimeMillis() - timeout_time > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else if (readbuffer.size()>0){//写入缓冲区无数据则发送读取帧
                            Funvar.ReadFuncode funcode;
                            // Read under the lock because mHandler may be appending module reads
                            // to the list from the main thread.
                            synchronized (readbuffer) { funcode = readbuffer.get(lastReadNumble); }
                            try {

                                String dataFrames = DataProcessing.ReadFramesPrepare(funcode);
                                myservice.sendMessage( dataFrames);
                                //记录发送指令时间
                                long time2 = System.currentTimeMillis();
                                //等待接收
                                while (recivedatas.isEmpty()){
                                    // Same wait as for writes but polling every 1 ms; on a timeout
                                    // lastReadNumble is left unchanged, so this entry is sent
                                    // again.
                                    if (System.currentTimeMillis()-time2>3000||!isRuning){
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }

                                if (isReading) {//接收数据正常时处理回执帧
                                    Err_Count = 0;//清零Err计数
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    //将接收的数据字符串转换为数字byte[] 数组
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    //校验接收帧
                                    int FramesIsErr = DataProcessing.FramesIsErr(recdata_byte);
                                    if (FramesIsErr==0){
                                        //帧头拼接成帧功能码  双字节转单字节
                                        int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh), DataUtils.hexToByte(funcode.funcLow));

                                        // AA55 replies are not checked further here: getAA55Data
                                        // extracts the payload and the raw bytes, possibly null,
                                        // are handed to mHandler, which decodes them and handles a
                                        // null result.
                                        if ("AA55".equalsIgnoreCase(funcode.funCode)){//处理AA55帧
                                            //常用AA55功能码处理
                                            switch (funcode_i){
                                                case 0x0001://工作模式
                                                    byte[] data1 = DataProcessing.getAA55Data(recdata_byte);
                                                    Message msg1 = new Message();
                                                    msg1.obj=data1;
                                                    msg1.what=UPDATA_WIFISTATE;
                                                    mHandler.sendMessage(msg1);
                                                    break;
                                                case 0x000a://wifi名称
                                                    byte[] data2 = DataProcessing.getAA55Data(recdata_byte);
                                                    Message msg2 = new Message();
                                                    msg2.obj=data2;
                                                    msg2.what=UPDATA_WIFISSID;
                                                    mHandler.sendMessage(msg2);
                                                    break;
                                                case 0x000b://wifi密码
                                                    byte[] data3 = DataProcessing.getAA55Data(recdata_byte);
                                                    Message msg3 = new Message();
                                                    msg3.obj=data3;
                                                    msg3.what=UPDATA_WIFIPW;
                                                    mHandler.sendMessage(msg3);
                                                    break;
                                                case 0x000c://STA_WIFI名称
                                                    byte[] data4 = DataProcessing.getAA55Data(recdata_byte);
                                                    Message msg4 = new Message();
                                                    msg4.obj=data4;
                                                    msg4.what=UPDATA_STASSID;
                                                    mHandler.sendMessage(msg4);
                                                    break;
                                                case 0x000d://STA_WIFI密码
                                                    byte[] data5 = DataProcessing.getAA55Data(recdata_byte);
                                                    Message msg5 = new Message();
                                                    msg5.obj=data5;
                                                    msg5.what=UPDATA_STAPW;
                                                    mHandler.sendMessage(msg5);
                                                    break;

                                            }
                                        }else {//处理GGFS字符串
                                            // On a null result lastTime and isReading are set here
                                            // because continue skips the end-of-cycle update; the
                                            // counter is not advanced, so the same read goes out
                                            // again.
                                            byte[] S_recivedata = DataProcessing.FramesDecaptitating(recdata_byte);//解帧
                                            if (S_recivedata==null){
                                                lastTime=System.currentTimeMillis();
                                                isReading =false;//关闭读取标记
                                                continue;
                                            }
                                            //校验接收功能码是否为发送功能码
                                            if (S_recivedata[1]==(DataUtils.hexToByte(funcode.funCode))){
                                                //读取正常帧
                                                switch (funcode_i){
                                                    case 0x1200://更新输出频率
                                                        Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                        funcodeState.ActualValue = DataProcessing.get17ActualValue(S_recivedata);
                                                        funcodeState.funcodeaAttribute=DataProcessing.get17FuncodeaAttribute(S_recivedata);
                                                        Message msg = new Message();
                                                        msg.what = UPDATA_OUTFreq;
                                                        msg.obj=funcodeState;
                                                        mHandler.sendMessage(msg);
                                                        break;
                                                    case 0x7200://当前异常代码
                                                        Message msg0 = new Message();
                                                        msg0.what = IV_currentFault;
                                                        // The bytes are widened to int with their sign, so a
                                                        // byte of 0x80 or more reaches mHandler as a
                                                        // negative arg.
                                                        msg0.arg1 = S_recivedata[3];
                                                        msg0.arg2 = S_recivedata[4];
                                                        mHandler.sendMessage(msg0);
                                                        break;
                                                }
                                            }
                                        }
                                        //发送地址自增，若到至末尾则发送起始帧
                                        synchronized (readbuffer) {
                                            // Wraps at the end of the list: with the two status
                                            // reads, index 1 goes to 2, which equals the size, so
                                            // the list is rebuilt and reading starts again at
                                            // index 0.
                                            lastReadNumble ++;
                                            if (lastReadNumble>=readbuffer.size()){
                                                lastReadNumble=0;
                                                readbuffer.clear();
                                                addreadbuffer();//重新填充读取缓冲区
                                            }
                                        }
                                    }
                                } else {//超时未接收到数据
                                    // The throttled timeout report here also requires isRuning, so
                                    // a wait cut short by onPause is not reported.
                                    if (System.currentTimeMillis() - timeout_time > 10000&&isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        //读取时间更新，准备下一次读取
                        lastTime=System.currentTimeMillis();
                        isReading =false;//关闭读取标记
                    }
                    try {
                        // The loop sleeps 10 ms on every turn, whether or not a frame was sent,
                        // and exits at the next check once isRuning is false.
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
        // isRuning is set before the threads start, so their first loop checks see true; each
        // resume starts a new pair of threads.
        isRuning=true;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing the flag stops both loops; the worker's reply waits also test it, so they end
        // early instead of running for the full 3 s.
        isRuning=false;
        // Blocks the main thread in 1 ms steps until the worker clears isReading at the end of its
        // exchange, so no frame is still being handled when the screen pauses.
        while (isReading){//等待上次读取数据结束
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate; the threads have already been stopped by onPause.
        unbindService(serviceConnection);
        super.onDestroy();
    }


    /**
     * 按钮监听初始化
     */
    private class MyonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Clicks that ButtonUtils.isNotFastDoubleClick(500) rejects are ignored before any
            // action runs.
            if (!ButtonUtils.isNotFastDoubleClick(500)){
                return;
            }
            switch(view.getId()){
                case R.id.btn_changeWifiMode: //切换工作模式
                    // The mode button only shows the notice from hint1; it does not open the
                    // password check.
                    hint1();
                    break;
                case R.id.btn_changeWifiPW:
                    if (isConnect){
                        // An edit needs a live connection and MachineState 0 from the last fault
                        // reply; otherwise a toast explains why and no dialog opens.
                        if (MachineState==0)
                            startValidatePW(ChangePW);
                        else
                            Toast.makeText(getApplicationContext(),R.string.WorkingStatusCannotModified,Toast.LENGTH_LONG).show();
                    }else
                        Toast.makeText(getApplicationContext(),getString(R.string.WiFiNoConnect)+"，"+getString(R.string.CannotModify),Toast.LENGTH_LONG).show();
                    break;
                case R.id.btn_changeWifiSSID:
                    if (isConnect){
                        // Same checks as for the password, then the password prompt with
                        // ChangeSSID, which leads to the rename dialog.
                        if (MachineState==0)
                            startValidatePW(ChangeSSID);
                        else
                            Toast.makeText(getApplicationContext(),R.string.WorkingStatusCannotModified,Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(getApplicationContext(),getString(R.string.WiFiNoConnect)+"，"+getString(R.string.CannotModify),Toast.LENGTH_LONG).show();
                    break;
                case R.id.btn_goToFactoryParameter:
                    // The navigation buttons open other screens without any connection or state
                    // check.
                    Intent intent4 = new Intent(getApplicationContext(), FactoryFuncode_Activity.class);
                    startActivity(intent4);
                    break;
                case R.id.btn_goToFactorySetting:
                    Intent intent5 = new Intent(getApplicationContext(), FactorySetting_Activity.class);
                    startActivity(intent5);
                    break;
                case R.id.btn_goToVersionsInfo:
                    Intent intent3 = new Intent(getApplicationContext(), VersionsInfos_Activtiy.class);
                    startActivity(intent3);
                    break;
            }
        }
    }
}
