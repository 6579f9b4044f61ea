/*
 * Tests EseeVideoContainer and its VideoRender with GL and GLUtils replaced by GlRecorder, so each
 * frame can be checked as a list of drawable names. Helpers create a container laid out at 1200 x
 * 1200, start the renderer the way the GL thread would, drain the main looper and step animations
 * to their end. Device traffic is checked by counting log lines under the "videoconnect" tag. The
 * tests cover connecting, pane-state images and locales, device reports, layouts and paging, touch
 * and zoom, stream controls, capture and recording, audio, and fish-eye switching.
 */
package com.nordatra.video;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.nordatra.video.GlRecorder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GlRecorder.class, GlRecorder.Utils.class })
public class LiveViewTest {

	// Gives each test a fresh folder for capture and record files, deleted afterwards.
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static EseeVideoContainer create(String id, int channels) {
		final EseeVideoContainer c = new EseeVideoContainer(RuntimeEnvironment.getApplication());
		final int[] channel = new int[channels];
		for (int i = 0; i < channels; i++)
			channel[i] = i + 1;
		// Channels are numbered from 1, so channels 3 gives {1, 2, 3}; the port and user are the
		// same in every test.
		c.setConnectDeiceInfo(id, "", "admin", 34567, channel);
		c.layout(0, 0, 1200, 1200);
		return c;
	}

	/** As the GL thread starts: 1200 x 1200 pixels, 100 a grid cell. */
	static EseeVideoContainer open(String id, int channels) {
		final EseeVideoContainer c = create(id, channels);
		// onSurfaceCreated comes before onSurfaceChanged, the order in which a GLSurfaceView calls
		// them.
		c.mRenderer.onSurfaceCreated(null, null);
		c.mRenderer.onSurfaceChanged(null, 1200, 1200);
		return c;
	}

