/*
 * Makes the user set a new device password before the camera is stored and returned to the caller.
 * The camera is taken from AddDeviceActivity.mCamera, and the device and Wi-Fi details come from
 * the intent extras. Save validates the input, sends a set-password request, disables the button
 * and starts a 60-second timeout. When the camera answers, receiveIOCtrlData stores the device
 * with the new password and finishWithResult returns RESULT_OK. Skip stores it with the old
 * password instead. The toolbar back button and a dialog choice of 0 return RESULT_CANCELED, and
 * the timeout disconnects the camera and shows a dialog.
 */
package addition.TUTK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.MyCamera;
import com.upCam.Connect.R;

import general.DatabaseManager;

import java.util.Timer;
import java.util.TimerTask;

public class ForciblePwdChangingActivity extends Activity implements IRegisterIOTCListener, Custom_Ok_Dialog.DialogListener {
    /**
     * Shared with AddDeviceActivity through its static field; this screen never creates or
     * connects the camera itself.
     */
    private MyCamera mCamera;
    /**
     * Set only after a valid password is sent, so it stays null when nothing is pending; onDestroy
     * checks for that.
     */
    private TimerTask timeOutTask;
    /**
     * Created while the activity is being built, so the runnables posted by finishWithResult run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Timer timer = new Timer();
    private ImageButton saveBtn;
    private ImageButton backBtn;
    private EditText edtNewPwd, edtConfirmPwd;
    private LinearLayout layoutMask;
    /**
     * These keep their empty defaults only when there are no extras at all; with extras, a missing
     * key gives null from Bundle.getString.
     */
    private String oldPwd = "", devName = "", devUID = "", wifiPwd = "", wifiSSID = "";
    /**
     * Bundle.getInt gives 0 for a missing key, which matches these defaults.
     */
    private int wifiEnc = 0, quality = 0 , cam_channel = 0;

