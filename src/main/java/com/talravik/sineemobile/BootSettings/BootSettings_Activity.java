/*
 * Guides the user through a four-page setup of a drive controller reached through the bound
 * SocketService: page 0 picks a system macro, page 1 holds motor data, page 2 holds frequency
 * limits and fault action bits, and page 3 holds common run parameters. A receive thread copies
 * reply frames from the service into recivedatas as hex text and tracks the connection state. A
 * request thread sends at most one frame at a time, taking queued writes before reads, and waits
 * up to 3 s for each reply. Parsed reads fill the FuncodeState arrays, and they reach the widgets
 * only through mHandler messages. Writes are built from widget values plus the register addresses
 * and attributes of earlier reads, so a page's reads must be queued before its writes are built;
 * showProgressDialog runs the write, re-read and write sequence on a worker thread.
 */
package com.talravik.sineemobile.BootSettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.CommunicationsGiven.CommunicationsGiven_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.Macro.ExListViewAdapter_macro;
import com.talravik.sineemobile.Macro.Macro_Activity;
import com.talravik.sineemobile.Macro.SystemMacro;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.EditInputFilter;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.Funvar.FuncodeState;
import com.talravik.sineemobile.Utils.Funvar.ReadFuncode;
import com.talravik.sineemobile.Utils.Funvar.WriteFuncode;
import com.talravik.sineemobile.Utils.InPutVavleState;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;
import com.talravik.sineemobile.self_learning.Self_Learning_1_Activity;
import com.talravik.sineemobile.service.SocketService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fields below are shared by the UI thread, the receive thread, the request thread and the
 * progress worker; the three request lists are SyncList instances, and isRuning and runGeneration
 * are volatile.
 */
public class BootSettings_Activity extends AppCompatActivity {
    /**
     * The fault icon and fault text are set by the IV_currentFault, Connect_Err and IS_NotConnect
     * messages; tv_currentFreq shows the formatted output frequency.
     */
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    /**
     * Opened in onCreate and closed in onDestroy; it and TableName are handed to the macro list
     * adapter.
     */
    private SQLiteDatabase database;
    private String TableName;

    private ViewPager viewPager;
    /**
     * Index of the page now shown, 0 to 3; onPageSelected and processExtraData set it, and the
     * next button, the page icons and onResume read it.
     */
    private int Pages = 0;
    /**
     * Group position of the expanded macro; writeView0Parameters maps it to the values written for
     * the macro register and its sub-option register.
     */
    private int selectMacro = 0;
    /**
     * Last reply for the macro selection register 1000; UPDATA_Select reads its ActualValue to
     * choose the group to expand.
     */
    private Funvar.FuncodeState macroFuncodeState = new Funvar.FuncodeState();
    private ArrayList<View> pageview = new ArrayList<>();
    private ArrayList<EditText> view1_editTexts = new ArrayList<>();
    private ArrayList<TextView> view1_textViews = new ArrayList<>();
    private ArrayList<Spinner> view1_Spinners = new ArrayList<>();
    /**
     * One state per page 1 register, in the order of addView1ReadBuffer: index 0 is the motor type
     * spinner, 1 to 5 match view1_editTexts, 6 is the connection spinner.
     */
    private FuncodeState[] view1_funcodeStates = new FuncodeState[7];
    private ArrayList<EditText> view2_editTexts = new ArrayList<>();
    private ArrayList<TextView> view2_textViews = new ArrayList<>();
    private ArrayList<Spinner> view2_Spinners = new ArrayList<>();
    /**
     * Five page 2 registers: indexes 0 to 2 back the frequency fields, while 3 and 4 hold the
     * packed fault action bits.
     */
    private FuncodeState[] view2_funcodeStates = new FuncodeState[5];
    /**
     * One 0 or 1 entry per fault spinner, in view2_Spinners order; entries 0 to 7 pack into state
     * 3 and entries 8 to 11 into state 4.
     */
    private byte[] FaultActions = new byte[12];
    private ArrayList<EditText> view3_editTexts = new ArrayList<>();
    private ArrayList<TextView> view3_textViews = new ArrayList<>();
    private ArrayList<Spinner> view3_Spinners = new ArrayList<>();
    /**
     * Eight page 3 registers: 0 and 1 back the acceleration and deceleration fields, 2 to 7 match
     * view3_Spinners 0 to 5.
     */
    private FuncodeState[] view3_funcodeStates = new FuncodeState[8];
    /**
     * Selected position of each page 3 spinner; writeView3Parameters sends these values rather
     * than reading the spinners.
     */
    private byte[] view3_Spinners_value = new byte[6];
    /**
     * Stays 0 until the UPDATA_ProductVersion2 message stores the read value;
     * showProgressDialog(2) polls it to end its wait.
     */
    private int ProductVersion2 = 0;

    /**
     * Spinner positions for motor type and connection; they are written as the raw values of page
     * 1 states 0 and 6.
     */
    private int MotorType = 0;
    private int MotoConn = 0;

    ImageView iv_goToView0;
    ImageView iv_goToView1;
    ImageView iv_goToView2;
    ImageView iv_goToView3;
    /**
     * Serves the views kept in pageview, so a page keeps its widgets and entered values while the
     * user pages back and forth.
     */
    AdapterViewpager mPagerAdapter = new AdapterViewpager();

    /**
     * What codes handled by mHandler; the small values and the 0x10x values share one switch, so
     * each must stay distinct.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    private int Err_Count = 0;//通信错误计数，通信错误的阈值用于控制报警
    private final int UPDATA_View1 = 0x101;
    private final int UPDATA_View2 = 0x102;
    private final int UPDATA_View3 = 0x103;
    private final int UPDATA_Select = 0x104;
    private final int SHOW_TOAST = 0x105;
    private final int UPDATA_ProductVersion2 = 0x108;

    //为true时读取的参数不更新控件
    private boolean UpdataAttr;

    //通讯变量
    private boolean isConnect;
    /**
     * Set by the request thread while a request is in flight; its wait loops also clear it on a 3
     * s timeout and then use it as the reply-received flag.
     */
    private boolean isReading;
    /**
     * Time the last request ended; the request thread waits at least 10 ms after it before
     * starting the next one.
     */
    private long lastTime;
    /**
     * Position in readbuffer of the next read; advanced after each matched reply and wrapped to 0
     * past the end.
     */
    private int lastReadNumble;
    /**
     * Cleared by onPause so both polling loops stop on their next pass and timeout toasts are not
     * shown; set again in onResume.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;
    /**
     * Reply frames as hex text; the receive thread appends them, and the request thread reads the
     * first one and clears the list.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    ArrayList<ReadFuncode> readbuffer = new SyncList<>();//读缓存区,刷新只读的参数
    ArrayList<WriteFuncode> writebuffer = new SyncList<>();//写缓存区

    //系统宏
    ExListViewAdapter_macro adapter_macro;
    ExpandableListView exlv_mecro;
    /**
     * Kept as a field so UPDATA_ProductVersion2 can append a drive mode to the page 3 drive mode
     * spinner.
     */
    ArrayAdapter<String> driveModeAdapter;

    /**
     * Binder of SocketService; it is null until onServiceConnected runs, which is why the receive
     * thread polls for it before its loop.
     */
    private SocketService.mBinder myservice;

    /**
     * Order matters: initview creates the FuncodeState objects that addView1ReadBuffer writes
     * into, so it must run before processExtraData. The buffers filled here are drained by the
     * threads that onResume starts afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bootsettings);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The service is both bound, to obtain its binder, and started, so it keeps running after
        // unbindService in onDestroy.
        Intent intent = new Intent(BootSettings_Activity.this, SocketService.class);
        //开启后台服务
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);

        // 数据库连接
        MyOpenHelper myOpenHelper = new MyOpenHelper(this, "talravik.db", null, 14);
        // The helper's version number 14 is passed to SQLiteOpenHelper, which runs its create or
        // upgrade logic when the stored database version differs.
        database = myOpenHelper.getReadableDatabase();
        // The parameter table name comes from shared preferences, with a fixed default when none
        // has been saved.
        TableName = getSharedPreferences("configuration", MODE_PRIVATE).getString("tablename", "sinee_em730_v100_b00_russian");
        initview();

        //启动需要检测的下位机参数
        addreadbuffer();
        //启动宏参数的读
        addView0ReadBuffer();

        //提示跳转窗口
        startLearningDialog();

        //解析附带的数据
        processExtraData();
    }

    /**
     * Reads the intent that launched the activity, and after onNewIntent the newer one.
     * HaveLearned moves to page 1 and queues its reads; otherwise a ComeFrom of Macro returns to
     * page 0 and re-reads the macro; any other intent leaves the page unchanged.
     */
    private void processExtraData() {
        Intent fromIntent = getIntent();
        boolean HaveLearned = fromIntent.getBooleanExtra("HaveLearned", false);
        //上一步变频器已完成自学习
        if (HaveLearned) {
            // Pages is also set directly, so the next button and onResume see page 1 even before
            // any page change callback runs.
            viewPager.setCurrentItem(1);
            Pages = 1;
            addView1ReadBuffer();
        } else {
            // getStringExtra may return null; comparing with the literal first keeps a missing
            // extra from throwing.
            String comefrom = fromIntent.getStringExtra("ComeFrom");
            //若来自系统宏
            if ("Macro".equals(comefrom)) {
                viewPager.setCurrentItem(0);
                this.Pages = 0;
                addView0ReadBuffer();
            }
        }
    }

