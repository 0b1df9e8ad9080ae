package com.obvalin.teatalk.config;

public class Const {
    /** Type codes of the broadcasts: 0x100003 tells a success, 0x100004 a failure. */
    public static class NOTIFY_TYPE {
        public static final int SUCCESS = 0x100003;
        public static final int FAILED = 0x100004;

        public static int getResultType(boolean success) {
            return success ? SUCCESS : FAILED;
        }
    }
}
