/*
 * Sorts contact maps by the string stored under "pinyin" and gives each entry an index character,
 * which is its first char when that is a lowercase a–z and '#' otherwise. The comparator and the
 * index map share getPinyin and getIndexLetter, so the letter groups in a sorted list line up with
 * the positions the map reports. A missing pinyin value counts as "" and so falls under '#'.
 */
package com.brinotro.xdddev.yuan.util;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按拼音排序联系人：列表项为 Map，拼音放在 "pinyin" 下（见 HanziToPinyin）。
 * 以字母开头的排在前面，其余（数字、符号）归入 '#' 排在最后。
 */
public class PinyinSortUtil {

	public static Comparator<Map<String, Object>> getPinyinSortAdvacedFromMap() {
		return new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				String l = getPinyin(lhs);
				String r = getPinyin(rhs);
				// Only lowercase a–z counts as a letter, so "Li" goes to '#'. Letter entries come
				// before '#' entries, and String.compareTo decides only within one group, so
				// "zhao" sorts before "123".
				boolean lLetter = getIndexLetter(l) != '#';
				boolean rLetter = getIndexLetter(r) != '#';
				if (lLetter != rLetter) {
					return lLetter ? -1 : 1;
				}
				return l.compareTo(r);
			}
		};
	}

	/** 已排序列表中每个索引字母（a-z 或 '#'）第一次出现的位置 */
	public static Map<Character, Integer> getSortedConnectionsIndexMap(List<Map<String, Object>> sorted) {
		// LinkedHashMap keeps the keys in first-seen order, which for a list sorted by the
		// comparator above is a–z and then '#'.
		Map<Character, Integer> indexMap = new LinkedHashMap<Character, Integer>();
		for (int i = 0; i < sorted.size(); i++) {
			char letter = getIndexLetter(getPinyin(sorted.get(i)));
			if (!indexMap.containsKey(letter)) {
				indexMap.put(letter, i);
			}
		}
		return indexMap;
	}

	private static String getPinyin(Map<String, Object> item) {
		Object pinyin = item.get("pinyin");
		return pinyin == null ? "" : pinyin.toString();
	}

	private static char getIndexLetter(String pinyin) {
		char c = pinyin.length() > 0 ? pinyin.charAt(0) : '#';
		return c >= 'a' && c <= 'z' ? c : '#';
	}
}
