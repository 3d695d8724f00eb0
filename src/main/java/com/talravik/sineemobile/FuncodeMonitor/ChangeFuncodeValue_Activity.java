/*
 * Shows and edits one drive parameter, named by a group and sequence passed in the starting
 * intent, by pairing a local SQLite row that describes it with live values polled through a bound
 * socket service. onCreate loads the row and, for list parameters, builds the option labels; each
 * onResume starts two background threads. One thread copies replies from the service into a shared
 * buffer and tracks connection changes, while the other sends one frame at a time, with queued
 * writes going before a round-robin of three reads (run state, output frequency, this parameter).
 * Every result goes to a Handler on the main thread, which updates the screen and, on the first
 * live reply for this parameter, stores the device's limits back into the table. Dialog edits only
 * queue a write, which the sending thread carries out and reports through the same Handler.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.app.AlertDialog;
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
import android.text.method.ScrollingMovementMethod;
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
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The screen holds a single parameter for its whole life; a new intent restarts it (see
 * onNewIntent) rather than reloading the state kept in these fields.
 */
public class ChangeFuncodeValue_Activity extends AppCompatActivity {

    final String TAG = "ChangeFuncodeValue";

    /**
     * Opened in onCreate and closed in onDestroy; besides the reads in onCreate, the Handler
     * writes the device's limits into it on the main thread.
     */
    private SQLiteDatabase database;
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    private TextView tv_funcodename;
    private TextView tv_funcodevalue;
    private TextView tv_minvalue;
    private TextView tv_maxvalue;
    private TextView tv_paraSpec;
    private TextView tv_unit;
    private TextView tv_defaulevalue;

    private String GroupNumble;//例：P00或P01
    private String SequenceNumber;//例：0,1,2,3
    /**
     * Hex forms of the group digits and of the sequence number, set by processExtraData and used
     * as the high and low address of every read and write frame for this parameter.
     */
    private String GroupNumble_Hex;
    private String SequenceNumber_Hex;
    //判断当前功能码的属性是否已经更新到数据库
    private boolean HaveUPDATA = false;
    //存储当前机器的工作模式（运行或停机）
    private int RunState = 0;

    private Funvar.FuncodeState thisfuncodeState = new Funvar.FuncodeState();//存储被更改的功能码的信息，主要是被更改功能码的属性及与参数相关参考信息

    /**
     * Table row for this parameter; for DI, DO and AO lists its ParaSpec is replaced by the built
     * option text, and its limits, default, unit and ParaType are overwritten from the first live
     * reply.
     */
    private Funvar.DataBasesProperties myProperties;//数据库中读取的数据

    /**
     * Option labels for the list dialog; the position picked is written as the value, so label i
     * stands for value i.
     */
    private ArrayList<String> myList = new ArrayList<>();

    /**
     * Set when the bind completes and cleared on disconnect; both threads wait until it is
     * non-null, and the Handler calls it on the third timeout.
     */
    private SocketService.mBinder myservice;


    //状态
    private final int IS_Connect = 0;
    /**
     * Message codes for mHandler; one switch dispatches all of them, so the values 0 to 7, 257 and
     * 258 must stay distinct.
     */
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;//数据传输失败
    private final int UPDATA_OUTFreq = 5;
    private final int WRTIE_Succeed = 6;//更改数据成功
    /**
     * Posted both when the socket drops while connected and after three counted timeouts.
     */
    private final int Connect_Err = 7;
    private int Err_Count = 0;//连续通信超时次数，累积达到三次后，通知服务连接异常

    /**
     * These two are kept apart from the 0 to 7 range used by the status codes above.
     */
    private final int UPDATA_CurrentValue = 257;
    private final int UPDATA_Toast = 258;

    //读取机器数据缓冲
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    //写入机器数据数据缓冲
    ArrayList<Funvar.WriteFuncode> writebuffer = new SyncList<>();
    //是否已经发出指令，正在等待接收数据
    private boolean isReading = false;
    //上次读取数据的时间
    private long lastTime = 0;
    //上一次读取读取的指令序号
    private int lastReadNumble = 0;
    //接受到的数据
    private ArrayList<String> recivedatas = new SyncList<>();

    /**
     * Written by the receive thread on each connect or drop and read by the sending thread, which
     * only sends while it is true; onCreate runs before either thread exists, so there it is false
     * and the offline texts are set.
     */
    private boolean isConnect = false;

    /**
     * Cleared in onPause so both loops end; the receive loop checks it alone each pass, the
     * sending loop together with runGeneration.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;

    private String TableName;

    /**
     * Index chosen in the list dialog, preset to the current value, so confirming without a tap
     * writes the current value again.
     */
    private int choice;

