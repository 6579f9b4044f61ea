/*
 * RecordPlayControl uses one videoconnect to log in to a device, search recorded files in a time
 * range and drive playback by handle. AplConnect and AsearchRecord run the blocking native work on
 * the ThreadPoolService pool and report only through the login and search listeners, so those
 * listeners must be set before the call for the caller to see a result. A search keeps its native
 * handle in mSearchHandler and closes it before returning. A search that finds records swaps in a
 * new list of start/end maps, which getTimeInfoList returns. The playback methods pass the
 * caller's handle to the native call and treat a return of 0 as success.
 */
package com.nordatra.video;

import android.content.Context;
import android.util.Log;

import com.nordatra.eseenet.model.FileRecord;
import com.nordatra.eseenet.model.RecordFileInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one videoconnect for record search and playback; each successful search fills a new
 * result list and then puts it in place of the last one.
 */
public class RecordPlayControl {

	private videoconnect mConnect;
	private Context mContext;
	private long HOUR = 8;
	private static final long MINITUES_PER_HOUR = 60;
	private static final long HOUR_PER_MINITUES = 60;
	private long TIME_OFF_SET = 0;
	private int mSearchHandler;
	private int mPlaybackHandler;
	private static final boolean DEBUG = true;
	/**
	 * Volatile and replaced as a whole rather than changed in place, so a reader on another thread
	 * sees either the old list or the finished new one.
	 */
	private volatile List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private static RecordPlayControl pl;
	private searchRecordListener mSearchRecordListener;
	private loginRecordListener mLoginRecordListener;
	/**
	 * Set only after a successful search with a search listener present, so a failed search
	 * reports the last values (0 at first).
	 */
	private long mPlayBeginTime;
	private long mPlayEndTime;
	private RecordVideoRenderer renderer;

	public RecordPlayControl(Context context,
			videoconnect videoconnect, RecordVideoRenderer renderer) {
		mContext = context;
		this.mConnect = videoconnect;
		this.renderer = renderer;
	}

	/**
	 * Picks the connection route, reports exactly one result code to the login listener if one is
	 * set, and reports nothing otherwise. When deviceidOrIp has no dot, verify must not be null
	 * because its length is read.
	 */
	private void plConnect(final String deviceidOrIp, final int p2pHandler,
			final String name, final String pwd, final String verify, final int port) {

		boolean isIP = deviceidOrIp.contains(".");
		Log.d("Testplay", "isIP:" + isIP);
		int connectDevice = -1;
		int loginDevice = -1;
		if (isIP) {
			Log.d("TestPlay", "用户使用ip登陆");
			connectDevice = mConnect.connectdevice3(p2pHandler, null,
					deviceidOrIp, port);
		} else {

			if (verify.length() != 0) {
				int connectEseeCloud = mConnect.connectEseeDevice2(p2pHandler,
						deviceidOrIp, verify);
				if(mLoginRecordListener != null){
					mLoginRecordListener.onLogin(p2pHandler, connectEseeCloud);
				}
				// The cloud route skips loginDevice, so name and pwd are unused here and the
				// listener gets connectEseeDevice2's code.
				return;
			}
			connectDevice = mConnect.connectdevice3(p2pHandler, deviceidOrIp,
					null, 1);
		}

		// Only a 0 from connectdevice3 leads to a login; any other value is passed on as the
		// result.
		if (connectDevice == 0) {
			loginDevice = mConnect.loginDevice(name, pwd, p2pHandler);
			if(mLoginRecordListener != null){
				mLoginRecordListener.onLogin(p2pHandler, loginDevice);
			}
		} else if (mLoginRecordListener != null) {
			mLoginRecordListener.onLogin(p2pHandler, connectDevice);
		}
	}

	/**
	 * Returns at once; the outcome arrives later on a pool thread through the login listener.
	 */
	public void AplConnect(final String deviceidOrIp, final int p2pHandler, final String name,
			final String pwd, final String verify, final int port) {
		ThreadPoolService.instance().sumbit(new Runnable() {

			@Override
			public void run() {
				plConnect(deviceidOrIp, p2pHandler, name, pwd, verify, port);

			}
		});

	}

