/*
 * Mode selection screen with two buttons sharing one click listener: local connect opens
 * MainMenu_Activtiy and Wi-Fi set opens WifiConnext_Activtiy. Neither button finishes this
 * activity, so back returns here.
 */
package com.talravik.sineemobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.WifiConnext.WifiConnext_Activtiy;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

/**
 * 模式选择
 */
public class ModeselectionActivtiy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_selection);
        getSupportActionBar().hide();
        initview();
    }

    /**
     * 初始化
     */
    protected void initview(){
        // Both buttons must exist in activity_mode_selection, because the listener is set on them
        // without null checks.
        Button btn_localconnect = (Button)findViewById(R.id.btn_localconnect);
        Button btn_wifiset = (Button) findViewById(R.id.btn_wifiset);
        MyonOnClickListener myonOnClickListener = new MyonOnClickListener();
        btn_localconnect.setOnClickListener(myonOnClickListener);
        btn_wifiset.setOnClickListener(myonOnClickListener);

    }

    protected class MyonOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The clicked view's id selects the target screen; ids other than these two buttons do
            // nothing.
            int btn_id =  v.getId();
            Intent intent;
            switch(btn_id){
                case R.id.btn_localconnect:
                    intent = new Intent(getApplicationContext(),MainMenu_Activtiy.class);
                    startActivity(intent);
                    break;
                case R.id.btn_wifiset:
                    intent = new Intent(getApplicationContext(),WifiConnext_Activtiy.class);
                    startActivity(intent);
            }
        }
    }
}
