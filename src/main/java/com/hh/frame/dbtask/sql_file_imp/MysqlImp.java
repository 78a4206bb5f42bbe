/*
 * Splits a MySQL-style script into statements and honours DELIMITER lines that change the
 * terminator. getSql skips comment and blank lines, stores any new delimiter found on a DELIMITER
 * line, then divideSql gathers lines until one ends with the current delimiter. Block comments are
 * tracked across lines through the isComment flag.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MysqlImp extends AbsSqlImp {
	private String customDelimiter = ";";

	public MysqlImp(JdbcBean jdbcBean, File sqlFile, String encoding) throws Exception {
		super(jdbcBean, sqlFile, encoding);
	}

	@Override
	String getSql() throws IOException {
		skipLine();
		if (line == null) {
			return null;
		}
		// A DELIMITER line yields an empty statement: updateDelimiter stores the new terminator,
		// and divideSql consumes the line and returns "", which run skips. E.g. 'DELIMITER $$'
		// switches to '$$' until 'DELIMITER ;'.
		updateDelimiter();
		return divideSql();
	}

	/**
	 * 返回一个完整的sql，遇到delimiter行或以当前分隔符结尾的行时结束，
	 * 读到文件末尾仍未结束则返回null
	 *
	 * @return
	 * @throws IOException
	 */
	private String divideSql() throws IOException {
		StringBuilder sql = new StringBuilder();
		while (line != null) {
			skipLine();
			if (line == null) {
				break;
			}
			if (containAnyWord("delimiter")) {
				line = reader.readLine();
				return sql.toString();
			}

			// The ending line is appended without a newline, so the delimiter stays in the text.
			if (line.trim().toLowerCase().endsWith(customDelimiter)) {
				sql.append(line);
				line = reader.readLine();
				return sql.toString();
			}

			sql.append(line).append("\n");
			line = reader.readLine();
		}
		return null;
	}

	/**
	 * 当前行是否包含word,精确定位到单词
	 *
	 * @param strArr
	 * @return
	 */
	private boolean containAnyWord(String... strArr) {
		// Splits the lowercased line on whitespace, so only a whole token matches.
		List<String> wordList = Arrays.asList(StringUtils.split(line.toLowerCase()));
		for (String s : strArr) {
			if (wordList.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 跳过空行与注释
	 *
	 * @throws IOException
	 */
	@Override
	void skipLine() throws IOException {
		if (line == null) {
			return;
		}
		while (isSkipLine()) {
			line = reader.readLine();
			if (line == null) {
				break;
			}
		}
	}

	/**
	 * True while inside a multi-line block comment; the value persists between isSkipLine calls.
	 */
	private boolean isComment = false;

	/**
	 * 需要跳过的行有以下：
	 * <p>
	 * 1.-- 开头的行
	 * 2./* 开头或 结尾的行
	 * 3.空行
	 *
	 * @return
	 */
	@Override
	boolean isSkipLine() {
		if (line == null) {
			return false;
		}

		if (line.length() == 0) {
			return true;
		}

		//兼容特殊格式的
		// /*!40101 SET NAMES utf8 */;
		Pattern pattern = Pattern.compile("/\\*!" + "[\\d]+");
		Matcher matcher = pattern.matcher(line);

		if (line.trim().startsWith("/*") && !matcher.find()) {
			//注释的开头不包含/*!502178这种特殊注释
			isComment = !line.contains("*/");
			return true;
		}
		if (line.contains("*/") && isComment) {
			isComment = false;
			return true;
		}

		if (isComment) {
			return true;
		}

		return line.startsWith("--");
	}

	private void updateDelimiter() {
		if (line.toLowerCase().startsWith("delimiter")) {
			// Takes the word after the keyword: "delimiter  $$" gives "$$"; a bare "delimiter" keeps
			// the current one.
			String[] words = StringUtils.split(line);
			if (words.length > 1) {
				customDelimiter = words[1];
			}
		}
	}

}
