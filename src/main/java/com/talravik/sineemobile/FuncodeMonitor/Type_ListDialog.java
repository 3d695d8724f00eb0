/*
 * Lets the user pick a function code value from a list of labels, using the current value as the
 * index of the preselected entry. onCreate copies the labels into a Spinner adapter built on the
 * parent of the given Activity. It then records each selection in mySelect and preselects the
 * current value. Confirm and cancel go to the registered listener, which reads the chosen position
 * through getMySelect.
 */
package com.talravik.sineemobile.FuncodeMonitor;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

import java.util.ArrayList;

public class Type_ListDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private Activity activity;
    private OnCenterItemClickListener listener;
    private Funvar.DataBasesProperties dataBasesProperties;
    private Funvar.FuncodeState funcodeState;
    private ArrayList<String> myList;
    private TextView tv_userhint;
    /**
     * The position last reported by the Spinner; it stays 0 until onItemSelected first fires.
     */
    private int mySelect;

    public interface OnCenterItemClickListener {
        void OnCenterItemClick(Type_ListDialog dialog, View view);
    }

    public Type_ListDialog(Context context, Activity activity, Funvar.DataBasesProperties dataBasesProperties,
                           Funvar.FuncodeState funcodeState, ArrayList<String> myList) {
        super(context, R.style.MyDialog);
        // The adapter below is built on this parent Activity, not on the Activity passed in.
        this.activity = activity.getParent();
        this.context = context;

        this.dataBasesProperties = dataBasesProperties;
        this.funcodeState = funcodeState;
        this.myList = myList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置Dialog居中显示
        Window dialogWindow = getWindow();
        if (dialogWindow == null)
            throw new AssertionError();
        dialogWindow.setGravity(Gravity.CENTER);

        // 设置Dialog的布局
        setContentView(R.layout.layout_type_list);
        TextView tv_ParaSpec = (TextView) findViewById(R.id.tv_ParaSpec);
        if (dataBasesProperties != null)
            tv_ParaSpec.setText(dataBasesProperties.ParaSpec);

        //系统布局，添加适配器
        Spinner sp_changevalue = (Spinner) findViewById(R.id.Sp_changevalue);
        tv_userhint = (TextView) findViewById(R.id.tv_userhint);
        // The labels are copied into an array for ArrayAdapter, keeping their order so array index
        // equals list position.
        String[] arg = new String[myList.size()];
        for (int i = 0; i < myList.size(); i++) {
            arg[i] = myList.get(i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_single_choice, arg);
        sp_changevalue.setAdapter(adapter);
        // Only the position is stored; the label itself is not kept.
        sp_changevalue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mySelect = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The current value is truncated to int and used as a position in the list, so the list
        // must be ordered by value starting at 0.
        sp_changevalue.setSelection((int) funcodeState.ActualValue);

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_affirm = (Button) findViewById(R.id.btn_affirm);
        btn_affirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // 获取窗口管理器
        WindowManager m = ((Activity) context).getWindowManager();
        // 获取屏幕宽高
        Display d = m.getDefaultDisplay();
        Point screenSize = new Point();
        d.getSize(screenSize);
        // 获取对话框当前的参数值
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // 设置宽度
        p.width = screenSize.x * 4 / 5;
        // 设置高度
        p.height = p.width * 6 / 5;

        getWindow().setAttributes(p);
        //点击对话框以外的地方可关闭对话框
        this.setCanceledOnTouchOutside(true);
    }
    /**
     * 设置监听Activity的Listener
     *
     * @param listener
     */
    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.OnCenterItemClick(this, v);
    }

    public TextView getTv_userhint() {
        return tv_userhint;
    }

    public void dialogDismiss() {
        this.dismiss();
    }

    /**
     * Returns the position in the label list, which matches the index setSelection was given.
     */
    public int getMySelect() {
        return mySelect;
    }
}
