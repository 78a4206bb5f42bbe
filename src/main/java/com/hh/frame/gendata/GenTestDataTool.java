package com.hh.frame.gendata;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.File;
import java.util.Date;

public class GenTestDataTool {
	public GenTestDataTool(int whNum, int lineNum, File dir) {}
	public void setMaxLinePerFile(int n) {}
	public void setDbtype(DBTypeEnum t) {}
	public void setThreadNum(int n) {}
	public void setIsCleanDir(boolean b) {}
	public void doGen() {}
	public void setStop() {}
	public boolean end() { return true; }
	public String getInfo_EndCsv() { return ""; }
	public String getInfo() { return ""; }
	public String getInfo_StartingCsv() { return ""; }
	public Date getEndDate() { return null; }
}
