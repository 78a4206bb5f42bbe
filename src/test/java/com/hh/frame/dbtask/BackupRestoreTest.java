/*
 * Integration tests against the databases configured in test_db.properties. bean recreates a
 * schema (a database on MySQL), points the bean at it and runs the setup SQL, and config builds
 * the task settings map. The PostgreSQL test backs up, restores into another schema, checks data,
 * sequences, defaults and cascades, and then cleans. The MySQL test runs a continued backup that
 * keeps finished files and rebuilds unfinished ones.
 */
package com.hh.frame.dbtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.test.FrameTestUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class BackupRestoreTest {

	private static JdbcBean bean(DBTypeEnum type, String schema, String... sqls) throws Exception {
		JdbcBean jdbc = FrameTestUtil.getJdbcBean(type);
		try (Connection conn = ConnUtil.getConn(jdbc); Statement st = conn.createStatement()) {
			String kind = type == DBTypeEnum.mysql ? "database " : "schema ";
			// PostgreSQL needs cascade to drop a schema that still has objects, while MySQL drop
			// database removes everything.
			st.execute("drop " + kind + "if exists " + schema + (type == DBTypeEnum.mysql ? "" : " cascade"));
			st.execute("create " + kind + schema);
		}
		// Set only after the schema exists, so the second connection is opened from a bean that
		// names the new schema.
		jdbc.setSchema(schema);
		try (Connection conn = ConnUtil.getConn(jdbc); Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
		return jdbc;
	}

	private static Map<String, String> config(String dir, String isContinue) {
		Map<String, String> config = new HashMap<>();
		config.put("dirPath", dir);
		config.put("threadNum", "2");
		// The flag tells the backup whether to keep files already finished in the directory.
		config.put("isContinue", isContinue);
		return config;
	}

	@Test
	public void backupRestoreAndCleanOnPg() throws Exception {
		// The setup covers a sequence starting at 5 used as a default, a serial key, a cascading
		// foreign key, a view on e, and a note holding a quote, a semicolon and CR LF, so that
		// literal escaping is exercised.
		JdbcBean src = bean(DBTypeEnum.pgsql, "bk_src", "create sequence s start 5",
				"create table d (id serial primary key, name varchar(9) not null, n numeric default 1, c int default nextval('s'))",
				"create table e (id int primary key, d_id int references d on delete cascade, note text)", "create view v as select note from e",
				"insert into d (name) values ('研发')", "insert into e values (1, 1, E'a''b;\r\nc'), (2, 1, null)");
		JdbcBean dst = bean(DBTypeEnum.pgsql, "bk_dst");
		TaskRunner.runToEnd(new BackupTask("bk", src, config("target/bk", "false")));
		RestoreTask restore = new RestoreTask("rs", dst, config("target/bk", "false"));
		TaskRunner.runToEnd(restore);
		assertNull(restore.getErrMsg());
		try (Connection conn = ConnUtil.getConn(dst); Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("select string_agg(coalesce(note, '-'), '|' order by note) from v");
			rs.next();
			// Nulls sort last in ascending order, so the note comes first and the null shows as -.
			assertEquals("a'b;\r\nc|-", rs.getString(1));
			// The new row gets id 2 and c = 6 only if sequence positions were restored, and
			// deleting id 1 cascades to both e rows.
			st.execute("insert into d (name) values ('x'); delete from d where id = 1");
			rs = st.executeQuery("select format('%s,%s,%s,%s', id, c, n, (select count(*) from e)) from d");
			rs.next();
			// id, c, the default n = 1, and the remaining e count 0.
			assertEquals("2,6,1,0", rs.getString(1));
		}
		CleanTask clean = new CleanTask("cl", dst);
		TaskRunner.runToEnd(clean);
		assertNull(clean.getErrMsg());
		try (Connection conn = ConnUtil.getConn(dst)) {
			// Passing null as the types argument lists every object type, so nothing at all may be
			// left in bk_dst.
			assertFalse(conn.getMetaData().getTables(null, "bk_dst", "%", null).next());
		}
	}

	@Test
	public void continueKeepsFinishedFilesOnMysql() throws Exception {
		// tinyint(1) from a boolean, an auto_increment column and a sequence exercise ColumTool's
		// MySQL path; create sequence requires a server that supports sequences.
		JdbcBean src = bean(DBTypeEnum.mysql, "bk_src", "create table a (id int primary key)",
				"create table b (id int auto_increment primary key, f boolean default 1)", "create sequence q");
		File dir = new File("target/bk_my");
		FileUtils.deleteQuietly(dir);
		// a.sql already exists as a finished file and has to survive untouched; b.sql.tmp is a
		// half-written leftover.
		FileUtils.write(new File(dir, "tab/a.sql"), "kept;\n", StandardCharsets.UTF_8);
		FileUtils.write(new File(dir, "tab/b.sql.tmp"), "half", StandardCharsets.UTF_8);
		BackupTask backup = new BackupTask("bk", src, config(dir.getPath(), "true"));
		TaskRunner.runToEnd(backup);
		assertNull(backup.getErrMsg());
		assertEquals("kept;\n", FileUtils.readFileToString(new File(dir, "tab/a.sql"), StandardCharsets.UTF_8));
		// The expected DDL uses the column_type text int(11) and tinyint(1), with AUTO_INCREMENT
		// in place of a default, as ColumTool reads it from information_schema.
		assertEquals("CREATE TABLE `b` (\n  `id` int(11) AUTO_INCREMENT NOT NULL,\n  `f` tinyint(1) DEFAULT 1,\n  PRIMARY KEY (`id`)\n);\n",
				FileUtils.readFileToString(new File(dir, "tab/b.sql"), StandardCharsets.UTF_8));
		assertTrue(new File(dir, "seq/q.sql").exists());
	}
}
