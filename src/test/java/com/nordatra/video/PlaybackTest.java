/*
 * Robolectric tests that drive a RecordPlayer through login, record search, playback controls,
 * drawing, capture and recording, audio, touch and the frame listener. The helpers build a 1000 x
 * 1000 player whose renderer surface callbacks have already run. They turn the login and search
 * callbacks into return values by waiting on a latch, and they start playback of the hour from T.
 * GlRecorder's frame returns a list of strings per call that the tests compare, and next first
 * moves the clock on by one frame interval so that a new frame is due.
 */
package com.nordatra.video;

import android.opengl.GLSurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.nordatra.video.GlRecorder.*;
import static org.junit.Assert.*;

/**
 * GlRecorder and GlRecorder.Utils are registered as Robolectric shadows for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GlRecorder.class, GlRecorder.Utils.class })
public class PlaybackTest {

	/** A whole hour, so the recorder holds a recording from T to T + 3600. */
	static final long T = 1_790_000_000L / 3600 * 3600;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 1000 x 1000 pixels, the surface made as the GL thread does. */
	static RecordPlayer player(String id, String user) {
		final RecordPlayer p = new RecordPlayer(RuntimeEnvironment.getApplication());
		// Gives the view its 1000 x 1000 size; the touch helpers use coordinates within it, with
		// 500, 500 as the centre.
		p.layout(0, 0, 1000, 1000);
		p.renderer.onSurfaceCreated(null, null);
		p.renderer.onSurfaceChanged(null, 1000, 1000);
		p.setConnectDeviceInfo(id, user, "", 1, 34567);
		return p;
	}

	// Returns the code the login listener reports; the one-element array lets the lambda hand it
	// back, and a listener that never fires fails the 10-second await.
	static int login(RecordPlayer p) throws Exception {
		final int[] code = { 1 };
		final CountDownLatch done = new CountDownLatch(1);
		p.setOnLoginListener((handle, c) -> {
			code[0] = c;
			done.countDown();
		});
		p.Connect();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return code[0];
	}

	/** The listener's arguments: ok, begin, end, a copy of the list and the list itself. */
	static Object[] search(RecordPlayer p, long start, long end) throws Exception {
		final Object[] got = new Object[5];
		final CountDownLatch done = new CountDownLatch(1);
		p.setOnSearchRecirdListener((ok, begin, finish, task, list) -> {
			got[0] = ok;
			got[1] = begin;
			got[2] = finish;
			// Copied at once, while got[4] keeps the list object itself, so a test can see whether
			// a later search changes a list already handed out.
			got[3] = new ArrayList<>(list);
			got[4] = list;
			done.countDown();
		});
		p.SearchRecFile(start, end);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return got;
	}

	/** Logged in, playing T to T + 3600. */
	static RecordPlayer playing() throws Exception {
		final RecordPlayer p = player("100200300", "admin");
		assertEquals(0, login(p));
		p.initMediaBuffer();
		p.startPlay(T, T + 3600);
		// The frame listener test expects every frame's conptr to equal this handle.
		p.setrecordHandler(p.playP2pHandle);
		p.play();
		return p;
	}

	static String next(RecordPlayer p) {
		// Moves the shadow clock by the renderer's current interval so one new frame is due; the
		// drawing test shows 39 ms is not enough.
		ShadowSystemClock.advanceBy(Duration.ofMillis(p.renderer.randererSpeed));
		return frame(p.renderer).get(0);
	}

	@Test
	public void logsInByAddressIdOrVerifyCodeAndReportsFailures() throws Exception {
		assertEquals(0, login(player("127.0.0.1", "admin")));
		assertEquals(0, login(player("100200300", "admin")));
		final RecordPlayer cloud = player("100200300", "");
		// The six-argument form adds a verify code, which lets the player log in with an empty
		// user name.
		cloud.setConnectDeviceInfo("100200300", "", "", 1, 0, "A1B2C3");
		assertEquals(0, login(cloud));
		// Without a verify code an empty user connects but is refused, giving -2; an empty device
		// id fails to connect, giving -1.
		assertEquals(-2, login(player("100200300", "")));
		assertEquals(-1, login(player("", "admin")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchShiftsByTheZoneReadsEveryBatchOldestFirstAndKeepsTheLastList() throws Exception {
		final TimeZone zone = TimeZone.getDefault();
		// GMT+8 makes the player move the search by 8 hours (28800 seconds), so every reported
		// time is that much later than asked; finally restores the zone for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			final RecordPlayer p = player("100200300", "admin");
			login(p);
			final long shifted = T + 8 * 3600;
			// T to T + 25 h covers 25 whole hours, so there are 25 records, and get(0) holds the
			// earliest one, so batches come back oldest first.
			final Object[] day = search(p, T, T + 25 * 3600);
			final List<Map<String, String>> list = (List<Map<String, String>>) day[3];
			assertEquals(true, day[0]);
			assertEquals(25, list.size());
			assertEquals(String.valueOf(shifted), list.get(0).get("startTime"));
			assertEquals(String.valueOf(shifted + 25 * 3600), list.get(24).get("endTime"));
			assertEquals(shifted, day[1]);
			assertEquals(shifted + 25 * 3600, day[2]);
			// An empty range reports false but keeps the previous 25 records as the list.
			final Object[] none = search(p, T, T);
			assertEquals(false, none[0]);
			assertEquals(list, none[3]);
			// A later search with records leaves the list handed out before as it was.
			assertEquals(1, ((List<?>) search(p, T, T + 3600)[3]).size());
			assertEquals(list, day[4]);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void controlsActOnARunningPlaybackOnly() throws Exception {
		final RecordPlayer idle = player("100200300", "admin");
		// Pausing with no playback running changes nothing: the mode stays continuous.
		idle.pause();
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, idle.getRenderMode());

		final RecordPlayer p = playing();
		next(p);
		// One frame into playback, the timestamp in whole seconds still reads T.
		assertEquals(T, p.getTimeStamp());
		p.seek(T + 600, T + 3600);
		next(p);
		assertEquals(T + 600, p.getTimeStamp());
		p.pause();
		// Pausing switches to drawing on demand, and the paused frame repeats on the next draw.
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, p.getRenderMode());
		final String paused = next(p);
		assertEquals(paused, next(p));
		p.resume();
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, p.getRenderMode());
		assertNotEquals(paused, next(p));
		p.speed(2);
		// speed(2) gives a 20 ms interval and speed(0.5) gives 40 ms; a negative speed is ignored,
		// leaving 40.
		assertEquals(20, p.renderer.randererSpeed);
		p.speed(0.5f);
		assertEquals(40, p.renderer.randererSpeed);
		p.speed(-1);
		assertEquals(40, p.renderer.randererSpeed);
		p.stop();
		final String stopped = next(p);
		assertEquals(stopped, next(p));

		// RecordPlayControl acts by playback handle on the player's connector and renderer; all
		// five calls succeed on a live handle, and pause fails once the handle is stopped.
		final RecordPlayControl control = new RecordPlayControl(p.getContext(), p.connector, p.renderer);
		final int handle = control.startPlayback(p.p2pHandle, p.channel, T, T + 60, 15);
		assertTrue(handle != 0 && control.pausePlayback(handle) && control.resumePlayback(handle)
				&& control.seekPlayback(handle, T + 30, T + 60, 15) && control.stopPlayback(handle));
		assertFalse(control.pausePlayback(handle));
		p.releaseMediaBuffer();
		p.DisConnect();
	}

	@Test
	public void drawsLoadingThenPacedFramesErrorTextAndRecordingMark() throws Exception {
		final RecordPlayer p = player("100200300", "admin");
		// Before login nothing plays, so only no_video is drawn.
		assertEquals(List.of("no_video"), frame(p.renderer));
		login(p);
		p.initMediaBuffer();
		p.startPlay(T, T + 3600);
		p.setrecordHandler(p.playP2pHandle);
		p.setIsLoading(true);
		assertEquals(List.of("loading1"), frame(p.renderer));
		p.play();
		final String first = frame(p.renderer).get(0);
		// One millisecond short of a frame interval, the same frame is drawn again.
		ShadowSystemClock.advanceBy(Duration.ofMillis(39));
		assertEquals(first, frame(p.renderer).get(0));
		assertNotEquals(first, next(p));
		p.setErrorTexture("No video");
		// A non-empty error text is drawn as a second item; an empty text removes it.
		assertEquals(2, frame(p.renderer).size());
		p.setErrorTexture("");
		assertEquals(1, frame(p.renderer).size());
	}

	@Test
	public void capturesAndRecordsTheFramesShown() throws Exception {
		final RecordPlayer p = playing();
		final File picture = folder.newFile(), movie = folder.newFile();
		next(p);
		p.captureImg(picture.getPath());
		assertTrue(picture.length() > 0);
		// The first call starts recording and adds the rec_1 mark, and the file grows with each
		// new frame after it.
		p.recordVideo(movie.getPath());
		assertEquals("rec_1", frame(p.renderer).get(1));
		final long started = movie.length();
		next(p);
		assertTrue(movie.length() > started);
		// A second call stops recording: the mark is gone, and later frames leave the file size
		// unchanged.
		p.recordVideo(movie.getPath());
		final long stopped = movie.length();
		assertEquals(1, frame(p.renderer).size());
		next(p);
		assertEquals(stopped, movie.length());
	}

	@Test
	public void audioIsPulledAndPlayedUntilStopped() throws Exception {
		final RecordPlayer p = playing();
		final BlockingQueue<Thread> writers = new LinkedBlockingQueue<>();
		final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, f) -> {
			// 320 bytes is one 20 ms buffer: 8000 Hz times 0.02 s gives 160 samples of 2 bytes
			// each.
			if (data.length == 320)
				writers.add(Thread.currentThread());
		};
		// The listener is registered statically, so finally removes it to keep it from outliving
		// this test.
		ShadowAudioTrack.addAudioDataListener(listener);
		p.playAudio();
		try {
			assertNotNull(writers.poll(10, TimeUnit.SECONDS));
			// Stopped and started at once: only the new pull loop plays, the old one has ended.
			p.stopAudio();
			p.playAudio();
			final Set<Thread> pulling = new HashSet<>();
			for (int i = 0; i < 10; i++) {
				// The real sleep lets the pull thread run, and the 20 ms clock step lets it take
				// one more buffer.
				Thread.sleep(21 + i);
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
				pulling.add(writers.poll(10, TimeUnit.SECONDS));
			}
			// One thread wrote all ten buffers, so the loop from before the restart wrote none of
			// them.
			assertEquals(1, pulling.size());
		} finally {
			p.stopAudio();
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void touchZoomsPansFlingsAndTaps() throws Exception {
		final RecordPlayer p = playing();
		final RecordVideo v = p.renderer.video;
		final int[] clicks = { 0 };
		p.setClickTitaniumListener(() -> clicks[0]++);
		// A pinch about the centre doubles the scale, so the shown half of the picture starts at
		// 0.25 in texture coordinate 6.
		pinch(p, 500, 500, 100, 150, 300);
		frame(p.renderer);
		assertEquals(2, v.lscaleRate, 1e-4);
		assertEquals(0.25f, v.scaletexturecoord[6], 1e-4);
		swipe(p, 1000, 500, 500, -100);
		frame(p.renderer);
		assertTrue(v.scaletexturecoord[6] > 0.3f);
		// A hundred frames let the fling run down to zero speed, stopping at 0.5, the largest
		// start a half-wide window allows.
		for (int i = 0; i < 100; i++)
			frame(p.renderer);
		assertEquals(0, v.mLastSpeedX, 0);
		assertEquals(0.5f, v.scaletexturecoord[6], 1e-4);
		// Pinching in brings the scale back to 1 and the window start back to 0.
		pinch(p, 500, 500, 500, 400, 120);
		frame(p.renderer);
		assertEquals(1, v.nscaleRate, 0);
		assertEquals(0, v.scaletexturecoord[6], 0);
		tap(p, 3000, 500, 500);
		assertEquals(1, clicks[0]);
	}

	@Test
	public void secondPinchKeepsThePointUnderTheFingersInsideThePicture() throws Exception {
		final RecordPlayer p = playing();
		final RecordVideo v = p.renderer.video;
		// Doubling at (250, 250) keeps texture point 0.25 under the fingers, so the window starts
		// at 0.25 - 0.25 x 0.5 = 0.125.
		pinch(p, 250, 250, 100, 150, 300);
		frame(p.renderer);
		// At (750, 750) the point under the fingers is 0.125 + 0.75 x 0.5 = 0.5; at scale 4 the
		// window is 0.25 wide, so it starts at 0.5 - 0.75 x 0.25 = 0.3125.
		pinch(p, 750, 750, 100, 150, 300);
		frame(p.renderer);
		assertEquals(4, v.nscaleRate, 1e-4);
		assertEquals(0.3125f, v.scaletexturecoord[6], 1e-4);
		// A pan far larger than the view pins the window to its bounds: 0 on one axis and 1 - 0.25
		// = 0.75 on the other.
		v.panVideo(-5000, 5000, 1000, 1000);
		frame(p.renderer);
		assertEquals(0, v.scaletexturecoord[6], 1e-4);
		assertEquals(0.75f, v.scaletexturecoord[7], 1e-4);
	}

	@Test
	public void eachFrameShownGoesToTheFrameListener() throws Exception {
		final RecordPlayer p = playing();
		final List<Integer> frames = new ArrayList<>();
		p.setPlayBackFrameComeListener(f -> frames.add(f.conptr));
		next(p);
		next(p);
		assertEquals(List.of(p.playP2pHandle, p.playP2pHandle), frames);
		p.setPlayBackFrameComeListener(null);
	}
}
