/*
 * Handles GCM intents on the IntentService worker thread. Registration replies store the token in
 * DatabaseManager and start ThreadTPNS, while received messages become status-bar notifications
 * for a camera UID. runIntentInService has to run first because it sets the static mcontext that
 * handleRegistration and onReceiveMessage read. A message must pass the global "settings" flag in
 * "Push Setting" and then a per-UID flag in "Open PushServer" before showNotification looks up the
 * camera's nickname and event_notification value in the device table. After each intent, the
 * static wakeLock is released under the class lock if it is set.
 */
package general;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.upCam.Connect.R;

public class IOTC_GCM_IntentService extends IntentService 
{

	 public IOTC_GCM_IntentService() 
	 {
			// Names the worker thread that IntentService creates to run onHandleIntent.
			super("MuazzamService");
	 }

	 public static boolean startRun = false;
	 public static boolean mSupportBaidu = false;
	 private static PowerManager.WakeLock wakeLock;
	 /**
	  * The lock is the class object itself, so blocks on it exclude static synchronized methods of
	  * this class as well.
	  */
	 private static final Object lock = IOTC_GCM_IntentService.class;
	 public static Context mcontext = null;
	 public static String channel_id;
	 public static String user_id;
	 public static final String GCM_RECEIVE_TAG = "com.google.android.c2dm.intent.RECEIVE";
	 public static final String GCM_REGISTER_ID_TAG = "registration_id";
	 public static final String GCM_REGISTER_TAG = "com.google.android.c2dm.intent.REGISTRATION";
	 public static final String GCM_PUSH_UID = "dev_uid";
	    
	public static void runIntentInService(Context context, Intent intent) 
	{
		// The application context is kept statically because handleRegistration is static and has
		// no service instance to read preferences from.
		mcontext = context.getApplicationContext();
		context.startService(intent.setClass(context, IOTC_GCM_IntentService.class));
	}
	 
	 
	private boolean isPushOpen(String uid)
	{
		// Any UID that was never stored reads as false, so its pushes produce no notification.
		SharedPreferences sharedPreferences = this.getSharedPreferences("Open PushServer",MODE_PRIVATE);
		return sharedPreferences.getBoolean(uid, false);
	}
	
	@Override
	public final void onHandleIntent(Intent intent)
	 {
	    try 
	     {
	         String action = intent.getAction();
	    	 // Intents with any other action do nothing, but the finally block still releases the
	    	 // wake lock.
	    	 if (action.equals(GCM_REGISTER_TAG)) 
	         {
	               handleRegistration(intent);
	         } 
	    	 else if (action.equals(GCM_RECEIVE_TAG)) 
	         {
	            	onReceiveMessage(intent);
	         }
	     } 
	     finally 
	     {
	         synchronized(lock) 
	         {
	           if (wakeLock != null)
	             wakeLock.release();
	         }
	     }
	   }

	private void onReceiveMessage(Intent intent)
	 {
	    String push_uid = intent.getStringExtra("uid");
	    String push_event = intent.getStringExtra("alert");
	    
	    DatabaseManager databaseManager = new DatabaseManager(mcontext);

	    SharedPreferences mSharedPreferences = this.getSharedPreferences("Push Setting", Context.MODE_PRIVATE);
	  	mSupportBaidu = mSharedPreferences.getBoolean("settings", false);
	  	Log.i("GCM","mSupportBaidu = "+mSupportBaidu);
	  	// While the "settings" flag in "Push Setting" (PushSettingActivity's push switch) is off,
	  	// incoming messages are dropped here without a notification.
	  	if(mSupportBaidu==false)
	  	 	 return;
	    
	    Log.i("SSSS","DatabaseManager.n_mainActivity_Status = "+DatabaseManager.n_mainActivity_Status);
	    if(isPushOpen(push_uid))
	    {
	    	showNotification (push_uid ,  push_event);	    	
	    }
	 }
	 
