package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.LogBean;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public abstract class AbsExpData {
	protected final LogBean info = new LogBean();

	public AbsExpData(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
	}

	public AbsExpData(String select, File dir, int perFileLines, String insertVm) throws IOException {
	}

	public void expData(Connection conn, long maxRows) {
	}

	public LogBean getInfo() {
		return info;
	}

	public void cancelPs() throws SQLException {
	}

	public void setMaskRule(Map<String, Object[]> maskRule, int maskSeed) {
	}

	public void setnStart(int nStart) {
	}

	public void setnStep(int nStep) {
	}
}
