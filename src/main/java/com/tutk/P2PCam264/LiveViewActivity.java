/*
 * Shows one camera channel live and lets the user record, take snapshots, talk, mirror the image,
 * change quality, environment mode and stream, call presets, start cruises and set brightness and
 * contrast. onCreate finds the shared MyCamera and DeviceInfo whose UID and UUID match the intent
 * extras, reconnects a dropped session and builds the portrait or landscape layout. Each layout
 * build rebinds the view fields and reattaches the camera to the VideoMonitor. Camera callbacks
 * become Handler messages whose what field is an IO-control type, a connection state or a local
 * code (99, SNAPSHOT_OK, START_RECORD, STOP_PLAY), so the UI changes happen in handleMessage on
 * the main thread. The flags bAudio, bRec, bPreset, bCruise, bBrightness and bContrast hold the
 * toolbar state, which the layout builders, the back key and taps on the video read to restore or
 * close panels. onPause detaches the monitor, stops audio and video and ends a running recording,
 * and onResume restarts the stream after one second.
 */
package com.tutk.P2PCam264;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import talvevik.Permissions;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.P2PCam264.DELUX.Custom_popupWindow;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.tutk.P2PCam264.iocmd.SzAVIOCTRLDEFs;
import com.tutk.P2PCam264.object.ZoomControlView2;
import com.tutk.utils.LogUtils;
import com.tutk.utils.ThreadPoolProxy;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import general.DatabaseManager;

/**
 * The activity registers itself with the camera as IOTC listener and camera listener, with the
 * speak button as touch listener, and passes itself to the popups. Session, frame, IO-control,
 * snapshot and popup callbacks therefore all land on methods of this class. Some of them can
 * arrive off the main thread, which is why they hand their work to the handler or to
 * runOnUiThread.
 */