	private boolean searchRecord(int P2phandler, char[] channel, int count,
			long start, long end, int recordtype) {
		boolean retVale = false;

		// ZONE_OFFSET and DST_OFFSET are in milliseconds, and dividing by 1000 means start and end
		// are taken as seconds; at UTC+8 with no DST, start 1000 becomes 29800.
		Calendar c = Calendar.getInstance();
		// 获取当前时区
		long zone = (c.get(Calendar.ZONE_OFFSET)) / 1000;
		// 获取夏令时偏移
		long dst = (c.get(Calendar.DST_OFFSET)) / 1000;

		// 开始和结束时间都加上时区和夏令时偏移
		long startrecordtime = start + (zone + dst);
		long endrecordtime = end + (zone + dst);

		mSearchHandler = mConnect.findFileTaskStart(P2phandler, channel, count,
				startrecordtime, endrecordtime, recordtype);
		// A 0 handle means the search never opened, so nothing is closed below and false is
		// returned.
		if (mSearchHandler == 0) {
			if (DEBUG)
				Log.d("RecordPlayControl", "searchRecord faile");
			retVale = false;
		} else {
			if (DEBUG)
				Log.d("RecordPlayControl", "searchRecord success:"
						+ mSearchHandler);
			// A total of 0 or less returns false and leaves the list from the previous search in
			// place.
			int total = mConnect.findFileCount(mSearchHandler);
			int i = 0;
			int j = 0;
			Log.d("playback", "total" + total);
			if (total > 0) {
				retVale = true;
				int m = 0;
				FileRecord[] fileRecords = new FileRecord[total];
				// A new list is made only once records were found, so a search with no records
				// leaves the previous results in place.
				final List<Map<String, String>> found = new ArrayList<Map<String, String>>();
				// Pulls batches from findFileNext until the reported counts reach total; j is the
				// running write index into fileRecords, which never goes past total because of the
				// cut below.
				while (m < total) {
					RecordFileInfo recordFileInfo = mConnect.findFileNext(mSearchHandler);
					Log.d("JIN", "有没有跳过来了");
					i = recordFileInfo.getRecordCount();
					// m counts records reported so far; when a batch goes past total, i is cut
					// back, e.g. total 10, m 12, i 5 gives 3.
					m = m + i;
					// 不超过总记录数
					if (total - m < 0) {
						i = i + total - m;

					}
					Log.d("recCount", "recCount:" + i + "counter:" + m);
					if (i > 0) {
						Object[] objects = recordFileInfo.getFileRecords();
						for (int k = 0; k < i; k++) {

							fileRecords[j] = (FileRecord) objects[k];
							j++;
							if (DEBUG) {
								Log.d("Playback", j + ";"
										+ fileRecords[j - 1].toString());
							}

							// Each map is inserted at index 0, so records arriving A, B, C end up
							// as C, B, A.
							Map<String, String> map = new HashMap<String, String>();
							long beginRec = fileRecords[j - 1].getStartTime();
							long endRec = fileRecords[j - 1].getEndTime();

							// Times are stored as decimal strings, which AsearchRecord parses back
							// with Long.valueOf.
							map.put("startTime", String.valueOf(beginRec));
							map.put("endTime", String.valueOf(endRec));

							// 每条记录插入到列表头部
							found.add(0, map);
						}
					}

				}
				list = found;

			} else {
				Log.d("Testplay", "没有录像记录");
			}
		}

		// 关闭检索handle
		if (mSearchHandler != 0) {
			// Closes the handle whether or not records were found; mSearchHandler keeps the closed
			// value, and that value is what the listener receives.
			mConnect.findFileTaskClose(mSearchHandler);
		}
		return retVale;
	}

	/**
	 * The file count is fixed at 1 here; the handle is returned even when it is 0, which means
	 * failure.
	 */
	public int startPlayback(int p2pHandler, char[] channel, long start,
			long end, int videoType) {
		mPlaybackHandler = mConnect
				.playbackStart(p2pHandler, channel, 1, start, end, videoType);
		if (mPlaybackHandler == 0) {
			if (DEBUG)
				Log.d("Playback", "startplay faile");
		} else {
			if (DEBUG)
				Log.d("Playback", "startplay success:" + mPlaybackHandler);
		}
		return mPlaybackHandler;
	}

	/**
	 * These four calls pass the handle through unchanged and map a native 0 to true.
	 */
	public boolean pausePlayback(int playBackHandler) {
		return mConnect.playbackPause(playBackHandler) == 0;
	}

	public boolean resumePlayback(int playBackHandler) {
		return mConnect.playbackContinue(playBackHandler) == 0;
	}

	public boolean stopPlayback(int playBackHandler) {
		return mConnect.playbackStop(playBackHandler) == 0;
	}

	public boolean seekPlayback(int playBackHandler, long startTime,
			long endTime, int videoType) {
		return mConnect.playbackSeek(playBackHandler, startTime, endTime,
				videoType) == 0;
	}

	/**
	 * Returns the current list object itself; a later search replaces the field and does not alter
	 * the returned list.
	 */
	public List<Map<String, String>> getTimeInfoList() {
		return list;
	}

	public interface searchRecordListener {
		void onSearchRecordListener(boolean isSuccess, long beginTime,
				long endTime, int searchHandle, List<Map<String, String>> list);
	}

	public interface loginRecordListener {
		void onLogin(int p2pHandle, int code);
	}

	public void setOnSearchRecordListener(
			searchRecordListener mSearchRecordListener) {
		this.mSearchRecordListener = mSearchRecordListener;
	}

	public void setOnLoginListener(loginRecordListener mLoginRecordListener) {
		this.mLoginRecordListener = mLoginRecordListener;
	}

	/**
	 * The listener runs on the pool thread, not on the caller's thread.
	 */
	public void AsearchRecord(final int P2pHandler, final char[] channel,
			final int count, final long start, final long end,
			final int videoType) {
		ThreadPoolService.instance().sumbit(new Runnable() {

			@Override
			public void run() {
				boolean isSuccess = searchRecord(P2pHandler, channel, count,
						start, end, videoType);
				if (mSearchRecordListener != null && isSuccess) {
					// Because of the reversed insertion, the begin time comes from the last record
					// the device returned and the end time from the first.
					mPlayBeginTime = Long.valueOf(list.get(0).get("startTime"));
					mPlayEndTime = Long.valueOf(list.get(list.size() - 1).get(
							"endTime"));
				}
				// Called on failure as well, with isSuccess false and the earlier times and list.
				if (mSearchRecordListener != null) {
					mSearchRecordListener.onSearchRecordListener(isSuccess,
							mPlayBeginTime, mPlayEndTime, mSearchHandler, list);
				}
			}
		});
	}

}
