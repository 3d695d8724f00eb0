/*
 * Shows the drive's system macro choices in an expandable list and keeps them in step with the
 * device over a socket service, alongside live frequency, fault and link status. onCreate binds
 * and starts SocketService, builds the single-page pager and queues the first function-code reads.
 * onResume starts two worker threads tagged with the current runId, and onPause bumps runId so
 * they exit. One thread copies socket replies into recivedatas as hex strings and tracks the link
 * state; the other sends one queued write or read at a time, waits for its reply and posts decoded
 * values to mHandler. The worker threads never touch views: mHandler applies every result on the
 * main thread, and writebuffer, readbuffer and recivedatas are shared between threads under their
 * own locks.
 */
package com.talravik.sineemobile.Macro;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.BootSettings.BootSettings_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FileUtils.ReadFiles_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.ButtonUtils;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Macro_Activity extends AppCompatActivity {
    private ImageView iv_currentFault;
    private ImageView iv_wificonnect;
    private TextView tv_currentFault;
    private TextView tv_currentFreq;
    private ViewPager viewPager;
    View view0;
    /**
     * Group index of the macro currently expanded. btn_setting1 sends that group's writebuffer, so
     * the index must stay within systemMacros; onGroupExpand is the only place that sets it.
     */
    private int selectMacro = 0;
    private int Pages; //当前页的页码
    private ArrayList<View> pageview = new ArrayList<View>();
    /**
     * Holds the last value read for code 0x1000. The reader thread fills it and the UPDATA_Select
     * case reads it. This only lines up because addrreadbuffer1 queues 0x1000 ahead of 0x1B00, so
     * the stored value is fresh when the 0x1B00 reply is posted.
     */
    private Funvar.FuncodeState macroFuncodeState = new Funvar.FuncodeState();
    /**
     * Replaced wholesale by refresh_Exlv once the product code is read, and handed to the adapter
     * again each time.
     */
    ArrayList<SystemMacro> systemMacros = new ArrayList<>();
    private ExpandableListView exlv_macro_system;
    private ExpandableListView exlv_macro_diy;
    ExListViewAdapter_macro adapter_macro;
    private SQLiteDatabase database;
    private String TableName;

    /**
     * Message codes carried in the what field to mHandler, one per case in handleMessage. The
     * three later codes use values above 0xFF, so they cannot collide with 0 to 6.
     */
    private final int IS_Connect = 0;
    private final int IS_NotConnect = 1;
    private final int IV_currentFault = 2;
    private final int RECEIVE_timeout = 3;
    private final int WRTIE_err = 4;
    private final int UPDATA_OUTFreq = 5;
    private final int Connect_Err = 6;
    /**
     * Counts receive-timeout toasts shown while running. A good reply in readingThread resets it,
     * and reaching 3 reports a connection error to the service.
     */
    private int Err_Count = 0;
    private final int UPDATA_Select = 0x101;
    private final int UPDATA_Toast = 0x102;
    private final int UPDATA_ProductVersion2 = 0x108;
    /**
     * toastTime1, toastTime2 and toastTime3 hold the time of the last toast of each kind for
     * throttling. toastTime1 also acts as a flag: while it is 0, UPDATA_Select stays silent.
     */
    private long toastTime1 = 0;
    private long toastTime2 = 0;
    private long toastTime3 = 0;
    private int ProductVersion2 = 0;

    /**
     * Pending reads are polled round-robin through lastReadNumble. Entries with flag 0x01 are
     * removed after their first good reply; the others stay in the rotation for as long as the
     * thread runs. Writes in writebuffer are drained first, oldest first.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<Funvar.ReadFuncode>();
    ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<Funvar.WriteFuncode>();
    /**
     * True while readingThread has a request in flight. The wait loops clear it on a 3-second
     * timeout, and that is how the code after them tells a reply from a timeout.
     */
    private boolean isReading = false;

    private String ComeFrom;
    //定义线程变量
    private long lastTime = 0;
    /**
     * Index into readbuffer of the next entry to poll. It advances only after a matching good
     * reply, so a timed-out or rejected read is sent again on the next cycle.
     */
    private int lastReadNumble = 0;

    /**
     * Null until onServiceConnected runs, because bindService completes asynchronously. Both
     * worker threads spin until it is set.
     */
    private SocketService.mBinder myservice;//绑定
    //定义接收区
    private ArrayList<String> recivedatas = new SyncList<>();
    private boolean isConnect = false;
    /**
     * isRuning and runId are volatile because the worker threads poll them. onPause clears
     * isRuning and increments runId, so a thread started by an earlier onResume sees myRun !=
     * runId and exits even after isRuning is set true again.
     */
    private volatile boolean isRuning = true;
    private volatile int runId = 0;
    //绑定服务
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * 服务连接后调用这个方法
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once set, the waiting worker threads leave their spin loop and start talking to the
            // socket.
            myservice = (SocketService.mBinder) service;//绑定上服务
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service connection is lost. The worker threads already running keep
            // their own reads of this field.
            myservice = null;
        }
    };

    /**
     * Order matters here. The database and TableName must exist before initview builds the list
     * adapter. The reads queued last are only sent once onResume starts readingThread and the
     * binding delivers myservice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro);

        //Actionbar
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        processExtraData();
        MyOpenHelper myOpenHelper = new MyOpenHelper(this, "talravik.db", null, 14);
        database = myOpenHelper.getReadableDatabase();

        SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // The saved table name chooses which parameter table the adapter reads; the default is
        // used until a name has been stored.
        TableName = sharedPreferences.getString("tablename", "sinee_em730_v100_b00_russian");
        //开启Socket服务
        Intent intent = new Intent(this, SocketService.class);
        // Binding hands the activity its binder, while startService keeps the service running
        // apart from this binding, so unbinding in onDestroy does not by itself stop it.
        this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        this.startService(intent);// Service的运行
        initview();
        // Resulting initial queue: 0x0C1D once, 0x7200 and 0x1200 in rotation, then 0x1000 and
        // 0x1B00 once each.
        addreadbuffer();
        addrreadbuffer1();//跳至自己页面后进行固定读取
    }

    private void initview() {
        iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
        iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
        tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
        tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);

        MyonClickListener listener = new MyonClickListener();

        viewPager = (ViewPager) findViewById(R.id.vP_mecro);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the pager adapter adds it to its container itself in
        // instantiateItem.
        view0 = inflater.inflate(R.layout.layout_macro_system, null);
        pageview.add(view0);

        AdapterViewpager mPagerAdapter = new AdapterViewpager();
        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        initview1(view0);
    }

    private class MyonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Drops a click that ButtonUtils judges too soon after the previous one, with a 1000
            // ms window, so one double tap cannot queue the same macro write twice.
            if (!ButtonUtils.isNotFastDoubleClick(1000)) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_macro_diy:
                    Intent intent2 = new Intent(getApplicationContext(), ReadFiles_Activity.class);
                    intent2.putExtra("Folder", "AttentionFunCodes");
                    startActivity(intent2);
                    break;
                case R.id.btn_setting1:
                    if (isConnect) {
                        SystemMacro systemMacro = systemMacros.get(selectMacro);
                        ArrayList<Funvar.WriteFuncode> mywritebuffer = systemMacro.writebuffer;
                        // Appending under the writebuffer lock keeps readingThread from popping
                        // while the list grows. Because readingThread prefers writes, all of the
                        // macro's writes go out, one per cycle, before any further read.
                        synchronized (writebuffer) { writebuffer.addAll(mywritebuffer); }
                        // Queued after the writes, so the reread of the selection reflects what
                        // the device holds once the writes are done.
                        addrreadbuffer1();//写完后进行固定读取
                    } else {
                        // While no link is up the write is refused here, so nothing piles up in
                        // writebuffer to be sent later.
                        Toast.makeText(getApplicationContext(), getString(R.string.WiFiNoConnect) + "，" + getString(R.string.UnableSetParameter), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btn_refresh:
                    // Any non-zero toastTime1 lets the next UPDATA_Select post the "updated"
                    // toast. The value 1 also passes the 3-second check in UPDATA_Toast at once,
                    // because the current time minus 1 is far above 3000.
                    toastTime1 = 1;
                    addrreadbuffer1();
                    break;
            }
        }
    }


    private void initview1(View view0) {
        Button btn_setting = (Button) view0.findViewById(R.id.btn_setting1);
        Button btn_macro_diy = (Button) view0.findViewById(R.id.btn_macro_diy);
        Button btn_refresh = (Button) view0.findViewById(R.id.btn_refresh);
        MyonClickListener myonClickListener = new MyonClickListener();
        btn_setting.setOnClickListener(myonClickListener);
        btn_macro_diy.setOnClickListener(myonClickListener);
        btn_refresh.setOnClickListener(myonClickListener);

        exlv_macro_system = (ExpandableListView) view0.findViewById(R.id.exlv_macro_system);
        // Starts with the initial macro list. Once 0x0C1D has been read, refresh_Exlv swaps it for
        // the 730 or 760 list.
        systemMacros = new SystemMacro().getSystemMacro_init(getApplicationContext());
        adapter_macro = new ExListViewAdapter_macro(systemMacros, database, TableName);
        exlv_macro_system.setAdapter(adapter_macro);
        // Opening group 0 fires onGroupExpand, so selectMacro starts at 0 to match.
        exlv_macro_system.expandGroup(0);
        exlv_macro_system.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Records the newly opened group and collapses the others, so only one macro is
                // open and selectMacro names it.
                selectMacro = groupPosition;
                for (int i = 0; i < systemMacros.size(); i++) {
                    if (groupPosition != i) {
                        if (exlv_macro_system.isGroupExpanded(groupPosition)) {
                            exlv_macro_system.collapseGroup(i);
                        }
                    }
                }
            }
        });
        exlv_macro_system.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true for the already selected group consumes the click, so the open group
            // cannot be collapsed by tapping it. Any other group gets the default expand, which
            // then runs onGroupExpand.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                return selectMacro == groupPosition;
            }
        });
    }

    /**
     * 添加固定功能码读取
     */
    private void addreadbuffer() {
        // Queued once from onCreate. 0x0C1D has flag 1, so it is read once to pick the product
        // list. 0x7200 (function code 03) and 0x1200 leave flag as constructed for fault and
        // frequency display. The code number is funcHigh and funcLow joined, so "0C" and "1D" give
        // 0x0C1D, which readingThread's switch matches.
        Funvar.ReadFuncode readFuncode0 = new Funvar.ReadFuncode();
        readFuncode0.funcHigh = "0C";
        readFuncode0.funcLow = "1D";
        readFuncode0.funCode = "17";
        readFuncode0.numblerHigh = "00";
        readFuncode0.numblerLow = "01";
        readFuncode0.flag = 1;
        readbuffer.add(readFuncode0);


        Funvar.ReadFuncode readFuncode1 = new Funvar.ReadFuncode();
        readFuncode1.funcHigh = "72";
        readFuncode1.funcLow = "00";
        readFuncode1.funCode = "03";
        readFuncode1.numblerHigh = "00";
        readFuncode1.numblerLow = "01";
        readbuffer.add(readFuncode1);

        Funvar.ReadFuncode readFuncode2 = new Funvar.ReadFuncode();
        readFuncode2.funcHigh = "12";
        readFuncode2.funcLow = "00";
        readFuncode2.funCode = "17";
        readFuncode2.numblerHigh = "00";
        readFuncode2.numblerLow = "01";
        readbuffer.add(readFuncode2);
    }

    /**
     * 刷新时读取0x1000和0x1B00两个功能码
     */
    private void addrreadbuffer1() {
        // Both entries carry flag 0x01, so each is read once and then dropped; calling this again
        // queues them anew. 0x1000 goes in before 0x1B00 so that macroFuncodeState is current by
        // the time UPDATA_Select arrives.
        Funvar.ReadFuncode readFuncode3 = new Funvar.ReadFuncode();
        readFuncode3.funCode = "17";
        readFuncode3.funcHigh = "10";
        readFuncode3.funcLow = "00";
        readFuncode3.numblerHigh = "00";
        readFuncode3.numblerLow = "01";
        readFuncode3.flag = 0x01;
        synchronized (readbuffer) { readbuffer.add(readFuncode3); }
        Funvar.ReadFuncode readFuncode4 = new Funvar.ReadFuncode();
        readFuncode4.funCode = "17";
        readFuncode4.funcHigh = "1B";
        readFuncode4.funcLow = "00";
        readFuncode4.numblerHigh = "00";
        readFuncode4.numblerLow = "01";
        readFuncode4.flag = 0x01;
        synchronized (readbuffer) { readbuffer.add(readFuncode4); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainmenu_title, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // finish is overridden to open the screen named by ComeFrom, so the Up button leads
            // there rather than only closing.
            case android.R.id.home:
                finish();
                return true;
            case R.id.item_wificonnect:
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            case R.id.item_malfunction:
                Intent intent1 = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
                startActivity(intent1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * 处理消息Handler
     */
    private Handler mHandler = new Handler() {
        // Runs on the main thread. The worker threads post here instead of touching views
        // themselves.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case IS_Connect:
                    // Only the link icon changes here; the fault area is refreshed by the next
                    // 0x7200 reply.
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                case IS_NotConnect:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault:
                    // arg1 and arg2 are bytes 3 and 4 of the stripped 0x7200 reply, sign-extended
                    // to int. A zero first byte with any second byte other than 0x06 shows the
                    // no-fault icon; any other pair shows the fault icon.
                    // DataProcessing.machineState writes the text in both cases.
                    if (msg.arg1 == 0 && msg.arg2 != 0x06) {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    } else {
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }
                    DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
                    break;
                case UPDATA_OUTFreq:
                    Funvar.FuncodeState fs = (Funvar.FuncodeState) msg.obj;
                    // The number of decimal places comes from the Dotbits attribute carried in the
                    // 0x1200 reply itself, so the display follows the device's scaling.
                    DecimalFormat decimalFormat = DataProcessing.get17DecimalFormat(fs.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(decimalFormat.format(fs.ActualValue));
                    break;
                case UPDATA_Select:
                    // Maps the 0x1000 value to a group index. Below 3, the value is the group
                    // itself. Exactly 3 adds the 0x1B00 value from msg.obj, so 3 with 2 opens
                    // group 5. From 4 to 10 it adds 3, so 5 opens group 8. Anything higher falls
                    // back to group 0 with a version toast. Each expand runs onGroupExpand, which
                    // updates selectMacro and collapses the other groups.
                    int product = (int) macroFuncodeState.ActualValue;
                    Funvar.FuncodeState macro_select = (Funvar.FuncodeState) msg.obj;
                    if (product < 3) {
                        exlv_macro_system.expandGroup(product);
                        // toastTime1 stays 0 until the refresh button or a toast sets it, so
                        // automatic rereads stay silent at first. After that, every selection
                        // update asks for the toast, still limited to one per 3 seconds.
                        if (0 == toastTime1) {
                            break;
                        } else {
                            Message toast = new Message();
                            toast.what = UPDATA_Toast;
                            toast.obj = getString(R.string.HaveUpdated);
                            mHandler.sendMessage(toast);
                        }
                    } else if (3 == product) {
                        product += macro_select.ActualValue;
                        exlv_macro_system.expandGroup(product);
                        if (0 == toastTime1) {
                            break;
                        } else {
                            Message toast = new Message();
                            toast.what = UPDATA_Toast;
                            toast.obj = getString(R.string.HaveUpdated);
                            mHandler.sendMessage(toast);
                        }
                    } else if (product < 11) {
                        product += 3;
                        exlv_macro_system.expandGroup(product);
                        if (0 == toastTime1) {
                            break;
                        } else {
                            Message toast = new Message();
                            toast.what = UPDATA_Toast;
                            toast.obj = getString(R.string.HaveUpdated);
                            mHandler.sendMessage(toast);
                        }
                    } else {
                        exlv_macro_system.expandGroup(0);
                        Toast.makeText(getApplicationContext(), getString(R.string.SysMacroError) + "，" + getString(R.string.CheckAPPAndVFDVersion), Toast.LENGTH_LONG).show();
                    }
                    break;
                case UPDATA_ProductVersion2:
                    Funvar.FuncodeState fcs1 = (Funvar.FuncodeState) msg.obj;
                    // The value is truncated to int, so a reading of 33.0 gives 33, which equals
                    // 0x21 and picks the 760 list.
                    ProductVersion2 = (int) (fcs1.ActualValue / 1.0F);
                    refresh_Exlv();
                    break;
                case RECEIVE_timeout:
                    // Shown at most once per 5 seconds and only while running. On every third
                    // shown timeout the count resets, the service is told the connection failed,
                    // and the icons switch to the connection error state. readingThread posts at
                    // most one timeout per 10 s, and its first can post at once, so three steady
                    // timeouts span at least 20 s.
                    if (System.currentTimeMillis() - toastTime3 > 5000) {
                        toastTime3 = System.currentTimeMillis();
                        if (isRuning) {
                            Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
                            Err_Count++;
                            if (Err_Count >= 3) {
                                Err_Count = 0;
                                myservice.ServiceConnectErr();
                                mHandler.sendEmptyMessage(Connect_Err);
                            }
                        }
                    }
                    break;
                case Connect_Err:
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case WRTIE_err:
                    // Limits the transmission failure toast to one per 5 seconds.
                    if (System.currentTimeMillis() - toastTime2 > 5000) {
                        toastTime2 = System.currentTimeMillis();
                        Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UPDATA_Toast:
                    String temp = msg.obj.toString();
                    // Limits these toasts to one per 3 seconds; a toast arriving inside the window
                    // is dropped, not delayed.
                    if (System.currentTimeMillis() - toastTime1 > 3000) {
                        toastTime1 = System.currentTimeMillis();
                        Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }
    };

    /**
     * 根据ProductVersion2更新列表
     */
    private void refresh_Exlv() {
        // ProductVersion2 equal to 0x21 selects the 760 macro list, and any other value selects
        // the 730 list. Collapsing and then expanding group 0 runs onGroupExpand, which resets
        // selectMacro to 0 for the new list until UPDATA_Select picks the device's group.
        if (ProductVersion2 == 0x21) {
            systemMacros.clear();
            systemMacros = new SystemMacro().getSystemMacro_760(getApplicationContext());
            adapter_macro.refresh(systemMacros);
            exlv_macro_system.collapseGroup(0);
            exlv_macro_system.expandGroup(0);
        } else {
            systemMacros.clear();
            systemMacros = new SystemMacro().getSystemMacro_730(getApplicationContext());
            adapter_macro.refresh(systemMacros);
            exlv_macro_system.collapseGroup(0);
            exlv_macro_system.expandGroup(0);
        }
    }

    /**
     * ViewPager的adapter
     */
    public class AdapterViewpager extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count comes from pageview, which initview fills with view0 only.
            return pageview.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageview.get(position));
            return pageview.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; pageview keeps it, so instantiateItem can add it back later.
            container.removeView(pageview.get(position));
        }
    }

    /**
     * ViewPager页面切换监听器
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Returning to page 0 queues a fresh read of 0x1000 and 0x1B00, so the list shows the
            // device's current macro.
            Pages = position;
            if (position == 0) {
                addrreadbuffer1();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    /**
     * 第四步：启动线程，与Service进行数据交互
     */
    private void startReadThread() {
        // myRun captures runId at start. Once onPause increments runId, the loop breaks even if a
        // later onResume has set isRuning again.
        final int myRun = runId;
        //数据接收实体
        new Thread() {
            public void run() {
                // Polls every 5 ms until onServiceConnected delivers the binder.
                while (myservice == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Link changes are reported only on transitions, so the handler gets one
                // Connect_Err per drop and one IS_Connect per recovery. isConnect also gates
                // readingThread and btn_setting1.
                while (myservice.socketIsNeedclose() == false) {
                    //没断开
                    if (myservice.socketIsclose1()) {
                        if (isConnect == true) {
                            isConnect = false;
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    } else {
                        if (isConnect == false) {
                            mHandler.sendEmptyMessage(IS_Connect);
                            isConnect = true;
                        }
                    }
                    // Checked after the link update, so the state seen by other code is current
                    // when a paused thread leaves.
                    if (!isRuning || myRun != runId) {
                        break;
                    }
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            // ISO-8859-1 maps each char from 0 to 255 to one byte of the same
                            // value, so the hex string mirrors the received bytes. If the
                            // conversion throws, the raw string is stored as it is.
                            byte[] data = recivedata.getBytes("ISO_8859_1");
                            String datas = DataUtils.bytesToHexString(data);
                            synchronized (recivedatas) { recivedatas.add(datas); }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            synchronized (recivedatas) { recivedatas.add(recivedata); }
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a close requested through the service shows the disconnected state. Leaving
                // because of onPause sends nothing.
                if(myservice.socketIsNeedclose()){
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    /**
     * 第5步：启动固定读取线程
     */
    private void readingThread() {
        // Uses the same runId capture as startReadThread, so a pause ends this loop too.
        final int myRun = runId;
        new Thread() {
            @Override
            public void run() {
                // Shared by the write and read branches, so this thread posts at most one
                // RECEIVE_timeout per 10 s. Starting at 0 lets the first timeout post at once.
                long timeout_time = 0;
                while (isRuning && myRun == runId) {
                    // A request needs 10 ms since the last exchange ended, no request in flight
                    // and a live link. Otherwise the thread only sleeps for 10 ms.
                    if ((System.currentTimeMillis() - lastTime >= 10) && (!isReading) && isConnect) {
                        // Stale replies are discarded, so the wait below only sees the answer to
                        // this request.
                        synchronized (recivedatas) { recivedatas.clear(); }
                        isReading = true;
                        // Pending writes always go first; reads resume only once writebuffer is
                        // empty.
                        if (writebuffer.size() > 0) {
                            Funvar.WriteFuncode writeFuncode;
                            synchronized (writebuffer) {
                                writeFuncode = writebuffer.get(0);
                                writebuffer.remove(0);
                            }
                            try {
                                String mystr = DataProcessing.WriteFramesPrepare(writeFuncode);
                                myservice.sendMessage(mystr);
                                long time = System.currentTimeMillis();
                                // Polls every 2 ms for up to 3000 ms. On timeout isReading drops
                                // to false, which routes to the timeout branch below.
                                while (recivedatas.size() == 0) {
                                    if (System.currentTimeMillis() - time > 3000) {
                                        isReading = false;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (isReading) {
                                    Err_Count = 0;
                                    String recivedata;
                                    synchronized (recivedatas) {
                                        recivedata = recivedatas.get(0);
                                        recivedatas.clear();
                                    }
                                    byte[] recdata = DataUtils.hexToByteArray(recivedata);
                                    // A result of 0 counts as success. The SETOK text then goes
                                    // through UPDATA_Toast and is limited to one per 3 seconds.
                                    int err = DataProcessing.FramesIsErr(recdata);
                                    if (err == 0) {
                                        Message message1 = new Message();
                                        message1.what = UPDATA_Toast;
                                        message1.obj = getString(R.string.SETOK);
                                        mHandler.sendMessage(message1);
                                    } else {
                                        mHandler.sendEmptyMessage(WRTIE_err);
                                    }
                                } else {
                                    if (System.currentTimeMillis() - timeout_time > 10000) {
                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                        timeout_time = System.currentTimeMillis();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {

                            if (readbuffer.size() > 0) {
                                Funvar.ReadFuncode Code;
                                synchronized (readbuffer) {
                                    // get(lastReadNumble) relies on the index staying below size.
                                    // The wrap-around after every advance or removal keeps it
                                    // there.
                                    Code = readbuffer.get(lastReadNumble);
                                }
                                try {
                                    String strs = DataProcessing.ReadFramesPrepare(Code);
                                    myservice.sendMessage(strs);
                                    long time = System.currentTimeMillis();
                                    // Same 3-second wait as for writes, polled every 1 ms.
                                    while (recivedatas.size() == 0) {
                                        if (System.currentTimeMillis() - time > 3000) {
                                            isReading = false;
                                            break;

                                        }
                                        Thread.sleep(1);
                                    }

                                    if (isReading) {
                                        Err_Count = 0;
                                        String recivedata;
                                        synchronized (recivedatas) {
                                            recivedata = recivedatas.get(0);
                                            recivedatas.clear();
                                        }
                                        byte[] recdata = DataUtils.hexToByteArray(recivedata);
                                        int err = DataProcessing.FramesIsErr(recdata);
                                        if (err == 0) {
                                            // After stripping by FramesDecaptitating, byte 1 must
                                            // equal the requested function code. A reply for any
                                            // other code leaves the index unchanged, so the same
                                            // entry is asked again.
                                            recdata = DataProcessing.FramesDecaptitating(recdata);
                                            assert recdata != null;
                                            if (recdata[1] == DataUtils.hexToByte(Code.funCode)) {
                                                // Joins funcHigh and funcLow into one number, so
                                                // "1B" and "00" give 0x1B00.
                                                int codenumuber = DataUtils.twoByteToInt(DataUtils.hexToByte(Code.funcHigh), DataUtils.hexToByte(Code.funcLow));
                                                switch (codenumuber) {
                                                    case 0x1200://反馈实时频率
                                                        Funvar.FuncodeState fs = new Funvar.FuncodeState();
                                                        fs.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                        fs.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                        Message message2 = new Message();
                                                        message2.what = UPDATA_OUTFreq;
                                                        message2.obj = fs;
                                                        mHandler.sendMessage(message2);
                                                        break;
                                                    case 0x1000:
                                                        // Stored, not posted: UPDATA_Select reads it when
                                                        // the 0x1B00 reply that follows arrives.
                                                        macroFuncodeState.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                        macroFuncodeState.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                        break;
                                                    case 0x1B00:
                                                        Funvar.FuncodeState fs0 = new Funvar.FuncodeState();
                                                        fs0.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                        fs0.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                        Message message3 = new Message();
                                                        message3.what = UPDATA_Select;
                                                        message3.obj = fs0;
                                                        mHandler.sendMessage(message3);
                                                        break;
                                                    case 0x0C1D:
                                                        Funvar.FuncodeState fcs1 = new Funvar.FuncodeState();
                                                        fcs1.ActualValue = DataProcessing.get17ActualValue(recdata);
                                                        fcs1.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata);
                                                        Message message6 = new Message();
                                                        message6.what = UPDATA_ProductVersion2;
                                                        message6.obj = fcs1;
                                                        mHandler.sendMessage(message6);
                                                        break;
                                                    case 0x7200:
                                                        Message message5 = new Message();
                                                        message5.what = IV_currentFault;
                                                        // Bytes 3 and 4 of the stripped reply feed the fault
                                                        // icon choice in IV_currentFault.
                                                        message5.arg1 = recdata[3];
                                                        message5.arg2 = recdata[4];
                                                        mHandler.sendMessage(message5);
                                                        break;
                                                }
                                                synchronized (readbuffer) {
                                                    // Removing a one-shot entry shifts the next one into
                                                    // its slot, so the decrement plus the increment
                                                    // below leave the index on it. Example: with 4
                                                    // entries, a one-shot at index 3 is removed, the
                                                    // index returns to 3, which is not below 3, so it
                                                    // wraps to 0. With 3 entries, a repeating entry at
                                                    // index 1 moves the index to 2.
                                                    if (Code.flag == 0x01) {//单次读取，读完后移除
                                                        readbuffer.remove(lastReadNumble);
                                                        lastReadNumble--;

                                                    }
                                                    lastReadNumble++;
                                                    if (lastReadNumble >= readbuffer.size()) {
                                                        lastReadNumble = 0;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (System.currentTimeMillis() - timeout_time > 10000 && isRuning) {
                                            mHandler.sendEmptyMessage(RECEIVE_timeout);
                                            timeout_time = System.currentTimeMillis();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        }
                        // Both branches end here, timeout or not, so the 10 ms gap counts from the
                        // end of the last exchange.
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


    private void processExtraData() {
        Intent intent = getIntent();
        // Null when the intent has no ComeFrom extra; finish then goes to the main menu.
        ComeFrom = intent.getStringExtra("ComeFrom");
    }

    /**
     * 接收新的Intent并更新来源
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so processExtraData sees its ComeFrom.
        setIntent(intent);
        processExtraData();
    }


    @Override
    protected void onResume() {
        // A fresh pair of threads starts on every resume, and they capture the runId left by the
        // last onPause.
        isRuning = true;
        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing isRuning and bumping runId together stops both threads; the ones already asleep
        // exit on their next check.
        isRuning = false;
        runId++;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The worker threads were already told to stop in onPause. This releases the binding and
        // the database opened in onCreate.
        this.unbindService(serviceConnection);
        database.close();
        super.onDestroy();
    }

    @Override
    public void finish() {  // 返回时跳转到来源界面
        // "BootSetting_View1" opens BootSettings with ComeFrom "Macro"; any other origin, null
        // included, opens the main menu. Both run before super.finish, so every close of this
        // screen, the Up button included, starts one of these activities.
        if ("BootSetting_View1".equals(ComeFrom)) {
            Intent intent = new Intent(getApplicationContext(), BootSettings_Activity.class);
            intent.putExtra("ComeFrom", "Macro");
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
            startActivity(intent);
        }
        super.finish();
    }
}
