/*
 * Checks, with no database, how each export tool writes literals and how masking behaves. Each
 * tool is built with an empty select and a directory under target.
 */
package com.hh.frame.dbmg.exp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.sql.Types;

import org.junit.Test;

public class ExpDataRuleTest {
	private static final File DIR = new File("target/none");

	@Test
	public void literalsPerDatabase() throws Exception {
		// The insert-template constructor with "" is used here only to get a tool whose toLiteral
		// can be called.
		AbsExpData pg = new PgExpDataTool("", DIR, 1, "");
		assertEquals("NULL", pg.toLiteral(null, Types.VARCHAR));
		// Numeric types are written bare, with no quotes.
		assertEquals("-1.50", pg.toLiteral("-1.50", Types.DECIMAL));
		assertEquals("'O''Brien \\x'", pg.toLiteral("O'Brien \\x", Types.VARCHAR));
		// With CR or LF present, the output switches to E'...' and the backslash is doubled.
		assertEquals("E'\\\\;\\r\\n'", pg.toLiteral("\\;\r\n", Types.VARCHAR));
		assertEquals("';' || CHR(13) || '' || CHR(10) || ''", new OraExpDataTool("", DIR, 1, "").toLiteral(";\r\n", Types.VARCHAR));
		// PgExpDataTool does not override timestamps, so this TIMESTAMP '...' form comes from
		// AbsExpData.
		assertEquals("TIMESTAMP '2020-01-02 10:11:12.0'", pg.toLiteral("2020-01-02 10:11:12.0", Types.TIMESTAMP));
		assertEquals("'a\\\\b\\n''c'", new MysqlExpDataTool("", DIR, 1, "").toLiteral("a\\b\n'c", Types.VARCHAR));
		assertEquals("TO_DATE('2020-01-02', 'YYYY-MM-DD')", new DmExpDataTool("", DIR, 1, "").toLiteral("2020-01-02", Types.DATE));
		// SQL Server writes dates as plain quoted strings, while the Dm tool inherits TO_DATE.
		assertEquals("'2020-01-02'", new SqlServerExpDataTool("", DIR, 1, "").toLiteral("2020-01-02", Types.DATE));
	}

	@Test
	public void maskKeepsHeadTailAndKindAndRepeatsForOneSeed() throws Exception {
		AbsExpData exp = new PgExpDataTool("", DIR, 1, ExpEnum.csv);
		// The seed is 7; the same seed has to reproduce the same output.
		exp.setMaskRule(null, 7);
		// Keeps 2 leading characters and 1 trailing character and replaces the rest.
		String masked = exp.mask("13800-ABc张x9", 2, 1);
		assertEquals(masked, exp.mask("13800-ABc张x9", 2, 1));
		assertNotEquals("13800-ABc张x9", masked);
		// The length stays 12 and only characters 2 through 10 change.
		assertEquals(masked, "13" + masked.substring(2, 11) + "9");
		// Digits stay digits, - stays, upper and lower case are kept, and the CJK character
		// becomes a lowercase letter.
		assertEquals(true, masked.matches("13\\d{3}-[A-Z]{2}[a-z]{3}9"));
		// A different seed must produce a different mask.
		exp.setMaskRule(null, 8);
		assertNotEquals(masked, exp.mask("13800-ABc张x9", 2, 1));
	}
}
