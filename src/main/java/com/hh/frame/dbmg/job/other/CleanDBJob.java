package com.hh.frame.dbmg.job.other;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;

import java.util.Date;

public class CleanDBJob extends BaseJob implements Runnable {
	public void initData(JdbcBean jdbc) {}
	public void run() {}
	public LogBean getLogBean() { return getInfo(); }
	public Date getEndDate() { return null; }
}
