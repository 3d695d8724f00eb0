/*
 * Runs a factory-mode screen that lists the F98 and F99 function codes from a local SQLite table
 * and talks to a drive through a bound SocketService. onResume starts two worker threads.
 * startReadThread tracks socket state and copies each received frame, as a hex string, into the
 * shared recivedatas list. readingThread polls a fixed set of status codes in turn and posts
 * results to mHandler, which updates the UI on the main thread. A dialog opened from the list can
 * run its own polling thread. The isReading flag, claimed through tryStartReading, lets only one
 * request–reply exchange use recivedatas at a time.
 */
package com.talravik.sineemobile.FactoryFuncode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.AttentionFuncodes.ExListViewAdapter_funcodes;
import com.talravik.sineemobile.FactorySetting.FactorySetting_Activity;
import com.talravik.sineemobile.FailureMonitor.FailureMonitor_Activity;
import com.talravik.sineemobile.FuncodeMonitor.ChangeFuncodeValue_Activity;
import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils.QueryCondition;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.Funvar.DataBasesProperties;
import com.talravik.sineemobile.Utils.Funvar.FuncodeState;
import com.talravik.sineemobile.Utils.Funvar.ReadFuncode;
import com.talravik.sineemobile.Utils.Funvar.WriteFuncode;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.VersionsInfos.VersionsInfos_Activtiy;
import com.talravik.sineemobile.WifiConnext.WiFiSetting_Activity;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;
import com.talravik.sineemobile.service.SocketService.mBinder;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import static com.talravik.sineemobile.Utils.DataProcessing.FramesDecaptitating;
import static com.talravik.sineemobile.Utils.DataProcessing.FramesIsErr;
import static com.talravik.sineemobile.Utils.DataProcessing.ReadFramesPrepare;
import static com.talravik.sineemobile.Utils.DataProcessing.WriteFramesPrepare;
import static com.talravik.sineemobile.Utils.DataProcessing.get17ActualValue;
import static com.talravik.sineemobile.Utils.DataProcessing.get17FuncodeaAttribute;
import static com.talravik.sineemobile.Utils.DataUtils.bytesToHexString;
import static com.talravik.sineemobile.Utils.DataUtils.hexToByte;

/**
 * Access to function values depends on isLock, which the periodic FactoryLock reply updates; while
 * locked, editing from the value dialog goes through a password prompt.
 */
