/*
 * Feeds in-memory scripts to each dialect's importer, collects what getSql returns and compares it
 * with the expected statements. Some tests also check ParserUtil.trim. split sets the importer's
 * reader and current line fields directly.
 */
package com.hh.frame.dbtask.sql_file_imp;

import static org.junit.Assert.assertEquals;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.parser.ParserUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * 各数据库脚本的拆分规则, 按 AbsSqlImp.run 的方式逐条读取
 */
public class SqlSplitTest {

	private static List<String> split(AbsSqlImp imp, String text) throws Exception {
		imp.reader = new BufferedReader(new StringReader(text));
		// SplitSqlImp starts from an empty current line; every other importer starts with the
		// first line already read.
		imp.line = imp instanceof SplitSqlImp ? "" : imp.reader.readLine();
		List<String> sqls = new ArrayList<>();
		String sql;
		// The current line is trimmed before each getSql call, and the loop stops when lines run
		// out or getSql returns null. The middle test is always true and serves only to trim.
		// Blank statements are dropped.
		while (imp.line != null && (imp.line = imp.line.trim()) != null && (sql = imp.getSql()) != null) {
			if (!sql.trim().isEmpty())
				sqls.add(sql.trim());
		}
		return sqls;
	}

	@Test
	public void oraclePlsqlEndsAtSlashLine() throws Exception {
		// The prompt and set lines are expected to vanish. The slash line ends the block, and its
		// inner semicolons are kept.
		List<String> sqls = split(new OraSqlImp(new JdbcBean(), null, null),
				"prompt 建表\nset echo off\nCREATE OR REPLACE\nPROCEDURE p IS\nBEGIN\n  NULL;\nEND;\n/\nselect 1\n  from dual;\n");
		assertEquals(Arrays.asList("CREATE OR REPLACE\nPROCEDURE p IS\nBEGIN\n  NULL;\nEND;", "select 1\n  from dual;"), sqls);
		assertEquals("CREATE OR REPLACE\nPROCEDURE p IS\nBEGIN\n  NULL;\nEND;", ParserUtil.trim(DBTypeEnum.oracle, sqls.get(0)));
		// trim keeps a block's closing END; but drops the final semicolon of a plain query.
		assertEquals("select 1\n  from dual", ParserUtil.trim(DBTypeEnum.oracle, sqls.get(1)));
	}

	@Test
	public void mysqlDelimiterChange() throws Exception {
		List<String> sqls = split(new MysqlImp(new JdbcBean(), null, null),
				"/*!40101 SET NAMES utf8 */;\nDELIMITER ;;\nCREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND ;;\nDELIMITER ;\n/* c */\nSELECT\n2; \nSELECT 3;\n");
		assertEquals(Arrays.asList("/*!40101 SET NAMES utf8 */;", "CREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND ;;", "SELECT\n2;", "SELECT 3;"), sqls);
		assertEquals("CREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND", ParserUtil.trim(DBTypeEnum.mysql, sqls.get(1)));
		assertEquals("END", ParserUtil.trim(DBTypeEnum.mysql, "END $$"));
	}

	@Test
	public void pgFunctionBodyDropAndCopyBlock() throws Exception {
		List<String> sqls = split(new PgSqlImp(new JdbcBean(), null, null),
				"SET x = 0;\nCOPY public.t (a, b) FROM stdin;\n1\tx;\n\\.\nDROP FUNCTION IF EXISTS public.f(integer);\nDROP FUNCTION IF EXISTS \"public\".\"g(int4)\";\n"
						+ "CREATE FUNCTION public.f(i integer) RETURNS integer\n    AS $$\nBEGIN\n  RETURN i;\nEND;\n$$;\n");
		// The COPY data runs up to the \. line as one statement. The quoted name "g(int4)" comes
		// back as "g"(int4). The $$ body keeps its inner semicolons.
		assertEquals(Arrays.asList("SET x = 0;", "COPY public.t (a, b) FROM stdin;\n1\tx;\n\\.", "DROP FUNCTION IF EXISTS public.f(integer);",
				"DROP FUNCTION IF EXISTS \"public\".\"g\"(int4);",
				"CREATE FUNCTION public.f(i integer) RETURNS integer\n    AS $$\nBEGIN\n  RETURN i;\nEND;\n$$;"), sqls);
	}

	@Test
	public void sqlserverGoBatches() throws Exception {
		// GO lines end a batch in either case and with leading spaces, and are left out of the
		// statement, as is the -- comment.
		assertEquals(Arrays.asList("select 1", "insert into t\nvalues (1)"),
				split(new SqlServerSqlImp(new JdbcBean(), null, null), "-- c\nselect 1\nGO\ninsert into t\nvalues (1)\n go\n"));
	}

	@Test
	public void splitModeOnSeparator() throws Exception {
		SplitSqlImp imp = new SplitSqlImp(new JdbcBean(), null, null);
		imp.setSpliter("\r\n/\r\n");
		// Only the exact separator splits the text, so b\r\n/c; stays whole because its slash line
		// is not followed by CRLF. A text with no separator yields one statement.
		assertEquals(Arrays.asList("a;", "b\r\n/c;"), split(imp, "a;\r\n/\r\nb\r\n/c;\r\n/\r\n"));
		assertEquals(Arrays.asList("x"), split(new SplitSqlImp(new JdbcBean(), null, null), "x"));
	}
}
