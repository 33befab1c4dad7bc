package com.lorvoro.nook_client.baselib;

/**
 * baselib 模块的资源 ID。
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int baselib_ic_arrow_left = 0x7f08007c;
        public static int baselib_icon_back_circle = 0x7f08007d;

        private drawable() {}
    }

    public static final class string {
        public static int baselib_web_loading = 0x7f130044;
        public static int baselib_cd_back = 0x7f130043;

        private string() {}
    }
}
