package dropbox;

import android.content.Context;

import java.util.UUID;

/*
 * Stand-in for Dropbox's account sign-in, an online sign-in service that is not rebuilt here: signIn
 * grants a made-up local access token at once, with no page shown and nothing sent anywhere, so that the
 * linking screen (LinkDropBoxActivity) can link and unlink.
 */
public class DropboxSignIn {

	public static String signIn(Context context) {
		return "local-" + UUID.randomUUID();
	}
}
