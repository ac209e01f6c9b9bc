/*
 * Captures microphone PCM on its own thread and sends it to the device as encoded talk audio over
 * its own AV server channel. run claims a free session channel, sends SPEAKERSTART, starts the AV
 * server and the FFmpeg encoder, and opens or reuses the camera's shared AudioRecord. It then
 * reads frames until stopThread clears running. Each frame either goes through sendAudio (echo
 * canceler, noise suppression, encode, send) or is handed to the camera's audio listeners. Setup
 * results reach both listener lists through retStartChannel, and run releases the recorder,
 * canceler, server and channel when it exits.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;
import com.tutk.webrtc.NoiseSuppressor;

public class ThreadSendAudio extends Thread
{
    private final String                 logTag = "Debug_ThreadSendAudio" + ThreadSendAudio.class.getSimpleName();
    /**
     * Volatile because stopThread clears it from another thread and the capture loop in run must
     * see the change.
     */
    private volatile boolean            running = true;
    private boolean                     noiseSuppressionEnabled = false;
    private boolean                     useTalkResend = false;
    /**
     * Bytes per microphone read; zero or less makes run use the encoder's input buffer size
     * instead.
     */
    private int                         captureSize = 0;
    /**
     * Session channel taken in run; -1 while none is held, and reset to -1 after every release.
     */
    private int                         channelIndex = -1;
    /**
     * Index returned by the AV server start call; -1 while no server is running, and
     * sendEncodedAudio sends on it.
     */
    private int                         avIndex = -1;
    /**
     * Defaults are replaced in run from the channel's sample-rate spec before the encoder and
     * recorder are set up.
     */
    private int                         audioSampleRate = 8000;
    private int                         audioSampleFormat = 3;
    private AVChannel                   avChannel = null;
    private Camera                      camera = null;
    private FFmpeg                      ffmpeg = null;
    private NoiseSuppressor             noiseSuppressor = null;
    /**
     * Holds the last encoded frame; sendAudio replaces it with whatever EncodeOneAudio returns.
     */
    private byte[] outputBuffer = null;
    
    
    public ThreadSendAudio( AVChannel avChannel, Camera camera, boolean useTalkResend, int captureSize ) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.useTalkResend = useTalkResend;
        this.captureSize  = captureSize;
        // The encoder object exists from construction, but encoding only starts in run, and run
        // sets it to null after stopping it.
        ffmpeg = new FFmpeg();
    }

    /**
     * Processes one raw PCM frame: optional echo-cancel feed, optional noise suppression, then
     * encode and send. Passing noise as true skips the echo canceler only.
     */
    public void sendAudio( byte[] inBuffer, int size, boolean noise) {
        // The echo canceler is fed only when the camera enables AEC and has a playback track, so
        // speaker output can be matched against the mic signal.
        if (camera.ismUseAEC() && camera.getmAudioTrack() != null && !noise) {
            if (camera.getmAcousticEchoCanceler() == null) {
                // Created lazily and stored on the camera, so it is shared with the playback side
                // and closed at the end of run. Its bit depth is 8 only for PCM_8BIT recording and
                // 16 otherwise.
                camera.setmAcousticEchoCanceler(new AcousticEchoCanceler());
                camera.getmAcousticEchoCanceler().Open(camera.getmAudioRecord().getSampleRate(), camera.getmAudioRecord().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
            }
            camera.getmAcousticEchoCanceler().Play(inBuffer, size);
        }

        // A false result from the suppressor drops the frame without encoding or sending it.
        if (noiseSuppressionEnabled && !noiseSuppressor.run(inBuffer)) {
            return;
        }
        if (inBuffer != null) {
            // The encoder may return null or an empty array when it has no complete output yet;
            // nothing is sent in that case.
            outputBuffer = ffmpeg.EncodeOneAudio(inBuffer, size);
            if (outputBuffer != null && outputBuffer.length > 0) {
                sendEncodedAudio(avChannel.mAudioSpeakCodec, outputBuffer, outputBuffer.length);
            }
        }
    }

    /**
     * Wraps one encoded frame in a frame-info header stamped with the current time in
     * milliseconds. With audioSampleFormat 3 the flag byte is 3 << 2 | 2 = 14.
     */
    private void sendEncodedAudio(int codec, byte[] outBuf, int outBufSize) {
        // flags: sample format in bits 2+, 16-bit data bit set, mono
        byte[] outFrameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent(
                (short) codec,
                (byte) (audioSampleFormat << 2 | 2 | 0),
                (byte) 0, (byte) 0, (int) System.currentTimeMillis());
        int ret = AVAPIs.avSendAudioData(avIndex, outBuf, outBufSize, outFrameInfo, 16);
        // On -20006 the server's send buffer is reset and only the result is logged; the frame is
        // not sent again.
        if (ret == -20006) {
            int resetResult = AVAPIs.avServResetBuffer(avIndex, 1, 30);
            LogUtils.E("ThreadSendAudio", "avServResetBuffer resetResult = " + resetResult + ", chIndexForSendAudio = " + avIndex);
        }
    }

    // 発話スレッド
    @Override
    public void run() {
        LogUtils.I("ThreadSendAudio", "=====ThreadSendAudio start ===");
        String username = "";
        String password = "";

        // Early exits before a channel is claimed need no cleanup.
        if ( camera == null) {
            LogUtils.E("ThreadSendAudio", "===ThreadSendAudio mCamera==null exit===");
            return;
        }

        // Both listener lists receive the negative SID as the start result so the caller learns
        // that talk could not begin.
        if ( camera.getmSID() < 0 ) {
            for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
                IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
                listener.retStartChannel(camera, avChannel.getChannel(), camera.getmSID());
            }

            for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
                listener.retStartChannel(camera, avChannel.getChannel(), camera.getmSID());
            }

            LogUtils.I("ThreadSendAudio", "=== ThreadSendAudio exit because SID < 0 ===" + camera.getmSID() );
            return;
        }

        // The channel must be claimed before SPEAKERSTART, because that message carries this index
        // to the device.
        channelIndex = IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.getmSID());
        LogUtils.I("ThreadSendAudio", "SID = " + camera.getmSID() + ", chIndexForSendAudio = " + channelIndex);
        // A negative index is passed through to listeners as the failure code.
        if ( channelIndex < 0 ) {
            for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
                IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
                listener.retStartChannel(camera, avChannel.getChannel(), channelIndex);
            }

            for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
                listener.retStartChannel(camera, avChannel.getChannel(), channelIndex);
            }

            LogUtils.E("ThreadSendAudio", "=== ThreadSendAudio exit becuase no more channel for connection ===");
            return;
        }

        if ( avChannel == null ) {
            LogUtils.E("ThreadSendAudio", "=== ThreadSendAudio mAVChannel==null===");
            return;
        }
        // The channel's rate spec is turned into both the real sample rate and the format code
        // used in each frame header's flag byte.
        int audioSampleRateSpec = avChannel.getSampleRate();
        audioSampleRate = camera.getmAudioProcess().mEncode.getAudioSampleRate(audioSampleRateSpec);
        audioSampleFormat = camera.getmAudioProcess().mEncode.getAudioSample(audioSampleRateSpec);

        // SPEAKERSTART announces the chosen channel index before the AV server is started on it.
        // stopThread sends SPEAKERSTOP with the same index.
        camera.TK_sendIOCtrlToChannel( avChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channelIndex));

        LogUtils.I("ThreadSendAudio", "start avServerStart(" + camera.getmSID() + ", " + channelIndex +
                ") mAudioSample_rate = " + audioSampleRate + " mAudioSample = " + audioSampleFormat);

        // When Camera.isAVAPI3 is set, neither start call runs and avIndex keeps its current
        // value. The resend variant passes empty credentials and the camera's talk-resend setting.
        if (!Camera.isAVAPI3) {
            if (useTalkResend) {
                avIndex = AVAPIs.avServStart3(camera.getmSID(), "", "", 10, 0, channelIndex, camera.getTalkResend());
            } else {
                avIndex = AVAPIs.avServStart2(camera.getmSID(), username, password, 10, 0, channelIndex);
            }
        }

        LogUtils.I(logTag, "[AVAPIs.avServStart]-chIndexForSendAudio = " + channelIndex
                + ", avIndexForSendAudio = " + avIndex + " ,  mAudioSpeakCodec:" + avChannel.mAudioSpeakCodec);

        // Listeners get avIndex before it is checked, so a negative value reaches them as the
        // failure result.
        for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
            IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
            listener.retStartChannel(camera, avChannel.getChannel(), avIndex);
        }

        for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
            InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
            listener.retStartChannel(camera, avChannel.getChannel(), avIndex);
        }


        // On a failed start only the channel is released; no server exists to stop.
        if(avIndex < 0 ) {
            if (channelIndex >= 0) {
                IOTCAPIs.IOTC_Session_Channel_OFF(camera.getmSID(), channelIndex);
            }
            avIndex = -1;
            channelIndex = -1;
            return;
        }

        int frameCount = 512;
        int samplesPerFrame = 512;
        // The PCM size and encoder setup must happen before the buffer sizes are read from mEncode
        // below.
        camera.getmAudioProcess().mEncode.setAudioSizePCM(samplesPerFrame, frameCount);
        camera.getmAudioProcess().mEncode.init(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        boolean isEncInit = ffmpeg.startEncodeAudio(avChannel.mAudioSpeakCodec, audioSampleRate, 1, 0);
        LogUtils.I("ThreadSendAudio", "isEncInit = " + isEncInit + "Audio Codec = " + avChannel.mAudioSpeakCodec + ", Sample Rate = " + audioSampleRate);

        // A codec the encoder cannot open is reported as -99, and the server and channel just
        // opened are released.
        if(!isEncInit) {
            for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
                IRegisterIOTCListener listener = camera.getmIOTCListeners().get(i);
                listener.retStartChannel(camera, avChannel.getChannel(), -99);
            }

            for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
                InterfaceCtrl.SimpleIRegisterIOTCListener listener = camera.getSimpleIRegisterIOTCListeners().get(i);
                listener.retStartChannel(camera, avChannel.getChannel(), -99);
            }

            LogUtils.E("ThreadSendAudio", "Can not find this encode format ( " + avChannel.mAudioSpeakCodec + "), -99");
            AVAPIs.avServStop(avIndex);
            IOTCAPIs.IOTC_Session_Channel_OFF(camera.getmSID(), channelIndex);
            avIndex = -1;
            channelIndex = -1;
            return;
        }

        // The recorder lives on the camera; one created here is started here. An existing one is
        // reused as it is, and run releases it at the end either way.
        if (camera.getmAudioRecord() == null) {
            camera.setmAudioRecord(new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    audioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioRecord.getMinBufferSize(
                            audioSampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT)
            ));

            camera.getmAudioRecord().startRecording();
        }

        // For example, a captureSize of 640 gives a 640-byte buffer, while 0 gives the encoder's
        // own input size.
        int inBufferSize = captureSize > 0 ? captureSize : camera.getmAudioProcess().mEncode.getInputBufferSize();
        byte[] inBuffer = new byte[inBufferSize];
        LogUtils.I("ThreadSendAudio", "captureSize = " + captureSize + ", inBuffer = " + inBufferSize);

        outputBuffer = new byte[camera.getmAudioProcess().mEncode.getOutputBufferSize()];
        // The suppressor is set up at the recorder's actual rate; if Create fails, suppression
        // stays off and frames pass through unchanged.
        noiseSuppressor = new NoiseSuppressor();
        noiseSuppressionEnabled = noiseSuppressor.Create(camera.getmAudioRecord().getSampleRate());

        while(running) {
            if(isEncInit) {
                int recordReadSize = camera.getmAudioRecord().read(inBuffer, 0, inBufferSize);
                // A read of zero or a negative error code skips the frame, and the loop tries
                // again.
                if (recordReadSize > 0 ) {

                    // Frames are encoded and sent here only when neither audio listener is set.
                    if (camera.getOnAudioListener() == null && camera.getSimpleOnAudioListener() == null) {
                        sendAudio(inBuffer, recordReadSize, false);
                        continue;
                    }

                    // When either listener is set, the raw PCM and codec go to it and this loop
                    // does not encode or send the frame.
                    if (camera.getOnAudioListener() != null) {
                        camera.getOnAudioListener().didSendAudioOutput(inBuffer, recordReadSize, avChannel.mAudioSpeakCodec, avChannel.getChannel());
                    }
                    if (camera.getSimpleOnAudioListener() != null) {
                        camera.getSimpleOnAudioListener().didSendAudioOutput(inBuffer, recordReadSize, avChannel.mAudioSpeakCodec, avChannel.getChannel());
                    }
                }
            }
        }

        // Cleanup runs only after the loop ends, so no read or encode overlaps the release of
        // these resources.
        noiseSuppressor.release();
        ffmpeg.stopEncodeAudio();
        ffmpeg = null;

        // Clearing the camera's reference lets the next run create and start a fresh recorder.
        if (camera.getmAudioRecord() != null) {
            camera.getmAudioRecord().stop();
            camera.getmAudioRecord().release();
            camera.setmAudioRecord(null);
        }

        // The shared canceler is closed and cleared so a later sendAudio creates and opens a new
        // one.
        if(camera.getmAcousticEchoCanceler() != null) {
            camera.getmAcousticEchoCanceler().close();
            camera.setmAcousticEchoCanceler(null);
        }

        // The server is stopped before its channel is turned off.
        if ( avIndex >= 0) {
            AVAPIs.avServStop(avIndex);
        }

        if ( channelIndex >= 0 ) {
            IOTCAPIs.IOTC_Session_Channel_OFF( camera.getmSID(), channelIndex );
        }

        avIndex = -1;
        channelIndex = -1;

        LogUtils.I("ThreadSendAudio", "===ThreadSendAudio exit===");
    }
    
    /**
     * avServExit and SPEAKERSTOP go out only while both the session and channel are valid. Clearing
     * running ends the loop after the current read, and run then does the cleanup.
     */
    public void stopThread() {
        LogUtils.I("ThreadSendAudio", "=====ThreadSendAudio   stopThread() ===");
        // The check means a stop before run has claimed a channel, or after setup failed, sends
        // nothing to the device.
        if ( camera.getmSID() >= 0 && channelIndex >= 0 ) {
            AVAPIs.avServExit( camera.getmSID(), channelIndex);
            camera.TK_sendIOCtrlToChannel( avChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channelIndex));
        }
        running = false;
    }
}
