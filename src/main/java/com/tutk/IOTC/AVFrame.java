/*
 * Wraps one received frame: its number, its state, a private copy of its header and the payload,
 * with accessors that read header fields at fixed offsets. The static parse methods read the same
 * fields from a raw header array, so a header can be inspected without building a frame.
 * getSamplerate turns the audio flags byte into a sample rate in Hz.
 */
package com.tutk.IOTC;

/**
 * One received audio or video frame with its frame-info header.
 * Header layout (little-endian): codec id short @0, flags @2 (video: 1 = I-frame, 0 = P-frame;
 * audio: bit 0 stereo, bit 1 16-bit, bits 2+ sample-rate index), camera index @3, online count @4,
 * timestamp int @12.
 */
public class AVFrame {
	/** Audio codec ids (frame header @0, GETAUDIOOUTFORMAT_RESP @4); video: 78 H.264, 79 MJPEG, 80 H.265. */
	public static final int AUDIO_CODEC_G711U = 0x90;
	public static final int AUDIO_CODEC_G711A = 0x91;
	public static final int AUDIO_CODEC_PCM = 0x92;
	/** The sample rates the sample-rate index of the audio flags (and the talk sample byte) stands for. */
	public static final int[] SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

	private final long frmNo;
	private final byte frmState;
	private final byte[] frmInfo;
	private final int frmSize;
	public byte[] frmData;
	public long receiveTime;

	public AVFrame(long frmNo, byte frmState, byte[] frameInfo, byte[] data, int size) {
		this.frmNo = frmNo;
		this.frmState = frmState;
		// The header is copied, so later changes to the caller's buffer do not change this frame.
		// A null header becomes a blank 16-byte header, so the accessors never go out of bounds.
		this.frmInfo = frameInfo == null ? new byte[16] : frameInfo.clone();
		this.frmData = data;
		this.frmSize = size;
	}

	public short getCodecId() {
		return parseCodecId(frmInfo);
	}

	public byte getFlags() {
		return frmInfo[2];
	}

	public byte getCamIndex() {
		return frmInfo[3];
	}

	public byte getOnlineNum() {
		return parseOnlineNum(frmInfo);
	}

	public long getFrmNo() {
		return frmNo;
	}

	public byte getFrmState() {
		return frmState;
	}

	public int getFrmSize() {
		return frmSize;
	}

	public int getTimeStamp() {
		// A header shorter than 16 bytes gives 0 instead of reading past its end. The int is
		// signed, and AVFrameQueue masks it to compare it as unsigned.
		return frmInfo.length >= 16 ? Packet.byteArrayToInt_Little(frmInfo, 12) : 0;
	}

	public boolean isIFrame() {
		return parseIfIFrame(frmInfo);
	}

	public static boolean parseIfIFrame(byte[] info) {
		// Only bit 0 of the flags decides; for example, flags 0x03 counts as an I-frame.
		return (info[2] & 0x01) == 1;
	}

	public static short parseCodecId(byte[] info) {
		return Packet.byteArrayToShort_Little(info, 0);
	}

	public static byte parseOnlineNum(byte[] info) {
		return info[4];
	}

	public static int getSamplerate(byte flags) {
		// The byte is masked to unsigned before the shift. For example, flags 0x0E gives index 3,
		// which is 16000; flags 0xFC gives index 63, past the table, so the result is 8000.
		int index = (flags & 0xff) >>> 2;
		return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : SAMPLE_RATES[0];
	}

	/** The audio codecs the listen path decodes. */
	public static boolean MediaCodecSupportCheck(int codec) {
		return codec == AUDIO_CODEC_G711U || codec == AUDIO_CODEC_G711A || codec == AUDIO_CODEC_PCM;
	}
}
