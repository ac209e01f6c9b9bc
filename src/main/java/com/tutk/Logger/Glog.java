/*
 * Forwards an info-level log line, tag and message unchanged, to LogUtils.I.
 */
package com.tutk.Logger;

import com.tutk.utils.LogUtils;

public class Glog {

	public static void I(String tag, String msg) {
		LogUtils.I(tag, msg);
	}
}
