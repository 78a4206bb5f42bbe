/*
 * Runs test-data generation through a GenTestDataTool that the constructor configures from the
 * config values whNum, lineNum, dirPath, threadNum and maxLinePerFile, with the output directory
 * set to be cleaned. start() calls doGen and stop() asks the tool to stop. Status, end time and
 * progress text are all read back from the tool.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.gendata.GenTestDataTool;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class GenTestDataTask extends DbTask {
    private final String taskName;
    private final JdbcBean jdbcBean;

    private final LogBean info = new LogBean();
    private int threadNum;
    private final GenTestDataTool tool;

    public GenTestDataTask(String taskName, JdbcBean jdbcBean, Map<String, String> config) {
        super(TaskType.GEN_TEST_DATA, config);
        this.jdbcBean = jdbcBean;
        this.taskName = taskName;

        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(jdbcBean);
        // Checked only when assertions are enabled; otherwise a null type is passed on to the
        // tool.
        assert dbTypeEnum != null;

        // Each value goes through Integer.parseInt, so a missing or non-numeric key throws
        // NumberFormatException from the constructor.
        int whNum = Integer.parseInt(config.get("whNum"));
        int lineNum = Integer.parseInt(config.get("lineNum"));
        File dirFile = new File(config.get("dirPath"));
        threadNum = Integer.parseInt(config.get("threadNum"));
        tool = new GenTestDataTool(whNum, lineNum, dirFile);
        tool.setMaxLinePerFile(Integer.parseInt(config.get("maxLinePerFile")));
        tool.setDbtype(dbTypeEnum);
        tool.setThreadNum(threadNum);


        tool.setIsCleanDir(true);
    }


    @Override
    public DbTask reset() throws Exception {
        return new GenTestDataTask(taskName, jdbcBean, config);
    }

    public void setThreadNum(int threadNum) {
        // Only updates this field; the tool keeps the thread count it received in the constructor.
        if (threadNum > 0) this.threadNum = threadNum;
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
        tool.doGen();
    }

    @Override
    public void stop() {
        tool.setStop();
        info.addInfo("手动调用结束...");
    }

    @Override
    public String getInfo() {

        // Once the tool has ended, the in-progress file text is left out.
        if (tool.end()) {
            return tool.getInfo_EndCsv() + tool.getInfo();
        } else {
            return tool.getInfo_EndCsv() + tool.getInfo() + "\n" + tool.getInfo_StartingCsv();
        }

    }

    @Override
    public Date getBegin() {
        return startDate;
    }

    @Override
    public Date getEnd() {
        // A date set on this task takes precedence; otherwise the tool's end date is used.
        return endDate == null ? tool.getEndDate() : endDate;
    }

    @Override
    public String getErrMsg() {
        return info.getLastErrMsg();
    }

    @Override
    public JobStatus getTaskStatus() {
        // Status comes only from tool.end(); the inherited status field is not consulted.
        return tool.end() ? JobStatus.DONE : JobStatus.RUNNING;
    }


}
