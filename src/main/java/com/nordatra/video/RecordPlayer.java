/*
 * RecordPlayer is a GL view that shows recorded video through a RecordVideoRenderer and drives it
 * through a videoconnect. The call order it expects is setConnectDeviceInfo, then Connect, which
 * makes p2pHandle and logs in in the background. After that comes SearchRecFile, which reports
 * through the search listener, then startPlay, whose playP2pHandle is what resume, pause, stop and
 * seek act on. Audio is pulled on a pool thread from the connector's playback buffer into a
 * VideoAudioTrack. Touch gestures change zoom and pan fields on renderer.video.
 */
package com.nordatra.video;

import android.content.Context;
import android.media.AudioFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.nordatra.Interface.JiWeiFrameComeListener;

public class RecordPlayer extends GLSurfaceView {

	public int playP2pHandle;
	public long startTime;
	public long endTime;
	/**
	 * A one-element array holding the channel number as a char, so its length 1 is passed as the
	 * channel count.
	 */
	public char[] channel = new char[1];

	public int p2pHandle;
	public String deviceIdOrIp;
	public String name;
	public String pwd;
	/**
	 * Empty rather than null, so a device id with no dot takes the plain connect route in
	 * RecordPlayControl instead of failing on verify.length().
	 */
	public String verify = "";
	public int port;
	private RecordPlayControl control;
	public RecordVideoRenderer renderer;
	public videoconnect connector;
	private VideoAudioTrack audioTrack;
	/**
	 * Both audio fields are volatile because the pull loop on a pool thread reads them while
	 * playAudio and stopAudio write them.
	 */
	private volatile boolean isAudioPlay = false;
	private volatile int audioSession;
	private ClickTitaniumListener clickListener;
	public RealTimeListener realListener;
	private Context context;
	private ScaleGestureDetector mScaleGesture;
	private GestureDetector mGesDetect;

