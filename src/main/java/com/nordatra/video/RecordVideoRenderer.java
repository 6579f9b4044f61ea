package com.nordatra.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.nordatra.eseenet.model.MediaType;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of RecordPlayer: the programs and images of the live view, one pane over the whole
 * surface, and playback frames taken from the connector every randererSpeed milliseconds.
 */
public class RecordVideoRenderer extends VideoRender {

	public videoconnect connect;
	public int p2pHandler;
	/** Milliseconds between two playback frames. */
	public int randererSpeed = 40;
	public final RecordVideo video;

	/** Mirrors x, as the live view's camera does, so the pane fills the surface. */
	private final float[] mMatrix = new float[16];
	private boolean mPlaying;
	private long mFrameTime;
	private String mErrorText;
	private boolean mErrorChanged;
	private int mErrorTexture;
	private int mWidth = 1, mHeight = 1;

	public RecordVideoRenderer(Context context, RecordPlayer player) {
		super(context, null);
		Matrix.setIdentityM(mMatrix, 0);
		// With x mirrored, the pane's x + w = 1 lands on the surface's left edge.
		mMatrix[0] = -1;
		video = new RecordVideo(-1, -1, 2, 2, context, 0);
		video.mRender = this;
	}

	/**
	 * Called at the end of onSurfaceCreated, once the programs are linked.
	 */
	@Override
	public void InitVideo() {
		// The pane takes the linked programs here; before this its programs are 0.
		video.mProgram = mProgram;
		video.mProgram1 = mProgram1;
	}

	/**
	 * Frames may show now; loading ends.
	 */
	public void SetVideoTexture() {
		// Until this is called, onDrawFrame never asks the connector for a frame.
		mPlaying = true;
		video.isloading = false;
	}

	/**
	 * Shows the text over the pane; null or empty hides it.
	 */
	public void setErrortext(String text) {
		mErrorText = text;
		mErrorChanged = true;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// At most one frame every randererSpeed ms: 40 gives 25 a second, whatever the draw rate.
		if (mPlaying && SystemClock.uptimeMillis() - mFrameTime >= randererSpeed) {
			mFrameTime = SystemClock.uptimeMillis();
			final MediaType frame = connect.GetPlaybackFrame(p2pHandler);
			// A null frame keeps the last picture on screen.
			if (frame != null) {
				video.mVideoTextureHandle = frame.texture;
				video.cangetvideo = true;
			}
		}
		if (video.mLastSpeedX != 0 || video.mLastSpeedY != 0) {
			// Speed is per second; each frame is counted as 1/60 second.
			video.panVideo(-video.mLastSpeedX / 60, -video.mLastSpeedY / 60, mWidth, mHeight);
			video.mLastSpeedX = slowDown(video.mLastSpeedX);
			video.mLastSpeedY = slowDown(video.mLastSpeedY);
		}
		video.mConectorhandle = p2pHandler;
		video.isRecord = video.isrecord;
		video.draw(mMatrix, false, false);
		// setErrortext only flags; the GL work waits for the GL thread here. Deleting texture 0
		// does nothing.
		if (mErrorChanged) {
			mErrorChanged = false;
			GLES20.glDeleteTextures(1, new int[] { mErrorTexture }, 0);
			mErrorTexture = mErrorText == null || mErrorText.isEmpty() ? 0 : textTexture(mErrorText);
		}
		// Full width, the middle quarter of the height.
		if (mErrorTexture != 0)
			EseeVideo.drawQuad(mMatrix, mProgram, EseeVideo.rect(-1, -0.25f, 2, 0.5f),
					EseeVideo.FULL_TEXTURE, mErrorTexture, EseeVideo.WHITE, GLES20.GL_TRIANGLE_STRIP);
		AnimationStep();
	}

	/**
	 * A fling slows down each frame until it stops.
	 */
	private static float slowDown(float speed) {
		// Ten percent off each frame; 1000 px/s falls under 10 and stops after 44 frames.
		speed *= 0.9f;
		return Math.abs(speed) < 10 ? 0 : speed;
	}

	private static int textTexture(String text) {
		final Bitmap bitmap = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
		paint.setTextAlign(Paint.Align.CENTER);
		// 256 by 64 pixels, centered at x 128; text wider than the bitmap is cut off.
		new Canvas(bitmap).drawText(text, 128, 44, paint);
		return ToolsUtil.loadTexture(bitmap);
	}
}
