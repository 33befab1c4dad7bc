package com.umeng.message.push;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int upush_notification_content_color = 0x7f06040c;
        public static int upush_notification_title_color = 0x7f06040d;

    }

    public static final class drawable {

        private drawable() {
        }

        public static int umeng_p_btn_blue = 0x7f0801fc;
        public static int umeng_p_fb_close = 0x7f0801fd;
        public static int umeng_p_fb_mark = 0x7f0801fe;
        public static int umeng_p_fi_close = 0x7f0801ff;
        public static int umeng_p_fi_mark = 0x7f080200;
        public static int umeng_p_interstitial_mark = 0x7f080201;
        public static int umeng_p_sound_off = 0x7f080202;
        public static int umeng_p_sound_on = 0x7f080203;

    }

    public static final class id {

        private id() {
        }

        public static int upush_notification_large_iv = 0x7f0a024c;
        public static int um_interstitial_frame = 0x7f0a023a;
        public static int um_interstitial_bottom = 0x7f0a0237;
        public static int um_interstitial_tv_title = 0x7f0a023f;
        public static int um_interstitial_tv_content = 0x7f0a023e;
        public static int um_interstitial_btn_detail = 0x7f0a0238;
        public static int um_interstitial_iv_logo = 0x7f0a023c;
        public static int umeng_fi_img = 0x7f0a0241;
        public static int umeng_fi_mark = 0x7f0a0242;
        public static int um_interstitial_content = 0x7f0a0239;
        public static int um_interstitial_mark = 0x7f0a023d;
        public static int umeng_fi_close = 0x7f0a0240;
        public static int um_interstitial_iv_close = 0x7f0a023b;
        public static int upush_notification_top_layout = 0x7f0a0250;
        public static int upush_notification_banner = 0x7f0a0248;
        public static int upush_notification_shade_iv = 0x7f0a024d;
        public static int upush_notification_content_layout = 0x7f0a024a;
        public static int upush_notification_title = 0x7f0a024f;
        public static int upush_notification_app_name = 0x7f0a0247;
        public static int upush_notification_date = 0x7f0a024b;
        public static int upush_notification_content = 0x7f0a0249;
        public static int upush_notification_small_icon = 0x7f0a024e;

    }

    public static final class layout {

        private layout() {
        }

        public static int umeng_p_fi_layout = 0x7f0d0080;
        public static int umeng_p_interstitial_btm_layout = 0x7f0d0081;
        public static int umeng_p_interstitial_layout = 0x7f0d0082;
        public static int upush_notification_banner_layout = 0x7f0d0083;
        public static int upush_notification_shade_layout = 0x7f0d0084;

    }

    public static final class string {

        private string() {
        }

        public static int umeng_p_btn_detail = 0x7f1303e3;

    }
}
