/*
 * Splits an Oracle-style script. Blocks that create a type, function, procedure, package or
 * trigger run until a line holding only '/'; every other statement runs until a line ending in
 * ';'. Lines starting with 'set ', 'prompt' or 'spool' are dropped, along with comments and blank
 * lines.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

class OraSqlImp extends AbsSqlImp {

	public OraSqlImp(JdbcBean jdbc, File file, String encoding) throws Exception {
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
			sb.append(read2DelimiterLine("/"));
		} else {
			sb.append(read2DelimiterEnd(";"));
		}
		return sb.toString();
	}

	@Override
	void skipLine() throws IOException {
		if (line == null) {
			return;
		}

		while (super.isSkipLine() || startWithAny("set ", "prompt", "spool")) {
			if (startWithAny("set ", "prompt", "spool")) {
				line = reader.readLine();
				continue;
			}
			super.skipLine();
		}

	}

	private boolean startWithAny(String... strs) {
		if (line == null) {
			return false;
		}
		for (String str : strs) {
			if (line.toLowerCase().startsWith(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches a whole token of the whitespace-split line, ignoring case.
	 */
	private boolean containAnyWord(String... strs) {
		String[] array = StringUtils.split(line);
		for (String s : array) {
			for (String str : strs) {
				if (str.equalsIgnoreCase(s)) {
					return true;
				}
			}
		}
		return false;
	}

	private Boolean divideSql(StringBuilder sb) throws IOException {
		if (line == null) {
			return null;
		}

		// Only a CREATE line can open a block. The keywords are normally looked for on that same
		// line, e.g. 'CREATE OR REPLACE PROCEDURE p IS'. A line holding only 'CREATE OR REPLACE'
		// is appended instead, and the keywords are looked for on the next line.
		if (!StringUtils.startsWithIgnoreCase(line.trim(), "create")) {
			return false;
		}

		// 去掉所有空格，是否含有 CREATE OR REPLACE
		if (StringUtils.deleteWhitespace(line).equalsIgnoreCase(StringUtils.deleteWhitespace("CREATE OR REPLACE"))) {
			// 精确定位到单词查找
			sb.append(line).append('\n');
			line = reader.readLine();
			if (containAnyWord("type", "function", "procedure", "package", "trigger")) {
				return true;
			}

			return false;
		} else {
			if (containAnyWord("type", "function", "procedure", "package", "trigger")) {
				return true;
			}
			return false;
		}
	}

}
