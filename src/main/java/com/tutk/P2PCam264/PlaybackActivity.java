/*
 * Plays back one recorded event from a camera found in InitCamActivity.CameraList by device UUID.
 * It sends a play-control start request to the device and waits for the reply carrying an AV
 * channel, then starts that channel, its display and its audio, and attaches the VideoMonitor.
 * Camera callbacks are turned into Handler messages, so mediaState and the views change on the
 * thread that created the activity. Snapshots and recordings need storage permission and a live
 * playback channel; recording starts on a thread pool while a RecordTimer thread shows elapsed
 * time. The back key tears playback down and returns the event details and snapshot path as the
 * activity result.
 */
package com.tutk.P2PCam264;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.customized.command.CustomCommand;
import com.tutk.utils.LogUtils;
import com.tutk.utils.ThreadPoolProxy;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import general.DatabaseManager;

/**
 * Becomes the camera's IOTC and camera listener only once onCreate finds a matching camera, and
 * handles clicks for the record, snapshot and restart buttons itself; play/pause has its own
 * listener.
 */
public class PlaybackActivity extends AppCompatActivity implements IRegisterIOTCListener, MediaCodecListener,
		CameraListener, OnClickListener {
	private String logTag = PlaybackActivity.class.getSimpleName();
	private MyCamera camera = null;
	/**
	 * -1 means no playback channel. A START reply sets it to the returned channel (0 to 31), and
	 * STOP, END and finishPlayback set it back to -1; callers test it with either >= 0 or > 0.
	 */
	private int playbackChannel = -1;
	// 0 idle, 1 playing, 2 paused, 3 waiting for playback to start, 4 playback ended
	private int mediaState = 0;

	private BitmapDrawable stripedBackground;
	private BitmapDrawable stripedSplitBackground;

	private String devUuid;
	private String devUid;
	private String viewAcc;
	private String viewPwd;
	private int cameraChannel;
	private int eventType;
	private String eventUuid;
	/**
	 * Built from the "event_time2" extra; its byte form goes into every play-control command, so
	 * start, pause and stop all name the same event.
	 */
	private CustomCommand.STimeDay eventTime;
	/**
	 * Only read here: passed to startListening and TK_startSoundToPhone.
	 */
	private boolean listenEnabled = true;
	/**
	 * Starts true, so onCreate and onConfigurationChanged take their true branches and Unavailable
	 * returns at once.
	 */
	private boolean fullScreen = true;
	/**
	 * Starts as the per-event PNG path from onCreate. takeSnapshot replaces it with a per-channel
	 * path, and finishPlayback returns whatever it holds as "file_path".
	 */
	private String snapshotPath = "";

	private RelativeLayout titleBarLayout;
	private LinearLayout infoLayout;
	private ConstraintLayout playLayout;
	private LinearLayout videoLayout;
	private TextView eventTypeText;
	private TextView eventTimeText;
	private TextView resolutionText;
	private TextView frameRateText;
	private TextView bitRateText;
	private TextView frameCountText;
	private TextView incompleteFrameCountText;
	
	private int videoWidth;
	private int videoHeight;
	/**
	 * Makes the frame callbacks capture an automatic snapshot only once; captureCurrentFrame
	 * clears it again on failure, so the next frame retries.
	 */
	private boolean snapshotTriggered;

	private ImageButton playPauseButton;
	private ImageButton recordingButton;
	private ImageButton snapshotButton;
	private ImageButton restartPlayButton;
	/**
	 * Set by the record button and consumed by the next frame callback, which sends message 100.
	 * Recording therefore starts only once frames arrive. END, STOP and PAUSE replies drop a
	 * pending request.
	 */
	private boolean recordingRequested;

	/**
	 * Volatile because the pool task in startRecording reads it off the UI thread, while
	 * stopRecording clears it on the UI thread.
	 */
	private volatile boolean recording;
	private LinearLayout recordingLayout;
	private TextView recordingText;
	private RecordTimer recordTimer;
	private String recordingPath = "";

	private VideoMonitor videoMonitor;
	String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	List<String> missingPermissions = new ArrayList<>();
    /**
     * Gates snapshots and recording; set by checkPermissions and by the permission result.
     */
    private boolean storageGranted = false;

	private ThreadPoolProxy threadPool;
	/**
	 * Set by stopPlayback. When the STOP reply arrives it calls restartPlayback, and the END reply
	 * skips its end-of-playback UI while it is set. An accepted START reply clears it.
	 */
	private boolean replayAfterStop;

	/**
	 * With no playback channel it asks the device to start and enters state 3. Otherwise it sends
	 * the pause command, which the device treats as a toggle; the actual state flip happens in the
	 * PLAYCONTROL reply handler.
	 */
	private OnClickListener playPauseClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (playbackChannel < 0) {
				if (camera != null) {
					camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
							AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray()));
					mediaState = 3;
					// If no valid START reply has set a channel within 5000 ms, the state returns
					// to idle and a timeout toast appears. For example, a reply at 2 s sets the
					// channel and state 1, so this runnable then does nothing.
					handler.postDelayed(new Runnable() {
						public void run() {
							if (playbackChannel < 0 && mediaState == 3) {
								mediaState = 0;
								Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
								if (playPauseButton != null)
									playPauseButton.setBackgroundResource(R.drawable.btn_play);
							}
						}
					}, 5000);
				}
			} else {
				if (camera != null) {
					camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
							AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray()));
					// Shown at once, before the reply; the PAUSE reply handler then sets the icon
					// from the resulting state.
					if (playPauseButton != null)
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
				}
			}
		}
	};

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity. what
	 * is 99 for frame statistics, an IO control type forwarded by receiveIOCtrlData, 100 to start
	 * recording, or 101 for a saved snapshot.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages 100 and 101 carry no bundle data, so data is null for them; it is only
			// parsed in the reply case.
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			
			switch (msg.what) {
				case 99:
					int fps = bundle.getInt("videoFPS");
					long bps = bundle.getLong("videoBPS");
					int frameCount = bundle.getInt("frameCount");
					int incompleteFrameCount = bundle.getInt("inCompleteFrameCount");
					
					if (resolutionText != null)
						resolutionText.setText(videoWidth + "x" + videoHeight);
					if (frameRateText != null)
						frameRateText.setText(String.valueOf(fps));
					if (bitRateText != null)
						bitRateText.setText(bps + "Kb");
					if (frameCountText != null)
						frameCountText.setText(String.valueOf(frameCount));
					if (incompleteFrameCountText != null)
						incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount));

					break;
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP: {
					// The reply holds two little-endian ints: the command at bytes 0 to 3 and, for
					// START, the AV channel at bytes 4 to 7. For example, bytes 4 to 7 of 05 00 00
					// 00 give avChannel 5.
					int command = Packet.byteArrayToInt_Little(data, 0);
					int avChannel = Packet.byteArrayToInt_Little(data, 4);

					LogUtils.I(logTag, "command = " + command + "----result = " + avChannel);

					switch (command) {
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
							LogUtils.I(logTag, "AVIOCTRL_RECORD_PLAY_END");
							// Teardown order is: stop recording, listening, show and the channel,
							// detach the monitor, then send STOP so the device releases the
							// playback.
							recordingRequested = false;
							if (playbackChannel >= 0 && camera != null) {
								stopRecording();
								camera.stopListening(playbackChannel);
								camera.stopShow(playbackChannel);
								camera.stop(playbackChannel);
								if (videoMonitor != null)
									videoMonitor.TK_deattachCamera();
								camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
										AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray()));
							}
							// While a restart is pending, the end is handled silently and the STOP
							// reply drives the replay.
							if (!replayAfterStop) {
								Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
								if (frameRateText != null)
									frameRateText.setText("0");
								if (bitRateText != null)
									bitRateText.setText("0kb");
								playbackChannel = -1;
								// State 4 makes the restart button call restartPlayback, because
								// the state is neither 1 nor 2.
								mediaState = 4;
                                recordingButton.setEnabled(false);
                                snapshotButton.setEnabled(false);
								if (playPauseButton != null)
									playPauseButton.setBackgroundResource(R.drawable.btn_play);
							}
							break;
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
							LogUtils.I(logTag, "AVIOCTRL_RECORD_PLAY_STOP");
							// Same teardown as END but without sending another STOP. The state
							// goes to idle instead of ended.
							recordingRequested = false;
							if (playbackChannel >= 0 && camera != null) {
								stopRecording();
								camera.stopListening(playbackChannel);
								camera.stopShow(playbackChannel);
								camera.stop(playbackChannel);
								if (videoMonitor != null)
									videoMonitor.TK_deattachCamera();
							}
							playbackChannel = -1;
							mediaState = 0;
                            recordingButton.setEnabled(false);
                            snapshotButton.setEnabled(false);
							if (playPauseButton != null)
								playPauseButton.setBackgroundResource(R.drawable.btn_play);
							// restartPlayback sends START and sets state 3; the later START reply
							// starts the new channel.
							if (replayAfterStop) {
								restartPlayback();
							}
							break;
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
							LogUtils.I(logTag, "AVIOCTRL_RECORD_PLAY_PAUSE");
							recordingRequested = false;
							if (playbackChannel >= 0 && camera != null) {
								// The reply only confirms the toggle, so the local state flips
								// between playing (1) and paused (2); any other state is left
								// unchanged.
								if (mediaState == 2) {
									mediaState = 1;
                                    recordingButton.setEnabled(true);
                                    snapshotButton.setEnabled(true);
									if (playPauseButton != null)
										playPauseButton.setBackgroundResource(R.drawable.btn_pause);
								} else if (mediaState == 1) {
									mediaState = 2;
                                    recordingButton.setEnabled(false);
                                    snapshotButton.setEnabled(false);
									if (playPauseButton != null)
										playPauseButton.setBackgroundResource(R.drawable.btn_play);
								}
								// The monitor is detached while paused and reattached to the same
								// channel on resume.
								if (videoMonitor != null) {
									if (mediaState == 2)
										videoMonitor.TK_deattachCamera();
									else videoMonitor.TK_attachCamera(camera, playbackChannel);
								}
							}
							break;
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
							LogUtils.I(logTag, "AVIOCTRL_RECORD_PLAY_START, mMediaState = " + mediaState);
							// A START reply is only accepted while waiting (state 3). A late reply
							// after the 5 s timeout reset the state to 0 is ignored, and a channel
							// outside 0 to 31 gives a failure toast.
							if (mediaState == 3) {
								if (avChannel >= 0 && avChannel <= 31) {
									playbackChannel = avChannel;
									mediaState = 1;
                                    recordingButton.setEnabled(true);
                                    snapshotButton.setEnabled(true);
									if (camera != null) {
										// The channel must be started with the view credentials
										// before display and audio are started on it, and the
										// monitor is attached last.
										camera.start(playbackChannel, viewAcc, viewPwd);
										camera.startShow(playbackChannel, false, true, false);
										camera.startListening(playbackChannel, listenEnabled);
										videoMonitor.TK_attachCamera(camera, playbackChannel);
									}
									if (playPauseButton != null)
										playPauseButton.setBackgroundResource(R.drawable.btn_pause);
									replayAfterStop = false;
								} else {
									Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
								}
							}
							break;
					}
					break;
				}
				case 100:
					// Reached from the frame callbacks, so startRecording and its UI changes run
					// on the handler's thread.
					startRecording();
					break;
				case 101:
					// Sent by OnSnapshotComplete only after the album save succeeded.
					Toast.makeText(PlaybackActivity.this, getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * User-requested snapshot. It needs storage permission and a connected playback channel, and
	 * it overwrites snapshotPath, so the returned "file_path" and OnSnapshotComplete refer to the
	 * new file.
	 */
	private void takeSnapshot() {
		if (!storageGranted){
			LogUtils.E(logTag, "doSnapShot 没有存储权限");
			return;
		}
		if (camera == null || !camera.isChannelConnected(playbackChannel))
			return;
		snapshotPath = StoragePathUtils.getPrivateSnapshotPath(devUid, playbackChannel);
		LogUtils.I(logTag, "截图路径：" + snapshotPath);

		if (camera != null)
			camera.TK_setSnapshot(playbackChannel, snapshotPath);
	}

	/**
	 * Free space on external storage is available blocks times block size, divided by 1024 twice
	 * with truncation. For example, 100000 blocks of 4096 bytes give 409,600,000 bytes, which is
	 * 390 MB.
	 */
	private long getFreeSpaceMb() {
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long freeSpaceMb = 0;
		// 获取block的SIZE
		long blocSize = statfs.getBlockSize();
		// 空闲的Block的数量
		long availaBlock = statfs.getAvailableBlocks();
		freeSpaceMb = availaBlock * blocSize / 1024 / 1024;
		return freeSpaceMb;
	}

	/**
	 * Collects the permissions not yet granted. If any are missing, it requests the whole list
	 * with request code 100, and storageGranted stays false until onRequestPermissionsResult
	 * answers.
	 */
	private void checkPermissions(){
		missingPermissions.clear();
		for (int i = 0; i < storagePermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, storagePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(storagePermissions[i]);
			}
		}
		// check permissions
		if (missingPermissions.size() > 0) {
			storageGranted = false;
			// request permissions
			ActivityCompat.requestPermissions(this, storagePermissions, 100);
			Log.i(logTag, "[initPermission]-正在申请权限，个数：" + missingPermissions.size());
		} else {
			storageGranted = true;
			Log.i(logTag, "[initPermission]-有权限");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first permission and result are inspected, matching the single entry in
		// storagePermissions.
		if (100 == requestCode){
			switch (permissions[0]){
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
						storageGranted = true;
					}else {
						storageGranted = false;
					}
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always inflates the portrait layout; onConfigurationChanged adapts the views without
		// recreating them.
		setContentView(R.layout.playback_portrait);

		stripedBackground = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
		stripedSplitBackground = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);

		titleBarLayout = (RelativeLayout)findViewById(R.id.title_bar_layout);
		infoLayout = (LinearLayout) findViewById(R.id.layout_info);
		videoLayout = (LinearLayout)findViewById(R.id.layout_video);
		playLayout = (ConstraintLayout) findViewById(R.id.layout_play);
		recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
		recordingText = (TextView) findViewById(R.id.tvRecording);
		eventTypeText = (TextView)findViewById(R.id.txtEventType);
		eventTimeText = (TextView)findViewById(R.id.txtEventTime);
		resolutionText = (TextView)findViewById(R.id.txtResolution);
		frameRateText = (TextView)findViewById(R.id.txtFrameRate);
		bitRateText = (TextView)findViewById(R.id.txtBitRate);
		frameCountText = (TextView)findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView)findViewById(R.id.txtIncompleteFrameCount);
		playPauseButton = (ImageButton)findViewById(R.id.btn_playpause);
		recordingButton = (ImageButton) findViewById(R.id.button_recording);
		snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		restartPlayButton = (ImageButton) findViewById(R.id.button_restart_play);
		videoLayout = (LinearLayout)findViewById(R.id.layout_video);
		videoMonitor = (VideoMonitor)findViewById(R.id.video_monitor);

		playPauseButton.setOnClickListener(playPauseClickListener);
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		recordingButton.setOnClickListener(this);
		snapshotButton.setOnClickListener(this);
		restartPlayButton.setOnClickListener(this);
        recordingButton.setEnabled(false);
        snapshotButton.setEnabled(false);

		// Without extras the fields fall back to "", -1 or null.
		Bundle bundle = this.getIntent().getExtras();
		devUuid = (bundle != null) ? bundle.getString("dev_uuid") : "";
		devUid = (bundle != null) ? bundle.getString("dev_uid") : "";
		if (bundle != null) bundle.getString("dev_nickname");
		cameraChannel = (bundle != null) ? bundle.getInt("camera_channel") : -1;
		viewAcc = (bundle != null) ? bundle.getString("view_acc") : "";
		viewPwd = (bundle != null) ? bundle.getString("view_pwd") : "";
		eventType = (bundle != null) ? bundle.getInt("event_type") : -1;
		eventUuid = (bundle != null) ? bundle.getString("event_uuid") : null;
		eventTime = (bundle != null) ? new CustomCommand.STimeDay(bundle.getByteArray("event_time2")) : null;

		LogUtils.I(logTag,"事件时间t1 = "+eventTime.getLocalTime()+", t2 = "+eventTime.getLocalTime2());

		eventTypeText.setText(InitCamActivity.getEventType(this, eventType, false));
		eventTimeText.setText(eventTime.getLocalTime());

		// Takes the first camera whose UUID matches case-insensitively, registers this activity
		// for its callbacks and resets its event count. With no match, camera stays null and no
		// playback request is sent.
		for (MyCamera myCamera : InitCamActivity.CameraList) {
			if (devUuid.equalsIgnoreCase(myCamera.getUUID())) {
				camera = myCamera;
				camera.registerIOTCListener(this);
				camera.SetCameraListener(this);
				camera.resetEventCount();
                break;
			}
		}

		Display dsp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getOrientation returns the display rotation: 0 or 180 degrees gets the normal layout,
		// and any other rotation gets the full-screen one.
		int degress = dsp.getOrientation();

		switch (degress) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				if (fullScreen) {
					setNormalLayout(true, true);
				} else {
					setNormalLayout(false, true);
				}
				break;
			default:
				if (fullScreen) {
					setFullScreenLayout(true);
				} else {
					setFullScreenLayout(false);
				}
				break;
		}

		// The first START request, with the same 5 s timeout as the play button.
		if (camera != null) {
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
					AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray()));
			mediaState = 3;
			handler.postDelayed(new Runnable() {
				public void run() {
					if (playbackChannel < 0 && mediaState == 3) {
						mediaState = 0;
						Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
						if (playPauseButton != null)
							playPauseButton.setBackgroundResource(R.drawable.btn_play);
					}
				}
			}, 5000);
		}

		// Default automatic-snapshot file, named from the UID, the camera channel and the event's
		// local time, for example ABC_0_<time>.png under the UID's snapshot folder.
		snapshotPath = StoragePathUtils.getPrivateSnapshotAllPath(devUid) + "/" +
				devUid  + "_" + cameraChannel + "_"+ eventTime.getLocalTime2() + ".png";

		// Pool used only by startRecording; onDestroy shuts it down.
		threadPool = new ThreadPoolProxy(2,3,10000);
		// Run last; storageGranted gates the frame callbacks, which only start after a START
		// reply.
		checkPermissions();
	}

	/**
	 * The camera outlives this screen: it stops calling back here, and the pool's threads end.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			camera.unregisterIOTCListener(this);
			if (camera.getmCameraListener() == this)
				camera.SetCameraListener(null);
		}
		threadPool.shutdown();
	}

	/**
	 * Detaches the monitor, tears down any live channel and sends STOP. It then returns the event
	 * type, time, UUIDs and the current snapshotPath with RESULT_OK and finishes with a slide-out
	 * animation.
	 */
	private void finishPlayback() {
		if (videoMonitor != null)
			videoMonitor.TK_deattachCamera();
		if (camera != null && playbackChannel >= 0) {
			stopRecording();
			camera.stopListening(playbackChannel);
			camera.stopShow(playbackChannel);
			camera.stop(playbackChannel);
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
					AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray()));
			playbackChannel = -1;
		}
		Bundle bundle = new Bundle();

		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime.toByteArray());
		bundle.putString("event_uuid", eventUuid);
		bundle.putString("file_path", snapshotPath);
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		PlaybackActivity.this.setResult(RESULT_OK, mIntent);
		PlaybackActivity.this.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Playback is torn down and the result set before super handles the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishPlayback();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.I(logTag,"onPause State = "+mediaState);
		// Only a playing session is paused on the device. The PAUSE reply later flips the state to
		// 2, which onResume uses to resume.
		if (camera != null && mediaState == 1) {
			stopRecording();
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
					AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray()));

			if (playPauseButton != null)
				playPauseButton.setBackgroundResource(R.drawable.btn_play);

			// Sound and display are stopped only for channels above 0.
			if(playbackChannel > 0){
				camera.TK_stopSoundToPhone(playbackChannel);
				camera.TK_stopShow(playbackChannel);
			}
			if (videoMonitor != null)
				videoMonitor.TK_deattachCamera();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.I(logTag,"onResume State = "+mediaState);
		if (camera != null) {
			// Resume only applies to the paused state. It sends the pause toggle (0), whose reply
			// sets the state back to playing.
			if (mediaState == 2) {
				camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray()));
				if (playPauseButton != null)
					playPauseButton.setBackgroundResource(R.drawable.btn_pause);

				if (playbackChannel > 0) {
					camera.TK_startSoundToPhone(playbackChannel, listenEnabled);
					camera.TK_startShow(playbackChannel, false, true, false);
				}
				if (videoMonitor != null)
					videoMonitor.TK_attachCamera(camera, playbackChannel);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
	}

	/**
	 * Runs on the camera's callback thread. Every IO control type from this camera is forwarded
	 * with what set to that type, but the handler only acts on PLAYCONTROL replies.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if(this.camera == camera){

			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);

			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int avResultCode) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	/**
	 * Only statistics for the current playback channel are passed on, as message 99.
	 */
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum,
			int frameCount, int incompleteFrameCount) {
		if (this.camera == camera && avChannel == playbackChannel) {
			
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putInt("videoFPS", frameRate);
			bundle.putLong("videoBPS", bitRate);
			bundle.putInt("frameCount", frameCount);
			bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

			Message msg = handler.obtainMessage();
			msg.what = 99;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isListening) {

	}

	/**
	 * Returns at once while fullScreen is true. Otherwise it sets it, detaches the monitor and, on
	 * the UI thread, stops the display, restarts it 1 s later and lays out for the current
	 * orientation.
	 */
	@Override
	public void Unavailable() {
		if (fullScreen)
			return;
		fullScreen = true;
		if (videoMonitor != null)
			videoMonitor.TK_deattachCamera();
		final int screenDirection = getResources().getConfiguration().orientation;
		if (screenDirection == Configuration.ORIENTATION_PORTRAIT) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (camera != null) {
						camera.stopShow(playbackChannel);
						handler.postDelayed(new Runnable() {
							public void run() {
								camera.startShow(playbackChannel, true, true, false);				
								setNormalLayout(true, false);
							}
						}, 1000);
					}
				}
			});
		} else if (screenDirection == Configuration.ORIENTATION_LANDSCAPE) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (camera != null) {
						camera.stopShow(playbackChannel);
						handler.postDelayed(new Runnable() {
							public void run() {
								camera.startShow(playbackChannel, true, true, false);
								setFullScreenLayout(true);
							}
						}, 1000);
					}
				}
			});
		}

	}

	@Override
	public void monitorIsReady() {

	}

	@Override
	public void zoomSurface(float scale) {

	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int result) {

	}

	@Override
	public void debugSessionInfo(Camera camera, int result) {

	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {

	}

	/**
	 * Hides the title, info and control bars, lets the video fill its parent and keeps the screen
	 * on in full-screen mode. The striped action-bar backgrounds are only applied below API 14.
	 */
	private void setFullScreenLayout(boolean animation) {
		titleBarLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.GONE);
		playLayout.setVisibility(View.GONE);

		LayoutParams params = null;
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		videoLayout.setLayoutParams(params);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			stripedBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(stripedBackground);
			stripedSplitBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setSplitBackgroundDrawable(stripedSplitBackground);
		}
	}

	/**
	 * Shows the bars and gives the video a fixed height from R.dimen.bubble_env_h below the info
	 * layout. It reattaches the monitor when a channel is active; with isFirst false it also sets
	 * the play/pause icon from mediaState.
	 */
	private void setNormalLayout(boolean animation, boolean isFirst) {
		titleBarLayout.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.VISIBLE);

		LayoutParams  params = null;
		int layoutHeight = (int) getResources().getDimension(R.dimen.bubble_env_h);
		LogUtils.E(logTag, "layoutHeight = " + layoutHeight);

		params = new LayoutParams(LayoutParams.FILL_PARENT, layoutHeight);
		params.addRule(RelativeLayout.BELOW, R.id.layout_info);	
		videoLayout.setLayoutParams(params);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			stripedBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(stripedBackground);
			stripedSplitBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setSplitBackgroundDrawable(stripedSplitBackground);
		}

		if (playbackChannel >= 0) { 
			videoMonitor.TK_attachCamera(camera, playbackChannel);
		}
		
		if (!isFirst) {
			// Waiting (3) and playing (1) show the pause icon, and every other state shows play.
			if (mediaState == 3 || mediaState == 1)
				playPauseButton.setBackgroundResource(R.drawable.btn_pause);
			else playPauseButton.setBackgroundResource(R.drawable.btn_play);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The monitor is detached before the views are re-laid out for the new orientation.
		if (videoMonitor != null)
			videoMonitor.TK_deattachCamera();

		final int screenDirection = getResources().getConfiguration().orientation;
		if (screenDirection == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			if (fullScreen) {
				setFullScreenLayout(true);
			} else {
				setFullScreenLayout(false);
			}
		} else if (screenDirection == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			if (fullScreen) {
				setNormalLayout(true, false);
			} else {
				setNormalLayout(false, false);
			}
		}
	}

	@Override
	public void OnSnapshotComplete() {
		// The file's row is written and the toast shown through message 101 only when saving to the
		// album succeeded.
		boolean result = StoragePathUtils.saveImagesToPhotoAlbum(devUid, snapshotPath);
		if (result){
			new DatabaseManager(this).addSnapshot(devUid, snapshotPath, System.currentTimeMillis());
			Message message = handler.obtainMessage();
			message.what = 101;
			handler.sendMessage(message);
		}
	}
	/**
	 * Records the frame size for the statistics line. With permission, the first frame triggers
	 * the automatic snapshot and a pending record request becomes message 100.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
		if (this.camera == camera && avChannel == playbackChannel) {
			videoWidth = width;
			videoHeight = height;
			if (storageGranted){
				if (!snapshotTriggered) {
					snapshotTriggered = true;
					captureCurrentFrame();
				}
				if (recordingRequested) {
					recordingRequested = false;
					handler.sendEmptyMessage(100);
				}
			}
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo,
			byte[] frameInfo, boolean isIFrame, int codecId) {

		if (this.camera == camera && avChannel == playbackChannel) {
			// For MediaCodec frames, the size is read from the VideoMonitor instead of the
			// callback.
			videoWidth = videoMonitor.getVideoWidth();
			videoHeight = videoMonitor.getVideoHeight();
			if (!snapshotTriggered && storageGranted) {
				snapshotTriggered = true;
				captureCurrentFrame();
			}
			if (recordingRequested && storageGranted) {
				recordingRequested = false;
				handler.sendEmptyMessage(100);
			}
		}
	}


	/**
	 * Saves the current bitmap of the playback channel to snapshotPath. A false result clears
	 * snapshotTriggered, so the next frame tries again.
	 */
	private void captureCurrentFrame() {
		if (camera != null) {
			boolean snapshotResult = camera.TK_setSnapshotByCurrentBitmap(playbackChannel, snapshotPath, 0, false);
			if (!snapshotResult)
				snapshotTriggered = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_recording:
			// The first tap only marks a request, which the next frame turns into startRecording.
			// A tap while recording stops it, and taps while a request is pending do nothing.
			if (!recordingRequested && !recording) {
				recordingRequested = true;
				break;
			}
			if (!recordingRequested && recording)
				stopRecording();
			break;
		case R.id.button_snapshot:
			if (mediaState == 1) {
				takeSnapshot();
			}
			break;
		case R.id.button_restart_play:
			// While playing or paused, the restart button stops playback with replayAfterStop set;
			// in any other state it sends START directly.
			if (mediaState == 1 || mediaState == 2) {
				stopPlayback();
			} else {
				restartPlayback();
			}
			break;
		}
	}

	/**
	 * Unlike the play button, no 5 s timeout is posted here; the START reply handler takes over
	 * from state 3.
	 */
	private void restartPlayback() {
		camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray()));
		mediaState = 3;
	}

	/**
	 * Only sends STOP and marks the replay. The teardown and the new START happen when the STOP
	 * reply arrives.
	 */
	private void stopPlayback() {
		if (camera != null && playbackChannel >= 0) {
			replayAfterStop = true;
			LogUtils.I(logTag, "停止播放");
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
					AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray()));
		}
	}

	private void startRecording() {
		if (!storageGranted){
			LogUtils.E(logTag, "startRecording 没有存储权限");
			return;
		}
		// Channels at or below 0 are refused, as in stopRecording.
		if (playbackChannel <= 0) {
			LogUtils.E(logTag, "startRecording 播放的Channel不正确");
			return;
		}
		// Low space only warns: with 250 MB free the toast appears and recording still proceeds.
		if (getFreeSpaceMb() <= 300)
			Toast.makeText(this, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
		LogUtils.I(logTag, "mCamera.codec_ID_for_recording = " + camera.TK_getVideoCodecId(playbackChannel));
		// only codec ids 78 and 80 can be recorded
		if (camera.TK_getVideoCodecId(playbackChannel) != 78 && camera.TK_getVideoCodecId(playbackChannel) != 80) {
			Toast.makeText(this, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
			return;
		}
		// The UI enters recording mode before the recorder starts, and snapshot, play/pause and
		// restart stay disabled until stopRecording.
		recording = true;
        snapshotButton.setEnabled(false);
        playPauseButton.setEnabled(false);
        restartPlayButton.setEnabled(false);
		recordingText.setText("00:00");
		recordingLayout.setVisibility(View.VISIBLE);
		recordingButton.setBackgroundResource(R.drawable.btn_tb_stop_h);
		Toast.makeText(this, R.string.live_record_start, Toast.LENGTH_SHORT).show();
		camera.startListening(playbackChannel, listenEnabled);
		camera.stopSpeaking(playbackChannel);
		recordingPath = StoragePathUtils.getPrivateRecordPath(devUid, playbackChannel);
		// Starting the recorder runs on the pool, and only while the user has not stopped the
		// recording meanwhile. The timer and the thumbnail path are only set up if the start
		// returns true.
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				LogUtils.I(logTag, "录像路径："+recordingPath+", mPlaybackChannel = "+playbackChannel);
				if (camera != null && recording && camera.TK_startRecordingForChannel(recordingPath, true, playbackChannel)) {
					camera.TK_setCameraListener(null);
					camera.setThumbnailPath(recordingPath, PlaybackActivity.this);
					recordTimer = new RecordTimer();
					recordTimer.start();
					LogUtils.E(logTag, "---开启录像成功---");
				}
			}
		});
	}
	

	/**
	 * Does nothing unless recording is set. It restores the buttons, stops audio and the recorder,
	 * copies the file to the album only when TK_stopRecording returns true, and stops the timer.
	 */
	private void stopRecording() {
		if (playbackChannel <= 0) {
			LogUtils.E(logTag, "stopRecord 播放的Channel不正确");
			return;
		}
		if (recording) {
			recording = false;
            snapshotButton.setEnabled(true);
            playPauseButton.setEnabled(true);
            restartPlayButton.setEnabled(true);
			recordingLayout.setVisibility(View.GONE);
			recordingButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			Toast.makeText(this, R.string.live_record_end, Toast.LENGTH_SHORT).show();
			camera.stopListening(playbackChannel);
			camera.stopSpeaking(playbackChannel);
			if (camera.TK_stopRecording(playbackChannel)) {
				StoragePathUtils.saveVideoToPhotoAlbum(devUid, recordingPath);
			}
			if (recordTimer != null)
				recordTimer.stopTimer();
			LogUtils.E(logTag, "停止录像了");
		}
	}

	/**
	 * Replaces any file at path with the bitmap as a PNG at quality 100. Exceptions from create,
	 * open, flush and close are swallowed.
	 */
	public void saveMyBitmap(String path, Bitmap mBitmap) {
		File f = new File(path);
		try {
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
		} catch (IOException e) {

		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {

		}
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {

		}
		try {
			fOut.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Polls the clock in a loop until stopTimer clears running, and posts the elapsed time to
	 * recordingText about once per second.
	 */
	private class RecordTimer extends Thread {
		long currentTime = 0;
		long lastTickTime = 0;
		long elapsedMillis = 0;
		String elapsedText = "00:00";
		public boolean running = false;
		Time timeFormatter = new Time();

		public void stopTimer() {
			this.running = false;
		}

		public void run() {
			this.running = true;
			while (this.running) {
				currentTime = System.currentTimeMillis();
				// lastTickTime starts at 0, so the first pass sees a gap of 2000 ms or more and
				// adds nothing, and the display stays at 00:00. After that, a tick 1003 ms after
				// the previous one adds 1003 ms.
				if (currentTime - lastTickTime >= 1000) {
					long deltaMillis;
					// a gap of two seconds or more is not counted
					if (currentTime - lastTickTime >= 2000) {
						deltaMillis = 0;
					} else {
						deltaMillis = currentTime - lastTickTime;
					}
					elapsedMillis += deltaMillis;
					timeFormatter.set(elapsedMillis);
					// elapsedMillis is formatted as minutes and seconds through
					// android.text.format.Time.
					elapsedText = timeFormatter.format("%M:%S");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recordingText.setText(elapsedText);
						}
					});
					// Updated even when the gap was skipped, so counting resumes from this tick.
					lastTickTime = currentTime;
				}
			}
		}
	}
}
