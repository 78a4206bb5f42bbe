package com.hh.frame.dbobj2;

import java.sql.Connection;
import java.util.Map;

public class ColumTool {
	public ColumTool(Connection conn, String schema, String table) {}
	public Map<String, String> getDefMap() { return null; }
}
