/*
 * Runs a backup on its own thread: lists tables, views and sequences once, then for each requested
 * part submits one task per object to a fixed pool and waits for all of them before moving on.
 * Each task opens its own connection, builds DDL from JDBC metadata or exports rows through an
 * AbsExpData insert tool, and writes through a temporary file. Stop requests are checked between
 * parts and at the start of each task, and progress and errors go to the shared LogBean.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.MysqlExpDataTool;
import com.hh.frame.dbmg.exp.data.OraExpDataTool;
import com.hh.frame.dbmg.exp.data.PgExpDataTool;
import com.hh.frame.dbmg.exp.data.SqlServerExpDataTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbobj2.ColumTool;
import com.hh.frame.dbobj2.DbMetaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;

/**
 * 备份: 表结构、数据、其他对象(索引、外键、视图)各写到 dirPath 下的 tab/、data/、other/, 每个对象一个文件;
 * 序列随表结构写到 seq/, 恢复时最先导入.
 * 文件先写成临时名, 完成后改名, 不清理目录时已完成的文件跳过.
 */
public class ExpAllTool extends BaseJob {
	// 按 DatabaseMetaData.importedKeyCascade 等的取值排列
	private static final String[] FK_RULES = { "CASCADE", "RESTRICT", "SET NULL", "NO ACTION", "SET DEFAULT" };
	/**
	 * Connection settings; every export task opens its own connection from them so tasks can run
	 * in parallel.
	 */
	private final JdbcBean jdbc;
	private final File dir;
	/**
	 * Resolved from the driver class; it selects the sequence query in seqSql and the insert tool
	 * in insertTool.
	 */
	private final DBTypeEnum dbType;
	/**
	 * Read when run() creates the pool, so it must be set before startRun(); values of zero or
	 * less are ignored.
	 */
	private int threadNum = 1;
	/**
	 * When true, run() empties the backup directory first; when false, finished .sql files are
	 * kept and skipped.
	 */
	private boolean clean = true;
	/**
	 * Written on the worker thread in startRun's finally block; null until the job ends.
	 */
	private volatile Date endDate;

	/**
	 * Nothing touches the database or disk until run().
	 */
	public ExpAllTool(JdbcBean jdbc, String dirPath) throws Exception {
		this.jdbc = jdbc;
		this.dir = new File(dirPath);
		this.dbType = DriverUtil.getDbType(jdbc);
	}

