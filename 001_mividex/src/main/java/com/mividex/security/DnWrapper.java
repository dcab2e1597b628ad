/*
 * Normalizes a distinguished-name string so that two DNs listing the same components in a
 * different order compare equal. The constructor strips every space, splits on commas and sorts
 * the pieces. toString joins them back with commas, and equals compares those joined forms.
 */
package com.mividex.security;

import com.mividex.driver.system.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * <ul>
 * <li><b>DnWrapper</b></li>
 * </br> 此类用于将字符串去掉空格后按照','拆分,然后排序,再拼接成字符串。</br>
 * 
 * 这样只是组成元素的次序不同的两个DN字符串，处理后得到相同的字符串，比较时相等。
 *
 */
public class DnWrapper {

	private static final String TAG = DnWrapper.class.getSimpleName();
	private static final String SEPERATOR = ",";

	private List mKeyValuePairList = null;

	/**
	 * 构造函数
	 */
	public DnWrapper(String s) {

		mKeyValuePairList = new ArrayList();
		// Spaces are removed everywhere, including inside values, so "O=a, CN=b" yields the pieces
		// O=a and CN=b.
		for (String keyValue : s.replaceAll(" ", "").split(SEPERATOR)) {
			mKeyValuePairList.add(keyValue);
		}
		// Sorting uses natural String order, which is case-sensitive; the pieces from "O=a, CN=b"
		// end up as CN=b,O=a.
		Collections.sort(mKeyValuePairList);
	}

	@Override
	public String toString() {

		int listLength = mKeyValuePairList.size();
		if (listLength == 0) {
			return "";
		}

		String sortedSubjectDn = "";

		// last element has no "," after it, concatenate others
		for (int i = 0; i < listLength - 1; ++i) {

			sortedSubjectDn += mKeyValuePairList.get(i);
			sortedSubjectDn += SEPERATOR;
		}

		// concatenate the last element
		sortedSubjectDn += mKeyValuePairList.get(listLength - 1);

		DebugLog.e();
		return sortedSubjectDn;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}
		// Compares against obj.toString(), so a plain String already in the sorted, space-free
		// form also counts as equal.
		return this.toString().equals(obj.toString());
	}
}
