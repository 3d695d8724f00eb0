/*
 * Lists drive function codes from a local SQLite table in an expandable list, filters them on user
 * input, and polls a device through the bound SocketService for live status, output frequency and
 * the value of one chosen code. onCreate binds the service, opens the database, builds the views
 * and mHandler in initview, fills an empty table from a raw resource, and then creates the list
 * adapter. Each onResume starts a receiver thread, which turns incoming messages into hex strings
 * in recivedatas and tracks the link state, and a request thread, which sends one queued write or
 * the next status read and waits for the reply. The value dialog runs its own polling thread; it
 * and the request thread share recivedatas and take turns through takeReadTurn on isReading.
 * Worker threads never touch views themselves: each result travels to mHandler as a message and is
 * drawn on the main thread.
 */
package com.talravik.sineemobile.FuncodeMonitor;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.AttentionFuncodes.AttentionFuncodes_Activty;
import com.talravik.sineemobile.AttentionFuncodes.ExListViewAdapter_funcodes;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.IOMonitor.IOMonitor_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FuncodeMonitor_Activity extends AppCompatActivity {
    private final String TAG="FuncodeMonitor_Activity";
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private ExpandableListView exlv_funcodes;
    private ExListViewAdapter_funcodes exListViewFuncodes;
    private Handler mHandler;
    private EditText et_content;
    private TextView tv_dialog_funcodevalue;
    private TextView tv_dialog_unit;
    File file;
    String fileName;
    String filePath;
    /**
     * True while the value dialog's polling thread should keep going; cleared by the dialog's
     * cancel button, by the first missed reply, and whenever the activity window regains focus.
     */
    boolean DialogReading=false;
    /**
     * Request object reused by every value dialog; showDialog_FuncodeValue rewrites its address
     * fields before starting each polling thread, so only the newest dialog's code is read.
     */
    private Funvar.ReadFuncode dialogReadFuncode =new Funvar.ReadFuncode();

    /**
     * Shared query template: the spinner sets its selection, the query button fills selectionArgs,
     * and both UPDATA_EX_ListView and INIT_EX_ListView hand it to the adapter. The number of ?
     * placeholders in a selection must match the args supplied for it.
     */
    private SQLUtils.QueryCondition myqueryCondition=new SQLUtils.QueryCondition();
    //查询方式
    private int queryConditionSelect=0;
    //查询数据库参数
    private SQLiteDatabase database;
    private String TableName;


    /**
     * Codes 0 to 7 carry connection, status and write results from worker threads to mHandler;
     * codes from 0x100 drive the list and the dialog. Both ranges are read by one handler switch,
     * so no two values may coincide.
     */
    private final int IS_Connect=0;
    private final int IS_NotConnect=1;
    private final int IV_currentFault=2;
    private final int RECEIVE_timeout =3;
    private final int WRTIE_err =4;
    private final int UPDATA_OUTFreq=5;
    private final int WRTIE_Success =6;
    private final int Connect_Err =7;
    /**
     * Counts reply timeouts reported through RECEIVE_timeout; any reply received by the request
     * thread resets it to 0, and the third count forces a connection error.
     */
    private int Err_Count=0;

    private final int UPDATA_EX_ListView=0x100;
    private final int UPDATA_Funcode_Value=0x101;
    private final int UPDATA_Toast=0x102;
    private final int INIT_EX_ListView=0x103;


    /**
     * Status reads that the request thread cycles through, filled once by addreadbuffer. Entries
     * in writebuffer take priority, are sent oldest first and are removed as they are sent.
     */
    ArrayList<Funvar.ReadFuncode>readbuffer=new ArrayList<>();
    ArrayList<Funvar.WriteFuncode>writebuffer=new ArrayList<>();

    /**
     * Turn token: true while one thread has a request on the wire and owns recivedatas. It becomes
     * true only through takeReadTurn and is released by assigning false.
     */
    private volatile boolean isReading=false;
    /**
     * Time the request thread last ended a turn; its next turn starts at least 10 ms later.
     */
    private long lastTime=0;
    /**
     * Index into readbuffer of the next status read; it advances only after a reply with the
     * matching function code and wraps to 0 at the end.
     */
    private int lastReadNumble=0;

    /**
     * Reply queue of hex strings: the receiver thread appends, and a requester clears it before
     * sending and reads index 0 once it is non-empty. Only the thread holding the turn clears or
     * reads it.
     */
    private ArrayList<String> recivedatas=new SyncList<>();
    /**
     * Link state as last seen by the receiver thread; the request thread and the dialog thread
     * send nothing while it is false.
     */
    private boolean isConnect=false;
    /**
     * False between onPause and onResume; it stops the receiver and request threads and mutes the
     * timeout and toast messages in mHandler.
     */
    private volatile boolean isRuning=true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration=0;

    /**
     * Binder from SocketService, null until onServiceConnected; the receiver thread spins until it
     * is set.
     */
    private SocketService.mBinder myservice;

    /**
     * True when the configured locale's language is Chinese (code zh); onCreate uses it to pick
     * which raw resource fills an empty table.
     */
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.equals(new Locale("zh","","").getLanguage())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Atomically takes the request turn when no other thread holds it.
     */
    private synchronized boolean takeReadTurn() {
        if (isReading) {
            return false;
        }
        isReading = true;
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super. onCreate(savedInstanceState);
        setContentView(R.layout.activity_funcode_monitor);
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Binding hands myservice to the threads; starting the service as well keeps it running as
        // a started service, so the unbind in onDestroy does not by itself stop it.
        Intent intentService=new Intent(this, SocketService.class);
        bindService(intentService,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
        startService(intentService);
        // 如果数据库表为空则初始化表
        InputStream funcodeFile;
        // The helper is opened at schema version 14; the table name comes from the configuration
        // preferences, with a fixed default when none was saved.
        MyOpenHelper myOpenHelper=new MyOpenHelper(this,"talravik.db",null,14);
        database=myOpenHelper.getReadableDatabase();
        SharedPreferences mShared=getSharedPreferences("configuration",MODE_PRIVATE);
        TableName =mShared.getString("tablename","sinee_em730_v100_b00_russian");

        // initview has to run before anything below, because it creates mHandler, which the
        // INIT_EX_ListView send and showProgressDialog both use.
        initview();

        // An empty table is filled from a raw resource chosen by locale; if filling throws, a
        // toast is shown, the stack trace printed, and the activity carries on with whatever the
        // table holds.
        if(SQLUtils.tableIsNull(database,TableName)){
            if(isZh()){
                funcodeFile=getResources().openRawResource(R.raw.talravik_em760_v103_b00);
                TableName ="sinee_em730_v100_b00_russian";
            }else {
                funcodeFile=getResources().openRawResource(R.raw.sinee_em730_v100_b00_russian);
                TableName ="sinee_em730_v100_b00_russian";
            }
            try {
                SQLUtils.initTable(this,funcodeFile,database, TableName);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.CreateDatabaseFailed,Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        // While SQLUtils reports the database is still being built, the list is created only after
        // the progress dialog's watcher thread sees the build end; otherwise it is created at once
        // through mHandler.
        if(!SQLUtils.isDBIsCreating()){
            mHandler.sendEmptyMessage(INIT_EX_ListView);
        }else {
            showProgressDialog();
        }


        // Status reads are queued once per activity instance; the thread that sends them starts in
        // onResume.
        addreadbuffer();

    }
    /**
     * Looks up the views, wires the list, spinner and button listeners, sets a query with no
     * filter as the default, and creates mHandler on the main thread so worker threads can post UI
     * updates.
     */
    private void initview(){
        iv_currentFault=findViewById(R.id.iv_currentFault);
        iv_wificonnect=findViewById(R.id.iv_wificonnect);

        tv_currentFault=findViewById(R.id.tv_currentFault);
        tv_currentFreq=findViewById(R.id.tv_currentFreq);
        et_content=findViewById(R.id.et_content);

        exlv_funcodes=findViewById(R.id.exlv_funcodes);

        // A tap on a code opens the live value dialog; returning true marks the click handled.
        exlv_funcodes.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showDialog_FuncodeValue(groupPosition,childPosition);
                return true;
            }
        });
        // A long press skips the dialog and opens the edit screen directly.
        MyItemLongListener myItemLongListener=new MyItemLongListener();
        exlv_funcodes.setOnItemLongClickListener(myItemLongListener);
        Spinner sp_condition=findViewById(R.id.Sp_condition);
        // Spinner positions 0 to 3 map to the cases below: all codes, by function code, by group
        // number and by name.
        String [] arr={getString(R.string.All),getString(R.string.FunctionCode),getString(R.string.GroupNumber),getString(R.string.FuncodeName)};
        ArrayAdapter<String> sp_adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,arr);
        sp_condition.setAdapter(sp_adapter);
        sp_condition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0 refreshes at once, because its selection brings its own args;
                // the other positions leave selectionArgs null, and their filter takes effect only
                // when the query button fills it.
                queryConditionSelect=position;
                switch (position){
                    case 0:
                        myqueryCondition.distinct=true;
                        myqueryCondition.colummns=null;
                        // Groups whose number contains 98 or 99 are left out; the other modes
                        // exclude F98 and F99 through the first two args the query button
                        // supplies.
                        myqueryCondition.selection="GroupNumble not like ? and GroupNumble not like ?";
                        myqueryCondition.selectionArgs=new String[]{"%98%","%99%"};
                        myqueryCondition.groupBy=null;
                        myqueryCondition.having=null;
                        myqueryCondition.orderBy=null;
                        myqueryCondition.limit=null;
                        mHandler.sendEmptyMessage(UPDATA_EX_ListView);
                        break;
                    case 1:

                        myqueryCondition.distinct=true;
                        myqueryCondition.colummns=null;
                        // Four placeholders: the two excluded groups, then the group and sequence
                        // patterns that the query button parses from the input.
                        myqueryCondition.selection="GroupNumble not like ? and GroupNumble not like ? and GroupNumble like ? and SequenceNumber like ?";
                        myqueryCondition.selectionArgs=null;
                        myqueryCondition.groupBy=null;
                        myqueryCondition.having=null;
                        myqueryCondition.orderBy=null;
                        myqueryCondition.limit=null;
                        break;
                    case 2:

                        myqueryCondition.distinct=true;
                        myqueryCondition.colummns=null;
                        // Three placeholders: the two excluded groups and the group pattern built
                        // from the input text.
                        myqueryCondition.selection="GroupNumble not like ? and GroupNumble not like ? and GroupNumble like ?";
                        myqueryCondition.selectionArgs=null;
                        myqueryCondition.groupBy=null;
                        myqueryCondition.having=null;
                        myqueryCondition.orderBy=null;
                        myqueryCondition.limit=null;
                        break;
                    case 3:

                        myqueryCondition.distinct=true;
                        myqueryCondition.colummns=null;
                        // Three placeholders: the two excluded groups and the name pattern built
                        // from the input text.
                        myqueryCondition.selection="GroupNumble not like ? and GroupNumble not like ? and FuncName like ?";
                        myqueryCondition.selectionArgs=null;
                        myqueryCondition.groupBy=null;
                        myqueryCondition.having=null;
                        myqueryCondition.orderBy=null;
                        myqueryCondition.limit=null;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        MyonClickListener myonClickListener=new MyonClickListener();
        Button btn_goToIOmonitor=findViewById(R.id.btn_goToIOmonitor);
        Button btn_goTomyFunctionCode=findViewById(R.id.btn_goTomyFunctionCode);
        Button btn_goToFaultMessage=findViewById(R.id.btn_goToFaultMessage);
        ImageButton imbtn_startQuery=findViewById(R.id.imbtn_startQuery);
        ImageButton imbtn_inputFuncodes=findViewById(R.id.imbtn_inputFuncodes);

        btn_goToIOmonitor.setOnClickListener(myonClickListener);
        btn_goTomyFunctionCode.setOnClickListener(myonClickListener);
        btn_goToFaultMessage.setOnClickListener(myonClickListener);
        imbtn_startQuery.setOnClickListener(myonClickListener);
        imbtn_inputFuncodes.setOnClickListener(myonClickListener);

        //初始化查询
        myqueryCondition.distinct=true;
        myqueryCondition.colummns=null;
        myqueryCondition.selection=null;
        myqueryCondition.selectionArgs=null;
        myqueryCondition.groupBy=null;
        myqueryCondition.having=null;
        myqueryCondition.orderBy=null;
        myqueryCondition.limit=null;


        // Created here on the main thread; each view update from the receiver, request and dialog
        // threads passes through this switch.
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case IS_Connect:

                        // Only the link icon changes; the fault text is updated by the next status
                        // reply.
                        iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                        break;
                    case IS_NotConnect:
                        iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        tv_currentFault.setText(R.string.ConnectionBreak);

                        break;
                    case Connect_Err:
                        iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        tv_currentFault.setText(R.string.ConnectionException);
                        break;
                    case IV_currentFault:

                        // The pair comes from two bytes of the status reply; only arg1 0 with arg2
                        // other than 6 shows the no-fault look, so (0,2) is shown as no fault
                        // while (0,6) or (1,0) are shown as a fault. The pair and the text view
                        // then go to DataProcessing.machineState.
                        if (msg.arg1==0&&msg.arg2!=6){
                            iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                            tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                        }else{//存在故障
                            iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                            tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                        }
                        DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                        break;
                    case RECEIVE_timeout:
                        // Ignored while paused. Each counted timeout shows a toast; on the third
                        // the count is reset, myservice.ServiceConnectErr() is called and the icon
                        // switches through Connect_Err.
                        if(isRuning){
                            Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout,Toast.LENGTH_SHORT).show();
                            Err_Count++;
                            if (Err_Count>=3){
                                Err_Count =0;
                                myservice.ServiceConnectErr();
                                mHandler.sendEmptyMessage(Connect_Err);
                            }
                        }

                        break;
                    case WRTIE_err:
                        Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();
                        break;
                    case UPDATA_OUTFreq:
                        Funvar.FuncodeState funcodeState_Freq= (Funvar.FuncodeState) msg.obj;
                        // The frequency is shown with the number of decimals given by the
                        // attribute decoded from the same reply.
                        DecimalFormat df_Freq= DataProcessing.get17DecimalFormat(funcodeState_Freq.funcodeaAttribute.Dotbits);
                        tv_currentFreq.setText(df_Freq.format(funcodeState_Freq.ActualValue));
                        break;
                    case WRTIE_Success:
                        Toast.makeText(FuncodeMonitor_Activity.this,R.string.DataSentSuccessfully,Toast.LENGTH_SHORT).show();
                        break;
                    case UPDATA_EX_ListView:
                        if (exListViewFuncodes==null){
                            break;
                        }

                        // The table name is read again from preferences on every refresh, so a
                        // table chosen on another screen is used from the next onResume on.
                        SharedPreferences mShared=getApplicationContext()
                                .getSharedPreferences("configuration",MODE_PRIVATE);
                        TableName=mShared.getString("tablename","sinee_em730_v100_b00_russian");
                        exListViewFuncodes.mynotify(TableName,
                                database,
                                myqueryCondition);

                        break;

                    case UPDATA_Funcode_Value:
                        // Skipped until a value dialog has been opened, because the dialog's views
                        // are assigned only in showDialog_FuncodeValue.
                        if (tv_dialog_funcodevalue ==null|| tv_dialog_unit ==null){
                            break;
                        }
                        Funvar.FuncodeState funcodeState= (Funvar.FuncodeState) msg.obj;
                        DecimalFormat df= DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                        tv_dialog_funcodevalue.setText(df.format(funcodeState.ActualValue));
                        tv_dialog_unit.setText(funcodeState.funcodeaAttribute.Unit);
                        break;

                    case UPDATA_Toast:
                        if (isRuning){
                            Toast.makeText(FuncodeMonitor_Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case INIT_EX_ListView:
                        // The adapter is created only here. The dialog code needs
                        // exListViewFuncodes, and UPDATA_EX_ListView is skipped until this
                        // message has been handled.
                        exListViewFuncodes=new ExListViewAdapter_funcodes(TableName,database, myqueryCondition);
                        exlv_funcodes.setAdapter(exListViewFuncodes);

                        //默认展开首个组
                        ArrayList<String> groupnumbles=exListViewFuncodes.getGroupnumbles();
                        // The first group is expanded only when the query returned at least one
                        // group.
                        if (!groupnumbles.isEmpty()){
                            exlv_funcodes.expandGroup(0);

                        }
                        break;

                }
            }
        };

    }
    /**
     * Queues two status reads: address bytes 72 00 with function code 03, and 12 00 with function
     * code 17, each with numblerHigh/numblerLow 00 01. readingThread routes replies by these
     * address bytes, 0x7200 to the fault indicator and 0x1200 to the frequency display, so
     * changing an address here needs its switch changed too.
     */
    private void addreadbuffer(){
        Funvar.ReadFuncode readFuncode=new Funvar.ReadFuncode();
        readFuncode.funcHigh="72";
        readFuncode.funcLow="00";
        readFuncode.funCode="03";
        readFuncode.numblerHigh="00";
        readFuncode.numblerLow="01";
        readbuffer.add(readFuncode);

        readFuncode=new Funvar.ReadFuncode();
        readFuncode.funcHigh="12";
        readFuncode.funcLow="00";
        readFuncode.funCode="17";
        readFuncode.numblerHigh="00";
        readFuncode.numblerLow="01";
        readbuffer.add(readFuncode);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title,menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Wi-Fi and fault items open their screens; Up calls finish, which the override below turns
     * into a return to the main menu.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        switch (item.getItemId()){
            case R.id.item_wificonnect:
                Intent intent =new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                Intent intent1=new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent1);
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //显示数据库生成进度条的dialog
    private void showProgressDialog(){
        ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setTitle(R.string.GeneratingDatabase);
        progressDialog.setMessage(getString(R.string.IsCreating)+"......");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (SQLUtils.isDBIsCreating()){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.sendEmptyMessage(INIT_EX_ListView);
                progressDialog.cancel();
            }
        }).start();
    }
    /**
     * Sets myservice when the binding completes and clears it when the service disconnects.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            myservice=(SocketService.mBinder)iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            myservice=null;
        }
    };
    /**
     * Receiver loop: waits for the binder, then every 5 ms checks the socket, reports link changes
     * to mHandler, and moves each new incoming message into recivedatas. It ends when the service
     * says the socket must close, reporting IS_NotConnect, or when isRuning turns false.
     */
    private void startReadThread(){
        new Thread(){
            @Override
            public void run() {
                while(myservice==null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (!myservice.socketIsNeedclose()){
                    if(myservice.socketIsclose1()){
                        // Messages are sent only when the state flips: an open link that closes
                        // sends one Connect_Err, not one every 5 ms.
                        if (isConnect){
                            isConnect=false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }else {
                        if(!isConnect){
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect=true;
                        }
                    }

                    if(!isRuning){
                        break;
                    }
                    if(myservice.receiveMessagesIsUpdata()){
                        String str=myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each char to one byte of the same value, so the
                            // service's text turns back into the raw frame bytes before hex
                            // encoding; requesters undo this with hexToByteArray.
                            byte []strber=str.getBytes("ISO_8859_1");
                            String last_recivedata = DataUtils.bytesToHexString(strber);
                            recivedatas.add(last_recivedata);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // If the charset were missing the raw text is queued as is, and
                            // hexToByteArray in the requester then receives text that is not hex.
                            recivedatas.add(str);
                        }

                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Leaving through the isRuning break skips this, so pausing does not mark the link
                // as broken.
                if(myservice.socketIsNeedclose()){
                    isConnect=false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();

    }
    /**
     * Request loop bound to the generation current at start: a later onResume raises
     * runGeneration, so this thread ends even if isRuning is true again. At most every 10 ms it
     * takes the turn, sends the oldest pending write or else the next status read, waits up to
     * 3000 ms for a reply and posts the result to mHandler.
     */
    private void readingThread(){
        final int generation=runGeneration;
        new Thread(){
            @Override
            public void run() {
                long timeout_time=0;
                while (isRuning&&generation==runGeneration){
                    if(System.currentTimeMillis()-lastTime>=10){
                        // The plain check skips the synchronized call while another thread holds
                        // the turn; takeReadTurn makes the final decision.
                        if(!isReading){

                            if(isConnect&&takeReadTurn()){
                                //清空接收缓冲区
                                recivedatas.clear();
                                if(writebuffer.size()>0){

                                    Funvar.WriteFuncode writeFuncode=writebuffer.get(0);
                                    writebuffer.remove(0);
                                    try {
                                        String framesStr=DataProcessing.WriteFramesPrepare(writeFuncode);
                                        myservice.sendMessage(framesStr);
                                        long time=System.currentTimeMillis();
                                        // Polls every 2 ms; on timeout isReading is set false to
                                        // mark no reply for the check below, and it is set false
                                        // again when the turn ends.
                                        while (recivedatas.size()==0){
                                            if(System.currentTimeMillis()-time>3000){
                                                isReading=false;
                                                break;
                                            }
                                            Thread.sleep(2);
                                        }
                                        // A reply arrived: only FramesIsErr returning 0 counts as
                                        // a successful write, anything else shows the failure
                                        // toast.
                                        if(isReading){
                                            Err_Count=0;
                                            String last_recivedata = recivedatas.get(0);
                                            recivedatas.clear();
                                            byte [] last_recivedata_b=DataUtils.hexToByteArray(last_recivedata);
                                            int ErrType= DataProcessing.FramesIsErr(last_recivedata_b);
                                            if (ErrType==0){
                                                mHandler.sendEmptyMessage(WRTIE_Success);
                                            }else{
                                                mHandler.sendEmptyMessage(WRTIE_err);
                                            }
                                        }else{

                                            // Timeout reports are limited to one per 10 s;
                                            // timeout_time starts at 0, so the first timeout is
                                            // reported at once.
                                            if(System.currentTimeMillis()-timeout_time>10000){
                                                mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                timeout_time=System.currentTimeMillis();
                                            }
                                        }

                                    } catch (Exception e) {

                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                }else{
                                    if(readbuffer.size()>0){
                                        Funvar.ReadFuncode readFuncode;

                                        // lastReadNumble picks the status read in round-robin
                                        // order.
                                        readFuncode=readbuffer.get(lastReadNumble);

                                        try {
                                            String str=DataProcessing.ReadFramesPrepare(readFuncode);
                                            myservice.sendMessage(str);
                                            long time=System.currentTimeMillis();
                                            while (recivedatas.size()==0){
                                                if(System.currentTimeMillis()-time>3000){
                                                    isReading=false;
                                                    break;
                                                }
                                                Thread.sleep(1);
                                            }
                                            if(isReading){
                                                Err_Count=0;
                                                String last_recivedata = recivedatas.get(0);
                                                recivedatas.clear();
                                                byte [] last_recivedata_b=DataUtils.hexToByteArray(last_recivedata);
                                                int erType= DataProcessing.FramesIsErr(last_recivedata_b);
                                                if(erType==0){//无错误
                                                    byte[] decaptitating = DataProcessing.FramesDecaptitating(last_recivedata_b);
                                                    // A null frame raises AssertionError, which is an
                                                    // Error rather than an Exception, so the catch below
                                                    // does not take it and it ends this thread.
                                                    if (decaptitating == null) {
                                                        throw new AssertionError();
                                                    }
                                                    // Only a reply whose second byte equals the
                                                    // request's function code is used; otherwise
                                                    // lastReadNumble stays put and the same read is sent
                                                    // next turn.
                                                    if(decaptitating[1]== DataUtils.hexToByte(readFuncode.funCode)){
                                                        int namble=DataUtils.twoByteToInt(DataUtils.hexToByte(readFuncode.funcHigh),
                                                                DataUtils.hexToByte(readFuncode.funcLow));
                                                        // The address is rebuilt from the request's bytes,
                                                        // e.g. funcHigh 72 and funcLow 00 give 0x7200; any
                                                        // other address is consumed without an update.
                                                        switch (namble){
                                                            case 0x1200:

                                                                Funvar.FuncodeState funcodeState=new Funvar.FuncodeState();
                                                                funcodeState.ActualValue= DataProcessing.get17ActualValue(decaptitating);
                                                                funcodeState.funcodeaAttribute= DataProcessing.get17FuncodeaAttribute(decaptitating);
                                                                Message message = new Message();
                                                                message.what=UPDATA_OUTFreq;
                                                                message.obj=funcodeState;
                                                                mHandler.sendMessage(message);
                                                                break;
                                                            case 0x7200:
                                                                Message msg0=new Message();
                                                                msg0.what=IV_currentFault;
                                                                // Bytes 3 and 4 are sign-extended into the int args,
                                                                // so a byte above 0x7F arrives as a negative number.
                                                                msg0.arg1=decaptitating[3];
                                                                msg0.arg2=decaptitating[4];
                                                                mHandler.sendMessage(msg0);
                                                                break;
                                                        }
                                                        // With the two queued reads the index runs 0, 1, 0,
                                                        // 1 and so on.
                                                        lastReadNumble++;
                                                        if(lastReadNumble>=readbuffer.size()){
                                                            lastReadNumble=0;
                                                        }
                                                    }

                                                }

                                            }else {
                                                if(System.currentTimeMillis()-timeout_time>10000&&isRuning){
                                                    mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                    timeout_time=System.currentTimeMillis();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }
                                    }
                                }

                                // Each turn, with or without a reply and even after an exception,
                                // ends by stamping lastTime and releasing the turn, so the dialog
                                // thread can take the next one.
                                lastTime=System.currentTimeMillis();
                                isReading=false;
                            }
                        }
                    }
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
     * Builds the value dialog for the tapped code: a title from the table, a polling thread that
     * keeps the shown value current while connected, and buttons to cancel, open the edit screen,
     * or toggle the code's attention flag. The dialog's views replace the fields
     * UPDATA_Funcode_Value writes to, so only the newest dialog is updated.
     */
    private void showDialog_FuncodeValue(int groupPosition,int childPosition){
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
        View view =getLayoutInflater().inflate(R.layout.layout_dialog_funcode,null);
        tv_dialog_funcodevalue =view.findViewById(R.id.tv_dialog_funcodevalue);
        tv_dialog_unit =view.findViewById(R.id.tv_dialog_unit);
        alertDialog.setView(view);

        // Group and sequence come from the adapter's current lists at the tapped positions, so
        // they match the row the user sees.
        ArrayList<String> groupnumbles=exListViewFuncodes.getGroupnumbles();
        ArrayList<Funvar.DataBasesProperties>[]funCodes =exListViewFuncodes.getFuncodes();
        String groupnumble1=groupnumbles.get(groupPosition);
        String sequenceNumber1=funCodes[groupPosition].get(childPosition).SequenceNumber;
        //获取功能码名称
        {
            SQLUtils.QueryCondition queryCondition1 = new SQLUtils.QueryCondition();
            queryCondition1.selection = "GroupNumble like ? and SequenceNumber like ?";
            queryCondition1.selectionArgs = new String[]{groupnumble1, sequenceNumber1};


            // If no row matches, the title falls back to the group and sequence alone.
            ArrayList<Funvar.DataBasesProperties> properties = SQLUtils.query(database, TableName, queryCondition1);
            if (!properties.isEmpty()) {
                Funvar.DataBasesProperties propertie = properties.get(0);
                alertDialog.setTitle(groupnumble1 + "." + sequenceNumber1 + " " + propertie.FuncName);
            } else {
                alertDialog.setTitle(groupnumble1 + "." + sequenceNumber1);
            }
        }

        // The first character of the group is dropped, e.g. F01 becomes 01, and both parts go
        // through DataUtils.decToHex to form the address bytes; an exception there shows the
        // WrongNumber toast and no polling starts.
        String groupnumble=groupnumble1.substring(1);
        if(isConnect){
            try {
                groupnumble= DataUtils.decToHex(groupnumble);
                String sequenceNumber= DataUtils.decToHex(sequenceNumber1);
                dialogReadFuncode.funCode="17";
                dialogReadFuncode.funcHigh=groupnumble;
                dialogReadFuncode.funcLow=sequenceNumber;
                dialogReadFuncode.numblerHigh="00";
                dialogReadFuncode.numblerLow="01";
                // Set before the thread starts so its loop condition holds on the first pass.
                DialogReading=true;
                new Thread(){
                    @Override
                    public void run() {

                        // Runs while DialogReading and the link both hold; each pass takes the
                        // turn from the request thread, reads with function code 17 and waits up
                        // to 3000 ms, giving up early if the activity pauses.
                        while (DialogReading&&isConnect){
                            if(takeReadTurn()){
                                try {
                                    recivedatas.clear();
                                    String str= DataProcessing.ReadFramesPrepare(dialogReadFuncode);
                                    myservice.sendMessage(str);
                                    long time=System.currentTimeMillis();
                                    boolean haveData=true;
                                    while (recivedatas.size()==0){
                                        if(System.currentTimeMillis()-time>3000){
                                            haveData=false;
                                            break;
                                        }else if(!isRuning){
                                            haveData=false;
                                            break;
                                        }
                                        Thread.sleep(1);
                                    }
                                    // A reply without error becomes an UPDATA_Funcode_Value
                                    // message carrying the decoded value and the attribute used to
                                    // format it.
                                    if(haveData){

                                        String last_recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                        byte [] last_recivedata_b=DataUtils.hexToByteArray(last_recivedata);
                                        int erType= DataProcessing.FramesIsErr(last_recivedata_b);

                                        if(erType==0){//无错误
                                            byte[] decaptitating = DataProcessing.FramesDecaptitating(last_recivedata_b);

                                            Funvar.FuncodeState funcodeState=new Funvar.FuncodeState();
                                            funcodeState.ActualValue= DataProcessing.get17ActualValue(decaptitating);
                                            funcodeState.funcodeaAttribute= DataProcessing.get17FuncodeaAttribute(decaptitating);

                                            Message message = new Message();
                                            message.obj=funcodeState;
                                            message.what=UPDATA_Funcode_Value;
                                            mHandler.sendMessage(message);
                                        }
                                    }else {
                                        // The first missed reply stops the dialog polling and
                                        // shows a single retry toast. A later exception stops the
                                        // loop with break and releases isReading.
                                        if(DialogReading){
                                            DialogReading=false;
                                            Message message=new Message();
                                            message.obj=getString(R.string.ReadFunCodeFailed)+","+getString(R.string.PleaseTryAgain);
                                            message.what=UPDATA_Toast;
                                            mHandler.sendMessage(message);
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message message=new Message();
                                    message.obj=getString(R.string.ReadFunCodeFailed);
                                    message.what=UPDATA_Toast;
                                    mHandler.sendMessage(message);
                                    isReading=false;
                                    break;
                                }
                                // The turn is released after every pass, so the request thread's
                                // status reads continue between dialog reads.
                                isReading=false;

                            }

                            try {

                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            } catch (Exception e) {
                Toast.makeText(this, R.string.WrongNumber00123, Toast.LENGTH_SHORT).show();

                e.printStackTrace();

            }

        }else {
            // Without a link no thread is started and the value field just says not connected.
            tv_dialog_funcodevalue.setText(R.string.NoConnect);
        }
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the polling thread at its next loop check.
                DialogReading=false;
            }
        });
        // The edit screen receives the group and sequence strings exactly as listed.
        alertDialog.setPositiveButton(R.string.Modify2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(getApplicationContext()
                        ,ChangeFuncodeValue_Activity.class);
                intent.putExtra("GroupNumble",groupnumble1);
                intent.putExtra("SequenceNumber",sequenceNumber1);
                startActivity(intent);
            }
        });

        // If no row matches, the neutral button reads QueryFails and isattention stays 0.
        SQLUtils.QueryCondition queryCondition =new SQLUtils.QueryCondition();
        queryCondition.distinct=true;
        queryCondition.colummns=null;
        queryCondition.selection="GroupNumble like ? and SequenceNumber like ?";
        queryCondition.selectionArgs=new String[]{groupnumble1, sequenceNumber1};
        queryCondition.groupBy=null;
        queryCondition.having=null;
        queryCondition.orderBy=null;
        queryCondition.limit=null;
        int isattention=0;
        String isAttention=getString(R.string.QueryFails);
        ArrayList<Funvar.DataBasesProperties>dataBasesPropertiess =SQLUtils.query(database,TableName,queryCondition);
        if(!dataBasesPropertiess.isEmpty()){
            Funvar.DataBasesProperties dataBasesProperties1 =dataBasesPropertiess.get(0);
            isattention= dataBasesProperties1.attention;
            if(isattention==0){
                isAttention=getString(R.string.AddAttention);
            }else{
                isAttention=getString(R.string.RemoveAttention);
            }
        }
        // The flag is captured when the dialog is built, so the button writes its opposite: 0
        // becomes 1 and any non-zero value becomes 0.
        final int finalIsattention = isattention;
        alertDialog.setNeutralButton(isAttention, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues contentValues=new ContentValues();
                if(finalIsattention ==0){
                    contentValues.put("attention",1);
                }else {
                    contentValues.put("attention",0);
                }
                String whereClause="GroupNumble = ? and SequenceNumber = ?";
                String [] whereArgs={groupnumble1, sequenceNumber1};
                // The adapter then reloads from the database and redraws, so the new attention
                // state shows at once.
                database.update(TableName,contentValues,whereClause,whereArgs);
                exListViewFuncodes.updataDatabases();

                exListViewFuncodes.notifyDataSetChanged();
            }
        });

        alertDialog.show();
    }

    @Override
    public void finish() {
        Intent intent=new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }
    /**
     * Navigation buttons open their screens; the query button builds selectionArgs for the mode
     * stored in queryConditionSelect and refreshes the list.
     */
    private class MyonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_goToIOmonitor:
                    Intent intent1 = new Intent(getApplicationContext(),IOMonitor_Activity.class);
                    startActivity(intent1);
                    break;
                case R.id.btn_goTomyFunctionCode:
                    Intent intent2 = new Intent(getApplicationContext(),AttentionFuncodes_Activty.class);
                    startActivity(intent2);
                    break;
                case R.id.btn_goToFaultMessage:
                    Intent intent3 = new Intent(getApplicationContext(),FailureMonitor_Activity.class);
                    startActivity(intent3);
                    break;
                case R.id.imbtn_startQuery:
                    switch (queryConditionSelect){
                        case 0:
                            mHandler.sendEmptyMessage(UPDATA_EX_ListView);
                            break;
                        case 1:
                            // Splits input such as F01.05 into group and sequence LIKE patterns: a
                            // leading f or F becomes %F% (or %f%), up to two digits fill the group
                            // slot, and a dot or a third digit moves to the sequence slot. Traced,
                            // F01.05 gives {F98, F99, %F%01, %05} and 0105 gives {F98, F99, %01,
                            // %05}; any other character marks the input invalid.
                            boolean istrue=true;
                            String input=et_content.getText().toString().trim();
                            if (input.isEmpty()){
                                Toast.makeText(getApplicationContext(), R.string.QueryConditionCannotEmpty,Toast.LENGTH_SHORT).show();
                                break;
                            }
                            {
                                // 将输入拆分为组号与序号两个模糊匹配参数
                                String [] funcode_S=new String[]{"F98","F99","%","%"};
                                byte[]funcode_b=input.getBytes();
                                int j=2;
                                int m=0;
                                for (int i = 0; i < funcode_b.length; i++) {

                                    if(i==0){
                                        if(funcode_b[i]>='0'&&funcode_b[i]<='9'){
                                            m++;
                                            if(m<=2){
                                                funcode_S[j]=funcode_S[j]+(char)funcode_b[i];
                                            }else {
                                                // Stepping i back makes the loop read the same digit
                                                // again into the next slot.
                                                i--;
                                                j++;
                                                m=0;
                                            }

                                        }else if(funcode_b[i]==(int)'f'||funcode_b[i]==(int)'F'){
                                            funcode_S[j]=funcode_S[j]+(char)funcode_b[i]+"%";
                                        }else{
                                            istrue=false;
                                        }
                                    }else {
                                        if(funcode_b[i]==(int)'.'){
                                            j++;
                                            m=0;
                                        }else if(funcode_b[i]>='0'&&funcode_b[i]<='9'){
                                            m++;
                                            if(m<=2){
                                                funcode_S[j]=funcode_S[j]+(char)funcode_b[i];
                                            }else {
                                                i--;
                                                j++;
                                                m=0;
                                            }
                                        }else{
                                            istrue=false;
                                        }
                                    }

                                    // A second dot or a third sequence digit moves j past 3 and
                                    // ends the parse; any remaining characters are ignored.
                                    if(j>3){
                                        break;
                                    }
                                }
                                for (int i = 0; i < funcode_S.length; i++) {
                                    System.out.println(i+":"+funcode_S[i]);
                                }
                                // Invalid input leaves selectionArgs unchanged and only shows a
                                // format toast.
                                if(istrue){
                                    myqueryCondition.selectionArgs=funcode_S;
                                    mHandler.sendEmptyMessage(UPDATA_EX_ListView);
                                }else {
                                    Toast.makeText(getApplicationContext(), R.string.InputFormatError,Toast.LENGTH_SHORT).show();
                                }

                            }

                            break;
                        case 2:
                        case 3:
                            String input1=et_content.getText().toString().trim();
                            if (input1.isEmpty()){
                                Toast.makeText(getApplicationContext(), R.string.QueryConditionCannotEmpty,Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Group and name searches wrap the text in % so it matches anywhere,
                            // e.g. 03 becomes %03%.
                            String content="%"+input1+"%";
                            myqueryCondition.selectionArgs = new String[]{"F98","F99",content};
                            mHandler.sendEmptyMessage(UPDATA_EX_ListView);
                            break;
                    }
                    break;
                case R.id.imbtn_inputFuncodes:
                    Intent intent=new Intent(getApplicationContext(), Funcodes_List_Activity.class);
                    startActivity(intent);
                    break;
            }
        }
    }
    private class MyItemLongListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The flat row is converted to group and child; a group row gives child -1 and does
            // nothing, though the long press is still consumed.
            long packedPosition=exlv_funcodes.getExpandableListPosition(position);
            int groupPosition=ExpandableListView.getPackedPositionGroup(packedPosition);
            int childPosition=ExpandableListView.getPackedPositionChild(packedPosition);
            if(childPosition!=-1){
                ArrayList<String> groupnumbles=exListViewFuncodes.getGroupnumbles();
                String groupnumble1=groupnumbles.get(groupPosition);
                String sequenceNumber1=exListViewFuncodes.getFuncodes()[groupPosition].get(childPosition).SequenceNumber;

                Intent intent=new Intent(getApplicationContext()
                        ,ChangeFuncodeValue_Activity.class);
                intent.putExtra("GroupNumble",groupnumble1);
                intent.putExtra("SequenceNumber",sequenceNumber1);
                startActivity(intent);
            }

            return true;
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            DialogReading=false;
        }
    }
    @Override
    protected void onResume() {
        isRuning=true;
        runGeneration++;
        startReadThread();
        readingThread();
        if(!SQLUtils.isDBIsCreating()){
            mHandler.sendEmptyMessage(UPDATA_EX_ListView);
        }
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Clearing the flag stops the receiver and request threads at their next check and mutes
        // timeout and toast messages.
        isRuning=false;
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // The database is closed and the binding dropped; the worker threads stop through
        // isRuning, which onPause has already cleared.
        database.close();
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
