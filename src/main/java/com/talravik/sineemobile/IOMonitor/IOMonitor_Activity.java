/*
 * Polls a drive through the bound SocketService and shows its I/O terminal states, fault code,
 * output frequency and analog input readings on one pager page. Two worker threads share the
 * activity's state. One copies raw replies from the service into recivedatas as hex strings and
 * tracks connection changes. The other sends one request at a time from writebuffer or the
 * round-robin readbuffer and waits up to 3 s for the answer. Decoded results travel as Message
 * objects to mHandler, which updates the views and turns repeated timeouts into a connection
 * error; onResume starts both threads, onPause stops them through isRuning, and the service
 * binding made in onCreate must finish before either thread can use the socket.
 */
package com.talravik.sineemobile.IOMonitor;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.AttentionFuncodes.AttentionFuncodes_Activty;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.FuncodeMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The state here is changed by two background threads and by the UI-thread handler; the
 * loop-control flags are volatile and the reply list is guarded by its own monitor.
 */
public class IOMonitor_Activity extends AppCompatActivity {

    /**
     * Status widgets from the activity layout, written only from mHandler.
     */
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;

    /**
     * Pages handed to AdapterViewpager; initview adds exactly one, view0.
     */
    private final ArrayList<View> pageview = new ArrayList<>();
    /**
     * Terminal buttons in a fixed order that mHandler indexes by position: 0-6 are X1-X7, 7-9
     * AI1-AI3, 10-11 Y1-Y2, 12-13 R1-R2 and 14-15 M1-M2. Reordering the adds in initview0 would
     * light the wrong terminals.
     */
    private final ArrayList<ImageButton> view0_imageButtons = new ArrayList<>();
    /**
     * Value/unit TextView pairs for AI1, AI2 and AI3 at indices 0/1, 2/3 and 4/5.
     */
    private final ArrayList<TextView> view0_textViews = new ArrayList<>();

    /**
     * Binder set asynchronously by serviceConnection: null until onServiceConnected runs, and null
     * again after onServiceDisconnected.
     */
    private SocketService.mBinder myservice;

    /**
     * Message codes for mHandler. Codes 0-6 carry connection and status events and the 0x101 range
     * carries decoded reads; all must stay distinct because handleMessage switches on them.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    /**
     * Counts consecutive receive timeouts on the UI thread. The reading thread resets it to 0
     * after any reply, and the third timeout in a row forces a connection error.
     */
    private int Err_Count = 0;
    private final int UPDATA_X = 0x101;
    private final int UPDATA_AI = 0x102;
    private final int UPDATA_Y = 0x103;
    /**
     * The following codes are offsets from 0x104, so these five codes run from 0x104 to 0x108.
     */
    private final int UPDATA_AI1_Vaule = 0x104;
    private final int UPDATA_AI2_Vaule = 0x104 + 1;
    private final int UPDATA_AI3_Vaule = 0x104 + 2;
    private final int UPDATA_ProductVersion1 = 0x104 + 3;
    private final int UPDATA_ProductVersion2 = 0x104 + 4;
    /**
     * readbuffer is filled once by addreadbuffer and polled in order by readingThread. writebuffer
     * holds pending writes, which are served before any read and dequeued before they are sent.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();
    /**
     * True while one request/response exchange is running. Inside the wait loops it is also
     * cleared on timeout, which is how the code after each loop tells a reply from a timeout.
     */
    private volatile boolean isReading = false;
    /**
     * Time the last exchange finished; readingThread waits at least 10 ms after it before sending
     * the next request.
     */
    private long lastTime = 0;
    /**
     * Index into readbuffer of the next request; it only advances after a valid reply whose
     * function code matches.
     */
    private int lastReadNumble = 0;
    /**
     * Hex-encoded replies queued by startReadThread and consumed by readingThread; the add, clear
     * and take calls all lock this list.
     */
    private final ArrayList<String> recivedatas = new SyncList<>();
    /**
     * Last known socket state, kept by startReadThread so that connect and disconnect messages are
     * posted only on a change; readingThread sends nothing while it is false.
     */
    private volatile boolean isConnect = false;
    /**
     * Cleared by onPause to end both worker loops, and set again by onResume.
     */
    private volatile boolean isRuning = true;
    /**
     * Incremented by each readingThread call; a reading thread whose captured generation no longer
     * matches leaves its loop, so only the newest one polls.
     */
    private volatile int readGeneration = 0;
    /**
     * Value decoded from the 0x0C1D read. It is 33 when the extra X, AI, Y and R terminals are
     * drawn; any other value, including the initial 0 before the reply arrives, keeps the reduced
     * set.
     */
    private int ProductVersion2 = 0;

