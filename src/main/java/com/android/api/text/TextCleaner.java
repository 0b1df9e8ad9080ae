/*
 * String cleanup for stripping hyphens and whitespace and for normalising phone numbers.
 */
package com.android.api.text;

import android.text.TextUtils;

import com.android.api.io.StringValidator;

public class TextCleaner {
	public static String stripHyphensAndSpaces(String text) {
		return TextUtils.isEmpty(text) ? null : text.replaceAll("\\-|\\s", "");
	}
	
	// 去掉号码中的+86前缀、各种符号和空白字符
	public static String cleanPhoneNumber(String numberString){
        if (StringValidator.isEmpty(numberString)) {
            return "";
        }
        // Removes "+86" anywhere in the string, along with whitespace and the listed symbols;
        // "+-/" is a range, so commas are removed too.
        numberString = numberString.replaceAll("\\+86|[\\\\+-/\\.@\\*\\$\\(\\)!#=&%;:~'\\[\\]\\{\\}\\|]|\\s", "");
        return numberString;
    }
}
