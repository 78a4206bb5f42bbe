/*
 * Runs the same per-dialect SQL file imports without a live database: every test passes false, so
 * TestUtil gives the import tool a JdbcBean holding only the driver class. split_test also imports
 * a PostgreSQL file with statement splitting switched on.
 */
package com.hh.frame.dbtask.sql_file_imp.test;

import org.junit.Test;

/**
 * 执行sql导入测试,不需要连数据库
 */
public class DoFileImpNoDbTest {

    @Test
    public void t1_sqlserver() {
        TestUtil.doSqlserver(false);
    }

    @Test
    public void t1_Oracle() {
        TestUtil.doOracle(false);
    }

    @Test
    public void t1_mysql_dump() {
        TestUtil.doMysql(false, "mysql_dump.sql");
    }

    @Test
    public void t1_mysql_navicat() {
        TestUtil.doMysql(false, "mysql_navicat.sql");
    }

    @Test
    public void t1_pg_navicat() {
        TestUtil.doPg(false, "pgsql_navicat.sql");
    }

    @Test
    public void t1_pg() {
        TestUtil.doPg(false, "pgsql.sql");
    }

    @Test
    public void t1_hhdb() {
        TestUtil.doHHdb(false, "hhdb.sql");
    }

    @Test
    public void split_test() {
        // The separator is a slash alone on its own line with CRLF line endings, so statements in
        // split_pg.sql are expected to be separated that way.
        TestUtil.doSplit(false, "split_pg.sql", "\r\n/\r\n");
    }

}
