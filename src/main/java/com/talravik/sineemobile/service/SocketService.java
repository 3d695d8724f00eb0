/*
 * Keeps one TCP connection to a host chosen through the binder, with a read thread and a write
 * thread on the same socket. Every control step (connect, disconnect, send, error recovery) is
 * posted to mHandler, so these steps run one after another on the handler's thread. A send puts
 * one string in mysendMessage; the write thread polls that slot and writes it as ISO-8859-1 bytes.
 * The read thread appends each received chunk to receiveMessages, which callers drain in order
 * through the binder. activeRunnable sends a fixed keepalive frame after 5 s of idleness, and
 * every failure goes to MSG_WHAT_CONNECTErr, which closes and reopens the link a limited number of
 * times.
 */
package com.talravik.sineemobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.service.common.SocketServiceSP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;

public class SocketService extends Service {
    //声明一个socket对象
    private Socket socket;
    //创建socket的弱引用
    private WeakReference<Socket> mSocket;
    //创建读写的线程
    private ReadThread mReadThread;
    private WriteThread mWriteThread;
    /**
     * Time of the last "connection abnormal" toast, which limits that toast to one every 5 s.
     */
    private long ErrTime = 0;


    private final int MSG_WHAT_CONNECT = 111;// 连接Socket
    private final int MSG_WHAT_DISCONNECT = 112;// 关闭Socket
    private final int MSG_WHAT_SENDMESSAGE = 113;// 发送消息
    private final int MSG_WHAT_CONNECTErr = 114;// 链接有问题

    private final String TAG = SocketService.class.getSimpleName();

    /**
     * Received chunks in arrival order. Both the read thread and binder callers use the list, and
     * they synchronize on the list itself.
     */
    private ArrayList<String> receiveMessages = new ArrayList<>();
    /**
     * One pending outgoing message. A message sent before the write thread picks up the previous
     * one replaces it, and volatile lets the write thread see the new value.
     */
    private volatile String mysendMessage = null;//发送消息
    private int activeCount = 0;//发送的ACTIVE的数量
    /**
     * Reconnect attempts since the last reset. It is reset by a binder connect, by the write
     * thread on each pass while connected, and after giving up.
     */
    private int connectCount = 0;
    /**
     * sendTime and receiveTime are the last write and read times in ms. Both start at 0, so the
     * first keepalive check always fires.
     */
    private long sendTime = 0;
    private long receiveTime = 0;
    /**
     * Loop flag for both threads. interruptSocket and both release methods clear it.
     */
    private boolean isStart = true;
    /**
     * True once a disconnect is requested. While true, MSG_WHAT_CONNECTErr does not reconnect.
     */
    private boolean NeedDisConnect = true;
    /**
     * Ensures only one keepalive chain is posted, however many times the socket reconnects.
     */
    private boolean haveACTIVE = false;
    private String SERVER_HOST = null;

    private BroadcastReceiver restartBR;

