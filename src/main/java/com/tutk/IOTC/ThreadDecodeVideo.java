/*
 * Pulls encoded video frames off the channel's VideoFrameQueue on its own thread, decodes them
 * with an FFmpeg instance created in run(), and passes the results to the camera's listeners, the
 * channel's texture view surface and any active local recording. Each loop pass takes at most one
 * frame: it may drop P frames when the queue runs too far ahead of audio, joins codec-79 frames
 * split between JPEG start and end markers, decodes, reports and then sleeps to pace display. The
 * loop lasts while mRunning is true and the channel's threadDecVideo still refers to this thread.
 * stopThread() clears the flag and wakes the idle wait, after which run() tears down the recorder,
 * decoder and surface.
 */
package com.tutk.IOTC;

import android.view.Surface;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;
import com.tutk.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 解码视频的线程
 * Runs until stopThread() is called or the channel points threadDecVideo at another thread.
 * Frames come from the channel's VideoFrameQueue and go to the FFmpeg decoder, the listeners
 * and any local recording, with sleeps to pace playback.
 */
public class ThreadDecodeVideo extends Thread {
    private final String TAG = "Debug_ThreadDecodeVideo" + ThreadDecodeVideo.class.getSimpleName();
    /**
     * Callback modes passed to ffmpeg.openDecodeCallback and compared again per frame to choose
     * which buffer goes to the RGB listener.
     */
    public static final int CALL_BACK_NULL = 0;
    public static final int CALL_BACK_YUV = 1;
    public static final int CALL_BACK_RGB_8888 = 2;
    public static final int CALL_BACK_RGB_565 = 3;

    /**
     * Read both when the surface is set up and on every decoded frame, so a later setCallBackType
     * call changes the per-frame routing even if the decoder callback was opened with another
     * mode.
     */
    private int mCallBackType = CALL_BACK_NULL;

    /**
     * Used for the 4 ms idle wait when the queue is empty, and notified by stopThread so the loop
     * can exit without waiting out that timeout.
     */
    private final Object mWaitLock = new Object();
    /**
     * Volatile because stopThread writes it from another thread while run() reads it on every
     * pass.
     */
    private volatile boolean mRunning = true;
    private Camera.DropState mDropState = Camera.DropState.DEFAULT;

    private Camera mCamera = null;
    private AVChannel mAVChannel = null;
    //分包的JPEG帧（ffd8开头，ffd9结尾）拼成完整帧后再解码
    private byte[] mJpegData;
    /**
     * Running byte total of the buffered fragments, used to size the joined frame.
     */
    private int mFragmentSize;
    /**
     * Compared with the hex text of a frame's first two bytes; mJpegEndMarker is compared with its
     * last two.
     */
    private String mJpegStartMarker = "ffd8";
    private String mJpegEndMarker = "ffd9";
    /**
     * Fragments are kept in arrival order and copied into mJpegData in that order once the tail
     * arrives.
     */
    private List<byte[]> mFragments = new ArrayList<byte[]>();
    /**
     * True when the current codec-79 frame was not whole, so the decode step uses mJpegData
     * instead of the frame's own bytes.
     */
    private boolean mNeedReassemble;

    /**
     * 构造方法
     */
    public ThreadDecodeVideo(AVChannel av, Camera camera) {
        // Only stores the references; run() exits at once if camera is null.
        mAVChannel = av;
        mCamera = camera;
    }