	/**
	 * The GLES 2 context version must be set before setRenderer, as GLSurfaceView requires. The
	 * renderer and connector are then wired to each other, and both constructors do the same
	 * setup.
	 */
	public RecordPlayer(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		this.context = context;
		renderer = new RecordVideoRenderer(context, this);
		mScaleGesture = new ScaleGestureDetector(this.getContext(),
				new ScaleGestureListener());
		mGesDetect = new GestureDetector(this.getContext(),
				new MyOnGestureListener());
		// 8000 Hz, mono, 16-bit PCM; the pulled audio bytes are written to this track as they
		// arrive.
		audioTrack = new VideoAudioTrack(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		setRenderer(renderer);
		connector = videoconnect.getInstance();
		connector.setpRenderer(renderer);
		renderer.connect = connector;
		control = new RecordPlayControl(context, connector, renderer);
	}

	public RecordPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		this.context = context;
		renderer = new RecordVideoRenderer(context, this);
		mScaleGesture = new ScaleGestureDetector(this.getContext(),
				new ScaleGestureListener());
		mGesDetect = new GestureDetector(this.getContext(),
				new MyOnGestureListener());
		audioTrack = new VideoAudioTrack(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		setRenderer(renderer);
		connector = videoconnect.getInstance();
		connector.setpRenderer(renderer);
		renderer.connect = connector;
		control = new RecordPlayControl(context, connector, renderer);
	}

	public void setOnLoginListener(
			RecordPlayControl.loginRecordListener loginRecordListener) {
		control.setOnLoginListener(loginRecordListener);
	}

	public void setOnSearchRecirdListener(
			RecordPlayControl.searchRecordListener searchListener) {
		control.setOnSearchRecordListener(searchListener);
	}

	public void setClickTitaniumListener(ClickTitaniumListener mClickListener) {
		clickListener = mClickListener;
	}

	public void setRealTimeListener(RealTimeListener realListener) {
		this.realListener = realListener;
	}

	public void setrecordHandler(int recordHandle) {
		renderer.p2pHandler = recordHandle;
	}

	public void setConnectDeviceInfo(String deviceIdOrIp, String name,
			String pwd, int channel, int port) {
		this.deviceIdOrIp = deviceIdOrIp;
		this.name = name;
		this.pwd = pwd;
		this.port = port;
		this.channel[0] = (char) channel;

	}

	public void setConnectDeviceInfo(String deviceIdOrIp, String name,
			String pwd, int channel, int port, String verify) {
		this.deviceIdOrIp = deviceIdOrIp;
		this.name = name;
		this.pwd = pwd;
		this.port = port;
		this.channel[0] = (char) channel;
		this.verify = verify;
	}

	public void initMediaBuffer() {
		connector.InitPlaybackBuffer();
	}

	public void releaseMediaBuffer() {
		connector.ReleasePlaybackBuffer();
	}

	/**
	 * A new handle is created on each call, and searches and startPlay use whichever handle was
	 * made last, so Connect must come first.
	 */
	public void Connect() {
		p2pHandle = connector.createp2phandle();
		control.AplConnect(deviceIdOrIp, p2pHandle, name, pwd, verify, port);
	}

	public void setIsLoading(boolean isloading) {
		renderer.video.isloading = isloading;
	}

	public void SearchRecFile(long startTime, long endTime, int channel) {

		this.startTime = startTime;
		this.endTime = endTime;
		this.channel[0] = (char) channel;
		// Uses the same type value 15 as startPlay and seek.
		control.AsearchRecord(p2pHandle, this.channel, this.channel.length,
				this.startTime, this.endTime, 15);

	}

	public void SearchRecFile(long start, long end) {

		this.startTime = start;
		this.endTime = end;
		control.AsearchRecord(p2pHandle, channel, channel.length, startTime,
				endTime, 15);
	}

	/**
	 * Calls the connector directly instead of RecordPlayControl.startPlayback; a 0 result makes
	 * resume, stop, pause and seek do nothing.
	 */
	public void startPlay(long startTime, long endTime) {

		playP2pHandle = connector.playbackStart(p2pHandle, channel,
				channel.length, startTime, endTime, 15);

	}

	public void resume() {
		if (playP2pHandle != 0) {
			connector.playbackContinue(playP2pHandle);
			// Continuous rendering while playing; when paused, the view redraws only on request,
			// so no new frames are drawn.
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
	}

	public void stop() {
		if (playP2pHandle != 0) {
			connector.playbackStop(playP2pHandle);
		}
	}

	public void pause() {
		if (playP2pHandle != 0) {
			connector.playbackPause(playP2pHandle);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	public void seek(long startTime, long endTime) {

		if (playP2pHandle != 0) {
			connector.playbackSeek(playP2pHandle, startTime, endTime, 15);
		}

	}

	public void captureImg(String filename) {
		connector.PCaptureImage(filename);
	}

	/**
	 * Flips the renderer's recording flag and makes the same PRecordVideo call both to start and
	 * to stop recording.
	 */
	public void recordVideo(String filename) {

		if (!renderer.video.isrecord) {
			renderer.video.isrecord = true;
		} else {
			renderer.video.isrecord = false;
		}
		connector.PRecordVideo(filename);

	}

	public void play() {
		renderer.SetVideoTexture();
	}

	public void playAudio() {
		if (!isAudioPlay) {

			isAudioPlay = true;
			// The session counter goes up before the loop starts, so a loop left from an earlier
			// start exits even if the flag is set back to true quickly.
			audioSession++;
			audioTrack.init();
			audioTrack.play();
			audioThread();
		}
	}

	public void stopAudio() {

		if (isAudioPlay) {
			audioTrack.stop();
			audioTrack.release();
			// The pull loop ends on its next pass.
			isAudioPlay = false;
		}
	}

	public void speed(float speed) {
		// Speeds above 1 and speeds in (0,1) both divide randererSpeed, e.g. 2 halves it and 0.5
		// doubles it; 1, 0 and negative values leave it unchanged.
		if (speed > 1) {
			renderer.randererSpeed /= speed;
		}
		if (speed < 1 && speed > 0) {
			renderer.randererSpeed /= speed;
		}
	}

	public void setErrorTexture(String text) {
		renderer.setErrortext(text);
	}

	public void setPlayBackFrameComeListener(
			JiWeiFrameComeListener jiweiFrameComeListener) {
		connector.frameComeListener = jiweiFrameComeListener;
	}

	public int getTimeStamp() {
		return renderer.connect.GetPlaybackTimestamp();
	}

	/**
	 * Closes the current p2pHandle and frees the playback buffer; initMediaBuffer allocates that
	 * buffer again.
	 */
	public void DisConnect() {
		connector.closeConnect(p2pHandle);
		connector.ReleasePlaybackBuffer();

	}

	public void audioThread() {
		// Captures the session at submit time; the loop compares it with audioSession on each
		// pass.
		final int session = audioSession;
		ThreadPoolService.instance().sumbit(new Runnable() {
			@Override
			public void run() {
				// Polls the playback audio buffer and sleeps 10 ms when it is empty, until
				// stopAudio clears the flag or playAudio starts a new session.
				while (isAudioPlay && session == audioSession) {
					byte[] data = renderer.connect.GetPlayBackAudioBuffer();
					if (data != null && data.length != 0) {

						audioTrack.playAudioTrack(data, 0, data.length);
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("scale", "scale...........................................");
		// Two-finger events go only to the scale detector and all others to the tap and scroll
		// detector; returning true keeps the view receiving the rest of the gesture.
		if (event.getPointerCount() == 2) {
			mScaleGesture.onTouchEvent(event);
		} else {
			mGesDetect.onTouchEvent(event);
		}
		return true;
	}

	public class ScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d("scale", "scale...........................................");
			// The zoom is clamped at 1. With lscaleRate 1.2, a factor of 0.5 gives 0.6, which
			// becomes 1, and a factor of 1.5 gives 1.8.
			if (renderer.video.lscaleRate * detector.getScaleFactor() < 1) {

				renderer.video.nscaleRate = 1;
			} else {
				renderer.video.nscaleRate = renderer.video.lscaleRate
						* detector.getScaleFactor();
			}

			// Returning false makes the detector keep measuring the factor from the start of the
			// pinch, which matches multiplying it by the fixed lscaleRate.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d("scale", "begin...........................................");

			// The pinch focus is recorded once at the start and used as the zoom centre for the
			// whole gesture.
			renderer.video.centerX = detector.getFocusX();
			renderer.video.centerY = detector.getFocusY();
			renderer.video.setScaleCenter(RecordPlayer.this.getWidth(),
					RecordPlayer.this.getHeight());

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d("scale", "scaleend...........................................");

			// Commits the zoom as the base for the next pinch.
			renderer.video.lscaleRate = renderer.video.nscaleRate;
		}

	}

	public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (clickListener != null) {
				clickListener.clickListener();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// Panning applies only while zoomed in past 1.
			if (renderer.video.nscaleRate > 1) {

				renderer.video.panVideo(distanceX, distanceY,
						RecordPlayer.this.getWidth(),
						RecordPlayer.this.getHeight());
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (renderer.video.nscaleRate > 1) {

				// Only stores the fling velocity on renderer.video and moves nothing here.
				renderer.video.mLastSpeedX = velocityX;
				renderer.video.mLastSpeedY = velocityY;
			}

			return true;
		}
	}

}
