/*
 * Kinds of database object a job can act on, carried by JobBean.
 */
package com.hh.frame.dbmg.job.base;

public enum DbObjEnum {
	TAB, DATA, OTHER
}
