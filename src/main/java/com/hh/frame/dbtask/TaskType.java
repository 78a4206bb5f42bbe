/*
 * Kinds of database task; the tasks shown pass theirs to the DbTask constructor.
 */
package com.hh.frame.dbtask;

public enum TaskType {
    BACKUP, RESTORE, CLEAN, SQL_FILE,
    EXP_QUERY_AS_INSERT, EXP_QUERY_AS_XLS,
    GEN_TAB_DATA, GEN_TEST_DATA, GEN_TPCC_DATA,
    DBOBJ_SEARCH,
    ;
}