    @Override
    public void run() {
        LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + ",===ThreadSoftwareDecodeVideo start=== " + mAVChannel.getChannel());
        if (mCamera == null) {
            LogUtils.E("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + "===ThreadSoftwareDecodeVideo mCamera==null exit===");
            return;
        }
        System.gc();
        Surface surface = null;
        // Milliseconds of slack between the one-second target and the buffered video, recomputed
        // per frame and also used to size the pacing sleep.
        int timeDiffCount = 0;
        // Milliseconds per frame at the reported rate; it keeps its last value when VideoAllFPS is
        // 0, and starts at 0.
        int adjustTime = 0;

        long startTime = 0;
        long stopTime = 0;

        //上一帧解码超出32ms的时间
        long decodeOverrun = 0;
        //上次重置帧率统计的时间
        long lastResetTime = 0;


        InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
        if (mCamera != null) {
            // Only the last listener in each list is kept for the YUV and RGB callbacks; earlier
            // entries are only logged.
            for (int i = 0; i < mCamera.getOnDecoderYuvListeners().size(); i++) {
                onDecoderYuvListener = mCamera.getOnDecoderYuvListeners().get(i);
                LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + "---软解 onDecoderYuvListener---" + onDecoderYuvListener);

            }
        }
        InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener = null;
        if (mCamera != null) {
            for (int i = 0; i < mCamera.getOnDecoderRgbListeners().size(); i++) {
                onDecoderRgbListener = mCamera.getOnDecoderRgbListeners().get(i);
                LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + "---软解 onDecoderRgbListener---" + onDecoderRgbListener);
            }
        }

        // Display and FPS counters start from zero for this thread.
        mCamera.setnDispFrmPreSec(0);
        mAVChannel.VideoFPS = 0;
        byte[] decodeYU12Data = null;

        // The decoder is not started here; it is started when the surface is first set up or when
        // the no-monitor flag is raised.
        FFmpeg ffmpeg = new FFmpeg();
        // Filled by each decodeOneFrame call and read back as width and height.
        int[] defaultVideoSize = new int[2];

        byte[] renderBuff = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss|SSS");
        sdf.setTimeZone(TimeZone.getDefault());
        // The identity check ends this loop once the channel starts a different decode thread,
        // even if stopThread was never called.
        while (mRunning && (this == mAVChannel.threadDecVideo)) {
            int frmSize = 0;
            int audioBuffTime = 0;
            int bufferCount = 0;
            int bufferTime = 0;
            // Buffered-video threshold in milliseconds above which P frames may be dropped.
            int alertBuffTimeS = 1500;
            int sleepTime = 0;

            if (mAVChannel != null && mAVChannel.VideoFrameQueue != null) {
                // Read before removeHead, so the count includes the frame about to be taken.
                bufferCount = mAVChannel.VideoFrameQueue.getCount();//缓存队列中的数据
            }

            if (bufferCount > 0) {
                AVFrame tempFrame = mAVChannel.VideoFrameQueue.removeHead();//取出数队列首写入的对象
                if (tempFrame != null) {
                    frmSize = tempFrame.getFrmSize();//获取帧数据的大小
                    if (mDropState == Camera.DropState.START) {
                        //丢弃其他帧，只解码I帧
                        boolean isIFrame = tempFrame.isIFrame();
                        if (!(isIFrame || tempFrame.getCodecId() == 79)) {
                            //软解码回调
                            if (mCamera.getOnDecodeListener() != null) {
                                mCamera.getOnDecodeListener().onDecodeResult(mCamera, mAVChannel.getChannel(),
                                        (int) tempFrame.getFrmNo(), tempFrame.getTimeStamp(), false, true, isIFrame,
                                        true);
                            }
                            if (mCamera.getSimpleOnDecodeListener() != null) {
                                mCamera.getSimpleOnDecodeListener().onDecodeResult(mCamera, mAVChannel.getChannel(),
                                        (int) tempFrame.getFrmNo(), tempFrame.getTimeStamp(), false, true, isIFrame,
                                        true);
                            }
                            continue;
                        }
                    }
                    if (mAVChannel != null) {
                        if (mAVChannel.VideoAllFPS != 0) {
                            // Integer division; for example 15 fps gives 66 ms and 20 fps gives 50
                            // ms.
                            adjustTime = 1000 / mAVChannel.VideoAllFPS;
                        }
                    }

                    bufferTime = bufferCount * adjustTime;//缓存总时间
                    if (mCamera.getmAudioTrack() != null) {
                        audioBuffTime = mCamera.getmAudioTrack().getAudioBuffTime();//音频缓存时间
                    }
                    // Example: 20 fps (adjustTime 50), 40 queued frames (bufferTime 2000) and 0 ms
                    // of audio give 1000 + 0 - 2000 - 50 = -1050.
                    timeDiffCount = 1000 + audioBuffTime - bufferTime - adjustTime;
                    //丢帧机制
                    if (timeDiffCount < 0 && !tempFrame.isIFrame() && bufferTime > alertBuffTimeS) {
                        mDropState = Camera.DropState.START;
                        LogUtils.I(TAG, "AVChannel:" + mAVChannel.getChannel() + " ,每帧同步时间小于0，并且是P帧，视频缓存总时间大于" + ((float) alertBuffTimeS / 1000) + "秒，就触发丢帧机制");
                        continue;
                    }
                    // Reached only by frames that are decoded, which ends any dropping in
                    // progress.
                    mDropState = Camera.DropState.DEFAULT;

                    // Rebuilds the decoder and surface only when the channel has a surface texture
                    // and reports a change; the flag is cleared first so this runs once per
                    // change.
                    if (mAVChannel.getmTextureView() != null && mAVChannel.getmTextureView().getSurfaceTexture() != null && mAVChannel.ismIsChanged()) {
                        mAVChannel.setmIsChanged(false);
                        // The old decoder is stopped before the old surface is released, and only
                        // when one was created earlier in this run.
                        if (surface != null) {
                            ffmpeg.stopVideoDecode();
                            surface.release();
                        }
                        ffmpeg.startVideoDecode(tempFrame.getCodecId());

                        LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + ",---开始解码--- CodecId:" + tempFrame.getCodecId());
                        surface = new Surface(mAVChannel.getmTextureView().getSurfaceTexture());
                        // YUV mode needs both a YUV listener and type YUV. With an RGB listener,
                        // 565 opens the callback without a surface, 8888 opens it and also draws
                        // to the surface, and any other type does neither. Otherwise frames go
                        // only to the surface.
                        if (onDecoderYuvListener != null && mCallBackType == CALL_BACK_YUV) {
                            ffmpeg.openDecodeCallback(CALL_BACK_YUV);
                        } else if (onDecoderRgbListener != null) {
                            if (mCallBackType == CALL_BACK_RGB_565) {
                                ffmpeg.openDecodeCallback(CALL_BACK_RGB_565);
                            } else if (mCallBackType == CALL_BACK_RGB_8888) {
                                ffmpeg.openDecodeCallback(CALL_BACK_RGB_8888);
                                ffmpeg.setSurface(surface);
                            }
                        } else {
                            ffmpeg.setSurface(surface);
                        }
                    }
                    // Starts the decoder with no surface when the camera asks for decoding without
                    // a monitor; the flag is cleared so this happens once per request.
                    if (mCamera.getNoMonitorFlag()) {
                        mCamera.setNoMonitorFlag(false);
                        ffmpeg.startVideoDecode(tempFrame.getCodecId());
                        ffmpeg.openDecodeCallback(mCallBackType);
                        LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + ",--开始解码 No Monitor--");
                    }
                    //JPEG分包拼接
                    if (tempFrame.getCodecId() == 79) {
                        String hexStr = StringUtils.bytesToHex(tempFrame.frmData);
                        // A frame shorter than two bytes yields empty head and end, matches
                        // neither marker, and is buffered as a middle fragment.
                        String head = hexStr.length() >= 4 ? hexStr.substring(0, 4) : "";
                        String end = hexStr.length() >= 4 ? hexStr.substring(hexStr.length() - 4) : "";
                        LogUtils.I("IOTCamera_ThreadDecodeVideo", "no = " + tempFrame.getFrmNo() + ", head = " + head + ", end = " + end + ", size = " + tempFrame.getFrmSize());
                        // A frame that both starts and ends with the markers is decoded directly.
                        if (mJpegStartMarker.equals(head) && mJpegEndMarker.equals(end)) {
                            //完整包
                            mNeedReassemble = false;
                        } else {
                            mNeedReassemble = true;
                            //判断是否是头包
                            if (mJpegStartMarker.equals(head)) {
                                //新的头包开始一帧，丢弃之前未收齐的分包
                                mFragments.clear();
                                mFragmentSize = 0;
                                // A head fragment is not decoded or reported; the loop moves on to
                                // the next queued frame.
                                mFragments.add(tempFrame.frmData);
                                mFragmentSize = mFragmentSize + tempFrame.frmData.length;
                                continue;
                            } else {
                                // A middle fragment is buffered too; only the tail triggers assembly.
                                mFragments.add(tempFrame.frmData);
                                mFragmentSize = mFragmentSize + tempFrame.frmData.length;
                                //判断是否是尾包
                                if (!mJpegEndMarker.equals(end)) {
                                    continue;
                                }
                                //拼包
                                if (mFragments.size() > 0 && mFragmentSize > 0) {
                                    mJpegData = new byte[mFragmentSize];
                                    int destPos = 0;
                                    for (int i = 0; i < mFragments.size(); i++) {
                                        byte[] fragm = mFragments.get(i);
                                        System.arraycopy(fragm, 0, mJpegData, destPos, fragm.length);
                                        destPos += fragm.length;
                                    }
                                }
                            }
                        }
                    }
                    // Frames with a size of 0 skip decoding, listeners, pacing and recording.
                    if (frmSize > 0) {
                        startTime = System.currentTimeMillis();//解码开始时间
                        if (mNeedReassemble && mJpegData != null && mJpegData.length > 0) {
                            decodeYU12Data = ffmpeg.decodeOneFrame(mJpegData,
                                    mJpegData.length, defaultVideoSize);
                            // The fragment state is cleared only after the joined frame is
                            // decoded, ready for the next head.
                            mFragments.clear();
                            mJpegData = null;
                            mFragmentSize = 0;
                        } else {
                            decodeYU12Data = ffmpeg.decodeOneFrame(tempFrame.frmData,
                                    tempFrame.frmData.length, defaultVideoSize);
                        }
                        // A width of 0 after decoding is treated as a failed decode below.
                        mAVChannel.mVideoWidth = defaultVideoSize[0];
                        mAVChannel.mVideoHeight = defaultVideoSize[1];

                        // The fourth argument reports success as a width greater than 0; the fifth
                        // marks the frame as not dropped.
                        if (mCamera.getOnDecodeListener() != null) {
                            mCamera.getOnDecodeListener().onDecodeResult(mCamera, mAVChannel.getChannel(),
                                    (int) tempFrame.getFrmNo(), tempFrame.getTimeStamp(), mAVChannel.mVideoWidth > 0,
                                    false, tempFrame.isIFrame(), true);
                        }
                        if (mCamera.getSimpleOnDecodeListener() != null) {
                            mCamera.getSimpleOnDecodeListener().onDecodeResult(mCamera, mAVChannel.getChannel(),
                                    (int) tempFrame.getFrmNo(), tempFrame.getTimeStamp(), mAVChannel.mVideoWidth > 0,
                                    false, tempFrame.isIFrame(), true);
                        }
                        LogUtils.I(TAG, "AVChannel:" + mAVChannel.getChannel() + ",解码宽 = " + mAVChannel.mVideoWidth + ", " +
                                "高 = " + mAVChannel.mVideoHeight + ", codeId = " + tempFrame.getCodecId() + ", UID = " + mCamera.getmDevUID());
                        if (mAVChannel.mVideoWidth > 0 && mAVChannel.mVideoHeight > 0) {
                            // renderBuff is fetched only in the modes that may hand it on, since
                            // the RGB8888 callback sends renderBuff instead of the decoded data.
                            if (mCallBackType == CALL_BACK_NULL || mCallBackType == CALL_BACK_RGB_8888) {
                                //回调RGB的时候，需要使用renderBuff
                                renderBuff = ffmpeg.renderFrame(null, null, null, 0, 0, true);
                            } else {
                                renderBuff = null;
                            }
                            //抓图
                            if (mAVChannel.isSnapshot) {
                                // The snapshot flag is cleared only inside this branch, so with no
                                // snapshot handler it stays set and is checked again on the next
                                // frame.
                                if (mAVChannel.mIHardSnapshot != null) {
                                    // The listeners are told only when the save succeeds, but the
                                    // request is cleared either way.
                                    boolean saved = mAVChannel.mIHardSnapshot.hardSnapshot(mAVChannel.snapPath, 1200000L, mAVChannel.mVideoWidth, mAVChannel.mVideoHeight);
                                    LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + ",软解截图  getSimpleCameraListener:" + (mCamera.getSimpleCameraListener() == null) + "    OnSnapshotComplete()   b:"
                                            + saved + ",   mVideoWith:" + mAVChannel.mVideoWidth + "    mVideoHeight:" + mAVChannel.mVideoHeight);
                                    if (saved) {


                                        if (mCamera.getmCameraListener() != null) {
                                            mCamera.getmCameraListener().OnSnapshotComplete();
                                        }
                                        if (mCamera.getSimpleCameraListener() != null) {
                                            mCamera.getSimpleCameraListener().OnSnapshotComplete();
                                        }
                                    }
                                    mAVChannel.isSnapshot = false;
                                }
                            }
                            if (tempFrame != null) {
                                stopTime = System.currentTimeMillis();//解码结束时间
                                long decodeTime = stopTime - startTime;//解码一帧时间
                                // Only frames decoded within 32 ms sleep. Example: timeDiffCount
                                // 950, 20 fps, decodeTime 10 and decodeOverrun 5 give 950/20 - 10 - 5 =
                                // 32, kept within 0..adjustTime (50).
                                if (decodeTime <= 32) {
                                    // No sleep happens when the slack is 0 or less, so a backlog
                                    // is worked off as fast as decoding allows.
                                    if (timeDiffCount > 0) {
                                        if (mAVChannel.VideoAllFPS == 0) {
                                            // With no frame rate known, adjustTime is usually 0,
                                            // so the clamp below cuts this sleep to 0.
                                            sleepTime = timeDiffCount - (int) decodeTime;
                                        } else {
                                            sleepTime = timeDiffCount / mAVChannel.VideoAllFPS - (int) decodeTime - (int)
                                                    decodeOverrun;
                                            // The carried overrun is charged to one frame only and
                                            // then cleared.
                                            decodeOverrun = 0;
                                        }
                                        if (sleepTime < 0) {
                                            sleepTime = 0;
                                        } else if (sleepTime > adjustTime) {
                                            sleepTime = adjustTime;
                                        }
                                        try {
                                            sleep(sleepTime);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    //如果这帧的解码时间大于32ms,记录到下一帧延时中
                                    decodeOverrun = decodeTime - 32;
                                }
                            }
                            // Counted only for frames that decoded to a non-zero size.
                            mAVChannel.VideoFPS++;
                            mCamera.setnFlowTotalFPSCount((mCamera.getnFlowTotalFPSCount() + 1));
                            mCamera.setnDispFrmPreSec((mCamera.getnDispFrmPreSec() + 1));
                            // Each listener list is walked while holding that list as the lock.
                            synchronized (mCamera.getmIOTCListeners()) {
                                for (int i = 0; i < mCamera.getmIOTCListeners().size(); i++) {
                                    InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
                                    listener.receiveFrameData(mCamera, mAVChannel.getChannel(), mAVChannel.mVideoWidth, mAVChannel.mVideoHeight,
                                            tempFrame.isIFrame());
                                }
                            }
                            synchronized (mCamera.getSimpleIRegisterIOTCListeners()) {
                                for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                                    InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
                                    listener.receiveFrameData(mCamera, mAVChannel.getChannel(), mAVChannel.mVideoWidth, mAVChannel.mVideoHeight,
                                            tempFrame.isIFrame());
                                }
                            }
                            //视频编码数据回调(h264,h265)
                            synchronized (mCamera.getmVideoDataListeners()) {
                                for (int i = 0; i < mCamera.getmVideoDataListeners().size(); i++) {
                                    InterfaceCtrl.IRegisterVideoDataListener listener = mCamera.getmVideoDataListeners().get(i);
                                    // Video data listeners get both the encoded frame bytes and
                                    // the decoded buffer.
                                    listener.onReceiveVideoData(mCamera, mAVChannel.getChannel(), tempFrame.frmData, decodeYU12Data, tempFrame.getTimeStamp(), tempFrame.isIFrame());
                                }
                            }
                            synchronized (mCamera.getSimpleIRegisterVideoDataListeners()) {
                                for (int i = 0; i < mCamera.getSimpleIRegisterVideoDataListeners().size(); i++) {
                                    InterfaceCtrl.SimpleIRegisterVideoDataListener listener = mCamera.getSimpleIRegisterVideoDataListeners().get(i);
                                    listener.onReceiveVideoData(mCamera, mAVChannel.getChannel(), tempFrame.frmData, decodeYU12Data, tempFrame.getTimeStamp(), tempFrame.isIFrame());
                                }
                            }
                            if (mCamera.getmSimpleKYSDKListeners().size() > 0) {
                                for (int i = 0; i < mCamera.getmSimpleKYSDKListeners().size(); i++) {
                                    InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener = mCamera.getmSimpleKYSDKListeners().get(i);
                                    // The last argument true reports a successful decode; the
                                    // failure branch below passes false.
                                    simpleKYSDKListener.TK_UpdateDecodedSuccess(mCamera, mAVChannel.getChannel(), tempFrame.isIFrame(), false, true);
                                }

                            }
                            //回调YUV
                            if (onDecoderYuvListener != null) {
                                // YUV listeners receive decodeYU12Data in every callback mode.
                                onDecoderYuvListener.outputDecodeVideoYUVData(mCamera, decodeYU12Data, mAVChannel.mVideoWidth, mAVChannel.mVideoHeight,
                                        tempFrame.getTimeStamp(), mAVChannel.getChannel());
                            }
                            //回调RGB
                            if (onDecoderRgbListener != null) {
                                // RGB565 listeners receive decodeYU12Data, while RGB8888 listeners
                                // receive renderBuff; other modes send nothing.
                                if (mCallBackType == CALL_BACK_RGB_565) {
                                    //回调RGB565
                                    onDecoderRgbListener.outputDecodeVideoRGBData(mCamera, decodeYU12Data, mAVChannel.mVideoWidth, mAVChannel.mVideoHeight,
                                            tempFrame.getTimeStamp(), mAVChannel.getChannel(), true);
                                } else if (mCallBackType == CALL_BACK_RGB_8888) {
                                    //回调RGB8888
                                    //使用renderBuff回调
                                    onDecoderRgbListener.outputDecodeVideoRGBData(mCamera, renderBuff, mAVChannel.mVideoWidth, mAVChannel.mVideoHeight,
                                            tempFrame.getTimeStamp(), mAVChannel.getChannel(), true);

                                }
                            }


                            long now = System.currentTimeMillis();
                            // The per-second counters are zeroed once every second. Since
                            // lastResetTime starts at 0, the first decoded frame also resets them.
                            if (now - lastResetTime > 1000) {
                                // Both per-second counters are zeroed together, so each reflects
                                // at most about one second of frames.
                                mCamera.setnRecvFrmPreSec(0);
                                mCamera.setnDispFrmPreSec(0);

                                lastResetTime = now;
                            }

                        } else {
                            // A decode that gives no size is reported as a failure, with no
                            // counters, callbacks or pacing.
                            if (mCamera.getmSimpleKYSDKListeners().size() > 0) {
                                for (int i = 0; i < mCamera.getmSimpleKYSDKListeners().size(); i++) {
                                    InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener = mCamera.getmSimpleKYSDKListeners().get(i);
                                    simpleKYSDKListener.TK_UpdateDecodedSuccess(mCamera, mAVChannel.getChannel(), tempFrame.isIFrame(), false, false);
                                }

                            }

                        }
                        // Recording runs for every frame of non-zero size, whether or not the
                        // decode gave a size.
                        LocalRecording recording = mCamera.getmLocalRecording(mAVChannel.getChannel());
                        if (recording != null && recording.isRecording()) {
                            // For these codecs the decoded frames are re-encoded; frames of any
                            // other codec are recorded as received.
                            if (tempFrame.getCodecId() == 79 || tempFrame.getCodecId() == 76 || tempFrame.getCodecId() == 81 || tempFrame.getCodecId() == 82) {

                                // The first frame after recording starts only sets up the encoder
                                // and is not recorded itself.
                                if (!recording.isInitEncode()) {
                                    recording.setInitEncode(ffmpeg.isStratRecorder(true));
                                } else {
                                    if (decodeYU12Data != null) {
                                        // Codec-79 frames are always recorded as key frames.
                                        if (tempFrame.getCodecId() == 79) {
                                            //不管是否为I帧都按I帧录制
                                            recording.recordVideoFrame(decodeYU12Data, decodeYU12Data.length, true);
                                        } else {
                                            recording.recordVideoFrame(decodeYU12Data, decodeYU12Data.length, tempFrame.isIFrame());
                                        }
                                    }
                                }

                            } else {
                                // Uses frmSize, the tail's own size for a joined frame, with the
                                // tail's bytes.
                                recording.recordVideoFrame(tempFrame.frmData, frmSize, tempFrame.isIFrame());
                            }
                        } else if (recording != null && (tempFrame.getCodecId() == 79 || tempFrame.getCodecId() == 76 || tempFrame.getCodecId() == 81 || tempFrame.getCodecId() == 82)) {
                            // Once recording has stopped, the encoder is shut down and the init
                            // flag is set to the negation of that call's result.
                            if (recording.isInitEncode()) {
                                recording.setInitEncode(!ffmpeg.isStratRecorder(false));
                            }
                        }
                    }
                }
                // Releases the frame's data reference once the frame is handled. Frames skipped
                // with continue do not pass through here.
                if (tempFrame != null) {
                    tempFrame.frmData = null;
                    tempFrame = null;
                }


            } else {
                if (mDropState == Camera.DropState.READY) {
                    mDropState = Camera.DropState.START;
                }
                // Short timed wait so new frames are picked up within about 4 ms; stopThread can
                // cut it short.
                try {
                    synchronized (mWaitLock) {
                        mWaitLock.wait(4);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Teardown order: clear the recorder init flag, stop encoding, stop decoding, then release
        // the surface, before detaching the view and zeroing the size.
        LocalRecording recording = mCamera.getmLocalRecording(mAVChannel.getChannel());
        // Clearing the flag means a later recording sets up the encoder again on its first frame.
        if (recording != null) {
            if (recording.isInitEncode()) {
                recording.setInitEncode(false);
            }
        }
        //停止编码
        ffmpeg.isStratRecorder(false);
        //释放解码缓冲区
        ffmpeg.stopVideoDecode();
        // Null when no surface was ever created in this run.
        if (surface != null) {
            surface.release();
        }
        // Detaching the view means a following decode thread creates its surface only after a view
        // is set on the channel again.
        mAVChannel.setmTextureView(null);
        mAVChannel.mVideoWidth = 0;
        mAVChannel.mVideoHeight = 0;
        System.gc();
        LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + mAVChannel.getChannel() + ",===ThreadSoftwareDecodeVideo exit=== " + mAVChannel.getChannel());
    }

    /**
     * Takes one of the CALL_BACK_ constants. It affects surface setup only when the next surface
     * is built, but affects per-frame routing at once.
     */
    public void setCallBackType(int callBackType) {
        mCallBackType = callBackType;
    }

    /**
     * The notify wakes an idle wait at once; a thread that is decoding or sleeping sees the
     * cleared flag at the next loop check.
     */
    public void stopThread() {
        mRunning = false;
        synchronized (mWaitLock) {
            mWaitLock.notify();
        }
    }

}