	static EseeVideo pane(EseeVideoContainer c, int i) {
		return c.mRenderer.mVideo[i];
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void animate(EseeVideoContainer c) {
		// Draws frames until neither animation flag is set, capped at 100 so that an animation
		// that never ends fails the assertions instead of hanging the test.
		for (int i = 0; i < 100 && (c.mRenderer.mPageAnimation || c.mRenderer.mScreenModeAnimation); i++)
			frame(c.mRenderer);
	}

	/** Calls to the camera stand-in whose log line holds the text. */
	static long calls(String text) {
		// Matches by substring, so a text such as "P_OpenVideo" counts every handle and channel;
		// ShadowLog.clear() resets the count between phases.
		return ShadowLog.getLogsForTag("videoconnect").stream().filter(l -> l.msg.contains(text)).count();
	}

	@Test
	public void connectsByAddressOrIdAndOpensTheFirstPage() throws Exception {
		final EseeVideoContainer c = open("127.0.0.1", 5);
		// Five channels give a four-pane layout, yet all five are connected; pane 4, which is off
		// the first page, has a handle and is still loading.
		assertEquals(4, c.mRenderer.mScreen.getInt("count"));
		assertEquals(5, calls("ConnectVideoByIp 127.0.0.1:34567"));
		assertEquals(1, c.getBitrate());
		assertTrue(pane(c, 0).cangetvideo);
		assertTrue(pane(c, 4).mConectorhandle != 0 && pane(c, 4).isloading);
		final int handle = c.getVideoHandler();
		c.DisConnectVideo();
		c.ConnectVideo();
		// Reconnecting must give a new handle, and only the four panes of the first page are
		// opened again.
		assertNotEquals(handle, c.getVideoHandler());
		assertEquals(List.of(0, 1, 2, 3), c.mRenderer.openList);

		assertEquals(1, open("100200300", 1).mRenderer.mScreen.getInt("count"));
		assertEquals(1, calls("P_ConnectVideo 100200300"));
		// An empty id gets no handle, and the one pane draws "no_video" followed by the selection
		// outline.
		final EseeVideoContainer none = open("", 1);
		assertEquals(0, none.getVideoHandler());
		assertEquals(List.of("no_video", "outline"), frame(none.mRenderer));
	}

	@Test
	public void drawsEachPaneStateAndTheSelectedOneLast() {
		final EseeVideoContainer c = open("100200300", 2);
		final VideoRender r = c.mRenderer;
		final String video0 = "#" + pane(c, 0).mVideoTextureHandle;
		final String video1 = "#" + pane(c, 1).mVideoTextureHandle;
		// Expected order for two cameras in four cells: pane 1, the two empty cells, then pane 0,
		// which is selected and so drawn last, followed by its outline.
		assertEquals(List.of(video1, "no_video", "no_video", video0, "outline"), frame(r));
		pane(c, 1).isloading = true; // as before a camera's first frame
		c.setRecord(true);
		r.SetVideoError(c.getVideoHandler(), EseeVideo.ERROR_TIMEOUT);
		// Loading shows the first loading frame, the timeout code shows the English timeout image,
		// and recording adds "rec_1" after the selected pane.
		assertEquals(List.of("loading1", "no_video", "no_video", "cnntimeout_en", "rec_1", "outline"),
				frame(r));
		// The frame after the 401 ms jump steps both animations, and the next frame shows loading2
		// and rec_2.
		ShadowSystemClock.advanceBy(Duration.ofMillis(401));
		frame(r);
		assertEquals(List.of("loading2", "no_video", "no_video", "cnntimeout_en", "rec_2", "outline"),
				frame(r));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsTheChineseStateImages() {
		final EseeVideoContainer c = open("100200300", 1);
		c.mRenderer.SetVideoError(c.getVideoHandler(), EseeVideo.ERROR_PASSWORD);
		// Under the zh qualifier, the password-error image has no _en suffix.
		assertEquals(List.of("cnnerrpwd", "outline"), frame(c.mRenderer));
	}

	@Test
	public void customStateAndLoadingImagesAreUsed() {
		final EseeVideoContainer c = create("100200300", 1);
		final VideoRender r = c.mRenderer;
		// The images are replaced before onSurfaceCreated is called; loadingImage is filled in
		// reverse, so its first entry is "loading15".
		r.connstateImage = new String[] { "rec_1", "rec_1", "rec_1", "rec_2", "rec_2", "rec_2" };
		r.loadingImage = new String[15];
		for (int i = 0; i < 15; i++)
			r.loadingImage[i] = "loading" + (15 - i);
		r.onSurfaceCreated(null, null);
		pane(c, 0).isloading = true;
		pane(c, 0).cangetvideo = false;
		assertEquals("loading15", frame(r).get(0));
		r.SetVideoError(c.getVideoHandler(), EseeVideo.ERROR_CONNECT_FAIL);
		// ERROR_CONNECT_FAIL draws "rec_2", entry 3 of connstateImage.
		assertEquals("rec_2", frame(r).get(0));
	}

	@Test
	public void deviceReportsSetThePaneState() {
		final EseeVideoContainer c = open("100200300", 1);
		final VideoRender r = c.mRenderer;
		final int handle = c.getVideoHandler();
		assertTrue(c.getVideoState());
		r.SetVideoTexture(handle, 100000);
		// A report for a handle no pane holds leaves the connect state at 0.
		r.SetVideoError(handle + 1000, EseeVideo.ERROR_PASSWORD);
		assertEquals(0, c.getVideoConnectState());
		r.SetVideoError(handle, EseeVideo.ERROR_CONNECT_FAIL);
		assertEquals(EseeVideo.ERROR_CONNECT_FAIL, c.getVideoConnectState());
		assertEquals("cnnfail_en", frame(r).get(0));
		// resetError clears the error, and the pane goes back to the texture id last given by
		// SetVideoTexture, 100000.
		c.resetError();
		assertEquals(0, c.getVideoConnectState());
		assertEquals("#100000", frame(r).get(0));
	}

	@Test
	public void layoutsSetThePageCountAndReportIt() throws Exception {
		final EseeVideoContainer c = open("100200300", 10);
		idle();
		final List<String> pages = new ArrayList<>();
		c.setVideoChangeCallBack(new OnVideoChange() {
			public void onVideoPage(int pageCount, int currentPage, int screenMode) {
				pages.add(pageCount + "/" + currentPage + "/" + screenMode);
			}

			public void onPageMove(int move, int pageCount, int currentPage, int screenMode) {
			}
		});
		// Ten channels in the opening four-pane layout make three pages, because ten divided by
		// four rounds up to three.
		assertEquals(3, c.getVideoPagerCount());
		c.setScreenMode(2);
		idle();
		c.setScreenMode(6);
		idle();
		c.setScreenMode(7);
		assertEquals(16, c.mRenderer.mScreen.getInt("count"));
		// The listener is added after the first idle, so the opening layout is not in the list;
		// mode 7 is set with no idle afterwards, and only the reports for modes 2 and 6 are
		// recorded.
		assertEquals(List.of("2/0/2", "1/0/6"), pages);
		assertEquals(0, c.getVideoCurrPager());
	}

	@Test
	public void pageTurnsWrapRoundAndOpenTheNewPage() {
		final EseeVideoContainer c = open("100200300", 6);
		final int[] moves = { 0 };
		c.setVideoChangeCallBack(new OnVideoChange() {
			public void onVideoPage(int pageCount, int currentPage, int screenMode) {
			}

			public void onPageMove(int move, int pageCount, int currentPage, int screenMode) {
				moves[0]++;
			}
		});
		ShadowLog.clear();
		c.pageTurnLeft();
		animate(c);
		idle();
		// With six channels and four per page, a left turn moves to page 1, selects pane 4, opens
		// panes 4 and 5 and stops the four panes of page 0.
		assertEquals(1, c.getVideoCurrPager());
		assertEquals(4, c.getVideoIndex());
		assertEquals(List.of(4, 5), c.mRenderer.openList);
		assertEquals(2, calls("P_OpenVideo"));
		assertEquals(4, calls("P_StopVideo"));
		assertEquals(1, moves[0]);
		// From the last page a left turn wraps to page 0 (index 0), and a right turn wraps back to
		// page 1 (index 4).
		c.pageTurnLeft();
		animate(c);
		assertEquals(0, c.getVideoIndex());
		c.pageTurnRight();
		animate(c);
		assertEquals(4, c.getVideoIndex());

		final EseeVideoContainer one = open("100200300", 1);
		one.pageTurnLeft();
		// With a single page, no page animation starts.
		assertFalse(one.mRenderer.mPageAnimation);
	}

	@Test
	public void touchSelectsSwitchesLayoutZoomsPansAndFlings() throws Exception {
		final EseeVideoContainer c = open("100200300", 3);
		final int[] clicks = { 0 }, flings = { 0 };
		c.setClickTitaniumListener(() -> clicks[0]++);
		// The tap at (900, 300) selects pane 1 and calls the click listener once.
		tap(c, 1000, 900, 300);
		assertEquals(1, c.getVideoIndex());
		assertEquals(1, clicks[0]);
		// Two taps 100 ms apart on the selected pane switch to a single pane showing it; a second
		// double tap returns to four panes.
		tap(c, 2000, 900, 300);
		tap(c, 2100, 900, 300);
		animate(c);
		assertEquals(1, c.mRenderer.mScreen.getInt("count"));
		assertEquals(1, c.getVideoIndex());
		tap(c, 5000, 600, 600);
		tap(c, 5100, 600, 600);
		animate(c);
		assertEquals(4, c.mRenderer.mScreen.getInt("count"));

		final EseeVideoContainer one = open("100200300", 1);
		one.mJiWeiFlingListener = (e1, e2, vx, vy) -> flings[0]++;
		// The fingers spread from 300 px to 600 px apart, which is a zoom of 2.
		pinch(one, 600, 600, 100, 150, 300);
		assertEquals(2, one.mScale, 1e-4);
		swipe(one, 3000, 600, 600, -120);
		// The expected 0.55 is 0.5 plus 120 px over 1200 px at zoom 2; the swipe is fast enough to
		// reach the fling listener once.
		assertEquals(0.55f, one.mLastx, 1e-4);
		assertEquals(1, flings[0]);
		// Spreads of 800 px and then 240 px would zoom below 1; the assertion requires mScale to
		// be exactly 1.
		pinch(one, 600, 600, 500, 400, 120);
		assertEquals(1, one.mScale, 0);
	}

	@Test
	public void tapSelectsThePaneWhoseCellHoldsIt() {
		final EseeVideoContainer c = open("100200300", 13);
		c.setScreenMode(5);
		// In mode 5 with 13 channels, (700, 700) selects pane 5 and (1150, 1150) selects pane 12;
		// a tap at x 1250, past the 1200 px view, keeps the selection.
		tap(c, 1000, 700, 700);
		assertEquals(5, c.getVideoIndex());
		tap(c, 2000, 1150, 1150);
		assertEquals(12, c.getVideoIndex());
		tap(c, 3000, 1250, 100);
		assertEquals(12, c.getVideoIndex());
	}

	@Test
	public void zoomWindowKeepsThePointUnderTheFingersAndStaysInside() {
		final EseeVideoContainer c = open("100200300", 1);
		final float[] window = pane(c, 0).scaletexturecoord;
		pinch(c, 300, 300, 100, 150, 300);
		frame(c.mRenderer);
		// A pinch at (300, 300), a quarter of the view, to zoom 2 gives a window left of 0.125 =
		// 0.25 - 0.25 / 2, so picture point 0.25 stays under the fingers.
		assertEquals(0.125f, pane(c, 0).scaletexturecoord[6], 1e-4);
		pinch(c, 900, 900, 100, 150, 300);
		frame(c.mRenderer);
		assertEquals(4, c.mScale, 1e-4);
		// The window top was 0.125 with size 0.5, so point 0.125 + 0.75 * 0.5 = 0.5 lies under y
		// 900; at zoom 4 the top becomes 0.5 - 0.75 / 4 = 0.3125.
		assertEquals(0.3125f, pane(c, 0).scaletexturecoord[7], 1e-4);
		c.PanVideo(-5000, 5000);
		frame(c.mRenderer);
		assertEquals(0, pane(c, 0).scaletexturecoord[6], 1e-4);
		// A pan far past both edges clamps the window to left 0 and top 0.75, which is 1 - 1/4 for
		// a window of size 0.25.
		assertEquals(0.75f, pane(c, 0).scaletexturecoord[7], 1e-4);
		// updateWindow assigns new arrays, so the FULL_TEXTURE array read before zooming still has
		// left 0.
		assertEquals(0, window[6], 0);
	}

	@Test
	public void streamControlsReachTheSelectedOrTheGivenPane() {
		final EseeVideoContainer c = open("100200300", 6);
		final int handle = c.getVideoHandler();
		c.SwitchBitrate(2);
		c.SwitchBitrate(3, 0);
		assertEquals(2, c.getBitrate());
		assertEquals(0, pane(c, 3).bitrate);
		// SwitchBitrate(3, 0) sends bitrate 0 to pane 3's handle, while the one-argument form
		// changes only the selected pane.
		assertEquals(1, calls("SwitchBitrate " + pane(c, 3).mConectorhandle + " 0 -> 0"));
		c.ptz(3);
		c.ptz(-1);
		assertEquals(1, calls("ptzCtrl " + handle + " 3 1 -> 0"));
		// A non-negative ptz command is logged with 1 after it, and -1 is logged with 0.
		assertEquals(1, calls("ptzCtrl " + handle + " -1 0 -> 0"));
		ShadowLog.clear();
		c.pause();
		c.resume();
		// pause followed by resume opens the four first-page panes again and selects pane 0.
		assertEquals(4, calls("P_OpenVideo"));
		assertEquals(0, c.getVideoIndex());
	}

	@Test
	public void capturesAndRecordsTheSelectedPane() throws Exception {
		final EseeVideoContainer c = open("100200300", 2);
		final String picture = folder.getRoot() + "/a.png", movie = folder.getRoot() + "/a.rec";
		c.CaptureImage(picture);
		assertTrue(new File(picture).length() > 0);
		c.RecordVideo(movie);
		c.setRecord(true);
		assertTrue(new File(movie).length() > 0);
		// Capturing writes a non-empty file, and recording with setRecord(true) sets all three
		// record flags.
		assertTrue(c.getRecord() && c.getAllRecordStatue() && c.checkAllVideoIsRecord());
		c.RecordVideo(movie);
		c.setRecord(false);
		// A second RecordVideo call together with setRecord(false) clears the record flags.
		assertFalse(c.getAllRecordStatue() || c.checkAllVideoIsRecord());
		c.mRenderer.CaptureSnapshot(folder.getRoot() + "/b.png");
		c.mRenderer.RecordVideo(folder.getRoot() + "/b.rec");
		assertTrue(new File(folder.getRoot(), "b.png").exists() && new File(folder.getRoot(), "b.rec").exists());
		c.mRenderer.fileName = picture;
		// fileName is set by hand, and putToSystem passes it to the media scanner, whose saved
		// paths the shadow exposes.
		c.mRenderer.putToSystem();
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture));
	}

