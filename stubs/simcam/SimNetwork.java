// Stand-in for the network of real cameras behind the P2P library: an in-process registry of
// simulated cameras (SimCamera) and of the sessions and AV channels the app opens to them.
// com.tutk.IOTC.IOTCAPIs and AVAPIs call it; tests and other stand-ins find a camera by UID.
//
// The setting: system property "simcam.cameras", either the path of a text file (one camera a
// line, '#' starts a comment) or the cameras themselves separated by ';'. A camera is a list of
// key=value fields separated by ',': uid (required), password (default "admin"), name, video (an
// H.264 Annex-B or MP4 file; without it frames are encoded at run time), channels (default 1),
// audio (g711u, g711a or pcm; default g711u), online (default true). Example:
//   -Dsimcam.cameras="uid=SIMCAM00000000000001,password=1234,name=Garage;uid=SIMCAM00000000000002"
package simcam;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimNetwork
{
	public static final String SETTING = "simcam.cameras";
	public static final int NAT_TYPE = 3;
	static final int MAX_AV = 64;

	private static SimNetwork instance;

	private final Map<String, SimCamera> cameras = new LinkedHashMap<>();
	private final Map<Integer, Session> sessions = new HashMap<>();
	private final Conn[] conns = new Conn[MAX_AV];
	private int nextSid = 0;

	/** One IOTC session of the app to a camera. */
	static class Session
	{
		final int sid;
		final SimCamera camera;
		boolean closed;
		boolean lost;
		final Set<Integer> usedChannels = new HashSet<>();
		final Map<Integer, Integer> clientExits = new HashMap<>();
		final Map<Integer, Integer> servExits = new HashMap<>();
		/** IOTC channels the camera was asked (848) to take talk audio on */
		final Set<Integer> talkChannels = new HashSet<>();
		/** playbacks of recorded events the camera serves, by IOTC channel */
		final Map<Integer, SimCamera.Playback> playbacks = new HashMap<>();

		Session(int sid, SimCamera camera)
		{
			this.sid = sid;
			this.camera = camera;
		}
	}

	/** One AV channel: the app as client (live or playback) or as server (talk). */
	static class Conn
	{
		final int avIndex;
		final Session session;
		final int channel;
		final boolean talk;
		boolean closed;
		boolean ioExit;
		final ArrayDeque<byte[]> replies = new ArrayDeque<>();
		final ArrayDeque<Integer> replyTypes = new ArrayDeque<>();
		// media state, driven by SimCamera
		SimCamera.Playback playback;
		boolean video, audio;
		long nextVideoAt, nextAudioAt;
		int videoPos, videoFrameNo, audioFrameNo;
		long audioSamples;

		Conn(int avIndex, Session session, int channel, boolean talk)
		{
			this.avIndex = avIndex;
			this.session = session;
			this.channel = channel;
			this.talk = talk;
		}
	}

	public static synchronized SimNetwork get()
	{
		if (instance == null) {
			instance = new SimNetwork();
			instance.load(System.getProperty(SETTING));
		}
		return instance;
	}

	/** Closes every session and channel (waking blocked calls) and drops the cameras; the next get() reads the setting again. */
	public static synchronized void reset()
	{
		if (instance != null) {
			synchronized (instance) {
				for (Session s : new ArrayList<>(instance.sessions.values()))
					instance.closeSession(s, false);
				instance.cameras.clear();
				instance.notifyAll();
			}
		}
		instance = null;
	}

	private void load(String setting)
	{
		if (setting == null || setting.trim().isEmpty())
			return;
		List<String> entries = new ArrayList<>();
		File file = new File(setting.trim());
		if (file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
					if (!line.trim().startsWith("#"))
						entries.add(line);
			} catch (IOException e) {
				throw new IllegalArgumentException(SETTING + ": cannot read " + file, e);
			}
		} else {
			for (String entry : setting.split(";"))
				entries.add(entry);
		}
		for (String entry : entries) {
			if (entry.trim().isEmpty())
				continue;
			Map<String, String> fields = new HashMap<>();
			for (String field : entry.split(",")) {
				int eq = field.indexOf('=');
				if (eq > 0)
					fields.put(field.substring(0, eq).trim().toLowerCase(), field.substring(eq + 1).trim());
			}
			String uid = fields.get("uid");
			if (uid == null)
				throw new IllegalArgumentException(SETTING + ": camera without uid: " + entry);
			SimCamera camera = add(uid, fields.containsKey("password") ? fields.get("password") : "admin");
			if (fields.containsKey("name"))
				camera.name = fields.get("name");
			if (fields.containsKey("video"))
				camera.videoFile = fields.get("video");
			if (fields.containsKey("channels"))
				camera.channels = Integer.parseInt(fields.get("channels"));
			if (fields.containsKey("audio"))
				camera.audioCodec = SimCamera.audioCodecByName(fields.get("audio"));
			if (fields.containsKey("online"))
				camera.online = Boolean.parseBoolean(fields.get("online"));
		}
	}

	// ---- the public side: tests and other stand-ins ----

	/** Adds (or replaces) a simulated camera with this UID and password and returns it for further setup. */
	public synchronized SimCamera add(String uid, String password)
	{
		SimCamera old = cameras.remove(uid);
		if (old != null)
			setOnline(old, false);
		SimCamera camera = new SimCamera(this, uid, password);
		cameras.put(uid, camera);
		return camera;
	}

	public synchronized SimCamera camera(String uid)
	{
		return cameras.get(uid);
	}

	public synchronized Collection<SimCamera> cameras()
	{
		return new ArrayList<>(cameras.values());
	}

	public synchronized void remove(String uid)
	{
		SimCamera camera = cameras.remove(uid);
		if (camera != null)
			setOnline(camera, false);
	}

	/** Switches a camera on or off; off drops its sessions as a lost connection does. */
	synchronized void setOnline(SimCamera camera, boolean online)
	{
		camera.online = online;
		if (!online) {
			for (Session s : new ArrayList<>(sessions.values()))
				if (s.camera == camera)
					closeSession(s, true);
		}
		notifyAll();
	}

	/** Number of open sessions to this camera. */
	synchronized int sessionCount(SimCamera camera)
	{
		int n = 0;
		for (Session s : sessions.values())
			if (s.camera == camera)
				n++;
		return n;
	}

	/** Queues an IO-control from the camera to the app on every open client channel of the camera on that channel. */
	synchronized void sendToApp(SimCamera camera, int channel, int type, byte[] data)
	{
		for (Conn c : conns)
			if (c != null && !c.talk && c.playback == null && c.session.camera == camera && c.channel == channel)
				reply(c, type, data);
	}

	void reply(Conn c, int type, byte[] data)
	{
		c.replyTypes.add(type);
		c.replies.add(data);
		notifyAll();
	}

	// ---- session module ----

	public int initialize()
	{
		// Sets nothing up and always returns 0, so connect works here whether or not this was
		// called, unlike the IOTC library, where calls made before initializing fail with a
		// not-initialized error.
		return 0;
	}

	public synchronized int deInitialize()
	{
		for (Session s : new ArrayList<>(sessions.values()))
			closeSession(s, false);
		return 0;
	}

	public synchronized int newSessionId()
	{
		return nextSid++;
	}

	public synchronized int connect(String uid, int sid)
	{
		if (sid < 0)
			return IOTCAPIs.IOTC_ER_INVALID_SID;
		SimCamera camera = uid == null ? null : cameras.get(uid.trim());
		if (camera == null)
			return IOTCAPIs.IOTC_ER_UNKNOWN_DEVICE;
		if (!camera.online)
			return IOTCAPIs.IOTC_ER_DEVICE_OFFLINE;
		if (sessions.containsKey(sid) && sessions.get(sid).camera == null)
			return IOTCAPIs.IOTC_ER_CONNECT_IS_STOPPED;
		sessions.put(sid, new Session(sid, camera));
		return sid;
	}

	public synchronized int connectStop(int sid)
	{
		Session s = sessions.get(sid);
		if (s == null) {
			s = new Session(sid, null);
			s.closed = true;
			sessions.put(sid, s);
		}
		return 0;
	}

	public synchronized void sessionClose(int sid)
	{
		Session s = sessions.get(sid);
		if (s != null)
			closeSession(s, false);
	}

	private void closeSession(Session s, boolean lost)
	{
		if (lost && s.camera != null) {
			// the session stays known as lost until the app closes it
			s.closed = true;
			s.lost = true;
		} else {
			sessions.remove(s.sid);
			s.closed = true;
		}
		// a lost session's channels answer with its error until the app stops them or closes the session
		for (int i = 0; i < conns.length; i++)
			if (conns[i] != null && conns[i].session == s)
				closeConn(conns[i], !lost);
		notifyAll();
	}

	public synchronized int sessionCheck(int sid, St_SInfo info)
	{
		Session s = sessions.get(sid);
		if (s == null || s.camera == null)
			return IOTCAPIs.IOTC_ER_INVALID_SID;
		if (s.lost)
			return IOTCAPIs.IOTC_ER_REMOTE_TIMEOUT_DISCONNECT;
		if (s.closed)
			return IOTCAPIs.IOTC_ER_SESSION_CLOSE_BY_REMOTE;
		if (info != null) {
			info.Mode = 2;
			info.NatType = (byte) NAT_TYPE;
		}
		return 0;
	}

	public synchronized int freeChannel(int sid)
	{
		Session s = sessions.get(sid);
		if (s == null || s.closed)
			return IOTCAPIs.IOTC_ER_INVALID_SID;
		return takeChannel(s);
	}

	int takeChannel(Session s)
	{
		for (int ch = Math.max(1, s.camera.channels); ch < 32; ch++) {
			if (s.usedChannels.add(ch))
				return ch;
		}
		return IOTCAPIs.IOTC_ER_NO_FREE_CHANNEL;
	}

	public synchronized int channelOff(int sid, int channel)
	{
		Session s = sessions.get(sid);
		if (s == null)
			return IOTCAPIs.IOTC_ER_INVALID_SID;
		s.usedChannels.remove(channel);
		return 0;
	}

	public synchronized st_LanSearchInfo[] lanSearch(int[] count, int timeoutMs)
	{
		List<st_LanSearchInfo> found = new ArrayList<>();
		for (SimCamera camera : cameras.values()) {
			if (!camera.online || !camera.lan)
				continue;
			st_LanSearchInfo info = new st_LanSearchInfo();
			byte[] uid = camera.uid.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(uid, 0, info.UID, 0, Math.min(uid.length, info.UID.length - 1));
			byte[] ip = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(ip, 0, info.IP, 0, ip.length);
			info.port = 10000 + found.size();
			found.add(info);
		}
		if (count != null && count.length > 0)
			count[0] = found.size();
		return found.toArray(new st_LanSearchInfo[0]);
	}

	// ---- AV module ----

	public int avInitialize(int maxChannels)
	{
		return maxChannels;
	}

	public synchronized int avDeInitialize()
	{
		return 0;
	}

	private int addConn(Session s, int channel, boolean talk)
	{
		for (int i = 0; i < conns.length; i++) {
			if (conns[i] == null) {
				conns[i] = new Conn(i, s, channel, talk);
				return i;
			}
		}
		return AVAPIs.AV_ER_EXCEED_MAX_CHANNEL;
	}

	private void closeConn(Conn c, boolean free)
	{
		c.closed = true;
		if (free && conns[c.avIndex] == c)
			conns[c.avIndex] = null;
		if (c.session.camera != null)
			c.session.camera.connClosed(c);
		notifyAll();
	}

	Conn conn(int avIndex)
	{
		return avIndex >= 0 && avIndex < conns.length ? conns[avIndex] : null;
	}

	private int closedCode(Session s)
	{
		if (s == null || !s.closed)
			return AVAPIs.AV_ER_INVALID_SID;
		return s.lost ? AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT : AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE;
	}

	public synchronized int clientStart(int sid, String account, String password, int timeoutSec, int[] servType, int channel, int[] resend)
	{
		long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
		Session s = sessions.get(sid);
		if (s == null || s.camera == null)
			return AVAPIs.AV_ER_INVALID_SID;
		int exits = s.clientExits.getOrDefault(channel, 0);
		while (true) {
			if (s.closed)
				return closedCode(s);
			if (s.clientExits.getOrDefault(channel, 0) != exits)
				return AVAPIs.AV_ER_CLIENT_EXIT;
			if (s.camera.serves(s, channel)) {
				if (!s.camera.checkLogin(password))
					return AVAPIs.AV_ER_WRONG_VIEWACCorPWD;
				int avIndex = addConn(s, channel, false);
				if (avIndex >= 0) {
					s.camera.clientStarted(conns[avIndex]);
					if (servType != null && servType.length > 0)
						servType[0] = s.camera.serviceType();
					if (resend != null && resend.length > 0)
						resend[0] = 0;
				}
				return avIndex;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				return AVAPIs.AV_ER_TIMEOUT;
			try {
				wait(Math.min(left, 100));
			} catch (InterruptedException e) {
				return AVAPIs.AV_ER_CLIENT_EXIT;
			}
		}
	}

	public synchronized int clientStop(int avIndex)
	{
		Conn c = conn(avIndex);
		if (c != null && !c.talk)
			closeConn(c, true);
		return 0;
	}

	public synchronized int clientExit(int sid, int channel)
	{
		Session s = sessions.get(sid);
		if (s != null) {
			s.clientExits.merge(channel, 1, Integer::sum);
			notifyAll();
		}
		return 0;
	}

	public synchronized int sendIOCtrl(int avIndex, int type, byte[] data, int length)
	{
		Conn c = conn(avIndex);
		if (c == null || c.closed)
			return c == null ? AVAPIs.AV_ER_INVALID_ARG : closedCode(c.session);
		byte[] payload = new byte[Math.max(0, Math.min(length, data == null ? 0 : data.length))];
		if (payload.length > 0)
			System.arraycopy(data, 0, payload, 0, payload.length);
		c.session.camera.onIOCtrl(c, type, payload);
		return 0;
	}

	public synchronized int recvIOCtrl(int avIndex, int[] type, byte[] buf, int maxLength, int timeoutMs)
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Conn c = conn(avIndex);
			if (c == null || c.closed)
				return c == null ? AVAPIs.AV_ER_INVALID_ARG : closedCode(c.session);
			if (c.ioExit)
				return AVAPIs.AV_ER_CLIENT_EXIT;
			if (!c.replies.isEmpty()) {
				byte[] data = c.replies.poll();
				type[0] = c.replyTypes.poll();
				int n = Math.min(data.length, Math.min(maxLength, buf.length));
				System.arraycopy(data, 0, buf, 0, n);
				return n;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				return AVAPIs.AV_ER_TIMEOUT;
			try {
				wait(Math.min(left, 100));
			} catch (InterruptedException e) {
				return AVAPIs.AV_ER_CLIENT_EXIT;
			}
		}
	}

	public synchronized int sendIOCtrlExit(int avIndex)
	{
		Conn c = conn(avIndex);
		if (c != null) {
			c.ioExit = true;
			notifyAll();
		}
		return 0;
	}

	public synchronized int recvFrame(int avIndex, byte[] buf, int maxLength, int[] outBufSize, int[] outFrameSize,
			byte[] frameInfo, int frameInfoMax, int[] outFrameInfoSize, int[] frameNo)
	{
		Conn c = conn(avIndex);
		if (c == null || c.closed)
			return c == null ? AVAPIs.AV_ER_INVALID_ARG : closedCode(c.session);
		return c.session.camera.nextVideoFrame(c, buf, maxLength, outBufSize, outFrameSize, frameInfo, frameInfoMax, outFrameInfoSize, frameNo);
	}

	public synchronized int recvAudio(int avIndex, byte[] buf, int maxLength, byte[] frameInfo, int frameInfoMax, int[] frameNo)
	{
		Conn c = conn(avIndex);
		if (c == null || c.closed)
			return c == null ? AVAPIs.AV_ER_INVALID_ARG : closedCode(c.session);
		return c.session.camera.nextAudioFrame(c, buf, maxLength, frameInfo, frameInfoMax, frameNo);
	}

	public synchronized int cleanBuf(int avIndex, boolean video, boolean audio)
	{
		Conn c = conn(avIndex);
		if (c == null)
			return AVAPIs.AV_ER_INVALID_ARG;
		long now = System.currentTimeMillis();
		if (video && c.nextVideoAt < now)
			c.nextVideoAt = now;
		if (audio && c.nextAudioAt < now)
			c.nextAudioAt = now;
		return 0;
	}

	public synchronized int servStart(int sid, int channel, int timeoutSec, int[] resend)
	{
		long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
		Session s = sessions.get(sid);
		if (s == null || s.camera == null)
			return AVAPIs.AV_ER_INVALID_SID;
		int exits = s.servExits.getOrDefault(channel, 0);
		while (true) {
			if (s.closed)
				return closedCode(s);
			if (s.servExits.getOrDefault(channel, 0) != exits)
				return AVAPIs.AV_ER_SERVER_EXIT;
			if (s.talkChannels.contains(channel)) {
				int avIndex = addConn(s, channel, true);
				if (avIndex >= 0 && resend != null && resend.length > 0)
					resend[0] = 0;
				return avIndex;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				return AVAPIs.AV_ER_TIMEOUT;
			try {
				wait(Math.min(left, 100));
			} catch (InterruptedException e) {
				return AVAPIs.AV_ER_SERVER_EXIT;
			}
		}
	}

	public synchronized int servStop(int avIndex)
	{
		Conn c = conn(avIndex);
		if (c != null && c.talk)
			closeConn(c, true);
		return 0;
	}

	public synchronized int servExit(int sid, int channel)
	{
		Session s = sessions.get(sid);
		if (s != null) {
			s.servExits.merge(channel, 1, Integer::sum);
			notifyAll();
		}
		return 0;
	}

	public synchronized int sendAudio(int avIndex, byte[] data, int length, byte[] frameInfo, int frameInfoLength)
	{
		Conn c = conn(avIndex);
		if (c == null || c.closed || !c.talk)
			return c == null || !c.talk ? AVAPIs.AV_ER_INVALID_ARG : closedCode(c.session);
		c.session.camera.receiveTalk(data, Math.min(length, data.length), frameInfo);
		return 0;
	}

	public int servResetBuffer(int avIndex)
	{
		// Ignores avIndex and always returns 0 without clearing anything, whereas the AV library's
		// call discards the frames buffered on that server channel.
		return 0;
	}
}
