/*
 * Generates TPC-C style CSV files for two warehouses, at most ten lines per file. It checks row
 * counts per table, the link between an order and its customer, the district endings, and how null
 * is written for PostgreSQL and MySQL.
 */
package com.hh.frame.dbtask;

import static org.junit.Assert.assertEquals;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class GenTestDataTaskTest {

	private static File gen(DBTypeEnum type) {
		JdbcBean jdbc = new JdbcBean();
		jdbc.setClazz(DriverUtil.getDriverClass(type));
		Map<String, String> config = new HashMap<>();
		config.put("whNum", "2");
		config.put("lineNum", "25");
		config.put("maxLinePerFile", "10");
		config.put("threadNum", "3");
		config.put("dirPath", "target/tpcc_" + type);
		TaskRunner.runToEnd(new GenTestDataTask("tpcc", jdbc, config));
		return new File(config.get("dirPath"));
	}

	private static List<String> lines(File dir, String table) throws Exception {
		List<String> lines = new ArrayList<>();
		// Walks the files named table_w_k.csv. k rises until a file is missing; then w moves on
		// and k is reset to 0 so that k++ makes it 1. The loop ends when a warehouse has no _1
		// file. Example: warehouse_1_1, then warehouse_1_2 is missing, so the next file is
		// warehouse_2_1.
		for (int w = 1, k = 1; new File(dir, table + "_" + w + "_1.csv").exists(); k++) {
			File f = new File(dir, table + "_" + w + "_" + k + ".csv");
			if (!f.exists()) {
				w++;
				k = 0;
				continue;
			}
			assertEquals(true, FileUtils.readLines(f, StandardCharsets.UTF_8).size() <= 10);
			lines.addAll(FileUtils.readLines(f, StandardCharsets.UTF_8));
		}
		return lines;
	}

	@Test
	public void countsKeysAndNullsPerDatabase() throws Exception {
		File dir = gen(DBTypeEnum.pgsql);
		// The expected counts are 2 warehouses, 20 districts, 25 items and 50 rows in each
		// per-warehouse table, which is 2 × 25.
		int[] counts = { 2, 20, 50, 50, 50, 50, 50, 25, 50 };
		String[] tables = { "warehouse", "district", "customer", "history", "new_order", "orders", "order_line", "item", "stock" };
		for (int i = 0; i < tables.length; i++) {
			assertEquals(tables[i], counts[i], lines(dir, tables[i]).size());
		}
		String order = lines(dir, "orders").get(24);
		String customer = lines(dir, "customer").get(24);
		assertEquals(order.split(",")[3] + order.split(",")[1], customer.split(",")[0] + customer.split(",")[1]);
		assertEquals(true, order.endsWith(",,1,1"));
		assertEquals(true, lines(dir, "district").get(0).endsWith(",4") && lines(dir, "district").get(9).endsWith(",3"));
		// Here the generation runs for MySQL, where the null column must appear as \N instead of
		// the empty field checked for PostgreSQL.
		assertEquals(true, lines(gen(DBTypeEnum.mysql), "orders").get(0).endsWith(",\\N,1,1"));
	}
}
