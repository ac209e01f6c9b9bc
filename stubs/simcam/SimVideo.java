// Stand-in for a camera's video source: H.264 access units (Annex-B, SPS/PPS before each IDR) cut
// from a given H.264 or MP4 file, or encoded at run time with jcodec from a small moving picture.
package simcam;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimVideo
{
	private static final Map<String, List<Frame>> cache = new HashMap<>();

	/** One access unit. */
	public static class Frame
	{
		public final byte[] data;
		public final boolean key;

		Frame(byte[] data, boolean key)
		{
			this.data = data;
			this.key = key;
		}
	}

	/** Two seconds of a light square moving over a dark picture, one IDR a second. */
	public static synchronized List<Frame> generated(int width, int height, int fps)
	{
		String key = width + "x" + height + "@" + fps;
		List<Frame> frames = cache.get(key);
		if (frames != null)
			return frames;
		frames = new ArrayList<>();
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(fps);
		Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
		ByteBuffer out = ByteBuffer.allocate(width * height * 3);
		int count = 2 * fps, side = height / 4;
		for (int n = 0; n < count; n++) {
			byte[] y = picture.getPlaneData(0);
			int x0 = (width - side) * n / count, y0 = (height - side) / 2;
			for (int row = 0; row < height; row++)
				for (int col = 0; col < width; col++)
					y[row * width + col] = (byte) (row >= y0 && row < y0 + side && col >= x0 && col < x0 + side ? 90 : -80);
			// a blue-ish background, a yellow-ish square
			fillChroma(picture.getPlaneData(1), width, height, x0, y0, side, (byte) 30, (byte) -60);
			fillChroma(picture.getPlaneData(2), width, height, x0, y0, side, (byte) -20, (byte) 20);
			out.clear();
			VideoEncoder.EncodedFrame ef = encoder.encodeFrame(picture, out);
			ByteBuffer data = ef.getData();
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			frames.add(new Frame(bytes, ef.isKeyFrame()));
		}
		frames = Collections.unmodifiableList(frames);
		cache.put(key, frames);
		return frames;
	}

	private static void fillChroma(byte[] plane, int width, int height, int x0, int y0, int side, byte background, byte square)
	{
		int w = width / 2;
		for (int row = 0; row < height / 2; row++)
			for (int col = 0; col < w; col++)
				plane[row * w + col] = row * 2 >= y0 && row * 2 < y0 + side && col * 2 >= x0 && col * 2 < x0 + side ? square : background;
	}

	/** The access units of an MP4 file's video track or of an H.264 Annex-B file. */
	public static synchronized List<Frame> fromFile(String path)
	{
		List<Frame> frames = cache.get(path);
		if (frames != null)
			return frames;
		try {
			String lower = path.toLowerCase();
			frames = lower.endsWith(".mp4") || lower.endsWith(".mov") ? fromMp4(new File(path)) : fromAnnexB(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read video " + path, e);
		}
		if (frames.isEmpty() || !frames.get(0).key)
			throw new IllegalArgumentException("no H.264 access units starting with an IDR in " + path);
		frames = Collections.unmodifiableList(frames);
		cache.put(path, frames);
		return frames;
	}

	private static List<Frame> fromMp4(File file) throws IOException
	{
		List<Frame> frames = new ArrayList<>();
		try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
			DemuxerTrack track = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
			ByteBuffer codecPrivate = track.getMeta().getCodecPrivate();
			byte[] ps = new byte[codecPrivate == null ? 0 : codecPrivate.remaining()];
			if (codecPrivate != null)
				codecPrivate.duplicate().get(ps);
			Packet packet;
			while ((packet = track.nextFrame()) != null) {
				ByteBuffer data = packet.getData();
				ByteArrayOutputStream unit = new ByteArrayOutputStream();
				if (packet.isKeyFrame())
					unit.write(ps, 0, ps.length);
				byte[] bytes = new byte[data.remaining()];
				data.get(bytes);
				unit.write(bytes, 0, bytes.length);
				frames.add(new Frame(unit.toByteArray(), packet.isKeyFrame()));
			}
		}
		return frames;
	}

	/** Cuts an Annex-B stream after each picture's slice; parameter sets and SEI join the next picture. */
	static List<Frame> fromAnnexB(byte[] stream)
	{
		List<Frame> frames = new ArrayList<>();
		ByteBuffer buf = ByteBuffer.wrap(stream);
		ByteArrayOutputStream unit = new ByteArrayOutputStream();
		boolean key = false;
		ByteBuffer nal;
		while ((nal = H264Utils.nextNALUnit(buf)) != null) {
			if (!nal.hasRemaining())
				continue;
			int type = nal.get(nal.position()) & 0x1f;
			byte[] bytes = new byte[nal.remaining()];
			nal.get(bytes);
			unit.write(0);
			unit.write(0);
			unit.write(0);
			unit.write(1);
			unit.write(bytes, 0, bytes.length);
			if (type == 5)
				key = true;
			if (type == 1 || type == 5) {
				frames.add(new Frame(unit.toByteArray(), key));
				unit.reset();
				key = false;
			}
		}
		return frames;
	}
}
