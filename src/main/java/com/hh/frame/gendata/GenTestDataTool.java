/*
 * Writes TPC-C style csv files on background threads. doGen queues one unit per (table,
 * warehouse), with item only for warehouse 1, and starts up to threadNum threads that take units
 * until the queue is empty or setStop is called. The last thread to exit calls finish, which sets
 * endDate and end. genUnit writes rows built by row and join, starting a new numbered file every
 * maxLinePerFile rows. startingCsv holds the open files with their row counts and endCsv the
 * closed ones, and the getInfo methods report both to a caller that polls end(). The setters are
 * read when doGen runs, so they have to be called before it.
 */
package com.hh.frame.gendata;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.LogBean;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * 按 TPC-C 的表和列生成 csv 测试数据: whNum 个仓库, 每仓 10 个区, item 表 lineNum 行, 其他表每仓 lineNum 行.
 * 每个(表, 仓库)是一个单元, 由 threadNum 个线程领取, 写成 表_仓库_序号.csv, 每个文件至多 maxLinePerFile 行.
 */
public class GenTestDataTool {
	private static final String[] TABLES = { "warehouse", "district", "customer", "history", "new_order", "orders", "order_line", "item", "stock" };

	private final int whNum;
	private final int lineNum;
	private final File dir;
	private int maxLinePerFile = 10000;
	private DBTypeEnum dbtype;
	private int threadNum = 1;
	private boolean isCleanDir = false;

	private final LogBean log = new LogBean();
	/**
	 * A skip-list map keeps finished file names sorted for getInfo_EndCsv, and it is safe to
	 * update from several threads.
	 */
	private final Map<String, Integer> endCsv = new ConcurrentSkipListMap<>();
	private final Map<String, Integer> startingCsv = new ConcurrentHashMap<>();
	private volatile boolean stop = false;
	private volatile boolean end = false;
	private volatile Date endDate;
	/**
	 * One timestamp, set in doGen, is shared as the date value in every row.
	 */
	private String now;

	public GenTestDataTool(int whNum, int lineNum, File dir) {
		this.whNum = whNum;
		this.lineNum = lineNum;
		this.dir = dir;
	}

	public void setMaxLinePerFile(int maxLinePerFile) {
		this.maxLinePerFile = maxLinePerFile;
	}

