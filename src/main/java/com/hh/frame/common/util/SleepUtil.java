/*
 * Sleeps without throwing and keeps the thread's interrupt status for code that checks it.
 */
package com.hh.frame.common.util;

public class SleepUtil {

	public static void sleep100() {
		sleep(100);
	}

	/**
	 * 休眠指定毫秒, 被中断时恢复中断标志后返回
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
