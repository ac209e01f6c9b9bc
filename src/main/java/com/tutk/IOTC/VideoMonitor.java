/*
 * Shows one camera channel's live video in a TextureView and saves snapshots of it. Attaching a
 * camera registers a frame listener. Hardware-path frames for the bound channel are queued in
 * mFrmList, and the first one after each reset picks a MIME type from the codec id and starts a
 * MediaDecodeThread over a MediaDecode bound to this view's Surface. Software-path callbacks only
 * set state flags and report readiness. The camera gets this view only once the surface is
 * available and a camera is attached, and whichever of the two happens second makes the hand-over;
 * surface destruction or detaching tears the decoder down and re-arms needDecodeInit. Separate
 * paths render or encode raw YUV420p frames through FFmpeg objects, and snapshots copy the view's
 * bitmap to a JPEG whose quality is lowered in steps toward a byte target.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class VideoMonitor extends TextureView {

    /**
     * -1 means no channel is bound; TK_attachCamera sets it, TK_deattachCamera resets it, and
     * incoming hardware frames are matched against it.
     */
    private int avChannel = -1;
    private Camera camera;

    /**
     * Decoded video size, set through setVideoWidth/setVideoHeight; the hardware-path snapshot
     * check refuses to run while either is 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * When true, the next hardware frame for this channel builds the decoder; raised on surface
     * availability, on YUV attach and by every mediaDecodeUnInit, and cleared just before
     * mediaDecodeInit.
     */
    private boolean needDecodeInit = false;
    private boolean startDecode = false; //true 已经开始解码
    private boolean surfaceDestroyed = false;//true surface销毁
    /**
     * Set true by each software-frame callback and false whenever the hardware decoder is set up;
     * it selects which precondition saveImage applies.
     */
    private boolean runSoftwareDecode = false;//true 运行在软解条件中
    private boolean ptz = true;//ptz true  数字变焦  false 电子缩放图片
    private Surface surface;

    /**
     * Queue of hardware-path frames; addLast and removeHeadList lock this view, the same monitor
     * that mediaDecodeInit and mediaDecodeUnInit hold when they clear it.
     */
    public volatile LinkedList<AVFrame> mFrmList = new LinkedList<>();
    /**
     * Passed to MediaDecode.init; chosen again at each decoder setup from the codec id.
     */
    private String mimeType = "video/avc";
    private MediaDecode mediaDecode = null;
    private InterfaceCtrl.OnDecodeListener decodeListener = null;
    private InterfaceCtrl.SimpleMonitorListener monitorListener = null;
    private ViewMonitorListener touchListener = null;
    private MediaDecodeThread decodeThread = null;

    /*自定义YUV渲染*/
    private FFmpeg yuvRenderer = null;
    /**
     * Planes of the most recent frame split by splitYuv420p, reallocated on every split and shared
     * by the YUV render and encode paths.
     */
    private byte[] yuvY;
    private byte[] yuvU;
    private byte[] yuvV;

    /*YUV编码为H264（用于本地录像）*/
    private FFmpeg yuvEncoder = null;

    /**
     * Receives yuvEncoder output and appends it to this channel's local recording only while that
     * recording exists and is running; any other output is dropped.
     */
    private FFmpeg.OnEncodeListener encodeListener = new FFmpeg.OnEncodeListener() {
        @Override
        public void onVideoEncodeCallback(byte[] videoOutput, int pts, int size, boolean keyFlag, long stamp) {
            if (camera.getmLocalRecording(avChannel) != null && camera.getmLocalRecording(avChannel).isRecording()) {
                //将编码后的视频帧写入的文件中
                camera.getmLocalRecording(avChannel).recordVideoFrame(videoOutput, videoOutput.length, keyFlag);
            }
        }

        @Override
        public void onVideoEncodeUnSupport() {

        }
    };

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the view; used for the delayed restart in mediaDecodeUnavailable.
     */
    private Handler handler = new Handler();

    /**
     * 侦听 TextureView 相关的生命周期回调
     */
    private SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            LogUtils.I("VideoMonitor", "surfaceCreated  isAttachCamera:" + attachedToCamera +
                    "  isViewAvailable:" + viewAvailable + "  mAVChannel:" + avChannel);
            VideoMonitor.this.viewAvailable = true;
            // The new Surface wraps the fresh SurfaceTexture, and needDecodeInit is raised so the
            // next hardware frame builds a decoder on it; surfaceDestroyed is cleared because
            // mediaDecodeInit refuses to run while it is set.
            surface = new Surface(VideoMonitor.this.getSurfaceTexture());
            needDecodeInit = true;
            surfaceDestroyed = false;
            LogUtils.I("VideoMonitor", "1 - isViewAvailable = " + viewAvailable +
                    ", isAttachCamera = " + attachedToCamera +
                    ", mCamera = " + camera);
            // One side of the hand-over: if the camera is already attached the view is given to it
            // here, otherwise TK_attachCamera does it once the camera arrives.
            if (viewAvailable && attachedToCamera && camera != null) {
                camera.setTextureView(VideoMonitor.this, avChannel);// 设置 TextureView
                LogUtils.I("VideoMonitor", "1 - 设置TextureView");
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            LogUtils.I("VideoMonitor", "surfaceDestroyed  mAVChannel:" + avChannel);
            // The decoder is torn down first, so the decode thread has stopped or its join has
            // timed out before the Surface it was given is released.
            mediaDecodeUnInit();
            if (surface != null) {
                surface.release();
            }
            // Set after teardown so that a frame arriving now cannot start a new decoder on the
            // released surface.
            VideoMonitor.this.surfaceDestroyed = true;
            return false;
        }


        /*TextureView的SurfaceTexture缓冲大小发生变化时会回调这个接口*/
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            LogUtils.I("VideoMonitor", "onSurfaceTextureSizeChanged   width:" + width
                    + "  height:" + height + "  mAVChannel:" + avChannel);
            // The new buffer size becomes the view-side rectangle of the aspect fit.
            updateSourceSize(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };


    /**
     * resolutionWidth/Height hold the video resolution from setResolutionWidth/Height,
     * sourceWidth/Height the view buffer size from updateSourceSize; the aspect fit runs only when
     * all four are nonzero.
     */
    private int resolutionWidth = 0;
    private int resolutionHeight = 0;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    private Context context;

    /**
     * Hand-over flags: the camera receives this view only when both are true, and each side checks
     * the other when it becomes true.
     */
    private boolean attachedToCamera = false;
    private boolean viewAvailable = false;


    /**
     * Last YUV listener found by TK_attachCameraWithYUV; that attach proceeds only if it is
     * non-null.
     */
    private InterfaceCtrl.OnDecoderYuvListener yuvListener = null;


    public VideoMonitor(Context context) {
        super(context);
        initView(context);
    }

    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /*按视频分辨率等比适配显示*/
    private class AspectFitRunnable implements Runnable {

        @Override
        public void run() {
            // Maps the view rectangle onto a video-sized rectangle with the same center, then
            // shrinks both axes by the smaller view/video ratio so the video keeps its aspect and
            // fits inside. Example: with a 1080x1920 view and 1920x1080 video, FILL scales x by
            // 1.778 and y by 0.5625, and min(0.5625, 1.778) = 0.5625. The final scales are 1.0 and
            // 0.316, so the picture is 1080x607.5 and centered, a 16:9 letterbox.
            if (sourceWidth != 0 && sourceHeight != 0 && resolutionWidth != 0 && resolutionHeight != 0) {
                Matrix matrix = touchListener.getMatrix();//此类拥有控制图像的功能
                RectF source = new RectF(0, 0, sourceWidth, sourceHeight);
                float sourceX = source.centerX();
                float sourceY = source.centerY();
                RectF dst = new RectF(0, 0, resolutionWidth, resolutionHeight);
                dst.offset(sourceX - dst.centerX(), sourceY - dst.centerY());
                // setRectToRect replaces whatever the matrix from the touch listener held before.
                matrix.setRectToRect(source, dst, Matrix.ScaleToFit.FILL);
                float scaleX = (float) sourceWidth / (float) resolutionWidth;
                float scaleY = (float) sourceHeight / (float) resolutionHeight;
                scaleX = scaleY = Math.min(scaleX, scaleY);
                matrix.postScale(scaleX, scaleY, sourceX, sourceY);
                setTransform(matrix);
            }
        }
    }


    /**
     * Registers a file that is already written in the external images table by path, with a JPEG
     * MIME type; without a context nothing is inserted.
     */
    private void saveToGallery(String path) {
        if (context == null) {
            return;
        }
        // 把文件插入到系统图库
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // 保存图片
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * 更新视图大小 以便矩阵变换
     * @param resolutionWidth
     * @param resolutionHeight
     */
    private void updateSourceSize(int resolutionWidth, int resolutionHeight) {
        // The arguments are the view buffer size despite their names. The refit is posted to the
        // UI queue only when the video resolution is already known, and setting the resolution
        // later does not post one by itself.
        sourceWidth = resolutionWidth;
        sourceHeight = resolutionHeight;
        if (this.resolutionWidth != 0 && this.resolutionHeight != 0) {
            post(new AspectFitRunnable());
        }
    }


    /**
     * Shared by both constructors; the touch listener receives this view, and mediaDecode exists
     * from the start, so mediaDecodeInit and mediaDecodeUnInit can always call it.
     */
    private void initView(Context context) {
        this.context = context;
        touchListener = new ViewMonitorListener(context, this);
        setOnTouchListener(touchListener);
        setSurfaceTextureListener(surfaceTextureListener);
        mediaDecode = new MediaDecode();
    }

    /**
     * 是否软解
     *
     * @return
     */
    public boolean isRunSoftwareDecode() {
        return runSoftwareDecode;
    }

    public boolean isStartDecode() {
        return startDecode;
    }

    /**
     * 初始化解码器
     */
    private synchronized void mediaDecodeInit() {
        // Synchronized with mediaDecodeUnInit and the queue methods; returns without starting a
        // thread when the surface is gone.
        if (isSurfaceDestroyed()) return;   //surface 销毁了
        LogUtils.I("VideoMonitor", "[mediaDecodeInit]");
        InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
        InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener = null;
        if (camera != null) {
            // Each loop ends holding the last entry of its list, so only the last registered
            // listener counts.
            for (int i = 0; i < camera.getOnDecoderYuvListeners().size(); i++) {
                onDecoderYuvListener = camera.getOnDecoderYuvListeners().get(i);
                LogUtils.I("VideoMonitor", "---硬解 onDecoderYuvListener---" + onDecoderYuvListener);
            }
        }

        if (camera != null) {
            for (int i = 0; i < camera.getOnDecoderRgbListeners().size(); i++) {
                onDecoderRgbListener = camera.getOnDecoderRgbListeners().get(i);
                LogUtils.I("VideoMonitor", "---硬解 onDecoderRgbListener---" + onDecoderRgbListener);
            }
        }


        // An RGB listener takes precedence over a YUV one. The YUV case passes true as the first
        // flag, the RGB case as the second, and with neither listener both flags are false.
        if (onDecoderRgbListener != null) {
            mediaDecode.init(this.mimeType, surface, false, true, this);
        } else if (onDecoderYuvListener != null) {
            mediaDecode.init(this.mimeType, surface, true, false, this);
        } else {
            mediaDecode.init(this.mimeType, surface, false, false, this);
        }


        // Frames queued before this decoder existed are dropped, so the new thread starts with the
        // frames that follow.
        if (mFrmList != null) {
            mFrmList.clear();//清除缓冲
        }
        decodeThread = new MediaDecodeThread(this, mediaDecode);
        decodeThread.start();//开始解码线程
        runSoftwareDecode = false;//设为硬解
    }

    /*拆分YUV*/
    private void splitYuv420p(byte[] yuvData, int width, int height) {
        // Splits planar YUV420p: a full-size Y plane, then quarter-size U and V planes. Example:
        // for 640x480, ySize is 307200 and uvSize 76800, U starts at 307200 and V at 384000,
        // 460800 bytes in all.
        int ySize = width * height;
        int uvSize = ySize / 4;

        // New arrays on each call; yuvData must hold at least width*height*3/2 bytes or arraycopy
        // throws.
        yuvY = new byte[width * height];
        yuvU = new byte[width * height / 4];
        yuvV = new byte[width * height / 4];

        System.arraycopy(yuvData, 0, yuvY, 0, ySize);
        System.arraycopy(yuvData, ySize, yuvU, 0, uvSize);
        System.arraycopy(yuvData, ySize + uvSize, yuvV, 0, uvSize);

    }

    /**
     * YUV编码为H264
     *
     * @param yuvdata
     * @param width
     * @param height
     */
    protected void TK_YUVTo264(byte[] yuvdata, int width, int height) {
        // Frames with no data or a non-positive size are ignored.
        if (yuvdata == null || width <= 0 || height <= 0) {
            return;
        }

        // The first valid frame only creates the encoder with that frame's size and attaches a new
        // Surface over this view's SurfaceTexture; that frame is neither encoded nor drawn. Later
        // frames reuse this encoder whatever their size.
        if (yuvEncoder == null) {
            yuvEncoder = new FFmpeg();
            yuvEncoder.setOnEncodeListener(encodeListener);
            yuvEncoder.startEncodeVideo(0, width, height, 10, width * height * 3, 2);
            yuvEncoder.initDecodeVideo(0);
            Surface decodeSurface = new Surface(VideoMonitor.this.getSurfaceTexture());
            yuvEncoder.setSurface(decodeSurface);
        } else {
            // Each later frame is split into planes and encoded, with the output going to
            // encodeListener, and is also drawn to the view.
            splitYuv420p(yuvdata, width, height);
            yuvEncoder.encodeOneVideo(yuvY, yuvU, yuvV);
            if (yuvY != null && yuvU != null && yuvV != null && yuvEncoder != null) {
                yuvEncoder.renderFrame(yuvY, yuvU, yuvV, width, height, false);
            }
        }
    }


    /**
     * 绑定相机
     *
     * @param camera
     * @param position
     */
    public void TK_attachCamera(Camera camera, int position) {
        // camera must not be null, as it is dereferenced right away. The call registers the frame
        // listener and this channel's snapshot callback, and adopts the camera's simple decode
        // listener if it has one. It completes the hand-over if the surface is already available.
        avChannel = position;
        this.camera = camera;
        camera.TK_registerIOTCListener(iotcListener);
        camera.registerHardSnapshot(hardSnapshotCallback, avChannel);
        if (camera.getSimpleOnDecodeListener() != null) {
            setmDecodeListener(camera.getSimpleOnDecodeListener());
        }
        attachedToCamera = true;
        LogUtils.I("VideoMonitor", "2 - isViewAvailable = " + viewAvailable +
                ", isAttachCamera = " + attachedToCamera +
                ", mCamera = " + camera);
        if (viewAvailable && attachedToCamera) {
            camera.setTextureView(this, position);// 设置 TextureView
            LogUtils.I("VideoMonitor", "2 - 设置TextureView");
        }
        if (touchListener != null) {
            touchListener.setCamera(camera, position);
        }
    }


    /**
     * yuv渲染
     *
     * @param camera
     */
    public void TK_attachCameraWithYUV(Camera camera, int position) {
        // Unlike TK_attachCamera, this hands the view over without waiting for the surface,
        // registers no snapshot callback and leaves attachedToCamera false. It goes ahead only
        // when the camera has a YUV listener, taking the last one in the list.
        if (camera != null) {
            for (int i = 0; i < camera.getOnDecoderYuvListeners().size(); i++) {
                yuvListener = camera.getOnDecoderYuvListeners().get(i);
                LogUtils.I("VideoMonitor", "---[TK_attachCameraWithYUV]-onDecoderYuvListener---" + yuvListener);
            }
            if (yuvListener != null) {
                needDecodeInit = true;
                avChannel = position;
                this.camera = camera;
                camera.TK_registerIOTCListener(iotcListener);
                camera.setTextureView(this, position);// 设置 TextureView
                LogUtils.I("VideoMonitor", "3 - 设置TextureView");
            } else {
                LogUtils.E("VideoMonitor", "3 - 设置TextureView失败, onDecoderYuvListener null");
            }
        } else {
            LogUtils.E("VideoMonitor", "3 - 设置TextureView失败, camera null");
        }
    }

    /**
     * 硬件快照
     */
    private IHardSnapshot hardSnapshotCallback = new IHardSnapshot() {

        // Both overloads delegate to saveImage; the four-argument form always adds the file to the
        // gallery, the five-argument form only when savePhoto is true.
        @Override
        public boolean hardSnapshot(String fileName, long size, int width, int height) {
            return VideoMonitor.this.saveImage(fileName, size, width, height);
        }

        @Override
        public boolean hardSnapshot(String fileName, long size, int width, int height, boolean savePhoto) {
            return VideoMonitor.this.saveImage(fileName, size, width, height, savePhoto);
        }
    };

    /**
     * Unregisters with the old channel number before avChannel is reset, then stops the decoder;
     * mediaDecodeUnInit re-arms needDecodeInit for the next attach.
     */
    public void TK_deattachCamera() {
        if (camera != null) {
            camera.TK_unregisterIOTCListener(iotcListener);
            camera.unregisterHardSnapshot(avChannel);
        }
        avChannel = -1;
        mediaDecodeUnInit();
    }


    /**
     * 渲染YUV
     *
     * @param yuvdata
     * @param width
     * @param height
     */
    public void TK_displayYUV420pData(byte[] yuvdata, int width, int height) {
        if (yuvdata == null || width <= 0 || height <= 0) {
            return;
        }
        LogUtils.I("VideoMonitor", "---渲染YUV数据---");
        // Same first-call pattern as TK_YUVTo264: the first valid frame creates the renderer and
        // its Surface and is not drawn, and later frames are split and rendered without encoding.
        if (yuvRenderer == null) {
            yuvRenderer = new FFmpeg();
            yuvRenderer.initDecodeVideo(0);
            Surface decodeSurface = new Surface(VideoMonitor.this.getSurfaceTexture());
            yuvRenderer.setSurface(decodeSurface);

        } else {
            if (yuvdata == null || width <= 0 || height <= 0) {
                return;
            }

            splitYuv420p(yuvdata, width, height);
            if (yuvY != null && yuvU != null && yuvV != null && yuvRenderer != null) {
                yuvRenderer.renderFrame(yuvY, yuvU, yuvV, width, height, false);
            }
        }
    }


    /**
     * 轻量级的监听器
     *
     * @param monitorListener
     */
    public void TK_setMonitorListener(InterfaceCtrl.SimpleMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    /**
     * 添加视频帧
     *
     * @param frm
     */
    protected synchronized void addLast(AVFrame frm) {
        // Producer side of the frame queue, called from the hardware-frame callback.
        mFrmList.addLast(frm);
    }

    /**
     * 得到 PTZ
     *
     * @return
     */
    protected boolean getPTZ() {
        return ptz;
    }

    /**
     * 用于我们被 通知 视频相关事件
     * 目前仅仅用于 第一帧来
     *
     * @return
     */
    protected InterfaceCtrl.SimpleMonitorListener getSimpleMonitorListener() {
        return monitorListener;
    }

    /**
     * 得到视频高
     *
     * @return
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * 得到视频宽
     *
     * @return
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * 得到视频频道
     *
     * @return
     */
    protected int getmAVChannel() {
        return avChannel;
    }

    /**
     * 得到相机
     *
     * @return
     */
    protected Camera getmCamera() {
        return camera;
    }

    /**
     * 得到解码监听器
     *
     * @return
     */
    protected InterfaceCtrl.OnDecodeListener getmDecodeListener() {
        return decodeListener;
    }

    /**
     * 得到M 帧列表
     *
     * @return
     */
    protected LinkedList<AVFrame> getmFrmList() {
        // Returns the live queue, not a copy; the lock taken by addLast and removeHeadList is this
        // view, not the list.
        return mFrmList;
    }

    /**
     * 得到M mime 类型
     *
     * @return
     */
    protected String getmMimeType() {
        return mimeType;
    }

    /**
     * 是否surface 销毁
     *
     * @return
     */
    public boolean isSurfaceDestroyed() {
        return surfaceDestroyed;
    }


    /**
     * 解码UnInit
     */
    protected synchronized void mediaDecodeUnInit() {
        // Asks the thread to stop and waits at most 500 ms; if it has not ended by then, teardown
        // goes on anyway and the reference is dropped.
        if (decodeThread != null) {
            decodeThread.stopThread();
            try {
                decodeThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decodeThread = null;
        }
        // Clearing monitorReady lets the next software frame report readiness again,
        // needDecodeInit makes the next matching hardware frame rebuild the decoder, and emptying
        // the queue keeps any frame from outliving its decoder.
        monitorReady = false;
        mediaDecode.unInit();
        needDecodeInit = true;
        mFrmList.clear();
    }

    /**
     * 硬件不支持解码
     */
    protected void mediaDecodeUnavailable() {
        // Does nothing unless a camera and channel are bound. Otherwise it stops the stream and
        // tears the decoder down. One second later it hands the view back, if both hand-over flags
        // hold, and restarts the stream; the runnable reads camera and avChannel when it runs, not
        // when it is posted.
        if (camera == null || avChannel == -1) {
            return;
        }
        camera.TK_stopShow(avChannel);
        mediaDecodeUnInit();
        monitorReady = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewAvailable && attachedToCamera) {
                    camera.setTextureView(VideoMonitor.this,avChannel);// 设置 TextureView
                }
                camera.TK_startShow(avChannel, true, true, false);
            }
        }, 1000);
    }


    /**
     * 前一项移动列表
     *
     * @return
     */
    protected synchronized AVFrame removeHeadList() {
        // Returns null on an empty queue instead of letting removeFirst throw
        // NoSuchElementException.
        if (mFrmList.size() == 0) {
            return null;
        }
        return mFrmList.removeFirst();
    }

    protected boolean saveImage(String fileName, long size, int width, int height) {
        long time = System.currentTimeMillis();
        // Software decode needs only a positive requested size and a started decode; hardware
        // decode also needs the decoded video size recorded through setVideoWidth/Height.
        if (isRunSoftwareDecode()) {
            if (width <= 0 || height <= 0 || !startDecode) {
                LogUtils.E("VideoMonitor", "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + startDecode);
                return false;
            }
        } else {
            if (getVideoWidth() <= 0 || getVideoHeight() <= 0 || width <= 0 || height <= 0 || !startDecode) {
                LogUtils.E("VideoMonitor", "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + startDecode);
                return false;
            }
        }
        // 获取位图
        Bitmap bitmap = null;

        try {
            // TextureView.getBitmap copies the current frame into a bitmap of the requested size;
            // a capture failure shows up as an IllegalStateException or a null result, and either
            // one returns false.
            bitmap = getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
        } catch (IllegalStateException exception) {

        }

        if (bitmap == null) {
            return false;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // 重新定义图片的分辨率（放大或缩小）
        if (w > 0 && h > 0) {
            Matrix matrix = new Matrix();
            float scaleX = width / (float) w;
            float scaleY = height / (float) h;
            matrix.postScale(scaleX, scaleY);
            // 得到新的分辨率的图片
            Bitmap resizeBm = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);// 获取新的位图

            // 保存图片
            File file = new File(fileName);
            // Any existing file at the path is replaced.
            if (file.exists())
                file.delete();
            try {
                FileOutputStream out = new FileOutputStream(file);
                size = size <= 0 ? 1200000 : size;
                // 加一个自动压缩的，压到指定大小为止
                int quality = 100;
                // The estimate is the raw bitmap byte count times quality/100, lowered in steps of
                // 5 until it fits the target or quality reaches 10. Example: 1280x720 in RGB_565
                // is 1843200 bytes. With the default target of 1200000, quality 70 gives 1290240
                // and 65 gives 1198080, so 65 is used.
                float estimatedSize = resizeBm.getByteCount();
                float aim = size;

                float ratio = quality / 100f;
                estimatedSize = estimatedSize * ratio;
                while (estimatedSize > aim && quality != 10) {
                    quality -= 5;
                    ratio = quality / 100f;
                    estimatedSize = resizeBm.getByteCount();
                    estimatedSize = estimatedSize * ratio;
                }

                resizeBm.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
                out.close();
                LogUtils.I("VideoMonitor", "saveImage: path = " + fileName + " spent = " + (System.currentTimeMillis() - time) + " quality = " + (float) quality);
                saveToGallery(fileName);
                return true;
            } catch (IOException e) {
                LogUtils.E("VideoMonitor", e.toString());
                return false;
            } finally {
                // Both bitmaps are recycled on success and on IOException alike.
                if (resizeBm != null && !resizeBm.isRecycled()) {
                    resizeBm.recycle();
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

        } else {
            LogUtils.E("VideoMonitor", "saveImage error width or height <= 0");
        }

        return false;
    }

    /**
     * Same checks, capture and quality search as the four-argument overload; only the gallery
     * insert depends on savePhoto.
     */
    protected boolean saveImage(String fileName, long size, int width, int height, boolean savePhoto) {
        long time = System.currentTimeMillis();
        if (isRunSoftwareDecode()) {
            if (width <= 0 || height <= 0 || !startDecode) {
                LogUtils.E("VideoMonitor", "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + startDecode);
                return false;
            }
        } else {
            if (getVideoWidth() <= 0 || getVideoHeight() <= 0 || width <= 0 || height <= 0 || !startDecode) {
                LogUtils.E("VideoMonitor", "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + startDecode);
                return false;
            }
        }
        // 获取位图
        Bitmap bitmap = null;

        try {
            bitmap = getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
        } catch (IllegalStateException exception) {

        }

        if (bitmap == null) {
            return false;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // 重新定义图片的分辨率（放大或缩小）
        if (w > 0 && h > 0) {
            Matrix matrix = new Matrix();
            float scaleX = width / (float) w;
            float scaleY = height / (float) h;
            matrix.postScale(scaleX, scaleY);
            // 得到新的分辨率的图片
            Bitmap resizeBm = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);// 获取新的位图

            // 保存图片
            File file = new File(fileName);
            if (file.exists())
                file.delete();
            try {
                FileOutputStream out = new FileOutputStream(file);
                size = size <= 0 ? 1200000 : size;
                // 加一个自动压缩的，压到指定大小为止
                int quality = 100;
                float estimatedSize = resizeBm.getByteCount();
                float aim = size;

                float ratio = quality / 100f;
                estimatedSize = estimatedSize * ratio;
                while (estimatedSize > aim && quality != 10) {
                    quality -= 5;
                    ratio = quality / 100f;
                    estimatedSize = resizeBm.getByteCount();
                    estimatedSize = estimatedSize * ratio;
                }

                resizeBm.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
                out.close();
                LogUtils.I("VideoMonitor", "saveImage: path = " + fileName + " spent = " + (System.currentTimeMillis() - time) + " quality = " + (float) quality);
                if (savePhoto) {
                    saveToGallery(fileName);
                }
                return true;
            } catch (IOException e) {
                LogUtils.E("VideoMonitor", e.toString());
                return false;
            } finally {
                if (resizeBm != null && !resizeBm.isRecycled()) {
                    resizeBm.recycle();
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

        } else {
            LogUtils.E("VideoMonitor", "saveImage error width or height <= 0");
        }

        return false;
    }


    public void scaleReset() {
        if (touchListener != null) {
            touchListener.scaleReset();
        }
    }

    /**
     * PTZ设置true  数字变焦  false 电子缩放图片
     *
     * @param ptz
     */
    public void setPTZ(boolean ptz) {
        this.ptz = ptz;
    }

    /**
     * Only stores the value; the aspect fit is recomputed when the surface size changes, not when
     * the resolution is set.
     */
    public void setResolutionHeight(int resolutionHeight) {
        this.resolutionHeight = resolutionHeight;
    }

    public void setResolutionWidth(int resolutionWidth) {
        this.resolutionWidth = resolutionWidth;
    }

    /**
     * 设置true  开始解码
     *
     * @param startDecode
     */
    public void setStartDecode(boolean startDecode) {
        // Read by saveImage, which refuses snapshots while it is false; software frames also set
        // it to true.
        this.startDecode = startDecode;
    }

    /**
     * 设置是否被销毁
     *
     * @param surfaceDestroyed
     */
    protected void setSurfaceDestroyed(boolean surfaceDestroyed) {
        // While true, mediaDecodeInit returns without building a decoder.
        this.surfaceDestroyed = surfaceDestroyed;
    }

    @SuppressLint("PrivateApi")
    @Override
    public void setTransform(Matrix transform) {
        // After the super call stores the matrix, the private TextureView method
        // applyTransformMatrix is invoked by reflection; if reflection fails, the exception is
        // printed and only the super call takes effect.
        super.setTransform(transform);
        try {
            Method applyTransformMatrix = TextureView.class.getDeclaredMethod("applyTransformMatrix");
            applyTransformMatrix.setAccessible(true);
            applyTransformMatrix.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频高
     *
     * @param videoHeight
     */
    protected void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * 视频宽
     *
     * @param videoWidth
     */
    protected void setVideoWidth(int videoWidth) {
        // Together with setVideoHeight, must be positive for hardware-path snapshots.
        this.videoWidth = videoWidth;
    }

    /**
     * 解码监听器
     *
     * @param decodeListener
     */
    protected void setmDecodeListener(InterfaceCtrl.OnDecodeListener decodeListener) {
        // Set from TK_attachCamera when the camera provides a simple decode listener, and read
        // through getmDecodeListener.
        this.decodeListener = decodeListener;
    }

    /**
     * fps holds the frame count of the last window of just over 2 seconds, not a per-second rate;
     * a stream at 15 frames per second yields about 30. mFPSTime starting at 0 makes the first
     * frame open the first window.
     */
    private int fps;
    private long mFPSTime = 0;
    private int mFPSCount = 0;

    /**
     * Set by the first software frame after each reset, so monitorIsReady fires once per cycle;
     * cleared by mediaDecodeUnInit and mediaDecodeUnavailable.
     */
    private boolean monitorReady = false;

    /**
     * 主要是解码 并且发送数据到解码器
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        //软解码
        @Override
        public void receiveFrameData(Camera camera, int sessionChannel, int videoWidth, int videoHeight, final boolean isIFrame) {
            // Software frames carry no data here and are not filtered by channel; they only set
            // the mode flags and send the one-time readiness notice.
            if (!runSoftwareDecode) {
                runSoftwareDecode = true;//设为软解
            }
            if (!startDecode) {
                startDecode = true;//已经开始解码
            }

            if (!monitorReady) {
                monitorReady = true;
                if (getSimpleMonitorListener() != null) {
                    getSimpleMonitorListener().monitorIsReady(getmAVChannel(), true);
                }
            }
        }

        //硬解码
        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int frameSize, int frameNo, final byte[] frameInfo, final boolean isIFrame, int codecId) {
            // Frames for another channel are dropped. avChannel becomes -1 on detach, so every
            // hardware frame is dropped until the camera is attached again.
            if (avChannel != sessionChannel) {
                LogUtils.E("VideoMonitor", "[receiveFrameDataForMediaCodec]-mAvChannel != avChannel UID: " + camera.getmDevUID()
                        + ", this.mAvChannel: " + avChannel + ", avChannel:" + sessionChannel);
                return;
            }
            // Runs once per decoder setup; needDecodeInit is cleared below and set again only when
            // the surface becomes available, on attach with YUV, or by mediaDecodeUnInit. Codec id
            // 80 selects HEVC, the listed numbers switch to mediaDecodeUnavailable, and any
            // other value falls back to AVC.
            if (needDecodeInit) {
                switch (codecId) {
                    case 80:
                        mimeType = "video/hevc";
                        break;
                    // 不支持硬解的编码
                    case 76:
                    case 79:
                    case 81:
                    case 82:
                        mediaDecodeUnavailable();
                        return;
                    default:
                        mimeType = "video/avc";
                        break;
                }
                // Cleared before mediaDecodeInit, so later frames skip setup even if that call
                // returns early for a destroyed surface; the flag comes back when the surface
                // becomes available.
                needDecodeInit = false;
                runSoftwareDecode = false;//设为硬解
                mediaDecodeInit();
            }

            //每2秒统计一次帧数
            if (System.currentTimeMillis() - mFPSTime > 2000) {
                fps = mFPSCount;
                mFPSCount = 0;
                mFPSTime = System.currentTimeMillis();
            }
            mFPSCount++;
            // Frame number, frame info and payload are wrapped with a receive timestamp and
            // queued; frames of codecs sent to mediaDecodeUnavailable returned earlier and never
            // reach the queue.
            AVFrame frm = new AVFrame(frameNo, (byte) 0, frameInfo, buf, frameSize);
            frm.receiveTime = System.currentTimeMillis();
            // 添加帧
            addLast(frm);
        }
    };
}
