/*
 * Streams a query result row by row into numbered files, opening a new one every perFileLines
 * rows. In insert mode the template is parsed once into alternating text and column references,
 * and each row is rendered with per-type SQL literals that subclasses can override. Optional
 * masking rewrites chosen columns before writing, and cancelPs() may be called from another thread
 * to end the query and the row loop. expData() does not throw; callers read the outcome from
 * getInfo().
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.LogBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 把一条查询的结果按 perFileLines 行一个文件导出到 dir, 文件从 1 开始编号: csv、xls, 或按 insertVm
 * 模板生成 insert 语句. 各数据库的子类只处理取数方式和 SQL 字面量的差异.
 */
public abstract class AbsExpData {
	/**
	 * Matches ${name}, ignoring spaces inside the braces; group 1 is the trimmed name, e.g. '${ ID
	 * }' gives ID.
	 */
	private static final Pattern VAR = Pattern.compile("\\$\\{\\s*([^}]*?)\\s*}");

	protected final LogBean info = new LogBean();
	private final String select;
	private final File dir;
	private final int perFileLines;
	private final ExpEnum expEnum;
	private final String insertVm;
	/**
	 * nStart and nStep drive only ${__N}: with 1 and 1 the rows get 1, 2, 3.
	 */
	private int nStart = 1;
	private int nStep = 1;
	/**
	 * Column label to {keepHead, keepTail}, both Integer, matched case-insensitively against query
	 * labels.
	 */
	private final Map<String, Object[]> maskRule = new HashMap<>();
	private int maskSeed;
	/**
	 * Volatile because cancelPs() on another thread reads the statement created in expData().
	 */
	private volatile Statement stmt;
	private volatile boolean canceled = false;

	/**
	 * One output is open at a time: book and sheet for xls, writer otherwise; null means no file
	 * is open.
	 */
	private Writer writer;
	private HSSFWorkbook book;
	private HSSFSheet sheet;

	public AbsExpData(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		this(select, dir, perFileLines, expEnum, null);
	}

	public AbsExpData(String select, File dir, int perFileLines, String insertVm) throws IOException {
		this(select, dir, perFileLines, ExpEnum.insert, insertVm);
	}

	private AbsExpData(String select, File dir, int perFileLines, ExpEnum expEnum, String insertVm) throws IOException {
		this.select = select;
		this.dir = dir;
		this.perFileLines = perFileLines;
		this.expEnum = expEnum;
		this.insertVm = insertVm;
	}

