/*
 * Formats dates as text for logs and display.
 */
package com.hh.frame.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 格式化为 yyyy-MM-dd HH:mm:ss, withMillis 时带毫秒; null 返回空串
	 */
	public static String dateToStr(Date date, boolean withMillis) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat is made per call because instances are not thread-safe.
		return new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(date);
	}
}
