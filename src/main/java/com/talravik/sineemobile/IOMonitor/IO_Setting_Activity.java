/*
 * Edits the settings of one drive terminal, chosen by the WHO intent extra. It builds a page of
 * spinners and text fields for that terminal kind, queues read requests for its function codes and
 * shows the values read back. startReadThread copies each frame that SocketService receives into
 * recivedatas as a hex string. readingThread sends one queued request at a time, serving writes
 * before reads, waits up to 3 s for the reply and parses it into the FuncodeState arrays. mHandler
 * carries parsed values to the widgets; the set button turns widget values into write requests and
 * waits for the write queue to empty before finishing.
 */
package com.talravik.sineemobile.IOMonitor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Lifecycle: onCreate binds the service, opens the parameter database and queues the first reads;
 * onResume starts both worker threads; onPause stops them through isRuning. Lists shared between
 * threads are guarded by synchronizing on the list object itself.
 */
public class IO_Setting_Activity extends AppCompatActivity {

    /**
     * Binder of SocketService. onServiceConnected assigns it and onServiceDisconnected sets it
     * back to null. startReadThread polls until it is non-null before touching it, and
     * readingThread sends only once isConnect is true, which startReadThread sets after the binder
     * is present.
     */
    private SocketService.mBinder myservice;
    /**
     * Five DI slots in the order addDI_X_readBuffer queues them: function, shared logic word, then
     * one value for each edit field of initview_di. Slots 3 and 4 get addresses only for X1-X4.
     * The parser writes values into these slots, and the write builders take their addresses,
     * values and attributes from them.
     */
    private Funvar.FuncodeState[] funcodeStates_DI = new Funvar.FuncodeState[5];
    /**
     * Six AI slots: function, two shared words packing per-terminal choices, the two edit-field
     * values and the shared logic word.
     */
    private Funvar.FuncodeState[] funcodeStates_AI = new Funvar.FuncodeState[6];
    /**
     * AI page selections: [0] function position, [1] application (0 analog, which shows the curve
     * page, 1 digital), [2] curve 0-3, [3] logic (1 reversed).
     */
    private int[] spinner_AI_value = new int[4];
    /**
     * Six slots shared by the Y and R pages, which use the same layout: function, shared type
     * word, shared logic word and three edit-field values.
     */
    private Funvar.FuncodeState[] funcodeStates_Y = new Funvar.FuncodeState[6];
    /**
     * Eight curve slots whose indices pair with curve_editTests: min in/set, max in/set, inflexion
     * 1 in/set, inflexion 2 in/set. Curves 1 and 2 use only the first four.
     */
    private Funvar.FuncodeState[] funcodeStates_curve = new Funvar.FuncodeState[8];
    /**
     * Three M slots: function and the two edit-field values.
     */
    private Funvar.FuncodeState[] funcodeStates_M = new Funvar.FuncodeState[3];

    /**
     * Message codes for mHandler. startReadThread also sends value 1 as a bare literal when the
     * service asks for the socket to close, so these numbers must keep their values.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    /**
     * Count of consecutive reply timeouts, kept by mHandler. readingThread resets it to 0 whenever
     * a reply arrives, and the third timeout in a row reports a connection error to the service.
     */
    private int Err_Count = 0;
    /**
     * Codes for the parsed-data messages. Their values coincide with the WHO codes 0x101-0x105,
     * and the UPDATA_DI branch of mHandler compares who against the range UPDATA_DI..UPDATA_cure,
     * which holds for X1-X4.
     */
    private final int UPDATA_DI = 0x101;
    private final int UPDATA_AI = 0x102;
    private final int UPDATA_Y = 0x103;
    private final int UPDATA_cure = 0x104;
    private final int UPDATA_M = 0x105;

    /**
     * Read requests, cycled through by lastReadNumble. onCreate fills the list with the terminal
     * reads followed by the two status reads. When the index runs past the end, the list is
     * cleared and refilled with the status reads alone, so terminal values are read once and only
     * the status is polled after that.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
    /**
     * Pending write requests. readingThread removes the head under this list's lock and serves
     * writes before any read; showProgressDialog waits for the list to become empty.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();
    /**
     * True while a request is in flight. readingThread also clears it when the 3 s reply wait runs
     * out, which is how the code after the wait tells a timeout from a reply.
     */
    private boolean isReading = false;
    /**
     * Time the previous exchange ended; a new request goes out only after at least 10 ms have
     * passed.
     */
    private long lastTime = 0;
    /**
     * Index into readbuffer of the next read. It advances only after a reply with a matching
     * function code, so a read that times out, fails or gets a mismatched reply is sent again.
     */
    private int lastReadNumble = 0;
    /**
     * Hex strings of received frames. startReadThread appends them, and the list is emptied before
     * each request so only a reply to the current request is parsed; only the first entry is used.
     */
    private ArrayList<String> recivedatas = new ArrayList<>();
    /**
     * Copy of the service socket state, kept by startReadThread. While it is false, readingThread
     * sends nothing and the set button refuses to queue writes.
     */
    private boolean isConnect = false;
    /**
     * Set in onResume and cleared in onPause; both worker threads leave their loops once it is
     * false.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;
    /**
     * Terminal code from the WHO extra: 0x101-0x107 for X1-X7, 0x201-0x203 for AI1-AI3,
     * 0x301-0x302 for Y1-Y2, 0x401-0x402 for M1-M2 and 0x501-0x502 for R1-R2, matching the label
     * switch in initview. Any other value, including the default 0, builds no page.
     */
    private int who;
    /**
     * Parameter table that the spinner option queries read from, taken from the configuration
     * preferences in onCreate.
     */
    private String TableName;

    /**
     * Current ViewPager page, kept by onPageSelected; the cancel and set buttons act differently
     * on page 0 and page 1.
     */
    private int Pages = 0;
    /**
     * Second status byte of the last 0x7200 reply, stored by mHandler; the set button queues
     * writes only while it is 0 or 6.
     */
    private int RunState = 0;
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;

    /**
     * Opened in onCreate and closed in onDestroy; only the initview_* methods use it, to fill the
     * function spinners.
     */
    private SQLiteDatabase database;
    private ViewPager vP_io_setting;
    AdapterViewpager mPagerAdapter = new AdapterViewpager();
    /**
     * Pages shown by the pager. Index 0 is the terminal page; for AI terminals, index 1 is the
     * curve page, which the application spinner adds and removes.
     */
    private ArrayList<View> pageview = new ArrayList<>();
    /**
     * mHandler and the add_*Write* methods address the view0 lists by index, in the order the
     * initview_* method added the widgets, so that order must not change.
     */
    private ArrayList<Spinner> view0_spinners = new ArrayList<>();         //放每一页的spinner
    private ArrayList<EditText> view0_editTests = new ArrayList<>();       //放每一页的editText
    private ArrayList<TextView> view0_textViews = new ArrayList<>();       //放每一页的TextView
    /**
     * Index i here pairs with funcodeStates_curve[i]; positions 4 to 7 are the two inflexion
     * pairs.
     */
    private ArrayList<EditText> curve_editTests = new ArrayList<>();       //放ai曲线分页的editText
    /**
     * Set by initview_AI_curve so the curve fields are collected into curve_editTests once.
     */
    private boolean curve_isInit = false;

