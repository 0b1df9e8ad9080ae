/*
 * Converts a name to pinyin. A leading surname found in SurnameTable is first swapped for its
 * stored family-name text, then the result goes through HanziPinyin. The skipLookup flag decides
 * what a failed conversion yields.
 */
package com.android.api.pinyin;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 名字转拼音
 */
public final class PinyinConverter {
    public static volatile PinyinConverter instance;
    private boolean skipLookup = true;

    private PinyinConverter() {

    }

    /**
     * Double-checked locking on the volatile field creates one shared instance on first use.
     */
    public static PinyinConverter getInstance() {
        if (instance == null) {
            synchronized (PinyinConverter.class) {
                if (instance == null) {
                    instance = new PinyinConverter();
                }
            }
        }
        return instance;
    }


    public String convert(String name) {
        List<SurnameEntry> surnames = SurnameTable.getSurnames();
        if (!TextUtils.isEmpty(name)) {
            // Surnames are tried in table order, and only the first one that prefixes the name is
            // applied.
            for (int i = 0; i < surnames.size(); i++) {
                SurnameEntry entry = surnames.get(i);
                if (name.indexOf(entry.surname) != 0) {
                    continue;
                }
                // Since the surname is a prefix, this means the name is exactly the surname, so
                // the stored family name is returned without conversion.
                if (name.length() <= entry.surname.length()) {
                    return entry.familyName;
                }
                // The family-name text replaces the prefix and the whole string is converted;
                // ASCII letters fall outside HanziPinyin's range and pass through unchanged.
                name = entry.familyName + name.substring(entry.surname.length(), name.length());
                break;
            }
            return convertFallback(name);
        }
        return null;
    }

    private String convertFallback(String name) {
        String pinyinStr = null;
        try {
            pinyinStr = HanziPinyin.convertToPinyin(name);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (pinyinStr == null) {
            StringBuffer pinyinBuffer = new StringBuffer("");
            // When skipLookup is set, a failed conversion yields an empty string. Otherwise
            // hyphens and spaces are removed and the pinyin of the GoogleSearchHelper tokens is
            // joined, falling back to the stripped name when there are no tokens.
            if (this.skipLookup) {
                pinyinStr = pinyinBuffer.toString();
            } else {
                // 去掉横线、半角和全角空格
                pinyinStr = name.replaceAll("\\-", "").replaceAll("\\ ", "").replaceAll("\\　", "");
                if (pinyinStr.length() == 0) {
                    pinyinStr = pinyinBuffer.toString();
                } else {
                    ArrayList<GoogleSearchHelper.Token> arrayList = null;
                    arrayList = GoogleSearchHelper.getInstance().getTokens(pinyinStr);
                    if (arrayList != null && arrayList.size() != 0) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            GoogleSearchHelper.Token genPY = arrayList.get(i);
                            pinyinBuffer.append(genPY.pinyin);
                        }
                        return pinyinBuffer.toString();
                    }
                }

            }
            return pinyinStr;
        } else {
            return pinyinStr;
        }
    }
}
