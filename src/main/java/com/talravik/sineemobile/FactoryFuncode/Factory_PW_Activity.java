/*
 * Shows a password screen that talks to a device over the socket held by SocketService and closes
 * itself once the device's lock state changes. onCreate binds and starts the service and fills a
 * fixed list of three read requests. Each onResume starts two threads. One mirrors the socket's
 * connection state and collects incoming replies as hex strings. The other cycles through the read
 * requests, sending any queued password write first and waiting up to 3 s for each reply. Decoded
 * results go as messages to mHandler, which updates the status images and texts on the UI thread.
 */
package com.talravik.sineemobile.FactoryFuncode;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.util.ArrayList;

/**
 * Screen state is touched from the UI thread and from the two worker threads; only writebuffer and
 * recivedatas are guarded by synchronized blocks.
 */
public class Factory_PW_Activity extends AppCompatActivity {
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    private EditText et_password;
    private SocketService.mBinder myservice;
    /**
     * Set when the login button queues a password write. Cleared after three unchanged lock
     * readings, or when the lock state changes.
     */
    private boolean haveWritePW = false;            //已经写入密码
    /**
     * Counts lock readings with an unchanged lock bit while a password write is pending; at three
     * an error toast is shown and it resets to zero.
     */
    private int count = 0;
    /**
     * The first lock reading after start is kept as the baseline that later readings are compared
     * with.
     */
    private boolean LockStateHaveSave = false;      // 锁定功能状态 是否已经保存过
    private int LockLastState = 0;                  // 用户锁定保存上一次的状态
    /**
     * Message codes for mHandler; changeLockState (0x0103) shares the same switch and does not
     * clash with 0 to 6.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    /**
     * Counts receive timeouts handled by mHandler; only a successful write reply or reaching three
     * resets it.
     */
    private int Err_Count = 0;

