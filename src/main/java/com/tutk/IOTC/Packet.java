/*
 * Static helpers that read little-endian values from a byte array at an offset, and write ints and
 * shorts as new little-endian arrays.
 */
package com.tutk.IOTC;

/**
 * Little-endian conversions for the IO-control payloads and frame headers.
 */
public class Packet {

	public static short byteArrayToShort_Little(byte[] p, int pos) {
		// Bytes {0x34, 0x12} give 0x1234. Each byte is masked with 0xff so that its sign does not
		// spread into the higher bits.
		return (short) ((p[pos] & 0xff) | (p[pos + 1] & 0xff) << 8);
	}

	public static int byteArrayToInt_Little(byte[] p, int pos) {
		return (p[pos] & 0xff) | (p[pos + 1] & 0xff) << 8 | (p[pos + 2] & 0xff) << 16 | (p[pos + 3] & 0xff) << 24;
	}

	public static long byteArrayToLong_Little(byte[] p, int pos) {
		// The low word is masked to 32 bits so that its sign bit does not fill the high half.
		return (byteArrayToInt_Little(p, pos) & 0xffffffffL) | (long) byteArrayToInt_Little(p, pos + 4) << 32;
	}

	public static byte[] intToByteArray_Little(int value) {
		// The >>> shifts pick out one byte each: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
	}

	public static byte[] shortToByteArray_Little(short value) {
		return new byte[]{(byte) value, (byte) (value >>> 8)};
	}
}
