package com.draberel.media_webbrowser;

public final class R
{
    public static final class raw
    {
        public static final int media_detector = 2131099649;
    }

    public static final class string
    {
        public static final int app_name = 2131165231;
        public static final int youtube_ban_msg = 2131165276;
    }

}
