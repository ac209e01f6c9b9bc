/*
 * Lets the user change a camera's password. onCreate sets up the toolbar's OK and Cancel buttons
 * and finds the camera and device record in InitCamActivity's shared lists by the UUID and UID
 * extras. OK runs submitPasswordChange, which checks the fields in a fixed order and stops at the
 * first failure with a dialog. When all checks pass, it sends the change on channel 0 if a camera
 * was found and returns the new password to the caller. isMeetPwdRule is a separate static
 * letter-and-digit test.
 */
package com.tutk.Kalay.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.upCam.Connect.R;

public class SecurityPasswordActivity extends Activity {

    private EditText  oldPwd_edit,newPwd_edit,pwdconfirm_edit;
    private TextView contentText;
    private MyCamera camera;
    private DeviceInfo deviceInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_pwd);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.bar_text);
        toolbarTitle.setText(getText(R.string.txtSecuritySetting));

        // OK and Cancel live in the toolbar layout, so they are looked up under toolbar rather
        // than the activity's content.
        Button saveBtn = toolbar.findViewById(R.id.bar_right_btn);
        Button cancelBtn = toolbar.findViewById(R.id.bar_left_btn);

        saveBtn.setText(getString(R.string.ok));
        saveBtn.setTextColor(Color.WHITE);
        saveBtn.setVisibility(View.VISIBLE);

        cancelBtn.setText(getString(R.string.cancel));
        cancelBtn.setTextColor(Color.WHITE);
        cancelBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(saveClickListener);
        cancelBtn.setOnClickListener(cancelClickListener);
        oldPwd_edit = findViewById(R.id.edtOldPwd);
        newPwd_edit = findViewById(R.id.edtNewPwd);
        pwdconfirm_edit = findViewById(R.id.edtConfirmPwd);
        contentText = findViewById(R.id.content_tv);
        contentText.setText(getString(R.string.Security_content));

        // The camera and the device are looked up separately. Either one may stay null if no entry
        // matches both IDs; without the device there is no old password to check, so the screen closes.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        for (MyCamera mCamera : InitCamActivity.CameraList) {
            if (uuid.equalsIgnoreCase(mCamera.getUUID())
                    && uid.equalsIgnoreCase(mCamera.getUID())) {
                camera = mCamera;
                break;
            }
        }
        for (DeviceInfo mInfo : InitCamActivity.DeviceList) {
            if (uuid.equalsIgnoreCase(mInfo.UUID)
                    && uid.equalsIgnoreCase(mInfo.UID)) {
                deviceInfo = mInfo;
                break;
            }
        }
        if (deviceInfo == null) {
            finish();
            return;
        }


    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            submitPasswordChange();
        }
    };

    private void submitPasswordChange() {
        String oldPwd = oldPwd_edit.getText().toString();
        String newPwd = newPwd_edit.getText().toString();
        String confirmPwd = pwdconfirm_edit.getText().toString();

        // Each field must be 5 to 15 characters inclusive: "ab12c" (5) passes, while "ab12" (4) or
        // a 16-character entry fails before any other check.
        if (oldPwd.length() < 5 || oldPwd.length() > 15  || newPwd.length() < 5 || newPwd.length() > 15
                || confirmPwd.length() < 5 || confirmPwd.length() > 15) {
            AlertDialog dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getText(R.string.password_must_length).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }

        // The old password is compared with the stored view password ignoring case, so "Abc123"
        // matches a stored "abc123".
        if (!oldPwd.equalsIgnoreCase(deviceInfo.View_Password)) {
            AlertDialog dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }

        // This comparison is case-sensitive, so "abc123" and "ABC123" do not confirm each other.
        if (!newPwd.equals(confirmPwd)) {
            AlertDialog dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }

        // Sameness also ignores case, so changing "abc123" to "ABC123" is refused.
        if (oldPwd.equalsIgnoreCase(newPwd)) {
            AlertDialog dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getText(R.string.tips_old_password_is_sametonewpwd).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }
        // The loop counts ASCII letters and digits and stops at the first forbidden character; for
        // "ab1#2" it counts a, b and 1, then breaks on '#'.
        boolean isValidString = true;
        int letterCount = 0;
        int digitCount = 0;
        for (int i = 0; i < newPwd.length(); i++) {
            String str = String.valueOf(newPwd.charAt(i));
            if (str.matches("[a-zA-Z]")) {
                letterCount++;
            }else if (str.matches("[0-9]")) {
                digitCount++;
            }
            // 非法字符，含空格
            String specialChars = "/%\"#&=+'()\\ ";
            // Each character is tested as a one-character string against the forbidden set, which
            // holds a space, quotes, slashes, parentheses and a few symbols.
            if (specialChars.contains(str)) {
                isValidString = false;

                break;
            }
        }

        if (!isValidString) {
            AlertDialog dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getText(R.string.password_cannot_contain).toString(), getText(R.string.ok).toString());
            // This is the only dialog here that cannot be dismissed by touching outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }

        // Both counts must be nonzero: "abcdef" and "123456" fail while "abc123" passes, and
        // non-ASCII letters are not counted.
        if (letterCount == 0 || digitCount == 0) {
            AlertDialog dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, getText(R.string.password_must_contain).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }

        // camera may be null even though deviceInfo is set; then no request is sent, but the
        // result below is still returned.
        if (camera != null) {
            camera.sendIOCtrl(0,
                    AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPwd, newPwd));
        }

        // The caller reads the new password from the "new" extra with RESULT_OK, whether or not a
        // request went out.
        Intent data = new Intent();
        data.putExtra("new", newPwd);
        setResult(RESULT_OK,data);

        finish();
    }

    /**
     * Cancel closes with RESULT_CANCELED and sends nothing to the camera.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    // 必须数字和英文同时存在
    public static boolean isMeetPwdRule(String passWord) {
        // Uses Character.isDigit and Character.isLetter, so non-ASCII letters and digits count,
        // unlike the regex checks in submitPasswordChange. For example, "abc1" returns true at
        // index 3, while "" or "abcd" reach the final false.
        boolean hasDigit = false, hasLetter = false;

        for (int i = 0; i < passWord.length(); i++) {
            if (Character.isDigit(passWord.charAt(i)))
                hasDigit = true;
            if (Character.isLetter(passWord.charAt(i)))
                hasLetter = true;

            // Returns as soon as both kinds have been seen, so the rest of the string is not read.
            if (hasDigit && hasLetter)
                return true;
        }

        return false;
    }
}
