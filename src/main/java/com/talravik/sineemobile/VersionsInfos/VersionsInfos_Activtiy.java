/*
 * Polls a device over the bound SocketService and shows its running state, output frequency,
 * version numbers, product numbers and a five-byte AA55 version, with buttons and menu items that
 * open other screens. onCreate binds the service and fills readbuffer with five request frames,
 * and onResume starts two threads that share recivedatas. The receive thread copies each incoming
 * message into that list as hex text and tracks whether the socket is up. The request thread sends
 * one frame at a time, waits up to three seconds for a reply and parses it. Results reach the
 * views only as messages to mHandler, and onPause stops both threads through isRuning.
 */
package com.talravik.sineemobile.VersionsInfos;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.FactorySetting.FactorySetting_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WiFiSetting_Activity;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class VersionsInfos_Activtiy extends AppCompatActivity {

    /**
     * Status icons: iv_currentFault switches between fault and no-fault drawables, and
     * iv_wificonnect between connected, disconnected and error drawables; both change only inside
     * mHandler.
     */
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;

    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    /**
     * Version and product-number views, filled only from the UPDATA_ProductInfos,
     * UPDATA_ProductNumble and UPDATA_SDKVersion messages.
     */
    TextView tv_functionNumber;
    TextView tv_keyboardNumber;
    TextView tv_performanceNumber;
    TextView tv_productNumble1;
    TextView tv_productNumble2;
    TextView tv_productNumble3;
    TextView tv_WiFiNumble;

    /**
     * Message codes for mHandler; these and the three 0x01xx codes below share one switch, so
     * every value must stay distinct.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;

    /**
     * Count of reception-timeout messages handled since the last reply; both request paths reset
     * it to zero on any reply, and mHandler reports a connection error when it reaches three.
     */
    private int Err_Count = 0;

    /**
     * 服务
     */
    private SocketService.mBinder myservice;
    /**
     * Further mHandler codes for parsed reply data; starting at 0x0101 keeps them clear of the
     * codes 0 to 6 above.
     */
    private final int UPDATA_ProductInfos = 0x0101;
    private final int UPDATA_ProductNumble = 0x0102;
    private final int UPDATA_SDKVersion = 0x0103;

    /**
     * Request queues for readingThread: readbuffer is cycled forever by index, while a writebuffer
     * entry is removed once sent and always goes before the next read.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<Funvar.ReadFuncode>();
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<Funvar.WriteFuncode>();

    /**
     * True while readingThread is inside one send-and-wait cycle; volatile because onPause spins
     * on it from the main thread. Inside a cycle it is cleared early on timeout, which tells the
     * code after the wait that no reply came.
     */
    private volatile boolean isReading = false;
    /**
     * End time of the last cycle; a new request starts only once 10 ms have passed since then.
     */
    private long lastTime = 0L;
    /**
     * Index of the next readbuffer entry to request, kept in the range 0 to readbuffer.size() - 1.
     */
    private int lastReadNumble = 0;

    /**
     * Replies as hex text, appended by startReadThread and emptied by readingThread; both sides
     * lock the list itself while changing it or taking its first entry.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    /**
     * Set by the receive thread from the socket state; readingThread sends nothing while it is
     * false, which also keeps it from calling myservice before the binder has arrived.
     */
    private boolean isConnect = false;
    /**
     * Stop flag for both threads, set in onResume and cleared in onPause.
     */
    private volatile boolean isRuning = true;

    /**
     * Binding is asynchronous, so myservice stays null until onServiceConnected runs;
     * startReadThread polls for it before entering its loop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            myservice = (SocketService.mBinder)iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            myservice = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_versions_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The service is both bound, to reach its binder, and started, so it keeps running after
        // onDestroy unbinds.
        Intent serviceintent = new Intent(VersionsInfos_Activtiy.this, SocketService.class);
        bindService(serviceintent,serviceConnection, Service.BIND_AUTO_CREATE);
        startService(serviceintent);

       // Views first, then the two fill methods; their order fixes the request cycle: machine
       // state, output frequency, the two version blocks, then the AA55 frame.
       initview();
       addreadbuffer();
       addreadbuffer1();
    }

    /**
     * 初始化界面
     */
    private void initview() {

        iv_currentFault = (ImageView)findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView)findViewById(R.id.iv_wificonnect);
        tv_currentFault = (TextView)findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView)findViewById(R.id.tv_currentFreq);

        tv_performanceNumber = (TextView)findViewById(R.id.tv_performanceNumber);
        tv_functionNumber = (TextView)findViewById(R.id.tv_functionNumber);
        tv_keyboardNumber = (TextView)findViewById(R.id.tv_keyboardNumber);

        tv_productNumble1 = (TextView)findViewById(R.id.tv_productNumble1);
        tv_productNumble2 = (TextView)findViewById(R.id.tv_productNumble2);
        tv_productNumble3 = (TextView)findViewById(R.id.tv_productNumble3);

        tv_WiFiNumble = (TextView)findViewById(R.id.tv_WiFiNumble);

        // One listener serves all three buttons and picks the target screen by view id.
        MyonClickListener myonClickListener = new MyonClickListener();
        Button btn_goToFactorySetting = (Button) findViewById(R.id.btn_goToFactorySetting);
        Button btn_goToFactoryParameter = (Button) findViewById(R.id.btn_goToFactoryParameter);
        Button btn_goToWiFiSetting = (Button) findViewById(R.id.btn_goToWiFiSetting);
        btn_goToFactorySetting.setOnClickListener(myonClickListener);
        btn_goToFactoryParameter.setOnClickListener(myonClickListener);
        btn_goToWiFiSetting.setOnClickListener(myonClickListener);


    }

    /**
     * 添加发送集合
     */
    private void addreadbuffer() {

        // Read code 03 for one word at 72 00; the reply path joins funcHigh and funcLow into
        // 0x7200 and posts the machine state from it.
        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funcHigh = "72";
        readFuncode0.funcLow = "00";
        readFuncode0.funCode = "03";
        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        readbuffer.add(readFuncode0);

        // Read code 17 for one word at 12 00, which lands on case 0x1200; that reply carries both
        // the value and its attribute, whose decimal places format the frequency.
        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funcHigh = "12";
        readFuncode1.funcLow = "00";
        readFuncode1.funCode = "17";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";

        readbuffer.add(readFuncode1);
    }

    private void addreadbuffer1() {
            // Code 03 for six words at 75 00, which lands on case 0x7500 and is parsed by
            // getProductInfos into the performance, function and keyboard versions.
            Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
            readFuncode0.funCode = "03";
            readFuncode0.funcHigh = "75";
            readFuncode0.funcLow = "00";
            readFuncode0.numblerHigh = "00";
            readFuncode0.numblerLow = "06";

            readbuffer.add(readFuncode0);

            // Code 03 for three words at 75 06, which lands on case 0x7506 and is parsed by
            // getProductNumbles into the three product numbers.
            Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
            readFuncode1.funCode = "03";
            readFuncode1.funcHigh = "75";
            readFuncode1.funcLow = "06";
            readFuncode1.numblerHigh = "00";
            readFuncode1.numblerLow = "03";

            readbuffer.add(readFuncode1);

            // The reply path tests funCode against this exact text to pick the AA55 branch, and
            // funcHigh 00 with funcLow 02 give the value 2 that branch requires before reading
            // version bytes.
            Funvar.ReadFuncode readFuncode2 = new Funvar.ReadFuncode();
            readFuncode2.funCode = "AA55";
            readFuncode2.funcHigh = "00";
            readFuncode2.funcLow = "02";
            readFuncode2.numblerHigh = null;
            readFuncode2.numblerLow = "00";

            readbuffer.add(readFuncode2);

    }

    private class MyonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_goToFactorySetting://跳转到工厂设置
                    Intent intent3=new Intent(getApplicationContext(), FactorySetting_Activity.class);
                    startActivity(intent3);
                    break;
                case R.id.btn_goToFactoryParameter://跳转到工厂参数
                    Intent intent=new Intent(getApplicationContext(), FactoryFuncode_Activity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_goToWiFiSetting://跳转到WiFi设置
                    Intent intent1=new Intent(getApplicationContext(), WiFiSetting_Activity.class);
                    startActivity(intent1);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for a handled item stops further handling; other items fall through to
        // the default handling below.
        switch (item.getItemId())
        {
            case R.id.item_malfunction:
                Intent intent=new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
                return true;
            case R.id.item_wificonnect:
                Intent intent1=new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent1);
                return true;
            // The up arrow goes through finish(), which this class overrides to open the main
            // menu.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 启动接收线程
     */
    private void startReadThread() {
        // Producer thread: moves messages from the service into recivedatas and posts connection
        // changes; it ends when the service needs to close the socket or isRuning turns false.
        new Thread(){
            @Override
            public void run() {

                // Waits in 5 ms steps for onServiceConnected to set myservice.
                while (myservice == null){
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs until the service asks for the socket to close; each pass sleeps 5 ms at
                // its end.
                while (!myservice.socketIsNeedclose()){
                    // isConnect guards both branches so each change of state posts one message,
                    // not one per 5 ms pass.
                    if(myservice.socketIsclose1()){//如果连接断开
                        if(isConnect){
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }else{
                        if(!isConnect){
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    // Checked after the connection update, so the latest state is still posted on
                    // the pass that stops.
                    if(!isRuning){
                        break;
                    }

                    // Reads only when the service reports new data, so each message is queued
                    // once.
                    if(myservice.receiveMessagesIsUpdata()){
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each char from 0 to 255 to one byte of the same
                            // value, so the raw frame bytes survive the trip through String before
                            // being turned into hex text.
                            byte[] bytess = recivedata.getBytes("ISO_8859_1");
                            String res = DataUtils.bytesToHexString(bytess);
                            synchronized (recivedatas) {
                                recivedatas.add(res);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            synchronized (recivedatas) {
                                recivedatas.add(recivedata);
                            }
                        }

                    }
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a close requested by the service posts IS_NotConnect; a stop through
                // isRuning leaves the icons as they are.
                if(myservice.socketIsNeedclose()){//如果连接断开
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    private void readingThread() {

        // Consumer thread: runs one request and reply at a time, only while connected, with no
        // cycle running and at least 10 ms after the last one ended.
        new Thread(){
            @Override
            public void run() {
                long timeout_time = 0;

                while(isRuning){
                    if(System.currentTimeMillis() - lastTime >= 10 && !isReading  && isConnect){
                        // Stale replies are dropped first, so the first entry after sending
                        // belongs to this request.
                        synchronized (recivedatas) {
                            recivedatas.clear();
                        }
                        isReading = true;//保证只读取一次数据  数据处理完成后置为false;
                        // Writes take priority over reads; each is taken off the queue before
                        // sending, so it is not sent again whatever the reply.
                        if(writebuffer.size() > 0){
                            Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
                            writebuffer.remove(0);
                            try {
                                String msgerXs = DataProcessing.WriteFramesPrepare(writeFuncode);//获取数据封包
                                myservice.sendMessage(msgerXs);
                                long time1 = System.currentTimeMillis();
                                // Polls every 2 ms for up to 3000 ms.
                                while (recivedatas.size() == 0 && isRuning) {
                                    if (System.currentTimeMillis() - time1 > 3000 || !isRuning) {
                                        isReading = false;
                                        break;
                                    }
                                    sleep(2);
                                }
                                // Still true here only when a reply arrived within the wait.
                                if(isReading){
                                    // Any reply, even an error frame, resets the timeout count
                                    // that mHandler keeps.
                                    Err_Count = 0;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        // Only the first reply is used; any further entries are
                                        // discarded with it.
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    int errCode = DataProcessing.FramesIsErr(recdata_byte);
                                    // Any non-zero result from FramesIsErr, -1 or another value,
                                    // posts the same write-error message.
                                    switch (errCode){
                                        case 0:break;
                                        case -1:
                                            mHandler.sendEmptyMessage(WRTIE_err);break;
                                        default:
                                            mHandler.sendEmptyMessage(WRTIE_err);break;
                                    }

                                }else{
                                    // timeout_time starts at 0, so the first timeout posts at once
                                    // and later ones post at most once every 10 s.
                                    if(System.currentTimeMillis() - timeout_time > 10 * 1000){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else if(readbuffer.size() > 0){
                            // lastReadNumble walks readbuffer in order. It advances only after a
                            // valid reply (for a drive frame, one whose function code matches); a
                            // timeout, an error frame or a mismatch resends the same entry on the next pass.
                            Funvar.ReadFuncode readFuncode = readbuffer.get(lastReadNumble);
                            try {
                                String msgerXs = DataProcessing.ReadFramesPrepare(readFuncode);//获取数据封包
                                myservice.sendMessage(msgerXs);
                                long time2 = System.currentTimeMillis();
                                // Polls every 1 ms for up to 3000 ms; a stop through isRuning also
                                // ends the wait as a timeout.
                                while (recivedatas.size() == 0){
                                    if(System.currentTimeMillis() - time2 > 3000 || !isRuning){
                                        isReading = false;
                                        break;
                                    }
                                    sleep(1);
                                }
                                if(isReading){
                                    Err_Count = 0;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    int errCode = DataProcessing.FramesIsErr(recdata_byte);
                                    // Error frames fall to default, leaving lastReadNumble
                                    // unchanged so the same entry is requested again.
                                    switch (errCode){
                                        case 0:                                                                                                                     //如果数据帧正确
                                            // For example, funcHigh "75" and funcLow "06" give
                                            // 0x7506, the product-number case below.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(readFuncode.funcHigh),DataUtils.hexToByte(readFuncode.funcLow));//获得功能码的功能码值
                                            // AA55 frames are checked on their own bytes and skip
                                            // FramesDecaptitating and the function-code check; the
                                            // index then moves on as after the other replies.
                                            if("AA55".equalsIgnoreCase(readFuncode.funCode)){
                                                if(funcode_i == 2){                                               //只处理读取功能码为02号的功能码
                                                    // Bytes 2 and 3 of the whole frame, not a stripped
                                                    // one, must be 0x01 and 0x02 before getAA55Data
                                                    // runs, and only a result of exactly five bytes is
                                                    // posted.
                                                    if(0x01 == recdata_byte[2] && 0x02 == recdata_byte[3]){       //如果读取到了数据
                                                        byte[] sdkversion = DataProcessing.getAA55Data(recdata_byte);
                                                        if(sdkversion != null && sdkversion.length == 5){
                                                            Message message = new Message();
                                                            message.obj = sdkversion;
                                                            message.what = UPDATA_SDKVersion;
                                                            mHandler.sendMessage(message);
                                                        }
                                                    }
                                                }
                                                // The modulo keeps the index in range; with five
                                                // entries the AA55 frame at index 4 wraps back to 0.
                                                lastReadNumble = (lastReadNumble + 1) % readbuffer.size();
                                            }else{
                                                // Strips the frame so that byte 1 is the function
                                                // code compared with the request's funCode.
                                                recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                                if(recdata_byte[1] == DataUtils.hexToByte(readFuncode.funCode)){            //功能码正确
                                                    switch (funcode_i){
                                                        case 0x1200:                                                         //获取当前输出频率
                                                            Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                            funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            Message msg3 = new Message();
                                                            msg3.what = UPDATA_OUTFreq;
                                                            msg3.obj = funcodeState;
                                                            mHandler.sendMessage(msg3);
                                                            break;
                                                        case 0x7200:                                                         //获取当前机器状态
                                                            Message msg0 = new Message();
                                                            msg0.what = IV_currentFault;
                                                            // Bytes 3 and 4 of the stripped reply, sign-extended
                                                            // to int; mHandler treats a non-zero arg1, or arg2
                                                            // equal to 6, as a fault.
                                                            msg0.arg1 = recdata_byte[3];
                                                            msg0.arg2 = recdata_byte[4];
                                                            mHandler.sendMessage(msg0);
                                                            break;
                                                        case 0x7500:                                                         //获取版本信息
                                                            Funvar.ProductInfos productInfos = DataProcessing.getProductInfos(recdata_byte);
                                                            Message msg1 = new Message();
                                                            msg1.what = UPDATA_ProductInfos;
                                                            msg1.obj = productInfos;
                                                            mHandler.sendMessage(msg1);
                                                            break;
                                                        case 0x7506://产品编号
                                                            Funvar.ProductNumbles productNumbles = DataProcessing.getProductNumbles(recdata_byte);
                                                            Message msg2 = new Message();
                                                            msg2.what = UPDATA_ProductNumble;
                                                            msg2.obj = productNumbles;
                                                            mHandler.sendMessage(msg2);
                                                            break;
                                                    }
                                                    // Advances even for a function code with no case
                                                    // above, so such an entry cannot stall the cycle.
                                                    lastReadNumble ++;
                                                    if(lastReadNumble >= readbuffer.size()){
                                                        lastReadNumble = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }else{
                                    // Same rate limit as for writes. mHandler reports a connection
                                    // error on the third posted timeout, and each post comes more
                                    // than 10 s after the last, so the third arrives over 20 s
                                    // after the first unless a reply resets the count.
                                    if(System.currentTimeMillis() - timeout_time > 10 * 1000    && isRuning){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Stamped after every cycle, reply or not, so the next request waits at
                        // least 10 ms.
                        lastTime = System.currentTimeMillis();
                        // Clearing the flag ends the cycle and lets the next one start; onPause
                        // also waits on it after raising the stop.
                        isReading = false;
                    }
                    try {
                        // Each outer pass sleeps 10 ms whether or not a cycle ran, so a new
                        // request starts roughly 10 to 20 ms after the last one ended.
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * 更新界面
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the looper of the thread that creates the activity,
            // the main thread, so views can be updated here.
            switch (msg.what){
                case IS_Connect: //服务器已经连接
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case IS_NotConnect://网络断开
                    // A disconnect also forces the fault icon and text, so an old machine state is
                    // not left on screen.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault: //故障状态
                    // For example, arg1 0 with arg2 6 still shows the fault icon, while arg1 0
                    // with any other arg2 shows no fault; machineState then sets the text from
                    // both values.
                    if(msg.arg1 != 0 || msg.arg2 == 6){
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }else{
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }
                    DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                    break;
                case RECEIVE_timeout://超时
                    // Timeouts handled after a stop are ignored. Three handled in a row with no
                    // reply in between make the service report a connection error, and Connect_Err
                    // updates the screen.
                    if(isRuning){
                        Toast.makeText(getApplicationContext(),R.string.DataReceptionTimeout,Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if(Err_Count >= 3){
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err://写入数据错误
                    Toast.makeText(getApplicationContext(),R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();break;
                case UPDATA_OUTFreq:
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState)msg.obj;
                    // Dotbits from the reply's attribute picks the DecimalFormat, so the shown
                    // digits follow the decimal places the device reports.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    break;
                case Connect_Err://连接错误 断开连接
                    // Same fault display as IS_NotConnect, but with the error icon and the
                    // connection-exception text.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case UPDATA_ProductInfos://版本信息
                    Funvar.ProductInfos productInfos = (Funvar.ProductInfos)msg.obj;
                    // Each version is shown as its F, V, B and D parts joined with no separator; a
                    // missing one clears its view.
                    if(productInfos.Performance != null){
                        Funvar.VersionsInfos Performance = productInfos.Performance;
                        String performanceNumber = Performance.F + Performance.V + Performance.B + Performance.D;
                        tv_performanceNumber.setText(performanceNumber);
                    }else{
                        tv_performanceNumber.setText("");
                    }
                    if(productInfos.Function != null){
                        Funvar.VersionsInfos Function = productInfos.Function;
                        String functionNumber = Function.F + Function.V + Function.B + Function.D;
                        tv_functionNumber.setText(functionNumber);
                    }else{
                        tv_functionNumber.setText("");
                    }
                    if(productInfos.Keyboard != null){
                        Funvar.VersionsInfos Keyboard = productInfos.Keyboard;
                        String keyboardNumber = Keyboard.F + Keyboard.V + Keyboard.B + Keyboard.D;
                        tv_keyboardNumber.setText(keyboardNumber);
                    }else{
                        tv_keyboardNumber.setText("");
                    }
                    break;
                case UPDATA_ProductNumble://更新产品编号
                    Funvar.ProductNumbles productNumbles = (Funvar.ProductNumbles)msg.obj;
                    tv_productNumble1.setText(productNumbles.ProductNumble1);
                    tv_productNumble2.setText(productNumbles.ProductNumble2);
                    tv_productNumble3.setText(productNumbles.ProductNumble3);
                    break;
                case UPDATA_SDKVersion://更新SDK版本信息
                    byte[] sdkversion = (byte[])msg.obj;
                    if(sdkversion != null && sdkversion.length == 5){
                        // Java bytes are signed and print in decimal; e.g. {1, 0, 12, 2, 3} gives
                        // "F1V12B2D3", with the two middle bytes joined by twoByteToInt.
                        String firmwareVersion = "F" + sdkversion[0];
                        String version = "V" + DataUtils.twoByteToInt(sdkversion[1],sdkversion[2]);
                        String bootVersion = "B" + sdkversion[3];
                        String dspVersion = "D" + sdkversion[4];
                        String wifiversion = firmwareVersion + version + bootVersion + dspVersion;
                        tv_WiFiNumble.setText(wifiversion);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void finish() {
        // Opens the main menu before finishing, both for the up arrow and for any other call to
        // finish.
        Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }

    @Override
    protected void onResume() {
        // Each resume starts two new threads; the previous pair was stopped by onPause clearing
        // isRuning.
        isRuning = true;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing isRuning first stops both threads; the main thread then waits in 1 ms steps
        // until readingThread clears isReading.
        isRuning = false;
        while (isReading){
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
        // Unbinding here matches the bind in onCreate; the started service keeps running.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
