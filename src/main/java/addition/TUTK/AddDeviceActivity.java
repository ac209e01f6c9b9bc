/*
 * Adds a camera in one of two ways. In the wired path the user types a UID and security code. In
 * the wireless path the phone joins the camera's own hotspot, finds the camera's UID by LAN search
 * and hands it the home Wi-Fi credentials. Wired: onClick runs checkWiredInputs, then builds the
 * static mCamera on a background thread, and receiveChannelInfo posts message 10 once the channel
 * connects. Wireless: connectWifi joins the hotspot, ConnectionChangeReceiver waits for that SSID,
 * SearchLanThread posts message 20, and the handler creates the camera, sends the set-Wi-Fi
 * request and posts message 10 ten seconds later. Message 10 calls finishAdd, which either opens
 * the forced password screen when the view password is still the default, or saves the device and
 * returns a result bundle. The fields uid, viewPwd, wifiSsid, wifiPassword and cipherType are
 * shared by the UI thread, the search thread and the camera callbacks.
 */
package addition.TUTK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.Kalay.NFC.NFCAddDeviceActivity;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.tutk.P2PCam264.DELUX.SelectAPActivity;
import com.tutk.P2PCam264.DeviceOnCloud.DeviceOnCloudClientInterface;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import general.DatabaseManager;
import general.ThreadTPNS;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IRegisterIOTCListener so that the camera built here can report session, channel and
 * IO-control events back to this screen, and DeviceOnCloudClientInterface for the error and upload
 * callbacks near the end.
 */
public class AddDeviceActivity extends Activity implements OnClickListener, IRegisterIOTCListener, DeviceOnCloudClientInterface {
    private ImageButton wiredButton;
    private ImageButton wirelessButton;

    private LinearLayout wiredLayout;
    private LinearLayout wirelessLayout;

    private EditText uidEdit;
    private EditText securityCodeEdit;
    private EditText nickNameEdit;

    private EditText apPwdEdit;
    private TextView apSsidText;

    private EditText wifiPwdEdit;
    private TextView ssidText;

    private EditText uidPwdEdit;

    private TextView wiredText;
    private TextView wirelessText;

    private LinearLayout errorLayout;
    private TextView errorText;


    private LinearLayout switchLayout;
    private ProgressDialog progressDialog;
    private ConnectionChangeReceiver connectionReceiver;

    /**
     * Static, so the last camera built here stays reachable from other classes after this screen
     * closes. It is rebuilt on each wired submit and on each message 20. onDestroy disconnects it
     * and removes this listener.
     */
    public static MyCamera mCamera;

    private ScrollView scrollView;
    /**
     * Serves as the view account name for every camera built here. It is also compared with
     * viewPwd to decide whether finishAdd forces a password change, so a camera added with the
     * password "admin" always goes through the change screen first.
     */
    public static final String defPwd = "admin";

    /**
     * The home network's scan entry, matched by SSID in onCreate or returned by the network
     * chooser.
     */
    private ScanResult scanResult;
    /**
     * The camera hotspot's scan entry from the hotspot chooser. While it is null, connectWifi
     * refuses to switch networks, and a scanned UID sends the user to the easy check screen
     * instead.
     */
    private ScanResult apScanResult;
    private WifiAdminUtil wifiAdmin;
    /**
     * The home network's cipher. finishAdd and message 20 map it to an integer: NOPASS 1, WEP 2,
     * WPA 3, and null or any other value 0.
     */
    private WifiConnect.WifiCipherType cipherType = null;
    /**
     * Used only when joining the camera hotspot with a password in connectWifi.
     */
    private WifiConnect.WifiCipherType apCipherType = null;

    // Activity return code
    public static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0; // Scan barcode to get UID
    public static final int REQUEST_CODE_SELECT_AP = 1; // Select WiFi
    public static final int REQUEST_CODE_CHECK_DEVICE = 2; // Force to check device pwd
    public static final int REQUEST_CODE_NFC = 3; // NFC read UID
    public static final int REQUEST_CODE_NFC_CONNECTING = 4; // NFC connect to ap
    public static final int REQUEST_CODE_SELECT_DEV_AP= 5; // Select device AP

    // Response codes
    public static final int RESP_CODE_SET_WIFI = 78;
    public static final int RESP_CODE_ADD = 79; // Add camera
    public static final int RESP_CODE_RECONNECT = 80; // Reconnect camera

