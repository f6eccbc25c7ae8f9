package com.amazon.whisperplay.cds.brcm;

public final class R {

    public static final class array {
        public static final int processes = 2130968576;
    }

    public static final class attr {
        public static final int buttonBarButtonStyle = 2130771969;
        public static final int buttonBarStyle = 2130771968;
    }

    public static final class color {
        public static final int black_overlay = 2131034112;
    }

    public static final class id {
        public static final int cds_surface_view = 2131230720;
    }

    public static final class layout {
        public static final int activity_cdssurface = 2130837504;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int perm_dhcp_desc = 2131099649;
        public static final int perm_dhcp_label = 2131099650;
        public static final int teardown_button = 2131099651;
        public static final int title_activity_cdssurface = 2131099652;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int ButtonBar = 2131165186;
        public static final int ButtonBarButton = 2131165187;
        public static final int FullscreenActionBarStyle = 2131165189;
        public static final int FullscreenTheme = 2131165188;
    }

    public static final class xml {
        public static final int whisperplay = 2130903040;
    }

    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {2130771968, 2130771969};
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    }
}