	@Test
	public void audioIsPlayedOnlyWhileOn() {
		final EseeVideoContainer c = open("100200300", 1);
		final List<byte[]> played = new ArrayList<>();
		final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, f) -> played.add(data);
		// Collects every buffer written to any AudioTrack; the listener is removed afterwards so
		// later tests are not affected.
		ShadowAudioTrack.addAudioDataListener(listener);
		final byte[] pcm = new byte[320];
		c.aHandler.obtainMessage(0, pcm).sendToTarget();
		idle();
		c.playAudio();
		c.stopAudio();
		c.playAudio();
		c.aHandler.obtainMessage(0, pcm).sendToTarget();
		idle();
		c.stopAudio();
		c.aHandler.obtainMessage(0, pcm).sendToTarget();
		idle();
		ShadowAudioTrack.removeAudioDataListener(listener);
		// Of the three PCM messages, only the one sent between playAudio and stopAudio reaches the
		// track.
		assertEquals(1, played.size());
		c.setIsAudia(true);
		assertTrue(c.getCheckAudiaIsPlay());
		// After setIsAudia(true), getCheckAudiaIsPlay reports true once and then false.
		assertFalse(c.getCheckAudiaIsPlay());
	}

	@Test
	public void fishEyeChangesOnceWithTheNextFrame() {
		final EseeVideoContainer c = open("100200300", 1);
		final int handle = c.getVideoHandler();
		c.SwitchFishEyeModel(5);
		// SwitchFishEyeModel(5) leaves isCorrect false; after willChangeFishEye, the next video
		// frame turns fish-eye on and sets isCorrect.
		assertFalse(c.isCorrect);
		c.willChangeFishEye();
		c.mRenderer.SetVideoTexture(handle, 100001);
		c.mRenderer.SetVideoTexture(handle, 100002);
		assertTrue(c.mRenderer.isFishEye && c.isCorrect);
		c.SwitchEyeModel();
		assertFalse(c.mRenderer.isFishEye);
		// Two SwitctFishEye log lines in all for this handle, even though two frames followed
		// willChangeFishEye.
		assertEquals(2, calls("SwitctFishEye " + handle + " -> 0"));
		c.isCorrect = false;
		// With isCorrect cleared by hand, SwitchFishEyeModel(1) sets it true at once, unlike model
		// 5.
		c.SwitchFishEyeModel(1);
		assertTrue(c.isCorrect);
	}
}
