/*
 * Exercises Camera end to end against SimNetwork, which setUp configures with one camera's UID and
 * password and tearDown resets. Each test connects through connectAndStart, then drives IO
 * controls, video, snapshots, recording, listening or talk. Listener records the callbacks, and
 * waitFor polls that record from the test thread. Robolectric supplies the Android classes, a
 * media-store provider and, in one test, a MediaCodec decoder.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.provider.MediaStore;

import com.tutk.IOTC.camera.InterfaceCtrl;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import simcam.SimNetwork;

/** Camera as the screens use it, against the simulated camera network. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private static final String UID = "SIMCAMTEST0000000001";
	private static final String PWD = "secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Camera camera = new Camera();
	private final Listener listener = new Listener();

	/** Records what the camera reports, as a screen's IRegisterIOTCListener sees it. */
	static class Listener extends InterfaceCtrl.SimpleIRegisterIOTCListener implements IRegisterIOTCListener {
		/**
		 * Thread-safe collections and volatile fields are used because camera threads write them
		 * while the test thread polls.
		 */
		final List<Integer> sessionStates = new CopyOnWriteArrayList<>();
		final List<Integer> channelStates = new CopyOnWriteArrayList<>();
		/**
		 * Keeps only the latest payload for each IO-control type.
		 */
		final Map<Integer, byte[]> ioCtrls = new ConcurrentHashMap<>();
		volatile int width, height;
		volatile boolean listening;

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			sessionStates.add(resultCode);
		}

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
			channelStates.add(resultCode);
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
			ioCtrls.put(type, data);
		}

		@Override
		public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {
			width = videoWidth;
			height = videoHeight;
		}

		@Override
		public void retStartListen(Camera camera, int avChannel, Boolean isListening) {
			// Once true it stays true, so waitFor still sees it if a later report says false.
			listening |= isListening;
		}
	}

	/** The phone's media store, as a device with legacy storage has it (Robolectric's refuses file paths). */
	public static class LegacyMediaProvider extends ContentProvider {
		final List<ContentValues> inserted = new CopyOnWriteArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Returns ids 1, 2 and so on in insert order; the tests read the recorded values, not
			// the URI.
			return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// The setting is in place before SimNetwork.reset and Camera.init run; tearDown undoes
		// them in reverse order.
		System.setProperty(SimNetwork.SETTING, "uid=" + UID + ",password=" + PWD);
		SimNetwork.reset();
		Camera.init();
		camera.registerIOTCListener(listener);
	}

	@After
	public void tearDown() {
		camera.disconnect();
		Camera.uninit();
		SimNetwork.reset();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 15 s and fails with what it was waiting for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void connectAndStart(String pwd) throws InterruptedException {
		camera.connect(UID);
		camera.start(0, "admin", pwd);
		// A second channel report ends the start attempt, whether or not it connected.
		waitFor("channel state", () -> listener.channelStates.size() > 1);
	}

	@Test
	public void connectsStartsAndAnswersIOCtrlFromCameraState() throws InterruptedException {
		connectAndStart(PWD);
		// On a good connection, session and channel both report 1 then 2.
		assertEquals(Arrays.asList(1, 2), listener.sessionStates);
		assertEquals(Arrays.asList(1, 2), listener.channelStates);
		assertTrue(camera.isChannelConnected(0));

		// The -1 set as the simulated camera's SD total comes back as the little-endian int at
		// byte 40 of the device info.
		SimNetwork.get().camera(UID).sdTotalMB = -1;
		camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		waitFor("device info", () -> listener.ioCtrls.containsKey(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP));
		byte[] info = listener.ioCtrls.get(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP);
		assertArrayEquals("SimCam".getBytes(), Arrays.copyOf(info, 6));
		assertEquals(-1, Packet.byteArrayToInt_Little(info, 40));
		assertTrue(camera.getSDCardFormatSupported(0));
	}

	@Test
	public void wrongPasswordAndUnknownUidAreReported() throws InterruptedException {
		connectAndStart("wrong");
		// With a wrong password, the channel's second report is 5 and the channel stays
		// unconnected.
		assertEquals(Integer.valueOf(5), listener.channelStates.get(1));
		assertTrue(!camera.isChannelConnected(0));

		camera.disconnect();
		listener.sessionStates.clear();
		// An unknown UID gives session states 1 then 4; only sessionStates was cleared, and only
		// it is checked.
		camera.connect("NOSUCHCAMERA00000001");
		waitFor("session state", () -> listener.sessionStates.size() > 1);
		assertEquals(Arrays.asList(1, 4), listener.sessionStates);

		listener.sessionStates.clear();
		camera.connect(UID);
		waitFor("connected", camera::isSessionConnected);
		// Taking the camera offline after it connected adds 6 after 1, 2.
		SimNetwork.get().camera(UID).setOnline(false);
		waitFor("session lost", () -> listener.sessionStates.size() > 2);
		assertEquals(Arrays.asList(1, 2, 6), listener.sessionStates);
	}

	@Test
	public void liveVideoIsDecodedSnapshottedAndRecorded() throws Exception {
		connectAndStart(PWD);
		VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
		boolean[] snapshotDone = new boolean[1];
		camera.SetCameraListener(() -> snapshotDone[0] = true);
		// Video is started before the monitor attaches; the simulated frames are 320 by 240.
		camera.startShow(0, true, true, false);
		monitor.TK_attachCamera(camera, 0);
		waitFor("decoded video", () -> listener.width > 0);
		assertEquals(320, listener.width);
		assertEquals(240, listener.height);

		// Registered under MediaStore.AUTHORITY, so the snapshot's gallery insert lands here with
		// its file path in DATA.
		LegacyMediaProvider gallery = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		File snapshot = new File(tmp.getRoot(), "snap.jpg");
		camera.TK_setSnapshot(0, snapshot.getPath());
		waitFor("snapshot", () -> snapshotDone[0]);
		assertTrue(snapshot.length() > 0);
		assertEquals(snapshot.getPath(), gallery.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));

		File video = new File(tmp.getRoot(), "rec.mp4");
		// Records for about 3 s; the MP4's video track must then hold more than 5 frames.
		assertTrue(camera.TK_startRecordingForChannel(video.getPath(), true, 0, 60000L));
		Thread.sleep(3000);
		assertTrue(camera.stopRecording(0));
		int frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalFrames();
		assertTrue("recorded frames: " + frames, frames > 5);
		monitor.TK_deattachCamera();
		camera.stopShow(0);
	}

	@Test
	public void mediaCodecPathDecodesPFramesToo() throws InterruptedException {
		// The shadow decoder copies input to output unchanged, with 1 << 20 = 1,048,576-byte
		// buffers, so the hardware path runs without a real codec.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
		connectAndStart(PWD);
		AtomicInteger decoded = new AtomicInteger();
		camera.TK_setOnDecodeListener(new InterfaceCtrl.SimpleOnDecodeListener() {
			@Override
			public void onDecodeResult(Camera c, int ch, int frameNo, long ts, boolean decodeOk, boolean dropped, boolean isIFrame, boolean soft) {
				if (decodeOk) {
					decoded.incrementAndGet();
				}
			}
		});
		VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
		SurfaceTexture texture = new SurfaceTexture(0);
		monitor.setSurfaceTexture(texture);
		// The texture is reported available by hand, before the camera attaches, as a TextureView
		// would report it.
		monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
		monitor.TK_attachCamera(camera, 0);
		camera.TK_startShow(0, true, false, false);
		// one I-frame a second: only if P-frames are decoded too does this come within the wait
		waitFor("20 decoded frames", () -> decoded.get() >= 20);
		// Decoding started and did not fall back to the software decoder.
		assertTrue(monitor.isStartDecode() && !monitor.isRunSoftwareDecode());
		// the view's surface is destroyed and made again (the app goes to the background and back)
		monitor.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
		// Reset so that the next wait counts only frames decoded on the recreated surface.
		decoded.set(0);
		monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
		waitFor("decoding on the new surface", () -> decoded.get() >= 5);
		monitor.TK_deattachCamera();
	}

	@Test
	public void listenPlaysCameraAudioAndTalkReachesCamera() throws InterruptedException {
		connectAndStart(PWD);
		// The audio-out format is requested before listening, and the talk below waits for its
		// response.
		camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
		camera.startListening(0, true);
		waitFor("audio played", () -> listener.listening);
		assertTrue(camera.getmAudioTrack().getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING);

		waitFor("talk format", () -> listener.ioCtrls.containsKey(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP));
		camera.startSpeaking(0);
		waitFor("talk audio at the camera", () -> SimNetwork.get().camera(UID).talkFrames() > 3);
		camera.stopSpeaking(0);
		// a talk ended as soon as it starts ends its thread too
		camera.startSpeaking(0);
		camera.stopSpeaking(0);
		// Every ThreadSendAudio still alive must finish within 15 s after the quick start and
		// stop.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ThreadSendAudio) {
				thread.join(15000);
				assertFalse("talk thread still running", thread.isAlive());
			}
		}
		camera.stopListening(0);
	}
}
