/*
 * Maps a month and day to a Chinese zodiac sign name: the month picks two signs and the day is
 * compared with that month's cutoff, giving the later sign from the cutoff day on. Bad input
 * yields the error text instead of a sign.
 */
package cn.lanrabex.social.library.Utils;

public class ConstellationAge {
    public static String getZodiacSign(int month, int day)
    {
        String zodiac = "";
        // Only the range 1 to 31 is checked, whatever the month, so month 2 day 30 passes and
        // gives 双鱼座.
        if (day > 31 || day < 1)
        {
            zodiac = "日期输入错误";
            return zodiac;
        }
        switch (month)
        {
            case 1:
                // For example, 1/19 gives 摩羯座 and 1/20 gives 水瓶座; a month outside 1 to 12 falls to
                // default.
                zodiac = day < 20 ? "摩羯座" : "水瓶座";
                break;
            case 2:
                zodiac = day < 19 ? "水瓶座" : "双鱼座";
                break;
            case 3:
                zodiac = day < 21 ? "双鱼座" : "白羊座";
                break;
            case 4:
                zodiac = day < 20 ? "白羊座" : "金牛座";
                break;
            case 5:
                zodiac = day < 21 ? "金牛座" : "双子座";
                break;
            case 6:
                zodiac = day < 22 ? "双子座" : "巨蟹座";
                break;
            case 7:
                zodiac = day < 23 ? "巨蟹座" : "狮子座";
                break;
            case 8:
                zodiac = day < 23 ? "狮子座" : "处女座";
                break;
            case 9:
                zodiac = day < 23 ? "处女座" : "天秤座";
                break;
            case 10:
                zodiac = day < 24 ? "天秤座" : "天蝎座";
                break;
            case 11:
                zodiac = day < 23 ? "天蝎座" : "射手座";
                break;
            case 12:
                zodiac = day < 22 ? "射手座" : "摩羯座";
                break;
            default:
                zodiac = "日期输入错误";
                break;
        }
        return zodiac;
    }
}
