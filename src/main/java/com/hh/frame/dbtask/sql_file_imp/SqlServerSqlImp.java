/*
 * Splits a script into batches, each ended by a line holding only 'GO' in any case, after skipping
 * comment and blank lines before each batch.
 */
package com.hh.frame.dbtask.sql_file_imp;

import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.io.IOException;

class SqlServerSqlImp extends AbsSqlImp {

	public SqlServerSqlImp(JdbcBean jdbc, File file, String encoding) throws Exception {
		super(jdbc, file, encoding);
	}
	
	@Override
	public String getSql() throws IOException {
		
		skipLine();
		
		return read2DelimiterLine("go");
	}

}
