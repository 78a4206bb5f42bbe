/*
 * Reads one table's columns into three views keyed by column name, all filled through add: type
 * text in column order, default clauses, and the not-null set. MySQL is read from
 * information_schema.columns; other databases go through JDBC getColumns, with the table name
 * escaped as a search pattern and the type text rebuilt by typeDef. The results describe the table
 * at the moment the constructor runs.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 读取表的列定义; schema 为空时取连接当前的模式(MySQL 为当前库)
 */
public class ColumTool {
	/**
	 * LinkedHashMap keeps the order in which rows arrive, which is ordinal_position on MySQL and
	 * the driver's order elsewhere.
	 */
	private final Map<String, String> defMap = new LinkedHashMap<>();
	private final Set<String> notNullCols = new HashSet<>();
	private final Map<String, String> defaultMap = new HashMap<>();

	public ColumTool(Connection conn, String schema, String table) throws SQLException {
		// scope gives [catalog, schema]: on MySQL only the catalog is set, and it is bound below
		// as table_schema.
		String[] sc = DbMetaUtil.scope(conn, schema);
		if (ConnUtil.isMysql(conn)) {
			// Connector/J 把 tinyint(1) 报为 BIT, 字符串默认值也不带引号, 所以取 information_schema 的原文
			try (PreparedStatement ps = conn.prepareStatement("select column_name, column_type, column_default, is_nullable, extra"
					+ " from information_schema.columns where table_schema = ? and table_name = ? order by ordinal_position")) {
				ps.setString(1, sc[0]);
				ps.setString(2, table);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// An auto_increment column gets "AUTO_INCREMENT" in place of any DEFAULT
						// clause; the backup test expects `id` int(11) AUTO_INCREMENT NOT NULL.
						boolean auto = rs.getString(5).toLowerCase().contains("auto_increment");
						// column_type keeps display widths and lengths such as int(11) or
						// tinyint(1), so no size is rebuilt on this path.
						add(rs.getString(1), rs.getString(2), auto ? "AUTO_INCREMENT" : defaultClause(rs.getString(3)), "NO".equals(rs.getString(4)));
					}
				}
			}
			return;
		}
		// The name is escaped so that table a_b does not also pick up the columns of a table named
		// axb.
		try (ResultSet rs = conn.getMetaData().getColumns(sc[0], sc[1], DbMetaUtil.pattern(conn, table), null)) {
			while (rs.next()) {
				add(rs.getString("COLUMN_NAME"), typeDef(rs), defaultClause(rs.getString("COLUMN_DEF")), rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
			}
		}
	}

	private static String defaultClause(String def) {
		// A null default stays null, so add leaves that column out of defaultMap.
		return def == null ? null : "DEFAULT " + def;
	}

	private void add(String name, String type, String defaultClause, boolean notNull) {
		defMap.put(name, type);
		if (defaultClause != null) {
			defaultMap.put(name, defaultClause);
		}
		if (notNull) {
			notNullCols.add(name);
		}
	}

	/**
	 * Rebuilds a type definition from the getColumns row, adding a size only for character and
	 * decimal types and mapping the serial types to plain integer types.
	 */
	private static String typeDef(ResultSet rs) throws SQLException {
		String type = rs.getString("TYPE_NAME").toLowerCase();
		int size = rs.getInt("COLUMN_SIZE");
		switch (rs.getInt("DATA_TYPE")) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			// A reported length of 0 or Integer.MAX_VALUE is treated as unbounded, so it gives a
			// bare type: varchar(20) when the size is 20, but plain varchar when it is unbounded.
			return size > 0 && size < Integer.MAX_VALUE ? type + "(" + size + ")" : type;
		// For example, a precision of 8 with DECIMAL_DIGITS 2 gives numeric(8,2).
		case Types.DECIMAL:
		case Types.NUMERIC:
			// PostgreSQL 不带精度的 numeric 报为精度 0
			return size > 0 ? type + "(" + size + "," + rs.getInt("DECIMAL_DIGITS") + ")" : type;
		default:
			// PostgreSQL 把默认值为 nextval 的整数列报为 serial, 默认值另外取出
			return type.equals("smallserial") ? "int2" : type.equals("serial") ? "int4" : type.equals("bigserial") ? "int8" : type;
		}
	}

	/**
	 * 列名 -> 类型定义, 按列的顺序, 如 "varchar(20)"、"decimal(8,2)"、"date"
	 */
	public Map<String, String> getDefMap() {
		return defMap;
	}

	public Set<String> getNotNullCols() {
		return notNullCols;
	}

	/**
	 * 列名 -> 默认值子句, 如 "DEFAULT 1"、"AUTO_INCREMENT"; 没有默认值的列不在其中
	 */
	public Map<String, String> getDefaultMap() {
		return defaultMap;
	}
}
