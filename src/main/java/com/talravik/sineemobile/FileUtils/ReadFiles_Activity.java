/*
 * Shows the files of a folder named in the launch intent and loads a tapped file, on a worker
 * thread, into function-code states that are listed with names from a SQLite table. The user can
 * then write those states to the drive through the bound socket service. Each onResume starts two
 * threads. One tracks the socket state and turns each received message into a hex string in
 * recivedatas. The other polls fault status and output frequency, but sends any queued write
 * first. Polling and the bulk writer share the link by claiming isReading through
 * tryStartExchange. Every UI change goes through mHandler messages.
 */
package com.talravik.sineemobile.FileUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 从Xml文件读取功能代码
 * 并提供参数写入
 */
public class ReadFiles_Activity extends AppCompatActivity {
    /**
     * Files of Folder, reloaded on create and after each delete. MyFilesAdapter reads this field
     * directly, so replacing it needs an UPDATA_Filename message to refresh the list.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Taken from the "Folder" intent extra. When it is null, no file list is built. It also
     * selects the write path in MyonClickListener.
     */
    private String Folder;
    /**
     * Selected file. The list matches it against each row by absolute path to show the check mark.
     * It is cleared when that file is deleted or fails to parse.
     */
    private File myfile;

    /**
     * Set asynchronously once binding completes, so startReadThread spins until it is non-null
     * before touching the socket.
     */
    private SocketService.mBinder myservice;//WiFi连接服务
    /**
     * Bound in onCreate and unbound in onDestroy. It only stores or drops the binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //在活动中获取到了 MyService 的控制权限
            myservice = (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };
    private ListView lv_filesdata;//显示数据
    private MyFilesAdapter myFilesAdapter; //显示文件名
    private ImageView iv_currentFault;//故障问题
    private ImageView iv_wificonnect;//WiFi连接
    private TextView tv_currentFault;//故障问题
    private TextView tv_currentFreq;//当前变频器输出频率

    private SQLiteDatabase database;
    private String TableName;//数据库要查询的表

    /**
     * Codes for mHandler.what. These values 0 to 6 and the hex values 0x101 to 0x106 below must
     * all stay distinct, because a single switch dispatches all of them.
     */
    private final int IS_Connect = 0;       //已经连接
    private final int IS_NotConnect = 1;     //断开连接
    private final int IV_currentFault = 2;    //故障状态
    private final int RECEIVE_timeout = 3;     //接收超时
    private final int WRTIE_err = 4;     //写入错误
    private final int UPDATA_OUTFreq = 5;     //更新输出频率
    private final int Connect_Err = 6;     //连接异常

    /**
     * Counts RECEIVE_timeout messages handled on the main thread. The polling thread resets it to
     * 0 whenever a reply arrives, so only consecutive timeouts add up.
     */
    private int Err_Count = 0;    //异常计数
    private final int UPDATA_Filedata = 0x101;  //更新数据
    private final int UPDATA_Filename = 0x102;  //更新文件名称
    private final int UPDATA_Toast = 0x103;  //Toast弹框

    private final int WRITE_Succeed = 0x104; //写入成功
    private final int WRITE_ReadErr = 0x105;  //写入读取参数异常
    private final int WRITE_WriteErr = 0x106;  //写入参数异常

    /**
     * Null until a file parses. It is replaced only on the main thread in readMotorFunc. While it
     * is null, the confirm button only shows a toast and no data adapter is set.
     */
    private ArrayList<Funvar.FuncodeState> funcodeStates = null;   //文件对应的功能代码信息


    /**
     * True while one thread owns the request and reply exchange on the socket. It is raised only
     * through tryStartExchange. The polling thread and the writer each lower it when they finish.
     */
    private volatile boolean isReading = false;//是否正在读写

