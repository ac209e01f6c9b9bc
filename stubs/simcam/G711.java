// Stand-in for the native audio codecs' G.711 part: A-law and mu-law to and from 16-bit PCM
// (little-endian), in plain Java; PCM passes through. Used by the FFmpeg stand-in and the
// simulated cameras.
package simcam;

import com.tutk.IOTC.AVFrame;

public class G711
{
	public static byte[] encode(int codec, byte[] pcm, int length)
	{
		if (codec != AVFrame.AUDIO_CODEC_G711U && codec != AVFrame.AUDIO_CODEC_G711A)
			return copy(pcm, length);
		byte[] out = new byte[length / 2];
		for (int i = 0; i < out.length; i++) {
			short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			out[i] = codec == AVFrame.AUDIO_CODEC_G711U ? linearToUlaw(s) : linearToAlaw(s);
		}
		return out;
	}

	public static byte[] decode(int codec, byte[] data, int length)
	{
		if (codec != AVFrame.AUDIO_CODEC_G711U && codec != AVFrame.AUDIO_CODEC_G711A)
			return copy(data, length);
		byte[] out = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			short s = codec == AVFrame.AUDIO_CODEC_G711U ? ulawToLinear(data[i]) : alawToLinear(data[i]);
			out[2 * i] = (byte) s;
			out[2 * i + 1] = (byte) (s >> 8);
		}
		return out;
	}

	private static byte[] copy(byte[] data, int length)
	{
		byte[] out = new byte[length];
		System.arraycopy(data, 0, out, 0, length);
		return out;
	}

	static byte linearToUlaw(short sample)
	{
		int s = sample;
		int sign = (s >> 8) & 0x80;
		if (sign != 0)
			s = -s;
		if (s > 32635)
			s = 32635;
		s += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (s >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulawToLinear(byte b)
	{
		int u = ~b & 0xff;
		int t = ((u & 0x0f) << 3) + 0x84;
		t <<= (u & 0x70) >> 4;
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	static byte linearToAlaw(short sample)
	{
		int s = sample;
		int sign = (s & 0x8000) != 0 ? 0 : 0x80;
		if (sign == 0)
			s = -s - 1;
		if (s > 32767)
			s = 32767;
		int exponent = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = exponent == 0 ? (s >> 4) & 0x0f : (s >> (exponent + 3)) & 0x0f;
		return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
	}

	static short alawToLinear(byte b)
	{
		int a = (b ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else
			t = (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}
