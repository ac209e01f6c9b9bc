/*
 * Runs a worker thread that drains the channel's JsonIOCtrlQueue once the camera has a session id
 * and the channel an AV index. It waits on the camera's connect object until both exist, then
 * polls the queue and sleeps 50 ms whenever nothing can be taken. No AVAPIs call is made here:
 * each dequeued entry's request, response array and timeout are passed to each listener of both
 * kinds through receiveJsonIOCtrlData with a fixed status of 0, then logged.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ThreadSendJsonIOCtrl extends Thread
{
	/**
	 * Volatile because stopThread is called from another thread while run polls this flag.
	 */
	private volatile boolean running = true;

	private AVChannel avChannel = null;
	private Camera camera = null;

    public ThreadSendJsonIOCtrl(AVChannel avChannel, Camera camera)
    {
    	this.avChannel =avChannel;
    	this.camera = camera;
    }

    public void run()
    {
    	LogUtils.I("IOTCamera_ThreadSendJsonIOCtrl", "=====ThreadSendJsonIOCtrl   start ===");
    	
    	if( camera == null )
    	{
    		LogUtils.E("IOTCamera_ThreadSendJsonIOCtrl", "===ThreadSendJsonIOCtrl mCamera==null exit===");
    		return;
    	}
    	
    	
    	// Waits up to one second at a time; a notify on the camera's connect object ends the wait
    	// sooner.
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
    	
    	while( running )
    	{
    		// Any failed condition falls through to the 50 ms sleep instead of spinning.
    		if( camera.getmSID()>=0 && avChannel.getAVIndex()>=0 && !avChannel.getJsonIOCtrlQueue().isEmpty() )
    		{
    			JsonIOCtrlQueue.JsonIOCtrlSet jsonIOCtrlSet = avChannel.getJsonIOCtrlQueue().Dequeue();
	
    			// A stop after the emptiness check or a null entry skips delivery; continue then
    			// retests running.
    			if ( !running || jsonIOCtrlSet == null )
				{
					continue;
				}
    			
				for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
				{
					if( i >= camera.getmIOTCListeners().size() )
					{
						break;
					}
					IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
					// The last argument is always 0 here, the same value the log line below
					// reports as the return.
					l.receiveJsonIOCtrlData(camera, avChannel.getAVIndex(), jsonIOCtrlSet.mJsonRequest, jsonIOCtrlSet.mJsonResponse, jsonIOCtrlSet.mTimeoutSec, 0);
				}
				
				for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
				{
					if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
					{
						break;
					}
					InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
					l.receiveJsonIOCtrlData(camera, avChannel.getAVIndex(), jsonIOCtrlSet.mJsonRequest, jsonIOCtrlSet.mJsonResponse, jsonIOCtrlSet.mTimeoutSec, 0);

				}

				// Only the first element of the response array is logged.
				LogUtils.I("IOTCamera_ThreadSendJsonIOCtrl", "avSendJsonIOCtrl(" + avChannel.getAVIndex() + ", request = " + jsonIOCtrlSet.mJsonRequest + ", response = "+jsonIOCtrlSet.mJsonResponse[0]+")  return = " + 0);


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
    	
    	LogUtils.I("IOTCamera_ThreadSendJsonIOCtrl", "===ThreadSendJsonIOCtrl exit===");
    }

    /**
     * Stopping makes no AVAPIs call; run ends at its next test of running, after any listener call
     * in progress returns.
     */
    public void stopThread()
    {
    	running = false;
    	
    	LogUtils.I("IOTCamera_ThreadSendJsonIOCtrl", "===Stop Send Json IOCtrl===");
    }
}
