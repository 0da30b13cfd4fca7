package com.example.golfwatchsdk;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361792;
        public static final int activity_vertical_margin = 2131361793;
    }

    public static final class id {
        public static final int action_settings = 2131230785;
    }

    public static final class menu {
    }

    public static final class string {
        public static final int action_settings = 2131165211;
        public static final int app_name = 2131165210;
        public static final int hello_world = 2131165216;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131034117;
        public static final int AppTheme = 2131034118;
    }
}
