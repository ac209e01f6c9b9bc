/*
 * Runs hardware video decoding for one camera channel. The thread takes encoded frames from the
 * VideoMonitor's frame list, skips P frames that cannot decode cleanly, feeds the rest to the
 * MediaDecode's MediaCodec and reports each result to decode listeners. Decoded output is either
 * released to render, or copied out and converted to I420 (and to ARGB when an RGB listener
 * exists) for YUV or RGB listeners. Sleeps paced by frame rate, audio buffer time and queue length
 * keep video near audio. The loop ends when stopThread clears running, or after repeated codec
 * failures, when it hands over to software decoding on a separate thread.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libyuv.YuvUtils;
import com.tutk.utils.LogUtils;

import java.nio.ByteBuffer;

public class MediaDecodeThread extends Thread {
    private final String logTag;
    private VideoMonitor videoMonitor;
    private MediaDecode mediaDecode;
    /**
     * Written by stopThread from another thread and read at each loop pass; volatile makes that
     * write visible to the decode loop.
     */
    private volatile boolean running;
    /**
     * Set by initChannel to the camera channel whose number matches the monitor's; stays null if
     * none matches, and then frame rate and size are never read from it.
     */
    private AVChannel avChannel;
    //yuv分量
    private byte[] yPlane;
    private byte[] uPlane;
    private byte[] vPlane;

    /**
     * running starts true, so the loop begins as soon as start() is called; only stopThread sets
     * it false.
     */
    public MediaDecodeThread(VideoMonitor videoMonitor,
                             MediaDecode mediaDecode) {
        this.logTag = "Debug_MediaDecodeThread" + MediaDecodeThread.class.getSimpleName();
        this.running = true;
        this.videoMonitor = videoMonitor;
        this.mediaDecode = mediaDecode;
    }

    // 将 YUV420SemiPlanar 数据转换为 I420 并拆分出 Y、U、V 分量
    private byte[] splitYuvPlanes(byte[] nv12, int width, int height) {
        // Sizes for 4:2:0 sampling: at 640x480, Y is 307200 bytes, U and V are 76800 each, and the
        // I420 buffer is 460800 bytes (width*height*3/2).
        int nLenY = width * height;
        int nLenU = nLenY / 4;
        int nLenV = nLenU;
        byte[] i420 = new byte[nLenY * 3 / 2];
        // The Y plane is laid out the same in both formats, so it is copied unchanged; nv12 must
        // hold at least nLenY*3/2 bytes or the copies throw ArrayIndexOutOfBoundsException.
        System.arraycopy(nv12, 0, i420, 0, nLenY);
        int i = 0, k = 0;
        // After Y, semi-planar data stores interleaved U,V pairs in nLenY/2 bytes; each step of 2
        // sends the first byte of a pair to the U plane and the second to the V plane, giving
        // nLenU bytes of each.
        for (i = 0; i < nLenY / 2; i += 2) {
            i420[nLenY + k] = nv12[nLenY + i];
            // The V plane starts at nLenY*5/4, which equals nLenY + nLenU, just after the U plane.
            i420[nLenY * 5 / 4 + k] = nv12[nLenY + i + 1];
            k++;
        }
        // The plane arrays are reallocated on every call and filled from the finished I420 buffer.
        yPlane = new byte[nLenY];
        uPlane = new byte[nLenU];
        vPlane = new byte[nLenV];
        System.arraycopy(i420, 0, yPlane, 0, nLenY);
        System.arraycopy(i420, nLenY, uPlane, 0, nLenU);
        System.arraycopy(i420, nLenY + nLenU, vPlane, 0, nLenV);
        return i420;

    }


    /**
     * 查找当前通道,并从解码器输出格式中读取视频宽高
     */
    public void initChannel() {
        // Without a camera, avChannel stays null and no size is read.
        if (this.videoMonitor.getmCamera() != null) {
            for (AVChannel channel : this.videoMonitor.getmCamera()
                    .getmAVChannels()) {
                // Channels are matched by number; the break takes the first match only.
                if (channel.getChannel() == this.videoMonitor.getmAVChannel()) {
                    this.avChannel = channel;
                    if (this.mediaDecode.getmMediaCodec() != null) {
                        try {
                            // getOutputFormat throws IllegalStateException when the codec is not
                            // in a usable state; the catch keeps the channel's previous width and
                            // height.
                            MediaFormat format = this.mediaDecode.getmMediaCodec().getOutputFormat();
                            this.avChannel.mVideoWidth = format.getInteger("width");
                            this.avChannel.mVideoHeight = format.getInteger("height");
                            LogUtils.I("IOTCamera_MediaDecodeThread", "MediaDecodeThread 1  mVideoWith = " + this.avChannel.mVideoWidth + "   mVideoHeight:" + this.avChannel.mVideoHeight + "   getChannel：" + this.avChannel.getChannel());
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                            LogUtils.E("IOTCamera_MediaDecodeThread", "initChannel Error = " + ex.toString());
                        }
                    }
                    break;
                }
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    @Override
    public void run() {
        LogUtils.I("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",===start DecodeThread===");

        // Each listener loop below leaves only the last entry of its list in these variables, or
        // null when the list is empty; they decide whether output is copied out, and only the last
        // RGB listener receives frames.
        InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
        InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener = null;

        if (this.videoMonitor.getmCamera() != null) {
            for (int i = 0; i < this.videoMonitor.getmCamera().getOnDecoderYuvListeners().size(); ++i) {

                onDecoderYuvListener = this.videoMonitor.getmCamera().getOnDecoderYuvListeners().get(i);

                LogUtils.I("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",---硬解 onDecoderYuvListener---" + onDecoderYuvListener);
            }
        }

        if (this.videoMonitor.getmCamera() != null) {
            for (int i = 0; i < this.videoMonitor.getmCamera().getOnDecoderRgbListeners().size(); ++i) {

                onDecoderRgbListener = this.videoMonitor.getmCamera().getOnDecoderRgbListeners().get(i);

                LogUtils.I("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",---硬解 onDecoderRgbListener---" + onDecoderRgbListener);
            }
        }

        // Reused for every dequeueOutputBuffer call; the codec fills in the presentation time,
        // offset and size of each output buffer.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Base time for the presentation-time wait after each successful output.
        long startDecodeTime = System.currentTimeMillis();

        // Called before the loop so frame rate and size are known early; it is retried after later
        // outputs while the width is still 0.
        this.initChannel();

        int numErrorInputCount = 0;
        int numErrorOutputCount = 0;

        boolean isDropP = true;
        int prevFrameNo = 0;
        // Milliseconds per frame; stays 0 while the frame rate is unknown, which makes
        // videoBuffTime 0 too.
        int frameInterval = 0;
        int videoBuffTime = 0;
        boolean isMonitorReady = false; //声明一个变量标记监视器是否已经准备好

        int sleepTime = 0;
        int decodeOverrun = 0; //上一帧解码超出32ms的时间

        while (this.running) {
            // Counters are compared with ==; the input counter resets on each queued frame and the
            // output counter on each decoded one. The switch to software runs on a new thread
            // while break ends this loop and run.
            if (numErrorInputCount == 3 || numErrorOutputCount == 15) {
                //解码出错,启动软解
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        LogUtils.E(logTag, "AVChannel:" + videoMonitor.getmAVChannel() + ",MediaDecodeThread 切软解");

                        videoMonitor.mediaDecodeUnavailable();
                    }
                }.start(); //切软解
                break;
            }
            // With an empty queue the loop polls every 50 ms.
            if (this.videoMonitor.getmFrmList().isEmpty()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {

                if (this.videoMonitor.getmFrmList().size() > 0) {
                    // removeHeadList can yield null; the loop then retries from the top.
                    AVFrame avFrame = this.videoMonitor.removeHeadList();
                    if (avFrame == null) {
                        continue;
                    }

                    LogUtils.I(logTag, "AVChannel:" + videoMonitor.getmAVChannel() +
                            ", No = " + avFrame.getFrmNo() +
                            ", isIFrame = " + avFrame.isIFrame() +
                            ", isDropP = " + isDropP +
                            ", codeId = " + avFrame.getCodecId() +
                            ", UID = " + videoMonitor.getmCamera().getmDevUID());

                    //如果解码失败,则后续的P帧全部丢弃
                    if (!avFrame.isIFrame() && isDropP) {
                        // Both decode listeners hear that the frame was skipped; the last argument
                        // is false here and true for the discontinuity drop below, which tells the
                        // two cases apart.
                        if (this.videoMonitor.getmCamera().getOnDecodeListener() != null) {
                            this.videoMonitor.getmCamera().getOnDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                        }
                        if (this.videoMonitor.getmCamera().getSimpleOnDecodeListener() != null) {
                            this.videoMonitor.getmCamera().getSimpleOnDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                        }
                        LogUtils.I(logTag, "AVChannel:" + this.videoMonitor.getmAVChannel() + "---硬解丢P帧---");

                        isDropP = true;
                        continue;
                    }

                    isDropP = false;

                    //判断是否丢帧
                    if (prevFrameNo + 1 != (int) avFrame.getFrmNo() && !avFrame.isIFrame()) {
                        if (this.videoMonitor.getmCamera().getOnDecodeListener() != null) {
                            this.videoMonitor.getmCamera().getOnDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), true);
                        }
                        if (this.videoMonitor.getmCamera().getSimpleOnDecodeListener() != null) {
                            this.videoMonitor.getmCamera().getSimpleOnDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), true);
                        }
                        LogUtils.I(logTag, "AVChannel:" + this.videoMonitor.getmAVChannel() + "---硬解丢不连续P帧---");
                        isDropP = true;
                        continue;
                    }

                    // Updated only for frames that pass both skip checks.
                    prevFrameNo = (int) avFrame.getFrmNo();//取得当前的FrameNo


                    if (this.avChannel != null && this.avChannel.VideoAllFPS != 0) {
                        // Integer division: 25 fps gives 40 ms, 30 fps gives 33 ms; if the rate
                        // later reads 0, the previous interval is kept.
                        frameInterval = 1000 / this.avChannel.VideoAllFPS;
                    }
                    // Estimated playback time still queued, e.g. 50 frames at 40 ms is 2000 ms.
                    videoBuffTime = this.videoMonitor.getmFrmList().size() * frameInterval;

                    //每帧同步时间
                    int frameSyncTime = 1000;
                    if (this.videoMonitor.getmCamera() != null && this.videoMonitor.getmCamera().getmAudioTrack() != null) {
                        //当前音频缓存时间
                        int audioBuffTime = this.videoMonitor.getmCamera().getmAudioTrack().getAudioBuffTime();
                        frameSyncTime = frameSyncTime + audioBuffTime;
                    }
                    //减去当前视频缓存时间和一帧的时间
                    frameSyncTime = frameSyncTime - videoBuffTime - frameInterval;

                    // E.g. no audio track, 50 queued frames at 25 fps: 1000 - 2000 - 40 = -1040,
                    // below 0, and 2000 > 1500, so a P frame is dropped with no listener callback
                    // and the rest of its group is skipped.
                    if (frameSyncTime < 0 && videoBuffTime > (1000 + 500) && !avFrame.isIFrame()) {
                        LogUtils.I(logTag, "AVChannel:" + videoMonitor.getmAVChannel() + ",每帧同步时间小于0，并且是P帧，视频缓存总时间大于1.5秒，就触发丢帧机制");
                        isDropP = true;
                        continue;
                    }


                    // With no codec the frame is taken off the queue without decoding or any
                    // callback.
                    if (this.mediaDecode.getmMediaCodec() != null) {

                        int inIndex = -1;
                        try {

                            //超时时间
                            inIndex = this.mediaDecode.getmMediaCodec().dequeueInputBuffer(1000000L);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            LogUtils.E("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",IllegalStateException dequeueInputBuffer " + e.getMessage());
                            // An exception is handled the same way as a timeout.
                            inIndex = -1;

                        }
                        // The frame is lost; a third failure in a row, with no frame queued
                        // between, triggers the software fallback at the loop top.
                        if (inIndex < 0) {
                            SystemClock.sleep(50L);
                            if (this.videoMonitor.getmDecodeListener() != null) {
                                this.videoMonitor.getmDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                            }
                            LogUtils.E("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",IllegalStateException dequeueInputBuffer error ->");
                            ++numErrorInputCount;

                            if (this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().size() > 0) {
                                for (int j = 0; j < this.videoMonitor.getmCamera()
                                        .getmSimpleKYSDKListeners().size(); ++j) {
                                    // Re-reading the size guards against the list having shrunk
                                    // since the loop condition was read.
                                    if (j < this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().size()) {
                                        //IOTCamera 回调监听
                                        this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().get(j).TK_UpdateDecodedSuccess(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), avFrame.isIFrame(), true, false);
                                    }
                                }
                            }

                            continue;
                        }

                        ByteBuffer inputBuffer;

                        // Below API 21 the buffer comes from the getInputBuffers array and must be
                        // cleared by hand; getInputBuffer returns a buffer already cleared.
                        if (Build.VERSION.SDK_INT < 21) {
                            inputBuffer = this.mediaDecode.getmMediaCodec().getInputBuffers()[inIndex];
                            inputBuffer.clear();
                        } else {
                            //获取输入buffer
                            inputBuffer = this.mediaDecode.getmMediaCodec().getInputBuffer(inIndex);
                        }
                        if (inputBuffer != null) {

                            //填充视频帧数据到输入buffer
                            inputBuffer.put(avFrame.frmData, 0, avFrame.frmData.length);//获取有效长度的frmData数组

                            try {
                                //输入入队列 其实就是解码
                                this.mediaDecode.getmMediaCodec().queueInputBuffer(inIndex, 0, avFrame.frmData.length, 0, 0);

                                // Only a successful queue resets the input counter; when queueing
                                // throws, the counter is unchanged and the code still polls for
                                // output.
                                numErrorInputCount = 0;

                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                            // A 10 ms pause before polling output, skipped when more than 20
                            // frames are queued so a backlog drains faster.
                            long delayTime = 10L;
                            int queuedFrameCount = this.videoMonitor.getmFrmList().size();
                            if (queuedFrameCount > 20) {
                                delayTime = 0L;
                            }
                            SystemClock.sleep(delayTime);

                            // Start of the span measured as oneFrameTime, which covers the output
                            // wait, the copy and conversion, and listener calls.
                            long outputWaitStart = System.currentTimeMillis();
                            int outIndex = -1;
                            try {
                                // Waits at most 10,000 µs, 10 ms, for decoded output.
                                outIndex = this.mediaDecode.getmMediaCodec().dequeueOutputBuffer(info, 10000L);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                LogUtils.E("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",IllegalStateException dequeueOutputBuffer " + e.getMessage());
                                // The fallback is requested directly here; outIndex stays -1, so
                                // the frame is then handled as a failed decode.
                                this.videoMonitor.mediaDecodeUnavailable();
                            }

                            ByteBuffer outputBuffer;
                            //成功解码
                            if (outIndex >= 0) {
                                if (this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().size() > 0) {
                                    for (int j = 0; j < this.videoMonitor
                                            .getmCamera().getmSimpleKYSDKListeners().size(); ++j) {
                                        if (j < this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().size()) {
                                            //IOTCamera 回调监听
                                            this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().get(j).TK_UpdateDecodedSuccess(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), avFrame.isIFrame(), true, true);
                                        }
                                    }
                                }
                                // monitorIsReady fires once, on the first successful output.
                                if (!isMonitorReady) {
                                    if (videoMonitor.getSimpleMonitorListener() != null) {
                                        videoMonitor.getSimpleMonitorListener().monitorIsReady(videoMonitor.getmAVChannel(), false);
                                    }
                                    isMonitorReady = true;
                                }
                                //有视频帧解码成功,说明已经可以播放 状态直接置true
                                if (!this.videoMonitor.isStartDecode()) {
                                    this.videoMonitor.setStartDecode(true);
                                }

                                // Holds output back in 100 ms steps until the time since
                                // startDecodeTime reaches the buffer's timestamp; e.g. 2,000,000
                                // µs waits until 2000 ms have passed.
                                while (info.presentationTimeUs / 1000L > System.currentTimeMillis() - startDecodeTime) {
                                    try {
                                        Thread.sleep(100L);

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Copying out happens only when a YUV or RGB listener was found;
                                // otherwise the buffer is released to render.
                                if (onDecoderYuvListener != null || onDecoderRgbListener != null) {
                                    //从输出buffer中取得解码后数据
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        outputBuffer = this.mediaDecode.getmMediaCodec().getOutputBuffer(outIndex);
                                    } else {
                                        outputBuffer = this.mediaDecode.getmMediaCodec().getOutputBuffers()[outIndex];
                                    }
                                    if (outputBuffer != null) {
                                        outputBuffer.position(0);
                                        // The limit is offset + size counted from position 0, so
                                        // any bytes before info.offset are copied too; e.g. offset
                                        // 0 and size 460800 copy 460800 bytes.
                                        outputBuffer.limit(info.offset + info.size);
                                        final byte[] data = new byte[outputBuffer.remaining()];
                                        outputBuffer.get(data);
                                        // If the codec has become null, the copied frame is
                                        // dropped and the loop moves on without releasing the
                                        // buffer.
                                        if (this.mediaDecode.getmMediaCodec() == null) {
                                            numErrorOutputCount = 0;

                                            continue;

                                        }
                                        // For any colour format other than semi-planar, the bytes
                                        // are passed on unchanged as I420.
                                        byte[] i420 = data;

                                        //读取色彩格式和宽高 视频帧的信息
                                        MediaFormat outputFormat = this.mediaDecode.getmMediaCodec().getOutputFormat();
                                        int nColorFormat = outputFormat.getInteger("color-format");
                                        int nLenWidth = outputFormat.getInteger("width");
                                        int nLenHeight = outputFormat.getInteger("height");

                                        LogUtils.I(logTag, "AVChannel:" + videoMonitor.getmAVChannel() +
                                                ", format = " + nColorFormat +
                                                ", width = " + nLenWidth +
                                                ", height = " + nLenHeight);

                                        //色彩空间  yuv semiplanar
                                        //nColorFormat=21
                                        if (nColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                            //yuv planes初始化
                                            i420 = splitYuvPlanes(data, nLenWidth, nLenHeight);
                                        }
                                        //监听解码RGB
                                        if (onDecoderRgbListener != null) {
                                            // ARGB takes 4 bytes per pixel, e.g. 640x480 needs
                                            // 1,228,800 bytes.
                                            int lenRgb = nLenWidth * nLenHeight * 4;
                                            byte[] rgbResult = new byte[lenRgb];
                                            //将其转换成RGB
                                            //转换
                                            YuvUtils.nativeI420ToArgb(i420, i420.length, nLenWidth, nLenHeight, rgbResult, 0, false);
                                            // The RGB branch is preferred; when an RGB listener
                                            // exists, YUV listeners get nothing.
                                            onDecoderRgbListener.outputDecodeVideoRGBData(this.videoMonitor.getmCamera(), rgbResult, nLenWidth, nLenHeight, avFrame.getTimeStamp(), this.videoMonitor.getmAVChannel(), false);
                                        } else if (onDecoderYuvListener != null && this.videoMonitor.getmCamera() != null) {
                                            // Each YUV listener receives the same i420 array, not
                                            // a copy of it.
                                            for (int j = 0; j < this.videoMonitor.getmCamera().getOnDecoderYuvListeners().size(); ++j) {
                                                this.videoMonitor.getmCamera().getOnDecoderYuvListeners().get(j).outputDecodeVideoYUVData(this.videoMonitor.getmCamera(), i420, nLenWidth, nLenHeight, avFrame.getTimeStamp(), this.videoMonitor.getmAVChannel());
                                            }
                                        }
                                        //将当前输出的缓存数据ByteBuffer归还放回队列
                                        this.mediaDecode.getmMediaCodec().releaseOutputBuffer(outIndex, false);
                                        //将当前缓存位置清零
                                        outputBuffer.clear();
                                    }
                                } else {
                                    if (this.mediaDecode.getmMediaCodec() == null) {
                                        numErrorOutputCount = 0;

                                        continue;

                                    }
                                    // Buffers of size 0 are released without being shown.
                                    boolean render = info.size != 0;
                                    //释放输出buffer
                                    this.mediaDecode.getmMediaCodec().releaseOutputBuffer(outIndex, render);
                                }

                                if (avFrame != null) {

                                    // Time from the start of the output wait to now; 32 ms is the
                                    // budget checked below.
                                    long oneFrameTime = System.currentTimeMillis() - outputWaitStart;

                                    if (oneFrameTime <= 32L) {
                                        //说明不需要解码时间补齐.
                                        if (frameSyncTime > 0) {
                                            // With an unknown rate, the whole remaining sync time
                                            // is used. Otherwise it is split per frame. For
                                            // example, frameSyncTime 800 at 25 fps gives 32; minus
                                            // 12 ms elapsed and 5 ms carried over, the thread
                                            // sleeps 15 ms. The result is then clamped to 0..frameInterval.
                                            // If avChannel is null, the previous sleepTime is
                                            // reused.
                                            if (this.avChannel != null && this.avChannel.VideoAllFPS == 0) {
                                                //每帧同步时间减去本帧解码时间
                                                sleepTime = frameSyncTime - (int) oneFrameTime;
                                            } else if (this.avChannel != null) {
                                                //实际帧率
                                                int realFPS = this.avChannel.VideoAllFPS;
                                                //均分每一帧
                                                int frameTime = frameSyncTime / realFPS;
                                                //一次解码时间均分扣去
                                                int real2SleepTime = frameTime - (int) oneFrameTime;
                                                real2SleepTime -= decodeOverrun;
                                                decodeOverrun = 0;
                                                //最佳睡眠时间
                                                sleepTime = real2SleepTime;
                                            }
                                            //矫正超出波动转态,取fps
                                            if (sleepTime < 0) {
                                                sleepTime = 0;

                                            } else if (sleepTime > frameInterval) {
                                                // With the rate never known, frameInterval is 0, so
                                                // this clamp makes the sleep 0.
                                                sleepTime = frameInterval;
                                            }

                                            try {
                                                Thread.sleep(sleepTime);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    } else {
                                        // Carries the excess to the next paced frame, e.g. 45 ms
                                        // gives an overrun of 13; it is subtracted and reset only
                                        // in the known-frame-rate branch.
                                        decodeOverrun = (int) oneFrameTime - 32;
                                    }
                                }

                                // Retries the size read while the found channel still has width 0.
                                if (this.avChannel != null && this.avChannel.mVideoWidth == 0) {
                                    this.initChannel();
                                }

                                System.gc(); //通知系统去gc,但也是建议
                                // The fifth argument true marks a successful decode.
                                if (this.videoMonitor.getmDecodeListener() != null) {
                                    this.videoMonitor.getmDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), true, false, avFrame.isIFrame(), false);
                                }
                                // A successful decode resets the output failure count.
                                numErrorOutputCount = 0;
                            } else {

                                // Any negative status, including try-again, format-changed and
                                // buffers-changed, is reported as a failed decode.
                                LogUtils.E(logTag, "AVChannel:" + videoMonitor.getmAVChannel() + ", 解码失败，outIndex = " + outIndex);

                                if (this.videoMonitor.getmDecodeListener() != null) {
                                    this.videoMonitor.getmDecodeListener().onDecodeResult(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, false, avFrame.isIFrame(), false);
                                }

                                if (this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().size() > 0) {
                                    for (int j = 0; j < this.videoMonitor
                                            .getmCamera().getmSimpleKYSDKListeners().size(); ++j) {
                                        if (j < this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().size()) {
                                            //IOTCamera 回调监听
                                            this.videoMonitor.getmCamera().getmSimpleKYSDKListeners().get(j).TK_UpdateDecodedSuccess(this.videoMonitor.getmCamera(), this.videoMonitor.getmAVChannel(), avFrame.isIFrame(), true, false);
                                        }
                                    }
                                }
                                // 获取输出buffer的格式
                                if (outIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    // Only try-again results count toward the fallback limit of
                                    // 15.
                                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        ++numErrorOutputCount;

                                        LogUtils.E(logTag, "AVChannel:" + videoMonitor.getmAVChannel() + ", outputErrorCount   " + numErrorOutputCount);
                                    }
                                } else if (this.mediaDecode.getmMediaCodec() != null) {
                                    MediaFormat format = this.mediaDecode.getmMediaCodec().getOutputFormat();
                                    int w = format.getInteger("width");
                                    int h = format.getInteger("height");
                                    // Crop bounds are inclusive: crop-left 0 and crop-right 1919
                                    // give width 1920; a padded height of 1088 with crop-top 0 and
                                    // crop-bottom 1079 gives 1080.
                                    if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                                        w = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
                                    }
                                    if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                                        h = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
                                    }

                                    this.videoMonitor.setVideoWidth(w);

                                    this.videoMonitor.setVideoHeight(h);

                                    // Copies the new size to the matching channel, as initChannel
                                    // does.
                                    if (this.videoMonitor.getmCamera() != null) {
                                        for (AVChannel channel : this.videoMonitor
                                                .getmCamera().getmAVChannels()) {
                                            if (channel.getChannel() == this.videoMonitor.getmAVChannel()) {
                                                channel.mVideoWidth = w;
                                                channel.mVideoHeight = h;
                                                break;
                                            }
                                        }
                                    }

                                    String maxSize = MediaCodecUtils.getSupportMax(this.videoMonitor.getmMimeType());
                                    if (maxSize != null) {
                                        // The limit is parsed as width and height around the first
                                        // "x", e.g. "1920x1080" gives 1920 and 1080.
                                        String maxW = maxSize.substring(0, maxSize.indexOf("x"));
                                        String maxH = maxSize.substring(maxSize.indexOf("x") + 1, maxSize.length());
                                        LogUtils.I("IOTCamera_MediaDecodeThread", " current " + this.videoMonitor.getVideoWidth() + "x" + this.videoMonitor.getVideoHeight() + " mMimeType " + this.videoMonitor.getmMimeType());
                                        LogUtils.I("IOTCamera_MediaDecodeThread", " Max " + maxW + "x" + maxH + " mMimeType " + this.videoMonitor.getmMimeType());
                                        // If either dimension exceeds the decoder's maximum,
                                        // software decoding is requested.
                                        if (Integer.parseInt(maxW) < this.videoMonitor.getVideoWidth() || Integer.parseInt(maxH) < this.videoMonitor.getVideoHeight()) {
                                            this.videoMonitor.mediaDecodeUnavailable();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        LogUtils.I("IOTCamera_MediaDecodeThread", "AVChannel:" + this.videoMonitor.getmAVChannel() + ",===stop DecodeThread===");
    }


    /**
     * Takes effect only at the next while check; a sleep or a dequeue in progress finishes first,
     * up to one second for the input wait.
     */
    public void stopThread() {
        this.running = false;
    }
}
