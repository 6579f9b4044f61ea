package com.nordatra.video;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One live pane of VideoRender. Its frame (x, y, w, h) is in GL units; the camera of VideoRender
 * looks at the plane from behind, so x + w is the pane's left edge on screen and y + h its top.
 */
public class EseeVideo {

	/** Error codes for SetVideoError; any other non-zero code shows as a failed connect. */
	public static final int ERROR_CONNECT_FAIL = 1, ERROR_TIMEOUT = 2, ERROR_PASSWORD = 3;

	static final float[] WHITE = { 1, 1, 1, 1 };
	/**
	 * Shared by every pane; give scaletexturecoord a new array rather than writing into this one.
	 */
	static final float[] FULL_TEXTURE = window(0, 0, 1);

	public int Index, mProgram, mProgram1, iserror, mConectorhandle, mVideoTextureHandle, bitrate;
	public VideoRender mRender;
	public boolean selected, isloading = true, cangetvideo, isRecord, isaudia;
	/** The part of the texture that shows; [6] and [7] are its left and top. */
	public float[] scaletexturecoord = FULL_TEXTURE;

	private float x, y, w, h;

	public EseeVideo(float x, float y, float w, float h, Context context, int index) {
		Index = index;
		setFrame(x, y, w, h);
	}

	public void setFrame(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public void draw(float[] mvpMatrix, boolean screenModeAnimation, boolean pageAnimation) {
		final int texture;
		// Precedence: no connection beats any error, an error beats loading, loading beats video.
		if (mConectorhandle == 0)
			texture = mRender.mBackgroundTextureHandle;
		else if (iserror == ERROR_TIMEOUT)
			texture = mRender.mConnectTimeOutTextureHandle;
		else if (iserror == ERROR_PASSWORD)
			texture = mRender.mConnectErrorPwdTextureHandle;
		else if (iserror != 0)
			texture = mRender.mConnectFailTextureHandle;
		else if (isloading)
			texture = mRender.mTextureAnimationHandle[mRender.animationindex];
		else if (cangetvideo)
			texture = mVideoTextureHandle;
		else
			texture = mRender.mBackgroundTextureHandle;
		// Before the quad, so a zoom set this frame shows at once.
		updateWindow();
		drawQuad(mvpMatrix, mProgram, rect(x, y, w, h), scaletexturecoord, texture, WHITE,
				GLES20.GL_TRIANGLE_STRIP);
		if (isRecord) {
			// One eighth of the shorter side; the marker sits one size in from the screen top
			// left.
			final float size = Math.min(w, h) / 8;
			drawQuad(mvpMatrix, mProgram, rect(x + w - 2 * size, y + h - 2 * size, size, size),
					FULL_TEXTURE, mRender.mVideoRecTextureHandle[mRender.animationRecIndex],
					WHITE, GLES20.GL_TRIANGLE_STRIP);
		}
		if (selected)
			drawQuad(mvpMatrix, mProgram1, new float[] { x, y, x + w, y, x + w, y + h, x, y + h },
					null, 0, mRender.color1, GLES20.GL_LINE_LOOP);
	}

	/**
	 * The selected pane shows the zoom window of the container, kept inside the picture.
	 */
	void updateWindow() {
		// Example: mScale 2 with mLastx and mCenterx both 0.25 gives left 0.125 and width 0.5.
		final EseeVideoContainer c = mRender.mContainer;
		if (selected && c.mScale > 1) {
			c.checkmLast();
			scaletexturecoord = window(c.mLastx - c.mCenterx / c.mScale,
					c.mLasty - c.mCentery / c.mScale, 1 / c.mScale);
		} else
			scaletexturecoord = FULL_TEXTURE;
	}

	/**
	 * Texture coordinates of a square window, in the vertex order of rect().
	 */
	static float[] window(float left, float top, float size) {
		// The last pair (left, top) goes to rect's screen top left vertex; t = 0 is the bitmap's
		// top row.
		return new float[] { left + size, top + size, left, top + size, left + size, top, left,
				top };
	}

	/**
	 * A rectangle as a triangle strip: screen bottom right, bottom left, top right, top left.
	 */
	static float[] rect(float x, float y, float w, float h) {
		return new float[] { x, y, x + w, y, x, y + h, x + w, y + h };
	}

	/**
	 * Draws vertices with the textured program (texcoords and texture given) or the plain color
	 * one (texcoords null).
	 */
	static void drawQuad(float[] mvpMatrix, int program, float[] vertices, float[] texcoords,
			int texture, float[] color, int mode) {
		GLES20.glUseProgram(program);
		final int position = GLES20.glGetAttribLocation(program, "vPosition");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, buffer(vertices));
		final int coord = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		// With null texcoords no texture is bound and the texture argument is unused.
		if (texcoords != null) {
			GLES20.glEnableVertexAttribArray(coord);
			GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, buffer(texcoords));
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
		}
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "vColor"), 1, color, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false,
				mvpMatrix, 0);
		// Two floats a vertex: four vertices for rect, four for the outline.
		GLES20.glDrawArrays(mode, 0, vertices.length / 2);
		// Left disabled so the next draw, perhaps with the other program, finds no stale array
		// enabled.
		GLES20.glDisableVertexAttribArray(position);
		if (texcoords != null)
			GLES20.glDisableVertexAttribArray(coord);
	}

	private static FloatBuffer buffer(float[] values) {
		// Direct and in native byte order, as GL reads client arrays; 4 bytes a float.
		final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Back to position 0, or GL would start reading at the end of the data.
		buffer.put(values).position(0);
		return buffer;
	}
}
