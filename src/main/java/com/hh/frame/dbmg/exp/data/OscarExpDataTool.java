package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

/**
 * Extends OraExpDataTool and inherits its CHR() line-break concatenation and its TO_DATE and
 * TO_TIMESTAMP date literals unchanged.
 */
public class OscarExpDataTool extends OraExpDataTool {

	public OscarExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public OscarExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}
}
