/*
 * Formats that the ExpEnum constructor of each export tool can be given.
 */
package com.hh.frame.dbmg.exp.data;

/**
 * 导出文件的格式
 */
public enum ExpEnum {
	xls, csv, insert
}
