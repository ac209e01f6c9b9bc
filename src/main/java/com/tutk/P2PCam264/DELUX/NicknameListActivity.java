/*
 * Builds the name list from the static InitCamActivity.DeviceList and, on a tap, takes the entry
 * at the same position, so the two stay aligned only while DeviceList is unchanged. The mode extra
 * picks both the title and the screen that openCamera starts.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.EventListActivity;
import com.tutk.P2PCam264.NewsGridViewGalleryActivity;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved cameras by name. A tap opens that camera's events ("mode" MODE_EVENT) or its
 * gallery ("mode" MODE_GALLERY) with the extras the home screen's row buttons pass.
 */
public class NicknameListActivity extends Activity {

	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_list);

		// Any value other than MODE_GALLERY, including a missing extra, opens the event list.
		mode = getIntent().getIntExtra("mode", NewMultiViewActivity.MODE_EVENT);
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView title = toolbar.findViewById(R.id.bar_text);
		title.setText(mode == NewMultiViewActivity.MODE_GALLERY ? R.string.txt_menu_gallery : R.string.txt_menu_event);

		List<String> names = new ArrayList<>();
		for (DeviceInfo deviceInfo : InitCamActivity.DeviceList)
			names.add(deviceInfo.NickName);
		ListView listView = findViewById(R.id.lstNickname);
		listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_nickname, R.id.txtName, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tap position indexes DeviceList directly, because the adapter lists the
				// entries in the same order.
				openCamera(InitCamActivity.DeviceList.get(position));
			}
		});
	}

	private void openCamera(DeviceInfo deviceInfo) {
		Intent intent = new Intent();
		if (mode == NewMultiViewActivity.MODE_GALLERY) {
			intent.setClass(this, NewsGridViewGalleryActivity.class);
			// The gallery gets this camera's private snapshot and recording folders, looked up by
			// UID.
			intent.putExtra("snap", deviceInfo.UID);
			intent.putExtra("images_path", StoragePathUtils.getPrivateSnapshotAllPath(deviceInfo.UID));
			intent.putExtra("videos_path", StoragePathUtils.getPrivateRecordAllPath(deviceInfo.UID));
		} else {
			intent.setClass(this, EventListActivity.class);
			intent.putExtra("dev_uid", deviceInfo.UID);
			intent.putExtra("dev_uuid", deviceInfo.UUID);
			intent.putExtra("dev_nickname", deviceInfo.NickName);
			// Status is passed as the stored text, not as a state code.
			intent.putExtra("conn_status", deviceInfo.Status);
			intent.putExtra("view_acc", deviceInfo.View_Account);
			intent.putExtra("view_pwd", deviceInfo.View_Password);
			// ChannelIndex holds the saved camera_channel value.
			intent.putExtra("camera_channel", deviceInfo.ChannelIndex);
		}
		startActivity(intent);
	}
}
