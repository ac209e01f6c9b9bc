/*
 * Sends talk audio that other code captures and queues, encoding and transmitting each queued PCM
 * frame on a dedicated AV server channel. Callers push SendAudioInfo frames through add from any
 * thread; run claims a session channel, sends SPEAKERSTART, starts the AV server and the FFmpeg
 * encoder, then drains the queue in order until stopThread clears running. The setup sequence and
 * failure reporting through retStartChannel follow the same pattern as the capturing sender, but
 * there is no microphone, echo canceler or noise suppressor here. On exit run stops the encoder
 * and releases the server and channel.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadSendAudioForAEC extends Thread
{
    /**
     * Starts false and is set only by start, so run's loop executes only when the thread is
     * launched through that override.
     */
    private volatile boolean running = false;
    private int             channelIndex = -1;
    private int             avIndex = -1;
    private int             audioSampleRate = 8000;
    private int             audioSampleFormat = 3;
    private AVChannel       avChannel = null;
    private Camera          camera = null;
    private FFmpeg          ffmpeg = null;
    /**
     * Holds the most recent encoded frame returned by the encoder.
     */
    private byte[] outputBuffer;
    
    
    public ThreadSendAudioForAEC( AVChannel avChannel, Camera camera ) {
        this.avChannel = avChannel;
        this.camera = camera;
        // The encoder starts in run and is set to null after run stops it.
        ffmpeg = new FFmpeg();
    }

    /**
     * Synchronized so add can be called from any thread while run removes from the head on this
     * thread. Frames leave in the order they were added.
     */
    private List<SendAudioInfo> sendQueue = Collections.synchronizedList(new ArrayList<SendAudioInfo>());
    public void add(SendAudioInfo buffer)
    {
        sendQueue.add(buffer);
    }

    /**
     * Builds the frame header with the current time in milliseconds. With audioSampleFormat 3 the
     * flag byte is 3 << 2 | 2 = 14. The send result is not checked.
     */
    private void sendEncodedAudio(int codec, byte[] outBuf, int outBufSize) {
        // flags: sample format in bits 2+, 16-bit data bit set, mono
        byte[] outFrameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short)codec, (byte)(audioSampleFormat << 2 | 2 | 0),
                (byte)0, (byte)0, (int)System.currentTimeMillis());
        AVAPIs.avSendAudioData(avIndex, outBuf, outBufSize, outFrameInfo, 16);
    }

    // 発話スレッド
    @Override
    public void run() {
        // No Runnable target is passed to the constructor, so Thread.run does nothing here.
        super.run();
        LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "=== ThreadSendAudioForAEC start    mAVChannel:"+avChannel.getChannel());
        String username = "";
        String password = "";

        if ( camera.getmSID() < 0 ) {
            for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
                IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
                LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-1-mSID = " + camera.getmSID());
                listener.retStartChannel(camera, avChannel.getChannel(), camera.getmSID());
            }

            for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
                LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-2-chIndexForSendAudio = " + channelIndex);
                listener.retStartChannel(camera, avChannel.getChannel(), channelIndex);
            }

            LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "=== ThreadSendAudio exit because SID < 0 ===");
            return;
        }

        // The channel must be held before SPEAKERSTART, which tells the device this index.
        channelIndex = IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.getmSID());
        if ( channelIndex < 0 ) {
            for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
                IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
                LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-2-chIndexForSendAudio = " + channelIndex);
                listener.retStartChannel(camera, avChannel.getChannel(), channelIndex);
            }

            for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
                LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-2-chIndexForSendAudio = " + channelIndex);
                listener.retStartChannel(camera, avChannel.getChannel(), channelIndex);
            }

            LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "=== ThreadSendAudio exit becuase no more channel for connection ===");
            return;
        }

        if ( avChannel == null ) {
            LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "=== ThreadSendAudio mAVChannel==null===");
            return;
        }
        // The sample rate and the format code used in the frame header are both derived from the
        // channel's rate spec.
        int audioSampleRateSpec = avChannel.getSampleRate();
        audioSampleRate = camera.getmAudioProcess().mEncode.getAudioSampleRate(audioSampleRateSpec);
        audioSampleFormat = camera.getmAudioProcess().mEncode.getAudioSample(audioSampleRateSpec);

        camera.TK_sendIOCtrlToChannel( avChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channelIndex));

        LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "start avServerStart(" + camera.getmSID() + ", " + channelIndex +
                ") mAudioSample_rate = " + audioSampleRate + " mAudioSample = " + audioSampleFormat);

        // Unlike the capturing sender, this always uses avServStart2, with empty credentials.
        avIndex = AVAPIs.avServStart2(camera.getmSID(), username, password, 10, 0, channelIndex);

        // Listeners receive avIndex; a negative value means avServStart failed.
        for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
            IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
            LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-2-chIndexForSendAudio = " + channelIndex);
            listener.retStartChannel(camera, avChannel.getChannel(), avIndex);
        }

        for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
            InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
            LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-2-chIndexForSendAudio = " + channelIndex);
            listener.retStartChannel(camera, avChannel.getChannel(), avIndex);
        }


        // On a failed start only the channel is released, since no server is running.
        if(avIndex < 0 ) {
            LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "false avServerStart("+ camera.getmSID() +", "+ channelIndex +") : " + avIndex);
            if (channelIndex >= 0) {
                IOTCAPIs.IOTC_Session_Channel_OFF(camera.getmSID(), channelIndex);
            }
            avIndex = -1;
            channelIndex = -1;
            return;
        } else {
            LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "true avServerStart("+ camera.getmSID() +", "+ channelIndex +") : " + avIndex);
        }

        int frameCount = 512;
        int samplesPerFrame = 512;

        // Encoder sizes and setup must be in place before getOutputBufferSize is read below.
        camera.getmAudioProcess().mEncode.setAudioSizePCM(samplesPerFrame, frameCount);
        LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "ThreadSendAudioFor Codec = " + avChannel.mAudioSpeakCodec);

        camera.getmAudioProcess().mEncode.init(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        boolean isEncInit = ffmpeg.startEncodeAudio(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "isEncInit = " + isEncInit + "Audio Codec = " + avChannel.mAudioSpeakCodec + ", Sample Rate = " + audioSampleRate);

        // A codec the encoder cannot open is reported to listeners as -99, and the just-started
        // server and channel are released.
        if(!isEncInit) {
            for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
                IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
                LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-4-99");
                listener.retStartChannel(camera, avChannel.getChannel(), -99);
            }

            for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
                LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "[retStartChannel]-4-99");
                listener.retStartChannel(camera, avChannel.getChannel(), -99);
            }

            LogUtils.E("IOTCamera_ThreadSendAudioForAEC", "Can not find this encode format ( " + avChannel.mAudioSpeakCodec + ")");
            AVAPIs.avServStop(avIndex);
            IOTCAPIs.IOTC_Session_Channel_OFF(camera.getmSID(), channelIndex);
            avIndex = -1;
            channelIndex = -1;
            return;
        }
        outputBuffer = new byte[camera.getmAudioProcess().mEncode.getOutputBufferSize()];

        while(running) {
            // When the queue is empty the loop checks again immediately rather than waiting. Only
            // this thread removes items, so the head exists when remove runs.
            if(sendQueue.size() <= 0) {
                continue;
            }
            SendAudioInfo sendAudioInfo = sendQueue.remove(0);
            // Null entries that were added are skipped.
            if( sendAudioInfo == null ) {
                continue;
            }

            sendAudio(sendAudioInfo.audioData, sendAudioInfo.dataLength);
        }

        // Frames still queued when running clears are not sent.
        ffmpeg.stopEncodeAudio();
        ffmpeg = null;

        // The server is stopped before its channel is turned off, and both indices return to -1.
        if ( avIndex >= 0) {
            AVAPIs.avServStop(avIndex);
        }

        if ( channelIndex >= 0 ) {
            IOTCAPIs.IOTC_Session_Channel_OFF( camera.getmSID(), channelIndex );
        }

        avIndex = -1;
        channelIndex = -1;

        LogUtils.I("IOTCamera_ThreadSendAudioForAEC", "===ThreadSendAudio exit=== mAVChannel:"+avChannel.getChannel());
    }

    /**
     * Encodes dataLength bytes of PCM and sends the result; a null or empty encoder output sends
     * nothing.
     */
    public void sendAudio(byte[] inBuffer, int dataLength)
    {
        if ( inBuffer == null || camera == null) {
            return;
        }

        outputBuffer = ffmpeg.EncodeOneAudio(inBuffer, dataLength);

        if(outputBuffer != null && outputBuffer.length > 0) {
            sendEncodedAudio(avChannel.mAudioSpeakCodec, outputBuffer, outputBuffer.length);
        }
    }

    @Override
    public void start()
    {
        // Set before the thread starts so the loop in run sees true on its first check.
        running = true;
        super.start();
    }
    
    /**
     * SPEAKERSTOP and avServExit go out only while both the session and channel are valid. The
     * loop then ends and run releases the server and channel.
     */
    public void stopThread() {
        // The check skips the device messages when the session is gone or no channel was claimed.
        if ( camera.getmSID() >= 0 && channelIndex >= 0 ) {
            AVAPIs.avServExit( camera.getmSID(), channelIndex);
            camera.TK_sendIOCtrlToChannel( avChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channelIndex));
        }
        running = false;
    }
}
