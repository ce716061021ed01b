package com.britera.wordclock;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int full_minute=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int minute=0x7f020003;
        public static final int wordclock=0x7f020004;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f070002;
        public static final int ImageView01=0x7f070007;
        public static final int RadioGroup01=0x7f07000c;
        public static final int TextView01=0x7f070009;
        public static final int as_dots=0x7f07000e;
        public static final int as_text=0x7f07000d;
        public static final int minute_1=0x7f070003;
        public static final int minute_2=0x7f070004;
        public static final int minute_3=0x7f070005;
        public static final int minute_4=0x7f070006;
        public static final int sett_click=0x7f07000a;
        public static final int sett_lang=0x7f070008;
        public static final int sett_minute=0x7f07000b;
        public static final int sett_save=0x7f07000f;
        public static final int time=0x7f070001;
        public static final int widget=0x7f070000;
    }
    public static final class layout {
        public static final int clock_appwidget=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int as_dots=0x7f050008;
        public static final int as_text=0x7f050007;
        public static final int exact_m=0x7f050006;
        public static final int info=0x7f050005;
        public static final int locale=0x7f050002;
        public static final int ok=0x7f050004;
        public static final int on_click=0x7f050003;
        public static final int widget_name=0x7f050001;
    }
    public static final class xml {
        public static final int clock_appwidget_info=0x7f040000;
    }
    public static final class array {
        public static final int languages=0x7f060000;
        public static final int on_click_action=0x7f060001;
    }
}