    private Button skipBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forcible_pwd_changing);
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        ((TextView)toolbar.findViewById(R.id.bar_text)).setText(this.getText(R.string.txt_update_dev_pwd));

        saveBtn = (ImageButton) toolbar.findViewById(R.id.bar_right_imgBtn);
        saveBtn.setBackgroundResource(R.drawable.btn_check);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(saveListener);

        backBtn = (ImageButton) toolbar.findViewById(R.id.bar_btn);
        backBtn.setBackgroundResource(R.drawable.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(backListener);

        mCamera = AddDeviceActivity.mCamera;
        edtNewPwd = (EditText) findViewById(R.id.edtNewPwd);
        edtConfirmPwd = (EditText) findViewById(R.id.edtConfirmPwd);
        layoutMask = (LinearLayout) findViewById(R.id.layoutMask);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            devName = extras.getString("dev_nickname");
            devUID = extras.getString("dev_uid");
            wifiSSID = extras.getString("wifi_ssid");
            wifiPwd = extras.getString("wifi_password");
            wifiEnc = extras.getInt("wifi_enc");
            extras.getString("view_acc");
            oldPwd = extras.getString("view_pwd");
            quality = extras.getInt("video_quality");
            cam_channel = extras.getInt("camera_channel");
        }
        skipBtn = (Button) findViewById(R.id.skipbtn);
        skipBtn.setOnClickListener(skip_listener);
    }


    /**
     * Stores the device with the old password and returns it after 100 ms. It does not check the
     * session or the input fields.
     */
    private View.OnClickListener skip_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DatabaseManager manager = new DatabaseManager(ForciblePwdChangingActivity.this);
            // The account is always "admin"; the other literal arguments are passed exactly as
            // written.
            long id = manager.addDevice(
                    devName,devUID,"","","admin",
                    oldPwd	,3,0);

            finishWithResult(id,100, oldPwd);
        }
    };

    /**
     * Cancels without storing anything or contacting the camera.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();

        }
    };

    /**
     * Posts the result after delay_ms. The keys mirror the incoming extras, so the caller reads
     * the same names it sent. view_acc is always "admin" and view_pwd is newPwd. For example, skip
     * passes 100 ms with the old password, and a successful response passes 1500 ms with the typed
     * password.
     */
    private void finishWithResult(final long db_id, int delay_ms, final String newPwd){
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putLong("db_id", db_id);
                bundle.putString("dev_nickname", devName);
                bundle.putString("dev_uid", devUID);

                bundle.putString("wifi_ssid", wifiSSID);
                bundle.putString("wifi_password", wifiPwd);
                bundle.putInt("wifi_enc", wifiEnc);

                bundle.putString("view_acc", "admin");
                bundle.putString("view_pwd", newPwd);
                bundle.putInt("video_quality", quality);
                bundle.putInt("camera_channel", cam_channel);

                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                setResult(RESULT_OK, mIntent);
                finish();
                // The transition is applied after finish so that it animates this screen's exit.
                ForciblePwdChangingActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }, delay_ms);
    }

    private View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            submitNewPassword();
        }
    };

    private void submitNewPassword() {
        String strNewPwd = edtNewPwd.getText().toString();
        String strConfirmPwd = edtConfirmPwd.getText().toString();
        String strChar = "";
        Boolean special_flag = false, letter_flag = false, digit_flag = false, invalid_flag = false;
        // The session is checked before any validation, so a disconnected or missing camera shows
        // this error even when the typed password is invalid.
        if (mCamera == null || mCamera.isSessionConnected() == false) {
            AlertDialog sessionErrorDlg = new Custom_Ok_Dialog	(ForciblePwdChangingActivity.this,
                    this.getText(R.string.tips_failed_create_session).toString(),
                    this.getText(R.string.ok).toString(), 0);
            sessionErrorDlg.setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window's bounds.
            sessionErrorDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            sessionErrorDlg.show(); //动画淡入
            return;
        }

        // Classifies each character as letter, digit or other. The scan stops at the first
        // forbidden character.
        for (int i = 0; i < strNewPwd.length(); i++) {
            // Each character is turned into a one-character string so that String.matches and
            // String.contains can test it.
            strChar = String.valueOf(strNewPwd.charAt(i));
            // The class is ASCII only, so a letter such as "é" counts as special rather than as a
            // letter.
            if (strChar.matches("[a-zA-Z]"))
                letter_flag = true;
            else if (strChar.matches("[0-9]"))
                digit_flag = true;
            else
                special_flag = true;
            // characters that are not allowed in the device password
            String specialChars = "/%\"#&=+\'()\\ ";
            // This runs after classification, so a forbidden character also sets special_flag.
            // invalid_flag is checked first below.
            if(specialChars.contains(strChar)){
                invalid_flag = true;
                break;
            }
        }
        // Checks run in order: forbidden characters, length 5 to 15 inclusive, two of the three
        // classes, confirmation. The confirmation must match exactly, so "Abc12" does not match
        // "abc12". The password is sent as typed in the first field.
        if(invalid_flag){
            AlertDialog passwordErrorDlg = new Custom_Ok_Dialog	(ForciblePwdChangingActivity.this,
                    this.getText(R.string.password_cannot_contain).toString(),
                    this.getText(R.string.ok).toString());
            passwordErrorDlg.setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window's bounds.
            passwordErrorDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            passwordErrorDlg.show(); //动画淡入
        }
        else if(strNewPwd.length() < 5 || strNewPwd.length() > 15) {
            AlertDialog passwordErrorDlg = new Custom_Ok_Dialog	(ForciblePwdChangingActivity.this,
                    this.getText(R.string.password_must_length).toString(),
                    this.getText(R.string.ok).toString());
            passwordErrorDlg.setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window's bounds.
            passwordErrorDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            passwordErrorDlg.show(); //动画淡入
        }
        else if(!((letter_flag&&digit_flag)||(letter_flag&&special_flag)||(digit_flag&&special_flag))){
            AlertDialog passwordErrorDlg = new Custom_Ok_Dialog	(ForciblePwdChangingActivity.this,
                    this.getText(R.string.password_must_contain).toString(),
                    this.getText(R.string.ok).toString());
            passwordErrorDlg.setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window's bounds.
            passwordErrorDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            passwordErrorDlg.show(); //动画淡入
        }
        else if (!strNewPwd.equals(strConfirmPwd)) {
            AlertDialog passwordErrorDlg = new Custom_Ok_Dialog	(ForciblePwdChangingActivity.this,
                    this.getText(R.string.tips_new_passwords_do_not_match).toString(),
                    this.getText(R.string.ok).toString());
            passwordErrorDlg.setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window's bounds.
            passwordErrorDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            passwordErrorDlg.show(); //动画淡入
        } else {
            // Sent on channel 0 with the old and new password.
            if (mCamera != null) {
                mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPwd	, strNewPwd));
            }
            // The save button is disabled and the mask shown so the request is not sent a second
            // time while a response is awaited.
            saveBtn.setEnabled(false);
            layoutMask.setVisibility(View.VISIBLE);
            //將鍵盤收起
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ForciblePwdChangingActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Runs on the Timer's thread, so the dialog is posted to the UI thread. The camera is
            // disconnected and this listener dropped first, so a late response is no longer
            // handled here.
            timeOutTask = new TimerTask() {
                public void run() {
                    if (mCamera != null) {
                        mCamera.disconnect();
                        mCamera.unregisterIOTCListener(ForciblePwdChangingActivity.this	);
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog TimeoutDlg = new Custom_Ok_Dialog	(ForciblePwdChangingActivity.this	,
                                    ForciblePwdChangingActivity.this	.getText(R.string.tips_change_pwd_timeout).toString(),
                                    ForciblePwdChangingActivity.this	.getText(R.string.ok).toString(), 0);
                            TimeoutDlg.setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window's bounds.
                            TimeoutDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                            TimeoutDlg.show(); //动画淡入
                        }
                    });
                }
            };
            // 60000 ms is 60 s. It runs on while the screen is in the background; onDestroy cancels it.
            timer.schedule(timeOutTask, 60000L);// 60s
        }
    }

    /**
     * The back key is not passed to super; all other keys are. The screen is left through the
     * toolbar back button, skip, a result, or a dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:// 繼續 pass 其他事件給 Activity
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCamera != null) {
            // Kept until the screen closes, so a response arriving while it is in the background
            // is still handled; onResume's registration adds it only once.
            mCamera.unregisterIOTCListener(this);
        }
        // Cancelling stops a pending timeout from disconnecting the camera and opening a dialog
        // after this screen is gone.
        if (timeOutTask != null)
            timeOutTask.cancel();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            mCamera.registerIOTCListener(this);
        }
        // Registered on each resume so that dialog buttons call this screen's click.
        Custom_Ok_Dialog.registDialogListener(this);
    }

    /**
     * This and the other empty callbacks exist only to satisfy IRegisterIOTCListener;
     * receiveIOCtrlData is the only one that acts.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int type, byte[] data) {
        // Compared by reference, so callbacks from any other camera object are ignored.
        if (camera == mCamera) {
            switch (type) {
                // The response payload is not read; receiving this type is treated as success.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
                    // Posted to the UI thread because it shows a toast and reads the EditText.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ForciblePwdChangingActivity.this,
                                    ForciblePwdChangingActivity.this.getText(R.string.tips_modify_security_code_ok).toString(),
                                    Toast.LENGTH_SHORT).show();

                            // The password is read from the first field again at response time,
                            // not from a copy of the value that was sent.
                            String strNewPwd = edtNewPwd.getText().toString();
                            DatabaseManager manager = new DatabaseManager(ForciblePwdChangingActivity.this);
                            long id = manager.addDevice(
                                    devName,devUID,"","","admin",
                                    strNewPwd	,3,0);

                            // The 1500 ms delay keeps the screen open while the short toast is
                            // showing.
                            finishWithResult(id,1500, strNewPwd);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean isListening) {

    }

    @Override
    public void retStartChannel(Camera camera, int channel, int result) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int result) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int result) {

    }

    @Override
    public void click(int which) {
        // Only a choice of 0 cancels and closes; any other value leaves the screen open.
        if (which == 0) {
            setResult(RESULT_CANCELED);
            finish();
            ForciblePwdChangingActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        }
    }
}
