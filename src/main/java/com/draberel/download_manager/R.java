package com.draberel.download_manager;

public final class R {

    public static final class string {
        public static final int app_name = 2131165231;
        public static final int download_manager_loading_completed = 2131165245;
        public static final int download_manager_loading_error = 2131165246;

        public static final int download_manager_notification_content_text_format = 2131165247;

        public static final int download_manager_size_format = 2131165248;
        public static final int download_manager_speed_bytes_per_sec_format = 2131165249;
        public static final int download_manager_speed_kb_per_sec_format = 2131165250;
        public static final int download_manager_speed_mb_per_sec_format = 2131165251;
        public static final int download_manager_stream_size_format = 2131165252;
    }
}