    private int Funcode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changefuncode_value);

        // Must run before the title and the queries below, which read GroupNumble and
        // SequenceNumber.
        processExtraData();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(GroupNumble+"."+SequenceNumber);
        }

        Intent startSocketservice = new Intent(ChangeFuncodeValue_Activity.this, SocketService.class);

        // Binding delivers the binder to serviceConnection; starting the service as well keeps it
        // alive when this screen unbinds in onDestroy.
        bindService(startSocketservice, serviceConnection, Context.BIND_AUTO_CREATE);//绑定活动与服务间通信IBinder
        startService(startSocketservice);

        // Database file talravik.db at schema version 14, created or upgraded by MyOpenHelper.
        MyOpenHelper helper = new MyOpenHelper(this, "talravik.db", null, 14);
        database = helper.getReadableDatabase();//不存在则创建

        SharedPreferences configuration = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // The parameter table to read comes from preferences, falling back to the named default
        // table when none is stored.
        TableName = configuration.getString("tablename", "sinee_em730_v100_b00_russian");

        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.colummns = null;
        queryCondition.selection = "GroupNumble = ? and SequenceNumber = ?";
        queryCondition.selectionArgs = new String[]{GroupNumble, SequenceNumber};

        // Exact match on both columns; get(0) needs the table to hold a row for this code, and
        // only the first row is used.
        ArrayList<Funvar.DataBasesProperties> datalist = SQLUtils.query(database, TableName, queryCondition);
        myProperties = datalist.get(0);

        // ParaType "4" marks a list parameter; its options come either from another group's rows
        // or from its own ParaSpec text.
        if (myProperties.ParaType.equals("4")) {//如果是列表类型，则查询变量规格给数组赋值
            switch (myProperties.ParaSpec) {
                // A ParaSpec of exactly "：DI" (full-width colon) means the options are the rows of
                // the DI group; each label is "SequenceNumber：ParaSpec", so a row with sequence 3
                // gives "3：" plus its text, and the shown spec becomes all labels joined by line
                // breaks.
                case "：DI":
                    SQLUtils.QueryCondition queryCondition0 = new SQLUtils.QueryCondition();
                    queryCondition0.distinct = true;
                    queryCondition0.selection = "GroupNumble like ?";
                    queryCondition0.selectionArgs = new String[]{"DI"};
                    StringBuilder dibu = new StringBuilder();
                    datalist = SQLUtils.query(database, TableName, queryCondition0);
                    for (int j = 0; j < datalist.size(); j++) {
                        String mystring = datalist.get(j).SequenceNumber + "：" + datalist.get(j).ParaSpec;
                        myList.add(mystring);
                        dibu.append(mystring).append("\n");
                    }
                    myProperties.ParaSpec = dibu.toString();
                    break;
                // Same as the DI case, built from the DO group.
                case "：DO":
                    SQLUtils.QueryCondition queryCondition1 = new SQLUtils.QueryCondition();
                    queryCondition1.distinct = true;
                    queryCondition1.selection = "GroupNumble like ?";
                    queryCondition1.selectionArgs = new String[]{"DO"};
                    StringBuilder dobu = new StringBuilder();
                    datalist = SQLUtils.query(database, TableName, queryCondition1);
                    for (int j = 0; j < datalist.size(); j++) {
                        String mystring = datalist.get(j).SequenceNumber + "：" + datalist.get(j).ParaSpec;
                        myList.add(mystring);
                        dobu.append(mystring).append("\n");
                    }
                    myProperties.ParaSpec = dobu.toString();
                    break;
                // Same again, built from the AO group.
                case "：AO":
                    SQLUtils.QueryCondition queryCondition2 = new SQLUtils.QueryCondition();
                    queryCondition2.distinct = true;
                    queryCondition2.selection = "GroupNumble like ?";
                    queryCondition2.selectionArgs = new String[]{"AO"};
                    StringBuilder aobu = new StringBuilder();
                    datalist = SQLUtils.query(database, TableName, queryCondition2);
                    for (int j = 0; j < datalist.size(); j++) {
                        String mystring = datalist.get(j).SequenceNumber + "：" + datalist.get(j).ParaSpec;
                        myList.add(mystring);
                        aobu.append(mystring).append("\n");
                    }
                    myProperties.ParaSpec = aobu.toString();
                    break;
                // Any other spec already lists the options one per line, so option i is line i of
                // ParaSpec.
                default:
                    String[] mylist_tem = myProperties.ParaSpec.split("\n");
                    if (mylist_tem.length > 0) {
                        myList.addAll(Arrays.asList(mylist_tem));
                    }
                    break;
            }
        }


        // Views must exist before the texts below are set, and addreadbuffer needs the hex address
        // from processExtraData.
        initview();
        addreadbuffer();
        tv_funcodename.setText(myProperties.FuncName);
        tv_paraSpec.setText(myProperties.ParaSpec);
        // Until the first live reply the limits, unit and default come from the table and the
        // value field shows the not-connected text.
        if (!isConnect) {
            tv_minvalue.setText(myProperties.MinValue);
            tv_maxvalue.setText(myProperties.MaxValue);
            tv_unit.setText(myProperties.Unit);
            tv_defaulevalue.setText(myProperties.DefaultValue);
            tv_funcodevalue.setText(R.string.WiFiNoConnect);
        }

    }

    //查询数据库,datalist.get(0)为查询结果
    private ArrayList<Funvar.DataBasesProperties> queryDataBases(String tablename, SQLiteDatabase database) {

        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.distinct = true;
        queryCondition.colummns = null;
        // Same lookup as onCreate but with LIKE and DISTINCT; with no wildcards LIKE matches the
        // whole value, and in SQLite it ignores ASCII case.
        queryCondition.selection = "GroupNumble like ? and SequenceNumber like ?";
        queryCondition.selectionArgs = new String[]{GroupNumble, SequenceNumber};
        queryCondition.groupBy = null;
        queryCondition.having = null;
        queryCondition.orderBy = null;
        queryCondition.limit = null;

        ArrayList<Funvar.DataBasesProperties> datalist = SQLUtils.query(database, tablename, queryCondition);
        return datalist;
    }

    //UI
    private void initview() {
        //当前故障状态标记
        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        //WIFI连接状态标记
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
        //设备通信故障错误码
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        //机器当前频率
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);
        //功能码名称
        tv_funcodename = (TextView) findViewById(R.id.tv_funcodename);
        //功能码取值
        tv_funcodevalue = (TextView) findViewById(R.id.tv_funcodevalue);
        //功能码取值范围
        tv_minvalue = (TextView) findViewById(R.id.tv_minvalue);
        tv_maxvalue = (TextView) findViewById(R.id.tv_maxvalue);
        //变量定义
        tv_paraSpec = (TextView) findViewById(R.id.tv_paraSpec);
        //单位
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        //出厂设置值
        tv_defaulevalue = (TextView) findViewById(R.id.tv_defaulevalue);
        //添加滚动栏
        tv_paraSpec.setMovementMethod(ScrollingMovementMethod.getInstance());
        //更改功能码取值按钮
        Button btn_changevalue = (Button) findViewById(R.id.btn_changevalue);
        MyonClickListener myonClickListener = new MyonClickListener();
        btn_changevalue.setOnClickListener(myonClickListener);
    }

    //数据缓冲区填入数据（运行状态，频率，当前功能码）
    private void addreadbuffer() {
        //查询机器状态
        Funvar.ReadFuncode mysubstance = new Funvar.ReadFuncode();
        // The order of these three entries is the polling order: run state, frequency, then this
        // parameter; readingThread walks them by lastReadNumble and wraps back to the first.
        mysubstance.funcHigh = "72";
        mysubstance.funcLow = "00";
        mysubstance.funCode = "03";
        mysubstance.numblerHigh = "00";
        mysubstance.numblerLow = "01";
        readbuffer.add(mysubstance);
        //查询频率
        mysubstance = new Funvar.ReadFuncode();
        // Frequency is read with function code 17, the same as this parameter, so both replies are
        // decoded by the same get17 helpers.
        mysubstance.funcHigh = "12";
        mysubstance.funcLow = "00";
        mysubstance.funCode = "17";
        mysubstance.numblerHigh = "00";
        mysubstance.numblerLow = "01";
        readbuffer.add(mysubstance);
        //查询当前功能码
        mysubstance = new Funvar.ReadFuncode();
        // Address of this parameter; when it is 12.00 this entry repeats the frequency read and
        // its reply also takes the frequency branch.
        mysubstance.funcHigh = GroupNumble_Hex;
        mysubstance.funcLow = SequenceNumber_Hex;
        mysubstance.funCode = "17";
        mysubstance.numblerHigh = "00";
        mysubstance.numblerLow = "01";
        readbuffer.add(mysubstance);
    }

    //写入数据到功能码
    private void writeValue() {

        // The table's list marker is checked first, so a list parameter always gets the choice
        // dialog; otherwise the type from the last live reply decides, and a type other than 0, 1
        // or 2 opens nothing.
        if (myProperties.ParaType.equals("4")) {//列表型
            openDialog_List1();
        } else if (1 == thisfuncodeState.funcodeaAttribute.ParaType) {//组合型
            openDialog_Group();
        } else if (thisfuncodeState.funcodeaAttribute.ParaType == 0) {//单值型
            openDialog_Single();
        } else if (2 == thisfuncodeState.funcodeaAttribute.ParaType) {//位型
            openDialog_Bit();
        }
    }

    private void openDialog_List1() {

        // Copied into an array because setSingleChoiceItems takes one.
        final String[] myitems = new String[myList.size()];
        for (int i = 0; i < myList.size(); i++) {
            myitems[i] = myList.get(i);
        }

        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(ChangeFuncodeValue_Activity.this);
        singleChoiceDialog.setTitle(myProperties.FuncName);
        //初始化选项
        choice = (int) thisfuncodeState.ActualValue;
        //第二个参数是默认选项，此处为当前取值（0代表第一项）
        singleChoiceDialog.setSingleChoiceItems(myitems, (int) thisfuncodeState.ActualValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choice = which;
            }
        });
        singleChoiceDialog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is queued when no item is selected.
                if (choice != -1) {
                    String mynumble = String.valueOf(choice);
                    if (mynumble.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.InputCannotEmpty, Toast.LENGTH_SHORT).show();
                    } else {
                        // getInPutVaule_new turns the index into the data string for the frame, or
                        // returns null when it is outside the parameter's range; its first four
                        // characters are split into high and low parts, so "01F4" gives "01" and
                        // "F4".
                        mynumble = DataProcessing.getInPutVaule_new(ChangeFuncodeValue_Activity.this, mynumble, thisfuncodeState.funcodeaAttribute);
                        if (mynumble != null) {//输入参数范围正确
                            Funvar.WriteFuncode mywritestatusetmpt = new Funvar.WriteFuncode();
                            mywritestatusetmpt.funCode = "06";
                            mywritestatusetmpt.funcHigh = GroupNumble_Hex;
                            mywritestatusetmpt.funcLow = SequenceNumber_Hex;
                            mywritestatusetmpt.numbleHigh = mynumble.substring(0, 2);
                            mywritestatusetmpt.numbleLow = mynumble.substring(2, 4);
                            // Only queued; readingThread sends it ahead of any read and reports
                            // the result by toast.
                            writebuffer.add(mywritestatusetmpt);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.OptionOuOfRange, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        singleChoiceDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        singleChoiceDialog.show();

    }

    private void openDialog_Bit() {
        final Type_BitDialog bitDialog = new Type_BitDialog(this, myProperties, thisfuncodeState);
        // Back presses and outside touches do not close it; only the dialog's own buttons dismiss
        // it.
        bitDialog.setCancelable(false);
        Type_BitDialog.OnCenterItemClickListener listener = new Type_BitDialog.OnCenterItemClickListener() {
            @Override
            public void OnCenterItemClick(Type_BitDialog dialog, View view) {
                switch (view.getId()) {
                    case R.id.btn_affirm:

                        TextView tv_userhint = bitDialog.getTv_userhint();
                        // The dialog combines its bit settings into one integer, which is then
                        // range-checked like typed input.
                        int myValue = bitDialog.getBitValue();

                        String mynumble = DataProcessing.getInPutVaule_new(ChangeFuncodeValue_Activity.this, "" + myValue, thisfuncodeState.funcodeaAttribute);
                        if (mynumble != null) {
                            Funvar.WriteFuncode mywritestatusetmpt = new Funvar.WriteFuncode();
                            mywritestatusetmpt.funCode = "06";
                            mywritestatusetmpt.funcHigh = GroupNumble_Hex;
                            mywritestatusetmpt.funcLow = SequenceNumber_Hex;
                            mywritestatusetmpt.numbleHigh = mynumble.substring(0, 2);
                            mywritestatusetmpt.numbleLow = mynumble.substring(2, 4);
                            writebuffer.add(mywritestatusetmpt);
                            // Dismissed only after queuing; an out-of-range value keeps the dialog
                            // open with a hint so it can be corrected.
                            bitDialog.dialogDismiss();
                        } else {//输入参数范围不正确
                            tv_userhint.setText(R.string.InputValueOutOfRange);
                        }

                        break;
                    case R.id.btn_cancel:
                        bitDialog.dialogDismiss();
                        break;
                }
            }
        };
        bitDialog.setOnCenterItemClickListener(listener);
        bitDialog.show();

    }

    private void openDialog_Single() {
        final Type_SingeDialog singeDialog = new Type_SingeDialog(this, myProperties, thisfuncodeState);
        singeDialog.setCancelable(false);
        Type_SingeDialog.OnCenterItemClickListener listener = new Type_SingeDialog.OnCenterItemClickListener() {
            @Override
            public void OnCenterItemClick(Type_SingeDialog dialog, View view) {
                switch (view.getId()) {
                    case R.id.btn_affirm:
                        EditText et_changevalue = singeDialog.getEt_changevalue();
                        TextView tv_userhint = singeDialog.getTv_userhint();
                        // Empty input is refused with a hint before any range check.
                        String mynumble = et_changevalue.getText().toString();
                        if (mynumble.isEmpty()) {
                            tv_userhint.setText(R.string.InputCannotEmpty);
                        } else {
                            mynumble = DataProcessing.getInPutVaule_new(ChangeFuncodeValue_Activity.this, mynumble, thisfuncodeState.funcodeaAttribute);
                            if (mynumble != null) {//输入参数范围正确
                                Funvar.WriteFuncode mywritestatusetmpt = new Funvar.WriteFuncode();
                                mywritestatusetmpt.funCode = "06";
                                mywritestatusetmpt.funcHigh = GroupNumble_Hex;
                                mywritestatusetmpt.funcLow = SequenceNumber_Hex;
                                mywritestatusetmpt.numbleHigh = mynumble.substring(0, 2);
                                mywritestatusetmpt.numbleLow = mynumble.substring(2, 4);
                                writebuffer.add(mywritestatusetmpt);
                                singeDialog.dialogDismiss();
                            } else {//输入参数范围不正确
                                tv_userhint.setText(R.string.InputValueOutOfRange);
                            }
                        }
                        break;
                    case R.id.btn_cancel:
                        singeDialog.dialogDismiss();
                        break;
                }
            }
        };
        singeDialog.setOnCenterItemClickListener(listener);
        singeDialog.show();
    }

    private void openDialog_Group() {
        final Type_GroupDialog groupDialog = new Type_GroupDialog(this, myProperties, thisfuncodeState);
        //设置点击返回键和边缘，Dialog不消失
        groupDialog.setCancelable(false);
        Type_GroupDialog.OnCenterItemClickListener listener = new Type_GroupDialog.OnCenterItemClickListener() {
            @Override
            public void OnCenterItemClick(Type_GroupDialog dialog, View view) {
                switch (view.getId()) {
                    case R.id.btn_affirm:
                        EditText[] editTextID = groupDialog.getEditTextID();
                        TextView tv_userhint = groupDialog.getTv_userhint();
                        boolean mybool = true;
                        String mynumble1 = "";
                        // The five fields are joined in order into one string, so fields 1, 0, 2,
                        // 0, 3 give "10203"; the first empty field stops the loop and shows a hint
                        // instead.
                        for (int i = 0; i < 5; i++) {
                            String tem = editTextID[i].getText().toString();
                            if (tem.isEmpty()) {
                                tv_userhint.setText(R.string.InputCannotEmpty);
                                mybool = false;
                                break;
                            } else {
                                mynumble1 = mynumble1 + tem;
                            }
                        }
                        if (mybool) {
                            // This dialog converts with getInPutVaule rather than
                            // getInPutVaule_new, and the result is split into high and low parts
                            // the same way.
                            mynumble1 = DataProcessing.getInPutVaule(ChangeFuncodeValue_Activity.this, mynumble1, thisfuncodeState.funcodeaAttribute);
                            Funvar.WriteFuncode mywritestatusetmpt = new Funvar.WriteFuncode();
                            mywritestatusetmpt.funCode = "06";
                            mywritestatusetmpt.funcHigh = GroupNumble_Hex;
                            mywritestatusetmpt.funcLow = SequenceNumber_Hex;
                            mywritestatusetmpt.numbleHigh = mynumble1.substring(0, 2);
                            mywritestatusetmpt.numbleLow = mynumble1.substring(2, 4);
                            writebuffer.add(mywritestatusetmpt);
                            groupDialog.dialogDismiss();
                        }
                        break;
                    case R.id.btn_cancel: {
                        groupDialog.dialogDismiss();
                        break;
                    }
                }
            }
        };

        groupDialog.setOnCenterItemClickListener(listener);
        groupDialog.show();
    }

    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A click within 1000 ms of the previous one is ignored.
            if (!ButtonUtils.isNotFastDoubleClick(1000)) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_changevalue: {
                    if (isConnect) {
                        // Operation 0 may be written at any time, 1 only while RunState is 0 or 6,
                        // and 2 never; RunState is the last value from the run-state read and
                        // stays 0 until one arrives.
                        if (thisfuncodeState.funcodeaAttribute.Operation == 0) {//可读可写型 0：可读可写型 ， 1：停机可写型 ，  2 ：仅读型
                            writeValue();
                        } else if (1 == thisfuncodeState.funcodeaAttribute.Operation) {//停机可写型
                            if (RunState == 0 || 6 == RunState) {
                                writeValue();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), R.string.ParameterRunReadOnlyAndVannotModified, Toast.LENGTH_SHORT).show();
                            }
                        } else if (2 == thisfuncodeState.funcodeaAttribute.Operation) {//仅读型
                            Toast.makeText(getApplicationContext(), R.string.ParameterReadOnlyAndVannotModified, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.CannotModify), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }

    /*-----------------------------------活动和服务绑定通信----------------------------------*/

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both threads wait for this assignment before using the service.
            myservice = (SocketService.mBinder) service;//service 实质上是 IBinder对象，强转为SocketService.mBinder
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };

    /*-----------------------------------顶部菜单栏----------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // The up arrow closes this screen; the other two items open the WiFi and fault screens
            // on top of it.
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.item_wificonnect:
                intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /*-----------------------------------UI更新线程----------------------------------*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Posted by the receive thread when the socket goes from closed to open.
                case IS_Connect: {//更新连接图标为已连接状态

                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                }

                case IS_NotConnect: {

                    // Posted when the service asks for the socket to close, after which the
                    // receive thread has ended.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                }

                case IV_currentFault: {

                    // The no-fault look needs arg1 to be 0 and arg2 to differ from 6, the value of
                    // WRTIE_Succeed; arg2 is also kept as RunState for the write permission check.
                    if (0 == msg.arg1 && WRTIE_Succeed != msg.arg2) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    RunState = msg.arg2;
                    break;
                }

                case Connect_Err: {

                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                }

                case RECEIVE_timeout:

                    // Timeouts arriving after onPause are neither shown nor counted.
                    if (isRuning) {
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();

                        Err_Count++;
                        if (Err_Count >= 3) {//连续通信超时达到三次后，通知服务连接异常
                            Err_Count = 0;
                            // Tells the service the link failed and shows the connection error;
                            // the count restarts, so the next alarm again needs three timeouts.
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;

                case WRTIE_err:
                    Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_LONG).show();
                    break;

                case UPDATA_OUTFreq:
                    Funvar.FuncodeState myState1 = (Funvar.FuncodeState) msg.obj;

                    // Decimal places come from the attributes decoded out of the reply.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(myState1.funcodeaAttribute.Dotbits);

                    tv_currentFreq.setText(df.format(myState1.ActualValue));

                    //若当前功能码即为频率功能码，则同时更新界面
                    if ("12".equals(GroupNumble_Hex) && "00".equals(SequenceNumber_Hex)) {
                        thisfuncodeState = myState1;
                        mHandler.sendEmptyMessage(UPDATA_CurrentValue);
                    }
                    break;

                case WRTIE_Succeed:
                    Toast.makeText(getApplicationContext(), R.string.DataWrittenSuccessfully, Toast.LENGTH_LONG).show();
                    break;

                case UPDATA_CurrentValue:

                    // Value, limits and factory value all use the same decimal places from the
                    // reply.
                    DecimalFormat df1 = DataProcessing.get17DecimalFormat(thisfuncodeState.funcodeaAttribute.Dotbits);

                    String actualValue = df1.format(thisfuncodeState.ActualValue);
                    String Min_Value = df1.format(thisfuncodeState.funcodeaAttribute.Min);
                    String Max_Value = df1.format(thisfuncodeState.funcodeaAttribute.Max);
                    String Factory_Value = df1.format(thisfuncodeState.funcodeaAttribute.FactoryValue);

                    tv_funcodevalue.setText(actualValue);
                    tv_minvalue.setText(Min_Value);
                    tv_maxvalue.setText(Max_Value);
                    tv_defaulevalue.setText(Factory_Value);
                    tv_unit.setText(thisfuncodeState.funcodeaAttribute.Unit);

                    // Runs once per screen: the device's limits, default and unit replace the
                    // table's, both in memory and in the row, so a later offline visit shows them.
                    if (!HaveUPDATA) {
                        myProperties.MaxValue = Max_Value;
                        myProperties.MinValue = Min_Value;
                        myProperties.DefaultValue = Factory_Value;
                        myProperties.Unit = thisfuncodeState.funcodeaAttribute.Unit;

                        // A device type of 0 does not overwrite a stored "4", so list parameters
                        // keep their choice dialog; any other type replaces it, and only in
                        // memory, since the row update below has no ParaType column.
                        if (0 == thisfuncodeState.funcodeaAttribute.ParaType) {
                            if (!myProperties.ParaType.equals("4")) {
                                myProperties.ParaType = (int) thisfuncodeState.funcodeaAttribute.ParaType + "";
                            }
                        } else {
                            myProperties.ParaType = (int) thisfuncodeState.funcodeaAttribute.ParaType + "";
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("MinValue", Min_Value);
                        cv.put("MaxValue", Max_Value);
                        cv.put("DefaultValue", Factory_Value);
                        cv.put("Unit", thisfuncodeState.funcodeaAttribute.Unit);

                        String whereClause = "GroupNumble = ? and SequenceNumber = ?";
                        String[] whereArgs = {GroupNumble, SequenceNumber};
                        // The row is matched by the original group and sequence text, as in
                        // onCreate.
                        database.update(TableName, cv, whereClause, whereArgs);

                        HaveUPDATA = true;
                    }
                    break;
                case UPDATA_Toast:
                    // Shows the text carried in obj.
                    String mystring = msg.obj.toString();
                    Toast.makeText(getApplicationContext(), mystring, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    //--------读取数据线程---------------------

    //将接收到的数据放到缓冲区
    private void startReadThread() {

        new Thread() {
            @Override
            public void run() {

                // Waits in 5 ms steps for the bind; until it completes no replies can be
                // collected.
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Runs until the service asks for the socket to close or until onPause clears
                // isRuning.
                while (!myservice.socketIsNeedclose()) {

                    if (myservice.socketIsclose1()) {//连接对象断开连接
                        // Only changes of state post a message, so the icon is not reset on every
                        // 5 ms pass.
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

                    if (!isRuning) {
                        break;
                    }

                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each character from 0 to 255 to one byte unchanged,
                            // so the service's text becomes the raw frame, stored as hex; if that
                            // charset is unavailable the text is stored as it is.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String mystringdata = DataUtils.bytesToHexString(data);
                            recivedatas.add(mystringdata);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            recivedatas.add(recivedata);
                        }
                    }
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After a close request the screen shows disconnected; a pause ends the loop
                // without posting.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    //数据发送线程
    private void readingThread() {
        // Captured now so that after the next onResume raises runGeneration this thread ends, even
        // if isRuning went back to true before it noticed the pause.
        final int generation = runGeneration;

        new Thread() {
            @Override
            public void run() {
                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {
                    //距上次通信超过10ms，不处于等待接收数据状态，并且已连接，则执行
                    if (System.currentTimeMillis() - lastTime >= 10 && !isReading && isConnect) {


                        // Old replies are dropped so the reply awaited below belongs to this
                        // request.
                        recivedatas.clear();

                        isReading = true;
                        // Queued writes go before reads, oldest first, one per cycle.
                        if (writebuffer.size() > 0) {//若写入缓冲区中有待写入的数据，则写入数据
                            Funvar.WriteFuncode myfuncode = writebuffer.get(0);
                            writebuffer.remove(0);
                            try {
                                String mywritedata = DataProcessing.WriteFramesPrepare(myfuncode);//将数据转化为发送帧
                                myservice.sendMessage(mywritedata);

                                long temptime1 = System.currentTimeMillis();
                                // Polls for up to 3000 ms; on timeout isReading is cleared, and
                                // the check below uses it as the failure flag.
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis() - temptime1 > 3000) {//如果超过3000ms没有接收到数据，则输出提示错误
                                        isReading = false;
                                        break;
                                    }
                                    sleep(2);
                                }

                                if (isReading) {//已接收到接收数据并且没有超时
                                    Err_Count = 0;

                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    // Frame validity alone decides success; a result of 0 from
                                    // FramesIsErr counts as written.
                                    if (DataProcessing.FramesIsErr(recdata_byte) == 0) {
                                        mHandler.sendEmptyMessage(WRTIE_Succeed);//发送更新数据成功消息
                                    } else {
                                        mHandler.sendEmptyMessage(WRTIE_err);//发送更新数据失败消息
                                    }

                                } else {
                                    // Timeout messages are limited to one per 10 s per thread;
                                    // timeout_time starts at 0, so the first posts at once, and
                                    // with three needed for Connect_Err the alarm comes at the
                                    // earliest about 20 s after the first.
                                    if (System.currentTimeMillis() - timeout_time > 10000) {//发送接收超时消息
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception while preparing or sending counts as a failed
                                // write; the item was already removed from the queue, so it is not
                                // tried again.
                                mHandler.sendEmptyMessage(WRTIE_err);//发送更新数据失败消息
                            }
                        } else if (readbuffer.size() > 0) {//写入缓冲区为空，读取缓冲区不为空,则依次访问读取缓冲区并将访问结果转化发送帧
                            // Only the entry at lastReadNumble is read in a cycle.
                            Funvar.ReadFuncode myreadfuncode = readbuffer.get(lastReadNumble);

                            try {
                                String mydata = DataProcessing.ReadFramesPrepare(myreadfuncode);//将数据转化为发送帧
                                myservice.sendMessage(mydata);

                                long temptime1 = System.currentTimeMillis();
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis() - temptime1 > 3000) {//如果超过3000ms没有接收到数据，则输出提示错误
                                        isReading = false;
                                        break;
                                    }
                                    sleep(1);
                                }

                                if (isReading) {//已接收到接收数据并且没有超时
                                    Err_Count = 0;

                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    int isFrameTrue = DataProcessing.FramesIsErr(recdata_byte);


                                    if (isFrameTrue == 0) {//对数据进行处理并显示
                                        recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                        if (recdata_byte == null) {
                                            throw new AssertionError();
                                        }
                                        byte funcode_goal = DataUtils.hexToByte(myreadfuncode.funCode);

                                        // After FramesDecaptitating, byte 1 must equal the
                                        // requested function code; otherwise lastReadNumble stays
                                        // put and the same entry is read next cycle.
                                        if (recdata_byte[1] == funcode_goal) {//功能码正确
                                            // The two address bytes form one number, so "72" and
                                            // "00" give 0x7200, which routes the reply.
                                            int funcodenumer = DataUtils.twoByteToInt(DataUtils.hexToByte(myreadfuncode.funcHigh), DataUtils.hexToByte(myreadfuncode.funcLow));

                                            switch (funcodenumer) {
                                                case 0x7200://运行状态

                                                    Message msg0 = new Message();
                                                    msg0.what = IV_currentFault;
                                                    // Bytes 3 and 4 become arg1 and arg2, which the
                                                    // Handler treats as the fault indicator and the run
                                                    // state.
                                                    msg0.arg1 = recdata_byte[3];
                                                    msg0.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg0);

                                                    break;
                                                case 0x1200://频率

                                                    // A new object for each reply, since the Handler may
                                                    // keep it as thisfuncodeState.
                                                    Funvar.FuncodeState myState = new Funvar.FuncodeState();
                                                    myState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    myState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                    Message msg1 = new Message();
                                                    msg1.what = UPDATA_OUTFreq;
                                                    msg1.obj = myState;
                                                    mHandler.sendMessage(msg1);


                                                    break;
                                                default:
                                                    //当前功能码，发送更新界面的消息
                                                    thisfuncodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    thisfuncodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                    mHandler.sendEmptyMessage(UPDATA_CurrentValue);

                                                    break;
                                            }
                                            //更新读取缓冲区首地址
                                            lastReadNumble++;
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }

                                } else {
                                    // Same 10 s limit as in the write path, and skipped once the
                                    // screen is paused.
                                    if (System.currentTimeMillis() - timeout_time > 10000&&isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                // Read errors are dropped; the cycle ends normally and the same
                                // entry is tried again.
                                e.printStackTrace();
                            }
                        }
                        // Ends the exchange, answered or timed out, so the 10 ms gap counts from
                        // here and the next exchange may begin.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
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


    @Override
    public void finish() {
        super.finish();
    }


    private void processExtraData() {
        Intent intent = getIntent();
        GroupNumble = intent.getStringExtra("GroupNumble");
        SequenceNumber = intent.getStringExtra("SequenceNumber");
        // The first character of the group is dropped before conversion, so "P01" gives "01",
        // while the sequence is converted as given; both extras must be present.
        String GroupNumble_Decimal = GroupNumble.substring(1);
        GroupNumble_Hex = DataUtils.decToHex(GroupNumble_Decimal);
        SequenceNumber_Hex = DataUtils.decToHex(SequenceNumber);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processExtraData();
        // The title, properties, texts and polled address all came from the old code in
        // onCreate, so the screen starts again for the new one. finish() goes first, so the
        // start is not delivered back here.
        finish();
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // isRuning is set before the threads start so their loops do not exit at once, and
        // runGeneration rises so the previous sending thread ends.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops both loops; a write still in writebuffer stays queued and is sent after the screen
        // resumes.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches bindService in onCreate; the service keeps running because it was also started.
        ChangeFuncodeValue_Activity.this.unbindService(serviceConnection);
        database.close();

        super.onDestroy();
    }
}
