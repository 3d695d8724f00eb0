/*
 * Shows a centered dialog built from the caller's layout, looks up the two password fields and the
 * warning text in it, and forwards clicks on each listed view id to one listener. The caller reads
 * the fields and writes the warning through the getters, which return null until show() has run
 * onCreate.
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
import android.widget.TextView;

import com.talravik.sineemobile.R;

/**
 * 修改WiFi模块密码的对话框：新密码输入两次
 */
public class ChangePWDialog extends Dialog implements View.OnClickListener {
	private EditText et_newpw1;
	private EditText et_newpw2;
	private TextView tv_warning;

	private int layoutResID;
	private int[] listenedItem;

	private Context context;
	private OnCenterItemClickListener listener;


	/**
	 * layoutResID is inflated in onCreate, and listenedItem holds the view ids whose clicks reach
	 * the listener.
	 */
	public ChangePWDialog(Context context, int layoutResID, int[] listenedItem) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.layoutResID = layoutResID;
		this.listenedItem = listenedItem;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		setContentView(layoutResID);

		et_newpw1 = (EditText) findViewById(R.id.et_newpw1);
		et_newpw2 = (EditText) findViewById(R.id.et_newpw2);
		tv_warning = (TextView) findViewById(R.id.tv_warning);

		// The context must be an Activity, or this cast throws ClassCastException; on a
		// 1080-pixel-wide display the dialog is 864 pixels wide.
		WindowManager m = ((Activity) context).getWindowManager();
		Display d = m.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = size.x * 4 / 5;    //宽度设置为屏幕的0.8
		getWindow().setAttributes(p);
		// No setCanceledOnTouchOutside(true) here: it would undo the caller's setCancelable(false).

		// Every id passed in must exist in the layout, and their clicks all go to the same listener.
		for (int i : listenedItem){
			findViewById(i).setOnClickListener(this);
		}
	}

	public void setOnCenterItemClickListener(OnCenterItemClickListener listener){
		this.listener = listener;
	}

	public interface OnCenterItemClickListener{
		void OnCenterItemClick(ChangePWDialog dialog, View view);
	}

	/**
	 * @return [0] 新密码, [1] 再次输入的新密码
	 */
	public EditText[] getEditTextID(){
		return new EditText[]{et_newpw1, et_newpw2};
	}

	public TextView getTv_warning() {
		return tv_warning;
	}

	@Override
	public void onClick(View v) {
		// setOnCenterItemClickListener must be called before any listed view is clicked, since
		// listener starts out null.
		listener.OnCenterItemClick(this,v);
	}

	public void dialogDismiss(){
		dismiss();
	}
}
