/*
 * Shows and edits one motor's parameters on a device reached through SocketService, starts
 * self-learning, saves read-back parameters to a file and sets encoder attributes. onResume starts
 * two background threads. startReadThread tracks the connection and turns each received message
 * into a hex string in recivedatas. readingThread sends one request at a time, serving writebuffer
 * first whenever it holds anything before cycling through readbuffer, and decodes each reply by
 * its address. Decoded values land in shared fields or go to mHandler, which alone updates views;
 * writers queue frames and wait until writebuffer empties, while readMotorFunc holds isReading to
 * take the socket for itself.
 */
package com.talravik.sineemobile.self_learning;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import com.talravik.sineemobile.BootSettings.BootSettings_Activity;
import com.talravik.sineemobile.CommunicationsGiven.CommunicationsGiven_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FileUtils.FileUtils;
import com.talravik.sineemobile.FileUtils.FunCodeSave;
import com.talravik.sineemobile.FileUtils.ReadFiles_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.EditInputFilter;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.Utils.InPutVavleState;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.runcontrol.RunControlActivtiy;
import com.talravik.sineemobile.service.SocketService;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Self-learning entry screen; most socket traffic goes through the two queues below, so a new
 * request is normally added by appending a Funvar.ReadFuncode or Funvar.WriteFuncode rather than
 * by calling the service directly.
 */
public class Self_Learning_1_Activity extends AppCompatActivity {

    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    /**
     * The selection positions of these three spinners are the raw values MotorType, MotoConn and
     * MotorSelect, so their item order must match the values the device uses.
     */
    private Spinner Sp_MotorType;
    private Spinner Sp_MotoConn;
    private Spinner Sp_selectMotor;

    /**
     * 0 selects motor 1 and parameter group "01", anything else motor 2 and group "0E". It is set
     * by the spinner and by the reply at address 0x001C, and passed on to
     * Self_Learning_2_Activity.
     */
    private int MotorSelect = 0;
    /**
     * Caller tag from the launching intent; it is null when the extra is absent, which is why it
     * is only compared as "BootSetting_View1".equals(ComeFrom). It decides where finish and a
     * finished self-learning run go.
     */
    private String ComeFrom = "";

    /**
     * Both lists are index-aligned with funcodeStates: entry i shows and edits funcodeStates[i],
     * so the add order in initview must follow low addresses 01 to 05 of the motor group.
     */
    private ArrayList<EditText> editTexts = new ArrayList<>();
    private ArrayList<TextView> textViews = new ArrayList<>();

    /**
     * Set and cleared by serviceConnection on the main thread and read by every worker thread,
     * hence volatile; null until the asynchronous bind completes.
     */
    private volatile SocketService.mBinder myservice;
    private final int SELFLEARN = 1;
    private final int SAVEFUNCS = 2;
    /**
     * what codes for mHandler; they must stay compile-time constants because they are case labels
     * in its switch, and every what code in the handler must differ from the others.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_UI = 5;
    private final int SelfLearnErr = 6;
    private final int UPDATA_OUTFreq = 7;
    private final int UPDATA_Toast = 8;
    private final int Connect_Err = 9;

    /**
     * Counts RECEIVE_timeout messages on the main thread; readingThread zeroes it on any reply,
     * and at 3 mHandler reports a connection error to the service.
     */
    private int Err_Count = 0;
    /**
     * what codes whose Message.obj carries a Funvar.FuncodeState built by readingThread, except
     * UPDATA_EncoderArrt, which reads encoder_funcodeStates directly.
     */
    private final int UPDATA_MoterSelect = 0x101;
    private final int UPDATA_ProductVersion2 = 0x102;
    private final int UPDATA_EncoderArrt = 0x106;

    /**
     * Filled from the reply at address 0x0C1D through UPDATA_ProductVersion2; the values 0x1F and
     * 0x21 change the self-learning menu and the extra write in showSingDialog.
     */
    private int ProductVersion2 = 0;
    /**
     * Device run state, taken from byte 4 of the reply at address 0x7200. 0 allows writing, 1 to 5
     * turn the start dialog into a stop request, 3 opens the self-learning progress dialog and 6
     * marks a failure.
     */
    private int RunState = 0;

    /**
     * Both are written by their spinners and by readingThread from the replies at xx00 and xx06 of
     * the motor group, and are written back as one digit prefixed with "0".
     */
    private int MotorType = 0;
    private int MotoConn = 0;
    /**
     * Raw byte 4 of the reply at address 0x0002, kept as a signed Java byte, so values above 0x7F
     * would read as negative. showSingDialog compares it before changing that address, and
     * showProgressDialog writes it back after a failed learning run.
     */
    private int F0002 = 0;

    /**
     * Index i holds the value, attribute and address of low address i+1 (01 to 05) of whichever
     * group last answered, "01" or "0E". The objects are created once in initview and then mutated
     * in place by readingThread.
     */
    private Funvar.FuncodeState[] funcodeStates = new Funvar.FuncodeState[5];
    /**
     * Holds addresses 0x0118, 0x0119 and 0x011E in that order, matching the type, line-count and
     * third input of the encoder dialog.
     */
    private Funvar.FuncodeState[] encoder_funcodeStates = new Funvar.FuncodeState[3];
    /**
     * Polled round-robin by readingThread through lastReadNumble. Entries with flag 1 are removed
     * after their first accepted reply; any other flag keeps the entry, so it is polled for as
     * long as the screen runs.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new SyncList<>();
    /**
     * First-in first-out; readingThread takes index 0 before any read, and writers wait for the
     * whole buffer to empty, so they also wait for writes queued by others.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer = new SyncList<>();

    /**
     * True while one request and its reply own the socket. It is taken through tryStartReading and
     * released by readingThread after each exchange, or by readMotorFunc after FunCodeSave.
     * readingThread also clears it inside its wait loop to signal a 3 s timeout.
     */
    private volatile boolean isReading = false;
    /**
     * Keeps IV_currentFault from opening a second progress dialog while one is already waiting for
     * RunState to leave 3.
     */
    private boolean isWaiting = false;
    /**
     * End time of the previous exchange; readingThread starts the next one only 10 ms or more
     * later.
     */
    private long lastTime = 0;
    /**
     * Index in readbuffer of the next entry to read; it advances only after an accepted reply and
     * wraps to 0 at the end.
     */
    private int lastReadNumble = 0;
    /**
     * Hex strings of received messages, appended by startReadThread; readingThread clears it
     * before each request and uses only element 0 of what arrives.
     */
    private ArrayList<String> recivedatas = new SyncList<>();
    /**
     * Mirror of the socket state maintained by startReadThread; readingThread and the buttons
     * check it before sending anything.
     */
    private boolean isConnect = false;
    /**
     * Cleared by onPause and set by onResume; both worker loops exit once it is false.
     */
    private volatile boolean isRuning = true;
    /**
     * Raised by each onResume. A background thread ends once its own value no longer matches.
     */
    private volatile int runGeneration = 0;

    /**
     * Edit fields of the encoder dialog, fetched each time it is opened and nulled when it is
     * cancelled, so the code that uses them checks for null first.
     */
    private EditText et_encoderNumLine;
    private EditText et_PLofRT;


    /**
     * Readable handle opened in onCreate and closed in onDestroy; only openEncoderSet queries it.
     */
    private SQLiteDatabase database;
    private String TableName;

    /**
     * Sets isReading and returns true only if no exchange was in progress.
     */
    private synchronized boolean tryStartReading() {
        // The method is synchronized, so the check and the set happen as one step between
        // readingThread and readMotorFunc's worker. Release is a plain write of false elsewhere,
        // which the volatile field makes visible to the other thread.
        if (isReading) {
            return false;
        }
        isReading = true;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_self_learning_1);

        // getStringExtra returns null when the extra is missing; the null is kept and only ever
        // compared through equals on a literal.
        ComeFrom = getIntent().getStringExtra("ComeFrom");

