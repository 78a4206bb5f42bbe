/*
 * Makes one split SQL statement runnable through JDBC by trimming it and removing trailing
 * terminators, but Oracle PL/SQL blocks keep their final semicolon.
 */
package com.hh.frame.parser;

import com.hh.frame.common.base.DBTypeEnum;

import java.util.regex.Pattern;

public class ParserUtil {
	/**
	 * Case-insensitive and dot-all: the whole trimmed text must start with create [or replace]
	 * [editionable|noneditionable] type, function, procedure, package or trigger, or with begin or
	 * declare.
	 */
	private static final Pattern ORA_PLSQL = Pattern.compile(
			"(?is)(create\\s+(or\\s+replace\\s+)?(editionable\\s+|noneditionable\\s+)?(type|function|procedure|package|trigger)|begin|declare)\\b.*");

	/**
	 * 把拆分出的一条语句变成 JDBC 可执行的形式: 去掉首尾空白和结尾的分号(如 DELIMITER ;; 后的 ";;"),
	 * MySQL 还去掉常用分隔符 "$$" 和 "//", 但 Oracle 的 PL/SQL 块保留结尾的 ";"
	 */
	public static String trim(DBTypeEnum dbType, String sql) {
		String s = sql.trim();
		if (dbType == DBTypeEnum.oracle && ORA_PLSQL.matcher(s).matches()) {
			return s;
		}
		// The loop removes stacked terminators: "x ;;" and, on MySQL, "x $$" both become x, while
		// on other databases a trailing // is kept.
		while (s.endsWith(";") || dbType == DBTypeEnum.mysql && (s.endsWith("$$") || s.endsWith("//"))) {
			s = s.substring(0, s.length() - (s.endsWith(";") ? 1 : 2)).trim();
		}
		return s;
	}
}
