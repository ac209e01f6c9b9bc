/*
 * Runs a worker thread that drains the channel's audio frame queue, decodes each frame with FFmpeg
 * and passes the PCM on to a local recording, to registered audio listeners, or to a playback
 * thread and its audio track. The first usable frame's flags set the sample rate, sample width and
 * channel count, and these set up both the camera's decoder and this thread's decoder.
 * Listen-state callbacks (retStartListen) go out at most about once per second. The loop ends when
 * stopThread clears isRun, when setup fails, or when the channel points at a different decode
 * thread; afterwards the track, decoder and echo canceller are torn down. playAudio is a separate
 * entry point that writes PCM straight to the track.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ThreadDecodeAudio extends Thread {
    /**
     * Reset to false at the top of each loop pass and set true only after a frame decodes, so each
     * retStartListen call reports whether audio came out since the last pass.
     */
    private boolean bAudioPlaying = false;
    private AVChannel mAVChannel = null;
    private Camera mCamera = null;
    private final String TAG = "Debug_ThreadDecodeAudio" + ThreadDecodeAudio.class.getSimpleName();
    private FFmpeg decoder;
    /**
     * Volatile so that stopThread, called from another thread, is seen by the run loop on its next
     * check.
     */
    private volatile boolean isRun = true;
    /**
     * Gates playAudio and is copied into any playback thread this class creates or updates.
     */
    private volatile boolean isListening = false;
    /**
     * Throttles the notifications sent from playAudio, separately from the lastNotifyTime local
     * used in run.
     */
    private long notifyStartListenTime = 0;

    public ThreadDecodeAudio(AVChannel avChannel, Camera camera) {
        mAVChannel = avChannel;
        mCamera = camera;
        decoder = new FFmpeg();

    }

    /**
     * Returns false without doing anything if the camera already reports audio as set up.
     * Otherwise it sets up the camera's mDecode and this thread's FFmpeg decoder with the same
     * values, and only the FFmpeg result is returned. run passes the 0/1 channel and data-bits
     * flags here, not counts.
     */
    private synchronized boolean initAudioDecoder(int sampleRate, int nChannel, int nDatabits, int codecId) {

        if (!mCamera.ismInitAudio()) {

            mCamera.getmAudioProcess().mDecode.init(codecId, sampleRate, nDatabits, nChannel);

            return decoder.startDecodeAudio(codecId, sampleRate, nDatabits, nChannel);
        } else
            return false;

    }

    /**
     * Acts only when the camera reports audio as set up. It stops, releases and clears the shared
     * track, stops the decoder and drops it, then clears the camera's flag. No decoding is
     * possible after this, so it is called only once the run loop has ended.
     */
    private synchronized void releaseAudio() {
        if (mCamera.ismInitAudio()) {

            if (mCamera.getmAudioTrack() != null) {
                mCamera.getmAudioTrack().stop();
                mCamera.getmAudioTrack().release();
                mCamera.setmAudioTrack(null);
            }
            decoder.stopDecodeAudio();
            decoder = null;
            mCamera.setmInitAudio(false);
        }
    }

    /**
     * Does nothing unless listening is on and both camera and channel are set; a non-null audio
     * track is also needed for the final write. The PCM goes to the echo canceller only when the
     * camera uses AEC, a recorder exists and the caller passed useAEC as false.
     */
    public void playAudio(byte[] data, int length, boolean useAEC) {
        if (isListening && mCamera != null && mAVChannel != null) {
            if (mCamera.ismUseAEC() && mCamera.getmAudioRecord() != null && !useAEC) {
                // The canceller is created on first use and opened with the track's sample rate
                // and 8 or 16 bits, depending on the track's PCM encoding.
                if (mCamera.getmAcousticEchoCanceler() == null) {
                    mCamera.setmAcousticEchoCanceler(new AcousticEchoCanceler());
                    mCamera.getmAcousticEchoCanceler().Open(mCamera.getmAudioTrack().getSampleRate(), mCamera.getmAudioTrack().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
                }
                mCamera.getmAcousticEchoCanceler().Capture(data, length);
            }
            bAudioPlaying = true;
            // Sends true to every listener at most once per 1000 ms, however often frames arrive.
            if (System.currentTimeMillis() - notifyStartListenTime > 1000) {
                notifyStartListenTime = System.currentTimeMillis();
                // The size is read again before each get, so an index past the current end is
                // skipped rather than fetched.
                for (int i = 0; i < mCamera.getmIOTCListeners().size(); i++) {
                    if (i < mCamera.getmIOTCListeners().size())

                        mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), bAudioPlaying);
                }
                for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                    if (i < mCamera.getSimpleIRegisterIOTCListeners().size())

                        mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), bAudioPlaying);
                }
            }
            mCamera.getmAudioTrack().write(data, 0, length);
        }
    }

    @Override
    public void run() {
        LogUtils.I("IOTCamera_ThreadDecodeAudio", "===ThreadDecodeAudio run===");
        if (mCamera == null) {
            LogUtils.E("IOTCamera_ThreadDecodeAudio", "===ThreadDecodeAudio mCamera==null exit===");
            return;
        }
        System.gc();

        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd-HH mm:ss|SSS");
        formatter2.setTimeZone(TimeZone.getDefault());

        long lastNotifyTime = 0;
        boolean bFirst = true;
        boolean bInitAudio = false;
        // Defaults meaning 44100 Hz, 16-bit, stereo; these stand only until the first supported
        // frame replaces them.
        int nSamplerate = 44100, nDatabitsFlag = 1, nChannelFlag = 1;
        int nChannel, nDataBits = 0;
        byte[] nOutBuf = null;
        int outLen;
        int bitrate;
        int count = 0;

        while (isRun) {
            // Leaves the loop once the channel's threadDecodeAudio refers to another thread, so an
            // older decoder stops when a new one is installed.
            if (this != mAVChannel.threadDecodeAudio) {
                break;
            }
            bAudioPlaying = false;
            if (mAVChannel == null || mAVChannel.AudioFrameQueue == null)
                count = 0;

            else
                count = mAVChannel.AudioFrameQueue.getCount();

            if (count > 0) {
                AVFrame avFrame = mAVChannel.AudioFrameQueue.removeHead();
                if (avFrame == null) {
                    LogUtils.I(TAG, "ThreadDecodeAudio avFrame == null");
                    continue;
                }
                byte[] inData = null;

                int length = avFrame.getFrmSize();

                if (length > 0) {
                    mAVChannel.mAudioListenerCodec = avFrame.getCodecId();
                    // Setup is attempted once (bFirst), only if the camera has not already set up
                    // audio and the codec passes MediaCodecSupportCheck; if it is skipped,
                    // bInitAudio stays false and every frame is dropped below.
                    if (bFirst && !mCamera.ismInitAudio() && AVFrame.MediaCodecSupportCheck(mAVChannel.mAudioListenerCodec)) {
                        nSamplerate = AVFrame.getSamplerate(avFrame.getFlags());
                        // Flag bit 0x02 selects 16-bit samples and bit 0x01 selects stereo; for
                        // example, flags 0x03 give nChannel 2 and nDataBits 16, while 0x00 gives
                        // mono 8-bit.
                        if ((avFrame.getFlags() & 0x02) == 0x02)
                            nDatabitsFlag = 1;
                        else
                            nDatabitsFlag = 0;

                        nChannelFlag = avFrame.getFlags() & 0x01;

                        if (nChannelFlag == 0) {
                            nChannel = 1;
                        } else {
                            nChannel = 2;
                        }
                        if (nDatabitsFlag == 0) {
                            nDataBits = 8;
                        } else {
                            nDataBits = 16;
                        }
                        // The local recording gets the real channel count and bit depth, not the
                        // 0/1 flags.
                        if (mCamera.getmLocalRecording(mAVChannel.getChannel()) != null) {
                            mCamera.getmLocalRecording(mAVChannel.getChannel()).setAudioEnvironment(nSamplerate, nChannel, nDataBits);
                        }
                        bInitAudio = initAudioDecoder(nSamplerate, nChannelFlag, nDatabitsFlag, mAVChannel.mAudioListenerCodec);
                        LogUtils.I("IOTCamera_ThreadDecodeAudio", "ThreadDecodeAudio bInitAudio  == " + bInitAudio + " nSamplerate == " + nSamplerate + " nDatabits == " + nDatabitsFlag + " mAVChannel.mAudioListenerCodec == " + mAVChannel.mAudioListenerCodec);
                        nOutBuf = new byte[mCamera.getmAudioProcess().mDecode.getOutputBufferSize()];

                        // A failed setup or a zero-size output buffer ends the loop, which goes
                        // straight to cleanup.
                        if (!bInitAudio || nOutBuf.length == 0) {
                            LogUtils.E("IOTCamera_ThreadDecodeAudio", " LiveView bInitAudio == " + bInitAudio + " nOutBuf == " + (nOutBuf == null ? " null " : "" + nOutBuf.length));
                            break;
                        }

                        bitrate = nChannel * nSamplerate * nDataBits / 8 / mCamera.getmAudioProcess().mDecode.getOutputBufferSize();
                        bFirst = false;
                    }
                    if (avFrame == null)
                        continue;
                    // Frames with a size but no payload are skipped without being decoded.
                    if (avFrame.frmData != null && avFrame.frmData.length > 0) {
                        inData = avFrame.frmData;
                    } else {
                        continue;
                    }
                    if (!bInitAudio) {
                        LogUtils.E("IOTCamera_ThreadDecodeAudio", "ThreadDecodeAudio audio bInitAudio:" + bInitAudio + "   mAudioListenerCodec:"
                                + mAVChannel.mAudioListenerCodec + "   bFirst:" + bFirst);
                        continue;
                    }


                    byte[] audioFrame = decoder.decodeOneAudio(inData, length);
                    if (audioFrame != null) {
                        outLen = audioFrame.length;

                        if (mCamera.getmLocalRecording(mAVChannel.getChannel()) != null && mCamera.getmLocalRecording(mAVChannel.getChannel()).isRecording()) {
                            // Duration is the output length divided by (rate/8000 × bits); for
                            // example, 640 bytes at 8000 Hz 16-bit gives 640 / (1 × 16) = 40,
                            // which matches 320 samples at 8 kHz.
                            int duration = outLen / (nSamplerate / 8000 * nDataBits);
                            mCamera.getmLocalRecording(mAVChannel.getChannel()).recordAudioFrame(audioFrame, outLen, duration);
                        }

                        // When either audio listener is registered, the decoded PCM goes only to
                        // the listeners and is not queued for playback here.
                        if (mCamera.getOnAudioListener() != null || mCamera.getSimpleOnAudioListener() != null) {
                            if (mCamera.getOnAudioListener() != null) {
                                mCamera.getOnAudioListener().didRecvAudioOutput(audioFrame, outLen, mAVChannel.getChannel());
                            }

                            if (mCamera.getSimpleOnAudioListener() != null) {
                                mCamera.getSimpleOnAudioListener().didRecvAudioOutput(audioFrame, outLen, mAVChannel.getChannel());
                            }
                        } else {
                            // The playback thread is created on the first frame that has no
                            // listener, with the flag values rather than counts, and starts with
                            // this thread's current listening state.
                            if (mAVChannel.mThreadPlayAudio == null) {
                                ThreadPlayAudio playAudio = new ThreadPlayAudio(mCamera, mAVChannel, nSamplerate, nChannelFlag, nDatabitsFlag);
                                mAVChannel.mThreadPlayAudio = playAudio;
                                mAVChannel.mThreadPlayAudio.setListening(isListening);
                                mAVChannel.mThreadPlayAudio.start();
                            }
                            if (mCamera.getmAudioTrack() != null) {
                                if (audioFrame.length < outLen)
                                    continue;
                                // A new array is queued for each frame, so the track's queue does
                                // not share the decoder's returned buffer.
                                byte[] outData = new byte[outLen];
                                System.arraycopy(audioFrame, 0, outData, 0, outLen);
                                mCamera.getmAudioTrack().addAuFrame(new IOTCAudioTrack.AuFrame(outData, outLen));
                            }
                        }

                        bitrate = (nChannelFlag == 0 ? 1 : 2) * nSamplerate * (nDatabitsFlag == 0 ? 8 : 16) / 8 / outLen;
                        bAudioPlaying = true;
                    }
                }

                if (avFrame != null) {
                    // Drops the frame's payload reference once the frame has been handled.
                    avFrame.frmData = null;
                }


                // When nothing was decoded in this pass, listeners get false, throttled to once
                // per 1000 ms.
                if (!bAudioPlaying)
                    if (System.currentTimeMillis() - lastNotifyTime > 1000) {
                        lastNotifyTime = System.currentTimeMillis();
                        for (int i = 0; i < mCamera.getmIOTCListeners().size(); i++) {
                            if (i < mCamera.getmIOTCListeners().size())
                                mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), bAudioPlaying);
                        }
                        for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                            if (i < mCamera.getSimpleIRegisterIOTCListeners().size())
                                mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), bAudioPlaying);
                        }

                    }
            } else {

                // With an empty queue, bAudioPlaying is still false from the reset, so listeners
                // get false at most once per second; the 4 ms sleep keeps the loop from spinning.
                if (System.currentTimeMillis() - lastNotifyTime > 1000) {
                    lastNotifyTime = System.currentTimeMillis();
                    for (int i = 0; i < mCamera.getmIOTCListeners().size(); i++) {
                        if (i < mCamera.getmIOTCListeners().size())
                            mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), bAudioPlaying);
                    }
                    for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                        if (i < mCamera.getSimpleIRegisterIOTCListeners().size())
                            mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), bAudioPlaying);
                    }

                }
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.E(TAG, "ThreadDecodeAudio audio no Data");
                continue;
            }

        }
        // Runs on every exit from the loop: the track and decoder are released, and the shared
        // echo canceller is closed and cleared so that playAudio would create a fresh one.
        releaseAudio();
        if (mCamera.getmAcousticEchoCanceler() != null) {
            mCamera.getmAcousticEchoCanceler().close();
            mCamera.setmAcousticEchoCanceler(null);
        }

        LogUtils.I("IOTCamera_ThreadDecodeAudio", "===ThreadDecodeAudio exit===");
    }


    /**
     * Also forwards the value to the channel's playback thread if one exists; a playback thread
     * created later picks the value up when it is created.
     */
    public void setListening(boolean listening) {
        isListening = listening;
        if (mAVChannel.mThreadPlayAudio != null)
            mAVChannel.mThreadPlayAudio.setListening(isListening);
    }

    /**
     * Only clears the flag: the loop ends at its next check and cleanup then runs on the worker
     * thread. This method does not wait for that to happen.
     */
    public void stopThread() {
        isRun = false;
    }
}
