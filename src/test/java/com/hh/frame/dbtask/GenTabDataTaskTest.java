/*
 * Checks the table data generator on MySQL and one startup failure on PostgreSQL. A template
 * naming an unknown column must end with an error message, and a valid one must insert 25 rows
 * numbered from 100 by 2. A refused connection must still reach DONE with an error, and a failure
 * before the table is known must leave no session open.
 */
package com.hh.frame.dbtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GenTabDataTaskTest {

	/**
	 * These settings give 25 rows over 3 threads with __N from 100 stepping 2. The ids therefore
	 * run 100, 102 and so on up to 100 + 24*2 = 148, whichever thread inserts each row.
	 */
	private static GenTabDataTask task(JdbcBean jdbc, String vm) {
		Map<String, String> config = new HashMap<>();
		config.put("insertVm", vm);
		config.put("dataRow", "25");
		config.put("tableName", "gen_t");
		config.put("schemaName", "");
		GenTabDataTask task = new GenTabDataTask("gen", jdbc, config);
		task.setThreadNum(3);
		task.setnStart(100);
		task.setnStep(2);
		return task;
	}

	@Test
	public void fillsTableOrEndsWithError() throws Exception {
		JdbcBean jdbc = FrameTestUtil.getJdbcBean(DBTypeEnum.mysql);
		try (Connection conn = ConnUtil.getConn(jdbc); Statement st = conn.createStatement()) {
			st.execute("drop table if exists gen_t");
			st.execute("create table gen_t (id int primary key, name varchar(20), amount decimal(8,2), born date)");
			GenTabDataTask bad = task(jdbc, "insert into gen_t values (${__N}, ${nosuch}, 1, null)");
			TaskRunner.runToEnd(bad);
			assertNotNull(bad.getErrMsg());
			// The columns are listed out of table order and the template ends in a doubled
			// semicolon; both are expected to pass with no error.
			GenTabDataTask gen = task(jdbc, "insert into gen_t (name, amount, born, id) select ${name}, ${amount}, ${born}, ${__N};;");
			TaskRunner.runToEnd(gen);
			assertNull(gen.getErrMsg());
			ResultSet rs = st.executeQuery("select count(*), min(id), max(id) from gen_t");
			rs.next();
			assertEquals("25 100 148", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
		}
		// Port 1 on localhost gives a refused connection. runToEnd still asserts DONE, so the task
		// must finish rather than hang.
		jdbc.setDbUrl("jdbc:mysql://localhost:1/test");
		GenTabDataTask refused = task(jdbc, "insert into gen_t values (${__N}, null, 1, null)");
		TaskRunner.runToEnd(refused);
		assertNotNull(refused.getErrMsg());
		// 启动中出错(无表名)时也关闭连接
		JdbcBean pg = FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql);
		// The ApplicationName tag marks this task's sessions so pg_stat_activity can count them
		// after a short pause.
		pg.setDbUrl(pg.getDbUrl() + "?ApplicationName=gen_t");
		GenTabDataTask noTable = task(pg, "select 1");
		noTable.getConfig().remove("tableName");
		TaskRunner.runToEnd(noTable);
		try (Connection conn = ConnUtil.getConn(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql)); Statement st = conn.createStatement()) {
			st.execute("select pg_sleep(0.5)");
			ResultSet rs = st.executeQuery("select count(*) from pg_stat_activity where application_name = 'gen_t'");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