public class FactoryFuncode_Activity extends AppCompatActivity {
	/**
	 * Message codes for mHandler; this group (0x0100 to 0x0103) and the group on the next line (0
	 * to 6) do not overlap, so one switch can handle both.
	 */
	private final int UPDATA_EX_ListView = 0x0100, UPDATA_Funcode_Value = 0x0101, UPDATA_Toast = 0x0102;
	private final int FactoryLock = 0x0103;
	private final int IS_Connect=0,IS_NotConnect=1, IV_currentFault = 2, RECEIVE_timeout = 3
			, WRTIE_err = 4, UPDATA_OUTFreq = 5 , Connect_Err = 6;
	/** 当前故障标签 wifi连接标签 */
	private ImageView iv_currentFault, iv_wificonnect;
	/** 当前故障 当前频率 */
	private TextView tv_currentFault, tv_currentFreq;
	private ExpandableListView exlv_funcodes;
	private ExListViewAdapter_funcodes exListViewFuncodes;
	/**工厂模式是否处于锁定状态*/
	private boolean isLock = true;
	/**密码验证弹窗已弹出后，不再重复弹出*/
	private boolean DialogWriting = false;
	/**弹窗读取功能码的状态*/
	volatile boolean DialogReading=false;
	private TextView tv_dialog_funcodevalue, tv_dialog_unit;
	/**用于保存弹窗内读取功能码对象的数据*/
	private Funvar.ReadFuncode dialogReadFuncode = new ReadFuncode();
	private SQLiteDatabase database;
	private String TableName;
	private QueryCondition myqueryCondition = new QueryCondition();
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myservice = (mBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myservice = null;
		}
	};
	private mBinder myservice;
	private int Err_Count = 0;
	/**
	 * Request queues used by readingThread. Pending writes are always sent before any read, and
	 * reads cycle through readbuffer in order.
	 */
	ArrayList<ReadFuncode> readbuffer = new ArrayList<ReadFuncode>();
	ArrayList<WriteFuncode> writebuffer = new ArrayList<WriteFuncode>();
	/**
	 * Set while a worker owns the send/receive exchange; it is claimed only through
	 * tryStartReading and cleared by whichever thread claimed it.
	 */
	private volatile boolean isReading = false;
	/**
	 * Time the last exchange finished; readingThread waits at least 10 ms after it before starting
	 * another.
	 */
	private long lastTime = 0;
	/**
	 * Index of the next readbuffer entry to poll; it moves forward only after a matching reply.
	 */
	private int lastReadNumble = 0;
	/**
	 * Filled by startReadThread and read by the exchange threads; each exchange clears it before
	 * sending and then takes element 0 as the reply, so stale frames are not taken as the answer.
	 */
	private ArrayList<String> recivedatas = new SyncList<>();
	/**
	 * isRuning is set true in onResume and false in onPause; every worker loop checks it so it can
	 * end when the activity pauses.
	 */
	private boolean isConnect = false, isRuning = true;

	/**
	 * Atomic test-and-set, so the dialog reader and readingThread never send at the same time. The
	 * owner resets isReading without the lock, which works because the field is volatile.
	 */
	private synchronized boolean tryStartReading() {
		if (isReading) {
			return false;
		}
		isReading = true;
		return true;
	}

	private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Only the language part is compared, so any Chinese locale (zh_CN, zh_TW, ...) returns
		// true.
		if (locale.getLanguage().equals(new Locale("zh","","").getLanguage())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 工厂模式验证密码
	 */
	private void startValidatePW(int numble) {
		// numble 1 adds a "cannot modify" note to the title, for the Modification button; 0 is
		// used by the automatic prompt from the FactoryLock handler.
		AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
		if (numble == 1) {
			alterDiaglog.setTitle(getString(R.string.FactoryPWValid) + "," + getString(R.string.CannotModify));
		} else {
			alterDiaglog.setTitle(R.string.FactoryPWValid);
		}
		alterDiaglog.setIcon(R.drawable.ic_warning);
		alterDiaglog.setMessage(R.string.WhetherRemoveProtection);
		// Set before the dialog is shown and not cleared anywhere in this class, so the automatic
		// FactoryLock prompt appears at most once for each activity instance.
		DialogWriting = true;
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_funcondes);
		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);

		}
		// Binding delivers the binder to myservice later, on the main thread; startReadThread
		// waits for it. startService keeps the service running after this activity unbinds.
		Intent intent = new Intent(this, SocketService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		startService(intent);

		// Opens schema version 14 of the app database; the table to show comes from the
		// "tablename" preference, with a default when it is unset.
		MyOpenHelper openHelper = new MyOpenHelper(this, "talravik.db", null, 14);
		database = openHelper.getReadableDatabase();
		SharedPreferences sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
		TableName = sharedPreferences.getString("tablename", "sinee_em730_v100_b00_russian");
		initview();
		// When the table is empty it is filled from a raw resource chosen by locale. If that
		// fails, a toast is shown and the screen goes on with whatever the table then holds.
		if (SQLUtils.tableIsNull(database, TableName)) {
			InputStream inputStream = null;
			if(isZh())
			{
				inputStream = getResources().openRawResource(R.raw.talravik_em760_v103_b00);
				TableName = "sinee_em730_v100_b00_russian";
			}else
			{
				inputStream = getResources().openRawResource(R.raw.sinee_em730_v100_b00_russian);
				TableName = "sinee_em730_v100_b00_russian";

			}
			try {

				SQLUtils.initTable(this, inputStream, database, TableName);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.CreateDatabaseFailed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		// SQLUtils may still be building the table. If so, a progress dialog waits for it before
		// the list adapter is created; otherwise the list refresh is posted at once.
		if (SQLUtils.isDBIsCreating() == false) {
			mHandler.sendEmptyMessage(UPDATA_EX_ListView);
		} else {
			showProgressDialog();

		}
		// Must run before readingThread starts in onResume, since the poll loop only reads when
		// readbuffer is non-empty.
		addreadbuffer();

	}

	private void initview() {
		iv_currentFault = (ImageView) findViewById(R.id.iv_currentFault);
		iv_wificonnect = (ImageView) findViewById(R.id.iv_wificonnect);
		tv_currentFault = (TextView) findViewById(R.id.tv_currentFault);
		tv_currentFreq = (TextView) findViewById(R.id.tv_currentFreq);
		MyonClickListener listener = new MyonClickListener();
		Button btn_goToFactorySetting = (Button) findViewById(R.id.btn_goToFactorySetting);
		Button btn_goToWiFiSetting = (Button) findViewById(R.id.btn_goToWiFiSetting);
		Button btn_goToVersionsInfo = (Button) findViewById(R.id.btn_goToVersionsInfo);
		btn_goToFactorySetting.setOnClickListener(listener);
		btn_goToWiFiSetting.setOnClickListener(listener);
		btn_goToVersionsInfo.setOnClickListener(listener);
		exlv_funcodes = (ExpandableListView) findViewById(R.id.exlv_funcodes);
		exlv_funcodes.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				showDialog_FuncodeValue(groupPosition, childPosition);
				return true;
			}
		});

		MyItemLongListener myItemLongListener = new MyItemLongListener();
		exlv_funcodes.setOnItemLongClickListener(myItemLongListener);

		// Query for the list: distinct rows whose GroupNumble is F98 or F99. Neither argument has
		// a wildcard, so LIKE acts as an equality test that ignores ASCII case in SQLite.
		myqueryCondition.distinct = true;
		myqueryCondition.colummns = null;
		myqueryCondition.selection = "(GroupNumble like ? or GroupNumble like ?)";
		myqueryCondition.selectionArgs = new String[]{"F98", "F99"};
		myqueryCondition.groupBy = null;
		myqueryCondition.having = null;
		myqueryCondition.orderBy = null;
		myqueryCondition.limit = null;
	}

	/**
	 * Queues three fixed reads, each asking for one value (numbler 00 01): addresses 72/00 and
	 * 72/01 with function code 03, and 12/00 with function code 17. readingThread sends them by
	 * their funcHigh/funcLow pair.
	 */
	private void addreadbuffer() {
		ReadFuncode funcode0 = new ReadFuncode();
		funcode0.funcHigh = "72";
		funcode0.funcLow = "00";
		funcode0.funCode = "03";
		funcode0.numblerHigh = "00";
		funcode0.numblerLow = "01";
		readbuffer.add(funcode0);
		ReadFuncode funcode1 = new ReadFuncode();
		funcode1.funcHigh = "12";
		funcode1.funcLow = "00";
		funcode1.funCode = "17";
		funcode1.numblerHigh = "00";
		funcode1.numblerLow = "01";
		readbuffer.add(funcode1);
		ReadFuncode funcode2 = new ReadFuncode();
		funcode2.funcHigh = "72";
		funcode2.funcLow = "01";
		funcode2.funCode = "03";
		funcode2.numblerHigh = "00";
		funcode2.numblerLow = "01";
		readbuffer.add(funcode2);
	}

	/**
	 * 显示一个进度对话框，数据库初始化完毕后 取消对话框
	 */
	private void showProgressDialog() {
		// Not cancelable, so the user cannot reach a list that has no adapter yet.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.GeneratingDatabase);
		progressDialog.setMessage(getString(R.string.IsCreating));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls every 5 ms off the main thread. The list update is sent through mHandler
				// because the adapter must be set on the main thread.
				while (SQLUtils.isDBIsCreating()) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				//更新UI需要在主线程中进行  所以发送信号到主线程更新UI
				mHandler.sendEmptyMessage(UPDATA_EX_ListView);

				progressDialog.cancel();
			}
		}).start();
	}


	/**
	 * 点击功能码 弹出对话框,显示功能码的即时数值
	 *
	 * @param groupPosition
	 * @param childPosition
	 */
	@SuppressLint("InflateParams")
	private void showDialog_FuncodeValue(int groupPosition, int childPosition) {
		// Builds a dialog for one child row. The title comes from a database lookup by group and
		// sequence number. If the screen is connected and unlocked, a thread keeps reading the
		// live value into tv_dialog_funcodevalue and tv_dialog_unit; otherwise the value field
		// shows why it cannot be read.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(FactoryFuncode_Activity.this);
		View v = getLayoutInflater().inflate(R.layout.layout_dialog_funcode, null);
		tv_dialog_funcodevalue = (TextView) v.findViewById(R.id.tv_dialog_funcodevalue);

		tv_dialog_unit = (TextView) v.findViewById(R.id.tv_dialog_unit);

		alertDialog.setView(v);
		// Both lists come from the adapter built in UPDATA_EX_ListView, so this path assumes the
		// list has already been filled.
		ArrayList<String> groupnumbles = exListViewFuncodes.getGroupnumbles();
		ArrayList<DataBasesProperties>[] funCodes = exListViewFuncodes.getFuncodes();
		final String groupNumble = groupnumbles.get(groupPosition);
		final String sequenceNumber = funCodes[groupPosition].get(childPosition).SequenceNumber;
		QueryCondition queryCondition = new QueryCondition();
		queryCondition.selection = "GroupNumble like ? and SequenceNumber like ?";
		queryCondition.selectionArgs = new String[]{groupNumble, sequenceNumber};
		ArrayList<DataBasesProperties> properties = SQLUtils.query(database, TableName, queryCondition);

		if (!properties.isEmpty()) {
			DataBasesProperties propertie = properties.get(0);
			alertDialog.setTitle(groupNumble + "." + sequenceNumber + " " + propertie.FuncName);
		} else {
			alertDialog.setTitle(groupNumble + "." + sequenceNumber);
		}
		// Drops the leading group letter, e.g. "F98" becomes "98", before DataUtils.decToHex turns
		// the digits into the address byte; a failed conversion ends in the WrongNumber toast
		// below.
		String groupnumble = groupNumble.substring(1);

		if (isConnect && (!isLock)) {
			try {
				groupnumble = DataUtils.decToHex(groupnumble);
				String hexSequence = DataUtils.decToHex(sequenceNumber);
				// Reuses the single dialogReadFuncode object: opening a new dialog overwrites its
				// address, even while an older reader is still running.
				dialogReadFuncode.funCode = "17";
				dialogReadFuncode.funcHigh = groupnumble;
				dialogReadFuncode.funcLow = hexSequence;
				dialogReadFuncode.numblerHigh = "00";
				dialogReadFuncode.numblerLow = "01";
				DialogReading=true;
				//启线程 不断读取弹窗内功能码的数值
				new Thread() {

					@Override
					public void run() {
						// The dialog reader runs until DialogReading is cleared: by Cancel, by the
						// window regaining focus, by a read timeout, or by the reader itself when
						// it ends on lost connection or an exception.
						while (DialogReading && isConnect) {
							//当没有其他功能码正在读取时  读取弹窗内的功能码
							if (tryStartReading()) {
							// Runs only while this thread owns the exchange, so the cleared list
							// and the reply that follows belong to this request.
							try {
								synchronized (recivedatas) { recivedatas.clear(); }
								boolean haveData = true;
								String dataFrames=ReadFramesPrepare(dialogReadFuncode);
								myservice.sendMessage(dataFrames);
								long time2 = System.currentTimeMillis();
								// Waits up to 3 s for startReadThread to deliver a frame, or less
								// if onPause clears isRuning.
								while (recivedatas.size() == 0) {
									if (System.currentTimeMillis() - time2 > 3000
											|| !isRuning) {
										haveData = false;
										break;
									}
									Thread.sleep(1);
								}
								if (haveData) {
									String recivedata;
									synchronized (recivedatas) {
										recivedata = recivedatas.get(0);
										recivedatas.clear();
									}
									byte[] recdataRaw = DataUtils.hexToByteArray(recivedata);
									// Only a frame that FramesIsErr accepts is decoded and shown;
									// a rejected frame is dropped, and the loop tries again after
									// 10 ms.
									int framesIsErr=FramesIsErr(recdataRaw);
									if (framesIsErr == 0) {
										byte[] recdata_byte = FramesDecaptitating(recdataRaw);
										FuncodeState funcodeState = new FuncodeState();
										funcodeState.ActualValue = get17ActualValue(recdata_byte);
										funcodeState.funcodeaAttribute = get17FuncodeaAttribute(recdata_byte);
										Message message = new Message();
										message.obj = funcodeState;
										message.what = UPDATA_Funcode_Value;
										mHandler.sendMessage(message);
									}

								} else {
									// A missing reply stops this reader. The toast is shown only
									// for a real 3 s timeout while the screen is running, not for
									// a stop caused by onPause.
									if(DialogReading) {
										DialogReading = false;
										if (System.currentTimeMillis() - time2 > 3000 && isRuning) {
											Message message = new Message();
											message.obj = getString(R.string.ReadFunCodeFailed) + "," + getString(R.string.PleaseTryAgain);
											message.what = UPDATA_Toast;
											mHandler.sendMessage(message);
										}
									}
								}

							} catch (Exception e) {
								// Any failure stops the reader and releases isReading before
								// returning, so readingThread is not blocked.
								e.printStackTrace();
								Message message = new Message();
								message.obj = getString(R.string.ReadFunCodeFailed);
								message.what = UPDATA_Toast;
								mHandler.sendMessage(message);
								isReading = false;
								DialogReading = false;
								return;
							}
                                // Released after each exchange, and the 10 ms sleep below gives
                                // readingThread a chance to claim the next one.
                                isReading = false;
							}
							try {
								sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
						// Cleared on every exit path, because onPause busy-waits until
						// DialogReading is false.
						DialogReading = false;
					}
				}.start();

			} catch (Exception e) {
				Toast.makeText(this, R.string.WrongNumber00123, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		} else {
			// Connected but still locked shows "not unlocked"; when disconnected, the disconnected
			// text takes priority.
			if (!isConnect) {
				tv_dialog_funcodevalue.setText(R.string.Ununited);
			} else {
				tv_dialog_funcodevalue.setText(R.string.NotUnlock);
			}
		}

		// Stops the reader thread; its loop ends on its next check, after any exchange in
		// progress.
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                DialogReading=false;
			}
		});
		alertDialog.setPositiveButton(R.string.Modification, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads isLock when the button is pressed, so an unlock reported while the dialog
				// was open takes effect here.
				if (isLock == false) {
					Intent intent = new Intent(getApplicationContext(), ChangeFuncodeValue_Activity.class);
					intent.putExtra("GroupNumble", groupNumble);
					intent.putExtra("SequenceNumber", sequenceNumber);
					startActivity(intent);
				} else {
					startValidatePW(1);
				}
			}
		});
		alertDialog.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu_title, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handled items return true; anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID=item.getItemId();
		switch (itemID)
		{
			case R.id.item_wificonnect:
			{
				Intent intent=new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
				startActivity(intent);
				break;
			}
			case R.id.item_malfunction:
			{
				Intent intent=new Intent(getApplicationContext(), FailureMonitor_Activity.class);
				startActivity(intent);
				break;
			}
			case android.R.id.home:
			{
				finish();
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;

	}
	/**
	 * Every finish, including the home arrow, first starts MainMenu_Activtiy, so leaving this
	 * screen always returns to the main menu.
	 */
	@Override
	public void finish() {
		Intent intent=new Intent(getApplicationContext(),MainMenu_Activtiy.class);
		startActivity(intent);

		super.finish();
	}
	
	private class MyonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_goToFactorySetting: {
					Intent intent = new Intent(getApplicationContext(), FactorySetting_Activity.class);
					startActivity(intent);
					break;
				}
				case R.id.btn_goToWiFiSetting: {
					Intent intent = new Intent(getApplicationContext(), WiFiSetting_Activity.class);
					startActivity(intent);
					break;
				}
				case R.id.btn_goToVersionsInfo: {
					Intent intent = new Intent(getApplicationContext(), VersionsInfos_Activtiy.class);
					startActivity(intent);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Long-pressing a function code opens the edit screen directly, without the value dialog.
	 */
	private class MyItemLongListener implements AdapterView.OnItemLongClickListener {


		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			// The flat list position becomes a packed group/child position; getPackedPositionChild
			// returns -1 for group headers, and those are ignored below.
			long packedPosition = exlv_funcodes.getExpandableListPosition(position);
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			if (childPosition != -1) {
				ArrayList<String> groupnumbles = exListViewFuncodes.getGroupnumbles();
				String groupNumble = groupnumbles.get(groupPosition);
				String sequenceNumber = exListViewFuncodes.getFuncodes()[groupPosition].get(childPosition).SequenceNumber;
				Intent intent = new Intent(FactoryFuncode_Activity.this.getApplicationContext(), ChangeFuncodeValue_Activity.class);
				intent.putExtra("GroupNumble", groupNumble);
				intent.putExtra("SequenceNumber", sequenceNumber);
				startActivity(intent);
			}

			return true;
		}

	}

	/**
	 * All view changes happen here on the main thread; the worker threads only send messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case IS_Connect: {
					iv_wificonnect.setBackgroundResource(R.drawable.im_isconnect);
					break;
				}
				case IS_NotConnect: {
					iv_wificonnect.setBackgroundResource(R.drawable.im_noconnect);
					iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
					tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
					tv_currentFault.setText(R.string.ConnectionBreak);
					break;
				}
				case IV_currentFault: {
					// Shows the no-fault icon only when arg1 is 0 and arg2 is not 6; any other
					// pair shows the fault icon. machineState then sets the status text from the
					// same two values.
					if (msg.arg1 == 0 && msg.arg2 != 6) {
						iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
						tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
					} else {
						iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
						tv_currentFault.setTextColor(getResources().getColor(R.color.fault));

					}
					DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);

					break;
				}
				case RECEIVE_timeout: {
					// Timeout messages arrive at most once every 10 s from readingThread. Three of
					// them in a row make the service report a connection error; a successful write
					// reply resets the count to 0.
					if (isRuning == true) {
						Toast.makeText(getApplicationContext()
								, R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
						Err_Count++;
						if (Err_Count >= 3) {
							Err_Count = 0;
							myservice.ServiceConnectErr();
							mHandler.sendEmptyMessage(Connect_Err);
						}
					}
					break;
				}
				case WRTIE_err: {
					Toast.makeText(getApplicationContext()
							, R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
					break;
				}
				case UPDATA_EX_ListView: {

					// Builds a new adapter for every refresh and opens the first group when there
					// is one.
					exListViewFuncodes = new ExListViewAdapter_funcodes(TableName, database, myqueryCondition);
					exlv_funcodes.setAdapter(exListViewFuncodes);
					ArrayList<String> groupnumbles = exListViewFuncodes.getGroupnumbles();
					if (!groupnumbles.isEmpty()) {
						exlv_funcodes.expandGroup(0);
					}
					break;
				}
				case UPDATA_Funcode_Value: {
					// The dialog views exist only after a value dialog has been shown once, so
					// earlier messages are ignored.
					if ((tv_dialog_funcodevalue != null) && (tv_dialog_unit != null)) {
						FuncodeState funcodeState = (FuncodeState) msg.obj;
						// Dotbits from the reply sets how many decimals the value is shown with.
						DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
						tv_dialog_funcodevalue.setText(df.format(funcodeState.ActualValue));
						tv_dialog_unit.setText(funcodeState.funcodeaAttribute.Unit);
					}
					break;
				}
				case UPDATA_Toast: {
					if (isRuning == true) {
						Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case Connect_Err: {
					iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
					iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
					tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
					tv_currentFault.setText(R.string.ConnectionException);
					break;
				}
				case UPDATA_OUTFreq:
				{
					FuncodeState funcodeState=(FuncodeState)msg.obj;
					DecimalFormat df=DataProcessing.get17DecimalFormat(funcodeState.funcodeaAttribute.Dotbits);
					tv_currentFreq.setText(df.format(funcodeState.ActualValue));
					break;
				}
				case FactoryLock:
				{
					int b1=msg.arg1;
					int b2=msg.arg2;

					// Bit 1 of the byte from reply index 3 decides the lock. For example, arg1 =
					// 0x02 gives (2>>1)&1 = 1, unlocked; arg1 = 0x01 gives 0, locked. Sign
					// extension of the byte does not change bit 1.
					if(((b1>>1)&1)==0)
					{
						isLock=true;
						if (DialogWriting==false) {
							startValidatePW(0);
						}
					}else
					{
						isLock=false;
					}

				break;
				}
			}
		}

	};

	/**
	 * Runs one thread for each onResume. It reports changes in socket state only when isConnect
	 * changes, so each connect or drop sends one message.
	 */
	private void startReadThread()
	{
		new Thread()
		{

			@Override
			public void run()
			{
				// onServiceConnected may not have run yet, so the thread waits for the binder.
				while(myservice==null)
				{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				while(!myservice.socketIsNeedclose())
				{
					if(myservice.socketIsclose1())
					{
						if(isConnect)
						{
							isConnect=false;
							mHandler.sendEmptyMessage(Connect_Err);
						}

					}else
					{
						if(isConnect==false)
						{
							mHandler.sendEmptyMessage(IS_Connect);
							isConnect=true;
						}

					}
					if(isRuning==false)
					{
						break;
					}
					// Each new incoming message is added to recivedatas as a hex string, for the
					// thread that is waiting on an exchange.
					if(myservice.receiveMessagesIsUpdata())
					{
						String recivedata = myservice.readReceiveMessages();

						try
						{
							// ISO-8859-1 maps each char to exactly one byte, so the hex string has
							// the same bytes as the received frame. If this fails, the raw text is
							// stored instead.
							byte[] data = recivedata.getBytes("ISO_8859_1");
							String temp = bytesToHexString(data);
							synchronized (recivedatas) { recivedatas.add(temp); }
						} catch (Exception e)
						{
							e.printStackTrace();
							synchronized (recivedatas) { recivedatas.add(recivedata); }
						}

					}
					try
					{
						Thread.sleep(5);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				}
				// A stop caused by isRuning alone does not report a disconnect; only a socket that
				// has to close sends IS_NotConnect.
				if(myservice.socketIsNeedclose())
				{
					isConnect=false;
					mHandler.sendEmptyMessage(IS_NotConnect);
				}
			}
		}.start();
	}
	/**
	 * Transaction loop: about every 10 ms, if connected and no other exchange is active, it sends
	 * one queued write or the next status read and handles the reply.
	 */
	private void readingThread()
	{
		new Thread()
		{

			@Override
			public void run()
			{
				// Limits RECEIVE_timeout messages to one every 10 s, however many exchanges time
				// out.
				long timeout_time=0;
				while(isRuning)
				{

					if((System.currentTimeMillis()-lastTime>=10) && (isConnect == true) && tryStartReading())
					{
						synchronized (recivedatas) { recivedatas.clear(); }
						// Writes are taken off the queue before sending, so a write that times out
						// or fails is not sent again.
						if (writebuffer.size() > 0)
						{
							WriteFuncode writeFuncode = writebuffer.get(0);
							writebuffer.remove(0);
							try
							{
								String writeFrames = WriteFramesPrepare(writeFuncode);
								myservice.sendMessage(writeFrames);
								long time1 = System.currentTimeMillis();
								// A timeout here clears isReading; the check below then uses it to
								// tell "got a reply" from "timed out".
								while (recivedatas.size() == 0)
								{
									if (System.currentTimeMillis() - time1 > 3000 || !isRuning)
									{
										isReading = false;
										break;
									}
									Thread.sleep(2);
								}

								if (isReading)
								{
									Err_Count = 0;
									String recivedata;
									synchronized (recivedatas) {
										recivedata = recivedatas.get(0);
										recivedatas.clear();
									}
									byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
									int isErr = FramesIsErr(recdata_byte);
									if (isErr != 0) {
										mHandler.sendEmptyMessage(WRTIE_err);
									}

								} else
								{
									if(System.currentTimeMillis()-timeout_time>10000) {
										mHandler.sendEmptyMessage(RECEIVE_timeout);
										timeout_time=System.currentTimeMillis();
									}
								}

							} catch (Exception e)
							{
								e.printStackTrace();
							}
						} else if (readbuffer.size() > 0)
						{
							// Reads in round-robin order through readbuffer: with three entries
							// the index goes 0, 1, 2, 0, and so on.
							ReadFuncode funcode = readbuffer.get(lastReadNumble);
							try
							{
								String dataFrames = ReadFramesPrepare(funcode);
								myservice.sendMessage(dataFrames);
								long time2 = System.currentTimeMillis();
								while (recivedatas.size() == 0)
								{
									if (System.currentTimeMillis() - time2 > 3000 || !isRuning)
									{
										isReading = false;
										break;
									}
									Thread.sleep(1);
								}
								if (isReading)
								{
									String recivedata;
									synchronized (recivedatas) {
										recivedata = recivedatas.get(0);
										recivedatas.clear();
									}
									byte[] recdataRaw = DataUtils.hexToByteArray(recivedata);
									int framesIsErr=FramesIsErr(recdataRaw);
									// The three cases below line up with the address pairs 12/00,
									// 72/01 and 72/00 queued in addreadbuffer.
									byte hbyte=DataUtils.hexToByte(funcode.funcHigh);
									byte lbyte=DataUtils.hexToByte(funcode.funcLow);
									int funcodeValue=DataUtils.twoByteToInt(hbyte,lbyte);
									if (framesIsErr == 0) {
										byte[] recdata_byte = FramesDecaptitating(recdataRaw);
										if(recdata_byte==null) throw new AssertionError();
										// Byte 1 of the decoded reply must match the function code
										// that was sent. If it does not, the index is not
										// advanced, and the same entry is read again on the next
										// pass.
										if(recdata_byte[1]==hexToByte(funcode.funCode)) {
											switch (funcodeValue)
											{
												case 0x1200:
												{
													FuncodeState funcodeState = new FuncodeState();
													funcodeState.ActualValue = get17ActualValue(recdata_byte);
													funcodeState.funcodeaAttribute = get17FuncodeaAttribute(recdata_byte);
													Message message = new Message();
													message.what = UPDATA_OUTFreq;
													message.obj = funcodeState;
													mHandler.sendMessage(message);
													break;
												}
												// Bytes 3 and 4 of the reply go to the handler as
												// arg1 and arg2 for the lock check and for the fault
												// display.
												case 0x7201:
												{
													Message msg=new Message();
													msg.what=FactoryLock;
													msg.arg1=recdata_byte[3];
													msg.arg2=recdata_byte[4];
													mHandler.sendMessage(msg);
													break;
												}
												case 0x7200:
												{
													Message msg=new Message();
													msg.what = IV_currentFault;
													msg.arg1=recdata_byte[3];
													msg.arg2=recdata_byte[4];
													mHandler.sendMessage(msg);
													break;
												}
											}

											lastReadNumble+=1;
											if(lastReadNumble>=readbuffer.size())
											{
												lastReadNumble=0;
											}
										}
									}
								} else
								{
									if(System.currentTimeMillis()-timeout_time>10000 && isRuning) {
										mHandler.sendEmptyMessage(RECEIVE_timeout);
										timeout_time=System.currentTimeMillis();
									}
								}

							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						// Runs after every exchange, even a failed one, so the 10 ms gap is kept
						// and the exchange is released.
						lastTime=System.currentTimeMillis();
						isReading = false;
					}
					try
					{
						Thread.sleep(10);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The window gets focus back when a dialog closes, so this also stops the reader of a
		// dialog dismissed without Cancel.
		if (hasFocus) {
			DialogReading = false;
		}
	}

	/**
	 * Starts new worker threads on every resume. The old ones end after onPause cleared isRuning.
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
		isRuning=false;
		// Blocks the main thread until any exchange in progress and the dialog reader have
		// stopped, so none of them runs while the activity is paused.
		while((isReading)||(DialogReading)) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	/**
	 * Unbinds and closes the database opened in onCreate. The service keeps running because it was
	 * also started.
	 */
	@Override
	protected void onDestroy() {

		unbindService(serviceConnection);
		database.close();
		super.onDestroy();
	}

}
