package com.hh.frame.dbmg.job.base;

/**
 * Job kinds; exp is the only value.
 */
public enum JobEnum {
	exp
}
