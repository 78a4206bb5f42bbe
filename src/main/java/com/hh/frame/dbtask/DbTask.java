/*
 * Base for the database tasks: startTask and stopTask stamp status and time, then call the
 * subclass's start or stop. getStatus reports the subclass's getTaskStatus only while the task is
 * RUNNING. Otherwise it reports the stored status. reset returns a new, unstarted task built from
 * the same inputs.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;

import java.util.Date;
import java.util.Map;

public abstract class DbTask {
	/**
	 * volatile so other threads polling getStatus see changes while start runs on the thread that
	 * called startTask.
	 */
	public volatile JobStatus status = JobStatus.PREPARE;
	public Date startDate;
	public Date endDate = null;

	private TaskType taskType;

	protected Map<String, String> config;

	public DbTask(TaskType taskType, Map<String, String> config) {
		this.taskType = taskType;
		this.config = config;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	public abstract String getName();

	public abstract DBTypeEnum getDbType();

	protected abstract void start();

	protected abstract void stop();

	public abstract String getInfo();

	public abstract DbTask reset() throws Exception;

	public abstract Date getBegin();

	public abstract Date getEnd();

	public abstract String getErrMsg();

	public JobStatus getStatus() {
		if (status == JobStatus.RUNNING)
			return getTaskStatus();
		else
			return status;
	}

	public abstract JobStatus getTaskStatus();

	public void startTask() {
		// RUNNING is set before start() because the export tasks block in start and set DONE in
		// their finally block. Setting it afterwards would overwrite that DONE.
		status = JobStatus.RUNNING;
		startDate = new Date();
		start();
	}

	public void stopTask() {
		// DONE is set before stop() so that getStatus stops consulting the subclass at once.
		status = JobStatus.DONE;
		endDate = new Date();
		stop();
	}

}
