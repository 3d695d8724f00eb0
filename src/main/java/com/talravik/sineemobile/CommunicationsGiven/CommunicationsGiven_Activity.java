/*
 * Shows one drive parameter ("function code") chosen from an expandable list with its live value,
 * range and unit, lets the user write a new value, and keeps the fault state and output frequency
 * on screen over a socket connection. onResume starts two threads that share state through
 * synchronized lists and flags. The receive thread turns incoming socket messages into hex strings
 * in recivedatas and tracks isConnect. The polling thread sends one queued write, or else the next
 * read from readbuffer, waits for the reply in recivedatas and posts the result to mHandler, which
 * updates views on the UI thread. Choosing a list entry rebuilds readbuffer so the chosen register
 * is polled.
 */
package com.talravik.sineemobile.CommunicationsGiven;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.BootSettings.BootSettings_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.EditInputFilter;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;
import com.talravik.sineemobile.self_learning.Self_Learning_1_Activity;
import com.talravik.sineemobile.service.SocketService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CommunicationsGiven_Activity extends AppCompatActivity {

    private ExpandableListView exlv_funcode;
    /**
     * Receives writeFunction and writeFunctions, so notifyDataSetChanged shows the new selection
     * after a click.
     */
    ExpandableListviewAdapter adapter;// 定义适配器变量
    /**
     * While true, the next UPDATA_Funcode replaces the input filter with the new min/max. It
     * starts true so the first reply installs a filter.
     */
    private boolean isChange = true;
    /**
     * Starts at -1 so that the first click on any child counts as a change.
     */
    private int lastSelect = -1;
    /**
     * The current selection. Its writeFuncode supplies the register address for both the polled
     * read and the Send write.
     */
    private CommunicationUtils writeFunction = new CommunicationUtils();
    /**
     * Written by the polling thread and shown by the UPDATA_Funcode handler. Send also uses its
     * attribute to convert the typed text.
     */
    private Funvar.FuncodeState thisfuncodeState = new Funvar.FuncodeState();
    /**
     * Filled by CommunicationUtils.addWriteFunctions. A clicked child position indexes straight
     * into it.
     */
    private ArrayList<CommunicationUtils> writeFunctions = new ArrayList<CommunicationUtils>();//这就让写寄存器数据有了；
    private TextView tv_numble_min, tv_numble_max, tv_currentvalue, tv_unit, tv_currentFault, tv_currentFreq;//显示正确的输入范围，当前值，单位
    private EditText et_numble;
    private ImageView iv_currentFault,iv_wificonnect;//定义当前故障图标
    /**
     * mHandler message codes. Together with UPDATA_Funcode they must all differ, because
     * handleMessage switches on them.
     */
    private final int IS_Connect = 0, IS_NotConnect = 1, IV_currentFault = 2, RECEIVE_timeout = 3, WRTIE_err = 4, UPDATA_OUTFreq = 5, Connect_Err = 6;
    /**
     * Counts timeout reports on the UI thread. A third report resets it to 0 and forces a
     * connection error. A successful write reply also clears it.
     */
    private int Err_Count = 0;
    private final int UPDATA_Funcode = 0x104;
    /**
     * Registers polled in rotation, indexed by lastReadNumble. It holds three entries: the two
     * fixed ones, then the selected register.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();//读取的寄存器组，固定部分；
    /**
     * Filled by the Send button. The polling thread takes one entry per cycle, before any read.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();
    /**
     * True during one request/reply exchange on the polling thread. It is reset at the end of
     * every attempt.
     */
    private boolean isReading = false;
    /**
     * Time when the last exchange finished. The polling thread waits at least 10 ms after it
     * before starting the next one.
     */
    private long lastTime = 0;
    private int lastReadNumble = 0;//读队列中当前读取的位置；
    /**
     * Filled by the receive thread. It is cleared before each request, and its first entry is
     * taken as the reply.
     */
    private ArrayList<String> recivedatas = new ArrayList<String>();//提供接收数据处理；
    /**
     * Set only by the receive thread. The polling thread sends nothing while it is false.
     */
    private boolean isConnect = false;
    /**
     * Cleared by onPause. Both thread loops test it and stop.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;
    /**
     * Null until onServiceConnected runs. Both threads call it, and the receive thread spins until
     * it is set.
     */
    private SocketService.mBinder myservice;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override//当Accticity与Service建立连接时回调
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder returned by SocketService to be its mBinder type.
            myservice = (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //修改标题栏引用默认名称
        ActionBar actionBar = getSupportActionBar();//获取ActionBar
        if (actionBar != null) {
            actionBar.show();//显示
            actionBar.setDisplayHomeAsUpEnabled(true);//设置为显示返回按钮
        }
        setContentView(R.layout.activity_communicationsgiven);
        // Binding supplies myservice. Starting the service as well keeps it running independently
        // of this binding.
        Intent intent = new Intent(CommunicationsGiven_Activity.this, SocketService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        //处理写寄存器的数据部分；
        CommunicationUtils.addWriteFunctions(writeFunction, writeFunctions, getApplicationContext());
        initview();
        // Fixed entries first, then the initial third entry, so indices 0 and 1 stay the fault and
        // frequency reads.
        addreadbuffer();
        addreadbuffer1();
    }

    /**
     * Appends the initial third read entry: register 70/15 with function code 17.
     * updataReadFuncode later replaces it with the chosen register.
     */
    private void addreadbuffer1() {
        Funvar.ReadFuncode funcode1 = new Funvar.ReadFuncode();
        funcode1.funcHigh = "70";
        funcode1.funcLow = "15";
        funcode1.funCode = "17";
        funcode1.numblerHigh = "00";
        funcode1.numblerLow = "01";
        readbuffer.add(funcode1);

    }

    /**
     * Adds the two entries polled at all times. The polling thread sends replies for 72/00 to the
     * fault display and replies for 12/00 to the frequency display, choosing by address.
     */
    private void addreadbuffer() {//固定的周期寄存器的读位置；
        //代表当前故障：
        Funvar.ReadFuncode funcode0 = new Funvar.ReadFuncode();
        funcode0.funcHigh = "72";
        funcode0.funcLow = "00";
        funcode0.funCode = "03";
        funcode0.numblerHigh = "00";
        funcode0.numblerLow = "01";
        readbuffer.add(funcode0);
        //代表当前频率：
        Funvar.ReadFuncode funcode1 = new Funvar.ReadFuncode();
        funcode1.funcHigh = "12";
        funcode1.funcLow = "00";
        funcode1.funCode = "17";
        funcode1.numblerHigh = "00";
        funcode1.numblerLow = "01";
        readbuffer.add(funcode1);
    }

    /**
     * Rebuilds the list under the readbuffer lock, so the polling thread never reads it half
     * built. The result always has three entries, like the initial list, so lastReadNumble (0 to
     * 2) stays in range.
     */
    private void updataReadFuncode() {
        synchronized (readbuffer) {
            readbuffer.clear();//先把之前的数据清空；
            addreadbuffer();//重新添加周期读取寄存器；
            Funvar.ReadFuncode funcode = new Funvar.ReadFuncode();//根据当前功能码读出来；
            // Copies the address of the current selection, which must already be updated before
            // this call.
            funcode.funcHigh = writeFunction.writeFuncode.funcHigh;
            funcode.funcLow = writeFunction.writeFuncode.funcLow;
            funcode.funCode = "17";
            funcode.numblerHigh = "00";
            funcode.numblerLow = "01";
            readbuffer.add(funcode);
        }
    }

    private void initview() {
        exlv_funcode = (ExpandableListView) findViewById(R.id.exlv_funcode);
        tv_numble_min = (TextView) findViewById(R.id.tv_numble_min);
        tv_numble_max = (TextView) findViewById(R.id.tv_numble_max);
        Button btn_send = (Button) findViewById(R.id.btn_send);
        et_numble = (EditText) findViewById(R.id.et_numble);
        tv_currentvalue = (TextView) findViewById(R.id.tv_currentvalue);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        Button btn_goToRuncontrol = (Button) findViewById(R.id.btn_goToRuncontrol);
        Button btn_goToSelf_learning = (Button) findViewById(R.id.btn_goToSelf_learning);
        Button btn_goToBootSettings = (Button) findViewById(R.id.btn_goToBootSettings);
        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView)findViewById(R.id.iv_wificonnect);
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);//输出频率；
        // 实例化Adapter
        adapter = new ExpandableListviewAdapter(this, writeFunction, writeFunctions);
        //listview对adapter
        exlv_funcode.setAdapter(adapter);
        //处理button的点击监听；
        MyOnClickListener btn_listener = new MyOnClickListener();
        btn_send.setOnClickListener(btn_listener);
        btn_goToRuncontrol.setOnClickListener(btn_listener);
        btn_goToSelf_learning.setOnClickListener(btn_listener);
        btn_goToBootSettings.setOnClickListener(btn_listener);
        //开始写listview的点击监听
        exlv_funcode.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            //childPosition这是被点击的子项的索引。
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Clicking the same child again keeps isChange as it is, so the existing input
                // filter stays.
                if (lastSelect != childPosition) {
                    isChange = true;//功能码改变；
                }
                lastSelect = childPosition;
                CommunicationUtils temp = writeFunctions.get(childPosition);
                writeFunction.name = temp.name;
                // Plain assignment, so writeFunction and the list entry share the same
                // WriteFuncode object.
                writeFunction.writeFuncode = temp.writeFuncode;
                //调用适配器中更新界面的方法
                adapter.notifyDataSetChanged();
                //点击过后就让他自动关闭好了；
                exlv_funcode.collapseGroup(groupPosition);
                // Called after writeFunction is updated, so the new read entry gets the new
                // address.
                updataReadFuncode();//改变数据；
                return true;//表示自己处理了
            }
        });

    }

    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int key = v.getId();
            switch (key) {
                case R.id.btn_send:
                    // Clicks rejected by ButtonUtils.isNotFastDoubleClick(1000) do nothing.
                    if(ButtonUtils.isNotFastDoubleClick(1000)) {//判断当前是否处于快速点击状态
                        String mynumble_S = et_numble.getText().toString().trim();
                        // Empty input shows a toast and queues nothing.
                        if (mynumble_S.isEmpty()) {
                            Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Converts the text with the attribute from the last read of the selected
                        // register. The attribute comes from the last reply, not from the click.
                        String numble = DataProcessing.getInPutVaule(getApplicationContext(), mynumble_S, thisfuncodeState.funcodeaAttribute);
                        Funvar.WriteFuncode mywriteFuncode = new Funvar.WriteFuncode();
                        mywriteFuncode.funCode = "41";
                        mywriteFuncode.funcHigh = writeFunction.writeFuncode.funcHigh;
                        mywriteFuncode.funcLow = writeFunction.writeFuncode.funcLow;
                        // The first four characters of the converted value become two byte fields.
                        // For example "01F4" gives numbleHigh "01" and numbleLow "F4".
                        mywriteFuncode.numbleHigh = numble.substring(0, 2);
                        mywriteFuncode.numbleLow = numble.substring(2, 4);
                        // Queued only. The polling thread sends it on a later cycle, ahead of any
                        // pending read.
                        synchronized (writebuffer) {
                            writebuffer.add(mywriteFuncode);
                        }
                    }
                    break;
                case R.id.btn_goToRuncontrol:
                    Intent intent1 = new Intent(getApplicationContext(), RunControlActivtiy.class);
                    startActivity(intent1);
                    break;
                case R.id.btn_goToSelf_learning:
                    Intent intent2 = new Intent(getApplicationContext(), Self_Learning_1_Activity.class);
                    // Tells the self-learning screen which screen opened it.
                    intent2.putExtra("ComeFrom", "CommunicationsGiven");
                    startActivity(intent2);//返回自学习开始界面
                    break;
                case R.id.btn_goToBootSettings:
                    Intent intent3 = new Intent(getApplicationContext(), BootSettings_Activity.class);
                    startActivity(intent3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receive thread. It records connection changes and moves each new socket message into
     * recivedatas.
     */
    private void startReadThread() {
        new Thread() {
            @Override
            public void run() {
                // onResume can run before onServiceConnected, so the thread checks every 5 ms
                // until the binder arrives.
                while (myservice == null)//等待SocketService初始化完成
                {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Loops every 5 ms until the service asks for the socket to close or the activity
                // pauses.
                while (!myservice.socketIsNeedclose()) {//在当前这个activity存在期间都要继续处理；
                    if (myservice.socketIsclose1())//检测连接状态；
                    {
                        // Messages are sent only when the state changes, so the handler is not
                        // sent one message every 5 ms.
                        if (isConnect == true) {
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    } else {//代表连接成功；
                        if (isConnect == false) {
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    // Placed after the connection check, so the state is refreshed once more
                    // before the loop exits.
                    if (!isRuning)//当Activity不在运行时退出
                    {
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        byte[] data;
                        try {
                            // ISO-8859-1 maps each char 0 to 255 to one byte, so the string's
                            // characters become the raw frame bytes. A char with code 3 becomes
                            // hex "03".
                            data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) {
                                recivedatas.add(temp);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // If the charset is rejected, the raw string is stored unconverted
                            // instead.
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
                // Runs after the loop ends either way, but the view shows "disconnected" only when
                // the service asked to close.
                if (myservice.socketIsNeedclose())//Socket需要关闭，显示连接断开
                {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //主线程中接收进度消息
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
                case IV_currentFault: //更新故障码；
                    // A no-fault icon appears only for arg1 0 together with arg2 not 6. For
                    // example 0/6, or any nonzero arg1, shows the fault icon. machineState sets
                    // the text in every case.
                    if(msg.arg1==0&&msg.arg2!=6)//排除掉挂电的情况；
                    {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }
                    else
                    {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    break;
                case RECEIVE_timeout:
                    // Ignored while paused. Reports arrive at most once per 10 s, so three in a
                    // row mean about 30 s of failed replies. The count then returns to 0 and the
                    // service is told to drop the connection.
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        //连续三次超时让连接断掉；
                        Err_Count++;
                        if (Err_Count >= 3) {
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err:
                    Toast.makeText(CommunicationsGiven_Activity.this, R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_Funcode:
                    // Dotbits from the last reply sets the number of decimal places used for the
                    // value, max and min.
                    DecimalFormat Nf = DataProcessing.get17DecimalFormat(thisfuncodeState.funcodeaAttribute.Dotbits);
                    tv_currentvalue.setText(Nf.format(thisfuncodeState.ActualValue));//显示当前寄存器的值；
                    //更新最大最小值和单位；
                    tv_numble_max.setText(Nf.format(thisfuncodeState.funcodeaAttribute.Max));
                    tv_numble_min.setText(Nf.format(thisfuncodeState.funcodeaAttribute.Min));
                    tv_unit.setText(thisfuncodeState.funcodeaAttribute.Unit);
                    // The filter is rebuilt only after a selection change, using the min/max from
                    // the first reply after that change.
                    if (isChange)//显示当前寄存器属性，并限制输入范围；
                    {
                        EditInputFilter filter = new EditInputFilter(thisfuncodeState.funcodeaAttribute.Min, thisfuncodeState.funcodeaAttribute.Max);
                        et_numble.setFilters(new InputFilter[]{filter});
                        isChange = false;
                    }
                    break;
                case UPDATA_OUTFreq:
                    // Uses the message's own object rather than thisfuncodeState, so a frequency
                    // reply never overwrites the selected register's state.
                    Funvar.FuncodeState funcodeState1 = (Funvar.FuncodeState) msg.obj;
                    DecimalFormat Nf1 = DataProcessing.get17DecimalFormat(funcodeState1.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(Nf1.format(funcodeState1.ActualValue));//显示当前频率值；
                    break;
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
            }

        }
    };

    /**
     * Polling thread. It captures runGeneration, so a later onResume ends this loop even if the
     * loop never saw isRuning become false.
     */
    private void readingThread() {
        final int generation = runGeneration;
        new Thread() {
            @Override
            public void run() {
                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {
                    // Runs a new exchange only when 10 ms have passed since the previous one
                    // finished and none is in progress. While not connected, nothing is sent and
                    // lastTime stays the same.
                    if (System.currentTimeMillis() - lastTime >= 10) {//10ms轮询一次；
                        if (isReading == false) {//保证读取数据不会被写入打断；
                            if (isConnect == true)//在确定连接的情况下执行
                            {
                                synchronized (recivedatas) {
                                    // Drops stale or unsolicited messages, so the first entry that
                                    // arrives after sending is treated as this request's reply.
                                    recivedatas.clear();
                                }
                                isReading = true;
                                // Writes come first: each cycle sends at most one queued write,
                                // and reads resume only when the queue is empty.
                                if (writebuffer.size() > 0) {//有数据需要下发；
                                    Funvar.WriteFuncode writeFuncode;
                                    synchronized (writebuffer) {
                                        writeFuncode = writebuffer.remove(0);
                                    }
                                    try {
                                        String writeFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
                                        myservice.sendMessage(writeFrames);//发射写数据帧；
                                        long time1 = System.currentTimeMillis();
                                        // Checks every 2 ms for up to 3000 ms. On timeout
                                        // isReading becomes false, which marks that there was no
                                        // reply.
                                        while (recivedatas.size() == 0) {//等待应答，最多3s；
                                            if (System.currentTimeMillis() - time1 > 3000) {//时间超出返回应答超时；
                                                isReading = false;
                                                break;
                                            }
                                            Thread.sleep(2);
                                        }
                                        if (isReading) {//收到数据需要处理
                                            Err_Count = 0;//清空故障计数值；
                                            String recivedata;
                                            synchronized (recivedatas) {
                                                recivedata = recivedatas.get(0);
                                                recivedatas.clear();
                                            }
                                            byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                            // Any nonzero result from FramesIsErr shows the
                                            // failure toast. Otherwise the reply content is not
                                            // used.
                                            if (DataProcessing.FramesIsErr(recdata_byte) != 0x00)//代表收到的指令数据有错误；
                                            {
                                                mHandler.sendEmptyMessage(WRTIE_err);
                                            }
                                        } else {
                                            // A timeout is reported at most once per 10 s.
                                            // timeout_time starts at 0, so the first timeout is
                                            // always reported.
                                            if (System.currentTimeMillis() - timeout_time > 10000 && isRuning) {
                                                mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                timeout_time = System.currentTimeMillis();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any exception while preparing or sending the write frame
                                        // also shows the failure toast.
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    if (readbuffer.size() > 0) {
                                        Funvar.ReadFuncode funcode;
                                        synchronized (readbuffer) {
                                            // Reads the rotation entry under the lock, because a
                                            // list click may be rebuilding the list at the same
                                            // time.
                                            funcode = readbuffer.get(lastReadNumble);
                                        }
                                        try {
                                            String dataFrames = DataProcessing.ReadFramesPrepare(funcode);
                                            myservice.sendMessage(dataFrames);//发射读数据帧；
                                            long time2 = System.currentTimeMillis();
                                            // Same 3000 ms reply wait as for writes, but checked
                                            // every 1 ms.
                                            while (recivedatas.size() == 0) {//等待应答，最多3s；
                                                if (System.currentTimeMillis() - time2 > 3000) {//时间超出返回应答超时；
                                                    isReading = false;
                                                    break;
                                                }
                                                Thread.sleep(1);
                                            }
                                            if (isReading) {//收到数据需要处理
                                                String recivedata;
                                                synchronized (recivedatas) {
                                                    recivedata = recivedatas.get(0);
                                                    recivedatas.clear();
                                                }
                                                byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                                int framesIsErr = DataProcessing.FramesIsErr(recdata_byte);
                                                // A frame error leaves lastReadNumble unchanged, so
                                                // the same entry is requested again next cycle.
                                                if (framesIsErr == 0x00)//代表收到的指令数据无错误；
                                                {
                                                    recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);//已解析电掌控数据
                                                    // The result is compared with 0x1200 and 0x7200,
                                                    // which match the fixed entries' address pairs 12/00
                                                    // and 72/00.
                                                    int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh), DataUtils.hexToByte(funcode.funcLow));
                                                    if (recdata_byte == null) {
                                                        throw new AssertionError();
                                                    }
                                                    //先判断返回功能码等于读的功能码；
                                                    if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)) {
                                                        if (funcode_i == 0x1200)//代表更新输出频率；
                                                        {
                                                            // A new object for each reply, because the handler
                                                            // reads it later on another thread.
                                                            Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();//不然加载过于简单会被覆盖；
                                                            funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                            funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                            Message message3 = new Message();
                                                            message3.what = UPDATA_OUTFreq;
                                                            message3.obj = funcodeState;
                                                            mHandler.sendMessage(message3);
                                                        } else {
                                                            if (funcode_i == 0x7200) {//代表更新当前故障；
                                                                Message msg = new Message();//发送当前故障状态；
                                                                msg.what = IV_currentFault;
                                                                // Java bytes are signed, so values above 0x7F arrive
                                                                // as negative arg1/arg2 values.
                                                                msg.arg1 = recdata_byte[3];
                                                                msg.arg2 = recdata_byte[4];
                                                                mHandler.sendMessage(msg);
                                                            } else {//更新功能码参数；
                                                                // Written here on the polling thread. The
                                                                // UPDATA_Funcode handler reads it on the UI thread.
                                                                thisfuncodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                                thisfuncodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                                mHandler.sendEmptyMessage(UPDATA_Funcode);
                                                            }
                                                        }
                                                        // Round robin over the three entries: 0, 1, 2, 0,
                                                        // and so on.
                                                        lastReadNumble++;
                                                        if (lastReadNumble >= readbuffer.size()) {
                                                            lastReadNumble = 0;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Same 10 s limit on timeout reports as for writes,
                                                // sharing the same timeout_time.
                                                if (System.currentTimeMillis() - timeout_time > 10000) {
                                                    mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                    timeout_time = System.currentTimeMillis();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Runs after every attempt, whether it succeeded, failed or timed
                                // out, so the 10 ms gap and the next exchange always follow.
                                lastTime = System.currentTimeMillis();
                                isReading = false;
                            }
                        }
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

    //标题栏菜单处理回调方法；
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //加载菜单布局文件
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        // Loads mainmenu_title, whose item_malfunction and item_wificonnect entries are handled in
        // onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuID = item.getItemId();
        switch (menuID) {
            case android.R.id.home://选中返回按钮
                // Goes through the overridden finish, so the main menu opens as well.
                CommunicationsGiven_Activity.this.finish();
                return true;
            case R.id.item_malfunction:
                Intent intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
                return true;
            case R.id.item_wificonnect:
                Intent intent1 = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every finish call, including the up button, opens the main menu before this screen
        // closes.
        Intent it = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(it);
        super.finish();

    }

    @Override
    protected void onResume() {
        // Set before the threads start, so their loops do not exit at once.
        isRuning = true;
        // Incremented before readingThread captures it, so a polling thread left from an earlier
        // resume sees a mismatch and stops.
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops both loops. The receive thread may still post IS_NotConnect as it exits.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);//断开连接
        super.onDestroy();
    }
}
