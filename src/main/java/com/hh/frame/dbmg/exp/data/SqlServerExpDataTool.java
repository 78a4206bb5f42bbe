/*
 * Writes SQL Server literals: line breaks in strings become CHAR() concatenations, and dates and
 * timestamps are written as plain quoted strings.
 */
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

	/**
	 * 换行写成 CHAR() 拼接, 一条语句占一行
	 */
	@Override
	protected String quote(String value) {
		return super.quote(value).replace("\r", "' + CHAR(13) + '").replace("\n", "' + CHAR(10) + '");
	}

	@Override
	protected String dateLiteral(String value) {
		// Dates get no conversion function; the test expects '2020-01-02'.
		return quote(value);
	}

	@Override
	protected String timestampLiteral(String value) {
		return quote(value);
	}
}
