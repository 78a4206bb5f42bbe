/*
 * Sends a list of statements as one JDBC batch on a statement the method closes itself.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class SqlExeUtil {

	/**
	 * 将多条语句作为一个批次执行, 不提交
	 */
	public static void batchExecute(Connection conn, List<String> sqls) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			for (String sql : sqls) {
				stmt.addBatch(sql);
			}
			// Commit or rollback is left to the caller.
			stmt.executeBatch();
		}
	}
}
