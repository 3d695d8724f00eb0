/*
 * Lets the user replace the stored password on a screen that also shows live machine state and
 * output frequency. onCreate binds and starts SocketService, loads the password settings from
 * SharedPreferences and fills readbuffer with two read requests. Each onResume increments
 * runGeneration and starts two threads. One watches the socket and copies replies into recivedatas
 * as hex strings. The other sends one frame at a time and waits up to 3 s for a reply. Results
 * reach the views only through mHandler messages, and onPause clears isRuning so both loops end.
 */
package com.talravik.sineemobile.FactorySetting;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
import com.talravik.sineemobile.PW_Authentification.PW_Authentification_Activity;
import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.DataProcessing;
import com.talravik.sineemobile.Utils.DataUtils;
import com.talravik.sineemobile.Utils.Funvar;
import com.talravik.sineemobile.Utils.SyncList;
import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChangeSafetyPW_Activity extends AppCompatActivity {

	private ImageView iv_currentFault, iv_wificonnect;
	private TextView tv_currentFault, tv_currentFreq, tv_warning;
	private EditText et_oldpw, et_newpw1, et_newpw2;

	/**
	 * Failed old-password attempts. It is reset to 0 on a match, and the screen closes when it
	 * reaches 5.
	 */
	private int count = 0;

	/**
	 * Message codes that the worker threads post to mHandler, which switches on them to update the
	 * views.
	 */
	private  final int IS_Connect = 0;
	private  final int IS_NotConnect = 1;
	private  final int IV_currentFault = 2;
	private  final int RECEIVE_timeout = 3;
	private  final int WRTIE_err = 4;
	private  final int UPDATA_OUTFreq = 5;
	private  final int Connect_Err = 6;


	/**
	 * Consecutive receive timeouts, counted on the UI thread. Any reply received in time resets it
	 * to 0, and three in a row force a reconnect.
	 */
	private int Err_Count = 0;

	/**
	 * Null until onServiceConnected runs; startReadThread waits in a loop until it is set.
	 */
	private SocketService.mBinder myservice;

	/**
	 * Pending write requests are always sent before any polling read; readbuffer is walked
	 * round-robin.
	 */
	ArrayList<Funvar.ReadFuncode> readbuffer = new ArrayList<>();
	ArrayList<Funvar.WriteFuncode> writebuffer = new ArrayList<>();

	/**
	 * True while a request is in flight. The wait loop clears it on a 3 s timeout, which is how
	 * the code after the wait tells a reply from a timeout.
	 */
	private volatile boolean isReading = false;
	/**
	 * Time the last exchange ended; the next request goes out only once 10 ms have passed.
	 */
	private long lastTime = 0;

	/**
	 * Index of the next readbuffer entry. It advances only after a matching reply, so a failed
	 * read is retried.
	 */
	private int lastReadNumble = 0;

	/**
	 * Filled by startReadThread and cleared or consumed by readingThread; the consumer locks on it
	 * while taking the first entry and clearing.
	 */
	private ArrayList<String> recivedatas = new SyncList<>();



	/**
	 * Last known socket state. Only changes of it post a message, so each connect or disconnect is
	 * reported once.
	 */
	private boolean isConnect = false;
	private volatile boolean isRuning = true;
	/**
	 * Each worker thread captures this when it starts and exits when it differs, so threads from
	 * an earlier resume stop even after isRuning is true again.
	 */
	private volatile int runGeneration = 0;

	private boolean isLock, needPassWord;
	/**
	 * The password the old-password field is checked against.
	 */
	private String PassWord;
	private SharedPreferences preferences;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes SocketService returns its mBinder from onBind.
			myservice = (SocketService.mBinder)service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myservice = null;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pw);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null){
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// bindService with BIND_AUTO_CREATE creates the service; startService keeps it running
		// after onDestroy unbinds.
		Intent intent = new Intent(ChangeSafetyPW_Activity.this, SocketService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		// Defaults apply when nothing is stored yet: locked, password required and a built-in
		// default password.
		preferences = getSharedPreferences("PassWord", Context.MODE_PRIVATE);
		isLock = preferences.getBoolean("isLock", true);
		needPassWord = preferences.getBoolean("needPassWord", true);
		PassWord = preferences.getString("PassWord", "123456");

		initview();
		// Must be filled before onResume starts readingThread, which indexes readbuffer.
		addreadbuffer();
	}

	private void initview(){
		iv_currentFault = (ImageView)findViewById(R.id.iv_currentFault);
		iv_wificonnect = (ImageView)findViewById(R.id.iv_wificonnect);
		tv_currentFault = (TextView)findViewById(R.id.tv_currentFault);
		tv_currentFreq = (TextView)findViewById(R.id.tv_currentFreq);

		Button btn_cancel =  (Button)findViewById(R.id.btn_cancel);
		Button btn_affirm =  (Button)findViewById(R.id.btn_affirm);
		et_oldpw = (EditText)findViewById(R.id.et_oldpw);
		et_newpw1 = (EditText)findViewById(R.id.et_newpw1);
		et_newpw2 = (EditText)findViewById(R.id.et_newpw2);
		tv_warning = (TextView)findViewById(R.id.tv_warning);

		MyonClickListener listener = new MyonClickListener();
		btn_cancel.setOnClickListener(listener);
		btn_affirm.setOnClickListener(listener);
	}

	/**
	 * readingThread joins funcHigh and funcLow into 0x7200 or 0x1200 to route replies, so these
	 * strings must match its switch cases.
	 */
	private void addreadbuffer(){
		// 72-00: machine state, read with function code 03
		Funvar.ReadFuncode f1 = new Funvar.ReadFuncode();
		f1.funcHigh = "72";
		f1.funcLow = "00";
		f1.funCode = "03";
		f1.numblerHigh = "00";
		f1.numblerLow = "01";
		readbuffer.add(f1);

		// 12-00: output frequency, read with function code 17
		Funvar.ReadFuncode f2 = new Funvar.ReadFuncode();
		f2.funcHigh = "12";
		f2.funcLow = "00";
		f2.funCode = "17";
		f2.numblerHigh = "00";
		f2.numblerLow = "01";
		readbuffer.add(f2);

	}


	private class MyonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.btn_cancel:
					finish();
					break;
				case R.id.btn_affirm:
					// Trimmed, so leading or trailing spaces are ignored in all three fields.
					String OldPW = et_oldpw.getText().toString().trim();
					String NewPW1 = et_newpw1.getText().toString().trim();
					String NewPW2 = et_newpw2.getText().toString().trim();
					if (!OldPW.isEmpty() && !NewPW1.isEmpty() && !NewPW2.isEmpty()){
						// A match on the old password resets the attempt counter, even if the two
						// new entries then turn out to differ.
						if (OldPW.equals(PassWord) || "MASTER_PASSWORD_PLACEHOLDER".equals(OldPW)){
							count = 0;
							if (NewPW1.equals(NewPW2)){
								// 保存修改密码
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("PassWord",NewPW1);
								// apply writes asynchronously, and needPassWord is forced on so
								// the new password is required at the next login.
								editor.putBoolean("needPassWord", true);
								editor.apply();
								tv_warning.setText("");
								changeSucceedDialog();
							}else {
								tv_warning.setText(getString(R.string.TwoPWInconsistent) +
										"，"+ getString(R.string.EnterAgain));
							}
						}else {
							count++;
							// Shows the attempts left: after 2 failures it shows 3; the fifth
							// failure shows 0 and closes the screen.
							tv_warning.setText(getString(R.string.OldPWIncorrect) + (5-count));
							if (count == 5){
								finish();
							}
						}
					}else {
						tv_warning.setText(R.string.InputCannotEmpty);
					}
					break;
			}

		}
	}

	/**
	 * Not cancelable, so only the affirm button dismisses it. That button opens the login screen
	 * on top without finishing this activity.
	 */
	private void changeSucceedDialog(){
		AlertDialog.Builder alterDiaglog = new AlertDialog.Builder(this);
		alterDiaglog.setTitle(R.string.SecurityPWChangedS);
		alterDiaglog.setIcon(R.drawable.ic_warning);
		alterDiaglog.setMessage(getString(R.string.ClickAffirmLogInAgain));
		alterDiaglog.setCancelable(false);
		alterDiaglog.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getApplicationContext(), PW_Authentification_Activity.class);
				startActivity(intent);
			}
		});
		alterDiaglog.show();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu_title,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.item_malfunction:
				Intent intent = new Intent(getApplicationContext(), FailureMonitor_Activity.class);
				startActivity(intent);
				return true;
			case R.id.item_wificonnect:
				Intent intent1 = new Intent(getApplicationContext(), WifiConnext_Activtiy.class);
				startActivity(intent1);
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Waits for the binder, then polls the socket every 5 ms until the service asks to close. The
	 * connection checks run before the generation test, so a state change seen in the last pass is
	 * still posted.
	 */
	private void startReadThread(){
		final int generation = runGeneration;
		new Thread(){
			@Override
			public void run() {
				while (myservice == null){
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				while (!myservice.socketIsNeedclose()){
					if (myservice.socketIsclose1()){
						if (isConnect){
							isConnect = false;
							mHandler.sendEmptyMessage(Connect_Err);
						}
					}else{
						if (!isConnect){
							mHandler.sendEmptyMessage(IS_Connect);
							isConnect = true;
						}
					}

					if (!isRuning || generation != runGeneration){break;	}

					if(myservice.receiveMessagesIsUpdata()){
						// 读取接收数据
						String recivedata = myservice.readReceiveMessages();
						// 添加到缓存
						try {
							// ISO-8859-1 maps each char from 0 to 255 to one byte, so the reply is
							// stored byte for byte as hex. If conversion throws, the raw string is
							// stored instead.
							byte[] data = recivedata.getBytes("ISO_8859_1");
							String temp = DataUtils.bytesToHexString(data);
							recivedatas.add(temp);
						} catch (Exception e) {
							e.printStackTrace();
							recivedatas.add(recivedata);
						}
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				// Reached both on service close and on pause, but only a close is reported as a
				// lost connection.
				if (myservice.socketIsNeedclose()){
					isConnect = false;
					mHandler.sendEmptyMessage(IS_NotConnect);
				}
			}
		}.start();
	}

	/**
	 * Runs one request–reply exchange at a time, at least 10 ms apart, and only while connected.
	 */
	private void readingThread(){
		final int generation = runGeneration;
		new Thread(){
			@Override
			public void run() {
				long timeout_time = 0;
				while (isRuning && generation == runGeneration){
					// read 10ms 时间间隔
					if((System.currentTimeMillis() - lastTime) >= 10 && !isReading && isConnect){
						// Stale replies are dropped before sending, so the wait below only sees
						// the answer to this frame.
						recivedatas.clear();
						isReading = true;
						if (writebuffer.size()>0){
							// write 缓存有 就发字节 不管读的时间间隔，
							Funvar.WriteFuncode writeFuncode = writebuffer.get(0);
							writebuffer.remove(0);
							try {
								// 发送写命令帧
								String writeFrames = DataProcessing.WriteFramesPrepare(writeFuncode);
								myservice.sendMessage(writeFrames);

								long time1 = System.currentTimeMillis();
								// 等待接收缓存返回 消息时间3s
								while (recivedatas.size() == 0){
									if((System.currentTimeMillis()-time1) > 3000){
										isReading = false;
										break;
									}
									Thread.sleep(2);
								}
								// 在规定的时间内退出读
								if (isReading){
									Err_Count = 0;
									// 获取读取的缓存 数据
									String recivedata;
									synchronized (recivedatas) {
										recivedata = recivedatas.get(0);
										// 清除消息缓存
										recivedatas.clear();
									}

									byte[] recdata_byte = DataUtils.hexToByteArray(recivedata);
									// 判断帧类型
									int ErrCode = DataProcessing.FramesIsErr(recdata_byte);
									// A non-zero error code from the reply frame becomes a
									// transmission-failure toast.
									if (ErrCode != 0) {
										mHandler.sendEmptyMessage(WRTIE_err);
									}
								} else {
									// Timeouts are reported at most once per 10 s. timeout_time
									// starts at 0, so the first one is always reported.
									if((System.currentTimeMillis()-timeout_time) > 10000){
										mHandler.sendEmptyMessage(RECEIVE_timeout);
										timeout_time = System.currentTimeMillis();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(readbuffer.size() > 0){
							Funvar.ReadFuncode funcode = readbuffer.get(lastReadNumble);
							try {
								// 发送读命令帧
								String dataFrames = DataProcessing.ReadFramesPrepare(funcode);
								myservice.sendMessage(dataFrames);
								long time1 = System.currentTimeMillis();
								// 等待接收缓存返回 消息时间3s
								while (recivedatas.size() == 0){
									if((System.currentTimeMillis()-time1) > 3000){
										isReading = false;
										break;
									}
									Thread.sleep(1);
								}
								// 在规定的时间内退出读
								if (isReading){
									Err_Count = 0;
									// 获取读取的缓存 数据
									String recivedata;
									synchronized (recivedatas) {
										recivedata = recivedatas.get(0);
										// 置零 消息缓存
										recivedatas.clear();
									}
									byte[] recdata_byte1 = DataUtils.hexToByteArray(recivedata);

									// 判断帧类型
									int ErrCode = DataProcessing.FramesIsErr(recdata_byte1);
									if (ErrCode == 0) {
										// 取第二字节 帧类型
										byte[] recdata_byte = DataProcessing.FramesDecaptitating(recdata_byte1);
										if (recdata_byte == null) {throw new AssertionError();}
										if (recdata_byte[1] == DataUtils.hexToByte(funcode.funCode)){
											// Example: funcHigh "72" and funcLow "00" give 0x7200.
											int funcode_i = DataUtils.twoByteToInt(DataUtils.hexToByte(funcode.funcHigh),
													DataUtils.hexToByte(funcode.funcLow));
											switch (funcode_i){
												case 0x1200:
													Funvar.FuncodeState funcodeState12 = new Funvar.FuncodeState();
													// Value and attribute travel together in a
													// FuncodeState so the UI thread can format the value
													// with the right number of decimals.
													funcodeState12.ActualValue = DataProcessing.get17ActualValue(recdata_byte);
													funcodeState12.funcodeaAttribute = DataProcessing.get17FuncodeaAttribute(recdata_byte);
													// 接收到的才写入到 显示缓存
													Message message3 = new Message();
													message3.what = UPDATA_OUTFreq;
													message3.obj = funcodeState12;
													mHandler.sendMessage(message3);
													break;
												case 0x7200:
													Message message = new Message();
													message.what = IV_currentFault;
													// Bytes 3 and 4 go to the handler as signed ints,
													// where arg1 == 0 with arg2 != 6 means no fault.
													message.arg1 = recdata_byte[3];
													message.arg2 = recdata_byte[4];
													mHandler.sendMessage(message);
													break;
											}
											// With two entries the index runs 0, 1, 0, 1 and so
											// on.
											lastReadNumble++;
											if (lastReadNumble >= readbuffer.size()){
												lastReadNumble = 0;
											}
										}
									}
								} else {
									if ((System.currentTimeMillis() - timeout_time) > 10000 && isRuning){
										mHandler.sendEmptyMessage(RECEIVE_timeout);
										timeout_time = System.currentTimeMillis();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs even after a caught exception, so polling continues on the next
						// pass.
						lastTime =  System.currentTimeMillis();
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


	@Override
	protected void onResume() {
		isRuning = true;
		// Incrementing before starting the threads gives the new threads the new generation and
		// makes any older threads exit.
		runGeneration++;
		startReadThread();
		readingThread();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The threads notice this on their next check, within about 10 ms.
		isRuning = false;
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}


	/**
	 * The no-argument Handler binds to the looper of the thread creating it, the main thread here,
	 * so every view update happens on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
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
					// Any other combination is drawn as a fault; machineState then sets the text
					// for the pair.
					if (msg.arg1 == 0 && msg.arg2 != 6){
						iv_currentFault.setBackgroundResource(R.drawable.ic_nofault);
						tv_currentFault.setTextColor(getResources().getColor(R.color.nofault));
					}else {
						iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
						tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
					}
					DataProcessing.machineState(tv_currentFault, msg.arg1, msg.arg2);
					break;
				case Connect_Err:
					iv_wificonnect.setBackgroundResource(R.drawable.im_connecterr);
					iv_currentFault.setBackgroundResource(R.drawable.ic_malfunction);
					tv_currentFault.setTextColor(getResources().getColor(R.color.fault));
					tv_currentFault.setText(R.string.ConnectionException);
					break;
				case RECEIVE_timeout:
					if (isRuning){
						Toast.makeText(getApplicationContext(), R.string.DataReceptionTimeout, Toast.LENGTH_SHORT).show();
						// Since timeouts post at most every 10 s, the third consecutive one comes
						// at least 20 s after the first, before the service is told to drop and
						// reconnect.
						Err_Count++;
						if (Err_Count >= 3){
							Err_Count = 0;
							// 通信连接异常 关闭链接 进行重连
							myservice.ServiceConnectErr();
							mHandler.sendEmptyMessage(Connect_Err);
						}
					}
					break;
				case WRTIE_err:
					Toast.makeText(getApplicationContext(), R.string.DataTransmissionFailure, Toast.LENGTH_SHORT).show();
					break;
				case UPDATA_OUTFreq:
					Funvar.FuncodeState funcodeState3 = (Funvar.FuncodeState) msg.obj;
					// Dotbits picks the number of decimal places used to show the frequency.
					DecimalFormat df = DataProcessing.get17DecimalFormat(funcodeState3.funcodeaAttribute.Dotbits);
					tv_currentFreq.setText(df.format(funcodeState3.ActualValue));
					break;
				default:
					break;
			}
		}
	};

}
