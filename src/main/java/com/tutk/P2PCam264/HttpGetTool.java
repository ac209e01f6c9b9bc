package com.tutk.P2PCam264;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches params[0] with a GET on a background thread and broadcasts the body under extra "result"
 * using the given action; a failed request is broadcast with a null "result".
 */
public class HttpGetTool  extends AsyncTask<String, Void , String>{

	private Context context = null;
	private String broadcastAction = null;
	private boolean networkConnected = false;
	
	public HttpGetTool(Context _context, String _broadcastAction) {
		context = _context;
		broadcastAction = _broadcastAction;
		networkConnected = false;
	}

	@Override
	protected void onPostExecute(String result) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the UI thread before doInBackground. With no active network, or one not both
		// connected and available, networkConnected stays false and no request is made.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		if (activeNetwork != null) 
		{ 
			if(activeNetwork.isConnected() && activeNetwork.isAvailable()) 
			{ 
				networkConnected = true;
	        } 
		}
	}

	@Override
	protected String doInBackground(String... params) {
		if(!networkConnected)
			return null;
		
		if(params == null || params.length == 0)
			return null;
		
		String mRspStr = null;
		
		HttpGet httpRequest = null;
		AbstractHttpClient httpclient = new DefaultHttpClient();
		
		httpRequest = new HttpGet(params[0]);
		
		httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
	
		BasicResponseHandler handler = new BasicResponseHandler();
		
		try 
		{
			// BasicResponseHandler throws for status 300 or above, so mRspStr stays null and
			// the failure is broadcast with a null result.
			mRspStr = httpclient.execute(httpRequest, handler);
		} 
		catch (Exception e) 
		{
			 System.out.println("error");
		}
		
		// All exceptions are caught, so the connection manager is always shut down once the
		// request has run.
		httpclient.getConnectionManager().shutdown();
		
		if(!isCancelled()){
			Intent broadintent = new Intent(broadcastAction);
			broadintent.putExtra("result", mRspStr);
			context.sendBroadcast(broadintent);
		}
		
		if(mRspStr != null){
			System.out.println(mRspStr);
		}
	
		return mRspStr;
	}
	
	
}
