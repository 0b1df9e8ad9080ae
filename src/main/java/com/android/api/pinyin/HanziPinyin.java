/*
 * Converts a string to pinyin one char at a time. Each char is mapped to a numeric code, the code
 * divided by ten selects a PinyinTable entry, and that entry is appended with its first letter
 * capitalised. Unmapped chars are copied unchanged.
 */
package com.android.api.pinyin;

/**
 * 汉字转拼音
 */
public class HanziPinyin {
    private static Short[] codeTable;

    private static final Short UNKNOWN_HANZI_CODE = (short) 4070;

    public static Short getCode(Character zh) {
        Short result;
        // Only chars whose offset from 19968 lies in [0, 20976) are looked up; every other char,
        // including ASCII, gets UNKNOWN_HANZI_CODE.
        int index = zh - 19968;
        if ((index < 20976) && (index >= 0)) {
            result = codeTable[zh - 19968];
        } else {
            result = UNKNOWN_HANZI_CODE;
        }
        return result;
    }

    public static String getPinyinByCode(short code) {
        // Integer division drops the last digit, so a code of 1234 reads entry 123.
        return PinyinTable.lookup(code / 10);
    }

    public static String convertToPinyin(String hanzi_string) {
        StringBuffer buffer = new StringBuffer();
        char[] chars = hanzi_string.toCharArray();
        for (char c : chars) {
            Short code;
            try {
                code = getCode(c);
            } catch (Exception e) {
                e.printStackTrace();
                buffer.append(c);
                continue;
            }
            if (code != null) {
                if (code == UNKNOWN_HANZI_CODE) {
                    buffer.append(c);
                } else {
                    String pinyin = getPinyinByCode(code);
                    char ch = pinyin.charAt(0);
                    if (isAsciiLetter(ch)) {
                        pinyin = pinyin.replaceFirst(String.valueOf(ch), String.valueOf(Character.toUpperCase(ch)));
                    }
                    buffer.append(pinyin);
                }
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    private static boolean isAsciiLetter(char ch) {
        return ((ch >= 65) && (ch <= 90)) || ((ch >= 97) && (ch <= 122));
    }
}
