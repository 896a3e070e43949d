package com.pelnovik.simboalphahelper;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int bar_orientation = 0x7f03003d;
    }

    public static final class color {
        private color() {}

        public static final int black        = 0x7f050021;
        public static final int blue         = 0x7f050022;
        public static final int blue_text    = 0x7f050024;
        public static final int colorAccent  = 0x7f050031;
        public static final int colorPrimary = 0x7f050032;
        public static final int colorPrimaryDark = 0x7f050033;
        public static final int red          = 0x7f05007b;
        public static final int white        = 0x7f05008c;
    }

    public static final class drawable {
        private drawable() {}

        public static final int dark_green_speech = 0x7f070068;
        public static final int green_indicator   = 0x7f07006f;
        public static final int green_progress_bar_landscape = 0x7f070071;
        public static final int green_progress_bar_portrait  = 0x7f070072;
        public static final int green_speech = 0x7f070073;
        public static final int grey_speech = 0x7f070075;
        public static final int language_not_supported = 0x7f07007b;
        public static final int orange_speech = 0x7f07008e;
        public static final int red_indicator = 0x7f07008f;
        public static final int red_progress_bar_landscape = 0x7f070091;
        public static final int red_progress_bar_portrait  = 0x7f070092;
        public static final int red_speech = 0x7f070093;
        public static final int round_btn = 0x7f070097;
        public static final int speech_fast = 0x7f07009b;
        public static final int yellow_speech = 0x7f07009e;
    }

    public static final class id {
        private id() {}

        public static final int landscape = 0x7f0800b1;
        public static final int portrait  = 0x7f0800dd;
        public static final int pelnovik_conn_lay = 0x7f080103;
        public static final int pelnovik_conn_retry_btn = 0x7f080104;
        public static final int pelnovik_conn_status_iv = 0x7f080105;
        public static final int pelnovik_conn_status_lay = 0x7f080106;
        public static final int pelnovik_feedback_main_lay = 0x7f080108;
        public static final int pelnovik_lang_not_sup_iv = 0x7f080109;
        public static final int pelnovik_speech_clarity_iv = 0x7f08010b;
        public static final int pelnovik_speech_fast_iv = 0x7f08010c;
        public static final int pelnovik_spk_msg_tv = 0x7f08010d;
        public static final int pelnovik_vol_meter_progbar = 0x7f08010e;
    }

    public static final class layout {
        private layout() {}

        public static final int pelnovik_feedback_bar_landscape = 0x7f0b003c;
        public static final int pelnovik_feedback_bar_portrait  = 0x7f0b003d;
    }

    public static final class styleable {
        private styleable() {}

        public static final int feedbackBarOrientation_bar_orientation = 0x00000000;
        public static final int[] feedbackBarOrientation = { 0x7f03003d };
    }
}
