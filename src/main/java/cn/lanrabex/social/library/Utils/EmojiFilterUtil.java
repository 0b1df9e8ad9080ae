package cn.lanrabex.social.library.Utils;

import android.text.TextUtils;

/**
 * 过滤emoji表情的
 */

public class EmojiFilterUtil {
    /**
     * 判断字符串中是否含有合法的字符
     *
     * @param source
     * @return
     */
    public static boolean containsEmoji(String source) {
        // Returns true as soon as any char passes isValidChar. Null or empty input gives false.
        if (!TextUtils.isEmpty(source)) {
            int len = source.length();
            for (int i = 0; i < len; i++) {
                char codePoint = source.charAt(i);
                if (isValidChar(codePoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否是合法的字符
     *
     * @param codePoint
     * @return
     */
    private static boolean isValidChar(char codePoint) {
        // A char is 16 bits, so characters above U+FFFF arrive as two surrogates in D800–DFFF.
        // Both fail every range here and are removed, and the last range can never match a char.
        return codePoint == 0x0 || // U+0000 null
                codePoint == 0x9 || // U+0009 tab
                codePoint == 0xA || // U+000A \n
                codePoint == 0xD || // U+000D \r
                (codePoint >= 0x20 && codePoint <= 0xD7FF) || // U+0020 space   ~~   U+D7FF
                (codePoint >= 0xE000 && codePoint <= 0xFFFD) || // U+E000 ~~ U+FFFD
                (codePoint >= 0x10000 && codePoint <= 0x10FFFF); // U+10000 ~~ U+10FFFF
    }

    /**
     * 只保留字符串中的合法字符
     *
     * @param source
     * @return
     */
    public static String filterEmoji(String source) {
        // A non-empty string with no passing char at all, e.g. one made only of emoji, gives "".
        if (containsEmoji(source)) {
            int len = source.length();
            StringBuilder buf = null;

            for (int i = 0; i < len; i++) {
                char codePoint = source.charAt(i);

                if (isValidChar(codePoint)) {
                    if (buf == null) {
                        buf = new StringBuilder(source.length());
                    }

                    buf.append(codePoint);
                }
            }

            // When nothing was removed, the same instance is returned.
            if (buf == null || buf.length() == len) {// 没有字符被去掉，则返回源字符串
                return source;
            } else {
                return buf.toString();
            }
        } else {
            // 不包含合法字符，则返回空字符串（null 或空串原样返回）
            return TextUtils.isEmpty(source) ? source : "";
        }

    }
}
