/*
 * Finds the DeviceInfo in InitCamActivity.DeviceList by the UUID and UID extras, but fills the
 * form from the nickname and view_pwd extras. Saving validates the form, writes the entry and the
 * database row, and sets the change flags. The flags are reported only when the screen is left
 * through finishWithResult (back arrow, system back or save). Sub-screens get the same UID and
 * UUID through deviceIntent, and only the password screen returns a result, which is saved at
 * once.
 */
package com.tutk.P2PCam264;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.Kalay.settings.HotShareActivity;
import com.tutk.Kalay.settings.SecurityPasswordActivity;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.upCam.Connect.R;

import general.DatabaseManager;

/**
 * A camera's settings, opened from its row on the home screen: its name and view password, delete
 * (result 1), and the device password, push interval and hotspot share screens. Leaving after a
 * change returns result 5, with PWDChange when the password changed; the DeviceInfo is changed in
 * place and in the database.
 */
public class EditDeviceActivity extends Activity implements View.OnClickListener {

    /**
     * The only request code onActivityResult checks.
     */
    private static final int REQUEST_CODE_SECURITY_PASSWORD = 1;

    private String devUid;
    private String devUuid;
    private DeviceInfo deviceInfo;
    private EditText edtNickName;
    private EditText edtSecurityCode;
    /**
     * Set by saveDevice; it decides whether finishWithResult sets a result at all.
     */
    private boolean isDataChanged = false;
    /**
     * Stays true once set, even if a later save restores the old password.
     */
    private boolean isPwdChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.bar_text);
        toolbarTitle.setText(getText(R.string.txt_more_set));
        toolbar.findViewById(R.id.bar_btn).setOnClickListener(this);
        toolbar.findViewById(R.id.bar_right_imgBtn).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        devUid = extras.getString("dev_uid");
        devUuid = extras.getString("dev_uuid");
        // A match needs both UUID and UID, ignoring case; if nothing matches, deviceInfo stays
        // null.
        for (DeviceInfo info : InitCamActivity.DeviceList) {
            if (devUuid.equalsIgnoreCase(info.UUID) && devUid.equalsIgnoreCase(info.UID)) {
                deviceInfo = info;
                break;
            }
        }

        edtNickName = findViewById(R.id.edtNickName);
        edtSecurityCode = findViewById(R.id.edtSecurityCode);
        // The form starts from the caller's extras rather than from the matched entry.
        edtNickName.setText(extras.getString("dev_nickname"));
        edtSecurityCode.setText(extras.getString("view_pwd"));

        findViewById(R.id.btnSecurityPwd).setOnClickListener(this);
        findViewById(R.id.btnNotiInterval).setOnClickListener(this);
        findViewById(R.id.btnHotShare).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_btn:
                // The back arrow leaves without saving the form but still reports earlier saves.
                finishWithResult();
                break;
            case R.id.bar_right_imgBtn:
                save();
                break;
            case R.id.btnSecurityPwd:
                // This is the only sub-screen started for a result; the other two are started
                // without one.
                startActivityForResult(deviceIntent(SecurityPasswordActivity.class), REQUEST_CODE_SECURITY_PASSWORD);
                break;
            case R.id.btnNotiInterval:
                startActivity(deviceIntent(setNotiInterval.class));
                break;
            case R.id.btnHotShare:
                startActivity(deviceIntent(HotShareActivity.class));
                break;
            case R.id.btnDelete:
                confirmDelete();
                break;
        }
    }

    private Intent deviceIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("dev_uid", devUid);
        intent.putExtra("dev_uuid", devUuid);
        return intent;
    }

    private void save() {
        // The nickname is trimmed but the password is kept as typed, so spaces count in it.
        String nickname = edtNickName.getText().toString().trim();
        String password = edtSecurityCode.getText().toString();
        // An empty field shows an alert, keeps the screen open and saves nothing; for example, a
        // nickname of "  " trims to empty.
        if (nickname.length() == 0) {
            showAlert(R.string.tips_camera_name);
            return;
        }
        if (password.length() == 0) {
            showAlert(R.string.tips_dev_security_code);
            return;
        }
        saveDevice(nickname, password);
        finishWithResult();
    }

    private void saveDevice(String nickname, String password) {
        // Compared before the overwrite, so a change is detected against the last saved value.
        if (!password.equals(deviceInfo.View_Password)) {
            isPwdChanged = true;
        }
        deviceInfo.NickName = nickname;
        deviceInfo.View_Password = password;
        // The database row is found by UID and keeps the entry's current view account.
        new DatabaseManager(this).updateDeviceInfoByUID(devUid, nickname, deviceInfo.View_Account, password);
        isDataChanged = true;
    }

    private void showAlert(int textId) {
        AlertDialog dialog = new Custom_Ok_Dialog(this, getText(textId).toString(), getText(R.string.ok).toString());
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        dialog.show();
    }

    private void confirmDelete() {
        // The delete itself is left to the caller. This screen only returns the delete result with
        // the UUID and UID, and earlier edits are not reported with it.
        final Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(this, null,
                getText(R.string.tips_remove_camera_confirm).toString(),
                null, getText(R.string.cancel).toString(),
                getText(R.string.ok).toString(), false, false);
        dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
            @Override
            public void left_click() {
                dialog.dismiss();
            }

            @Override
            public void right_click() {
                dialog.dismiss();
                Intent data = new Intent();
                data.putExtra("dev_uuid", devUuid);
                data.putExtra("dev_uid", devUid);
                setResult(NewMultiViewActivity.REQUEST_CODE_CAMERA_EDIT_DELETE_OK, data);
                finish();
            }
        });
        dialog.show();
    }

    /** The camera's own password was changed: it is the view password from now on. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SECURITY_PASSWORD && resultCode == RESULT_OK) {
            // The new password fills the form and is saved at once with the entry's stored
            // nickname, not the typed one, so it is kept even if the user leaves without tapping
            // save.
            String newPwd = data.getStringExtra("new");
            edtSecurityCode.setText(newPwd);
            saveDevice(deviceInfo.NickName, newPwd);
        }
    }

    @Override
    public void onBackPressed() {
        // System back reports earlier saves the same way the back arrow does.
        finishWithResult();
    }

    private void finishWithResult() {
        // Without a save no result is set, so the caller receives RESULT_CANCELED.
        if (isDataChanged) {
            Intent data = new Intent();
            // Lets the caller tell a password change apart from a rename.
            data.putExtra("PWDChange", isPwdChanged);
            data.putExtra("dev_uuid", devUuid);
            data.putExtra("dev_uid", devUid);
            setResult(NewMultiViewActivity.REQUEST_CODE_CAMERA_EDIT_DATA_OK, data);
        }
        finish();
    }
}
