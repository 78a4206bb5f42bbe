/*
 * Runs a three-statement MySQL script whose last insert targets a missing table. The tool is
 * expected to reach DONE with that table named in its error message.
 */
package com.hh.frame.dbtask.sql_file_imp;

import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbtask.TaskRunner;
import com.hh.frame.test.FrameTestUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class SqlFileImpToolTest {

	@Test
	public void wrongStatementEndsDoneWithError() throws Exception {
		File sql = File.createTempFile("bad", ".sql");
		FileUtils.write(sql, "DROP TABLE IF EXISTS imp_bad;\nCREATE TABLE imp_bad (id int);\nINSERT INTO no_such_tab VALUES (1);\n", StandardCharsets.UTF_8);
		Map<String, String> config = new HashMap<>();
		config.put("sqlFile", sql.getAbsolutePath());
		SqlFileImpTool tool = new SqlFileImpTool("bad", FrameTestUtil.getJdbcBean(DBTypeEnum.mysql), config);
		TaskRunner.runToEnd(tool);
		assertTrue(tool.getErrMsg(), tool.getErrMsg().contains("no_such_tab"));
		// A count of 3 shows the failing statement is included in the executed total.
		assertTrue(tool.getInfo(), tool.getInfo().contains("执行Sql:3个"));
	}
}
