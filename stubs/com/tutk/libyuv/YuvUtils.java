// Stand-in for the native libyuv wrapper: I420 to ARGB (BT.601, bytes B,G,R,A per pixel as
// libyuv's ARGB) in plain Java.
package com.tutk.libyuv;

public class YuvUtils
{
	public static int nativeI420ToArgb(byte[] src, int srcLength, int width, int height, byte[] dst, int dstOffset, boolean swapRB)
	{
		// Chroma rows here are width/2 wide and V starts at frame + frame/4, whereas libyuv rounds
		// the chroma size up for odd widths or heights.
		int frame = width * height, cw = width / 2;
		if (srcLength < frame * 3 / 2 || dst.length < dstOffset + frame * 4)
			return -1;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int y = (src[row * width + col] & 0xff) - 16;
				int c = (row / 2) * cw + col / 2;
				int u = (src[frame + c] & 0xff) - 128;
				int v = (src[frame + frame / 4 + c] & 0xff) - 128;
				int r = clamp((298 * y + 409 * v + 128) >> 8);
				int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * y + 516 * u + 128) >> 8);
				int o = dstOffset + (row * width + col) * 4;
				dst[o] = (byte) (swapRB ? r : b);
				dst[o + 1] = (byte) g;
				dst[o + 2] = (byte) (swapRB ? b : r);
				dst[o + 3] = (byte) 0xff;
			}
		}
		return 0;
	}

	private static int clamp(int v)
	{
		return v < 0 ? 0 : Math.min(v, 255);
	}
}