        // talravik.db is opened through MyOpenHelper with version 14; the table queried later
        // comes from the stored configuration below.
        MyOpenHelper openHelper = new MyOpenHelper(this, "talravik.db", null, 14);
        database = openHelper.getReadableDatabase();
        SharedPreferences sharedPreferences = this.getSharedPreferences("configuration", MODE_PRIVATE);
        // The default table name applies only when nothing was stored under tablename.
        TableName = sharedPreferences.getString("tablename", "sinee_em730_v100_b00_russian");

        // Binding completes asynchronously, so myservice is still null when onResume starts the
        // worker threads. startReadThread spins until onServiceConnected sets it, and
        // readingThread sends nothing before startReadThread reports a connection. startService
        // keeps the service running independently of this binding.
        Intent intent = new Intent(Self_Learning_1_Activity.this, SocketService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);
        // initview must run before onResume, because mHandler and the spinners use the views it
        // looks up. addreadbuffer then queues the status reads.
        initview();
        addreadbuffer();
    }

    /**
     * Queues two one-shot reads. The local named MotorSelect carries address 0x0002 with function
     * code "03", whose reply sets F0002. The one named ProductVersion2 carries 0x001C with "17",
     * whose reply sets MotorSelect and queues the matching motor group. Both locals shadow the
     * same-named fields and change neither. Each call appends new entries, so repeated calls can
     * queue one address more than once; each copy is read once and removed.
     */
    private void readMotorSelelct() {
        Funvar.ReadFuncode MotorSelect = new Funvar.ReadFuncode();
        MotorSelect.funcHigh = "00";
        MotorSelect.funcLow = "02";
        MotorSelect.funCode = "03";
        MotorSelect.numblerHigh = "00";
        MotorSelect.numblerLow = "01";
        MotorSelect.flag = 1;
        readbuffer.add(MotorSelect);

        Funvar.ReadFuncode ProductVersion2 = new Funvar.ReadFuncode();
        ProductVersion2.funCode = "17";
        ProductVersion2.funcHigh = "00";
        ProductVersion2.funcLow = "1C";
        ProductVersion2.numblerHigh = "00";
        ProductVersion2.numblerLow = "01";
        ProductVersion2.flag = 1;
        readbuffer.add(ProductVersion2);
    }

    /**
     * Queues seven one-shot reads of group "01", the low byte coming from DataUtils.intTohex(i)
     * for i from 0 to 6, which readingThread decodes as cases 0x0100 to 0x0106. An entry is
     * retried at its index until accepted and the batch is appended in order, so 0x0106 is
     * answered after the other six and its UPDATA_UI shows freshly stored values.
     */
    private void readMotor1Parameters() {
        Funvar.ReadFuncode[] readFuncodes = new Funvar.ReadFuncode[7];
        for (int i = 0; i < 7; i++) {
            readFuncodes[i] = new Funvar.ReadFuncode();
            readFuncodes[i].funCode = "17";
            readFuncodes[i].funcHigh = "01";
            readFuncodes[i].funcLow = DataUtils.intTohex(i);
            readFuncodes[i].numblerHigh = "00";
            readFuncodes[i].numblerLow = "01";
            readFuncodes[i].flag = 1;
            readbuffer.add(readFuncodes[i]);
        }
    }

    /**
     * Same as readMotor1Parameters for group "0E", decoded as cases 0x0E00 to 0x0E06;
     * funcodeStates then records "0E" as the address group, which later writes reuse.
     */
    private void readMotor2Parameters() {
        Funvar.ReadFuncode[] readFuncodes = new Funvar.ReadFuncode[7];
        for (int i = 0; i < 7; i++) {
            readFuncodes[i] = new Funvar.ReadFuncode();
            readFuncodes[i].funCode = "17";
            readFuncodes[i].funcHigh = "0E";
            readFuncodes[i].funcLow = DataUtils.intTohex(i);
            readFuncodes[i].numblerHigh = "00";
            readFuncodes[i].numblerLow = "01";
            readFuncodes[i].flag = 1;
            readbuffer.add(readFuncodes[i]);
        }
    }

    /**
     * Queues the status reads. AinSampleVoltage at 0x0C1D has flag 1, is read once and feeds
     * ProductVersion2. Pid_g at 0x7200 and OutFreq at 0x1200 do not set flag to 1, which is what
     * keeps them in readbuffer for repeated polling of RunState, the fault display and the output
     * frequency.
     */
    private void addreadbuffer() {
        Funvar.ReadFuncode AinSampleVoltage = new Funvar.ReadFuncode();
        AinSampleVoltage.funcHigh = "0C";
        AinSampleVoltage.funcLow = "1D";
        AinSampleVoltage.funCode = "17";
        AinSampleVoltage.numblerHigh = "00";
        AinSampleVoltage.numblerLow = "01";
        AinSampleVoltage.flag = 1;
        readbuffer.add(AinSampleVoltage);

        Funvar.ReadFuncode Pid_g = new Funvar.ReadFuncode();
        Pid_g.funcHigh = "72";
        Pid_g.funcLow = "00";
        Pid_g.funCode = "03";
        Pid_g.numblerHigh = "00";
        Pid_g.numblerLow = "01";
        readbuffer.add(Pid_g);

        Funvar.ReadFuncode OutFreq = new Funvar.ReadFuncode();
        OutFreq.funcHigh = "12";
        OutFreq.funcLow = "00";
        OutFreq.funCode = "17";
        OutFreq.numblerHigh = "00";
        OutFreq.numblerLow = "01";
        readbuffer.add(OutFreq);
    }

    private void initview() {
        iv_currentFault = findViewById(R.id.iv_currentFault);
        iv_wificonnect = findViewById(R.id.iv_wificonnect);
        tv_currentFault = findViewById(R.id.tv_currentFault);
        tv_currentFreq = findViewById(R.id.tv_currentFreq);

        Button btn_goToRuncontrol = findViewById(R.id.btn_goToRuncontrol);
        Button btn_goToCommunicationsGiven = findViewById(R.id.btn_goToCommunicationsGiven);
        Button btn_goToBootSettings = findViewById(R.id.btn_goToBootSettings);
        Button btn_setEncoder = findViewById(R.id.btn_setEncoder);


        EditText et_RatedPower = findViewById(R.id.et_RatedPower);
        EditText et_RatedVoltage = findViewById(R.id.et_RatedVoltage);
        EditText et_RatedCurrent = findViewById(R.id.et_RatedCurrent);
        EditText et_RatedFreq = findViewById(R.id.et_RatedFreq);
        EditText et_RatedSpeed = findViewById(R.id.et_RatedSpeed);
        // The order matters: position i pairs with funcodeStates[i] both when UPDATA_UI fills the
        // fields and when writeMotorFunc reads them, so it must follow low addresses 01 to 05.
        editTexts.add(et_RatedPower);
        editTexts.add(et_RatedVoltage);
        editTexts.add(et_RatedCurrent);
        editTexts.add(et_RatedFreq);
        editTexts.add(et_RatedSpeed);

        TextView tv_unit1 = findViewById(R.id.tv_unit1);
        TextView tv_unit2 = findViewById(R.id.tv_unit2);
        TextView tv_unit3 = findViewById(R.id.tv_unit3);
        TextView tv_unit4 = findViewById(R.id.tv_unit4);
        TextView tv_unit5 = findViewById(R.id.tv_unit5);
        textViews.add(tv_unit1);
        textViews.add(tv_unit2);
        textViews.add(tv_unit3);
        textViews.add(tv_unit4);
        textViews.add(tv_unit5);

        Button btn_SaveParameters = findViewById(R.id.btn_SaveParameters);
        Button btn_ReadLocalParameters = findViewById(R.id.btn_ReadLocalParameters);
        Button btn_goToLearedParameters = findViewById(R.id.btn_goToLearedParameters);
        Button btn_StartLearning = findViewById(R.id.btn_StartLearning);
        Button btn_refresh = findViewById(R.id.btn_refresh);
        // One listener serves every button and dispatches on the view id.
        MyonClickListener listener = new MyonClickListener();
        btn_goToRuncontrol.setOnClickListener(listener);
        btn_goToCommunicationsGiven.setOnClickListener(listener);
        btn_goToBootSettings.setOnClickListener(listener);
        btn_setEncoder.setOnClickListener(listener);
        btn_SaveParameters.setOnClickListener(listener);
        btn_ReadLocalParameters.setOnClickListener(listener);
        btn_goToLearedParameters.setOnClickListener(listener);
        btn_StartLearning.setOnClickListener(listener);
        btn_refresh.setOnClickListener(listener);

        // Item positions are written to the device unchanged as MotorType and MotoConn, so the
        // arrays must list their options in the device's value order, starting at 0.
        String[] arr1 = {getString(R.string.OrdinaryAsynchronousMotor),
                getString(R.string.VariableFreqInductionMotor), getString(R.string.PermanentMagnetSynchronousMotor)};
        String[] arr2 = {getString(R.string.Y_Shaped), getString(R.string.Δ_Shaped)};

        Sp_MotorType = findViewById(R.id.Sp_MotorType);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr1);
        Sp_MotorType.setAdapter(adapter1);
        Sp_MotorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the choice; nothing is sent until writeMotorFunc queues it. A
                // setSelection call from UPDATA_UI can also land here, carrying the value just
                // read.
                MotorType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Sp_MotoConn = findViewById(R.id.Sp_MotoConn);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr2);
        Sp_MotoConn.setAdapter(adapter2);
        Sp_MotoConn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MotoConn = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Sp_selectMotor = findViewById(R.id.Sp_selectMotor);
        String[] arr3 = {getString(R.string.Motor) + " 1", getString(R.string.Motor) + " 2"};
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, arr3);
        Sp_selectMotor.setAdapter(adapter3);
        Sp_selectMotor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching motors queues a one-shot read of the whole group. UPDATA_MoterSelect
                // queues the same group and also calls setSelection, which can fire this listener,
                // so a group may be read twice; each copy is removed after its reply.
                MotorSelect = position;
                if (MotorSelect == 0) {
                    readMotor1Parameters();
                } else {
                    readMotor2Parameters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The state objects are created once here and mutated in place by readingThread; their
        // address fields stay unset until the first reply for each index arrives.
        for (int i = 0; i < funcodeStates.length; i++) {
            funcodeStates[i] = new Funvar.FuncodeState();
        }

        for (int i = 0; i < encoder_funcodeStates.length; i++) {
            encoder_funcodeStates[i] = new Funvar.FuncodeState();
        }

    }

    /**
     * Created on first use by openEncoderSet and reused afterwards; UPDATA_EncoderArrt fills it
     * only while it is showing.
     */
    Dialog_Encoder_Setting dialogEncoderSetting;


    /**
     * Polls the service every 5 ms until the socket is flagged to close or onPause clears
     * isRuning. It reports connection changes only on transitions, so mHandler gets one IS_Connect
     * or Connect_Err per change rather than one per pass. Unlike readingThread, it does not check
     * runGeneration.
     */
    private void startReadThread() {
        new Thread() {
            @Override
            public void run() {
                // Waits for onServiceConnected, since the bind requested in onCreate finishes
                // asynchronously.
                while (myservice == null) {
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (!myservice.socketIsNeedclose()) {
                    // Transition detection against isConnect: a lost socket posts Connect_Err once
                    // and a restored one posts IS_Connect once.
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
                    // The pause check comes after the connection update, so the pass that ends the
                    // loop still records the latest connection state.
                    if (!isRuning) {
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each character from 0 to 255 to one byte of the same
                            // value, so raw bytes carried in the string survive the conversion to
                            // hex; if the charset is unavailable, the raw string is kept instead.
                            byte[] recdata = recivedata.getBytes("ISO_8859_1");
                            String temp = DataUtils.bytesToHexString(recdata);
                            recivedatas.add(temp);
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
                // Only a close requested through the service shows the disconnected state; leaving
                // because of onPause sends nothing.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }

            }
        }.start();
    }

    /**
     * Serves the socket one request at a time until onPause clears isRuning or a later onResume
     * raises runGeneration, so an instance from an earlier resume stops even if it never saw
     * isRuning false.
     */
    private void readingThread() {
        final int generation = runGeneration;
        new Thread() {
            @Override
            public void run() {

                long timeout_time = 0;
                while (isRuning && generation == runGeneration) {

                    // A new exchange needs at least 10 ms since the previous one ended, a live
                    // connection, and winning isReading against readMotorFunc's worker.
                    // tryStartReading is evaluated last, so the flag is only taken when the other
                    // two conditions hold.
                    if ((System.currentTimeMillis() - lastTime) >= 10 &&
                            isConnect && tryStartReading()) {
                        // Drops replies left over from an earlier exchange, so the wait below sees
                        // only the answer to this request.
                        recivedatas.clear();
                        if (writebuffer.size() > 0) {
                            // The write is removed before it is sent, so a failed or timed-out
                            // write is not retried, and callers waiting for an empty writebuffer
                            // continue regardless.
                            Funvar.WriteFuncode writeFunc = writebuffer.get(0);
                            writebuffer.remove(0);
                            try {
                                String writeFrames = DataProcessing.WriteFramesPrepare(writeFunc);
                                myservice.sendMessage(writeFrames);
                                long time = System.currentTimeMillis();
                                // Waits up to 3000 ms in 2 ms steps. Clearing isReading here is
                                // how a timeout is signalled to the check below; the flag is
                                // released at the end of the exchange in either case.
                                while (recivedatas.size() == 0) {
                                    if ((System.currentTimeMillis() - time) > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    sleep(2);
                                }
                                // Reaching here with isReading still true means a reply arrived. A
                                // reply resets Err_Count, so only consecutive timeouts can trip
                                // the connection error.
                                if (isReading) {
                                    Err_Count = 0;
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] temp = DataUtils.hexToByteArray(recivedata);
                                    //判断帧的合法性
                                    if (DataProcessing.FramesIsErr(temp) != 0) {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    // Limits timeout reports to one per 10 s; timeout_time starts
                                    // at 0, so the first timeout is reported at once.
                                    if ((System.currentTimeMillis() - timeout_time) > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(WRTIE_err);
                            }

                        } else if (readbuffer.size() > 0) {
                            // Reads the entry under lastReadNumble without removing it. It stays
                            // put until an accepted reply, so timeouts, bad frames, a mismatched
                            // function byte and exceptions all retry the same entry next time.
                            Funvar.ReadFuncode mfun = readbuffer.get(lastReadNumble);
                            try {
                                String dataFrames = DataProcessing.ReadFramesPrepare(mfun);
                                myservice.sendMessage(dataFrames);
                                long time = System.currentTimeMillis();
                                // Same 3000 ms wait as for writes, in 1 ms steps.
                                while (recivedatas.size() == 0) {
                                    if ((System.currentTimeMillis() - time) > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    sleep(1);
                                }
                                if (isReading) {
                                    Err_Count = 0;
                                    //数据接收完毕
                                    String recivedata = recivedatas.get(0);
                                    recivedatas.clear();
                                    byte[] temp = DataUtils.hexToByteArray(recivedata);

                                    //判断帧的合法性
                                    if (DataProcessing.FramesIsErr(temp) == 0x00) {
                                        //帧合法 对帧进行拆解
                                        byte[] recdata = DataProcessing.FramesDecaptitating(temp);
                                        assert recdata != null;
                                        // Only a reply whose byte 1 equals the requested function
                                        // code is decoded; otherwise the pointer stays and the
                                        // request is repeated.
                                        if (recdata[1] == DataUtils.hexToByte(mfun.funCode)) {
                                            // The case key is the requested address, not one taken
                                            // from the reply. For example, funcHigh "0E" and
                                            // funcLow "05" give 0x0E05, which stores
                                            // funcodeStates[4] together with the address
                                            // "0E"/"05".
                                            int addr = DataUtils.twoByteToInt(DataUtils.hexToByte(mfun.funcHigh), DataUtils.hexToByte(mfun.funcLow));
                                            switch (addr) {
                                                case 0x0002:
                                                    // Byte 4 of the decoded reply is taken as it is,
                                                    // sign included.
                                                    F0002 = recdata[4];
                                                    break;

                                                case 0x001C:
                                                    // A fresh state object goes to the main thread,
                                                    // because the handler updates the motor spinner.
                                                    Funvar.FuncodeState ss = new Funvar.FuncodeState();
                                                    ss.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    ss.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    Message msg_r = new Message();
                                                    msg_r.what = UPDATA_MoterSelect;
                                                    msg_r.obj = ss;
                                                    mHandler.sendMessage(msg_r);
                                                    break;

                                                case 0x0100:
                                                case 0x0e00:
                                                    // Stored directly, without a UI update; the spinner
                                                    // is refreshed by UPDATA_UI when the xx06 reply of
                                                    // the same group arrives.
                                                    MotorType = (int) DataProcessing.get17ActualValue(recdata);
                                                    break;

                                                case 0x0101:
                                                    // Each of these cases also stores the address it
                                                    // came from, so writeMotorFunc writes an edited
                                                    // value back to the same group and low byte it was
                                                    // read from.
                                                    funcodeStates[0].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[0].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[0].funcHigh = "01";
                                                    funcodeStates[0].funcLow = "01";
                                                    break;
                                                case 0x0102:
                                                    funcodeStates[1].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[1].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[1].funcHigh = "01";
                                                    funcodeStates[1].funcLow = "02";
                                                    break;
                                                case 0x0103:
                                                    funcodeStates[2].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[2].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[2].funcHigh = "01";
                                                    funcodeStates[2].funcLow = "03";
                                                    break;
                                                case 0x0104:
                                                    funcodeStates[3].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[3].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[3].funcHigh = "01";
                                                    funcodeStates[3].funcLow = "04";
                                                    break;
                                                case 0x0105:
                                                    funcodeStates[4].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[4].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[4].funcHigh = "01";
                                                    funcodeStates[4].funcLow = "05";
                                                    break;

                                                case 0x0106:
                                                case 0x0e06:
                                                    // xx06 is the last address of a group batch, so its
                                                    // UPDATA_UI refreshes the spinners, fields, filters
                                                    // and units together.
                                                    MotoConn = (int) DataProcessing.get17ActualValue(recdata);
                                                    mHandler.sendEmptyMessage(UPDATA_UI);
                                                    break;

                                                case 0x0e01:
                                                    funcodeStates[0].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[0].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[0].funcHigh = "0E";
                                                    funcodeStates[0].funcLow = "01";
                                                    break;
                                                case 0x0e02:
                                                    funcodeStates[1].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[1].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[1].funcHigh = "0E";
                                                    funcodeStates[1].funcLow = "02";
                                                    break;
                                                case 0x0e03:
                                                    funcodeStates[2].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[2].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[2].funcHigh = "0E";
                                                    funcodeStates[2].funcLow = "03";
                                                    break;
                                                case 0x0e04:
                                                    funcodeStates[3].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[3].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[3].funcHigh = "0E";
                                                    funcodeStates[3].funcLow = "04";
                                                    break;
                                                case 0x0e05:
                                                    funcodeStates[4].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    funcodeStates[4].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    funcodeStates[4].funcHigh = "0E";
                                                    funcodeStates[4].funcLow = "05";
                                                    break;

                                                case 0x0118:
                                                    // Encoder attributes. The third one, 0x011E, is the
                                                    // last of readEncoderAttr's batch and triggers the
                                                    // dialog refresh.
                                                    encoder_funcodeStates[0].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    encoder_funcodeStates[0].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    encoder_funcodeStates[0].funcHigh = "01";
                                                    encoder_funcodeStates[0].funcLow = "18";
                                                    break;
                                                case 0x0119:
                                                    encoder_funcodeStates[1].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    encoder_funcodeStates[1].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    encoder_funcodeStates[1].funcHigh = "01";
                                                    encoder_funcodeStates[1].funcLow = "19";
                                                    break;
                                                case 0x011e:
                                                    encoder_funcodeStates[2].ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    encoder_funcodeStates[2].funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    encoder_funcodeStates[2].funcHigh = "01";
                                                    encoder_funcodeStates[2].funcLow = "1E";
                                                    mHandler.sendEmptyMessage(UPDATA_EncoderArrt);
                                                    break;
                                                case 0x0c1d:
                                                    // The 0x0C1D reply is what sets ProductVersion2,
                                                    // through UPDATA_ProductVersion2.
                                                    Funvar.FuncodeState s4 = new Funvar.FuncodeState();
                                                    s4.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    s4.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    Message msg_p = new Message();
                                                    msg_p.what = UPDATA_ProductVersion2;
                                                    msg_p.obj = s4;
                                                    mHandler.sendMessage(msg_p);
                                                    break;
                                                case 0x1200:
                                                    Funvar.FuncodeState s3 = new Funvar.FuncodeState();
                                                    s3.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                    s3.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                    Message msg_d = new Message();
                                                    msg_d.what = UPDATA_OUTFreq;
                                                    msg_d.obj = s3;
                                                    mHandler.sendMessage(msg_d);
                                                    break;

                                                // Status poll: byte 3 goes out as arg1 and byte 4 as
                                                // arg2; mHandler turns them into the fault display
                                                // and RunState.
                                                case 0x7200:
                                                    Message msg = new Message();
                                                    msg.what = IV_currentFault;
                                                    msg.arg1 = recdata[3];
                                                    msg.arg2 = recdata[4];
                                                    mHandler.sendMessage(msg);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            // Removing a flag-1 entry shifts the next one into the
                                            // current index, so the decrement here and the
                                            // increment below cancel out. For example, [A(flag 1),
                                            // B, C] at index 0 becomes [B, C] at index 0, so B is
                                            // read next.
                                            if (mfun.flag == 1) {
                                                readbuffer.remove(lastReadNumble);
                                                --lastReadNumble;
                                            }
                                            lastReadNumble++;
                                            // Wraps to the start; when the buffer has just become
                                            // empty, this leaves the index at 0.
                                            if (lastReadNumble >= readbuffer.size()) {
                                                lastReadNumble = 0;
                                            }
                                        }
                                    }
                                } else {
                                    //接收超时
                                    if ((System.currentTimeMillis() - timeout_time) > 10000) {
                                        // isRuning is checked again, so a timeout that ends after
                                        // onPause raises no message.
                                        if(isRuning){
                                            mHandler.sendEmptyMessage(RECEIVE_timeout);
                                            timeout_time = System.currentTimeMillis();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // On the read path, exceptions from frame preparation, sending or
                                // decoding are only logged, and the entry is retried.
                                e.printStackTrace();
                            }

                        }
                        // Both paths end here: the timestamp starts the 10 ms gap and the cleared
                        // flag hands the socket back.
                        lastTime = System.currentTimeMillis();
                        isReading = false;
                    }
                    try {
                        // Poll interval while idle or waiting out the gap.
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Index picked in showSingDialog's single-choice list; it is reset to 0 each time the list
     * opens, matching the preselected item.
     */
    int choice;

    /**
     * Queues one-shot reads of the three encoder addresses; their replies fill
     * encoder_funcodeStates, and the last one triggers UPDATA_EncoderArrt to fill the dialog.
     */
    private void readEncoderAttr() {
        Funvar.ReadFuncode ReadCode_1 = new Funvar.ReadFuncode();
        ReadCode_1.funcHigh = "01";
        ReadCode_1.funcLow = "18";
        ReadCode_1.funCode = "17";
        ReadCode_1.numblerHigh = "00";
        ReadCode_1.numblerLow = "01";
        ReadCode_1.flag = 1;
        readbuffer.add(ReadCode_1);

        Funvar.ReadFuncode ReadCode_2 = new Funvar.ReadFuncode();
        ReadCode_2.funcHigh = "01";
        ReadCode_2.funcLow = "19";
        ReadCode_2.funCode = "17";
        ReadCode_2.numblerHigh = "00";
        ReadCode_2.numblerLow = "01";
        ReadCode_2.flag = 1;
        readbuffer.add(ReadCode_2);

        Funvar.ReadFuncode ReadCode_3 = new Funvar.ReadFuncode();
        ReadCode_3.funcHigh = "01";
        ReadCode_3.funcLow = "1E";
        ReadCode_3.funCode = "17";
        ReadCode_3.numblerHigh = "00";
        ReadCode_3.numblerLow = "01";
        ReadCode_3.flag = 1;
        readbuffer.add(ReadCode_3);
    }

    /**
     * Converts the three dialog inputs on a background thread and queues one write per input, then
     * keeps the progress dialog up until writebuffer is empty.
     */
    private void writeEncoderAttr() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.ParametersWriting) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Writing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dialogEncoderSetting != null) {
                    // Values[0] is the type index from the dialog spinner as a decimal string; a
                    // field reference that is null leaves its entry null.
                    String[] Values = new String[3];
                    Values[0] = String.valueOf(dialogEncoderSetting.getSp_encoderType_Select());
                    if (et_encoderNumLine != null) {
                        String v_1 = et_encoderNumLine.getText().toString().trim();
                        Values[1] = v_1;
                    }
                    if (et_PLofRT != null) {
                        String v_2 = et_PLofRT.getText().toString().trim();
                        Values[2] = v_2;
                    }

                    for (int i = 0; i < Values.length; i++) {
                        Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                        writeFuncode.funCode = "06";
                        // The addresses come from encoder_funcodeStates, so they are only set once
                        // the matching read has been answered.
                        writeFuncode.funcHigh = encoder_funcodeStates[i].funcHigh;
                        writeFuncode.funcLow = encoder_funcodeStates[i].funcLow;
                        InPutVavleState temp = DataProcessing.getInPutVaule_2(getApplicationContext(),Values[i], encoder_funcodeStates[i].funcodeaAttribute);
                        // The first four characters of getNumber are split into the high and low
                        // byte; for example, "01F4" gives "01" and "F4".
                        String temp_numble = temp.getNumber();
                        // 0: valid, 1: above maximum, 2: below minimum, 3: empty input
                        switch (temp.getState()) {
                            case 0:
                                writeFuncode.numbleHigh = temp_numble.substring(0, 2);
                                writeFuncode.numbleLow = temp_numble.substring(2, 4);
                                writebuffer.add(writeFuncode);
                                break;
                            // An empty input queues nothing for its address, but the other inputs
                            // are still written.
                            case 3:
                                Message message_0 = new Message();
                                message_0.what = UPDATA_Toast;
                                message_0.obj = getString(R.string.InputCannotEmpty);
                                mHandler.sendMessage(message_0);
                                break;
                            // Out-of-range inputs are still queued, with whatever number
                            // getInPutVaule_2 returned, and the user is warned.
                            case 1:
                                writeFuncode.numbleHigh = temp_numble.substring(0, 2);
                                writeFuncode.numbleLow = temp_numble.substring(2, 4);
                                writebuffer.add(writeFuncode);
                                Message message_1 = new Message();
                                message_1.what = UPDATA_Toast;
                                message_1.obj = getString(R.string.InputExceedsMaximum);
                                mHandler.sendMessage(message_1);
                                break;
                            case 2:
                                writeFuncode.numbleHigh = temp_numble.substring(0, 2);
                                writeFuncode.numbleLow = temp_numble.substring(2, 4);
                                writebuffer.add(writeFuncode);
                                Message message_2 = new Message();
                                message_2.what = UPDATA_Toast;
                                message_2.obj = getString(R.string.InputExceedsMinimum);
                                mHandler.sendMessage(message_2);
                                break;
                        }
                    }

                    // Waits for the whole buffer, including writes queued elsewhere; failed writes
                    // are removed too, so an empty buffer does not mean every write succeeded.
                    while (!writebuffer.isEmpty()) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    progressDialog.cancel();
                }
            }
        }).start();
    }

    /**
     * Looks up the row with GroupNumble F01 and SequenceNumber 24 in the configured table and
     * splits its ParaSpec at line breaks into the encoder type options. The first row is taken
     * without a size check, so the table must contain that row. split returns an empty array only
     * when ParaSpec consists solely of line breaks, and then no dialog opens.
     */
    private void openEncoderSet() {
        SQLUtils.QueryCondition condition = new SQLUtils.QueryCondition();
        condition.colummns = null;
        condition.selection = "GroupNumble = ? and SequenceNumber = ?";
        condition.selectionArgs = new String[]{"F01", "24"};
        ArrayList<Funvar.DataBasesProperties> list = SQLUtils.query(database, TableName, condition);
        Funvar.DataBasesProperties myProperties = list.get(0);
        String[] temp_List = myProperties.ParaSpec.split("\n");
        if (temp_List.length > 0) {
            // The dialog and its listener are built once; later calls show the same instance
            // again, queue the encoder reads again and fetch its edit fields again.
            if ((dialogEncoderSetting == null)) {
                dialogEncoderSetting = new Dialog_Encoder_Setting(this, temp_List);
                dialogEncoderSetting.setCancelable(false);
                Dialog_Encoder_Setting.OnCenterItemClickListener DialogItemListener = new Dialog_Encoder_Setting.OnCenterItemClickListener() {
                    @Override
                    public void OnCenterItemClick(Dialog_Encoder_Setting dialog, View view) {
                        switch (view.getId()) {
                            case R.id.btn_refresh:
                                readEncoderAttr();
                                break;
                            case R.id.btn_cancel:
                                dialogEncoderSetting.dialogDismiss();
                                // Nulling the references makes UPDATA_EncoderArrt and
                                // writeEncoderAttr skip the fields of the dismissed dialog until
                                // it is opened again.
                                et_encoderNumLine = null;
                                et_PLofRT = null;
                                break;
                            case R.id.btn_set:
                                writeEncoderAttr();
                                break;
                            default:
                                break;
                        }
                    }
                };
                dialogEncoderSetting.setOnCenterItemClickListener(DialogItemListener);
                dialogEncoderSetting.show();
                // The reads are queued after show; UPDATA_EncoderArrt only fills the dialog while
                // isShowing is true.
                readEncoderAttr();
                et_encoderNumLine = dialogEncoderSetting.getEt_encoderNumLine();
                et_PLofRT = dialogEncoderSetting.getEt_PLofRT();
            } else {
                dialogEncoderSetting.show();
                readEncoderAttr();
                et_encoderNumLine = dialogEncoderSetting.getEt_encoderNumLine();
                et_PLofRT = dialogEncoderSetting.getEt_PLofRT();
            }
        }
    }

    /**
     * The connection check guards only saving, starting self-learning and refreshing; navigation
     * and the encoder dialog open without a connection.
     */
    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_goToRuncontrol:
                    Intent intent = new Intent(getApplicationContext(), RunControlActivtiy.class);
                    startActivity(intent);
                    break;

                case R.id.btn_goToCommunicationsGiven:
                    Intent intent1 = new Intent(getApplicationContext(), CommunicationsGiven_Activity.class);
                    startActivity(intent1);
                    break;
                case R.id.btn_goToBootSettings:
                    Intent intent4 = new Intent(getApplicationContext(), BootSettings_Activity.class);
                    // HaveLearned is false here; showProgressDialog sends true after a successful
                    // run.
                    intent4.putExtra("HaveLearned", false);
                    startActivity(intent4);
                    break;
                case R.id.btn_goToLearedParameters:
                    Intent intent2 = new Intent(getApplicationContext(), Self_Learning_2_Activity.class);
                    // The next screen gets the last raw F0002 and the selected motor index.
                    intent2.putExtra("F0002", F0002);
                    intent2.putExtra("MotorSelect", MotorSelect);
                    startActivity(intent2);
                    break;
                case R.id.btn_ReadLocalParameters:
                    Intent intent3 = new Intent(getApplicationContext(), ReadFiles_Activity.class);
                    intent3.putExtra("Folder", "MotorParameters");
                    startActivity(intent3);
                    break;
                case R.id.btn_SaveParameters:
                    if (isConnect) {
                        FileUtils fileUtils = new FileUtils();
                        // Existing file names in the MotorParameters folder are collected first,
                        // so saveMotorParameters can reject duplicates.
                        ArrayList<String> filesname = fileUtils.getAllFilesName(Self_Learning_1_Activity.this, "MotorParameters");
                        saveMotorParameters(filesname);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.CannotSaveParameter),
                               Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btn_StartLearning:
                    if (isConnect) {
                        startLearningDialog(1, null);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.CannotSaveParameter),
                               Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btn_refresh:
                    if (isConnect) {
                        readMotorSelelct();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.CannotSaveParameter),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btn_setEncoder:
                    openEncoderSet();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks for a file name, prefilled as motor_ followed by a two-digit year, month and day, an
     * underscore, the hour and minute, and .xml. An empty name after trimming, or one exactly
     * equal to an existing name, only raises a toast. Otherwise startLearningDialog(2, name)
     * writes the current parameters before they are read back and saved.
     */
    private  void saveMotorParameters(ArrayList<String> filesname){
        android.app.AlertDialog.Builder alterDiaglog = new android.app.AlertDialog.Builder(this);
        alterDiaglog.setTitle(R.string.ImportFileName);
        final EditText edit = new EditText(getApplicationContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmm", Locale.getDefault());
        String save_time = sdf.format(new Date());
        edit.setText("motor_"+save_time+".xml");
        edit.setHintTextColor(getResources().getColor(R.color.color279c));
        edit.setTextColor(getResources().getColor(R.color.black));
        alterDiaglog.setView(edit);
        alterDiaglog.setCancelable(false);
        alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filename = edit.getText().toString().trim();
                if(!filename.isEmpty()){

                    boolean haveExist = false;
                    for (String temp:filesname) {
                        if(temp.equals(filename)){
                            Toast.makeText(getApplicationContext(),R.string.FileNameExists,
                                   Toast.LENGTH_LONG).show();
                            haveExist = true;
                            break;
                        }
                    }
                    if(!haveExist){
                        startLearningDialog(2,filename);
                    }
                }else {
                    Toast.makeText(getApplicationContext(),R.string.InputCannotEmpty,
                           Toast.LENGTH_LONG).show();
                }
            }
        });
        // The Change button only closes the dialog; nothing is written.
        alterDiaglog.setNegativeButton(R.string.Change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alterDiaglog.show();
    }

    /**
     * numble 1 starts self-learning after the write; numble 2 saves to filename after it. The
     * dialog content follows RunState at build time: 0 offers the write, 1 to 5 offer a stop
     * request, 6 only acknowledges a fault, and any other value keeps the Start label with no
     * message.
     */
    private void startLearningDialog(final int numble, final String filename) {
        android.app.AlertDialog.Builder alterDiaglog = new android.app.AlertDialog.Builder(this);
        if (1 == numble) {
            alterDiaglog.setTitle(R.string.WhetherStartSelf_learning);
        } else {
            alterDiaglog.setTitle(R.string.WriteParametersBeforeSaving);
        }
        String PositiveButton = getString(R.string.Start);
        if (RunState == 0) {
            alterDiaglog.setIcon(R.drawable.ic_nofault1);
            alterDiaglog.setMessage(getString(R.string.VFDNeedSafe) + "\n" +
                    getString(R.string.MakeSureFunCodeCorrectly) + "\n" + getString(R.string.WriteOrNot));
            PositiveButton = getString(R.string.Start);
        } else if (RunState >= 1 && RunState <= 5) {
            alterDiaglog.setIcon(R.drawable.ic_warning);
            alterDiaglog.setMessage(getString(R.string.VFDIsRunning) + "\n" + getString(R.string.VFDNeedSafeAndOperation)
                    + "\n" + getString(R.string.ClickConfirm) + "," + getString(R.string.ToStop));
            PositiveButton = getString(R.string.Stop);

        } else if (6 == RunState) {
            alterDiaglog.setIcon(R.drawable.ic_warning);
            alterDiaglog.setMessage(getString(R.string.VFDIsFault) + "\n" + getString(R.string.VFDNeedSafeAndOperation));
            PositiveButton = getString(R.string.affirm);
        }
        // RunState is read again at click time, so a state change while the dialog is open changes
        // what the button does; for any state other than 0 to 5, the click sends nothing.
        alterDiaglog.setPositiveButton(PositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (RunState == 0) {
                    if (1 == numble) {
                        writeMotorFunc(numble, null);
                    } else {
                        writeMotorFunc(numble, filename);
                    }
                } else if (RunState >= 1 && RunState <= 5) {
                    //急停
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    // Queued with function code "41" to address 0x7000 and value 0x0005;
                    // showSingDialog uses the same address with 0x0001.
                    writeFuncode.funCode = "41";
                    writeFuncode.funcHigh = "70";
                    writeFuncode.funcLow = "00";
                    writeFuncode.numbleHigh = "00";
                    writeFuncode.numbleLow = "05";
                    writebuffer.add(writeFuncode);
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
     * Runs on its own thread. showSingDialog and readMotorFunc are posted to the main thread
     * through mHandler, and the thread ends afterwards.
     */
    private void writeMotorFunc(final int numble, final String filename) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.ParametersWriting) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Writing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The motor group follows MotorSelect, and the selection itself is queued first to
                // 0x001C, the address whose reply sets MotorSelect. It is queued before the fields
                // are checked, so it is sent even if the validation below fails.
                String funcHigh = "01";
                if (MotorSelect == 0) {
                    funcHigh = "01";
                    Funvar.WriteFuncode motorSelect = new Funvar.WriteFuncode();
                    motorSelect.funCode = "06";
                    motorSelect.funcHigh = "00";
                    motorSelect.funcLow = "1C";
                    motorSelect.numbleHigh = "00";
                    motorSelect.numbleLow = "00";
                    writebuffer.add(motorSelect);
                } else {
                    funcHigh = "0E";
                    Funvar.WriteFuncode motorSelect = new Funvar.WriteFuncode();
                    motorSelect.funCode = "06";
                    motorSelect.funcHigh = "00";
                    motorSelect.funcLow = "1C";
                    motorSelect.numbleHigh = "00";
                    motorSelect.numbleLow = "01";
                    writebuffer.add(motorSelect);
                }
                Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
                writeFuncode1.funCode = "06";
                writeFuncode1.funcHigh = funcHigh;
                writeFuncode1.funcLow = "00";
                writeFuncode1.numbleHigh = "00";
                // "0" plus a one-digit value gives the low byte; for example, MotorType 2 gives
                // "02", which holds for every spinner position.
                writeFuncode1.numbleLow = "0" + MotorType;

                Funvar.WriteFuncode writeFuncode2 = new Funvar.WriteFuncode();
                writeFuncode2.funCode = "06";
                writeFuncode2.funcHigh = funcHigh;
                writeFuncode2.funcLow = "06";
                writeFuncode2.numbleHigh = "00";
                writeFuncode2.numbleLow = "0" + MotoConn;

                // Every field must be non-empty before anything more is queued; the first empty
                // one stops the loop and leads to the toast below.
                Funvar.WriteFuncode[] writeFuncodes = new Funvar.WriteFuncode[funcodeStates.length];
                boolean isRight = true;
                for (int i = 0; i < funcodeStates.length; i++) {
                    EditText ed = editTexts.get(i);
                    String numble_S = ed.getText().toString().trim();
                    if (numble_S.isEmpty()) {
                        isRight = false;
                        break;
                    } else {
                        // The first four characters of the returned string are used as the high
                        // and low byte, and the address comes from the state, so each value goes
                        // back to where it was read.
                        numble_S = DataProcessing.getInPutVaule(getApplicationContext(),numble_S, funcodeStates[i].funcodeaAttribute);
                        writeFuncodes[i] = new Funvar.WriteFuncode();
                        writeFuncodes[i].funCode = "06";
                        writeFuncodes[i].funcHigh = funcodeStates[i].funcHigh;
                        writeFuncodes[i].funcLow = funcodeStates[i].funcLow;
                        writeFuncodes[i].numbleHigh = numble_S.substring(0, 2);
                        writeFuncodes[i].numbleLow = numble_S.substring(2, 4);
                    }
                }
                if (isRight) {
                    // Queue order, served first to last: motor selection, type at xx00, connection
                    // at xx06, then the five values.
                    writebuffer.add(writeFuncode1);
                    writebuffer.add(writeFuncode2);

                    Collections.addAll(writebuffer, writeFuncodes);
                    // Polls every 1 ms until readingThread has taken every write, including any
                    // that fail.
                    while (!writebuffer.isEmpty()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    progressDialog.cancel();
                    if (1 == numble) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showSingDialog();
                            }
                        });
                    } else {
                        // For saving, nine addresses, xx00 to xx08 of the current group with the
                        // low byte from DataUtils.intTohex, are handed to readMotorFunc to read
                        // back and store.
                        ArrayList<Funvar.FunCode> funCodes = new ArrayList<>();
                        for (int i = 0; i < 9; i++) {
                            Funvar.FunCode funCode = new Funvar.FunCode();
                            funCode.funcHigh = funcHigh;
                            funCode.funcLow = DataUtils.intTohex(i);
                            funCodes.add(funCode);
                        }
                        progressDialog.cancel();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                readMotorFunc(filename, funCodes);
                            }
                        });
                    }
                } else {
                    Message message = new Message();
                    message.obj = getString(R.string.MakeSureFunCodeCorrectly);
                    message.what = UPDATA_Toast;
                    mHandler.sendMessage(message);
                    progressDialog.cancel();
                }
            }
        }).start();
    }

    /**
     * Reads the given addresses with FunCodeSave and writes the results to filename in
     * MotorParameters. The worker first wins isReading, which keeps readingThread from starting
     * exchanges while FunCodeSave drives myservice and recivedatas directly. On both outcomes,
     * isReading is released right after FunCodeSave is closed, before the file is written.
     */
    private void readMotorFunc(final String filename, final ArrayList<Funvar.FunCode> funCodes) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.ParametersReadAndSaved) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.ReadAndSave));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Spins in 1 ms steps until any exchange readingThread is running has finished.
                while (!tryStartReading()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                FunCodeSave save = new FunCodeSave(funCodes, myservice, recivedatas);
                save.start();
                while (true) {
                    // states 0 and 1: still reading, 2: finished successfully, other: failed
                    if (save.SAVE_Reading == save.getSave_state()
                            || save.SAVE_Init == save.getSave_state()) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (save.SAVE_Succeed == save.getSave_state()) {
                            // This local list shadows the funcodeStates field; the states shown on
                            // screen are untouched.
                            ArrayList<Funvar.FuncodeState> funcodeStates = save.getFuncodeStates();
                            save.closeFunCodeSave();
                            isReading = false;

                            FileUtils fileUtils = new FileUtils();
                            try {
                                // Any failure opening or writing the file is shown as a toast of
                                // the exception text; the progress dialog still closes.
                                FileOutputStream fos = fileUtils.getFileOutputStream(Self_Learning_1_Activity.this, "MotorParameters", filename);
                                fileUtils.saveFunCodesValue(fos, funcodeStates);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message message = new Message();
                                message.obj = e.toString();
                                message.what = UPDATA_Toast;
                                mHandler.sendMessage(message);
                            }
                        } else {
                            save.closeFunCodeSave();
                            isReading = false;
                            Message message = new Message();
                            message.obj = getString(R.string.VFDInfoReadFail) + "，" + getString(R.string.CheckNet);
                            message.what = UPDATA_Toast;
                            mHandler.sendMessage(message);
                        }
                        progressDialog.cancel();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Offers the self-learning modes for the motor type: types 0 and 1 use the asynchronous list
     * and other types the synchronous one, and ProductVersion2 0x21 adds a fourth entry, so choice
     * 3 can only occur then. On confirm, the mode goes to xx22 of the selected group. Unless the
     * choice is 0, address 0x0002 may be adjusted and the value 0x0001 is queued to 0x7000.
     */
    private void showSingDialog() {
        String[] items;
        choice = 0;
        if (MotorType  == 0x00 || MotorType == 0x01) {
            if (ProductVersion2 == 0x21) {
                items = new String[]{getString(R.string.No_operation),
                        getString(R.string.StaticSelf_learningOfAsynchronousMotor),
                        getString(R.string.RotationSelf_learningOfAsynchronousMotor),
                        getString(R.string.Asynchronous_encoder_self_learning)};
            } else {
                items = new String[]{getString(R.string.No_operation),
                        getString(R.string.StaticSelf_learningOfAsynchronousMotor),
                        getString(R.string.RotationSelf_learningOfAsynchronousMotor)};
            }
        } else {
            if (ProductVersion2 == 0x21) {
                items = new String[]{getString(R.string.No_operation),
                        getString(R.string.StaticSelf_learningOfSynchronousMotor),
                        getString(R.string.RotationSelf_learningOfSynchronousMotor),
                        getString(R.string.Synchronizer_encoder_self_learning)};
            } else {
                items = new String[]{getString(R.string.No_operation),
                        getString(R.string.StaticSelf_learningOfSynchronousMotor),
                        getString(R.string.RotationSelf_learningOfSynchronousMotor)};
            }
        }
        android.app.AlertDialog.Builder singleChoiceDialog = new android.app.AlertDialog.Builder(this);
        singleChoiceDialog.setTitle(R.string.ChooseSelf_learningMode);
        singleChoiceDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choice = which;
            }
        });
        singleChoiceDialog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (choice != -1) {
                    String selfLearnMode = "00";
                    // The index maps to mode values 01 to 03 for types 0 and 1 and to 0b to 0d
                    // otherwise; for example, type 2 with choice 2 gives "0c".
                    if (MotorType == 0x00 || MotorType == 0x01) {
                        //asynchronous
                        switch (choice) {
                            case 1:
                                selfLearnMode = "01";
                                break;
                            case 2:
                                selfLearnMode = "02";
                                break;
                            case 3:
                                selfLearnMode = "03";
                                break;
                            default:
                                selfLearnMode = "00";
                                break;
                        }
                    } else {
                        //synchronous
                        switch (choice) {
                            case 1:
                                selfLearnMode = "0b";
                                break;
                            case 2:
                                selfLearnMode = "0c";
                                break;
                            case 3:
                                selfLearnMode = "0d";
                                break;
                            default:
                                selfLearnMode = "00";
                                break;
                        }
                    }
                    Funvar.WriteFuncode writeFuncode = new Funvar.WriteFuncode();
                    writeFuncode.funCode = "06";
                    // Example: MotorSelect 1 with mode "0c" queues value 0x000C at address 0x0E22.
                    if(MotorSelect==0){
                        writeFuncode.funcHigh ="01";
                    }else {
                        writeFuncode.funcHigh ="0E";
                    }
                    writeFuncode.funcLow = "22";
                    writeFuncode.numbleHigh = "00";
                    writeFuncode.numbleLow = selfLearnMode;
                    writebuffer.add(writeFuncode);

                    if (choice != 0) {
                        // For ProductVersion2 0x1F, address 0x0002 is set to 2, and for 0x21 to 0,
                        // each only if F0002 differs; other versions leave it alone. F0002 itself
                        // is not updated, so showProgressDialog can restore the value read
                        // earlier.
                        if (ProductVersion2 == 0x1f) {
                            if (F0002 != 2) {
                                Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
                                writeFuncode1.funCode = "06";
                                writeFuncode1.funcHigh = "00";
                                writeFuncode1.funcLow = "02";
                                writeFuncode1.numbleHigh = "00";
                                writeFuncode1.numbleLow = "02";
                                writebuffer.add(writeFuncode1);
                            }
                        } else if (ProductVersion2 == 0x21) {
                            if (F0002 != 0) {
                                Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
                                writeFuncode1.funCode = "06";
                                writeFuncode1.funcHigh = "00";
                                writeFuncode1.funcLow = "02";
                                writeFuncode1.numbleHigh = "00";
                                writeFuncode1.numbleLow = "00";
                                writebuffer.add(writeFuncode1);
                            }
                        }
                        // Queued last, so it is sent after the mode and any 0x0002 change.
                        Funvar.WriteFuncode writeFuncode1 = new Funvar.WriteFuncode();
                        writeFuncode1.funCode = "41";
                        writeFuncode1.funcHigh = "70";
                        writeFuncode1.funcLow = "00";
                        writeFuncode1.numbleHigh = "00";
                        writeFuncode1.numbleLow = "01";
                        writebuffer.add(writeFuncode1);
                    }
                }
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * Opened by mHandler when RunState becomes 3. The worker waits while status polling keeps
     * RunState at 3; 6 then counts as failure, and any other value as success, which moves on to
     * the next screen.
     */
    private void showProgressDialog() {
        isWaiting = true;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.Self_learning) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Learning));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // RunState changes only when mHandler handles a 0x7200 reply, so this loop depends
                // on readingThread's polling.
                while (RunState == 3) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.cancel();
                if (RunState == 6) {
                    // The failure message also queues readMotorSelelct again, so the screen
                    // reloads the motor group.
                    mHandler.sendEmptyMessage(SelfLearnErr);
                    Funvar.WriteFuncode status = new Funvar.WriteFuncode();
                    status.funCode = "06";
                    status.funcHigh = "00";
                    status.funcLow = "02";
                    status.numbleHigh = "00";
                    // Restores 0x0002 to F0002 as read before learning; for example, F0002 2 gives
                    // "02".
                    status.numbleLow = "0"+F0002;
                    writebuffer.add(status);
                } else {
                    // Success returns to BootSettings_Activity with HaveLearned true when opened
                    // from BootSetting_View1, and otherwise opens Self_Learning_2_Activity with
                    // F0002 and MotorSelect.
                    if("BootSetting_View1".equals(ComeFrom)){

                        Intent intent = new Intent(getApplicationContext(), BootSettings_Activity.class);
                        intent.putExtra("HaveLearned",true);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(getApplicationContext(), Self_Learning_2_Activity.class);
                        intent.putExtra("F0002", F0002);
                        intent.putExtra("MotorSelect",MotorSelect);
                        startActivity(intent);
                    }

                }
                // Cleared last, so the next RunState 3 can open a new dialog.
                isWaiting = false;
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it runs on
     * the main thread's looper; every view update from the worker threads goes through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATA_MoterSelect:
                    Funvar.FuncodeState temp = (Funvar.FuncodeState) msg.obj;
                    // ActualValue is cast to an index; the spinner and the group read then follow
                    // the motor stored in the device.
                    MotorSelect = (int) temp.ActualValue;
                    Sp_selectMotor.setSelection(MotorSelect);
                    if (MotorSelect == 0) {
                        readMotor1Parameters();
                    } else {
                        readMotor2Parameters();
                    }
                    break;
                case UPDATA_ProductVersion2:
                    Funvar.FuncodeState s4 = (Funvar.FuncodeState) msg.obj;
                    // Dividing by 1.0F and casting drops any fraction; for example, 33.0 gives 33,
                    // which is 0x21.
                    ProductVersion2 = (int) (s4.ActualValue / 1.0F);
                    break;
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
                    // The no-fault look appears only when arg1 is 0 and arg2 is not 6, the state
                    // that other methods treat as a fault.
                    if ((msg.arg1 == 0) && (msg.arg2 != 0x06)) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    RunState = msg.arg2;

                    // isWaiting prevents a second dialog while polling keeps reporting state 3.
                    if (3 == RunState && !isWaiting) {
                        showProgressDialog();
                    }
                    break;
                case RECEIVE_timeout:
                    if(isRuning){
                        Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout,
                                Toast.LENGTH_SHORT).show();
                        // readingThread sends at most one timeout message per 10 s and any reply
                        // resets Err_Count, so the third message needs more than 20 s of timeouts
                        // without a reply.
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

                case UPDATA_UI:
                    Sp_MotorType.setSelection(MotorType);
                    Sp_MotoConn.setSelection(MotoConn);
                    // Each field gets its state's value as text and an EditInputFilter bounded by
                    // that state's Min and Max; the unit labels follow in the second loop.
                    for (int i = 0; i < editTexts.size(); i++) {
                        EditText temp_Text = editTexts.get(i);
                        temp_Text.setText(funcodeStates[i].ActualValue + "");
                        EditInputFilter editInputFilter = new EditInputFilter(funcodeStates[i].funcodeaAttribute.Min,
                                funcodeStates[i].funcodeaAttribute.Max);
                        temp_Text.setFilters(new InputFilter[]{editInputFilter});
                    }
                    for (int i = 0; i < textViews.size(); i++) {
                        TextView textView = textViews.get(i);
                        textView.setText(funcodeStates[i].funcodeaAttribute.Unit);
                    }
                    break;

                case SelfLearnErr:
                    Toast.makeText(getApplicationContext(), R.string.Self_learningFailure,
                            Toast.LENGTH_LONG).show();
                    readMotorSelelct();
                    break;

                case UPDATA_OUTFreq:
                    Funvar.FuncodeState mstate = (Funvar.FuncodeState) msg.obj;
                    // The number of decimal places comes from the attribute's Dotbits.
                    DecimalFormat df = DataProcessing.get17DecimalFormat(mstate.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df.format(mstate.ActualValue));
                    break;

                case UPDATA_Toast:
                    String data = msg.obj.toString();
                    Toast.makeText(getApplicationContext(), data,
                            Toast.LENGTH_SHORT).show();
                    break;

                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;

                case UPDATA_EncoderArrt:
                    // Fills only a showing dialog and only edit fields still referenced; a false
                    // return when setting the type raises a toast, but the number fields are still
                    // filled.
                    if (dialogEncoderSetting != null && dialogEncoderSetting.isShowing()) {
                        if (!dialogEncoderSetting.setSp_encoderType_Select(
                                (int) encoder_funcodeStates[0].ActualValue)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.ReadEncoderTypeIncorrect),
                                   Toast.LENGTH_SHORT).show();
                        }
                        if (et_encoderNumLine != null) {
                            et_encoderNumLine.setText(encoder_funcodeStates[1].ActualValue + "");
                        }
                        if (et_PLofRT != null) {
                            et_PLofRT.setText(encoder_funcodeStates[2].ActualValue + "");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Only swaps the binder reference; the worker threads pick it up through the volatile field.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myservice = (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the shared title menu, whose fault monitor and Wi-Fi items are handled below.
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home calls the overridden finish, which also opens the return screen; unhandled items go
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.item_malfunction:
                Intent intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent);
                break;
            case R.id.item_wificonnect:
                Intent intent1 = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent1);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Every call opens another screen first: BootSettings_Activity, without a HaveLearned extra,
     * when ComeFrom is BootSetting_View1, and otherwise MainMenu_Activtiy.
     */
    @Override
    public void finish() {
        if("BootSetting_View1".equals(ComeFrom)){
            Intent intent = new Intent(getApplicationContext(), BootSettings_Activity.class);
            startActivity(intent);
        }else {
            Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        // The flag and generation are set before the threads start, so the new readingThread
        // copies the new generation and any older one sees the mismatch and ends. readMotorSelelct
        // is queued on every resume, so returning to the screen reloads the motor selection and
        // its group.
        isRuning = true;
        runGeneration++;
        startReadThread();
        readingThread();
        readMotorSelelct();
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // ComeFrom is refreshed, so finish follows the latest caller.
        setIntent(intent);
        ComeFrom = intent.getStringExtra("ComeFrom");
    }

    @Override
    protected void onPause() {
        // Stops both worker loops; queued reads and writes stay in their buffers and are served
        // after the next onResume.
        isRuning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding and the database handle taken in onCreate.
        unbindService(serviceConnection);
        database.close();
        super.onDestroy();
    }
}
