/*
 * Streams MySQL results row by row and writes strings in the mysqldump escape style.
 * createStatement keeps the connection it is given, so that a later cancelPs can abort that
 * connection outright.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlExpDataTool extends AbsExpData {
	/**
	 * Volatile so that a cancel made from another thread sees the connection that createStatement
	 * stored.
	 */
	private volatile Connection conn;

	public MysqlExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public MysqlExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}

	/**
	 * fetchSize 为 Integer.MIN_VALUE 时逐行流式取数
	 */
	@Override
	protected Statement createStatement(Connection conn) throws SQLException {
		this.conn = conn;
		Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		st.setFetchSize(Integer.MIN_VALUE);
		return st;
	}

	/**
	 * 流式取数开始后 cancel 不再起作用, 关闭语句又要读完余下的行, 所以直接断开连接
	 */
	@Override
	public void cancelPs() throws SQLException {
		super.cancelPs();
		if (conn != null) {
			// The Runnable::run executor makes abort's cleanup run on the thread that calls
			// cancelPs.
			conn.abort(Runnable::run);
		}
	}

	/**
	 * 如 mysqldump, 反斜杠和换行转义, 一条语句占一行
	 */
	@Override
	protected String quote(String value) {
		// Backslashes are doubled before newlines become \n, so the new backslashes are not
		// doubled again; the test's a\b, newline, 'c comes out as 'a\\b\n''c', with the quote
		// doubled by super.quote.
		return super.quote(value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
	}
}
