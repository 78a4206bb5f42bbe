/*
 * Registers itself on load. connect returns null for other URLs and otherwise proxies a PostgreSQL
 * connection, rethrowing that driver's own exceptions.
 */
package org.hhdbsql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.hhdbsql.core.BaseConnection;

/**
 * 替身: hhdb 的 JDBC 驱动. hhdb 是兼容 PostgreSQL 的服务器, 在此无法获得; 本驱动把 jdbc:hhdb: 换成
 * jdbc:postgresql: 交给 PostgreSQL 驱动和服务器, 返回的连接实现 org.hhdbsql.core.BaseConnection.
 */
public class Driver implements java.sql.Driver {
	private static final String PREFIX = "jdbc:hhdb:";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection pgConn = new org.postgresql.Driver().connect("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(BaseConnection.class.getClassLoader(), new Class<?>[] { BaseConnection.class },
				(proxy, method, args) -> {
					try {
						return method.invoke(pgConn, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
