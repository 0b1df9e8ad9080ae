/*
 * Holds pinyin strings by position; lookup maps any out-of-range position to entry 0.
 */
package com.android.api.pinyin;

/**
 * 汉字对应拼音
 */
public class PinyinTable {

    private static String[] table;

    static String lookup(int position) {
        int pos = ((position < 0) || (position >= table.length)) ? 0 : position;
        return table[pos];
    }
}
