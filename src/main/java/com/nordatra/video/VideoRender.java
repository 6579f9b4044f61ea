/*
 * Draws a grid of up to 36 video tiles with OpenGL ES 2.0, animates page flips and screen-mode
 * changes as rotations, and sends connect, open, stop and record calls to the container's
 * connector. onSurfaceCreated builds two shader programs and loads the textures, then InitVideo
 * creates the tiles and ConnectVideo connects each configured device. onSurfaceChanged recomputes
 * the coordinate units and lays out the current page through setScreenMode, which reads the
 * mScreen JSON: "count" tiles per page and one "position" cell rectangle per tile. Each
 * onDrawFrame advances the animation angles and swaps the page or mode at the 90-degree point,
 * when the grid is edge-on. Layout changes reach the callback through the Handler as messages 1
 * and 2.
 */
package com.nordatra.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRender implements GLSurfaceView.Renderer
{
	private static final String TAG = "EseeVideoRender";

	public String fileName;

	/**
	 * Untextured shader pair, linked into mProgram1 for solid-colour drawing.
	 */
	private final String vertexShaderCode1 = "uniform mat4 uMVPMatrix;"
			+ "attribute vec4 vPosition;" + "void main() {"
			+ "  gl_Position = vPosition * uMVPMatrix;" + "}";

	private final String fragmentShaderCode1 = "precision mediump float;"
			+ "uniform vec4 vColor;" + "void main() {"
			+ "  gl_FragColor = vColor;" + "}";

	/**
	 * Textured vertex shader; it passes a_TexCoordinate to the fragment stage unchanged as
	 * v_TexCoordinate.
	 */
	private final String vertexShaderCode = "attribute vec2 a_TexCoordinate;"
			+ "varying vec2 v_TexCoordinate;" + "uniform mat4 uMVPMatrix;"
			+ "attribute vec4 vPosition;" + "void main() {"
			+ "  gl_Position = vPosition * uMVPMatrix;"
			+ "v_TexCoordinate = a_TexCoordinate;" + "}";

	/**
	 * Multiplies the sampled texel by vColor, so vColor can tint or fade a tile.
	 */
	private final String fragmentShaderCode = "precision mediump float;"
			+ "uniform vec4 vColor;" + "uniform sampler2D u_Texture;"
			+ "varying vec2 v_TexCoordinate;" + "void main() {"
			+ "gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));"
			+ "}";

	/**
	 * Handles of the solid and textured programs, copied into every tile by InitVideo, so they
	 * must be linked before InitVideo runs.
	 */
	public int mProgram1;

	public int mProgram;
	public final Context mContext;
	
//	Background matrix,size of a square.
	private final float mMVPMatrix[] = new float[16];
	/**
	 * Set by frustumM in onSurfaceChanged and combined with mVMatrix into mMVPMatrix on every
	 * frame.
	 */
	private final float mProjMatrix[] = new float[16];
	private final float mVMatrix[] = new float[16];
	/**
	 * Scratch matrix for the page and screen-mode rotations.
	 */
	private final float mRotationMatrix[] = new float[16];
	/**
	 * Timestamps for AnimationStep: the loading frame advances after more than 70 ms and the
	 * recording frame after more than 400 ms.
	 */
	private long  lastLoadingTime=SystemClock.uptimeMillis(),lastRecTime=SystemClock.uptimeMillis();

	/**
	 * Connection handle of the selected tile; only ChangePageNow updates it.
	 */
	public  int mCureentConectorhandle;
	public int mBackgroundTextureHandle, mConnectFailTextureHandle,
			mConnectTimeOutTextureHandle, mConnectErrorPwdTextureHandle;
	/**
	 * The 15 loading frames, indexed by animationindex 0..14, and the 2 recording frames, indexed
	 * by animationRecIndex 0..1.
	 */
	public int[] mTextureAnimationHandle = new int[15];
	public int[] mVideoRecTextureHandle = new int[2];
	public int animationindex=0;
	public int animationRecIndex=0;

	/**
	 * Flags and angles read by onDrawFrame; each angle moves by mChangeAngel once per frame while
	 * its flag is set.
	 */
	public boolean mPageAnimation = false, mScreenModeAnimation = false;
	public int mPageAnimationAngel = 0, mScreenModeAnimationAngel = 0;
	/**
	 * A 6x6 grid of tiles indexed by global tile number; the entries stay null until InitVideo
	 * fills them.
	 */
	public EseeVideo mVideo[] = new EseeVideo[36];
	public EseeVideoContainer mContainer;
	/**
	 * mCurrentIndex is the global index of the selected tile, and mCurrentPage is mCurrentIndex /
	 * count.
	 */
	public int mCurrentIndex = 0, mAnimationScreenMode, mCurrentPage = 0,
			mPageCount;
	/**
	 * Null until setScreenMode runs; onDrawFrame then falls back to 16 tiles starting at 0.
	 */
	public JSONObject mScreen = null;
	public boolean mPageChangeDirect;
	/**
	 * One step value shared by both animations: ChangePage sets it to -5 or 5, and
	 * AnimationScreenMode sets it to 5.
	 */
	public int mChangeAngel;
	public String backImage;
	/**
	 * Indices 0-2 hold the Chinese-locale names for fail, timeout and wrong password, and 3-5 hold
	 * the others; a null in [0] selects the built-in drawables.
	 */
	public String[] connstateImage = new String[6];
	public String[] recImage = new String[2];
	/**
	 * When set, it must hold 15 drawable names, one for each loading frame.
	 */
	public String[] loadingImage;
	public String passwordWong;
	public String connectFail;
	public String timeOut;

	public float color1[] = {1,0,0,1};
	
	/**
	 * Indices of the tiles opened on the current page, rebuilt by setScreenMode, ChangePageNow and
	 * ConnectVideo.
	 */
	public ArrayList<Integer> openList=new ArrayList<Integer>();

	private OnVideoChange callBack;
	public boolean isFishEye=false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the renderer, so
	 * callbacks run there rather than on the GL thread; message 1 reports a new layout and message
	 * 2 reports a page move.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (callBack != null) {
						callBack.onVideoPage(mPageCount, mCurrentPage,
								mAnimationScreenMode);
					}
					break;
				case 2:
					if (callBack != null) {
						callBack.onPageMove(0, mPageCount, mCurrentPage,
								mAnimationScreenMode);
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	public void putToSystem(){
		// Asks the media scanner to index the saved file so other apps can see it; nothing happens
		// when fileName is null.
		if (null != fileName){
			MediaScannerConnection.scanFile(mContext, new String[]{fileName}, null, null);
		}
	}

/**
 * If there is corresponding connection handler,set corresponding video to error mode and display a picture
 * @param conptr: connection handler.
 * @param errcode: error code.
 */
	public void SetVideoError(int conptr, int errcode) {
		// Only the first tile whose handle matches is changed; with no match nothing changes.
		for (int i = 0; i < 36; i++)
			if (mVideo[i].mConectorhandle == conptr) {
				mVideo[i].iserror = errcode;
				mVideo[i].isloading = false;
				break;
			}
	}
	/**
	 * If there is corresponding connection handler,set corresponding video 
	 * @param conptr: connection handler.
	 * @param texture: image texture id.
	 */
	public void SetVideoTexture(int conptr, int texture) {
		// A pending fish-eye change is applied once, with the connection handle of this incoming
		// texture, before the texture is stored.
		if(mContainer.willChangeFishEye){//根据开关设置鱼眼或者关闭鱼眼显示
		SwitchFishEye(conptr);
		mContainer.willChangeFishEye = false;
		}
		// Same first-match rule; cangetvideo marks the tile as having received a frame.
		for (int i = 0; i < 36; i++)
			if (mVideo[i].mConectorhandle == conptr) {
				mVideo[i].mVideoTextureHandle = texture;
				if (mVideo[i].isloading)
					mVideo[i].isloading = false;
				mVideo[i].cangetvideo = true;
				break;
			}
	}

	/**
	 * 
	 * @param direct
	 *            true：向前，false：向后
	 */
	public void ChangePage(boolean direct) {
		// A single page has nothing to flip to. Otherwise this only arms the animation;
		// onDrawFrame calls ChangePageNow when the rotation reaches ±90.
		if (mPageCount == 1)
			return;
		mPageChangeDirect = direct;
		mPageAnimationAngel = 0;
		if (direct)
			mChangeAngel = -5;
		else
			mChangeAngel = 5;
		mPageAnimation = true;
	}

	/**
	 * Switch screen mode: single view or four views.
	 * @param defaultMode : 0 = single view ,1= four views
	 */
	public void AnimationScreenMode(int defaultMode) {
		// The mode is stored here and applied by onDrawFrame, through mContainer.setScreenMode,
		// once the angle reaches 90.
		mAnimationScreenMode = defaultMode;
		mScreenModeAnimationAngel = 0;
		mChangeAngel = 5;
		mScreenModeAnimation = true;
	}

	/**
	 * To change the currently displayed page immediately. 
	 * @param direct: true to the previous page,false to  the next page.
	 */
	public void ChangePageNow(boolean direct) {
		// Moves the selection by one page and keeps its slot, wrapping at both ends. With count 4
		// and 3 pages, going back from index 1 gives 2*4+1 = 9, and going forward from 9 on the
		// last page gives 9 % 4 = 1. The target can be an empty slot past the last configured
		// video.
		try {
			final int lcount = mScreen.getInt("count");
			int tmpindex;
			if (direct) {
				if (mCurrentIndex < lcount)
					tmpindex = (mPageCount - 1) * lcount + mCurrentIndex;
				else
					tmpindex = mCurrentIndex - lcount;
			} else {
				if (mCurrentPage == mPageCount - 1)
					tmpindex = mCurrentIndex % lcount;
				else
					tmpindex = mCurrentIndex + lcount;
			}
			// The target can exceed 35 when pages times count is larger than the tile array, so
			// both accesses are guarded.
			if (mCurrentIndex < 36)
				mVideo[mCurrentIndex].selected = false;
			mCurrentIndex = tmpindex;
			
			if (mCurrentIndex < 36) {
				mVideo[mCurrentIndex].selected = true;
				mCureentConectorhandle=mVideo[mCurrentIndex].mConectorhandle;
			}

			// One position cell is a third of a unit, and with WIDTH_UNIT = VC_WIDTH/4 there are
			// 12 cells across. The frame x is counted down from POSITION_X, so lx 0 with lw 6
			// gives x = POSITION_X - VC_WIDTH/2 = 0 and a frame over half the width.
			final float x = VideoRender.POSITION_X, y = VideoRender.POSITION_Y;
			final float w = VideoRender.WIDTH_UNIT / 3.0f, h = VideoRender.HEIGHT_UNIT / 3.0f;
			final int lstart = (mCurrentIndex / lcount) * lcount;
			mCurrentPage = mCurrentIndex / lcount;
			int lx, ly, lw, lh;

			openList.clear();
			// Each slot on the current page is placed and opened, and every other slot is stopped;
			// only indices below the video-list length touch the connector.
			for (int i = 0; i < mPageCount * lcount; i++) {
				Log.d("mCurrentPage", "msg:" + mPageCount * lcount);
				if (i / lcount == mCurrentPage) {
					lx = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(0);
					ly = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(1);
					lw = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(2);
					lh = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(3);
					Log.d("mCurrentPage", "i:" + i);
					if (i < 36)
						mVideo[i].setFrame(x - (lx + lw) * w, y - (ly + lh)
								* h, lw * w, lh * h);
					if (i < mContainer.mVideoList.length()) {
						mContainer.connector
								.P_OpenVideo(mVideo[i].mConectorhandle);
						openList.add(i);
					}
				} else {
					if (i < mContainer.mVideoList.length())
						mContainer.connector
								.P_StopVideo(mVideo[i].mConectorhandle);
				}
			}
			Log.d("changepage", "------- Changepage");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sent even when the JSON lookup failed part-way.
		handler.sendEmptyMessage(2);
	}

	/**
	 * Lay out the videos of the current page.
	 * @param screen: screen["count"] is the number of videos on one page,
	 *            screen["position"] holds one [x, y, w, h] entry per video.
	 */
	public void setScreenMode(JSONObject screen) {
		// Stores the layout, clamps the selection into [0, videos-1] and derives the page count by
		// rounding up: 9 videos with count 4 give 8/4+1 = 3 pages. An empty list clamps to 0, and
		// (-1)/4+1 gives 1 page.
		mScreen = screen;
		final float x = VideoRender.POSITION_X, y = VideoRender.POSITION_Y;
		final float w = VideoRender.WIDTH_UNIT / 3.0f, h = VideoRender.HEIGHT_UNIT / 3.0f;
		int lx, ly, lw, lh;

		try {
			// This return skips message 1, so the callback hears nothing.
			if (mCurrentIndex >= 36)
				return;
			final int lcount = mScreen.getInt("count");
			// The old tile is deselected before clamping so it does not stay marked once the index
			// moves.
			mVideo[mCurrentIndex].selected = false;
			if (mCurrentIndex >= mContainer.mVideoList.length())
				mCurrentIndex = mContainer.mVideoList.length() - 1;
			if (mCurrentIndex < 0)
				mCurrentIndex = 0;
			mVideo[mCurrentIndex].selected = true;

			final int lstart = (mCurrentIndex / lcount) * lcount;
			mPageCount = (mContainer.mVideoList.length() - 1) / lcount + 1;
			mCurrentPage = mCurrentIndex / lcount;

			openList.clear();
			for (int i = 0; i < mPageCount * lcount; i++) {
				if (i / lcount == mCurrentPage) {
					lx = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(0);
					ly = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(1);
					lw = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(2);
					lh = mScreen.getJSONArray("position")
							.getJSONArray(i - lstart).getInt(3);
					if (i < 36)
						mVideo[i].setFrame(x - (lx + lw) * w, y - (ly + lh)
								* h, lw * w, lh * h);
					if (i < mContainer.mVideoList.length()) {
						mContainer.connector
								.P_OpenVideo(mVideo[i].mConectorhandle);
						openList.add(i);
					}
				} else {
					if (i < mContainer.mVideoList.length())
						mContainer.connector
								.P_StopVideo(mVideo[i].mConectorhandle);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		handler.sendEmptyMessage(1);
	}

	/**
	 * Record video.
	 * @param filename : video file name to be stored.
	 */
	public void RecordVideo (final String filename)
	{
		// Records and snapshots act on the selected tile's connection.
		mContainer.connector.P_RecordVideo(mVideo[mCurrentIndex].mConectorhandle,filename);		
	}
	
	/**
	 * Screenshot.
	 * @param filename:  image name to be stored.
	 */
	public void CaptureSnapshot(final String filename)
	{
		mContainer.connector.P_CaptureImage(mVideo[mCurrentIndex].mConectorhandle,filename);
	}
	
	/**
	 * Switch current video.
	 * @param xindex x coordinate.
	 * @param yindex y coordinate.
	 */
	public void SetSelected(int xindex, int yindex) {
		// The arguments are cells of the 12x12 position grid. The first slot on the current page
		// whose rectangle contains the cell becomes selected; a miss keeps the old selection.
		// mCureentConectorhandle is not updated here.
		if (xindex < 0 || xindex > 11 || yindex < 0 || yindex > 11)
			return;
		try {
			int lx, ly, lw, lh, lindex = -1;
			final int lcount = mScreen.getInt("count");
			final int lstart = (mCurrentIndex / lcount) * lcount;
			for (int i = lstart; i < lstart + lcount; i++) {
				lx = mScreen.getJSONArray("position")
						.getJSONArray(i - lstart).getInt(0);
				ly = mScreen.getJSONArray("position")
						.getJSONArray(i - lstart).getInt(1);
				lw = mScreen.getJSONArray("position")
						.getJSONArray(i - lstart).getInt(2);
				lh = mScreen.getJSONArray("position")
						.getJSONArray(i - lstart).getInt(3);
				if (xindex < (lx + lw) && xindex >= lx && yindex < (ly + lh)
						&& yindex >= ly) {
					Log.d("VideoRender", "xindex:" + xindex + ",yindex:" + yindex
							+ ",lx:" + lx + ",ly:" + ly + ",lw:" + lw + ",lh:"
							+ lh);
					lindex = i;
					break;
				}
			}
			if (lindex >= 0) {
				mVideo[mCurrentIndex].selected = false;
				mCurrentIndex = lindex;
				mVideo[mCurrentIndex].selected = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No GL work happens here; all GL setup waits for onSurfaceCreated.
	 */
	public VideoRender(Context context, EseeVideoContainer container) {
		mContext = context;
		mContainer = container;
	}

	/**
	 * Initialize interface: Initialize video and play it.
	 */
	public void InitVideo() {
		// Each tile starts as one unit square of a 6x6 grid counted down from POSITION_X and
		// POSITION_Y; setScreenMode later replaces these frames.
		final float x = VideoRender.POSITION_X, y = VideoRender.POSITION_Y;
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 6; j++) {
				mVideo[i * 6 + j] = new EseeVideo(x - (j + 1)
						* VideoRender.WIDTH_UNIT, y - (i + 1)
						* VideoRender.HEIGHT_UNIT, VideoRender.WIDTH_UNIT,
						VideoRender.HEIGHT_UNIT, mContext, i * 6 + j);
				mVideo[i * 6 + j].Index = i * 6 + j;
				mVideo[i * 6 + j].mProgram = mProgram;
				mVideo[i * 6 + j].mProgram1 = mProgram1;
				mVideo[i * 6 + j].mRender = this;
			}
		mVideo[0].selected = true;

		// A single video starts in mode 0, and any other count starts in mode 1.
		if (mContainer.mVideoList.length() == 1) {
			mAnimationScreenMode = 0;
			mContainer.setScreenMode(0);
		} else {
			mAnimationScreenMode = 1;
			mContainer.setScreenMode(1);
		}

		ConnectVideo();

	}

	/**
	 * Connect to the camera by setting the parameters
	 */
	public void ConnectVideo() {
					
			Log.d("1mContainer.mVideoList.length","mContainer.mVideoList.length()............"+mContainer.mVideoList.length());			
			openList.clear();
			// A devid containing "." is treated as an IP address and connected with its port; any
			// other devid goes through P_ConnectVideo. Only a nonzero handle within the first
			// page's count is opened. mScreen must be set by now, since only JSONException is
			// caught.
			for (int i = 0; i < mContainer.mVideoList.length(); i++) {
				// An entry that lacks a field is skipped; the entries after it still connect.
				try {
				Log.d("2mContainer.mVideoList.length","mContainer.mVideoList.length()............"+mContainer.mVideoList.length());
				final JSONObject o = mContainer.mVideoList.getJSONObject(i);
				// bitrate is read first, so an entry without it never connects.
				mVideo[i].bitrate = o.getInt("bitrate");
				if (o.getString("devid").contains(".")) {
					Log.d("connector","ip  connector.................."+i);
					mVideo[i].mConectorhandle=mContainer.connector.ConnectVideoByIp(o.getString("devid"), o.getString("user"),
							o.getString("pwd"), o.getInt("port"),
							o.getInt("channel"), o.getInt("bitrate"),
							o.getString("verify"));
				} else {
					Log.d("connector","id connector.................."+i);
					mVideo[i].mConectorhandle=mContainer.connector.P_ConnectVideo(o.getString("devid"),
							o.getString("user"), o.getString("pwd"),
							o.getString("verify"), o.getInt("channel"),
							o.getInt("bitrate"));
				}
				if (mVideo[i].mConectorhandle != 0&&i<mScreen.getInt("count"))
					{
					mContainer.connector.P_OpenVideo(mVideo[i].mConectorhandle);
					openList.add(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Set up the GL programs and textures, then initialize the videos.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		
		// ONE with ONE_MINUS_SRC_ALPHA is blending for premultiplied alpha.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glEnable(GLES20.GL_BLEND); 
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);  
		
		
		final int vertexShaderhandle = ToolsUtil.compileShader(
				GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		final int fragmentShaderhandle = ToolsUtil.compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		mProgram = ToolsUtil.createAndLinkProgram(vertexShaderhandle,
				fragmentShaderhandle, new String[] { "a_TexCoordinate" });

		final int vertexShaderhandle1 = ToolsUtil.compileShader(
				GLES20.GL_VERTEX_SHADER, vertexShaderCode1);
		final int fragmentShaderhandle1 = ToolsUtil.compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode1);
		mProgram1 = ToolsUtil.createAndLinkProgram(vertexShaderhandle1,
				fragmentShaderhandle1, null);

		final String packName = mContext.getPackageName();
		final Resources res = mContext.getResources();
		// getIdentifier returns 0 for a name that has no drawable.
		if (backImage == null){
//			如果没有配置背景图片，那么使用内部的背景图片。
			mBackgroundTextureHandle = ToolsUtil.loadTexture(mContext,
					res.getIdentifier("no_video", "drawable", packName));
		}else
			mBackgroundTextureHandle = ToolsUtil.loadTexture(mContext,
					res.getIdentifier(backImage, "drawable", packName));
		// The locale decides which group of connection-state images is loaded.
		if (isZh())
		{
			if (connstateImage[0] == null)
			{
				mConnectFailTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("cnnfail", "drawable", packName));
				mConnectTimeOutTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("cnntimeout", "drawable", packName));
				mConnectErrorPwdTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("cnnerrpwd", "drawable", packName));
			} else {
				mConnectFailTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier(connstateImage[0], "drawable",
								packName));
				mConnectTimeOutTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier(connstateImage[1], "drawable",
								packName));
				mConnectErrorPwdTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier(connstateImage[2], "drawable",
								packName));
			}
		} else {
			if (connstateImage[0] == null)
			{
				mConnectFailTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("cnnfail_en", "drawable", packName));
				mConnectTimeOutTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("cnntimeout_en", "drawable",
								packName));
				mConnectErrorPwdTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("cnnerrpwd_en", "drawable",
								packName));
			} else {
				mConnectFailTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier(connstateImage[3], "drawable",
								packName));
				mConnectTimeOutTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier(connstateImage[4], "drawable",
								packName));
				mConnectErrorPwdTextureHandle = ToolsUtil.loadTexture(mContext,
						res.getIdentifier(connstateImage[5], "drawable",
								packName));
			}
		}
		if(recImage[0]==null)
		{
			mVideoRecTextureHandle[0] = ToolsUtil.loadTexture(mContext,
					res.getIdentifier("rec_1", "drawable", packName));
			mVideoRecTextureHandle[1] = ToolsUtil.loadTexture(mContext,
					res.getIdentifier("rec_2", "drawable", packName));			
		}else{
			mVideoRecTextureHandle[0] = ToolsUtil.loadTexture(mContext,
					res.getIdentifier(recImage[0], "drawable", packName));
			mVideoRecTextureHandle[1] = ToolsUtil.loadTexture(mContext,
					res.getIdentifier(recImage[1], "drawable", packName));			
		}
		if(loadingImage==null)
		{
			// Built-in frames are the drawables loading1 to loading15.
			for (int i = 1; i < 16; i++)
				mTextureAnimationHandle[i - 1] = ToolsUtil.loadTexture(mContext,
						res.getIdentifier("loading" + i, "drawable", packName));
		}else{
			// Custom loading frames are read from loadingImage[0..14].
			for (int i = 1; i < 16; i++)
				mTextureAnimationHandle[i - 1] = ToolsUtil.loadTexture(
						mContext, res.getIdentifier(loadingImage[i - 1],
								"drawable", packName));			
		}
		// Runs last because the tiles take the program handles created above.
		InitVideo();
	}
	
	public boolean isZh() {
		// getLanguage returns the lowercase language code, such as "zh" for Chinese locales.
		Locale locale = mContext.getResources().getConfiguration().locale; 
		String language = locale.getLanguage(); 
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}
	
	/**
	 * Disconnect camera
	 */
	public void DisconnectAllVideo()
	{
		// Disconnects every configured tile, whether or not it is on the current page.
		for(int i=0;i<mContainer.mVideoList.length();i++)
		{
			mContainer.connector.P_DisconnectVideo(mVideo[i].mConectorhandle);
		}
	}
	
	/**
	 * Store the last texture position in the container.
	 */
	public void SetLastPosition()
	{
		// Copies two entries of the selected tile's scaled texture coordinates into the container.
		mContainer.mLastx=mVideo[mCurrentIndex].scaletexturecoord[6];
		mContainer.mLasty=mVideo[mCurrentIndex].scaletexturecoord[7];
	}

	/**
	 * Transform according to rotation angle
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		int lstart;
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// With fish-eye on, the frame is only cleared; no tiles are drawn and AnimationStep does
		// not run.
		if(!isFishEye){
		// The eye sits at z=-3 looking at the origin, so the z=0 tile plane lies on the frustum's
		// near plane at distance 3. That plane shows a height of 2 and a width of 2*ratio,
		// matching CalcCoords.
		Matrix.setLookAtM(mVMatrix, 0, 0, 0, -3, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);

		// Rotates about y. Going forward, the angle runs 0, -5, ... -90; at -90 the page is
		// swapped and the angle jumps to -270, so the new page turns in from the far side. It then
		// steps to -360 and stops, after 19 frames before the swap and 18 after.
		if (mPageAnimation) {
			Matrix.setRotateM(mRotationMatrix, 0, mPageAnimationAngel, 0, 1.0f,
					0);
			Matrix.multiplyMM(mMVPMatrix, 0, mRotationMatrix, 0, mMVPMatrix, 0);
			if (mPageAnimationAngel == -90) {
				ChangePageNow(mPageChangeDirect);
				mPageAnimationAngel = -270;
			}
			if (mPageAnimationAngel == 90) {
				ChangePageNow(mPageChangeDirect);
				mPageAnimationAngel = 270;
			}
			if (mPageAnimationAngel == -360 || mPageAnimationAngel == 360) {
				mPageAnimationAngel = 0;
				mPageAnimation = false;
			} else
				mPageAnimationAngel += mChangeAngel;
		}

		// Same scheme about the x axis: 0 to 90, apply the mode, jump to 270, and stop at 360.
		if (mScreenModeAnimation) {
			Matrix.setRotateM(mRotationMatrix, 0, mScreenModeAnimationAngel, 1,
					0, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mRotationMatrix, 0, mMVPMatrix, 0);
			if (mScreenModeAnimationAngel == 90) {
				mContainer.setScreenMode(mAnimationScreenMode);
				mScreenModeAnimationAngel = 270;
			}
			if (mScreenModeAnimationAngel == 360) {
				mScreenModeAnimationAngel = 0;
				mScreenModeAnimation = false;
			} else
				mScreenModeAnimationAngel += mChangeAngel;
		}
		// If no tile on this page is selected, sindex stays 0 and tile 0 is drawn last.
		int sindex = 0;
		int lcount=16;
		lstart=0;
		if(mScreen!=null)
		{
			try {
				lcount= mScreen.getInt("count");
				lstart = (mCurrentIndex / lcount) * lcount;
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		// Only the current page's slots are drawn, capped at the 36 tiles.
		for (int i=lstart;i<lstart+lcount;i++) {
			if (i >= 36)
				break;
			if (!mVideo[i].selected)
				mVideo[i].draw(mMVPMatrix, mScreenModeAnimation,
						mPageAnimation);
			else {
				sindex = i;
				continue;
			}
		}
		// The selected video is drawn last so it stays on top.
		mVideo[sindex].draw(mMVPMatrix, mScreenModeAnimation,
				mPageAnimation);
		AnimationStep();
	}
			
	}	

	/**
	 * Advances the loading and recording animations; called with each frame drawn.
	 */
	public void AnimationStep() {
		// The steps depend on elapsed time rather than frame count, and each call advances each
		// index by at most one.
		if(SystemClock.uptimeMillis()-lastLoadingTime>70)
		{
			lastLoadingTime=SystemClock.uptimeMillis();
			animationindex++;
			if(animationindex>14)animationindex=0;
		}
		if(SystemClock.uptimeMillis()-lastRecTime>400)
		{
			lastRecTime=SystemClock.uptimeMillis();
			animationRecIndex++;
			if(animationRecIndex>1)animationRecIndex=0;
		}
	}
	/**
	 * Start-up defaults; CalcCoords overwrites them on every surface change. They are static, so
	 * all instances share them.
	 */
	private static float VC_WIDTH = 2.65f,VC_HEIGHT = 1.984f,POSITION_X = VC_WIDTH / 2,POSITION_Y = VC_HEIGHT / 2;
	private static float WIDTH_UNIT  = 0.66325f, HEIGHT_UNIT = 0.49575f;
	public void CalcCoords(){
		// With a 1920x1080 view, VC_WIDTH = 2*1920/1080 ≈ 3.556 and WIDTH_UNIT ≈ 0.889. A height
		// of 0 makes the float width infinite.
		int lwidth = mContainer.getWidth();
		int lheight = mContainer.getHeight();
//		GL坐标的范围是-1~1，所以高度为2.0f。
		VC_HEIGHT = 2.0f;
		VC_WIDTH = VC_HEIGHT * ((float) lwidth / lheight);
		POSITION_X = VC_WIDTH / 2;
		POSITION_Y = VC_HEIGHT / 2;
		WIDTH_UNIT = VC_WIDTH / 4.0f;
		HEIGHT_UNIT = VC_HEIGHT / 4.0f;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		
		// The frustum spans ±ratio by ±1 at the near distance 3, so one GL unit vertically equals
		// half the view height.
		float ratio = (float) width / height;
		Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1, 1, 3f, 7f);
		Log.d("onSurfaceChanged_fishEye", "width:" + width + ",height:" + height);
		CalcCoords();
		// Lays out the current page again with the new units; mScreen must already be set.
		setScreenMode(mScreen);
		Log.d("onSurfaceChanged", "width:" + width + ",height:" + height);
	}
	public static int loadShader(int type, String shaderCode) {
		// Creates, sources and compiles one shader and returns its handle; the setup in
		// onSurfaceCreated uses ToolsUtil.compileShader instead.
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * checks stats of OpenGL
	 * 
	 * @param glOperation
	 */
	public static void checkGlError(String glOperation) {
		int error;
		// The throw ends the loop, so at most the first pending error is reported.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, glOperation + ": glError " + error);
			throw new RuntimeException(glOperation + ": glError " + error);
		}
	}

	public void setCallBack(OnVideoChange callBack) {
		// May be null; the Handler checks before each call.
		this.callBack = callBack;
	}
