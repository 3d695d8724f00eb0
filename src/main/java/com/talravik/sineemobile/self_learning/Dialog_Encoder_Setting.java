/*
 * Shows a dialog with a spinner filled from the encoderTypes array and two text fields, sized
 * relative to the screen. It remembers the spinner's selected index. It sends the cancel, refresh
 * and set button clicks to one registered listener, which tells them apart by view, reads the
 * inputs through the getters and closes the dialog with dialogDismiss when it decides to.
 */
package com.talravik.sineemobile.self_learning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talravik.sineemobile.R;

public class Dialog_Encoder_Setting extends Dialog implements View.OnClickListener {

    private final Context context;
    private final String[] encoderTypes;
    Spinner Sp_encoderType;
    EditText et_encoderNumLine;
    EditText et_PLofRT;
    /**
     * Index into encoderTypes. It starts at 0 and is updated both by the spinner's item listener
     * and by setSp_encoderType_Select.
     */
    private int Sp_encoderType_Select;

    /**
     * onClick calls this without a null check, so a listener must be set before any button can be
     * pressed.
     */
    private OnCenterItemClickListener listener;

    public Dialog_Encoder_Setting(Context context, String[] encoderTypes) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.encoderTypes = encoderTypes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.dialog_encoder_setting);
        et_encoderNumLine = (EditText) findViewById(R.id.et_encoderNumLine);
        et_PLofRT = (EditText) findViewById(R.id.et_PLofRT);
        Sp_encoderType = (Spinner) findViewById(R.id.Sp_encoderType);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_activated_1, encoderTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Sp_encoderType.setAdapter(adapter);
        Sp_encoderType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Sp_encoderType_Select = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_refresh = (Button) findViewById(R.id.btn_refresh);
        Button btn_set = (Button) findViewById(R.id.btn_set);
        btn_cancel.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
        btn_set.setOnClickListener(this);

        // The Context passed to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // On a 1080x1920 display the dialog becomes 864 wide and 1152 high, because integer math
        // multiplies first, then divides.
        params.width = size.x * 4 / 5;
        params.height = size.y * 3 / 5;
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(false);
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // All three buttons reach this method, so the listener must check the view's id to know
        // which was pressed.
        listener.OnCenterItemClick(this, v);
    }

    public EditText getEt_encoderNumLine() {
        return et_encoderNumLine;
    }

    public EditText getEt_PLofRT() {
        return et_PLofRT;
    }

    public int getSp_encoderType_Select() {
        return Sp_encoderType_Select;
    }

    /**
     * This only works after onCreate has created the spinner. With three encoder types, index 2 is
     * applied and returns true, while index 3 leaves the selection as it was and returns false.
     */
    public boolean setSp_encoderType_Select(int sp_encoderType_Select) {
        if (sp_encoderType_Select < encoderTypes.length) {
            Sp_encoderType.setSelection(sp_encoderType_Select);
            this.Sp_encoderType_Select = sp_encoderType_Select;
            return true;
        } else
            return false;
    }

    public void dialogDismiss() {
        this.dismiss();
    }

    public interface OnCenterItemClickListener {
        void OnCenterItemClick(Dialog_Encoder_Setting dialog, View view);
    }
}
