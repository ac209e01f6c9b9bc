/*
 * A background thread runs the LAN search when the screen opens and on each Search tap, removes
 * duplicate UIDs and swaps the results into the list on the UI thread. The adapter is backed by
 * uids itself, so uids changes only on the UI thread, followed by a notify. Both ways to add share
 * one request code, so a single result handler closes this screen with the added camera.
 */
package com.tutk.P2PCam264.DELUX;

import addition.TUTK.AddDeviceActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the UIDs of the cameras that answer a LAN search. A tapped UID, or an empty form for a
 * typed one, goes to AddDeviceActivity, whose RESULT_OK bundle goes back unchanged to the caller.
 */
public class LanSerchActivity extends Activity
{
	/**
	 * Shared by the tapped path and the typed path, so onActivityResult handles both the same way.
	 */
	private static final int REQUEST_CODE_ADD = 0;

	private final List<String> uids = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lan_search);

		Toolbar toolbar = findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.bar_text)).setText(getText(R.string.txt_add_lansearch));

		ListView listView = findViewById(R.id.lstSearch);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, uids);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(LanSerchActivity.this, AddDeviceActivity.class);
				// Fills in the chosen UID in AddDeviceActivity.
				intent.putExtra("uid", uids.get(position));
				startActivityForResult(intent, REQUEST_CODE_ADD);
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(v -> search());
		// AddDeviceActivity without extras leaves its UID field open for a typed UID.
		findViewById(R.id.btnManual).setOnClickListener(v -> startActivityForResult(new Intent(this, AddDeviceActivity.class), REQUEST_CODE_ADD));

		// Searches once on opening, without waiting for a tap.
		search();
	}

	private void search()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Results are collected in a local list so the adapter's list is never touched off
				// the UI thread.
				final List<String> found = new ArrayList<String>();
				st_LanSearchInfo[] info = Camera.SearchLAN();
				// A null result leaves found empty, which clears the shown list.
				if (info != null)
				{
					for (st_LanSearchInfo st_lanSearchInfo : info)
					{
						// trim() also drops the NUL padding of the fixed-size UID array.
						String uid = new String(st_lanSearchInfo.UID).trim();
						// A UID reported by several answers is listed once, and one that is blank
						// after trimming is not listed.
						if (uid.length() > 0 && !found.contains(uid))
							found.add(uid);
					}
				}
				LogUtils.I("LanSerchActivity", "found " + found.size() + " camera(s)");
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Replaces the old entries rather than appending, so a repeated search
						// shows only the latest answers.
						uids.clear();
						uids.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed add keeps this screen open so another camera can be picked.
		if (requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
