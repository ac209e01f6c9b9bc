/*
 * Lets the user switch push notifications on or off for one device and pick a notification
 * interval for it, both stored per device UID in shared preferences. Choosing an interval
 * registers pushListener with the HTTP client, shows a progress dialog with a 60-second timeout
 * and asks the push helper to map or unmap the device. The listener's response then dismisses the
 * dialog and shows a success or retry message. The spinner's first selection callback, which fires
 * during setup, is only saved and starts no request.
 */
package com.tutk.P2PCam264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvedor.push.GoogleFcmPush;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import http.HttpClient;

import java.util.Timer;
import java.util.TimerTask;

import push.TPNSListener;

public class setNotiInterval extends Activity {
    private Spinner intervalSpinner;
    private Switch pushSwitch;
    private LinearLayout intervalLayout;
    private String devUid;
    /**
     * True until the first onItemSelected call has been saved; it stops a request from being sent
     * for the selection restored at startup.
     */
    private boolean firstSelection = true;
    private Timer timer;
    private TimerTask timerTask;
    ProgressDialog progressDialog;

    /**
     * Both outcomes cancel the pending timeout first, then dismiss the progress dialog and post a
     * success or failure dialog to the UI thread.
     */
    private void onMappingResult(boolean result) {
        if (result){
            cancelTimeout();
            progressDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new Custom_Ok_Dialog(setNotiInterval.this, getString(R.string.mapping_success), getString(R.string.ok));
                    dialog.setCanceledOnTouchOutside(true); // Sets whether this dialog is canceled when touched outside the window's bounds. If setting to true, the dialog is set to be cancelable if not already set.
                    dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dialog.show();
                }
            });
        }
        else {
            cancelTimeout();
            progressDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = getString(R.string.tips_preset_failed) + "\n" +
                            getString(R.string.tips_please_retry);
                    AlertDialog dialog = new Custom_Ok_Dialog(setNotiInterval.this, text, getString(R.string.ok));
                    dialog.setCanceledOnTouchOutside(true); // Sets whether this dialog is canceled when touched outside the window's bounds. If setting to true, the dialog is set to be cancelable if not already set.
                    dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Maps spinner positions 1 to 5 to 1, 3, 5, 10 and 30 minutes in seconds; for example,
     * position 4 gives 600. Position 0 and any other value give 0.
     */
    private int getIntervalSeconds(int pos){
        int ret = 0;

        switch (pos) {
            case 1: ret = 1*60; break;
            case 2: ret = 3*60; break;
            case 3: ret = 5*60; break;
            case 4: ret = 10*60; break;
            case 5: ret = 30*60; break;
        };

        return ret;
    }

    /**
     * Registers the listener before starting the request so that the response can reach
     * onMappingResult. Position 6 unmaps the device and passes 0 seconds, since getIntervalSeconds
     * has no case for it; every other position maps with its interval.
     */
    private void doIntervalWork(int pos) {
        LogUtils.I("setNotiInterval", "doIntervalWork position = " + pos);

        HttpClient.getInstance(this).registTPNSListener(pushListener);
        progressDialog = ProgressDialog.show(this, "", "Please wait...",true);
        startTimeout(60 * 1000, progressDialog);

        int seconds = getIntervalSeconds(pos);

        if (6 == pos){
            GoogleFcmPush.unmapping(this, devUid, seconds);
        }
        else {
            GoogleFcmPush.mapping(this, devUid, seconds);
        }
    }

    /**
     * Reads the per-device switch state from the 'Open PushServer' file, defaulting to off for an
     * unknown UID.
     */
    private boolean getPushServerEnabled(String uid) {
        SharedPreferences shared = getSharedPreferences("Open PushServer", Context.MODE_PRIVATE);
        boolean enabled = shared.getBoolean(uid, false);

        return enabled;
    }

    /**
     * Stores under devUid, so onCreate must have read the extra before this runs.
     */
    private void setPushServerOpen(boolean bOpen) {
        SharedPreferences shared = getSharedPreferences("Open PushServer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(devUid, bOpen).commit();
    }

    /*
    Interval spinner初始化值
     */
    private void initInternalSelect() {
        SharedPreferences shared = getSharedPreferences("Interval", Context.MODE_PRIVATE);
        // Without a UID the spinner keeps its default first entry; otherwise the saved position is
        // restored, defaulting to 0.
        if (devUid != null) {
            int position = shared.getInt(devUid, 0);
            intervalSpinner.setSelection(position);
        }
    }

    /*
    保存选择的Interval值
     */
    private void saveSelectInternal(int position){
        SharedPreferences shared = getSharedPreferences("Interval", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(devUid, position).commit();
        // Clearing the flag here makes every later user selection call doIntervalWork.
        firstSelection = false;
    }

    private void setupSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.event_interval, R.layout.myspinner_title);

        adapter.setDropDownViewResource(R.layout.myspinner);
        intervalSpinner.setAdapter(adapter);

        // The selection is restored before the listener is attached; the spinner still reports one
        // selection after layout, and firstSelection absorbs it.
        initInternalSelect();

        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Work runs before the position is saved, so a user's choice is both sent and
                // remembered, while the initial callback is only remembered.
                if (firstSelection == false) {
                    doIntervalWork(position);
                }
                saveSelectInternal(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Replaces any running timeout. When it fires on the timer's thread, it clears the timer
     * fields and dismisses the given dialog without showing a result.
     */
    private void startTimeout(int timeoutMillis, final ProgressDialog dialog) {
        cancelTimeout();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                cancelTimeout();
                dialog.dismiss();
            }
        };
        timer.schedule(timerTask, timeoutMillis);
    }

    private void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Runs on every cancel, including when the timeout fires or a result arrives.
        NewMultiViewActivity.initPushState();
    }

    private TPNSListener pushListener = new TPNSListener() {
        @Override
        public void httpResponse(boolean isSucc, int type) {
            LogUtils.I("setNotiInterval", "TPNSListener isSuccess = "+ isSucc + ", type = " + type);
            // Only types 1 and 2 are handled as mapping responses; other types are logged and
            // ignored.
            switch (type){
                case 1:
                case 2:{
                    onMappingResult(isSucc);
                }break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_setting);

        // Keeps the screen on while this screen is shown, including during the wait of up to 60
        // seconds.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar bar       = (Toolbar) findViewById(R.id.toolbar);
        TextView txtName = (TextView) bar.findViewById(R.id.bar_text);

        txtName.setText(getText(R.string.push_notification_mode));

        Intent intent = getIntent();
        // Device UID passed by the caller; it keys both the switch and the interval preferences.
        devUid = intent.getStringExtra("dev_uid");

        intervalSpinner = (Spinner) findViewById(R.id.spNotiInterval);
        pushSwitch = (Switch) findViewById(R.id.swMain);

        boolean checked = getPushServerEnabled(devUid);
        pushSwitch.setChecked(checked);

        intervalLayout = (LinearLayout) findViewById(R.id.layoutNotiInterval);
        // Tapping anywhere on the row opens the spinner's dropdown.
        intervalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intervalSpinner.performClick();
            }
        });

        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch only saves its state locally; it sends nothing to the push server
                // here.
                setPushServerOpen(isChecked);
            }
        });

        setupSpinner();
    }

    @Override
    protected void onDestroy() {
        // Passes null to registTPNSListener when leaving, replacing the listener registered in
        // doIntervalWork.
        HttpClient.getInstance(this).registTPNSListener(null);
        super.onDestroy();
    }
}
