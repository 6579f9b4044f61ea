/*
 * STAND-IN. The real videoconnect is the camera vendor's native SDK (a JNI bridge to cameras and
 * recorders over the network); it can't be had here, and cameras are not rebuilt. This plain
 * stand-in keeps the state of each handle and answers from that state and its arguments: live
 * streams hand the renderer one small solid frame when opened, and a simulated recorder holds one
 * hour-long recording for each whole hour and plays it back as solid frames and a tone.
 * It simulates no error reports (VideoRender.SetVideoError) and no live audio
 * (EseeVideoContainer.aHandler, message 0): a caller plays the camera for those.
 */
package com.nordatra.video;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import com.nordatra.Interface.JiWeiFrameComeListener;
import com.nordatra.eseenet.model.FileRecord;
import com.nordatra.eseenet.model.MediaType;
import com.nordatra.eseenet.model.RecordFileInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class videoconnect {

	private static final String TAG = "videoconnect";
	/** Unknown handle, failed connect or bad argument; a refused login answers REFUSED. */
	private static final int ERROR = -1, REFUSED = -2;
	private static final long HOUR = 3600;
	private static final long FRAME_MS = 40;
	private static final int BATCH = 10;
	private static final int SIZE = 8;

	private static videoconnect instance;

	public JiWeiFrameComeListener frameComeListener;
	private VideoRender mRender;
	private RecordVideoRenderer pRenderer;
	private int nextHandle = 1;

	/** A live camera stream. */
	private static class Camera {
		int channel, bitrate, ptz = -1;
		boolean open, fishEye;
		MediaType frame;
		FileOutputStream recording;
	}

	/** A playback of the recorder: position and end in milliseconds. */
	private static class Playback {
		long position, end;
		boolean paused;
	}

	private final Map<Integer, Camera> cameras = new HashMap<>();
	/** p2p handles: false once connected, true once logged in. */
	private final Map<Integer, Boolean> logins = new HashMap<>();
	private final Set<Integer> created = new HashSet<>();
	private final Map<Integer, List<FileRecord>> tasks = new HashMap<>();
	private final Map<Integer, Playback> playbacks = new HashMap<>();
	private Playback current;
	private MediaType lastFrame;
	private FileOutputStream playbackRecording;
	private boolean buffer;
	private long audioTime = -1;
	private long audioSample;

	public static synchronized videoconnect getInstance() {
		if (instance == null)
			instance = new videoconnect();
		return instance;
	}

	private int log(String call, int result) {
		Log.d(TAG, call + " -> " + result);
		return result;
	}

	public void setmRender(VideoRender render) {
		mRender = render;
	}

	public void setpRenderer(RecordVideoRenderer renderer) {
		pRenderer = renderer;
	}

	// ---- live ----

	public synchronized int P_ConnectVideo(String devid, String user, String pwd, String verify,
			int channel, int bitrate) {
		return log("P_ConnectVideo " + devid + " " + channel, connect(devid, channel, bitrate));
	}

	public synchronized int ConnectVideoByIp(String ip, String user, String pwd, int port,
			int channel, int bitrate, String verify) {
		return log("ConnectVideoByIp " + ip + ":" + port + " " + channel,
				connect(ip, channel, bitrate));
	}

	private int connect(String target, int channel, int bitrate) {
		if (target == null || target.isEmpty())
			return 0;
		final Camera camera = new Camera();
		camera.channel = channel;
		camera.bitrate = bitrate;
		cameras.put(nextHandle, camera);
		return nextHandle++;
	}

	public synchronized int P_OpenVideo(int handle) {
		final Camera camera = cameras.get(handle);
		if (camera == null)
			return log("P_OpenVideo " + handle, ERROR);
		camera.open = true;
		if (camera.frame == null)
			camera.frame = picture(handle, Color.HSVToColor(new float[] {
					camera.channel * 47 % 360, 0.6f, 0.8f }));
		mRender.SetVideoTexture(handle, camera.frame.texture);
		return log("P_OpenVideo " + handle, 0);
	}

	public synchronized int P_StopVideo(int handle) {
		final Camera camera = cameras.get(handle);
		if (camera != null)
			camera.open = false;
		return log("P_StopVideo " + handle, camera == null ? ERROR : 0);
	}

	public synchronized int P_DisconnectVideo(int handle) {
		return log("P_DisconnectVideo " + handle, cameras.remove(handle) == null ? ERROR : 0);
	}

	public synchronized int SwitchBitrate(int handle, int rate) {
		final Camera camera = cameras.get(handle);
		if (camera != null)
			camera.bitrate = rate;
		return log("SwitchBitrate " + handle + " " + rate, camera == null ? ERROR : 0);
	}

	public synchronized int ptzCtrl(int handle, int command, int start) {
		final Camera camera = cameras.get(handle);
		if (camera != null)
			camera.ptz = start != 0 ? command : -1;
		return log("ptzCtrl " + handle + " " + command + " " + start, camera == null ? ERROR : 0);
	}

	public synchronized int SwitctFishEye(int handle) {
		final Camera camera = cameras.get(handle);
		if (camera != null)
			camera.fishEye = !camera.fishEye;
		return log("SwitctFishEye " + handle, camera == null ? ERROR : 0);
	}

	public synchronized int P_CaptureImage(int handle, String path) {
		final Camera camera = cameras.get(handle);
		return capture("P_CaptureImage " + handle + " " + path,
				camera == null ? null : camera.frame, path);
	}

	/** Writes the frame to path as a PNG picture. */
	private int capture(String call, MediaType frame, String path) {
		if (frame == null)
			return log(call, ERROR);
		final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.frame_buffer));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return log(call + " " + e, ERROR);
		}
		return log(call, 0);
	}

	public synchronized int P_RecordVideo(int handle, String path) {
		final Camera camera = cameras.get(handle);
		if (camera == null)
			return log("P_RecordVideo " + handle, ERROR);
		try {
			camera.recording = toggleRecording(camera.recording, path, camera.frame);
		} catch (IOException e) {
			return log("P_RecordVideo " + path + " " + e, ERROR);
		}
		return log("P_RecordVideo " + handle + " " + path, 0);
	}

	/** Starts a recording at path with the frame shown now, or stops the one running. */
	private static FileOutputStream toggleRecording(FileOutputStream recording, String path,
			MediaType frame) throws IOException {
		if (recording != null) {
			recording.close();
			return null;
		}
		recording = new FileOutputStream(path);
		if (frame != null)
			recording.write(frame.frame_buffer);
		return recording;
	}

	/**
	 * A small solid picture of the color in a new GL texture, its pixels in frame_buffer.
	 */
	private static MediaType picture(int conptr, int color) {
		final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		final ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(pixels);
		final MediaType frame = new MediaType();
		frame.setBuffer(pixels.array());
		frame.conptr = conptr;
		frame.texture = ToolsUtil.loadTexture(bitmap);
		return frame;
	}

	// ---- recorder: connect and login ----

	public synchronized int createp2phandle() {
		created.add(nextHandle);
		return log("createp2phandle", nextHandle++);
	}

	public synchronized int connectdevice3(int handle, String id, String ip, int port) {
		final boolean ok = created.contains(handle)
				&& (id != null && !id.isEmpty() || ip != null && !ip.isEmpty());
		if (ok)
			logins.put(handle, false);
		return log("connectdevice3 " + handle + " " + id + " " + ip + ":" + port, ok ? 0 : ERROR);
	}

	/** The cloud verify code stands for the login as well. */
	public synchronized int connectEseeDevice2(int handle, String id, String verify) {
		final boolean ok = created.contains(handle) && id != null && !id.isEmpty()
				&& verify != null && !verify.isEmpty();
		if (ok)
			logins.put(handle, true);
		return log("connectEseeDevice2 " + handle + " " + id, ok ? 0 : ERROR);
	}

	public synchronized int loginDevice(String user, String pwd, int handle) {
		final boolean ok = logins.containsKey(handle) && user != null && !user.isEmpty();
		if (ok)
			logins.put(handle, true);
		return log("loginDevice " + handle + " " + user, ok ? 0 : REFUSED);
	}

	public synchronized int closeConnect(int handle) {
		logins.remove(handle);
		return log("closeConnect " + handle, created.remove(handle) ? 0 : ERROR);
	}

	private boolean loggedIn(int handle) {
		return Boolean.TRUE.equals(logins.get(handle));
	}

	// ---- recorder: search ----

	/**
	 * Holds, newest first, one hour-long record for each whole hour that overlaps [start, end].
	 */
	public synchronized int findFileTaskStart(int handle, char[] channel, int count, long start,
			long end, int type) {
		if (!loggedIn(handle))
			return log("findFileTaskStart " + handle, 0);
		final List<FileRecord> records = new ArrayList<>();
		for (long hour = Math.floorDiv(end - 1, HOUR) * HOUR; hour + HOUR > start; hour -= HOUR)
			records.add(new FileRecord(hour, hour + HOUR));
		tasks.put(nextHandle, records);
		return log("findFileTaskStart " + handle + " " + start + "-" + end, nextHandle++);
	}

	public synchronized int findFileCount(int task) {
		final List<FileRecord> records = tasks.get(task);
		return log("findFileCount " + task, records == null ? ERROR : records.size());
	}

	/** The next batch of at most 10 records, newest first. */
	public synchronized RecordFileInfo findFileNext(int task) {
		final List<FileRecord> records = tasks.get(task);
		final List<FileRecord> batch = records.subList(0, Math.min(BATCH, records.size()));
		final RecordFileInfo info = new RecordFileInfo(batch.toArray());
		batch.clear();
		log("findFileNext " + task, info.getRecordCount());
		return info;
	}

	public synchronized int findFileTaskClose(int task) {
		return log("findFileTaskClose " + task, tasks.remove(task) == null ? ERROR : 0);
	}

	// ---- recorder: playback ----

	public synchronized int playbackStart(int handle, char[] channel, int count, long start,
			long end, int type) {
		if (!loggedIn(handle) || start >= end)
			return log("playbackStart " + handle, 0);
		current = new Playback();
		current.position = start * 1000;
		current.end = end * 1000;
		playbacks.put(nextHandle, current);
		return log("playbackStart " + handle + " " + start + "-" + end, nextHandle++);
	}

	public synchronized int playbackPause(int handle) {
		return log("playbackPause " + handle, setPaused(handle, true));
	}

	public synchronized int playbackContinue(int handle) {
		return log("playbackContinue " + handle, setPaused(handle, false));
	}

	private int setPaused(int handle, boolean paused) {
		final Playback playback = playbacks.get(handle);
		if (playback == null)
			return ERROR;
		playback.paused = paused;
		return 0;
	}

	public synchronized int playbackStop(int handle) {
		final Playback playback = playbacks.remove(handle);
		if (playback == current)
			current = null;
		return log("playbackStop " + handle, playback == null ? ERROR : 0);
	}

	public synchronized int playbackSeek(int handle, long start, long end, int type) {
		final Playback playback = playbacks.get(handle);
		if (playback != null)
			playback.position = start * 1000;
		return log("playbackSeek " + handle + " " + start, playback == null ? ERROR : 0);
	}

	public synchronized void InitPlaybackBuffer() {
		log("InitPlaybackBuffer", 0);
		buffer = true;
	}

	public synchronized void ReleasePlaybackBuffer() {
		log("ReleasePlaybackBuffer", 0);
		buffer = false;
	}

	private boolean running(Playback playback) {
		return buffer && playback != null && !playback.paused && playback.position < playback.end;
	}

	/**
	 * The next frame of a running playback: a solid picture whose color moves on with the
	 * position, which moves on by one frame.
	 */
	public synchronized MediaType GetPlaybackFrame(int handle) {
		final Playback playback = playbacks.get(handle);
		if (!running(playback))
			return null;
		current = playback;
		if (lastFrame != null)
			GLES20.glDeleteTextures(1, new int[] { lastFrame.texture }, 0);
		lastFrame = picture(handle, Color.HSVToColor(new float[] {
				playback.position / FRAME_MS % 360, 0.6f, 0.8f }));
		playback.position += FRAME_MS;
		if (playbackRecording != null) {
			try {
				playbackRecording.write(lastFrame.frame_buffer);
			} catch (IOException e) {
				log("GetPlaybackFrame " + e, ERROR);
			}
		}
		if (frameComeListener != null)
			frameComeListener.onJiWeiFrameComeListener(lastFrame);
		return lastFrame;
	}

	/** The position of the playback in seconds. */
	public synchronized int GetPlaybackTimestamp() {
		return current == null ? 0 : (int) (current.position / 1000);
	}

	/**
	 * 20 ms of 8 kHz mono 16-bit PCM (a 440 Hz tone) at most once each 20 ms while a playback runs.
	 */
	public synchronized byte[] GetPlayBackAudioBuffer() {
		final long now = SystemClock.uptimeMillis();
		if (!running(current) || audioTime >= 0 && now - audioTime < 20)
			return null;
		audioTime = now;
		final byte[] pcm = new byte[320];
		for (int i = 0; i < 160; i++, audioSample++) {
			final short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * audioSample / 8000));
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}

	public synchronized int PCaptureImage(String path) {
		return capture("PCaptureImage " + path, lastFrame, path);
	}

	public synchronized int PRecordVideo(String path) {
		try {
			playbackRecording = toggleRecording(playbackRecording, path, lastFrame);
		} catch (IOException e) {
			return log("PRecordVideo " + path + " " + e, ERROR);
		}
		return log("PRecordVideo " + path, 0);
	}
}
