/*
 * Groups the listener types through which a camera hands out session results, IO-control replies,
 * frames, decoded pictures, audio and RDT data. Several are paired with a Simple* class whose
 * methods are empty, so a subclass needs only the overrides it wants; an interface without such a
 * partner must be implemented in full. Some listeners are plain classes rather than interfaces, so
 * a receiver has to extend them.
 */
package com.tutk.IOTC.camera;

import com.tutk.IOTC.Camera;

/**
 * The listener types of the camera API. The Simple* classes do nothing, so a caller overrides only
 * what it needs.
 */
public class InterfaceCtrl {

	/** Session, channel, IO-control and frame callbacks of a camera. */
	public interface IRegisterIOTCListener {
		/**
		 * Gives the picture size and frame kind with each frame; it carries no pixel data.
		 */
		void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame);

		/**
		 * Carries the encoded buffer with its size, frame number, header bytes and codec id, so a
		 * caller can decode the frame itself.
		 */
		void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId);

		void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

		void receiveSessionInfo(Camera camera, int resultCode);

		void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

		void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

		/**
		 * Returns the request, response array and timeout as they were queued, together with a
		 * result code.
		 */
		void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result);

		void retStartChannel(Camera camera, int avChannel, int result);

		/**
		 * isListening is a boxed Boolean, so an implementation that unboxes it throws on null.
		 */
		void retStartListen(Camera camera, int avChannel, Boolean isListening);

		void debugSessionInfo(Camera camera, int result);

		void debugChannelInfo(Camera camera, int avChannel, int result);

		void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data);
	}

	/**
	 * Implements the whole interface, so any method added to IRegisterIOTCListener also needs an
	 * empty method here.
	 */
	public static class SimpleIRegisterIOTCListener implements IRegisterIOTCListener {
		public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {
		}

		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
		}

		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		}

		public void receiveSessionInfo(Camera camera, int resultCode) {
		}

		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		}

		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		}

		public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {
		}

		public void retStartChannel(Camera camera, int avChannel, int result) {
		}

		public void retStartListen(Camera camera, int avChannel, Boolean isListening) {
		}

		public void debugSessionInfo(Camera camera, int result) {
		}

		public void debugChannelInfo(Camera camera, int avChannel, int result) {
		}

		public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {
		}
	}

	/** Clicks, readiness and zoom of a VideoMonitor. */
	public static class SimpleMonitorListener {
		/**
		 * Called from ViewMonitorListener.onTouch when a touch ends with no more than 10 px of
		 * travel.
		 */
		public void OnClick() {
		}

		public void monitorIsReady(int avChannel, boolean isSoftDecode) {
		}

		/**
		 * Receives the current zoom on every pan move, between 1 and 5 as the pinch limits keep
		 * it.
		 */
		public void returnScaleLevel(float level) {
		}
	}

	public interface OnDecodeListener {
		void onDecodeResult(Camera camera, int avChannel, int frameNo, long timestamp, boolean decodeOk, boolean dropped, boolean isIFrame, boolean isSoftDecode);
	}

	public static class SimpleOnDecodeListener implements OnDecodeListener {
		public void onDecodeResult(Camera camera, int avChannel, int frameNo, long timestamp, boolean decodeOk, boolean dropped, boolean isIFrame, boolean isSoftDecode) {
		}
	}

	/**
	 * This and the next two have no Simple* partner. Each has a single method, so a lambda can
	 * implement it.
	 */
	public interface OnDecoderYuvListener {
		void outputDecodeVideoYUVData(Camera camera, byte[] yuv, int width, int height, long timestamp, int avChannel);
	}

	public interface OnDecoderRgbListener {
		void outputDecodeVideoRGBData(Camera camera, byte[] rgb, int width, int height, long timestamp, int avChannel, boolean isSoftDecode);
	}

	public interface OnDisplayYuvListener {
		void outputDisplayYUVData(Camera camera, byte[] yuv, int width, int height, int avChannel);
	}

	/** Encoded video (with the decoded YUV when decoded in software) and raw audio frames. */
	public interface IRegisterVideoDataListener {
		void onReceiveVideoData(Camera camera, int avChannel, byte[] videoData, byte[] yuvData, long timestamp, boolean isIFrame);

		void onRecvAudioData(Camera camera, int avChannel, long frameNo, long timestamp, byte[] audioData);
	}

	/**
	 * Both methods are empty, so a subclass can take only video or only audio.
	 */
	public static class SimpleIRegisterVideoDataListener implements IRegisterVideoDataListener {
		public void onReceiveVideoData(Camera camera, int avChannel, byte[] videoData, byte[] yuvData, long timestamp, boolean isIFrame) {
		}

		public void onRecvAudioData(Camera camera, int avChannel, long frameNo, long timestamp, byte[] audioData) {
		}
	}

	public interface IRegisterFrameInfoListener {
		/**
		 * frameInfo holds a frame's header bytes; the little-endian readers in Packet read its
		 * fields.
		 */
		void frameDataInfo(int avChannel, byte[] frameInfo);
	}

	public static class SimpleIRegisterFrameInfoListener implements IRegisterFrameInfoListener {
		public void frameDataInfo(int avChannel, byte[] frameInfo) {
		}
	}

	/** Decoded audio from the camera and microphone audio for it; set, they take the place of playing and sending. */
	public interface OnAudioListener {
		void didRecvAudioOutput(byte[] pcm, int length, int avChannel);

		/**
		 * Only the microphone side carries a codecId; received audio comes as PCM with a length.
		 */
		void didSendAudioOutput(byte[] pcm, int length, int codecId, int avChannel);
	}

	public static class SimpleOnAudioListener implements OnAudioListener {
		public void didRecvAudioOutput(byte[] pcm, int length, int avChannel) {
		}

		public void didSendAudioOutput(byte[] pcm, int length, int codecId, int avChannel) {
		}
	}

	/**
	 * Has the same callback as CameraListener but does not implement it, so an instance cannot be
	 * passed where a CameraListener is expected.
	 */
	public static class SimpleCameraListener {
		public void OnSnapshotComplete() {
		}
	}

	/** Statistics, raw frames and decode results for the caller's own player. */
	public static class SimpleKYSDKListener {
		/**
		 * Twelve statistics in one call, keyed by the uid string rather than by a Camera object.
		 */
		public void TK_DecodeVideoFramInfo(String uid, int avChannel, int mode, int width, int height, int fps, int videoKbps, int audioKbps, int onlineNum, int frameCount, int incompleteFrameCount, boolean isHwDecode) {
		}

		public void TK_ReceiveFrameData(Camera camera, int avChannel, byte[] frameInfo, byte[] frameData) {
		}

		public void TK_ReceiveAudioData(Camera camera, int avChannel, byte[] frameInfo, byte[] audioData) {
		}

		public void TK_UpdateDecodedSuccess(Camera camera, int avChannel, boolean isIFrame, boolean isHwDecode, boolean success) {
		}
	}

	/**
	 * A class with one empty callback, so a receiver extends it and overrides receiveRDTData.
	 */
	public static class SimpleIRegisterRDTListener {
		public void receiveRDTData(Camera camera, byte[] data, int length) {
		}
	}
}
