/*
 * Receives IO control messages from the device on one AV channel. run() waits for a valid session
 * and AV index, then loops on avRecvIOCtrl with a 10000 ms timeout and copies each payload to its
 * exact length. Two message types are also handled here: the audio-out format response updates the
 * matching channel's codec and sample rate, and the flow-info request stores the interval and
 * sends a reply. Every message, handled or not, is then passed to both listener lists.
 * stopThread() ends the loop.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class ThreadRecvIOCtrl extends Thread
{

	private final String logTag = "Debug_ThreadRecvIOCtrl" + ThreadRecvIOCtrl.class.getSimpleName();
	/**
	 * Volatile so that a stopThread() call from another thread is seen by run().
	 */
	private volatile boolean running = true;
	public ThreadRecvIOCtrl(AVChannel avChannel, Camera camera)
	{
		this.avChannel = avChannel;
		this.camera = camera;
	}

	public void stopThread()
	{
		running = false;
	}

	private AVChannel avChannel = null;
	private Camera camera = null;

	/**
	 * Rebuilt on each call; it is used only by this thread's logging.
	 */
	private StringBuilder hexBuffer;

	/**
	 * Formats the first length bytes as uppercase hex pairs, each followed by a space. For
	 * example, bytes 0x0A, 0xFF with length 2 give "0A FF ". A null array gives null.
	 */
	private String toHexString(byte[] b, int length) {
		if (b == null) return null;

		hexBuffer = new StringBuilder(b.length * 2);
		int i = 0;
		for(byte o : b) {
			// Stops at length because only the first ret bytes of the 1024-byte buffer hold the
			// message.
			if( i >= length) {
				break;
			}
			hexBuffer.append("0123456789ABCDEF".charAt((o&0XF0)>>4))
					.append("0123456789ABCDEF".charAt(o & 0X0F))
					.append(" ");
			i++;
		}

		return hexBuffer.toString();
	}

	@Override
	public void run()
	{
		LogUtils.I("IOTCamera_ThreadRecvIOCtrl", "=====ThreadRecvIOCtrl   start ===");
		if (camera == null) {
			LogUtils.E("IOTCamera_ThreadRecvIOCtrl", "===ThreadRecvIOCtrl mCamera==null exit===");
			return;
		}
		while (running) {
			if (camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0) {
				break;
			}

			try {
				synchronized (camera.getmWaitObjectForConnected()) {
					// Wakes on a notify or every second to check the connection again.
					camera.getmWaitObjectForConnected().wait(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}



		while (running)
		{
			// Skips receiving until both the session and the AV index are valid again.
			if (camera.getmSID() < 0 || avChannel.getAVIndex() < 0)
				continue;
			int[] pnIOCtrlType = new int[1];
			byte[] pIOCtrlBuf = new byte[1024];
			int ret = AVAPIs.avRecvIOCtrl(avChannel.getAVIndex(), pnIOCtrlType, pIOCtrlBuf, pIOCtrlBuf.length, 10000);
			// A negative result, such as a timeout, waits 100 ms before the next try.
			if (ret < 0)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}


			LogUtils.I("IOTCamera_ThreadRecvIOCtrl", "avRecvIOCtrl(" + avChannel.getAVIndex() + ", 0x" + Integer.toHexString(pnIOCtrlType[0]) + ", " + toHexString(pIOCtrlBuf, ret) + ")");

			// Listeners and handlers get a copy trimmed to the ret bytes actually received.
			byte[] temp = new byte[ret];
			System.arraycopy(pIOCtrlBuf, 0, temp, 0, ret);

           	switch(pnIOCtrlType[0]) {
                // Payload layout: channel as a little-endian int at offset 0, codec at offset 4
                // and the sample value as a byte at offset 8. Payloads shorter than 9 bytes are
                // not applied but are still passed to listeners.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP: {
                    if (temp.length < 9) {
                        break;
                    }
                    int channel = Packet.byteArrayToInt_Little(temp, 0);
                    int format = Packet.byteArrayToInt_Little(temp, 4);
                    byte sample = temp[8];
                    LogUtils.I("IOTCamera_ThreadRecvIOCtrl", "IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP---   format:" + format + ",  sample:" + sample + "  channel:" + channel + "  mAVChannel:" + avChannel.getChannel());

                    // Only the first channel with a matching number is updated; if none matches,
                    // nothing changes.
                    for(AVChannel ch : camera.getmAVChannels()){
                        if(ch.getChannel() == channel){
                            ch.mAudioSpeakCodec = format;
                            ch.setSampleRate(sample);
                            break;
                        }
                    }
					break;
                }
                // Flow info request from the device: store the interval and answer with the flow info reply
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FLOWINFO_REQ: {
                    // Needs 8 bytes: the channel at offset 0 and the interval at offset 4, both
                    // little-endian ints.
                    if (temp.length < 8) {
                        break;
                    }
                    int channel = Packet.byteArrayToInt_Little(temp, 0);
                    int interval = Packet.byteArrayToInt_Little(temp, 4);
                    for(AVChannel ch : camera.getmAVChannels()){
                        if(ch.getChannel() == channel){
                            ch.flowInfoInterval = interval;
                            // The reply is sent on this thread's channel and carries the requested
                            // channel number and the stored interval.
                            camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FLOWINFO_RESP, AVIOCTRLDEFs.SMsgAVIoctrlGetFlowInfoResp.parseContent(channel, ch.flowInfoInterval));
                            break;
                        }
                    }
                    break;
                }
            }

			// Runs for every message, including the two handled above and payloads that were too
			// short.
			for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
				camera.getmIOTCListeners().get(i).receiveIOCtrlData(camera, avChannel.getChannel(), pnIOCtrlType[0], temp);
			}
			for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
				camera.getSimpleIRegisterIOTCListeners().get(i).receiveIOCtrlData(camera, avChannel.getChannel(), pnIOCtrlType[0], temp);
			}
		}


		LogUtils.I("IOTCamera_ThreadRecvIOCtrl", "===ThreadRecvIOCtrl exit===");
	}
}
