/*
 * Plain holder of connection settings read by ConnUtil.getConn(); a blank schema keeps the
 * driver's default.
 */
package com.hh.frame.common.base;

/**
 * 数据库连接信息: 驱动类、URL、用户、密码和默认模式(可为空)
 */
public class JdbcBean {
	/**
	 * Driver class name; DriverUtil.getDbType() derives the database type from it by exact match.
	 */
	private String clazz;
	private String dbUrl;
	private String user;
	private String password;
	private String schema;

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
