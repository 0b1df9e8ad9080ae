package com.android.api.pinyin;

import java.util.ArrayList;

/**
 * Splits a name into one token per character, with its pinyin (the character itself where it has
 * none).
 */
public class GoogleSearchHelper {
    private static final GoogleSearchHelper instance = new GoogleSearchHelper();

    public static class Token {
        public String source;
        public String pinyin;
    }

    public static GoogleSearchHelper getInstance() {
        return instance;
    }

    public ArrayList<Token> getTokens(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        for (int i = 0; i < input.length(); i++) {
            Token token = new Token();
            token.source = input.substring(i, i + 1);
            token.pinyin = HanziPinyin.convertToPinyin(token.source);
            tokens.add(token);
        }
        return tokens;
    }
}
