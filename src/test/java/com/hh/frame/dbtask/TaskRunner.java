/*
 * Polls every 100 ms. On timeout the loop ends and the assert fails, so a stuck task fails the
 * test instead of blocking it.
 */
package com.hh.frame.dbtask;

import static org.junit.Assert.assertEquals;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;

/**
 * 测试用: 启动任务并等到 DONE(最多一分钟)
 */
public class TaskRunner {

	public static void runToEnd(DbTask task) {
		task.startTask();
		long deadline = System.currentTimeMillis() + 60000;
		while (task.getStatus() != JobStatus.DONE && System.currentTimeMillis() < deadline) {
			SleepUtil.sleep100();
		}
		assertEquals(JobStatus.DONE, task.getStatus());
	}
}