    // Connect Mode
    public static final int ADD_DEVICE_FROM_CLOUD = 0; // Add from cloud
    public static final int ADD_DEVICE_FROM_WIRED = 1; // Add from wired
    public static final int ADD_DEVICE_FROM_WIRELESS = 2; // Add from wireless
    /**
     * Filled from the Wi-Fi scan in onCreate and searched there for the currently joined SSID.
     */
    List<ScanResult> wifiList = new ArrayList<ScanResult>();

    /**
     * The first part of a scanned code, set in onCreate. Being non-null also locks the UID field
     * and decides the wireless branch in onClick.
     */
    private String scanUid = null;
    private String apSsid = null; // Device AP ssid
    /**
     * An empty string means the hotspot is open, so connectWifi uses connectSpecificAP instead of
     * SSID plus password.
     */
    private String apPassword = "";
    private String viewPwd = ""; // Device view password
    private String wifiSsid = ""; // Home wifi ssid
    private String wifiPassword = ""; // Home wifi password
    /**
     * uid is the UID the camera is built with. The wired submit overwrites it from the text field,
     * and SearchLanThread overwrites it from the LAN reply. intentUid is only the preset value
     * passed in by the caller.
     */
    private String uid = "", intentUid = "";

    private boolean searching;

    private enum ConnectMode {WIRED, WIRELESS}
    /**
     * Starts as WIRED. It is forced to WIRELESS in onCreate when the scanned code names a hotspot.
     * receiveChannelInfo acts only in WIRED mode, so the wireless path depends on the timed
     * message 10 instead.
     */
    private ConnectMode mode = ConnectMode.WIRED;

