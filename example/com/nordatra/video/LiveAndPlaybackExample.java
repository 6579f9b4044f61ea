/*
 * Runs a live view of three cameras and a playback session end to end under Robolectric, printing
 * what each stage yields. The live part lays out an EseeVideoContainer at 1280 x 720 and then
 * calls its renderer's GL callbacks directly on the test thread, idling the main looper so queued
 * work runs before fields are read. The playback part chains three asynchronous steps, login,
 * record search and play, and awaits each through a CountDownLatch before starting the next. It
 * then draws frames while moving the shadow clock forward.
 */
package com.nordatra.video;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with both views, against the camera stand-in; the GL thread's calls are made
 * by hand. Run with: mvn -B test -Dtest=LiveAndPlaybackExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAndPlaybackExample {

	@Test
	public void run() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Live view: one camera by IP address and port, two by device id.
		final EseeVideoContainer container = new EseeVideoContainer(activity);
		container.setConnectDeiceInfo("127.0.0.1", "", "admin", 34567, new int[] { 1 });
		for (String id : new String[] { "100200301", "100200302" }) {
			// Copies the first camera entry through its JSON text, so each added entry matches it
			// except for devid and the first entry is left unchanged.
			final JSONObject camera = new JSONObject(container.mVideoList.getJSONObject(0).toString());
			camera.put("devid", id);
			container.mVideoList.put(camera);
		}
		container.setVideoChangeCallBack(new OnVideoChange() {
			public void onVideoPage(int pageCount, int currentPage, int screenMode) {
				System.out.println("page " + currentPage + " of " + pageCount);
			}

			public void onPageMove(int move, int pageCount, int currentPage, int screenMode) {
			}
		});
		activity.setContentView(container);
		container.layout(0, 0, 1280, 720);

		// The GL thread's part.
		container.mRenderer.onSurfaceCreated(null, null);
		container.mRenderer.onSurfaceChanged(null, 1280, 720);
		for (int i = 0; i < 3; i++)
			container.mRenderer.onDrawFrame(null);
		// Runs the tasks queued on the main looper by the calls above before the pane fields are
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 3; i++) {
			final EseeVideo pane = container.mRenderer.mVideo[i];
			System.out.println("camera " + i + ": handle " + pane.mConectorhandle + ", error "
					+ pane.iserror + ", loading " + pane.isloading + ", video " + pane.cangetvideo);
		}
		container.setScreenMode(2);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("six-pane layout: " + container.getVideoPagerCount() + " page(s)");

		// Playback: log in to a recorder, search one day, play the first recording.
		final RecordPlayer player = new RecordPlayer(activity);
		final CountDownLatch login = new CountDownLatch(1);
		player.setOnLoginListener(new RecordPlayControl.loginRecordListener() {
			public void onLogin(int p2pHandle, int code) {
				System.out.println("login: handle " + p2pHandle + ", code " + code);
				login.countDown();
			}
		});
		player.setConnectDeviceInfo("100200301", "admin", "", 0, 0);
		player.Connect();
		// The boolean from await is ignored, so after ten seconds the run goes on whether or not
		// onLogin was called.
		login.await(10, TimeUnit.SECONDS);

		final CountDownLatch search = new CountDownLatch(1);
		// first[0] and first[1] carry the first record's start and end out of the listener; an
		// array is used because the anonymous class can capture only effectively final locals.
		final long[] first = new long[2];
		player.setOnSearchRecirdListener(new RecordPlayControl.searchRecordListener() {
			public void onSearchRecordListener(boolean isSuccess, long beginTime, long endTime,
					int searchHandle, List<Map<String, String>> list) {
				System.out.println("search: " + isSuccess + ", " + list.size() + " records from "
						+ beginTime + " to " + endTime);
				// An empty list makes get(0) throw here before the latch is counted down, and
				// await then waits the full ten seconds.
				first[0] = Long.parseLong(list.get(0).get("startTime"));
				first[1] = Long.parseLong(list.get(0).get("endTime"));
				search.countDown();
			}
		});
		// Start of the current UTC day in epoch seconds, because integer division by 86400 drops
		// the time of day; for example, 1000000000 s gives 11574 * 86400 = 999993600.
		final long day = System.currentTimeMillis() / 1000 / 86400 * 86400;
		player.SearchRecFile(day, day + 86400);
		search.await(10, TimeUnit.SECONDS);

		player.initMediaBuffer();
		player.startPlay(first[0], first[1]);
		player.setrecordHandler(player.playP2pHandle);
		player.play();
		player.renderer.onSurfaceCreated(null, null);
		player.renderer.onSurfaceChanged(null, 1280, 720);
		// Each pass moves the shadow clock by randererSpeed milliseconds, so the renderer's check
		// that uptimeMillis minus the last frame time is at least randererSpeed passes on every
		// frame after the first.
		for (int i = 0; i < 5; i++) {
			player.renderer.onDrawFrame(null);
			ShadowSystemClock.advanceBy(Duration.ofMillis(player.renderer.randererSpeed));
		}
		System.out.println("playback " + player.playP2pHandle + " at " + player.getTimeStamp());
		// Teardown runs in reverse of setup: stop playback, free the buffer from initMediaBuffer,
		// then disconnect.
		player.stop();
		player.releaseMediaBuffer();
		player.DisConnect();
	}
}
