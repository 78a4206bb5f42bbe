package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

public class SqlServerExpDataTool extends AbsExpData {

	public SqlServerExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public SqlServerExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}

	@Override
	protected String dateLiteral(String value) {
		return quote(value);
	}

	@Override
	protected String timestampLiteral(String value) {
		return quote(value);
	}
}