    /**
     * Binding is asynchronous, so myservice is still null when this returns and startReadThread
     * waits for it. The separate startService call keeps the service started apart from this
     * binding. addreadbuffer fills the queue here, before onResume starts the reading thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_io_monitor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);
        initview();
        addreadbuffer();
    }

    /**
     * Queues the fixed set of polled registers in polling order. Each funcHigh/funcLow pair
     * matches one case label in readingThread's dispatch switch, and funCode is what the reply's
     * function byte must equal.
     */
    private void addreadbuffer() {
        Funvar.ReadFuncode funcode8 = new Funvar.ReadFuncode();
        funcode8.funcHigh = "0C";
        funcode8.funcLow = "1D";
        funcode8.funCode = "17";
        funcode8.numblerHigh = "00";
        funcode8.numblerLow = "01";
        // flag 0x01 marks a one-shot read: after its first matching reply readingThread removes it
        // from readbuffer, so this value is read once per activity instance while the rest repeat.
        // As the first entry it is requested before anything else.
        funcode8.flag = 0x01;
        readbuffer.add(funcode8);

        // Its reply is handled by the 0x7200 case, which forwards raw reply bytes instead of a
        // decoded value.
        Funvar.ReadFuncode funcode0 = new Funvar.ReadFuncode();
        funcode0.funcHigh = "72";
        funcode0.funcLow = "00";
        funcode0.funCode = "03";
        funcode0.numblerHigh = "00";
        funcode0.numblerLow = "01";
        readbuffer.add(funcode0);

        Funvar.ReadFuncode funcode6 = new Funvar.ReadFuncode();
        funcode6.funcHigh = "12";
        funcode6.funcLow = "00";
        funcode6.funCode = "17";
        funcode6.numblerHigh = "00";
        funcode6.numblerLow = "01";
        readbuffer.add(funcode6);

        Funvar.ReadFuncode funcode1 = new Funvar.ReadFuncode();
        funcode1.funcHigh = "12";
        funcode1.funcLow = "16";
        funcode1.funCode = "17";
        funcode1.numblerHigh = "00";
        funcode1.numblerLow = "01";
        readbuffer.add(funcode1);

        Funvar.ReadFuncode funcode2 = new Funvar.ReadFuncode();
        funcode2.funcHigh = "12";
        funcode2.funcLow = "17";
        funcode2.funCode = "17";
        funcode2.numblerHigh = "00";
        funcode2.numblerLow = "01";
        readbuffer.add(funcode2);

        Funvar.ReadFuncode funcode3 = new Funvar.ReadFuncode();
        funcode3.funcHigh = "12";
        funcode3.funcLow = "19";
        funcode3.funCode = "17";
        funcode3.numblerHigh = "00";
        funcode3.numblerLow = "01";
        readbuffer.add(funcode3);

        Funvar.ReadFuncode funcode4 = new Funvar.ReadFuncode();
        funcode4.funcHigh = "12";
        funcode4.funcLow = "1A";
        funcode4.funCode = "17";
        funcode4.numblerHigh = "00";
        funcode4.numblerLow = "01";
        readbuffer.add(funcode4);

        Funvar.ReadFuncode funcode5 = new Funvar.ReadFuncode();
        funcode5.funcHigh = "12";
        funcode5.funcLow = "1B";
        funcode5.funCode = "17";
        funcode5.numblerHigh = "00";
        funcode5.numblerLow = "01";
        readbuffer.add(funcode5);

        Funvar.ReadFuncode funcode7 = new Funvar.ReadFuncode();
        funcode7.funcHigh = "12";
        funcode7.funcLow = "1C";
        funcode7.funCode = "17";
        funcode7.numblerHigh = "00";
        funcode7.numblerLow = "01";
        readbuffer.add(funcode7);
    }

