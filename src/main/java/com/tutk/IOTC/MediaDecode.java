/*
 * Holds at most one MediaCodec decoder. init tears down the current one and builds a new one,
 * unInit stops and releases it, and getmMediaCodec hands the live codec to the code that feeds and
 * drains it. The three methods lock this object, so init and unInit never interleave on one
 * instance.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.tutk.utils.LogUtils;

/**
 * The phone's hardware video decoder for a VideoMonitor: it renders to the monitor's surface, or
 * hands back YUV or RGB (then without a surface).
 */
public class MediaDecode {
	private MediaCodec mMediaCodec;

	public synchronized void init(String mime, Surface surface, boolean yuvOut, boolean rgbOut, VideoMonitor monitor) {
		unInit();
		// A monitor with no known size yet gets 1280x720 as the starting size.
		int width = monitor.getVideoWidth() > 0 ? monitor.getVideoWidth() : 1280;
		int height = monitor.getVideoHeight() > 0 ? monitor.getVideoHeight() : 720;
		MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
		boolean toBuffer = yuvOut || rgbOut;
		if (toBuffer) {
			// Buffer output asks for semi-planar YUV 4:2:0. The surface is passed to configure
			// only when neither YUV nor RGB is wanted.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		}
		try {
			MediaCodec codec = MediaCodec.createDecoderByType(mime);
			codec.configure(format, toBuffer ? null : surface, null, 0);
			codec.start();
			mMediaCodec = codec;
		} catch (Exception e) {
			LogUtils.E("MediaDecode", "init " + mime + " failed: " + e);
			mMediaCodec = null;
		}
	}

	public synchronized void unInit() {
		if (mMediaCodec != null) {
			try {
				// stop can throw IllegalStateException in some codec states; the exception is
				// logged so that release still runs.
				mMediaCodec.stop();
			} catch (IllegalStateException e) {
				LogUtils.E("MediaDecode", "stop: " + e);
			}
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}

	public synchronized MediaCodec getmMediaCodec() {
		return mMediaCodec;
	}
}
