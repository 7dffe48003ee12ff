package com.brinotro.xdddev.yuan.util;

/**
 * 读取 "xdd_data_yuan" 中的设置，与 newadd.utils.SpUtils 同一个文件（写入用那边的 put 方法）
 */
public class SpUtils {

	public static boolean getBoolean(String key) {
		return com.brinotro.xdddev.yuan.newadd.utils.SpUtils.getBoolean(key);
	}
}
