/*
 * Wraps the GLES20 setup steps a renderer needs: compiling shaders, linking them into programs,
 * and uploading bitmaps as textures with linear filtering. If compiling or linking fails, the
 * failed GL object is deleted and a RuntimeException is thrown carrying the driver's info log.
 * Callers therefore get either a handle that compiled or linked, or an exception.
 */
package com.nordatra.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * GL helpers: shaders, programs and textures.
 */
public class ToolsUtil {

	/**
	 * Compiles through VideoRender.loadShader and then checks GL_COMPILE_STATUS. The log is read
	 * before glDeleteShader, because it is no longer available once the shader is deleted.
	 */
	public static int compileShader(int type, String source) {
		final int shader = VideoRender.loadShader(type, source);
		final int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			final String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Error compiling shader: " + log);
		}
		return shader;
	}

	/**
	 * @param attributes attributes[i] is bound at location i; null binds none.
	 */
	public static int createAndLinkProgram(int vertexShader, int fragmentShader,
			String[] attributes) {
		final int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// Bindings take effect only at link time, so they must come before glLinkProgram; for
		// example, {"vPosition", "a_TexCoordinate"} puts vPosition at location 0 and
		// a_TexCoordinate at location 1.
		if (attributes != null)
			for (int i = 0; i < attributes.length; i++)
				GLES20.glBindAttribLocation(program, i, attributes[i]);
		GLES20.glLinkProgram(program);
		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			final String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Error linking program: " + log);
		}
		return program;
	}

	/**
	 * Decodes the drawable unscaled into a new texture.
	 */
	public static int loadTexture(Context context, int resourceId) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the drawable at its stored pixel size instead of scaling it to the
		// screen density.
		options.inScaled = false;
		return loadTexture(BitmapFactory.decodeResource(context.getResources(), resourceId,
				options));
	}

	/**
	 * Uploads the bitmap into a new texture with linear filtering and recycles it.
	 */
	public static int loadTexture(Bitmap bitmap) {
		final int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		// texImage2D copies the pixels into GL, so the bitmap can be recycled right after; a
		// caller must not use the bitmap it passed in after this returns.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return handle[0];
	}
}
