/*
 * Neither class changes AVIOCTRLDEFs' layouts: STimeDay only adds formatting over its parent's
 * time, and the Wi-Fi request builds the standard bytes first, then writes extra into them.
 */
package com.tutk.customized.command;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Command structures beside AVIOCTRLDEFs: the event time as the playback screens show it, and the
 * Wi-Fi setting that carries a tag in its reserved bytes.
 */
public class CustomCommand {

	/** The device's 8-byte UTC time (AVIOCTRLDEFs.STimeDay layout), shown in the phone's time zone. */
	public static class STimeDay extends AVIOCTRLDEFs.STimeDay {
		public STimeDay(byte[] data) {
			super(data);
		}

		/** For display: "yyyy-MM-dd HH:mm:ss". */
		public String getLocalTime() {
			// The formatter is built per call and uses the phone's time zone; Locale.US keeps the
			// digits ASCII.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(getTimeInMillis()));
		}

		/** For file names: "yyyyMMdd_HHmmss". */
		public String getLocalTime2() {
			return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(getTimeInMillis()));
		}
	}

	/** AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq with up to 10 bytes of extra in its reserved bytes (@66). */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype, byte[] extra) {
			byte[] result = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid, password, mode, enctype);
			if (extra != null) {
				// Copies at most 10 bytes: a 12-byte extra puts only its first 10 at 66 to 75; a
				// null extra leaves the standard request.
				System.arraycopy(extra, 0, result, 66, Math.min(extra.length, 10));
			}
			return result;
		}
	}
}
