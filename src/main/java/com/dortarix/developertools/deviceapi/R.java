package com.dortarix.developertools.deviceapi;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0e0014;
        public static final int apply_update_dialog_loading = 0x7f0e0016;
        public static final int dialog_update_error_message_copy = 0x7f0e0024;
        public static final int dialog_update_error_message_recovery = 0x7f0e0025;

        private string() {}
    }
}
