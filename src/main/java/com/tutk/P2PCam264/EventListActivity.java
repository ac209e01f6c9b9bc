/*
 * Control starts in onCreate, which looks up this screen's camera in InitCamActivity.CameraList by
 * both UID and UUID, registers iotcListener on it and sends one LISTEVENT request. Replies come in
 * on the listener, are posted to the main thread and appended to eventList by addEvents; the
 * adapter draws eventList as it stands. eventList is the one shared state: taps index into it, and
 * onActivityResult matches PlaybackActivity's returned event_uuid against it to attach a thumbnail
 * path. The listener stays registered until onDestroy.
 */
package com.tutk.P2PCam264;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.customized.command.CustomCommand;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The events one camera recorded: asks the camera for them (LISTEVENT), lists their time and type,
 * and a tap plays that event's recording in PlaybackActivity. The event's thumbnail that
 * PlaybackActivity returns is shown in its row. Back returns RESULT_OK with dev_uuid and dev_uid.
 */
public class EventListActivity extends Activity {

	private static final String TAG = "EventListActivity";
	/**
	 * Matched in onActivityResult, so that only results from PlaybackActivity attach thumbnails.
	 */
	private static final int REQUEST_CODE_PLAYBACK = 0;

	private MyCamera camera;
	private String devUid, devUuid, devNickname, viewAcc, viewPwd;
	private int cameraChannel;
	/**
	 * Only grows, by appending each reply's events in arrival order, so a list position is also
	 * the adapter row and the tapped item.
	 */
	private final List<EventInfo> eventList = new ArrayList<>();
	/**
	 * Bound to the main looper so that addEvents and every adapter change run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private EventListAdapter adapter;
	private TextView hintText;

	/** One listed event; uuid names it to PlaybackActivity, which hands it back with the thumbnail. */
	private static class EventInfo {
		/**
		 * Random for each EventInfo, so two events with the same time and type still get told
		 * apart when a thumbnail comes back.
		 */
		final String uuid = UUID.randomUUID().toString();
		int type;
		CustomCommand.STimeDay time;
		String thumbnailPath;
	}

	private final InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, final byte[] data) {
			// Only LISTEVENT replies from this screen's own camera are handled; any other message
			// or camera is ignored.
			if (camera == EventListActivity.this.camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP) {
				// The list and its adapter may only change on the main thread, so the reply's
				// bytes are handed over through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						addEvents(data);
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);

		Bundle bundle = getIntent().getExtras();
		devUid = bundle.getString("dev_uid");
		devUuid = bundle.getString("dev_uuid");
		devNickname = bundle.getString("dev_nickname");
		viewAcc = bundle.getString("view_acc");
		viewPwd = bundle.getString("view_pwd");
		cameraChannel = bundle.getInt("camera_channel");

		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView title = toolbar.findViewById(R.id.bar_text);
		title.setText(devNickname);
		hintText = findViewById(R.id.txtEventHint);
		ListView listView = findViewById(R.id.lstEventList);
		adapter = new EventListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPlayback(eventList.get(position));
			}
		});

		// With no match, camera stays null: no request is sent, no listener is registered and the
		// list stays empty with the layout's hint.
		for (MyCamera myCamera : InitCamActivity.CameraList) {
			if (devUid.equalsIgnoreCase(myCamera.getUID()) && devUuid.equalsIgnoreCase(myCamera.getUUID())) {
				camera = myCamera;
				break;
			}
		}
		if (camera != null) {
			// Registered before the request goes out, so a fast reply still finds the listener.
			camera.TK_registerIOTCListener(iotcListener);
			// every event of any type up to now
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(cameraChannel, 0, System.currentTimeMillis(), (byte) 0, (byte) 0));
		}
	}

	/** A LISTEVENT reply: {int channel, int total @4, byte index @8, byte endFlag @9, byte count @10, ...} then its events. */
	private void addEvents(byte[] data) {
		// Events start at offset 12 and are SAvEvent.LENGTH bytes each; with count 3 they are read
		// at 12, 12 + LENGTH and 12 + 2 * LENGTH.
		int count = data[10];
		for (int i = 0; i < count; i++) {
			AVIOCTRLDEFs.SAvEvent avEvent = new AVIOCTRLDEFs.SAvEvent(data, 12 + i * AVIOCTRLDEFs.SAvEvent.LENGTH);
			EventInfo event = new EventInfo();
			event.type = avEvent.event;
			// Rebuilt from its bytes as the CustomCommand subclass, whose getLocalTime the rows
			// and PlaybackActivity use.
			event.time = new CustomCommand.STimeDay(avEvent.utcTime.toByteArray());
			eventList.add(event);
		}
		// Compares the events received so far with the total the reply carries as a little-endian
		// int at offset 4.
		LogUtils.I(TAG, "events " + eventList.size() + " of " + Packet.byteArrayToInt_Little(data, 4));
		// A list can arrive over several replies; only the one with endFlag 1 settles the hint,
		// showing the no-event text if nothing came or hiding the hint otherwise.
		if (data[9] == 1) {
			if (eventList.isEmpty())
				hintText.setText(R.string.tips_no_event);
			else
				hintText.setVisibility(View.GONE);
		}
		// Called after every reply, so rows show up as each part arrives.
		adapter.notifyDataSetChanged();
	}

	private void openPlayback(EventInfo event) {
		Intent intent = new Intent(this, PlaybackActivity.class);
		intent.putExtra("dev_uuid", devUuid);
		intent.putExtra("dev_uid", devUid);
		intent.putExtra("dev_nickname", devNickname);
		intent.putExtra("camera_channel", cameraChannel);
		intent.putExtra("view_acc", viewAcc);
		intent.putExtra("view_pwd", viewPwd);
		intent.putExtra("event_type", event.type);
		intent.putExtra("event_uuid", event.uuid);
		// The time goes over as raw bytes, which PlaybackActivity can rebuild into the same
		// structure.
		intent.putExtra("event_time2", event.time.toByteArray());
		startActivityForResult(intent, REQUEST_CODE_PLAYBACK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled playback or one with no data changes nothing.
		if (requestCode == REQUEST_CODE_PLAYBACK && resultCode == RESULT_OK && data != null) {
			String uuid = data.getStringExtra("event_uuid");
			// No break is needed: uuids are random per event, so at most one event matches; a null
			// uuid matches none.
			for (EventInfo event : eventList) {
				if (event.uuid.equals(uuid))
					event.thumbnailPath = data.getStringExtra("file_path");
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hands the device's ids to the caller before closing, instead of the default finish
		// with no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("dev_uuid", devUuid);
			intent.putExtra("dev_uid", devUid);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener keeps late replies from posting into a finished screen.
		if (camera != null)
			camera.TK_unregisterIOTCListener(iotcListener);
	}

	private class EventListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return eventList.size();
		}

		@Override
		public Object getItem(int position) {
			return eventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; no other id exists.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; every field below is set again so that no value from the
			// previous event stays.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.event_list_item, parent, false);
			EventInfo event = eventList.get(position);
			((TextView) convertView.findViewById(R.id.txtEventTime)).setText(event.time.getLocalTime());
			((TextView) convertView.findViewById(R.id.txtEventType)).setText(InitCamActivity.getEventType(EventListActivity.this, event.type, false));
			ImageView thumbnail = convertView.findViewById(R.id.imgEventThumb);
			// A null path clears any thumbnail left from the recycled row; a present one is
			// decoded from its file each time the row is drawn.
			thumbnail.setImageBitmap(event.thumbnailPath != null ? BitmapFactory.decodeFile(event.thumbnailPath) : null);
			return convertView;
		}
	}
}
