/*
 * Gathers the numeric IO-control types, static builders that lay out request bodies as
 * little-endian byte arrays, and parsers for the reply records the app reads. Most requests are a
 * channel int followed by one int or one byte, so intPair and channelAndByte build them. putString
 * copies strings into fixed-width fields and cuts them at the field size. STimeDay converts
 * between UTC milliseconds and the device's 8-byte date.
 */
package com.tutk.IOTC;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * IO-control types and the byte layouts of their messages (all little-endian).
 * A reply's type is its request's type + 1. Replies the app reads:
 * GETAUDIOOUTFORMAT_RESP {int channel, int codecId, byte sampleRateIndex (see AVFrame.SAMPLE_RATES)};
 * DEVINFO_RESP {byte[16] model, byte[16] vendor, int version @32, int channel @36, int sdTotalMB @40
 * (-1: a card that needs formatting), int sdFreeMB @44, byte[8] reserved};
 * GETSUPPORTSTREAM_RESP {int number, then number x SStreamDef (short index, short channel)};
 * FORMATEXTSTORAGE_RESP {int storage, byte result @4 (0 = done)}; SETPASSWORD_RESP {int result};
 * LISTEVENT_RESP {int channel, int total @4, byte index @8, byte endFlag @9, byte count @10, byte reserved,
 * then count x SAvEvent}; PLAYRECORD_RESP {int command, int result or playback channel @4};
 * EVENT_REPORT {STimeDay @0, int channel @12, int event @16}.
 */
public class AVIOCTRLDEFs {

	public static final int IOTYPE_USER_IPCAM_START = 511;
	public static final int IOTYPE_USER_IPCAM_STOP = 767;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 768;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 769;
	public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 848;
	public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 849;

	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 786;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 787;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 794;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
	public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 800;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 810;
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 811;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 896;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 897;
	public static final int IOTYPE_USER_IPCAM_GET_FLOWINFO_REQ = 912;
	public static final int IOTYPE_USER_IPCAM_GET_FLOWINFO_RESP = 913;
	public static final int IOTYPE_USER_IPCAM_CURRENT_FLOWINFO = 914;
	public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 928;
	public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP = 929;
	public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 4097;
	public static final int IOTYPE_USER_IPCAM_EVENT_REPORT = 8191;

	/** Playback commands of RECORD_PLAYCONTROL (the reply names the command it answers). */
	public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
	public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
	public static final int AVIOCTRL_RECORD_PLAY_END = 7;
	public static final int AVIOCTRL_RECORD_PLAY_START = 16;

	/**
	 * Two little-endian ints in 8 bytes; for example, intPair(1, 2) gives 01 00 00 00 02 00 00 00.
	 */
	static byte[] intPair(int first, int second) {
		byte[] result = new byte[8];
		System.arraycopy(Packet.intToByteArray_Little(first), 0, result, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(second), 0, result, 4, 4);
		return result;
	}

	static byte[] channelAndByte(int channel, byte value) {
		// An 8-byte channel record with the byte at offset 4 and zeros after it; for example,
		// channelAndByte(0, 3) gives 00 00 00 00 03 00 00 00.
		byte[] result = intPair(channel, 0);
		result[4] = value;
		return result;
	}

	/**
	 * Copies at most max bytes and leaves the rest of the field zero. A string of exactly max
	 * bytes fills the field with no terminating zero, and a null source leaves the whole field
	 * zero.
	 */
	static void putString(byte[] dst, int off, byte[] src, int max) {
		if (src != null) {
			System.arraycopy(src, 0, dst, off, Math.min(src.length, max));
		}
	}

	/** 16-byte frame header sent with talk audio. */
	public static class SFrameInfo {
		public static byte[] parseContent(short codec_id, byte flags, byte cam_index, byte onlineNum, int timestamp) {
			byte[] result = new byte[16];
			// Bytes 5 to 11 stay zero, and the timestamp goes at offset 12, where
			// AVFrame.getTimeStamp reads it.
			System.arraycopy(Packet.shortToByteArray_Little(codec_id), 0, result, 0, 2);
			result[2] = flags;
			result[3] = cam_index;
			result[4] = onlineNum;
			System.arraycopy(Packet.intToByteArray_Little(timestamp), 0, result, 12, 4);
			return result;
		}
	}

	/** START/STOP/AUDIOSTART/AUDIOSTOP/SPEAKERSTART/SPEAKERSTOP: {int channel, 4 reserved}. */
	public static class SMsgAVIoctrlAVStream {
		public static byte[] parseContent(int channel) {
			// The channel followed by four zero bytes.
			return intPair(channel, 0);
		}
	}