	/**
	 * 执行查询并写文件, maxRows 为 -1 时导出全部行; 错误和取消都记在日志里
	 */
	public void expData(Connection conn, long maxRows) {
		long rows = 0;
		// Number of the open or last file, 0 before the first row.
		int fileNo = 0;
		info.addInfo("开始导出" + expEnum.name() + ": " + select);
		try {
			FileUtils.forceMkdir(dir);
			stmt = createStatement(conn);
			// A cancel that came before the statement existed could not cancel it, so the flag is
			// checked here.
			if (canceled) {
				throw new SQLException("canceled");
			}
			ResultSet rs = stmt.executeQuery(select);
			ResultSetMetaData md = rs.getMetaData();
			String[] labels = new String[md.getColumnCount()];
			int[] types = new int[labels.length];
			Object[][] masks = new Object[labels.length][];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = md.getColumnLabel(i + 1);
				types[i] = md.getColumnType(i + 1);
				// If rule keys differ only in case, the last one iterated wins.
				for (Map.Entry<String, Object[]> e : maskRule.entrySet()) {
					if (e.getKey().equalsIgnoreCase(labels[i])) {
						masks[i] = e.getValue();
					}
				}
			}
			List<Object> vm = expEnum == ExpEnum.insert ? parseVm(labels) : null;
			long seq = nStart;
			String[] values = new String[labels.length];
			// maxRows is tested before rs.next(), so no row past the limit is fetched; maxRows 5
			// stops after five rows.
			while ((maxRows < 0 || rows < maxRows) && rs.next()) {
				// 已在取数时 cancel 不再起作用, 所以逐行检查
				if (canceled) {
					throw new SQLException("canceled");
				}
				// Opens file 1 on the first row and a new file at each multiple of perFileLines;
				// with 1000, row index 1000 closes file 1 and opens file 2. closeFile(0) on the
				// first row does nothing since no file is open.
				if (rows % perFileLines == 0) {
					closeFile(fileNo);
					openFile(++fileNo, labels);
				}
				for (int i = 0; i < labels.length; i++) {
					values[i] = getValue(rs, i + 1, types[i]);
					// Null values are not masked, so they stay NULL or empty.
					if (masks[i] != null && values[i] != null) {
						values[i] = mask(values[i], (Integer) masks[i][0], (Integer) masks[i][1]);
					}
				}
				if (vm != null) {
					writer.write(render(vm, values, types, seq));
					// The ${__N} counter advances only for written insert rows.
					seq += nStep;
				} else {
					writeRow(values);
				}
				if (++rows % 1000 == 0) {
					info.setRunTimeInfo("已导出 " + rows + " 行");
				}
			}
			rs.close();
			closeFile(fileNo);
		} catch (Exception e) {
			// A cancel usually surfaces as a driver exception, so the flag decides whether it is
			// logged as info or as an error; the partly written file is still closed and kept.
			if (canceled) {
				info.addInfo("导出已取消");
			} else {
				info.addErr(e);
			}
			try {
				closeFile(fileNo);
			} catch (IOException e1) {
				info.addErr(e1);
			}
		} finally {
			try {
				if (stmt != null) {
					// Closing the statement also closes its result set, including on the error
					// path where rs was not closed.
					stmt.close();
				}
			} catch (SQLException e) {
				info.addErr(e);
			}
		}
		// Clears the progress line so the log no longer shows a stale row count.
		info.setRunTimeInfo("");
		info.addInfo("导出结束: " + rows + " 行, " + fileNo + " 个文件");
	}

	/**
	 * 建立只进只读的查询语句, 按数据库的方式分批取数
	 */
	protected Statement createStatement(Connection conn) throws SQLException {
		Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// Rows are fetched 1000 at a time; the method is protected so a subclass can change how
		// rows are fetched.
		st.setFetchSize(1000);
		return st;
	}

	private String getValue(ResultSet rs, int i, int type) throws SQLException {
		// Dates and timestamps use the java.sql toString forms yyyy-mm-dd and yyyy-mm-dd
		// hh:mm:ss.f, which fit the DATE '...' and TIMESTAMP '...' literals below.
		if (type == Types.DATE) {
			return rs.getDate(i) == null ? null : rs.getDate(i).toString();
		} else if (type == Types.TIMESTAMP) {
			return rs.getTimestamp(i) == null ? null : rs.getTimestamp(i).toString();
		}
		return rs.getString(i);
	}

	private void openFile(int no, String[] labels) throws IOException {
		// A workbook is built in memory and written only by closeFile; text formats stream
		// straight to the numbered file.
		if (expEnum == ExpEnum.xls) {
			book = new HSSFWorkbook();
			sheet = book.createSheet();
		} else {
			OutputStream out = new FileOutputStream(new File(dir, no + "." + fileExt()));
			writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		}
		// csv and xls files start with a header row of column labels; insert files do not.
		if (expEnum != ExpEnum.insert) {
			writeRow(labels);
		}
	}

	private void writeRow(String[] values) throws IOException {
		if (expEnum == ExpEnum.xls) {
			// Appends below the last row; null values leave their cell absent.
			HSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					row.createCell(i).setCellValue(values[i]);
				}
			}
			return;
		}
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(',');
			}
			if (values[i] != null) {
				// A field with a comma, quote, CR or LF is quoted and inner quotes doubled, e.g.
				// a"b,c becomes "a""b,c"; null gives an empty field.
				writer.write(StringUtils.containsAny(values[i], ",\"\r\n") ? '"' + values[i].replace("\"", "\"\"") + '"' : values[i]);
			}
		}
		writer.write("\r\n");
	}

	private void closeFile(int no) throws IOException {
		// book is cleared in finally so a failed write is not repeated by the next call; with
		// nothing open the method returns without logging.
		if (book != null) {
			try (OutputStream out = new FileOutputStream(new File(dir, no + ".xls"))) {
				book.write(out);
			} finally {
				book.close();
				book = null;
			}
		} else if (writer != null) {
			writer.close();
			writer = null;
		} else {
			return;
		}
		info.addInfo("已写文件 " + no + "." + fileExt());
	}

	private String fileExt() {
		return expEnum == ExpEnum.insert ? "sql" : expEnum.name();
	}

	/**
	 * 把模板拆成文本和变量: Integer 是列下标, null 是序号 ${__N}
	 */
	private List<Object> parseVm(String[] labels) throws IOException {
		// The list alternates text and variable, starting and ending with text, as render()
		// expects; e.g. 'insert into t values (${A}, ${__N});' with label a gives ['insert into t
		// values (', 0, ', ', null, ');\n'].
		List<Object> parts = new ArrayList<>();
		Matcher m = VAR.matcher(insertVm);
		int pos = 0;
		while (m.find()) {
			parts.add(insertVm.substring(pos, m.start()));
			pos = m.end();
			// __N is matched case-sensitively and needs no query column.
			if ("__N".equals(m.group(1))) {
				parts.add(null);
				continue;
			}
			int idx = -1;
			// The first label equal ignoring case wins; the loop stops once one is found.
			for (int i = 0; i < labels.length && idx < 0; i++) {
				idx = labels[i].equalsIgnoreCase(m.group(1)) ? i : -1;
			}
			if (idx < 0) {
				throw new IOException("模板变量 " + m.group() + " 不是查询的列");
			}
			parts.add(idx);
		}
		// Trailing semicolons and whitespace are cut and one ';\n' added, so each statement ends a
		// line with ';', the form ImpAllTool splits on.
		String tail = StringUtils.stripEnd(insertVm.substring(pos), "; \t\r\n");
		parts.add(tail + ";\n");
		return parts;
	}

	private String render(List<Object> vm, String[] values, int[] types, long seq) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vm.size(); i++) {
			Object part = vm.get(i);
			// Even positions are text and odd positions variables, following the layout from
			// parseVm.
			if (i % 2 == 0) {
				sb.append(part);
			} else if (part == null) {
				sb.append(seq);
			} else {
				int idx = (Integer) part;
				sb.append(toLiteral(values[idx], types[idx]));
			}
		}
		return sb.toString();
	}

	/**
	 * 值转成本数据库的 SQL 字面量: NULL、数字原样、日期和时间戳、其余为加引号的文本
	 */
	protected String toLiteral(String value, int type) {
		if (value == null) {
			return "NULL";
		}
		// E.g. 12.5 as DECIMAL stays 12.5, while O'Brien as VARCHAR becomes 'O''Brien'.
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return value;
		case Types.DATE:
			return dateLiteral(value);
		case Types.TIMESTAMP:
			return timestampLiteral(value);
		default:
			return quote(value);
		}
	}

	protected String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	protected String dateLiteral(String value) {
		return "DATE " + quote(value);
	}

	protected String timestampLiteral(String value) {
		return "TIMESTAMP " + quote(value);
	}

	/**
	 * 保留首尾各 keepHead/keepTail 个字符, 中间数字换成数字、字母换成字母; 随机数由种子和原值决定
	 */
	String mask(String value, int keepHead, int keepTail) {
		// The seed combines maskSeed with the value's hash, so equal values mask the same way
		// across rows and files for one seed.
		Random random = new Random(maskSeed * 31L + value.hashCode());
		char[] cs = value.toCharArray();
		// With keepHead 3 and keepTail 4, '13812345678' keeps 138 and 5678 and replaces the four
		// middle digits; if keepHead plus keepTail reaches the length nothing changes.
		for (int i = keepHead; i < cs.length - keepTail; i++) {
			if (Character.isDigit(cs[i])) {
				cs[i] = (char) ('0' + random.nextInt(10));
			} else if (Character.isLetter(cs[i])) {
				// Other characters such as - or @ are kept; any letter becomes A–Z if uppercase,
				// otherwise a–z.
				cs[i] = (char) ((Character.isUpperCase(cs[i]) ? 'A' : 'a') + random.nextInt(26));
			}
		}
		return new String(cs);
	}

	public LogBean getInfo() {
		return info;
	}

	/**
	 * 取消正在执行的查询, 导出随之结束
	 */
	public void cancelPs() throws SQLException {
		// The flag is set first so expData stops at its next check even if no statement exists yet
		// or the driver does not end the query.
		canceled = true;
		if (stmt != null) {
			stmt.cancel();
		}
	}

	public void setMaskRule(Map<String, Object[]> maskRule, int maskSeed) {
		// Entries are copied into this object's map; null clears all rules.
		this.maskRule.clear();
		if (maskRule != null) {
			this.maskRule.putAll(maskRule);
		}
		this.maskSeed = maskSeed;
	}

	public void setnStart(int nStart) {
		this.nStart = nStart;
	}

	public void setnStep(int nStep) {
		this.nStep = nStep;
	}
}
