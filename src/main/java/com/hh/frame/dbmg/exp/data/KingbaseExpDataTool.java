/*
 * Extends PgExpDataTool, so it inherits auto-commit-off cursor fetching and the E'...' form used
 * for strings that contain line breaks.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

public class KingbaseExpDataTool extends PgExpDataTool {

	public KingbaseExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public KingbaseExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}
}
