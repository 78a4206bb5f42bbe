/*
 * Maps each database type to its JDBC driver class and back, and picks the SQL mode of an
 * OceanBase account from its tenant name.
 */
package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库类型与 JDBC 驱动类之间的对应
 */
public class DriverUtil {

	public static String getDriverClass(DBTypeEnum dbType) {
		switch (dbType) {
		case oracle:
			return "oracle.jdbc.OracleDriver";
		case hhdb:
			return "org.hhdbsql.Driver";
		case pgsql:
			return "org.postgresql.Driver";
		case mysql:
			return "com.mysql.cj.jdbc.Driver";
		case db2:
			return "com.ibm.db2.jcc.DB2Driver";
		case hive:
			return "org.apache.hive.jdbc.HiveDriver";
		case sqlserver:
			return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		case oscar:
			return "com.oscar.Driver";
		case dm:
			return "dm.jdbc.driver.DmDriver";
		case kingbase:
			return "com.kingbase8.Driver";
		case informix:
			return "com.informix.jdbc.IfxDriver";
		case cirrodata:
			return "com.cirrodata.jdbc.Driver";
		// oceanbase is the only constant left for this branch.
		default:
			return "com.oceanbase.jdbc.Driver";
		}
	}

	/**
	 * 按驱动类判断数据库类型, 未知的驱动返回 null
	 */
	public static DBTypeEnum getDbType(JdbcBean jdbc) {
		// Returns the first type whose driver class equals the bean's class exactly; a null class
		// matches none.
		for (DBTypeEnum type : DBTypeEnum.values()) {
			if (getDriverClass(type).equals(jdbc.getClazz())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * OceanBase 用户名形如 user@tenant#cluster: 租户名以 ora 开头(不分大小写)的按 oracle 模式, 其余按 mysql 模式
	 */
	public static DBTypeEnum getOceanBaseMode(String user) {
		// E.g. 'scott@ora_t#c1' gives tenant ora_t and oracle mode, 'root@sys' gives sys and mysql
		// mode; with no @ the tenant is empty and mysql mode is chosen.
		String tenant = StringUtils.substringBefore(StringUtils.substringAfter(user, "@"), "#");
		return StringUtils.startsWithIgnoreCase(tenant, "ora") ? DBTypeEnum.oracle : DBTypeEnum.mysql;
	}
}
