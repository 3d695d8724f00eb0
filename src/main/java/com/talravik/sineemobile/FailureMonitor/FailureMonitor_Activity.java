/*
 * Shows a drive's current fault state, its output frequency and three swipeable pages of six
 * values each, read over a socket service, next to an expandable list of fault descriptions.
 * onCreate binds SocketService and fills readbuffer with request descriptors. onResume starts two
 * threads: one copies raw replies from the service into recivedatas as hex strings, and the other
 * sends one request at a time from writebuffer or readbuffer and waits up to 3 s for a reply.
 * Decoded values go into the per-page FuncodeState arrays and reach the views only through
 * mHandler messages. Page swipes rebuild readbuffer under its lock, and runGeneration with
 * isRuning ends the threads on pause or on the next resume.
 */
package com.talravik.sineemobile.FailureMonitor;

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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fields here are shared between the UI thread and the two worker threads; the list-typed ones are
 * guarded by synchronizing on the list object itself.
 */
public class FailureMonitor_Activity extends AppCompatActivity {
    /**
     * Binder set by onServiceConnected; it is null until binding completes, which is why
     * startReadThread polls for it before its first use.
     */
    private SocketService.mBinder myservice;
    private TextView tv_currentFault;//当前故障
    private TextView tv_currentFreq;//当前输出频率
    private ImageView iv_currentFault;//当前故障显示图片
    private ImageView iv_wificonnect;//wificonncet图片

    /**
     * The three inflated pages in swipe order; AdapterViewpager hands out these same objects both
     * as page views and as page keys.
     */
    private ArrayList<View> pageview = new ArrayList<View>();

    /**
     * Page the user is on, 1 to 3, set by onPageSelected; a page refresh sets it to 0 after
     * expanding that page's fault group once, and the reading thread treats 0 as page 1 when it
     * trims readbuffer.
     */
    private int Pager=1;


    //view1
    private ArrayList<TextView> view1_textViews=new ArrayList<>();
    /**
     * Page 1 values; slot j holds the decoded reply for address 0x1300+j (cases 4864 to 4869),
     * written by the reading thread and read by the UPDATA_View1 case.
     */
    private Funvar.FuncodeState[] view1_funcodeStates=new Funvar.FuncodeState[6];
    //view2
    private ArrayList<TextView> view2_textViews=new ArrayList<>();
    /**
     * Page 2 values; slot j holds the reply for address 0x1306+j, matched as cases 4870 to 4875.
     */
    private Funvar.FuncodeState[] view2_funcodeStates=new Funvar.FuncodeState[6];
    //view3
    private ArrayList<TextView> view3_textViews=new ArrayList<>();
    /**
     * Page 3 values; slot j holds the reply for address 0x130C+j, matched as cases 4876 to 4881.
     */
    private Funvar.FuncodeState[] view3_funcodeStates=new Funvar.FuncodeState[6];

    //读取错误标志码
    private final int IS_Connect =0;//连接成功
    /**
     * Status codes 0 to 6 share one handler switch with the page refresh codes 257 to 259, so
     * every value here must stay distinct.
     */
    private final int IS_NotConnect=1;//没有连接
    private final int IV_currentFault=2;//更新故障码
    private final int RECEIVE_timeout=3;//超时
    private final int WRTIE_err=4;//写入错误
    private final int UPDATA_OUTFreq=5;//读写输出频率
    private final int Connect_Err=6;//端口接收错误
    /**
     * Counts timeout messages handled since the last reply; the reading thread zeroes it whenever
     * any reply arrives, and the third counted timeout makes the handler call ServiceConnectErr.
     */
    private int Err_Count=0;//错误次数

    //操作标志码
    private final int UPDATA_View1=257;//读写view1
    private final int UPDATA_View2=258;//读写view2
    private final int UPDATA_View3=259;//读写view3

    /**
     * Requests the reading thread cycles through with lastReadNumble; after onCreate, every clear
     * and refill happens inside synchronized(readbuffer), and so does the reading thread's pick of
     * the next request.
     */
    ArrayList<Funvar.ReadFuncode> readbuffer=new ArrayList<Funvar.ReadFuncode>();//预读缓存
    /**
     * Pending writes; while it is non-empty, the reading thread sends and removes its head before
     * any read, so writes take priority over polling.
     */
    ArrayList<Funvar.WriteFuncode> writebuffer=new ArrayList<Funvar.WriteFuncode>();//写入缓存

    /**
     * True while the reading thread has a request in flight; the wait loop also clears it after
     * 3000 ms without a reply, and that is how the timeout branch is chosen.
     */
    private boolean isReading=false;//是否在读写数据
    /**
     * End time of the last transaction; the reading thread sends nothing until at least 10 ms
     * after it.
     */
    private long lastTime=0;//最后一次读的时间
    /**
     * Index in readbuffer of the next request; it advances only after a valid matching reply, so a
     * failed or mismatched request is sent again.
     */
    private int lastReadNumble=0;//最后一次读的数据

    private ExpandableListView exlv_failure;
    /**
     * Reply frames as hex strings, appended by the read thread; the reading thread only ever uses
     * element 0 and then clears the rest.
     */
    private ArrayList<String> recivedatas=new SyncList<>();