	public void setThreadNum(int threadNum) {
		if (threadNum > 0) {
			this.threadNum = threadNum;
		}
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	public void startRun(List<JobBean> jobs) {
		// Set before the thread starts so a caller polling right after startRun() already sees
		// RUNNING; exceptions from run() are logged rather than thrown, and the finally block sets
		// endDate before DONE.
		jobStatus = JobStatus.RUNNING;
		new Thread(() -> {
			try {
				run(jobs);
			} catch (Exception e) {
				getInfo().addErr(e);
			} finally {
				getInfo().addInfo(receStop ? "备份已停止" : "备份结束");
				endDate = new Date();
				jobStatus = JobStatus.DONE;
			}
		}).start();
	}

	private void run(List<JobBean> jobs) throws Exception {
		// Only the contents are removed; a missing directory is created per part by forceMkdir
		// below.
		if (clean && dir.exists()) {
			FileUtils.cleanDirectory(dir);
		}
		List<String> tables;
		List<String> views;
		List<String> seqs;
		// Object names are read once over one connection, and every part below works from these
		// lists.
		try (Connection conn = ConnUtil.getConn(jdbc)) {
			tables = DbMetaUtil.names(conn, "TABLE");
			views = DbMetaUtil.names(conn, "VIEW");
			seqs = DbMetaUtil.names(conn, "SEQUENCE");
		}
		File seqDir = new File(dir, "seq");
		// Threads are created per run and shut down when it ends.
		ExecutorService pool = Executors.newFixedThreadPool(threadNum);
		try {
			for (JobBean job : jobs) {
				if (receStop) {
					break;
				}
				DbObjEnum part = job.getObjEnum();
				File partDir = new File(dir, part.name().toLowerCase());
				FileUtils.forceMkdir(partDir);
				// Every part covers all tables; OTHER also covers views, and TAB also covers
				// sequences, whose files go to seq/ instead of tab/.
				List<String> objs = new ArrayList<>(tables);
				if (part == DbObjEnum.OTHER) {
					objs.addAll(views);
				} else if (part == DbObjEnum.TAB) {
					objs.addAll(seqs);
					FileUtils.forceMkdir(seqDir);
				}
				List<Future<?>> futures = new ArrayList<>();
				for (String obj : objs) {
					// Views and sequences are told apart by membership in the lists read above,
					// and a sequence's file is written to seq/.
					boolean isSeq = seqs.contains(obj);
					futures.add(pool.submit(() -> expObj(part, obj, views.contains(obj), isSeq, isSeq ? seqDir : partDir)));
				}
				// Waiting for every task keeps parts in job order, so a part never starts while
				// the previous one is still writing.
				for (Future<?> f : futures) {
					f.get();
				}
				getInfo().addInfo(partDir.getName() + " 完成: " + objs.size() + " 个对象");
			}
		} finally {
			// shutdown() lets tasks already submitted finish and does not interrupt them.
			pool.shutdown();
		}
	}

	private void expObj(DbObjEnum part, String name, boolean isView, boolean isSeq, File partDir) {
		// The final name only appears through the rename below, so an existing file means a
		// completed export from an earlier run with clean off.
		File file = new File(partDir, name + ".sql");
		if (receStop) {
			return;
		}
		if (file.exists()) {
			getInfo().addInfo("已存在, 跳过 " + partDir.getName() + "/" + file.getName());
			return;
		}
		File tmp = new File(partDir, name + ".sql.tmp");
		// Errors are logged per object and not rethrown, so one failing object does not stop the
		// others; its .tmp file may remain, and ImpAllTool ignores it because it reads only names
		// ending in .sql.
		try (Connection conn = ConnUtil.getConn(jdbc)) {
			if (part == DbObjEnum.DATA) {
				expData(conn, name, tmp);
			} else {
				// A sequence takes precedence over the part; otherwise TAB yields table DDL, and
				// in the remaining parts views get their definition and tables get indexes and
				// foreign keys.
				String sql = isSeq ? seqSql(conn, name) : part == DbObjEnum.TAB ? tableSql(conn, name) : isView ? viewSql(conn, name) : otherSql(conn, name);
				FileUtils.write(tmp, sql, StandardCharsets.UTF_8);
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("文件改名失败: " + file);
			}
			getInfo().addInfo("已导出 " + partDir.getName() + "/" + file.getName());
		} catch (Exception e) {
			getInfo().addErr(name + ": " + e);
		}
	}

	private String tableSql(Connection conn, String table) throws SQLException {
		// Columns come in getDefMap() iteration order, each with its type text, optional default
		// and NOT NULL.
		ColumTool colum = new ColumTool(conn, null, table);
		StringBuilder sb = new StringBuilder("CREATE TABLE " + DbMetaUtil.quote(conn, table) + " (\n");
		for (Map.Entry<String, String> col : colum.getDefMap().entrySet()) {
			sb.append("  ").append(DbMetaUtil.quote(conn, col.getKey())).append(' ').append(col.getValue());
			if (colum.getDefaultMap().containsKey(col.getKey())) {
				sb.append(' ').append(colum.getDefaultMap().get(col.getKey()));
			}
			sb.append(colum.getNotNullCols().contains(col.getKey()) ? " NOT NULL,\n" : ",\n");
		}
		String[] sc = DbMetaUtil.scope(conn, null);
		// The TreeMap keyed by KEY_SEQ orders key columns by their position in the key, e.g.
		// KEY_SEQ 2 for b and 1 for a gives PRIMARY KEY (a, b).
		Map<Integer, String> pk = new TreeMap<>();
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(sc[0], sc[1], table)) {
			while (rs.next()) {
				pk.put(rs.getInt("KEY_SEQ"), DbMetaUtil.quote(conn, rs.getString("COLUMN_NAME")));
			}
		}
		// Without a primary key the last column line must lose its separator: cutting two chars
		// turns '... NOT NULL,\n' into '... NOT NULL', and the closing adds '\n);'.
		if (pk.isEmpty()) {
			sb.setLength(sb.length() - 2);
		} else {
			sb.append("  PRIMARY KEY (").append(String.join(", ", pk.values())).append(")");
		}
		return sb.append("\n);\n").toString();
	}

