/*
 * copyIn passes straight to the PostgreSQL CopyManager and returns its row count.
 */
package org.hhdbsql.copy;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.hhdbsql.core.BaseConnection;

/**
 * 替身: hhdb 的 COPY 接口, 转交给底层 PostgreSQL 连接的 CopyManager.
 */
public class CopyManager {
	private final org.postgresql.copy.CopyManager pgCopy;

	public CopyManager(BaseConnection conn) throws SQLException {
		pgCopy = new org.postgresql.copy.CopyManager(conn.unwrap(org.postgresql.core.BaseConnection.class));
	}

	public long copyIn(String sql, InputStream in) throws SQLException, IOException {
		return pgCopy.copyIn(sql, in);
	}
}
