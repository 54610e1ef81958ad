/*
 * Checks a phone number string against three patterns made only of digits.
 */
package cn.calvoro.ipcall.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyUtils {

	/**
	 * 判断电话号码是否是正确的格式，目前有3种格式 固定电话： 区号+号码 0xxx—xxxxxxxx或0xxx—xxxxxxxxxxx
	 * 移动电话缺省： 1 xxx xxxxxxxx 
	 * 国际电话：国际代码+号码 00xxx xxxxxxxxxxxx
	 */
	public static boolean checkPhone(String phone) {
		// Tries the patterns in turn: 0 plus 9 to 11 digits, 1 plus 10 digits, then 00 plus 9 to
		// 14 digits. For example, "13800138000" passes the second, while any dash or space fails
		// all three.
		Pattern pattern;
		Matcher matcher;
		boolean verify = false;

		pattern = Pattern.compile("^(0)\\d{9,11}$");
		matcher = pattern.matcher(phone);
		if (matcher.matches())
			verify = true;
		else {
			pattern = Pattern.compile("^(1)\\d{10}$");
			matcher = pattern.matcher(phone);
			if (matcher.matches())
				verify = true;
			else {
				pattern = Pattern.compile("^(00)\\d{9,14}$");
				matcher = pattern.matcher(phone);
				if (matcher.matches())
					verify = true;
			}
		}
		return verify;
	}

}
