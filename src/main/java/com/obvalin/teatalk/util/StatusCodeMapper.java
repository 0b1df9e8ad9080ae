/*
 * Converts codes between two numbering schemes with fixed switch tables: one encode method per
 * kind, plus decode methods for type, state and flag.
 */
package com.obvalin.teatalk.util;

/**
 * 
 * 类描述：状态码映射器用于从c.sdk的状状态码向本地状态码转换
 */
public class StatusCodeMapper {
    /**
     * Adds one to every value from 0 to 20 except 7. The value 7 and anything outside that range
     * fall to 8, so encodeType(3) is 4 and encodeType(7) is 8.
     */
    public static int encodeType(final int rtmType) {
        switch (rtmType) {
        case 0:
            return 1;
        case 1:
            return 2;
        case 2:
            return 3;
        case 3:
            return 4;
        case 4:
            return 5;
        case 5:
            return 6;
        case 6:
            return 7;
        case 8:
            return 9;
        case 9:
            return 10;
        case 10:
            return 11;
        case 11:
            return 12;
        case 12:
            return 13;
        case 13:
            return 14;
        case 14:
            return 15;
        case 15:
            return 16;
        case 16:
            return 17;
        case 17:
            return 18;
        case 18:
            return 19;
        case 19:
            return 20;
        case 20:
            return 21;
        default:
            return 8;
        }

    }

    /**
     * Reverses encodeType, with 8 and unknown values giving 7. decodeType(encodeType(7)) is 7, but
     * an unmapped input such as 25 also comes back as 7.
     */
    public static int decodeType(final int localType) {
        switch (localType) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 2;
        case 4:
            return 3;
        case 5:
            return 4;
        case 6:
            return 5;
        case 7:
            return 6;
        case 9:
            return 8;
        case 10:
            return 9;
        case 11:
            return 10;
        case 12:
            return 11;
        case 13:
            return 12;
        case 14:
            return 13;
        case 15:
            return 14;
        case 16:
            return 15;
        case 17:
            return 16;
        case 18:
            return 17;
        case 19:
            return 18;
        case 20:
            return 19;
        case 21:
            return 20;
        default:
            return 7;
        }
    }

    /**
     * Maps 0, 1, 2 and 4 to 1, 2, 4 and 3; every other value gives 8.
     */
    public static int encodeFlags(final int rtmFlags) {
        switch (rtmFlags) {
        case 0:
            return 1;
        case 1:
            return 2;
        case 2:
            return 4;
        case 4:
            return 3;
        default:
            return 8;
        }
    }

    /**
     * Maps 1, 2, 3 and 4 to 0, 1, 4 and 2; anything else, including 0, gives 3.
     */
    public static int encodeMode(final int mode) {
        switch (mode) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 4;
        case 4:
            return 2;
        default:
            return 3;
        }
    }

    /**
     * Maps 0, 1 and 2 to 1, 2 and 4, and anything else to 8. decodeState reverses these and turns
     * 8 or any other value into 3, so encodeState(5) followed by decodeState gives 3.
     */
    public static int encodeState(final int state) {
        switch (state) {
        case 0:
            return 1;
        case 1:
            return 2;
        case 2:
            return 4;
        default:
            return 8;
        }
    }

    public static int decodeState(final int localState) {
        switch (localState) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 4:
            return 2;
        default:
            return 3;
        }
    }

    /**
     * Maps 0 to 1 and 1 to 4, and anything else to 8. decodeFlag maps 1 and 4 back and turns any
     * other value into 2, so encodeFlag(2) survives a round trip but encodeFlag(7) comes back as
     * 2.
     */
    public static int encodeFlag(final int flag) {
        switch (flag) {
        case 0:
            return 1;
        case 1:
            return 4;
        default:
            return 8;
        }
    }

    public static int decodeFlag(final int localFlag) {
        switch (localFlag) {
        case 1:
            return 0;
        case 4:
            return 1;
        default:
            return 2;
        }
    }
}
