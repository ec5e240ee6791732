package com.milevo.aflat;

public final class R {
    public static final class color {
        public static final int notification_template_icon_bg = 2130968576;
        public static final int notification_template_icon_low_bg = 2130968577;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837528;
    }

    public static final class id {
        public static final int notification_background = 2131230742;
        public static final int notification_icon = 2131230741;
        public static final int notification_info = 2131230751;
        public static final int notification_line1 = 2131230743;
        public static final int notification_line3 = 2131230749;
        public static final int notification_progress = 2131230748;
        public static final int notification_right_icon = 2131230752;
        public static final int notification_text = 2131230750;
        public static final int notification_text2 = 2131230747;
        public static final int notification_time = 2131230745;
        public static final int notification_title = 2131230744;
        public static final int status_bar_latest_event_content = 2131230740;
        public static final int time = 2131230746;
    }

    public static final class layout {
        public static final int notification_layout = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
    }
}
