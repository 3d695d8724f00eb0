/*
 * Main menu screen that binds to SocketService, polls two values from the device over the socket,
 * and shows the connection state, current fault and output frequency. onResume starts two
 * background threads. One thread copies each new service message into recivedatas as a hex string
 * and tracks whether the socket is open. The other sends one frame at a time and waits up to 3 s
 * for a reply in recivedatas. Results and errors reach mHandler as messages, and mHandler updates
 * the views on the main thread. isRuning and runGeneration stop the loops on pause or on a later
 * resume, while the buttons and menu items open other screens.
 */
package com.talravik.sineemobile.mainmenu;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.FuncodeMonitor_Activity;
import com.talravik.sineemobile.Macro.Macro_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenu_Activtiy extends AppCompatActivity {
    /**
     * Message codes for mHandler's what field; each condition the worker threads detect posts one
     * of them, and handleMessage turns it into a view change or a toast.
     */
    private final int IS_Connect =0x00;
    private final int IS_NotConnect = 0x01;
    private final int IV_currentFault = 0x02;
    private final int RECEIVE_timeout = 0x03;
    private final int WRTIE_err = 0X04;
    private final int UPDATA_OUTFreq = 0x05;
    private final int Connect_Err = 0x06;
    private ImageView iv_currentFault, iv_wificonnect;
    private TextView tv_currentFault, tv_currentFreq;
    /**
     * Set by the first back press and cleared by a timer 2 s later; a second press while it is
     * true ends the app. Being static, it is shared by every instance of this activity.
     */
    private static Boolean isExit = false;
    /**
     * Counts the receive timeouts handled by mHandler; an answered request resets it to 0, and so
     * does the third timeout, which reports a connection error to the service.
     */
    private int Err_Count = 0;
    /**
     * readbuffer holds the reads polled in turn, with lastReadNumble as the index of the next one;
     * any writebuffer entry is sent before the next read.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();
    /**
     * True while readingThread has a request in flight; the 3 s reply wait also clears it, and
     * that is how the code after the wait tells a reply from a timeout.
     */
    private boolean isReading = false;
    /**
     * Time the last request finished; readingThread starts a new one only 10 ms or more after it.
     */
    private long lastTime = 0;
    private int lastReadNumble = 0;
    /**
     * Filled by startReadThread and drained by readingThread; it is cleared before each request,
     * so the first entry after sending is taken as the reply.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    /**
     * startReadThread's copy of the socket state; only its changes post IS_Connect or Connect_Err,
     * and readingThread sends nothing while it is false.
     */
    private boolean isConnect = false;
    private volatile boolean isRuning = true;
    /**
     * Bumped on every resume. A request loop started before the latest resume ends at its next
     * check.
     */
    private volatile int runGeneration = 0;
    /**
     * Set by serviceConnection; it stays null until the asynchronous bind completes, which is why
     * startReadThread waits for it.
     */
    private SocketService.mBinder myservice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Binding ties the service to this activity, and startService also keeps it started apart
        // from the binding; BIND_AUTO_CREATE creates it if it does not exist yet.
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);

        // UserHint1 defaults to true, so the hint shows on first launch; UserHintDialog1 stores
        // false in these same preferences only when its box is ticked on confirm.
        SharedPreferences preferences = getSharedPreferences("PassWord", MODE_PRIVATE);
        final boolean userhint1 = preferences.getBoolean("UserHint1", true);
        if (userhint1) {
            UserHintDialog1 hintDialog1 = new UserHintDialog1(MainMenu_Activtiy.this,preferences);
            hintDialog1.setCanceledOnTouchOutside(false);
            hintDialog1.setCancelable(true);
            hintDialog1.show();
        }

        // The views must exist before mHandler can touch them, and the poll list must be filled
        // before onResume starts the threads.
        initview();
       addreadbuffer();
    }

    private void initview() {
        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);

        ImageButton imbtn_goToControlPanel = (ImageButton) findViewById(R.id.imbtn_goToControlPanel);
        ImageButton imbtn_goToConditionMonitoring = (ImageButton) findViewById(R.id.imbtn_goToConditionMonitoring);
        ImageButton imbtn_goToSystemSetting = (ImageButton) findViewById(R.id.imbtn_goToSystemSetting);
        ImageButton imbtn_goToMacro = (ImageButton) findViewById(R.id.imbtn_goToMacro);

        MyonClickListener listener = new MyonClickListener();
        imbtn_goToControlPanel.setOnClickListener(listener);
        imbtn_goToConditionMonitoring.setOnClickListener(listener);
        imbtn_goToSystemSetting.setOnClickListener(listener);
        imbtn_goToMacro.setOnClickListener(listener);
    }

    private class MyonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.imbtn_goToControlPanel:{
                    Intent intent = new Intent(getApplicationContext(), RunControlActivtiy.class);
                    startActivity(intent);
                }
                break;
                case R.id.imbtn_goToConditionMonitoring:{
                    Intent intent = new Intent(getApplicationContext(), FuncodeMonitor_Activity.class);
                    startActivity(intent);
                }
                break;
                case R.id.imbtn_goToSystemSetting:{
                    Intent intent = new Intent(getApplicationContext(), FactoryFuncode_Activity.class);
                    startActivity(intent);
                }
                break;
                case R.id.imbtn_goToMacro:{
                    Intent intent = new Intent(getApplicationContext(), Macro_Activity.class);
                    startActivity(intent);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the poll list with two reads, both with numblerHigh/numblerLow 00 01. readingThread
     * dispatches replies on funcHigh and funcLow combined, so 72 00 becomes 0x7200 and 12 00
     * becomes 0x1200.
     */
    private void addreadbuffer(){
        Funvar.ReadFuncode funcode0 = new Funvar.ReadFuncode();
            funcode0.funcHigh = "72";
            funcode0.funcLow = "00";
            funcode0.funCode = "03";
            funcode0.numblerHigh = "00";
            funcode0.numblerLow = "01";
        readbuffer.add(funcode0);

        Funvar.ReadFuncode funcode1 = new Funvar.ReadFuncode();
            funcode1.funcHigh = "12";
            funcode1.funcLow = "00";
            funcode1.funCode = "17";
            funcode1.numblerHigh = "00";
            funcode1.numblerLow = "01";
        readbuffer.add(funcode1);
    }


    //主界面Title的事件响应
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //主界面Title的事件响应
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.item_wificonnect:{
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
            }
            return true;
            case R.id.item_malfunction:{
                Intent intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
            }
            return true;
            // The Up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:{
                finish();
            }
            return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs until the service says the socket needs closing or the activity pauses. Every 5 ms it
     * compares the socket state with isConnect and posts only the changes, then moves any new
     * service message into recivedatas.
     */
    private void startReadThread(){
        new Thread(){
            @Override
            public void run() {
                // Spins until serviceConnection delivers the binder; bindService returns before
                // the connection is made, so this thread can start first.
                while (myservice == null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                while (!myservice.socketIsNeedclose()){
                    // Only a change from connected to closed posts Connect_Err, and only a change
                    // to open posts IS_Connect, so the UI is not updated on every 5 ms pass.
                    if (myservice.socketIsclose1()){
                        if (isConnect){
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }else if (isConnect == false){
                        mHandler.sendEmptyMessage(IS_Connect);
                        isConnect = true;
                    }

                    // Checked after the connection update so isConnect stays current up to the
                    // pause.
                    if (!isRuning){
                        break;
                    }

                    if (myservice.receiveMessagesIsUpdata()){
                        String recivedata = myservice.readReceiveMessages();
                            try {
                                // ISO-8859-1 maps each char up to 255 to one byte of the same
                                // value, which turns the service's string back into frame bytes
                                // before hex encoding. If the charset is not available, the raw
                                // string is stored instead.
                                byte[] data = recivedata.getBytes("ISO_8859_1");
                                String temp = DataUtils.bytesToHexString(data);
                                synchronized (recivedatas) {
                                    recivedatas.add(temp);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                synchronized (recivedatas) {
                                    recivedatas.add(recivedata);
                                }
                            }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The loop ends either by pause or by the service asking to close, and only the
                // latter marks the link as down.
                if (myservice.socketIsNeedclose()){
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    /**
     * Captures runGeneration so that a loop from an earlier resume stops once onResume bumps it,
     * even if isRuning went false and back to true in between. Each pass sends one frame when no
     * request is in flight, the socket is connected and at least 10 ms have passed: a queued write
     * first, otherwise the next read.
     */
    private void readingThread(){
        final int generation = runGeneration;
        new Thread(){
            @Override
            public void run() {
                // Time of the last posted RECEIVE_timeout; starting at 0 lets the first timeout
                // post at once, and later ones post at most once every 10 s.
                long timeout_time = 0;
                while (isRuning && generation == runGeneration){
                    if (System.currentTimeMillis() - lastTime >= 10 && isReading == false && isConnect){
                        // Cleared before sending so that a leftover message is not taken for the
                        // answer to this request.
                        synchronized (recivedatas) {
                            recivedatas.clear();
                        }
                        isReading = true;
                        if (writebuffer.size() > 0){
                            Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
                            // The write is removed before sending, so a failed or timed-out write
                            // is not retried.
                            writebuffer.remove(0);
                            try {
                                String writeFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(writeFrames);
                                long time1 = System.currentTimeMillis();
                                // Polls every 2 ms for a reply; after 3000 ms it clears isReading,
                                // which the following check reads as a timeout.
                                while (recivedatas.isEmpty()){
                                    if (System.currentTimeMillis() - time1 > 3000){
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (isReading){
                                    Err_Count = 0;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        // Only the first entry is used and the rest are dropped,
                                        // since one reply is expected per request.
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    // A nonzero FramesIsErr result on a write reply is shown as a
                                    // transmission failure toast, as is any exception below.
                                    int isErr = DataProcessing.FramesIsErr(recdata_byte);
                                    if (isErr != 0){
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                }else{
                                    if (System.currentTimeMillis() - timeout_time > 10000){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(WRTIE_err);
                            }
                        }else if (readbuffer.size() > 0){
                            // lastReadNumble advances only after a valid matching reply, so a read
                            // that times out, fails FramesIsErr or has the wrong funCode is
                            // repeated on the next pass.
                            Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
                            try {
                                String dataFrames;
                                dataFrames = DataProcessing.ReadFramesPrepare(funcode);
                                myservice.sendMessage(dataFrames);
                                long time2 = System.currentTimeMillis();
                                while (recivedatas.isEmpty()){
                                    if (System.currentTimeMillis() - time2 > 3000){
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }
                                if (isReading){
                                    Err_Count = 0;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata_byte1 = DataUtils.hexToByteArray(recivedata);
                                    int isErr = DataProcessing.FramesIsErr(recdata_byte1);
                                    if (isErr == 0){
                                        byte[] recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte1);
                                        assert recdata_byte != null;
                                        // Byte 1 of the FramesDecaptitating result must equal the
                                        // request's funCode; otherwise the reply is ignored.
                                        if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)){
                                            // Joins funcHigh and funcLow into one int, for example
                                            // 12 and 00 give 0x1200, to choose how the reply is
                                            // shown.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh),DataUtils.hexToByte(funcode.funcLow));
                                            switch(funcode_i){
                                                //输出频率 0x12 00
                                                case 0x1200:{
                                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message message3 = new Message();
                                                    message3.what = UPDATA_OUTFreq;
                                                    message3.obj = funcodeState;
                                                    mHandler.sendMessage(message3);
                                                }
                                                break;
                                                //当前故障
                                                case 0x7200:{
                                                    Message msg0 = new Message();
                                                    msg0.what = IV_currentFault;
                                                    // Bytes 3 and 4 go into arg1 and arg2 as signed byte
                                                    // values for the fault display.
                                                    msg0.arg1 = recdata_byte[3];
                                                    msg0.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg0);
                                                }
                                                break;
                                                default:break;
                                            }
                                            // Round robin: with two entries the index runs 0, 1,
                                            // 0, 1 and so on.
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size()){
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                }else{
                                    // The isRuning check keeps a timeout that ends after a pause
                                    // from posting a toast.
                                    if (System.currentTimeMillis() - timeout_time > 10000 && isRuning){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Marks the end of the request whatever the outcome, so the 10 ms gap is
                        // counted from here.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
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

    /**
     * Created on the main thread, so it handles messages there, and all view changes from the
     * worker threads go through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case IS_Connect:{
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                }
                break;
                case IS_NotConnect:{
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                }
                break;
                case Connect_Err:{
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                }
                break;
                case IV_currentFault:{
                    // arg1 0 with any arg2 other than 6 uses the no-fault icon and colour, and
                    // every other pair uses the fault style; in both cases
                    // DataProcessing.machineState sets the text.
                    if (msg.arg1 == 0 && msg.arg2 != 6){
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }else{
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                }
                break;
                // The third timeout with no answered request in between tells the service the
                // connection failed and shows the connection error state.
                case RECEIVE_timeout:{
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if (Err_Count >= 3){
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                }
                break;
                case WRTIE_err:{
                    Toast.makeText(getApplicationContext(),R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();
                }
                break;
                case UPDATA_OUTFreq:{
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                    // The number of decimals shown comes from the Dotbits attribute decoded from
                    // the same reply as the value.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the binder that both worker threads use; disconnection sets it back to null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            myservice = (SocketService.mBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            myservice = null;
        }
    };

    //退出APP
    private void exitApp(){
        // Pressing back twice within 2 s exits: the first press shows a toast and sets isExit, and
        // a Timer clears it; the second press finishes and ends the process with System.exit.
        if(!isExit){
            isExit = true;
            Toast.makeText(this, R.string.ExitAPP, Toast.LENGTH_SHORT).show();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        }else{
            finish();
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if(event.getAction()== KeyEvent.ACTION_DOWN){
                exitApp();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        // runGeneration is bumped before the new threads start, so a request loop from an earlier
        // resume stops at its next check; both loops are started again on every resume.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both loops stop at their next isRuning check, while the service and its socket are left
        // as they are.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinding does not stop the service, because it was also started with startService in
        // onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