    private final int changeLockState = 0x0103;
    /**
     * Polled in list order, with lastReadNumble as the index of the next request.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<Funvar.ReadFuncode>();
    /**
     * Filled by the UI thread and drained by the reading thread, so every access holds its lock; a
     * queued write is always sent before the next read.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<Funvar.WriteFuncode>();
    /**
     * True while one request/reply cycle runs; the wait loops also clear it to mark that no reply
     * came within 3 s.
     */
    private boolean isReading = false;
    /**
     * End time of the last cycle, used to keep at least 10 ms between cycles.
     */
    private long lastTime = 0;
    /**
     * Advances only after a well-formed reply whose function byte matches the request, so a failed
     * request is sent again next cycle.
     */
    private int lastReadNumble = 0;
    /**
     * The reading thread clears it before each send and takes element 0 as the reply to that send.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    /**
     * Written only by the connection thread; the reading thread and the login button both require
     * it to be true.
     */
    private boolean isConnect = false;
    /**
     * Cleared in onPause so both worker loops end at their next check.
     */
    private volatile boolean isRuning = true;
    /**
     * Incremented by each onResume. Worker threads started for an earlier value stop.
     */
    private volatile int runGeneration = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factort_pw);
        ActionBar actionbar = getSupportActionBar();
        if (null != actionbar) {
            actionbar.show();
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // startService keeps the service running after unbindService in onDestroy; binding is
        // asynchronous, so myservice stays null until onServiceConnected runs.
        Intent serveice = new Intent(Factory_PW_Activity.this, SocketService.class);
        bindService(serveice, serviceConnection, BIND_AUTO_CREATE);
        startService(serveice);
        initview();
        addreadbuffer();
    }

    private void initview() {
        et_password = findViewById(R.id.et_password);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        Button btn_login = findViewById(R.id.btn_login);
        iv_currentFault = findViewById(R.id.iv_currentFault);
        iv_wificonnect = findViewById(R.id.iv_wificonnect);
        tv_currentFault = findViewById(R.id.tv_currentFault);
        tv_currentFreq = findViewById(R.id.tv_currentFreq);
        MyonClickListener mylistener = new MyonClickListener();
        btn_cancel.setOnClickListener(mylistener);
        btn_login.setOnClickListener(mylistener);
    }

    /**
     * The order of the adds sets the polling order: 0x7200, then 0x1200, then 0x7201, each asking
     * for a count of 01.
     */
    private void addreadbuffer() {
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

        Funvar.ReadFuncode funcode = new Funvar.ReadFuncode();
        funcode.funcHigh = "72";
        funcode.funcLow = "01";
        funcode.funCode = "03";
        funcode.numblerHigh = "00";
        funcode.numblerLow = "01";
        readbuffer.add(funcode);
    }

    //菜单实现
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two menu items open other screens; the home arrow enabled in onCreate just finishes
        // this one.
        switch (item.getItemId()) {
            case R.id.item_wificonnect:
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                Intent intent2 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent2);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies myservice to both worker threads, which wait for it to become non-null before their
     * first use.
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
    // 1.保持socket的longconnet
    private void startReadThread() {
        // Captured so this thread stops when a later onResume starts a new pair of threads.
        final int generation = runGeneration;
        new Thread() {
            public void run() {
                // Busy-waits in 5 ms steps because the threads can start before the binding
                // finishes.
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }//  检测服务是否建立-防止线程先启动服务后建立
                // Runs until the service reports that the socket must be closed, or until the
                // break below.
                while (!myservice.socketIsNeedclose()) {
                    // Messages are sent only when the state flips, so the UI gets one update per
                    // change rather than one every 5 ms.
                    if (myservice.socketIsclose1()) {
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
                    // Checked after the state update, so the last connection change is still
                    // reported before the loop stops.
                    if(!isRuning || generation != runGeneration)
                        break;
                    if (myservice.receiveMessagesIsUpdata())                //  检测是否有新的数据
                    {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each char to exactly one byte, so the hex string
                            // keeps the raw frame bytes. If conversion fails, the unconverted
                            // string is stored instead.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) {
                                recivedatas.add(temp);
                            }
                        } catch (Exception e) {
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
                // True only when the loop ended because of a close request, not because of a pause
                // or a newer generation.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    // 2.周期的读取要读取的功能码
    private void readingThread() {
        // Captured like in startReadThread so only the newest reading thread keeps polling.
        final int generation = runGeneration;
        new Thread() {
            public void run() {
                // Time of the last timeout message; the checks below send at most one every 10 s.
                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {
                    // A cycle starts only when at least 10 ms have passed since the last one, no
                    // cycle is running and the socket is connected.
                    if ((System.currentTimeMillis() - lastTime >= 10) && (!isReading) && isConnect) {
                        synchronized (recivedatas) {
                            // Drops stale replies so the first entry after sending belongs to this
                            // request.
                            recivedatas.clear();
                        }
                        isReading = true;
                        Funvar.WriteFuncode writefunc = null;
                        synchronized (writebuffer) {
                            if (writebuffer.size() > 0) {
                                writefunc = writebuffer.remove(0);
                            }
                        }
                        if (writefunc != null) {
                            try {
                                String string_data = DataProcessing.WriteFramesPrepare(writefunc);
                                myservice.sendMessage(string_data);
                                long time1 = System.currentTimeMillis();
                                // Waits up to 3000 ms in 2 ms steps; on timeout isReading becomes
                                // false and serves as the timeout flag below.
                                while (recivedatas.isEmpty()) {
                                    if (System.currentTimeMillis() - time1 > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (isReading) {
                                    // A reply to a write resets the timeout streak that mHandler
                                    // counts toward a connection error.
                                    Err_Count = 0;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    // Any nonzero result from FramesIsErr is reported as a
                                    // transmission failure toast.
                                    int framesErr = DataProcessing.FramesIsErr(recdata_byte);
                                    if (framesErr != 0) {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    if (System.currentTimeMillis() - timeout_time > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (readbuffer.size() > 0) {
                            // Round-robin pick; lastReadNumble stays in 0 to size-1 because of the
                            // wrap below.
                            Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
                            try {
                                String sbuf = DataProcessing.ReadFramesPrepare(funcode);
                                myservice.sendMessage(sbuf);
                                long time1 = System.currentTimeMillis();
                                // Same 3000 ms wait as for writes but in 1 ms steps.
                                while (recivedatas.isEmpty()) {
                                    if (System.currentTimeMillis() - time1 > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }
                                if (isReading) {
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] sub_recdata = DataUtils.hexToByteArray(recivedata);
                                    int fromat_isErr = DataProcessing.FramesIsErr(sub_recdata);
                                    if (fromat_isErr == 0) {
                                        // Only frames that passed FramesIsErr are stripped; byte 1
                                        // of the stripped frame must equal the request's function
                                        // code, otherwise the reply is ignored and the same
                                        // request is retried.
                                        byte[] recdata_byte = DataProcessing.FramesDecaptitating(sub_recdata);
                                        assert recdata_byte != null;
                                        if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)) {
                                            // Joins the register's high and low hex strings into
                                            // one number; for example "72" and "01" give 0x7201,
                                            // which selects the lock case.
                                            int funcodeNumber = DataUtils.twoByteToInt(
                                                    DataUtils.hexToByte(funcode.funcHigh),
                                                    DataUtils.hexToByte(funcode.funcLow));
                                            switch (funcodeNumber) {
                                                case 0x1200://输出频率
                                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue =
                                                            DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState.funcodeaAttribute =
                                                            DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message mmm = new Message();
                                                    mmm.what = UPDATA_OUTFreq;
                                                    mmm.obj = funcodeState;
                                                    mHandler.sendMessage(mmm);
                                                    break;
                                                case 0x7200://电机当前状态
                                                    Message msg = new Message();
                                                    msg.what = IV_currentFault;
                                                    // Bytes 3 and 4 travel as arg1 and arg2; Java bytes
                                                    // are signed, so values of 0x80 and above arrive as
                                                    // negative ints.
                                                    msg.arg1 = recdata_byte[3];
                                                    msg.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg);
                                                    break;
                                                case 0x7201://锁定
                                                    Message msg5 = new Message();
                                                    msg5.what = changeLockState;
                                                    msg5.arg1 = recdata_byte[3];
                                                    msg5.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg5);
                                                    break;
                                            }
                                            // Wraps with three entries: index 2 becomes 3, which
                                            // is not less than 3, so it returns to 0.
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                } else {
                                    // Timeout toasts are limited to one per 10 s and are skipped
                                    // once isRuning is false.
                                    if (System.currentTimeMillis() - timeout_time > 10000 && isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Marks the end of the cycle whether it succeeded, timed out or threw, so
                        // the next cycle can start after 10 ms.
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

    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_cancel:
                    finish();
                    break;
                case R.id.btn_login:
                    // Nothing is queued while disconnected, since the reading thread would not
                    // send it.
                    if (isConnect) {
                        String password = et_password.getText().toString().trim();
                        if (!password.isEmpty()) {
                            // The decimal input is turned into hex and padded so the last four
                            // characters give the two value bytes. For example, a two-character
                            // result such as FF becomes 000FF, whose last four characters 00FF
                            // give numbleHigh "00" and numbleLow "FF".
                            String password_cal = DataUtils.decToHex(password);
                            if (password_cal.length() < 4) {
                                password_cal = "000".concat(password_cal);
                            }
                            Funvar.WriteFuncode writefunc = new Funvar.WriteFuncode();
                            writefunc.funCode = "06";
                            writefunc.funcHigh = "10";
                            writefunc.funcLow = "09";
                            writefunc.numbleHigh = password_cal.substring(password_cal.length() - 4, password_cal.length() - 2);
                            writefunc.numbleLow = password_cal.substring(password_cal.length() - 2);
                            // The write is sent by the reading thread on its next cycle; its
                            // success shows only through a later lock reading.
                            synchronized (writebuffer) {
                                writebuffer.add(writefunc);
                            }
                            // From here on, readings with an unchanged lock bit count as failed
                            // attempts in mHandler.
                            haveWritePW = true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.InputCannotEmpty)
                                    + "，" + getString(R.string.EnterAgain), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.WiFiNoConnect, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }
    /**
     * Runs on the main thread, so all view changes from the worker threads pass through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
                    // Only arg1 equal to 0 together with arg2 not equal to 6 shows the no-fault
                    // image and colour; DataProcessing.machineState then sets the text in both
                    // cases.
                    if (msg.arg1 == 0 && msg.arg2 != 6) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    break;
                case RECEIVE_timeout:
                    // Counts timeouts only while the screen runs. On the third, the service is
                    // told of a connection error and the connection-error display is shown.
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
                case WRTIE_err:
                    if (isRuning)
                        Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case changeLockState://执行锁定功能后
                    // Takes bit 1 of arg1; for example arg1 0x02 gives 1 and arg1 0x05 gives 0.
                    int lockstate = (msg.arg1 >> 1) & 1;
                    if (!LockStateHaveSave) {
                        LockLastState = lockstate;
                        LockStateHaveSave = true;
                    } else {
                        // An unchanged bit counts as a wrong password only while a write is
                        // pending. The third such reading shows the error and clears the pending
                        // flag.
                        if (LockLastState == lockstate) {//锁定状态没有改变，密码错误
                            if (haveWritePW) {
                                count++;
                                if (3 <= count) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.PWError)
                                            + "，" + getString(R.string.EnterAgain), Toast.LENGTH_LONG).show();
                                    haveWritePW = false;
                                    count = 0;
                                }
                            }
                        } else {
                            // A changed bit means the password was accepted, so the screen closes.
                            haveWritePW = false;
                            finish();
                        }
                    }
                    break;
            }
        }
    };
    @Override
    protected void onResume() {
        // Both updates happen before the threads start, so the new threads capture the new
        // generation and any older threads still running exit at their next check.
        isRuning =true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops both loops at their next check; the connection thread then ends without sending
        // IS_NotConnect.
        isRuning=false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate; the service itself keeps running because it was
        // also started.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