    /**
     * 网络未连接提示窗口
     */
    private void startNoVonnectDialog() {
        // Offers only a quit button, which calls the overridden finish and so returns to the main
        // menu.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);//创建Diablog对象
        alterDiaglog.setTitle(R.string.WiFiNoConnect);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setMessage(getString(R.string.CheckNet));
        alterDiaglog.setNegativeButton(R.string.Quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alterDiaglog.show();
    }

    /**
     * 跳转提示窗口
     */
    private void startLearningDialog() {
        // Shown at every onCreate; setCancelable(false) below means the user must press start or
        // cancel to close it.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);//创建Diablog对象
        alterDiaglog.setTitle(R.string.BeginBootSetup);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setMessage(getString(R.string.VFDNeedSafe) + "\n"
                + getString(R.string.MainBootSetupFollows) + "\n"
                + "  " + getString(R.string.macro) + "\n"
                + "  " + getString(R.string.MotorParameters) + "\n"
                + "  " + getString(R.string.ProtectionParameters) + "\n"
                + "  " + getString(R.string.CommonParams));
        alterDiaglog.setPositiveButton(R.string.Start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                //判断网络是否连接，若连接则读取产品版本，否则弹出不连接窗
                if (isConnect) {
                    // One-shot read of register 0C1D with function code 17; the 0x0C1D case of the
                    // request thread routes its reply to UPDATA_ProductVersion2, which may switch
                    // the macro list.
                    ReadFuncode readFuncode = new ReadFuncode();
                    readFuncode.funcHigh = "0C";
                    readFuncode.funcLow = "1D";
                    readFuncode.funCode = "17";
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    // Flag 0x01 marks the read as one-shot: the request thread removes it from
                    // readbuffer after its reply is matched.
                    readFuncode.flag = (char) 0x01;
                    readbuffer.add(readFuncode);
                    // Mode 2 keeps a progress dialog up until ProductVersion2 becomes nonzero.
                    showProgressDialog(2);
                } else {
                    // isConnect is maintained by the receive thread, so the check reflects the
                    // socket state when the button is pressed, not when the dialog was built.
                    startNoVonnectDialog();
                }
            }
        });
        alterDiaglog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        //点击Alertdialog以外的地方无效
        alterDiaglog.setCancelable(false);
        alterDiaglog.show();
    }


    /**
     * Finds the shared widgets, gives every button and page icon the same click listener, then
     * inflates the four pages in order so each page's index in pageview equals its page number.
     */
    private void initview() {
        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);
        Button btn_goToRuncontrol = (Button) findViewById(R.id.btn_goToRuncontrol);
        Button btn_goToCommunicationsGiven = (Button) findViewById(R.id.btn_goToCommunicationsGiven);
        Button btn_goToSelf_learning = (Button) findViewById(R.id.btn_goToSelf_learning);
        Button btn_next = (Button) findViewById(R.id.btn_next);
        iv_goToView0 = (ImageView) findViewById(R.id.iv_gonToView0);
        iv_goToView1 = (ImageView) findViewById(R.id.iv_gonToView1);
        iv_goToView2 = (ImageView) findViewById(R.id.iv_gonToView2);
        iv_goToView3 = (ImageView) findViewById(R.id.iv_gonToView3);

        MyonClickListener myonClickListener = new MyonClickListener();
        btn_goToRuncontrol.setOnClickListener(myonClickListener);
        btn_goToCommunicationsGiven.setOnClickListener(myonClickListener);
        btn_goToSelf_learning.setOnClickListener(myonClickListener);
        btn_next.setOnClickListener(myonClickListener);
        iv_goToView0.setOnClickListener(myonClickListener);
        iv_goToView1.setOnClickListener(myonClickListener);
        iv_goToView2.setOnClickListener(myonClickListener);
        iv_goToView3.setOnClickListener(myonClickListener);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        LayoutInflater inflater = getLayoutInflater();
        View view0 = inflater.inflate(R.layout.layout_bootset_view0, null);
        View view1 = inflater.inflate(R.layout.layout_bootset_view1, null);
        View view2 = inflater.inflate(R.layout.layout_bootset_view2, null);
        View view3 = inflater.inflate(R.layout.layout_bootset_view3, null);
        pageview.add(view0);
        pageview.add(view1);
        pageview.add(view2);
        pageview.add(view3);

        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());

        // Each initviewN fills the widget lists and state arrays that the write and update code
        // index by position, so the order of the add calls inside them fixes those indexes.
        initview0(view0);
        initview1(view1);
        initview2(view2);
        initview3(view3);
    }

    private void initview0(View view) {
        Button view0_btn_goToMacro = (Button) view.findViewById(R.id.layout_btn_goToMacro);
        MyonClickListener myonClickListener = new MyonClickListener();
        view0_btn_goToMacro.setOnClickListener(myonClickListener);

        exlv_mecro = (ExpandableListView) view.findViewById(R.id.exlv_mecro);
        // The 730 list is the starting macro list; UPDATA_ProductVersion2 may replace it with the
        // 760 list through adapter_macro.refresh.
        ArrayList<SystemMacro> systemMacros = new SystemMacro().getSystemMacro_730(getApplicationContext());
        adapter_macro = new ExListViewAdapter_macro(systemMacros, database, TableName);
        exlv_mecro.setAdapter(adapter_macro);
        // Group 0 starts expanded, which matches the default selectMacro of 0.
        exlv_mecro.expandGroup(0);
        // Keeps a single group open: expanding a group records it as selectMacro and collapses
        // every other group.
        exlv_mecro.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int group_pos) {
                selectMacro = group_pos;
                for (int i = 0; i < systemMacros.size(); i++) {
                    if (group_pos != i) {
                        if (exlv_mecro.isGroupExpanded(group_pos)) {
                            exlv_mecro.collapseGroup(i);
                        }
                    }
                }
            }
        });
        exlv_mecro.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so tapping the open group does not collapse
                // it and one macro stays chosen; a tap on any other group returns false and lets
                // the list expand it.
                return selectMacro == groupPosition;
            }
        });
    }


    /**
     * Creates the seven page 1 states, links five value fields with their unit labels, and records
     * the two spinner positions in MotorType and MotoConn.
     */
    private void initview1(View view) {
        for (int i = 0; i < view1_funcodeStates.length; i++) {
            view1_funcodeStates[i] = new FuncodeState();
        }

        Button view1_btn_goToLearning = (Button) view.findViewById(R.id.layout_btn_goToLearning);
        MyonClickListener myonClickListener = new MyonClickListener();
        view1_btn_goToLearning.setOnClickListener(myonClickListener);
        EditText et_RatedPower = (EditText) view.findViewById(R.id.et_RatedPower);
        EditText et_RatedVoltage = (EditText) view.findViewById(R.id.et_RatedVoltage);
        EditText et_RatedCurrent = (EditText) view.findViewById(R.id.et_RatedCurrent);
        EditText et_RatedFreq = (EditText) view.findViewById(R.id.et_RatedFreq);
        EditText et_RatedSpeed = (EditText) view.findViewById(R.id.et_RatedSpeed);
        view1_editTexts.add(et_RatedPower);
        view1_editTexts.add(et_RatedVoltage);
        view1_editTexts.add(et_RatedCurrent);
        view1_editTexts.add(et_RatedFreq);
        view1_editTexts.add(et_RatedSpeed);

        TextView tv_unit1 = (TextView) view.findViewById(R.id.tv_unit1);
        TextView tv_unit2 = (TextView) view.findViewById(R.id.tv_unit2);
        TextView tv_unit3 = (TextView) view.findViewById(R.id.tv_unit3);
        TextView tv_unit4 = (TextView) view.findViewById(R.id.tv_unit4);
        TextView tv_unit5 = (TextView) view.findViewById(R.id.tv_unit5);
        view1_textViews.add(tv_unit1);
        view1_textViews.add(tv_unit2);
        view1_textViews.add(tv_unit3);
        view1_textViews.add(tv_unit4);
        view1_textViews.add(tv_unit5);

        // arr1 has three entries and arr2 two, which is why UPDATA_View1 clamps MotorType to 0..2
        // and MotoConn to 0..1 before selecting.
        String[] arr1 = {getString(R.string.OrdinaryAsynchronousMotor),
                getString(R.string.VariableFreqInductionMotor),
                getString(R.string.PermanentMagnetSynchronousMotor)};
        String[] arr2 = {getString(R.string.Y_Shaped), getString(R.string.Δ_Shaped)};


        Spinner Sp_MotorType = (Spinner) view.findViewById(R.id.Sp_selectUpLimitFreq);
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr1);
        Sp_MotorType.setAdapter(arrayAdapter1);
        Sp_MotorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is written as the motor type value by writeView1Parameters, so list
                // order must match the controller's value order.
                MotorType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner Sp_MotoConn = (Spinner) view.findViewById(R.id.Sp_MotoConn);
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr2);
        Sp_MotoConn.setAdapter(arrayAdapter2);
        Sp_MotoConn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MotoConn = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Spinner 0 is motor type and spinner 1 is connection; UPDATA_View1 selects them by these
        // indexes.
        view1_Spinners.add(Sp_MotorType);
        view1_Spinners.add(Sp_MotoConn);
    }

    /**
     * Three frequency fields feed states 0 to 2; twelve fault spinners, each offering 0 or 1,
     * store their position in FaultActions at their list index.
     */
    private void initview2(View view) {
        for (int i = 0; i < view2_funcodeStates.length; i++) {
            view2_funcodeStates[i] = new FuncodeState();
        }

        EditText et_maxFreq = (EditText) view.findViewById(R.id.et_maxFreq);
        EditText et_upLimitFreq = (EditText) view.findViewById(R.id.et_upLimitFreq);
        EditText et_lowerFreq = (EditText) view.findViewById(R.id.et_lowerFreq);
        view2_editTexts.add(et_maxFreq);
        view2_editTexts.add(et_upLimitFreq);
        view2_editTexts.add(et_lowerFreq);

        Spinner Sp_FaultAction_ILP = (Spinner) view.findViewById(R.id.Sp_FaultAction_ILP);
        Spinner Sp_FaultAction_OLP = (Spinner) view.findViewById(R.id.Sp_FaultAction_OLP);
        Spinner Sp_FaultAction_E12 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E12);
        Spinner Sp_FaultAction_E13 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E13);
        Spinner Sp_FaultAction_E14 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E14);
        Spinner Sp_FaultAction_E15 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E15);
        Spinner Sp_FaultAction_E16 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E16);
        Spinner Sp_FaultAction_E21 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E21);
        Spinner Sp_FaultAction_E23 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E23);
        Spinner Sp_FaultAction_E25 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E25);
        Spinner Sp_FaultAction_E27 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E27);
        Spinner Sp_FaultAction_E28 = (Spinner) view.findViewById(R.id.Sp_FaultAction_E28);
        view2_Spinners.add(Sp_FaultAction_ILP);
        view2_Spinners.add(Sp_FaultAction_OLP);
        view2_Spinners.add(Sp_FaultAction_E12);
        view2_Spinners.add(Sp_FaultAction_E13);
        view2_Spinners.add(Sp_FaultAction_E14);
        view2_Spinners.add(Sp_FaultAction_E15);
        view2_Spinners.add(Sp_FaultAction_E16);
        view2_Spinners.add(Sp_FaultAction_E21);
        view2_Spinners.add(Sp_FaultAction_E23);
        view2_Spinners.add(Sp_FaultAction_E25);
        view2_Spinners.add(Sp_FaultAction_E27);
        view2_Spinners.add(Sp_FaultAction_E28);

        // Position 0 shows 0 and position 1 shows 1, so the stored position equals the fault
        // action bit.
        String[] arr2 = {"0", "1"};

        for (int i = 0; i < view2_Spinners.size(); i++) {
            // Captures the loop index for the listener, tying spinner i to FaultActions[i].
            final int Faultcount = i;
            Spinner spinner = view2_Spinners.get(i);
            ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr2);
            spinner.setAdapter(arrayAdapter1);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    FaultActions[Faultcount] = (byte) position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    /**
     * Two time fields feed states 0 and 1; six spinners, each with its own option list, store
     * their position in view3_Spinners_value at the spinner's index.
     */
    private void initview3(View view) {
        for (int i = 0; i < view3_funcodeStates.length; i++) {
            view3_funcodeStates[i] = new FuncodeState();
        }

        EditText et_AccTime1 = (EditText) view.findViewById(R.id.et_AccTime1);
        EditText et_DecTime1 = (EditText) view.findViewById(R.id.et_DecTime1);
        view3_editTexts.add(et_AccTime1);
        view3_editTexts.add(et_DecTime1);

        Spinner Sp_RunDir = (Spinner) view.findViewById(R.id.Sp_RunDir);
        Spinner Sp_FRCtrl = (Spinner) view.findViewById(R.id.Sp_FRCtrl);
        Spinner Sp_DrvMode = (Spinner) view.findViewById(R.id.Sp_DrvMode);
        Spinner Sp_StartMode = (Spinner) view.findViewById(R.id.Sp_StartMode);
        Spinner Sp_StopMode = (Spinner) view.findViewById(R.id.Sp_StopMode);
        Spinner Sp_SpdTorqSel = (Spinner) view.findViewById(R.id.Sp_SpdTorqSel);
        view3_Spinners.add(Sp_RunDir);
        view3_Spinners.add(Sp_FRCtrl);
        view3_Spinners.add(Sp_DrvMode);
        view3_Spinners.add(Sp_StartMode);
        view3_Spinners.add(Sp_StopMode);
        view3_Spinners.add(Sp_SpdTorqSel);

        String[] arr1 = {getString(R.string.SameDirection), getString(R.string.Right_about)};
        String[] arr2 = {getString(R.string.PositiveReverseAllowed), getString(R.string.BanReversal)};
        // The drive mode options are an ArrayList rather than an array, because an ArrayAdapter
        // built on an array cannot grow and UPDATA_ProductVersion2 appends to this one.
        ArrayList<String> arr3 = new ArrayList<>();
        arr3.add(getString(R.string.VF_VVF));
        arr3.add(getString(R.string.SVC));
        String[] arr4 = {getString(R.string.DirectStarting), getString(R.string.SpeedTrackingStart)};
        String[] arr5 = {getString(R.string.DecelerationStop), getString(R.string.FreeStop)};
        String[] arr6 = {getString(R.string.SpeedControl), getString(R.string.TorqueControl)};
        // The switch gives each spinner index its own option list; the index also becomes the slot
        // in view3_Spinners_value.
        for (int i = 0; i < view3_Spinners.size(); i++) {
            final int numble = i;
            Spinner spinner = view3_Spinners.get(i);
            ArrayAdapter<String> arrayAdapter;
            switch (i) {
                case 0:
                    arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr1);
                    spinner.setAdapter(arrayAdapter);
                    break;
                case 1:
                    arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr2);
                    spinner.setAdapter(arrayAdapter);
                    break;
                case 2:
                    driveModeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr3);
                    spinner.setAdapter(driveModeAdapter);
                    break;
                case 3:
                    arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr4);
                    spinner.setAdapter(arrayAdapter);
                    break;
                case 4:
                    arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr5);
                    spinner.setAdapter(arrayAdapter);
                    break;
                case 5:
                    arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr6);
                    spinner.setAdapter(arrayAdapter);
                    break;
                default:
                    // Reached only if more spinners are added to view3_Spinners without a matching
                    // case.
                    throw new IllegalStateException("Unexpected value: " + i);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The stored value is sent as states 2 to 7 by writeView3Parameters, so list
                    // order must match the controller's values.
                    view3_Spinners_value[numble] = (byte) position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    //写入参数确认窗口
    private void startWriteParameters() {
        // Confirmation shown from the last page; start runs mode 0 of showProgressDialog and
        // cancel only closes the dialog.
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);//创建Diablog对象
        alterDiaglog.setTitle(R.string.WhetherWriteParameters);
        alterDiaglog.setIcon(R.drawable.ic_warning);
        alterDiaglog.setMessage(getString(R.string.ParametersOKStartWrite));
        alterDiaglog.setPositiveButton(R.string.Start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(0);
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
     * Maps the chosen macro group to register 1000 and, for groups 3 to 6, a sub-option in
     * register 1B00. Example: group 5 queues 1000 = 3 and then 1B00 = 2; UPDATA_Select performs
     * the reverse mapping.
     */
    private void writeView0Parameters() {
        WriteFuncode writeFuncode = new WriteFuncode();
        writeFuncode.funCode = "06";
        writeFuncode.funcHigh = "10";
        writeFuncode.funcLow = "00";
        // Stays 00 when selectMacro falls outside 0..10.
        String mynumble = "00";
        switch (selectMacro) {
            case 0:
            case 1:
            case 2:
                // Groups 0 to 2 write their own index.
                mynumble = DataUtils.intTohex(selectMacro);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Groups 3 to 6 share macro value 3 and differ only in the sub-option written
                // below.
                mynumble = DataUtils.intTohex(3);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                // Groups 7 to 10 write 4 to 7, closing the gap left by the shared value 3.
                mynumble = DataUtils.intTohex(selectMacro - 3);
                break;
        }
        writeFuncode.numbleHigh = "00";
        writeFuncode.numbleLow = mynumble;
        writebuffer.add(writeFuncode);
        // Queued after the macro write; the request thread sends writes in queue order, so the
        // macro value goes out first.
        if (selectMacro == 3 || selectMacro == 4 || selectMacro == 5 || selectMacro == 6) {
            WriteFuncode writeFuncode1 = new WriteFuncode();
            writeFuncode1.funCode = "06";
            writeFuncode1.funcHigh = "1B";
            writeFuncode1.funcLow = "00";
            // Sub-option is the offset within groups 3 to 6, giving 0 to 3.
            String mynumble1 = DataUtils.intTohex(selectMacro - 3);
            writeFuncode1.numbleHigh = "00";
            writeFuncode1.numbleLow = mynumble1;
            writebuffer.add(writeFuncode1);
        }
    }

    //将页面1的数据编写成报文
    private void writeView1Parameters() {
        // Builds one write per page 1 state, taking the register address and attributes from the
        // last read. getInPutVaule_2 turns the value into four hex digits plus a range state, 1
        // above the maximum and 2 below the minimum. A range problem is toasted through mHandler,
        // but the returned number is still queued.
        WriteFuncode[] writeFuncodes = new WriteFuncode[view1_funcodeStates.length];
        for (int i = 0; i < view1_funcodeStates.length; i++) {
            writeFuncodes[i] = new WriteFuncode();
            writeFuncodes[i].funCode = "06";
            writeFuncodes[i].funcHigh = view1_funcodeStates[i].funcHigh;
            writeFuncodes[i].funcLow = view1_funcodeStates[i].funcLow;
            // Index 0 takes the motor type position, 1 to 5 take the edit texts at i-1, and 6
            // takes the connection position.
            switch (i) {
                case 0:
                    // The spinner position is passed as text, so it goes through the same range
                    // check and encoding as typed values.
                    InPutVavleState inPutVavleState0 = DataProcessing.getInPutVaule_2(getApplicationContext(), "" + MotorType, view1_funcodeStates[i].funcodeaAttribute);
                    assert inPutVavleState0 != null;
                    String mynumble = inPutVavleState0.getNumber();
                    if (inPutVavleState0.getState() == 1) {
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.InputExceedsMaximum);
                        mHandler.sendMessage(msg);
                    } else if (inPutVavleState0.getState() == 2) {
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.InputExceedsMinimum);
                        mHandler.sendMessage(msg);
                    }
                    // The four-character number is split into high byte and low byte text for the
                    // frame.
                    writeFuncodes[i].numbleHigh = mynumble.substring(0, 2);
                    writeFuncodes[i].numbleLow = mynumble.substring(2, 4);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Edit text i-1 matches state i, since state 0 belongs to the motor type
                    // spinner.
                    EditText editText = view1_editTexts.get(i - 1);
                    String mynumble1 = editText.getText().toString().trim();
                    InPutVavleState inPutVavleState = DataProcessing.getInPutVaule_2(getApplicationContext(), mynumble1, view1_funcodeStates[i].funcodeaAttribute);
                    assert inPutVavleState != null;
                    String inPutnumble = inPutVavleState.getNumber();
                    if (inPutVavleState.getState() == 1) {
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.InputExceedsMaximum);
                        mHandler.sendMessage(msg);
                    } else if (inPutVavleState.getState() == 2) {
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.InputExceedsMinimum);
                        mHandler.sendMessage(msg);
                    }
                    writeFuncodes[i].numbleHigh = inPutnumble.substring(0, 2);
                    writeFuncodes[i].numbleLow = inPutnumble.substring(2, 4);
                    break;
                case 6:
                    InPutVavleState inPutVavleState1 = DataProcessing.getInPutVaule_2(getApplicationContext(), "" + MotoConn, view1_funcodeStates[i].funcodeaAttribute);
                    assert inPutVavleState1 != null;
                    String mynumble2 = inPutVavleState1.getNumber();
                    if (inPutVavleState1.getState() == 1) {
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.InputExceedsMaximum);
                        mHandler.sendMessage(msg);
                    } else if (inPutVavleState1.getState() == 2) {
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.InputExceedsMinimum);
                        mHandler.sendMessage(msg);
                    }
                    writeFuncodes[i].numbleHigh = mynumble2.substring(0, 2);
                    writeFuncodes[i].numbleLow = mynumble2.substring(2, 4);
                    break;
            }
            // Each write joins the shared queue at once; the request thread may start sending
            // before the loop ends.
            writebuffer.add(writeFuncodes[i]);
        }
    }

    //将页面2的参数编写成报文
    private void writeView2Parameters() {
        // States 0 to 2 come from the frequency fields; state 3 packs FaultActions 0 to 7 and
        // state 4 packs 8 to 11 into one integer each, passed as decimal text for getInPutVaule_2
        // to encode.
        WriteFuncode[] writeFuncodes = new WriteFuncode[view2_funcodeStates.length];
        for (int i = 0; i < view2_funcodeStates.length; i++) {
            writeFuncodes[i] = new WriteFuncode();
            writeFuncodes[i].funCode = "06";
            writeFuncodes[i].funcHigh = view2_funcodeStates[i].funcHigh;
            writeFuncodes[i].funcLow = view2_funcodeStates[i].funcLow;
            String mynumble;
            if (i < 3) {
                EditText editText = view2_editTexts.get(i);
                mynumble = editText.getText().toString().trim();
            } else if (i == 3) {
                int mynumble_i = 0;
                // Walks from the highest index down, so FaultActions[j] ends up at bit j; for
                // example, entries 0 and 2 set gives binary 101, which is 5.
                for (int j = 7; j >= 0; j--) {
                    // The shifted value is masked to eight bits with bit 0 cleared before the next
                    // entry is ORed in.
                    mynumble_i = mynumble_i << 1 & 0xfe;
                    mynumble_i = mynumble_i | FaultActions[j];
                }
                mynumble = mynumble_i + "";
            } else {
                int mynumble_i = 0;
                // Same packing for entries 11 down to 8: FaultActions[8] lands at bit 0 and
                // FaultActions[11] at bit 3; only entry 9 set gives 2.
                for (int j = 11; j >= 8; j--) {
                    mynumble_i = mynumble_i << 1 & 0xfe;
                    mynumble_i = mynumble_i | FaultActions[j];
                }
                mynumble = mynumble_i + "";
            }
            // The packed values go through the same encoding and range check as the typed fields.
            InPutVavleState inPutVavleState = DataProcessing.getInPutVaule_2(getApplicationContext(), mynumble, view2_funcodeStates[i].funcodeaAttribute);
            assert inPutVavleState != null;
            String inputnumble = inPutVavleState.getNumber();
            if (inPutVavleState.getState() == 1) {
                Message msg = new Message();
                msg.what = SHOW_TOAST;
                msg.obj = getString(R.string.InputExceedsMaximum);
                mHandler.sendMessage(msg);
            } else if (inPutVavleState.getState() == 2) {
                Message msg = new Message();
                msg.what = SHOW_TOAST;
                msg.obj = getString(R.string.InputExceedsMinimum);
                mHandler.sendMessage(msg);
            }
            // As on page 1, a value out of range is still queued after the toast.
            writeFuncodes[i].numbleHigh = inputnumble.substring(0, 2);
            writeFuncodes[i].numbleLow = inputnumble.substring(2, 4);
            writebuffer.add(writeFuncodes[i]);
        }
    }

    //将页面3的参数编写成报文
    private void writeView3Parameters() {
        // States 0 and 1 come from the time fields; states 2 to 7 use the cached spinner positions
        // at i-2.
        WriteFuncode[] writeFuncodes = new WriteFuncode[view3_funcodeStates.length];
        for (int i = 0; i < view3_funcodeStates.length; i++) {
            writeFuncodes[i] = new WriteFuncode();
            writeFuncodes[i].funCode = "06";
            writeFuncodes[i].funcHigh = view3_funcodeStates[i].funcHigh;
            writeFuncodes[i].funcLow = view3_funcodeStates[i].funcLow;
            String mynumble;
            if (i < 2) {
                EditText editText = view3_editTexts.get(i);
                mynumble = editText.getText().toString().trim();
            } else {
                Spinner spinner = view3_Spinners.get(i - 2);
                // Using the cached byte means the value sent is whatever the listener or
                // UPDATA_View3 last stored.
                mynumble = (int) view3_Spinners_value[i - 2] + "";
            }

            // Each value is checked against the attributes of the last page 3 read.
            InPutVavleState inPutVavleState = DataProcessing.getInPutVaule_2(getApplicationContext(), mynumble, view3_funcodeStates[i].funcodeaAttribute);
            assert inPutVavleState != null;
            String inputnumble = inPutVavleState.getNumber();
            if (inPutVavleState.getState() == 1) {
                Message msg = new Message();
                msg.what = SHOW_TOAST;
                msg.obj = getString(R.string.InputExceedsMaximum);
                mHandler.sendMessage(msg);
            } else if (inPutVavleState.getState() == 2) {
                Message msg = new Message();
                msg.what = SHOW_TOAST;
                msg.obj = getString(R.string.InputExceedsMinimum);
                mHandler.sendMessage(msg);
            }
            writeFuncodes[i].numbleHigh = inputnumble.substring(0, 2);
            writeFuncodes[i].numbleLow = inputnumble.substring(2, 4);
            writebuffer.add(writeFuncodes[i]);
        }
    }


    //mode==0，写入全部参数；mode==1，等待写入完成后跳转到自学习界面；mode==2，等待读取到产品版本
    private void showProgressDialog(int mode) {
        // Shows an indeterminate dialog and does the waiting on a new thread so the UI thread
        // stays free; each wait polls every 5 ms, because only the request thread drains the
        // buffers.
        final ProgressDialog progressDialog = new ProgressDialog(BootSettings_Activity.this);
        if (mode == 2) {
            progressDialog.setTitle(getString(R.string.ParameterReading));
            progressDialog.setMessage(getString(R.string.Reading));
        } else {
            progressDialog.setTitle(getString(R.string.ParametersWriting) + "，" + getString(R.string.PleaseWait));
            progressDialog.setMessage(getString(R.string.Writing));
        }
        progressDialog.setIndeterminate(true);
        // The user can cancel the dialog, but the worker thread keeps running and still ends with
        // its toast or starts self-learning.
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Mode 2 only waits; the version read was queued by the caller.
                if (mode == 2) {
                    // Ends only once the handler stores a nonzero product version.
                    while (ProductVersion2 == 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mode == 0) {
                    /**
                     *更新控件操作
                     * 1.写入新控件参数
                     * 2.读取新控件参数并更新显示
                     * 3.写入新控件参数
                     */

                    //1，写入新控件参数
                    writeView0Parameters();
                    writeView1Parameters();
                    writeView2Parameters();
                    writeView3Parameters();
                    // Waits until the request thread has sent every queued write, including any
                    // queued before this call.
                    while (writebuffer.size() > 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //2,读取新控件参数并更新显示
                    UpdataAttr = true;
                    addView0ReadBuffer();
                    addView1ReadBuffer();
                    addView2ReadBuffer();
                    addView3ReadBuffer();
                    // Ends when two entries remain: the fault and frequency reads from
                    // addreadbuffer carry no 0x01 flag and stay, so two left means the one-shot
                    // reads are done.
                    do {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (readbuffer.size() > 2);
                    // Cleared before the second write pass so later reads update the pages again.
                    UpdataAttr = false;
                    //3,写入新控件参数
                    writeView0Parameters();
                    writeView1Parameters();
                    writeView2Parameters();
                    writeView3Parameters();
                    while (writebuffer.size() > 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    //重新读取页3参数
                    addView3ReadBuffer();
                } else {
                    // Mode 1: the caller has queued the page 1 writes, so this only waits for the
                    // queue to empty.
                    while (writebuffer.size() > 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs after any of the three waits ends.
                progressDialog.cancel();
                // Mode 1 opens self-learning tagged as coming from page 1; modes 0 and 2 both end
                // with the written-successfully toast.
                if (mode == 1) {
                    Intent intent = new Intent(getApplicationContext(), Self_Learning_1_Activity.class);
                    intent.putExtra("ComeFrom", "BootSetting_View1");
                    startActivity(intent);
                } else {
                    // Posted to mHandler because a toast cannot be shown from this worker thread.
                    Message message = new Message();
                    message.what = SHOW_TOAST;
                    message.obj = getString(R.string.DataWrittenSuccessfully);
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    //初始化只读缓存区
    private void addreadbuffer() {
        //读取故障状态
        ReadFuncode readFuncode = new ReadFuncode();
        // Fault status uses function code 03, while the other reads in this file use 17.
        readFuncode.funcHigh = "72";
        readFuncode.funcLow = "00";
        readFuncode.funCode = "03";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        // Neither this read nor the frequency read sets flag 0x01, so both stay in readbuffer and
        // are polled in rotation for as long as the threads run.
        readbuffer.add(readFuncode);

        //读取输出频率
        ReadFuncode readFuncode1 = new ReadFuncode();
        readFuncode1.funcHigh = "12";
        readFuncode1.funcLow = "00";
        readFuncode1.funCode = "17";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        // The reply to register 1200 reaches the UI as an UPDATA_OUTFreq message.
        readbuffer.add(readFuncode1);
    }

    //检测0页中的参数
    private void addView0ReadBuffer() {
        //检测系统宏选择
        ReadFuncode funcode0 = new ReadFuncode();
        // Macro selection register 1000 is queued before the sub-option register 1B00, so
        // macroFuncodeState is normally set by the time the 1B00 reply triggers UPDATA_Select.
        funcode0.funCode = "17";
        funcode0.funcHigh = "10";
        funcode0.funcLow = "00";
        funcode0.numblerHigh = "00";
        funcode0.numblerLow = "01";
        funcode0.flag = (char) 0x01;
        readbuffer.add(funcode0);

        //检测宏的子选项
        ReadFuncode funcode1 = new ReadFuncode();
        // Sub-option register 1B00; its reply carries the value that UPDATA_Select adds for macro
        // 3.
        funcode1.funCode = "17";
        funcode1.funcHigh = "1B";
        funcode1.funcLow = "00";
        funcode1.numblerHigh = "00";
        funcode1.numblerLow = "01";
        funcode1.flag = (char) 0x01;
        readbuffer.add(funcode1);
    }

    //检测1页中的参数
    private void addView1ReadBuffer() {
        // Queues registers 0100 to 0106 and records the same addresses in view1_funcodeStates,
        // which writeView1Parameters later reads.
        ReadFuncode[] funcodes = new ReadFuncode[7 + 2];
        for (int i = 0; i < 7; i++) {
            funcodes[i] = new ReadFuncode();
            funcodes[i].funCode = "17";
            funcodes[i].funcHigh = "01";
            // The low byte is built as 0 plus the index, giving 00 to 06; that form only holds
            // while the index stays below 10.
            funcodes[i].funcLow = "0" + i;
            // Setting the address here is what makes writeView1Parameters usable; before the first
            // call the states carry no address.
            view1_funcodeStates[i].funcHigh = "01";
            view1_funcodeStates[i].funcLow = "0" + i;
            funcodes[i].numblerHigh = "00";
            funcodes[i].numblerLow = "01";
            funcodes[i].flag = (char) 0x01;
            readbuffer.add(funcodes[i]);
        }
    }

    //检测2页中的参数
    private void addView2ReadBuffer() {
        // Registers 0010, 0012, 0013, 0713 and 0714 map to states 0 to 4; this order must match
        // the fall-through cases in the request thread, which derive the state index from case
        // position.
        ReadFuncode readFuncode = new ReadFuncode();
        readFuncode.funCode = "17";
        readFuncode.funcHigh = "00";
        readFuncode.funcLow = "10";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readFuncode.flag = (char) 0x01;
        // Each address is copied into its state so writeView2Parameters writes to the register it
        // read.
        view2_funcodeStates[0].funcHigh = readFuncode.funcHigh;
        view2_funcodeStates[0].funcLow = readFuncode.funcLow;
        readbuffer.add(readFuncode);

        ReadFuncode readFuncode1 = new ReadFuncode();
        readFuncode1.funCode = "17";
        readFuncode1.funcHigh = "00";
        readFuncode1.funcLow = "12";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        readFuncode1.flag = (char) 0x01;
        view2_funcodeStates[1].funcHigh = readFuncode1.funcHigh;
        view2_funcodeStates[1].funcLow = readFuncode1.funcLow;
        readbuffer.add(readFuncode1);

        ReadFuncode readFuncode2 = new ReadFuncode();
        readFuncode2.funCode = "17";
        readFuncode2.funcHigh = "00";
        readFuncode2.funcLow = "13";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        readFuncode2.flag = (char) 0x01;
        view2_funcodeStates[2].funcHigh = readFuncode2.funcHigh;
        view2_funcodeStates[2].funcLow = readFuncode2.funcLow;
        readbuffer.add(readFuncode2);

        // 0713 and 0714 hold the packed fault action bits; the 0714 reply, queued last, triggers
        // the page 2 refresh.
        ReadFuncode readFuncode4 = new ReadFuncode();
        readFuncode4.funCode = "17";
        readFuncode4.funcHigh = "07";
        readFuncode4.funcLow = "13";
        readFuncode4.numblerHigh = "00";
        readFuncode4.numblerLow = "01";
        readFuncode4.flag = (char) 0x01;
        view2_funcodeStates[3].funcHigh = readFuncode4.funcHigh;
        view2_funcodeStates[3].funcLow = readFuncode4.funcLow;
        readbuffer.add(readFuncode4);

        ReadFuncode readFuncode5 = new ReadFuncode();
        readFuncode5.funCode = "17";
        readFuncode5.funcHigh = "07";
        readFuncode5.funcLow = "14";
        readFuncode5.numblerHigh = "00";
        readFuncode5.numblerLow = "01";
        readFuncode5.flag = (char) 0x01;
        view2_funcodeStates[4].funcHigh = readFuncode5.funcHigh;
        view2_funcodeStates[4].funcLow = readFuncode5.funcLow;
        readbuffer.add(readFuncode5);
    }

    //检测3页中的参数
    private void addView3ReadBuffer() {
        // Sets all eight addresses in the states first, then queues the reads in state order at
        // the end; 0D00 goes last, and its reply triggers UPDATA_View3.
        ReadFuncode readFuncode = new ReadFuncode();
        readFuncode.funCode = "17";
        readFuncode.funcHigh = "00";
        readFuncode.funcLow = "0E";
        readFuncode.numblerHigh = "00";
        readFuncode.numblerLow = "01";
        readFuncode.flag = (char) 0x01;
        view3_funcodeStates[0].funcHigh = readFuncode.funcHigh;
        view3_funcodeStates[0].funcLow = readFuncode.funcLow;

        ReadFuncode readFuncode1 = new ReadFuncode();
        readFuncode1.funCode = "17";
        readFuncode1.funcHigh = "00";
        readFuncode1.funcLow = "0F";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        readFuncode1.flag = (char) 0x01;
        view3_funcodeStates[1].funcHigh = readFuncode1.funcHigh;
        view3_funcodeStates[1].funcLow = readFuncode1.funcLow;

        ReadFuncode readFuncode2 = new ReadFuncode();
        readFuncode2.funCode = "17";
        readFuncode2.funcHigh = "00";
        readFuncode2.funcLow = "14";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        readFuncode2.flag = (char) 0x01;
        view3_funcodeStates[2].funcHigh = readFuncode2.funcHigh;
        view3_funcodeStates[2].funcLow = readFuncode2.funcLow;

        ReadFuncode readFuncode3 = new ReadFuncode();
        readFuncode3.funCode = "17";
        readFuncode3.funcHigh = "00";
        readFuncode3.funcLow = "15";
        readFuncode3.numblerHigh = "00";
        readFuncode3.numblerLow = "01";
        readFuncode3.flag = (char) 0x01;
        view3_funcodeStates[3].funcHigh = readFuncode3.funcHigh;
        view3_funcodeStates[3].funcLow = readFuncode3.funcLow;

        ReadFuncode readFuncode4 = new ReadFuncode();
        readFuncode4.funCode = "17";
        readFuncode4.funcHigh = "00";
        readFuncode4.funcLow = "01";
        readFuncode4.numblerHigh = "00";
        readFuncode4.numblerLow = "01";
        readFuncode4.flag = (char) 0x01;
        view3_funcodeStates[4].funcHigh = readFuncode4.funcHigh;
        view3_funcodeStates[4].funcLow = readFuncode4.funcLow;

        ReadFuncode readFuncode5 = new ReadFuncode();
        readFuncode5.funCode = "17";
        readFuncode5.funcHigh = "04";
        readFuncode5.funcLow = "00";
        readFuncode5.numblerHigh = "00";
        readFuncode5.numblerLow = "01";
        readFuncode5.flag = (char) 0x01;
        view3_funcodeStates[5].funcHigh = readFuncode5.funcHigh;
        view3_funcodeStates[5].funcLow = readFuncode5.funcLow;

        ReadFuncode readFuncode6 = new ReadFuncode();
        readFuncode6.funCode = "17";
        readFuncode6.funcHigh = "04";
        readFuncode6.funcLow = "13";
        readFuncode6.numblerHigh = "00";
        readFuncode6.numblerLow = "01";
        readFuncode6.flag = (char) 0x01;
        view3_funcodeStates[6].funcHigh = readFuncode6.funcHigh;
        view3_funcodeStates[6].funcLow = readFuncode6.funcLow;

        ReadFuncode readFuncode7 = new ReadFuncode();
        readFuncode7.funCode = "17";
        readFuncode7.funcHigh = "0D";
        readFuncode7.funcLow = "00";
        readFuncode7.numblerHigh = "00";
        readFuncode7.numblerLow = "01";
        readFuncode7.flag = (char) 0x01;
        view3_funcodeStates[7].funcHigh = readFuncode7.funcHigh;
        view3_funcodeStates[7].funcLow = readFuncode7.funcLow;

        // Queue order matters: the page 3 refresh fires on the 0D00 reply, so the earlier
        // registers are read before it in the rotation.
        readbuffer.add(readFuncode);
        readbuffer.add(readFuncode1);
        readbuffer.add(readFuncode2);
        readbuffer.add(readFuncode3);
        readbuffer.add(readFuncode4);
        readbuffer.add(readFuncode5);
        readbuffer.add(readFuncode6);
        readbuffer.add(readFuncode7);
    }


    //线程1：时刻读取网络缓存区数据到recivedatas中
    private void startReadThread() {
        // Receive loop: waits for the binder, then every 5 ms tracks connection changes and copies
        // any new reply into recivedatas as hex text. It ends when the service reports the socket
        // must close or isRuning is false.
        new Thread() {
            @Override
            public void run() {
                // Binding finishes asynchronously after bindService, so the loop polls every
                // millisecond until onServiceConnected sets the binder.
                while (myservice == null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (!myservice.socketIsNeedclose()) {
                    // Connection messages are sent only when the state changes, not on every pass.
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
                    // Checked after the connection update, so a pause stops the loop without
                    // reporting a broken link.
                    if (!isRuning) {
                        break;
                    }
                    // Only a reply the service marks as new is read, so one reply is not stored
                    // twice.
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each char to one byte of the same value, so the
                            // reply string turns back into its original bytes before hex encoding.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(data);
                            recivedatas.add(temp);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // If the charset is unavailable the raw string is stored instead of
                            // hex text.
                            recivedatas.add(recivedata);
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a close request from the service reports a broken link; leaving through
                // isRuning does not.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    //线程2：时刻读取readbuffer中数据，向写入网络写入报文
    private void readingThread() {
        // Captured at start so this thread stops once a later onResume raises runGeneration,
        // leaving only the newest request thread running.
        final int generation = runGeneration;
        new Thread() {
            @Override
            public void run() {
                // Time of the last timeout report; starting at 0 lets the first timeout report at
                // once, and later ones at most every 10 s.
                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {
                    // A new request starts only when connected, with no request in flight and at
                    // least 10 ms since the last one ended.
                    if (System.currentTimeMillis() - lastTime >= 10 && !isReading && isConnect) {
                        // Stale replies are dropped so the next reply read belongs to this
                        // request.
                        recivedatas.clear();
                        //开始读写下位机
                        isReading = true;
                        //优先级1：如果可写缓存区不为空则优先写
                        if (writebuffer.size() > 0) {
                            // Writes take priority over reads; the entry is removed before
                            // sending, so a write that times out or fails is not queued again.
                            WriteFuncode write_funcode = writebuffer.get(0);
                            writebuffer.remove(0);
                            try {
                                //将缓存区中的数据编写成报文
                                String senddata = DataProcessing.WriteFramesPrepare(write_funcode);
                                //发送报文
                                myservice.sendMessage(senddata);
                                //等待应答
                                long timebegin0 = System.currentTimeMillis();
                                while (recivedatas.size() == 0) {
                                    // Waits up to 3000 ms; on timeout isReading is cleared and
                                    // serves as the no-reply marker below.
                                    if (System.currentTimeMillis() - timebegin0 > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                // Any reply, even one with an error code, resets the consecutive
                                // timeout count that the handler uses to force a reconnect.
                                if (isReading) {
                                    Err_Count = 0;
                                    String recdata_string = recivedatas.get(0);
                                    recivedatas.clear();
                                    //成功收到应答，解析报文
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recdata_string);
                                    // A nonzero code from FramesIsErr only shows a failure toast;
                                    // the write is not repeated.
                                    int Err_Code = DataProcessing.FramesIsErr(recdata_byte);
                                    if (Err_Code != 0) {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    // Timeouts are reported at most once every 10 s per thread,
                                    // which limits how fast the handler's count can reach 3.
                                    if (System.currentTimeMillis() - timeout_time > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        //优先级2：若写缓存区空，则检测可读缓存区
                        else if (readbuffer.size() > 0) {
                            // Reads are served round-robin from lastReadNumble and are not removed
                            // before sending, unlike writes.
                            final ReadFuncode read_funcode = readbuffer.get(lastReadNumble);
                            //构造Forams,添加校验码并发送
                            try {
                                String senddata = DataProcessing.ReadFramesPrepare(read_funcode);
                                myservice.sendMessage(senddata);
                                //等待收数据
                                long timebegin0 = System.currentTimeMillis();
                                // Same 3000 ms reply window as for writes, polled every
                                // millisecond.
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis() - timebegin0 > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }
                                if (isReading) {
                                    Err_Count = 0;
                                    String recdata_string = recivedatas.get(0);
                                    recivedatas.clear();
                                    // Only the first stored reply is used; the clear before
                                    // sending ensures it came after this request.
                                    byte[] recdata_byte = DataUtils.hexToByteArray(recdata_string);
                                    int Err_Code = DataProcessing.FramesIsErr(recdata_byte);
                                    //接收到的数据没有错误，则读取数据
                                    if (Err_Code == 0) {
                                        //报文去头解析
                                        recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                        assert recdata_byte != null;
                                        // The reply is matched by the function code in its second
                                        // byte after the header is stripped; on a mismatch, an
                                        // error code or a timeout lastReadNumble is not advanced,
                                        // so the same read is sent again.
                                        if (recdata_byte[1] == DataUtils.hexToByte(read_funcode.funCode)) {
                                            // The two address bytes form one integer key; high 07
                                            // and low 13 give 0x0713.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(read_funcode.funcHigh), DataUtils.hexToByte(read_funcode.funcLow));
                                            int numble = 0;
                                            // The state index comes from fall-through: every case
                                            // from the matched label down to the group's last case
                                            // adds one to numble, and the slot is array length
                                            // minus numble. Example: 0x000E passes eight
                                            // increments, 8 - 8 = slot 0; 0x0D00 passes one, 8 - 1
                                            // = slot 7.
                                            switch (funcode_i) {
                                                case 0x000E://页3_1
                                                    numble++;
                                                case 0x000F://页3_2
                                                    numble++;
                                                case 0x0014://页3_3
                                                    numble++;
                                                case 0x0015://页3_4
                                                    numble++;
                                                case 0x0001://页3_5
                                                    numble++;
                                                case 0x0400://页3_6
                                                    numble++;
                                                case 0x0413://页3_7
                                                    numble++;
                                                case 0x0D00://页3_8
                                                    numble++;
                                                    // Stores value and attributes in the page 3 state;
                                                    // only the 0D00 reply, queued last, asks the UI to
                                                    // refresh page 3, and not while UpdataAttr is set.
                                                    view3_funcodeStates[view3_funcodeStates.length - numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    view3_funcodeStates[view3_funcodeStates.length - numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    if (funcode_i == 0x0D00 && !UpdataAttr) {
                                                        mHandler.sendEmptyMessage(UPDATA_View3);
                                                    }
                                                    break;
                                                case 0x100://页1_1
                                                    numble++;
                                                case 0x101://页1_2
                                                    numble++;
                                                case 0x102://页1_3
                                                    numble++;
                                                case 0x103://页1_4
                                                    numble++;
                                                case 0x104://页1_5
                                                    numble++;
                                                case 0x105://页1_6
                                                    numble++;
                                                case 0x106://页1_7
                                                    numble++;
                                                    // For example, 0x100 gives numble 7 and slot 0, and
                                                    // 0x106 gives slot 6; the page 1 refresh waits for
                                                    // 0x106.
                                                    view1_funcodeStates[view1_funcodeStates.length - numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    view1_funcodeStates[view1_funcodeStates.length - numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    if (funcode_i == 0x106 && !UpdataAttr) {
                                                        mHandler.sendEmptyMessage(UPDATA_View1);
                                                    }
                                                    break;
                                                case 0x0010://页2_1
                                                    numble++;
                                                case 0x0012://页2_2
                                                    numble++;
                                                case 0x0013://页2_3
                                                    numble++;
                                                case 0x0713://页2_4
                                                    numble++;
                                                case 0x0714://页2_5
                                                    numble++;
                                                    // For example, 0x0010 gives numble 5 and slot 0, and
                                                    // 0x0714 gives slot 4.
                                                    view2_funcodeStates[view2_funcodeStates.length - numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    view2_funcodeStates[view2_funcodeStates.length - numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    //页2_4，对应前8个故障行为
                                                    if (funcode_i == 0x0713) {
                                                        // Unpacks bits 0 to 7 into FaultActions 0 to 7, the
                                                        // reverse of writeView2Parameters; a value of 5 sets
                                                        // entries 0 and 2.
                                                        int tempaction_The = ((int) view2_funcodeStates[view2_funcodeStates.length - numble].ActualValue);
                                                        for (int i = 0; i < 8; i++) {
                                                            FaultActions[i] = (byte) (tempaction_The & 0x01);
                                                            tempaction_The = tempaction_The >> 1;
                                                        }
                                                    }
                                                    //页2_5，对应第8~11个故障行为
                                                    else if (funcode_i == 0x0714) {
                                                        // Bits 0 to 3 go to FaultActions 8 to 11; since 0714
                                                        // is queued last on page 2, the refresh is sent
                                                        // here.
                                                        int tempaction_The = ((int) view2_funcodeStates[view2_funcodeStates.length - numble].ActualValue);
                                                        for (int i = 8; i < 12; i++) {
                                                            FaultActions[i] = (byte) (tempaction_The & 0x01);
                                                            tempaction_The = tempaction_The >> 1;
                                                        }
                                                        if (!UpdataAttr) {
                                                            mHandler.sendEmptyMessage(UPDATA_View2);
                                                        }
                                                    }
                                                    break;
                                                case 0x1000://系统宏选择
                                                    // Stored without a message; UPDATA_Select reads it
                                                    // when the sub-option reply arrives.
                                                    macroFuncodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    macroFuncodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    break;
                                                case 0x1200://输出频率
                                                    // A new state object per reply, so the message
                                                    // handed to the UI thread is not changed by later
                                                    // replies.
                                                    FuncodeState funcodeState1 = new FuncodeState();
                                                    funcodeState1.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message msg3 = new Message();
                                                    msg3.what = UPDATA_OUTFreq;
                                                    msg3.obj = funcodeState1;
                                                    mHandler.sendMessage(msg3);
                                                    break;
                                                case 0x1B00://宏的子选项
                                                    // The sub-option value travels in msg.obj, while the
                                                    // macro number is read from macroFuncodeState.
                                                    FuncodeState macroSubState = new FuncodeState();
                                                    macroSubState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    macroSubState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message message = new Message();
                                                    message.what = UPDATA_Select;
                                                    message.obj = macroSubState;
                                                    // While UpdataAttr is set the macro list is left as
                                                    // the user chose it.
                                                    if (!UpdataAttr) {
                                                        mHandler.sendMessage(message);
                                                    }
                                                    break;
                                                case 0x0C1D://产品版本2
                                                    // The version reaches ProductVersion2 only on the UI
                                                    // thread, through UPDATA_ProductVersion2.
                                                    FuncodeState productVersion2 = new FuncodeState();
                                                    productVersion2.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    productVersion2.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message msg = new Message();
                                                    msg.what = UPDATA_ProductVersion2;
                                                    msg.obj = productVersion2;
                                                    mHandler.sendMessage(msg);
                                                    break;
                                                case 0x7200://故障监测
                                                    Message msg2 = new Message();
                                                    msg2.what = IV_currentFault;
                                                    // Bytes 3 and 4 of the stripped reply become the two
                                                    // status values that the handler passes to
                                                    // machineState.
                                                    msg2.arg1 = recdata_byte[3];
                                                    msg2.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(msg2);
                                                    break;
                                            }

                                            //如果是一次性变量，则删除
                                            if (read_funcode.flag == (char) 0x01) {
                                                // Removing a one-shot entry and then stepping back
                                                // keeps the index on the entry that slid into its
                                                // place. Example: in a buffer of three, entry 2 is
                                                // removed, the index goes to 1 and then 2, which is
                                                // past the new size 2 and wraps to 0.
                                                readbuffer.remove(lastReadNumble);
                                                lastReadNumble--;
                                            }
                                            lastReadNumble++;
                                            // The wrap also covers the buffer shrinking to zero
                                            // entries, leaving the index at 0.
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                } else {
                                    // While paused isRuning is false, so no timeout is reported
                                    // then.
                                    if (System.currentTimeMillis() - timeout_time > 10000 && isRuning) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Set after every attempt, successful or not, to keep the 10 ms gap
                        // between requests.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
                    }
                    try {
                        // Idle interval between checks of the request loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    //更新界面数据
    private Handler mHandler = new Handler() {
        // Created as a field, so it runs on the main thread; it is the only place that touches
        // widgets, and the worker threads report to it through messages.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A dropped link is shown both on the connection icon and in the fault text.
                case Connect_Err: //通信异常
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                // Sent by the receive thread when the service asks to close the socket.
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                // Only the connection icon changes; the fault text waits for the next fault status
                // reply.
                case IS_Connect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case RECEIVE_timeout://接收超时
                    //如果APP正在运行,则弹出报警
                    if (isRuning) {
                        // Three timeout reports in a row without a reply in between make the
                        // service reconnect; with reports at least 10 s apart, that happens 20 s
                        // or more after the first report.
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        //超时错误此时需要让socketservice重连(会断开)
                        if (Err_Count >= 3) {//如果连续3次发生接收超时
                            Err_Count = 0;
                            //让socket服务重新连接
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                // Sent when a write's reply carries an error code; the value is not sent again.
                case WRTIE_err://写入控制器过程不正常
                    Toast.makeText(BootSettings_Activity.this, R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    break;
                case IV_currentFault:
                    // The no-fault style is used only when the first status byte is 0 and the
                    // second is not 6; any other pair uses the fault style.
                    if (msg.arg1 == 0x00 && msg.arg2 != 0x06) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));

                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    //显示当前故障信息
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    break;
                case UPDATA_OUTFreq:
                    FuncodeState funcodeState2 = (FuncodeState) msg.obj;
                    // Dotbits from the reply's attributes sets the number of decimals shown for
                    // the frequency.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState2.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(funcodeState2.ActualValue));
                    break;
                case UPDATA_Select:
                    // Reverse of writeView0Parameters: macro 0 to 2 expands that group, macro 3
                    // adds the sub-option (3 + 2 gives group 5), macro 4 to 7 adds 3 (groups 7 to
                    // 10), and 8 or more falls back to group 0 with an error toast.
                    int selectP = (int) macroFuncodeState.ActualValue;
                    FuncodeState productVersion = (FuncodeState) msg.obj;
                    // Expanding a group runs the expand listener, which sets selectMacro and
                    // collapses the others.
                    if (selectP < 3) {
                        exlv_mecro.expandGroup(selectP);
                    } else if (3 == selectP) {
                        selectP = (int) (selectP + productVersion.ActualValue);
                        exlv_mecro.expandGroup(selectP);
                    } else {

                        if (selectP < 8) {
                            selectP = selectP + 3;
                            exlv_mecro.expandGroup(selectP);
                        } else {
                            exlv_mecro.expandGroup(0);
                            Toast.makeText(getApplicationContext(), getString(R.string.SysMacroError)
                                    + "，"
                                    + getString(R.string.CheckAPPAndVFDVersion), Toast.LENGTH_LONG).show();

                        }
                    }
                    break;
                case UPDATA_View1:
                    for (int i = 0; i < view1_funcodeStates.length; i++) {
                        switch (i) {
                            case 0:
                                // An out-of-range value falls back to position 0 so setSelection
                                // gets a valid spinner index.
                                MotorType = (int) view1_funcodeStates[i].ActualValue;
                                if (MotorType < 0 || MotorType > 2) {
                                    MotorType = 0;
                                }
                                view1_Spinners.get(0).setSelection(MotorType);
                                break;
                            case 6:
                                MotoConn = (int) view1_funcodeStates[i].ActualValue;
                                if (MotoConn < 0 || MotoConn > 1) {
                                    MotoConn = 0;
                                }
                                view1_Spinners.get(1).setSelection(MotoConn);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Field and unit label i-1 belong to state i, since state 0 is the
                                // motor type spinner.
                                EditText editText = view1_editTexts.get(i - 1);
                                TextView textView = view1_textViews.get(i - 1);
                                editText.setText(view1_funcodeStates[i].ActualValue + "");
                                textView.setText(view1_funcodeStates[i].funcodeaAttribute.Unit);
                                // The input filter limits edits to the register's Min..Max from
                                // the last read.
                                EditInputFilter editInputFilter = new EditInputFilter(view1_funcodeStates[i].funcodeaAttribute.Min, view1_funcodeStates[i].funcodeaAttribute.Max);
                                editText.setFilters(new InputFilter[]{editInputFilter});
                                break;
                        }
                    }
                    break;
                case UPDATA_View2:
                    for (int i = 0; i < view2_funcodeStates.length; i++) {
                        if (i < 3) {
                            EditText editText = view2_editTexts.get(i);
                            editText.setText(view2_funcodeStates[i].ActualValue + "");
                            EditInputFilter editInputFilter = new EditInputFilter(view2_funcodeStates[i].funcodeaAttribute.Min, view2_funcodeStates[i].funcodeaAttribute.Max);
                            editText.setFilters(new InputFilter[]{editInputFilter});
                        } else {
                            // Sets all twelve spinners from FaultActions; because it sits inside
                            // the per-state loop, it runs once for state 3 and again for state 4.
                            Spinner spinner = null;
                            for (int j = 0; j < view2_Spinners.size(); j++) {
                                spinner = view2_Spinners.get(j);
                                spinner.setSelection(FaultActions[j]);
                            }
                        }
                    }
                    break;
                case UPDATA_View3:
                    for (int i = 0; i < view3_funcodeStates.length; i++) {
                        if (i < 2) {
                            EditText editText = view3_editTexts.get(i);
                            // Values are shown as the state's ActualValue text; the page 1 and 2
                            // fields are filled the same way.
                            editText.setText(view3_funcodeStates[i].ActualValue + "");
                            EditInputFilter editInputFilter = new EditInputFilter(view3_funcodeStates[i].funcodeaAttribute.Min, view3_funcodeStates[i].funcodeaAttribute.Max);
                            editText.setFilters(new InputFilter[]{editInputFilter});
                        } else {
                            Spinner spinner = view3_Spinners.get(i - 2);
                            // The low byte is cached first so a later write uses the device value
                            // even when setSelection fires no selection event for an unchanged
                            // position.
                            view3_Spinners_value[i - 2] = (byte) ((int) view3_funcodeStates[i].ActualValue & 0xff);
                            spinner.setSelection((int) view3_funcodeStates[i].ActualValue);
                        }
                    }
                    break;
                case UPDATA_ProductVersion2:
                    FuncodeState productVersion2 = (FuncodeState) msg.obj;
                    // The cast keeps the integer part; any nonzero value also ends the mode 2 wait
                    // in showProgressDialog.
                    ProductVersion2 = (int) (productVersion2.ActualValue / 1.0F);
                    // Version 0x21 swaps in the 760 macro list and adds FVC as a third drive mode
                    // option.
                    if (ProductVersion2 == 0x21) {
                        SystemMacro systemMacro = new SystemMacro();
                        ArrayList<SystemMacro> systemMacros = systemMacro.getSystemMacro_760(getApplicationContext());
                        adapter_macro.refresh(systemMacros);
                        driveModeAdapter.add(getString(R.string.FVC));
                        driveModeAdapter.notifyDataSetChanged();
                    }
                    break;
                case SHOW_TOAST:
                    // Lets worker threads show toasts, which must be created on the main thread.
                    String s = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * The menu from mainmenu_title supplies the connection and fault monitor items handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow calls finish, which opens the main menu; the other two items open the
        // connection and fault monitor screens.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_wificonnect:
                Intent intent1 = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent1);
                break;
            case R.id.item_malfunction:
                Intent intent2 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent2);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Every exit from this screen, including cancel and quit in the dialogs and the home arrow,
     * starts the main menu before finishing.
     */
    @Override
    public void finish() {
        Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
        startActivity(intent);
        super.finish();
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        //成功绑定后执行
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast to the service's binder type so both threads can call the socket methods.
            myservice = (SocketService.mBinder) service;
        }

        //与服务的连接意外断开时执行
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service is lost unexpectedly, not on unbindService.
            myservice = null;
        }
    };

    /**
     * Raises the generation so a request thread left from before ends, then starts new receive and
     * request threads. Page 1 reads are queued again so returning from self-learning refreshes the
     * motor values.
     */
    @Override
    protected void onResume() {
        isRuning = true;
        runGeneration++;
        startReadThread();//开启线程1，读取网络接收的数据
        readingThread();//开启线程2，处理读写缓存区数据
        // Only page 1 is re-read here; the other pages are re-read when they are selected again.
        if (Pages == 1) {
            addView1ReadBuffer();
        }
        super.onResume();
    }

    /**
     * 用于处理Activity若在栈中则被唤醒的情况
     * @param intent 新窗口中的Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes processExtraData read this new intent instead of the one that first
        // started the activity.
        setIntent(intent);
        processExtraData();
    }


    @Override
    protected void onPause() {
        // Both loops stop on their next pass; queued requests stay in the buffers until onResume
        // starts new threads.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the open in onCreate; the macro adapter got this database too, so it must not be
        // used after this.
        database.close();
        // Releases the binding made in onCreate; the service keeps running because it was also
        // started.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Each page selection queues that page's registers again as one-shot reads and marks its icon
     * as selected.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Pages is updated first so the next button and onResume see the new page.
            Pages = i;
            switch (i) {
                case 0:
                    addView0ReadBuffer();
                    iv_goToView0.setBackgroundResource(R.drawable.ic_select);
                    iv_goToView1.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView2.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView3.setBackgroundResource(R.drawable.ic_noselect);
                    break;
                case 1:
                    addView1ReadBuffer();
                    iv_goToView1.setBackgroundResource(R.drawable.ic_select);
                    iv_goToView0.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView2.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView3.setBackgroundResource(R.drawable.ic_noselect);
                    break;
                case 2:
                    addView2ReadBuffer();
                    iv_goToView2.setBackgroundResource(R.drawable.ic_select);
                    iv_goToView1.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView0.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView3.setBackgroundResource(R.drawable.ic_noselect);
                    break;
                case 3:
                    addView3ReadBuffer();
                    iv_goToView3.setBackgroundResource(R.drawable.ic_select);
                    iv_goToView1.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView2.setBackgroundResource(R.drawable.ic_noselect);
                    iv_goToView0.setBackgroundResource(R.drawable.ic_noselect);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    public class AdapterViewpager extends PagerAdapter {
        @Override
        public int getCount() {
            // Four pages, in the order initview inflated them.
            return pageview.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // An identity check, since instantiateItem returns the page view itself as the key.
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Views come from pageview instead of being inflated again, so each page keeps its
            // widgets and entered values.
            container.addView(pageview.get(position));
            return pageview.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing only detaches the view; it stays in pageview and is added again when the
            // page returns.
            container.removeView(pageview.get(position));
        }

    }

    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Dispatches by view id across both the activity layout and the inflated pages.
            switch (v.getId()) {
                case R.id.btn_goToRuncontrol:
                    //转到运行控制界面
                    Intent intent1 = new Intent(getApplicationContext(), RunControlActivtiy.class);
                    startActivity(intent1);
                    break;
                case R.id.btn_goToCommunicationsGiven:
                    //转到通讯给定界面
                    Intent intent2 = new Intent(getApplicationContext(), CommunicationsGiven_Activity.class);
                    startActivity(intent2);
                    break;
                case R.id.btn_goToSelf_learning:
                    //转到自学习界面
                    Intent intent3 = new Intent(getApplicationContext(), Self_Learning_1_Activity.class);
                    intent3.putExtra("ComeFrom", "BootSetting");
                    startActivity(intent3);
                    break;
                case R.id.iv_gonToView0:
                    // Moving through the ViewPager means onPageSelected still queues that page's
                    // reads.
                    if (Pages != 0) {
                        viewPager.setCurrentItem(0);
                    }
                    break;
                case R.id.iv_gonToView1:
                    if (Pages != 1) {
                        viewPager.setCurrentItem(1);
                    }
                    break;
                case R.id.iv_gonToView2:
                    if (Pages != 2) {
                        viewPager.setCurrentItem(2);
                    }
                    break;
                case R.id.iv_gonToView3:
                    if (Pages != 3) {
                        viewPager.setCurrentItem(3);
                    }
                    break;
                // Opens the macro screen tagged with BootSetting_View1.
                case R.id.layout_btn_goToMacro:
                    Intent intent5 = new Intent(getApplicationContext(), Macro_Activity.class);
                    intent5.putExtra("ComeFrom", "BootSetting_View1");
                    startActivity(intent5);
                    break;
                case R.id.layout_btn_goToLearning:
                    // Queues the page 1 writes; showProgressDialog(1) waits for them and then
                    // opens self-learning. Like moving on, this requires a connection.
                    if (isConnect) {
                        writeView1Parameters();
                        showProgressDialog(1);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.WiFiNoConnect, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Paging forward requires a connection, so the reads queued for the next page can
                // be answered.
                case R.id.btn_next:
                    if (isConnect) {
                        // Pages 0 to 2 move forward one page; page 3 asks for confirmation before
                        // the full write sequence.
                        if (Pages < 3) {
                            viewPager.setCurrentItem(Pages + 1);
                        } else if (Pages == 3) {
                            startWriteParameters();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.WiFiNoConnect, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
