package addition.TUTK;

import android.app.Activity;

/** Reads a camera's UID from its QR code and adds it. */
public class qr_codeActivity extends Activity {
}
