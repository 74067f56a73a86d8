package com.calnovo.mediasession;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_baseline_pause_24 = 2131230808;
        public static int ic_baseline_play_arrow_24 = 2131230809;
        public static int ic_baseline_stop_24 = 2131230813;
        public static int ic_baseline_replay_30_24 = 2131230810;
        public static int ic_baseline_forward_30_24 = 2131230807;
        public static int ic_baseline_skip_next_24 = 2131230811;
        public static int ic_baseline_skip_previous_24 = 2131230812;
        public static int ic_baseline_volume_up_24 = 2131230814;

        private drawable() {
        }
    }
}
