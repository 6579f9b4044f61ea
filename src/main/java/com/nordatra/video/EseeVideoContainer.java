/*
 * Hosts an OpenGL ES 2 surface that shows one or more device video streams through VideoRender and
 * routes touch input and audio to them. Most per-stream getters and setters act on the renderer's
 * mVideo entry at mCurrentIndex, and stream commands go through the shared videoconnect instance
 * using that entry's connector handle. Touches feed a tap/scroll/fling detector and a pinch
 * detector: taps pick a pane on a 12x12 grid, double taps switch between the single-pane layout
 * and the last multi-pane one, and pinch and scroll update the normalized zoom state mScale,
 * mLastx and mLasty. PCM audio arrives as byte arrays through AudioHandler and is written to the
 * track only between playAudio and stopAudio.
 */
package com.nordatra.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.nordatra.Interface.JiWeiFlingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频显示控件
 */
public class EseeVideoContainer extends GLSurfaceView {
	
	public static final boolean JIWEI_ODM = true;
	
	public String connectTimeOut = "连 接 超 时";
	public String connectFail = "连 接 失 败";
	public String connectErrorPassword = "密 码 错 误";

	private Context mContext;
	
	public AudioHandler aHandler;

	public final VideoRender mRenderer;
	private VideoAudioTrack audioTrack;

	/**
	 * Last buffer received by AudioHandler; it is stored even while playback is off.
	 */
	private byte[] audioBuffer;
	private boolean isAudioPlay = false;
	public videoconnect connector;
	/**
	 * Current zoom factor, where 1.0 means unzoomed; mLastScale holds the factor at the end of the
	 * last pinch and is the base for the next one.
	 */
	public float mScale = 1.0f;
	public float mLastScale = 1.0f;
	/**
	 * Zoom position in view-normalized units; -1 marks that no position is set yet, which
	 * calcCenter checks for.
	 */
	public float mLastx = -1.0f;
	public float mLasty = -1.0f;
	public float mCenterx;
	public float mCentery;
	public float mLastXStep = 0;
	public float mLastYStep = 0;
	public float mLastSpeedX = 0;
	public float mLastSpeedY = 0;
	/**
	 * Stays -1 until setScreenMode first runs; mOldMode keeps the multi-pane mode that a double
	 * tap returns to.
	 */
	private int mCurrentMode = -1;
	private int mOldMode = -1;
	private int[] mScreenCount = { 1, 4, 6, 8, 9, 13, 16 };

	public JSONArray mVideoList;
	private JSONArray mScreenConfig;
	// 屏幕分割配置
	private String S_SCREENCONFIG = "[{\"count\":1,\"position\":[[0,0,12,12]]},{\"count\":4,\"position\":[[0,0,6,6],[6,0,6,6],[0,6,6,6],[6,6,6,6]]},{\"count\":6,\"position\":[[0,0,8,8],[8,0,4,4],[8,4,4,4],[0,8,4,4],[4,8,4,4],[8,8,4,4]]},{\"count\":8,\"position\":[[0,0,9,9],[9,0,3,3],[9,3,3,3],[9,6,3,3],[0,9,3,3],[3,9,3,3],[6,9,3,3],[9,9,3,3]]},{\"count\":9,\"position\":[[0,0,4,4],[4,0,4,4],[8,0,4,4],[0,4,4,4],[4,4,4,4],[8,4,4,4],[0,8,4,4],[4,8,4,4],[8,8,4,4]]},{\"count\":13,\"position\":[[0,0,3,3],[3,0,3,3],[6,0,3,3],[9,0,3,3],[0,3,3,3],[3,3,6,6],[9,3,3,3],[0,6,3,3],[9,6,3,3],[0,9,3,3],[3,9,3,3],[6,9,3,3],[9,9,3,3]]},{\"count\":16,\"position\":[[0,0,3,3],[3,0,3,3],[6,0,3,3],[9,0,3,3],[0,3,3,3],[3,3,3,3],[6,3,3,3],[9,3,3,3],[0,6,3,3],[3,6,3,3],[6,6,3,3],[9,6,3,3],[0,9,3,3],[3,9,3,3],[6,9,3,3],[9,9,3,3]]}]";

