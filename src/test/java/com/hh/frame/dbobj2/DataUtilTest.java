/*
 * Generates 200 rows from one template and checks that each value fits its column's type and size,
 * that names are matched without regard to case, that Oracle dates use TO_DATE, and that an
 * unknown variable raises IOException naming the placeholder.
 */
package com.hh.frame.dbobj2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DataUtilTest {

	@Test
	public void valuesFitTheirColumns() throws IOException {
		Map<String, String> def = new LinkedHashMap<>();
		def.put("ID", "smallint");
		def.put("amount", "decimal(3,1)");
		def.put("code", "varchar(2)");
		def.put("born", "date");
		// ${ __N } becomes 7 before getInsertSql runs, and ${id} and ${AMOUNT} find ID and amount
		// despite the different case.
		String vm = DataUtil.setVmNumValue("values(${ __N },${id},${AMOUNT},${code},${born})", 7);
		for (int i = 0; i < 200; i++) {
			String sql = DataUtil.getInsertSql(DBTypeEnum.mysql, def, vm);
			// decimal(3,1) allows at most two digits before the point, and varchar(2) allows one
			// or two word characters.
			assertTrue(sql, sql.matches("values\\(7,\\d{1,5},\\d{1,2}\\.\\d,'\\w{1,2}','\\d{4}-\\d\\d-\\d\\d'\\)"));
			// Split field 1 is the smallint value, which must stay below 32768.
			assertTrue(sql, Integer.parseInt(sql.split(",")[1]) < 32768);
		}
		assertTrue(DataUtil.getInsertSql(DBTypeEnum.oracle, def, "${born}").matches("TO_DATE\\('\\d{4}-\\d\\d-\\d\\d', 'YYYY-MM-DD'\\)"));
		try {
			DataUtil.getInsertSql(DBTypeEnum.mysql, def, "${nosuch}");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("${nosuch}"));
		}
	}
}
