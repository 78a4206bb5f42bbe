/*
 * Empties a database by running a CleanDBJob on a new thread; the task takes no config map. Log
 * text, error text and end date come from the job. The base status is used once the task is
 * stopped.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbmg.job.other.CleanDBJob;

import java.util.Date;

public class CleanTask extends DbTask {

	private final String taskName;
	private final JdbcBean jdbcBean;
	private final CleanDBJob job;

	public CleanTask(String taskName, JdbcBean jdbcBean) {
		super(TaskType.CLEAN, null);
		this.taskName = taskName;
		this.jdbcBean = jdbcBean;
		job = new CleanDBJob();
	}

	@Override
	public String getName() {
		return taskName;
	}

	@Override
	public DBTypeEnum getDbType() {
		return DriverUtil.getDbType(jdbcBean);
	}

	@Override
	public void start() {
		// initData must run before the thread starts so the job holds the connection details when
		// it runs.
		job.initData(jdbcBean);
		new Thread(job).start();
	}

	@Override
	public void stop() {
		job.stop();
	}

	@Override
	public String getInfo() {
		return job.getLogBean().toString();
	}

	@Override
	public DbTask reset() throws Exception {
		return new CleanTask(getName(), jdbcBean);
	}

	@Override
	public Date getBegin() {
		return startDate;
	}

	@Override
	public Date getEnd() {
		// The end date always comes from the job, even after stopTask has set endDate.
		return job.getEndDate();
	}

	@Override
	public String getErrMsg() {
		return job.getLogBean().getLastErrMsg();
	}

	@Override
	public JobStatus getTaskStatus() {
		// The job's own status is used only while the base status is RUNNING; after stopTask sets
		// DONE, DONE is returned.
		if (status == JobStatus.RUNNING)
			return job.getStatus();
		else
			return status;
	}

}
