/*
 * Restores a backup on its own thread over one connection with auto-commit off, committing once
 * per file and rolling back a failed file before going on. With clean set it first runs CleanDBJob
 * and forgets the import record; otherwise files listed in the record are skipped, so a stopped or
 * partly failed restore can be resumed. setStop() reaches both this job and a running clean job.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.other.CleanDBJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * 恢复 ExpAllTool 的备份: 依次执行 seq/、tab/、data/、other/ 下各文件的语句. 已导入的文件记在工作目录的
 * imported.txt 中, 不清理时跳过.
 */
public class ImpAllTool extends BaseJob {
	private final JdbcBean jdbc;
	private final File dir;
	/**
	 * Holds imported.txt; defaults to workDir inside the backup directory.
	 */
	private File workDir;
	private boolean clean = true;
	/**
	 * Volatile so setStop() on another thread sees the clean job that run() created.
	 */
	private volatile CleanDBJob cleanJob;
	private volatile Date endDate;

	public ImpAllTool(JdbcBean jdbc, String dirPath) throws Exception {
		this.jdbc = jdbc;
		this.dir = new File(dirPath);
		if (!dir.isDirectory()) {
			throw new Exception(dirPath + " 不是目录");
		}
		this.workDir = new File(dir, "workDir");
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	/**
	 * 相对路径相对于备份目录
	 */
	public void setWorkDir(String workDir) {
		File f = new File(workDir);
		this.workDir = f.isAbsolute() ? f : new File(dir, workDir);
	}

	/**
	 * 恢复备份目录中的全部内容, jobs 不使用
	 */
	public void startRun(List<JobBean> jobs) {
		jobStatus = JobStatus.RUNNING;
		new Thread(() -> {
			try {
				run();
			} catch (Exception e) {
				getInfo().addErr(e);
			} finally {
				getInfo().addInfo(receStop ? "恢复已停止" : "恢复结束");
				endDate = new Date();
				jobStatus = JobStatus.DONE;
			}
		}).start();
	}

	private void run() throws Exception {
		File record = new File(workDir, "imported.txt");
		if (clean) {
			cleanJob = new CleanDBJob();
			// Cleaning runs synchronously on this thread; its log is copied in and any error
			// aborts the restore before anything is imported.
			cleanJob.initData(jdbc);
			cleanJob.run();
			getInfo().addInfo(cleanJob.getLogBean().toString());
			if (cleanJob.getLogBean().getLastErrMsg() != null) {
				throw new SQLException("清理失败: " + cleanJob.getLogBean().getLastErrMsg());
			}
			// A cleaned database needs every file again, so the record is dropped.
			FileUtils.deleteQuietly(record);
		}
		Set<String> done = new HashSet<>(record.exists() ? FileUtils.readLines(record, StandardCharsets.UTF_8) : Collections.emptyList());
		try (Connection conn = ConnUtil.getConn(jdbc)) {
			// Auto-commit is off so each file is committed or rolled back as a whole.
			conn.setAutoCommit(false);
			// Tables exist before their data is inserted, and indexes and foreign keys from other/
			// come after all data, so the insert order across tables does not matter.
			for (String part : new String[] { "seq", "tab", "data", "other" }) {
				// Only names ending in .sql are taken, so leftover .sql.tmp files are ignored; a
				// missing part directory yields null and is skipped.
				File[] files = new File(dir, part).listFiles((d, name) -> name.endsWith(".sql"));
				if (files == null) {
					continue;
				}
				// Sorting by path makes the file order repeatable between runs.
				Arrays.sort(files);
				for (File file : files) {
					String key = part + "/" + file.getName();
					// Stop is checked before each file; a file already started is finished.
					if (receStop) {
						return;
					}
					if (done.contains(key)) {
						getInfo().addInfo("已导入过, 跳过 " + key);
						continue;
					}
					try {
						impFile(conn, file);
						// The key is appended only after a committed file, so a failed file is
						// tried again on a later run without clean.
						FileUtils.writeLines(record, StandardCharsets.UTF_8.name(), Collections.singletonList(key), true);
						getInfo().addInfo("已导入 " + key);
					} catch (Exception e) {
						// Discards the failed file's uncommitted statements, then logs and moves
						// to the next file.
						conn.rollback();
						getInfo().addErr(key + ": " + e);
					}
				}
			}
		}
	}

	/**
	 * 语句以行尾的 ";" 结束
	 */
	private void impFile(Connection conn, File file) throws Exception {
		StringBuilder sql = new StringBuilder();
		try (Statement stmt = conn.createStatement()) {
			for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
				// E.g. lines 'CREATE TABLE t (', '  a int', ');' execute 'CREATE TABLE t (\n  a
				// int\n)'; text after the last line ending in ';' is never executed.
				if (line.endsWith(";")) {
					stmt.execute(sql.append(line, 0, line.length() - 1).toString());
					sql.setLength(0);
				} else {
					sql.append(line).append('\n');
				}
			}
		}
		// One commit per file, after all its statements.
		conn.commit();
	}

	public void setStop() {
		stop();
		// Also stops a clean job that is still running.
		if (cleanJob != null) {
			cleanJob.stop();
		}
	}

	public LogBean getLogBean() {
		return getInfo();
	}

	public Date getEndDate() {
		return endDate;
	}
}