	 private static  void handleRegistration(Intent intent)
	 {
	 
	    String registration_id = intent.getStringExtra("registration_id");
	    
	    // A reply without registration_id (an error) keeps the stored token.
	    if(registration_id != null)
	    	DatabaseManager.s_GCM_token = registration_id;
	    
	    String error = intent.getStringExtra("error");
	    String unregistered = intent.getStringExtra("unregistered");

	    
		SharedPreferences mSharedPreferences = mcontext.getSharedPreferences("Push Setting", Context.MODE_PRIVATE);
	  	mSupportBaidu = mSharedPreferences.getBoolean("settings", false);

	  	
	    // The token is applied only when the reply carries one; error replies fall through to the
	    // logging below.
	    if(registration_id != null)
	    {
	    	new ThreadTPNS(mcontext).start();
	    	new ThreadTPNS().sync(mcontext);
	    	
	    	 DatabaseManager.s_GCM_token = registration_id;
	    }

	    if(error != null)
	    {
	      // SERVICE_NOT_AVAILABLE is the GCM code for a transient failure; both cases are only
	      // logged, with no retry here.
	      if("SERVICE_NOT_AVAILABLE".equals(error)) 
	      {
	        Log.i("GCM", "SERVICE_NOT_AVAILABLE");
	      } 
	      else 
	      {
	        Log.i("GCM", "Received error: " + error);
	      } 
	    }
	}

	
	private void showNotification(String mPush_uid , String mPush_event)
	{
		
		try {
			
		
        // The value from 0 to 9999 is used as both the notification id and the PendingIntent
        // request code. Each notification therefore gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another one. A repeated number
        // replaces the earlier notification.
        int mRandom_notification_id = (int)(Math.random()*10000);
        
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
        Bundle bundle = new Bundle();
		bundle.putString(GCM_PUSH_UID, mPush_uid);

		Intent notificationIntent = new Intent(this, NewMultiViewActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.putExtras(bundle);
		
		
		int notification_state = -1;
		String camera_name = "";
		

		DatabaseManager databaseManager = new DatabaseManager(this);
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		// "LIMIT 4" is appended to the ORDER BY clause, so only the four lowest _id devices are
		// searched. A UID outside them leaves camera_name empty and notification_state at -1.
		Cursor c = db.query("device", new String[]{"_id","dev_nickname","dev_uid","dev_name","dev_pwd","view_acc","view_pwd","event_notification","camera_channel","snapshot","ask_format_sdcard"}, 
				   null, null, null, null, "_id LIMIT 4");

		
		while(c.moveToNext())
		{
			String cameraid = c.getString(2);
			
			if(mPush_uid.equalsIgnoreCase(cameraid))
			{
				camera_name = c.getString(1);
				notification_state = c.getInt(7);
				break;
			}
		}
		c.close();
		db.close();

		// For example, camera "Door" with event "Motion" gives "Door Motion"; an unmatched UID
		// gives " Motion".
		String tickerText = camera_name+" "+mPush_event;
		PendingIntent contentIntent = PendingIntent.getActivity(this, mRandom_notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_push_s)
		        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_push)).setTicker(tickerText)
		        .setAutoCancel(true).setContentTitle(getText(R.string.app_name)).setContentText(tickerText);
		
		Notification n = builder.build();
		
		// FLAG_NO_CLEAR keeps the notification through a clear-all, while auto-cancel still
		// removes it when tapped.
		n.flags |= Notification.FLAG_NO_CLEAR;
		
		// map the camera's event_notification setting to the notification defaults
		if(notification_state==0)
		{
			// Each branch replaces defaults outright rather than adding to them. An unmatched
			// device, still at -1, falls through to DEFAULT_ALL.
			n.defaults = Notification.DEFAULT_LIGHTS;
		}
		else if(notification_state==1)
		{
			n.defaults = Notification.DEFAULT_SOUND;
		}
		else if(notification_state==2)
			n.defaults = Notification.DEFAULT_VIBRATE;
		else 
			n.defaults = Notification.DEFAULT_ALL;

		notificationManager.notify(mRandom_notification_id, n);
		
		} catch (Exception e) 
		{
			// A failure in the lookup or the build is printed, and no notification is posted.
			e.printStackTrace();
		}
	}

}