	/**
	 * 索引(主键的除外)和外键
	 */
	private String otherSql(Connection conn, String table) throws SQLException {
		String[] sc = DbMetaUtil.scope(conn, null);
		String qTable = DbMetaUtil.quote(conn, table);
		// All rows of one key carry the same PK_NAME; it is used to skip the key's own index
		// below.
		String pkName = null;
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(sc[0], sc[1], table)) {
			while (rs.next()) {
				pkName = rs.getString("PK_NAME");
			}
		}
		Map<String, List<String>> idxCols = new TreeMap<>();
		Map<String, Boolean> unique = new TreeMap<>();
		try (ResultSet rs = conn.getMetaData().getIndexInfo(sc[0], sc[1], table, false, false)) {
			while (rs.next()) {
				String idx = rs.getString("INDEX_NAME");
				// Rows without an index name or column, such as statistics rows, are skipped, as
				// are the primary key's index by name and MySQL's index named PRIMARY.
				if (idx == null || rs.getString("COLUMN_NAME") == null || idx.equals(pkName) || idx.equals("PRIMARY")) {
					continue;
				}
				// Columns are appended in result-set order, which JDBC sorts with ordinal position
				// last, so multi-column indexes keep their order; the TreeMap orders statements by
				// index name.
				idxCols.computeIfAbsent(idx, k -> new ArrayList<>()).add(DbMetaUtil.quote(conn, rs.getString("COLUMN_NAME")));
				unique.put(idx, !rs.getBoolean("NON_UNIQUE"));
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> idx : idxCols.entrySet()) {
			sb.append(unique.get(idx.getKey()) ? "CREATE UNIQUE INDEX " : "CREATE INDEX ").append(DbMetaUtil.quote(conn, idx.getKey()));
			sb.append(" ON ").append(qTable).append(" (").append(String.join(", ", idx.getValue())).append(");\n");
		}
		Map<String, String[]> fks = new TreeMap<>();
		try (ResultSet rs = conn.getMetaData().getImportedKeys(sc[0], sc[1], table)) {
			while (rs.next()) {
				// One entry per constraint name: slot 0 local columns, 1 referenced table, 2
				// referenced columns, 3 delete rule, 4 update rule; a two-column key accumulates
				// e.g. "a", "b" in slots 0 and 2.
				String[] fk = fks.computeIfAbsent(rs.getString("FK_NAME"), k -> new String[5]);
				fk[0] = (fk[0] == null ? "" : fk[0] + ", ") + DbMetaUtil.quote(conn, rs.getString("FKCOLUMN_NAME"));
				fk[1] = DbMetaUtil.quote(conn, rs.getString("PKTABLE_NAME"));
				fk[2] = (fk[2] == null ? "" : fk[2] + ", ") + DbMetaUtil.quote(conn, rs.getString("PKCOLUMN_NAME"));
				fk[3] = FK_RULES[rs.getInt("DELETE_RULE")];
				fk[4] = FK_RULES[rs.getInt("UPDATE_RULE")];
			}
		}
		for (Map.Entry<String, String[]> fk : fks.entrySet()) {
			sb.append("ALTER TABLE ").append(qTable).append(" ADD CONSTRAINT ").append(DbMetaUtil.quote(conn, fk.getKey()));
			sb.append(" FOREIGN KEY (").append(fk.getValue()[0]).append(") REFERENCES ").append(fk.getValue()[1]);
			sb.append(" (").append(fk.getValue()[2]).append(") ON DELETE ").append(fk.getValue()[3]);
			sb.append(" ON UPDATE ").append(fk.getValue()[4]).append(";\n");
		}
		return sb.toString();
	}

