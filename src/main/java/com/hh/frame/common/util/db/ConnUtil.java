/*
 * Opens JDBC connections from a JdbcBean and applies its schema, using the catalog for
 * MySQL/MariaDB and the schema for other products.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ConnUtil {

	/**
	 * 打开连接; JdbcBean 中有模式时设为连接的默认模式
	 */
	public static Connection getConn(JdbcBean jdbc) throws Exception {
		// Loads the driver class so DriverManager can find it.
		Class.forName(jdbc.getClazz());
		Connection conn = DriverManager.getConnection(jdbc.getDbUrl(), jdbc.getUser(), jdbc.getPassword());
		if (StringUtils.isNotBlank(jdbc.getSchema())) {
			try {
				setCurrentSchema(conn, jdbc.getSchema());
			} catch (SQLException e) {
				// The new connection is closed before rethrowing, so a failed schema switch leaves
				// no connection open.
				close(conn);
				throw e;
			}
		}
		return conn;
	}

	/**
	 * MySQL 切换数据库, 其他数据库切换当前模式
	 */
	public static void setCurrentSchema(Connection conn, String schema) throws SQLException {
		if (isMysql(conn)) {
			conn.setCatalog(schema);
		} else {
			conn.setSchema(schema);
		}
	}

	public static void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// 关闭失败无需处理
		}
	}

	/**
	 * MySQL 和 MariaDB 的"模式"是库(catalog)
	 */
	public static boolean isMysql(Connection conn) throws SQLException {
		// Whole-name, case-insensitive match, e.g. 'MySQL' or 'MariaDB'.
		return conn.getMetaData().getDatabaseProductName().matches("(?i)mysql|mariadb");
	}
}
