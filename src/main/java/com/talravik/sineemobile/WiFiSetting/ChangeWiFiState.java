/*
 * Shows a centered dialog for entering a network name and password. Its width is four fifths of
 * the screen, and its height equals its width. Clicks on the caller's view ids and on the
 * password-visibility button all go to one OnCenterItemClickListener, which reads the fields
 * through the getters. The context must be an Activity, and the listener must be set before the
 * user clicks.
 */
package com.talravik.sineemobile.WiFiSetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talravik.sineemobile.R;

public class ChangeWiFiState extends Dialog implements View.OnClickListener {
	private EditText et_networkName;
	private EditText et_networkPW;
	private TextView tv_warning;
	private ImageButton imbtn_seePw;

	/**
	 * View ids from layout_changeto_sta; onCreate registers this dialog as the click listener for
	 * each of them.
	 */
	private int[] listenedItem;

	private Context context;
	private OnCenterItemClickListener listener;


	public ChangeWiFiState(Context context,int[] listenedItem) {
		super(context,R.style.MyDialog);
		this.context = context;
		this.listenedItem = listenedItem;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		setContentView(R.layout.layout_changeto_sta);

		et_networkName = (EditText) findViewById(R.id.et_networkName);
		et_networkPW = (EditText) findViewById(R.id.et_networkPW);
		tv_warning = (TextView) findViewById(R.id.tv_warning);
		imbtn_seePw = (ImageButton) findViewById(R.id.imbtn_seePw);

		// The cast needs the dialog to be built with an Activity context; any other Context throws
		// ClassCastException.
		WindowManager m = ((Activity) context).getWindowManager();
		Display d = m.getDefaultDisplay();
		//为获取屏幕宽、高
		Point size = new Point();

		d.getSize(size);

		WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		// For example, a 1080 px wide screen gives 1080 * 4 / 5 = 864 px, used for both width and
		// height.
		p.width = size.x * 4 / 5;    //宽度设置为屏幕的0.8
		p.height = p.width;
		getWindow().setAttributes(p);     //设置生效

		setCanceledOnTouchOutside(true);

		for (int i : listenedItem){
			findViewById(i).setOnClickListener(this);
		}
		//设置是否显示 密码
		imbtn_seePw.setOnClickListener(this);

	}

	public void setOnCenterItemClickListener(OnCenterItemClickListener listener){
		this.listener = listener;
	}

	public interface OnCenterItemClickListener{
		void OnCenterItemClick(ChangeWiFiState dialog, View view);
	}

	public EditText getEt_networkName(){
		return et_networkName;
	}

	public EditText getEt_networkPW(){
		return et_networkPW;
	}

	public TextView getTv_warning() {
		return tv_warning;
	}

	public ImageButton getImbtn_seePw() {
		return imbtn_seePw;
	}

	@Override
	public void onClick(View v) {
		// Every registered view comes here, so the listener tells them apart by view id; it is
		// called without a null check.
		listener.OnCenterItemClick(this,v);
	}

	/**
	 * Closes the dialog for a caller that holds it, for example from inside OnCenterItemClick.
	 */
	public void dialogDismiss(){
		dismiss();
	}
}