	/**
	 * 目标库的导入约定: mysql(LOAD DATA)的 NULL 写成 \N, 其他(COPY ... CSV、SQL*Loader)写成空字段
	 */
	public void setDbtype(DBTypeEnum dbtype) {
		this.dbtype = dbtype;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public void setIsCleanDir(boolean isCleanDir) {
		this.isCleanDir = isCleanDir;
	}

	/**
	 * 启动生成线程后立即返回
	 */
	public void doGen() {
		log.addInfo("开始生成测试数据: " + whNum + " 个仓库, 每表 " + lineNum + " 行");
		now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try {
			FileUtils.forceMkdir(dir);
			if (isCleanDir) {
				FileUtils.cleanDirectory(dir);
			}
		} catch (IOException e) {
			log.addErr(e);
			// finish runs on this failure path as well, so end() still becomes true and a polling
			// caller stops waiting.
			finish();
			return;
		}
		Queue<Object[]> units = new ConcurrentLinkedQueue<>();
		for (int w = 1; w <= whNum; w++) {
			for (String table : TABLES) {
				// item is a single global table, so it gets one unit; every other table gets one
				// unit per warehouse.
				if (!table.equals("item") || w == 1) {
					units.add(new Object[] { table, w });
				}
			}
		}
		// The thread count is clamped between 1 and the number of units: 2 warehouses give 9 + 8 =
		// 17 units, so threadNum 32 runs 17 threads and threadNum 0 runs 1.
		int threads = Math.max(1, Math.min(threadNum, units.size()));
		AtomicInteger live = new AtomicInteger(threads);
		for (int i = 0; i < threads; i++) {
			new Thread(() -> {
				Object[] unit;
				while (!stop && (unit = units.poll()) != null) {
					genUnit((String) unit[0], (Integer) unit[1]);
				}
				// Only the last thread to exit calls finish, so end() means that no thread is
				// still writing.
				if (live.decrementAndGet() == 0) {
					finish();
				}
			}).start();
		}
	}

	private void finish() {
		endDate = new Date();
		log.addInfo(stop ? "生成已停止" : "生成结束");
		end = true;
	}

	private void genUnit(String table, int w) {
		// warehouse has 1 row and district has 10 per warehouse; every other table has lineNum.
		int rows = table.equals("warehouse") ? 1 : table.equals("district") ? 10 : lineNum;
		int fileNo = 0;
		int inFile = 0;
		String name = null;
		Writer out = null;
		try {
			for (int i = 1; i <= rows && !stop; i++) {
				if (out == null) {
					// Names run from 1 per unit: with lineNum 25000 and maxLinePerFile 10000 you
					// get customer_3_1, _2 and _3, with 10000, 10000 and 5000 rows.
					name = table + "_" + w + "_" + (++fileNo) + ".csv";
					out = Files.newBufferedWriter(new File(dir, name).toPath(), StandardCharsets.UTF_8);
					inFile = 0;
				}
				out.write(row(table, w, i));
				// Updated after every row, so getInfo_StartingCsv shows live progress for open
				// files.
				startingCsv.put(name, ++inFile);
				if (inFile == maxLinePerFile) {
					closeFile(out, name, inFile);
					out = null;
				}
			}
			// Closes the last, partial file. After a stop, this also moves the open file into
			// endCsv with the rows written so far.
			if (out != null) {
				closeFile(out, name, inFile);
			}
		} catch (IOException e) {
			// The error ends this unit only; the thread goes on to poll the next unit.
			log.addErr(name + ": " + e);
		}
	}

	private void closeFile(Writer out, String name, int lines) throws IOException {
		out.close();
		startingCsv.remove(name);
		endCsv.put(name, lines);
	}

	/**
	 * 第 i 行; 区号 d 和区内编号 id 由 i 决定, 使顾客、订单、新订单、订单行的键互相对应
	 */
	private String row(String table, int w, int i) {
		Random r = ThreadLocalRandom.current();
		// i = 1..10 gives d = 1..10 with id 1, and i = 11 gives d 1 with id 2, so each district
		// gets every tenth row.
		int d = (i - 1) % 10 + 1;
		int id = (i - 1) / 10 + 1;
		switch (table) {
		case "warehouse":
			return join(w, str(6, 10), str(10, 20), str(10, 20), str(10, 20), str(2, 2), zip(), dec(2001, 4), "300000.00");
		// For example, lineNum 25 and district 3 own orders rows 3, 13 and 23, which have ids 1 to
		// 3, and (25 - 3 + 10) / 10 + 1 = 4.
		case "district":
			// d_next_o_id: 本区最大的订单号加一, 第 i 区的订单是 orders 中第 i、i+10、... 行
			return join(i, w, str(6, 10), str(10, 20), str(10, 20), str(10, 20), str(2, 2), zip(), dec(2001, 4), "30000.00", (lineNum - i + 10) / 10 + 1);
		case "customer":
			// Keys id, d and w follow the same row scheme as orders, so each customer matches the
			// order of the same row.
			return join(id, d, w, str(8, 16), "OE", str(8, 16), str(10, 20), str(10, 20), str(10, 20), str(2, 2), zip(),
					RandomStringUtils.randomNumeric(16), now, r.nextInt(10) == 0 ? "BC" : "GC", "50000.00", dec(5001, 4), "-10.00", "10.00", 1, 0,
					str(300, 500));
		case "history":
			return join(id, d, w, d, w, now, "10.00", str(12, 24));
		case "new_order":
			return join(id, d, w);
		// The carrier id is null; join writes it as \N or as an empty field.
		case "orders":
			// 每个订单都在 new_order 中, 是未派送的新订单
			return join(id, d, w, id, now, null, 1, 1);
		case "order_line":
			// Every order has one line, for an item id from 1 to lineNum, which is the range the
			// item table covers.
			return join(id, d, w, 1, 1 + r.nextInt(lineNum), w, null, 5, dec(1000000, 2), str(24, 24));
		case "item":
			// Price runs from 100 to 10000 hundredths, that is 1.00 to 100.00.
			return join(i, 1 + r.nextInt(10000), str(14, 24), new BigDecimal(100 + r.nextInt(9901)).movePointLeft(2), str(26, 50));
		default:
			// stock row i refers to item i.
			return join(i, w, 10 + r.nextInt(91), str(24, 24), str(24, 24), str(24, 24), str(24, 24), str(24, 24), str(24, 24), str(24, 24),
					str(24, 24), str(24, 24), str(24, 24), 0, 0, 0, str(26, 50));
		}
	}

	private String join(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (Object f : fields) {
			// Fields are not quoted; the generated values contain no commas or line breaks. Null
			// becomes \N for mysql and an empty field otherwise.
			sb.append(sb.length() == 0 ? "" : ",").append(f != null ? f : dbtype == DBTypeEnum.mysql ? "\\N" : "");
		}
		return sb.append('\n').toString();
	}

	private static String str(int min, int max) {
		// The upper bound of randomAlphanumeric is exclusive, hence max + 1 so that max itself is
		// possible.
		return RandomStringUtils.randomAlphanumeric(min, max + 1);
	}

	private static String zip() {
		// A 4-digit prefix followed by the fixed 11111.
		return RandomStringUtils.randomNumeric(4) + "11111";
	}

	private static String dec(int bound, int scale) {
		// For example, dec(2001, 4) gives 0.0000 to 0.2000, and dec(1000000, 2) gives 0.00 to
		// 9999.99.
		return new BigDecimal(ThreadLocalRandom.current().nextInt(bound)).movePointLeft(scale).toPlainString();
	}

	public void setStop() {
		// Threads check this before each row and each unit, so the current file is closed and no
		// new unit starts.
		stop = true;
	}

	/**
	 * 全部单元完成或停止后为 true
	 */
	public boolean end() {
		return end;
	}

	public String getInfo_EndCsv() {
		StringBuilder sb = new StringBuilder();
		endCsv.forEach((name, lines) -> sb.append(name).append(": ").append(lines).append(" 行\n"));
		return sb.toString();
	}

	public String getInfo_StartingCsv() {
		StringBuilder sb = new StringBuilder();
		startingCsv.forEach((name, lines) -> sb.append(name).append(": 已写 ").append(lines).append(" 行\n"));
		return sb.toString();
	}

	public String getInfo() {
		return log.toString();
	}

	public Date getEndDate() {
		return endDate;
	}
}
