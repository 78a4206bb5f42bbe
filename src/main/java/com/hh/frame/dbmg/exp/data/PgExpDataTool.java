/*
 * Adapts export to PostgreSQL: statements run with auto-commit off so rows are fetched in batches,
 * and strings with line breaks are written as escape strings.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

public class PgExpDataTool extends AbsExpData {

	public PgExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public PgExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}

	/**
	 * 关闭自动提交后 fetchSize 才按游标分批取数
	 */
	@Override
	protected Statement createStatement(Connection conn) throws SQLException {
		conn.setAutoCommit(false);
		return super.createStatement(conn);
	}

	/**
	 * 有换行时写成 E'...' 转义, 一条语句占一行
	 */
	@Override
	protected String quote(String value) {
		// containsAny treats "\r\n" as a set of characters, so a lone CR or a lone LF is enough to
		// switch to the E'...' form.
		if (!StringUtils.containsAny(value, "\r\n")) {
			// Plain strings keep backslashes as they are, because standard strings treat them
			// literally; the test gives 'O''Brien \x'.
			return super.quote(value);
		}
		// Backslashes are doubled first so the added \n and \r escapes stay intact; the test turns
		// \;, CR, LF into E'\\;\r\n'.
		return "E" + super.quote(value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
	}
}
