/*
 * Pairs a surname prefix with the family-name text PinyinConverter substitutes for it.
 */
package com.android.api.pinyin;

/**
 * 存取姓名和对应的拼音姓
 */
class SurnameEntry {
    public String surname;
    public String familyName;

    SurnameEntry(String surname, String familyName) {
        this.surname = surname;
        this.familyName = familyName;
    }

}
