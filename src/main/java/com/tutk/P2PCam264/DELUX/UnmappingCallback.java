/*
 * Carries the activity, wait dialog, camera and device from unmapPushThenRemove to ThreadTPNS's
 * result. Either outcome first closes the dialog and timers. Success then deletes through
 * DeleteCameraTask on the UI thread, and failure asks whether to delete anyway. The two mapping
 * callbacks are empty.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.ProgressDialog;

import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;

import general.ThreadTPNS;

class UnmappingCallback implements ThreadTPNS.OnTPNSCallback {
     final NewMultiViewActivity activity;
     final ProgressDialog dialog;
     final MyCamera camera;
     final DeviceInfo info;

     UnmappingCallback(NewMultiViewActivity activity, ProgressDialog dialog,
                       MyCamera camera, DeviceInfo info) {
          this.activity = activity;
          this.dialog = dialog;
          this.camera = camera;
          this.info = info;
     }

     @Override
     public void unMapping_fail() {
          activity.dismissWaitDialog(dialog);
          activity.confirmDeleteCamera(camera, info);
     }

     @Override
     public void unMapping_success() {
          activity.dismissWaitDialog(dialog);
          activity.runOnUiThread(new DeleteCameraTask(this));
     }

     @Override
     public void Mapping_success() {
     }

     @Override
     public void Mapping_fail() {
     }
}
