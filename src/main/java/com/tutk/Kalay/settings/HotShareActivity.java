/*
 * Shows a screen that sends the phone's Wi-Fi hotspot name and a typed password to a camera as its
 * Wi-Fi settings. onCreate finds the camera and its device record in InitCamActivity's shared
 * lists by the UUID and UID extras. It then registers this activity as the camera's listener,
 * reconnects if needed, starts channel 0, reads the hotspot configuration by reflection to prefill
 * the name, and plays a bundled video. Enter sends a set-Wi-Fi IO control on channel 0 and closes
 * the screen, and onDestroy removes the listener. Camera callbacks are turned into Messages for
 * messageHandler.
 */
package com.tutk.Kalay.settings;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.customized.command.CustomCommand;
import com.upCam.Connect.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class HotShareActivity extends Activity implements IRegisterIOTCListener{
    /**
     * Set in onCreate only when an entry matches both the UUID and the UID extra; if it stays
     * null, the activity finishes at once.
     */
    private MyCamera camera;
    private String hotspotSsid;
    private EditText hotNameEdit,hotPasswordEdit;
    private TextView btnCancel;
    private TextView btnEnter;
    private VideoView videoView;
    private DeviceInfo deviceInfo = null;
    private WifiManager wifiManager;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the activity. Each message looks up the device and camera whose UUID equals its
     * requestDevice string, ignoring case, and then goes to the base Handler.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // Only messages from receiveIOCtrlData carry data, and only the session and channel
            // callbacks carry requestDevice. So for IO-control messages contactId is null, and
            // equalsIgnoreCase(null) matches nothing in either lookup.
            byte[] result = bundle.getByteArray("data");
            String contactId = bundle.getString("requestDevice");

            DeviceInfo deviceInfo = null;
            MyCamera mCamera = null;

            // Matches on UUID alone, unlike onCreate, which also requires the UID.
            for (int i = 0, cnt = InitCamActivity.DeviceList.size(); i < cnt; i++) {
                if (InitCamActivity.DeviceList.get(i).UUID.equalsIgnoreCase(contactId)) {
                    deviceInfo = InitCamActivity.DeviceList.get(i);
                    break;
                }
            }

            for (int i = 0, cnt = InitCamActivity.CameraList.size(); i < cnt; i++) {
                if (InitCamActivity.CameraList.get(i).getUUID().equalsIgnoreCase(contactId)) {
                    mCamera = InitCamActivity.CameraList.get(i);
                    break;
                }
            }

            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hotshare);
        btnCancel = findViewById(R.id.btn_Cancel);
        btnEnter = findViewById(R.id.btn_enter);
        hotNameEdit = findViewById(R.id.edtHotName);
        hotPasswordEdit = findViewById(R.id.edtHotPWD);
        videoView = findViewById(R.id.video_view);
        Uri video;
        // name holds the SSID the phone is connected to now; it is used only as the null test
        // before the name field is filled.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String name = wifiInfo.getSSID();

        // Both lists are matched on UUID and UID ignoring case, and the first match wins. Because
        // the listener is registered here, onDestroy must unregister it.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        for (MyCamera mCamera : InitCamActivity.CameraList) {
            if (uuid.equalsIgnoreCase(mCamera.getUUID())
                    && uid.equalsIgnoreCase(mCamera.getUID())) {
                camera = mCamera;
                camera.registerIOTCListener(this);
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
        // If the camera was found but the device was not, finish() still leads to onDestroy, which
        // unregisters the listener added above.
        if (camera == null || deviceInfo == null) {
            finish();
            return;
        }

        // A connected session with channel 0 up is reused; otherwise the camera is dropped and
        // reconnected with the device UID.
        if (camera != null && camera.isSessionConnected() && camera.isChannelConnected(0)) {
            Log.i("PPPPP", "enter if");
        } else {
            Log.i("PPPPP", "enter else");
            camera.disconnect();
            camera.connect(deviceInfo.UID);
        }
        // Runs on both paths, so channel 0 is started with the stored view account and password
        // even when the link was already up.
        camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
        try {
            // getWifiApConfiguration is reached by reflection. If any of the three caught
            // exceptions is thrown, or no configuration is returned, the four key-management flags
            // stay false and hotspotSsid stays null: the user types the name.
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
            if (config != null) {
                // Each flag reads one bit of allowedKeyManagement, and hotspotSsid takes the
                // configuration's SSID as it is stored.
                wpaPskSupported = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
                ieee8021xSupported = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);
                wpaEapSupported = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
                openNetworkSupported = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
                hotspotSsid = config.SSID;
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if(name!=null){
            hotNameEdit.setText(hotspotSsid);
        }

        // The media controller gives the user play and seek controls over the bundled video.
        MediaController mediaController = new MediaController(this);
         Log.i("PPPPP","........."+getPackageName());
        // The video is addressed through an android.resource URI under this app's package name.
        video = Uri.parse("android.resource://"+getPackageName()+"/2131492871");
       videoView.setVideoURI(video);
       videoView.setMediaController(mediaController);
       videoView.start();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PPPPP","已点击");
                Log.i("PPPPP","a="+wpaPskSupported+"b="+ieee8021xSupported+"c="+wpaEapSupported+"d="+openNetworkSupported);
                // The tag "hotspot" is 7 bytes, copied to the start of a 10-byte buffer, so the
                // last 3 bytes stay zero; this buffer is the last argument of the request.
                byte[] hotspotTag = ("hotspot").getBytes();
                byte extra [] = new byte[10];
                System.arraycopy(hotspotTag,0,extra,0,hotspotTag.length);
                Log.i("IIIII",""+ Arrays.toString(extra));
                // The SSID sent is the name field, filled from the hotspot configuration in onCreate.
                camera.sendIOCtrl( 0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                        CustomCommand.SMsgAVIoctrlSetWifiReq.parseContent(hotNameEdit.getText().toString().getBytes(),hotPasswordEdit.getText().toString().getBytes(), (byte) 0x02,(byte) 0x16,
						extra));
                // The success toast appears as soon as the request is sent, without waiting for
                // any reply from the camera, and finish() then closes the screen.
                Toast.makeText(HotShareActivity.this,getText(R.string.tips_set_Hotshare_success).toString(),Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        if (camera != null)
            camera.unregisterIOTCListener(this);
    }
    /**
     * The null check must come first because the cast and getUUID below need a camera. The message
     * carries resultCode as what and the camera's UUID as requestDevice.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
        if (camera == null)
            return;

        Log.i("PPPPP", "receiveChannelInfo  resultCode="+resultCode);

        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera)camera).getUUID());

        Message msg = messageHandler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Compares by reference, so only the camera resolved in onCreate gets through; the raw
        // bytes and channel go to the handler with the message type as what.
        if (this.camera != camera) return;

        Bundle bundle = new Bundle();
        Log.i("PPPPP", "receiveIOCtrlData  data = "+ Arrays.toString(data));
        Log.i("PPPPP", "receiveIOCtrlData avIOCtrlMsgType = "+avIOCtrlMsgType);
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {}

    /**
     * Unlike receiveChannelInfo, this neither checks for null nor filters by camera, so any
     * calling camera's session result is posted with its UUID.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Log.i("PPPPP", " receiveSessionInfo  resultCode="+resultCode);

        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((MyCamera)camera).getUUID());

        Message msg = messageHandler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    /**
     * The frame, start and debug callbacks are left empty, so camera frames are not drawn on this
     * screen.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int videoWidth,
                                 int videoHeight, boolean isIFrame) {}

    @Override
    public void retStartChannel(Camera camera, int sessionChannel, int result) {}

    @Override
    public void retStartListen(Camera camera, int sessionChannel, Boolean result) {}

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo,
                                              byte[] frameInfo, boolean isIFrame, int codecId) {}

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int sessionChannel, int resultCode) {

    }
    /**
     * These four flags are set in onCreate from the hotspot configuration and are read again only
     * in the log line of the Enter handler.
     */
    private boolean wpaPskSupported; //WPA PSK（预共享密钥）
    private boolean ieee8021xSupported; // IEEE 802.1x, 基于端口的网络访问控制
    private boolean wpaEapSupported; //WPA_EAP（使用Extensible Authentication Protocol的WPA）
    private boolean openNetworkSupported;//开放网络（Open Network），无验证的公开网络

    /**
     * With on true, turns the Wi-Fi client off and builds a WPA-PSK configuration from hotspotSsid
     * and the password field. It then calls WifiManager.setWifiApEnabled by reflection and returns
     * that result; any exception gives false. With on false nothing is changed and false is
     * returned.
     */
    public boolean setWifiApEnabled(boolean on){
        boolean result = false;
        if(on){
            wifiManager.setWifiEnabled(false);
            try{
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = hotspotSsid;
                config.preSharedKey = hotPasswordEdit.getText().toString();
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                Method method = wifiManager.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class,boolean.class);
                // The reflected call returns a boxed Boolean; a null return would throw on
                // unboxing and be caught below, giving false.
                result =(Boolean) method.invoke(wifiManager,config,on);
            } catch (Exception e){
                result = false;
            }
        }

        return result;
    }
}
