/*
 * Runs a SQL script file against a database as a background job. run opens the file in the chosen
 * encoding, then repeatedly asks the subclass's getSql for the next statement and executes it. On
 * pgsql or hhdb, COPY statements are sent through the driver's copy API instead. The reader and
 * the line field form a shared one-line lookahead: each reading helper starts from the current
 * line and leaves line at the first line it has not consumed. Work is committed every 1000 loop
 * passes and once more at the end; on any exception the open transaction is rolled back and the
 * error and the failing SQL are recorded.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.parser.ParserUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

abstract class AbsSqlImp extends BaseJob implements Runnable {

	protected JdbcBean jdbc;
	protected File file;
	protected String encoding = "UTF-8";
	protected BufferedReader reader = null;
	protected String line = null;
	/**
	 * Incremented before the statement is executed, so a statement that fails is already counted;
	 * SqlFileImpTool reports this number.
	 */
	protected int currentSql = 0;


	public AbsSqlImp(JdbcBean jdbcBean, File sqlFile, String encoding) {
		super();
		this.jdbc = jdbcBean;
		this.file = sqlFile;

		if (encoding != null) {
			this.encoding = encoding;
		}
	}

	/**
	 * Must return the next statement, starting from the current line, and move line past it. run
	 * skips a blank or null result, and its loop ends once line is null.
	 */
	abstract String getSql() throws IOException;

	@Override
	public void run() {
		this.jobStatus = JobStatus.RUNNING;
		begin = System.currentTimeMillis();

		String sql = null;
		Connection conn = null;
		InputStreamReader isr = null;
		Statement stmt = null;
		try {
			isr = new InputStreamReader(new FileInputStream(file), encoding);
			reader = new BufferedReader(isr);

			// Without a URL and a user nothing is executed; finally still runs and marks the job
			// DONE.
			if (!connDb()) {
				return;
			}

			conn = ConnUtil.getConn(jdbc);
			stmt = conn.createStatement();
			conn.setAutoCommit(false);
			
			// Primes the lookahead, since every getSql expects line to already hold the first
			// unread line.
			line = reader.readLine();

			// 定义提交的数目
			int i = 1;
			// i counts loop passes, blank ones included: starting at 1, the 1000th pass finds i ==
			// 1000, commits and resets it. receStop, inherited from BaseJob, is checked before
			// each statement.
			while (line != null && !receStop) {
				// Only the first line of a statement is trimmed here; lines read later by the
				// helpers are kept as read.
				line = line.trim();
				sql = getSql();

				if (!StringUtils.isBlank(sql)) {
					currentSql++;
					if ((DriverUtil.getDbType(jdbc) == DBTypeEnum.pgsql || DriverUtil.getDbType(jdbc) == DBTypeEnum.hhdb) && StringUtils.startsWithIgnoreCase(sql, "COPY")) {
						// pgsql 的 copy命令需要特殊处理
						exeCopy(conn, sql);
					} else {
						// COPY text goes to exeCopy untouched because it carries its data rows;
						// everything else is first passed through ParserUtil.trim for the detected
						// database type.
						sql = ParserUtil.trim(DriverUtil.getDbType(jdbc), sql);
						stmt.execute(sql);
					}
				}

				if (i == 1000) {
					conn.commit();
					i = 1;
				} else {
					i++;
				}
			}
			// i > 1 means passes ran since the last commit; e.g. 1500 passes commit at pass 1000
			// and then here with i == 501.
			if (i > 1) {
				conn.commit();
			}

		} catch (Exception e) {
			// Undoes only the work since the last commit; earlier 1000-pass batches stay
			// committed.
			try {
				if(conn != null) {
					conn.rollback();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			getInfo().addErr("出现错误:" + e.getMessage());
			getInfo().addErr(e);
			// Records the statement that was running, or null if the failure came before the first
			// getSql.
			getInfo().addInfo(sql);
			return;
		} finally {

			// Closes only when connection details were present, matching the early return above.
			if (connDb()) {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				ConnUtil.close(conn);
			}

			IOUtils.closeQuietly(isr);
			IOUtils.closeQuietly(reader);
			this.jobStatus = JobStatus.DONE;
			end = System.currentTimeMillis();
		}

	}

	/**
	 * 跳过注释和空行
	 * 
	 * @throws IOException
	 */
	void skipLine() throws IOException {
		if (line == null) {
			return;
		}

		while (isSkipLine()) {
			if (line.startsWith("/*") && !line.endsWith("*/")) {
				line = reader.readLine();
				while (line != null && !line.trim().endsWith("*/")) {
					line = reader.readLine();
				}
			}

			line = reader.readLine();
			if (line == null) {
				break;
			}
		}
	}

	protected Long begin = null;
	protected Long end = null;

	Long getBegin() {
		return begin;
	}

	Long getEnd() {
		return end;
	}

	/**
	 * 判断当前行是否不需要的
	 * 
	 * @return
	 */
	boolean isSkipLine() {
		if (line == null) {
			return false;
		}

		// Tests the untrimmed line, so an indented comment marker is not recognised here.
		return line.startsWith("--") || line.startsWith("/*") || line.length() == 0;
	}

	/**
	 * 读取到单独一行的指定字符串 <br>
	 * 注意该方法是写入不是追加
	 * 
	 * @param delimiterLine
	 * @return
	 * @throws IOException
	 */
	String read2DelimiterLine(String delimiterLine) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (line != null) {
			// The delimiter line must match as a whole after trimming, ignoring case; it is
			// consumed but not appended. At end of file, everything read so far is returned.
			if (StringUtils.equalsIgnoreCase(line.trim(), delimiterLine)) {
				line = reader.readLine();
				break;
			}
			sb.append(line).append('\n');
			line = reader.readLine();
		}

		return sb.toString();
	}

	/**
	 * 读取到以指定字符串结尾的行（包含该行）
	 * 
	 * @param delimiterEnd
	 * @return
	 * @throws IOException
	 */
	String read2DelimiterEnd(String delimiterEnd) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (line != null) {
			sb.append(line).append('\n');

			// Unlike read2DelimiterLine, the ending line is kept: with ';', the lines 'select 1'
			// and 'from t;' are both returned.
			if (StringUtils.endsWithIgnoreCase(line.trim(), delimiterEnd)) {
				line = reader.readLine();
				break;
			}

			line = reader.readLine();
		}

		return sb.toString();
	}

	int getCurrentSql() {
		return currentSql;
	}

	boolean connDb() {
		// In SplitSqlImp a false result means the file is only split and counted, not executed.
		return jdbc.getDbUrl() != null && jdbc.getUser() != null;
	}

	/**
	 * 执行pgsql的copy
	 * 
	 * @param conn
	 * @param sql
	 * @throws Exception
	 */
	private void exeCopy(Connection conn, String sql) throws Exception {
		// Expects the text that PgSqlImp collects for COPY: the command, ';' and a newline, then
		// the rows. For 'COPY t FROM stdin;' followed by the row '1<tab>a' and the line '\.',
		// value ends as '1<tab>a' and the command passed to copyIn is 'COPY t FROM stdin'.
		String value = sql.split(";\n", 2)[1];

		if (value.contains("\n\\.")) {
			value = value.substring(0, value.indexOf("\n\\."));
		}

		// Blank data means there is nothing to send, so the command is not issued.
		if (!StringUtils.isNotBlank(value)) {
			return;
		}

		InputStream inp = null;
		try {
			if (DriverUtil.getDbType(jdbc) == DBTypeEnum.pgsql) {
				CopyManager copyManager = new CopyManager((BaseConnection) conn);
				// The rows are sent as UTF-8, whatever encoding the file was read with.
				inp = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
				copyManager.copyIn(sql.split(";")[0], inp);
			}else if (DriverUtil.getDbType(jdbc) == DBTypeEnum.hhdb) {
				org.hhdbsql.copy.CopyManager copyManager = new org.hhdbsql.copy.CopyManager((org.hhdbsql.core.BaseConnection) conn);
				inp = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
				copyManager.copyIn(sql.split(";")[0], inp);
			}
		} finally {
			if (null != inp) {
				inp.close();
			}
		}
	}

}
