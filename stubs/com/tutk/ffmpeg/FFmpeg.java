// Stand-in for the native FFmpeg wrapper: H.264 (and JPEG) frames decode with jcodec to I420,
// H.264 encoding for recordings with jcodec's encoder, G.711/PCM audio in plain Java (simcam.G711).
// A surface is kept but nothing is drawn on it.
package com.tutk.ffmpeg;

import android.view.Surface;

import com.tutk.libyuv.YuvUtils;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.mjpeg.JpegDecoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import simcam.G711;

public class FFmpeg
{
	private VideoDecoder decoder;
	private boolean jpeg;
	private byte[][] buffers;
	private int callbackMode;
	private Surface surface;
	private byte[] lastI420;
	private int lastWidth, lastHeight;

	private H264Encoder encoder;
	private Picture encodePicture;
	private int encodeFps, encodeCount;
	private OnEncodeListener onEncodeListener;

	private int audioDecodeCodec = -1, audioEncodeCodec = -1;

	public interface OnEncodeListener
	{
		void onVideoEncodeCallback(byte[] videoOutput, int pts, int size, boolean keyFlag, long stamp);

		void onVideoEncodeUnSupport();
	}

	/** Codec 79 is JPEG, any other H.264; a started decoder is restarted. */
	public void startVideoDecode(int codecId)
	{
		jpeg = codecId == 79;
		decoder = jpeg ? new JpegDecoder() : new H264Decoder();
		buffers = null;
	}

	public void stopVideoDecode()
	{
		decoder = null;
		buffers = null;
	}

	/** 0 none, 1 YUV, 2 RGB8888 (+ surface), 3 RGB565: decodeOneFrame returns RGB565 in mode 3, I420 otherwise. */
	public void openDecodeCallback(int mode)
	{
		callbackMode = mode;
	}

	public void setSurface(Surface surface)
	{
		this.surface = surface;
	}

	public void initDecodeVideo(int codecId)
	{
	}

