/*
 * Maps bracketed text codes to drawable icons and turns them into inline images. Two parallel
 * arrays pair each code with a drawable by index, and a static block copies them into a lookup map
 * that every method reads. renderExpressions scans free text and swaps each known code for an
 * ImageSpan over the same characters. renderSingleExpression does the same for one whole code.
 * findExpressionStart reports where a string's trailing known code begins.
 */
package cn.lanrabex.social.ui.widget.expression;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import cn.lanrabex.social.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {

    /**
     * Drawable ids, index-aligned with expressionNames: entry i is the icon for name i. The static
     * block reads expressionIcons[i] for every name index, so both arrays must keep the same
     * length and order. ExpressionView also indexes this array directly by grid position.
     */
    public static int[] expressionIcons = {
            R.drawable.smiles_001,
            R.drawable.smiles_002,
            R.drawable.smiles_003,
            R.drawable.smiles_004,
            R.drawable.smiles_005,
            R.drawable.smiles_006,
            R.drawable.smiles_007,
            R.drawable.smiles_008,
            R.drawable.smiles_009,
            R.drawable.smiles_010,
            R.drawable.smiles_011,
            R.drawable.smiles_012,
            R.drawable.smiles_013,
            R.drawable.smiles_014,
            R.drawable.smiles_015,
            R.drawable.smiles_016,
            R.drawable.smiles_017,
            R.drawable.smiles_018,
            R.drawable.smiles_019,
            R.drawable.smiles_020,
            R.drawable.smiles_021,
            R.drawable.smiles_022,
            R.drawable.smiles_023,
            R.drawable.smiles_024,
            R.drawable.smiles_025,
            R.drawable.smiles_026,
            R.drawable.smiles_027,
            R.drawable.smiles_028,
            R.drawable.smiles_029,
            R.drawable.smiles_030,
            R.drawable.smiles_031,
            R.drawable.smiles_032,
            R.drawable.smiles_033,
            R.drawable.smiles_034,
            R.drawable.smiles_035,
            R.drawable.smiles_036,
            R.drawable.smiles_037,
            R.drawable.smiles_038,
            R.drawable.smiles_039,
            R.drawable.smiles_040,
            R.drawable.smiles_041,
            R.drawable.smiles_042,
            R.drawable.smiles_043,
            R.drawable.smiles_044,
            R.drawable.smiles_045,
            R.drawable.smiles_046,
            R.drawable.smiles_047,
            R.drawable.smiles_048,
            R.drawable.smiles_049,
            R.drawable.smiles_050,
            R.drawable.smiles_051,
            R.drawable.smiles_052,
            R.drawable.smiles_053,
            R.drawable.smiles_054,
            R.drawable.smiles_055,
            R.drawable.smiles_056,
            R.drawable.smiles_057,
            R.drawable.smiles_058,
            R.drawable.smiles_059,
            R.drawable.smiles_060,
            R.drawable.smiles_061,
            R.drawable.smiles_062,
            R.drawable.smiles_063,
            R.drawable.smiles_064,
    };

    /**
     * Text codes, each a bracketed name. renderExpressions only recognizes codes with no '[' or
     * ']' between the brackets, and findExpressionStart only tries from the last '[', so new names
     * must keep that shape.
     */
    public static String[] expressionNames = {
            "[微笑]",
            "[大笑]",
            "[调皮]",
            "[花痴]",
            "[飞吻]",
            "[害羞]",
            "[大哭]",
            "[破涕为笑]",
            "[愤怒]",
            "[汗]",
            "[担忧]",
            "[刺瞎]",
            "[惊悚]",
            "[得意]",
            "[偷笑]",
            "[吃惊]",
            "[撇嘴]",
            "[亲嘴]",
            "[委屈]",
            "[拜托]",
            "[鄙视]",
            "[再见]",
            "[抚摸]",
            "[生病]",
            "[惊恐]",
            "[悠闲]",
            "[无语]",
            "[嘿嘿]",
            "[恶魔]",
            "[石化]",
            "[爱心]",
            "[心碎]",
            "[猪头]",
            "[睡觉]",
            "[吹气]",
            "[大便]",
            "[牛逼]",
            "[差劲]",
            "[胜利]",
            "[祈祷]",
            "[鼓掌]",
            "[勾引]",
            "[ok]",
            "[抱拳]",
            "[爱情]",
            "[红唇]",
            "[太阳]",
            "[雨天]",
            "[礼物]",
            "[炸弹]",
            "[打针]",
            "[蛋糕]",
            "[刀]",
            "[菜刀]",
            "[唱歌]",
            "[高跟鞋]",
            "[比基尼]",
            "[秘密]",
            "[18禁]",
            "[警车]",
            "[救护车]",
            "[啤酒]",
            "[吸烟]",
            "[米饭]",
    };

    /**
     * Lookup from code to drawable id, filled once when the class loads; a repeated name would
     * keep only the later icon.
     */
    public static HashMap<String, Integer> expressionIconsByName = new HashMap<String, Integer>();

    static {
        for (int i = 0; i < expressionNames.length; i++) {
            expressionIconsByName.put(expressionNames[i], expressionIcons[i]);
        }
    }

    /**
     * 根据表情图标资源加载缩放后的位图
     */
    private static Bitmap loadIconBitmap(Context context, int iconRes) {
        // Decodes the full-size resource on every call, then scales it to a square of
        // expression_icon_size pixels with filtering, so icons show at one size whatever the
        // source dimensions.
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.expression_icon_size);
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), iconRes),
                iconSize, iconSize, true);
    }

    /**
     * 返回字符串末尾表情的起始位置，末尾不是表情时返回-1
     */
    public static int findExpressionStart(String string) {
        // Needs a non-null string. For example, "hi[微笑]" ends with ']', its last '[' is at 2, and
        // "[微笑]" is a key, so 2 is returned; "hi[abc]" or an unbracketed string gives -1.
        int start;
        if (string.endsWith("]") && (start = string.lastIndexOf("[")) != -1
                && expressionIconsByName.containsKey(string.substring(start))) {
            return start;
        }
        return -1;
    }

    /**
     * 把字符串转为表情字符串
     */
    public static CharSequence renderExpressions(Context context, CharSequence cs) {
        try {
            SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
            // Matches '[' then one or more non-bracket characters, then ']'. So "[[微笑]" yields
            // "[微笑]" starting at 1, and "[]" matches nothing.
            Matcher m = Pattern.compile("\\[([^\\[\\]]+)\\]").matcher(cs);
            while (m.find()) {
                String cowtext = m.group();
                Integer res = expressionIconsByName.get(cowtext);
                int matchStart = m.start();
                int matchEnd = m.end();
                // Codes that are not in the map stay as plain text.
                if (res != null) {
                    ImageSpan span = new ImageSpan(context, loadIconBitmap(context, res));
                    SpannableString ss = new SpannableString(cowtext);
                    ss.setSpan(span, 0, cowtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The replacement carries the same characters as the match, so the builder's
                    // length and the offsets of later matches in cs stay valid while the matcher
                    // keeps scanning the original text.
                    ssb.replace(matchStart, matchEnd, ss);
                }
            }
            // If any exception is thrown first, cs is still the caller's input, so the text is
            // returned without images instead of the call failing.
            cs = ssb;
        } catch (Exception e) {

        }
        return cs;
    }

    /**
     * 把单个表情字符串转为表情icon
     */
    public static CharSequence renderSingleExpression(Context context, CharSequence cs) {

        try {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // If cs is not a key, get returns null and unboxing it to int throws
            // NullPointerException, which the catch absorbs, returning cs unchanged. The lookup
            // matches only when cs equals one of the String keys.
            ImageSpan span = new ImageSpan(context, loadIconBitmap(context, expressionIconsByName.get(cs)));
            SpannableString ss = new SpannableString(cs);
            // The span covers the whole code, so the text keeps the code's characters while it
            // draws as one icon.
            ss.setSpan(span, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss);
            cs = ssb;
        } catch (Exception e) {

        }

        return cs;
    }

}