    /**
     * Link state as last seen by the read thread; the reading thread sends no request while it is
     * false.
     */
    private boolean isConnect=false;//是否连接
    FaultHandling myfaultHandling;
    private volatile boolean isRuning=true;//线程是否工作
    /**
     * Each worker copies this when it starts and exits once the field no longer matches its copy.
     */
    private volatile int runGeneration=0;
    /**
     * Only records or drops the binder; whether the device link itself is up is tracked separately
     * in isConnect by the read thread.
     */
    private ServiceConnection serviceConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myservice= (SocketService.mBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myservice=null;
        }
    };
    /**
     * Seven run-state labels indexed by the value in slot 4 of each page; onCreate replaces this
     * array of nulls before any worker thread exists.
     */
    String[] RunState_Buiffer=new String[7];//运行状态缓存
    /**
     * Constructed as an activity field on the main thread, so handleMessage runs on the UI thread;
     * both workers post here instead of touching views.
     */
    private Handler mHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case IS_Connect://已经连接
                    iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
                    break;
                // Posted by the read thread only after the service asked for the socket to close;
                // sets both icons and the text to the broken-connection look.
                case IS_NotConnect://没有连接
                    iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);

                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionBreak);
                    break;
                case IV_currentFault://更新故障码
                    // arg1 and arg2 carry payload bytes 3 and 4, sign-extended from byte to int.
                    int state1=msg.arg1;
                    int state2=msg.arg2;

                    // The no-fault look is used only when the first byte is 0 and the second is
                    // not 6; for example (0,2) counts as no fault, while (0,6) and (3,0) count as
                    // faults. machineState sets the text in both cases.
                    if(!(state1==0&&state2!=6)){
                        iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    }else{
                        iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
                        tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
                    }
                    DataProcessing.machineState(tv_currentFault,state1,state2);
                    break;
                case RECEIVE_timeout:
                    //接收数据超时
                    if(isRuning){
                        Toast.makeText(getApplicationContext(),R.string.DataReceptionTimeout,Toast.LENGTH_SHORT).show();

                        //添加错误次数
                        Err_Count++;
                        // The reading thread posts at most one timeout every 10 s, and any reply
                        // resets the count, so reaching three takes more than 20 s with no reply
                        // at all.
                        if(Err_Count>=3){
                            //错误次数清零
                            Err_Count=0;
                            //发生端口错误
                            //关闭连接
                            myservice.ServiceConnectErr();

                            // Posted rather than handled inline, so the error icons are set on a
                            // later pass of this same handler.
                            mHandler.sendEmptyMessage(Connect_Err);
                        }
                    }

                    break;
                case WRTIE_err:
                    //数据发送错误
                    Toast.makeText(getApplicationContext(),R.string.DataTransmissionFailure,Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_OUTFreq://输出频率
                    // A fresh FuncodeState is built for each reply, so the UI thread reads it
                    // without the worker changing it afterwards.
                    Funvar.FuncodeState funcodeState = (Funvar.FuncodeState) msg.obj;
                    // The decimal format follows the Dotbits of the attribute that arrived with
                    // the same reply as the value.
                    DecimalFormat df5 = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
                    tv_currentFreq.setText(df5.format(funcodeState.ActualValue));
                    break;
                // Reached when the read thread sees the link drop, or after three counted
                // timeouts.
                case Connect_Err:
                    //端口出错
                    iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
                    //当前错误码错误
                    iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);

                    tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
                    tv_currentFault.setText(R.string.ConnectionException);
                    break;
                case UPDATA_View1:
                    //更新view1的textView数据
                    for (int j = 0; j < view1_funcodeStates.length; j++) {
                        TextView textView1=view1_textViews.get(j*2);
                        TextView textView2=view1_textViews.get(j*2+1);
                        if(j==0){
                            // Slot 0 is used as an index into the fault list, so ArrayList.get
                            // throws on the UI thread for a value outside 0 to size-1.
                            int temp=(int) view1_funcodeStates[j].ActualValue;
                            ArrayList<FaultHandling.FaultInfos> faultInfos = myfaultHandling.getFaultInfos();
                            textView1.setText(faultInfos.get(temp).FaultCode+faultInfos.get(temp).FaultType);
                            // Expands and scrolls to this fault's group only on the first refresh
                            // after the page is selected; resetting Pager to 0 keeps later
                            // refreshes from moving the list.
                            if(Pager==1){
                                exlv_failure.expandGroup(temp);
                                exlv_failure.smoothScrollToPositionFromTop(temp,0);
                                Pager=0;
                            }


                        }else if(j==4){
                            DecimalFormat date = DataProcessing.get17DecimalFormat(view1_funcodeStates[j].funcodeaAttribute.Dotbits);
                            textView1.setText(date.format(view1_funcodeStates[j].ActualValue)+":"+RunState_Buiffer[(int) view1_funcodeStates[j].ActualValue]);
                        }else{
                            DecimalFormat date = DataProcessing.get17DecimalFormat(view1_funcodeStates[j].funcodeaAttribute.Dotbits);
                            textView1.setText(date.format(view1_funcodeStates[j].ActualValue));
                        }
                        // The unit comes from the attribute read with the same reply as the value.
                        textView2.setText(view1_funcodeStates[j].funcodeaAttribute.Unit);
                    }
                    break;
                case UPDATA_View2:
                    //更新view2的textView数据
                    for (int j = 0; j < view2_funcodeStates.length; j++) {
                        TextView textView1=view2_textViews.get(j*2);
                        TextView textView2=view2_textViews.get(j*2+1);
                        if(j==0){
                            int temp=(int) view2_funcodeStates[j].ActualValue;
                            ArrayList<FaultHandling.FaultInfos> faultInfos = myfaultHandling.getFaultInfos();
                            textView1.setText(faultInfos.get(temp).FaultCode+faultInfos.get(temp).FaultType);
                            if(Pager==2){
                                exlv_failure.expandGroup(temp);
                                exlv_failure.smoothScrollToPositionFromTop(temp,0);
                                Pager=0;
                            }

                        }else if(j==4){
                            DecimalFormat date = DataProcessing.get17DecimalFormat(view2_funcodeStates[j].funcodeaAttribute.Dotbits);
                            textView1.setText(date.format(view2_funcodeStates[j].ActualValue)+":"+RunState_Buiffer[(int) view2_funcodeStates[j].ActualValue]);
                        }else{
                            DecimalFormat date = DataProcessing.get17DecimalFormat(view2_funcodeStates[j].funcodeaAttribute.Dotbits);
                            textView1.setText(date.format(view2_funcodeStates[j].ActualValue));
                        }
                        textView2.setText(view2_funcodeStates[j].funcodeaAttribute.Unit);
                    }
                    break;
                case UPDATA_View3:
                    //更新view3的textView数据
                    for (int j = 0; j < view3_funcodeStates.length; j++) {
                        TextView textView1=view3_textViews.get(j*2);
                        TextView textView2=view3_textViews.get(j*2+1);
                        if(j==0){
                            int temp=(int) view3_funcodeStates[j].ActualValue;

                            ArrayList<FaultHandling.FaultInfos> faultInfos = myfaultHandling.getFaultInfos();
                            textView1.setText(faultInfos.get(temp).FaultCode+faultInfos.get(temp).FaultType);
                            if(Pager==3){
                                exlv_failure.expandGroup(temp);
                                exlv_failure.smoothScrollToPositionFromTop(temp,0);
                                Pager=0;
                            }

                        }else if(j==4){
                            DecimalFormat date = DataProcessing.get17DecimalFormat(view3_funcodeStates[j].funcodeaAttribute.Dotbits);
                            textView1.setText(date.format(view3_funcodeStates[j].ActualValue)+":"+RunState_Buiffer[(int) view3_funcodeStates[j].ActualValue]);
                        }else{
                            DecimalFormat date = DataProcessing.get17DecimalFormat(view3_funcodeStates[j].funcodeaAttribute.Dotbits);
                            textView1.setText(date.format(view3_funcodeStates[j].ActualValue));
                        }

                        textView2.setText(view3_funcodeStates[j].funcodeaAttribute.Unit);
                    }
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failure_monitor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The order here is significant: index 0 to 6 is the run-state number that slot 4 of each
        // page looks up.
        String[] RunState_Buiffer_temp={
                getString(R.string.NotOperate),
                getString(R.string.PositiveAcceleration),
                getString(R.string.ReversedAcceleration),
                getString(R.string.PositiveDeceleration),
                getString(R.string.ReversedDeceleration),
                getString(R.string.PositiveConstantSpeed),
                getString(R.string.ReversedConstantSpeed),
        };
        RunState_Buiffer=RunState_Buiffer_temp;

        // Binding gives this activity the binder; startService also keeps the service running on
        // its own after the binding is released in onDestroy.
        Intent intent=new Intent(FailureMonitor_Activity.this, SocketService.class);//绑定服务
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);//绑定服务
        startService(intent);
        //初始化view
        initview();

        // The first queue holds 20 requests, the two status reads plus all three pages, so one
        // full pass fills every page once; when the cursor wraps, the reading thread trims the
        // queue to the current page's 8.
        addreadbuffer();
        addView1ReadBuffer();
        addView2ReadBuffer();
        addView3ReadBuffer();
    }

    //初始化view
    private void initview(){
        // The fault table name comes from the configuration preferences, with a built-in default
        // when none is stored.
        MyOpenHelper myopenHelper = new MyOpenHelper(FailureMonitor_Activity.this, "talravik.db", null, 14);
        SQLiteDatabase readableDatabase = myopenHelper.getReadableDatabase();

        SharedPreferences configuration = getSharedPreferences("configuration", MODE_PRIVATE);
        String tablenames = configuration.getString("tablename", "sinee_em730_v100_b00_russian");

        iv_currentFault=(ImageView)findViewById(R.id.iv_currentFault);
        iv_wificonnect=(ImageView)findViewById(R.id.iv_wificonnect);
        tv_currentFault=(TextView)findViewById(R.id.tv_currentFault);
        tv_currentFreq=(TextView)findViewById(R.id.tv_currentFreq);

        MyonClickListener onClickListener=new MyonClickListener();

        exlv_failure=(ExpandableListView) findViewById(R.id.exlv_failure);


        myfaultHandling=new FaultHandling(readableDatabase,tablenames);
        // The database is closed as soon as FaultHandling is built; the list from getFaultInfos
        // below feeds the adapter and is indexed by fault number in page refreshes.
        readableDatabase.close();


        //初始化组元素


        final ArrayList<FaultHandling.FaultInfos> faultInfos = myfaultHandling.getFaultInfos();
        //设置适配器
        ExListViewAdapter_fault MyExListViewAdapter=new ExListViewAdapter_fault(faultInfos);
        exlv_failure.setAdapter(MyExListViewAdapter);
        // Expanding then collapsing group 0 leaves it collapsed; this runs before the expand
        // listener is attached, so no other group is affected.
        exlv_failure.expandGroup(0);
        exlv_failure.collapseGroup(0);
        //设置点击事件
        exlv_failure.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses every other group, so at most one description is open; for example,
                // opening group 5 while group 2 is open collapses group 2.
                for(int j=0;j<faultInfos.size();j++){
                    if(groupPosition!=j){
                        if(exlv_failure.isGroupExpanded(groupPosition)){
                            exlv_failure.collapseGroup(j);
                        }

                    }
                }
            }
        });
        ViewPager VP_failure=(ViewPager)findViewById(R.id.VP_failure);//VP_failure
        //加载viewpager的3个view

        LayoutInflater inflater=getLayoutInflater();
        // Inflated without a parent; AdapterViewpager attaches each page itself in
        // instantiateItem.
        View view1=inflater.inflate(R.layout.layout_failure1,null);//view1;

        View view2=inflater.inflate(R.layout.layout_failure2,null);//view2;
        View view3=inflater.inflate(R.layout.layout_failure3,null);//view3;
        this.pageview.add(view1);
        this.pageview.add(view2);
        this.pageview.add(view3);
        AdapterViewpager mPagerAdapter=new AdapterViewpager();
        //绑定适配器
        VP_failure.setAdapter(mPagerAdapter);
        VP_failure.addOnPageChangeListener(new MyOnPageChangeListener());
        // Must run before onResume starts the threads, since these calls create the FuncodeState
        // objects the reading thread writes into.
        initview1(view1);
        initview2(view2);
        initview3(view3);
    }
    //初始化view1
    private void initview1(View view){
        // Every slot gets its object up front; the reading thread only overwrites fields of these
        // objects and never replaces the slots.
        for (int i = 0; i < view1_funcodeStates.length; i++) {
            view1_funcodeStates[i]=new Funvar.FuncodeState();
        }

        TextView tv_FaultCode1=(TextView)view.findViewById(R.id.tv_FaultCode1);
        TextView unit11=(TextView)view.findViewById(R.id.unit11);
        TextView tv_RunFreq1=(TextView)view.findViewById(R.id.tv_RunFreq1);
        TextView unit12=(TextView)view.findViewById(R.id.unit12);
        TextView tv_Current1=(TextView)view.findViewById(R.id.tv_Current1);
        TextView unit13=(TextView)view.findViewById(R.id.unit13);
        TextView tv_BusVoltage1=(TextView)view.findViewById(R.id.tv_BusVoltage1);
        TextView unit14=(TextView)view.findViewById(R.id.unit14);
        TextView tv_WorkState1=(TextView)view.findViewById(R.id.tv_WorkState1);
        TextView unit15=(TextView)view.findViewById(R.id.unit15);
        TextView tv_WorkTime1=(TextView)view.findViewById(R.id.tv_WorkTime1);
        TextView unit16=(TextView)view.findViewById(R.id.unit16);


        // Added in value/unit order; the handler relies on index 2j holding the value and 2j+1 the
        // unit.
        view1_textViews.add(tv_FaultCode1);
        view1_textViews.add(unit11);
        view1_textViews.add(tv_RunFreq1);
        view1_textViews.add(unit12);
        view1_textViews.add(tv_Current1);
        view1_textViews.add(unit13);
        view1_textViews.add(tv_BusVoltage1);
        view1_textViews.add(unit14);
        view1_textViews.add(tv_WorkState1);
        view1_textViews.add(unit15);
        view1_textViews.add(tv_WorkTime1);
        view1_textViews.add(unit16);
    }
    //初始化view2
    private void initview2(View view){
        for (int i = 0; i < view2_funcodeStates.length; i++) {
            view2_funcodeStates[i]=new Funvar.FuncodeState();
        }

        TextView tv_FaultCode2=(TextView)view.findViewById(R.id.tv_FaultCode2);
        TextView unit21=(TextView)view.findViewById(R.id.unit21);
        TextView tv_RunFreq2=(TextView)view.findViewById(R.id.tv_RunFreq2);
        TextView unit22=(TextView)view.findViewById(R.id.unit22);
        TextView tv_Current2=(TextView)view.findViewById(R.id.tv_Current2);
        TextView unit23=(TextView)view.findViewById(R.id.unit23);
        TextView tv_BusVoltage2=(TextView)view.findViewById(R.id.tv_BusVoltage2);
        TextView unit24=(TextView)view.findViewById(R.id.unit24);
        TextView tv_WorkState2=(TextView)view.findViewById(R.id.tv_WorkState2);
        TextView unit25=(TextView)view.findViewById(R.id.unit25);
        TextView tv_WorkTime2=(TextView)view.findViewById(R.id.tv_WorkTime2);
        TextView unit26=(TextView)view.findViewById(R.id.unit26);

        // Same value/unit pairing as page 1.
        view2_textViews.add(tv_FaultCode2);
        view2_textViews.add(unit21);
        view2_textViews.add(tv_RunFreq2);
        view2_textViews.add(unit22);
        view2_textViews.add(tv_Current2);
        view2_textViews.add(unit23);
        view2_textViews.add(tv_BusVoltage2);
        view2_textViews.add(unit24);
        view2_textViews.add(tv_WorkState2);
        view2_textViews.add(unit25);
        view2_textViews.add(tv_WorkTime2);
        view2_textViews.add(unit26);
    }

    //初始化view3
    private void initview3(View view){
        for (int i = 0; i < view3_funcodeStates.length; i++) {
            view3_funcodeStates[i]=new Funvar.FuncodeState();
        }
        TextView tv_FaultCode3=(TextView)view.findViewById(R.id.tv_FaultCode3);
        TextView unit31=(TextView)view.findViewById(R.id.unit31);
        TextView tv_RunFreq3=(TextView)view.findViewById(R.id.tv_RunFreq3);
        TextView unit32=(TextView)view.findViewById(R.id.unit32);
        TextView tv_Current3=(TextView)view.findViewById(R.id.tv_Current3);
        TextView unit33=(TextView)view.findViewById(R.id.unit33);
        TextView tv_BusVoltage3=(TextView)view.findViewById(R.id.tv_BusVoltage3);
        TextView unit34=(TextView)view.findViewById(R.id.unit34);
        TextView tv_WorkState3=(TextView)view.findViewById(R.id.tv_WorkState3);
        TextView unit35=(TextView)view.findViewById(R.id.unit35);
        TextView tv_WorkTime3=(TextView)view.findViewById(R.id.tv_WorkTime3);
        TextView unit36=(TextView)view.findViewById(R.id.unit36);

        // Same value/unit pairing as page 1.
        view3_textViews.add(tv_FaultCode3);
        view3_textViews.add(unit31);
        view3_textViews.add(tv_RunFreq3);
        view3_textViews.add(unit32);
        view3_textViews.add(tv_Current3);
        view3_textViews.add(unit33);
        view3_textViews.add(tv_BusVoltage3);
        view3_textViews.add(unit34);
        view3_textViews.add(tv_WorkState3);
        view3_textViews.add(unit35);
        view3_textViews.add(tv_WorkTime3);
        view3_textViews.add(unit36);
    }
    private class MyonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

        }
    }


    /**
     * Serves the three pre-inflated views; nothing is recreated, so pages keep their text between
     * swipes.
     */
    public class AdapterViewpager extends PagerAdapter {


        @Override
        public int getCount() {
            return pageview.size();
        }

        //isViewFromObject(View view, Object object) 判断instantiateItem(ViewGroup, int)
        // 函数所返回来的Key与一个页面视图是否是 相同的
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as its key, so an identity comparison is
            // enough.
            return view==object;
        }



        //从ViewGroup中移出当前View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page but keeps it in pageview, so instantiateItem can add the same view
            // again.
            container.removeView(pageview.get(position));

        }

        //instantiateItem(ViewGroup container, int position)
        // 这个方法用来实例化页卡
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageview.get(position));
            return pageview.get(position);
        }

    }
    //监听页面变化
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

        //当页面被滑动时调用OnPageChangeListener。
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
        //选择页时调用OnPageChangeListener
        @Override
        public void onPageSelected(int position) {
            // position is 0-based and Pager is 1-based; for example, swiping to the third page
            // sets Pager to 3.
            Pager=position+1;

            // Rebuilt under the lock the reading thread takes to pick a request, so it never reads
            // a half-filled list; if the cursor now points past the new 8 entries, the reading
            // thread resets it to 0.
            synchronized (readbuffer) {
            switch (position){
                case 0:
                    readbuffer.clear();
                    addreadbuffer();
                    addView1ReadBuffer();
                    break;
                case 1:
                    readbuffer.clear();
                    addreadbuffer();
                    addView2ReadBuffer();
                    break;
                case 2:
                    readbuffer.clear();
                    addreadbuffer();
                    addView3ReadBuffer();
                    break;

            }
            }
        }
        //滑动状态改变时调用OnPageChangeListener
        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    //view1数据读取缓存队列添加
    private void addView1ReadBuffer(){
        // Six requests with function code 17, high byte 13 and a low byte built from j = 0 to 5,
        // each with numbler bytes 00 01; replies map back to slot j through cases 4864 to 4869.
        for (int j = 0; j < view1_funcodeStates.length; j++) {

            Funvar.ReadFuncode  readFuncode=new Funvar.ReadFuncode();
            readFuncode.funCode="17";
            readFuncode.funcHigh="13";
            readFuncode.funcLow=DataUtils.decToHex((j+0)+"");
            readFuncode.numblerHigh="00";
            readFuncode.numblerLow="01";
            readbuffer.add(readFuncode);
        }
    }
    //view2数据读取缓存队列添加
    private void addView2ReadBuffer(){
        // Low bytes are built from j = 6 to 11 and matched as cases 4870 to 4875, that is 0x1306
        // to 0x130B.
        for (int j =6; j < view2_funcodeStates.length+6; j++) {
            Funvar.ReadFuncode  readFuncode=new Funvar.ReadFuncode();
            readFuncode.funCode="17";
            readFuncode.funcHigh="13";
            readFuncode.funcLow=DataUtils.decToHex((j+0)+"");
            readFuncode.numblerHigh="00";
            readFuncode.numblerLow="01";
            readbuffer.add(readFuncode);
        }
    }
    //view3数据读取缓存队列添加
    private void addView3ReadBuffer(){
        // Low bytes are built from j = 12 to 17 and matched as cases 4876 to 4881, that is 0x130C
        // to 0x1311.
        for (int j = 12; j < view3_funcodeStates.length+12; j++) {
            Funvar.ReadFuncode  readFuncode=new Funvar.ReadFuncode();
            readFuncode.funCode="17";
            readFuncode.funcHigh="13";
            readFuncode.funcLow=DataUtils.decToHex((j+0)+"");
            readFuncode.numblerHigh="00";
            readFuncode.numblerLow="01";
            readbuffer.add(readFuncode);
        }
    }
    //初始化数据读取缓存队列
    private void addreadbuffer(){
        // These two requests go first on every rebuild, so fault state and output frequency are
        // polled whichever page is shown; replies match as 0x7200 with function code 03 and 0x1200
        // with 17.
        Funvar.ReadFuncode  readFuncode1=new Funvar.ReadFuncode();//当前错误码
        readFuncode1.funcHigh="72";
        readFuncode1.funcLow="00";
        readFuncode1.funCode="03";
        readFuncode1.numblerHigh="00";
        readFuncode1.numblerLow="01";
        readbuffer.add(readFuncode1);

        Funvar.ReadFuncode readFuncode2=new Funvar.ReadFuncode();//当前输出频率
        readFuncode2.funcHigh="12";
        readFuncode2.funcLow="00";
        readFuncode2.funCode="17";
        readFuncode2.numblerHigh="00";
        readFuncode2.numblerLow="01";
        readbuffer.add(readFuncode2);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.mainmenu_title, menu);//主界面menu加载
        boolean flag=super.onCreateOptionsMenu(menu);
        return flag;
    }
    //菜单事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opens the Wi-Fi connection screen; this activity's worker threads stop once its
            // onPause runs.
            case R.id.item_wificonnect:
                Intent intent = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
                startActivity(intent);
                return true;
            // The up arrow enabled in onCreate just finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * 开启数据读取线程
     */
    private void startReadThread(){
        // Keeps the generation this thread was started for, so it can stop when a newer onResume
        // replaces it.
        final int generation=runGeneration;
        new Thread(){
            @Override
            public void run() {
                // Binding completes asynchronously, so the thread waits in 5 ms steps until
                // onServiceConnected has set the binder.
                while (myservice==null){
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (true) {
                    // A close requested by the service ends the loop even while the activity is
                    // resumed; the check after the loop then shows the link as down.
                    if (myservice.socketIsNeedclose()) {
                        break;
                    } else {
                        // Only changes of state are posted, so the UI gets one Connect_Err or
                        // IS_Connect per transition rather than one every 5 ms.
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
                    }
                    // Checked after the link-state update, so the last state seen is still posted
                    // before the thread exits.
                    if(!isRuning||generation!=runGeneration)break;
                    //开始读取数据
                    if (myservice.receiveMessagesIsUpdata()) {
                        String recivedata = myservice.readReceiveMessages();
                        try {
                            byte[] data_temp = recivedata.getBytes("ISO_8859_1");
                            String recivedata2=DataUtils.bytesToHexString(data_temp);

                            synchronized (recivedatas) {
                                recivedatas.add(recivedata2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the conversion throws, the raw string is queued as it is.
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

                // The disconnected look is posted only for a requested close, not when the loop
                // ended because of onPause or a newer generation.
                if (myservice.socketIsNeedclose()) {
                    isConnect = false;
                    mHandler.sendEmptyMessage(IS_NotConnect);
                }
            }
        }.start();
    }

    /**
     * 开启数据写入/读取线程
     */
    private void readingThread(){
        // Same generation check as in startReadThread.
        final int generation=runGeneration;
        new Thread(){
            @Override
            public void run() {
                // Starts at 0, so the first timeout after each resume is reported at once and
                // later ones at most every 10 s.
                long timeout_time=0;
                while (true) {
                    if(!isRuning||generation!=runGeneration)break;

                    // Enforces the 10 ms gap after the previous transaction; the pass still sleeps
                    // 10 ms at the bottom either way.
                    if(System.currentTimeMillis()-lastTime<10){//如果小于10直接跳过本次循环

                    }else{
                        if(!isReading){

                            if(!isConnect){//如果没有连接则跳过

                            }else{

                                // Cleared before each request, so a frame left from earlier is not
                                // taken as this request's reply.
                                synchronized (recivedatas) {
                                    recivedatas.clear();
                                }
                                isReading=true;


                                // A pending write goes out first; a read is sent only when
                                // writebuffer is empty.
                                if(writebuffer.size()>0){
                                    //是否有写操作

                                    Funvar.WriteFuncode wf = writebuffer.get(0);

                                    writebuffer.remove(0);

                                    try {
                                        String writeFramesPrepare = DataProcessing.WriteFramesPrepare(wf);
                                        myservice.sendMessage(writeFramesPrepare);

                                        long time_out=System.currentTimeMillis();
                                        // Polls every 2 ms for any frame, for at most 3000 ms; on
                                        // timeout, isReading becomes false and selects the timeout
                                        // branch below.
                                        while (recivedatas.isEmpty()) {//循环等待接收到正确的一帧
                                            if(System.currentTimeMillis()-time_out>3000){
                                                isReading=false;
                                                break;
                                            }
                                            Thread.sleep(2);
                                        }
                                        if(isReading){//如果没出错则解析
                                            // Any reply resets the timeout count, even one that
                                            // then fails the frame check.
                                            Err_Count=0;//错误次数归零
                                            String recivedata;
                                            synchronized (recivedatas) {
                                                recivedata=recivedatas.get(0);
                                                recivedatas.clear();
                                            }

                                            byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
                                            int errcode=DataProcessing.FramesIsErr(recdata_byte);
                                            // A nonzero frame-check result is reported as a write
                                            // failure; a clean reply needs no further handling.
                                            if(errcode!=0){//如果校验得出有错误则发送写入错误
                                                mHandler.sendEmptyMessage(WRTIE_err);
                                            }else{

                                            }

                                        }else{
                                            //接收超时发送读取错误
                                            if(System.currentTimeMillis()-timeout_time<=10*1000){//接收错误只每隔10s输出一次
                                            }else{
                                                // The timestamp is updated only when a timeout is
                                                // actually posted, which keeps reports at least 10 s
                                                // apart.
                                                mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                timeout_time=System.currentTimeMillis();


                                            }

                                        }




                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }else{
                                    // With no write pending, exactly one read request per pass is
                                    // sent, taken at the cursor.
                                    if(readbuffer.size()>0){

                                        Funvar.ReadFuncode rf;
                                        synchronized (readbuffer) {
                                            //读取缓存切换页面后变短时从头开始读
                                            if(lastReadNumble>=readbuffer.size()){
                                                lastReadNumble=0;
                                            }
                                            //获取第lastReadNumble个数据帧
                                            rf = readbuffer.get(lastReadNumble);
                                        }

                                        try {

                                            String senddata_String = DataProcessing.ReadFramesPrepare(rf);

                                            myservice.sendMessage(senddata_String);



                                            long time_out=System.currentTimeMillis();
                                            // Same 3000 ms limit as for writes, polling every 1
                                            // ms.
                                            while (recivedatas.isEmpty()) {//循环等待接收到正确的一帧
                                                if(System.currentTimeMillis()-time_out>3000){
                                                    isReading=false;
                                                    break;
                                                }
                                                //线程休眠
                                                Thread.sleep(1);
                                            }
                                            if(isReading){//如果没出错则解析
                                                Err_Count=0;//错误次数归零
                                                String recivedata;
                                                synchronized (recivedatas) {
                                                    recivedata=recivedatas.get(0);
                                                    recivedatas.clear();
                                                }

                                                byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);

                                                int errcode=DataProcessing.FramesIsErr(recdata_byte);
                                                // A reply that fails the frame check is dropped and
                                                // the cursor stays, so the same request is sent on
                                                // the next pass.
                                                if(errcode!=0){

                                                }else{
                                                    // A null result raises AssertionError, which the
                                                    // catch (Exception) below does not intercept, so it
                                                    // ends this thread.
                                                    byte[] recdata = DataProcessing.FramesDecaptitating(recdata_byte);
                                                    //根据读取的数据更新界面
                                                    if(recdata==null){
                                                        throw new AssertionError();
                                                    }

                                                    // Byte 1 of the payload must equal the function code
                                                    // of the request just sent; otherwise the reply is
                                                    // ignored and the request repeats.
                                                    if(recdata[1]==DataUtils.hexToByte(rf.funCode)){
                                                        // Rebuilds the address from the request's two hex
                                                        // bytes; for example, high 13 and low 02 give
                                                        // 0x1302, which is 4866.
                                                        int funcode = DataUtils.twoByteToInt(DataUtils.hexToByte(rf.funcHigh), DataUtils.hexToByte(rf.funcLow));

                                                        switch (funcode){
                                                            //View1
                                                            case 4864:
                                                            case 4865:
                                                            case 4866:
                                                            case 4867:
                                                            case 4868:
                                                            case 4869:

                                                                // Slot index is 6 - (4870 - funcode), that is
                                                                // funcode - 4864, so 4866 gives slot 2. Only the
                                                                // last code triggers the refresh, and in list order
                                                                // all six slots are written before it.
                                                                view1_funcodeStates[view1_funcodeStates.length-(4870-funcode)].ActualValue=DataProcessing.get17ActualValue(recdata);
                                                                view1_funcodeStates[view1_funcodeStates.length-(4870-funcode)].funcodeaAttribute=DataProcessing.get17FuncodeaAttribute(recdata);
                                                                if(funcode==4869){//如果读取最后一个code则更新界面
                                                                    mHandler.sendEmptyMessage(UPDATA_View1);

                                                                }

                                                                break;
                                                            //View2
                                                            case 4870:
                                                            case 4871:
                                                            case 4872:
                                                            case 4873:
                                                            case 4874:
                                                            case 4875:

                                                                // Slot index is funcode - 4870; for example, 4873
                                                                // gives slot 3.
                                                                view2_funcodeStates[view2_funcodeStates.length-(4876-funcode)].ActualValue=DataProcessing.get17ActualValue(recdata);
                                                                view2_funcodeStates[view2_funcodeStates.length-(4876-funcode)].funcodeaAttribute=DataProcessing.get17FuncodeaAttribute(recdata);
                                                                if(funcode==4875){//如果读取最后一个code则更新界面
                                                                    mHandler.sendEmptyMessage(UPDATA_View2);

                                                                }

                                                                break;
                                                            //view3
                                                            case 4876:
                                                            case 4877:
                                                            case 4878:
                                                            case 4879:
                                                            case 4880:
                                                            case 4881:

                                                                // Slot index is funcode - 4876; for example, 4881
                                                                // gives slot 5, which also triggers the page 3
                                                                // refresh.
                                                                view3_funcodeStates[view3_funcodeStates.length-(4882-funcode)].ActualValue=DataProcessing.get17ActualValue(recdata);
                                                                view3_funcodeStates[view3_funcodeStates.length-(4882-funcode)].funcodeaAttribute=DataProcessing.get17FuncodeaAttribute(recdata);
                                                                if(funcode==4881){//如果读取最后一个code则更新界面
                                                                    mHandler.sendEmptyMessage(UPDATA_View3);
                                                                }
                                                                break;
                                                            //输出频率
                                                            case 0x1200:
                                                                // A new object for each reply, handed to the UI
                                                                // thread inside the message.
                                                                Funvar.FuncodeState funcodeState = new Funvar.FuncodeState();
                                                                funcodeState.ActualValue=DataProcessing.get17ActualValue(recdata);
                                                                funcodeState.funcodeaAttribute=DataProcessing.get17FuncodeaAttribute(recdata);

                                                                Message message3 = new Message();
                                                                message3.what=UPDATA_OUTFreq;
                                                                message3.obj=funcodeState;
                                                                mHandler.sendMessage(message3);
                                                                break;
                                                            //当前错误码
                                                            case 0x7200:

                                                                //更新故障码相关
                                                                Message message = new Message();
                                                                message.what=IV_currentFault;
                                                                // Payload bytes 3 and 4 are passed as the two state
                                                                // values the handler tests.
                                                                message.arg1=recdata[3];
                                                                message.arg2=recdata[4];
                                                                mHandler.sendMessage(message);
                                                                break;
                                                        }
                                                        //最后一个数据更新完成后循环数据
                                                        synchronized (readbuffer) {
                                                        // The cursor moves only after a reply matched its
                                                        // request; wrapping to 0 ends one full pass over
                                                        // readbuffer.
                                                        lastReadNumble++;
                                                        if(lastReadNumble>=readbuffer.size()){

                                                            //完成一次数据更新
                                                            lastReadNumble=0;

                                                            // Only the 20-request list from onCreate is longer
                                                            // than 8, so this trims it once, after the first
                                                            // full pass, to the two status requests plus the
                                                            // current page's six.
                                                            if(readbuffer.size()>8){
                                                                readbuffer.clear();
                                                                addreadbuffer();
                                                                // Pager-1 turns the 1-based page into the case
                                                                // number.
                                                                switch (Pager-1){
                                                                    case -1://Pager is 0 once the group is opened; before any swipe that is page 1
                                                                    case 0:
                                                                        readbuffer.clear();
                                                                        addreadbuffer();
                                                                        addView1ReadBuffer();
                                                                        break;
                                                                    case 1:
                                                                        readbuffer.clear();
                                                                        addreadbuffer();
                                                                        addView2ReadBuffer();
                                                                        break;
                                                                    case 2:
                                                                        readbuffer.clear();
                                                                        addreadbuffer();
                                                                        addView3ReadBuffer();
                                                                        break;

                                                                }
                                                            }
                                                        }

                                                        }
                                                    }else{
                                                        //主从代码不对
                                                    }


                                                }

                                            }else{
                                                //接收超时发送读取错误
                                                if(System.currentTimeMillis()-timeout_time<=10*1000){//接收错误只每隔10s输出一次

                                                }else{


                                                    // Skips the report when onPause cleared isRuning
                                                    // while the request was still pending.
                                                    if(isRuning){
                                                        mHandler.sendEmptyMessage(RECEIVE_timeout);
                                                        timeout_time=System.currentTimeMillis();
                                                    }


                                                }

                                            }
                                        } catch (Exception e) {
                                            // Any exception in the exchange is printed and
                                            // swallowed; isReading and lastTime are still reset
                                            // below, so polling continues.
                                            e.printStackTrace();
                                        }
                                    }

                                }
                                // Marks the end of the transaction for the 10 ms gap and frees the
                                // loop for the next request.
                                lastTime=System.currentTimeMillis();
                                isReading=false;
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




    @Override
    protected void onResume() {
        // Both worker threads are started on every resume and loop until onPause clears isRuning
        // or a later resume starts newer ones.
        isRuning=true;
        // Incremented before the threads start, so they capture the new value while older threads
        // see a mismatch and exit.
        runGeneration++;

        startReadThread();
        readingThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each worker sees this at its next check and exits; a request already in flight first
        // finishes or waits out its 3000 ms.
        isRuning=false;


        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate; unbinding does not trigger onServiceDisconnected, so
        // myservice keeps its last value.
        unbindService(serviceConnection);

        super.onDestroy();
    }
}
