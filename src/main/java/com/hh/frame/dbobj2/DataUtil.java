/*
 * Fills an insert template with generated values. setVmNumValue replaces each ${__N} with a row
 * number, and getInsertSql replaces every other ${name} with a random literal for the column of
 * that name. The calls must come in that order: a ${__N} still present when getInsertSql runs is
 * looked up as a column and raises IOException unless the table has such a column. randomValue
 * picks a generator from the first word of the type and bounds it by the first parenthesised size.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 按 insert 模板生成数据: ${__N} 是序号, 其他 ${列名} 换成符合该列定义的随机值
 */
public class DataUtil {
	private static final Pattern NUM_VAR = Pattern.compile("\\$\\{\\s*__N\\s*}");
	/**
	 * The lazy group together with the surrounding \s* trims spaces, so ${ id } captures id.
	 */
	private static final Pattern VAR = Pattern.compile("\\$\\{\\s*([^}]*?)\\s*}");
	/**
	 * Matches the first (p) or (p, s) in a type definition; group 2 is null when there is no
	 * scale.
	 */
	private static final Pattern ARGS = Pattern.compile("\\((\\d+)(?:,\\s*(\\d+))?\\)");
	// 1970-01-01 至 2030-01-01 之间的随机时间
	private static final long MAX_MILLIS = 1893456000000L;

	public static String setVmNumValue(String vm, Integer n) {
		return NUM_VAR.matcher(vm).replaceAll(String.valueOf(n));
	}

	public static String getInsertSql(DBTypeEnum dbType, Map<String, String> defMap, String vm) throws IOException {
		Matcher m = VAR.matcher(vm);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String def = null;
			// Names are compared without regard to case and the loop does not break, so if two
			// keys differ only in case, the later entry's definition is used.
			for (Map.Entry<String, String> col : defMap.entrySet()) {
				if (col.getKey().equalsIgnoreCase(m.group(1))) {
					def = col.getValue();
				}
			}
			if (def == null) {
				throw new IOException("表中没有模板变量对应的列: " + m.group());
			}
			// quoteReplacement stops a $ or \ in a generated value from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(randomValue(dbType, def)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 符合列定义的随机值, 写成该数据库的字面量
	 */
	static String randomValue(DBTypeEnum dbType, String def) {
		Random r = ThreadLocalRandom.current();
		// Keeps the base word of the type: "decimal(8,2) not null" becomes decimal, and "int
		// unsigned" becomes int.
		String type = def.toLowerCase().replaceAll("\\(.*", "").trim().split("\\s+")[0];
		Matcher args = ARGS.matcher(def);
		boolean hasArgs = args.find();
		int size = hasArgs ? Integer.parseInt(args.group(1)) : 0;
		// These three types wrap generated dates in TO_DATE and TO_TIMESTAMP; all others get plain
		// quoted strings.
		boolean ora = dbType == DBTypeEnum.oracle || dbType == DBTypeEnum.dm || dbType == DBTypeEnum.oscar;
		switch (type) {
		case "tinyint":
			return String.valueOf(r.nextInt(128));
		case "smallint":
		case "int2":
		case "smallserial":
			return String.valueOf(r.nextInt(32768));
		case "mediumint":
			return String.valueOf(r.nextInt(8388608));
		case "int":
		case "integer":
		case "int4":
		case "serial":
			return String.valueOf(r.nextInt(Integer.MAX_VALUE));
		case "bigint":
		case "int8":
		case "bigserial":
			// Masking off the sign bit keeps the value non-negative while still using the full
			// long range.
			return String.valueOf(r.nextLong() & Long.MAX_VALUE);
		case "decimal":
		case "numeric":
		case "number":
			// Precision is capped at 38 and defaults to 10 when no size is given; scale defaults
			// to 0.
			int precision = size > 0 ? Math.min(size, 38) : 10;
			int scale = hasArgs && args.group(2) != null ? Integer.parseInt(args.group(2)) : 0;
			// precision*4 random bits always reach at least 10^precision, and the mod keeps at
			// most precision digits. For decimal(3,1), 12 bits mod 1000 gives 0 to 999, so the
			// value runs from 0.0 to 99.9.
			BigInteger unscaled = new BigInteger(precision * 4, r).mod(BigInteger.TEN.pow(precision));
			return new BigDecimal(unscaled, scale).toPlainString();
		case "float":
		case "float4":
		case "float8":
		case "real":
		case "double":
			// Gives 0.00 up to 9999.99 in steps of 0.01.
			return String.valueOf(r.nextInt(1000000) / 100.0);
		case "bool":
		case "boolean":
			return String.valueOf(r.nextBoolean());
		case "date":
			// Takes the first ten characters of Timestamp.toString, which is yyyy-mm-dd in the
			// JVM's default time zone.
			String date = new Timestamp((long) (r.nextDouble() * MAX_MILLIS)).toString().substring(0, 10);
			return ora ? "TO_DATE('" + date + "', 'YYYY-MM-DD')" : "'" + date + "'";
		case "timestamp":
		case "timestamptz":
		case "datetime":
			// Milliseconds are truncated, and the substring keeps yyyy-mm-dd hh:mm:ss.
			String ts = new Timestamp((long) (r.nextDouble() * MAX_MILLIS) / 1000 * 1000).toString().substring(0, 19);
			return ora ? "TO_TIMESTAMP('" + ts + "', 'YYYY-MM-DD HH24:MI:SS')" : "'" + ts + "'";
		default:
			// Any other type becomes an alphanumeric string of 1 to size characters, capped at 30,
			// so varchar(2) gets 1 or 2 characters.
			int max = size > 0 ? Math.min(size, 30) : 30;
			return "'" + RandomStringUtils.random(1 + r.nextInt(max), 0, 0, true, true, null, r) + "'";
		}
	}
}
