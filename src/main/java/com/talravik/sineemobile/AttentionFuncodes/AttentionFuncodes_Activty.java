/*
 * Lists the drive function codes that the user has marked for attention in a local SQLite table,
 * keeps polling a connected drive through SocketService for its run state and output frequency,
 * and lets the user read, modify, unmark or save the marked codes to a file. onCreate binds the
 * service, opens the database, seeds the table from a raw resource when it is empty and builds the
 * list. onResume starts two threads: one watches the socket and turns each incoming message into
 * hex text in recivedatas, the other sends request frames and posts the parsed results to
 * mHandler. claimReading lets only one sender have a request in flight at a time, so the poll
 * loop, the dialog reader and the save thread can share recivedatas; every screen update goes
 * through mHandler on the main thread.
 */
package com.talravik.sineemobile.AttentionFuncodes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FileUtils.FileUtils;
import com.talravik.sineemobile.FileUtils.FunCodeSave;
import com.talravik.sineemobile.FuncodeMonitor.ChangeFuncodeValue_Activity;
import com.talravik.sineemobile.FuncodeMonitor.FuncodeMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.IOMonitor.IOMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lifecycle matters here: onResume raises runGeneration and starts both worker threads, onPause
 * clears isRuning so they stop at their next check, and onDestroy unbinds the service, ends any
 * dialog read loop and closes the database.
 */
public class AttentionFuncodes_Activty  extends AppCompatActivity {
    private final String TAG="AttentionFuncodes";
    /**
     * Holds the last state byte taken from the 0x7200 reply (msg.arg2). startLearningDialog treats
     * 0 as stopped, 1 to 5 as running and 6 as fault, and only 0 lets the save go ahead.
     */
    private int RunState = 0;//变频器当前状态
    /**
     * Stays null until onServiceConnected runs, so startReadThread waits for it before touching
     * the socket.
     */
    private SocketService.mBinder myservice;

    private SQLiteDatabase database;
    /**
     * Read from the "configuration" preferences and used by every query and update in this screen.
     */
    private String TableName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_funcondes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The service is both bound and started, so it keeps running as a started service after
        // onDestroy unbinds it.
        Intent intent = new Intent(AttentionFuncodes_Activty.this,SocketService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);
        // Version 14 is passed to the helper. Raising it makes SQLiteOpenHelper run its upgrade
        // path on the existing "talravik.db".
        MyOpenHelper myOpenHelper = new MyOpenHelper(AttentionFuncodes_Activty.this,"talravik.db",null,14);
        database = myOpenHelper.getReadableDatabase();
        SharedPreferences configuration = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // Falls back to the named table when no "tablename" preference has been saved.
        TableName = configuration.getString("tablename", "sinee_em730_v100_b00_russian");
        initview();