	/** Decodes one frame; writes width and height into wh and returns I420 (RGB565 in mode 3), or null. */
	public byte[] decodeOneFrame(byte[] data, int length, int[] wh)
	{
		boolean isJpeg = length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		if (decoder == null || jpeg != isJpeg)
			startVideoDecode(isJpeg ? 79 : 78);
		ByteBuffer in = ByteBuffer.wrap(Arrays.copyOf(data, length)); // the decoder rewrites its input in place
		Picture picture;
		try {
			if (buffers == null) {
				VideoCodecMeta meta = decoder.getCodecMeta(in.duplicate());
				if (meta == null || meta.getSize() == null)
					return null;
				int w = (meta.getSize().getWidth() + 15) & ~15, h = (meta.getSize().getHeight() + 15) & ~15;
				buffers = Picture.create(w, h, ColorSpace.YUV444J).getData();
			}
			picture = decoder.decodeFrame(in, buffers);
		} catch (RuntimeException e) {
			return null;
		}
		if (picture == null)
			return null;
		if (picture.getColor() != ColorSpace.YUV420J) {
			Picture converted = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.YUV420J);
			converted.setCrop(picture.getCrop());
			ColorUtil.getTransform(picture.getColor(), ColorSpace.YUV420J).transform(picture, converted);
			picture = converted;
		}
		picture = picture.cropped();
		int w = picture.getWidth(), h = picture.getHeight();
		byte[] i420 = new byte[w * h * 3 / 2];
		int off = 0;
		for (int plane = 0; plane < 3; plane++) {
			byte[] p = picture.getPlaneData(plane);
			int n = plane == 0 ? w * h : (w / 2) * (h / 2);
			for (int i = 0; i < n; i++)
				i420[off++] = (byte) (p[i] + 128);
		}
		lastI420 = i420;
		lastWidth = wh[0] = w;
		lastHeight = wh[1] = h;
		return callbackMode == 3 ? toRgb565(i420, w, h) : i420;
	}

	private static byte[] toRgb565(byte[] i420, int w, int h)
	{
		byte[] argb = new byte[w * h * 4];
		YuvUtils.nativeI420ToArgb(i420, i420.length, w, h, argb, 0, false);
		byte[] out = new byte[w * h * 2];
		for (int i = 0; i < w * h; i++) {
			int b = argb[4 * i] & 0xff, g = argb[4 * i + 1] & 0xff, r = argb[4 * i + 2] & 0xff;
			int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
			out[2 * i] = (byte) v;
			out[2 * i + 1] = (byte) (v >> 8);
		}
		return out;
	}

	/** With planes: those planes as ARGB; with nulls: the last decoded frame as ARGB (null before any). */
	public byte[] renderFrame(byte[] y, byte[] u, byte[] v, int width, int height, boolean last)
	{
		byte[] i420;
		if (y == null || u == null || v == null) {
			i420 = lastI420;
			width = lastWidth;
			height = lastHeight;
		} else {
			i420 = new byte[y.length + u.length + v.length];
			System.arraycopy(y, 0, i420, 0, y.length);
			System.arraycopy(u, 0, i420, y.length, u.length);
			System.arraycopy(v, 0, i420, y.length + u.length, v.length);
		}
		if (i420 == null || width <= 0 || height <= 0)
			return null;
		byte[] argb = new byte[width * height * 4];
		YuvUtils.nativeI420ToArgb(i420, i420.length, width, height, argb, 0, false);
		return argb;
	}

	/** The recorder of re-encoded frames needs nothing here: starting or stopping it always succeeds. */
	public boolean isStratRecorder(boolean start)
	{
		return true;
	}

	public void setOnEncodeListener(OnEncodeListener listener)
	{
		onEncodeListener = listener;
	}

	/** H.264 encoder of I420 planes, one key frame a second; each frame goes to the listener. */
	public void startEncodeVideo(int codecId, int width, int height, int fps, int bufferSize, int mode)
	{
		encoder = H264Encoder.createH264Encoder();
		encodeFps = fps > 0 ? fps : 10;
		encoder.setKeyInterval(encodeFps);
		encodePicture = Picture.create(width, height, ColorSpace.YUV420J);
		encodeCount = 0;
	}

	public void encodeOneVideo(byte[] y, byte[] u, byte[] v)
	{
		if (encoder == null || y == null || u == null || v == null)
			return;
		byte[][] planes = {y, u, v};
		for (int plane = 0; plane < 3; plane++) {
			byte[] dst = encodePicture.getPlaneData(plane);
			for (int i = 0; i < dst.length && i < planes[plane].length; i++)
				dst[i] = (byte) ((planes[plane][i] & 0xff) - 128);
		}
		ByteBuffer out = ByteBuffer.allocate(encodePicture.getWidth() * encodePicture.getHeight() * 3);
		VideoEncoder.EncodedFrame frame = encoder.encodeFrame(encodePicture, out);
		ByteBuffer data = frame.getData();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		int pts = encodeCount++ * 1000 / encodeFps;
		if (onEncodeListener != null)
			onEncodeListener.onVideoEncodeCallback(bytes, pts, bytes.length, frame.isKeyFrame(), System.currentTimeMillis());
	}

	public boolean startDecodeAudio(int codecId, int sampleRate, int bitsFlag, int channelFlag)
	{
		audioDecodeCodec = codecId;
		return supported(codecId);
	}

	public byte[] decodeOneAudio(byte[] data, int length)
	{
		return supported(audioDecodeCodec) ? G711.decode(audioDecodeCodec, data, length) : null;
	}

	public void stopDecodeAudio()
	{
		audioDecodeCodec = -1;
	}

	public boolean startEncodeAudio(int codecId, int sampleRate, int bitsFlag, int channelFlag)
	{
		audioEncodeCodec = codecId;
		return supported(codecId);
	}

	public byte[] EncodeOneAudio(byte[] pcm, int length)
	{
		return supported(audioEncodeCodec) ? G711.encode(audioEncodeCodec, pcm, length) : null;
	}

	public void stopEncodeAudio()
	{
		audioEncodeCodec = -1;
	}

	private static boolean supported(int codecId)
	{
		return codecId == com.tutk.IOTC.AVFrame.AUDIO_CODEC_G711U || codecId == com.tutk.IOTC.AVFrame.AUDIO_CODEC_G711A
				|| codecId == com.tutk.IOTC.AVFrame.AUDIO_CODEC_PCM;
	}
}
