/*
 * Robolectric shadows that turn GL calls into a readable list. glBindTexture keeps the last bound
 * id, texImage2D maps that id to the resource name of the uploaded bitmap, and glDrawArrays
 * appends the bound id or a line-loop marker. frame() runs one renderer frame and translates that
 * list into names. The fields are static and shared by every test in the run, so names keeps
 * growing across tests while drawn is cleared on each frame. The touch helpers build multi-pointer
 * MotionEvents and pass them straight to a view's onTouchEvent.
 */
package com.nordatra.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records what the renderers draw: each glDrawArrays as the drawable name of the bound texture
 * ("#id" for other textures, "outline" for a line loop). Also builds touch events.
 */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {

	static final Map<Integer, String> names = new HashMap<>();
	static final List<String> drawn = new ArrayList<>();
	static int bound;

	@Implementation
	protected static void glBindTexture(int target, int texture) {
		// Only the id is kept and the target is ignored, so the last bind of any kind counts as
		// the texture of the next draw.
		bound = texture;
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		drawn.add(mode == GLES20.GL_LINE_LOOP ? "outline" : "#" + bound);
	}

	@Implements(GLUtils.class)
	public static class Utils {
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// Only bitmaps with a positive resource id get a name; any other texture, such as one
			// drawn from text on a canvas, stays "#id" in frame().
			final int id = shadowOf(bitmap).getCreatedFromResId();
			if (id > 0)
				names.put(bound, RuntimeEnvironment.getApplication().getResources()
						.getResourceEntryName(id));
		}
	}

	/** One frame of the renderer, as names. */
	static List<String> frame(GLSurfaceView.Renderer renderer) {
		drawn.clear();
		renderer.onDrawFrame(null);
		final List<String> result = new ArrayList<>();
		for (String d : drawn)
			result.add(names.getOrDefault(d.startsWith("#") ? Integer.parseInt(d.substring(1)) : -1, d));
		return result;
	}

	static void touch(View view, long time, int action, float... xy) {
		final int n = xy.length / 2;
		final PointerProperties[] properties = new PointerProperties[n];
		final PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// downTime is 0, pressure and size are 1, and all other fields are 0; each pointer id
		// equals its index, so gesture code can match pointers across events.
		view.onTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1,
				0, 0, 0, 0));
	}

	static void tap(View view, long time, float x, float y) {
		touch(view, time, MotionEvent.ACTION_DOWN, x, y);
		// The up comes 50 ms after the down at the same point, a quick press with no movement.
		touch(view, time + 50, MotionEvent.ACTION_UP, x, y);
	}

	/** A fast horizontal swipe by dx: scrolls, then flings. */
	static void swipe(View view, long time, float x, float y, float dx) {
		touch(view, time, MotionEvent.ACTION_DOWN, x, y);
		// Four moves of dx/4 each, 10 ms apart; with dx -120 that is 30 px every 10 ms, which the
		// test expects to be fast enough for the up to count as a fling.
		for (int i = 1; i <= 4; i++)
			touch(view, time + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y);
		touch(view, time + 50, MotionEvent.ACTION_UP, x + dx, y);
	}

	/**
	 * Two fingers around (fx, fy), halves[i] apart from it: down, moves, up. The zoom factor is
	 * the last half over the second.
	 */
	static void pinch(View view, float fx, float fy, float... halves) {
		// Puts pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP events refer to
		// the second finger.
		final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int i = 0; i <= halves.length; i++) {
			// Step i uses halves[i], and the final up reuses the last half. For example, halves
			// 100, 150, 300 give a down at ±100, moves at ±150 and ±300, and an up at ±300, so the
			// zoom is 300 / 150 = 2.
			final float half = halves[Math.min(i, halves.length - 1)];
			touch(view, 10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second
					: i == halves.length ? MotionEvent.ACTION_POINTER_UP | second
							: MotionEvent.ACTION_MOVE, fx - half, fy, fx + half, fy);
		}
	}
}
