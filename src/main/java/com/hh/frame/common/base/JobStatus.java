/*
 * Job lifecycle: set to RUNNING when started and DONE once finished or stopped.
 */
package com.hh.frame.common.base;

public enum JobStatus {
	PREPARE, RUNNING, DONE
}