	public static class SMsgAVIoctrlGetFlowInfoResp {
		public static byte[] parseContent(int channel, int collect_interval) {
			// The channel followed by the collection interval, as two little-endian ints.
			return intPair(channel, collect_interval);
		}
	}

	/** {int channel, total frames, lost frames, frame bytes, buffer bytes, timestamp}. */
	public static class SMsgAVIoctrlCurrentFlowInfo {
		public static byte[] parseContent(int channel, int total_frame_count, int lost_incomplete_frame_count, int total_expected_frame_size, int total_actual_frame_size, int timestamp_ms) {
			// Six ints at 4-byte steps, in the order of the arguments.
			byte[] result = new byte[24];
			int[] values = {channel, total_frame_count, lost_incomplete_frame_count, total_expected_frame_size, total_actual_frame_size, timestamp_ms};
			for (int i = 0; i < values.length; i++) {
				System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, result, i * 4, 4);
			}
			return result;
		}
	}

	/** {byte control, speed, point, limit, aux, channel, 2 reserved}. */
	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			// The six bytes in argument order, followed by two zero padding bytes.
			return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
		}
	}

	/** {int channel, int command, int param, STimeDay @12, 4 reserved}. */
	public static class SMsgAVIoctrlPlayRecord {
		public static byte[] parseContent(int channel, int command, int param, byte[] time) {
			byte[] result = new byte[24];
			System.arraycopy(intPair(channel, command), 0, result, 0, 8);
			System.arraycopy(Packet.intToByteArray_Little(param), 0, result, 8, 4);
			// Up to 8 bytes of time go at offset 12, for example from STimeDay.toByteArray, and
			// bytes 20 to 23 stay zero. A shorter or null time leaves the rest of its field zero.
			putString(result, 12, time, 8);
			return result;
		}
	}

	/** {int channel, STimeDay start @4, STimeDay end @12, byte event @20, byte status @21, 2 reserved}. */
	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseContent(int channel, long startUTCTime, long endUTCTime, byte event, byte status) {
			byte[] result = new byte[24];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			// Both ends go through STimeDay.parseContent, so the millisecond values are treated as
			// UTC.
			System.arraycopy(STimeDay.parseContent(startUTCTime), 0, result, 4, 8);
			System.arraycopy(STimeDay.parseContent(endUTCTime), 0, result, 12, 8);
			result[20] = event;
			result[21] = status;
			return result;
		}
	}

	/** One event of LISTEVENT_RESP: {STimeDay @0, byte event @8, byte status @9, 2 reserved}. */
	public static class SAvEvent {
		public static final int LENGTH = 12;
		public STimeDay utcTime;
		public byte event;
		public byte status;

		public SAvEvent(byte[] data, int offset) {
			byte[] time = new byte[8];
			// offset is the start of the record within the reply. The i-th event of LISTEVENT_RESP
			// starts at 12 + i * LENGTH, right after its 12-byte head.
			System.arraycopy(data, offset, time, 0, 8);
			utcTime = new STimeDay(time);
			event = data[offset + 8];
			status = data[offset + 9];
		}
	}

	/** {byte[32] ssid, byte[32] password, byte mode @64, byte enctype @65, 10 reserved}. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			// 76 bytes in all: the two 32-byte strings, the mode and enctype bytes, then ten zero
			// bytes.
			byte[] result = new byte[76];
			putString(result, 0, ssid, 32);
			putString(result, 32, password, 32);
			result[64] = mode;
			result[65] = enctype;
			return result;
		}
	}

	/** {byte[32] oldpasswd, byte[32] newpasswd}. */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] result = new byte[64];
			// getBytes uses the default charset (UTF-8 on Android), and a password longer than 32
			// bytes is cut to 32.
			putString(result, 0, oldPwd.getBytes(), 32);
			putString(result, 32, newPwd.getBytes(), 32);
			return result;
		}
	}

	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int channel, byte quality) {
			return channelAndByte(channel, quality);
		}
	}

	public static class SMsgAVIoctrlSetEnvironmentReq {
		public static byte[] parseContent(int channel, byte mode) {
			return channelAndByte(channel, mode);
		}
	}

	public static class SMsgAVIoctrlSetVideoModeReq {
		public static byte[] parseContent(int channel, byte mode) {
			return channelAndByte(channel, mode);
		}
	}

	public static class SMsgAVIoctrlGetVideoModeReq {
		public static byte[] parseContent(int channel) {
			return intPair(channel, 0);
		}
	}

	public static class SMsgAVIoctrlGetContrastReq {
		public static byte[] parseContent(int channel) {
			return intPair(channel, 0);
		}
	}

	public static class SMsgAVIoctrSetContrastReq {
		public static byte[] parseContent(int channel, byte value) {
			return channelAndByte(channel, value);
		}
	}

	public static class SMsgAVIoctrlSetBrightReq {
		public static byte[] parseContent(int channel, byte value) {
			return channelAndByte(channel, value);
		}
	}

	public static class SMsgAVIoctrlSetPresetReq {
		public static byte[] parseContent(int channel, int nPresetIdx) {
			return intPair(channel, nPresetIdx);
		}
	}

	public static class SMsgAVIoctrlGetPresetReq {
		public static byte[] parseContent(int channel, int nPresetIdx) {
			return intPair(channel, nPresetIdx);
		}
	}

	public static class SMsgAVIoctrlCruiseStart {
		public static byte[] parseContent(int channel, byte type) {
			return channelAndByte(channel, type);
		}
	}

	public static class SMsgAVIoctrlCruiseStop {
		public static byte[] parseContent(int channel) {
			return intPair(channel, 0);
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			// A zeroed 4-byte body; the app sets no field in this request.
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			// The storage index followed by four zero bytes. The reply's result byte at offset 4
			// is 0 when formatting is done.
			return intPair(storage, 0);
		}
	}

	/** {int cbSize = 268, int isSupportTimeZone, int gmtDiff (minutes), byte[256] name}; the reply has the same layout. */
	public static class SMsgAVIoctrlTimeZone {
		public static byte[] parseContent() {
			byte[] result = new byte[268];
			// The first field holds the structure's own size, 268. The rest stays zero, and the
			// device fills it in the reply.
			System.arraycopy(Packet.intToByteArray_Little(result.length), 0, result, 0, 4);
			return result;
		}
	}

	/** One stream of GETSUPPORTSTREAM_RESP: {short index, short channel}. */
	public static class SStreamDef {
		public static final int LENGTH = 4;
		public int index;
		public int channel;

		public SStreamDef(byte[] data, int offset) {
			// The shorts are widened to int and keep their sign.
			index = Packet.byteArrayToShort_Little(data, offset);
			channel = Packet.byteArrayToShort_Little(data, offset + 2);
		}

		public String toString() {
			// The display label counts from 1, so index 0 shows as CH1.
			return "CH" + (index + 1);
		}
	}

	/** The device's 8-byte UTC time: {short year, byte month (1-12), day, wday (0 = Sunday), hour, minute, second}. */
	public static class STimeDay {
		private final byte[] mBuf;
		public short year;
		public byte month;
		public byte day;
		public byte wday;
		public byte hour;
		public byte minute;
		public byte second;

		public STimeDay(byte[] data) {
			mBuf = new byte[8];
			// At most 8 bytes are copied into a zeroed buffer, so a shorter array leaves the later
			// fields zero instead of throwing.
			System.arraycopy(data, 0, mBuf, 0, Math.min(8, data.length));
			year = Packet.byteArrayToShort_Little(mBuf, 0);
			month = mBuf[2];
			day = mBuf[3];
			wday = mBuf[4];
			hour = mBuf[5];
			minute = mBuf[6];
			second = mBuf[7];
		}

		public long getTimeInMillis() {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.clear();
			// clear() zeroes the milliseconds first. Calendar counts months from 0, so the device
			// month is lowered by one; for example, month 3 becomes Calendar month 2, which is
			// March.
			calendar.set(year, month - 1, day, hour, minute, second);
			return calendar.getTimeInMillis();
		}

		public byte[] toByteArray() {
			return mBuf.clone();
		}

		public static byte[] parseContent(long utcMillis) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(utcMillis);
			byte[] result = new byte[8];
			System.arraycopy(Packet.shortToByteArray_Little((short) calendar.get(Calendar.YEAR)), 0, result, 0, 2);
			// Calendar months 0-11 become 1-12, and DAY_OF_WEEK 1 (Sunday) to 7 becomes 0-6, which
			// is the device's format.
			result[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
			result[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
			result[4] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
			result[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			result[6] = (byte) calendar.get(Calendar.MINUTE);
			result[7] = (byte) calendar.get(Calendar.SECOND);
			return result;
		}
	}
}
