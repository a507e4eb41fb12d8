package com.evberen.agent;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04001b;
        public static int ic_notification = 0x7f04001c;
        public static int launch_window_background = 0x7f04001d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int camera_permission_denied = 0x7f0a0009;
        public static int domain_checking = 0x7f0a001c;
        public static int domain_retry = 0x7f0a001d;
        public static int domain_switching = 0x7f0a001e;
        public static int domain_unavailable = 0x7f0a001f;
        public static int file_chooser_title = 0x7f0a0021;
        public static int file_chooser_unavailable = 0x7f0a0022;
        public static int gcm_defaultSenderId = 0x7f0a0023;
        public static int google_api_key = 0x7f0a0024;
        public static int google_app_id = 0x7f0a0025;
        public static int google_crash_reporting_api_key = 0x7f0a0026;
        public static int google_storage_bucket = 0x7f0a0027;
        public static int project_id = 0x7f0a0028;
        public static int version_update_available_title = 0x7f0a002a;
        public static int version_update_default_message = 0x7f0a002b;
        public static int version_update_later = 0x7f0a002c;
        public static int version_update_latest_prefix = 0x7f0a002d;
        public static int version_update_now = 0x7f0a002e;
        public static int version_update_open_failed = 0x7f0a002f;
        public static int version_update_required_title = 0x7f0a0030;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_XPayAgent = 0x7f0b0005;

        private style() {
        }
    }

    public static final class xml {
        public static int file_provider_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
