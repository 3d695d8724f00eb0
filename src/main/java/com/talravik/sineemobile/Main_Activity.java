/*
 * Splash screen that hides the action bar and opens "talravik.db" through MyOpenHelper at version
 * 14. It resolves the table name from the "configuration" preferences and switches resources to
 * Chinese when the device language is Chinese. If the table is empty, it fills the table from a
 * raw resource. Once no database creation is pending, a Begin message schedules MainMenu_Activtiy
 * to start after a two-second delay, and then the splash finishes. If SQLUtils still reports
 * creation in progress, a progress dialog stays up while a background thread polls the flag and
 * sends Begin when it clears.
 */
package com.talravik.sineemobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talravik.sineemobile.FuncodeMonitor.MyOpenHelper;
import com.talravik.sineemobile.FuncodeMonitor.SQLUtils;
import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;

import java.io.InputStream;
import java.util.Locale;

public class Main_Activity extends AppCompatActivity {
    /**
     * Milliseconds between handling Begin and opening the main menu.
     */
    private static int SPLASH_DISPLAY_LENGHT = 2000;
    private final String TAG = "Main_Activity";
    private final int Begin = 1;
    private Handler mHandler;
    private ProgressDialog progressDialog;

    /**
     * Only the language code is compared with "zh", so any Chinese region counts as Chinese.
     */
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (locale.getLanguage().equals(new Locale("zh", "", "").getLanguage())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 设置里系统语言环境
     */

    private void  languagecChoice(boolean ischina){
        // When ischina is false, the current configuration is written back unchanged.
        Log.i(TAG, "isZh: " + ischina);
        Configuration config = getResources().getConfiguration();
        Resources resources = getResources();
        if(ischina) {
            config.locale = Locale.CHINESE;
        }
        DisplayMetrics dm = resources.getDisplayMetrics();
        resources.updateConfiguration(config, dm);
    }



    public Main_Activity() {
        // Begin posts a second, delayed runnable, so the menu opens SPLASH_DISPLAY_LENGHT ms after
        // the message is handled.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Begin:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), MainMenu_Activtiy.class);
                                startActivity(intent);
                                // Finishing removes the splash, so pressing back from the menu
                                // does not return here.
                                finish();
                            }
                        }, SPLASH_DISPLAY_LENGHT);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();
        MyOpenHelper db_Helper = new MyOpenHelper(this, "talravik.db", null, 14);
        SQLiteDatabase database = db_Helper.getReadableDatabase();
        SharedPreferences sp = getSharedPreferences("configuration", MODE_PRIVATE);
        // This default table name is used when no name has been stored yet.
        String tablename = sp.getString("tablename", "sinee_em730_v100_b00_russian");

        // A stored table name of talravik_em760_v103_b00 is always replaced by the russian table name
        // before any lookup.
        if (tablename.equals("talravik_em760_v103_b00")) {
            tablename = "sinee_em730_v100_b00_russian";
        }
        ImageView startupPicture = (ImageView) findViewById(R.id.im_startupPicture);
        startupPicture.setBackgroundResource(R.drawable.im_bootanimation);

        /**
         * 修改系统语言环境
         */
        languagecChoice(this.isZh());


        // The table is filled only when SQLUtils reports it has no rows.
        boolean isNull = SQLUtils.tableIsNull(database, tablename);
        if (isNull) {

            InputStream is = null;
            if(isZh()){
                is = getResources().openRawResource(R.raw.talravik_em760_v103_b00);
                tablename="sinee_em730_v100_b00_russian";

            }else{
                is = getResources().openRawResource(R.raw.sinee_em730_v100_b00_russian);
                tablename="sinee_em730_v100_b00_russian";
            }
            // The table is created first when it does not exist, so initTable has a target.
            if (!SQLUtils.tableIsExist(database, "sinee_em730_v100_b00_russian")) {
                SQLUtils.creatTable(database, "sinee_em730_v100_b00_russian");
            }
            // A failed import only shows a toast; startup then continues to the menu as usual.
            try {
                SQLUtils.initTable(this, is, database, tablename);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.CreateDatabaseFailed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
        boolean isCreating = SQLUtils.isDBIsCreating();
        if (isCreating) {//正在创建数据库
            showProgressDialog();
        } else {
            mHandler.sendEmptyMessage(Begin);
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(Main_Activity.this);
        progressDialog.setTitle(getString(R.string.UpdatingData) + "，" + getString(R.string.PleaseWait));
        progressDialog.setMessage(getString(R.string.Updating) + "......");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 5 ms until SQLUtils clears its creating flag.
                while (SQLUtils.isDBIsCreating()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the dialog closes, Begin goes through mHandler so the delayed launch runs
                // as in the normal path.
                progressDialog.cancel();
                mHandler.sendEmptyMessage(Begin);
            }
        }).start();
    }
}
