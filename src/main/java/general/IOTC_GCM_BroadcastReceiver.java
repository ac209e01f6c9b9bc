/*
 * Forwards every broadcast it receives unchanged to IOTC_GCM_IntentService.runIntentInService,
 * with no filtering.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The push service's legacy broadcasts (a message or a registration) are handed to
 * IOTC_GCM_IntentService, which handles them on its worker thread.
 */
public class IOTC_GCM_BroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		IOTC_GCM_IntentService.runIntentInService(context, intent);
	}
}