        // The table is seeded only when empty; SQLUtils.isDBIsCreating is checked below, so the
        // list is built only after seeding has finished.
        if (SQLUtils.tableIsNull(database,TableName)){
            InputStream in;
            // The raw resource picked depends on the system language, but both branches set the
            // same TableName, so later queries read whatever content was loaded into that one
            // table.
            if (isZh()){ //中文
                in= getResources().openRawResource(R.raw.talravik_em760_v103_b00);//读取资源文件，打开输入流
                TableName = "sinee_em730_v100_b00_russian";
            }else {
                in= getResources().openRawResource(R.raw.sinee_em730_v100_b00_russian);//读取资源文件，打开输入流
                TableName = "sinee_em730_v100_b00_russian";
            }
            try {
                SQLUtils.initTable(AttentionFuncodes_Activty.this,in,database, TableName);
            } catch (Exception e) {
                // On failure the screen still opens with whatever the table holds; only a toast
                // reports the problem.
                Toast.makeText(getApplicationContext(),R.string.CreateDatabaseFailed,Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        //解决若一开始还未创建完成数据库，但去查询的问题
        if (!SQLUtils.isDBIsCreating()){
            mHandler.sendEmptyMessage(UPDATA_EX_ListView);
            mHandler.sendEmptyMessage(INIT_EX_ListView);
        }else {
            showProgressDialog();
        }
        // The poll list has to be filled before onResume starts readingThread, which indexes
        // readbuffer by lastReadNumble.
        addreadbuffer();

    }


    /**
     * 判断当前系统的语言是不是中文
     * @return
     */
    private boolean isZh() {
        // Only the language part is compared, so every Chinese regional variant counts as Chinese.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();

        if (locale.getLanguage().equals(new Locale("zh","","").getLanguage())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新电机状态
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err=6;
    private final int UPDATA_EX_ListView = 256;
    private final int UPDATA_Funcode_Value = 257;
    private final int UPDATA_Toast = 258;
    private final int INIT_EX_ListView = 259;
    private ImageView iv_wificonnect;
    private ImageView iv_currentFault;
    private TextView tv_currentFault,tv_currentFreq,tv_dialog_funcodevalue;
    private ExpandableListView exlv_funcodes;
    private ExListViewAdapter_funcodes exListViewFuncodes;
    /**
     * Set in onResume and cleared in onPause. Both worker threads check it, and the
     * RECEIVE_timeout case checks it so that no timeout toast or error count happens while the
     * screen is paused.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;


    /**
     * Socket服务的连接
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works if SocketService returns its mBinder from onBind.
            myservice = (SocketService.mBinder) binder;
        }
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };

    /**
     * Counts timeout toasts. A reply to a write sets it back to 0, and on the third timeout the
     * service is told about a connection error.
     */
    private int Err_Count=0;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            int what = msg.what;
            switch (what){
                /**连接正确*/
                case IS_Connect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                /**连接断开*/
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                /**更新故障信息的图像*/
                case IV_currentFault:
                    // arg1 is the fault byte and arg2 the state byte of the 0x7200 reply. Only
                    // fault 0 with a state other than 6 shows the no-fault icon and colour; state
                    // 6 shows the fault icon even when the fault byte is 0.
                    if (msg.arg1==0){
                        if (msg.arg2!=6){
                            iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                            tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                        }else {
                            iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                            tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        }
                    }else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    // DataProcessing.machineState writes the state or fault text into
                    // tv_currentFault from the same two bytes.
                    DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                    // Saved so the save flow can refuse to run unless the drive is stopped.
                    RunState = msg.arg2;
                    break;
                /**接收超时提示*/
                case RECEIVE_timeout:

                    // Example: readingThread sends at most one timeout message per 10 s and the
                    // first one at once, so the third timeout, the one that resets the count and
                    // reports Connect_Err, arrives at least 20 s after the first.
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
                /**写入失败提示*/
                case WRTIE_err:
                    Toast.makeText(getApplicationContext(),R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();
                    break;
                /**更新实际值*/
                case UPDATA_OUTFreq:
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                    // The number of decimal places comes from the Dotbits of the reply's
                    // attribute, so the frequency is shown with the precision the drive reports.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState.ActualValue));
                    break;
                /**连接异常*/
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                /**更新expandablelistview*/
                case UPDATA_EX_ListView:
                    // A new adapter is built from scratch with myqueryCondition (attention = 1)
                    // each time, so a code that was just unmarked drops out of the list. The first
                    // group is expanded only if there are any groups.
                    exListViewFuncodes = new ExListViewAdapter_funcodes(TableName, database, myqueryCondition);
                    exlv_funcodes.setAdapter(exListViewFuncodes);
                    ArrayList<String> groupnumbles = exListViewFuncodes.getGroupnumbles();
                    if (!groupnumbles.isEmpty()){
                        exlv_funcodes.expandGroup(0);
                    }
                    break;
                case UPDATA_Funcode_Value:
                    // tv_dialog_funcodevalue points at the view of the most recently opened value
                    // dialog.
                    tv_dialog_funcodevalue.setText(msg.obj.toString());
                    break;
                case UPDATA_Toast:
                    Toast.makeText(AttentionFuncodes_Activty.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                /**初始化expandablelistview*/
                case INIT_EX_ListView:
                    // A child click opens the value dialog for that code; returning true marks the
                    // click as handled.
                    exlv_funcodes.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            showDialog_FuncodeValue(groupPosition,childPosition);
                            return true;
                        }
                    });
                    break;
                default:break;
            }
        }
    };

    /**
     * One shared request object; each dialog overwrites its fields before its read loop starts.
     */
    private Funvar.ReadFuncode dialogReadFuncode = new Funvar.ReadFuncode();
    private SQLUtils.QueryCondition myqueryCondition = new SQLUtils.QueryCondition();
    /**
     * Keeps the dialog's read loop alive. It is cleared by Cancel, by dismiss, by a read timeout
     * and in onDestroy.
     */
    boolean DialogReading = false;
    /**
     * 显示功能码的值以及提供跳转到更改功能码页面
     * @param groupPosition     组的位置
     * @param childPosition     孩子的位置
     */
    private void showDialog_FuncodeValue(int groupPosition,int childPosition) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AttentionFuncodes_Activty.this);
        View view = getLayoutInflater().inflate(R.layout.layout_dialog_funcode, null);
        tv_dialog_funcodevalue = view.findViewById(R.id.tv_dialog_funcodevalue);
        alertDialog.setView(view);
        // Group labels and code lists come from the current adapter, so the positions must match
        // the adapter that built the clicked row.
        ArrayList<String> groupnumbles = exListViewFuncodes.getGroupnumbles();
        ArrayList<Funvar.DataBasesProperties>[] funCodes = exListViewFuncodes.getFuncodes();
        String groupnumble1=groupnumbles.get(groupPosition);
        String sequenceNumber1=funCodes[groupPosition].get(childPosition).SequenceNumber;
        // The title shows the decimal labels joined by a dot, and the same labels are passed to
        // the Modify screen and used in the attention query.
        alertDialog.setTitle(groupnumble1+"."+sequenceNumber1);
        // The first character of the group label is dropped, leaving the part that decToHex turns
        // from decimal text into the hex text used for the address bytes.
        String groupnumble = groupnumble1.substring(1);
        if (isConnect){
            try {
                groupnumble = DataUtils.decToHex(groupnumble);
                String sequenceNumber = DataUtils.decToHex(sequenceNumber1);
                // Function code 17 reads one value, matching numblerHigh/Low "00"/"01"; the reply
                // is decoded with get17ActualValue, as for the output frequency poll.
                dialogReadFuncode.funCode = "17";
                dialogReadFuncode.funcHigh = groupnumble;
                dialogReadFuncode.funcLow = sequenceNumber;
                dialogReadFuncode.numblerHigh="00";
                dialogReadFuncode.numblerLow="01";
                // Keeps the dialog value refreshing until the dialog closes, a read timeout, or
                // loss of connection clears the loop condition.
                DialogReading = true;
                // Each pass claims the shared request slot, so this loop takes turns with
                // readingThread. It waits up to 3000 ms for a reply and then pauses 10 ms.
                new Thread(){
                    @Override
                    public void run() {
                        while (DialogReading && isConnect){
                            if (claimReading()){
                                try {
                                    // Cleared before sending so that a stale reply to another
                                    // request is not taken as this one's.
                                    recivedatas.clear();
                                    boolean haveData = true;
                                    String dataFrames = DataProcessing.ReadFramesPrepare(dialogReadFuncode);
                                    myservice.sendMessage(dataFrames);
                                    long time = System.currentTimeMillis();
                                    // Polls every 1 ms. After more than 3000 ms with nothing
                                    // received, haveData is false and the loop below ends.
                                    while (recivedatas.size() == 0){
                                        if (System.currentTimeMillis()-time>3000) {
                                            haveData = false;
                                            break;
                                        }
                                        Thread.sleep(1);
                                    }

                                    if (haveData){
                                        String recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                        byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                        int framesIsErr = DataProcessing.FramesIsErr(recdata_byte);
                                        // FramesIsErr returning 0 means a valid frame. Only then
                                        // is the header stripped and the value decoded; a bad
                                        // frame is ignored and the next pass asks again.
                                        if (framesIsErr==0x00){
                                            recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                            float actual = DataProcessing.get17ActualValue(recdata_byte);
                                            Message message = new Message();
                                            message.obj = ""+actual;
                                            message.what = UPDATA_Funcode_Value;
                                            mHandler.sendMessage(message);
                                        }
                                    }else {
                                        // A timeout ends the loop. The check skips the toast if
                                        // the dialog was already closed while waiting.
                                        if (DialogReading){
                                            DialogReading = false;
                                            Message message = new Message();
                                            message.obj = getString(R.string.ReadFunCodeFailed)+","+getString(R.string.PleaseTryAgain);
                                            message.what = UPDATA_Toast;
                                            mHandler.sendMessage(message);
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    Message message = new Message();
                                    message.obj = getString(R.string.ReadFunCodeFailed);
                                    message.what = UPDATA_Toast;
                                    mHandler.sendMessage(message);
                                    // Any exception frees the request slot before the thread
                                    // exits, so the other senders are not blocked.
                                    isReading = false;
                                    return;
                                }
                                // Releases the slot after each finished request, whether the reply
                                // was valid or not.
                                isReading = false;
                            }
                            try {
                                // Sleeping outside the claimed section gives readingThread a
                                // chance to claim the slot between dialog reads.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            } catch (Exception e) {
                // Reached when the labels cannot be turned into hex; exceptions inside the thread
                // are handled in the thread.
                Toast.makeText(AttentionFuncodes_Activty.this,R.string.WrongNumber00123, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else {
            // With no connection nothing is read; the dialog opens with this text in place of a
            // value.
            tv_dialog_funcodevalue.setText(R.string.NoConnect);
        }

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogReading = false;
            }
        });
        alertDialog.setPositiveButton(R.string.Modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Modify screen gets the decimal labels, not the hex address.
                Intent intent = new Intent(getApplicationContext(),ChangeFuncodeValue_Activity.class);
                intent.putExtra("GroupNumble",groupnumble1);
                intent.putExtra("SequenceNumber", sequenceNumber1);
                startActivity(intent);
            }
        });
        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.distinct=true;
        queryCondition.colummns=null;
        // With plain label text, LIKE matches the same row as equality, except that SQLite LIKE
        // ignores ASCII letter case.
        queryCondition.selection="GroupNumble like ? and SequenceNumber like ?";
        queryCondition.selectionArgs = new String[]{groupnumble1,sequenceNumber1};
        queryCondition.groupBy=null;
        queryCondition.having=null;
        queryCondition.orderBy=null;
        queryCondition.limit=null;
        // If no row matches, the neutral button shows QueryFails and isattention stays 0, so
        // pressing it would set attention to 1.
        int isAttention = R.string.QueryFails;
        int isattention = 0;
        ArrayList<Funvar.DataBasesProperties> dataBasesPropertiess = SQLUtils.query(database, TableName, queryCondition);
        if (!dataBasesPropertiess.isEmpty()){
            Funvar.DataBasesProperties dataBasesProperties = dataBasesPropertiess.get(0);
            if (dataBasesProperties.attention==0){
                isAttention = R.string.AddAttention;
            }else {
                isAttention = R.string.RemoveAttention;
            }
            isattention = dataBasesProperties.attention;
        }
        //判断当前功能码是否是关注状态,并进行相应的反转
        int finalIsattention = isattention;
        alertDialog.setNeutralButton(isAttention, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                // Toggles the state: 0 becomes 1, and any nonzero value becomes 0.
                if(finalIsattention==0){
                    values.put("attention", 1);
                }else {
                    values.put("attention", 0);
                }
                //修改条件
                String whereClause = "GroupNumble = ? and SequenceNumber = ?";
                //修改添加参数
                String[] whereArgs = {groupnumble1, sequenceNumber1};
                //修改
                database.update(TableName, values, whereClause, whereArgs);
                // The list is rebuilt after the update, so a code that was just unmarked
                // disappears from this screen.
                mHandler.sendEmptyMessage(UPDATA_EX_ListView);
            }
        });
        // show() returns the dialog. The dismiss listener fires for every button and for back, so
        // the read loop always ends when the dialog closes.
        alertDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogReading = false;
            }
        });

    }


    /**
     * 创建数据库的动画
     */
    private void showProgressDialog(){
        // Shown while SQLUtils is still seeding the table. The thread below spins until seeding
        // ends, then posts the list build and closes the dialog.
        ProgressDialog progressDialog = new ProgressDialog(AttentionFuncodes_Activty.this);
        progressDialog.setTitle(R.string.GeneratingDatabase);
        progressDialog.setMessage(getString(R.string.IsCreating));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (SQLUtils.isDBIsCreating()){

                }
                mHandler.sendEmptyMessage(UPDATA_EX_ListView);
                mHandler.sendEmptyMessage(INIT_EX_ListView);
                progressDialog.cancel();
            }
        }).start();
    }


    /**
     * 初始化
     */
    private void initview() {
        iv_currentFault = findViewById(R.id.iv_currentFault);
        iv_wificonnect = findViewById(R.id.iv_wificonnect);
        tv_currentFault = findViewById(R.id.tv_currentFault);
        tv_currentFreq = findViewById(R.id.tv_currentFreq);
        exlv_funcodes = findViewById(R.id.exlv_funcodes);
        Button btn_cancelAllAttention = findViewById(R.id.btn_cancelAllAttention);
        Button btn_goToIOmonitor = findViewById(R.id.btn_goToIOmonitor);
        Button btn_goToFunctionCode = findViewById(R.id.btn_goToFunctionCode);
        Button btn_goToFaultMessage = findViewById(R.id.btn_goToFaultMessage);
        Button btn_saveToDiyMacro = findViewById(R.id.btn_saveToDiyMacro);
        MyonClickListener myonClickListener = new MyonClickListener();
        btn_cancelAllAttention.setOnClickListener(myonClickListener);
        btn_goToIOmonitor.setOnClickListener(myonClickListener);
        btn_goToFunctionCode.setOnClickListener(myonClickListener);
        btn_goToFaultMessage.setOnClickListener(myonClickListener);
        btn_saveToDiyMacro.setOnClickListener(myonClickListener);

        // Shared by the list adapter, the save button check and startLearningDialog: only rows
        // with attention = 1 are selected.
        myqueryCondition.distinct = true;
        myqueryCondition.colummns = null;
        myqueryCondition.selection = "attention = ?";
        myqueryCondition.selectionArgs = new String[]{"1"};
        myqueryCondition.groupBy = null;
        myqueryCondition.having = null;
        myqueryCondition.orderBy = null;
        myqueryCondition.limit = null;
    }
    /**
     * One listener serves all five buttons and dispatches on the view id.
     */
    private class MyonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id){
                case R.id.btn_cancelAllAttention:
                    startcancelAllAttention();
                    break;
                case R.id.btn_goToIOmonitor:
                    Intent intent1 = new Intent(getApplicationContext(),IOMonitor_Activity.class);
                    startActivity(intent1);
                    break;
                case R.id.btn_goToFunctionCode:
                    Intent intent = new Intent(getApplicationContext(),FuncodeMonitor_Activity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_goToFaultMessage:
                    Intent intent2 = new Intent(getApplicationContext(),FailureMonitor_Activity.class);
                    startActivity(intent2);
                    break;
                case R.id.btn_saveToDiyMacro:
                    //判断是否连接了
                    if (isConnect){
                        //获取当前被关注的功能码
                        ArrayList<Funvar.DataBasesProperties> dataBasesPropertiess = SQLUtils.query(database, TableName, myqueryCondition);
                        // A save with no marked codes is refused before any dialog opens.
                        if (dataBasesPropertiess.isEmpty()){
                            Toast.makeText(getApplicationContext(), R.string.NoParameterSelected,Toast.LENGTH_LONG).show();
                        }else {
                            FileUtils fileUtils = new FileUtils();
                            // The names already in the "AttentionFunCodes" folder are collected so
                            // that saveMotorParameters can reject a duplicate name.
                            ArrayList<String> filesname = fileUtils.getAllFilesName(AttentionFuncodes_Activty.this,"AttentionFunCodes");
                            saveMotorParameters(filesname);
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect)+","+ getString(R.string.CannotSaveParameter),Toast.LENGTH_LONG).show();
                    }
                    break;
                    default:break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same title menu as the main menu screen supplies the Wi-Fi and fault shortcuts
        // handled below.
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId){
            case R.id.item_wificonnect:
                Intent intent1 = new Intent(getApplicationContext(),WifiConnext_Activtiy.class);
                startActivity(intent1);
                return true;
            case R.id.item_malfunction:
                Intent intent = new Intent(getApplicationContext(),FailureMonitor_Activity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                // Up navigation goes through the overridden finish, which also opens the main
                // menu.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * 发送功能码数组
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<Funvar.ReadFuncode>();
    /**
     * Writes take priority: readingThread sends any queued write before the next poll read.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<Funvar.WriteFuncode>();
    private volatile boolean isReading=false;
    /**
     * A synchronized test-and-set: exactly one caller gets true until someone sets isReading back
     * to false, which the holder does with a plain write to the volatile field.
     */
    private synchronized boolean claimReading(){
        if (isReading){
            return false;
        }
        isReading = true;
        return true;
    }
    private void addreadbuffer(){
        // Address 0x7200 with function code 03 gives the drive state and fault bytes used for
        // IV_currentFault. Address 0x1200 with code 17 gives the output frequency. readingThread
        // dispatches on these two addresses, so changing them means changing its switch and if as
        // well.
        Funvar.ReadFuncode funcoderead_BA = new Funvar.ReadFuncode();
        funcoderead_BA.funcHigh="72";
        funcoderead_BA.funcLow="00";
        funcoderead_BA.funCode="03";
        funcoderead_BA.numblerHigh="00";
        funcoderead_BA.numblerLow="01";
        readbuffer.add(funcoderead_BA);

        Funvar.ReadFuncode funcoderead_OPF = new Funvar.ReadFuncode();
        funcoderead_OPF.funcHigh="12";
        funcoderead_OPF.funcLow="00";
        funcoderead_OPF.funCode="17";
        funcoderead_OPF.numblerHigh="00";
        funcoderead_OPF.numblerLow="01";
        readbuffer.add(funcoderead_OPF);
    }
    /**
     * 将电机的关注功能码保存下来
     * @param filesname 声明的当前已有的文件
     */
    private void saveMotorParameters(final ArrayList<String> filesname){
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.ImportFileName);
        final EditText edit = new EditText(getApplicationContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default name is "myMacro_" followed by six date digits, an underscore, four time
        // digits and ".xml".
        SimpleDateFormat sdf=new SimpleDateFormat("yyMMdd_HHmm", Locale.getDefault());

        edit.setText("myMacro_"+sdf.format(new Date())+".xml");
        edit.setHintTextColor(getResources().getColor(R.color.color279c));
        edit.setTextColor(getResources().getColor(R.color.black));
        alterDiaglog.setView(edit);
        alterDiaglog.setCancelable(false);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed name is compared exactly, and case-sensitively, with the names
                // already in the folder.
                String filename = edit.getText().toString().trim();
                if (!filename.isEmpty()){
                    boolean haveExist = false;
                    // Stops at the first match; a matching name only shows a toast and closes the
                    // dialog.
                    for (String temp:filesname){
                        if (temp.equals(filename)){
                            Toast.makeText(getApplicationContext(), R.string.FileNameExists,Toast.LENGTH_LONG).show();
                            haveExist = true;
                            break;
                        }
                    }
                    //警告窗口的弹出
                    if (!haveExist) {
                        startLearningDialog(filename);
                    }
                }else {
                    Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty,Toast.LENGTH_LONG).show();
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
     * 读取变频器功能码警告窗口的显示
     * @param filename  读取后需要保存的文件名称
     */
    private void startLearningDialog(final String filename) {
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.SaveAttentionFunCode);
        // The text depends on RunState. A value outside 0 to 6 leaves the dialog with no message,
        // but the Start button still checks RunState.
        if (RunState==0){
            alterDiaglog.setIcon(R.drawable.ic_nofault1);
            alterDiaglog.setMessage(getString(R.string.VFDNeedSafe)+"\n"+ getString(R.string.MakeSureFunCodeCorrectly)+"\n"+getString(R.string.WriteOrNot));
        }else if (RunState>=1&&RunState<=5){
            alterDiaglog.setIcon(R.drawable.ic_warning);
            alterDiaglog.setMessage(getString(R.string.VFDIsRunning)+"\n"+
                    getString(R.string.VFDNeedSafeAndOperation)+"\n"+getString(R.string.ClickConfirm)+"，"+getString(R.string.ToStop));
        }else if (6==RunState){
            alterDiaglog.setIcon(R.drawable.ic_warning);
            alterDiaglog.setMessage(getString(R.string.VFDIsFault)+"\n"+getString(R.string.VFDNeedSafeAndOperation));
        }
        alterDiaglog.setPositiveButton(R.string.Start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a stopped drive (state 0) is read; in any other state Start only shows a
                // toast.
                if (RunState==0) {
                    ArrayList<Funvar.FunCode> funCodes=new ArrayList<>();
                    ArrayList<Funvar.DataBasesProperties> properties = SQLUtils.query(database, TableName, myqueryCondition);
                    for (Funvar.DataBasesProperties pro:properties){
                        Funvar.FunCode funCode = new Funvar.FunCode();
                        try {
                            // Each marked row's labels become hex address bytes. A row whose
                            // labels fail to convert is skipped silently, so the file can hold
                            // fewer codes than are marked.
                            String funhigh = DataUtils.decToHex(pro.GroupNumble.substring(1));
                            String funlow = DataUtils.decToHex(pro.SequenceNumber);
                            funCode.funcHigh = funhigh;
                            funCode.funcLow = funlow;
                            funCodes.add(funCode);
                        }catch (Exception e){

                        }
                    }
                    // The list built here goes in the same order the query returned the rows.
                    readMotorFunc(filename,funCodes);
                }else {
                    Toast.makeText(getApplicationContext(), R.string.OperationProhibited,Toast.LENGTH_SHORT).show();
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
     * 读取变频器指定功能码值并保存
     * @param filename  文件名称
     */
    private void readMotorFunc(final String filename, final ArrayList<Funvar.FunCode> funCodes) {
        final ProgressDialog progressDialog = new ProgressDialog(AttentionFuncodes_Activty.this);
        progressDialog.setTitle(getString(R.string.ParametersReadAndSaved)+"，"+getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.ReadAndSave));
        progressDialog.setIndeterminate(true);
        // Only touches outside the dialog are ignored; back still closes it, though the read
        // thread keeps running.
        progressDialog.setCanceledOnTouchOutside(false);//提示框在屏幕外触摸对提示框没有影响
        progressDialog.setCancelable(true);//点击返回按键提示框消失
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for the shared request slot, so FunCodeSave has the socket and recivedatas
                // to itself; the poll and dialog threads skip their turns while isReading is set.
                while (!claimReading()){//等待当前的读取完成
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // FunCodeSave sends through the same service and reads replies from the same list
                // that startReadThread fills.
                FunCodeSave funCodeSave = new FunCodeSave(funCodes,myservice,recivedatas);
                funCodeSave.start();
                while (true) {
                    //状态为0和1以外时读取结束，2表示读取成功
                    if (funCodeSave.SAVE_Reading!=funCodeSave.getSave_state()&&funCodeSave.SAVE_Init!=funCodeSave.getSave_state()){
                        if (funCodeSave.SAVE_Succeed==funCodeSave.getSave_state()){
                            ArrayList<Funvar.FuncodeState> funcodeStates1 = funCodeSave.getFuncodeStates();
                            funCodeSave.closeFunCodeSave();
                            isReading = false;
                            FileUtils fileUtils = new FileUtils();
                            try {
                                // Writes to a new file named as typed, inside the
                                // "AttentionFunCodes" folder checked earlier.
                                FileOutputStream out = fileUtils.getFileOutputStream(AttentionFuncodes_Activty.this, "AttentionFunCodes", filename);
                                fileUtils.saveFunCodesValue(out,funcodeStates1);
                                Message message = new Message();
                                message.obj = getString(R.string.SaveOk);
                                message.what = UPDATA_Toast;
                                mHandler.sendMessage(message);
                            } catch (Exception e) {
                                // A file write failure is only printed; no toast appears, and the
                                // progress dialog still closes.
                                e.printStackTrace();
                            }
                        }else {
                            funCodeSave.closeFunCodeSave();
                            isReading = false;
                            Message message = new Message();
                            message.obj = getString(R.string.VFDInfoReadFail)+"，"+getString(R.string.CheckNet);
                            message.what = UPDATA_Toast;
                            mHandler.sendMessage(message);
                        }
                        // The progress dialog closes after both success and failure.
                        progressDialog.cancel();
                        return;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * 取消所有功能码的关注,警告提示窗口
     */
    private void startcancelAllAttention(){
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.WhetherUnfollowAll);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                // A null where clause updates every row of the table, clearing all attention
                // marks, and the list is then rebuilt empty.
                values.put("attention",0);
                //修改条件
                String whereClause = null;
                //修改添加参数
                String[] whereArgs = null;
                //修改
                database.update(TableName, values, whereClause, whereArgs);
                mHandler.sendEmptyMessage(UPDATA_EX_ListView);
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
     * 发送读取功能码指令
     */
    private long lastTime = 0;
    /**
     * Index into readbuffer. It moves on only after a valid reply that matches the request, so a
     * timeout or bad frame sends the same request again.
     */
    private int lastReadNumble=0;
    /**
     * Filled by startReadThread and cleared or read by every sender; SyncList is used because
     * several threads touch it.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    /**
     * Written by startReadThread and read by the sender threads and the dialog; the dialog loop
     * stops when it turns false.
     */
    private boolean isConnect = false;
    private void startReadThread() {
        new Thread(){
            @Override
            public void run() {
                // Waits until onServiceConnected has stored the binder.
                while (myservice ==null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The socket state is edge-detected: Connect_Err and IS_Connect are posted only
                // when the state changes, not on every 5 ms pass.
                while (!myservice.socketIsNeedclose()) {
                    if (myservice.socketIsclose1()) {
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
                    // Checked after the state update, so a paused screen stops receiving. On that
                    // path the disconnect message below is not sent because the socket is still
                    // open.
                    if (!isRuning){
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()){
                        String readReceiveMessages = myservice.readReceiveMessages();
                        try {
                            // ISO_8859_1 maps each char from 0 to 255 to one byte, so the received
                            // text becomes the original bytes again before being stored as hex
                            // text.
                            byte[] bytes =  readReceiveMessages.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(bytes);
                            recivedatas.add(temp);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();

                            // If the conversion fails the raw text is stored, and it will fail hex
                            // parsing in the sender.
                            recivedatas.add(readReceiveMessages);
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The disconnected icon and text are shown only when the service itself wants the
                // socket closed.
                if (myservice.socketIsNeedclose()){
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    private void readingThread(){
        // Captures the generation at start; see runGeneration.
        final int generation = runGeneration;
        new Thread(){
            @Override
            public void run() {
                long timeout_time = 0;
                while (isRuning && generation == runGeneration){
                    // Three gates in order: at least 10 ms since the last request, a live
                    // connection, and the request slot. claimReading comes last, so the slot is
                    // taken only when the request will really be sent.
                    if (System.currentTimeMillis()-lastTime>=10 && isConnect && claimReading()){
                        recivedatas.clear();
                        if (writebuffer.size()>0){
                            Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
                            // The write is removed before sending, so a write that times out or
                            // fails is not retried.
                            writebuffer.remove(0);
                            try {
                                String writeFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(writeFrames);
                                long time = System.currentTimeMillis();
                                while (recivedatas.size() == 0){
                                    if (System.currentTimeMillis()-time>3000) {
                                        // A timeout clears isReading, so the following isReading
                                        // test means a reply arrived; the slot is released again
                                        // at the end of the pass.
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (isReading){
                                    // Any reply to a write counts as a live link and resets the
                                    // timeout count.
                                    Err_Count = 0;
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    int framesIsErr = DataProcessing.FramesIsErr(recdata_byte);
                                    if (framesIsErr!=0x00){
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                }else {
                                    // timeout_time starts at 0, so the first timeout reports at
                                    // once and later ones at most once per 10 s. Example: timeouts
                                    // at 0 s, 4 s and 11 s report at 0 s and 11 s.
                                    if (System.currentTimeMillis()-timeout_time>10*1000){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else if (readbuffer.size()>0){
                            // lastReadNumble always stays below readbuffer.size(), because it is
                            // wrapped back to 0 below.
                            Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
                            try {
                                String dataFrames = DataProcessing.ReadFramesPrepare(funcode);
                                myservice.sendMessage(dataFrames);
                                long time = System.currentTimeMillis();
                                while (recivedatas.size() == 0){
                                    if (System.currentTimeMillis()-time>3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }
                                if (isReading){
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    int framesIsErr = DataProcessing.FramesIsErr(recdata_byte);
                                    if (framesIsErr==0x00){
                                        recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                        assert recdata_byte != null;
                                        // After the header is stripped, byte 1 must equal the
                                        // requested function code, so a reply to some other
                                        // request is ignored and the same read is sent again.
                                        if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)){
                                            // The high and low address bytes are combined into one
                                            // int for comparison with 0x1200 and 0x7200, the
                                            // addresses built in addreadbuffer.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh),DataUtils.hexToByte(funcode.funcLow));
                                            switch (funcode_i){
                                                case 0x1200:
                                                    Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message message3 = new Message();
                                                    message3.what = UPDATA_OUTFreq;
                                                    message3.obj = funcodeState;
                                                    mHandler.sendMessage(message3);
                                                    break;
                                                default: break;
                                            }
                                            //更新变频器的运行状态
                                            if (funcode_i ==0x7200){
                                                Message msg0 = new Message();
                                                msg0.what = IV_currentFault;
                                                // Bytes 3 and 4 of the stripped frame become arg1
                                                // (fault) and arg2 (state). Java widens bytes with
                                                // sign, so 0x80 and above arrive as negative ints.
                                                msg0.arg1 = recdata_byte[3];
                                                msg0.arg2 = recdata_byte[4];
                                                mHandler.sendMessage(msg0);
                                            }
                                            // Moves to the next request only on a matched reply
                                            // and wraps, so with the two entries the reads
                                            // alternate 0, 1, 0, 1.
                                            lastReadNumble ++;
                                            if (lastReadNumble >=readbuffer.size()){
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                }else {
                                    // Unlike the write path, this also checks isRuning, so no
                                    // timeout is reported once the screen has paused.
                                    if (System.currentTimeMillis()-timeout_time>10*1000&&isRuning){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Every claimed pass ends here, even after a caught exception, so the 10
                        // ms spacing is kept and the slot is always freed.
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
     * 返回回调
     */
    @Override
    public void finish() {
        // Every exit from this screen, Up included, opens the main menu before finishing.
        Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);

        super.finish();
    }

    /**
     * 恢复时启动接收和读取线程
     */
    @Override
    protected void onResume() {
        // The flag is set and the generation raised before the threads start, so the new reading
        // thread captures the new generation. startReadThread has no generation check and ends
        // only on isRuning or socket close.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }


    @Override
    protected void onPause() {
        // The worker loops see this at their next check and stop; onResume starts fresh ones.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinding does not stop the service, which was also started. Clearing DialogReading ends
        // the dialog loop, and then the database is closed.
        unbindService(serviceConnection);
        DialogReading = false;
        database.close();
        super.onDestroy();
    }
}
