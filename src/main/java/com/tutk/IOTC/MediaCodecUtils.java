/*
 * Reads the platform codec list to find the largest picture a decoder accepts.
 */
package com.tutk.IOTC;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * What the phone's hardware decoders can do.
 */
public class MediaCodecUtils {

	/** The largest picture ("WxH") a decoder of this MIME type takes, or null if there is none. */
	public static String getSupportMax(String mime) {
		// Walks the regular codecs in list order and answers from the first decoder that lists the
		// type with video capabilities; later decoders are not compared.
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mime)) {
					MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
					if (caps != null) {
						// Width and height are separate upper limits, so the pair is not always a
						// size the decoder accepts as one picture.
						return caps.getSupportedWidths().getUpper() + "x" + caps.getSupportedHeights().getUpper();
					}
				}
			}
		}
		return null;
	}
}
