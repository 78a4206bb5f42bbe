/*
 * Database types, recognised from the driver class by DriverUtil.
 */
package com.hh.frame.common.base;

/**
 * 支持的数据库类型, 名称也用于提示信息和文件名(如 oracle.sql)
 */
public enum DBTypeEnum {
	oracle, hhdb, pgsql, mysql, db2, hive, sqlserver, oscar, dm, kingbase, informix, cirrodata, oceanbase
}
