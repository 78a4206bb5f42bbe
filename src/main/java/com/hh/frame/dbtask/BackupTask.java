/*
 * Runs a full export of one database into a directory by handing ExpAllTool three export jobs:
 * table definitions, data, and other objects. The config map supplies "dirPath" when the task is
 * built, and "threadNum" and "isContinue" when it starts. Progress text, error text, status and
 * end time are all read back from the tool.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbmg.ExpAllTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BackupTask extends DbTask {

	private final String taskName;
	private final JdbcBean jdbcBean;
	private final Map<String, String> config;
	private final ExpAllTool tool;

	public BackupTask(String taskName, JdbcBean jdbcBean, Map<String, String> config) throws Exception {
		super(TaskType.BACKUP, config);
		this.taskName = taskName;
		this.jdbcBean = jdbcBean;
		this.config = config;
		// The export directory is fixed here from "dirPath", so a later change to the map's
		// directory has no effect until reset builds a new task.
		tool = new ExpAllTool(jdbcBean, config.get("dirPath"));
	}

	@Override
	public DbTask reset() throws Exception {
		return new BackupTask(getName(), jdbcBean, config);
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
		// Integer.parseInt throws NumberFormatException if "threadNum" is missing or not a number.
		tool.setThreadNum(Integer.parseInt(config.get("threadNum")));
		// The flag is inverted: "isContinue" "true" gives clean false, so earlier output is kept.
		// A missing key parses as false and turns cleaning on.
		tool.setClean(!Boolean.parseBoolean(config.get("isContinue")));

		List<JobBean> jobBeanList = new ArrayList<>();
		jobBeanList.add(new JobBean(JobEnum.exp, DbObjEnum.TAB));
		jobBeanList.add(new JobBean(JobEnum.exp, DbObjEnum.DATA));
		jobBeanList.add(new JobBean(JobEnum.exp, DbObjEnum.OTHER));
		tool.startRun(jobBeanList);
	}

	@Override
	public void stop() {
		tool.setStop();
	}

	@Override
	public String getInfo() {
		return tool.getLogBean().toString();
	}

	@Override
	public Date getBegin() {
		return startDate;
	}

	@Override
	public Date getEnd() {
		// endDate is set only by stopTask, so a backup that ends on its own reports the tool's end
		// date instead.
		return endDate == null ? tool.getEndDate() : endDate;
	}

	@Override
	public String getErrMsg() {
		return tool.getLogBean().getLastErrMsg();
	}

	@Override
	public JobStatus getTaskStatus() {
		return tool.getStatus();
	}

}