    /**
     * Synchronized so that the check and the set happen atomically between the polling thread and
     * the writer thread. It returns false while the other side holds the exchange, and callers
     * retry later.
     */
    private synchronized boolean tryStartExchange() {
        if (isReading) {
            return false;
        }
        isReading = true;
        return true;
    }
    /**
     * End time of the last polling exchange. The next one starts at least 10 ms later.
     */
    private long lastTime = 0;  //上一次读取时间毫秒为单位
    /**
     * Index into readbuffer of the next register to poll. It moves on only after a matching valid
     * reply, so a failed poll retries the same entry.
     */
    private int lastReadNumble = 0;//上次读取到的列表序号


    /**
     * Written by startReadThread only when the socket state changes. The polling thread sends
     * nothing while it is false.
     */
    private boolean isConnect = false;//是否已经连接服务器
    /**
     * Set true in onResume and false in onPause. Both loops check it to stop, and timeout toasts
     * are suppressed while it is false.
     */
    private volatile boolean isRuning = true;            //是否继续运行
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread. Worker threads send their UI work here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            final int command = msg.what;
            switch (command) {
                // A new adapter is built because funcodeStates may now reference a different list
                // object.
                case UPDATA_Filedata://更新功能代码数据
                    //绑定文件的数据
                    if (funcodeStates != null) {
                        MyDatasAdapter myDatasAdapter = new MyDatasAdapter();
                        lv_filesdata.setAdapter(myDatasAdapter);
                    }
                    break;
                case UPDATA_Filename://更新文件名称
                    myFilesAdapter.notifyDataSetChanged();
                    break;
                case UPDATA_Toast://弹框提示
                    // msg.obj must be non-null here, because toString is called on it.
                    String ToastData = msg.obj.toString();
                    Toast.makeText(getApplicationContext(), ToastData, Toast.LENGTH_LONG).show();
                    break;
                case WRITE_Succeed://提示参数写入成功
                    hintSucceed();
                    break;
                case WRITE_ReadErr://读取错误
                    // The codes 261 and 262 only choose between the read-failure text and the
                    // write-failure text in WriteErrDialog.
                    WriteErrDialog(261);
                    break;
                case WRITE_WriteErr://写入错误
                    WriteErrDialog(262);
                    break;
                case IS_Connect://Wifi连接已连接
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case IS_NotConnect://Wifi连接断开
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault: //更新变频器的故障状态
                    // arg1 and arg2 are bytes 3 and 4 of the fault reply. The no-fault look needs
                    // arg1 == 0 and arg2 != 6, so the pair (0, 6) still shows the fault icon.
                    // machineState then sets the text from both bytes.
                    if (msg.arg1 == 0 && msg.arg2 != 6) {   //无故障
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {      //变频器故障
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    break;
                // The third counted timeout resets the counter, tells the service to drop the
                // connection and shows the connection-error state. The poller sends the first
                // timeout at once and then at most one every 10 s, so three in a row span more
                // than 20 s.
                case RECEIVE_timeout: //数据接收超时
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if (Err_Count >= 3) {
                            Err_Count = 0;
                            myservice.ServiceConnectErr();//通知关闭Socket服务
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err://写入异常
                    Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_OUTFreq://更新输出频率
                    // Built by the polling thread for register 0x1200. Dotbits chooses how many
                    // decimals the label shows.
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    break;
                case Connect_Err: //连接异常提示
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
            }
        }
    };
    /**
     * 参数写被成功提示
     */
    private void hintSucceed() {
        // Confirming closes the activity. The other button does nothing, so the user can pick
        // another file and write again.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);  //查询结果窗口
        alterDiaglog.setTitle(R.string.DataDownloadedSuccessfully);
        alterDiaglog.setMessage(getString(R.string.ExitImmediately));
        alterDiaglog.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();//关闭此Activity
            }
        });
        alterDiaglog.setNegativeButton(R.string.ContinueDownload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readfile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Folder must be set before initview, which builds the file list only when Folder is
        // non-null.
        processExtraData();
        // The database stays open until onDestroy, because MyDatasAdapter runs one query for every
        // row it draws.
        MyOpenHelper openHelper = new MyOpenHelper(ReadFiles_Activity.this, "talravik.db", null, 14);
        database = openHelper.getReadableDatabase();
        //关键参数数据库表名称
        SharedPreferences sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        // Table used to look up function-code names. It falls back to a built-in default when the
        // preference is unset.
        TableName = sharedPreferences.getString("tablename", "sinee_em730_v100_b00_russian");

        // Binding is asynchronous: myservice is only set later, in onServiceConnected.
        // startService keeps the service running on its own as well.
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);

        initview();
        // Fills the poll list. onCreate runs before onResume, so readingThread, which indexes
        // readbuffer, always finds both entries.
        addreadbuffer();

    }

    /**
     * 初始化显示组件
     */
    private void initview() {
        //绑定文件的名称
        ListView lv_filesname = (ListView) findViewById(R.id.lv_filesname);
        //绑定文件的数据
        lv_filesdata = (ListView) findViewById(R.id.lv_filesdata);

        FileUtils fileUtils = new FileUtils();
        // Without a folder, the file list gets no adapter and no click handlers.
        if (Folder != null) {
            files = fileUtils.getAllFiles(this, Folder);
            myFilesAdapter = new MyFilesAdapter();
            lv_filesname.setAdapter(myFilesAdapter);
            //项目监听
            MyItemListenner_name myItemListenner_name = new MyItemListenner_name();
            lv_filesname.setOnItemClickListener(myItemListenner_name);

            //项目长按监听
            MyItemLongListenner_name myItemLongListenner_name = new MyItemLongListenner_name();
            // A long press offers to delete the file.
            lv_filesname.setOnItemLongClickListener(myItemLongListenner_name);
        }

        //绑定文件的数据
        if (funcodeStates != null) {
            MyDatasAdapter myDatasAdapter = new MyDatasAdapter();
            lv_filesdata.setAdapter(myDatasAdapter);
        }

        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);//Wifi连接状态
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);

        MyonClickListener clickListener = new MyonClickListener();
        Button btn_affirm = (Button) findViewById(R.id.btn_affirm);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // Both buttons share one listener, which dispatches on the view id.
        btn_affirm.setOnClickListener(clickListener);
        btn_cancel.setOnClickListener(clickListener);
    }

    /**
     * 删除文件
     *
     * @param file 文件
     */
    private void deleteFileDialog(final File file) {
        // Asks for confirmation, then deletes the file. If the deleted file was the selection, the
        // selection and the loaded data are cleared. The file list is reloaded whether the delete
        // succeeded or failed.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);  //查询结果窗口
        final String filename = file.getName();
        alterDiaglog.setTitle(R.string.DeleteFile);
        alterDiaglog.setMessage(getString(R.string.WhetherDeleteFiles) + " " + filename);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileUtils fileUtils = new FileUtils();
                boolean isSucceed = fileUtils.deleteFile(file);
                if (isSucceed) {
                    Toast.makeText(getApplicationContext(), R.string.FileDeletionSucceeded, Toast.LENGTH_SHORT).show();
                    //如果刚好是选定文件，则清除状态
                    if (myfile != null && file.getAbsolutePath().equals(myfile.getAbsolutePath())) {
                        myfile = null;
                        // Clears the list in place. UPDATA_Filedata then rebuilds the adapter over
                        // the empty list, so the data view shows no rows.
                        if (funcodeStates != null) {
                            funcodeStates.clear();
                        }
                        mHandler.sendEmptyMessage(UPDATA_Filedata);
                    }
                    //更新文件列表
                    files = fileUtils.getAllFiles(ReadFiles_Activity.this, Folder);
                    mHandler.sendEmptyMessage(UPDATA_Filename);
                } else {
                    //更新文件列表
                    files = fileUtils.getAllFiles(ReadFiles_Activity.this, Folder);
                    mHandler.sendEmptyMessage(UPDATA_Filename);
                    Toast.makeText(getApplicationContext(), R.string.FileDeletionFailed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    /**
     * 写入危险性警告
     */
    private void WriteHaveRiskyDialog() {
        // First of two confirmations used for the AllMotorParameters folder. Only the positive
        // button in reconfirmDialog below actually starts the write.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);  //查询结果窗口
        alterDiaglog.setTitle(getString(R.string.Danger) + "！");
        alterDiaglog.setMessage(getString(R.string.WriteMotorParaNoLearn) + "\n" + getString(R.string.NotRecommendedWriteAllMParameters) + "\n" + getString(R.string.RoleClarification));
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setPositiveButton(R.string.IHaveKnown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //提示再次确认
                reconfirmDialog();
            }
        });
        alterDiaglog.setNegativeButton(R.string.CancelWriting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    /**
     * 再次确认提示窗口
     */
    private void reconfirmDialog() {
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);  //查询结果窗口
        alterDiaglog.setTitle(R.string.WhetherWriteAllMotorParameters);
        alterDiaglog.setMessage(getString(R.string.ClickConfirm) + "，" + getString(R.string.StartWritingMotorParameters));
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                writeMotorFunc();
            }
        });
        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alterDiaglog.show();
    }

    /**
     * 写入错误提示窗口
     */
    private void WriteErrDialog(int numble) {
        // 261 selects the read-failure wording. Any other value selects the write-failure wording.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);  //查询结果窗口
        if (261 == numble) {
            alterDiaglog.setTitle(R.string.ReadingParameterInfoFails);
            alterDiaglog.setMessage(getString(R.string.VFDInfoReadFail) + "\n" +
                    getString(R.string.CheckWhetherWifiConnection) + "\n" +
                    getString(R.string.CheckVFDSoftwareVersion));
        } else {
            alterDiaglog.setTitle(R.string.WriteParameterInfoFails);
            alterDiaglog.setMessage(getString(R.string.WriteParameterInfoFails) + "\n" +
                    getString(R.string.SomeParametersIncorrectlyWritten) + "\n" +
                    getString(R.string.CheckParametersConfiguredCorrect) + "\n" +
                    getString(R.string.ConfigurationIncorrectAndManuallyChange));
        }
        alterDiaglog.setIcon(R.drawable.ic_nofault1);
        alterDiaglog.setPositiveButton(R.string.IHaveKnown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alterDiaglog.show();
    }


    /**
     * 读取文件中的功能代码
     *
     * @param file 要解析的文件
     */
    private void readMotorFunc(final File file) {
        // Shows a progress dialog, parses the file on a new thread, then applies the result on the
        // main thread through mHandler.post, so funcodeStates is only ever assigned on the UI
        // thread.
        final ProgressDialog progressDialog = new ProgressDialog(ReadFiles_Activity.this);
        progressDialog.setTitle(getString(R.string.ParameterReading) + "," + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Reading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils fileUtils = new FileUtils();
                ArrayList<Funvar.FuncodeState> parsed = null;
                try {
                    parsed = fileUtils.parseXML(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Parsing runs off the main thread. funcodeStates is replaced and the list is
                // refreshed on the main thread. A failed parse (an exception or null) clears the
                // selection and the loaded data.
                final ArrayList<Funvar.FuncodeState> states = parsed;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (states != null) {
                            funcodeStates = states;
                            lv_filesdata.setAdapter(new MyDatasAdapter());
                        } else if (myfile == file) {
                            myfile = null;
                            funcodeStates = null;
                            lv_filesdata.setAdapter(null);
                            myFilesAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // Dismissed once the update is queued, whether the parse worked or not. The dialog
                // can close before the posted update runs.
                progressDialog.cancel();
            }
        }).start();
    }

    /**
     * 定时读取的功能代码缓存区
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();

    /**
     * 将要定时读取的功能代码加入到读取缓存区
     */
    private void addreadbuffer() {
        // Two poll entries, each given as hex strings. readingThread joins funcHigh and funcLow
        // into 0x7200 for the fault branch or 0x1200 for the frequency branch. It checks funCode
        // against byte 1 of the reply.
        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funcHigh = "72";
        readFuncode0.funcLow = "00";
        readFuncode0.funCode = "03";
        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        readbuffer.add(readFuncode0);
        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funcHigh = "12";
        readFuncode1.funcLow = "00";
        readFuncode1.funCode = "17";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        readbuffer.add(readFuncode1);
    }

    /**
     * Single write commands, taken one per polling cycle from the front by readingThread, ahead of
     * any polling.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();

    /**
     * 写入电机参数
     */
    private void writeMotorFunc() {
        // On a worker thread, and only when data is loaded, it waits for the exchange and runs
        // FunCodesWrite. It polls that object's state every 2 ms until the write leaves the init,
        // reading and writing states. The outcome becomes one handler message.
        final ProgressDialog progressDialog = new ProgressDialog(ReadFiles_Activity.this);
        progressDialog.setTitle(getString(R.string.ParametersWriting) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Writing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (funcodeStates != null) {
                    // Spins every 1 ms until the poller is idle and the claim succeeds. Polling
                    // then stays paused for the whole bulk write.
                    while (!tryStartExchange()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The writer receives the shared reply list. startReadThread keeps filling it,
                    // and readingThread cannot clear it while isReading is held here.
                    FunCodesWrite funCodesWrite = new FunCodesWrite(funcodeStates, myservice, recivedatas);
                    funCodesWrite.start();//开始写入
                    //状态0、1、2表示写入尚未结束
                    while (funCodesWrite.getWrite_state() == funCodesWrite.WRITE_Init || funCodesWrite.getWrite_state() == funCodesWrite.WRITE_Reading || funCodesWrite.getWrite_state() == funCodesWrite.WRITE_Writing) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    int states = funCodesWrite.getWrite_state();

                    // A read error with no write errors shows the read-failure dialog (261). A
                    // read error with some write errors shows the write-failure dialog (262), as
                    // WRITE_WriteErr does. Success shows hintSucceed. Any other final state sends
                    // nothing.
                    if (funCodesWrite.WRITE_ReadErr == states) {    //三检查次数超过，停止检查，告诉目前写入不成功的参数，让用户手动处理
                        if (funCodesWrite.getWriteErrCount() == 0) {
                            mHandler.sendEmptyMessage(WRITE_ReadErr);
                        } else {
                            mHandler.sendEmptyMessage(WRITE_WriteErr);
                        }
                    } else if (funCodesWrite.WRITE_WriteErr == states) {  //二检查次数超过，发出警示
                        mHandler.sendEmptyMessage(WRITE_WriteErr);

                    } else if (funCodesWrite.WRITE_Succeed == states) {  //一检查次数没有超过，通知完成
                        mHandler.sendEmptyMessage(WRITE_Succeed);
                    }

                    // The writer's resources are closed before isReading is released, so polling
                    // only resumes after the write is torn down.
                    funCodesWrite.closeFunCodeWrite();//关闭参数写资源
                    isReading = false;
                }
                // Dismissed in every case, including when no data was loaded.
                progressDialog.cancel();
            }
        }).start();
    }


    /**
     * 接收数据List
     */
    private ArrayList<String> recivedatas = new SyncList<>();


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen. The other two items open the WiFi screen and the fault-monitor
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_wificonnect:
                Intent intent1 = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent1);
                return true;
            case R.id.item_malfunction:
                Intent intent2 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Socket连接状态的读取
     */
    private void startReadThread() {
        // Waits for the binder, then loops every 5 ms until the service reports that the socket
        // must close or the activity pauses. It reports connection changes and moves each new
        // received message into recivedatas.
        new Thread() {
            @Override
            public void run() {
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (!myservice.socketIsNeedclose()) {
                    if (myservice.socketIsclose1()) {
                        // Messages go out only when the state changes, so the handler is not
                        // flooded every 5 ms. A drop shows Connect_Err, not IS_NotConnect.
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
                    // Checked after the state update, so a pause ends the loop without reading
                    // more data.
                    if (!isRuning) {
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()) {  //对接收到的命令进行解析
                        String recivedata = myservice.readReceiveMessages();
                        //将报文转换为十六进制字符串
                        try {
                            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so raw
                            // frame bytes carried in the String survive. For example, char U+00A5
                            // becomes byte 0xA5 and then one hex pair.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            recivedatas.add(temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If conversion fails, the raw string is queued unconverted.
                            recivedatas.add(recivedata);
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only true when the loop ended because the service asked to close, not because of
                // a pause. Only that case shows the disconnected state.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }

        }.start();
    }

    /**
     * 定时读取
     */
    private void readingThread() {
        // Snapshot of the generation. If a pause is followed by another resume (generation 1 then
        // 2), this thread sees 1 != 2 and exits even though isRuning is true again, leaving one
        // poller.
        final int generation = runGeneration;
        new Thread() {
            Funvar.ReadFuncode readFuncode;
            // Starts at 0, so the first timeout is reported at once. After that, at most one is
            // reported every 10 s per thread.
            long timeout_time = 0;

            @Override
            public void run() {
                while (isRuning && generation == runGeneration) {
                    // tryStartExchange is checked last, so with short-circuit && the claim is only
                    // taken when the other conditions hold. The body always releases it at the
                    // end.
                    if (System.currentTimeMillis() - lastTime >= 10 && isConnect && tryStartExchange()) {
                        // Drops stale replies so that index 0 is the answer to the frame sent
                        // below.
                        recivedatas.clear();
                        // isReading is also what writeMotorFunc waits on. Setting it in the
                        // condition above keeps the bulk writer from starting in the middle of
                        // this exchange.
                        // Queued writes always go before polling, one entry per cycle, taken from
                        // the front.
                        if (writebuffer.size() > 0) {  //有电机参数写入指令
                            Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
                            writebuffer.remove(0);
                            try {
                                String WriteFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(WriteFrames);
                                //等待指令回复
                                long time = System.currentTimeMillis();
                                // Waits up to 3000 ms for a reply. On timeout, isReading is
                                // lowered to mark the timeout for the check below. The end of the
                                // cycle lowers it again anyway.
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis() - time > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (isReading == true) {  //未超时
                                    Err_Count = 0;
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_10 = DataUtils.hexToByteArray(recivedata);
                                    int isError = DataProcessing.FramesIsErr(recdata_10);
                                    // A non-zero result means the drive rejected the frame. The
                                    // user gets a toast and the command is not retried.
                                    if (isError != 0) {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {   //接收超时

                                    // Rate-limits timeout reports to one every 10 s.
                                    if (System.currentTimeMillis() - timeout_time > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (readbuffer.size() > 0) {  //无参数写入，进行实时读取过程
                            readFuncode = readbuffer.get(lastReadNumble);
                            //不断进行功能代码读取
                            try {
                                String ReadFrames = DataProcessing.ReadFramesPrepare(readFuncode);
                                myservice.sendMessage(ReadFrames);
                                //等待指令回复
                                long time = System.currentTimeMillis();
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis() - time > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }
                                if (isReading == true) {  //未超时
                                    Err_Count = 0;
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_10 = DataUtils.hexToByteArray(recivedata);
                                    int isError = DataProcessing.FramesIsErr(recdata_10);
                                    if (isError == 0) { //下位机格式正常
                                        // The reply is accepted only if its byte 1 equals the
                                        // requested funCode. A mismatch leaves lastReadNumble
                                        // unchanged, so the same entry is polled again.
                                        byte[] framesDecaptitating = DataProcessing.FramesDecaptitating(recdata_10);
                                        assert framesDecaptitating != null;
                                        if (framesDecaptitating[1] == DataUtils.hexToByte(readFuncode.funCode)) { //对比功能码类型（数据帧）
                                            // The switch expects the entries from addreadbuffer:
                                            // "12"/"00" gives 0x1200 and "72"/"00" gives 0x7200.
                                            int funcode = DataUtils.twoByteToInt(DataUtils.hexToByte(readFuncode.funcHigh), DataUtils.hexToByte(readFuncode.funcLow));
                                            switch (funcode) {
                                                case 0x1200:   //获取输出频率
                                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue = DataProcessing.get17ActualValue(framesDecaptitating);
                                                    funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(framesDecaptitating);
                                                    Message message = new Message();
                                                    message.what = UPDATA_OUTFreq;
                                                    message.obj = funcodeState;
                                                    mHandler.sendMessage(message);
                                                    break;
                                                case 0x7200://获取故障信息
                                                    Message msg = new Message();
                                                    msg.what = IV_currentFault;
                                                    // The bytes are signed, so values above 0x7F arrive
                                                    // as negative ints in arg1 and arg2.
                                                    msg.arg1 = framesDecaptitating[3];
                                                    msg.arg2 = framesDecaptitating[4];
                                                    mHandler.sendMessage(msg);
                                                    break;
                                            }
                                            // With two entries the order runs 0, 1, 0, 1, and so
                                            // on.
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                } else {   //接收超时

                                    // isRuning is also checked, so a poller that has just been
                                    // paused does not report a timeout.
                                    if ((System.currentTimeMillis() - timeout_time > 10000) && isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Set after every exchange, whether it succeeded or failed, so the 10 ms
                        // gap is measured from the end of the last exchange.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
                    }

                    try {
                        // Sleeps between checks whether or not an exchange ran.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * 处理所获得的Intent数据
     */
    private void processExtraData() {
        // Null when the extra is missing. initview then skips building the file list.
        Folder = getIntent().getStringExtra("Folder");
    }

    /**
     * 当前Activty再次运行或多次运行时来获取数据--注意此函数要和processExtraData一起使用
     *
     * @param intent 新传入的intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent would keep returning the first intent, and processExtraData
        // would read the old Folder.
        super.onNewIntent(intent);
        //记住一定要调用该方法，设置新的intent，否则的话，你一直获取的都是第一次传递的intent内容
        setIntent(intent);
        processExtraData();
    }

    @Override
    protected void onResume() {
        // The flags are set before the threads start, so the new poller's loop condition holds.
        // Every resume starts a fresh pair of threads.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Loops see this on their next check. An exchange already in progress finishes first.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the database used by MyDatasAdapter and releases the service binding made in
        // onCreate.
        database.close();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Reads files live on each call. A row is marked when its absolute path equals myfile's.
     */
    private class MyFilesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a new view is inflated only when none is passed in, and its views
            // are cached in the tag.
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_readfilename, viewGroup, false);
                holder = new ViewHolder();
                holder.tv_filename = (TextView) view.findViewById(R.id.tv_filename);
                holder.im_select = (ImageView) view.findViewById(R.id.im_select);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            File file = files.get(i);
            String filename = file.getName();
            holder.tv_filename.setText(filename);
            // With no selection, every row shows the unselected image.
            if (myfile == null) {
                holder.im_select.setBackgroundResource(R.drawable.im_noselect);
            } else {
                if (myfile.getAbsolutePath().equals(file.getAbsolutePath())) {
                    holder.im_select.setBackgroundResource(R.drawable.im_select);
                } else {
                    holder.im_select.setBackgroundResource(R.drawable.im_noselect);
                }
            }
            return view;
        }

        class ViewHolder {
            TextView tv_filename;
            ImageView im_select;
        }
    }

    /**
     * 项目监听窗口
     */
    private class MyItemListenner_name implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the selection at once and starts parsing. The data list changes only when the
            // parse finishes.
            myfile = files.get(position);
            mHandler.sendEmptyMessage(UPDATA_Filename);
            readMotorFunc(myfile);
        }
    }

    /**
     * 列表长按监听器
     */
    private class MyItemLongListenner_name implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            File file = files.get(position);
            deleteFileDialog(file);
            // Returns false, so the long press is not reported as consumed.
            return false;
        }
    }

    /**
     * Reads funcodeStates live, so it must be non-null whenever this adapter is set. Each getView
     * runs one database query for the row.
     */
    private class MyDatasAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return funcodeStates.size();
        }

        @Override
        public Object getItem(int i) {
            return funcodeStates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_readfiledata, viewGroup, false);
                holder = new ViewHolder();
                holder.tv_funcode = (TextView) view.findViewById(R.id.tv_funcode);
                holder.tv_funcodename = (TextView) view.findViewById(R.id.tv_funcodename);
                holder.tv_actualValue = (TextView) view.findViewById(R.id.tv_actualValue);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            //更新项目的信息
            Funvar.FuncodeState funcodeState = funcodeStates.get(i);
            String funcHigh = DataUtils.hexToDec(funcodeState.funcHigh);
            String funcLow = DataUtils.hexToDec(funcodeState.funcLow);
            // A single-character result gets a leading zero, so "5" becomes "05", to match how
            // codes are stored in the table.
            if (funcHigh.length() == 1) {
                funcHigh = "0" + funcHigh;
            }
            if (funcLow.length() == 1) {
                funcLow = "0" + funcLow;
            }
            //条件筛选查询
            SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
            queryCondition.distinct = true;
            queryCondition.colummns = null;
            // The group pattern "%" + funcHigh matches any GroupNumble ending in those digits. The
            // sequence argument has no wildcard, so it must match SequenceNumber as a whole.
            queryCondition.selection = "GroupNumble like ? and SequenceNumber like ?";
            String groupNumble = "%" + funcHigh;
            queryCondition.selectionArgs = new String[]{groupNumble, funcLow};
            Cursor cursor = database.query(queryCondition.distinct, TableName,
                    queryCondition.colummns, queryCondition.selection, queryCondition.selectionArgs,
                    queryCondition.groupBy, queryCondition.having, queryCondition.orderBy, queryCondition.limit);
            // Only the first matching row is used. With no match, every field of the row is
            // blanked.
            Funvar.DataBasesProperties dataBasesProperties = SQLUtils.getCursorToOne(cursor, 0);
            cursor.close();
            if (dataBasesProperties != null) {
                holder.tv_funcode.setText(dataBasesProperties.GroupNumble + "." + dataBasesProperties.SequenceNumber);
                holder.tv_funcodename.setText(dataBasesProperties.FuncName);
                // Shown raw, unlike the output-frequency label, which is formatted with Dotbits.
                holder.tv_actualValue.setText("" + funcodeState.ActualValue);
            } else {
                holder.tv_funcode.setText("");
                holder.tv_funcodename.setText("");
                holder.tv_actualValue.setText("");
            }

            return view;
        }

        class ViewHolder {
            TextView tv_funcode;
            TextView tv_funcodename;
            TextView tv_actualValue;
        }
    }

    /**
     * 按钮监听器
     */
    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no data loaded, the user gets a toast. Otherwise Folder decides:
            // MotorParameters and AttentionFunCodes write at once, AllMotorParameters goes through
            // two confirmations, and any other value, null included, just closes the screen.
            switch (v.getId()) {
                case R.id.btn_affirm:
                    if (funcodeStates == null) {
                        Toast.makeText(getApplicationContext(), R.string.SelectParametersDownload, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if ("MotorParameters".equals(Folder)) {
                        writeMotorFunc();
                    } else if ("AllMotorParameters".equals(Folder)) {
                        WriteHaveRiskyDialog();
                    } else if ("AttentionFunCodes".equals(Folder)) {
                        writeMotorFunc();
                    } else {
                        finish();
                    }
                    break;
                case R.id.btn_cancel:
                    finish();
                    break;
            }
        }
    }
}
