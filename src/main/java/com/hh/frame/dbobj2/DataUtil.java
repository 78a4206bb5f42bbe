package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.IOException;
import java.util.Map;

public class DataUtil {
	public static String setVmNumValue(String vm, Integer n) { return vm; }
	public static String getInsertSql(DBTypeEnum t, Map<String, String> m, String vm) throws IOException { return vm; }
}
