/*
 * Writes Oracle-style literals: line breaks in strings become CHR() concatenations and dates are
 * wrapped in TO_DATE or TO_TIMESTAMP, so each statement stays on one line.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

public class OraExpDataTool extends AbsExpData {

	public OraExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public OraExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}

	/**
	 * 换行写成 CHR() 拼接, 一条语句占一行
	 */
	@Override
	protected String quote(String value) {
		// super.quote runs first, so the quotes added by the replacements are not doubled; the
		// test turns ";\r\n" into ';' || CHR(13) || '' || CHR(10) || ''.
		return super.quote(value).replace("\r", "' || CHR(13) || '").replace("\n", "' || CHR(10) || '");
	}

	@Override
	protected String dateLiteral(String value) {
		return "TO_DATE(" + quote(value) + ", 'YYYY-MM-DD')";
	}

	@Override
	protected String timestampLiteral(String value) {
		return "TO_TIMESTAMP(" + quote(value) + ", 'YYYY-MM-DD HH24:MI:SS.FF')";
	}
}