	public JiWeiFlingListener mJiWeiFlingListener;
	
	private final GestureDetector mGesDetect = new GestureDetector(
			getContext(), new MyOnGestureListener());
	private final ScaleGestureDetector mScaleGesture = new ScaleGestureDetector(
			getContext(), new ScaleGestureListener());
	public boolean isCorrect = false;
	public boolean willChangeFishEye = false;
	
	public void setClickTitaniumListener(ClickTitaniumListener clickTitaniumListener) {
		this.clickTitaniumListener = clickTitaniumListener;
	}
	private ClickTitaniumListener clickTitaniumListener;
	
	@SuppressLint("HandlerLeak")
	public class AudioHandler extends Handler {
        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Message what 0 carries one PCM byte array; other codes are ignored.
				audioBuffer = (byte[]) msg.obj;
				if (isAudioPlay)
					audioTrack.playAudioTrack(audioBuffer, 0,
							audioBuffer.length);

			default:
				break;
			}
		}
	}

	public EseeVideoContainer(Context context) {
		super(context);
		aHandler = new AudioHandler();
		mContext = context;
		connector = videoconnect.getInstance();
		// The renderer is built before Init so setRenderer there receives it, and it is registered
		// with the shared connector.
		mRenderer = new VideoRender(context, this);
		connector.setmRender(mRenderer);
		// Edit mode is the layout preview, where GL and audio setup are skipped.
		if (!isInEditMode()) {
			Init();
		}
		try {
			if (mScreenConfig == null) {
				mScreenConfig = new JSONArray(S_SCREENCONFIG);
			}
			Log.d("EseeVideoContainer", mScreenConfig.toString());
			// The renderer starts on entry 1, the four-pane layout, while mCurrentMode stays -1,
			// so the first tap goes through setScreenMode(1).
			mRenderer.mScreen = mScreenConfig.getJSONObject(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public EseeVideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		aHandler = new AudioHandler();
		mContext = context;
		connector = videoconnect.getInstance();
		mRenderer = new VideoRender(context, this);
		connector.setmRender(mRenderer);
		if (!isInEditMode()) {
			Init();
		}
		try {
			if (mScreenConfig == null) {
				mScreenConfig = new JSONArray(S_SCREENCONFIG);
			}
			Log.d("EseeVideoContainer", mScreenConfig.toString());
			mRenderer.mScreen = mScreenConfig.getJSONObject(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setConnectDeiceInfo(String deviceIdOrIp, String pwd, String user, int port, int[] channel){
		// Builds one entry per channel, all with the same device, credentials and port, and
		// replaces mVideoList; an empty channel array gives an empty list.
		JSONArray array = new JSONArray();

		for (int i = 0; i < channel.length; i++) {
			JSONObject object = new JSONObject();
			try {
				object.put("devid", deviceIdOrIp);
				object.put("user", user);
				object.put("pwd", pwd);
				object.put("channel", channel[i]);
				object.put("port", port);
				object.put("verify", "");
				object.put("bitrate", 1);
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mVideoList = array;
	}

	public void willChangeFishEye(){
		willChangeFishEye = true;
	}

	public void SwitchEyeModel() {
		mRenderer.SwitchFishEye();
		// isCorrect is only set to true here, never cleared.
		if (mRenderer.isFishEye) {
			isCorrect = true;
		}
	}

	public void SwitchFishEyeModel(int mode) {
		mRenderer.SwitchFishEyeModel(mode);
	}

	
	public boolean getAllRecordStatue(){
		for(int i=0;i<mRenderer.mVideo.length;i++){
			if(mRenderer.mVideo[i].isRecord){
				return true;
			}
		}
		return false;
	}

	/**
	 * 连接的状态(当前画面)
	 * 
	 * @return
	 */
	public int getVideoConnectState() {
		// Error state of the selected pane; resetError sets every pane back to 0.
		return mRenderer.mVideo[mRenderer.mCurrentIndex].iserror;
	}

	public void ConnectVideo() {
		mRenderer.ConnectVideo();
	}

	public void DisConnectVideo() {
		mRenderer.DisconnectAllVideo();
	}

	public void setBitrate(int rate) {
		mRenderer.mVideo[mRenderer.mCurrentIndex].bitrate = rate;
	}

	/**
	 * 切换清晰度
	 * 
	 * @param rate
	 */
	public void SwitchBitrate(int rate) {
		// The connector is told first, then the local bitrate record is updated to match.
		connector.SwitchBitrate(
				mRenderer.mVideo[mRenderer.mCurrentIndex].mConectorhandle, rate);
		setBitrate(rate);
	}

	/**
	 * 切换清晰度
	 * 
	 * @param index
	 * @param rate
	 */
	public void SwitchBitrate(int index, int rate) {
		connector.SwitchBitrate(mRenderer.mVideo[index].mConectorhandle, rate);
		mRenderer.mVideo[index].bitrate = rate;
	}

	public void resetError() {
		for (int i = 0; i < mRenderer.mVideo.length; i++) {
			mRenderer.mVideo[i].iserror = 0;
		}
	}

	/**
	 * @return handler
	 */
	public int getVideoHandler() {
		return mRenderer.mVideo[mRenderer.mCurrentIndex].mConectorhandle;
	}

	/**
	 * @return bitrate
	 */
	public int getBitrate() {
		return mRenderer.mVideo[mRenderer.mCurrentIndex].bitrate;
	}

	/**
	 * @param isStart
	 */
	public void setRecord(boolean isStart) {
		mRenderer.mVideo[mRenderer.mCurrentIndex].isRecord = isStart;
	}

	public boolean getRecord() {
		return mRenderer.mVideo[mRenderer.mCurrentIndex].isRecord;
	}

	/**
	 * @return channel
	 */
	public int getVideoIndex() {
		return mRenderer.mCurrentIndex;
	}

	public int getVideoPagerCount() {
		return mRenderer.mPageCount;
	}

	/**
	 * @return index
	 */
	public int getVideoCurrPager() {
		return mRenderer.mCurrentPage;
	}

	/**
	 * @param path
	 */
	public void CaptureImage(String path) {
		connector.P_CaptureImage(getVideoHandler(), path);
	}

	public void RecordVideo(String path) {
		connector.P_RecordVideo(getVideoHandler(), path);
	}

	public void playAudio() {
		if (!isAudioPlay) {
			// Each play re-initializes the track because stopAudio releases it; the isAudioPlay
			// flag makes repeated calls no-ops.
			audioTrack.init();
			audioTrack.play();
			isAudioPlay = true;
		}
	}

	public void stopAudio() {
		if (isAudioPlay) {
			audioTrack.stop();
			isAudioPlay = false;
			audioTrack.release();
		}
	}

	public boolean getCheckAudiaIsPlay() {
		// Returns true for the first stream with isaudia set and clears that flag, so a later call
		// returns false unless another stream still has it set.
		for (int i = 0; i < mRenderer.mVideo.length; i++) {
			if (mRenderer.mVideo[i].isaudia) {
				mRenderer.mVideo[i].isaudia = false;
				return true;
			}
		}
		return false;
	}

	public void setIsAudia(boolean isaudia) {
		mRenderer.mVideo[mRenderer.mCurrentIndex].isaudia = isaudia;
	}

	/**
	 * @return true/false
	 */
	public boolean getVideoState() {
		return mRenderer.mVideo[mRenderer.mCurrentIndex].cangetvideo;
	};

	/**
	 * @param command
	 *            -1 stops the current movement
	 */
	public void ptz(int command) {
		// The stop code -1 is sent with a last argument of 0; every other command is sent with 1.
		if (command != -1) {
			connector.ptzCtrl(getVideoHandler(), command, 1);
		} else {
			connector.ptzCtrl(getVideoHandler(), command, 0);
		}
	}

	/**
	 * @return true/false
	 */
	public boolean checkAllVideoIsRecord() {
		for (int i = 0; i < mRenderer.mVideo.length; i++) {
			// Null slots are skipped, so a partly filled mVideo array still yields a result.
			if ((mRenderer.mVideo[i] != null)
					&& (mRenderer.mVideo[i].isRecord)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 屏幕显示方式
	 * 
	 * @param mode
	 *            index into the screen configuration (0-6)
	 */
	public void setScreenMode(int mode) {

		if (mode < 0 || mode > 6)
			return;
		// Zoom is reset before the same-mode check, so selecting the current layout again still
		// zooms out.
		mScale = 1.0f;
		mLastScale = 1.0f;
		mLastx = -1.0f;
		mLasty = -1.0f;
		if (mode == mCurrentMode)
			return;
		mCurrentMode = mode;
		mRenderer.mAnimationScreenMode = mode;
		try {
			if (mScreenConfig == null) {
				mScreenConfig = new JSONArray(S_SCREENCONFIG);
			}
			// Takes the layout at position mode, not a layout with that many panes: mode 2 gives
			// the six-pane entry.
			JSONObject screen = mScreenConfig.getJSONObject(mCurrentMode);
			mRenderer.setScreenMode(screen);
			requestRender();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		// Pause stops every stream, while resume reopens only those whose indices are in the
		// renderer's openList.
		for (int i = 0; i < mRenderer.mVideo.length; i++) {
			connector.P_StopVideo(mRenderer.mVideo[i].mConectorhandle);
		}
	}

	public void resume() {
		for (int i = 0; i < mRenderer.openList.size(); i++) {
			connector.P_OpenVideo(mRenderer.mVideo[mRenderer.openList.get(i)].mConectorhandle);
		}
	}

	public void pageTurnLeft() {
		mRenderer.ChangePage(false);
	}

	public void pageTurnRight() {
		mRenderer.ChangePage(true);
	}

	/**
	 * @param x
	 *            x
	 * @param y
	 *            y
	 */
	private void SetSelected(float x, float y) {
		// Makes sure a layout is applied before hit-testing a pane.
		if (mCurrentMode < 0) {
			setScreenMode(1);
		}
		int xindex;
		int yindex;

		// the view is laid out on a 12x12 grid
		wunit = getWidth() / 12f;
		hunit = getHeight() / 12f;

		// Example: a 1080-pixel-wide view has wunit 90, so a tap at x 500 gives xindex 5.
		xindex = (int) (x / wunit);
		yindex = (int) (y / hunit);

		mRenderer.SetSelected(xindex, yindex);
		
		Log.i(getClass().getName(),"onSingleTapUp-----" + xindex +","+ yindex);
		requestRender();
	}

	private float wunit;
	private float hunit;

	private float getabs(float a, float b) {
		float t = a - b;
		if (t < 0) {
			t = t * -1;
		}
		return t;

	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			break;
		case MotionEvent.ACTION_UP :
			break;
		}		
		// Outside fisheye mode, touches are ignored while a page or layout animation runs, and
		// pinch zoom works only in mode 0, the single-pane layout.
		if (!mRenderer.isFishEye) {
			if (!mRenderer.mPageAnimation && !mRenderer.mScreenModeAnimation) {
				if (event.getPointerCount() != 1) {
					if (mCurrentMode == 0) {
						mScaleGesture.onTouchEvent(event);
					}
				} else {
					mGesDetect.onTouchEvent(event);
				}
			}
		} else {
			if (event.getPointerCount() == 1) {
				mGesDetect.onTouchEvent(event);
			} else {
				mScaleGesture.onTouchEvent(event);
			}
		}
		// Returning true keeps the following events of each gesture coming to this view.
		return true;
	}

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			SetSelected(e.getX(), e.getY());
			// When zoomed, a double tap only zooms out; otherwise it leaves the single-pane layout
			// for mOldMode or enters it and remembers the current mode.
			if (mScale > 1.0f) {
				mScale = 1.0f;
				mLastScale = 1.0f;
				mLastx = -1.0f;
				mLasty = -1.0f;
			} else {
				if (mCurrentMode == 0) {
					if (mOldMode > 0) {
						mRenderer.AnimationScreenMode(mOldMode);
						mOldMode = -1;
					}
				} else {
					mOldMode = mCurrentMode;
					mRenderer.AnimationScreenMode(0);
				}

			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			SetSelected(e.getX(), e.getY());
			if (clickTitaniumListener != null) {
				clickTitaniumListener.clickListener();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Panning has effect only while zoomed in.
			if (mScale > 1.0f) {
				PanVideo(distanceX, distanceY);
			}

			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			if(mJiWeiFlingListener != null){
				mJiWeiFlingListener.onJiWeiFlingListener(e1, e2, velocityX, velocityY);
			}
			return true;
		}
	}

	public class ScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Example: mLastScale 1.5 with factor 0.5 would give 0.75, so it is held at 1.0; with
			// factor 2 it gives 3.0.
			if (mLastScale * detector.getScaleFactor() < 1.0) {
				mScale = 1.0f;
			}else{
				mScale = mLastScale * detector.getScaleFactor();
			}
			// Returning false tells ScaleGestureDetector the event was not handled, so the factor
			// keeps accumulating from the start of the pinch, which is why it is applied to
			// mLastScale rather than to mScale.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The focus point in pixels is stored and then normalized by calcCenter.
			mCenterx = detector.getFocusX();
			mCentery = detector.getFocusY();

			calcCenter();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// The final scale becomes the base for the next pinch.
			mLastScale = mScale;
		}

	}

	private void Init() {

		// Audio is 8000 Hz mono 16-bit PCM.
		audioTrack = new VideoAudioTrack(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		// GLSurfaceView requires the client version to be set before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
	}

	private String getActionName(int eventCode) {
		String name = "";
		switch (eventCode) {
		case MotionEvent.ACTION_DOWN:
			name = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			name = "ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			name = "ACTION_MOVE";
			break;
		}
		return name;
	}

	/**
	 * 整理中心点
	 */
	public void calcCenter() {
		// Example: a focus at x 300 in a 600-pixel-wide view gives mCenterx 0.5.
		mCenterx = mCenterx / getWidth();
		mCentery = mCentery / getHeight();
		// On the first pinch after a reset the focus itself becomes the zoom position; later
		// pinches add the new focus divided by the current mScale.
		if (mLastx < 0) {
			mLastx = mCenterx;
			mLasty = mCentery;
		} else {
			mRenderer.SetLastPosition();
			mLastx += mCenterx / mScale;
			mLasty += mCentery / mScale;
		}
	}

	// keeps the zoomed viewport inside the [0,1] range
	public void checkmLast() {
		// The bounds are all computed before any correction, so each check uses the unadjusted
		// edges. Example: mScale 2, mCenterx 0.5 and mLastx 0.2 give minx -0.05, so mLastx becomes
		// 0.25 and the left edge lands on 0.
		float scaleInverse = 1.0f / mScale;
		float minx = mLastx - mCenterx * scaleInverse;
		float maxx = minx + scaleInverse;
		float miny = mLasty - mCentery * scaleInverse;
		float maxy = miny + scaleInverse;
		if (minx < 0)
			mLastx = mCenterx * scaleInverse;
		if (maxx > 1)
			mLastx = 1.0f - scaleInverse + mCenterx * scaleInverse;
		if (miny < 0)
			mLasty = mCentery * scaleInverse;
		if (maxy > 1)
			mLasty = 1.0f - scaleInverse + mCentery * scaleInverse;
	}

	/**
	 * 拖动画面
	 * 
	 * @param xoff
	 *            x方向偏移量
	 * @param yoff
	 *            y方向偏移量
	 */
	public void PanVideo(float xoff, float yoff) {
		// Scroll distances are previous minus current position in pixels, so dragging left
		// increases mLastx. Example: width 1000, mScale 2 and distanceX 100 give an offset of
		// 0.05.
		xoff = xoff / getWidth() / mScale;
		yoff = yoff / getHeight() / mScale;
		mLastx += xoff;
		mLasty += yoff;
		checkmLast();
		// The last normalized step is kept in public fields for other readers.
		mLastXStep = xoff;
		mLastYStep = yoff;
	}

	/**
	 * 设置页变化回调函数
	 * 
	 * @param callback
	 */
	public void setVideoChangeCallBack(OnVideoChange callback) {
		mRenderer.setCallBack(callback);
	}
}
