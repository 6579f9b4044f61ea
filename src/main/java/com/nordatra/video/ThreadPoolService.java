package com.nordatra.video;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for connect, search and audio work.
 */
public class ThreadPoolService {

	private static final ThreadPoolService INSTANCE = new ThreadPoolService();
	/**
	 * Cached: reuses an idle thread or starts one, so a task never waits in a queue.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static ThreadPoolService instance() {
		return INSTANCE;
	}

	public void sumbit(Runnable task) {
		pool.submit(task);
	}
}