    /**
     * DI page selections: [0] function position, [1] logic position (1 reversed).
     */
    private int[] spinner_DI_value = new int[2];
    /**
     * Set by the DI, AI and Y data messages. The builders queue the bit-word writes only after it
     * is true, because each of those words is made by changing one part of the value read from the
     * drive, and before a read there is no word to merge into.
     */
    private boolean terminalIsRead = false;
    /**
     * Set in onDestroy so the progress-dialog wait thread returns instead of waiting on a queue
     * that no thread drains.
     */
    private volatile boolean activityDestroyed = false;
    /**
     * Y/R page selections: [0] function, [1] output type (1 monopulse), [2] logic (1 reversed).
     */
    private int[] spinner_Y_value = new int[3];
    /**
     * M page selection: [0] function position.
     */
    private int[] spinner_M_value = new int[1];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_io_setting);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);   //顶部添加返回键
        }
        // who must be known before initview, which picks the layout and the read requests from it.
        processExtraData();
        // Binding is asynchronous, so myservice stays null until onServiceConnected runs;
        // startReadThread waits for it. startService keeps the service running apart from this
        // binding.
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent,serviceConnection, Service.BIND_AUTO_CREATE);
        startService(intent);

        // The database is opened before initview because the function spinners are filled by
        // queries on it.
        MyOpenHelper myOpenHelper = new MyOpenHelper(this,"talravik.db",null,14);
        database = myOpenHelper.getReadableDatabase();
        SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // The preference key tablename selects the parameter table; without it the built-in
        // default table name is used.
        TableName = sharedPreferences.getString("tablename","sinee_em730_v100_b00_russian");

        // initview queues the terminal reads first and addreadbuffer appends the status reads
        // after them, so the first pass reads the terminal values before it polls status.
        initview();

        addreadbuffer();

    }

    /**
     * Reads WHO, defaulting to 0. Called from onCreate and onNewIntent; on a new intent, who
     * changes but the page and read queue that initview built stay as they were.
     */
    private void processExtraData() {
        Intent intent = getIntent();
        who = intent.getIntExtra("WHO",0);

    }

    /**
     * Finds the status widgets, labels the screen with the terminal name, and builds page 0 for
     * the terminal kind while queuing its read requests. The pager gets its adapter only when a
     * page was built.
     */
    private void initview() {

        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);
        vP_io_setting = (ViewPager) findViewById(R.id.vP_io_setting);

        TextView tv_WHO = (TextView) findViewById(R.id.tv_WHO);
        String s_who = "";
        // An unknown who leaves the label prefix empty.
        switch (who){
            case 0x101:
                s_who = "X1";
                break;
            case 0x102:
                s_who = "X2";
                break;
            case 0x103:
                s_who = "X3";
                break;
            case 0x104:
                s_who = "X4";
                break;
            case 0x105:
                s_who = "X5";
                break;
            case 0x106:
                s_who = "X6";
                break;
            case 0x107:
                s_who = "X7";
                break;
            case 0x201:
                s_who = "AI1";
                break;
            case 0x202:
                s_who = "AI2";
                break;
            case 0x203:
                s_who = "AI3";
                break;
            case 0x301:
                s_who = "Y1";
                break;
            case 0x302:
                s_who = "Y2";
                break;
            case 0x401:
                s_who = "M1";
                break;
            case 0x402:
                s_who = "M2";
                break;
            case 0x501:
                s_who = "R1";
                break;
            case 0x502:
                s_who = "R2";
                break;
        }
        tv_WHO.setText(s_who+getString(R.string.TerminalSet));

        // Both buttons share one listener, which switches on the view id.
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_setting = (Button) findViewById(R.id.btn_setting);
        MyonClickListener myonClickListener = new MyonClickListener();
        btn_cancel.setOnClickListener(myonClickListener);
        btn_setting.setOnClickListener(myonClickListener);

        vP_io_setting = (ViewPager) findViewById(R.id.vP_io_setting);
        LayoutInflater inflater = getLayoutInflater();
        View view = null;
        // Each branch inflates the page, collects its widgets into the view0 lists and queues the
        // matching reads, so widget order and read order are fixed together.
        switch (who){
            case 0x101:
            case 0x102:
            case 0x103:
            case 0x104:
            case 0x105:
            case 0x106:
            case 0x107:
                view = inflater.inflate(R.layout.layout_iosetting_di,null);
                initview_di(view);
                addDI_X_readBuffer();
                break;
            case 0x201:
            case 0x202:
            case 0x203:
                view = inflater.inflate(R.layout.layout_iosetting_ai,null);
                initview_ai(view);
                addDI_AI_readBuffer();
                break;
            case 0x301:
            case 0x302:
                view = inflater.inflate(R.layout.layout_iosetting_y,null);
                initview_y(view);
                addDI_Y_readBuffer();
                break;
            case 0x401:
            case 0x402:
                view = inflater.inflate(R.layout.layout_iosetting_m,null);
                initview_m(view);
                addDI_M_readBuffer();
                break;
            // R1 and R2 reuse the Y page layout and widgets but queue their own read addresses
            // through addDI_R1_readBuffer.
            case 0x501:
            case 0x502:
                view = inflater.inflate(R.layout.layout_iosetting_y,null);
                initview_y(view);
                addDI_R1_readBuffer();
                break;
        }
        // An unknown who leaves view null, which means no page, no adapter and no page listener.
        if(view != null){
            pageview.add(view);
            vP_io_setting.setAdapter(mPagerAdapter);
            vP_io_setting.addOnPageChangeListener(new MyOnPageChangeListener());
        }
    }

    /**
     * Collects one spinner and two fields for an M terminal. Options are shown as
     * SequenceNumber:ParaSpec. The selected position itself is written as the parameter value, and
     * a value read back is shown as the position, so item i stands for value i.
     */
    private void initview_m(View view) {
        Spinner Sp_FunSel_M = (Spinner) view.findViewById(R.id.Sp_FunSel_M);
        view0_spinners.add(Sp_FunSel_M);

        EditText et_Offset_M = (EditText) view.findViewById(R.id.et_Offset_M);
        EditText et_Gain_M = (EditText) view.findViewById(R.id.et_Gain_M);
        view0_editTests.add(et_Offset_M);
        view0_editTests.add(et_Gain_M);

        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.distinct = true;
        queryCondition.selection = "GroupNumble like ?";
        queryCondition.selectionArgs = new String[]{"AO"};
        // Distinct rows of the parameter table whose GroupNumble matches AO; an empty result gives
        // an empty spinner.
        ArrayList<Funvar.DataBasesProperties> AO = SQLUtils.query(database,TableName,queryCondition);
        int len = AO.size();
        String[] AO_functions = new String[len];
        for(int i=0; i<len; i++){
            Funvar.DataBasesProperties dp = AO.get(i);
            AO_functions[i] = dp.SequenceNumber+":"+dp.ParaSpec;
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,AO_functions);
        Sp_FunSel_M.setAdapter(adapter1);
        Sp_FunSel_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_M_value[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Collects three spinners and three fields for Y and R terminals. The fields pair with
     * funcodeStates_Y slots 3 to 5, and the spinners with spinner_Y_value. Function options come
     * from rows matching DO; the type and logic spinners each hold two fixed items whose
     * positions, 0 and 1, are the bit values written.
     */
    private void initview_y(View view) {
        Spinner Sp_FunSel_Y = (Spinner) view.findViewById(R.id.Sp_FunSel_Y);
        Spinner Sp_TypeSel_Y = (Spinner) view.findViewById(R.id.Sp_TypeSel_Y);
        Spinner Sp_Logic_Do = (Spinner) view.findViewById(R.id.Sp_Logic_Do);
        view0_spinners.add(Sp_FunSel_Y);
        view0_spinners.add(Sp_TypeSel_Y);
        view0_spinners.add(Sp_Logic_Do);

        EditText et_EnDlyTime_Y = (EditText) view.findViewById(R.id.et_EnDlyTime_Y);
        EditText et_DisDlyTime_Y = (EditText) view.findViewById(R.id.et_DisDlyTime_Y);
        EditText et_PulseTime_Y = (EditText) view.findViewById(R.id.et_PulseTime_Y);
        view0_editTests.add(et_EnDlyTime_Y);
        view0_editTests.add(et_DisDlyTime_Y);
        view0_editTests.add(et_PulseTime_Y);

        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.distinct = true;
        queryCondition.selection = "GroupNumble like ?";
        queryCondition.selectionArgs = new String[]{"DO"};
        // Distinct rows whose GroupNumble matches DO, listed in query order, so position i stands
        // for value i.
        ArrayList<Funvar.DataBasesProperties> DO = SQLUtils.query(database,TableName,queryCondition);
        int len = DO.size();
        String[] DO_functions = new String[len];
        for(int i=0; i<len; i++){
            Funvar.DataBasesProperties dp = DO.get(i);
            DO_functions[i] = dp.SequenceNumber+":"+dp.ParaSpec;
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,DO_functions);
        Sp_FunSel_Y.setAdapter(adapter1);
        Sp_FunSel_Y.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_Y_value[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Position 0 is level output and 1 is monopulse; add_Y_WriteBuff writes the position as
        // this terminal's bit in the shared type word.
        String[] TypeSel = {"0:"+getString(R.string.ElectricalLevel),"1:"+getString(R.string.Monopulse)};
        ArrayAdapter adapter2 = new ArrayAdapter(this,android.R.layout.simple_list_item_activated_1,TypeSel);
        Sp_TypeSel_Y.setAdapter(adapter2);
        Sp_TypeSel_Y.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_Y_value[1] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Position 1 sets this terminal's bit in the shared logic word, and position 0 clears it.
        String[] Logic = {"0:"+getString(R.string.PositiveLogic),"1:"+getString(R.string.ReversedLogic)};
        ArrayAdapter adapter3 = new ArrayAdapter(this,android.R.layout.simple_list_item_activated_1,Logic);
        Sp_Logic_Do.setAdapter(adapter3);
        Sp_Logic_Do.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_Y_value[2] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Collects four spinners and two fields for AI terminals. The function spinner lists the DI
     * rows, as the digital inputs do. Choosing the analog application adds the curve page, and the
     * curve spinner locks or opens the inflexion fields of that page.
     */
    private void initview_ai(View view) {
        Spinner Sp_FunSel_X = (Spinner) view.findViewById(R.id.Sp_FunSel_X);
        Spinner Sp_AppSel_AI = (Spinner) view.findViewById(R.id.Sp_AppSel_AI);
        Spinner Sp_CurveSel_AI = (Spinner) view.findViewById(R.id.Sp_CurveSel_AI);
        Spinner Sp_Logic_AI = (Spinner) view.findViewById(R.id.Sp_Logic_AI);
        view0_spinners.add(Sp_FunSel_X);
        view0_spinners.add(Sp_AppSel_AI);
        view0_spinners.add(Sp_CurveSel_AI);
        view0_spinners.add(Sp_Logic_AI);

        EditText et_FltrTime_AI = (EditText) view.findViewById(R.id.et_FltrTime_AI);
        EditText et_ADHysterLevel = (EditText) view.findViewById(R.id.et_ADHysterLevel);
        view0_editTests.add(et_FltrTime_AI);
        view0_editTests.add(et_ADHysterLevel);

        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.distinct = true;
        queryCondition.selection = "GroupNumble like ?";
        queryCondition.selectionArgs = new String[]{"DI"};
        // The AI function list uses the DI group rows; the position is written as the function
        // value.
        ArrayList<Funvar.DataBasesProperties> DI = SQLUtils.query(database,TableName,queryCondition);
        int len = DI.size();
        String[] DI_functions = new String[len];
        for(int i=0; i<len; i++){
            Funvar.DataBasesProperties dp = DI.get(i);
            DI_functions[i] = dp.SequenceNumber+":"+dp.ParaSpec;
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,DI_functions);
        Sp_FunSel_X.setAdapter(adapter1);
        Sp_FunSel_X.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_AI_value[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String[] arr1 = {"0:"+getString(R.string.AnalogInput),"1:"+getString(R.string.DigitalInput)};
        ArrayAdapter adapter2 = new ArrayAdapter(this,android.R.layout.simple_list_item_activated_1,arr1);
        Sp_AppSel_AI.setAdapter(adapter2);
        Sp_AppSel_AI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // onItemSelected also runs for the spinner's initial selection and for later changes,
            // including those made by mHandler after a read. The size check and curve_isInit keep
            // the removal and the field collection from repeating.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_AI_value[1] = position;
                // Analog (0): a curve page is inflated and appended, and its fields are registered
                // only the first time.
                if(position == 0){
                    View view1 = getLayoutInflater().inflate(R.layout.layout_iosetting_ai_curve,null);
                    pageview.add(view1);
                    mPagerAdapter.notifyDataSetChanged();
                    if(!curve_isInit){   ///防止重复初始化
                        initview_AI_curve(view1);
                    }

                }else {
                    // Digital: page 1 is dropped when it is present.
                    if(pageview.size()==2){    ///防止多次remove(1)
                        pageview.remove(1);
                        mPagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String[] arr2 = {"0:"+getString(R.string.Curve)+"1","1:"+getString(R.string.Curve)+"2","2:"+getString(R.string.Curve)+"3","3:"+getString(R.string.Curve)+"4"};
        ArrayAdapter adapter3 = new ArrayAdapter(this,android.R.layout.simple_list_item_activated_1,arr2);
        Sp_CurveSel_AI.setAdapter(adapter3);
        Sp_CurveSel_AI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_AI_value[2] = position;
                // This matters only for the analog application. Positions 0 and 1 read and write
                // only four curve values, so fields 4-7 show a backslash and refuse input.
                // Positions 2 and 3 open those fields to digits and a decimal point. With no curve
                // fields registered yet, the loops do nothing.
                if(spinner_AI_value[1] == 0){
                    if(position == 0 || position == 1){
                        for(int i=4; i<curve_editTests.size(); i++){
                            EditText editText = curve_editTests.get(i);
                            editText.setText("\\");
                            editText.setKeyListener(null);
                        }
                    }else{
                        for(int i=4; i<curve_editTests.size(); i++){
                            EditText editText = curve_editTests.get(i);
                            String temp = "0123456789.";
                            editText.setKeyListener(DigitsKeyListener.getInstance(temp));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        String[] arr3 = {"0:"+getString(R.string.PositiveLogic),"1:"+getString(R.string.ReversedLogic)};
        ArrayAdapter adapter4 = new ArrayAdapter(this,android.R.layout.simple_list_item_activated_1,arr3);
        Sp_Logic_AI.setAdapter(adapter4);
        Sp_Logic_AI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_AI_value[3] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Collects the eight curve fields. The add order defines curve_editTests indices 0-7, which
     * the curve slots and the write loops rely on.
     */
    private void initview_AI_curve(View view) {
        curve_isInit = true;

        EditText et_MinIn = (EditText) view.findViewById(R.id.et_MinIn);
        EditText et_MinInSet = (EditText) view.findViewById(R.id.et_MinInSet);
        EditText et_MaxIn = (EditText) view.findViewById(R.id.et_MaxIn);
        EditText et_MaxInSet = (EditText) view.findViewById(R.id.et_MaxInSet);
        EditText et_Inflexion1 = (EditText) view.findViewById(R.id.et_Inflexion1);
        EditText et_Inflexion1Set = (EditText) view.findViewById(R.id.et_Inflexion1Set);
        EditText et_Inflexion2 = (EditText) view.findViewById(R.id.et_Inflexion2);
        EditText et_Inflexion2Set = (EditText) view.findViewById(R.id.et_Inflexion2Set);

        curve_editTests.add(et_MinIn);
        curve_editTests.add(et_MinInSet);
        curve_editTests.add(et_MaxIn);
        curve_editTests.add(et_MaxInSet);
        curve_editTests.add(et_Inflexion1);
        curve_editTests.add(et_Inflexion1Set);
        curve_editTests.add(et_Inflexion2);
        curve_editTests.add(et_Inflexion2Set);

    }

    /**
     * Collects two spinners and three fields for X terminals. For X5-X7 (0x105-0x107), the two
     * delay fields show a backslash and take no input, matching add_X5_WriteBuff, which writes
     * only the first field.
     */
    private void initview_di(View view) {
        Spinner sp_FunSel_X = (Spinner) view.findViewById(R.id.Sp_FunSel_X);
        Spinner sp_Logic_X = (Spinner) view.findViewById(R.id.Sp_Logic_X);
        view0_spinners.add(sp_FunSel_X);
        view0_spinners.add(sp_Logic_X);

        EditText et_AntiSk_DI = (EditText) view.findViewById(R.id.et_AntiSk_DI);
        EditText et_EnDlyTime_X = (EditText) view.findViewById(R.id.et_EnDlyTime_X);
        EditText et_DisDlyTime_X = (EditText) view.findViewById(R.id.et_DisDlyTime_X);
        view0_editTests.add(et_AntiSk_DI);
        view0_editTests.add(et_EnDlyTime_X);
        view0_editTests.add(et_DisDlyTime_X);
        if(who >= 0x105 && who <= 0x107){
            et_EnDlyTime_X.setText("\\");
            et_DisDlyTime_X.setText("\\");
            et_EnDlyTime_X.setKeyListener(null);
            et_DisDlyTime_X.setKeyListener(null);
        }

        SQLUtils.QueryCondition queryCondition = new SQLUtils.QueryCondition();
        queryCondition.distinct = true;
        queryCondition.selection = "GroupNumble like ?";
        queryCondition.selectionArgs = new String[]{"DI"};
        // Distinct DI group rows; the chosen position is written as the function value, and a read
        // value is shown as the position.
        ArrayList<Funvar.DataBasesProperties> DI = SQLUtils.query(database,TableName,queryCondition);
        int len = DI.size();
        String[] DI_functions = new String[len];
        for(int i=0; i<len; i++){
            Funvar.DataBasesProperties dp = DI.get(i);
            DI_functions[i] = dp.SequenceNumber+":"+dp.ParaSpec;
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,DI_functions);
        sp_FunSel_X.setAdapter(adapter1);
        sp_FunSel_X.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_DI_value[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String[] arr2 = {"0:"+getString(R.string.PositiveLogic),"1:"+getString(R.string.ReversedLogic)};
        ArrayAdapter adapter2 = new ArrayAdapter(this,android.R.layout.simple_list_item_activated_1,arr2);
        sp_Logic_X.setAdapter(adapter2);
        sp_Logic_X.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_DI_value[1] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Queues the two status reads polled on every pass: address 0x7200 with function code 03,
     * whose reply feeds the fault and run display, and address 0x1200 with code 17, whose reply
     * feeds the frequency text. Each asks for a count of one (00 01). readbuffer is refilled with
     * these two after each pass.
     */
    private void addreadbuffer() {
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
     * Creates fresh DI slots and queues the reads for an X terminal, recording each address in the
     * slot the parser will fill. The function address low byte is who minus 0x101 (X3 gives
     * 0x0202); 0x020F and 0x0211 are the same for every X. X1-X4 also read 0x12+2k and 0x13+2k
     * with k = who-0x101, so X3 reads 0x0216 and 0x0217.
     */
    private void addDI_X_readBuffer() {
        for(int i=0; i<funcodeStates_DI.length; i++){
            funcodeStates_DI[i] = new Funvar.FuncodeState();
        }

        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funCode = "17";
        readFuncode0.funcHigh = "02";
        switch (who){
            case 0x101:
                readFuncode0.funcLow = "00";
                break;
            case 0x102:
                readFuncode0.funcLow = "01";
                break;
            case 0x103:
                readFuncode0.funcLow = "02";
                break;
            case 0x104:
                readFuncode0.funcLow = "03";
                break;
            case 0x105:
                readFuncode0.funcLow = "04";
                break;
            case 0x106:
                readFuncode0.funcLow = "05";
                break;
            case 0x107:
                readFuncode0.funcLow = "06";
                break;
            default:
                readFuncode0.funcLow = "00";
        }

        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        funcodeStates_DI[0].funcHigh = readFuncode0.funcHigh;
        funcodeStates_DI[0].funcLow = readFuncode0.funcLow;

        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funCode = "17";
        readFuncode1.funcHigh = "02";
        readFuncode1.funcLow = "0F";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        funcodeStates_DI[1].funcHigh = readFuncode1.funcHigh;
        funcodeStates_DI[1].funcLow = readFuncode1.funcLow;

        Funvar.ReadFuncode readFuncode2 = new Funvar.ReadFuncode();
        readFuncode2.funCode = "17";
        readFuncode2.funcHigh = "02";
        readFuncode2.funcLow = "11";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        funcodeStates_DI[2].funcHigh = readFuncode2.funcHigh;
        funcodeStates_DI[2].funcLow = readFuncode2.funcLow;

        // Only X1-X4 queue the two delay reads; X5-X7 leave slots 3 and 4 without addresses, and
        // their last queued read is slot 2.
        if(who>=0x101 && who<=0x104){
            Funvar.ReadFuncode readFuncode3 = new Funvar.ReadFuncode();
            readFuncode3.funCode = "17";
            readFuncode3.funcHigh = "02";
            readFuncode3.numblerHigh = "00";
            readFuncode3.numblerLow = "01";
            Funvar.ReadFuncode readFuncode4 = new Funvar.ReadFuncode();
            readFuncode4.funCode = "17";
            readFuncode4.funcHigh = "02";
            readFuncode4.numblerHigh = "00";
            readFuncode4.numblerLow = "01";
            switch (who){
                case 0x101:
                    readFuncode3.funcLow = "12";
                    readFuncode4.funcLow = "13";
                    break;
                case 0x102:
                    readFuncode3.funcLow = "14";
                    readFuncode4.funcLow = "15";
                    break;
                case 0x103:
                    readFuncode3.funcLow = "16";
                    readFuncode4.funcLow = "17";
                    break;
                case 0x104:
                    readFuncode3.funcLow = "18";
                    readFuncode4.funcLow = "19";
                    break;
            }
            funcodeStates_DI[3].funcHigh = readFuncode3.funcHigh;
            funcodeStates_DI[3].funcLow = readFuncode3.funcLow;
            funcodeStates_DI[4].funcHigh = readFuncode4.funcHigh;
            funcodeStates_DI[4].funcLow = readFuncode4.funcLow;

            readbuffer.add(readFuncode0);
            readbuffer.add(readFuncode1);
            readbuffer.add(readFuncode2);
            readbuffer.add(readFuncode3);
            readbuffer.add(readFuncode4);
        }else{
            readbuffer.add(readFuncode0);
            readbuffer.add(readFuncode1);
            readbuffer.add(readFuncode2);
        }

    }

    /**
     * Queues six reads for an AI terminal into slots 0-5, with n = who-0x201. They are function
     * 0x0207+n, shared words 0x021F and 0x0220, the per-terminal 0x0239+n, 0x023D (the same for
     * every AI) and the shared logic word 0x0210. AI2, for example, reads 0x0208 and 0x023A. The
     * reply to 0x0210, queued last, triggers UPDATA_AI.
     */
    private void addDI_AI_readBuffer() {
        for(int i=0; i<funcodeStates_AI.length; i++){
            funcodeStates_AI[i] = new Funvar.FuncodeState();
        }

        Funvar.ReadFuncode readfuncode0 = new Funvar.ReadFuncode();
        readfuncode0.funCode = "17";
        readfuncode0.funcHigh = "02";
        switch (who){
            case 0x201:
                readfuncode0.funcLow = "07";
                break;
            case 0x202:
                readfuncode0.funcLow = "08";
                break;
            case 0x203:
                readfuncode0.funcLow = "09";
                break;
        }
        readfuncode0.numblerHigh = "00";
        readfuncode0.numblerLow = "01";
        funcodeStates_AI[0].funcHigh = readfuncode0.funcHigh;
        funcodeStates_AI[0].funcLow = readfuncode0.funcLow;

        Funvar.ReadFuncode readfuncode1 = new Funvar.ReadFuncode();
        readfuncode1.funCode = "17";
        readfuncode1.funcHigh = "02";
        readfuncode1.funcLow = "1F";
        readfuncode1.numblerHigh = "00";
        readfuncode1.numblerLow = "01";
        funcodeStates_AI[1].funcHigh = readfuncode1.funcHigh;
        funcodeStates_AI[1].funcLow = readfuncode1.funcLow;

        Funvar.ReadFuncode readfuncode2 = new Funvar.ReadFuncode();
        readfuncode2.funCode = "17";
        readfuncode2.funcHigh = "02";
        readfuncode2.funcLow = "20";
        readfuncode2.numblerHigh = "00";
        readfuncode2.numblerLow = "01";
        funcodeStates_AI[2].funcHigh = readfuncode2.funcHigh;
        funcodeStates_AI[2].funcLow = readfuncode2.funcLow;

        Funvar.ReadFuncode readfuncode3 = new Funvar.ReadFuncode();
        readfuncode3.funCode = "17";
        readfuncode3.funcHigh = "02";
        switch (who){
            case 0x201:
                readfuncode3.funcLow = "39";
                break;
            case 0x202:
                readfuncode3.funcLow = "3A";
                break;
            case 0x203:
                readfuncode3.funcLow = "3B";
                break;
        }
        readfuncode3.numblerHigh = "00";
        readfuncode3.numblerLow = "01";
        funcodeStates_AI[3].funcHigh = readfuncode3.funcHigh;
        funcodeStates_AI[3].funcLow = readfuncode3.funcLow;

        Funvar.ReadFuncode readfuncode4 = new Funvar.ReadFuncode();
        readfuncode4.funCode = "17";
        readfuncode4.funcHigh = "02";
        readfuncode4.funcLow = "3D";
        readfuncode4.numblerHigh = "00";
        readfuncode4.numblerLow = "01";
        funcodeStates_AI[4].funcHigh = readfuncode4.funcHigh;
        funcodeStates_AI[4].funcLow = readfuncode4.funcLow;

        Funvar.ReadFuncode readfuncode5 = new Funvar.ReadFuncode();
        readfuncode5.funCode = "17";
        readfuncode5.funcHigh = "02";
        readfuncode5.funcLow = "10";
        readfuncode5.numblerHigh = "00";
        readfuncode5.numblerLow = "01";
        funcodeStates_AI[5].funcHigh = readfuncode5.funcHigh;
        funcodeStates_AI[5].funcLow = readfuncode5.funcLow;

        readbuffer.add(readfuncode0);
        readbuffer.add(readfuncode1);
        readbuffer.add(readfuncode2);
        readbuffer.add(readfuncode3);
        readbuffer.add(readfuncode4);
        readbuffer.add(readfuncode5);

    }

    /**
     * Queues the reads for the curve in spinner_AI_value[2] and records each address in
     * funcodeStates_curve, which is rebuilt on every call. The loop index is the address low byte
     * in decimal, turned into hex text by DataUtils.decToHex; the first curve reads 33-36, that is
     * 0x0221-0x0224. The last two curves queue the min and max pairs first and the inflexion pairs
     * last.
     */
    private void add_AI_curve_readBuffer(){
        for(int i=0; i<funcodeStates_curve.length; i++){
            funcodeStates_curve[i] = new Funvar.FuncodeState();
        }
        switch (spinner_AI_value[2]){
            case 0:
                for(int i=33; i<37; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-33].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-33].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }
                break;
            case 1:
                for(int i=37; i<41; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-37].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-37].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }
                break;
            case 2:
                //MinIn MinInSet  ------  MaxIn MaxInSet
                for(int i=41; i<43; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-41].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-41].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }

                // The max pair is 47-48 (0x2F-0x30) and goes to slots 2 and 3, after the min pair
                // in slots 0 and 1.
                for(int i=47; i<49; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-47+2].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-47+2].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }
                // Inflexion1 Inflexion1Set Inflexion2 Inflexion2Set
                for(int i=43; i<47; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-43+4].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-43+4].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }

                break;
            case 3:
                // 0x31 MinIn    0x32 MinInset
                for(int i=49; i<=50; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-49].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-49].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }
                // 0x37 MaxIn    0x38 MaxInset
                for(int i=55; i<=56; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-55+2].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-55+2].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }

                // 0x33 Inflexion1   0x34 Inflexion1Set   0x35 Inflexion2  0x36  Inflexion2Set
                for(int i=51; i<=54; i++){
                    Funvar.ReadFuncode readFuncode = new Funvar.ReadFuncode();
                    readFuncode.funCode = "17";
                    readFuncode.funcHigh = "02";
                    readFuncode.funcLow = DataUtils.decToHex(""+i);
                    readFuncode.numblerHigh = "00";
                    readFuncode.numblerLow = "01";
                    funcodeStates_curve[i-51+4].funcHigh = readFuncode.funcHigh;
                    funcodeStates_curve[i-51+4].funcLow = readFuncode.funcLow;
                    readbuffer.add(readFuncode);
                }
                break;
        }
    }

    /**
     * Queues three reads for an M terminal: function 0x0315 (M1) or 0x0316 (M2), then the values
     * for the page's two fields, 0x031B/0x031C for M1 and 0x031D/0x031E for M2. The reply to the
     * last one triggers UPDATA_M.
     */
    private void addDI_M_readBuffer(){
        for(int i=0; i<funcodeStates_M.length; i++){
            funcodeStates_M[i] = new Funvar.FuncodeState();
        }
        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funCode = "17";
        readFuncode0.funcHigh = "03";
        switch (who){
            case 0x401:
                readFuncode0.funcLow = "15";
                break;
            case 0x402:
                readFuncode0.funcLow = "16";
                break;
        }
        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        funcodeStates_M[0].funcHigh = readFuncode0.funcHigh;
        funcodeStates_M[0].funcLow = readFuncode0.funcLow;

        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funCode = "17";
        readFuncode1.funcHigh = "03";
        switch (who){
            case 0x401:
                readFuncode1.funcLow = "1B";
                break;
            case 0x402:
                readFuncode1.funcLow = "1D";
                break;
        }
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        funcodeStates_M[1].funcHigh = readFuncode1.funcHigh;
        funcodeStates_M[1].funcLow = readFuncode1.funcLow;

        Funvar.ReadFuncode readFuncode2 = new Funvar.ReadFuncode();
        readFuncode2.funCode = "17";
        readFuncode2.funcHigh = "03";
        switch (who){
            case 0x401:
                readFuncode2.funcLow = "1C";
                break;
            case 0x402:
                readFuncode2.funcLow = "1E";
                break;
        }
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        funcodeStates_M[2].funcHigh = readFuncode2.funcHigh;
        funcodeStates_M[2].funcLow = readFuncode2.funcLow;

        readbuffer.add(readFuncode0);
        readbuffer.add(readFuncode1);
        readbuffer.add(readFuncode2);
    }

    /**
     * Queues six reads for Y1 or Y2, with n = who-0x301: function 0x0300+n, shared type word
     * 0x0305 and logic word 0x0306, two per-terminal values (0x0309/0x030A for Y1, 0x030B/0x030C
     * for Y2) and 0x0311+n. Slots 3-5 feed the three fields of the Y page in order.
     */
    private void addDI_Y_readBuffer() {
        for(int i=0; i<funcodeStates_Y.length; i++){
            funcodeStates_Y[i] = new Funvar.FuncodeState();
        }
        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funCode = "17";
        readFuncode0.funcHigh = "03";
        switch (who){
            case 0x301:
                readFuncode0.funcLow = "00";
                break;
            case 0x302:
                readFuncode0.funcLow = "01";
                break;
        }
        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        funcodeStates_Y[0].funcHigh = readFuncode0.funcHigh;
        funcodeStates_Y[0].funcLow = readFuncode0.funcLow;

        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funCode = "17";
        readFuncode1.funcHigh = "03";
        readFuncode1.funcLow = "05";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        funcodeStates_Y[1].funcHigh = readFuncode1.funcHigh;
        funcodeStates_Y[1].funcLow = readFuncode1.funcLow;

        Funvar.ReadFuncode readFuncode2 = new Funvar.ReadFuncode();
        readFuncode2.funCode = "17";
        readFuncode2.funcHigh = "03";
        readFuncode2.funcLow = "06";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        funcodeStates_Y[2].funcHigh = readFuncode2.funcHigh;
        funcodeStates_Y[2].funcLow = readFuncode2.funcLow;

        Funvar.ReadFuncode readFuncode3 = new Funvar.ReadFuncode();
        readFuncode3.funCode = "17";
        readFuncode3.funcHigh = "03";
        switch (who){
            case 0x301:
                readFuncode3.funcLow = "09";
                break;
            case 0x302:
                readFuncode3.funcLow = "0B";
                break;
        }
        readFuncode3.numblerHigh = "00";
        readFuncode3.numblerLow = "01";
        funcodeStates_Y[3].funcHigh = readFuncode3.funcHigh;
        funcodeStates_Y[3].funcLow = readFuncode3.funcLow;

        Funvar.ReadFuncode readFuncode4 = new Funvar.ReadFuncode();
        readFuncode4.funCode = "17";
        readFuncode4.funcHigh = "03";
        switch (who){
            case 0x301:
                readFuncode4.funcLow = "0A";
                break;
            case 0x302:
                readFuncode4.funcLow = "0C";
                break;
        }
        readFuncode4.numblerHigh = "00";
        readFuncode4.numblerLow = "01";
        funcodeStates_Y[4].funcHigh = readFuncode4.funcHigh;
        funcodeStates_Y[4].funcLow = readFuncode4.funcLow;

        Funvar.ReadFuncode readFuncode5 = new Funvar.ReadFuncode();
        readFuncode5.funCode = "17";
        readFuncode5.funcHigh = "03";
        switch (who){
            case 0x301:
                readFuncode5.funcLow = "11";
                break;
            case 0x302:
                readFuncode5.funcLow = "12";
                break;
        }
        readFuncode5.numblerHigh = "00";
        readFuncode5.numblerLow = "01";
        funcodeStates_Y[5].funcHigh = readFuncode5.funcHigh;
        funcodeStates_Y[5].funcLow = readFuncode5.funcLow;

        readbuffer.add(readFuncode0);
        readbuffer.add(readFuncode1);
        readbuffer.add(readFuncode2);
        readbuffer.add(readFuncode3);
        readbuffer.add(readFuncode4);
        readbuffer.add(readFuncode5);

    }

    /**
     * Uses the same six-slot layout and the same funcodeStates_Y array as addDI_Y_readBuffer, with
     * R1/R2 addresses. They are function 0x0302/0x0303, shared 0x0305 and 0x0306, then
     * 0x030D/0x030E or 0x030F/0x0310, and 0x0313/0x0314. Because the slots match, add_Y_WriteBuff
     * and the UPDATA_Y branch serve both kinds.
     */
    private void addDI_R1_readBuffer() {
        for(int i=0; i<funcodeStates_Y.length; i++){
            funcodeStates_Y[i] = new Funvar.FuncodeState();
        }
        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funCode = "17";
        readFuncode0.funcHigh = "03";
        switch (who){
            case 0x501:
                readFuncode0.funcLow = "02";
                break;
            case 0x502:
                readFuncode0.funcLow = "03";
                break;
        }
        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        funcodeStates_Y[0].funcHigh = readFuncode0.funcHigh;
        funcodeStates_Y[0].funcLow = readFuncode0.funcLow;

        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funCode = "17";
        readFuncode1.funcHigh = "03";
        readFuncode1.funcLow = "05";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        funcodeStates_Y[1].funcHigh = readFuncode1.funcHigh;
        funcodeStates_Y[1].funcLow = readFuncode1.funcLow;

        Funvar.ReadFuncode readFuncode2 = new Funvar.ReadFuncode();
        readFuncode2.funCode = "17";
        readFuncode2.funcHigh = "03";
        readFuncode2.funcLow = "06";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        funcodeStates_Y[2].funcHigh = readFuncode2.funcHigh;
        funcodeStates_Y[2].funcLow = readFuncode2.funcLow;

        Funvar.ReadFuncode readFuncode3 = new Funvar.ReadFuncode();
        readFuncode3.funCode = "17";
        readFuncode3.funcHigh = "03";
        switch (who){
            case 0x501:
                readFuncode3.funcLow = "0D";
                break;
            case 0x502:
                readFuncode3.funcLow = "0F";
                break;
        }
        readFuncode3.numblerHigh = "00";
        readFuncode3.numblerLow = "01";
        funcodeStates_Y[3].funcHigh = readFuncode3.funcHigh;
        funcodeStates_Y[3].funcLow = readFuncode3.funcLow;

        Funvar.ReadFuncode readFuncode4 = new Funvar.ReadFuncode();
        readFuncode4.funCode = "17";
        readFuncode4.funcHigh = "03";
        switch (who){
            case 0x501:
                readFuncode4.funcLow = "0E";
                break;
            case 0x502:
                readFuncode4.funcLow = "10";
                break;
        }
        readFuncode4.numblerHigh = "00";
        readFuncode4.numblerLow = "01";
        funcodeStates_Y[4].funcHigh = readFuncode4.funcHigh;
        funcodeStates_Y[4].funcLow = readFuncode4.funcLow;

        Funvar.ReadFuncode readFuncode5 = new Funvar.ReadFuncode();
        readFuncode5.funCode = "17";
        readFuncode5.funcHigh = "03";
        switch (who){
            case 0x501:
                readFuncode5.funcLow = "13";
                break;
            case 0x502:
                readFuncode5.funcLow = "14";
                break;
        }
        readFuncode5.numblerHigh = "00";
        readFuncode5.numblerLow = "01";
        funcodeStates_Y[5].funcHigh = readFuncode5.funcHigh;
        funcodeStates_Y[5].funcLow = readFuncode5.funcLow;

        readbuffer.add(readFuncode0);
        readbuffer.add(readFuncode1);
        readbuffer.add(readFuncode2);
        readbuffer.add(readFuncode3);
        readbuffer.add(readFuncode4);
        readbuffer.add(readFuncode5);
    }

    /**
     * Builds write requests (function code 06) for X1-X4 from the page widgets and the slots read
     * earlier. Each value goes through DataProcessing.getInPutVaule with the slot's attribute. The
     * first two characters of the result become numbleHigh and the next two numbleLow, so the
     * result needs at least four characters. An empty field writes back the value that was read.
     */
    private void add_X1_4_WriteBuff() {

        Funvar.WriteFuncode writeFuncode0 = new Funvar.WriteFuncode();
        writeFuncode0.funCode = "06";
        writeFuncode0.funcHigh = funcodeStates_DI[0].funcHigh;
        writeFuncode0.funcLow = funcodeStates_DI[0].funcLow;
        // The spinner position is written as the function value.
        String mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+spinner_DI_value[0],funcodeStates_DI[0].funcodeaAttribute);
        writeFuncode0.numbleHigh = mynumble.substring(0,2);
        writeFuncode0.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode0);

        Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
        writeFuncode1.funCode = "06";
        writeFuncode1.funcHigh = funcodeStates_DI[1].funcHigh;
        writeFuncode1.funcLow = funcodeStates_DI[1].funcLow;
        // Bit index of this terminal in the shared logic word, equal to who minus 0x101; X2 gives
        // 1.
        int temp = 0;
        switch (who){
            case 0x101:
                temp = 0;
                break;
            case 0x102:
                temp = 1;
                break;
            case 0x103:
                temp = 2;
                break;
            case 0x104:
                temp = 3;
                break;
            case 0x105:
                temp = 4;
                break;
        }
        boolean istrue;
        if(spinner_DI_value[1] == 1){
            istrue = true;
        }else{
            istrue = false;
        }
        // DataUtils.changeBit gets the read word, the bit index and the wanted state. The word is
        // queued only after a read has arrived.
        int temp1 = DataUtils.changeBit((int) funcodeStates_DI[1].ActualValue,temp,istrue);
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp1,funcodeStates_DI[1].funcodeaAttribute);
        writeFuncode1.numbleHigh = mynumble.substring(0,2);
        writeFuncode1.numbleLow = mynumble.substring(2,4);
        if(terminalIsRead){
            writebuffer.add(writeFuncode1);
        }

        // Fields 0-2 go to slots 2-4 in order.
        for(int i=0; i<3; i++){
            Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
            writeFuncode.funCode = "06";
            writeFuncode.funcHigh = funcodeStates_DI[i+2].funcHigh;
            writeFuncode.funcLow = funcodeStates_DI[i+2].funcLow;
            EditText editText = view0_editTests.get(i);
            String et_data = editText.getText().toString().trim();
            if(et_data.isEmpty()){
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_DI[i+2].ActualValue,funcodeStates_DI[i+2].funcodeaAttribute);
            }else{
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),et_data,funcodeStates_DI[i+2].funcodeaAttribute);
            }
            writeFuncode.numbleHigh = mynumble.substring(0,2);
            writeFuncode.numbleLow = mynumble.substring(2,4);
            writebuffer.add(writeFuncode);
        }

    }

    /**
     * Works like add_X1_4_WriteBuff for X5-X7, whose page has only the first field open. It writes
     * the function, the logic bit once a read has arrived (bit index who-0x101, so X7 uses 6), and
     * field 0 to slot 2.
     */
    private void add_X5_WriteBuff() {
        Funvar.WriteFuncode writeFuncode0 = new Funvar.WriteFuncode();
        writeFuncode0.funCode = "06";
        writeFuncode0.funcHigh = funcodeStates_DI[0].funcHigh;
        writeFuncode0.funcLow = funcodeStates_DI[0].funcLow;
        String mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+spinner_DI_value[0],funcodeStates_DI[0].funcodeaAttribute);
        writeFuncode0.numbleHigh = mynumble.substring(0,2);
        writeFuncode0.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode0);

        Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
        writeFuncode1.funCode = "06";
        writeFuncode1.funcHigh = funcodeStates_DI[1].funcHigh;
        writeFuncode1.funcLow = funcodeStates_DI[1].funcLow;
        int temp = 0;
        switch (who){
            case 0x101:
                temp = 0;
                break;
            case 0x102:
                temp = 1;
                break;
            case 0x103:
                temp = 2;
                break;
            case 0x104:
                temp = 3;
                break;
            case 0x105:
                temp = 4;
                break;
            case 0x106:
                temp = 5;
                break;
            case 0x107:
                temp = 6;
                break;
        }
        boolean istrue;
        if(spinner_DI_value[1] == 1){
            istrue = true;
        }else{
            istrue = false;
        }
        int temp1 = DataUtils.changeBit((int) funcodeStates_DI[1].ActualValue,temp,istrue);
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp1,funcodeStates_DI[1].funcodeaAttribute);
        writeFuncode1.numbleHigh = mynumble.substring(0,2);
        writeFuncode1.numbleLow = mynumble.substring(2,4);
        if(terminalIsRead){
            writebuffer.add(writeFuncode1);
        }

        for(int i=0; i<1; i++){
            Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
            writeFuncode.funCode = "06";
            writeFuncode.funcHigh = funcodeStates_DI[i+2].funcHigh;
            writeFuncode.funcLow = funcodeStates_DI[i+2].funcLow;
            EditText editText = view0_editTests.get(i);
            String et_data = editText.getText().toString().trim();
            if(et_data.isEmpty()){
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_DI[i+2].ActualValue,funcodeStates_DI[i+2].funcodeaAttribute);
            }else{
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),et_data,funcodeStates_DI[i+2].funcodeaAttribute);
            }
            writeFuncode.numbleHigh = mynumble.substring(0,2);
            writeFuncode.numbleLow = mynumble.substring(2,4);
            writebuffer.add(writeFuncode);
        }

    }

    /**
     * Builds the AI writes. The function position goes to slot 0. The application and curve
     * choices are merged into the shared words of slots 1 and 2 by DataUtils.changeGroupNumble,
     * with group index who-0x201. Fields 0 and 1 go to slots 3 and 4, and the logic bit (index
     * who-0x201) goes into slot 5 once a read has arrived.
     */
    private void add_AI_WritBuffer() {
        Funvar.WriteFuncode writeFuncode0 = new Funvar.WriteFuncode();
        writeFuncode0.funCode = "06";
        writeFuncode0.funcHigh = funcodeStates_AI[0].funcHigh;
        writeFuncode0.funcLow = funcodeStates_AI[0].funcLow;
        String mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+spinner_AI_value[0],funcodeStates_AI[0].funcodeaAttribute);
        writeFuncode0.numbleHigh = mynumble.substring(0,2);
        writeFuncode0.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode0);

        Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
        writeFuncode1.funCode = "06";
        writeFuncode1.funcHigh = funcodeStates_AI[1].funcHigh;
        writeFuncode1.funcLow = funcodeStates_AI[1].funcLow;
        int temp1 = 0;
        switch (who){
            case 0x201:
                temp1 = DataUtils.changeGroupNumble((int) funcodeStates_AI[1].ActualValue,0,spinner_AI_value[1]);
                break;
            case 0x202:
                temp1 = DataUtils.changeGroupNumble((int) funcodeStates_AI[1].ActualValue,1,spinner_AI_value[1]);
                break;
            case 0x203:
                temp1 = DataUtils.changeGroupNumble((int) funcodeStates_AI[1].ActualValue,2,spinner_AI_value[1]);
                break;
        }
        // The merged word is written whole, so the other terminals' parts keep the values that
        // were read.
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp1,funcodeStates_AI[1].funcodeaAttribute);
        writeFuncode1.numbleHigh = mynumble.substring(0,2);
        writeFuncode1.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode1);

        Funvar.WriteFuncode writeFuncode2 = new Funvar.WriteFuncode();
        writeFuncode2.funCode = "06";
        writeFuncode2.funcHigh = funcodeStates_AI[2].funcHigh;
        writeFuncode2.funcLow = funcodeStates_AI[2].funcLow;
        int temp2 = 0;
        switch (who){
            case 0x201:
                temp2 = DataUtils.changeGroupNumble((int) funcodeStates_AI[2].ActualValue,0,spinner_AI_value[2]);
                break;
            case 0x202:
                temp2 = DataUtils.changeGroupNumble((int) funcodeStates_AI[2].ActualValue,1,spinner_AI_value[2]);
                break;
            case 0x203:
                temp2 = DataUtils.changeGroupNumble((int) funcodeStates_AI[2].ActualValue,2,spinner_AI_value[2]);
                break;
        }
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp2,funcodeStates_AI[2].funcodeaAttribute);
        writeFuncode2.numbleHigh = mynumble.substring(0,2);
        writeFuncode2.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode2);

        // Fields 0 and 1 pair with slots 3 and 4.
        for(int i=0; i<2; i++){
            Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
            writeFuncode.funCode = "06";
            writeFuncode.funcHigh = funcodeStates_AI[i+3].funcHigh;
            writeFuncode.funcLow = funcodeStates_AI[i+3].funcLow;
            EditText editText = view0_editTests.get(i);
            String et_data = editText.getText().toString().trim();
            if(et_data.isEmpty()){
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_AI[i+3].ActualValue,funcodeStates_AI[i+3].funcodeaAttribute);
            }else{
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),et_data,funcodeStates_AI[i+3].funcodeaAttribute);
            }
            writeFuncode.numbleHigh = mynumble.substring(0,2);
            writeFuncode.numbleLow = mynumble.substring(2,4);
            writebuffer.add(writeFuncode);
        }

        Funvar.WriteFuncode writeFuncode4 = new Funvar.WriteFuncode();
        writeFuncode4.funCode = "06";
        writeFuncode4.funcHigh = funcodeStates_AI[5].funcHigh;
        writeFuncode4.funcLow = funcodeStates_AI[5].funcLow;
        int temp3 = 0;
        boolean istrue;
        if(spinner_AI_value[3] == 1){
            istrue = true;
        }else {
            istrue = false;
        }
        switch (who){
            case 0x201:
                temp3 = DataUtils.changeBit((int)funcodeStates_AI[5].ActualValue,0,istrue);
                break;
            case 0x202:
                temp3 = DataUtils.changeBit((int)funcodeStates_AI[5].ActualValue,1,istrue);
                break;
            case 0x203:
                temp3 = DataUtils.changeBit((int)funcodeStates_AI[5].ActualValue,2,istrue);
                break;
        }
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp3,funcodeStates_AI[5].funcodeaAttribute);
        writeFuncode4.numbleHigh = mynumble.substring(0,2);
        writeFuncode4.numbleLow = mynumble.substring(2,4);
        if(terminalIsRead){
            writebuffer.add(writeFuncode4);
        }


    }

    /**
     * Writes the curve fields back to the addresses stored by add_AI_curve_readBuffer: four for
     * positions 0 and 1, eight for positions 2 and 3. An empty field writes back the read value.
     * It relies on funcodeStates_curve having been filled by the page-1 read for the same curve
     * choice.
     */
    private void add_curve_WritrBuffer() {
        switch (spinner_AI_value[2]){
            case 0:
                for(int i=0; i<4; i++){
                    EditText editText = curve_editTests.get(i);
                    String input_S = editText.getText().toString().trim();
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "06";
                    writeFuncode.funcHigh = funcodeStates_curve[i].funcHigh;
                    writeFuncode.funcLow = funcodeStates_curve[i].funcLow;
                    String mynumble;
                    if(input_S.isEmpty()){
                        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_curve[i].ActualValue,funcodeStates_curve[i].funcodeaAttribute);
                    }else{
                        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),input_S,funcodeStates_curve[i].funcodeaAttribute);
                    }
                    writeFuncode.numbleHigh = mynumble.substring(0,2);
                    writeFuncode.numbleLow = mynumble.substring(2,4);
                    writebuffer.add(writeFuncode);
                }
                break;
            case 1:
                for(int i=0; i<4; i++){
                    EditText editText = curve_editTests.get(i);
                    String input_S = editText.getText().toString().trim();
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "06";
                    writeFuncode.funcHigh = funcodeStates_curve[i].funcHigh;
                    writeFuncode.funcLow = funcodeStates_curve[i].funcLow;
                    String mynumble;
                    if(input_S.isEmpty()){
                        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_curve[i].ActualValue,funcodeStates_curve[i].funcodeaAttribute);
                    }else{
                        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),input_S,funcodeStates_curve[i].funcodeaAttribute);
                    }
                    writeFuncode.numbleHigh = mynumble.substring(0,2);
                    writeFuncode.numbleLow = mynumble.substring(2,4);
                    writebuffer.add(writeFuncode);
                }
                break;
            case 2:
            case 3:
                for(int i=0; i<8; i++){
                    EditText editText = curve_editTests.get(i);
                    String input_S = editText.getText().toString().trim();
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "06";
                    writeFuncode.funcHigh = funcodeStates_curve[i].funcHigh;
                    writeFuncode.funcLow = funcodeStates_curve[i].funcLow;
                    String mynumble;
                    if(input_S.isEmpty()){
                        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_curve[i].ActualValue,funcodeStates_curve[i].funcodeaAttribute);
                    }else{
                        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),input_S,funcodeStates_curve[i].funcodeaAttribute);
                    }
                    writeFuncode.numbleHigh = mynumble.substring(0,2);
                    writeFuncode.numbleLow = mynumble.substring(2,4);
                    writebuffer.add(writeFuncode);
                }
                break;
        }
    }

    /**
     * Builds writes for Y1, Y2, R1 and R2, which share the slot layout. Slots 1 and 2 are words
     * shared by all four terminals, each owning one bit: Y1 bit 0, Y2 bit 1, R1 bit 2, R2 bit 3,
     * the same positions the UPDATA_Y branch reads. These two are queued only after a read. Fields
     * 0-2 go to slots 3-5.
     */
    private void add_Y_WriteBuff(){
        Funvar.WriteFuncode writeFuncode0 = new Funvar.WriteFuncode();
        writeFuncode0.funCode = "06";
        writeFuncode0.funcHigh = funcodeStates_Y[0].funcHigh;
        writeFuncode0.funcLow = funcodeStates_Y[0].funcLow;
        String mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+spinner_Y_value[0],funcodeStates_Y[0].funcodeaAttribute);
        writeFuncode0.numbleHigh = mynumble.substring(0,2);
        writeFuncode0.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode0);

        Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
        writeFuncode1.funCode = "06";
        writeFuncode1.funcHigh = funcodeStates_Y[1].funcHigh;
        writeFuncode1.funcLow = funcodeStates_Y[1].funcLow;
        boolean istrue;
        int temp;
        if(spinner_Y_value[1] == 1){
            istrue = true;
        }else {
            istrue = false;
        }
        switch (who){
            case 0x301:        //y1
                temp = DataUtils.changeBit((int) funcodeStates_Y[1].ActualValue,0,istrue);
                break;
            case 0x302:        //y2
                temp = DataUtils.changeBit((int) funcodeStates_Y[1].ActualValue,1,istrue);
                break;
            case 0x501:        //r1
                temp = DataUtils.changeBit((int) funcodeStates_Y[1].ActualValue,2,istrue);
                break;
            case 0x502:        //r2
                temp = DataUtils.changeBit((int) funcodeStates_Y[1].ActualValue,3,istrue);
                break;
            default:
                temp = (int) funcodeStates_Y[1].ActualValue;
        }
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp,funcodeStates_Y[1].funcodeaAttribute);
        writeFuncode1.numbleHigh = mynumble.substring(0,2);
        writeFuncode1.numbleLow = mynumble.substring(2,4);
        if(terminalIsRead){
            writebuffer.add(writeFuncode1);
        }

        Funvar.WriteFuncode writeFuncode2 = new Funvar.WriteFuncode();
        writeFuncode2.funCode = "06";
        writeFuncode2.funcHigh = funcodeStates_Y[2].funcHigh;
        writeFuncode2.funcLow = funcodeStates_Y[2].funcLow;
        int temp1;
        istrue = spinner_Y_value[2] == 1;  //逻辑给true与给false区分
        switch (who){
            case 0x301:        //y1
                temp1 = DataUtils.changeBit((int) funcodeStates_Y[2].ActualValue,0,istrue);
                break;
            case 0x302:        //y2
                temp1 = DataUtils.changeBit((int) funcodeStates_Y[2].ActualValue,1,istrue);
                break;
            case 0x501:        //r1
                temp1 = DataUtils.changeBit((int) funcodeStates_Y[2].ActualValue,2,istrue);
                break;
            case 0x502:        //r2
                temp1 = DataUtils.changeBit((int) funcodeStates_Y[2].ActualValue,3,istrue);
                break;
            default:
                temp1 = (int) funcodeStates_Y[1].ActualValue;
        }
        mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+temp1,funcodeStates_Y[2].funcodeaAttribute);
        writeFuncode2.numbleHigh = mynumble.substring(0,2);
        writeFuncode2.numbleLow = mynumble.substring(2,4);
        if(terminalIsRead){
            writebuffer.add(writeFuncode2);
        }

        // Slots 3 to 5 pair with fields 0 to 2 of the page.
        for(int i=3; i<funcodeStates_Y.length; i++){
            Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
            writeFuncode.funCode = "06";
            writeFuncode.funcHigh = funcodeStates_Y[i].funcHigh;
            writeFuncode.funcLow = funcodeStates_Y[i].funcLow;
            EditText editText = view0_editTests.get(i-3);
            String et_data = editText.getText().toString().trim();
            if(et_data.isEmpty()){
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_Y[i].ActualValue,funcodeStates_Y[i].funcodeaAttribute);
            }else{
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),et_data,funcodeStates_Y[i].funcodeaAttribute);
            }
            writeFuncode.numbleHigh = mynumble.substring(0,2);
            writeFuncode.numbleLow = mynumble.substring(2,4);
            writebuffer.add(writeFuncode);
        }
    }

    /**
     * Writes the M function position to slot 0 and fields 0 and 1 to slots 1 and 2. There is no
     * bit word here, so nothing waits on terminalIsRead.
     */
    private void add_M_WriteBuff(){
        Funvar.WriteFuncode writeFuncode0 = new Funvar.WriteFuncode();
        writeFuncode0.funCode = "06";
        writeFuncode0.funcHigh = funcodeStates_M[0].funcHigh;
        writeFuncode0.funcLow = funcodeStates_M[0].funcLow;
        String mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+spinner_M_value[0],funcodeStates_M[0].funcodeaAttribute);
        assert mynumble != null;
        writeFuncode0.numbleHigh = mynumble.substring(0,2);
        writeFuncode0.numbleLow = mynumble.substring(2,4);
        writebuffer.add(writeFuncode0);

        for(int i=1; i<funcodeStates_M.length; i++){
            Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
            writeFuncode.funCode = "06";
            writeFuncode.funcHigh = funcodeStates_M[i].funcHigh;
            writeFuncode.funcLow = funcodeStates_M[i].funcLow;
            EditText editText = view0_editTests.get(i-1);
            String et_data = editText.getText().toString().trim();
            if(et_data.isEmpty()){
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),""+funcodeStates_M[i].ActualValue,funcodeStates_M[i].funcodeaAttribute);
            }else{
                mynumble = DataProcessing.getInPutVaule(getApplicationContext(),et_data,funcodeStates_M[i].funcodeaAttribute);
            }
            writeFuncode.numbleHigh = mynumble.substring(0,2);
            writeFuncode.numbleLow = mynumble.substring(2,4);
            writebuffer.add(writeFuncode);
        }

    }

    /**
     * Waits in a background thread until writebuffer is empty, then closes the dialog and finishes
     * the activity. Cancelling the dialog only closes it, so the queue keeps draining and finish()
     * still runs. If the connection drops or the activity pauses, readingThread stops taking
     * entries and this loop keeps waiting until the activity is destroyed.
     */
    private void showProgressDialog(){
        final ProgressDialog progressDialog  = new ProgressDialog(IO_Setting_Activity.this);
        progressDialog.setTitle(getString(R.string.ParametersWriting)+"，"+getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Writing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 5 ms while readingThread removes one entry per exchange.
                while (writebuffer.size()>0){
                    if (activityDestroyed){
                        return;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.cancel();
                IO_Setting_Activity.this.finish();
            }
        }).start();

    }


    //右上角顶部栏按钮的事件
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the title-bar items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.mainmenu_title,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Wi-Fi and fault items open other screens; the home arrow enabled in onCreate
        // finishes this one.
        switch (item.getItemId()){
            case R.id.item_wificonnect:
                Intent intent = new Intent(getApplicationContext(),WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                Intent intent1 = new Intent(getApplicationContext(),FailureMonitor_Activity.class);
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
     * Created during construction on the main thread, so it posts to the main looper, and every
     * widget update from the worker threads goes through here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            int temp;
            switch (msg.what){
                case IS_Connect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault:
                    // The no-fault look needs arg1 equal to 0 and arg2 not equal to 6;
                    // DataProcessing.machineState then writes the text from both values.
                    if(msg.arg1==0 && msg.arg2!=6){
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }else{
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault,msg.arg1,msg.arg2);
                    RunState = msg.arg2;
                    break;
                case RECEIVE_timeout:
                    // Timeouts count only while the screen runs. The third in a row tells the
                    // service the connection failed and shows the connection-error look.
                    if(isRuning){
                        Toast.makeText(getApplicationContext(),R.string.DataReceptionTimeout,Toast.LENGTH_SHORT).show();
                        Err_Count++;
                        if(Err_Count>=3){
                            Err_Count = 0;
                            myservice.ServiceConnectErr();
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }
                    break;
                case WRTIE_err:
                    Toast.makeText(getApplicationContext(),R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_OUTFreq:
                    // readingThread passes the FuncodeState it built in msg.obj.
                    Funvar.FuncodeState upfunc = (Funvar.FuncodeState) msg.obj;
                    tv_currentFreq.setText(""+upfunc.ActualValue);
                    break;

                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case UPDATA_DI:
                    // Marks the terminal as read so bit-word writes may be queued, then fills the
                    // DI page; slot 0 gives the function position.
                    terminalIsRead = true;
                    for(int i=0; i<funcodeStates_DI.length; i++){
                        switch (i){
                            case 0:
                                Spinner spinner1 = view0_spinners.get(0);
                                temp = (int) funcodeStates_DI[i].ActualValue;
                                spinner_DI_value[0] = temp;
                                spinner1.setSelection(spinner_DI_value[0]);
                                break;
                            case 1:
                                Spinner spinner2 = view0_spinners.get(1);
                                temp = (int) funcodeStates_DI[i].ActualValue;
                                // Shifts the shared logic word so this terminal's bit lands in bit
                                // 0. For example, X3 with a word of 0b0100 shifts by 2 and shows
                                // reversed logic.
                                switch (who){
                                    case 0X101:
                                        break;
                                    case 0X102:
                                        temp = temp >> 1;
                                        break;
                                    case 0X103:
                                        temp = temp >> 2;
                                        break;
                                    case 0X104:
                                        temp = temp >> 3;
                                        break;
                                    case 0X105:
                                        temp = temp >> 4;
                                        break;
                                    case 0X106:
                                        temp = temp >> 5;
                                        break;
                                    case 0X107:
                                        temp = temp >> 6;
                                        break;
                                    default:
                                        temp = 0;
                                        break;
                                }
                                if((temp & 0x01)==0){
                                    spinner_DI_value[1] = 0;
                                    spinner2.setSelection(0);
                                }else{
                                    spinner_DI_value[1] = 1;
                                    spinner2.setSelection(1);
                                }
                                break;
                            case 2:
                                EditText editText1 = view0_editTests.get(i-2);
                                editText1.setText(""+funcodeStates_DI[i].ActualValue);
                                break;
                            case 3:
                            case 4:
                                EditText editText2 = view0_editTests.get(i-2);
                                // The delay fields are filled only for X1-X4; for X5-X7 they keep
                                // the backslash set in initview_di.
                                if(who>=UPDATA_DI && who<=UPDATA_cure){
                                    editText2.setText(""+funcodeStates_DI[i].ActualValue);
                                }
                        }

                    }
                    break;
                case UPDATA_AI:
                    terminalIsRead = true;
                    for(int i=0; i<funcodeStates_AI.length; i++){
                        switch (i){
                            case 0:
                                Spinner spinner1 = view0_spinners.get(0);
                                temp = (int) funcodeStates_AI[i].ActualValue;
                                spinner_AI_value[0] = temp;
                                spinner1.setSelection(spinner_AI_value[0]);
                                break;
                            case 1:
                                Spinner spinner2 = view0_spinners.get(1);
                                // Group index who-0x201 picks this terminal's part of the shared
                                // word. Selecting the application position also fires the spinner
                                // listener, which adds or drops the curve page.
                                temp = (int) funcodeStates_AI[i].ActualValue;
                                switch (who){
                                    case 0x201:
                                        spinner_AI_value[1] = DataUtils.getGroupNumbleData(temp,0);
                                        break;
                                    case 0x202:
                                        spinner_AI_value[1] = DataUtils.getGroupNumbleData(temp,1);
                                        break;
                                    case 0x203:
                                        spinner_AI_value[1] = DataUtils.getGroupNumbleData(temp,2);
                                        break;
                                }
                                spinner2.setSelection(spinner_AI_value[1]);
                                break;
                            case 2:
                                Spinner spinner3 = view0_spinners.get(2);
                                temp = (int) funcodeStates_AI[i].ActualValue;
                                switch (who){
                                    case 0x201:
                                        spinner_AI_value[2] = DataUtils.getGroupNumbleData(temp,0);
                                        break;
                                    case 0x202:
                                        spinner_AI_value[2] = DataUtils.getGroupNumbleData(temp,1);
                                        break;
                                    case 0x203:
                                        spinner_AI_value[2] = DataUtils.getGroupNumbleData(temp,2);
                                        break;
                                }
                                spinner3.setSelection(spinner_AI_value[2]);
                                break;
                            case 3:
                            case 4:
                                EditText editText = view0_editTests.get(i-3);
                                editText.setText(""+funcodeStates_AI[i].ActualValue);
                                break;
                            case 5:
                                Spinner spinner4 = view0_spinners.get(3);
                                temp = (int) funcodeStates_AI[i].ActualValue;
                                switch (who){
                                    case 0x201:
                                        // Bit who-0x201 of the shared logic word; for example, AI3
                                        // with 0b0100 gives 1.
                                        spinner_AI_value[3] = temp & 0x01;
                                        break;
                                    case 0x202:
                                        spinner_AI_value[3] = (temp >> 0x01) & 0x01;
                                        break;
                                    case 0x203:
                                        spinner_AI_value[3] = (temp >> 0x02) & 0x01;
                                        break;
                                }
                                spinner4.setSelection(spinner_AI_value[3]);
                                break;
                        }
                    }
                    break;
                case UPDATA_Y:
                    terminalIsRead = true;
                    for(int i=0; i<funcodeStates_Y.length; i++){
                        switch (i){
                            case 0:
                            Spinner spinner1 = view0_spinners.get(i);
                            spinner_Y_value[0] = (int) funcodeStates_Y[i].ActualValue;
                            spinner1.setSelection(spinner_Y_value[0]);
                            break;

                            case 1:
                            case 2:
                                Spinner spinner = view0_spinners.get(i);
                                // Uses the same bit layout that add_Y_WriteBuff writes: Y1 bit 0,
                                // Y2 bit 1, R1 bit 2, R2 bit 3. For example, R2 with 0b1000 shifts
                                // by 3 and gives 1.
                                switch (who){
                                    case 0x501:
                                        spinner_Y_value[i] = ((int) funcodeStates_Y[i].ActualValue>>2) & 0x01;
                                        break;
                                    case 0x502:
                                        spinner_Y_value[i] = ((int) funcodeStates_Y[i].ActualValue>>3) & 0x01;
                                        break;
                                    case 0x301:
                                        spinner_Y_value[i] = (int) funcodeStates_Y[i].ActualValue & 0x01;
                                        break;
                                    case 0x302:
                                        spinner_Y_value[i] = ((int) funcodeStates_Y[i].ActualValue>>1) & 0x01;
                                }
                                spinner.setSelection(spinner_Y_value[i]);
                            break;

                            case 3:
                            case 4:
                            case 5:
                                EditText editText = view0_editTests.get(i-3);
                                editText.setText(""+funcodeStates_Y[i].ActualValue);
                            break;
                        }
                    }
                    break;
                case UPDATA_cure:
                    // The number of fields follows the curve choice and matches what
                    // add_AI_curve_readBuffer queued.
                    switch (spinner_AI_value[2]){
                        case 0:
                        case 1:
                            for(int i=0; i<4; i++){
                                EditText editText = curve_editTests.get(i);
                                editText.setText(""+funcodeStates_curve[i].ActualValue);
                            }
                            break;
                        case 2:
                        case 3:
                            for(int i=0; i<8; i++){
                                EditText editText = curve_editTests.get(i);
                                editText.setText(""+funcodeStates_curve[i].ActualValue);
                            }
                            break;
                    }
                    break;
                case UPDATA_M:
                    // M has no bit words, so terminalIsRead is left as it is.
                    for(int i=0; i<funcodeStates_M.length; i++){
                        switch (i){
                            case 0:
                                Spinner spinner1 = view0_spinners.get(i);
                                spinner_M_value[0] = (int) funcodeStates_M[i].ActualValue;
                                spinner1.setSelection(spinner_M_value[0]);
                                break;
                            case 1:
                            case 2:
                                EditText editText = view0_editTests.get(i-1);
                                editText.setText(""+funcodeStates_M[i].ActualValue);
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Handles the cancel and set buttons. Set converts the current page into write requests and
     * then waits for them to be sent.
     */
    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_cancel:
                    //只有一页时直接退出；多页时在第2页切回第1页，在第1页退出
                    if(pageview.size()==1){
                        if(Pages == 0){
                            finish();
                        }
                    }else if (Pages != 0){
                        vP_io_setting.setCurrentItem(Pages-1);
                    }else{
                        finish();
                    }
                    break;
                case R.id.btn_setting:
                    if (isConnect){              //已连接才能写入参数
                        if(RunState==0 || 6==RunState ){                       //运行状态下不能修改参数
                            // Holding the writebuffer lock while queuing keeps readingThread from
                            // removing the head while a batch is half built.
                            synchronized (writebuffer) {
                            switch (who){
                                case 0x101:       //X1~X4
                                case 0x102:
                                case 0x103:
                                case 0x104:
                                    add_X1_4_WriteBuff();
                                    showProgressDialog();
                                    break;
                                case 0x105:
                                case 0x106:
                                case 0x107:
                                    add_X5_WriteBuff();
                                    showProgressDialog();
                                    break;
                                case 0x201:      //ai
                                case 0x202:
                                case 0x203:
                                    // The digital application writes at once. The analog one first
                                    // moves to the curve page so its values get read, and a second
                                    // press there writes the terminal and curve settings together.
                                    if(spinner_AI_value[1]==1){
                                        add_AI_WritBuffer();
                                        showProgressDialog();
                                    }else if(spinner_AI_value[1]==0 && Pages==0){
                                        vP_io_setting.setCurrentItem(1);
                                    }else if(spinner_AI_value[1]==0 && Pages==1){
                                        add_AI_WritBuffer();
                                        add_curve_WritrBuffer();
                                        showProgressDialog();
                                    }
                                    break;
                                case 0x301:       //Y1/Y2/R1/R2
                                case 0x302:
                                case 0x501:
                                case 0x502:
                                    add_Y_WriteBuff();
                                    showProgressDialog();
                                    break;
                                case 0x401:
                                case 0x402:
                                    add_M_WriteBuff();
                                    showProgressDialog();
                                    break;
                            }
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),R.string.DeviceCannotSetParameters,Toast.LENGTH_SHORT).show();
                        }
                    } else{
                        Toast.makeText(getApplicationContext(),getString(R.string.WiFiNoConnect)+"，"+getString(R.string.UnableSetParameter),Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Serves the views in pageview directly; whoever changes that list must call
     * notifyDataSetChanged, as the application spinner does.
     */
    public class AdapterViewpager extends PagerAdapter {   //自定义ViewPager适配器

        @Override
        public int getCount() {      //返回要滑动的VIew的个数
            return pageview.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;        //Key == Value
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is the key object returned to the pager.
            container.addView(pageview.get(position));
            return pageview.get(position);     //return key ,must use it
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageview.get(position));      //移除key
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position index of the first page currently being displayed.
         *                             Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {
            // For an AI terminal in analog mode, arriving on page 1 queues the reads of the chosen
            // curve, and each arrival queues them again. The readbuffer lock keeps this append
            // apart from the index advance in readingThread.
            Pages = position;
            if((who==0x201 || who==0x202 || who==0x203) && position==1 ){
                if(spinner_AI_value[1]==0){
                    synchronized (readbuffer) {
                        add_AI_curve_readBuffer();
                    }
                }

            }

        }

        /**
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see ViewPager#SCROLL_STATE_IDLE
         * @see ViewPager#SCROLL_STATE_DRAGGING
         * @see ViewPager#SCROLL_STATE_SETTLING
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Starts the receive thread. It waits for the binder, then every 5 ms updates isConnect from
     * the service socket state, sending Connect_Err on loss and IS_Connect on gain, and copies any
     * new message into recivedatas. It ends when isRuning is false, or when the service asks for
     * the socket to close, in which case it sends IS_NotConnect (1).
     */
    private void startReadThread(){
        //数据接收线程
        new Thread(){
            @Override
            public void run() {
                while (myservice==null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (true){
                    if (myservice.socketIsNeedclose()){
                        break;
                    }
                    if(myservice.socketIsclose1()){
                        if(isConnect){
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }else {
                        if(!isConnect){
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    if (!isRuning){
                        break;
                    }

                    // Only a new message is taken; readReceiveMessages returns it as a String.
                    if (myservice.receiveMessagesIsUpdata()){
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            byte[] data = recivedata.getBytes("ISO_8859_1");   //该模块必须用ISO8859_1编码
                            // ISO-8859-1 maps each char 0-255 to one byte, so the raw frame bytes
                            // survive the String round trip before the hex conversion. If the
                            // encoding fails, the raw string is stored instead.
                            String temp = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) {
                                recivedatas.add(temp);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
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
                if (myservice.socketIsNeedclose()){
                    isConnect = false;
                    mHandler.sendEmptyMessage(1);
                }
            }
        }.start();

    }

    /**
     * Starts the request thread for the current runGeneration. Every 10 ms it checks three
     * conditions: 10 ms have passed since the last exchange, nothing is in flight and the socket
     * is connected. When all three hold, it takes one write if any is pending, or else the read at
     * lastReadNumble, sends it and waits up to 3 s for a reply.
     */
    private void readingThread(){
        // Captured so that a thread from an earlier onResume stops once a newer one has started.
        final int generation = runGeneration;
        //读线程
        new Thread(){
            @Override
            public void run() {
                long timeout_time = 0;
                while (true) {
                    if (!isRuning || generation != runGeneration) {
                        break;
                    }
                    if (System.currentTimeMillis() - lastTime >= 10 && !isReading && isConnect) {
                        synchronized (recivedatas) {
                            // Stale frames from an earlier exchange are dropped so the wait below
                            // sees only this reply.
                            recivedatas.clear();
                        }
                        isReading = true;
                        // Writes come first, so reads pause while a batch is being sent.
                        if (writebuffer.size() > 0) {
                            //写入数据,写入后等待返回数据
                            Funvar.WriteFuncode writeFuncode;
                            // The entry is removed before sending, so a write that fails or times
                            // out is not sent again.
                            synchronized (writebuffer) {
                                writeFuncode = writebuffer.get(0);
                                writebuffer.remove(0);
                            }
                            try {
                                String writeframes = DataProcessing.WriteFramesPrepare(writeFuncode);
                                Log.i("IOSetting", "writeFrames: "+writeFuncode.funCode+" "+writeFuncode.funcHigh+" "+writeFuncode.funcLow+" "+writeFuncode.numbleHigh+writeFuncode.numbleLow);
                                myservice.sendMessage(writeframes);
                                long len1 = System.currentTimeMillis();         //记录发送时间
                                // Polls every 2 ms; on timeout it clears isReading to tell the
                                // code below that no reply came.
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis()-len1>3000){   //超时3s没有返回数据
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (isReading){
                                    Err_Count = 0;
                                    byte[] recdata_byte;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);  //收到的十六进制数据在这里处理
                                        recivedatas.clear();
                                    }
                                    recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    // A frame error in the reply to a write shows the
                                    // transmission-failure toast.
                                    int  errstate = DataProcessing.FramesIsErr(recdata_byte);
                                    if (errstate!=0){         //写入失败时提示
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                }else{
                                    // Timeout toasts are limited to one per 10 s; timeout_time
                                    // starts at 0, so the first one shows at once.
                                    if(System.currentTimeMillis()-timeout_time > 10000){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);  //发送超时是弹出提示
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(WRTIE_err);
                            }
                        } else if (readbuffer.size() > 0) {
                            //读取数据,读取到的数据通过数据帧解析
                            Funvar.ReadFuncode readFuncode = readbuffer.get(lastReadNumble);
                            String readFrames;
                            try {
                                readFrames = DataProcessing.ReadFramesPrepare(readFuncode);
                                myservice.sendMessage(readFrames);
                                long len = System.currentTimeMillis();
                                while (recivedatas.size()==0){
                                    if (System.currentTimeMillis() - len > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(1);
                                }
                                if (isReading){
                                    Err_Count=0;
                                    byte[] recdata_byte;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    recdata_byte = DataUtils.hexToByteArray(recivedata);
                                    int errstate = DataProcessing.FramesIsErr(recdata_byte);
                                    if (errstate==0){
                                        recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte);
                                        assert recdata_byte != null;
                                        // Once the header is stripped, byte 1 must equal the
                                        // request's function code; otherwise the reply is ignored
                                        // and the read repeated.
                                        if (recdata_byte[1] == DataUtils.hexToByte(readFuncode.funCode)){
                                            Funvar.FuncodeState funcodeState;
                                            // The two address bytes combine so that high 02 and
                                            // low 0F match case 0x20F.
                                            int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(readFuncode.funcHigh),DataUtils.hexToByte(readFuncode.funcLow));
                                            int numble = 0;   //从数组末尾往前数的序号，由穿透的case累加
                                            switch (funcode_i){
                                                case 0x7200:   //运行状态
                                                    Message message0 = new Message();
                                                    message0.what = IV_currentFault;
                                                    // Bytes 3 and 4 of the stripped reply become arg1
                                                    // and arg2. Java bytes are signed, so values above
                                                    // 0x7F arrive negative.
                                                    message0.arg1 = recdata_byte[3];
                                                    message0.arg2 = recdata_byte[4];
                                                    mHandler.sendMessage(message0);
                                                    break;
                                                case 0x1200:   //输出频率
                                                    funcodeState = new Funvar.FuncodeState();
                                                    funcodeState.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    Message message = new Message();
                                                    message.what = UPDATA_OUTFreq;
                                                    message.obj = funcodeState;
                                                    mHandler.sendMessage(message);
                                                    break;
                                                // Each group of cases falls through the groups after
                                                // it, adding 1 per step, so numble counts from the
                                                // end of the slot array. A DI function address
                                                // passes five increments and lands in slot 5-5 = 0;
                                                // 0x20F lands in slot 1, 0x211 in slot 2 and the
                                                // delay pair in slots 3 and 4.
                                                case 0x200:  //DI
                                                case 0x201:
                                                case 0x202:
                                                case 0x203:
                                                case 0x204:
                                                case 0x205:
                                                case 0x206:
                                                    numble++;
                                                case 0x20F:
                                                    numble++;
                                                case 0x211:
                                                    numble++;
                                                case 0x212:
                                                case 0x214:
                                                case 0x216:
                                                case 0x218:
                                                    numble++;
                                                case 0x213:
                                                case 0x215:
                                                case 0x217:
                                                case 0x219:
                                                    numble++;
                                                    funcodeStates_DI[funcodeStates_DI.length-numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte); //倒序解析，正好是全局是变量的顺序
                                                    funcodeStates_DI[funcodeStates_DI.length-numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    // UPDATA_DI goes out once the last queued reply is
                                                    // stored: slot 2 (numble 3) for X5-X7, which queue
                                                    // only three reads, and slot 4 (numble 1) otherwise.
                                                    if (who>=0x105 && who<=0x107){
                                                        if(numble==3){
                                                            mHandler.sendEmptyMessage(UPDATA_DI);
                                                        }
                                                    }else{
                                                        if(numble==1){
                                                            mHandler.sendEmptyMessage(UPDATA_DI);
                                                        }
                                                    }
                                                    break;
                                                // AI uses the same counting: 0x207-0x209 end in slot
                                                // 0, and 0x210, queued last, in slot 5 with numble
                                                // 1.
                                                case 0x207: //AI
                                                case 0x208:
                                                case 0x209:
                                                    numble++;
                                                case 0x21F:
                                                    numble++;
                                                case 0x220:
                                                    numble++;
                                                case 0x239:
                                                case 0x23A:
                                                case 0x23B:
                                                    numble++;
                                                case 0x23D:
                                                    numble++;
                                                case 0x210:
                                                    numble++;
                                                    funcodeStates_AI[funcodeStates_AI.length-numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeStates_AI[funcodeStates_AI.length-numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    if(numble==1){
                                                        mHandler.sendEmptyMessage(UPDATA_AI);
                                                    }
                                                    break;
                                                // The curve addresses of all four curves map onto
                                                // the eight slots. For example, 0x22F adds six and
                                                // lands in slot 8-6 = 2, and 0x22E adds one and
                                                // lands in slot 7.
                                                case 0x221: //AI曲线
                                                case 0x225:
                                                case 0x229:
                                                case 0x231:
                                                    numble++;
                                                case 0x222:
                                                case 0x226:
                                                case 0x22A:
                                                case 0x232:
                                                    numble++;
                                                case 0x223:
                                                case 0x227:
                                                case 0x22F:
                                                case 0x237:
                                                    numble++;
                                                case 0x224:
                                                case 0x228:
                                                case 0x230:
                                                case 0x238:
                                                    numble++;
                                                case 0x22B:
                                                case 0x233:
                                                    numble++;
                                                case 0x22C:
                                                case 0x234:
                                                    numble++;
                                                case 0x22D:
                                                case 0x235:
                                                    numble++;
                                                case 0x22E:
                                                case 0x236:
                                                    numble++;
                                                    funcodeStates_curve[funcodeStates_curve.length-numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte);
                                                    funcodeStates_curve[funcodeStates_curve.length-numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);

                                                    // Curves at positions 2 and 3 end with slot 7
                                                    // (numble 1); positions 0 and 1 end with slot 3
                                                    // (numble 5), since they queue only four reads.
                                                    if(spinner_AI_value[2]!=0 && spinner_AI_value[2]!=1){
                                                        if(numble==1){
                                                            mHandler.sendEmptyMessage(UPDATA_cure);
                                                        }
                                                    }else{
                                                        if(numble==5){
                                                            mHandler.sendEmptyMessage(UPDATA_cure);
                                                        }
                                                    }
                                                    break;
                                                // Y/R: the function at 0x300-0x303 goes to slot 0,
                                                // the shared words 0x305 and 0x306 to slots 1 and 2,
                                                // the per-terminal pairs to slots 3 and 4, and
                                                // 0x311-0x314 to slot 5, whose reply sends UPDATA_Y.
                                                case 0x300://Y1,Y2,R1,R2
                                                case 0x301:
                                                case 0x302:
                                                case 0x303:
                                                    numble++;
                                                case 0x305:
                                                    numble++;
                                                case 0x306:
                                                    numble++;
                                                case 0x309:
                                                case 0x30B:
                                                case 0x30D:
                                                case 0x30F:
                                                    numble++;
                                                case 0x30A:
                                                case 0x30C:
                                                case 0x30E:
                                                case 0x310:
                                                    numble++;
                                                case 0x311:
                                                case 0x312:
                                                case 0x313:
                                                case 0x314:
                                                    numble++;
                                                    funcodeStates_Y[funcodeStates_Y.length-numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte); //倒序解析，正好是全局是变量的顺序
                                                    funcodeStates_Y[funcodeStates_Y.length-numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    if (numble==1){
                                                        mHandler.sendEmptyMessage(UPDATA_Y);
                                                    }
                                                    break;
                                                // M: 0x315/0x316 go to slot 0, 0x31B/0x31D to slot 1
                                                // and 0x31C/0x31E to slot 2, which sends UPDATA_M.
                                                case 0x315: //M1,M2
                                                case 0x316:
                                                    numble++;
                                                case 0x31B:
                                                case 0x31D:
                                                    numble++;
                                                case 0x31C:
                                                case 0x31E:
                                                    numble++;
                                                    funcodeStates_M[funcodeStates_M.length-numble].ActualValue = DataProcessing.get17ActualValue(recdata_byte); //倒序解析，正好是全局是变量的顺序
                                                    funcodeStates_M[funcodeStates_M.length-numble].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
                                                    if (numble==1){
                                                        mHandler.sendEmptyMessage(UPDATA_M);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The index advances under the readbuffer lock, which
                                            // onPageSelected also takes when appending curve
                                            // reads. At the end of the list, the list is cleared
                                            // and refilled with the two status reads, so terminal
                                            // and curve reads are made once per queuing.
                                            synchronized (readbuffer) {
                                                lastReadNumble++;
                                                if (lastReadNumble >= readbuffer.size()){
                                                    lastReadNumble = 0;
                                                    readbuffer.clear();
                                                    addreadbuffer();
                                                }
                                            }
                                        }
                                    }

                                }else{
                                    // Read timeouts are reported only while the screen runs, at
                                    // most once per 10 s.
                                    if(System.currentTimeMillis() - timeout_time > 10000 && isRuning){
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);  //发送超时是弹出提示
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Marks the exchange as finished, which starts the 10 ms gap before the
                        // next request.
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

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Publishes the binder that startReadThread waits for.
            myservice = (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in processExtraData return the new intent.
        setIntent(intent);
        processExtraData();
    }

    @Override
    protected void onResume() {
        isRuning = true;
        // The generation is raised before the threads start, so the new readingThread captures the
        // new value and any older one ends. Each resume also starts a new receive thread.
        runGeneration++;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both worker threads stop at their next loop check, and onResume starts new ones.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so the dialog wait thread returns; then the database used for the spinner
        // queries is closed and the binding made in onCreate is released.
        activityDestroyed = true;
        database.close();
        unbindService(serviceConnection);
        super.onDestroy();
    }

}
