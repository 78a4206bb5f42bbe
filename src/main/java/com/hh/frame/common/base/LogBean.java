/*
 * Collects one job's log text, remembers the latest error, and keeps a replaceable progress line
 * that toString() appends after the log.
 */
package com.hh.frame.common.base;

/**
 * 任务日志: 信息、错误, 以及一行随进度替换的运行信息; 可被多个线程同时写入
 */
public class LogBean {
	private final StringBuilder log = new StringBuilder();
	private String lastErrMsg;
	/**
	 * Empty means no progress line, and toString() then returns the log alone.
	 */
	private String runTimeInfo = "";

	public synchronized void addInfo(String info) {
		log.append(info).append('\n');
	}

	public synchronized void addErr(String err) {
		// Only the latest error is kept here; every error also stays in the log text.
		lastErrMsg = err;
		log.append("错误: ").append(err).append('\n');
	}

	public void addErr(Exception e) {
		addErr(e.toString());
	}

	public synchronized String getLastErrMsg() {
		return lastErrMsg;
	}

	public synchronized void setRunTimeInfo(String runTimeInfo) {
		this.runTimeInfo = runTimeInfo;
	}

	@Override
	public synchronized String toString() {
		return runTimeInfo.isEmpty() ? log.toString() : log + runTimeInfo + "\n";
	}
}
