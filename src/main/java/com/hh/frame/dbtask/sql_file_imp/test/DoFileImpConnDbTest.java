/*
 * Runs each dialect's SQL file import against a real database: every test passes true to the
 * TestUtil helpers, so the import tool is built with a full connection bean from FrameTestUtil
 * instead of a bean holding only a driver class.
 */
package com.hh.frame.dbtask.sql_file_imp.test;

import org.junit.Test;

/**
 * 执行sql导入测试
 */
public class DoFileImpConnDbTest {

    @Test
    public void t1_sqlserver() {
        TestUtil.doSqlserver(true);
    }

    @Test
    public void t1_Oracle() {
        TestUtil.doOracle(true);
    }

    @Test
    public void t1_mysql_navicat() {
        TestUtil.doMysql(true, "mysql_navicat.sql");
    }

    @Test
    public void t1_mysql_dump() {
        TestUtil.doMysql(true, "mysql_dump.sql");
    }

    @Test
    public void t1_pg_navicat() {
        TestUtil.doPg(true, "pgsql_navicat.sql");
    }

    @Test
    public void t1_pg() {
        TestUtil.doPg(true, "pgsql.sql");
    }

    @Test
    public void t1_hhdb() {
        TestUtil.doHHdb(true, "hhdb.sql");
    }

}
