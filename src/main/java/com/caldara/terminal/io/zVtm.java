/*
 * Removes polyphone pinyin markers like "[=sui2]" for display: zDelFlagPinyin finds each "[=" ...
 * "]" span and deletes it only when zIsVtmPinYin accepts it.
 */
package com.caldara.terminal.io;

// =========================================================================
// zVtm
public class zVtm {

	//多音字标记前后缀
	private static final String zduoyinzi_start = "[=";
	private static final String zduoyinzi_end   = "]";

	//display
	public static String zVtmString2Display(String str) {

		//删除字符串中pinyinflag
		return zDelFlagPinyin(str);
	}

	//del pinyinflag
	//
	//备注：
	//	字符串中删掉vtm多音字标记
	private static String zDelFlagPinyin(String str) {

		String rst = str;
		if (null == rst)
			return null;

		int start = 0;
		for (;;) {

			//找prefix
			int pos = rst.indexOf(zduoyinzi_start, start);
			if (pos < 0)
				return rst;

			//找suffix
			int pos_e = rst.indexOf(zduoyinzi_end, pos+1);
			if (pos_e < 0)
				return rst;

			//可能是多音字标记
			start = pos_e + zduoyinzi_end.length();
			// The span runs from "[=" to the first "]" after it; rejected spans are skipped and
			// the search resumes past their "]".
			String substr = rst.substring(pos, start);
			if (null==substr || false==zIsVtmPinYin(substr))
				continue;

			//删除当前标记，从删除位置继续查找
			rst = rst.replace(substr, "");
			// replace drops every copy of the span, and rescanning from pos catches text shifted
			// into place, so "行[=hang2]业" becomes "行业".
			start = pos;
		}
	}

	//判断是否vtm拼音标记
	private static boolean zIsVtmPinYin(String str) {

		if (null==str)
			return false;

		//备注：
		//	多音字样式为"[=sui2]"，即前缀"[="，后缀"]"，中间拼音部分为由大
		//小写字母、数字构成的字符串。

		//前后缀
		if (false==str.startsWith(zduoyinzi_start))
			return false;
		if (false==str.endsWith(zduoyinzi_end))
			return false;

		//中间字符串
		int start = zduoyinzi_start.length();
		int end = str.length() - zduoyinzi_end.length();
		// Only ASCII letters and digits pass; an empty middle, as in "[=]", skips the loop and is
		// accepted.
		for (int i=start; i<end; ++i) {

			char ch = str.charAt(i);
			if ((ch>='a'&&ch<='z') || (ch>='A'&&ch<='Z') || (ch>='0'&&ch<='9'))
				continue;

			return false;
		}

		//正常多音字
		return true;
	}
}
