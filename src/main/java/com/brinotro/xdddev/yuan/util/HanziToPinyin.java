package com.brinotro.xdddev.yuan.util;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音，用 ICU 的 Han-Latin 转换（姓名读音），结果为小写、无声调，音节之间用空格隔开
 */
public class HanziToPinyin {

	private static Transliterator sTransliterator;

	/** 如 “张三丰” 转为 “zhang san feng”；非汉字原样保留（转为小写） */
	public static synchronized String getFullTokenLowerString(String text) {
		if (text == null) {
			return "";
		}
		if (sTransliterator == null) {
			sTransliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Lower");
		}
		return sTransliterator.transliterate(text).trim();
	}
}
