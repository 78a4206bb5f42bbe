package com.hh.frame.dbmg.job.base;

/**
 * Immutable pair of a job kind and the object kind it applies to.
 */
public class JobBean {
	private final JobEnum jobEnum;
	private final DbObjEnum objEnum;

	public JobBean(JobEnum jobEnum, DbObjEnum objEnum) {
		this.jobEnum = jobEnum;
		this.objEnum = objEnum;
	}

	public JobEnum getJobEnum() {
		return jobEnum;
	}

	public DbObjEnum getObjEnum() {
		return objEnum;
	}
}
