/*
 * Drops every view, then every table, then every sequence found in the schema that
 * DbMetaUtil.names reports for the connection, logging each DROP statement that succeeds. run
 * moves jobStatus to RUNNING, does all work on one connection and one statement, and in its
 * finally block sets endDate and DONE, so pollers see completion even after a failure. receStop is
 * checked before each pass and each statement, so a stop request ends the job between drops.
 */
package com.hh.frame.dbmg.job.other;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbobj2.DbMetaUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 删除 JdbcBean 所指模式中的全部视图、表和序列
 */
public class CleanDBJob extends BaseJob implements Runnable {
	/**
	 * Has to be set by initData before run; run opens its connection from this bean.
	 */
	private JdbcBean jdbc;
	private volatile Date endDate;

	public void initData(JdbcBean jdbc) {
		this.jdbc = jdbc;
	}

	@Override
	public void run() {
		jobStatus = JobStatus.RUNNING;
		getInfo().addInfo("开始清理数据库");
		try (Connection conn = ConnUtil.getConn(jdbc); Statement stmt = conn.createStatement()) {
			// Retries happen only within one type, so views are dropped before the tables they
			// read from, and sequences after the tables whose defaults use them.
			dropAll(conn, stmt, "VIEW");
			dropAll(conn, stmt, "TABLE");
			dropAll(conn, stmt, "SEQUENCE");
			getInfo().addInfo(receStop ? "清理已停止" : "清理结束");
		} catch (Exception e) {
			// Any failure, including the error rethrown by dropAll, is logged, and the types not
			// yet reached are left in place.
			getInfo().addErr(e);
		} finally {
			endDate = new Date();
			jobStatus = JobStatus.DONE;
		}
	}

	/**
	 * 因外键或依赖删除失败的对象在下一轮重试, 直到全部删除或一轮中没有进展
	 */
	private void dropAll(Connection conn, Statement stmt, String type) throws SQLException {
		List<String> drops = new ArrayList<>();
		for (String name : DbMetaUtil.names(conn, type)) {
			// Names go through DbMetaUtil.quote, so mixed-case names or names containing the quote
			// character still resolve.
			drops.add("DROP " + type + " " + DbMetaUtil.quote(conn, name));
		}
		while (!drops.isEmpty() && !receStop) {
			int before = drops.size();
			SQLException last = null;
			for (Iterator<String> it = drops.iterator(); it.hasNext() && !receStop;) {
				String sql = it.next();
				try {
					stmt.execute(sql);
					it.remove();
					getInfo().addInfo(sql);
				} catch (SQLException e) {
					last = e;
				}
			}
			// Fails only when a whole pass removed nothing. For example, with three drops, pass
			// one removes two and pass two retries the one left; if that one fails again, the size
			// stays at one and its error is thrown.
			if (drops.size() == before && last != null) {
				throw last;
			}
		}
	}

	public LogBean getLogBean() {
		return getInfo();
	}

	public Date getEndDate() {
		return endDate;
	}
}
