package com.hh.frame.dbmg;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.job.base.JobBean;

import java.util.Date;
import java.util.List;

public class ImpAllTool extends BaseJob {
	public ImpAllTool(JdbcBean jdbc, String dirPath) throws Exception {
	}
	public void setThreadNum(int n) {}
	public void setClean(boolean b) {}
	public void setWorkDir(String d) {}
	public void startRun(List<JobBean> jobs) {}
	public void setStop() {}
	public LogBean getLogBean() { return getInfo(); }
	public Date getEndDate() { return null; }
}
