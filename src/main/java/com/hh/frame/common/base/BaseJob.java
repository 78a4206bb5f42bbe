/*
 * Shared base for background jobs: a status set by the job thread, a stop flag that stop() only
 * raises, and one log.
 */
package com.hh.frame.common.base;

/**
 * 后台任务的基类: 状态从 PREPARE 开始, stop() 只置停止标志, 由子类在合适的时机检查
 */
public class BaseJob {
	protected volatile JobStatus jobStatus = JobStatus.PREPARE;
	/**
	 * Volatile so a flag raised on the caller's thread is seen by job threads polling it.
	 */
	protected volatile boolean receStop = false;
	private final LogBean logBean = new LogBean();

	public JobStatus getStatus() {
		return jobStatus;
	}

	public void stop() {
		receStop = true;
	}

	public LogBean getInfo() {
		return logBean;
	}

	public String getErrMsg() {
		return logBean.getLastErrMsg();
	}
}
