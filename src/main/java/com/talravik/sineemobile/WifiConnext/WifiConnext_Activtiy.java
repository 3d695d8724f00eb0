/*
 * Finds devices on the local network by broadcasting a fixed UDP request, lists each responder by
 * SSID and IP, and lets the user connect or disconnect a socket through a bound SocketService. A
 * scan thread sends broadcasts for a fixed window. Each UDP reply reaches reciverhandler, which
 * queues it in receiveDatas. A long-lived interpreter thread drains that queue, parses valid
 * frames and adds new entries to wifiinfos on the main thread. Background threads post message
 * codes to reciverhandler so list, toast and dialog work runs on the main thread. onResume starts
 * the UDP receiver and a periodic refresh timer, onPause stops both, and isRunning, cleared in
 * onDestroy, ends the background loops.
 */
package com.talravik.sineemobile.WifiConnext;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.UdpUtils;
import com.talravik.sineemobile.WiFiSetting.ConnextErrDialog;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WifiConnext_Activtiy extends AppCompatActivity {
    private ListView lv_wifiInfo;
    /**
     * Adapter that reads wifiinfos directly, so each change to that list must be followed by
     * notifyDataSetChanged on the main thread.
     */
    MyAdapter myAdapter = new MyAdapter();
    /**
     * Host the service reported at the last list update; getView compares each row's IP with it to
     * pick the selected icon.
     */
    private String connectIP;
    private ArrayList<Wifi_info> wifiinfos = new ArrayList<>();
    /**
     * Raw UDP replies in arrival order, filled by the handler and drained from the front by the
     * interpreter thread; adds and removes lock on the list itself.
     */
    private ArrayList<String> receiveDatas = new ArrayList<String>();

    private String TAG = "WifiConnext_Activtiy";
    /**
     * Scan window in seconds; wifiinfo_refresh multiplies it by 1000, so 6 stops broadcasting
     * after about 6000 ms.
     */
    private int UDPTIMEOUT=6;
    /**
     * Minimum gap in milliseconds between two broadcasts within one scan.
     */
    private int UDPTIMER=1000;
    UdpUtils udpUtils = new UdpUtils();

    Handler sendhandler;
    Handler reciverhandler;
    /**
     * Set while a scan thread runs so that overlapping refresh requests from the menu and the
     * timer are ignored.
     */
    private boolean is_Refreashing = false;

    /**
     * Time of the last toast shown, used to allow at most one UPDATA_TOAST toast per 3000 ms.
     */
    private long TIME_Refreash = 0;
    Timer refreshtimer;
    /**
     * Loop condition of the interpreter and scan threads; volatile so the change made in onDestroy
     * is seen by those threads.
     */
    private volatile boolean isRunning = true;



    /**
     * The inflated menu holds the refresh item that onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wifisetting_title_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_refresh) {
            // When ButtonUtils.isNotFastDoubleClick(2000) returns false, the click is consumed
            // without starting another scan.
            if (!ButtonUtils.isNotFastDoubleClick(2000)) {
                return true;
            }
            Message message = new Message();
            // The notice goes through the handler instead of being shown here, so it obeys the
            // same 3000 ms toast throttle as the others.
            message.obj = getString(R.string.Refreshing)+"，"+getString(R.string.PleaseWait);
            message.what = UPDATA_TOAST;
            reciverhandler.sendMessage(message);
            wifiinfo_refresh(true);
            return true;
        }else if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Message codes for reciverhandler; background threads post these so that list changes, toasts
     * and dialogs happen on the main thread.
     */
    private final int UDP_RECIVEDATA = 1;
    private final int WIFI_REFRESH = 2;
    private final int UPDATA_TOAST = 3;
    private final int UPDATA_LISTVIEW = 4;
    private final int Connect_fail = 5;
    private final int NO_Connext = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wificonnect);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        isRunning = true;
        Intent intent = new Intent(this, SocketService.class);
        // The binder arrives later in onServiceConnected; until then myservice is null.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Starts the interpreter thread, which keeps draining receiveDatas until onDestroy clears
        // isRunning.
        startToFInterpreter();

        lv_wifiInfo = findViewById(R.id.lv_wifiInfo);
        lv_wifiInfo.setAdapter(myAdapter);
        MyItemListenner myItemListenner = new MyItemListenner();
        lv_wifiInfo.setOnItemClickListener(myItemListenner);
        MyItemLongListenner itemLongListenner = new MyItemLongListenner();
        lv_wifiInfo.setOnItemLongClickListener(itemLongListenner);
        // Created in onCreate with no Looper argument, so it binds to the main thread and every
        // case below runs there.
        reciverhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Only queues the reply; parsing happens on the interpreter thread so the main
                    // thread does not block on it.
                    case UDP_RECIVEDATA:
                        synchronized (receiveDatas) {
                            receiveDatas.add(msg.obj.toString());
                        }
                        break;
                    case WIFI_REFRESH:
                        // The timer posts here so wifiinfo_refresh, which clears wifiinfos, runs
                        // on the main thread like the menu-triggered call.
                        wifiinfo_refresh(false);
                        break;
                    case UPDATA_TOAST:
                        // Example: requests at 0, 2000 and 3500 ms after the last shown toast give
                        // a toast, nothing, then a toast, since only gaps over 3000 ms pass.
                        if (System.currentTimeMillis() - TIME_Refreash > 3000) {
                            Toast.makeText(WifiConnext_Activtiy.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            TIME_Refreash = System.currentTimeMillis();
                        }
                        break;
                    case UPDATA_LISTVIEW:
                        // An empty list at the end of a scan produces the module-not-found notice
                        // through the same throttled path.
                        if (wifiinfos.size() == 0) {
                            Message message = new Message();
                            message.obj = getString(R.string.ModuleNotFound);
                            message.what = UPDATA_TOAST;
                            reciverhandler.sendMessage(message);
                        }
                        // connectIP is refreshed from the service before the redraw so getView
                        // highlights the row matching the current host.
                        connectIP = myservice.getSERVER_HOST();
                        myAdapter.notifyDataSetChanged();
                        lv_wifiInfo.setAdapter(myAdapter);
                        break;
                    case Connect_fail:
                        ConnextErrDialog errDialog = new ConnextErrDialog(WifiConnext_Activtiy.this);
                        // setCancelable(false) keeps the back key and outside touches from
                        // dismissing the error dialog.
                        errDialog.setCancelable(false);
                        errDialog.show();
                        break;
                    case NO_Connext:
                        // Posted by the scan thread when no local address is found; it warns about
                        // Wi-Fi only while the list is empty, then redraws like UPDATA_LISTVIEW.
                        if (wifiinfos.size() == 0) {
                            Message message = new Message();
                            message.obj = getString(R.string.WhetherWiFiConnected);
                            message.what = UPDATA_TOAST;
                            reciverhandler.sendMessage(message);
                        }
                        connectIP = myservice.getSERVER_HOST();
                        myAdapter.notifyDataSetChanged();
                        lv_wifiInfo.setAdapter(myAdapter);
                        break;
                    default:
                        break;
                }
            }

        };
    }

    /**
     * Loops until isRunning is false, checking the queue every 2 ms, and turns each reply into a
     * Wifi_info that may also trigger an automatic connection.
     */
    private void startToFInterpreter() {
        new Thread() {
            @Override
            public void run() {
                while (isRunning) {
                    if (receiveDatas.size() > 0) {
                        try {
                            String receiveData;
                            synchronized (receiveDatas) {
                                receiveData = receiveDatas.remove(0);
                            }
                            // ISO_8859_1 maps each char in the range 0–255 to exactly one byte,
                            // giving a byte array the same length as the string.
                            byte[] recivedata = receiveData.getBytes("ISO_8859_1");
                            DataUtils.bytesToHexString(recivedata);
                            // Only frames for which DataProcessing.FramesIsErr returns 0 are
                            // parsed; the rest are dropped without notice.
                            int frameErrCode = DataProcessing.FramesIsErr(recivedata);
                            if (frameErrCode == 0) {
                                // Bytes 2 and 3 select the one reply type handled here; any other
                                // valid frame is ignored.
                                if (recivedata[2] == (byte) 0x01 && recivedata[3] == (byte) 0x09) {
                                    StringBuilder S_ip = new StringBuilder();
                                    short[] s_recivedata = DataUtils.bytesToshorts(recivedata);
                                    // Entries 5 to 8 of the short array are joined with a dot
                                    // after each of the first three, so the text has three dots
                                    // and none at the end.
                                    for (int i = 0; i < 4; i++) {
                                        String S_ipTemp = "" + s_recivedata[5 + i];
                                        S_ip.append(S_ipTemp);
                                        if (i < 3) {
                                            S_ip.append(".");
                                        }
                                    }
                                    // The SSID length is entry 4 minus 4; for example, entry 4
                                    // equal to 10 gives 6 bytes copied from offset 9 and decoded
                                    // as UTF-8. A value below 4 throws, and the catch below drops
                                    // that frame.
                                    byte[] mywifi_SSID_b = new byte[s_recivedata[4] - 4];
                                    System.arraycopy(recivedata, 9, mywifi_SSID_b, 0, mywifi_SSID_b.length);
                                    String mywifi_SSID = new String(mywifi_SSID_b, StandardCharsets.UTF_8);
                                    Wifi_info wifiInfo = new Wifi_info();
                                    wifiInfo.wifi_SSID = mywifi_SSID;
                                    wifiInfo.wifi_ip = S_ip.toString();

                                    // The duplicate test and the add run together as one task on
                                    // the main thread, so they cannot interleave with the clear in
                                    // wifiinfo_refresh; entries are matched by IP only.
                                    FutureTask<Boolean> existTask = new FutureTask<>(new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() {
                                            for (Wifi_info wifi_info : wifiinfos) {
                                                if (wifi_info.wifi_ip.equals(wifiInfo.wifi_ip)) {
                                                    return true;
                                                }
                                            }
                                            wifiinfos.add(wifiInfo);
                                            myAdapter.notifyDataSetChanged();
                                            return false;
                                        }
                                    });
                                    reciverhandler.post(existTask);
                                    // get blocks this thread until the main thread has run the
                                    // task, and returns true when the IP was already listed.
                                    boolean Wifi_info_isExist = existTask.get();
                                    if (!Wifi_info_isExist) {
                                        reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                                        // Only a newly added entry at this one fixed address
                                        // starts an automatic connection: it connects when the
                                        // socket is closed and reconnects when the service is on
                                        // another host.
                                        if (wifiInfo.wifi_ip.equals("192.168.4.1")) {
                                            if (myservice.socketIsclose1()) {
                                                myservice.connectSocket(wifiInfo.wifi_ip);
                                                long time = System.currentTimeMillis();
                                                // Polls with no sleep for up to 12000 ms until the
                                                // socket reports open, then redraws whatever the
                                                // outcome.
                                                while (myservice.socketIsclose1() && System.currentTimeMillis() - time <= 12000) {
                                                }
                                                reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                                            } else if (!myservice.getSERVER_HOST().equals("192.168.4.1")) {
                                                myservice.disConnectSocket();
                                                // Waits 500 ms, then up to 2000 ms more for the old
                                                // socket to close; if it stays open, no reconnect is
                                                // attempted.
                                                Thread.sleep(500);
                                                long time = System.currentTimeMillis();
                                                while (!myservice.socketIsclose1() && System.currentTimeMillis() - time <= 2000) {
                                                    Thread.sleep(1);
                                                }
                                                if (myservice.socketIsclose1()) {
                                                    myservice.connectSocket(wifiInfo.wifi_ip);
                                                    long time1 = System.currentTimeMillis();
                                                    while (myservice.socketIsclose1() && System.currentTimeMillis() - time1 <= 12000) {
                                                    }
                                                    reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception drops only the current frame; the loop continues with
                            // the next queued reply.
                            e.printStackTrace();
                        }
                    }
                    try {
                        // The 2 ms pause keeps the loop from spinning while the queue is empty.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.start();

    }

    /**
     * Shows an indeterminate progress dialog, then connects on a worker thread; a successful
     * connection opens MainMenu_Activtiy and any failure posts feedback and a list redraw.
     */
    private void ConnectWiFiDialog(int position) {
        Wifi_info wifiInfo = wifiinfos.get(position);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.Connecting)+"，"+getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Connecting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null host means nothing was connected before, which takes the direct-connect
                // branch below.
                String connectIp = myservice.getSERVER_HOST();
                String myIP = wifiInfo.wifi_ip;
                //进行连接
                if (connectIp == null ||connectIp.equals(myIP)) {
                    try {
                        myservice.connectSocket(wifiInfo.wifi_ip);
                        long time1 = System.currentTimeMillis();
                        // Waits up to 12000 ms for the socket to open; success is then judged only
                        // by socketIsclose1.
                        while (myservice.socketIsclose1() && System.currentTimeMillis() - time1 <= 12000) {
                        }
                        if (!myservice.socketIsclose1()) {
                            Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
                            startActivity(intent);
                        } else {
                            // This branch reports failure with the error dialog, while the
                            // reconnect branch below uses a toast.
                            reciverhandler.sendEmptyMessage(Connect_fail);
                            reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reciverhandler.sendEmptyMessage(Connect_fail);
                        reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                    }
                } else {//当前连接的不是目标地址，先断开再重连
                    try {
                        // Disconnects first and allows 500 ms plus up to 2000 ms for the old
                        // socket to close.
                        myservice.disConnectSocket();
                        Thread.sleep(500);
                        long time = System.currentTimeMillis();
                        while (!myservice.socketIsclose1() && System.currentTimeMillis() - time <= 2000) {
                            Thread.sleep(1);
                        }
                        if (myservice.socketIsclose1()) {
                            myservice.connectSocket(wifiInfo.wifi_ip);
                            long time1 = System.currentTimeMillis();
                            // Keeps waiting, in 1 ms steps for up to 12000 ms, while the socket is
                            // closed or still flagged as needing to close.
                            while ((myservice.socketIsclose1() || myservice.socketIsNeedclose()) && System.currentTimeMillis() - time1 <= 12000) {
                                Thread.sleep(1);
                            }

                            if (!myservice.socketIsclose1()) {
                                Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
                                startActivity(intent);
                            } else {
                                Message msg=new Message();
                                msg.what=UPDATA_TOAST;
                                msg.obj=getString(R.string.ConnectionFail);
                                reciverhandler.sendMessage(msg);
                                reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                            }
                        }else {
                            Message msg=new Message();
                            msg.what=UPDATA_TOAST;
                            msg.obj=getString(R.string.ConnectionFail);
                            reciverhandler.sendMessage(msg);
                            reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg=new Message();
                        msg.what=UPDATA_TOAST;
                        msg.obj=getString(R.string.ConnectionFail);
                        reciverhandler.sendMessage(msg);
                        reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                    }
                }
                // Cancelled from the worker thread after every branch, including the exception
                // paths.
                progressDialog.cancel();
            }
        }).start();

    }

    /**
     * Row i shows wifiinfos entry i with its SSID, IP and a selection icon.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return wifiinfos.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiinfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row view is reused; a new one is inflated only when the list offers none.
            if (convertView == null) {
                view = View.inflate(WifiConnext_Activtiy.this, R.layout.wifi_item, null);

            } else {

                view = convertView;
            }
            TextView tv_SSID = view.findViewById(R.id.tv_SSID);
            TextView tv_IP = view.findViewById(R.id.tv_IP);
            ImageView iv_wifisignal = view.findViewById(R.id.iv_wifisignal);
            Wifi_info wifiinfo = wifiinfos.get(position);
            tv_SSID.setText(wifiinfo.wifi_SSID);
            tv_IP.setText(wifiinfo.wifi_ip);
            // The selected icon appears only when connectIP is set, the socket is neither flagged
            // to close nor closed, and connectIP equals this row's IP.
            if (connectIP == null||myservice.socketIsNeedclose()) {
                iv_wifisignal.setBackgroundResource(R.drawable.im_noselect);
            } else if(myservice.socketIsclose1()){
                iv_wifisignal.setBackgroundResource(R.drawable.im_noselect);
            }else if (connectIP.equals(wifiinfo.wifi_ip)) {
                iv_wifisignal.setBackgroundResource(R.drawable.im_select);
            } else {
                iv_wifisignal.setBackgroundResource(R.drawable.im_noselect);
            }
            return view;
        }
    }



    private class MyItemListenner implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on any row starts a connection to that row's address.
            ConnectWiFiDialog(position);
        }

    }

    private class MyItemLongListenner implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on any row opens the disconnect prompt; returning true stops the normal
            // click from also firing.
            selectAlterDialog();
            return true;
        }
    }

    /**
     * Called on the main thread from the menu and from the timer message; it clears the list and
     * starts one background scan thread unless a scan is already running.
     */
    private void wifiinfo_refresh(boolean flag) {
        if (is_Refreashing) {
            return;
        }
        is_Refreashing = true;
        // Clearing first means the list is rebuilt only from replies to this scan.
        wifiinfos.clear();
        myAdapter.notifyDataSetChanged();
        new Thread() {
            @Override
            public void run() {
                int numble=0;
                boolean isReading = true;
                long timeconut1 = System.currentTimeMillis();
                long timeconut2 = 0;
                String myWifi_IP;
                String broadcast_IP ;
                while (isReading && isRunning) {
                    // One broadcast per UDPTIMER at most; timeconut2 starts at 0 so the first pass
                    // sends at once, giving about six sends in a 6000 ms window.
                    if (System.currentTimeMillis() - timeconut2 > UDPTIMER) {
                        // The addresses are read again on each tick so network changes between
                        // ticks are picked up.
                        GetBroadAddress getBroadAddress=new GetBroadAddress(WifiConnext_Activtiy.this);
                        myWifi_IP=getBroadAddress.getNetaddr();
                        broadcast_IP=getBroadAddress.getNetbroadcastaddr();
                        getBroadAddress.getNetmask();
                        if(myWifi_IP==null){
                            // timeconut2 is not updated here, so this message repeats on every 10
                            // ms pass while there is no local address; the toast throttle limits
                            // what the user sees.
                            reciverhandler.sendEmptyMessage(NO_Connext);
                        }else if (broadcast_IP == null) {
                            // Fallback when no broadcast address is found: two candidate addresses
                            // from Wifi_Utils are used in turn, and if either is null nothing is
                            // sent on this tick.
                            Wifi_Utils WUtils=new Wifi_Utils();
                            String ip1=WUtils.getBroadcastIp1(WifiConnext_Activtiy.this);
                            String ip2=WUtils.getBroadcastIp2(WifiConnext_Activtiy.this);
                            if(ip1!=null&&ip2!=null){
                                // 两个广播地址轮流发送
                                if(numble==0){
                                    sendhandler = udpUtils.SendThreadStart(ip1);
                                    numble=1;
                                }else {
                                    sendhandler = udpUtils.SendThreadStart(ip2);
                                    numble=0;
                                }

                                // Each send first points the send thread at the chosen address,
                                // then queues the same request string.
                                udpUtils.sendData("AA550009002B84");
                                timeconut2 = System.currentTimeMillis();
                            }
                        } else {
                            sendhandler = udpUtils.SendThreadStart(broadcast_IP);
                            udpUtils.sendData("AA550009002B84");
                            timeconut2 = System.currentTimeMillis();
                        }
                    }

                    // When the window ends, one UPDATA_LISTVIEW is posted and the loop stops; it
                    // also stops early once isRunning is false.
                    if (System.currentTimeMillis() - timeconut1 > UDPTIMEOUT * 1000) {
                        reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                        isReading = false;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared by the scan thread itself, so the next refresh request can start a new
                // scan.
                is_Refreashing = false;
            }
        }.start();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {

        // The receiver gets reciverhandler, whose UDP_RECIVEDATA case queues replies; it is
        // stopped again in onPause.
        udpUtils.ReciverThreadStart(reciverhandler, 51013);
        // A new Timer is made on each resume because a cancelled Timer cannot schedule again; the
        // first refresh comes after 500 ms, then every 30000 ms.
        refreshtimer = new Timer();
        refreshtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reciverhandler.sendEmptyMessage(WIFI_REFRESH);
            }
        }, 500, 30000);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops both UDP threads and the refresh timer while the screen is not in the foreground.
        udpUtils.ReciverThreadcloes();
        udpUtils.SendThreadclose();
        refreshtimer.cancel();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Binder from SocketService, set in onServiceConnected and reset to null on disconnect;
     * background threads read it.
     */
    private SocketService.mBinder myservice;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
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
     * Asks before disconnecting; only the confirm button calls disConnectWiFiDialog.
     */
    private void selectAlterDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); // 创建对话框
        alertDialog.setTitle(getString(R.string.WhetherDisconnectConnection));
        alertDialog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disConnectWiFiDialog();
            }
        }); // 为确定按钮添加事件,执行断开连接操作
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            } // 取消不用执行任何操作
        });
        alertDialog.show(); // 显示对话框
    }

    /**
     * Disconnects on a worker thread and waits up to 2000 ms for the socket to close. A closed
     * socket gives a success toast and redraw. A socket still open gives no message. An exception
     * gives a failure toast.
     */
    private void disConnectWiFiDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.RequestingDisconnection)+"，"+getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Disconnecting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    myservice.disConnectSocket();
                    long time = System.currentTimeMillis();
                    while (!myservice.socketIsclose1() && System.currentTimeMillis() - time <= 2000) {
                        Thread.sleep(1);
                    }
                    if (myservice.socketIsclose1()) {
                        Message msg=new Message();
                        msg.what=UPDATA_TOAST;
                        msg.obj=getString(R.string.DisconnectSuccess);
                        reciverhandler.sendMessage(msg);
                        reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg=new Message();
                    msg.what=UPDATA_TOAST;
                    msg.obj=getString(R.string.DisconnectFailed);
                    reciverhandler.sendMessage(msg);
                    reciverhandler.sendEmptyMessage(UPDATA_LISTVIEW);
                }
                progressDialog.cancel();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the service and clears isRunning so the interpreter loop and any running scan
        // loop end.
        unbindService(serviceConnection);
        isRunning = false;
        super.onDestroy();
    }

}
