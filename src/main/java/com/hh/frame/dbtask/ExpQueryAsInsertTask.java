/*
 * Exports the result of one SQL query in insert form, using an AbsExpData tool chosen by database
 * type. Each tool is given the trimmed "insertVm" value instead of an output format. The
 * constructor checks that the directory is absent or empty and that perFileLines is at most 65535,
 * then builds the tool. The tool's settings can be changed through setnStart, setnStep and
 * setMaskRule. start blocks on a worker thread while copying the tool's log into expLogBean, and
 * always closes the connection and marks the task DONE. Errors from this task are kept in info and
 * reported before the tool's errors.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.CirrExpDataTool;
import com.hh.frame.dbmg.exp.data.Db2ExpDataTool;
import com.hh.frame.dbmg.exp.data.DmExpDataTool;
import com.hh.frame.dbmg.exp.data.HHExpDataTool;
import com.hh.frame.dbmg.exp.data.HiveExpDataTool;
import com.hh.frame.dbmg.exp.data.InforExpDataTool;
import com.hh.frame.dbmg.exp.data.KingbaseExpDataTool;
import com.hh.frame.dbmg.exp.data.MysqlExpDataTool;
import com.hh.frame.dbmg.exp.data.OraExpDataTool;
import com.hh.frame.dbmg.exp.data.OscarExpDataTool;
import com.hh.frame.dbmg.exp.data.PgExpDataTool;
import com.hh.frame.dbmg.exp.data.SqlServerExpDataTool;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExpQueryAsInsertTask extends DbTask {

	private final String taskName;
	private final JdbcBean jdbcBean;
	private final DBTypeEnum dbTypeEnum;
	private String insertVm;
	/**
	 * Holds this task's own failures from connecting, switching schema or cancelling.
	 */
	protected final LogBean info = new LogBean();
	private AbsExpData expData;
	/**
	 * Snapshot of the tool's log taken by the polling loop; null before the first poll.
	 */
	protected LogBean expLogBean;
	private Connection conn;
	private final String schema;

	public ExpQueryAsInsertTask(String taskName, JdbcBean jdbcBean, Map<String, String> config) throws Exception {
		super(TaskType.EXP_QUERY_AS_INSERT, config);
		this.config = config;
		this.schema = config.get("schema");
		this.taskName = taskName;
		this.jdbcBean = jdbcBean;
		String sql = config.get("sql");
		File dir = new File(config.get("dir"));
		int perFileLines = Integer.parseInt(config.get("perFileLines"));
		dbTypeEnum = DriverUtil.getDbType(jdbcBean);
		// "insertVm" is trimmed before being passed on; a missing key makes trim throw
		// NullPointerException.
		insertVm = config.get("insertVm").trim();
		// A missing directory passes; an existing one must be empty.
		if (dir.exists() && dir.list().length != 0)
			throw new Exception(dir.getAbsolutePath() + "-目录不为空");
		// The same 65535 cap as the xls/csv task is applied to this export.
		if (perFileLines > 65535)
			throw new Exception("xls文件最多支持65535行");

		// The tool exists from construction on, so the setters below can be called before start.
		expData = getExpData(sql, dir, perFileLines);
	}

	@Override
	public DbTask reset() throws Exception {
		// getName returns taskName unchanged here, so the new task keeps the same name.
		return new ExpQueryAsInsertTask(getName(), jdbcBean, config);
	}

	/**
	 * Forwards straight to the tool built in the constructor.
	 */
	public void setnStart(int nStart) {
		expData.setnStart(nStart);
	}

	public void setnStep(int nStep) {
		expData.setnStep(nStep);
	}

	public void setMaskRule(Map<String, Object[]> maskRule, int maskSeed) {
		expData.setMaskRule(maskRule, maskSeed);
	}

	/**
	 * One branch per database type; for OceanBase, the user's mode picks the MySQL tool, and any
	 * other mode gets the Oracle tool. Unlisted types throw IOException out of the constructor.
	 */
	private AbsExpData getExpData(String select, File dirFile, int numPerPage) throws IOException {
		if (dbTypeEnum == DBTypeEnum.oracle) {
			expData = new OraExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.hhdb) {
			expData = new HHExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.pgsql) {
			expData = new PgExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.mysql) {
			expData = new MysqlExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.db2) {
			expData = new Db2ExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.hive) {
			expData = new HiveExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.sqlserver) {
			expData = new SqlServerExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.oscar) {
			expData = new OscarExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.dm) {
			expData = new DmExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.kingbase) {
			expData = new KingbaseExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.informix) {
			expData = new InforExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.cirrodata) {
			expData = new CirrExpDataTool(select, dirFile, numPerPage, insertVm);
		} else if (dbTypeEnum == DBTypeEnum.oceanbase) {
			DBTypeEnum oceanBaseMode = DriverUtil.getOceanBaseMode(jdbcBean.getUser());
			if (oceanBaseMode == DBTypeEnum.mysql)
				expData = new MysqlExpDataTool(select, dirFile, numPerPage, insertVm);
			else
				expData = new OraExpDataTool(select, dirFile, numPerPage, insertVm);
		} else {
			throw new IOException("未实现数据类型");
		}
		return expData;
	}

	@Override
	public String getName() {
		return taskName;
	}

	@Override
	public DBTypeEnum getDbType() {
		return dbTypeEnum;
	}

	@Override
	public void start() {
		try {
			conn = ConnUtil.getConn(jdbcBean);
			// The schema is changed only when it is non-blank and differs from the connection's
			// default schema.
			if (StringUtils.isNotBlank(schema) && !schema.equals(jdbcBean.getSchema()))
				ConnUtil.setCurrentSchema(conn, schema);

			Thread t = new Thread(() -> {
				expData.expData(conn, -1L);
			});
			t.start();
			// Blocks the caller until the worker ends, refreshing expLogBean between sleeps so
			// getInfo can show progress.
			while (t.isAlive()) {
				expLogBean = expData.getInfo();
				SleepUtil.sleep100();
			}
		} catch (Exception e) {
			info.addErr(e);
		} finally {
			// The finally block runs on success, failure or cancel, so endDate and DONE are set
			// whenever start returns.
			ConnUtil.close(conn);
			endDate = new Date();
			status = JobStatus.DONE;
		}
	}

	@Override
	public void stop() {
		if (expData != null) {
			try {
				// Cancels the running statement; a SQLException is stored in info rather than
				// thrown.
				expData.cancelPs();
			} catch (SQLException e) {
				info.addErr(e);
			}
		}
	}

	@Override
	public String getInfo() {
		// The task log is followed by a blank line and the tool's log once it exists.
		if (expLogBean != null)
			return info + "\n\n" + expLogBean;
		return info.toString();
	}

	@Override
	public Date getBegin() {
		return startDate;
	}

	@Override
	public Date getEnd() {
		return endDate;
	}

	@Override
	public String getErrMsg() {
		// This task's error comes first, then the tool's last error, else null.
		if (StringUtils.isNotBlank(info.getLastErrMsg()))
			return info.getLastErrMsg();
		else if (expLogBean != null)
			return expLogBean.getLastErrMsg();
		else
			return null;
	}

	@Override
	public JobStatus getTaskStatus() {
		return status;
	}
}
