/*
 * Lists nearby Wi-Fi networks, one row per distinct SSID, and returns the tapped network to the
 * caller. startScan builds a fresh list on a worker thread, and refreshList copies it into
 * scanResults on the UI thread. SSIDAdapter renders scanResults and marks the row whose SSID
 * equals selectedSsid. A tap derives a cipher type from the capabilities string and finishes with
 * RESULT_OK, carrying the SSID, that type and the ScanResult itself.
 */
package com.tutk.P2PCam264.DELUX;

import addition.TUTK.WifiAdminUtil;
import addition.TUTK.WifiConnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.upCam.Connect.R;

import java.util.ArrayList;
import java.util.List;

public class SelectAPActivity extends Activity 
{
	private WifiAdminUtil wifiAdmin;
	/**
	 * Shared by the adapter and the click handler; it is only cleared and refilled in place, so
	 * the adapter's reference to it stays valid.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	private SSIDAdapter adapter;
	private ListView listView;
	/**
	 * Starts as the SSID passed in by the caller and decides which row shows the check mark; a tap
	 * overwrites it with the chosen SSID.
	 */
	private String selectedSsid;

	/**
	 * Scans on a background thread and keeps only entries with a non-empty SSID. The shown list is
	 * replaced with them afterwards, on the UI thread.
	 */
	private void startScan() 
	{
		scanResults.clear();
		wifiAdmin = new WifiAdminUtil(SelectAPActivity.this);

		new Thread(new Runnable() 
		{
			public void run() 
			{
				List<ScanResult> found = new ArrayList<ScanResult>();
				wifiAdmin.startScan();
				List<ScanResult> wifiList = wifiAdmin.getWifiList();
				if (wifiList.size() > 0) 
				{
					for (ScanResult result : wifiList) 
					{
						// Entries with a null or empty SSID are never listed.
						if(result.SSID==null || result.SSID.length()<=0)
							continue;
						// Linear search over the entries kept so far, so the first result for each
						// SSID wins; two access points both named Home yield one row, with the
						// first one's capabilities.
						boolean isNew = true;
						for(ScanResult known : found) 
						{
							if( result.SSID.equals(known.SSID)) 
							{
								isNew = false;
								break;
							}
						}
						if( isNew) 
						{
							found.add(result);
						}
						
					}
				}
				refreshList(found);
			}
		}).start();
	}
	
	/**
	 * The adapter's list may change only on the UI thread, together with notifyDataSetChanged, and
	 * the scan thread calls this method.
	 */
	private void refreshList(final List<ScanResult> found) 
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				scanResults.clear();
				scanResults.addAll(found);
				if(adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_list);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView title = toolbar.findViewById(R.id.bar_text);
		title.setText("Wi-Fi");
		
		listView = (ListView) findViewById(R.id.lstNickname);
		selectedSsid = getIntent().getStringExtra("ssid");
		// Falls back to a second extra key when the first is absent; if both are absent no row is
		// checked.
		if(selectedSsid == null)
			selectedSsid = getIntent().getStringExtra("ap_ssid");
		adapter = new SSIDAdapter(SelectAPActivity.this, scanResults);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ScanResult scanRes = scanResults.get(position);
				selectedSsid = scanResults.get(position).SSID;
				WifiConnect.WifiCipherType cipherType = null;
				String capabilities = scanResults.get(position).capabilities;
				// Matching is case-insensitive. Empty capabilities leave the type null. WPA is
				// tested before WEP, so a string naming both becomes WPA. Any other non-empty
				// string, such as "[ESS]", counts as needing no password.
				if(capabilities.length()==0)
				{
					cipherType = null;
				}
				else if(capabilities.toUpperCase().contains("WPA"))
				{
					cipherType = WifiConnect.WifiCipherType.WIFICIPHER_WPA;
				}
				else if(capabilities.toUpperCase().contains("WEP"))
				{
					cipherType = WifiConnect.WifiCipherType.WIFICIPHER_WEP;
				}
				else
				{
					cipherType = WifiConnect.WifiCipherType.WIFICIPHER_NOPASS;
				}
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("SSID", selectedSsid);
				resultIntent.putExtra("enc", cipherType);
				Log.i("AAAA", "111 scanRes = "+(scanRes==null));
				// ScanResult is Parcelable, so the whole entry can travel as an extra alongside
				// the SSID and cipher type.
				resultIntent.putExtra("scanRes", scanRes);
				setResult(RESULT_OK, resultIntent);
				finish();
			}					
		});
		startScan();
	}
	
 
	public class SSIDAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;
		private List<ScanResult> results;
 

		public SSIDAdapter(Context context, List<ScanResult> list) 
		{
			this.inflater = LayoutInflater.from(context);
			this.results = list;
		}

		public int getCount() 
		{
			// A null list counts as zero rows rather than failing.
			if(results != null) 
			{
				return results.size();
			} 
			else 
			{
				return 0;
			}
		}

		public Object getItem(int position) 
		{
			return results.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(results== null) 
			{
				return null;
			}
			ViewHolder holder = null;
			// Rows are inflated once and then reused; the ViewHolder stored as the tag saves
			// repeated findViewById calls on recycled views.
			if(convertView == null) 
			{
				convertView = inflater.inflate(R.layout.item_nickname, null);
				holder = new ViewHolder();
				holder.Nickname = (TextView) convertView.findViewById(R.id.txtName);
				holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder)convertView.getTag();
			}
 
			if(holder != null) 
			{
				holder.Nickname.setText(results.get(position).SSID);
				// equals is called on the row's SSID, so a null selectedSsid simply matches no
				// row.
				if(results.get(position).SSID.equals(selectedSsid)) 
				{
					holder.imgCheck.setVisibility(View.VISIBLE);
				} 
				else 
				{
					holder.imgCheck.setVisibility(View.GONE);
				}
			}			
			return convertView;
		}
 
		public class ViewHolder 
		{
			public TextView Nickname;
			public ImageView imgCheck;
		}
	}
}
