/*
 * Fills one table with generated rows built from an insert template in config, using several
 * worker threads that each hold their own connection. start() splits the requested row count into
 * chunks on a shared queue and starts one InsertDb thread per worker. It also starts a CountThread
 * that waits for every worker to report DONE, then closes the setup connection and marks the task
 * DONE. Workers build SQL through the synchronized genInsertSql, so the ${__N} counter nCur
 * advances as one sequence across all threads. stop() only raises a flag that each worker checks
 * after its current batch, and getInfo() sums the workers' committed counts to report progress.
 */
package com.hh.frame.dbtask;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.ColumTool;
import com.hh.frame.dbobj2.DataUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class GenTabDataTask extends DbTask {
    private final String taskName;
    private final JdbcBean jdbcBean;
    private final DBTypeEnum dbTypeEnum;
    private final LogBean info = new LogBean();
    /**
     * Worker count; start() lowers it to 1 when fewer rows than workers are requested.
     */
    private int threadNum = 5;
    private Integer nStart = 1;
    private Integer nStep = 1;
    /**
     * Next value for ${__N}; it is shared by all workers and only changed inside the synchronized
     * genInsertSql.
     */
    private Integer nCur = 1;
    private String insertVm;

    /**
     * Filled by start(), then read by CountThread, stop() and getInfo() to reach every worker.
     */
    private final List<InsertDb> insertDbList = new ArrayList<>();

    public GenTabDataTask(String taskName, JdbcBean jdbcBean, Map<String, String> config) {
        super(TaskType.GEN_TAB_DATA, config);
        this.jdbcBean = jdbcBean;
        this.taskName = taskName;
        dbTypeEnum = DriverUtil.getDbType(jdbcBean);
        String insertVm = config.get("insertVm");
        // Surrounding whitespace and any number of trailing semicolons are removed, e.g. "insert
        // ...;; " becomes "insert ...", so generated statements carry no terminator; a blank
        // template leaves insertVm null.
        if (StringUtils.isNotBlank(insertVm)) {
            this.insertVm = insertVm.trim();
            while (this.insertVm.endsWith(";")) {
                this.insertVm = StringUtils.removeEnd(this.insertVm, ";");
            }
        }
    }

    @Override
    public DbTask reset() throws Exception {
        // Builds a fresh task from the same name, connection and config; values given to
        // setThreadNum, setnStart and setnStep are not carried over, so the copy starts again from
        // 5 threads, start 1 and step 1.
        return new GenTabDataTask(taskName, jdbcBean, config);
    }

    public void setThreadNum(int threadNum) {
        if (threadNum > 0) this.threadNum = threadNum;
    }

    public void setnStart(Integer nStart) {
        if (nStart != null) {
            this.nStart = nStart;
            // Also moves nCur so numbering begins at the new start; calling this while rows are
            // being generated restarts the sequence.
            this.nCur = nStart;
        }
    }

    public void setnStep(Integer nStep) {
        if (nStep != null) this.nStep = nStep;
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
        Connection conn = null;
        // Parsed outside the try block, so a missing or non-numeric dataRow throws out of start()
        // instead of being logged.
        int lines = Integer.parseInt(config.get("dataRow"));
        String schema = config.get("schemaName");
        String tableName = config.get("tableName");
        try {
            info.addInfo("采用 " + threadNum + " 线程生成 " + lines + " 行数据");
            info.addInfo("开始生成数据...");

            conn = ConnUtil.getConn(jdbcBean);
            // The current schema is switched only when a schema is given and it equals the
            // connection bean's own schema.
            if (StringUtils.isNoneBlank(schema) && schema.equals(jdbcBean.getSchema())) {
                ConnUtil.setCurrentSchema(conn, schema);
            }
            // This connection is handed to ColumTool and stays open until CountThread closes it
            // after all workers finish.
            conn.setAutoCommit(false);
            ColumTool columTool = new ColumTool(conn, schema, tableName);
            Map<String, String> defMap = columTool.getDefMap();

            // Rows are split into equal chunks of lines/threadNum plus one remainder chunk: 12
            // rows on 5 threads gives queue [2,2,2,2,2,2], and five workers polling one queue
            // share the six chunks; 3 rows on 5 threads gives a single chunk of 3 and one worker.
            List<Integer> taskLineList = new ArrayList<>();
            if (lines / threadNum > 0) {
                for (int i = 0; i < threadNum; i++) {
                    taskLineList.add(lines / threadNum);
                }
                if (lines % threadNum != 0) {
                    taskLineList.add(lines % threadNum);
                }
            } else {
                taskLineList.add(lines);
                threadNum = 1;
            }
            LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>(taskLineList);

            for (int i = 0; i < threadNum; i++) {
                insertDbList.add(new InsertDb(defMap, queue));
            }
            // Workers are created and started before CountThread, so the list it scans is already
            // complete.
            insertDbList.forEach(Thread::start);

            new Thread(new CountThread(this, conn)).start();

        } catch (Exception e) {
            // If setup fails before CountThread starts, nothing else would finish the task, so it
            // is rolled back, closed and marked DONE here.
            e.printStackTrace();
            try {
                if (conn != null) conn.rollback();
            } catch (SQLException e1) {
                info.addErr(e1);
            }
            ConnUtil.close(conn);
            info.addErr(e);
            endDate = new Date();
            status = JobStatus.DONE;
        }
    }

    /**
     * Polls worker states, sleeping between checks, and finishes the task once each InsertDb
     * reports DONE, whether that worker ended normally, on error or after stop().
     */
    class CountThread implements Runnable {
        private final GenTabDataTask task;
        private final Connection conn;

        public CountThread(GenTabDataTask genTabDataTask, Connection conn) {
            this.task = genTabDataTask;
            this.conn = conn;
        }

        @Override
        public void run() {
            while (true) {
                boolean finished = true;
                for (InsertDb insertDb : insertDbList) {
                    if (insertDb.getInsertStatus() != JobStatus.DONE) {
                        finished = false;
                        break;
                    }
                }
                if (finished) {
                    if (conn != null) ConnUtil.close(conn);
                    task.info.addInfo("生成结束");
                    task.endDate = new Date();
                    task.status = JobStatus.DONE;
                    return;
                } else SleepUtil.sleep100();
            }
        }
    }

    /**
     * Worker thread that keeps taking chunks from the shared queue until it is empty, inserting
     * them through its own connection.
     */
    class InsertDb extends Thread {
        private Integer finishCount = 0;
        /**
         * Set by stop() from another thread; volatile so the running worker sees the change.
         */
        private volatile boolean recStop = false;
        private final Map<String, String> defMap;
        /**
         * PREPARE until run() begins and DONE in the finally block, so CountThread sees DONE after
         * success, error or stop.
         */
        private volatile JobStatus insertStatus = JobStatus.PREPARE;
        private final LinkedBlockingQueue<Integer> queue;

        public InsertDb(Map<String, String> defMap, LinkedBlockingQueue<Integer> queue) {
            this.defMap = defMap;
            this.queue = queue;
        }

        @Override
        public void run() {
            insertStatus = JobStatus.RUNNING;
            Connection conn = null;
            Integer lines;
            try {
                conn = ConnUtil.getConn(jdbcBean);
                conn.setAutoCommit(false);
                while ((lines = queue.poll()) != null) {
                    // Each chunk is committed in batches of 1000: 2500 rows gives two full batches
                    // and then one batch of 500.
                    int commitLines = 1000;
                    int perCount = lines / commitLines;
                    int remainLines = lines % commitLines;
                    for (int i = 0; i < perCount; i++) {
                        List<String> sqls = genInsertSql(defMap, commitLines);
                        SqlExeUtil.batchExecute(conn, sqls);
                        // Checked after each batch executes: the uncommitted batch is rolled back
                        // and the thread returns, while earlier batches stay committed.
                        if (recStop) {
                            conn.rollback();
                            return;
                        }
                        conn.commit();
                        // Counted only after commit, so getInfo reports committed rows only.
                        finishCount += commitLines;
                    }
                    if (remainLines > 0) {
                        List<String> sqls = genInsertSql(defMap, remainLines);
                        SqlExeUtil.batchExecute(conn, sqls);
                        if (recStop) {
                            conn.rollback();
                            return;
                        }
                        conn.commit();
                        finishCount += remainLines;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On error the current batch is rolled back and this worker stops taking chunks;
                // chunks still in the queue are left to the other workers.
                try {
                    if (conn != null) conn.rollback();
                } catch (SQLException e1) {
                    info.addErr(e1);
                }
                info.addErr(e);
            } finally {
                if (conn != null) ConnUtil.close(conn);
                insertStatus = JobStatus.DONE;
            }

        }

        public void setRecStop() {
            this.recStop = true;
        }

        public JobStatus getInsertStatus() {
            return insertStatus;
        }

        public int getFinishCount() {
            return finishCount;
        }
    }


    /**
     * Synchronized on the task so that concurrent workers draw distinct consecutive ${__N} values.
     * Without a placeholder, every row reuses the template unchanged before DataUtil.getInsertSql
     * builds the SQL from the dialect and defMap.
     */
    private synchronized List<String> genInsertSql(Map<String, String> defMap, int lines) throws IOException {
        boolean isHas__N = false;
        // matches the ${__N} sequence placeholder in the insert template
        String __N_REG = "\\$\\{(\\s)*__N(\\s)*}";
        // The template holds a ${__N} placeholder when splitting on it yields more than one piece;
        // limit -1 keeps the empty piece after a trailing ${__N}.
        if (insertVm.split(__N_REG, -1).length > 1) isHas__N = true;
        List<String> insertSqls = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            String newVm = insertVm;
            if (isHas__N) {
                newVm = DataUtil.setVmNumValue(insertVm, nCur);
                // The sum is computed as a long so it cannot overflow: with nCur at
                // Integer.MAX_VALUE - 1 and nStep 5, the sum exceeds the int range and nCur
                // restarts at nStart.
                long next = (long) nCur + nStep;
                nCur = next > Integer.MAX_VALUE ? nStart : (int) next;
            }
            String sql = DataUtil.getInsertSql(dbTypeEnum, defMap, newVm);
            insertSqls.add(sql);
        }
        return insertSqls;
    }

    @Override
    public void stop() {
        info.addInfo("手动调用结束...");
        // Only flags the workers; the status becomes DONE later through CountThread, once each
        // worker has exited.
        insertDbList.forEach(InsertDb::setRecStop);
    }

    @Override
    public String getInfo() {
        // Progress is the sum of committed rows across workers; the runtime line is cleared once
        // the task is DONE.
        int finishCount = 0;
        for (InsertDb insertDb : insertDbList) {
            finishCount += insertDb.getFinishCount();
        }


        if (status != JobStatus.DONE) {
            info.setRunTimeInfo("表 " + config.get("tableName") + " 共需生成 " + Integer.valueOf(config.get("dataRow")) + " 行数据,已生成 " + finishCount + " 行");
        } else {
            info.setRunTimeInfo("");
        }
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
        return info.getLastErrMsg();
    }

    @Override
    public JobStatus getTaskStatus() {
        return status;
    }
}
