/*
 * Wraps a script import as a DbTask. The constructor reads 'sqlFile', 'split' and 'encoding' from
 * the config and picks the worker: SplitSqlImp when split is true, otherwise the splitter that
 * matches the database type. start runs that worker on a new thread. Status, timing, statement
 * count and errors are all read back from the worker.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DateUtil;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbtask.DbTask;
import com.hh.frame.dbtask.TaskType;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlFileImpTool extends DbTask {
	private final AbsSqlImp sqlImp;
	
	private final File sqlFile;
	private final JdbcBean jdbc;
	private final String taskName;
	private final Boolean split;
	
	
	
	public SqlFileImpTool(String taskName, JdbcBean jdbc, Map<String, String> config) throws Exception {
		super(TaskType.SQL_FILE, config);
		
		sqlFile = new File(config.get("sqlFile"));
		this.jdbc = jdbc;
		this.taskName = taskName;
		// Boolean.parseBoolean gives false for a missing value or any value other than 'true', so
		// split mode must be asked for explicitly.
		split = Boolean.parseBoolean(config.get("split"));
		
		String encoding = config.get("encoding");
		
		if(encoding == null) {
			encoding ="UTF-8";
		}
		
		
		//直接按分隔符拆分
		if (split) {
			this.sqlImp = new SplitSqlImp(jdbc, sqlFile, encoding);
			return;
		}
		
		
		// Type-specific splitting needs a known database type; split mode returns before this
		// check.
		DBTypeEnum dbType = DriverUtil.getDbType(jdbc);
		
		if(dbType == null) {
			throw new Exception("未实现数据库");
		}
		
		switch (dbType) {
		
		case oracle:
			sqlImp = new OraSqlImp(jdbc, sqlFile, encoding);
			break;
		case sqlserver:
			sqlImp = new SqlServerSqlImp(jdbc, sqlFile, encoding);
			break;
			
		case mysql:
			sqlImp = new MysqlImp(jdbc, sqlFile, encoding);
			break;
		case pgsql:
		// hhdb falls through to the PostgreSQL splitter.
		case hhdb:
			sqlImp = new PgSqlImp(jdbc, sqlFile, encoding);
			break;
		default:
			throw new Exception("未实现数据库:" + dbType.name());
		}

	}


	@Override
	public DbTask reset() throws Exception {
		
		// Builds a fresh worker from the same name, connection and config, because a worker only
		// starts from PREPARE.
		return new SqlFileImpTool(taskName, jdbc, config);
	}

	/**
	 * Only split mode uses a separator; in other modes this call does nothing.
	 */
	public void setSplitStr(String split) {
		if( sqlImp instanceof SplitSqlImp) {
			((SplitSqlImp)sqlImp).setSpliter(split);
		}
	}

	@Override
	public synchronized void start() {
		// Starting twice has no effect: once the worker is running or done it no longer reports
		// PREPARE.
		if (sqlImp.getStatus() == JobStatus.PREPARE) {
			status = JobStatus.RUNNING;
			new Thread(sqlImp).start();
		}
	}

	@Override
	public void stop() {
		this.status = JobStatus.DONE;
		this.sqlImp.stop();
	}

	@Override
	public JobStatus getTaskStatus() {
		return sqlImp.getStatus();
	}


	@Override
	public String getInfo() {
		StringBuilder sb = new StringBuilder();

		sb.append("开始时间:").append(DateUtil.dateToStr(this.getBegin(), false)).append('\n');

		sb.append("运行状态:").append(sqlImp.getStatus().name()).append('\n');
		
		sb.append("数据库类型:").append(this.getDbType().name()).append('\n');
		sb.append("文件信息:").append(this.sqlFile.getAbsolutePath()).append('\n');
		sb.append("文件大小:").append(FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(sqlFile))).append('\n');
		// Shows whole seconds by integer division, e.g. 2500 ms appears as 2s.
		sb.append("耗时:").append(spendMills() / 1000).append("s").append('\n');
		sb.append("执行Sql:").append(sqlImp.getCurrentSql()).append("个").append('\n');

		if (!StringUtils.isBlank(sqlImp.getErrMsg())) {
			sb.append("出现错误:").append('\n');
			sb.append("#####################").append('\n');
			sb.append(sqlImp.getInfo());
			sb.append("#####################").append('\n');
		}

		sb.append("结束时间:").append(DateUtil.dateToStr(this.getEnd(), false)).append('\n');
		return sb.toString();
	}


	@Override
	public Date getBegin() {
		if (sqlImp.getBegin() == null) {
			return null;
		}
		return new Date(sqlImp.getBegin());
	}


	@Override
	public Date getEnd() {
		if (sqlImp.getEnd() == null) {
			return null;
		}
		return new Date(sqlImp.getEnd());
	}


	@Override
	public DBTypeEnum getDbType() {
		return DriverUtil.getDbType(jdbc);
	}


	@Override
	public String getErrMsg() {
		return sqlImp.getErrMsg();
	}


	public Long spendMills() {
		Long end = sqlImp.getEnd();
		Long begin = sqlImp.getBegin();

		// While the job runs, end is null and the elapsed time is measured up to now; before start
		// both values are null and 0 is returned.
		if (end == null && begin != null) {
			return System.currentTimeMillis() - begin;
		} else if (end != null && begin != null) {
			return end - begin;
		} else {
			return 0L;
		}
	}

	@Override
	public String getName() {
		
		return taskName;
	}
	


}
