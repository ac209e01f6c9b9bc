// Stand-in for one real camera: its state (password, Wi-Fi, picture settings, presets, SD card,
// events), its replies to the app's IO-controls computed from that state, the H.264 video and the
// audio it streams, the talk audio it receives. Found by UID with SimNetwork.get().camera(uid).
package simcam;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimCamera
{
	static final int GET_BRIGHTNESS = 1538, SET_BRIGHTNESS = 1540, GET_CONTRAST = 1542, SET_CONTRAST = 1544;
	static final int CRUISE_START = 1536, CRUISE_STOP = 1537;
	static final int SET_VIDEOMODE = 880, GET_VIDEOMODE = 882, SET_ENVIRONMENT = 864;
	static final int SET_PRESET = 1088, GET_PRESET = 1090;
	static final int GET_SENSORS = 0xFF001006, GET_LDC = 0xFF00100B;
	/** Event type of a motion detection */
	public static final int EVENT_MOTION = 1;
	/** Length of an audio frame in milliseconds */
	static final int AUDIO_FRAME_MS = 20;
	static final int MAX_TALK_BYTES = 960000;
	static final int MAX_RECEIVED = 1000;

	private final SimNetwork network;
	public final String uid;
	public String name;
	private String password;
	volatile boolean online = true;
	/** whether LAN search finds it */
	public boolean lan = true;
	/** live channels (streams), 0..channels-1 */
	public int channels = 1;
	/** an H.264 Annex-B or MP4 file to stream; null: frames encoded at run time */
	public String videoFile;
	public int width = 320, height = 240, fps = 10;
	/** the codec id its video frames are labelled with (78 H.264) */
	public int videoCodec = 78;
	public int audioCodec = AVFrame.AUDIO_CODEC_G711U;
	public int sampleRateIndex = 0;
	public boolean sdFormatSupported = true;
	public String model = "SimCam", vendor = "Sim";
	public int version = 0x01000000;
	/** SD card size in MB; -1: a card that needs formatting */
	public int sdTotalMB = 16384, sdFreeMB = 12288;
	public String wifiSsid = "", wifiPassword = "";
	public int wifiMode, wifiEnc;
	/** bit 0 flip, bit 1 mirror */
	public int videoMode;
	public int quality = 1, environment, brightness = 3, contrast = 3;
	public int gmtDiffMinutes;
	public String timeZoneName = "UTC";
	/** pan/tilt position moved by PTZ commands and presets */
	public int pan, tilt;
	/** -1: no cruise, 0 tilt, 1 pan */
	public int cruise = -1;
	public final int[][] presets = new int[8][];
	/** alarm switch 1, switch 2, battery %, battery temperature, ambient temperature */
	public final int[] sensors = {0, 0, 100, 30, 22};
	public boolean ldc = true;
	/** seconds of video a recorded event holds */
	public int recordSeconds = 3;

	private final List<Event> events = new ArrayList<>();
	private final List<IOCtrl> received = new ArrayList<>();
	private final ByteArrayOutputStream talkPcm = new ByteArrayOutputStream();
	private int talkFrames, talkCodec;
	private List<SimVideo.Frame> frames;

	/** One recorded event: its UTC time (whole seconds), type and status. */
	public static class Event
	{
		public final long time;
		public final int type;
		public int status;

		Event(long time, int type)
		{
			this.time = time / 1000 * 1000;
			this.type = type;
		}
	}

	/** One IO-control the camera received from the app. */
	public static class IOCtrl
	{
		public final int channel;
		public final int type;
		public final byte[] data;

		IOCtrl(int channel, int type, byte[] data)
		{
			this.channel = channel;
			this.type = type;
			this.data = data;
		}
	}

	/** A playback of one event's recording on its own IOTC channel. */
	static class Playback
	{
		final Event event;
		final int channel;
		final SimNetwork.Conn control;
		boolean paused, ended;
		int framesLeft;

		Playback(Event event, int channel, SimNetwork.Conn control, int frames)
		{
			this.event = event;
			this.channel = channel;
			this.control = control;
			this.framesLeft = frames;
		}
	}

	SimCamera(SimNetwork network, String uid, String password)
	{
		this.network = network;
		this.uid = uid;
		this.name = uid;
		this.password = password;
		long now = System.currentTimeMillis();
		// Every new simulated camera starts with three motion events, one, two and three hours
		// old, rather than whatever a real camera's storage holds.
		for (int i = 1; i <= 3; i++)
			events.add(new Event(now - i * 3600000L, EVENT_MOTION));
	}

	// ---- the public side: tests and other stand-ins ----

	public String password()
	{
		synchronized (network) {
			return password;
		}
	}

	public void setPassword(String password)
	{
		synchronized (network) {
			this.password = password;
		}
	}

	public boolean isOnline()
	{
		return online;
	}

	/** Off drops the app's sessions to it as a lost connection does. */
	public void setOnline(boolean online)
	{
		network.setOnline(this, online);
	}

	/** Joins a Wi-Fi network (as a SETWIFI request or a smart Wi-Fi broadcast makes it do). */
	public void joinWifi(String ssid, String password, int mode, int enc)
	{
		synchronized (network) {
			wifiSsid = ssid;
			wifiPassword = password;
			wifiMode = mode;
			wifiEnc = enc;
		}
	}

	public List<Event> events()
	{
		synchronized (network) {
			return new ArrayList<>(events);
		}
	}

	public Event addEvent(long utcMillis, int type)
	{
		synchronized (network) {
			Event event = new Event(utcMillis, type);
			events.add(event);
			return event;
		}
	}

	public void clearEvents()
	{
		synchronized (network) {
			events.clear();
		}
	}

	/** Records an event now and reports it to every app connected on that channel. */
	public Event reportEvent(int channel, int type)
	{
		synchronized (network) {
			Event event = addEvent(System.currentTimeMillis(), type);
			byte[] report = new byte[24];
			System.arraycopy(AVIOCTRLDEFs.STimeDay.parseContent(event.time), 0, report, 0, 8);
			putInt(report, 12, channel);
			putInt(report, 16, type);
			network.sendToApp(this, channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT, report);
			return event;
		}
	}

	/** Sends an IO-control of the camera's own to every app connected on that channel. */
	public void sendToApp(int channel, int type, byte[] data)
	{
		network.sendToApp(this, channel, type, data);
	}

	/** The IO-controls received (the last thousand), oldest first. */
	public List<IOCtrl> received()
	{
		synchronized (network) {
			return new ArrayList<>(received);
		}
	}

	/** The last IO-control of this type received, or null. */
	public IOCtrl lastReceived(int type)
	{
		synchronized (network) {
			for (int i = received.size() - 1; i >= 0; i--)
				if (received.get(i).type == type)
					return received.get(i);
			return null;
		}
	}

	/** The talk audio received (up to its first minute at 8 kHz), decoded to 16-bit PCM. */
	public byte[] talkAudio()
	{
		synchronized (network) {
			return talkPcm.toByteArray();
		}
	}

	public int talkFrames()
	{
		synchronized (network) {
			return talkFrames;
		}
	}

	public int talkCodec()
	{
		synchronized (network) {
			return talkCodec;
		}
	}

	/** Number of open sessions of the app to this camera. */
	public int sessions()
	{
		return network.sessionCount(this);
	}

	static int audioCodecByName(String name)
	{
		switch (name.toLowerCase()) {
			case "pcm": return AVFrame.AUDIO_CODEC_PCM;
			case "g711a": return AVFrame.AUDIO_CODEC_G711A;
			default: return AVFrame.AUDIO_CODEC_G711U;
		}
	}

	// ---- called by SimNetwork, under its lock ----

	boolean checkLogin(String password)
	{
		return password != null && password.equals(this.password);
	}

	int serviceType()
	{
		return (channels > 1 ? 1 : 0) | (sdFormatSupported ? 2 : 0);
	}

	boolean serves(SimNetwork.Session s, int channel)
	{
		return (channel >= 0 && channel < channels) || s.playbacks.containsKey(channel);
	}

	void clientStarted(SimNetwork.Conn c)
	{
		c.playback = c.session.playbacks.get(c.channel);
	}

	void connClosed(SimNetwork.Conn c)
	{
		c.video = c.audio = false;
	}

	void onIOCtrl(SimNetwork.Conn c, int type, byte[] d)
	{
		received.add(new IOCtrl(c.channel, type, d));
		if (received.size() > MAX_RECEIVED)
			received.remove(0);
		long now = System.currentTimeMillis();
		switch (type) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START:
				c.video = true;
				c.videoPos = 0;
				c.nextVideoAt = now;
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP:
				c.video = false;
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART:
				c.audio = true;
				c.nextAudioAt = now;
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP:
				c.audio = false;
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART:
				c.session.talkChannels.add(getInt(d, 0));
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP:
				c.session.talkChannels.remove(getInt(d, 0));
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ: {
				byte[] r = new byte[12];
				putInt(r, 0, c.channel);
				putInt(r, 4, audioCodec);
				r[8] = (byte) sampleRateIndex;
				reply(c, type + 1, r);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ: {
				byte[] r = new byte[56];
				putString(r, 0, model, 16);
				putString(r, 16, vendor, 16);
				putInt(r, 32, version);
				putInt(r, 36, c.channel);
				putInt(r, 40, sdTotalMB);
				putInt(r, 44, sdFreeMB);
				reply(c, type + 1, r);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ: {
				byte[] r = new byte[4 + channels * 4];
				putInt(r, 0, channels);
				for (int i = 0; i < channels; i++) {
					putShort(r, 4 + i * 4, i);
					putShort(r, 6 + i * 4, i);
				}
				reply(c, type + 1, r);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ: {
				byte[] r = new byte[268];
				putInt(r, 0, r.length);
				putInt(r, 4, 1);
				putInt(r, 8, gmtDiffMinutes);
				putString(r, 12, timeZoneName, 256);
				reply(c, type + 1, r);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ: {
				boolean ok = password.equals(getString(d, 0, 32));
				if (ok)
					password = getString(d, 32, 32);
				reply(c, type + 1, result(ok ? 0 : -1));
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ:
				// Joining takes effect at once and always reports success, with no check of the
				// network and no reconnect, unlike a real camera that has to leave its current
				// network to join the new one.
				joinWifi(getString(d, 0, 32), getString(d, 32, 32), d.length > 64 ? d[64] : 0, d.length > 65 ? d[65] : 0);
				reply(c, type + 1, result(0));
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ: {
				boolean ok = sdFormatSupported;
				if (ok) {
					if (sdTotalMB < 0)
						sdTotalMB = 16384;
					sdFreeMB = sdTotalMB;
					// Formatting is instant: free space is reset to the card size and every event
					// is dropped, and a card marked -1 comes back as a fixed 16384 MB, where a
					// real camera reads the size from its card.
					events.clear();
				}
				byte[] r = new byte[8];
				putInt(r, 0, getInt(d, 0));
				r[4] = (byte) (ok ? 0 : -1);
				reply(c, type + 1, r);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ:
				quality = d[4];
				reply(c, type + 1, channelAndByte(getInt(d, 0), 0));
				break;
			case SET_ENVIRONMENT:
				environment = d[4];
				reply(c, type + 1, channelAndByte(getInt(d, 0), 0));
				break;
			case SET_VIDEOMODE:
				videoMode = d[4];
				reply(c, type + 1, channelAndByte(getInt(d, 0), 0));
				break;
			case GET_VIDEOMODE:
				reply(c, type + 1, channelAndByte(getInt(d, 0), videoMode));
				break;
			case GET_BRIGHTNESS:
				reply(c, type + 1, channelAndByte(getInt(d, 0), brightness));
				break;
			case SET_BRIGHTNESS:
				brightness = d[4];
				break;
			case GET_CONTRAST:
				reply(c, type + 1, channelAndByte(getInt(d, 0), contrast));
				break;
			case SET_CONTRAST:
				contrast = d[4];
				break;
			case CRUISE_START:
				cruise = d[4];
				break;
			case CRUISE_STOP:
				cruise = -1;
				break;
			case SET_PRESET: {
				int index = getInt(d, 4);
				boolean ok = index >= 0 && index < presets.length;
				if (ok)
					presets[index] = new int[] {pan, tilt};
				reply(c, type + 1, result(ok ? 0 : -1));
				break;
			}
			case GET_PRESET: {
				int index = getInt(d, 4);
				boolean ok = index >= 0 && index < presets.length && presets[index] != null;
				if (ok) {
					pan = presets[index][0];
					tilt = presets[index][1];
				}
				reply(c, type + 1, result(ok ? 0 : -1));
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND:
				// Nothing physically moves: only the pan and tilt counters change, with no range
				// limit, where a real camera drives its motors.
				ptz(d[0], d[1]);
				break;
			case GET_SENSORS: {
				byte[] r = new byte[20];
				for (int i = 0; i < 5; i++)
					putInt(r, i * 4, sensors[i]);
				reply(c, type + 1, r);
				break;
			}
			case GET_LDC: {
				byte[] r = new byte[8];
				putInt(r, 0, getInt(d, 0));
				putInt(r, 4, ldc ? 1 : 0);
				reply(c, type + 1, r);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ:
				listEvents(c, d);
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL:
				playControl(c, d);
				break;
			default:
				break;
		}
	}

	/** Directions 1 up, 2 down, 3 left, 6 right move the position by the speed; 0 stops. */
	private void ptz(int control, int speed)
	{
		switch (control) {
			case 1: tilt += speed; break;
			case 2: tilt -= speed; break;
			case 3: pan -= speed; break;
			case 6: pan += speed; break;
			default: break;
		}
	}

	private void listEvents(SimNetwork.Conn c, byte[] d)
	{
		int channel = getInt(d, 0);
		long start = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(d, 4, 12)).getTimeInMillis();
		long end = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(d, 12, 20)).getTimeInMillis();
		int type = d[20];
		List<Event> found = new ArrayList<>();
		for (Event e : events)
			if (e.time >= start && e.time <= end && (type == 0 || e.type == type))
				found.add(e);
		int perPage = (1024 - 12) / AVIOCTRLDEFs.SAvEvent.LENGTH;
		int pages = Math.max(1, (found.size() + perPage - 1) / perPage);
		for (int page = 0; page < pages; page++) {
			int from = page * perPage, count = Math.min(perPage, found.size() - from);
			byte[] r = new byte[12 + count * AVIOCTRLDEFs.SAvEvent.LENGTH];
			putInt(r, 0, channel);
			putInt(r, 4, found.size());
			r[8] = (byte) page;
			r[9] = (byte) (page == pages - 1 ? 1 : 0);
			r[10] = (byte) count;
			for (int i = 0; i < count; i++) {
				Event e = found.get(from + i);
				int off = 12 + i * AVIOCTRLDEFs.SAvEvent.LENGTH;
				System.arraycopy(AVIOCTRLDEFs.STimeDay.parseContent(e.time), 0, r, off, 8);
				r[off + 8] = (byte) e.type;
				r[off + 9] = (byte) e.status;
			}
			reply(c, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP, r);
		}
	}

	private void playControl(SimNetwork.Conn c, byte[] d)
	{
		int command = getInt(d, 4);
		long time = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(d, 12, 20)).getTimeInMillis();
		SimNetwork.Session s = c.session;
		Playback current = null;
		for (Playback p : s.playbacks.values())
			if (p.event.time == time)
				current = p;
		int result = -1;
		switch (command) {
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
				if (current != null && !current.ended) {
					current.paused = false;
					result = current.channel;
					break;
				}
				for (Event e : events) {
					if (e.time == time) {
						int channel = network.takeChannel(s);
						if (channel >= 0) {
							// A playback runs for recordSeconds * fps frames (30 at the defaults
							// of 3 s and 10 fps) of the same looped clip whatever the event, and
							// nextVideoFrame then ends it with RECORD_PLAY_END, whereas a real
							// camera plays the event's own recording.
							s.playbacks.put(channel, new Playback(e, channel, c, recordSeconds * fps));
							result = channel;
						}
						break;
					}
				}
				break;
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
				if (current != null) {
					current.paused = !current.paused;
					result = 0;
				}
				break;
			case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
				if (current != null) {
					current.ended = true;
					s.playbacks.remove(current.channel);
					s.usedChannels.remove(current.channel);
					result = 0;
				}
				break;
			default:
				break;
		}
		byte[] r = new byte[8];
		putInt(r, 0, command);
		putInt(r, 4, result);
		reply(c, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, r);
	}

	void receiveTalk(byte[] data, int length, byte[] info)
	{
		int codec = info != null && info.length >= 2 ? Packet.byteArrayToShort_Little(info, 0) : audioCodec;
		// Talk audio is decoded and stored for tests instead of being played on a speaker; once
		// the buffer is full, later frames are still counted and their codec is still noted.
		byte[] pcm = G711.decode(codec, data, length);
		// keeps the first minute at 8 kHz
		if (talkPcm.size() < MAX_TALK_BYTES)
			talkPcm.write(pcm, 0, pcm.length);
		talkFrames++;
		talkCodec = codec;
	}

	private List<SimVideo.Frame> frames()
	{
		if (frames == null)
			frames = videoFile != null ? SimVideo.fromFile(videoFile) : SimVideo.generated(width, height, fps);
		return frames;
	}

	int nextVideoFrame(SimNetwork.Conn c, byte[] buf, int maxLength, int[] outBufSize, int[] outFrameSize,
			byte[] frameInfo, int frameInfoMax, int[] outFrameInfoSize, int[] frameNo)
	{
		Playback p = c.playback;
		long now = System.currentTimeMillis();
		if (!c.video || (p != null && (p.paused || p.ended)) || now < c.nextVideoAt)
			return AVAPIs.AV_ER_DATA_NOREADY;
		List<SimVideo.Frame> all = frames();
		// Frames come from one fixed clip, built once by frames() and looped through videoPos, for
		// both live and playback channels, whereas a real camera streams what its sensor sees and
		// plays back stored footage.
		SimVideo.Frame f = all.get(c.videoPos);
		if (f.data.length > Math.min(maxLength, buf.length))
			return AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF;
		System.arraycopy(f.data, 0, buf, 0, f.data.length);
		outBufSize[0] = outFrameSize[0] = f.data.length;
		header(frameInfo, frameInfoMax, videoCodec, f.key ? 1 : 0, (int) c.nextVideoAt);
		outFrameInfoSize[0] = Math.min(16, frameInfoMax);
		frameNo[0] = c.videoFrameNo++;
		c.videoPos = (c.videoPos + 1) % all.size();
		c.nextVideoAt += 1000 / fps;
		if (c.nextVideoAt < now - 500)
			c.nextVideoAt = now;
		if (p != null && --p.framesLeft <= 0) {
			p.ended = true;
			byte[] r = new byte[8];
			putInt(r, 0, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END);
			putInt(r, 4, p.channel);
			if (!p.control.closed)
				reply(p.control, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, r);
		}
		return f.data.length;
	}

	int nextAudioFrame(SimNetwork.Conn c, byte[] buf, int maxLength, byte[] frameInfo, int frameInfoMax, int[] frameNo)
	{
		Playback p = c.playback;
		long now = System.currentTimeMillis();
		if (!c.audio || (p != null && (p.paused || p.ended)) || now < c.nextAudioAt)
			return AVAPIs.AV_ER_DATA_NOREADY;
		// In place of microphone audio, each connection gets a synthetic tone that continues from
		// its own audioSamples count; a 20 ms frame holds rate/50 samples, so at 8000 Hz that is
		// 160 samples, 320 PCM bytes, and 160 bytes after G.711 encoding.
		int rate = AVFrame.SAMPLE_RATES[sampleRateIndex];
		int samples = rate * AUDIO_FRAME_MS / 1000;
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// a 440 Hz tone
			short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * (c.audioSamples + i) / rate));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		c.audioSamples += samples;
		byte[] data = G711.encode(audioCodec, pcm, pcm.length);
		if (data.length > Math.min(maxLength, buf.length))
			return AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF;
		System.arraycopy(data, 0, buf, 0, data.length);
		header(frameInfo, frameInfoMax, audioCodec, (sampleRateIndex << 2) | 0x02, (int) c.nextAudioAt);
		frameNo[0] = c.audioFrameNo++;
		c.nextAudioAt += AUDIO_FRAME_MS;
		if (c.nextAudioAt < now - 500)
			c.nextAudioAt = now;
		return data.length;
	}

	private void header(byte[] info, int max, int codec, int flags, int timestamp)
	{
		byte[] h = AVIOCTRLDEFs.SFrameInfo.parseContent((short) codec, (byte) flags, (byte) 0, (byte) network.sessionCount(this), timestamp);
		System.arraycopy(h, 0, info, 0, Math.min(Math.min(max, info.length), h.length));
	}

	private void reply(SimNetwork.Conn c, int type, byte[] data)
	{
		network.reply(c, type, data);
	}

	// ---- little-endian helpers ----

	static int getInt(byte[] d, int off)
	{
		return d.length >= off + 4 ? Packet.byteArrayToInt_Little(d, off) : 0;
	}

	static void putInt(byte[] d, int off, int v)
	{
		System.arraycopy(Packet.intToByteArray_Little(v), 0, d, off, 4);
	}

	static void putShort(byte[] d, int off, int v)
	{
		d[off] = (byte) v;
		d[off + 1] = (byte) (v >> 8);
	}

	static byte[] result(int v)
	{
		byte[] r = new byte[8];
		putInt(r, 0, v);
		return r;
	}

	static byte[] channelAndByte(int channel, int value)
	{
		byte[] r = new byte[8];
		putInt(r, 0, channel);
		r[4] = (byte) value;
		return r;
	}

	static String getString(byte[] d, int off, int max)
	{
		int end = off;
		while (end < d.length && end < off + max && d[end] != 0)
			end++;
		return off < d.length ? new String(d, off, end - off, StandardCharsets.UTF_8) : "";
	}

	static void putString(byte[] d, int off, String s, int max)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, d, off, Math.min(b.length, max - 1));
	}
}
