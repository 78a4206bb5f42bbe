/*
 * Finds the directory holding a class's .class file through its resource URL.
 */
package com.hh.frame.common.util;

import java.io.File;
import java.net.URISyntaxException;

public class ClassLoadUtil {

	/**
	 * 类文件所在的目录
	 */
	public static File getClassDir(Class<?> clazz) throws URISyntaxException {
		return new File(clazz.getResource(clazz.getSimpleName() + ".class").toURI()).getParentFile();
	}
}
