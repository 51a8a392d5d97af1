package tv.briratec.app;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int google_g = 0x7f07006e;
        public static int tv_banner = 0x7f07008a;
        public static int wiwi_logo = 0x7f07008b;

        private drawable() {
        }
    }

    public static final class font {
        public static int noto_sans_regular = 0x7f080000;
        public static int noto_sans_variable = 0x7f080001;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int api_channels_received = 0x7f0f001e;
        public static int api_connected = 0x7f0f001f;
        public static int api_connecting = 0x7f0f0020;
        public static int api_connection_failed = 0x7f0f0021;
        public static int api_test_title = 0x7f0f0022;
        public static int app_name = 0x7f0f0023;
        public static int back = 0x7f0f0025;
        public static int channel_business = 0x7f0f002d;
        public static int channel_crypto = 0x7f0f002e;
        public static int channel_entertainment = 0x7f0f002f;
        public static int channel_food = 0x7f0f0030;
        public static int channel_live_tv = 0x7f0f0031;
        public static int channel_macedonia = 0x7f0f0032;
        public static int channel_music_80s = 0x7f0f0033;
        public static int channel_nba = 0x7f0f0034;
        public static int channel_places_4k = 0x7f0f0035;
        public static int channel_podcasts = 0x7f0f0036;
        public static int channel_science = 0x7f0f0037;
        public static int channel_sport = 0x7f0f0038;
        public static int channel_technology = 0x7f0f0039;
        public static int channel_travel = 0x7f0f003a;
        public static int channel_tv_news = 0x7f0f003b;
        public static int channel_world = 0x7f0f003c;
        public static int channels_ready_count = 0x7f0f003d;
        public static int channels_ready_title = 0x7f0f003e;
        public static int choose_channels_subtitle = 0x7f0f003f;
        public static int choose_channels_title = 0x7f0f0040;
        public static int choose_country_subtitle = 0x7f0f0041;
        public static int choose_country_title = 0x7f0f0042;
        public static int continue_as_guest = 0x7f0f0057;
        public static int continue_button = 0x7f0f0058;
        public static int continue_to_wiwi = 0x7f0f0059;
        public static int continue_with_channels = 0x7f0f005a;
        public static int continue_with_google = 0x7f0f005b;
        public static int country_bulgaria = 0x7f0f005d;
        public static int country_canada = 0x7f0f005e;
        public static int country_macedonia = 0x7f0f005f;
        public static int country_selected = 0x7f0f0060;
        public static int country_serbia = 0x7f0f0061;
        public static int default_web_client_id = 0x7f0f0064;
        public static int flag_bulgaria_description = 0x7f0f0073;
        public static int flag_canada_description = 0x7f0f0074;
        public static int flag_macedonia_description = 0x7f0f0075;
        public static int flag_serbia_description = 0x7f0f0076;
        public static int gcm_defaultSenderId = 0x7f0f0077;
        public static int google_api_key = 0x7f0f0078;
        public static int google_app_id = 0x7f0f0079;
        public static int google_crash_reporting_api_key = 0x7f0f007a;
        public static int google_sign_in_description = 0x7f0f007b;
        public static int google_storage_bucket = 0x7f0f007c;
        public static int guest_explanation = 0x7f0f007d;
        public static int guest_sign_in_description = 0x7f0f007e;
        public static int home_channel_business = 0x7f0f007f;
        public static int home_channel_entertainment = 0x7f0f0080;
        public static int home_channel_serbia = 0x7f0f0081;
        public static int home_channel_sport = 0x7f0f0082;
        public static int home_channel_technology = 0x7f0f0083;
        public static int home_channel_world = 0x7f0f0084;
        public static int home_coming_soon = 0x7f0f0085;
        public static int home_load_error = 0x7f0f0086;
        public static int home_loading_videos = 0x7f0f0087;
        public static int home_no_videos = 0x7f0f0088;
        public static int home_ready_subtitle = 0x7f0f0089;
        public static int home_ready_title = 0x7f0f008a;
        public static int home_watch_your_channel = 0x7f0f008b;
        public static int menu_business = 0x7f0f008e;
        public static int menu_entertainment = 0x7f0f008f;
        public static int menu_home = 0x7f0f0090;
        public static int menu_local = 0x7f0f0091;
        public static int menu_podcasts = 0x7f0f0092;
        public static int menu_settings = 0x7f0f0093;
        public static int menu_sport = 0x7f0f0094;
        public static int menu_technology = 0x7f0f0095;
        public static int menu_tv_news = 0x7f0f0096;
        public static int menu_world = 0x7f0f0097;
        public static int minimum_channels_header = 0x7f0f0098;
        public static int minimum_channels_message = 0x7f0f0099;
        public static int or = 0x7f0f009c;
        public static int personal_channels_selected = 0x7f0f009d;
        public static int project_id = 0x7f0f009e;
        public static int selected_channels_count = 0x7f0f00a3;
        public static int tagline = 0x7f0f00ab;
        public static int try_guest = 0x7f0f00af;
        public static int your_wiwi_is_ready = 0x7f0f00b0;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WiWiTv = 0x7f10010e;

        private style() {
        }
    }
}