//	是否要开启关闭鱼眼效果的总方法
	public void SwitchFishEye(){
		// Acts on the selected tile's connection and toggles isFishEye; mContainer.isCorrect is
		// set only when turning fish-eye on.
		mContainer.connector.SwitctFishEye(mVideo[mCurrentIndex].mConectorhandle);
		 if(!isFishEye){
			 isFishEye=true;
			 mContainer.isCorrect=true;
		 }
		 else{
			 isFishEye=false;
		 } 
	}
	public void SwitchFishEye(int conptr){
		// Same toggle for a given connection handle; SetVideoTexture uses it to apply a pending
		// change.
		Log.d("conptr", "conptr1:"+conptr);
		mContainer.connector.SwitctFishEye(conptr);
		Log.d("conptr", "conptr2:"+conptr); 
		 if(!isFishEye){
			 isFishEye=true;
			 mContainer.isCorrect=true;
		 }
		 else{
			 isFishEye=false;
		 } 
	}
//	设置选择的鱼眼模式
	public void SwitchFishEyeModel(int fishEyeModel){
		 // Accepts 0 to 2, which sets mContainer.isCorrect; out-of-range values are only logged.
		 // The model value itself is not passed on.
		 if(fishEyeModel<0 || fishEyeModel>2){
	           Log.e("FishEye", "this fishEyeModel is invalid");
	          
	        }else{
	        	mContainer.isCorrect=true;	 
	        }  
	}
}
