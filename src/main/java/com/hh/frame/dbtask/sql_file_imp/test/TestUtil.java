/*
 * Helpers shared by both import test classes. Each do method finds a SQL file in the test class
 * directory, builds a config map with the file path and a split flag, and wraps it with a JdbcBean
 * in a SqlFileImpTool. It then hands the tool to doTest, which starts it, polls its status until
 * DONE and fails the test if an error message remains. Exceptions during setup are printed and
 * turned into test failures, not rethrown. The connect flag only changes which JdbcBean getJdbc
 * returns.
 */
package com.hh.frame.dbtask.sql_file_imp.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.ClassLoadUtil;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbtask.sql_file_imp.SqlFileImpTool;
import com.hh.frame.test.FrameTestUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;

/**
 * 测试方法的暴露
 */
public class TestUtil {
    /**
     * Every tool built by these helpers gets this same task name.
     */
    private static final String taskName = "mytaks";

    /**
     * 测试分隔符执行
     */
    public static void doSplit(boolean conn2DB, String fileName, String splitStr) {
        try {
            // Files are resolved against the class directory of DoFileImpNoDbTest, so the
            // connected tests read exactly the same files.
            File sqlFile = new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), fileName);
            Map<String, String> config = new HashMap<>();
            config.put("sqlFile", sqlFile.getAbsolutePath());
            // Only this helper sets split to true; every other helper here sets it to false.
            config.put("split", "true");
            SqlFileImpTool impTool = new SqlFileImpTool(taskName, getJdbc(DBTypeEnum.pgsql, conn2DB), config);
            // The separator is set after construction but before doTest calls start.
            impTool.setSplitStr(splitStr);
            doTest(impTool);
        } catch (Exception e) {
            // A missing file, a missing driver or a connection error ends up here and is reported
            // as a failed test, not as an exception.
            e.printStackTrace();
            Assert.assertTrue(false);
        }
    }

    public static void doSqlserver(boolean conn2DB) {
        try {
            // The file name comes from the enum constant name, for example sqlserver plus .sql
            // gives sqlserver.sql.
            File sqlFile=new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), DBTypeEnum.sqlserver.name() + ".sql");
            Map<String,String> config=new HashMap<>();
            config.put("sqlFile", sqlFile.getAbsolutePath());
            config.put("split", "false");
            SqlFileImpTool impTool=new SqlFileImpTool(taskName, getJdbc(DBTypeEnum.sqlserver, conn2DB), config);
            doTest(impTool);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        }
    }

    public static void doOracle(boolean conn2DB) {
        try {
            File sqlFile = new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), DBTypeEnum.oracle.name() + ".sql");
            Map<String, String> config = new HashMap<>();
            config.put("sqlFile", sqlFile.getAbsolutePath());
            config.put("split", "false");
            // Only the Oracle helper sets an encoding; the other helpers leave encoding out of the
            // config.
            config.put("encoding", "GBK");
            SqlFileImpTool impTool = new SqlFileImpTool(taskName, getJdbc(DBTypeEnum.oracle, conn2DB), config);
            doTest(impTool);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        }
    }

    public static void doMysql(boolean conn2DB, String fileName) {
        try {
            File sqlFile = new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), fileName);
            Map<String, String> config = new HashMap<>();
            config.put("sqlFile", sqlFile.getAbsolutePath());
            config.put("split", "false");
            SqlFileImpTool impTool = new SqlFileImpTool(taskName, getJdbc(DBTypeEnum.mysql, conn2DB), config);
            doTest(impTool);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail();
        }
    }

    public static void doPg(boolean conn2DB, String fileName) {
        try {
            File sqlFile = new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), fileName);
            Map<String, String> config = new HashMap<>();
            config.put("sqlFile", sqlFile.getAbsolutePath());
            config.put("split", "false");
            SqlFileImpTool impTool = new SqlFileImpTool(taskName, getJdbc(DBTypeEnum.pgsql, conn2DB), config);
            doTest(impTool);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        }
    }

    public static void doHHdb(boolean conn2DB, String fileName) {
        try {
            File sqlFile = new File(ClassLoadUtil.getClassDir(DoFileImpNoDbTest.class), fileName);
            Map<String, String> config = new HashMap<>();
            config.put("sqlFile", sqlFile.getAbsolutePath());
            config.put("split", "false");
            SqlFileImpTool impTool = new SqlFileImpTool(taskName, getJdbc(DBTypeEnum.hhdb, conn2DB), config);
            doTest(impTool);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.assertTrue(false);
        }
    }

    /**
     * With connDb false, only the driver class for the dialect is set on a fresh bean. With true,
     * the full bean comes from FrameTestUtil.
     */
    private static JdbcBean getJdbc(DBTypeEnum dbtype, boolean connDb) throws IOException {
        if (!connDb) {
            JdbcBean jdbc = new JdbcBean();
            jdbc.setClazz(DriverUtil.getDriverClass(dbtype));
            return jdbc;
        }
        return FrameTestUtil.getJdbcBean(dbtype);
    }

    private static void doTest(SqlFileImpTool impTool) {
        impTool.start();
        // First wait until the tool leaves PREPARE, then keep sleeping until it reports DONE. The
        // method returns only after both loops end.
        while (impTool.getStatus() == JobStatus.PREPARE) {
            SleepUtil.sleep(1);
        }
        while (impTool.getStatus() != JobStatus.DONE) {
            SleepUtil.sleep(1);
        }
        System.out.println(impTool.getInfo());
        // Success is judged only by the error message: null, empty or whitespace-only passes. Any
        // other text is printed and fails the test.
        if (StringUtils.isBlank(impTool.getErrMsg())) {
            Assert.assertTrue(true);
        } else {
            System.out.println(impTool.getErrMsg());
            Assert.fail();
        }
    }

}
