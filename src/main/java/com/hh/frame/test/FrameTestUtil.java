/*
 * Builds a JdbcBean for a database type from test_db.properties, loaded from the classpath next to
 * this class. The keys are prefixed with the enum name, for example pgsql.url. A type with no url
 * throws IOException, so tests for an unconfigured database fail before any connection is tried.
 */
package com.hh.frame.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 测试数据库的连接, 读自同目录的 test_db.properties: 类型名.url / .user / .password / .schema
 */
public class FrameTestUtil {

	public static JdbcBean getJdbcBean(DBTypeEnum dbType) throws IOException {
		Properties prop = new Properties();
		try (InputStream in = FrameTestUtil.class.getResourceAsStream("test_db.properties")) {
			prop.load(in);
		}
		String key = dbType.name();
		if (prop.getProperty(key + ".url") == null) {
			throw new IOException("未配置测试数据库:" + key);
		}
		JdbcBean jdbc = new JdbcBean();
		// The driver class comes from DriverUtil by type, not from the properties file.
		jdbc.setClazz(DriverUtil.getDriverClass(dbType));
		jdbc.setDbUrl(prop.getProperty(key + ".url"));
		jdbc.setUser(prop.getProperty(key + ".user"));
		jdbc.setPassword(prop.getProperty(key + ".password"));
		// A missing schema key leaves the schema null.
		jdbc.setSchema(prop.getProperty(key + ".schema"));
		return jdbc;
	}
}