    /**
     * Wires the status views and navigation buttons, builds the single pager page and attaches the
     * adapter. It runs in onCreate, so the index lists are filled before onResume starts the
     * threads whose messages read them.
     */
    private void initview() {

        iv_currentFault = findViewById(R.id.iv_currentFault);
        iv_wificonnect = findViewById(R.id.iv_wificonnect);
        tv_currentFault = findViewById(R.id.tv_currentFault);
        tv_currentFreq = findViewById(R.id.tv_currentFreq);
        Button btn_goToFunctionCode = findViewById(R.id.btn_goToFunctionCode);
        Button btn_goTomyFunctionCode = findViewById(R.id.btn_goTomyFunctionCode);
        Button btn_goToFaultMessage = findViewById(R.id.btn_goToFaultMessage);
        MyonClickListener listener = new MyonClickListener();
        btn_goToFunctionCode.setOnClickListener(listener);
        btn_goTomyFunctionCode.setOnClickListener(listener);
        btn_goToFaultMessage.setOnClickListener(listener);
        ViewPager viewPager = findViewById(R.id.viewPager);

        // Inflated without a parent; the adapter adds it to the ViewPager in instantiateItem.
        View view0 = getLayoutInflater().inflate(R.layout.layout_io_view0, null);
        initview0(view0);

        pageview.add(view0);

        // A single pager page; every page has a page-change listener whose callbacks do nothing.
        AdapterViewpager mPagerAdapter = new AdapterViewpager();
        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * Gives every terminal button one shared click listener and records the buttons and AI text
     * views in the order mHandler relies on. The listener registration order differs from the list
     * order; only the list order matters.
     */
    private void initview0(View view0) {
        ImageButton imbtn_setAI1 = view0.findViewById(R.id.imbtn_setAI1);
        ImageButton imbtn_setAI2 = view0.findViewById(R.id.imbtn_setAI2);
        ImageButton imbtn_setAI3 = view0.findViewById(R.id.imbtn_setAI3);
        ImageButton imbtn_setY1 = view0.findViewById(R.id.imbtn_setY1);
        ImageButton imbtn_setY2 = view0.findViewById(R.id.imbtn_setY2);
        ImageButton imbtn_setX1 = view0.findViewById(R.id.imbtn_setX1);
        ImageButton imbtn_setX2 = view0.findViewById(R.id.imbtn_setX2);
        ImageButton imbtn_setX3 = view0.findViewById(R.id.imbtn_setX3);
        ImageButton imbtn_setX4 = view0.findViewById(R.id.imbtn_setX4);
        ImageButton imbtn_setX5 = view0.findViewById(R.id.imbtn_setX5);
        ImageButton imbtn_setX6 = view0.findViewById(R.id.imbtn_setX6);
        ImageButton imbtn_setX7 = view0.findViewById(R.id.imbtn_setX7);
        ImageButton imbtn_setM1 = view0.findViewById(R.id.imbtn_setM1);
        ImageButton imbtn_setM2 = view0.findViewById(R.id.imbtn_setM2);
        ImageButton imbtn_setR1 = view0.findViewById(R.id.imbtn_setR1);
        ImageButton imbtn_setR2 = view0.findViewById(R.id.imbtn_setR2);
        MyImageButtonListener imageButtonListener = new MyImageButtonListener();
        imbtn_setAI1.setOnClickListener(imageButtonListener);
        imbtn_setAI2.setOnClickListener(imageButtonListener);
        imbtn_setAI3.setOnClickListener(imageButtonListener);
        imbtn_setY1.setOnClickListener(imageButtonListener);
        imbtn_setY2.setOnClickListener(imageButtonListener);
        imbtn_setX1.setOnClickListener(imageButtonListener);
        imbtn_setX2.setOnClickListener(imageButtonListener);
        imbtn_setX3.setOnClickListener(imageButtonListener);
        imbtn_setX4.setOnClickListener(imageButtonListener);
        imbtn_setX5.setOnClickListener(imageButtonListener);
        imbtn_setX6.setOnClickListener(imageButtonListener);
        imbtn_setX7.setOnClickListener(imageButtonListener);
        imbtn_setM1.setOnClickListener(imageButtonListener);
        imbtn_setM2.setOnClickListener(imageButtonListener);
        imbtn_setR1.setOnClickListener(imageButtonListener);
        imbtn_setR2.setOnClickListener(imageButtonListener);

        // This order defines the indices used by UPDATA_X, UPDATA_AI, UPDATA_Y and
        // UPDATA_ProductVersion2.
        view0_imageButtons.add(imbtn_setX1);
        view0_imageButtons.add(imbtn_setX2);
        view0_imageButtons.add(imbtn_setX3);
        view0_imageButtons.add(imbtn_setX4);
        view0_imageButtons.add(imbtn_setX5);
        view0_imageButtons.add(imbtn_setX6);
        view0_imageButtons.add(imbtn_setX7);
        view0_imageButtons.add(imbtn_setAI1);
        view0_imageButtons.add(imbtn_setAI2);
        view0_imageButtons.add(imbtn_setAI3);
        view0_imageButtons.add(imbtn_setY1);
        view0_imageButtons.add(imbtn_setY2);
        view0_imageButtons.add(imbtn_setR1);
        view0_imageButtons.add(imbtn_setR2);
        view0_imageButtons.add(imbtn_setM1);
        view0_imageButtons.add(imbtn_setM2);

        // Added as value/unit pairs so AI n uses indices 2(n-1) and 2(n-1)+1.
        TextView tv_AI1vaule = view0.findViewById(R.id.tv_AI1vaule);
        TextView tv_unit1 = view0.findViewById(R.id.tv_unit1);
        TextView tv_AI2vaule = view0.findViewById(R.id.tv_AI2vaule);
        TextView tv_unit2 = view0.findViewById(R.id.tv_unit2);
        TextView tv_AI3vaule = view0.findViewById(R.id.tv_AI3vaule);
        TextView tv_unit03 = view0.findViewById(R.id.tv_unit03);
        view0_textViews.add(tv_AI1vaule);
        view0_textViews.add(tv_unit1);
        view0_textViews.add(tv_AI2vaule);
        view0_textViews.add(tv_unit2);
        view0_textViews.add(tv_AI3vaule);
        view0_textViews.add(tv_unit03);
    }

    /**
     * Uses the main menu's title menu; its items are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Wi-Fi and fault items open their screens on top of this one; the home arrow calls the
     * overridden finish, which returns to the main menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_wificonnect:
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                Intent intent1 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent1);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receiver loop. It waits in 5 ms steps for the binder, then posts connection changes and
     * copies each new reply into recivedatas until the service reports it needs closing. It has no
     * generation check and stops after onPause only through isRuning.
     */
    private void startReadThread() {
        new Thread() {
            public void run() {
                // Waits in 5 ms steps until onServiceConnected sets the binder.
                while (myservice == null) {
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (!myservice.socketIsNeedclose()) {

                    // Edge-triggered: Connect_Err or IS_Connect is posted only when isConnect
                    // flips, so a steady connection sends no messages.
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
                    // Checked after the connection update, so the last state change is still
                    // reported before the thread ends.
                    if (!isRuning) {
                        break;
                    }
                    // The service hands replies over as strings; encoding with ISO-8859-1 turns
                    // each char U+0000-U+00FF back into one byte, which DataUtils.bytesToHexString
                    // then renders as hex for readingThread.
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();

                        try {
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) { recivedatas.add(temp); }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // If the charset is rejected, the raw string is queued as it was
                            // received, without hex encoding.
                            synchronized (recivedatas) { recivedatas.add(recivedata); }
                        }

                    }

                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a service-requested close posts IS_NotConnect; leaving the loop because
                // isRuning was cleared posts nothing.
                if (myservice.socketIsNeedclose()) {

                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }

        }.start();
    }

    /**
     * Every finish, including the home arrow, first launches MainMenu_Activtiy and then closes
     * this screen.
     */
    @Override
    public void finish() {
        Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }

    /**
     * Returns the oldest queued reply and discards any later ones under the same lock, so each
     * request consumes one reply and extras cannot be taken as the next answer. The list must not
     * be empty; readingThread calls this only after its wait loop saw a reply, and no other code
     * clears it in between.
     */
    private String takeFirstReply() {
        synchronized (recivedatas) {
            String first = recivedatas.get(0);
            recivedatas.clear();
            return first;
        }
    }

    /**
     * Request/response loop with at most one exchange in flight. Each pass that finds the link up,
     * no exchange running and 10 ms elapsed clears old replies, sends the next frame, waits for
     * the reply, dispatches it to mHandler and stamps lastTime. A pending write always goes before
     * a read.
     */
    private void readingThread() {
        // Captured per thread; a later call increments readGeneration so this thread's loop
        // condition fails, leaving one poller after repeated onResume calls.
        final int generation = ++readGeneration;
        new Thread() {
            @Override
            public void run() {
                // Starting at 0 means the first timeout always reaches mHandler; after that this
                // thread posts at most one RECEIVE_timeout per 10 s.
                long timeout_time = 0;
                while (isRuning && generation == readGeneration) {
                    if (System.currentTimeMillis() - lastTime >= 10 && !isReading && isConnect) {
                        // Drops replies that came between exchanges, so the wait below only sees
                        // answers to the frame about to be sent.
                        synchronized (recivedatas) { recivedatas.clear(); }
                        isReading = true;
                        if (writebuffer.size() > 0) {
                            Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
                            // The write is dequeued before sending, so a failed or timed-out write
                            // is not sent again.
                            writebuffer.remove(0);
                            try {
                                String writeFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(writeFrames);
                                long time1 = System.currentTimeMillis();
                                // Polls every 2 ms for up to 3000 ms; on timeout isReading is
                                // cleared and the break leaves it false for the check below.
                                while (recivedatas.isEmpty()) {
                                    if (System.currentTimeMillis() - time1 > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                // A reply arrived: the consecutive-timeout count restarts, and a
                                // nonzero FramesIsErr result is reported as a transmission
                                // failure.
                                if (isReading) {
                                    Err_Count = 0;
                                    String recivedata = takeFirstReply();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    if (DataProcessing.FramesIsErr(recdata_byte) != 0) {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    if (System.currentTimeMillis() - timeout_time > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }

                                }
                            } catch (Exception e) {
                                // Any exception while preparing, sending or checking the write
                                // frame is shown as a transmission failure.
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(WRTIE_err);
                            }
                        } else {

                            // Reads happen only when no write is pending; lastReadNumble picks the
                            // request, so readbuffer is walked in order and wraps back to 0.
                            if (readbuffer.size() > 0) {

                                Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
                                try {

                                    String dataFrames = DataProcessing.ReadFramesPrepare(funcode);
                                    myservice.sendMessage(dataFrames);
                                    long time2 = System.currentTimeMillis();

                                    // Same 3000 ms wait as for writes, polled every 1 ms.
                                    while (recivedatas.isEmpty()) {
                                        if (System.currentTimeMillis() - time2 > 3000) {
                                            isReading = false;
                                            break;
                                        }
                                        Thread.sleep(1);
                                    }
                                    if (isReading) {
                                        Err_Count = 0;
                                        String recivedata = takeFirstReply();
                                        byte[] recdata_byte1 = DataUtils.hexToByteArray(recivedata);
                                        int framesIsErr = DataProcessing.FramesIsErr(recdata_byte1);
                                        if (framesIsErr == 0) {
                                            // The dispatch below reads from the bytes
                                            // FramesDecaptitating returns; a null result throws
                                            // AssertionError.
                                            byte[] recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte1);
                                            if (recdata_byte == null) {
                                                throw new AssertionError();
                                            }
                                            // Byte 1 must equal the request's function code. A
                                            // mismatch or an error frame skips the index update,
                                            // so the same request is sent again on the next pass.
                                            if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)) {

                                                // The case labels are the funcHigh/funcLow pairs
                                                // queued in addreadbuffer, one branch per register;
                                                // a pair without a case posts nothing but still
                                                // advances the index.
                                                switch (DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh),
                                                        DataUtils.hexToByte(funcode.funcLow))) {
                                                    // Sends value and attribute together so the handler
                                                    // can pick a DecimalFormat from the attribute's
                                                    // Dotbits.
                                                    case 0x1200:
                                                        //修改频率
                                                        Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                        funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                        funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                        Message msg = new Message();
                                                        msg.what = UPDATA_OUTFreq;
                                                        msg.obj = funcodeState;
                                                        mHandler.sendMessage(msg);
                                                        break;
                                                    // Forwards reply bytes 3 and 4 unchanged in arg1 and
                                                    // arg2; the handler interprets them.
                                                    case 0x7200:
                                                        //故障代码
                                                        Message msg0 = new Message();
                                                        msg0.what = IV_currentFault;
                                                        msg0.arg1 = recdata_byte[3];
                                                        msg0.arg2 = recdata_byte[4];
                                                        mHandler.sendMessage(msg0);
                                                        break;
                                                    // This case and the two after it send the value
                                                    // truncated to an int in arg1; the handler treats it
                                                    // as a bitmask of terminal states.
                                                    case 0x1216:
                                                        //X输入
                                                        int value0 = (int) DataProcessing.get17ActualValue(recdata_byte);
                                                        Message message = new Message();
                                                        message.what = UPDATA_X;
                                                        message.arg1 = value0;
                                                        mHandler.sendMessage(message);
                                                        break;
                                                    case 0x1217:
                                                        //AI 输入
                                                        int value1 = (int) DataProcessing.get17ActualValue(recdata_byte);
                                                        Message message1 = new Message();
                                                        message1.what = UPDATA_AI;
                                                        message1.arg1 = value1;
                                                        mHandler.sendMessage(message1);
                                                        break;
                                                    case 0x1219:
                                                        //Y 输出
                                                        int value2 = (int) DataProcessing.get17ActualValue(recdata_byte);
                                                        Message message2 = new Message();
                                                        message2.what = UPDATA_Y;
                                                        message2.arg1 = value2;
                                                        mHandler.sendMessage(message2);
                                                        break;
                                                    // This case and the next two send full FuncodeState
                                                    // objects so the handler can show both the value and
                                                    // its unit.
                                                    case 0x121a:
                                                        //AI1输入
                                                        Funvar.FuncodeState funcodeState1 = new Funvar.FuncodeState();
                                                        funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                        funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                        Message message3 = new Message();
                                                        message3.what = UPDATA_AI1_Vaule;
                                                        message3.obj = funcodeState1;
                                                        mHandler.sendMessage(message3);
                                                        break;
                                                    case 0x121b:
                                                        //AI2输入
                                                        Funvar.FuncodeState funcodeState2 = new Funvar.FuncodeState();
                                                        funcodeState2.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                        funcodeState2.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                        Message message4 = new Message();
                                                        message4.what = UPDATA_AI2_Vaule;
                                                        message4.obj = funcodeState2;
                                                        mHandler.sendMessage(message4);
                                                        break;
                                                    case 0x121c:
                                                        //AI3/PT100输入
                                                        Funvar.FuncodeState funcodeState3 = new Funvar.FuncodeState();
                                                        funcodeState3.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                        funcodeState3.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                        Message message5 = new Message();
                                                        message5.what = UPDATA_AI3_Vaule;
                                                        message5.obj = funcodeState3;
                                                        mHandler.sendMessage(message5);
                                                        break;
                                                    // The one-shot read; the handler stores its value in
                                                    // ProductVersion2, which decides how many terminals
                                                    // are drawn.
                                                    case 0x0c1d:
                                                        //产品型号
                                                        Funvar.FuncodeState funcodeState4 = new Funvar.FuncodeState();
                                                        funcodeState4.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                        funcodeState4.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                        Message message6 = new Message();
                                                        message6.what = UPDATA_ProductVersion2;
                                                        message6.obj = funcodeState4;
                                                        mHandler.sendMessage(message6);

                                                        break;
                                                }
                                                // A one-shot entry is removed and the index stepped
                                                // back so the increment lands on the entry that slid
                                                // into this slot. Example: flagged entry at index 0,
                                                // remove it, index becomes -1, then ++ gives 0,
                                                // which is now the former entry 1.
                                                if (funcode.flag == 0x01) {
                                                    readbuffer.remove(lastReadNumble);
                                                    lastReadNumble--;
                                                }
                                                lastReadNumble++;
                                                // Wraps to the start; with 8 entries, index 7 steps
                                                // to 8 and becomes 0.
                                                if (lastReadNumble >= readbuffer.size()) lastReadNumble = 0;
                                            }
                                        }

                                    } else {
                                        // Same 10 s throttle as for writes, and nothing is posted
                                        // once isRuning is cleared, so pausing does not count as a
                                        // timeout.
                                        if (System.currentTimeMillis() - timeout_time > 10000 && isRuning) {
                                            mHandler.sendEmptyMessage(RECEIVE_timeout);
                                            timeout_time = System.currentTimeMillis();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Read-side exceptions are only logged; one thrown before the
                                    // index update leaves the same request to be retried.
                                    e.printStackTrace();
                                }
                            }

                        }
                        // Stamped after every attempt, success or not, so the 10 ms gap applies
                        // before the next request, and isReading is released for it.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
                    }
                    // The 10 ms sleep keeps the loop from spinning while it waits for isConnect or
                    // the gap.
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.start();
    }


    /**
     * Each resume starts a new receiver and a new poller; the poller's fresh generation retires
     * any earlier one.
     */
    @Override
    protected void onResume() {
        isRuning = true;
        startReadThread();
        readingThread();
        super.onResume();
    }

    /**
     * Clearing isRuning ends both loops at their next check; messages already queued on mHandler
     * are still handled.
     */
    @Override
    protected void onPause() {
        isRuning = false;
        super.onPause();
    }

    /**
     * Undoes the binding made in onCreate; the separate startService call is not undone here.
     */
    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * startReadThread waits for this binder to become non-null before using it, and readingThread
     * sends only after startReadThread has set isConnect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to SocketService.mBinder; the cast only works while the service
            // is in this process.
            myservice = (SocketService.mBinder) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost unexpectedly.
            myservice = null;
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates it; this field is
     * built with the activity on the main thread, so every case runs on the UI thread and may
     * touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes are posted by both worker threads and, for Connect_Err, by this handler
            // itself.
            switch (msg.what) {
                case IS_Connect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                // Posted when the service asks to close the socket: shows the disconnected icon
                // and the connection-break text in the fault style.
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault:
                    // The no-fault style is used only when arg1 (reply byte 3) is 0 and arg2 (byte
                    // 4) is not 0x06; machineState writes the text from both bytes either way.
                    if (msg.arg1 == 0 && msg.arg2 != 0x06) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    break;
                case RECEIVE_timeout:
                    // Ignored after onPause. Three timeouts in a row make the service drop its
                    // connection and show Connect_Err; with throttling, the third arrives about 20
                    // s after the first, and the count then restarts at 0.
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout,
                                Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if (Err_Count >= 3) {
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err:
                    Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure,
                            Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_OUTFreq:
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                    // The format comes from the reply's Dotbits attribute and is applied to the
                    // actual value.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    break;
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                // Bits 0-4 of arg1 drive X1-X5 (indices 0-4); a set bit shows the pressed
                // drawable. Example: arg1 = 0b00101 lights X1 and X3 only; higher bits are ignored
                // here.
                case UPDATA_X:
                    int x_state = msg.arg1;
                    for (int i = 0; i < 5; i++) {
                        ImageButton imageButton = view0_imageButtons.get(i);
                        int temp = x_state >> i;
                        if ((temp & 0x01) == 0) {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal_pressed);
                        }

                    }
                    break;
                // arg1 packs X6/X7 in bits 0-1 and AI1-AI3 in bits 2-4. With ProductVersion2 33
                // all seven X and three AI terminals are drawn; otherwise the X loop runs zero
                // times and only AI1 and AI2 change. Example: arg1 = 0b01101 gives X bits 01 (X6
                // on, X7 off) and AI bits 011 (AI1 and AI2 on, AI3 off).
                case UPDATA_AI:
                    int x_state2 = 0x03 & msg.arg1;
                    char X_numble = 5;
                    char AI_numble = 2;
                    if (ProductVersion2 == 33) {
                        X_numble = 7;
                        AI_numble = 3;
                    }
                    // X_numble - 5 is the count of extra X terminals: 2 with version 33, otherwise
                    // 0; offset 5 starts at X6.
                    for (int i = 0; i < X_numble - 5; i++) {
                        ImageButton imageButton = view0_imageButtons.get(i + 5);
                        int temp = x_state2 >> i;
                        if ((temp & 0x01) == 0) {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal_pressed);
                        }

                    }
                    int AI_state = (msg.arg1 >> 2) & 0x07;
                    // Offset 7 skips the seven X buttons to reach AI1.
                    for (int i = 0; i < AI_numble; i++) {
                        ImageButton imageButton = view0_imageButtons.get(i + 7);
                        int temp = AI_state >> i;
                        if ((temp & 0x01) == 0) {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal_pressed);
                        }

                    }
                    break;
                // Bits 0-1 drive Y1-Y2 (indices 10-11) and bits 2-3 drive R1-R2 (indices 12-13)
                // with the im_ea_ec/im_eb_ec pair. Outside version 33 only Y1 and R1 change.
                // Example: arg1 = 0b0110 with version 33 shows Y1 off, Y2 on, R1 on, R2 off.
                case UPDATA_Y:
                    char R_numble = 1;
                    char Y_numble = 1;
                    int Y_state = msg.arg1;
                    if (ProductVersion2 == 33) {
                        Y_numble = 2;
                        R_numble = 2;
                    }
                    for (int i = 0; i < Y_numble; i++) {
                        ImageButton imageButton = view0_imageButtons.get(i + 10);
                        int temp = Y_state >> i;
                        if ((temp & 0x01) == 0) {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.pb_terminal_pressed);
                        }

                    }
                    int Y_state1 = Y_state >> 2;
                    for (int i = 0; i < R_numble; i++) {
                        ImageButton imageButton = view0_imageButtons.get(i + 12);
                        int temp = Y_state1 >> i;
                        if ((temp & 0x01) == 0) {
                            imageButton.setBackgroundResource(R.drawable.im_eb_ec);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.im_ea_ec);
                        }

                    }
                    break;
                // AI values are shown by string concatenation rather than the DecimalFormat used
                // for frequency; the unit comes from the reply's attribute.
                case UPDATA_AI1_Vaule:
                    Funvar.FuncodeState funcodeState1 = (Funvar.FuncodeState) msg.obj;
                    TextView tv_AI1vaule = view0_textViews.get(0);
                    tv_AI1vaule.setText("" + funcodeState1.ActualValue);
                    TextView tv_unit1 = view0_textViews.get(1);
                    tv_unit1.setText(funcodeState1.funcodeaAttribute.Unit);
                    break;
                case UPDATA_AI2_Vaule:
                    Funvar.FuncodeState funcodeState2 = (Funvar.FuncodeState) msg.obj;
                    TextView tv_AI2vaule = view0_textViews.get(2);
                    tv_AI2vaule.setText("" + funcodeState2.ActualValue);
                    TextView tv_unit2 = view0_textViews.get(3);
                    tv_unit2.setText(funcodeState2.funcodeaAttribute.Unit);
                    break;

                // AI3 is shown only when ProductVersion2 is 33; otherwise its replies are dropped.
                case UPDATA_AI3_Vaule:
                    if (ProductVersion2 == 33) {
                        Funvar.FuncodeState funcodeState3 = (Funvar.FuncodeState) msg.obj;
                        TextView tv_AI3vaule = view0_textViews.get(4);
                        tv_AI3vaule.setText("" + funcodeState3.ActualValue);
                        TextView tv_unit03 = view0_textViews.get(5);
                        tv_unit03.setText(funcodeState3.funcodeaAttribute.Unit);
                    }
                    break;
                case UPDATA_ProductVersion1:
                    break;
                // When the value is not 33, the extra terminals X6, X7, AI3, Y2, R2 and M2
                // (indices 5, 6, 9, 11, 13, 15) get failure drawables, and the loop counts in the
                // AI and Y cases keep them from being redrawn.
                case UPDATA_ProductVersion2:
                    Funvar.FuncodeState funcodeState4 = (Funvar.FuncodeState) msg.obj;
                    // The cast truncates toward zero, so 33.0 becomes 33.
                    ProductVersion2 = (int) (funcodeState4.ActualValue / 1.0f);
                    if (ProductVersion2 != 33) {
                        view0_imageButtons.get(5).setBackgroundResource(R.drawable.im_terminal_failure);
                        view0_imageButtons.get(6).setBackgroundResource(R.drawable.im_terminal_failure);
                        view0_imageButtons.get(9).setBackgroundResource(R.drawable.im_terminal_failure);
                        view0_imageButtons.get(11).setBackgroundResource(R.drawable.im_terminal_failure);
                        view0_imageButtons.get(13).setBackgroundResource(R.drawable.im_relay_failure);
                        view0_imageButtons.get(15).setBackgroundResource(R.drawable.im_terminal_failure);
                    }
                    break;
            }

        }
    };

    /**
     * Pager adapter over pageview. The page objects are the stored views themselves, so
     * isViewFromObject compares by identity and instantiateItem/destroyItem add and remove the
     * same view rather than inflating a new one.
     */
    public class AdapterViewpager extends PagerAdapter {

        @Override
        public int getCount() {
            return pageview.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageview.get(position));
            return pageview.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageview.get(position));
        }

    }

    /**
     * All three callbacks are empty, so registering it changes nothing when pages change.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Each button opens its screen on top of this one; this activity stays alive underneath, and
     * its onPause stops polling while it is hidden.
     */
    private class MyonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_goToFaultMessage:
                    Intent intent3 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                    startActivity(intent3);
                    break;
                case R.id.btn_goToFunctionCode:
                    Intent intent1 = new Intent(getApplicationContext(), FuncodeMonitor_Activity.class);
                    startActivity(intent1);
                    break;
                case R.id.btn_goTomyFunctionCode:
                    Intent intent2 = new Intent(getApplicationContext(), AttentionFuncodes_Activty.class);
                    startActivity(intent2);
                    break;
            }
        }
    }

    /**
     * Opens IO_Setting_Activity with a "WHO" extra. The high byte groups the terminal (0x01 X,
     * 0x02 AI, 0x03 Y, 0x04 M, 0x05 R) and the low byte is its number; for example, X3 gives
     * 0x0103.
     */
    private class MyImageButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), IO_Setting_Activity.class);
            // A view without a matching id would still start the activity, just without the extra;
            // every button registered in initview0 has a case here.
            switch (view.getId()) {
                case R.id.imbtn_setAI1:
                    intent.putExtra("WHO", 0x0201);
                    break;
                case R.id.imbtn_setAI2:
                    intent.putExtra("WHO", 0x0202);
                    break;
                case R.id.imbtn_setAI3:
                    intent.putExtra("WHO", 0x0203);
                    break;
                case R.id.imbtn_setM1:
                    intent.putExtra("WHO", 0x0401);
                    break;
                case R.id.imbtn_setM2:
                    intent.putExtra("WHO", 0x0402);
                    break;
                case R.id.imbtn_setR1:
                    intent.putExtra("WHO", 0x0501);
                    break;
                case R.id.imbtn_setR2:
                    intent.putExtra("WHO", 0x0502);
                    break;
                case R.id.imbtn_setX1:
                    intent.putExtra("WHO", 0x0101);
                    break;
                case R.id.imbtn_setX2:
                    intent.putExtra("WHO", 0x0102);
                    break;
                case R.id.imbtn_setX3:
                    intent.putExtra("WHO", 0x0103);
                    break;
                case R.id.imbtn_setX4:
                    intent.putExtra("WHO", 0x0104);
                    break;
                case R.id.imbtn_setX5:
                    intent.putExtra("WHO", 0x0105);
                    break;
                case R.id.imbtn_setX6:
                    intent.putExtra("WHO", 0x0106);
                    break;
                case R.id.imbtn_setX7:
                    intent.putExtra("WHO", 0x0107);
                    break;
                case R.id.imbtn_setY1:
                    intent.putExtra("WHO", 0x0301);
                    break;
                case R.id.imbtn_setY2:
                    intent.putExtra("WHO", 0x0302);
                    break;
            }
            startActivity(intent);
        }
    }


}
