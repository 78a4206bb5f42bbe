package com.hh.frame.dbobj2;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 读取表的列定义; schema 为空时取连接当前的模式(MySQL 为当前库)
 */
public class ColumTool {
	private final Map<String, String> defMap = new LinkedHashMap<>();
	private final Set<String> notNullCols = new HashSet<>();

	public ColumTool(Connection conn, String schema, String table) throws SQLException {
		String[] sc = DbMetaUtil.scope(conn, schema);
		try (ResultSet rs = conn.getMetaData().getColumns(sc[0], sc[1], DbMetaUtil.pattern(conn, table), null)) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				defMap.put(name, typeDef(rs));
				if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls) {
					notNullCols.add(name);
				}
			}
		}
	}

	private static String typeDef(ResultSet rs) throws SQLException {
		String type = rs.getString("TYPE_NAME").toLowerCase();
		int size = rs.getInt("COLUMN_SIZE");
		switch (rs.getInt("DATA_TYPE")) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return size > 0 && size < Integer.MAX_VALUE ? type + "(" + size + ")" : type;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return type + "(" + size + "," + rs.getInt("DECIMAL_DIGITS") + ")";
		default:
			return type;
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
}
