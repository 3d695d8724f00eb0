/*
 * Shows a function code's value as eight toggle buttons, one per bit, and lets the user flip bits
 * only within what the Min and Max attributes allow. onCreate splits Min, Max and the current
 * value into per-bit arrays and paints each button from its bit. MybitOnClickListener works out
 * which bit was tapped and updates both that bit's array entry and its image. Confirm and cancel
 * taps go to the registered listener, which reads the edited value back through getBitValue.
 */
package com.talravik.sineemobile.FuncodeMonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talravik.sineemobile.R;
import com.talravik.sineemobile.Utils.Funvar;

public class Type_BitDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnCenterItemClickListener listener;
    private Funvar.DataBasesProperties dataBasesProperties;
    private Funvar.FuncodeState funcodeState;
    /**
     * Entry i holds bit i of the value, with bit 0 the least significant; each entry is 0 or 1.
     */
    private int[] bitValue = new int[8];    //各位当前值
    /**
     * A 0 at index i keeps bit i from being switched on.
     */
    private int[] bitMax = new int[8];      //各允许最大值
    /**
     * A 1 at index i keeps bit i from being switched off.
     */
    private int[] bitMin = new int[8];      //各允许最小值
    private TextView tv_userhint;
    /**
     * buttons[i] displays bit i, so the same index links it to the three arrays above.
     */
    private ImageButton[] buttons = new ImageButton[8];


    /**
     * The caller tells confirm from cancel by the view's id.
     */
    public interface OnCenterItemClickListener {
        void OnCenterItemClick(Type_BitDialog dialog, View view);
    }

    public Type_BitDialog(Context context, Funvar.DataBasesProperties dataBasesProperties, Funvar.FuncodeState funcodeState) {
        super(context, R.style.MyDialog);

        this.context = context;
        this.dataBasesProperties = dataBasesProperties;
        this.funcodeState = funcodeState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置Dialog居中显示
        getWindow().setGravity(Gravity.CENTER);

        // 设置Dialog的布局
        this.setContentView(R.layout.layout_type_bit);
        TextView tv_ParaSpec = (TextView) findViewById(R.id.tv_ParaSpec);
        TextView tv_funcodename = (TextView) findViewById(R.id.tv_funcodename);
        tv_funcodename.setText(dataBasesProperties.FuncName);
        tv_userhint = (TextView) findViewById(R.id.tv_userhint);
        if (dataBasesProperties != null)
            tv_ParaSpec.setText(dataBasesProperties.ParaSpec);

        // 获取各位的按钮
        final ImageButton imbtn_bit0 = (ImageButton) findViewById(R.id.imbtn_bit0);
        final ImageButton imbtn_bit1 = (ImageButton) findViewById(R.id.imbtn_bit1);
        final ImageButton imbtn_bit2 = (ImageButton) findViewById(R.id.imbtn_bit2);
        final ImageButton imbtn_bit3 = (ImageButton) findViewById(R.id.imbtn_bit3);
        final ImageButton imbtn_bit4 = (ImageButton) findViewById(R.id.imbtn_bit4);
        final ImageButton imbtn_bit5 = (ImageButton) findViewById(R.id.imbtn_bit5);
        final ImageButton imbtn_bit6 = (ImageButton) findViewById(R.id.imbtn_bit6);
        final ImageButton imbtn_bit7 = (ImageButton) findViewById(R.id.imbtn_bit7);

        //添加ImagButton数组
        buttons[0] = imbtn_bit0;
        buttons[1] = imbtn_bit1;
        buttons[2] = imbtn_bit2;
        buttons[3] = imbtn_bit3;
        buttons[4] = imbtn_bit4;
        buttons[5] = imbtn_bit5;
        buttons[6] = imbtn_bit6;
        buttons[7] = imbtn_bit7;

        // 添加按钮监听
        MybitOnClickListener mybitListener = new MybitOnClickListener();

        // bit用位图方式显示，最大最小值先进行预处理
        int Mins = (int) funcodeState.funcodeaAttribute.Min;
        int Maxs = (int) funcodeState.funcodeaAttribute.Max;
        int ActualValue = (int) (funcodeState.ActualValue);
        Log.i("BitDialog", "ActualValue: " + ActualValue);

        // Each pass takes the lowest bit and then shifts right, so entry i gets bit i; for example
        // ActualValue 5 (binary 101) gives bitValue {1,0,1,0,0,0,0,0}.
        for (int i = 0; i < 8; i++) {
            bitMax[i] = (Maxs & 0x01) != 0 ? 1 : 0;
            Maxs >>= 1;
            bitMin[i] = (Mins & 0x01) != 0 ? 1 : 0;
            Mins >>= 1;
            int value = (ActualValue & 0x01) != 0 ? 1 : 0;
            if (value == 0)
                buttons[i].setBackgroundResource(R.drawable.imbtn_bit_0);
            else
                buttons[i].setBackgroundResource(R.drawable.imbtn_bit_1);
            ActualValue >>= 1;
            Log.i("BitDialog", "buttons" + i + ": " + buttons[i]);
            bitValue[i] = value;
            buttons[i].setOnClickListener(mybitListener);
        }


        // 为确定按钮绑定事件监听器
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_affirm = (Button) findViewById(R.id.btn_affirm);
        btn_affirm.setOnClickListener(this);
        // 为取消按钮绑定事件监听器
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
        p.width = (int) (screenSize.x * 4 / 5);
        // 设置高度
        p.height = (int) (screenSize.y * 3 / 5);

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

    /**
     * Only confirm and cancel use this handler, so setOnCenterItemClickListener must be called
     * before either can be tapped.
     */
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
     * Shared by all eight bit buttons, so the tapped bit is found from the view's id.
     */
    private class MybitOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int numble = 8;
            // 利用case穿透计算被点击的位序号
            switch (v.getId()) {
                case R.id.imbtn_bit0:
                    numble--;
                case R.id.imbtn_bit1:
                    numble--;
                case R.id.imbtn_bit2:
                    numble--;
                case R.id.imbtn_bit3:
                    numble--;
                case R.id.imbtn_bit4:
                    numble--;
                case R.id.imbtn_bit5:
                    numble--;
                case R.id.imbtn_bit6:
                    numble--;
                case R.id.imbtn_bit7:
                    numble--;

                    // A 0 bit turns on only if that bit is 1 in Max, and a 1 bit turns off only if
                    // that bit is 0 in Min; otherwise the tap does nothing.
                    if (bitValue[numble] == 0) {
                        if (1 == bitMax[numble]) {
                            buttons[numble].setBackgroundResource(R.drawable.imbtn_bit_1);
                            bitValue[numble] = 1;
                        }
                    } else {
                        if (bitMin[numble] == 0) {
                            buttons[numble].setBackgroundResource(R.drawable.imbtn_bit_0);
                            bitValue[numble] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Rebuilds the byte from bit 7 down to bit 0, shifting left before adding each bit; the 0xfe
     * mask keeps the result within 8 bits with bit 0 clear. For example, with only bits 0 and 2
     * set, the value reaches 1 at bit 2, becomes 2 at bit 1, then 5 at bit 0.
     */
    public int getBitValue() {
        int ActualValue = 0;
        int j = 0;
        for (int i = 0; i < 8 ; i++) {
            j = ActualValue << 1;
            j &= 0xfe;
            ActualValue = j | (bitValue[7 - i]);
        }
        return ActualValue;
    }
}
