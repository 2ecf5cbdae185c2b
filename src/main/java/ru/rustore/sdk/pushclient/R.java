package ru.rustore.sdk.pushclient;

public final class R {

    public static final class color {
        public static int push_client_alert_dialog_button = 2131100246;

        private color() {
        }
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 2131231011;

        private drawable() {
        }
    }

    public static final class string {
        public static int push_client_common_cancel = 2131820855;
        public static int push_client_common_close = 2131820856;
        public static int push_client_common_not_now = 2131820857;
        public static int push_client_common_ok = 2131820858;
        public static int push_client_default_open_error = 2131820859;
        public static int ru_store_push_client_background_work_unavailable_button = 2131820863;
        public static int ru_store_push_client_background_work_unavailable_text = 2131820864;
        public static int ru_store_push_client_background_work_unavailable_title = 2131820865;
        public static int ru_store_push_client_not_installed_button = 2131820866;
        public static int ru_store_push_client_not_installed_text = 2131820867;
        public static int ru_store_push_client_not_installed_title = 2131820868;
        public static int ru_store_push_client_outdated_button = 2131820869;
        public static int ru_store_push_client_outdated_text = 2131820870;
        public static int ru_store_push_client_outdated_title = 2131820871;
        public static int ru_store_push_client_unknown_feature_text = 2131820872;
        public static int ru_store_push_client_unknown_feature_title = 2131820873;
        public static int ru_store_push_client_user_unauthorized_button = 2131820874;
        public static int ru_store_push_client_user_unauthorized_text = 2131820875;
        public static int ru_store_push_client_user_unauthorized_title = 2131820876;
        public static int vkpns_default_notification_channel_name = 2131820897;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PushClient_Transparent = 2131886727;

        private style() {
        }
    }

    private R() {
    }
}
