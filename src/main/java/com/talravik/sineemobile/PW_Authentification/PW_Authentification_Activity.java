/*
 * Gates entry to the macro screen behind a password kept in the "PassWord" shared preferences, and
 * meanwhile polls a device through the bound SocketService to show the connection, fault state and
 * output frequency. onCreate loads the stored flags, may start the macro screen at once, binds and
 * starts the service, and queues two read requests. Each onResume starts two threads that share
 * state: one turns incoming service messages into hex strings in recivedatas and tracks whether
 * the socket is connected. The other sends one request at a time, waits for its reply in
 * recivedatas and posts the results to mHandler, which updates the views on the main thread.
 */
package com.talravik.sineemobile.PW_Authentification;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.Macro.Macro_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PW_Authentification_Activity extends AppCompatActivity {

    /**
     * Password typed by the user; it is compared with the stored password after trimming.
     */
    private EditText et_password;
    /**
     * When checked at a successful login, needPassWord is saved as false, so later launches skip
     * the password.
     */
    private CheckBox cb_cancelPW;

    /**
     * Loaded in onCreate; isLock or needPassWord being false sends the user straight to the macro
     * screen.
     */
    private boolean isLock;
    private boolean needPassWord;
    private String PassWord;

    private SharedPreferences preferences;

    private ImageView iv_wificonnect;
    private ImageView iv_currentFault;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;

    /**
     * Message codes for mHandler. Connect_Err is also compared against msg.arg2 in the
     * IV_currentFault case, so its value matters beyond its role as a code.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    /**
     * Receive timeouts counted by the handler; a reply sets it back to 0, and reaching 3 reports a
     * connection error to the service.
     */
    private int Err_Count = 0;

    /**
     * Read requests are polled in turn through lastReadNumble; each write request is taken first
     * and removed once it is sent.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();

    /**
     * True while a request is waiting for its reply. The polling thread sends nothing new until it
     * clears this and 10 ms have passed since lastTime.
     */
    private boolean isReading = false;
    private long lastTime = 0;
    private int lastReadNumble = 0;

    /**
     * Filled by the receiving thread and drained by the polling thread; each access that changes
     * it is synchronized on the list itself.
     */
    private ArrayList<String> recivedatas = new SyncList<>();

    /**
     * Written by the receiving thread on each connection change, and read by the polling thread to
     * decide whether it may send.
     */
    private boolean isConnect = false;
    private volatile boolean isRuning = true;
    /**
     * Incremented on each resume; every thread keeps the value it started with and exits once this
     * no longer matches, so threads from an earlier resume cannot keep running alongside new ones.
     */
    private volatile int runGeneration = 0;
    /**
     * Null until the service is bound; the receiving thread waits for it before using it.
     */
    private SocketService.mBinder myservice;
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myservice= (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice=null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pw_authentification);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);//显示返回键;
        }

        // Missing keys default to locked, password required, and the default password named in the
        // comment below.
        preferences = getSharedPreferences("PassWord", MODE_PRIVATE);
        isLock = preferences.getBoolean("isLock", true);//读取密码是否锁定
        needPassWord = preferences.getBoolean("needPassWord",true);
        PassWord = preferences.getString("PassWord","123456");//读取本地存储的密码,默认密码123456
        Log.i("PW","PassWord loaded");
        // The macro screen is started but this activity is not finished, so it goes on binding the
        // service and building its views, and Back returns here.
        if (!needPassWord || !isLock) {
            Intent intent = new Intent(this, Macro_Activity.class);
            startActivity(intent);
        }

        // Binding gives the threads their binder; starting the service as well keeps it running
        // after unbindService in onDestroy.
        Intent intent=new Intent(this, SocketService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);

        initview();
        addreadbuffer();
    }

    /**
     * 初始化控件
     */
    private void initview() {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        Button btn_login = (Button) findViewById(R.id.btn_login);
        et_password = (EditText) findViewById(R.id.et_password);
        cb_cancelPW = (CheckBox) findViewById(R.id.cb_cancelPW);
        // The checkbox shows the inverse of needPassWord, so it appears checked when the password
        // is already disabled.
        if (needPassWord) {
            cb_cancelPW.setChecked(false);
        }else {
            cb_cancelPW.setChecked(true);
        }

        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);

        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);

        MyonClickListener listener = new MyonClickListener();
        btn_back.setOnClickListener(listener);
        btn_login.setOnClickListener(listener);

    }

    /**
     * Queues the two polled reads; their order in the list is the order in which the polling
     * thread cycles through them.
     */
    private void addreadbuffer(){
        Funvar.ReadFuncode funcode = new Funvar.ReadFuncode();
        funcode.funcHigh = "72";
        funcode.funcLow = "00";
        funcode.funCode = "03";
        funcode.numblerHigh = "00";
        funcode.numblerLow = "01";
        readbuffer.add(funcode);

        funcode = new Funvar.ReadFuncode();
        funcode.funcHigh = "12";
        funcode.funcLow = "00";
        funcode.funCode = "17";
        funcode.numblerHigh = "00";
        funcode.numblerLow = "01";
        readbuffer.add(funcode);
    }

    private class MyonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = null;
            int id = v.getId();
            if (id == R.id.btn_login) {
                String input = et_password.getText().toString().trim();//取出输入框内容,并去除两端空格
                editor = preferences.edit();
                // Reads the stored password again instead of relying on the value loaded in
                // onCreate.
                PassWord = preferences.getString("PassWord","123456");//读取本地存储的密码,默认密码123456
                if (input.equals(PassWord)) {
                    if (cb_cancelPW.isChecked()) {//取消密码,点击后不再需要输入密码
                        editor.putBoolean("needPassWord",false);
                        editor.apply();
                    }else {
                        editor.putBoolean("needPassWord", true);
                        editor.commit();
                    }
                    // With isLock false, the check in onCreate starts the macro screen directly on
                    // the next launch.
                    editor.putBoolean("isLock",false);//标记输入密码解锁
                    editor.commit();

                    Intent intent = new Intent(getApplicationContext(), Macro_Activity.class);
                    startActivity(intent);
                } else {
                    PassWordisError();//密码错误提示
                }
            } else if (id == R.id.btn_back) {
                finish();
            }
        }
    }

    /**
     * 输入密码错误弹窗提示
     */
    private void PassWordisError() {
        // A simple notice: its confirm button has an empty listener, so pressing it only closes
        // the dialog.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.PWError);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setMessage(getString(R.string.EnterAgain));
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alterDiaglog.show();
    }

    @Override
    protected void onResume() {
        // The flag and the generation are updated before the threads start, so the new threads
        // capture the new generation and any threads still left from a previous resume stop at
        // their next check.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();

    }

    @Override
    protected void onPause() {
        // The threads see this at their next loop check and stop; they are started again in
        // onResume.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only unbinds; the service started in onCreate is not stopped here.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /** 创建动作栏上的菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu_title,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** 选择动作栏上的菜单
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Opens the Wi-Fi connection screen or the failure monitor, or closes this screen for the
        // up arrow; other items go to the default handling.
        if (itemId == R.id.item_wificonnect) {
            Intent intent1 = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
            startActivity(intent1);
        } else if (itemId == R.id.item_malfunction) {
            Intent intent2 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
            startActivity(intent2);
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Created on the main thread, so its messages are handled there; the worker threads use it to
     * change views they cannot touch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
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
                    // For example, arg1 = 0 with arg2 = 6, the value of Connect_Err, still shows
                    // the fault icon. The text itself is then set by DataProcessing.machineState
                    // from both arguments.
                    if (msg.arg1 == 0 && msg.arg2!=Connect_Err) {//状态为0,且不是通信异常时无故障
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {//否则为有故障
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                    break;
                case RECEIVE_timeout:
                    // Timeouts arriving after onPause are ignored. Every third counted timeout
                    // resets the count, reports the error to the service and queues Connect_Err to
                    // show the error state.
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(),R.string.DataReceptionTimeout,Toast.LENGTH_SHORT).show();//数据接收超时
                        Err_Count++;
                        if (Err_Count >= 3) {
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err:
                    Toast.makeText(getApplicationContext(),R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();//数据传送失败
                    break;
                case UPDATA_OUTFreq:
                    // The FuncodeState built by the polling thread; its Dotbits picks the decimal
                    // format used to display the value.
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    break;
                // Falls through into default, which only breaks.
                case Connect_Err://断开连接
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                default:
                    break;
            }
        }
    };

    private void startReadThread(){
        // Captures the generation at start so this thread can tell when a newer resume has
        // replaced it.
        final int gen = runGeneration;

        new Thread(){
            @Override
            public void run() {
                // Spins in 5 ms steps until onServiceConnected has stored the binder.
                while (myservice==null){
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Runs until the service reports that the socket must close.
                while (!myservice.socketIsNeedclose()){
                    if (myservice.socketIsclose1()){
                        // Messages are sent only when the state changes, not on every 5 ms pass,
                        // so the handler is not flooded.
                        if (isConnect){
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }else {
                        if (!isConnect){
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }

                    // Checked after the connection state is updated, so a change is still reported
                    // in the pass where the loop exits.
                    if (!isRuning || gen != runGeneration){
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()){//判断数据是否更新
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO_8859_1 maps each char from 0 to 255 to a single byte of the same
                            // value, so the raw received bytes pass through unchanged before being
                            // turned into hex. If that fails, the raw string is queued instead.
                            byte[] data = recivedata.getBytes("ISO_8859_1");//字符串转字节
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) { recivedatas.add(temp); }
                        } catch (Exception e) {
                            e.printStackTrace();
                            synchronized (recivedatas) { recivedatas.add(recivedata); }
                        }
                    }

                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A state message is posted only when the loop ended because the socket is
                // closing; ending because of a pause or an old generation posts nothing.
                if (myservice.socketIsNeedclose()){
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    private void readingThread(){
        final int gen = runGeneration;
        new Thread() {
            @Override
            public void run() {
                // Starts at 0, so the first timeout is reported at once, because the current time
                // minus 0 is more than 10 s.
                long timeout_time = 0;

                while (isRuning && gen == runGeneration) {

                    if (System.currentTimeMillis() - lastTime >= 10 && !isReading && isConnect) {//读取间隔
                        // Clearing before sending ensures that a late reply to an earlier request
                        // is not taken as the answer to this one.
                        synchronized (recivedatas) { recivedatas.clear(); }
                        isReading = true;
                        if (writebuffer.size() > 0) {
                            Funvar.WriteFuncode funcode = writebuffer.get(0);
                            writebuffer.remove(0);
                            try {
                                String recivehex_string = "";
                                String writeFrames = DataProcessing.WriteFramesPrepare(funcode);
                                myservice.sendMessage(writeFrames);
                                long time = System.currentTimeMillis();
                                // Waits up to 3000 ms, checking every 2 ms. On timeout isReading
                                // is set to false, and that flag is how the code below tells that
                                // no reply came.
                                while (recivedatas.isEmpty()) {//等待接收
                                    if (System.currentTimeMillis() - time > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    sleep(2);
                                }

                                if (isReading) {
                                    Err_Count = 0;
                                    synchronized (recivedatas) {
                                        // Only the first queued reply is used; anything else
                                        // received meanwhile is discarded.
                                        recivehex_string = recivedatas.get(0);
                                        recivedatas.clear();
                                    }

                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivehex_string);
                                    // A nonzero result from the frame check is reported as a
                                    // failed transmission.
                                    if(DataProcessing.FramesIsErr(recdata_byte) != 0){//校验接收帧
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }

                                }else {
                                    // Timeouts are reported at most once every 10 s. Because each
                                    // attempt waits 3 s, several attempts can fail between
                                    // reports, and the handler acts on every third report.
                                    if (System.currentTimeMillis() - timeout_time > 10 * 1000) {//10s接收超时
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else if (readbuffer.size() > 0) {
                            // The index moves on only after a valid, matching reply, so a read
                            // that times out or fails the check is retried with the same request.
                            Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
                            try {
                                String recivehex_string = "";
                                String dataFrames = DataProcessing.ReadFramesPrepare(funcode);
                                myservice.sendMessage(dataFrames);//发送读帧
                                long time = System.currentTimeMillis();
                                while (recivedatas.isEmpty()) {//等待接收
                                    if (System.currentTimeMillis() - time > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    sleep(1);
                                }

                                if (isReading) {
                                    Err_Count = 0;
                                    synchronized (recivedatas) {
                                        recivehex_string = recivedatas.get(0);
                                        recivedatas.clear();
                                    }

                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivehex_string);
                                    int err = DataProcessing.FramesIsErr(recdata_byte);//校验接收帧
                                    if (err == 0) {
                                        // Strips the frame before its contents are checked; the
                                        // code then expects byte 1 to repeat the request's
                                        // funCode.
                                        recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                        assert recdata_byte != null;
                                        // A reply whose code differs from the request is ignored,
                                        // and the same request is sent again on the next pass.
                                        if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)) {
                                            // Joins the high and low hex bytes into one number;
                                            // for example, "12" and "00" give 0x1200, which
                                            // matches the first case.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh), DataUtils.hexToByte(funcode.funcLow));
                                            switch (funcode_i) {
                                                case 0x1200://输出频率 017
                                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message message = new Message();
                                                    message.what = UPDATA_OUTFreq;
                                                    message.obj = funcodeState;
                                                    mHandler.sendMessage(message);
                                                    break;
                                                case 0x7200://变频器状态 000
                                                    // Java bytes are signed, so a state byte of 0x85
                                                    // becomes -123 both here and in msg.arg1.
                                                    String readData = "E" + (int)recdata_byte[3];
                                                    Message msg = new Message();
                                                    msg.what = IV_currentFault;
                                                    msg.obj = readData;
                                                    // The handler reads fault and state from arg1/arg2.
                                                    msg.arg1 = recdata_byte[3];
                                                    msg.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg);
                                                    break;
                                            }
                                            // Round robin over readbuffer: with two entries the
                                            // index goes 0, 1, 0, 1 and so on.
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                }else {
                                    // Unlike the write path, this also checks isRuning so that no
                                    // timeout is reported while the screen is pausing.
                                    if (System.currentTimeMillis() - timeout_time > 10 * 1000 && isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }


                        // Records when the request finished and frees the slot, so the next
                        // request can go out once the 10 ms gap has passed.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
                    }
                    try {
                        // Pauses 10 ms between checks, whether or not a request was sent.
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


            }
        }.start();
    }
}