	private String viewSql(Connection conn, String view) throws SQLException {
		String[] sc = DbMetaUtil.scope(conn, null);
		// The scope entries are the catalog and schema arguments used for metadata calls; the
		// catalog is used when not null, else the schema, as table_schema.
		String schema = sc[0] != null ? sc[0] : sc[1];
		try (PreparedStatement ps = conn.prepareStatement("select view_definition from information_schema.views where table_schema = ? and table_name = ?")) {
			ps.setString(1, schema);
			ps.setString(2, view);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("找不到视图定义: " + view);
				}
				// MySQL 的定义带源库名, 去掉后可恢复到别的库
				String def = rs.getString(1).replace(DbMetaUtil.quote(conn, schema) + ".", "").trim();
				// Trailing semicolons of the stored definition are stripped so exactly one ends
				// the statement, the line end ImpAllTool splits on.
				return "CREATE VIEW " + DbMetaUtil.quote(conn, view) + " AS " + def.replaceAll(";+$", "") + ";\n";
			}
		}
	}

	/**
	 * 序列和它的当前值: MariaDB 取 SHOW CREATE SEQUENCE 和下一个未缓存的值, 其他按 PostgreSQL 的 pg_sequences
	 */
	private String seqSql(Connection conn, String seq) throws SQLException {
		String q = DbMetaUtil.quote(conn, seq);
		// For the mysql type the DDL comes from MariaDB's SHOW CREATE SEQUENCE, whose second
		// column holds the statement.
		if (dbType == DBTypeEnum.mysql) {
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SHOW CREATE SEQUENCE " + q)) {
				rs.next();
				String create = rs.getString(2);
				// The DDL was read first because running another query on the same Statement
				// closes the previous ResultSet.
				try (ResultSet next = st.executeQuery("SELECT next_not_cached_value FROM " + q)) {
					next.next();
					// SETVAL with 0 as third argument marks the value as unused, so the restored
					// sequence hands out next_not_cached_value next.
					return create + ";\nSELECT SETVAL(" + q + ", " + next.getLong(1) + ", 0);\n";
				}
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("select increment_by, min_value, max_value, start_value, cycle, last_value"
				+ " from pg_sequences where schemaname = ? and sequencename = ?")) {
			// Looked up by the scope's schema entry and the raw name; a sequence never used has a
			// null last_value and gets no setval line.
			ps.setString(1, DbMetaUtil.scope(conn, null)[1]);
			ps.setString(2, seq);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("找不到序列定义: " + seq);
				}
				String sql = "CREATE SEQUENCE " + q + " INCREMENT BY " + rs.getLong(1) + " MINVALUE " + rs.getLong(2) + " MAXVALUE " + rs.getLong(3)
						+ " START WITH " + rs.getLong(4) + (rs.getBoolean(5) ? " CYCLE" : "") + ";\n";
				// setval takes the name as a string literal, so single quotes in the quoted name
				// are doubled; with two arguments the next nextval after restore continues past
				// last_value.
				return rs.getString(6) == null ? sql : sql + "SELECT setval('" + q.replace("'", "''") + "', " + rs.getString(6) + ");\n";
			}
		}
	}

	/**
	 * 数据借用查询导出的 insert 生成, 写到临时目录后移为一个文件
	 */
	private void expData(Connection conn, String table, File tmp) throws Exception {
		// cols holds quoted names for the SQL, vars raw names as ${col} so AbsExpData can match
		// them to query column labels ignoring case.
		List<String> cols = new ArrayList<>();
		List<String> vars = new ArrayList<>();
		for (String col : new ColumTool(conn, null, table).getDefMap().keySet()) {
			cols.add(DbMetaUtil.quote(conn, col));
			vars.add("${" + col + "}");
		}
		String qTable = DbMetaUtil.quote(conn, table);
		String select = "select " + String.join(", ", cols) + " from " + qTable;
		String vm = "insert into " + qTable + " (" + String.join(", ", cols) + ") values (" + String.join(", ", vars) + ");";
		// The insert tool writes into its own directory, e.g. data/T1.sql.tmp.d/; with
		// perFileLines at Integer.MAX_VALUE every row lands in 1.sql.
		File tmpDir = new File(tmp.getPath() + ".d");
		AbsExpData tool = insertTool(select, tmpDir, vm);
		// -1 exports every row; the tool does not throw, so failure is read from its log below.
		tool.expData(conn, -1L);
		if (tool.getInfo().getLastErrMsg() != null) {
			throw new IOException(tool.getInfo().getLastErrMsg());
		}
		File part = new File(tmpDir, "1.sql");
		// An empty table makes the tool open no file, so an empty .tmp is created to still give
		// the object a completed file.
		if (part.exists()) {
			FileUtils.moveFile(part, tmp);
		} else {
			FileUtils.touch(tmp);
		}
		FileUtils.deleteDirectory(tmpDir);
	}

	private AbsExpData insertTool(String select, File tmpDir, String vm) throws IOException {
		// Each database family gets its own literal rules; other types use the base class's
		// literals through an empty anonymous subclass.
		switch (dbType) {
		case mysql:
			return new MysqlExpDataTool(select, tmpDir, Integer.MAX_VALUE, vm);
		case oracle:
		case dm:
		case oscar:
			return new OraExpDataTool(select, tmpDir, Integer.MAX_VALUE, vm);
		case sqlserver:
			return new SqlServerExpDataTool(select, tmpDir, Integer.MAX_VALUE, vm);
		case pgsql:
		case hhdb:
		case kingbase:
			return new PgExpDataTool(select, tmpDir, Integer.MAX_VALUE, vm);
		default:
			return new AbsExpData(select, tmpDir, Integer.MAX_VALUE, vm) {
			};
		}
	}

	/**
	 * Tasks already past their stop check still finish their object.
	 */
	public void setStop() {
		stop();
	}

	public LogBean getLogBean() {
		return getInfo();
	}

	public Date getEndDate() {
		return endDate;
	}
}
