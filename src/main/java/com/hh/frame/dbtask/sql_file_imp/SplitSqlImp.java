/*
 * Splits a script purely on a separator string, not by line, reading the file in 1024-character
 * chunks. run works like the base job but opens a connection only when a URL and a user are set;
 * without one, statements are still split and counted but not executed. Between getSql calls,
 * leftText keeps the text not yet returned, readText holds the first chunk, and count holds the
 * last read result, which is -1 once the file is exhausted.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.ClassLoadUtil;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbtask.sql_file_imp.test.DoFileImpNoDbTest;
import com.hh.frame.parser.ParserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SplitSqlImp  extends AbsSqlImp {
	public SplitSqlImp(JdbcBean jdbcBean, File sqlFile, String encoding) throws Exception {
		super(jdbcBean, sqlFile, encoding);
	}

	//默认为 /
	private String spliter = "\n/";
	public void setSpliter(String spliter) {
		this.spliter = spliter;
	}
	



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
			
			//数据库类型的
			if(connDb()) {
				conn = ConnUtil.getConn(jdbc);
				stmt = conn.createStatement();
			}
			if (conn != null) {
				conn.setAutoCommit(false);
			}
			

			sql = getSql();

			// 定义提交的数目
			int i = 1;
			while (sql != null) {
				
				if (StringUtils.isNotBlank(sql)) {
					
					sql = ParserUtil.trim(DriverUtil.getDbType(jdbc), sql);
					currentSql++;
					if (conn != null) {
						stmt.execute(sql);

						// Only statements that are actually executed advance the commit counter.
						if (i == 1000) {
							conn.commit();
							i = 1;
						} else {
							i++;
						}
					}
				}
				sql = getSql();
			}
			if (i > 1) {
				conn.commit();
			}

		} catch (Exception e) {
			getInfo().addErr("出现错误:" + e.getMessage());
			getInfo().addErr(e);
			getInfo().addInfo(sql);
			return;
		} finally {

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

	String readText;


	String leftText = null;
	int count  = -1;
	@Override
	String getSql() throws IOException {
			String sql = null;

			// On the first call the opening chunk goes to readText, which is searched while
			// leftText is still null.
			if(null == leftText){//第一次
				count = reader.read(buf);
				readText = count == -1 ? "" : new String(buf, 0, count);
			}else if (StringUtils.isEmpty(leftText.trim())) { //上一句刚好到最后
				count = reader.read(buf);
				leftText = count == -1 ? "" : new String(buf, 0, count);
			}

			while (sql == null && count != -1) {
				//先把里面的处理完
				if (StringUtils.isEmpty(leftText) ) {
					if(readText.contains(spliter)) {
						int pos = readText.indexOf(spliter);
						sql = readText.substring(0, pos);
						leftText = readText.substring(pos + spliter.length());
					}else {
						count = reader.read(buf);
						leftText = readText+ (count == -1 ? "" : new String(buf, 0, count));
						if (count == -1) {
							sql = leftText;
							leftText = "";
						}
					}
				}else {
					//再从剩余文本中找
					if (leftText.contains(spliter)) {
						// With the default separator, the remainder newline + 'select 2' + newline
						// + '/' + newline gives the statement newline + 'select 2' and leaves a
						// lone newline, which the next call discards.
						int pos = leftText.indexOf(spliter);
						sql = leftText.substring(0, pos);
						leftText = leftText.substring(pos + spliter.length());
					}else {
						// A separator split across two chunks is found once the next chunk is
						// appended.
						count = reader.read(buf);
						if (count != -1) {
							leftText = leftText + new String( buf,0,count);
						}else {
							sql = leftText;
							leftText = "";
						}
					}
				}

			}

		return sql;
	}



	private final char[] buf = new char[1024];


	/**
	 * Splits split_pg.sql from the class directory of DoFileImpNoDbTest with an empty JdbcBean, on
	 * its own thread.
	 */
	public static void main(String[] args) throws Exception {
		File sqlFile = new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), "split_pg.sql");
		SplitSqlImp sqlImp = new SplitSqlImp(new JdbcBean(), sqlFile, "utf-8");
		new Thread(sqlImp).start();
	}
}