public class LiveViewActivity extends AppCompatActivity implements
        ViewSwitcher.ViewFactory, IRegisterIOTCListener, MonitorClickListener,
        View.OnTouchListener, CameraListener,
        Custom_popupWindow.On_PopupWindow_click_Listener, MediaCodecListener {

    private static final String TAG = LiveViewActivity.class.getSimpleName();
    /**
     * Each layout builder looks this up again. The camera is attached with TK_attachCamera at the
     * end of a build or after a restart delay. It is detached before a stream stop, a channel
     * change, a configuration change or a pause.
     */
    private VideoMonitor videoMonitor;
    private TextView presetTipsText, channelText;
    /**
     * onCreate sets this to the first InitCamActivity.CameraList entry whose UID and UUID both
     * match the extras, ignoring case. It stays null when none matches. The object is shared
     * through that list rather than created here, so this activity registers its listeners on it
     * and removes them in onPause.
     */
    private MyCamera camera = null;
    /**
     * Matched the same way from InitCamActivity.DeviceList. Both layout builders and every
     * reconnect read its NickName, View_Account and View_Password, so it has to be found whenever
     * the activity starts.
     */
    private DeviceInfo deviceInfo = null;
    private String deviceUid, deviceUuid;
    /**
     * Holds localized text, not a code. connectionTimeoutTask and setPortraitLayout compare it
     * with the connstus_connected and connstus_connecting strings, so it must be filled only from
     * those same string resources. It starts from the conn_status extra and stays up to date even
     * while the status text view is null.
     */
    private String connectionStatus = "";
    /**
     * takeSnapshot fills this just before TK_setSnapshot, and OnSnapshotComplete reads it, so the
     * completion always uses the most recently requested path.
     */
    private String snapshotPath = "";
    private Context context;
    /**
     * videoWidth and videoHeight are the decoded frame size from the frame callbacks. They stay 0
     * until the first frame, which keeps updateVideoLayout from dividing by them. layoutWidth and
     * layoutHeight are the monitor size that updateVideoLayout last chose.
     */
    private int videoWidth, videoHeight, layoutWidth, layoutHeight;
    /**
     * channel is the AV channel on view, and only btn_change_ch changes it. brightnessLevel and
     * contrastLevel run from 1 (highest) to 5 (lowest) and are -1 until a reply or a tap sets
     * them. mirrorMode holds 0 to 3 and is toggled by the two mirror buttons.
     */
    private int channel, brightnessLevel = -1, contrastLevel = -1, mirrorMode = 0;
    /**
     * Taken from the MonitorIndex extra and handed back unchanged by saveResultAndFinish.
     */
    private int monitorIndex = -1;// 返回监控画面 key

    /**
     * Whichever layout builder ran last reassigns all the widget fields, so a reference kept from
     * the previous layout is stale after a rotation or a channel change.
     */
    private ImageButton mirrorButton, mirrorRlButton, qvgaButton, emodeButton, ioButton, presetButton, cruiseButton, brightnessButton, contrastButton, speakerButton, recordingButton, snapshotButton, speakerTouchButton;
    private RelativeLayout channelButton;
    private RelativeLayout toolbarLayout;
    private RelativeLayout titleBarLayout;
    private RelativeLayout containerLayout;
    private RelativeLayout speakerLayout;
    private LinearLayout nullLayout;
    private LinearLayout cameraInfoLayout;
    private LinearLayout recordingLayout;
    private LinearLayout presetLayout;
    private LinearLayout cruiseLayout;
    private LinearLayout brightnessLayout;
    private LinearLayout contrastLayout;
    private TextView titleText, scaleText, recordingTimeText, speakerText;
    private TextView connectionSlashText, resolutionSlashText, showFpsText,
            fpsSlashText, showBpsText, onlineNumberSlashText,
            showFrameRatioText, frameCountSlashText,
            qualityText, recvFrmSlashText;
    private TextView connectionStatusText, connectionModeText, codecText, resolutionText, frameRateText, bitRateText, onlineNumberText, frameCountText, incompleteFrameCountText, recvFrmPreSecText, dispFrmPreSecText, performanceText;

    private ImageButton presetFirstButton, presetSecondButton, presetThirdButton, presetFourthButton, presetFifthButton, presetSixthButton, presetSeventhButton, presetEighthButton, cruisePanButton, cruiseTiltButton, cruiseStopButton;
    private ImageButton contrastLowestButton, contrastLowButton, contrastMediumButton, contrastHighButton, contrastHighestButton;
    private ImageButton brightnessLowestButton, brightnessHighestButton, brightnessLowButton, brightnessMediumButton, brightnessHighButton;
    private SharedPreferences prefs;
    /**
     * bBrightness, bCruise, bContrast and bPreset are true while that panel is open in place of
     * the toolbar. OnClick and the back key test them in the order contrast, brightness, cruise,
     * preset, and close only the first one that is set.
     */
    private boolean bBrightness = false;
    private boolean bCruise = false;
    private boolean bContrast = false;
    private boolean bPreset = false;
    /**
     * True while the toolbar is showing. It starts true, but setLandscapeLayout sets it false
     * after hiding the toolbar, so in landscape the first tap on the video shows the bar.
     */
    private boolean bTabBar = true;
    /**
     * bAudio is true while the app listens to the camera; it also makes OnClick ignore taps and
     * keeps the recording button disabled. bTalk is cleared together with bAudio and is read only
     * by saveResultAndFinish.
     */
    private boolean bAudio = false;
    private boolean bTalk = false;
    /**
     * True from the moment a recording start is requested until the stop path of toggleRecording.
     * The layout builders read it to redraw the stop icon and the disabled controls, and onPause
     * ends a recording through it.
     */
    private boolean bRec = false;
    /**
     * EVEmulator is passed as the third argument of every TK_startShow call and picks the SW or HW
     * label in showStatusInfo; onCreate and onConfigurationChanged both set it to true. foreground
     * is true from onCreate until onPause and is read by onResume's delayed task.
     */
    private boolean EVEmulator = false, foreground = false;
    /**
     * receiveFrameInfo writes the stats on the callback thread, and handler message 99 shows them.
     * sensorValue0 to sensorValue4 hold the five ints of the crop-status reply.
     * nOriginallyChannelIndex is the channel at launch and is returned beside the current one.
     * scaleRound is the zoom level rounded to a whole number.
     */
    private int nOnlineNum, nFps, sensorValue0, sensorValue1, sensorValue2, sensorValue3, sensorValue4,
            nIncompleteFrameCount, nFrameCount, nOriginallyChannelIndex = -1, scaleRound;

    /**
     * bContrastGet and bBrightnessGet turn true on the first contrast or brightness reply and
     * never turn back. refreshContrastBrightnessButtons shows those two buttons only when their
     * flag is set. sensor_value marks that a crop-status reply has arrived.
     */
    private boolean sensor_value = false, bContrastGet = false, bBrightnessGet = false;
    private long bps;
    /**
     * 1 when the int at offset 4 of the LDC-status reply equals 1, otherwise 0. hasIoStatusReply
     * records that such a reply has come.
     */
    private byte ioStatus;
    private boolean hasIoStatusReply;

    /**
     * The START_RECORD message creates and starts this after a successful start, and the stop path
     * of toggleRecording stops it.
     */
    private TimerThread timerThread;
    /**
     * onCreate shows this. The first frame callback, connectionTimeoutTask or showErrorDialog
     * dismisses it. The first two also set it to null, so later frames skip the dismiss.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by updateVideoLayout from the screen size.
     */
    private Orientation orientation = Orientation.PORTRAIT;

    private HorizontalScrollView toolbarScroll;
    private BitmapDrawable bgStripedDrawable, bgSplitDrawable;
    /**
     * returnScaleLevel and zoomSurface both set zoomScale. videoViewWidth and videoViewHeight are
     * the container size, measured once after each portrait build, and they appear in log output.
     */
    private float zoomScale, videoViewWidth, videoViewHeight;
    /**
     * Display size captured by zoomSurface.
     */
    private int screenWidth, screenHeight;
    /**
     * Runs the start-recording call off the main thread; onCreate creates it once.
     */
    private ThreadPoolProxy threadPool;

    /**
     * Key read through NewMultiViewActivity.getConfig. When its value is YES the help dialog
     * shows, and setConfig is then called with the key.
     */
    private String firstRunKey = "first_EnterView";

    /**
     * Request code checked in onActivityResult. A result code of 1 for this request closes this
     * screen as well.
     */
    private static final int REQUEST_MONITOR = 2;

    /**
     * Cast to a byte, so each non-gesture zoom command is sent with a step of 8.
     */
    private float stepLength = 8.0f;
    /**
     * SNAPSHOT_OK, STOP_PLAY and START_RECORD are local handler codes. They share the what field
     * with IO-control types and connection states, so any new code has to differ from every value
     * those callbacks can deliver.
     */
    private static final int SNAPSHOT_OK = 98;
    private static final int STOP_PLAY = 6;
    private static final int START_RECORD = 100;

    private ZoomControlView2 zoomControl;

    /**
     * 3 * 60 * 1000 = 180,000 ms, passed to TK_startRecordingForChannel as its last argument.
     */
    private long canRecordMaxTimeLenMS = 3 * 60 * 1000;
    /**
     * Shut down and cleared when a zoom long press ends.
     */
    private ScheduledExecutorService scheduled_service = null;

    /**
     * Code used by checkPermissions. onRequestPermissionsResult has no case for it, so granting or
     * refusing at launch triggers nothing further.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Storage and microphone. checkPermissions requests the whole array whenever any one of them
     * is missing.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Refilled on each checkPermissions call with the permissions not yet granted; only its size
     * is used.
     */
    List<String> permissionList = new ArrayList<String>();

    /**
     * Turns true on the first successful decode and stays true for the life of the activity, which
     * cancels the pending H.265 tip.
     */
    private boolean decodeSucceeded = false;
    /**
     * At most one error dialog is kept; showErrorDialog dismisses the previous one before it makes
     * a new one.
     */
    private Custom_Error_Dialog errorDialog = null;

    /**
     * recordingPath 录制地址
     */
    private String recordingPath = "";

    /**
     * PORTRAIT when the screen is at least as tall as it is wide. updateVideoLayout picks
     * LANDSCAPE_COL_MAJOR when the monitor's current width exceeds the screen width, and
     * LANDSCAPE_ROW_MAJOR otherwise.
     */
    enum Orientation {
        PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR;
    }

    /**
     * Starts or stops recording depending on bRec. Stopping re-enables the toolbar, closes audio
     * and ends the file, copies the file to the album when stopRecording returns true, then stops
     * the timer. Starting warns when space is low, refuses codecs other than the two listed,
     * disables the other controls, picks a private path and runs the blocking start on threadPool;
     * success posts START_RECORD, which starts the on-screen timer. The recording button,
     * TimerThread's time limit and onPause all call this method.
     */
    private void toggleRecording() {
        // When storage permission is missing, nothing happens now; onRequestPermissionsResult
        // calls this method again once request 1001 is granted.
        if (!Permissions.checkStoragePermission(this, 1001)) {
            return;
        }
        if (bRec) {// 停止录像
            Toast.makeText(context, R.string.live_record_end, Toast.LENGTH_SHORT).show();
            speakerButton.setClickable(true);
            speakerButton.setEnabled(true);
            snapshotButton.setEnabled(true);
            mirrorButton.setEnabled(true);
            mirrorRlButton.setEnabled(true);
            qvgaButton.setEnabled(true);
            emodeButton.setEnabled(true);
            ioButton.setEnabled(true);
            presetButton.setEnabled(true);
            cruiseButton.setEnabled(true);
            brightnessButton.setEnabled(true);
            contrastButton.setEnabled(true);
            // Same test as the layout builders: the channel button comes back only for a connected
            // session with multi-stream support and more than one stream.
            if (camera != null && camera.isSessionConnected() && camera.getMultiStreamSupported(0) && camera.getSupportedStream().length > 1) {
                channelButton.setEnabled(true);
            } else {
                channelButton.setEnabled(false);
            }
            recordingLayout.setVisibility(View.GONE);
            // Starting a recording opened listening, so both audio directions are closed before
            // the file is ended.
            camera.stopListening(channel);
            camera.stopSpeaking(channel);
            recordingButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
            // The file goes to the photo album only when stopRecording reports success.
            boolean rt = camera.stopRecording(channel);// 停止录像

            if (rt) {
                StoragePathUtils.saveVideoToPhotoAlbum(deviceUid, recordingPath);// 把录像视频刷入相册并刷新图库
            }
            // stopTimer resets the label to 00:00 on the main thread and lets the timer loop exit.
            if (timerThread != null) {
                timerThread.stopTimer();
            }
            bRec = false;

        } else {// 开启录像
            // At or below 300 MB of free space only a warning toast appears; the recording still
            // starts.
            if (getFreeSpaceMB() <= 300L) {
                Toast.makeText(context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(context, R.string.live_record_start, Toast.LENGTH_SHORT).show();
            Log.i("AAAA", "mCamera.codec_ID_for_recording = " + camera.TK_getVideoCodecId(channel));
            // 只支持 H.264 (78) 与 H.265 (80) 录像
            if (camera.TK_getVideoCodecId(channel) != 78 && camera.TK_getVideoCodecId(channel) != 80) {
                Toast.makeText(context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
            } else {
                // While recording, every toolbar control except the recording button is disabled.
                // The stop branch above re-enables them one by one, so any control added here must
                // also be added there.
                speakerButton.setClickable(false);
                speakerButton.setEnabled(false);
                snapshotButton.setEnabled(false);
                mirrorButton.setEnabled(false);
                mirrorRlButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                emodeButton.setEnabled(false);
                ioButton.setEnabled(false);
                presetButton.setEnabled(false);
                cruiseButton.setEnabled(false);
                brightnessButton.setEnabled(false);
                contrastButton.setEnabled(false);
                channelButton.setEnabled(false);
                recordingLayout.setVisibility(View.VISIBLE);
                // bRec is set before the background start finishes, so a rotation in between still
                // redraws the recording controls.
                bRec = true;
                // Listening opens with the current bAudio. The speaker branch disables the
                // recording button while bAudio is true, so a recording normally begins with
                // bAudio false.
                camera.startListening(channel, bAudio);
                camera.stopSpeaking(channel);
                recordingButton.setBackgroundResource(R.drawable.btn_tb_stop_h);
                // The path is fixed here on the main thread; the runnable and the stop branch both
                // read this field.
                recordingPath = StoragePathUtils.getPrivateRecordPath(deviceUid, channel);

                //发送线程去启动录像
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread. On success it clears the listener slot set
                        // through TK_setCameraListener, records the thumbnail path and posts
                        // START_RECORD, so the TimerThread is created from the main thread. On
                        // failure nothing is posted and no timer runs.
                        if (camera != null && camera.TK_startRecordingForChannel(recordingPath, true, channel, canRecordMaxTimeLenMS)) {
                            camera.TK_setCameraListener(null);
                            camera.setThumbnailPath(recordingPath, context);
                            handler.sendEmptyMessage(START_RECORD);// 开启定时
                            LogUtils.E(TAG, "---开启录像成功---");
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts recording time in whole-second ticks. The loop spins on System.currentTimeMillis
     * without sleeping. When at least 1000 ms have passed since prev it adds the gap to elapse,
     * except that a gap of 2000 ms or more adds nothing. Example: the first pass at 5000 ms with
     * prev 0 adds 0 and shows 00:00, the pass at 6000 adds 1000 and shows 00:01, and a stall from
     * 6000 to 8500 adds 0.
     */
    private class TimerThread extends Thread {
        String tmpS;
        long start = 0;
        long prev = 0;
        long elapse = 0;
        /**
         * Loop flag for run; stopTimer and the auto-stop clear it.
         */
        public boolean bInit = false;
        /**
         * Set from elapse and formatted with the %M:%S pattern into tmpS.
         */
        Time myTime = new Time();

        /**
         * Clears bInit so the loop in run exits at its next check, and resets the label on the
         * main thread.
         */
        public void stopTimer() {
            bInit = false;
            runOnUiThread(new Runnable() {// update the change immediately
                @Override
                public void run() {
                    recordingTimeText.setText("00:00");
                }
            });
        }

        @Override
        public void run() {
            // Resetting elapse and prev for each run makes the first gap larger than 2000 ms, so
            // the first tick adds nothing and shows 00:00.
            bInit = true;
            elapse = 0;
            prev = 0;
            while (bInit) {
                start = System.currentTimeMillis();
                if (start - prev >= 1000) {
                    // A gap of 2000 ms or more, from the first pass or from a stalled thread, is
                    // skipped rather than counted.
                    if (start - prev >= 2000)
                        elapse += 0;
                    else
                        elapse += start - prev;
                    myTime.set(elapse);
                    // tmpS is a field that the posted runnable reads later, so the label shows
                    // whatever string was set most recently when that runnable runs.
                    tmpS = myTime.format("%M:%S");
                    runOnUiThread(new Runnable() {// update the change immediately
                        @Override
                        public void run() {
                            recordingTimeText.setText(tmpS);
                            // 180000 matches canRecordMaxTimeLenMS, so change both together. This
                            // auto-stop takes the manual stop path, here on the UI thread.
                            if (elapse >= 180000L && bRec) {// 超过录像限定的时间，关闭录像
                                toggleRecording();
                                // toggleRecording has already called stopTimer; clearing bInit
                                // again here ends this loop in either case.
                                bInit = false;
                            }
                        }

                    });

                    // prev moves only on a tick, so each gap is measured from the last tick shown.
                    prev = start;
                }
            }
        }
    }

    /**
     * Runs on the main thread. msg.what holds an IO-control type from receiveIOCtrlData, a
     * connection state from receiveSessionInfo or receiveChannelInfo, or a local code. Each
     * message first reads avChannel (0 when the bundle lacks it) and data (null when absent) and
     * calls IOTC_Session_Check, so Sinfo is fresh for message 99. camera must be non-null whenever
     * any message arrives.
     */
    private Handler handler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            byte[] data = bundle.getByteArray("data");

            St_SInfo Sinfo = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(camera.getMSID(), Sinfo);

            switch (msg.what) {
                // The reply is read as a little-endian long from offset 0 and only logged.
                case SzAVIOCTRLDEFs.IOTYPE_USER_SETAMBCROPSET_RESP:
                    Log.i("KKKKKKKKKK", "result = " + Packet.byteArrayToLong_Little(data, 0));
                    break;

                // Five little-endian ints at offsets 0, 4, 8, 12 and 16 go to sensorValue0 to
                // sensorValue4. Elsewhere sensorValue2 appears only in zoom log lines.
                case SzAVIOCTRLDEFs.IOTYPE_USER_GETAMBCROPSTATUS_RESP:
                    sensorValue0 = Packet.byteArrayToInt_Little(data, 0);// 一级开关
                    sensorValue1 = Packet.byteArrayToInt_Little(data, 4);// 二级开关
                    sensorValue2 = Packet.byteArrayToInt_Little(data, 8);// battCapacity;
                    sensorValue3 = Packet.byteArrayToInt_Little(data, 12);// battTemperature;
                    sensorValue4 = Packet.byteArrayToInt_Little(data, 16);// ambTemperature;
                    sensor_value = true;
                    break;

                // Only the int at offset 4 is read: 1 gives ioStatus 1, and any other value gives
                // 0.
                case SzAVIOCTRLDEFs.IOTYPE_USER_GETAMBLDCSTATUS_RESP:
                    hasIoStatusReply = true;
                    if (Packet.byteArrayToInt_Little(data, 4) == 1) {
                        ioStatus = 1;
                    } else {
                        ioStatus = 0;
                    }
                    break;

                // This case and the other state cases set connectionStatus even when the status
                // text view is null in landscape, so the next portrait build shows the latest
                // state.
                case Camera.CONNECTION_STATE_CONNECT_FAILED:
                    connectionStatus = getText(R.string.connstus_connection_failed).toString();
                    if (connectionStatusText != null) {
                        connectionStatusText.setText(connectionStatus);
                        connectionStatusText.setBackgroundResource(R.drawable.bg_offline);
                    }
                    break;

                case 865:
                    break;

                // Byte 4 becomes mirrorMode, so the next mirror tap toggles from the mode the
                // camera reported.
                case 883:
                    mirrorMode = data[4];
                    break;

                // An int of 0 at offset 0 shows the success text, and anything else shows the
                // failure text. Either way a delayed runnable on this handler restores tips_preset
                // after 2000 ms.
                case 1089:
                    if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                        presetTipsText.setText(getText(R.string.tips_preset_successful));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                presetTipsText.setText(getText(R.string.tips_preset));
                            }
                        }, 2000);
                    } else {
                        presetTipsText.setText(getText(R.string.tips_preset_failed));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                presetTipsText.setText(getText(R.string.tips_preset));
                            }
                        }, 2000);
                    }
                    break;

                case 1091:
                    Packet.byteArrayToInt_Little(data, 0);
                    Packet.byteArrayToInt_Little(data, 4);
                    break;

                // Only levels 1 to 5 are kept. Other values leave brightnessButton hidden and
                // brightnessLevel unchanged. Here 1 marks the highest dot and 5 the lowest, the
                // same order refreshContrastBrightnessButtons uses.
                case 1539:
                    if (data[4] > 0 && data[4] < 6) {
                        bBrightnessGet = true;
                        brightnessButton.setVisibility(View.VISIBLE);
                        brightnessLevel = data[4];
                        switch (brightnessLevel) {
                            case 1:
                                resetBrightnessButtons();
                                brightnessHighestButton.setImageResource(R.drawable.large_dot);
                                break;
                            case 2:
                                resetBrightnessButtons();
                                brightnessHighButton.setImageResource(R.drawable.large_dot);
                                break;
                            case 3:
                                resetBrightnessButtons();
                                brightnessMediumButton.setImageResource(R.drawable.large_dot);
                                break;
                            case 4:
                                resetBrightnessButtons();
                                brightnessLowButton.setImageResource(R.drawable.large_dot);
                                break;
                            case 5:
                                resetBrightnessButtons();
                                brightnessLowestButton.setImageResource(R.drawable.large_dot);
                                break;
                        }
                    }
                    break;

                // Unlike the brightness case there is no range check here. Any data[4] shows the
                // button and is stored, and a value outside 1 to 5 leaves the dots as they were.
                case 1543:
                    bContrastGet = true;
                    contrastButton.setVisibility(View.VISIBLE);
                    contrastLevel = data[4];
                    switch (contrastLevel) {
                        case 1:
                            resetContrastButtons();
                            contrastHighestButton.setImageResource(R.drawable.large_dot);
                            break;
                        case 2:
                            resetContrastButtons();
                            contrastHighButton.setImageResource(R.drawable.large_dot);
                            break;
                        case 3:
                            resetContrastButtons();
                            contrastMediumButton.setImageResource(R.drawable.large_dot);
                            break;
                        case 4:
                            resetContrastButtons();
                            contrastLowButton.setImageResource(R.drawable.large_dot);
                            break;
                        case 5:
                            resetContrastButtons();
                            contrastLowestButton.setImageResource(R.drawable.large_dot);
                            break;
                    }
                    break;

                // A late connecting state is ignored once session and channel both report
                // connected, so it cannot overwrite the connected text.
                case Camera.CONNECTION_STATE_CONNECTING:
                    if (camera.isSessionConnected() && camera.isChannelConnected(channel)) {
                        break;
                    }
                    connectionStatus = getText(R.string.connstus_connecting).toString();
                    if (connectionStatusText != null) {
                        connectionStatusText.setText(connectionStatus);
                        connectionStatusText.setBackgroundResource(R.drawable.bg_unknow);
                    }
                    break;

                case Camera.CONNECTION_STATE_CONNECTED:
                    // receiveSessionInfo puts no avChannel in the bundle, so getInt returns 0. A
                    // session-level connected state therefore updates the text only while channel
                    // is 0.
                    if (camera.isSessionConnected() && avChannel == channel && camera.isChannelConnected(channel)) {
                        connectionStatus = getText(R.string.connstus_connected).toString();
                        if (connectionStatusText != null) {
                            connectionStatusText.setText(connectionStatus);
                            connectionStatusText.setBackgroundResource(R.drawable.bg_online);
                        }
                    }
                    break;

                case Camera.CONNECTION_STATE_DISCONNECTED:
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusText != null) {
                        connectionStatusText.setText(connectionStatus);
                        connectionStatusText.setBackgroundResource(R.drawable.bg_offline);
                    }
                    break;

                case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                    connectionStatus = getText(R.string.connstus_unknown_device).toString();
                    if (connectionStatusText != null) {
                        connectionStatusText.setText(connectionStatus);
                        connectionStatusText.setBackgroundResource(R.drawable.bg_offline);
                    }
                    break;

                case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                    connectionStatus = getText(R.string.connstus_wrong_password).toString();
                    if (connectionStatusText != null) {
                        connectionStatusText.setText(connectionStatus);
                        connectionStatusText.setBackgroundResource(R.drawable.bg_offline);
                    }
                    break;

                // Disconnects at once. After 2000 ms it disconnects again, reconnects by UID and
                // starts AV channel 0 with the view credentials. It then re-sends the device info,
                // audio format and time zone requests and the 1542 request for the current
                // channel.
                case STOP_PLAY:
                    if (camera != null) {
                        camera.disconnect();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                camera.disconnect();
                                camera.connect(deviceUid);
                                camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
                                camera.sendIOCtrl(0, 1542, AVIOCTRLDEFs.SMsgAVIoctrlGetContrastReq.parseContent(channel));
                            }
                        }, 2000);
                    }
                    break;

                case SNAPSHOT_OK:
                    Toast.makeText(LiveViewActivity.this, getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT).show();
                    break;

                // Stats refresh posted by receiveFrameInfo. Each view is null-checked because
                // setLandscapeLayout clears these fields. Performance is displayed frames over
                // received frames times 100: 12 of 15 gives 80 and the Good text. With 0 frames
                // received, the float division yields NaN or infinity, which the int cast turns
                // into 0 (Bad) or Integer.MAX_VALUE (Good).
                case 99:
                    if (resolutionText != null) {
                        resolutionText.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight) + "   ");
                    }
                    if (frameRateText != null) {
                        frameRateText.setText(String.valueOf(nFps) + "   ");
                    }
                    if (bitRateText != null) {
                        bitRateText.setText(String.valueOf(bps) + "Kbps   ");
                    }
                    if (onlineNumberText != null) {
                        onlineNumberText.setText(String.valueOf(nOnlineNum) + "   ");
                    }
                    if (frameCountText != null) {
                        frameCountText.setText(String.valueOf(nFrameCount) + "   ");
                    }
                    if (incompleteFrameCountText != null) {
                        incompleteFrameCountText.setText(String.valueOf(nIncompleteFrameCount) + "   ");
                    }
                    if (connectionModeText != null) {
                        // The session mode text, then the local NAT type after C, the device NAT
                        // type from Sinfo after D and the resend flag after R.
                        connectionModeText.setText(getConnectionModeText(camera != null ? camera.getSessionMode() : -1)
                                + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + Sinfo.NatType
                                + ",R" + camera.getbResend() + "   ");
                    }
                    if (recvFrmPreSecText != null) {
                        recvFrmPreSecText.setText(String.valueOf(camera.getRecvFrmPreSec()) + "   ");
                    }
                    if (dispFrmPreSecText != null) {
                        dispFrmPreSecText.setText(String.valueOf(camera.getDispFrmPreSec()) + "   ");
                    }
                    if (performanceText != null) {
                        performanceText.setText(getPerformanceText((int) ((float) camera.getDispFrmPreSec()
                                / camera.getRecvFrmPreSec() * 100.0F)));
                    }
                    break;

                // Each successful start gets a fresh TimerThread, because a Java Thread can be
                // started only once.
                case START_RECORD:
                    timerThread = new TimerThread();
                    timerThread.start();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and onResume and removed in onPause. Only the first successful decode
     * acts: it sets decodeSucceeded and removes any pending connectionTimeoutTask. Later results
     * find the flag already set and do nothing.
     */
    private InterfaceCtrl.SimpleOnDecodeListener decodeListener = new InterfaceCtrl.SimpleOnDecodeListener() {
        @Override
        public void onDecodeResult(Camera camera, int avIndex, int drawIndex, long pts, boolean bDecodeOk, boolean bIs264, boolean bDecodeOnly, boolean isCancel) {
            // 首次解码成功后取消 H265 提示
            if (bDecodeOk && !decodeSucceeded) {
                decodeSucceeded = true;
                handler.removeCallbacks(connectionTimeoutTask);
            }
        }
    };

    /**
     * Posted 15 s after onCreate when channel 0 reports codec 80 or 0. When it runs it gives up if
     * a video size is negative, the session is down, the status text is not the connected string
     * or a frame has decoded. Only a connected session with no decoded frame dismisses the loading
     * dialog and shows the H.265 tip. Example: connected at 3 s with nothing decoded by 15 s shows
     * the tip, while a first decode at 8 s removes the task.
     */
    private Runnable connectionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (videoWidth < 0 || videoHeight < 0 || !camera.TK_isSessionConnected() || !getText(R.string.connstus_connected).toString().equals(connectionStatus) || decodeSucceeded) {
                handler.removeCallbacks(connectionTimeoutTask);
                LogUtils.I(TAG, "取消设置");
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AlertDialog mAlertDialog = new Custom_Ok_Dialog(LiveViewActivity.this,
                        getText(R.string.play_h265_tips).toString(),
                        getText(R.string.ok).toString());
                // Outside taps do not close the tip. The isFinishing check below keeps the dialog
                // from being shown on an activity that is closing.
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                if (!isFinishing()) {
                    mAlertDialog.show();
                }
            }
        }
    };

    /**
     * Callbacks from VideoMonitor: taps go to OnClick, readiness reports which decoder the monitor
     * uses, and scale changes resize the monitor. Both layout builders set this on the monitor
     * before attaching the camera.
     */
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {
        private int scaledWidth = 0;
        private int scaledHeight = 0;

        @Override
        public void OnClick() {
            LiveViewActivity.this.OnClick();
        }

        @Override
        public void monitorIsReady(int index, boolean isSoftDecode) {
            // The label is set through runOnUiThread; true means software decoding and shows SW,
            // and false shows HW.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (codecText != null) {
                        codecText.setText(isSoftDecode ? " SW" : " HW");//软解码还是硬解码
                    }
                }
            });
        }

        // A scale of 1.0 or less restores the normal size through updateVideoLayout. Above 1.0 and
        // up to 1.1 only the label changes. Above 1.1 the monitor is sized to the full screen
        // height at the video's aspect ratio. Example: with a 1080 x 2340 screen, 1920 x 1080
        // video and scale 2.0, ratio is 0.5625, minHeight 607, scaledWidth 2160 and scaledHeight
        // 1214, and the monitor gets width (int)(2340 * 1.7778) = 4160 and height 2340.
        @Override
        public void returnScaleLevel(float scaleLevel) {
            if (scaleLevel <= 1.0F) {
                updateVideoLayout();
            } else if (!(scaleLevel <= 1.1F) && containerLayout != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point p = new Point();
                display.getSize(p);
                int width = p.x;
                int height = p.y;
                float ratio = (float) videoHeight / (float) videoWidth;
                float screenW = width;
                int minHeight = (int) (ratio * screenW);
                LogUtils.I(TAG, "----mVideoHeight/mVideoWidth = " + (float) videoHeight / (float) videoWidth
                        + ", screenWidth = " + width + "   ,screenHeight:" + height + ", minHeight = " + minHeight);
                scaledWidth = (int) (screenW * scaleLevel);
                scaledHeight = (int) (minHeight * scaleLevel);
                // MATCH_PARENT in both directions lets the container grow past the height that
                // updateVideoLayout gave it in portrait.
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // scaledHeight is capped at the screen height and scaledWidth is recomputed from
                // it; these two values feed the log lines below.
                if (scaledHeight >= height) {
                    scaledHeight = height;
                    scaledWidth = (int) (height * ((float) videoWidth / (float) videoHeight));
                }
                LogUtils.E(TAG, "width = " + scaledWidth + ", height = " + scaledHeight + ", videoWidth = " + videoViewWidth
                        + ", videoHeight = " + videoViewHeight + ", scaleLevel = " + scaleLevel + ", y = " + sensorValue2);
                LogUtils.I(TAG, "----width = " + scaledWidth + ", height = " + scaledHeight + ", mVideoWidth = "
                        + videoWidth + ", mVideoHeight = " + videoHeight + ", scaleLevel = " + scaleLevel
                        + ", y = " + sensorValue2);
                ViewGroup.LayoutParams monitorParams = videoMonitor.getLayoutParams();
                monitorParams.width = (int) (height * ((float) videoWidth / (float) videoHeight));
                monitorParams.height = height;
                // The monitor gets its new resolution now, and the layout params are applied on
                // the main thread.
                videoMonitor.setResolutionWidth(monitorParams.width);
                videoMonitor.setResolutionHeight(height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        containerLayout.setLayoutParams(containerParams);
                        videoMonitor.setLayoutParams(monitorParams);
                    }
                });
            }
            // zoomScale and the label update for every level. The .0 pattern prints one decimal
            // and no leading zero below 1: 2.46 shows 2.5X and rounds to 2, and 0.8 shows .8X.
            zoomScale = scaleLevel;
            String scaleStr = new DecimalFormat(".0").format(scaleLevel) + "X";
            scaleRound = Math.round(scaleLevel);
            scaleText.setText(scaleStr);
        }
    };

    /**
     * Reads the device keys and the channel from the extras and finds the shared camera and device
     * info. It then either reconnects a dropped session after 350 ms or registers the listeners at
     * once, and immediately sends the audio-format, crop-status and LDC-status requests. After
     * that it builds the layout for the current orientation, shows the first-run help and a
     * loading dialog, creates the thread pool, checks permissions and arms the H.265 timeout.
     * dev_uid and dev_uuid must be present, since equalsIgnoreCase is called on them. onResume
     * starts the video, not this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.checkLang(LiveViewActivity.this);
        context = LiveViewActivity.this;
        foreground = true;
        // Used only by setLandscapeLayout, on platform versions before Ice Cream Sandwich.
        bgStripedDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
        bgSplitDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);

        Bundle bundle = this.getIntent().getExtras();
        deviceUid = bundle.getString("dev_uid");
        deviceUuid = bundle.getString("dev_uuid");
        connectionStatus = bundle.getString("conn_status");

        channel = bundle.getInt("camera_channel");
        // Kept apart from channel, which btn_change_ch may change, so the caller gets both values
        // back.
        nOriginallyChannelIndex = bundle.getInt("camera_channel");
        monitorIndex = bundle.getInt("MonitorIndex");

        // The first match on both UID and UUID, ignoring case, wins. Listeners are registered here
        // and, depending on the session state, again below.
        for (MyCamera myCamera : InitCamActivity.CameraList) {
            if (deviceUid.equalsIgnoreCase(myCamera.getUID())
                    && deviceUuid.equalsIgnoreCase(myCamera.getUUID())) {
                camera = myCamera;
                camera.registerIOTCListener(this);
                camera.TK_setOnDecodeListener(decodeListener);
                break;
            }
        }
        for (DeviceInfo info : InitCamActivity.DeviceList) {
            if (deviceUid.equalsIgnoreCase(info.UID)
                    && deviceUuid.equalsIgnoreCase(info.UUID)) {
                this.deviceInfo = info;
                break;
            }
        }
        if (camera != null) {
            LogUtils.I(TAG, "设备是否连线：" + camera.isSessionConnected());
            // A dropped session is closed now and reopened after 350 ms on AV channel 0 with the
            // view credentials. Device info, audio format and time zone requests follow, and the
            // listeners are registered. The requests right after this block go out before that
            // delayed connect runs.
            if (!camera.isSessionConnected()) {
                camera.disconnect();
                LogUtils.I(TAG, "设备是否连线：" + camera.isSessionConnected());
                handler.postDelayed(() -> {
                    camera.connect(deviceUid);
                    camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

                    camera.registerIOTCListener(this);
                    camera.TK_setOnDecodeListener(decodeListener);
                    camera.SetCameraListener(this);
                }, 350);
            } else {
                camera.registerIOTCListener(this);
                camera.TK_setOnDecodeListener(decodeListener);
                camera.SetCameraListener(this);
            }
            //获取声音格式
            camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
            //要求设备返回AMB裁剪状态
            camera.sendIOCtrl(0, SzAVIOCTRLDEFs.IOTYPE_USER_GETAMBCROPSTATUS_REQ, SzAVIOCTRLDEFs.SMsgAVIoctrlGetAmbCropStatusReq.parseContent((byte) channel));
            //要求设备返回AMBLDC模式
            camera.sendIOCtrl(0, SzAVIOCTRLDEFs.IOTYPE_USER_GETAMBLDCSTATUS_REQ, SzAVIOCTRLDEFs.SMsgAVIoctrlGetAmbLDCStatusReq.parseContent(channel));
        }

        prefs = this.getSharedPreferences("CodecSettings", Context.MODE_PRIVATE);
        if (prefs != null) {
            EVEmulator = prefs.getBoolean("unavailable", false);
        }
        // This replaces the preference read above, so EVEmulator is true in every TK_startShow
        // call this activity makes.
        EVEmulator = true;

        // runOnUiThread called from onCreate runs the builder at once, since onCreate is on the
        // main thread. Orientation values other than portrait and landscape build no layout.
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPortraitLayout();
                }
            });

        } else if (ori == Configuration.ORIENTATION_LANDSCAPE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLandscapeLayout();
                }
            });
        }
        if (NewMultiViewActivity.getConfig(this, firstRunKey).equals("YES")) {
            showHelpDialog();
            NewMultiViewActivity.setConfig(this, firstRunKey);
        }
        // The loading dialog stays until the first frame arrives, the H.265 timeout fires with
        // nothing decoded, or an error dialog appears.
        runOnUiThread(new Runnable() {//设备连接中，加载弹框
            @Override
            public void run() {
                progressDialog = new ProgressDialog(LiveViewActivity.this);
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.show();
            }
        });

        threadPool = new ThreadPoolProxy(2, 3, 10000);

        checkPermissions();

        // Reads the codec of channel 0; 80 or 0 arms the 15 s timeout. removeCallbacks runs first,
        // so only one copy is ever pending.
        if (camera != null) {
            int codecVersion = camera.TK_getVideoCodecId(0);
            LogUtils.I(TAG, "视频格式：" + codecVersion);
            if (80 == codecVersion || codecVersion == 0) {
                handler.removeCallbacks(connectionTimeoutTask);
                handler.postDelayed(connectionTimeoutTask, 15 * 1000);
                LogUtils.I(TAG, "这是H265格式");
            }
        }

    }

    /**
     * Collects the permissions not yet granted. If any are missing, the whole array is requested
     * under code 100, including the ones already granted, and the answer comes to
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        permissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(LiveViewActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i]);
            }
        }

        if (permissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(LiveViewActivity.this, permissions, PERMISSION_REQUEST_CODE);
            Log.i(TAG, "[initPermission]-正在申请权限，个数：" + permissionList.size());
        } else {
            Log.i(TAG, "[initPermission]-有权限");
        }
    }

    /**
     * When the first result is granted, 1001 retries toggleRecording and 1002 retries
     * takeSnapshot. 1003 from the speak button and 100 from checkPermissions have no case, so the
     * user has to press again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleRecording();
                }
                break;
            case 1002:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeSnapshot();
                }
                break;
        }
    }

    /**
     * Checks storage permission (request 1002), resets the toolbar and stops audio. It then asks
     * the camera for a snapshot only when the channel is connected and external storage is
     * mounted; otherwise nothing more happens. OnSnapshotComplete finishes the file later.
     */
    private void takeSnapshot() {
        if (!Permissions.checkStoragePermission(this, 1002)) {
            LogUtils.E(TAG, "没有存储权限");
            return;
        }
        resetToolbarState();
        stopAudioIfActive();

        if (camera != null && camera.isChannelConnected(channel) && isSdCardMounted()) {
            snapshotPath = StoragePathUtils.getPrivateSnapshotPath(deviceUid, channel);
            if (camera != null) {
                camera.TK_setSnapshot(channel, snapshotPath);
            }
        }
    }

    /**
     * Restores the default icons of the E-mode, speaker and quality buttons, re-enables the
     * recording button and hides the speaker panel. bAudio is left as it is, so callers pair this
     * with stopAudioIfActive.
     */
    private void resetToolbarState() {
        recordingButton.setEnabled(true);
        emodeButton.setBackgroundResource(R.drawable.btn_emode_switch);
        speakerButton.setBackgroundResource(R.drawable.btn_speaker_off_switch);
        qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
        nullLayout.setVisibility(View.VISIBLE);
        speakerLayout.setVisibility(View.GONE);
    }

    /**
     * Stops both audio directions only when bAudio is set, and clears bAudio in every case.
     */
    private void stopAudioIfActive() {
        if (bAudio) {
            camera.stopSpeaking(channel);
            camera.stopListening(channel);
        }
        bAudio = false;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only media does not count.
     */
    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Free space in MiB on external storage: available blocks times block size, divided by 1024
     * twice. blockSize is a long, so the product is computed in long. Example: 1,000,000 blocks of
     * 4096 bytes give 4,096,000,000 bytes, which is 3906 MB.
     */
    private long getFreeSpaceMB() {
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = sf.getBlockSize();
        return sf.getAvailableBlocks() * blockSize / 1024L / 1024L;
    }

    /**
     * Sends type 882 with the GetVideoMode payload for the current channel; both layout builders
     * call this last.
     */
    private void sendModeCommand() {
        if (camera != null)
            camera.sendIOCtrl(0, 882, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq
                    .parseContent(channel));
    }

    /**
     * Below 30 gives the Bad text, 30 to 70 inclusive gives normal, and above 70 gives Good; for
     * example 50 gives normal.
     */
    private String getPerformanceText(int videoPercent) {
        String perStr = "";
        if (videoPercent < 30)
            perStr = getText(R.string.txtBad).toString();
        else if ((videoPercent >= 30) && (videoPercent <= 70))
            perStr = getText(R.string.txtnormal).toString();
        else
            perStr = getText(R.string.txtGood).toString();

        return perStr;
    }

    /**
     * 0, 1 and 2 map to P2P, relay and LAN. Anything else, including the -1 passed when camera is
     * null, gives none.
     */
    private String getConnectionModeText(int mode) {

        if (mode == 0) {
            return getText(R.string.connmode_p2p).toString();
        } else if (mode == 1) {
            return getText(R.string.connmode_relay).toString();
        } else if (mode == 2) {
            return getText(R.string.connmode_lan).toString();
        } else {
            return getText(R.string.none).toString();
        }
    }

    /**
     * Chooses the help page base from the locale language using contains rather than equals. A
     * language containing de gives the German base, fr the French one, and anything else the
     * English one. showErrorDialog appends the error code.
     */
    private String getErrorUrl() {
        String errorLanguage = getResources().getConfiguration().locale
                .getLanguage();
        String errorUrl = "";
        if (errorLanguage.contains("de")) {
            errorUrl = "https://error.camera-help.example/index.php?lang=de&code=";
        } else if (errorLanguage.contains("fr")) {
            errorUrl = "https://error.camera-help.example/index.php?lang=fr&code=";
        } else {
            errorUrl = "https://error.camera-help.example/index.php?lang=en&code=";
        }
        return errorUrl;
    }

    /**
     * Each layout build makes a new zoom control. A tap sends a single step, 23 for zoom in and 24
     * for zoom out as the branches pick. A long press sends the 8-byte gesture form. Releasing a
     * long press shuts down scheduled_service, clears queued commands with TK_removeAllCmd and
     * sends a PTZ command whose first byte is 0 and second byte 10.
     */
    private void initZoomControl() {
        zoomControl = new ZoomControlView2(LiveViewActivity.this, this);
        zoomControl.setOnZoomClickListener(new ZoomControlView2.ZoomClickListener() {

            @Override
            public void onZoomClick(boolean isZoomIn) {
                if (isZoomIn) {
                    sendZoomCommand(23, false);
                } else {
                    sendZoomCommand(24, false);
                }
            }
        });

        zoomControl.setOnZoomLongClickListener(new ZoomControlView2.ZoomLongClickListener() {

            @Override
            public void onZoomLongClick(boolean isZoomIn) {
                if (isZoomIn) {
                    sendZoomCommand(23, true);
                } else {
                    sendZoomCommand(24, true);
                }
            }

            @Override
            public void onZoomLongClickCancel(boolean isZoomIn) {
                if (scheduled_service != null) {
                    scheduled_service.shutdownNow();
                    scheduled_service = null;
                }
                camera.TK_removeAllCmd();
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 10, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        });
    }

    /**
     * Does nothing while either video dimension is 0. When the screen is at least as tall as it is
     * wide, the monitor takes the full width and a height in the video's ratio, and the container
     * matches that height. Otherwise the monitor fills the screen. The chosen size is handed to
     * the monitor, and setLayoutParams is called again only in landscape.
     */
    private void updateVideoLayout() {
        if (videoHeight != 0 && videoWidth != 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            int width = p.x;
            int height = p.y;
            if (videoMonitor != null && containerLayout != null) {
                if (height >= width) {
                    orientation = Orientation.PORTRAIT;
                    // The product is formed in int before the float cast. A 1080-wide screen with
                    // 1920 x 1080 video gives (1080 * 1080) / 1920 = 607.
                    int monitorHeight = (int) ((float) (videoHeight * width) / videoWidth);
                    videoMonitor.getLayoutParams().width = width;
                    videoMonitor.getLayoutParams().height = monitorHeight;
                    containerLayout.getLayoutParams().height = monitorHeight;
                } else if (videoMonitor.getLayoutParams().width > width) {
                    orientation = Orientation.LANDSCAPE_COL_MAJOR;
                    videoMonitor.getLayoutParams().width = width;
                    videoMonitor.getLayoutParams().height = height;
                } else {
                    orientation = Orientation.LANDSCAPE_ROW_MAJOR;
                    videoMonitor.getLayoutParams().width = width;
                    videoMonitor.getLayoutParams().height = height;
                }
                layoutHeight = videoMonitor.getLayoutParams().height;
                layoutWidth = videoMonitor.getLayoutParams().width;
                videoMonitor.setResolutionWidth(layoutWidth);
                videoMonitor.setResolutionHeight(layoutHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            videoMonitor.setLayoutParams(videoMonitor.getLayoutParams());
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the full-screen landscape screen. It keeps the screen on, binds the views, hides the
     * title bar and toolbar, restores the recording and audio state and clears the status text
     * fields. It then attaches the camera to the monitor, sizes it and requests the video mode.
     * containerLayout is not looked up here, so it keeps the last portrait reference or null,
     * which updateVideoLayout and returnScaleLevel check.
     */
    private void setLandscapeLayout() {
        setContentView(R.layout.live_view_landscape);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        initZoomControl();
        toolbarScroll = (HorizontalScrollView) findViewById(R.id.ScrollView_toolbar);
        toolbarScroll.setHorizontalFadingEdgeEnabled(false);

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        titleBarLayout = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        titleBarLayout.setVisibility(View.GONE);
        videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);

        nullLayout = (LinearLayout) findViewById(R.id.null_layout);
        cameraInfoLayout = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        speakerLayout = (RelativeLayout) findViewById(R.id.speaker_layout);
        speakerLayout.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.tvTitle);
        // deviceInfo must be non-null here.
        titleText.setText(deviceInfo.NickName);
        scaleText = (TextView) findViewById(R.id.tvScale);
        scaleText.setVisibility(View.VISIBLE);
        scaleText.setText("1.0X");

        speakerButton = (ImageButton) findViewById(R.id.button_speaker);
        recordingButton = (ImageButton) findViewById(R.id.button_recording);
        snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
        mirrorButton = (ImageButton) findViewById(R.id.button_mirror);
        mirrorRlButton = (ImageButton) findViewById(R.id.button_mirror_rl);
        qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
        emodeButton = (ImageButton) findViewById(R.id.button_EMODE);
        ioButton = (ImageButton) findViewById(R.id.button_io);
        presetButton = (ImageButton) findViewById(R.id.button_preset);
        cruiseButton = (ImageButton) findViewById(R.id.button_cruise);
        brightnessButton = (ImageButton) findViewById(R.id.button_brightness);
        contrastButton = (ImageButton) findViewById(R.id.button_contrast);

        presetLayout = (LinearLayout) findViewById(R.id.layoutPreset);
        cruiseLayout = (LinearLayout) findViewById(R.id.layoutCruise);
        brightnessLayout = (LinearLayout) findViewById(R.id.layoutBrightness);
        contrastLayout = (LinearLayout) findViewById(R.id.layoutContrast);


        recordingTimeText = (TextView) findViewById(R.id.tvRecording);// 录像时间
        presetTipsText = (TextView) findViewById(R.id.tvPresetTips);
        channelText = (TextView) findViewById(R.id.CH_textview);
        channelButton = (RelativeLayout) findViewById(R.id.CH_button);

        speakerTouchButton = (ImageButton) findViewById(R.id.btn_speaker);
        speakerTouchButton.setOnTouchListener(this);
        speakerText = (TextView) findViewById(R.id.speaker_text);
        if (camera != null && camera.isSessionConnected() && camera.getMultiStreamSupported(0) && camera.getSupportedStream().length > 1) {
            channelButton.setEnabled(true);
        } else {
            channelButton.setEnabled(false);
        }
        channelButton.setOnClickListener(channel_btn_list);

        speakerButton.setOnClickListener(button_list);
        recordingButton.setOnClickListener(button_list);
        snapshotButton.setOnClickListener(button_list);
        mirrorButton.setOnClickListener(button_list);
        mirrorRlButton.setOnClickListener(button_list);
        qvgaButton.setOnClickListener(button_list);
        emodeButton.setOnClickListener(button_list);
        ioButton.setOnClickListener(button_list);
        presetButton.setOnClickListener(button_list);
        cruiseButton.setOnClickListener(button_list);
        brightnessButton.setOnClickListener(button_list);
        contrastButton.setOnClickListener(button_list);

        presetFirstButton = (ImageButton) findViewById(R.id.btn_preset_first);
        presetSecondButton = (ImageButton) findViewById(R.id.btn_preset_second);
        presetThirdButton = (ImageButton) findViewById(R.id.btn_preset_third);
        presetFourthButton = (ImageButton) findViewById(R.id.btn_preset_fourth);
        presetFifthButton = (ImageButton) findViewById(R.id.btn_preset_fifth);
        presetSixthButton = (ImageButton) findViewById(R.id.btn_preset_sixth);
        presetSeventhButton = (ImageButton) findViewById(R.id.btn_preset_seventh);
        presetEighthButton = (ImageButton) findViewById(R.id.btn_preset_eighth);
        cruisePanButton = (ImageButton) findViewById(R.id.btn_cruise_pan);
        cruiseTiltButton = (ImageButton) findViewById(R.id.btn_cruise_tilt);
        cruiseStopButton = (ImageButton) findViewById(R.id.btn_cruise_stop);
        contrastLowestButton = (ImageButton) findViewById(R.id.btn_contrst_lowest);
        contrastLowButton = (ImageButton) findViewById(R.id.btn_contrst_low);
        contrastMediumButton = (ImageButton) findViewById(R.id.btn_contrst_medium);
        contrastHighButton = (ImageButton) findViewById(R.id.btn_contrst_high);
        contrastHighestButton = (ImageButton) findViewById(R.id.btn_contrst_highest);
        brightnessLowestButton = (ImageButton) findViewById(R.id.btn_brightness_lowest);
        brightnessLowButton = (ImageButton) findViewById(R.id.btn_brightness_low);
        brightnessMediumButton = (ImageButton) findViewById(R.id.btn_brightness_medium);
        brightnessHighButton = (ImageButton) findViewById(R.id.btn_brightness_high);
        brightnessHighestButton = (ImageButton) findViewById(R.id.btn_brightness_highest);

        presetFirstButton.setOnClickListener(preset_btn_list);
        presetSecondButton.setOnClickListener(preset_btn_list);
        presetThirdButton.setOnClickListener(preset_btn_list);
        presetFourthButton.setOnClickListener(preset_btn_list);
        presetFifthButton.setOnClickListener(preset_btn_list);
        presetSixthButton.setOnClickListener(preset_btn_list);
        presetSeventhButton.setOnClickListener(preset_btn_list);
        presetEighthButton.setOnClickListener(preset_btn_list);
        presetFirstButton.setOnLongClickListener(preset_btnLong_list);
        presetSecondButton.setOnLongClickListener(preset_btnLong_list);
        presetThirdButton.setOnLongClickListener(preset_btnLong_list);
        presetFourthButton.setOnLongClickListener(preset_btnLong_list);
        presetFifthButton.setOnLongClickListener(preset_btnLong_list);
        presetSixthButton.setOnLongClickListener(preset_btnLong_list);
        presetSeventhButton.setOnLongClickListener(preset_btnLong_list);
        presetEighthButton.setOnLongClickListener(preset_btnLong_list);

        cruisePanButton.setOnClickListener(cruise_btn_list);
        cruiseTiltButton.setOnClickListener(cruise_btn_list);
        cruiseStopButton.setOnClickListener(cruise_btn_list);

        contrastLowestButton.setOnClickListener(contrast_btn_list);
        contrastLowButton.setOnClickListener(contrast_btn_list);
        contrastMediumButton.setOnClickListener(contrast_btn_list);
        contrastHighButton.setOnClickListener(contrast_btn_list);
        contrastHighestButton.setOnClickListener(contrast_btn_list);

        brightnessLowestButton.setOnClickListener(bright_btn_list);
        brightnessLowButton.setOnClickListener(bright_btn_list);
        brightnessMediumButton.setOnClickListener(bright_btn_list);
        brightnessHighButton.setOnClickListener(bright_btn_list);
        brightnessHighestButton.setOnClickListener(bright_btn_list);

        refreshContrastBrightnessButtons();
        // The toolbar starts hidden with bTabBar false, so the first tap on the video shows it.
        toolbarLayout.setVisibility(View.GONE);
        bTabBar = false;
        channelText.setText("CH" + (channel + 1));

        // Redraws an ongoing recording: the stop icon, the visible timer, and the same controls
        // disabled as in toggleRecording.
        if (bRec == true) {
            recordingButton.setBackgroundResource(R.drawable.btn_tb_stop_h);
            recordingLayout.setVisibility(View.VISIBLE);
            speakerButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            mirrorButton.setEnabled(false);
            mirrorRlButton.setEnabled(false);
            qvgaButton.setEnabled(false);
            emodeButton.setEnabled(false);
            ioButton.setEnabled(false);
            presetButton.setEnabled(false);
            cruiseButton.setEnabled(false);
            brightnessButton.setEnabled(false);
            contrastButton.setEnabled(false);
            channelButton.setEnabled(false);
        }

        // Keeps listening across the rebuild by stopping speaking and restarting listening. The
        // toolbar is forced visible because OnClick ignores taps while bAudio is set, so a tap
        // could not bring it back.
        if (bAudio) {
            if (camera != null) {
                camera.stopSpeaking(channel);
                camera.startListening(channel, bAudio);
            }
            speakerButton.setBackgroundResource(R.drawable.btn_tb_sound_h);
            speakerLayout.setVisibility(View.VISIBLE);
            nullLayout.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.VISIBLE);
            bTabBar = true;
            recordingButton.setEnabled(false);
        }

        // Tiled action bar backgrounds, only on platform versions before Ice Cream Sandwich.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            bgStripedDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            this.getSupportActionBar().setBackgroundDrawable(bgStripedDrawable);
            bgSplitDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            this.getSupportActionBar().setSplitBackgroundDrawable(bgSplitDrawable);
        }

        // This layout binds no status panel fields, so they are nulled; handler updates and
        // monitorIsReady skip null views.
        connectionStatusText = null;
        connectionModeText = null;
        codecText = null;
        resolutionText = null;
        frameRateText = null;
        bitRateText = null;
        onlineNumberText = null;
        frameCountText = null;
        incompleteFrameCountText = null;
        recvFrmPreSecText = null;
        dispFrmPreSecText = null;
        performanceText = null;

        videoMonitor.TK_setMonitorListener(monitorListener);
        videoMonitor.TK_attachCamera(camera, channel);

        updateVideoLayout();
        sendModeCommand();
    }

    /**
     * Builds the portrait screen with a toolbar, a title and a status panel, and binds every
     * control and listener. It restores the recording and audio state and shows the connection
     * status. The detailed stats stay hidden until the panel has been tapped ten times. It then
     * attaches the camera to the monitor, sizes it and requests the video mode.
     */
    private void setPortraitLayout() {
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.live_view_portrait);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) toolbar.findViewById(R.id.bar_text);
        titleText.setText(deviceInfo.NickName);
        initZoomControl();
        toolbarScroll = (HorizontalScrollView) findViewById(R.id.ScrollView_toolbar);
        toolbarScroll.setHorizontalFadingEdgeEnabled(false);
        nullLayout = (LinearLayout) findViewById(R.id.null_layout);
        toolbarLayout = (RelativeLayout) findViewById(R.id.layoutToolBar);
        cameraInfoLayout = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
        containerLayout = (RelativeLayout) findViewById(R.id.relayout_containler);
        // The listener removes itself on its first call, so the container is measured once per
        // build.
        ViewTreeObserver vto = containerLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                videoViewWidth = containerLayout.getWidth();
                videoViewHeight = containerLayout.getHeight();
                LogUtils.I(TAG, "获取宽高：videoWidth = " + videoViewWidth + ", videoHeight = " + videoViewHeight);
            }
        });
        speakerLayout = (RelativeLayout) findViewById(R.id.speaker_layout);
        speakerLayout.setVisibility(View.GONE);
        speakerButton = (ImageButton) findViewById(R.id.button_speaker);
        recordingButton = (ImageButton) findViewById(R.id.button_recording);
        snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
        mirrorButton = (ImageButton) findViewById(R.id.button_mirror);
        mirrorRlButton = (ImageButton) findViewById(R.id.button_mirror_rl);
        qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
        emodeButton = (ImageButton) findViewById(R.id.button_EMODE);
        ioButton = (ImageButton) findViewById(R.id.button_io);
        presetButton = (ImageButton) findViewById(R.id.button_preset);
        cruiseButton = (ImageButton) findViewById(R.id.button_cruise);
        brightnessButton = (ImageButton) findViewById(R.id.button_brightness);
        contrastButton = (ImageButton) findViewById(R.id.button_contrast);
        presetLayout = (LinearLayout) findViewById(R.id.layoutPreset);
        cruiseLayout = (LinearLayout) findViewById(R.id.layoutCruise);
        brightnessLayout = (LinearLayout) findViewById(R.id.layoutBrightness);
        contrastLayout = (LinearLayout) findViewById(R.id.layoutContrast);
        speakerButton.setOnClickListener(button_list);
        recordingButton.setOnClickListener(button_list);
        snapshotButton.setOnClickListener(button_list);
        mirrorButton.setOnClickListener(button_list);
        mirrorRlButton.setOnClickListener(button_list);
        qvgaButton.setOnClickListener(button_list);
        emodeButton.setOnClickListener(button_list);
        ioButton.setOnClickListener(button_list);
        presetButton.setOnClickListener(button_list);
        cruiseButton.setOnClickListener(button_list);
        brightnessButton.setOnClickListener(button_list);
        contrastButton.setOnClickListener(button_list);

        connectionSlashText = (TextView) findViewById(R.id.txtConnectionSlash);
        resolutionSlashText = (TextView) findViewById(R.id.txtResolutionSlash);
        showFpsText = (TextView) findViewById(R.id.txtShowFPS);
        fpsSlashText = (TextView) findViewById(R.id.txtFPSSlash);
        showBpsText = (TextView) findViewById(R.id.txtShowBPS);
        onlineNumberSlashText = (TextView) findViewById(R.id.txtOnlineNumberSlash);
        showFrameRatioText = (TextView) findViewById(R.id.txtShowFrameRatio);
        frameCountSlashText = (TextView) findViewById(R.id.txtFrameCountSlash);
        qualityText = (TextView) findViewById(R.id.txtQuality);
        qualityText.setText(getString(R.string.txtQuality));

        dispFrmPreSecText = (TextView) findViewById(R.id.txtDispFrmPreSeco);
        recvFrmSlashText = (TextView) findViewById(R.id.txtRecvFrmSlash);
        recvFrmPreSecText = (TextView) findViewById(R.id.txtRecvFrmPreSec);
        performanceText = (TextView) findViewById(R.id.txtPerformance);
        connectionStatusText = (TextView) findViewById(R.id.txtConnectionStatus);
        connectionModeText = (TextView) findViewById(R.id.txtConnectionMode);
        codecText = (TextView) findViewById(R.id.txtCodec);
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        frameRateText = (TextView) findViewById(R.id.txtFrameRate);
        bitRateText = (TextView) findViewById(R.id.txtBitRate);
        onlineNumberText = (TextView) findViewById(R.id.txtOnlineNumber);
        frameCountText = (TextView) findViewById(R.id.txtFrameCount);
        incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);

        channelText = (TextView) findViewById(R.id.CH_textview);
        channelButton = (RelativeLayout) findViewById(R.id.CH_button);
        recordingTimeText = (TextView) findViewById(R.id.tvRecording);
        presetTipsText = (TextView) findViewById(R.id.tvPresetTips);
        scaleText = (TextView) findViewById(R.id.tvScale);
        scaleText.setVisibility(View.VISIBLE);
        scaleText.setText("1.0X");

        speakerTouchButton = (ImageButton) findViewById(R.id.btn_speaker);
        presetFirstButton = (ImageButton) findViewById(R.id.btn_preset_first);
        presetSecondButton = (ImageButton) findViewById(R.id.btn_preset_second);
        presetThirdButton = (ImageButton) findViewById(R.id.btn_preset_third);
        presetFourthButton = (ImageButton) findViewById(R.id.btn_preset_fourth);
        presetFifthButton = (ImageButton) findViewById(R.id.btn_preset_fifth);
        presetSixthButton = (ImageButton) findViewById(R.id.btn_preset_sixth);
        presetSeventhButton = (ImageButton) findViewById(R.id.btn_preset_seventh);
        presetEighthButton = (ImageButton) findViewById(R.id.btn_preset_eighth);
        cruisePanButton = (ImageButton) findViewById(R.id.btn_cruise_pan);
        cruiseTiltButton = (ImageButton) findViewById(R.id.btn_cruise_tilt);
        cruiseStopButton = (ImageButton) findViewById(R.id.btn_cruise_stop);
        contrastLowestButton = (ImageButton) findViewById(R.id.btn_contrst_lowest);
        contrastLowButton = (ImageButton) findViewById(R.id.btn_contrst_low);
        contrastMediumButton = (ImageButton) findViewById(R.id.btn_contrst_medium);
        contrastHighButton = (ImageButton) findViewById(R.id.btn_contrst_high);
        contrastHighestButton = (ImageButton) findViewById(R.id.btn_contrst_highest);
        brightnessLowestButton = (ImageButton) findViewById(R.id.btn_brightness_lowest);
        brightnessLowButton = (ImageButton) findViewById(R.id.btn_brightness_low);
        brightnessMediumButton = (ImageButton) findViewById(R.id.btn_brightness_medium);
        brightnessHighButton = (ImageButton) findViewById(R.id.btn_brightness_high);
        brightnessHighestButton = (ImageButton) findViewById(R.id.btn_brightness_highest);
        speakerText = (TextView) findViewById(R.id.speaker_text);
        speakerTouchButton.setOnTouchListener(this);
        presetFirstButton.setOnClickListener(preset_btn_list);
        presetSecondButton.setOnClickListener(preset_btn_list);
        presetThirdButton.setOnClickListener(preset_btn_list);
        presetFourthButton.setOnClickListener(preset_btn_list);
        presetFifthButton.setOnClickListener(preset_btn_list);
        presetSixthButton.setOnClickListener(preset_btn_list);
        presetSeventhButton.setOnClickListener(preset_btn_list);
        presetEighthButton.setOnClickListener(preset_btn_list);
        presetFirstButton.setOnLongClickListener(preset_btnLong_list);
        presetSecondButton.setOnLongClickListener(preset_btnLong_list);
        presetThirdButton.setOnLongClickListener(preset_btnLong_list);
        presetFourthButton.setOnLongClickListener(preset_btnLong_list);
        presetFifthButton.setOnLongClickListener(preset_btnLong_list);
        presetSixthButton.setOnLongClickListener(preset_btnLong_list);
        presetSeventhButton.setOnLongClickListener(preset_btnLong_list);
        presetEighthButton.setOnLongClickListener(preset_btnLong_list);
        cruisePanButton.setOnClickListener(cruise_btn_list);
        cruiseTiltButton.setOnClickListener(cruise_btn_list);
        cruiseStopButton.setOnClickListener(cruise_btn_list);

        brightnessLowestButton.setOnClickListener(bright_btn_list);
        brightnessLowButton.setOnClickListener(bright_btn_list);
        brightnessMediumButton.setOnClickListener(bright_btn_list);
        brightnessHighButton.setOnClickListener(bright_btn_list);
        brightnessHighestButton.setOnClickListener(bright_btn_list);

        contrastLowestButton.setOnClickListener(contrast_btn_list);
        contrastLowButton.setOnClickListener(contrast_btn_list);
        contrastMediumButton.setOnClickListener(contrast_btn_list);
        contrastHighButton.setOnClickListener(contrast_btn_list);
        contrastHighestButton.setOnClickListener(contrast_btn_list);

        // Same recording and audio restore as in setLandscapeLayout, except that the toolbar is
        // not forced visible.
        if (bRec == true) {
            recordingButton.setBackgroundResource(R.drawable.btn_tb_stop_h);
            recordingLayout.setVisibility(View.VISIBLE);
            speakerButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            mirrorButton.setEnabled(false);
            mirrorRlButton.setEnabled(false);
            qvgaButton.setEnabled(false);
            emodeButton.setEnabled(false);
            ioButton.setEnabled(false);
            presetButton.setEnabled(false);
            cruiseButton.setEnabled(false);
            brightnessButton.setEnabled(false);
            contrastButton.setEnabled(false);
            channelButton.setEnabled(false);
        }

        if (bAudio) {
            if (camera != null) {
                camera.stopSpeaking(channel);
                camera.startListening(channel, bAudio);
            }
            speakerButton.setBackgroundResource(R.drawable.btn_tb_sound_h);
            speakerLayout.setVisibility(View.VISIBLE);
            nullLayout.setVisibility(View.GONE);

            recordingButton.setEnabled(false);
        }
        // Same multi-stream test as in the stop path of toggleRecording.
        if (camera != null && camera.isSessionConnected() && camera.getMultiStreamSupported(0) && camera.getSupportedStream().length > 1) {
            channelButton.setEnabled(true);
        } else {
            channelButton.setEnabled(false);
        }

        // The connecting and connected strings choose bg_unknow and bg_online. Any other text,
        // such as a failure state, gets bg_offline.
        if (connectionStatusText != null) {
            if (getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                connectionStatusText.setBackgroundResource(R.drawable.bg_unknow);
            } else if (getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                connectionStatusText.setBackgroundResource(R.drawable.bg_online);
            } else {
                connectionStatusText.setBackgroundResource(R.drawable.bg_offline);
            }
        }
        refreshContrastBrightnessButtons();

        connectionStatusText.setText(connectionStatus);
        channelText.setText("CH" + (channel + 1));
        connectionSlashText.setText("");
        resolutionSlashText.setText("");
        showFpsText.setText("");
        fpsSlashText.setText("");
        showBpsText.setText("");
        onlineNumberSlashText.setText("");
        showFrameRatioText.setText("");
        frameCountSlashText.setText("");
        recvFrmSlashText.setText("");
        // Same ratio as handler message 99, with the same NaN or infinity result when nothing has
        // been received.
        performanceText.setText(getPerformanceText((int) ((float) camera
                .getDispFrmPreSec() / camera.getRecvFrmPreSec() * 100.0F)));

        // These fields stay hidden until showStatusInfo reveals them.
        connectionModeText.setVisibility(View.GONE);
        codecText.setVisibility(View.GONE);
        frameRateText.setVisibility(View.GONE);
        bitRateText.setVisibility(View.GONE);
        frameCountText.setVisibility(View.GONE);
        incompleteFrameCountText.setVisibility(View.GONE);
        recvFrmPreSecText.setVisibility(View.GONE);
        dispFrmPreSecText.setVisibility(View.GONE);
        // Each tap adds to the static MultiViewActivity.nShowMessageCount, which this screen never
        // resets. From the tenth tap on, showStatusInfo fills in and reveals the details.
        cameraInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiViewActivity.nShowMessageCount++;
                showStatusInfo();
            }
        });
        channelButton.setOnClickListener(channel_btn_list);
        videoMonitor.TK_setMonitorListener(monitorListener);
        videoMonitor.TK_attachCamera(camera, channel);

        updateVideoLayout();
        sendModeCommand();
    }

    /**
     * These three popup callbacks have no action on this screen.
     */
    @Override
    public void btn_log_in_out_click(PopupWindow pw) {

    }

    @Override
    public void btn_infomation_click(PopupWindow pw) {

    }

    @Override
    public void btn_onDropbox_click(PopupWindow pw) {

    }

    /**
     * Sends env as one byte for the channel on view.
     */
    @Override
    public void btn_change_env(int env) {
        // Every sendIOCtrl in this class uses AV index 0; the viewed channel travels only inside
        // the payload.
        camera.sendIOCtrl(0, 864,
                AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(
                        channel, (byte) env));
    }

    /**
     * Called from the channel popup. The old channel is stopped and the monitor detached before
     * channel changes, because the stop calls use the current value. Thread.sleep then blocks the
     * calling thread for 500 ms. The new AV channel is started at once; after another 500 ms its
     * show starts and the layout is rebuilt, which reattaches the monitor.
     */
    @Override
    public void btn_change_ch(int ch) {

        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
        camera.stopShow(channel);
        camera.stopListening(channel);
        camera.stopSpeaking(channel);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("OnSpinStreamItemSelected: " + ch);
        channel = ch;
        camera.start(channel, deviceInfo.View_Account, deviceInfo.View_Password);
        channelText.setText("CH" + (channel + 1));

        // Listening moves to the new channel only if it was on; speaking is not restarted.
        if (bAudio) {
            camera.startListening(channel, bAudio);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                camera.TK_startShow(channel, true, EVEmulator, false);

                int ori = getResources().getConfiguration().orientation;
                if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    setLandscapeLayout();
                } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                    setPortraitLayout();
                }
            }
        }, 500);
    }

    /**
     * Sends quality as one byte for the channel on view, stops the stream, and restarts and
     * reattaches after 500 ms.
     */
    @Override
    public void btn_change_quality(int quality) {
        if (camera != null) {
            camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(
                            channel, (byte) quality));
            camera.stopShow(channel);
        }
        if (videoMonitor != null) {
            videoMonitor.TK_deattachCamera();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (EVEmulator) {
                    camera.TK_startShow(channel, true, EVEmulator, false);
                } else {
                    camera.TK_startShow(channel, true, EVEmulator, false);
                }
                // 绑定解码完成播放
                videoMonitor.TK_attachCamera(camera, channel);
            }
        }, 500);
    }

    @Override
    public void btn_photo(int position) {

    }

    @Override
    public void btn_add_monitor(HashMap<Integer, Boolean> close_photo_status, int cameras_size) {

    }

    /**
     * Runs on the main thread. It dismisses the loading dialog and any previous error dialog, then
     * shows a new one for err. The dialog's open action starts an ACTION_VIEW intent on
     * getErrorUrl() plus the code, so for err -13 the link ends with -13. Cancel does nothing.
     */
    private void showErrorDialog(final int err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }

                errorDialog = new Custom_Error_Dialog(LiveViewActivity.this, err);
                errorDialog.setDialogListener(new Custom_Error_Dialog.DialogListener() {
                    @Override
                    public void clickOpen(int type) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(getErrorUrl() + err);
                        intent.setData(content_url);
                        startActivity(intent);
                    }

                    @Override
                    public void clickCancel() {

                    }
                });
                errorDialog.showDialog();
            }
        });
    }

    /**
     * Shows the title and message from resources. The button has no action of its own and just
     * closes the dialog, as AlertDialog buttons do.
     */
    private void showHelpDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder build = new AlertDialog.Builder(
                        LiveViewActivity.this);
                build.setTitle(getString(R.string.liveView_Dialog_Title));
                build.setMessage(getString(R.string.liveView_Dialog_Message));
                build.setPositiveButton(
                        getString(R.string.liveView_Dialog_Button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });
                build.show();
            }
        });
    }

    /**
     * Fills in and reveals the status details only once nShowMessageCount reaches 10. The session
     * check runs first, so the device NAT type in Sinfo is current. The codec label here follows
     * EVEmulator, while monitorIsReady sets it from the monitor instead.
     */
    private void showStatusInfo() {
        St_SInfo Sinfo = new St_SInfo();
        IOTCAPIs.IOTC_Session_Check(camera.getMSID(), Sinfo);
        if (MultiViewActivity.nShowMessageCount >= 10) {
            connectionStatusText.setText(connectionStatus);
            connectionModeText.setText(getConnectionModeText(camera != null ? camera.getSessionMode() : -1)
                    + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + Sinfo.NatType
                    + ",R" + camera.getbResend());
            codecText.setText(EVEmulator ? " SW" : " HW");
            connectionSlashText.setText(" / ");
            resolutionSlashText.setText(" / ");
            showFpsText.setText(getText(R.string.txtFPS));
            fpsSlashText.setText(" / ");
            showBpsText.setText(getText(R.string.txtBPS));
            onlineNumberSlashText.setText(" / ");
            showFrameRatioText.setText(getText(R.string.txtFrameRatio));
            frameCountSlashText.setText(" / ");
            qualityText.setText(getString(R.string.txtQuality));
            recvFrmSlashText.setText(" / ");
            connectionModeText.setVisibility(View.VISIBLE);
            codecText.setVisibility(View.VISIBLE);
            frameRateText.setVisibility(View.VISIBLE);
            bitRateText.setVisibility(View.VISIBLE);
            onlineNumberText.setVisibility(View.VISIBLE);
            frameCountText.setVisibility(View.VISIBLE);
            incompleteFrameCountText.setVisibility(View.VISIBLE);
            recvFrmPreSecText.setVisibility(View.VISIBLE);
            dispFrmPreSecText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any negative result for this camera shows the error dialog, except
     * IOTC_ER_CONNECT_IS_STOPPED.
     */
    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {
        Log.e("TocoTest", " debugSessionInfo--- resultCode:  " + resultCode);
        if (resultCode < 0 && this.camera == camera && resultCode != IOTCAPIs.IOTC_ER_CONNECT_IS_STOPPED) {
            showErrorDialog(resultCode);
        }
    }

    /**
     * Negative channel results for this camera always show the error dialog. A session closed by
     * the remote end is disconnected first.
     */
    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
        Log.e("TocoTest", " debugChannelInfo--- resultCode:  " + resultCode);
        if (resultCode < 0 && this.camera == camera) {
            if (resultCode == IOTCAPIs.IOTC_ER_SESSION_CLOSE_BY_REMOTE) {
                camera.TK_disconnect();
            }
            showErrorDialog(resultCode);
        }
    }

    /**
     * This callback and the following ones, up to Unavailable, take no action here.
     */
    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int resultCode, byte[] data) {

    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String json, String[] args, int contentLength, int avChannelNumber) {

    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean isSuccess) {

    }

    @Override
    public void Unavailable() {

    }

    /**
     * ViewSwitcher factory: each call returns a new empty TextView.
     */
    @Override
    public View makeView() {
        return new TextView(LiveViewActivity.this);
    }

    /**
     * When the REQUEST_MONITOR screen returns, the title is refreshed. A result code of 1 passes
     * that screen's extras on as this screen's result with code 1 and finishes, so data must be
     * non-null in that case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MONITOR:
                titleText.setText(deviceInfo.NickName);
                if (resultCode == 1) {
                    Bundle extras = data.getExtras();
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    setResult(1, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On a rotation the popups are cleared, the monitor's zoom is reset and the camera is
     * detached. The layout for the new orientation is then built, which reattaches the camera. No
     * stream stop is called here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Custom_popupWindow.clearWindow();
        if (videoMonitor != null) {
            videoMonitor.scaleReset();
            videoMonitor.TK_deattachCamera();
        }
        EVEmulator = true;
        int ori = getResources().getConfiguration().orientation;

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        }
    }

    /**
     * Detaches the monitor, drops the decode and IOTC listeners, and stops speaking, listening and
     * the stream. It then ends a running recording through toggleRecording, so the recording stops
     * after the stream does.
     */
    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
        if (camera != null) {
            if (videoMonitor != null)
                videoMonitor.TK_deattachCamera();
            camera.TK_setOnDecodeListener(null);
            camera.unregisterIOTCListener(this);
            camera.stopSpeaking(channel);
            camera.stopListening(channel);
            camera.stopShow(channel);

        }
        if (bRec == true) {
            toggleRecording();
        }
    }

    /**
     * After 1000 ms it re-registers the listeners and starts the stream, clearing
     * mStartShowWithoutIOCtrl if it was set. It then sends the 1542 and 1538 requests, restarts
     * listening if it was on and attaches the monitor. On first launch this is where the stream
     * starts, since onCreate never calls TK_startShow.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.TK_setOnDecodeListener(decodeListener);
                    camera.registerIOTCListener(LiveViewActivity.this);
                    if (foreground && MultiViewActivity.mStartShowWithoutIOCtrl) {
                        camera.TK_startShow(channel, true, EVEmulator, false);
                        MultiViewActivity.mStartShowWithoutIOCtrl = false;
                    } else {
                        camera.TK_startShow(channel, true, EVEmulator, false);
                    }
                    camera.sendIOCtrl(0, 1542,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetContrastReq.parseContent(channel));
                    camera.sendIOCtrl(0, 1538,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetContrastReq.parseContent(channel));
                    if (bAudio) {
                        camera.startListening(channel, bAudio);
                    }
                }
                // 绑定解码完成播放
                videoMonitor.TK_attachCamera(camera, channel);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back first closes an open panel, in the order contrast, brightness, cruise, preset, and
     * returns false without calling super, so the activity stays open. With no panel open it saves
     * the result and finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回
            if (bContrast) {
                bContrast = false;
                toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                toolbarLayout.setVisibility(View.VISIBLE);
                contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                contrastLayout.setVisibility(View.GONE);
                return false;
            } else if (bBrightness) {
                bBrightness = false;
                toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                toolbarLayout.setVisibility(View.VISIBLE);
                brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                brightnessLayout.setVisibility(View.GONE);
                return false;
            } else if (bCruise) {
                bCruise = false;
                toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                toolbarLayout.setVisibility(View.VISIBLE);
                cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                cruiseLayout.setVisibility(View.GONE);
                return false;
            } else if (bPreset) {
                bPreset = false;
                toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                toolbarLayout.setVisibility(View.VISIBLE);
                presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                presetLayout.setVisibility(View.GONE);
                return false;
            } else {
                saveResultAndFinish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * LastAudioMode on the shared camera records 1 for listening, 2 for talk and 0 otherwise. The
     * result carries the UUID, UID, nickname, current and original channel and MonitorIndex with
     * RESULT_OK, and then the right-slide transition runs.
     */
    private void saveResultAndFinish() {
        if (null != camera) {
            if (bAudio) {
                camera.LastAudioMode = 1;
            } else if (bTalk) {
                camera.LastAudioMode = 2;
            } else {
                camera.LastAudioMode = 0;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceUuid);
        bundle.putString("dev_uid", deviceUid);
        bundle.putString("dev_nickname", deviceInfo.NickName);
        bundle.putInt("camera_channel", channel);
        bundle.putInt("OriginallyChannelIndex", nOriginallyChannelIndex);
        bundle.putInt("MonitorIndex", monitorIndex);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        LiveViewActivity.this.setResult(RESULT_OK, intent);
        LiveViewActivity.this.finish();
        LiveViewActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Replies from other cameras are dropped, and any AV channel passes. The IO-control type
     * becomes msg.what and the payload travels in the bundle, so handleMessage does the work on
     * the main thread.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * The result code becomes msg.what with an empty bundle, so handleMessage sees avChannel 0 and
     * data null.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Only the channel on view is forwarded; the bundle carries avChannel but no data.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (this.camera == camera && avChannel == channel) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

    }

    /**
     * Sets the app-wide MyApplication.isShow flag. On the first frame it dismisses the loading
     * dialog and posts the connected text. A change of frame size is stored and resizes the
     * monitor through updateVideoLayout.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean decoded) {
        if (this.camera == camera && avChannel == channel) {
            if (!MyApplication.isShow) {
                MyApplication.isShow = true;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionStatusText != null) {
                            connectionStatusText.setText(getText(R.string.connstus_connected).toString());
                        }
                    }
                });
            }
            if (width != videoWidth || height != videoHeight) {
                videoWidth = width;
                videoHeight = height;
                updateVideoLayout();
            }
        }
    }

    /**
     * Same as receiveFrameData, except that the size is read from the monitor, so the layout
     * follows the monitor's video size rather than the callback's.
     */
    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] videoData, int dataSize, int frameNo,
                                              byte[] frameInfo, boolean isIframe, int codecId) {
        if (this.camera == camera && avChannel == channel) {
            if (!MyApplication.isShow) {
                MyApplication.isShow = true;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionStatusText != null) {
                            connectionStatusText.setText(getText(R.string.connstus_connected).toString());
                        }
                    }
                });
            }
            if (videoMonitor != null && (videoWidth != videoMonitor.getVideoWidth() || videoHeight != videoMonitor.getVideoHeight())) {
                videoWidth = videoMonitor.getVideoWidth();
                videoHeight = videoMonitor.getVideoHeight();
                updateVideoLayout();
            }
        }
    }

    /**
     * Stores the stats on the callback thread and posts message 99 to show them.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        if (this.camera == camera && avChannel == channel) {
            nFps = frameRate;
            bps = bitRate;
            nOnlineNum = onlineNm;
            nFrameCount = frameCount;
            nIncompleteFrameCount = incompleteFrameCount;
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = 99;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * The file's row and the toast come only when saveImagesToPhotoAlbum returns true.
     */
    @Override
    public void OnSnapshotComplete() {
        if (StoragePathUtils.saveImagesToPhotoAlbum(deviceUid, snapshotPath)) {
            // The database row records the capture time as current epoch milliseconds. The toast
            // goes through the handler as SNAPSHOT_OK, so it is shown on the main thread.
            new DatabaseManager(this).addSnapshot(deviceUid, snapshotPath, System.currentTimeMillis());
            Message msg = handler.obtainMessage();
            msg.what = SNAPSHOT_OK;
            handler.sendMessage(msg);
        }
    }

    /**
     * Writes data to dirPath + fileName, joined without a separator, so dirPath must end with one.
     * mkdir creates only the last directory level, and FileOutputStream truncates an existing
     * file. Errors are printed and swallowed, and the stream is flushed and closed in finally.
     */
    public void saveMyBitmap(String dirPath, String fileName, byte[] data) {
        FileOutputStream fos = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dirPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Taps on the video do nothing while listening. An open panel is closed along with the title
     * bar, and bTabBar is set false. The toolbar has stayed invisible since the panel opened, so
     * the next tap shows it. With no panel open, taps toggle the toolbar and title bar; the title
     * bar is null-checked because only the landscape build binds it.
     */
    @Override
    public void OnClick() {
        if (bAudio) {
            return;
        }
        if (bContrast) {
            bContrast = false;
            bTabBar = false;
            contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
            contrastLayout.setVisibility(View.GONE);
            if (titleBarLayout != null) {
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
                titleBarLayout.setVisibility(View.GONE);
            }
        } else if (bBrightness) {
            bBrightness = false;
            bTabBar = false;
            brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
            brightnessLayout.setVisibility(View.GONE);
            if (titleBarLayout != null) {
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
                titleBarLayout.setVisibility(View.GONE);
            }
        } else if (bCruise) {
            bCruise = false;
            bTabBar = false;
            cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
            cruiseLayout.setVisibility(View.GONE);
            if (titleBarLayout != null) {
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
                titleBarLayout.setVisibility(View.GONE);
            }
        } else if (bPreset) {
            bPreset = false;
            bTabBar = false;
            presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
            presetLayout.setVisibility(View.GONE);
            if (titleBarLayout != null) {
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
                titleBarLayout.setVisibility(View.GONE);
            }
        } else if (bTabBar) {
            bTabBar = false;
            if (toolbarLayout != null) {
                toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                toolbarLayout.setVisibility(View.INVISIBLE);
            }
            if (titleBarLayout != null) {
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
                titleBarLayout.setVisibility(View.GONE);
            }
        } else {
            bTabBar = true;
            if (toolbarLayout != null) {
                toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                toolbarLayout.setVisibility(View.VISIBLE);
            }
            if (titleBarLayout != null) {
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_show));
                titleBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the scale and the current display size.
     */
    @Override
    public void zoomSurface(float scale) { // scale 倍数
        zoomScale = scale;
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        screenWidth = p.x;
        screenHeight = p.y;
    }

    /**
     * Push-to-talk on the speak button. On down, with record permission (request 1003), it starts
     * speaking and stops listening. On up it stops speaking and reopens listening with bAudio.
     * Returns false so the button's own touch handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (Permissions.checkRecordPermission(this, 1003)) {
                    if (null != camera) {
                        speakerText.setText(getString(R.string.txt_stop_speaker));
                        camera.startSpeaking(channel);
                        camera.stopListening(channel);
                    }
                } else {
                    LogUtils.E(TAG, "没有录音权限");
                }
                break;

            case MotionEvent.ACTION_UP:
                if (camera != null) {
                    speakerText.setText(getString(R.string.txt_reflash_speaker));
                    camera.stopSpeaking(channel);
                    camera.startListening(channel, bAudio);
                }
                break;
        }
        return false;
    }

    /**
     * Gesture commands send the raw 8-byte array from setZoomParam. Single steps send a PTZ
     * command built from the code, stepLength 8, three bytes of 1 and the channel.
     */
    private void sendZoomCommand(int command, boolean isGesture) {
        if (camera != null) {
            if (isGesture) {
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, setZoomParam((byte) command));
            } else {
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) command, (byte) stepLength, (byte) 1,
                                (byte) 1, (byte) 1, (byte) channel));
            }
        }
    }

    /**
     * Builds an 8-byte payload with the code in byte 0. Codes 23 to 26 also get byte 1 = 5 and
     * byte 7 = 10; any other code leaves bytes 1 to 7 at zero. Example: 23 gives {23, 5, 0, 0, 0,
     * 0, 0, 10}.
     */
    private static byte[] setZoomParam(byte control) {
        LogUtils.I("testlog", "setZoomParam control = " + (int) control);
        byte[] param = new byte[8];
        param[0] = control;

        switch (control) {
            case 23:
            case 24:
            case 25:
            case 26:
                param[1] = 0x05;
                param[7] = 0x0A;
                break;

        }
        return param;
    }

    /**
     * Re-applies the stored levels to the freshly inflated dots after a layout build, with 5 as
     * lowest and 1 as highest. Each button stays hidden until its first reply has set the Get
     * flag. A level of -1 or any other value leaves the dots as inflated.
     */
    private void refreshContrastBrightnessButtons() {
        if (bContrastGet) {
            contrastButton.setVisibility(View.VISIBLE);
            switch (contrastLevel) {
                case 5: //最低
                    resetContrastButtons();
                    contrastLowestButton.setImageResource(R.drawable.large_dot);
                    break;
                case 4: //低
                    resetContrastButtons();
                    contrastLowButton.setImageResource(R.drawable.large_dot);
                    break;
                case 3: //中
                    resetContrastButtons();
                    contrastMediumButton.setImageResource(R.drawable.large_dot);
                    break;
                case 2: //高
                    resetContrastButtons();
                    contrastHighButton.setImageResource(R.drawable.large_dot);
                    break;
                case 1: //最高
                    resetContrastButtons();
                    contrastHighestButton.setImageResource(R.drawable.large_dot);
                    break;
            }
        } else {
            contrastButton.setVisibility(View.GONE);
        }
        if (bBrightnessGet) {
            brightnessButton.setVisibility(View.VISIBLE);
            switch (brightnessLevel) {
                case 5:
                    resetBrightnessButtons();
                    brightnessLowestButton.setImageResource(R.drawable.large_dot);
                    break;
                case 4:
                    resetBrightnessButtons();
                    brightnessLowButton.setImageResource(R.drawable.large_dot);
                    break;
                case 3:
                    resetBrightnessButtons();
                    brightnessMediumButton.setImageResource(R.drawable.large_dot);
                    break;
                case 2:
                    resetBrightnessButtons();
                    brightnessHighButton.setImageResource(R.drawable.large_dot);
                    break;
                case 1:
                    resetBrightnessButtons();
                    brightnessHighestButton.setImageResource(R.drawable.large_dot);
                    break;
            }
        } else {
            brightnessButton.setVisibility(View.GONE);
        }
    }

    /**
     * A tap on preset button n sends type 1090 with index n - 1 (0 to 7) for the current channel,
     * then closes the preset panel and shows the toolbar again.
     */
    private View.OnClickListener preset_btn_list = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_preset_first:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 0));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_second:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 1));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_third:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 2));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_fourth:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 3));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_fifth:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 4));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_sixth:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 5));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_seventh:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 6));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_preset_eighth:
                    bPreset = false;
                    camera.sendIOCtrl(0, 1090,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(channel, 7));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    presetLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A long press sends type 1088 with the same 0 to 7 index. Returning true consumes the press,
     * so the tap listener does not also fire.
     */
    private View.OnLongClickListener preset_btnLong_list = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.btn_preset_first:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 0));
                    break;
                case R.id.btn_preset_second:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 1));
                    break;
                case R.id.btn_preset_third:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 2));
                    break;
                case R.id.btn_preset_fourth:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 3));
                    break;
                case R.id.btn_preset_fifth:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 4));
                    break;
                case R.id.btn_preset_sixth:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 5));
                    break;
                case R.id.btn_preset_seventh:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 6));
                    break;
                case R.id.btn_preset_eighth:
                    camera.sendIOCtrl(0, 1088, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(channel, 7));
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Lowest to highest map to levels 5 down to 1. The chosen dot is marked before the type 1540
     * request goes out, no reply is awaited, and the panel then closes.
     */
    private View.OnClickListener bright_btn_list = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_brightness_lowest:
                    brightnessLevel = 5;
                    resetBrightnessButtons();
                    brightnessLowestButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1540,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(channel, (byte) brightnessLevel));
                    bBrightness = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    brightnessLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_brightness_low:
                    brightnessLevel = 4;
                    resetBrightnessButtons();
                    brightnessLowButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1540,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(channel, (byte) brightnessLevel));
                    bBrightness = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    brightnessLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_brightness_medium:
                    brightnessLevel = 3;
                    resetBrightnessButtons();
                    brightnessMediumButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1540,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(channel, (byte) brightnessLevel));
                    bBrightness = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    brightnessLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_brightness_high:
                    brightnessLevel = 2;
                    resetBrightnessButtons();
                    brightnessHighButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1540,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(channel, (byte) brightnessLevel));
                    bBrightness = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    brightnessLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_brightness_highest:
                    brightnessLevel = 1;
                    resetBrightnessButtons();
                    brightnessHighestButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1540,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetBrightReq.parseContent(channel, (byte) brightnessLevel));
                    bBrightness = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    brightnessLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same scheme as brightness, with type 1544: lowest is 5 and highest is 1, the dot is marked
     * at once and the panel closes.
     */
    private View.OnClickListener contrast_btn_list = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_contrst_lowest:
                    contrastLevel = 5;
                    resetContrastButtons();
                    contrastLowestButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1544,
                            AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(channel, (byte) contrastLevel));
                    bContrast = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    contrastLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_contrst_low:
                    contrastLevel = 4;
                    resetContrastButtons();
                    contrastLowButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1544,
                            AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(channel, (byte) contrastLevel));
                    bContrast = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    contrastLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_contrst_medium:
                    contrastLevel = 3;
                    resetContrastButtons();
                    contrastMediumButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1544,
                            AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(channel, (byte) contrastLevel));
                    bContrast = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    contrastLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_contrst_high:
                    contrastLevel = 2;
                    resetContrastButtons();
                    contrastHighButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1544,
                            AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(channel, (byte) contrastLevel));
                    bContrast = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    contrastLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_contrst_highest:
                    contrastLevel = 1;
                    resetContrastButtons();
                    contrastHighestButton.setImageResource(R.drawable.large_dot);
                    camera.sendIOCtrl(0, 1544,
                            AVIOCTRLDEFs.SMsgAVIoctrSetContrastReq.parseContent(channel, (byte) contrastLevel));
                    bContrast = false;
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    contrastLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Counts the supported streams by iterating the array and opens popup mode 2 with that count.
     * The popup is offset horizontally in landscape and vertically in portrait.
     */
    private View.OnClickListener channel_btn_list = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int channelNum = 0;
            for (AVIOCTRLDEFs.SStreamDef streamDef : camera.getSupportedStream()) {
                ++channelNum;
            }
            LinearLayout layout = (LinearLayout) LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.popup_liveview_ch, null);
            PopupWindow mPopupWindow = Custom_popupWindow.Menu_PopupWindow_newInstance(LiveViewActivity.this, layout, LiveViewActivity.this, 2, channelNum);
            int ori = getResources().getConfiguration().orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
                mPopupWindow.showAsDropDown(v, getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w_land), 0);
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
                mPopupWindow.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w));
            }
        }
    };

    /**
     * Pan sends type 1536 with type_panTilt (1), tilt sends 1536 with type_tilt (0), and stop
     * sends 1537. Each one closes the cruise panel and shows the toolbar.
     */
    private View.OnClickListener cruise_btn_list = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cruise_pan:
                    bCruise = false;
                    camera.sendIOCtrl(0, 1536,
                            AVIOCTRLDEFs.SMsgAVIoctrlCruiseStart.parseContent(channel, type_panTilt));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    cruiseLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_cruise_stop:
                    bCruise = false;
                    camera.sendIOCtrl(0, 1537,
                            AVIOCTRLDEFs.SMsgAVIoctrlCruiseStop.parseContent(channel));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    cruiseLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_cruise_tilt:
                    bCruise = false;
                    camera.sendIOCtrl(0, 1536,
                            AVIOCTRLDEFs.SMsgAVIoctrlCruiseStart.parseContent(channel, type_tilt));
                    toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                    toolbarLayout.setVisibility(View.VISIBLE);
                    cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                    cruiseLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    private static final byte type_tilt = 0;
    private static final byte type_panTilt = 1;

    /**
     * Dispatches the toolbar buttons by view id.
     */
    private View.OnClickListener button_list = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_speaker:
                    // resetToolbarState runs first, so the speaker panel and recording button are
                    // already reset before the branch. Turning audio on calls stopAudioIfActive
                    // with bAudio false, which only clears the flag, and then opens listening.
                    resetToolbarState();
                    if (bAudio == true) {
                        recordingButton.setEnabled(true);
                        speakerButton.setBackgroundResource(R.drawable.btn_speaker_off_switch);
                        speakerLayout.setVisibility(View.GONE);
                        nullLayout.setVisibility(View.VISIBLE);
                        camera.stopSpeaking(channel);
                        camera.stopListening(channel);
                        bAudio = false;
                        bTalk = false;
                    } else {
                        recordingButton.setEnabled(false);
                        stopAudioIfActive();
                        bAudio = true;
                        camera.startListening(channel, bAudio);
                        speakerButton.setBackgroundResource(R.drawable.btn_tb_sound_h);
                        speakerLayout.setVisibility(View.VISIBLE);
                        nullLayout.setVisibility(View.GONE);
                    }
                    break;

                case R.id.button_recording:
                    toggleRecording();
                    break;

                case R.id.button_snapshot:
                    takeSnapshot();
                    break;

                case R.id.button_mirror:
                    resetToolbarState();
                    stopAudioIfActive();
                    // This button flips 0 and 1, and flips 2 and 3. The other mirror button flips
                    // 0 and 2, and flips 1 and 3. Example: mode 1 followed by the other button
                    // gives 3. A value outside 0 to 3 is sent unchanged.
                    switch (mirrorMode) {
                        case 0:
                            mirrorMode = 1;
                            break;
                        case 1:
                            mirrorMode = 0;
                            break;
                        case 2:
                            mirrorMode = 3;
                            break;
                        case 3:
                            mirrorMode = 2;
                            break;
                    }
                    camera.sendIOCtrl(0, 880,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(channel, (byte) mirrorMode));
                    break;

                case R.id.button_mirror_rl:
                    resetToolbarState();
                    stopAudioIfActive();
                    switch (mirrorMode) {
                        case 0:
                            mirrorMode = 2;
                            break;
                        case 1:
                            mirrorMode = 3;
                            break;
                        case 2:
                            mirrorMode = 0;
                            break;
                        case 3:
                            mirrorMode = 1;
                            break;
                    }
                    camera.sendIOCtrl(0, 880,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(channel, (byte) mirrorMode));
                    break;

                case R.id.button_QVGA:
                    resetToolbarState();
                    stopAudioIfActive();
                    qvgaButton.setBackgroundResource(R.drawable.btn_tb_qvga_h);
                    // Quality popup (mode 1), placed to the left of and above the button by its
                    // own size plus the bubble offsets. When that would start left of the window,
                    // x is negative and the toolbar scrolls by x: a button at 100 with an offset
                    // of 300 scrolls by -200. The icon is restored on dismiss.
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.popup_liveview_quality, null);
                    PopupWindow mPopupWindow = Custom_popupWindow.Menu_PopupWindow_newInstance(LiveViewActivity.this, layout, LiveViewActivity.this, 1, 0);
                    int arrowsWindow = mPopupWindow.getWidth() + getResources().getDimensionPixelSize(R.dimen.bubble_offset_w);
                    int arrowsY = mPopupWindow.getHeight() + getResources().getDimensionPixelSize(R.dimen.bubble_offset_h);
                    int[] location = new int[2];//获取点击点在窗口的坐标
                    v.getLocationInWindow(location);
                    int x = location[0] - arrowsWindow;
                    if (x < 0) {//当弹窗内容超出窗口范围时，自动将窗口移动到显示全部内容位置
                        toolbarScroll.smoothScrollBy(x, 0);
                    }
                    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
                        }
                    });
                    mPopupWindow.showAsDropDown(v, -arrowsWindow, -arrowsY);
                    break;

                case R.id.button_EMODE:
                    resetToolbarState();
                    stopAudioIfActive();
                    emodeButton.setBackgroundResource(R.drawable.btn_tb_mode_h);
                    // E-mode popup (mode 3), placed and scrolled the same way as the quality
                    // popup.
                    LinearLayout liveViewMode = (LinearLayout) LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.popup_liveview_mode, null);
                    PopupWindow mPopupGridView = Custom_popupWindow.Menu_PopupWindow_newInstance(LiveViewActivity.this, liveViewMode, LiveViewActivity.this, 3, 0);
                    int arrowsGridWidth = mPopupGridView.getWidth() + getResources().getDimensionPixelSize(R.dimen.bubble_offset_w);
                    int arrowsGridHeight = mPopupGridView.getHeight() + getResources().getDimensionPixelSize(R.dimen.bubble_offset_h);
                    int[] locationGrid = new int[2];//获取点击点在窗口的坐标
                    v.getLocationInWindow(locationGrid);
                    int xGrid = locationGrid[0] - arrowsGridWidth;
                    if (xGrid < 0) {//当弹窗内容超出窗口范围时，自动将窗口移动到显示全部内容位置
                        toolbarScroll.smoothScrollBy(xGrid, 0);
                    }
                    mPopupGridView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            emodeButton.setBackgroundResource(R.drawable.btn_emode_switch);
                        }
                    });
                    mPopupGridView.showAsDropDown(v, -arrowsGridWidth, -arrowsGridHeight);
                    break;

                // This button only writes a log line.
                case R.id.button_io:
                    LogUtils.I(TAG, "This is click io button");
                    break;

                // The preset, cruise, brightness and contrast buttons each toggle their panel.
                // Opening one makes the toolbar INVISIBLE, which keeps its space, and sets the
                // flag that OnClick and the back key test.
                case R.id.button_preset:
                    if (bPreset) {
                        bPreset = false;
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        toolbarLayout.setVisibility(View.VISIBLE);
                        presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        presetLayout.setVisibility(View.GONE);
                    } else {
                        bPreset = true;
                        presetLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        presetLayout.setVisibility(View.VISIBLE);
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        toolbarLayout.setVisibility(View.INVISIBLE);
                    }
                    break;

                case R.id.button_cruise:
                    if (bCruise) {
                        bCruise = false;
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        toolbarLayout.setVisibility(View.VISIBLE);
                        cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        cruiseLayout.setVisibility(View.GONE);
                    } else {
                        bCruise = true;
                        cruiseLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        cruiseLayout.setVisibility(View.VISIBLE);
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        toolbarLayout.setVisibility(View.INVISIBLE);
                    }

                    break;

                case R.id.button_brightness:
                    if (bBrightness) {
                        bBrightness = false;
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        toolbarLayout.setVisibility(View.VISIBLE);
                        brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        brightnessLayout.setVisibility(View.GONE);
                    } else {
                        bBrightness = true;
                        brightnessLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        brightnessLayout.setVisibility(View.VISIBLE);
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        toolbarLayout.setVisibility(View.INVISIBLE);
                    }
                    break;

                case R.id.button_contrast:
                    if (bContrast) {
                        bContrast = false;
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        toolbarLayout.setVisibility(View.VISIBLE);
                        contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        contrastLayout.setVisibility(View.GONE);
                    } else {
                        bContrast = true;
                        contrastLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_show));
                        contrastLayout.setVisibility(View.VISIBLE);
                        toolbarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                        toolbarLayout.setVisibility(View.INVISIBLE);
                    }
                    break;

                // Same single-step zoom command that sendZoomCommand builds for a tap.
                case R.id.button_zoomin:
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 23, (byte) stepLength, (byte) 0x1, (byte) 0x1, (byte) 0x1, (byte) channel));
                    LogUtils.I("testlog", "zoom in");

                    break;
                case R.id.button_zoomout:
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 24, (byte) stepLength, (byte) 0x1, (byte) 0x1, (byte) 0x1, (byte) channel));
                    LogUtils.I("testlog", "zoom out");

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * No-argument ready callback; readiness is handled by the monitor listener's version.
     */
    @Override
    public void monitorIsReady() {

    }

    /**
     * 重置按钮
     */
    private void resetBrightnessButtons() {
        // All five dots return to the plain image so the caller can mark exactly one.
        brightnessLowestButton.setImageResource(R.drawable.btn_level_dot);
        brightnessLowButton.setImageResource(R.drawable.btn_level_dot);
        brightnessMediumButton.setImageResource(R.drawable.btn_level_dot);
        brightnessHighButton.setImageResource(R.drawable.btn_level_dot);
        brightnessHighestButton.setImageResource(R.drawable.btn_level_dot);
    }

    private void resetContrastButtons() {
        // Same reset for the five contrast dots.
        contrastLowestButton.setImageResource(R.drawable.btn_level_dot);
        contrastLowButton.setImageResource(R.drawable.btn_level_dot);
        contrastMediumButton.setImageResource(R.drawable.btn_level_dot);
        contrastHighButton.setImageResource(R.drawable.btn_level_dot);
        contrastHighestButton.setImageResource(R.drawable.btn_level_dot);
    }


}