    /**
     * Registered by connectWifi for connectivity broadcasts. It reacts only when the phone is
     * connected to the camera hotspot, so broadcasts about other networks are ignored.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both names have their double quotes removed, so a reported "\"Cam_AP\"" and a typed
            // Cam_AP compare equal.
            String connId = wifiAdmin.getSSID();
            if (connId.contains("\"")) connId = connId.replaceAll("\"", "");
            String cameraSsid = apSsid.contains("\"") ? apSsid.replaceAll("\"", "") : apSsid;
            boolean wifiNetInfoBool = false;
            // If the broadcast carries no network info, the flag stays false and nothing happens.
            NetworkInfo wifiNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (wifiNetInfo != null)
                wifiNetInfoBool = wifiNetInfo.getState() == NetworkInfo.State.CONNECTED;
            if (wifiNetInfoBool && connId.equals(cameraSsid)) {
                // The final check is made against the hotspot's own scan entry, on top of the name
                // match.
                if (wifiAdmin.isConnect(apScanResult)) {
                    onWifiConnected();
                }
            }
        }
    }

    // Searches the LAN for the device UID after joining the device AP
    private class SearchLanThread extends Thread
    {
        /**
         * Makes up to four LAN searches, two seconds apart, so it gives up after about eight
         * seconds. The first reply whose UID is non-empty wins, and message 20 hands it to the
         * handler.
         */
        public void run()
        {
            super.run();

            // Cleared first, so an earlier UID is never reused if the search finds nothing.
            uid = "";
            for (int i = 0; i < 4; i++)
            {
                st_LanSearchInfo[] info = Camera.SearchLAN();
                if (info != null && info.length > 0)
                {
                    for (st_LanSearchInfo st_lanSearchInfo : info)
                    {
                        // The UID arrives as a fixed-size byte array. trim() removes the trailing
                        // NUL padding, because String.trim drops every leading or trailing
                        // character at or below U+0020.
                        uid = new String(st_lanSearchInfo.UID).trim();
                        if(uid != null && uid.equals("") == false)
                        {
                            searching = false;

                            Message msg = handler.obtainMessage();
                            msg.what = 20;

                            handler.sendMessage(msg);
                            return;
                        }
                    }
                }

                try
                {
                    // An interrupt only logs and the loop goes on, so the thread always runs until
                    // a UID is found or all four tries are used.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // No camera answered on the hotspot: the wait ends with a message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(AddDeviceActivity.this, getString(R.string.tips_please_check_dev), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Unregisters before searching, so that later connectivity broadcasts for the same hotspot
     * cannot start a second search thread. If the receiver is already unregistered, the
     * IllegalArgumentException is logged and ignored. The field keeps its reference, and
     * onDestroy's own catch covers the second attempt there.
     */
    private void onWifiConnected() {
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        new SearchLanThread().start();
    }


    /**
     * Built when the activity is constructed, so it runs on the main thread. receiveIOCtrlData
     * forwards every IO-control reply here with its message type as what. Only the values 10
     * (finish adding) and 20 (LAN search found a UID) have cases, and everything else falls
     * through.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what)
            {
                case 10:
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // A view password still equal to "admin" sends the user to the forced password
                    // change. Any other password saves the camera straight away.
                    if (viewPwd.equals(defPwd))
                    {
                        finishAdd(true);
                    }
                    else
                        finishAdd(false);

                    break;
                case 20:
                    boolean exist = false;
                    // Compares case-insensitively against the cameras already loaded by
                    // InitCamActivity, so "abcd…" and "ABCD…" count as the same device.
                    List<MyCamera> cameraList = InitCamActivity.CameraList;
                    for (MyCamera camera: cameraList)
                    {
                        if(uid.equalsIgnoreCase(camera.getUID()) == true)
                        {
                            exist = true;
                            break;
                        }
                    }
                    if(exist == true)
                    {
                        if(progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        errorText.setText(getText(R.string.tips_add_camera_duplicated));
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The camera found on the hotspot gets the fixed name "Camera", the
                        // "admin" account and the password typed in the wireless form.
                        mCamera = new MyCamera("Camera", uid, "admin", viewPwd);

                        mCamera.connect(uid);
                        mCamera.start(0, "admin", viewPwd);
                        mCamera.registerIOTCListener(AddDeviceActivity.this);

                        // Example: a home network whose capabilities contain "WPA2-PSK" was stored
                        // as WIFICIPHER_WPA in onCreate, so enc becomes 3. A null cipherType
                        // leaves enc at 0.
                        int enc = 0;
                        if (cipherType == WifiConnect.WifiCipherType.WIFICIPHER_NOPASS)
                            enc = 1;
                        else if (cipherType == WifiConnect.WifiCipherType.WIFICIPHER_WEP)
                            enc = 2;
                        else if (cipherType == WifiConnect.WifiCipherType.WIFICIPHER_WPA)
                            enc = 3;

                        // The home SSID and password go to the camera only in wireless mode. The
                        // request is sent on channel 0.
                        if (mode == ConnectMode.WIRELESS) {
                            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(wifiSsid.getBytes(), wifiPassword.getBytes(), (byte)0, (byte)enc));
                        }
                        // Message 10 fires after 10000 ms whether or not the camera has answered
                        // the set-Wi-Fi request.
                        handler.sendEmptyMessageDelayed(10, 10000);
                    }
                    break;
            }
        }
    };

    /**
     * Both password fields scroll the form down by the screen height 350 ms after they gain focus
     * or are clicked. ScrollView clamps scrollTo, so this lands at the bottom of the form. The two
     * SSID labels open the network chooser with separate request codes, so onActivityResult can
     * tell the home network apart from the camera hotspot.
     */
    private void bindListeners() {
        apPwdEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            scrollView.scrollTo(0, dm.heightPixels);
                        }
                    }, 350);
                }
            }
        });
        apPwdEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        scrollView.scrollTo(0, dm.heightPixels);
                    }
                }, 350);
            }
        });

        wifiPwdEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            scrollView.scrollTo(0, dm.heightPixels);
                        }
                    }, 350);
                }
            }
        });
        wifiPwdEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        scrollView.scrollTo(0, dm.heightPixels);
                    }
                }, 350);
            }
        });

        ssidText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current home SSID as "ssid". The choice comes back under
                // REQUEST_CODE_SELECT_AP.
                Intent intent = new Intent(AddDeviceActivity.this, SelectAPActivity.class);
                String ssid = ssidText.getText().toString();
                intent.putExtra("ssid", ssid);
                startActivityForResult(intent, REQUEST_CODE_SELECT_AP);
            }
        });
        apSsidText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current hotspot name as "ap_ssid". The choice comes back under
                // REQUEST_CODE_SELECT_DEV_AP and also sets apScanResult.
                Intent intent = new Intent(AddDeviceActivity.this, SelectAPActivity.class);
                String ap_ssid = apSsidText.getText().toString();
                intent.putExtra("ap_ssid", ap_ssid);
                startActivityForResult(intent, REQUEST_CODE_SELECT_DEV_AP);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_device);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView tv = (TextView)toolbar.findViewById(R.id.bar_text);
        tv.setText(getText(R.string.dialog_AddCamera));
        ImageButton imgRightBtn = (ImageButton)toolbar.findViewById(R.id.bar_right_imgBtn);
        imgRightBtn.setBackgroundResource(R.drawable.btn_check);
        imgRightBtn.setVisibility(View.VISIBLE);
        imgRightBtn.setOnClickListener(this);

        scrollView = (ScrollView)findViewById(R.id.uidlayout);
        uidEdit = (EditText)findViewById(R.id.edtUID);
        securityCodeEdit = (EditText)findViewById(R.id.edtSecurityCode);
        nickNameEdit = (EditText)findViewById(R.id.edtNickName);
        errorLayout = (LinearLayout)findViewById(R.id.layoutErr);
        errorText = (TextView)findViewById(R.id.tvErr);

        wiredLayout = (LinearLayout)findViewById(R.id.ll_wired);
        wirelessLayout = (LinearLayout)findViewById(R.id.ll_wireless);

        apPwdEdit = (EditText)findViewById(R.id.edtAPPWD);
        apSsidText = (TextView)findViewById(R.id.edtAPSSID);
        wifiPwdEdit = (EditText)findViewById(R.id.edtWifiPWD);
        ssidText = (TextView)findViewById(R.id.tvSSID);

        uidPwdEdit = (EditText)findViewById(R.id.edtUIDPWD);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A caller passes either a known UID under "uid" or a scanned code under "SCAN_RESULT".
        // Only the second can carry hotspot details.
        if(bundle!=null){
            intentUid = bundle.getString("uid");

            if (intentUid == null) {
                String scanResult = bundle.getString("SCAN_RESULT");
                // The scanned code is read as UID/hotspot/password. For example "X/CamAP/pw" gives
                // all three parts, "X/CamAP" gives the UID and hotspot only, and a plain "X" gives
                // just the UID.
                String tempStr[] = scanResult.split("/");
                scanUid = tempStr[0];

                if(tempStr.length>2){
                    apSsid = tempStr[1];
                    apPassword = tempStr[2];
                } else if(tempStr.length>1){
                    apSsid = tempStr[1];
                }
            } else {
                Log.i("search", intentUid);
                uidEdit.setText(intentUid);
                uidEdit.setEnabled(false);
            }

        }
        if(scanUid!=null)
        {
            // Codes longer than 20 characters keep only uppercase letters and digits. For example,
            // "AB12-CD34-EF56-GH78-IJ90" (24 characters) becomes "AB12CD34EF56GH78IJ90" (20
            // characters). Lowercase letters are dropped as well.
            if (scanUid.length() > 20)
            {
                String tempStr = "";
                for (int i = 0; i < scanUid.length(); i++)
                {
                    String str = scanUid.substring(i, i + 1);
                    if (str.matches("[A-Z0-9]{1}"))
                        tempStr += scanUid.substring(i, i + 1);
                }

                scanUid = tempStr;
            }
            uidEdit.setText(scanUid);
            uidEdit.setEnabled(false);
        }
        if(apSsid!=null){
            apSsidText.setText(apSsid);
        }
        if(apPassword!=null){
            apPwdEdit.setText(apPassword);
        }

        bindListeners();
        switchLayout = (LinearLayout) findViewById(R.id.layoutSwitch);
        wiredButton = (ImageButton)findViewById(R.id.btnWired);
        wirelessButton = (ImageButton)findViewById(R.id.btnWireless);
        wiredText = (TextView)findViewById(R.id.tvWired);
        wirelessText = (TextView)findViewById(R.id.tvWireless);
        wiredButton.setOnClickListener(this);
        wirelessButton.setOnClickListener(this);
        findViewById(R.id.btnNFC).setOnClickListener(this);
        // The wired tab starts highlighted to match the initial WIRED mode.
        wiredButton.setBackgroundResource(R.drawable.btn_wire_h);
        wiredText.setTextColor(0xFFFFFFFF);

        // A scanned hotspot name means the user cannot choose: the mode switch is hidden and only
        // the wireless form is shown.
        if(apSsid !=null){
            switchLayout.setVisibility(View.GONE);
            wifiPwdEdit.setEnabled(true);
            mode = ConnectMode.WIRELESS;
            wiredLayout.setVisibility(View.GONE);
            wirelessLayout.setVisibility(View.VISIBLE);
        }

        wifiAdmin = new WifiAdminUtil(this);
        wifiAdmin.startScan();
        wifiList = wifiAdmin.getWifiList();

        // The currently joined network becomes the default home network, and its scan entry
        // decides cipherType. WPA is tested before WEP. If no scan entry matches the SSID,
        // scanResult and cipherType stay null, which later gives enc 0.
        String SSID = wifiAdmin.getSSID();
        SSID = SSID.replace("\"", "");
        ssidText.setText(SSID);
        for (ScanResult result : wifiList) {
            if (!SSID.equals(result.SSID))
                continue;
            scanResult = result;
            if (result.capabilities.toUpperCase().contains("WPA"))
                cipherType = WifiConnect.WifiCipherType.WIFICIPHER_WPA;
            else if (result.capabilities.toUpperCase().contains("WEP"))
                cipherType = WifiConnect.WifiCipherType.WIFICIPHER_WEP;
            else
                cipherType = WifiConnect.WifiCipherType.WIFICIPHER_NOPASS;
            break;
        }

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The forced password change screen returns the finished device bundle. It is passed on
        // unchanged as this screen's result. On any other result code this screen stays open.
        // The NFC add returns the same bundle; the easy Wi-Fi check returns RESP_CODE_RECONNECT.
        if (requestCode == REQUEST_CODE_CHECK_DEVICE || requestCode == REQUEST_CODE_NFC) {
            // The returned bundle is not used here. finishAdd rebuilds it from the current fields
            // and applies the default-password rule again.
            if (resultCode == RESP_CODE_RECONNECT) {
                finishAdd(viewPwd.equals(defPwd));
            } else if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                Intent intent = new Intent();
                intent.putExtras(bundle);
                AddDeviceActivity.this.setResult(RESULT_OK, intent);
                AddDeviceActivity.this.finish();
            }
        } else if (requestCode == REQUEST_CODE_GETUID_BY_SCAN_BARCODE) {
            if (resultCode == RESULT_OK) {
                // Scanners may return the code as a "SCAN_RESULT" string or inside the extras
                // under "result". If neither is present, the field is left unchanged.
                String result = data.getStringExtra("SCAN_RESULT");
                if(result ==null){
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        result = bundle.getString("result");
                    }
                }
                if(result ==null){
                    return;
                }
                // Uses the same over-20-character filter as onCreate, then moves focus to the
                // security code, since the UID is now filled in.
                if(result.length()>20){
                    String tempStr ="";
                    for(int i =0;i<result.length();i++)
                    {
                        String str = result.substring(i, i+1);
                        if(str.matches("[A-Z0-9]{1}"))
                            tempStr += result.substring(i, i + 1);
                    }

                    result = tempStr;
                }
                uidEdit.setText(result);
                securityCodeEdit.requestFocus();
            }
        } else if (requestCode == REQUEST_CODE_SELECT_AP) {
            if (resultCode == RESULT_OK) {
                String SSID = data.getStringExtra("SSID");
                // The chooser's cipher and scan entry replace the home network values found in
                // onCreate.
                cipherType = (WifiConnect.WifiCipherType) data.getSerializableExtra("enc");
                scanResult = data.getParcelableExtra("scanRes");
                if (SSID != null) {
                    ssidText.setText(SSID);
                }
            }
        } else if (requestCode == REQUEST_CODE_SELECT_DEV_AP) {
            if (resultCode == RESULT_OK) {
                String SSID = data.getStringExtra("SSID");
                // The hotspot's cipher is kept apart, so choosing the device hotspot never changes
                // the home network's cipherType.
                apCipherType = (WifiConnect.WifiCipherType) data.getSerializableExtra("enc");
                // Once this is set, a scanned UID no longer goes to the easy check screen. onClick
                // takes the manual hotspot path instead.
                apScanResult = data.getParcelableExtra("scanRes");
                if (SSID != null) {
                    apSsidText.setText(SSID);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnWired:
                mode = ConnectMode.WIRED;
                wiredButton.setBackgroundResource(R.drawable.btn_wire_h);
                wiredText.setTextColor(0xFFFFFFFF);
                wirelessButton.setBackgroundResource(R.drawable.btn_wireless);
                try {
                    // The other tab's text color is restored from a color-state XML. If parsing
                    // fails, the error is only logged and the old color stays.
                    ColorStateList cState =ColorStateList.createFromXml(getResources(), getResources().getXml(R.drawable.txt_color_add_device));
                    wirelessText.setTextColor(cState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wiredLayout.setVisibility(View.VISIBLE);
                wirelessLayout.setVisibility(View.GONE);
                break;
            case R.id.btnWireless:
                mode = ConnectMode.WIRELESS;
                wirelessButton.setBackgroundResource(R.drawable.btn_wireless_h);
                wirelessText.setTextColor(0xFFFFFFFF);
                wiredButton.setBackgroundResource(R.drawable.btn_wired);
                try {
                    ColorStateList cState =ColorStateList.createFromXml(getResources(), getResources().getXml(R.drawable.txt_color_add_device));
                    wiredText.setTextColor(cState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wiredLayout.setVisibility(View.GONE);
                wirelessLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btnNFC:
                startActivityForResult(new Intent(this, NFCAddDeviceActivity.class), REQUEST_CODE_NFC);
                break;
            case R.id.bar_right_imgBtn:
                if (mode == ConnectMode.WIRED) {
                    if (checkWiredInputs()) {
                        // The wired path sends no Wi-Fi settings, so the result bundle carries
                        // null home SSID and password.
                        wifiPassword = null;
                        wifiSsid = null;
                        // onClick already runs on the UI thread, so this shows the dialog at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(AddDeviceActivity.this);
                                progressDialog.setMessage(getString(R.string.waiting));
                                progressDialog.show();
                            }
                        });

                        // The UID and password are copied into fields before the thread starts,
                        // because the handler and finishAdd read them later. The listener is
                        // registered before connect, so session and channel callbacks for this
                        // camera reach receiveSessionInfo and receiveChannelInfo.
                        uid = uidEdit.getText().toString().trim();
                        viewPwd = securityCodeEdit.getText().toString().trim();
                        final String nickName = nickNameEdit.getText().toString();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mCamera = new MyCamera(nickName, uid, defPwd, viewPwd);
                                mCamera.registerIOTCListener(AddDeviceActivity.this);
                                mCamera.connect(uid);
                                mCamera.start(0, defPwd, viewPwd);
                            }
                        }).start();
                    }
                } else if (mode == ConnectMode.WIRELESS) {
                    if (checkWirelessInputs()) {
                        // A scanned code without a chosen hotspot is handed to
                        // AddDeviceCheckActivity together with every form value. Its result
                        // returns under REQUEST_CODE_CHECK_DEVICE.
                        if (scanUid != null && apScanResult == null) {
                            // The scanned code names the camera and its hotspot: the easy Wi-Fi check sets it up.
                            uid = scanUid;
                            startActivityForResult(new Intent(this, AddDeviceCheckActivity.class).putExtra("name", nickNameEdit.getText().toString()).putExtra("uid", uid).putExtra("pwd", viewPwd)
                                    .putExtra("ssid", wifiSsid).putExtra("wifi_pwd", wifiPassword).putExtra("ap", apSsid).putExtra("ap_pwd", apPassword), REQUEST_CODE_CHECK_DEVICE);
                            break;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(AddDeviceActivity.this);
                                progressDialog.setMessage(getString(R.string.waiting));
                                progressDialog.show();
                            }
                        });
                        connectWifi();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs a hotspot chosen through the hotspot chooser. Without one it closes the progress
     * dialog and shows a short toast. Returning true only means the switch was requested. The
     * connection itself is confirmed later by ConnectionChangeReceiver.
     */
    private void connectWifi() {
        if (apScanResult == null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(AddDeviceActivity.this, "请选择设备热点", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        boolean connect = false;
        // A non-empty hotspot password joins by SSID, password and apCipherType. An empty one
        // joins the open hotspot from its scan entry.
        if (!"".equals(apPassword))
            connect = wifiAdmin.connect(apSsid, apPassword, apCipherType);
        else
            connect = wifiAdmin.connectSpecificAP(apScanResult);
        // The receiver is registered only when the switch request succeeds. If it fails, the
        // dialog closes and a short toast appears.
        if (connect) {
            connectionReceiver = new ConnectionChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectionReceiver, intentFilter);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(AddDeviceActivity.this, "切换wifi失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Copies every form value into the shared fields before validating, so they are updated even
     * when a check fails. Checks run in this order: hotspot, home SSID, home password, name, view
     * password. Only the first failure is shown. An empty home password is always rejected.
     */
    private boolean checkWirelessInputs() {
        viewPwd = uidPwdEdit.getText().toString();
        apSsid = apSsidText.getText().toString();
        apPassword = apPwdEdit.getText().toString();
        wifiSsid = ssidText.getText().toString();
        wifiPassword = wifiPwdEdit.getText().toString();
        String nickName = nickNameEdit.getText().toString();

        if (apSsid.length() == 0) {
            errorText.setText(getText(R.string.tips_enter_AP));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        } else if (wifiSsid.length() == 0) {
            errorText.setText(getText(R.string.tips_enter_WIFI));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        } else if (wifiPassword.length() == 0) {
            errorText.setText(getText(R.string.tips_enter_WIFI_PWD));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        } else if (nickName.length() == 0) {
            errorText.setText(getText(R.string.tips_camera_name));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        } else if (viewPwd.length() == 0) {
            errorText.setText(getText(R.string.tips_dev_security_code));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Builds the result bundle with the same cipher mapping as message 20, always using video
     * quality 0 and channel 0. When changePWD is true, the bundle goes to
     * ForciblePwdChangingActivity, and its result is forwarded by onActivityResult. Otherwise the
     * device is stored with DatabaseManager, the new row id is added as "db_id", and this screen
     * finishes.
     */
    private void finishAdd(boolean changePWD) {
        int enc = 0;
        if (cipherType == WifiConnect.WifiCipherType.WIFICIPHER_NOPASS)
            enc = 1;
        else if (cipherType == WifiConnect.WifiCipherType.WIFICIPHER_WEP)
            enc = 2;
        else if (cipherType == WifiConnect.WifiCipherType.WIFICIPHER_WPA)
            enc = 3;
        // If input is correct, save to DB and finish UI
        String nickName = nickNameEdit.getText().toString();
        Bundle bundle = new Bundle();
        bundle.putString("dev_nickname", nickName);
        bundle.putString("dev_uid", uid);
        bundle.putString("wifi_ssid", wifiSsid);
        bundle.putString("wifi_password", wifiPassword);
        bundle.putInt("wifi_enc", enc);
        bundle.putString("view_acc", defPwd);
        bundle.putString("view_pwd", viewPwd);
        bundle.putInt("video_quality", 0);
        bundle.putInt("camera_channel", 0);
        if (changePWD) {
            Intent intent = new Intent(this, ForciblePwdChangingActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_CHECK_DEVICE);
        } else {
            DatabaseManager dbManager = new DatabaseManager(this);
            // The stored row gets empty strings in the two fields after the UID, plus the fixed
            // values 3 and 0.
            long id = dbManager.addDevice(nickName, uid, "", "", defPwd, viewPwd, 3, 0);
            bundle.putLong("db_id", id);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            AddDeviceActivity.this.setResult(RESULT_OK, intent);
            AddDeviceActivity.this.finish();
        }
        // The slide animation is applied on both paths, whether a new screen opens or this one
        // finishes.
        AddDeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Validates the wired form in this order: duplicate UID, name, empty UID, UID length exactly
     * 20, letters and digits only, security code. For example, "abcd1234efgh5678ijkl" passes,
     * while a 19-character UID fails the length check. The local uid hides the field of the same
     * name, so this method does not change the field.
     */
    private boolean checkWiredInputs() {
        String uid = uidEdit.getText().toString().trim();
        String securityCode = securityCodeEdit.getText().toString().trim();
        String nickName = nickNameEdit.getText().toString();

        boolean exist = false;
        List<MyCamera> cameraList = InitCamActivity.CameraList;
        for (MyCamera camera: cameraList)
        {
            if(uid.equalsIgnoreCase(camera.getUID()) == true)
            {
                exist = true;
                break;
            }
        }

        if(exist == true)
        {
            errorText.setText(getText(R.string.tips_add_camera_duplicated));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        }
        if (nickName.length() == 0) {
            errorText.setText(getText(R.string.tips_camera_name));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        }
        if (uid.length() == 0) {
            errorText.setText(getText(R.string.tips_dev_uid));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        } else {
            if(uid.length()!=20){
                errorText.setText(getText(R.string.tips_dev_uid_character));
                errorLayout.setVisibility(View.VISIBLE);
                return false;
            } else if(!uid.matches("[a-zA-Z0-9]+")){
                errorText.setText(getText(R.string.tips_dev_uid_special_characters));
                errorLayout.setVisibility(View.VISIBLE);
                return false;
            }
        }
        if (securityCode.length() == 0) {
            errorText.setText(getText(R.string.tips_dev_security_code));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        } else {
            // Started once a security code is present, before the final duplicate check and before
            // the method returns.
            new ThreadTPNS(this, uid, 2, true).start();
        }

        boolean existCamera = false;
        cameraList = InitCamActivity.CameraList;
        for (MyCamera camera: cameraList)
        {
            if(uid.equalsIgnoreCase(camera.getUID()) == true)
            {
                existCamera = true;
                break;
            }
        }

        if(existCamera == true)
        {
            errorText.setText(getText(R.string.tips_add_camera_duplicated));
            errorLayout.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    /**
     * Disconnects the shared camera and detaches this listener. The receiver may already have been
     * unregistered by onWifiConnected, and the resulting exception is caught and logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCamera != null) {
            mCamera.disconnect();
            mCamera.unregisterIOTCListener(this);
        }
        try {
            if (connectionReceiver != null) {
                unregisterReceiver(connectionReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Frame and stream callbacks from the camera are left empty here.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {
    }
    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {

    }
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    /**
     * Only connection failures and timeouts reach the user, as a toast after the dialog closes.
     * Every other session state is just logged.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        LogUtils.I("AddDeviceActivity", "receiveSessionInfo resultCode = "+resultCode);
        if(resultCode == Camera.CONNECTION_STATE_CONNECT_FAILED || resultCode == Camera.CONNECTION_STATE_TIMEOUT){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(AddDeviceActivity.this, getString(R.string.connection_timeout), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Ignores callbacks from other cameras and from wireless mode. A connected channel posts
     * message 10 after 100 ms. An unknown device or a wrong password shows a toast. The progress
     * dialog is closed for every result that gets past the first check.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        LogUtils.I("AddDeviceActivity", "receiveChannelInfo resultCode = "+resultCode);
        if(camera == null || mCamera == null || mode != ConnectMode.WIRED || !mCamera.equals(camera))
            return;

        if (resultCode == Camera.CONNECTION_STATE_UNKNOWN_DEVICE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddDeviceActivity.this, getString(R.string.connstus_unknown_device), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (resultCode == Camera.CONNECTION_STATE_CONNECTED) {
            handler.sendEmptyMessageDelayed(10, 100);
        }
        else if(resultCode == Camera.CONNECTION_STATE_WRONG_PASSWORD)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddDeviceActivity.this, getString(R.string.connstus_wrong_password), Toast.LENGTH_LONG).show();
                }
            });
        }
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Wraps the reply's channel and payload in a bundle and uses the message type as what, so the
     * handler sees it together with messages 10 and 20.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean isListening) {

    }

    /**
     * Only status -2 shows anything: an alert and a short toast, both skipped when the screen is
     * already finishing.
     */
    @Override
    public void error(int statusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(statusCode == -2){
                    if (isFinishing())
                        return;
                    NewMultiViewActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                            getText(R.string.txt_upload_cloud_fail), getText(R.string.ok));
                    Toast.makeText(AddDeviceActivity.this, getText(R.string.tips_format_sdcard_failed).toString(), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    @Override
    public void downloadok(int status) {
    }
    /**
     * Shows the upload success message as a short toast.
     */
    @Override
    public void uploadok(int status) {
        Toast.makeText(AddDeviceActivity.this, getText(R.string.txt_upload_cloud_success).toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {

    }
    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int result) {

    }
    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {
    }
}
