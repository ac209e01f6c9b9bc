/*
 * Shows the back camera's preview on a SurfaceView and runs ZXing's QRCodeReader on each preview
 * frame until one yields text. onResume opens the camera once the permission is held, or
 * onRequestPermissionsResult opens it when the request succeeds, and onPause releases it. The
 * surface callbacks only stop and restart the preview around the current holder. The scanned flag
 * is set on a successful decode: it stops further frames and keeps onResume from reopening the
 * camera while AddDeviceActivity is in front. It is cleared when that screen returns without
 * RESULT_OK, so the next onResume scans again.
 */
package addition.TUTK;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import java.io.IOException;

import talvevik.Permissions;

/**
 * Reads a QR code from the phone camera's preview frames. Its text ("UID[/apSsid[/apPassword]]")
 * goes to AddDeviceActivity as "SCAN_RESULT", whose RESULT_OK bundle goes back unchanged to the
 * caller. Any other result starts the scan again.
 */
public class qr_codeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CODE_ADD = 0;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1004;

    private Camera camera;
    private SurfaceHolder holder;
    private boolean scanned = false;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.bar_text)).setText(getText(R.string.txt_add_qrcode));

        holder = ((SurfaceView) findViewById(R.id.svPreview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera opens only when the check passes; otherwise opening is left to
        // onRequestPermissionsResult.
        if (!scanned && Permissions.checkCameraPermission(this, REQUEST_CODE_CAMERA_PERMISSION))
            openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera == null test stops a grant that arrives after onResume has already opened the
        // camera from opening it a second time.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && camera == null)
            openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause so other apps can use it, and the next onResume
        // opens it again.
        releaseCamera();
    }

    private void openCamera() {
        try {
            // Camera.open throws RuntimeException when the camera is busy or unavailable, and
            // returns null when there is no back camera. In both cases camera stays null and the
            // method returns.
            camera = Camera.open();
        } catch (RuntimeException e) {
            LogUtils.E("qr_codeActivity", "camera: " + e);
        }
        if (camera == null)
            return;
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceChanged starts the preview later.
        if (holder.getSurface() != null && holder.getSurface().isValid())
            startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LogUtils.E("qr_codeActivity", "preview: " + e);
        }
        // startPreview runs even after setPreviewDisplay failed; that failure is only logged.
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before release so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // A size or format change needs the preview stopped and then restarted on the holder.
        if (camera != null) {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the preview stops here; the camera stays open until onPause releases it.
        if (camera != null)
            camera.stopPreview();
    }

    /** Frames come in the camera's default NV21 format, whose first width x height bytes are the luminance. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames that still arrive after a successful decode, before releaseCamera runs, are
        // ignored.
        if (scanned || data == null)
            return;
        // The luminance source covers the whole frame at the preview size. For example, a 640 x
        // 480 preview reads the first 307200 bytes as grey levels.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (ReaderException e) {
            // A frame with no readable code (ReaderException covers not found, checksum and format
            // errors) is dropped, and the next frame is tried.
            return;
        } finally {
            // reset runs after both success and failure, so the one reused reader starts every
            // frame clean.
            reader.reset();
        }
        LogUtils.I("qr_codeActivity", "SCAN_RESULT = " + text);
        scanned = true;
        // The camera is released before the add screen starts, so it is not held while that screen
        // is shown.
        releaseCamera();
        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.putExtra("SCAN_RESULT", text);
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD) {
            if (resultCode == RESULT_OK) {
                // Finishing here also closes the scanner once the device has been added.
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Clearing the flag lets onResume, which runs after this callback on return,
                // reopen the camera and scan again.
                scanned = false;
            }
        }
    }
}
