/*
 * Reports the outcome of a cloud upload or download, or an error status code.
 */
package com.tutk.P2PCam264.DeviceOnCloud;

/**
 * Callbacks of the device-on-cloud client (cloud upload and download of the device list).
 */
public interface DeviceOnCloudClientInterface {

    void error(int statusCode);

    void downloadok(int status);

    void uploadok(int status);
}
