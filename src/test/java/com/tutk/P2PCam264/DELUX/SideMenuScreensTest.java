/*
 * Opens the side menu's web portal, information and Dropbox entries from a home screen, then
 * drives the started activities themselves. Each intent comes from HomeScreen.openFromMenu and is
 * built into its activity with Robolectric. @After closes the screen and resets the simulated
 * network.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evvedor.push.GoogleFcmPush;
import com.evvedor.push.MyFirebaseMessagingService;
import com.tutk.P2PCam264.WebActivity;
import com.tutk.P2PCam264.onDropbox.LinkDropBoxActivity;
import com.upCam.Connect.R;

import java.util.ArrayList;

import general.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import simcam.SimNetwork;

/** The side menu's web portal, information and Dropbox screens. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuScreensTest {
	static final String GARAGE = "SIMCAM00000000000001";

	private HomeScreen home;

	@After
	public void close() {
		home.close();
		SimNetwork.reset();
	}

	@Test
	public void webPortalOpensWithThePushTokenAndTheCameras() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		// A new FCM token is delivered. Then both in-memory copies are cleared and
		// Application.onCreate runs again, so the token in the URL must come from what was stored.
		Robolectric.setupService(MyFirebaseMessagingService.class)
				.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
		// the app starts again: a new process, whose start reads the token back
		GoogleFcmPush.GOOGLE_TOKEN = DatabaseManager.s_GCM_token = null;
		home.activity.getApplication().onCreate();

		Intent intent = home.openFromMenu(R.id.btnCloudCorder, WebActivity.class);
		WebActivity portal = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

		// The portal URL must end with api=0, one uid[] entry for the garage and the token as
		// device_regid; the language value is not checked.
		String url = shadowOf((WebView) portal.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://portal.example/?lang="));
		assertTrue(url, url.endsWith("&api=0&uid[]=" + GARAGE + "&device_regid=token-1"));
	}

	@Test
	public void infosShowsTheInformationAndDropboxLinksAndUnlinks() throws Exception {
		// These screens need no cameras.
		home = HomeScreen.start();
		InfosActivity infos = Robolectric.buildActivity(InfosActivity.class,
				home.openFromMenu(R.id.btnInfos, InfosActivity.class)).setup().get();
		ArrayList<View> shown = new ArrayList<>();
		// The information text must appear on the screen exactly once.
		infos.getWindow().getDecorView().findViewsWithText(shown, infos.getString(R.string.txt_infos), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());

		LinkDropBoxActivity dropbox = Robolectric.buildActivity(LinkDropBoxActivity.class,
				home.openFromMenu(R.id.btnRecording, LinkDropBoxActivity.class)).setup().get();
		TextView state = dropbox.findViewById(R.id.tvDropboxState);
		Button link = dropbox.findViewById(R.id.btnDropboxLink);
		SharedPreferences account = dropbox.getSharedPreferences("Dropbox", 0);
		assertEquals(dropbox.getString(R.string.txt_dropbox_not_linked), state.getText().toString());

		// The first click links: it stores an access token in the Dropbox preferences and turns
		// the button into unlink. The second click unlinks and removes the token.
		link.performClick();
		assertEquals(dropbox.getString(R.string.txt_dropbox_linked), state.getText().toString());
		assertEquals(dropbox.getString(R.string.txt_dropbox_unlink), link.getText().toString());
		assertNotNull(account.getString("access_token", null));

		link.performClick();
		assertEquals(dropbox.getString(R.string.txt_dropbox_not_linked), state.getText().toString());
		assertNull(account.getString("access_token", null));
	}
}