    //整个消息事件机制最复杂的的处理类
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_CONNECT://连接Socket
                    if (isServerClose())
                        connectSocket();//连接Socket
                    else
                        Toast.makeText(SocketService.this, R.string.IsConnected, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_WHAT_DISCONNECT://关闭Socket
                    if (isServerClose()) {
                        Toast.makeText(SocketService.this, R.string.HaveBeenDisconnected, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            interruptSocket();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared in both branches, so the keepalive stops and later errors stop
                    // reconnecting.
                    NeedDisConnect = true;
                    haveACTIVE = false;
                    mHandler.removeCallbacks(activeRunnable);
                    break;
                case MSG_WHAT_SENDMESSAGE:
                    if (isServerClose()) {
                        if ((System.currentTimeMillis() - ErrTime) > 5000) {
                            ErrTime = System.currentTimeMillis();
                            Toast.makeText(SocketService.this, R.string.WALNConnectionAbnormal, Toast.LENGTH_SHORT).show();
                        }
                        // 114 equals MSG_WHAT_CONNECTErr. A send while closed drops the message
                        // and asks for a reconnect.
                        mHandler.sendEmptyMessage(114);
                    } else {
                        synchronized (SocketService.this) {
                            mysendMessage = msg.obj.toString();
                        }
                    }
                    break;
                case MSG_WHAT_CONNECTErr:
                    // Starting from 0, errors at counts 0 through 12 each reconnect, which is 13
                    // attempts. The 14th error disconnects and resets the count.
                    if (connectCount <= 12) {
                        connectCount++;
                        if (!NeedDisConnect) {
                            try {
                                interruptSocket();
                                // Blocks the handler's thread for 200 ms between closing and
                                // reopening.
                                Thread.sleep(200);//延迟200毫秒
                                connectSocket();
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_WHAT_DISCONNECT);
                        connectCount = 0;
                    }
                    break;
            }
        }
    };


    private boolean isServerClose() {
        try {
            // Checks the weak reference the WriteThread constructor fills, not the socket field.
            // Any exception here counts as closed.
            if (mSocket == null || mSocket.get() == null || mSocket.get().isClosed() || !mSocket.get().isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 建立Socket连接的具体实现方法
     */
    private void connectSocket() {
        // Android forbids network calls on the main thread, so the connect runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connects to the binder-supplied host on the fixed port 51011.
                    socket = new Socket(SERVER_HOST, 51011);
                    // A read waits at most 12 s, then throws SocketTimeoutException, which ends
                    // the read thread and asks for a reconnect.
                    socket.setSoTimeout(12000);
                    isStart = true;
                    mReadThread = new ReadThread(socket);
                    mReadThread.start();
                    mWriteThread = new WriteThread(socket);
                    mWriteThread.start();
                    if (!haveACTIVE) {
                        mHandler.postDelayed(activeRunnable, 50);
                        haveACTIVE = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 释放上一个Socket
     */
    private void releaseLastSocket(WeakReference<Socket> socket) {
        if (socket != null) {
            Socket so = socket.get();
            try {
                if (so != null && !so.isClosed())
                    so.close();
                socket.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭并且释放所有的引用
     */
    public void interruptSocket() throws IOException {
        // Clearing isStart makes both thread loops exit. The releases close the socket through
        // their weak references, and nulling the field makes socketIsclose1 report closed.
        isStart = false;
        if (mReadThread != null) {
            mReadThread.release();
        }
        if (mWriteThread != null) {
            mWriteThread.release();
        }
        if (socket != null) {
            if (!socket.isClosed()) {
                socket.close();
            }
            socket = null;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        SocketServiceSP.getInstance(this).saveSocketServiceStatus(true);//保存服务的状态

        IntentFilter filter = new IntentFilter();
        filter.addAction("socketService_killed");
        // When the "socketService_killed" action arrives, this starts the service again and
        // records it as running.
        restartBR = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals("socketService_killed")) {
                        Intent sIntent = new Intent(SocketService.this, SocketService.class);
                        startService(sIntent);
                        SocketServiceSP.getInstance(SocketService.this).saveSocketServiceStatus(true);//保存服务的状态
                    }
                }
            }
        };
        registerReceiver(restartBR, filter);

    }

    //服务死掉者非正常死掉者执行的方法
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            interruptSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Broadcasts the action that restartBR listens for, then records the service as stopped.
        Intent intent = new Intent("socketService_killed");
        sendBroadcast(intent);
        SocketServiceSP.getInstance(this).saveSocketServiceStatus(false);//保存服务的状态
        unregisterReceiver(restartBR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder acts on this one service's fields.
        return new mBinder();
    }

    public class mBinder extends Binder {

        //连接
        public void connectSocket(String ip) throws Exception {
            // These are set before CONNECT is posted, so the handler uses the new host and retries
            // are allowed again.
            NeedDisConnect = false;
            connectCount = 0;
            SERVER_HOST = ip;
            mHandler.sendEmptyMessage(MSG_WHAT_CONNECT);
        }

        //断开socket的连接
        public void disConnectSocket() throws Exception {
            mHandler.sendEmptyMessage(MSG_WHAT_DISCONNECT);
            NeedDisConnect = true;
        }

        //发送数据向服务器
        public void sendMessage(String message) throws Exception {
            Message msg = new Message();
            msg.what = MSG_WHAT_SENDMESSAGE;
            msg.obj = message;
            mHandler.sendMessage(msg);
        }

        //是否需要更新ReceiveMessages
        public boolean receiveMessagesIsUpdata() {
            return receiveMessages.size() > 0 ? true : false;
        }

        //读取当前Receive数据
        public String readReceiveMessages() {
            // Removes and returns the oldest chunk, or returns null when the list is empty.
            synchronized (receiveMessages) {
                if (receiveMessages.size() != 0) {
                    String message = receiveMessages.get(0);
                    receiveMessages.remove(0);
                    return message;
                }
            }
            return null;

        }

        //返回socket是否需要断开
        public boolean socketIsNeedclose() {
            return NeedDisConnect;
        }

        //返回socket是否为关闭状态，从socketService中查询
        public boolean socketIsclose1() {
            // Looks at the socket field directly, while isServerClose looks at the weak reference.
            if (socket == null)
                return true;
            else
                return socket.isClosed() || !socket.isConnected();
        }

        //服务连接失败
        public void ServiceConnectErr() {
            mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
        }

        //清空消息列表
        public void clearReceiveMessages() {
            synchronized (receiveMessages) {
                if (receiveMessages.size() != 0)
                    receiveMessages.clear();
            }
        }

        //获取当前连接的服务器IP地址
        public String getSERVER_HOST() {
            return SERVER_HOST;
        }
    }


    private Runnable activeRunnable = new Runnable() {
        @Override
        public void run() {
            if (haveACTIVE) {
                // Fires if either direction has been idle 5 s. For example, a last send 6 s ago
                // triggers it even if data arrived 1 s ago.
                if ((System.currentTimeMillis() - sendTime) >= 5000//当两次消息直接超过5秒时就创见ACTIVE消息在发送
                        || (System.currentTimeMillis() - receiveTime) >= 5000) {
                    String message = "AA550000002DD4";
                    try {
                        byte[] bmessage = DataUtils.hexToByteArray(message);
                        // ISO-8859-1 maps each byte to one char, so the write thread's getBytes
                        // gives back exactly these bytes.
                        message = new String(bmessage, "ISO_8859_1");
                        if (isServerClose()) {
                            // A closed link asks for a reconnect instead of queuing the frame.
                            mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
                        } else {
                            synchronized (SocketService.this) {
                                mysendMessage = message;
                            }
                        }
                        activeCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        activeCount++;
                    }
                }
                // Reschedules itself every 5 s while haveACTIVE is set. DISCONNECT clears the flag
                // and removes any pending post.
                mHandler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * 不断读取心跳包回应和服务器端向客户端发送的消息的线程
     */
    class ReadThread extends Thread {
        private WeakReference<Socket> mReadSocket;

        public ReadThread(Socket socket) {
            mReadSocket = new WeakReference<Socket>(socket);
        }

        public void release() {
            isStart = false;
            releaseLastSocket(mReadSocket);
            mReadSocket = null;
        }

        @Override
        public void run() {
            super.run();
            if (mReadSocket != null) {
                Socket socket = mReadSocket.get();
                try {
                    DataInputStream reader = new DataInputStream(socket.getInputStream());
                    // 25 KB buffer. Each read result is queued as one entry, with no splitting by
                    // frame boundaries.
                    byte[] chars = new byte[1024 * 25];
                    int len;
                    String message;
                    byte[] message_byte;
                    while (isStart) {
                        if (socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown()) {
                            // Each read blocks until data arrives, the peer closes (-1) or the 12
                            // s timeout throws.
                            while ((len = reader.read(chars)) != -1) {
                                message = new String(chars, 0, len, "ISO_8859_1");
                                message_byte = message.getBytes("ISO_8859_1");
                                receiveTime = System.currentTimeMillis();//最后一次收到消息的时间
                                // Chunks for which FramesIsErr returns 7 are not queued and only
                                // reset activeCount.
                                if (DataProcessing.FramesIsErr(message_byte) != 7) {
                                    synchronized (receiveMessages) {
                                        receiveMessages.add(message);
                                    }
                                } else {//收到对方读到后回复的ACTIVE
                                    activeCount = 0;
                                }

                            }
                        }
                        // After the peer closes the stream, the loop rechecks every 50 ms until
                        // isStart is cleared.
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    // After a release isStart is false, so a deliberate close does not trigger a
                    // reconnect.
                    if (isStart)
                        mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
                }
            } else {
                mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
            }
        }
    }


    /**
     * Socket的写入线程
     */
    class WriteThread extends Thread {

        public WriteThread(Socket socket) {
            // Stores into the service's mSocket, which is what isServerClose checks.
            mSocket = new WeakReference<Socket>(socket);
        }

        public void release() {
            isStart = false;
            releaseLastSocket(mSocket);
            mSocket = null;
        }

        @Override
        public void run() {
            super.run();
            if (mSocket != null) {
                Socket socket = mSocket.get();
                DataOutputStream writer;
                String message;
                byte[] senddata;
                try {
                    writer = new DataOutputStream(socket.getOutputStream());
                    while (isStart) {
                        try {
                            if (socket.isConnected() && !socket.isClosed()) {
                                // A live connection resets the retry count on every pass.
                                connectCount = 0;
                                if (!socket.isOutputShutdown()) {
                                    if (mysendMessage != null) {
                                        // Taking and clearing the slot under the lock used by the
                                        // senders keeps a new message from being cleared without
                                        // being sent.
                                        synchronized (SocketService.this) {
                                            message = mysendMessage;
                                            mysendMessage = null;
                                        }
                                        senddata = message.getBytes("ISO_8859_1");
                                        writer.write(senddata);
                                        writer.flush();
                                        DataUtils.bytesToHexString(senddata);
                                        sendTime = System.currentTimeMillis();//当前发送最后一次送消息的时间
                                    }
                                }
                            } else {
                                mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed write asks for a reconnect, but the loop keeps running
                            // until isStart is cleared.
                            mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
                        }
                        // Polls the pending slot about once per millisecond.
                        Thread.sleep(1);//延迟1毫秒后再检查待发送的消息
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
                }
            } else {
                mHandler.sendEmptyMessage(MSG_WHAT_CONNECTErr);
            }
        }
    }


}
