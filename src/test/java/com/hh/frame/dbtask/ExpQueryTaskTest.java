/*
 * Exercises the query export tasks on live PostgreSQL and MySQL databases. config rebuilds a
 * three-row table and empties the output directory, and each test adds its own keys and compares
 * the written files exactly. With perFileLines 2 the three rows split into two files; the CSV
 * header repeats in each file, while the insert files carry none.
 */
package com.hh.frame.dbtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.test.FrameTestUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ExpQueryTaskTest {

	/**
	 * Dropping and recreating exp_t gives every call the same rows: a comma inside a value, a
	 * null, and non-ASCII text.
	 */
	private static Map<String, String> config(JdbcBean jdbc, String dir) throws Exception {
		try (Connection conn = ConnUtil.getConn(jdbc); Statement st = conn.createStatement()) {
			st.execute("drop table if exists exp_t");
			st.execute("create table exp_t (id int, name varchar(20))");
			st.execute("insert into exp_t values (1, 'a,b'), (2, null), (3, '张三')");
		}
		File out = new File("target/exp/" + dir);
		FileUtils.deleteQuietly(out);
		Map<String, String> config = new HashMap<>();
		config.put("sql", "select id, name from exp_t order by id");
		config.put("dir", out.getPath());
		config.put("perFileLines", "2");
		return config;
	}

	@Test
	public void csvFilesOnPg() throws Exception {
		Map<String, String> config = config(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql), "csv");
		config.put("expEnum", "csv");
		TaskRunner.runToEnd(new ExpQueryAsCsvOrXlsTask("csv", FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql), config));
		// Row 1's value contains the separator, so it is quoted. The null in row 2 becomes nothing
		// after the comma, and lines end with CRLF.
		assertEquals("id,name\r\n1,\"a,b\"\r\n2,\r\n", FileUtils.readFileToString(new File(config.get("dir"), "1.csv"), StandardCharsets.UTF_8));
		assertEquals("id,name\r\n3,张三\r\n", FileUtils.readFileToString(new File(config.get("dir"), "2.csv"), StandardCharsets.UTF_8));
	}

	@Test(timeout = 60000)
	public void stopEndsFetchOnPg() throws Exception {
		Map<String, String> config = config(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql), "stop");
		config.put("sql", "select g from generate_series(1, 5000000) g");
		config.put("perFileLines", "50000");
		config.put("expEnum", "csv");
		ExpQueryAsCsvOrXlsTask task = new ExpQueryAsCsvOrXlsTask("stop", FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql), config);
		// The task runs on its own thread so this one can wait for the first file and call
		// stopTask while the five-million-row query is still being exported.
		new Thread(task::startTask).start();
		while (!new File(config.get("dir"), "1.csv").exists()) {
			SleepUtil.sleep(1);
		}
		task.stopTask();
		// Polls the info text for the end marker; the 60-second timeout fails the test if it never
		// appears.
		while (!task.getInfo().contains("导出结束")) {
			SleepUtil.sleep(1);
		}
		assertTrue(task.getInfo(), task.getInfo().contains("导出已取消"));
	}

	@Test
	public void insertFilesWithSequenceOnMysql() throws Exception {
		Map<String, String> config = config(FrameTestUtil.getJdbcBean(DBTypeEnum.mysql), "insert");
		config.put("insertVm", "insert into t values (${__N}, ${ID}, ${ name });");
		ExpQueryAsInsertTask task = new ExpQueryAsInsertTask("ins", FrameTestUtil.getJdbcBean(DBTypeEnum.mysql), config);
		// __N starts at 10 and steps by 5, giving 10, 15, 20, and numbering carries across the
		// file split. ${ID} and ${ name } are expected to match the columns despite case and
		// spaces.
		task.setnStart(10);
		task.setnStep(5);
		TaskRunner.runToEnd(task);
		assertEquals("insert into t values (10, 1, 'a,b');\ninsert into t values (15, 2, NULL);\n",
				FileUtils.readFileToString(new File(config.get("dir"), "1.sql"), StandardCharsets.UTF_8));
		assertEquals("insert into t values (20, 3, '张三');\n", FileUtils.readFileToString(new File(config.get("dir"), "2.sql"), StandardCharsets.UTF_8));
	}
}
