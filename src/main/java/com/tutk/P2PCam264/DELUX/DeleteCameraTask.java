/*
 * Runnable handed to runOnUiThread by UnmappingCallback; it calls deleteCamera with the callback's
 * camera and device on the UI thread.
 */
package com.tutk.P2PCam264.DELUX;

class DeleteCameraTask implements Runnable {
     final UnmappingCallback callback;

     DeleteCameraTask(UnmappingCallback callback) {
          this.callback = callback;
     }

     @Override
     public void run() {
          this.callback.activity.deleteCamera(this.callback.camera, this.callback.info);
     }
}
