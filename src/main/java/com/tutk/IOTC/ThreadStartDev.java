/*
 * Runs a thread that opens the client side of one AV channel on the camera's session and reports
 * progress to listeners. It waits in steps of up to 100 ms for a session id, reports status 1 to
 * each listener, and, unless Camera.isAVAPI3 is set, calls avClientStart2 with the view account,
 * password, a 30 second timeout and the resend flag. A non-negative result becomes the channel's
 * AV index and service type and is reported as status 2; a timeout reports 6 and a wrong account
 * or password 5, and these three end the thread. Any other failure reports 3, waits up to a second
 * on lock and retries; stopThread releases the channel and notifies lock.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ThreadStartDev extends Thread
{
	/**
	 * Volatile because stopThread clears it from another thread while run loops on it.
	 */
	private volatile boolean running = true;
	
	private AVChannel avChannel = null;
	/**
	 * Used only for the pause after a failed start, so that stopThread's notify can end that pause
	 * at once.
	 */
	private Object lock = new Object();

	private Camera camera = null;
	/**
	 * Only logged in run; the two-argument constructor leaves it at 0.
	 */
	private int authType = 0;


    public ThreadStartDev(AVChannel avChannel, Camera camera)
    {
    	this.avChannel =avChannel;
    	this.camera = camera;
    }

    public ThreadStartDev(AVChannel avChannel, Camera camera, int authType)
    {
    	this.avChannel =avChannel;
    	this.camera = camera;
    	this.authType = authType;
    }

    public void run()
    {
    	if( this.camera == null )
    	{
    		LogUtils.E("IOTCamera_ThreadStartDev", "===ThreadStartDev mCamera==null exit===");
    		return;
    	}
    	
    	if( this.avChannel == null )
    	{
    		LogUtils.E("IOTCamera_ThreadStartDev", "===ThreadStartDev mAVChannel==null exit===");
    		return;
    	}
    	
    	// Kept across retries; not reset when AVAPI3 skips the start call
    	int result = -1;
    	
    	while( running )
    	{
    		// Without a session id, the else branch waits at most 100 ms on the camera's connect
    		// object before testing again.
    		if( camera.getmSID() >= 0 )
    		{
    			{
	        		// Status 1 goes out on every attempt, retries included, before the start call.
	        		for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
	    			{
	        			if( i >= camera.getmIOTCListeners().size() )
	        			{
	        				break;
	        			}
	        			
						IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
						l.receiveChannelInfo(camera, avChannel.getChannel(), 1);
					}
					
	        		for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
	    			{
	        			if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
	        			{
	        				break;
	        			}
	        			InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
						l.receiveChannelInfo(camera, avChannel.getChannel(), 1);
					}
					
	        		// One-element out parameter filled by avClientStart2; it stays -1 if the call
	        		// never writes it.
	        		int[] servType = {-1};
	        		long serviceType = 0;

					LogUtils.I("IOTCamera_ThreadStartDev", "[ThreadStartDev]-isAVAPI3 = "+Camera.isAVAPI3+", authType = "+authType);
					if(!Camera.isAVAPI3)
                    {
                        // This call can block up to the 30 second timeout, and stopThread may run
                        // meanwhile, which the running check below handles.
                        result = AVAPIs.avClientStart2( camera.getmSID(),camera.getViewAcc(), camera.getViewPwd(), 30, servType, avChannel.getChannel(),camera.getResend());

                        serviceType = servType[0];
                    }

					// A thread stopped while it waited on the start reports nothing: its channel is gone.
					if( !running )
					{
						// A channel opened after the stop is closed here by its returned index,
						// since the index was never stored where stopThread could find it.
						if( result >= 0 )
						{
							AVAPIs.avClientStop(result);
						}
						break;
					}

					if( result >= 0 )
					{
						LogUtils.I("IOTCamera_ThreadStartDev", "[AVAPIs.avClientStart]-result = " + result +
								", sid = " + camera.getmSID() + ", servType = " + servType[0] + ", avChannel = " + avChannel.getChannel()
								+", resend = "+camera.getResend()[0]);

						// Once stored, a non-negative AV index lets the IO control sender threads
						// leave their wait loops and makes stopThread use avClientStop.
						avChannel.setAVIndex(result);
						avChannel.setServiceType(serviceType);

	        			for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
	        			{
	        				if( i >= camera.getmIOTCListeners().size() )
	        				{
	        					break;
	        				}
	        				IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
	        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
							l.receiveChannelInfo(camera, avChannel.getChannel(), 2);
						}
						
	        			for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
	        			{
	        				if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
	        				{
	        					break;
	        				}
	        				InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
	        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
							l.receiveChannelInfo(camera, avChannel.getChannel(), 2);
	    				}
						
						break;
					}
					else
					{
						LogUtils.E("IOTCamera_ThreadStartDev", "[AVAPIs.avClientStart]-result = " + result +
								", sid = " + camera.getmSID() + ", servType = " + servType + ", avChannel = " + avChannel.getChannel()
								+", resend = "+camera.getResend());

						// With no listener of either kind, the failure is neither reported nor
						// paused on, and the start is tried again at once.
						if( camera.getmIOTCListeners().size() == 0 && camera.getSimpleIRegisterIOTCListeners().size() == 0 )
						{
							LogUtils.E("IOTCamera_ThreadStartDev", "===ThreadStartDev   mIOTCListeners.size() == 0   ");
							continue;
						}
						
						// Either timeout code is final: listeners get the raw code and status 6,
						// and the thread ends.
						if( result == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT || result == AVAPIs.AV_ER_TIMEOUT )
						{
							{
			        			for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
			        			{
			        				if( i >= camera.getmIOTCListeners().size() )
			        				{
			        					break;
			        				}
			        				IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
			        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
									l.receiveChannelInfo(camera, avChannel.getChannel(), 6);
								}
								
			        			for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
			        			{
			        				if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
			        				{
			        					break;
			        				}
			        				InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
			        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
									l.receiveChannelInfo(camera, avChannel.getChannel(), 6);
			    				}
								
								break;
							}
						}
						else if(result == AVAPIs.AV_ER_WRONG_VIEWACCorPWD )
						{
							{
			        			// A wrong view account or password is also final: status 5, then
			        			// the thread ends.
			        			for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
			        			{
			        				if( i >= camera.getmIOTCListeners().size() )
			        				{
			        					break;
			        				}
			        				IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
			        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
									l.receiveChannelInfo(camera, avChannel.getChannel(), 5);
								}
								
			        			for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
			        			{
			        				if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
			        				{
			        					break;
			        				}
			        				InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
			        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
									l.receiveChannelInfo(camera, avChannel.getChannel(), 5);

			    				}
								
								break;
							}
						}
						else
						{
		        			// Every other error code reports status 3 and is followed by the pause
		        			// below and another attempt.
		        			for( int i = 0 ; i < camera.getmIOTCListeners().size() ; i++ )
		        			{
		        				if( i >= camera.getmIOTCListeners().size() )
		        				{
		        					break;
		        				}
		        				IRegisterIOTCListener l = camera.getmIOTCListeners().get(i);
		        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
								l.receiveChannelInfo(camera, avChannel.getChannel(), 3);
							}
							
		        			for( int i = 0 ; i < camera.getSimpleIRegisterIOTCListeners().size() ; i++ )
		        			{
		        				if( i >= camera.getSimpleIRegisterIOTCListeners().size() )
		        				{
		        					break;
		        				}
		        				InterfaceCtrl.SimpleIRegisterIOTCListener l = camera.getSimpleIRegisterIOTCListeners().get(i);
		        				l.debugChannelInfo(camera, avChannel.getChannel(), result);
								l.receiveChannelInfo(camera, avChannel.getChannel(), 3);
	        				}
							
							try 
		        			{
				        		// Waits at most 1000 ms; when stopThread notifies lock, running is
				        		// already false, so the loop ends right after waking.
				        		synchronized( lock )
				        		{
				        			lock.wait(1000);
				        		}
		        			} 
		        			catch (Exception e) 
		        			{
		        				e.printStackTrace();
		        			}
							
							LogUtils.I("IOTCamera_ThreadStartDev", "===ThreadStartDev exit===");
						}
					}
    			}
    		}
    		else
    		{
    			try 
    			{
					synchronized( camera.getmWaitObjectForConnected() )
					{
						camera.getmWaitObjectForConnected().wait(100);
					}

				}
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    			}
			}
    	}
    }
    
    /**
     * With an AV index stored the channel is closed by index; otherwise avClientExit gets the
     * session id and channel number, which can happen while avClientStart2 is still blocked in
     * run.
     */
    public void stopThread()
    {
    	running = false;
    	
    	if( avChannel.getAVIndex() >= 0 )
    	{
    		AVAPIs.avClientStop(avChannel.getAVIndex());
    		LogUtils.I("IOTCamera_ThreadStartDev", "ThreadStartDev Stop [AVAPIs.avClientStop]-avIndex = " + avChannel.getAVIndex());
    	}
    	else
    	{
    		AVAPIs.avClientExit(camera.getmSID(), avChannel.getChannel());
    		LogUtils.I("IOTCamera_ThreadStartDev", "ThreadStartDev Stop [AVAPIs.avClientExit]-sid = " + 
    				camera.getmSID() + ", avChannel = " + avChannel.getChannel());
    	}
    	
    	// Wakes the retry pause in run so it sees running cleared without waiting out the full
    	// second.
    	synchronized( lock )
		{
			lock.notify();
		}
    }
}
