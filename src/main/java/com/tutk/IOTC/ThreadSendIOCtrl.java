/*
 * Runs a worker thread that forwards queued IO control commands for one AV channel to the device
 * through AVAPIs.avSendIOCtrl. It first waits until the camera has a session id and the channel an
 * AV index, then sends a single type-255 command whose payload is the four little-endian bytes of
 * int 0. After that it polls the channel's IOCtrlQueue, sends each dequeued entry and hands the
 * send result to each listener of both registered kinds. stopThread clears the running flag and
 * calls avSendIOCtrlExit on the current index.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ThreadSendIOCtrl extends Thread
{
	private final String TAG = "Debug_ThreadSendIOCtrl" + ThreadSendIOCtrl.class.getSimpleName();

	/**
	 * Volatile so that a stopThread call from another thread is seen by the loops in run without
	 * any locking.
	 */
	private volatile boolean running = true;

	private AVChannel avChannel = null;
	private Camera camera = null;

    public ThreadSendIOCtrl(AVChannel avChannel, Camera camera)
    {
    	this.avChannel =avChannel;
    	this.camera = camera;
    }


    // Hex dump of at most 'length' bytes, each followed by a space
    private String bytesToHex(byte[] bytes, int length) {
        char[] hexArray = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

        if(bytes == null) return null;
        // The capacity is only a starting size; the loop also appends a space per byte and stops
        // after 'length' bytes, e.g. {0x1F, 0xA0} with length 1 gives "1F ".
        StringBuilder hexChars = new StringBuilder(bytes.length * 2);
        int count = 0;
        for (byte v : bytes) {
            // Masking with 0xF0 before the shift keeps a negative byte from sign-extending: 0xA0
            // gives index 10, 'A'. The count test runs after appending, so a length of zero or
            // less still writes the first byte.
            hexChars.append(hexArray[(v & 0xF0) >> 4]);
            hexChars.append(hexArray[v & 0x0F]);
            hexChars.append(' ');
            count++;
            if (count >= length) {
                break;
            }
        }
        return hexChars.toString();
    }

    public void run()
    {
    	LogUtils.I("IOTCamera_ThreadSendIOCtrl", "=====ThreadSendIOCtrl   start ===");
    	
    	if( camera == null )
    	{
    		LogUtils.E("IOTCamera_ThreadSendIOCtrl", "===ThreadSendIOCtrl mCamera==null exit===");
    		return;
    	}
    	
    	
    	// A negative session id or AV index means the link is not up yet; wait(1000) returns early
    	// if the camera's connect object is notified, and otherwise the handles are rechecked
    	// every second.
    	while( running && (camera.getmSID()<0||avChannel.getAVIndex()<0) )
		{
			try 
			{
				synchronized( camera.getmWaitObjectForConnected() )
				{
					camera.getmWaitObjectForConnected().wait(1000);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

    	// The wait loop can also end because stopThread cleared running, so the opening command is
    	// sent only while still running, and both handles are read again because they can change
    	// after the loop test.
    	if (running){

            if (camera.getmSID() >= 0){
                if (avChannel.getAVIndex() >= 0) {
                    AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), 255, Packet.intToByteArray_Little(0),4);

                    LogUtils.I("IOTCamera_ThreadSendIOCtrl", "avSendIOCtrl(" + avChannel.getAVIndex() + ", 0x" + Integer.toHexString(0xFF) + ", " + bytesToHex(Packet.intToByteArray_Little(0), 4) + ")");
                }
            }

        }
    	
    	while( running )
    	{
    		// If any condition fails, the else branch sleeps 50 ms so the loop does not spin while
    		// idle.
    		if( camera.getmSID()>=0 && avChannel.getAVIndex()>=0 && !avChannel.getIOCtrlQueue().isEmpty() )
    		{
    			IOCtrlQueue.IOCtrlSet ioCtrlSet = avChannel.getIOCtrlQueue().Dequeue();
	
    			// A stop between the emptiness check and the dequeue, or a null entry, skips the
    			// send; continue then retests running.
    			if ( !running || ioCtrlSet == null )
				{
					continue;
				}
    			
    			int result = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), ioCtrlSet.IOCtrlType, ioCtrlSet.IOCtrlBuf, ioCtrlSet.IOCtrlBuf.length);

				// Listeners receive the raw result, negative error codes included, before it is
				// logged.
				for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
				{
					if( i >= camera.getmIOTCListeners().size() )
					{
						break;
					}
					
					IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
					l.debugIOCtrlData(camera, avChannel.getAVIndex(), ioCtrlSet.IOCtrlType, result, ioCtrlSet.IOCtrlBuf);
				}
				
				for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
				{
					if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
					{
						break;
					}
					InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
					l.debugIOCtrlData(camera, avChannel.getAVIndex(), ioCtrlSet.IOCtrlType, result, ioCtrlSet.IOCtrlBuf);
				}
				
				if( result >= 0 )
                {
                    LogUtils.I("IOTCamera_ThreadSendIOCtrl", "avSendIOCtrl(" + avChannel.getAVIndex() + ", 0x" + Integer.toHexString(ioCtrlSet.IOCtrlType) + ", " + bytesToHex(ioCtrlSet.IOCtrlBuf, ioCtrlSet.IOCtrlBuf.length) + ")  return " + result);
                }
				else
				{
					LogUtils.E("IOTCamera_ThreadSendIOCtrl", "avSendIOCtrl failed : " + result);
				}
    		}
    		else
    		{
    			try 
    			{
					Thread.sleep(50);
				} 
    			catch (InterruptedException e) 
    			{
					e.printStackTrace();
				}
    		}
    	}

    	LogUtils.I("IOTCamera_ThreadSendIOCtrl", "===ThreadSendIOCtrl exit===");
    }

    /**
     * Clearing running ends both loops in run at their next test; avSendIOCtrlExit is called only
     * when an AV index has been assigned.
     */
    public void stopThread()
    {
    	running = false;

		if ( avChannel.getAVIndex() >= 0 ) {
			LogUtils.I("IOTCamera_ThreadSendIOCtrl", "avSendIOCtrlExit(" + avChannel.getAVIndex() + ")");
			AVAPIs.avSendIOCtrlExit(avChannel.getAVIndex());
		}
    }
}
