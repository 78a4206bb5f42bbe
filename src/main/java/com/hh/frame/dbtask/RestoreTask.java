/*
 * Restores a database from a directory by delegating to an ImpAllTool, which the constructor
 * creates from the connection and the config's dirPath. start() configures and launches the tool,
 * and status, log text, errors and end time are all read from it.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbmg.ImpAllTool;

import java.util.Date;
import java.util.Map;

public class RestoreTask extends DbTask {
    private final String taskName;
    private final JdbcBean jdbcBean;

    /**
     * Own reference to the config, used by reset() and start().
     */
    private final Map<String, String> config;
    private final ImpAllTool tool;

    public RestoreTask(String taskName, JdbcBean jdbcBean, Map<String, String> config) throws Exception {
        super(TaskType.RESTORE, config);
        this.taskName = taskName;
        this.jdbcBean = jdbcBean;
        this.config = config;
        tool = new ImpAllTool(jdbcBean, config.get("dirPath"));
    }

    @Override
    public DbTask reset() throws Exception {
        return new RestoreTask(taskName, jdbcBean, config);
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public DBTypeEnum getDbType() {
        return DriverUtil.getDbType(jdbcBean);
    }

    @Override
    public void start() {
        // Cleaning is turned off only when isContinue parses as true, ignoring case; a missing key
        // gives false, so setClean(true) is the default.
        tool.setClean(!Boolean.parseBoolean(config.get("isContinue")));
        tool.setWorkDir("workDir");
        tool.startRun(null);
    }

    @Override
    public void stop() {
        tool.setStop();
    }

    @Override
    public String getInfo() {
        return tool.getLogBean().toString();
    }

    @Override
    public Date getBegin() {
        return startDate;
    }

    @Override
    public Date getEnd() {
        return endDate == null ? tool.getEndDate() : endDate;
    }

    @Override
    public String getErrMsg() {
        return tool.getLogBean().getLastErrMsg();
    }

    @Override
    public JobStatus getTaskStatus() {
        return tool.getStatus();
    }
}
