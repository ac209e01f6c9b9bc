/*
 * Runs one device Wi-Fi setup pass and reports how the user ended it. onCreate reads the device
 * and Wi-Fi credentials from the launching intent, hands them to an EasyWiFiSetting, and calls
 * startSetWiFi at once. onPause unregisters its IOTC listener and stops its handler, and onResume
 * does not restart them. While this screen is in front it is the Custom_Ok_Dialog listener, and
 * the button the user picks becomes the result returned to the caller.
 */
package addition.TUTK;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.upCam.Connect.R;

import general.EasyWiFiSetting;

public class AddDeviceCheckActivity extends Activity implements Custom_Ok_Dialog.DialogListener {
    private EasyWiFiSetting wifiSetting;

    private String deviceName;
    private String deviceUid;
    private String devicePwd;
    private String apSsid;
    private String apPwd;
    private String wifiSsid;
    private String wifiPwd;

    @Override
    public void click(int which) {
        // A choice of 0 returns AddDeviceActivity.RESP_CODE_RECONNECT and any other value returns
        // RESULT_CANCELED; both cases finish the screen.
        if(which == 0) {
            setResult(AddDeviceActivity.RESP_CODE_RECONNECT);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_device_check_wifi_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.bar_text)).setText(this.getText(R.string.dialog_AddCamera));

        Intent intent = this.getIntent();
        deviceName = intent.getStringExtra("name");
        deviceUid = intent.getStringExtra("uid");
        devicePwd = intent.getStringExtra("pwd");
        wifiSsid = intent.getStringExtra("ssid");
        wifiPwd = intent.getStringExtra("wifi_pwd");
        apSsid = intent.getStringExtra("ap");
        apPwd = intent.getStringExtra("ap_pwd");

        // The activity is passed as both of the first two arguments, and the remaining strings
        // follow in a different order from the one in which they were read.
        wifiSetting = new EasyWiFiSetting(AddDeviceCheckActivity.this, AddDeviceCheckActivity.this,
                deviceName, deviceUid, devicePwd, apSsid, apPwd, wifiSsid, wifiPwd);
        wifiSetting.startSetWiFi();

    }

    @Override
    protected void onPause() {
        super.onPause();
        wifiSetting.unregisterIOTCListener();
        wifiSetting.stopHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered again on every resume, so dialog clicks reach this activity's
        // click while it is in front.
        Custom_Ok_Dialog.registDialogListener(this);
    }


}
