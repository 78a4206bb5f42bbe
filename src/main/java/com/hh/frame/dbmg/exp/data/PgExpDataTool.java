package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

public class PgExpDataTool extends AbsExpData {

	public PgExpDataTool(String select, File dir, int perFileLines, ExpEnum expEnum) throws IOException {
		super(select, dir, perFileLines, expEnum);
	}

	public PgExpDataTool(String select, File dir, int perFileLines, String insertVm) throws IOException {
		super(select, dir, perFileLines, insertVm);
	}
}
