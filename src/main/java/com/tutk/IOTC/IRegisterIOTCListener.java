package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

/**
 * The listener a screen registers with Camera.registerIOTCListener.
 */
public interface IRegisterIOTCListener extends InterfaceCtrl.IRegisterIOTCListener {
}
