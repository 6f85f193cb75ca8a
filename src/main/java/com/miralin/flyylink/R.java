package com.miralin.flyylink;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int miralin_gold = 2130837510;
    public static int window_background = 2130837513;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_flyylink_logo = 2130968587;
    public static int ic_launcher_background = 2130968588;
    public static int ic_launcher_foreground = 2130968589;
    public static int ic_launcher_monochrome = 2130968590;
    public static int ic_stat_flyylink = 2130968591;
    public static int lucide_battery_charging = 2130968593;
    public static int lucide_bell = 2130968594;
    public static int lucide_bell_ring = 2130968595;
    public static int lucide_bluetooth = 2130968596;
    public static int lucide_cast = 2130968597;
    public static int lucide_check = 2130968598;
    public static int lucide_circle_alert = 2130968599;
    public static int lucide_circle_check = 2130968600;
    public static int lucide_clipboard = 2130968601;
    public static int lucide_download = 2130968602;
    public static int lucide_eye_off = 2130968603;
    public static int lucide_file_text = 2130968604;
    public static int lucide_file_up = 2130968605;
    public static int lucide_image = 2130968606;
    public static int lucide_keyboard = 2130968607;
    public static int lucide_laptop = 2130968608;
    public static int lucide_link = 2130968609;
    public static int lucide_lock = 2130968610;
    public static int lucide_map_pin = 2130968611;
    public static int lucide_message_square = 2130968612;
    public static int lucide_moon = 2130968613;
    public static int lucide_phone = 2130968614;
    public static int lucide_pointer = 2130968615;
    public static int lucide_radar = 2130968616;
    public static int lucide_send = 2130968617;
    public static int lucide_settings = 2130968618;
    public static int lucide_smartphone = 2130968619;
    public static int lucide_wifi = 2130968620;
    public static int lucide_x = 2130968621;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class plurals {
    private plurals() {}

    public static int flyydrop_minutes_left = 2131296256;
    public static int share_files = 2131296257;
    public static int share_minutes_left = 2131296258;
    public static int share_photos = 2131296259;
    public static int share_seconds_left = 2131296260;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;
    public static int cancel = 2131361801;
    public static int channel_find = 2131361802;
    public static int channel_flyydrop = 2131361803;
    public static int channel_hotspot = 2131361804;
    public static int channel_link = 2131361805;
    public static int channel_screen = 2131361806;
    public static int channel_transfers = 2131361807;
    public static int clipboard_empty = 2131361808;
    public static int clipboard_send = 2131361809;
    public static int clipboard_sent = 2131361810;
    public static int clipboard_sent_many = 2131361811;
    public static int control_disclosure_accept = 2131361814;
    public static int control_disclosure_data = 2131361815;
    public static int control_disclosure_decline = 2131361816;
    public static int control_disclosure_does = 2131361817;
    public static int control_disclosure_intro = 2131361818;
    public static int control_disclosure_local = 2131361819;
    public static int control_disclosure_only = 2131361820;
    public static int control_disclosure_private = 2131361821;
    public static int control_disclosure_settings = 2131361822;
    public static int control_disclosure_taps = 2131361823;
    public static int control_disclosure_title = 2131361824;
    public static int control_disclosure_typing = 2131361825;
    public static int find_stop = 2131361829;
    public static int find_text = 2131361830;
    public static int find_title = 2131361831;
    public static int flyydrop = 2131361832;
    public static int flyydrop_accept = 2131361833;
    public static int flyydrop_ask_title = 2131361834;
    public static int flyydrop_busy = 2131361835;
    public static int flyydrop_decline = 2131361836;
    public static int flyydrop_declined = 2131361837;
    public static int flyydrop_everyone = 2131361838;
    public static int flyydrop_failed = 2131361839;
    public static int flyydrop_nearby = 2131361840;
    public static int flyydrop_no_answer = 2131361841;
    public static int flyydrop_off = 2131361842;
    public static int flyydrop_receiving_title = 2131361843;
    public static int flyydrop_send_files = 2131361844;
    public static int flyydrop_sent = 2131361845;
    public static int flyydrop_tap = 2131361846;
    public static int flyydrop_ten_minutes = 2131361847;
    public static int flyydrop_unavailable = 2131361848;
    public static int flyydrop_waiting = 2131361849;
    public static int home_clear = 2131361850;
    public static int home_clipboard = 2131361851;
    public static int home_connected = 2131361852;
    public static int home_flowing = 2131361853;
    public static int home_flowing_many = 2131361854;
    public static int home_looking = 2131361855;
    public static int home_looking_hint = 2131361856;
    public static int home_mac_live = 2131361857;
    public static int home_mac_shown = 2131361858;
    public static int home_macs_connected = 2131361859;
    public static int home_mirror = 2131361860;
    public static int home_nearby = 2131361861;
    public static int home_notification_access = 2131361862;
    public static int home_open_link = 2131361863;
    public static int home_pick_mac = 2131361864;
    public static int home_recent = 2131361865;
    public static int home_send_files = 2131361866;
    public static int home_settings = 2131361867;
    public static int home_show_mac = 2131361868;
    public static int home_stop = 2131361869;
    public static int home_switch_carousel = 2131361870;
    public static int home_switch_row = 2131361871;
    public static int home_this_phone = 2131361872;
    public static int home_unpair = 2131361873;
    public static int home_wifi = 2131361874;
    public static int home_your_macs = 2131361875;
    public static int hotspot_ask_text = 2131361876;
    public static int hotspot_ask_title = 2131361877;
    public static int link_title = 2131361880;
    public static int location_disclosure_background = 2131361881;
    public static int location_disclosure_find = 2131361882;
    public static int location_disclosure_intro = 2131361883;
    public static int location_disclosure_local = 2131361884;
    public static int location_disclosure_private = 2131361885;
    public static int location_disclosure_prompt = 2131361886;
    public static int location_disclosure_title = 2131361887;
    public static int not_now = 2131361946;
    public static int notification_connected = 2131361948;
    public static int notification_disconnect = 2131361949;
    public static int notification_running = 2131361950;
    public static int notification_stop = 2131361951;
    public static int pair = 2131361952;
    public static int pair_check_mac = 2131361953;
    public static int pair_hint = 2131361954;
    public static int pair_title = 2131361955;
    public static int phone_disclosure_calls = 2131361956;
    public static int phone_disclosure_contacts = 2131361957;
    public static int phone_disclosure_intro = 2131361958;
    public static int phone_disclosure_local = 2131361959;
    public static int phone_disclosure_prompt = 2131361960;
    public static int phone_disclosure_texts = 2131361961;
    public static int phone_disclosure_title = 2131361962;
    public static int screen_ask_text = 2131361965;
    public static int screen_ask_title = 2131361966;
    public static int screen_control_description = 2131361967;
    public static int screen_control_label = 2131361968;
    public static int screen_mirroring = 2131361969;
    public static int screen_stop = 2131361970;
    public static int send = 2131361972;
    public static int setup_allow = 2131361973;
    public static int setup_background = 2131361974;
    public static int setup_control = 2131361975;
    public static int setup_control_stopped = 2131361976;
    public static int setup_control_stopped_hint = 2131361977;
    public static int setup_location = 2131361978;
    public static int setup_location_hint = 2131361979;
    public static int setup_nearby = 2131361980;
    public static int setup_notifications = 2131361981;
    public static int setup_phone = 2131361982;
    public static int setup_photos = 2131361983;
    public static int share_file_gone = 2131361984;
    public static int share_hide = 2131361985;
    public static int share_label = 2131361986;
    public static int share_link_from = 2131361987;
    public static int share_link_tap = 2131361988;
    public static int share_looking = 2131361989;
    public static int share_n_of_m = 2131361990;
    public static int share_no_app = 2131361991;
    public static int share_not_connected = 2131361992;
    public static int share_paused = 2131361993;
    public static int share_progress = 2131361994;
    public static int share_received = 2131361995;
    public static int share_received_note = 2131361996;
    public static int share_receiving = 2131361997;
    public static int share_resuming = 2131361998;
    public static int share_save_failed = 2131361999;
    public static int share_send_all = 2131362000;
    public static int share_send_failed = 2131362001;
    public static int share_send_failed_toast = 2131362002;
    public static int share_send_to = 2131362003;
    public static int share_sending = 2131362004;
    public static int share_sent = 2131362005;
    public static int share_sent_toast = 2131362006;
    public static int share_speed = 2131362007;
    public static int share_starting = 2131362008;
    public static int share_stopped = 2131362009;
    public static int share_tap_to_send = 2131362010;
    public static int share_text_copied = 2131362011;
    public static int share_text_summary = 2131362012;
    public static int status_not_paired = 2131362017;
    public static int status_paired = 2131362018;
    public static int status_waiting = 2131362019;
    public static int status_wants_pair = 2131362020;
  }

  public static final class style {
    private style() {}

    public static int Theme_FlyyLink = 2131427345;
    public static int Theme_FlyyLink_Starting = 2131427346;
  }

  public static final class xml {
    private xml() {}

    public static int screen_control = 2131558400;
    public static int shared_files = 2131558401;
  }
}
