/*
 * Metadata helpers shared across databases: scope turns a schema into the catalog/schema pair that
 * metadata calls expect, names lists the objects of one type in the current scope, and quote and
 * pattern turn a raw name into a quoted identifier or an escaped search pattern.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过 JDBC 元数据读取对象, 各数据库共用
 */
public class DbMetaUtil {

	/**
	 * 元数据查询的 catalog 和 schema 参数; schema 为空或空白时取连接当前的
	 */
	public static String[] scope(Connection conn, String schema) throws SQLException {
		if (ConnUtil.isMysql(conn)) {
			// On MySQL the database is the catalog, so the schema slot stays null.
			return new String[] { StringUtils.isNotBlank(schema) ? schema : conn.getCatalog(), null };
		}
		// A blank schema falls back to getSchema, so calls made with null stay within the
		// connection's current schema.
		return new String[] { null, StringUtils.isNotBlank(schema) ? schema : conn.getSchema() };
	}

	/**
	 * 当前模式中某类对象(TABLE、VIEW、SEQUENCE)的名称, 不支持该类时为空
	 */
	public static List<String> names(Connection conn, String type) throws SQLException {
		List<String> names = new ArrayList<>();
		if (ConnUtil.isMysql(conn)) {
			// Connector/J 把 MariaDB 的序列同时列为表和视图, 所以按 information_schema 的类型取
			try (PreparedStatement ps = conn.prepareStatement("select table_name from information_schema.tables where table_schema = ? and table_type = ?")) {
				ps.setString(1, conn.getCatalog());
				// information_schema calls tables "BASE TABLE"; VIEW and SEQUENCE are passed
				// through as they are.
				ps.setString(2, type.equals("TABLE") ? "BASE TABLE" : type);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						names.add(rs.getString(1));
					}
				}
			}
			return names;
		}
		DatabaseMetaData md = conn.getMetaData();
		boolean known = false;
		// The type must appear among the driver's table types, compared exactly after trimming;
		// otherwise the method returns an empty list instead of calling getTables with a type the
		// driver does not know.
		try (ResultSet rs = md.getTableTypes()) {
			while (rs.next()) {
				known |= type.equals(rs.getString(1).trim());
			}
		}
		if (!known) {
			return names;
		}
		String[] sc = scope(conn, null);
		try (ResultSet rs = md.getTables(sc[0], sc[1], "%", new String[] { type })) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		return names;
	}

	public static String quote(Connection conn, String name) throws SQLException {
		String q = conn.getMetaData().getIdentifierQuoteString().trim();
		// Doubles any embedded quote character: with the quote " the name a"b becomes "a""b".
		return q + name.replace(q, q + q) + q;
	}

	/**
	 * 把名称转成元数据查询的匹配模式, 转义其中的 _ 和 %
	 */
	public static String pattern(Connection conn, String name) throws SQLException {
		String esc = conn.getMetaData().getSearchStringEscape();
		// The escape character itself is escaped first, so the escapes added for _ and % are not
		// doubled; with \ as the escape, a_b becomes a\_b.
		return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
	}
}
