/*
 * Splits a PostgreSQL-style script and chooses, per statement, the terminator kept in endStr. Most
 * statements end with ';', and COPY data ends with a line ending in '\.'. For CREATE FUNCTION the
 * dollar-quoted body is gathered first, so semicolons inside it do not end the statement.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

class PgSqlImp extends AbsSqlImp {
	private String endStr = "";

	public PgSqlImp(JdbcBean jdbc, File file, String encoding) throws Exception {
		super(jdbc, file, encoding);
	}

	@Override
	public String getSql() throws IOException {
		skipLine();
		if (line == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();

		if (divideSql(sb)) {
			sb.append(read2DelimiterLine(endStr));
		} else {
			sb.append(read2DelimiterEnd(endStr));
		}
		return sb.toString();
	}

	@Override
	void skipLine() throws IOException {
		if (line == null) {
			return;
		}
		while (super.isSkipLine()) {
			super.skipLine();
		}
	}

	private Boolean containAnyWord(StringBuilder sb, String... strs) throws IOException {
		String[] array = StringUtils.split(line);
		for (String s : array) {
			for (String str : strs) {
				if (str.equalsIgnoreCase(s) && str.equals("function")) {
					while (line != null) {
						if (line.contains("$")) {
							// The tag runs from the first to the last '$' on the opening line,
							// e.g. 'AS $body$' gives '$body$'. Lines are appended until one
							// contains the tag again, and that closing line is left in line for
							// read2DelimiterEnd(';') to finish.
							String quoteTag = line.substring(line.indexOf("$"), line.lastIndexOf("$") + 1);
							
							sb.append(line).append('\n');
							line = reader.readLine();
							
							while (line != null) {
								if (line.contains(quoteTag)) {
									endStr = ";";
									return false;
									
								}
								
								sb.append(line).append('\n');
								line = reader.readLine();
							}
							return null;
						}
						
						sb.append(line).append('\n');
						line = reader.readLine();
					}
					return null;
				}
			}
		}
		endStr = ";";
		return false;
	}

	/**
	 * 切割pgsql中的函数
	 * 
	 * @param sb
	 * @return
	 * @throws IOException
	 */
	private Boolean divideSql(StringBuilder sb) throws IOException {
		if (line == null) {
			return null;
		}
		if (StringUtils.startsWithIgnoreCase(line.trim(), "create")) {
			if (StringUtils.deleteWhitespace(line).equalsIgnoreCase(StringUtils.deleteWhitespace("CREATE OR REPLACE"))) {
				// 精确定位到单词查找
				sb.append(line).append('\n');
				line = reader.readLine();
			}
			return containAnyWord(sb, "function");
		} else if (StringUtils.startsWithIgnoreCase(line, "DROP") && line.toUpperCase().contains("FUNCTION")) {
			// 查找是否需要加"
			String[] s = line.split("\\(");
			// Moves a closing quote from inside the parentheses to before them, e.g. 'DROP
			// FUNCTION "f(a int)"' becomes 'DROP FUNCTION "f"(a int)'.
			if (!s[0].endsWith("\"") && s.length > 1 && s[1].contains("\"")) {
				String[] st = s[1].split("\"", 2);
				line = s[0] + "\"(" + st[0] + st[1];
			}
			endStr = ";";
		} else if (StringUtils.startsWithIgnoreCase(line, "COPY")) {
			// COPY reads through the '\.' end-of-data line, so exeCopy gets the command and its
			// rows as one text.
			endStr = "\\.";
		}else {
			endStr = ";";
		}

		return false;
	}

}
