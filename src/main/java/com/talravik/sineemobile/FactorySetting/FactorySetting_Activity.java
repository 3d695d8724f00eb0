/*
 * Shows live status of the device behind SocketService and offers factory actions, sending and
 * reading fixed requests over the service's socket. onCreate binds and starts the service, wires
 * every button to one listener, fills readbuffer with three read requests and builds the UI
 * Handler. onResume then starts two worker threads. The receive thread turns replies into hex
 * strings in recivedatas and tracks connect and disconnect. The reading thread sends one request
 * at a time, taking queued writes in writebuffer before cycling through readbuffer, then waits for
 * the reply and posts results to mHandler; onPause clears isRuning to stop both and waits while
 * isReading is set.
 */
package com.talravik.sineemobile.FactorySetting;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FactoryFuncode.FactoryFuncode_Activity;
import com.talravik.sineemobile.FactoryFuncode.Factory_PW_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Scope.Scope_Activity;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.VersionsInfos.VersionsInfos_Activtiy;
import com.talravik.sineemobile.WifiConnext.WiFiSetting_Activity;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The UI thread and the two worker threads share the fields below, and the workers reach the views
 * only by posting to mHandler.
 */
public class FactorySetting_Activity extends AppCompatActivity{
    private Button btn_factoryLock;
    private Switch switch_isNeedLock;
    private SharedPreferences preferences;
    private boolean MySwitch;
    private boolean isLock = true;
    /**
     * Starts true, so a full factory restore asks for the password until a 0x7201 reply with bit 1
     * of its first data byte set clears it.
     */
    private boolean factoryisLock = true;
    /**
     * Gates the scope button: while false, hint1 shows a dialog instead of opening Scope_Activity.
     */
    private boolean Scope_isOpen = false;
    /**
     * Codes passed as numble to startrecoverFactoryDefault and startValidateFactoryPW, where they
     * pick the dialog text and the action on confirm.
     */
    private final int recoverFactoryDefault = 0;
    private final int recoverAllFactoryDefault = 1;
    private final int changeFactoryLock = 2;
    /**
     * Message codes for mHandler; its cases 0 and 1 use the literal values that equal IS_Connect
     * and IS_NotConnect.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    /**
     * Counts RECEIVE_timeout messages handled since the last good reply; the reading thread resets
     * it on each reply, and the handler resets it when it reaches 3.
     */
    private int Err_Count = 0;
    /**
     * Message code for the lock-state reply; 0x100 keeps it apart from the codes 0 to 6 above.
     */
    private final int FactoryLock = 0x100;
    /**
     * Fixed read requests, filled once by addreadbuffer and polled in turn by the reading thread
     * through lastReadNumble.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    /**
     * Pending writes: dialog callbacks on the UI thread append, and the reading thread takes index
     * 0, so writes go out in order and ahead of any further reads.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new SyncList<>();
    /**
     * Set by the reading thread while one request is in flight; volatile so onPause on the UI
     * thread sees it drop.
     */
    private volatile boolean isReading = false;
    /**
     * End time of the last request attempt; the next one is held back until at least 10 ms after
     * it.
     */
    private long lastTime = 0;
    /**
     * Index into readbuffer of the next read; it moves on only after a valid reply with a matching
     * function byte, so a failed read is sent again.
     */
    private int lastReadNumble = 0;
    /**
     * Hex strings of replies, added by the receive thread and taken by the reading thread; it is
     * cleared before each request so an older reply is not taken as the answer.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    /**
     * Socket state as last seen by the receive thread; the write buttons and the reading thread
     * only act while it is true.
     */
    private boolean isConnect = false;
    private SocketService.mBinder myservice;//关联service接口
    /**
     * Cleared by onPause to end both worker loops and set again in onResume before new threads
     * start.
     */
    private volatile boolean isRuning=true;
    private Handler mHandler;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        //当有服务绑定和互动时会调用此方法
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only if SocketService returns its mBinder from onBind; the receive
            // thread waits until this field is set.
            myservice = (SocketService.mBinder) service;
        }

        //负责在服务崩溃时接受处理
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A receive thread started after this point waits in its startup loop until a new
            // binding arrives.
            myservice = null;
        }
    };

    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_set);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            // 将自定义主页左上角的图标设置为返回功能
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The service is both bound and started, so unbindService in onDestroy does not by itself
        // stop it.
        Intent intent2 = new Intent(this, SocketService.class);
        bindService(intent2, serviceConnection, BIND_AUTO_CREATE);// 绑定服务
        startService(intent2);
        // Views and readbuffer are ready here, before onResume starts the threads that use them.
        initview();
        addreadbuffer();
        // The no-argument Handler uses the looper of the thread that creates it, here the main
        // thread, so every view change posted by the workers runs on the UI thread.
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:{
                        iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    }
                    break;
                    // Posted when the service asks for the socket to close; shows the disconnected
                    // icon and text.
                    case 1:{
                        iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        tv_currentFault.setText(R.string.ConnectionBreak);
                    }
                    break;
                    // arg1 and arg2 are bytes 3 and 4 of the reply. The no-fault look needs arg1
                    // == 0 and arg2 != 6, so arg1=0, arg2=6 still shows the fault icon;
                    // machineState picks the text.
                    case IV_currentFault:{
                        if(msg.arg1==0&&msg.arg2!=6) {
                            iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                            tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                        }
                        else {
                            iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                            tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        }
                        DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                    }
                    break;
                    // Ignored once paused. On the third timeout without a good reply in between,
                    // the service is told the connection failed and Connect_Err is shown. Since
                    // the reading thread reports at most one timeout per 10 s, with 3 s waits this
                    // takes roughly 27 s of silence.
                    case RECEIVE_timeout:{
                        if (isRuning)
                        {
                            Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                            Err_Count++;
                            if (Err_Count >= 3)
                            {
                                Err_Count = 0;
                                myservice.ServiceConnectErr();
                                mHandler.sendEmptyMessage(Connect_Err);
                            }
                        }
                    }
                    break;
                    case WRTIE_err:{
                        Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case UPDATA_OUTFreq:{
                        // The reading thread builds this object from a 0x1200 reply; the shown
                        // value uses as many decimal places as the reply's Dotbits give to
                        // get17DecimalFormat.
                        Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                        DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                        tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    }
                    break;
                    case Connect_Err:{
                        iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        tv_currentFault.setText(R.string.ConnectionException);
                    }
                    break;
                    // The lock state comes from the 0x7201 read.
                    case FactoryLock:{
                        int lock = msg.arg1;
                        int open = msg.arg2;
                        // Bit 1 of arg1 clear means locked: arg1=0x05 gives (5>>1)&1 = 0, locked;
                        // arg1=0x02 gives 1, unlocked. The button text then offers the opposite
                        // action.
                        if (((lock>>1)&0x01)==0)
                        {
                            factoryisLock = true;
                            btn_factoryLock.setText(R.string.RelieveFactoryLock);
                        }
                        else
                        {
                            factoryisLock = false;
                            btn_factoryLock.setText(R.string.Factorylock);
                        }
                    }
                    break;
                }
            }
        };
    }
    /**
     * Looks up the views and gives each button and the help text one shared listener, which
     * chooses its action by view id.
     */
    private void initview() {
        iv_currentFault = findViewById(R.id.iv_currentFault);
        iv_wificonnect = findViewById(R.id.iv_wificonnect);
        tv_currentFault = findViewById(R.id.tv_currentFault);
        tv_currentFreq = findViewById(R.id.tv_currentFreq);
        Button btn_recoverFactoryDefault = findViewById(R.id.btn_recoverFactoryDefault);
        Button btn_recoverAllFactoryDefault = findViewById(R.id.btn_recoverAllFactoryDefault);
        Button btn_goToScope = findViewById(R.id.btn_goToScope);
        btn_factoryLock = findViewById(R.id.btn_factoryLock);
        MyonClickListener listener =new MyonClickListener();
        btn_recoverFactoryDefault.setOnClickListener(listener);
        btn_recoverAllFactoryDefault.setOnClickListener(listener);
        btn_goToScope.setOnClickListener(listener);
        TextView tv_help = findViewById(R.id.tv_help);
        tv_help.setOnClickListener(listener);
        Button btn_goToFactoryParameter = findViewById(R.id.btn_goToFactoryParameter);
        Button btn_goToWiFiSetting = findViewById(R.id.btn_goToWiFiSetting);
        Button btn_goToVersionsInfo = findViewById(R.id.btn_goToVersionsInfo);
        btn_goToFactoryParameter.setOnClickListener(listener);
        btn_goToWiFiSetting.setOnClickListener(listener);
        btn_goToVersionsInfo.setOnClickListener(listener);
        btn_factoryLock.setOnClickListener(listener);
    }
    /**
     * Builds three one-register reads in polling order: 72 00 with function 03, 12 00 with
     * function 17, and 72 01 with function 03. The reading thread sorts replies by the joined
     * address, so these strings must stay in step with its cases 0x7200, 0x1200 and 0x7201.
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
            Funvar.ReadFuncode funcode2 = new Funvar.ReadFuncode();
            funcode2.funcHigh = "72";
            funcode2.funcLow = "01";
            funcode2.funCode = "03";
            funcode2.numblerHigh = "00";
            funcode2.numblerLow = "01";
            readbuffer.add(funcode2);
    }

    /**
     * One listener for all buttons; actions that send a write are offered only while isConnect is
     * true.
     */
    private class MyonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.btn_recoverFactoryDefault:
                {//恢复出厂默认值
                    // Without a connection the write could not be sent, so a toast explains why
                    // nothing happens.
                    if (isConnect)
                        startrecoverFactoryDefault(0);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect)+"，" + getString(R.string.CannotModify),Toast.LENGTH_LONG).show();
                }
                break;
                case R.id.btn_recoverAllFactoryDefault:
                {//恢复所有出厂默认值
                    if (isConnect)
                        startrecoverFactoryDefault(1);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect)+"，" + getString(R.string.CannotModify),Toast.LENGTH_LONG).show();

                }
                break;
                case R.id.btn_goToScope:
                {//进入示波器
                    // While Scope_isOpen is false, hint1 shows a dialog in place of the scope
                    // screen.
                    if (Scope_isOpen)
                    {
                        Intent intent = new Intent(getApplicationContext(), Scope_Activity.class);
                        startActivity(intent);
                    }
                    else
                        hint1();
                }
                break;
                case R.id.tv_help:
                {
                    // Opens a fixed web page through ACTION_VIEW, leaving the choice of app to the
                    // system.
                    Uri uri = Uri.parse("http://www.vendor.example/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                break;
                case R.id.btn_goToFactoryParameter:
                {
                    Intent intent = new Intent(getApplicationContext(), FactoryFuncode_Activity.class);
                    startActivity(intent);
                }
                break;
                case R.id.btn_goToWiFiSetting:
                {
                    Intent intent = new Intent(getApplicationContext(), WiFiSetting_Activity.class);
                    startActivity(intent);
                }
                break;
                case R.id.btn_goToVersionsInfo:
                {
                    Intent intent = new Intent(getApplicationContext(), VersionsInfos_Activtiy.class);
                    startActivity(intent);
                }
                break;
                case R.id.btn_factoryLock:
                {
                    // Changing the lock always goes through the password prompt, whatever the
                    // current lock state.
                    if (isConnect)//如果连接
                        startValidateFactoryPW(2);//判断密码
                   else
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，"+ getString(R.string.CannotModify),Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
    /**
     * Shows a title-only dialog whose single button just closes it.
     */
    private void hint1() {
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.FunctionNotOpenAndUnavailable);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alterDiaglog.show();
    }
    /**
     * Changes the locale on the app's Resources in place; views already on screen keep their
     * current text until they are inflated again.
     */
    private void languagecChoiceDialog() {
        final String items[]={"简体中文","English"};
        final Configuration config = getResources().getConfiguration();
        final Resources resources = getResources();
        AlertDialog.Builder listDialog= new AlertDialog.Builder(this);
        listDialog.setTitle(R.string.Language);
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    {
                        config.locale = Locale.CHINESE;
                    }
                    break;
                    case 1:
                    {
                        config.locale = Locale.ENGLISH;
                    }
                    break;
                }
                DisplayMetrics dm = resources.getDisplayMetrics();
                resources.updateConfiguration(config,dm);

            }
        });
        listDialog.show();
    }
    /**
     * On confirm, numble 0 queues one write at once, while numble 1 queues a different write only
     * if factoryisLock is false and otherwise moves on to the password prompt.
     */
    private void startrecoverFactoryDefault(final int numble) {
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        if (numble == recoverFactoryDefault)
        {
            alterDiaglog.setTitle(R.string.WhetherRestoreFactoryValue);
            alterDiaglog.setMessage(getString(R.string.RestoreSomeFactoryDefaultsHint));
        }
        else if (recoverAllFactoryDefault == numble)
        {
            alterDiaglog.setTitle(R.string.WhetherRestoreAllFactoryValue);
            alterDiaglog.setMessage(getString(R.string.RestoreAllFactoryValueHint));
        }
        alterDiaglog.setIcon(R.drawable.ic_warning);//提示图标传递资源id值
        // Confirming only queues the write; the reading thread sends it on its next turn and
        // reports a bad reply through WRTIE_err, with no success message.
        alterDiaglog.setPositiveButton("开始", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (numble == recoverFactoryDefault)
                {
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "06";
                    writeFuncode.funcHigh = "0C";
                    writeFuncode.funcLow = "0E";
                    writeFuncode.numbleHigh = "00";
                    writeFuncode.numbleLow = "01";
                    writebuffer.add(writeFuncode);
                }
                else if (recoverAllFactoryDefault == numble)
                {
                    // factoryisLock reflects the last 0x7201 poll, and before any reply it is
                    // still true, so the password prompt is shown.
                    if (factoryisLock)
                    {
                        startValidateFactoryPW(recoverAllFactoryDefault);//判断密码
                    }
                    else
                    {
                        Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                        writeFuncode.funCode = "06";
                        writeFuncode.funcHigh = "63";
                        writeFuncode.funcLow = "0D";
                        writeFuncode.numbleHigh =   "00";
                        writeFuncode.numbleLow = "01";
                        writebuffer.add(writeFuncode);
                    }
                }
            }
        });
        alterDiaglog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }
    /**
     * Only asks and, on Yes, opens Factory_PW_Activity. No result comes back to this method, and
     * the new lock state reaches the button through the next 0x7201 poll after this screen
     * resumes.
     */
    private void startValidateFactoryPW(final int numble) {
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        if (recoverAllFactoryDefault == numble)
        {
            alterDiaglog.setTitle(getString(R.string.FactoryPWValid) + ","+ getString(R.string.CannotModify));
            alterDiaglog.setMessage(getString(R.string.WhetherRemoveProtection));
        }
        else if (changeFactoryLock == numble)
        {
            alterDiaglog.setTitle(R.string.NeedFactoryPWAuthentication);
            alterDiaglog.setMessage(getString(R.string.WhetherVerification));
        }
        alterDiaglog.setIcon(R.drawable.ic_warning);//提示图标传递资源id值
        alterDiaglog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), Factory_PW_Activity.class);
                startActivity(intent);
            }
        });
        alterDiaglog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }
    /**
     * Adds the same title menu as the main menu screen, with the fault and Wi-Fi items handled
     * below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title,menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.item_malfunction://故障设置
            {
                Intent intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
            }
            return true;
            case R.id.item_wificonnect:
            {
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
            }
            return true;
            // The up arrow calls the overridden finish, which opens the main menu before closing.
            case android.R.id.home:
            {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the receive thread: it passes service replies into recivedatas and posts a message on
     * each change of connection state.
     */
    private void startReadThread() {
        new Thread()
        {
            @Override
            public void run() {
                // Binding finishes asynchronously, so onResume can start this thread before
                // onServiceConnected has run.
                while(myservice==null)
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                // Runs until the service asks for the socket to close or isRuning is cleared.
                while(!myservice.socketIsNeedclose())
                {
                    // A message is posted only when the state changes, so the handler is not sent
                    // one every 5 ms.
                    if(myservice.socketIsclose1()) {//判断连接状态是否已连接
                        if(isConnect) {//如果连接状态是连接的，显示去连接状态
                            isConnect=false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    else
                    {
                        if(!isConnect)
                        {
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect=true;
                        }
                    }
                    if(!isRuning)
                        break;
                    // Each updated reply is taken once from the service and stored as hex for the
                    // reading thread.
                    if (myservice.receiveMessagesIsUpdata()) {//判断数据更新否
                        String recivedata = myservice.readReceiveMessages();//读取数据包
                        byte[] data;
                        String hex;
                        try {
                            // ISO_8859_1 maps each char from 0 to 255 to one byte, so chars with
                            // codes 1 and 3 come back as bytes 0x01 and 0x03 before
                            // bytesToHexString encodes them.
                            data = recivedata.getBytes("ISO_8859_1");
                            hex = DataUtils.bytesToHexString(data);
                            recivedatas.add(hex);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If encoding fails, the raw string is stored so the reading thread
                            // still sees that a reply came in.
                            recivedatas.add(recivedata);
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a close request from the service marks the link as down; leaving through
                // isRuning keeps the last state.
                if (myservice.socketIsNeedclose()) {//判断连接状态是否已连接
                    isConnect=false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    /**
     * Starts the request thread: one request per turn, at least 10 ms apart, each followed by a
     * wait of up to 3 s for its reply.
     */
    private void readingThread() {
        new Thread()
        {
            public void run() {
                // Starting at 0 lets the first timeout be reported at once, and later ones at most
                // once per 10 s.
                long timeout_time = 0;
                while (isRuning)
                {
                    // A new request starts only when 10 ms have passed, none is in flight and the
                    // socket is up.
                    if (System.currentTimeMillis() - lastTime>=10&&!isReading&&isConnect) {//读取定时器(定时功能码发送频率控制)
                        recivedatas.clear();
                        isReading = true;
                        // Queued writes always go first; reads resume only when writebuffer is
                        // empty.
                        if (writebuffer.size() > 0) {//判断功能码
                            Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
                            // The write is removed before it is sent, so a write that gets no
                            // reply is dropped, not sent again.
                            writebuffer.remove(0);
                            try {
                                String writedata = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(writedata);
                                //等待接收缓存
                                long time=System.currentTimeMillis();
                                // Polls every 2 ms until the receive thread adds a reply, giving
                                // up after 3000 ms or when isRuning is cleared.
                                while (recivedatas.size()==0)
                                {
                                    if (System.currentTimeMillis() - time > 3000|| !isRuning) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                // isReading is still true only if a reply arrived; a timeout or
                                // pause cleared it in the loop above.
                                if (isReading) {//成功取得数据
                                    Err_Count = 0;
                                    //读取返回数据
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    // Any nonzero result from FramesIsErr counts as a failed write
                                    // and shows a toast; a good reply shows nothing.
                                    int err = DataProcessing.FramesIsErr(recdata_byte);
                                    if (err != 0)
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                }
                                else//没有读取到数据
                                {
                                    // Limits timeout toasts to one per 10 s, so a dead link does
                                    // not queue a toast for every 3 s attempt.
                                    if (System.currentTimeMillis() - timeout_time>10000)
                                    {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if(readbuffer.size()>0){
                            // lastReadNumble stays within 0 to size-1 because it wraps below and
                            // readbuffer never changes after onCreate.
                            Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
                            try {
                                String readdata = DataProcessing.ReadFramesPrepare(funcode);
                               myservice.sendMessage(readdata);
                                long time=System.currentTimeMillis();
                                while (recivedatas.size()==0)
                                {
                                    if (System.currentTimeMillis() - time > 3000 || !isRuning) {
                                        isReading = false;
                                        break;
                                    }
                                    // Same 3000 ms reply wait as for writes, polling every 1 ms.
                                    Thread.sleep(1);
                                }
                                if (isReading) {//成功取得数据
                                    Err_Count = 0;
                                    //读取返回数据
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);

                                    int err = DataProcessing.FramesIsErr(recdata_byte);
                                    if (err == 0)
                                    {
                                        //报文去帧
                                        recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                        if (recdata_byte == null)
                                            throw new AssertionError();
                                        // After de-framing, byte 1 must equal the request's
                                        // function code; on a mismatch the reply is ignored and
                                        // the same read is sent next turn.
                                        if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)) {
                                            // Joins the two address strings into one int; the
                                            // switch expects 72 and 01 to give 0x7201.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh), DataUtils.hexToByte(funcode.funcLow));

                                            switch (funcode_i)
                                            {
                                                case 0x1200:
                                                {
                                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message message = new Message();
                                                    message.what = UPDATA_OUTFreq;
                                                    message.obj = funcodeState;
                                                    mHandler.sendMessage(message);
                                                }
                                                break;
                                                case 0x7200:{
                                                    Message msg0 = new Message();
                                                    msg0.what = IV_currentFault;
                                                    // Java bytes are signed, so values 0x80 and above
                                                    // arrive as negative ints; the handler's bit test
                                                    // still reads bit 1 correctly, since -126 (0x82)
                                                    // gives (-126>>1)&1 = 1.
                                                    msg0.arg1 = recdata_byte[3];
                                                    msg0.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg0);
                                                }
                                                break;
                                                case 0x7201: {
                                                    Message msg1 = new Message();
                                                    msg1.what = FactoryLock;
                                                    msg1.arg1 = recdata_byte[3];
                                                    msg1.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg1);
                                                }
                                                break;
                                            }
                                            //下次读取
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size())
                                                lastReadNumble = 0;
                                        }
                                    }
                                }
                                else//没有读取到数据
                                {
                                    if (System.currentTimeMillis() - timeout_time > 10000 && isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Set after every attempt, successful or not, so a failed request also
                        // waits 10 ms before the next.
                        lastTime=System.currentTimeMillis();
                        isReading=false;
                    }
                    try {
                        // Sleeping between checks keeps the loop from spinning while a request is
                        // not allowed.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * Every exit through finish reopens the main menu before this activity closes.
     */
    @Override
    public void finish() {
        Intent intent=new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }

    /**
     * Starts a fresh pair of worker threads on each resume; isRuning is set first so they do not
     * leave their loops at once.
     */
    @Override
    protected void onResume() {
        isRuning=true;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing isRuning breaks the reply waits within a few ms; this loop then holds the UI
        // thread until the current attempt has cleared isReading.
        isRuning=false;
        while(isReading)
        {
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
        // Releases the binding made in onCreate; the service stays started.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
