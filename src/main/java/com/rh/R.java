package com.rh;

public final class R {
  private R() {}

  public static final class anim {
    public static final int scroll_animation = 2130772004;

    public static final int speakerai_haste = 2130772005;

    public static final int speakerai_player_downloading = 2130772006;

    public static final int speakerai_train_button = 2130772007;

    private anim() {}
  }

  public static final class color {
    public static final int background = 2131099677;

    public static final int background_system = 2131099682;

    public static final int black = 2131099683;

    public static final int green_50 = 2131099762;

    public static final int grey_25 = 2131099763;

    public static final int grey_50 = 2131099764;

    public static final int grey_75 = 2131099765;

    public static final int notification_text = 2131100237;

    public static final int purple_200 = 2131100246;

    public static final int purple_500 = 2131100247;

    public static final int purple_700 = 2131100248;

    public static final int teal_200 = 2131100262;

    public static final int teal_700 = 2131100263;

    public static final int transparent_50 = 2131100269;

    public static final int white = 2131100270;

    private color() {}
  }

  public static final class dimen {
    public static final int activity_horizontal_margin = 2131165266;

    public static final int activity_vertical_margin = 2131165267;

    private dimen() {}
  }

  public static final class drawable {
    public static final int able2_download = 2131230806;

    public static final int able2_download2 = 2131230807;

    public static final int able2_download3 = 2131230808;

    public static final int able2_ic_music_note_black_24dp = 2131230809;

    public static final int able2_pause = 2131230810;

    public static final int able2_play = 2131230811;

    public static final int able2_repeat = 2131230812;

    public static final int able2_shuffle = 2131230813;

    public static final int able2_skip_next = 2131230814;

    public static final int able2_skip_previous = 2131230815;

    public static final int ai = 2131230816;

    public static final int alarm_line_background = 2131230817;

    public static final int alarm_line_off_background = 2131230818;

    public static final int alarm_line_on_background = 2131230819;

    public static final int arrow_down = 2131230820;

    public static final int baseline_exit_to_app_black_48 = 2131230823;

    public static final int baseline_favorite_24 = 2131230824;

    public static final int baseline_favorite_black_48 = 2131230825;

    public static final int baseline_language_black_48 = 2131230826;

    public static final int baseline_lock_black_48 = 2131230827;

    public static final int baseline_manage_search_24 = 2131230828;

    public static final int bullhorn = 2131230837;

    public static final int clean3 = 2131230838;

    public static final int dots = 2131230863;

    public static final int downloading = 2131230864;

    public static final int envelope = 2131230865;

    public static final int expand = 2131230945;

    public static final int eye = 2131230946;

    public static final int favorite_no = 2131230947;

    public static final int favorite_yes = 2131230948;

    public static final int haste = 2131230951;

    public static final int ic_dashboard_black_24dp = 2131230953;

    public static final int ic_home_black_24dp = 2131230954;

    public static final int ic_launcher_background = 2131230956;

    public static final int ic_launcher_notification = 2131230957;

    public static final int ic_launcher_notification1 = 2131230958;

    public static final int ic_notifications_black_24dp = 2131230966;

    public static final int media_close = 2131230985;

    public static final int media_close_purple = 2131230986;

    public static final int media_next = 2131230987;

    public static final int media_play = 2131230988;

    public static final int media_prev = 2131230989;

    public static final int media_shuffle = 2131230990;

    public static final int media_stop = 2131230991;

    public static final int radio = 2131231015;

    public static final int reorder = 2131231016;

    public static final int search_list_item_background = 2131231017;

    public static final int shrink = 2131231018;

    public static final int snooze = 2131231019;

    public static final int snooze2 = 2131231020;

    public static final int snooze2_2 = 2131231021;

    public static final int snooze2_3 = 2131231022;

    public static final int speaker = 2131231023;

    public static final int speakerai_player_background = 2131231024;

    public static final int spinner_background = 2131231025;

    public static final int volume_high = 2131231030;

    public static final int volume_high_purple = 2131231031;

    public static final int volume_mute = 2131231032;

    private drawable() {}
  }

  public static final class id {
    public static final int button_back = 2131361887;

    public static final int button_cancel = 2131361888;

    public static final int button_delete = 2131361889;

    public static final int button_load_recordings10 = 2131361890;

    public static final int button_load_recordings11 = 2131361891;

    public static final int button_ok = 2131361892;

    public static final int button_search = 2131361893;

    public static final int button_send = 2131361894;

    public static final int button_speakers10 = 2131361895;

    public static final int button_speakers2 = 2131361896;

    public static final int button_submit = 2131361897;

    public static final int button_train = 2131361898;

    public static final int button_train1 = 2131361899;

    public static final int button_train2 = 2131361900;

    public static final int candidate_duration = 2131361903;

    public static final int candidate_id = 2131361904;

    public static final int candidatesCont = 2131361905;

    public static final int checkbox_friday = 2131361912;

    public static final int checkbox_monday = 2131361913;

    public static final int checkbox_once = 2131361914;

    public static final int checkbox_saturday = 2131361915;

    public static final int checkbox_sunday = 2131361916;

    public static final int checkbox_thursday = 2131361917;

    public static final int checkbox_tuesday = 2131361918;

    public static final int checkbox_wednesday = 2131361919;

    public static final int contAlarm = 2131361935;

    public static final int contAlert = 2131361936;

    public static final int contHaul = 2131361937;

    public static final int contLoader = 2131361938;

    public static final int contMain = 2131361939;

    public static final int contOff = 2131361940;

    public static final int contOn = 2131361941;

    public static final int contOnOff = 2131361942;

    public static final int contOnOffOuter = 2131361943;

    public static final int contRepeat = 2131361944;

    public static final int contSpeaker = 2131361945;

    public static final int contStation = 2131361946;

    public static final int contTexts = 2131361947;

    public static final int contTime = 2131361948;

    public static final int cont_close = 2131361949;

    public static final int cont_dots = 2131361950;

    public static final int cont_expand = 2131361951;

    public static final int cont_favorite = 2131361952;

    public static final int cont_footer10 = 2131361953;

    public static final int cont_footer11 = 2131361954;

    public static final int cont_haste = 2131361955;

    public static final int cont_header = 2131361956;

    public static final int cont_header1 = 2131361957;

    public static final int cont_header2 = 2131361958;

    public static final int cont_image_play = 2131361959;

    public static final int cont_media = 2131361960;

    public static final int cont_media_download = 2131361961;

    public static final int cont_media_play = 2131361962;

    public static final int cont_next = 2131361963;

    public static final int cont_outer = 2131361964;

    public static final int cont_prev = 2131361965;

    public static final int cont_reorder = 2131361966;

    public static final int cont_response = 2131361967;

    public static final int cont_shrink = 2131361968;

    public static final int cont_shrink_expand = 2131361969;

    public static final int cont_shuffle = 2131361970;

    public static final int cont_snooze = 2131361971;

    public static final int container = 2131361972;

    public static final int controls = 2131361976;

    public static final int favorite_list = 2131362072;

    public static final int file_complete_position = 2131362073;

    public static final int file_current_position = 2131362074;

    public static final int fillerBackground = 2131362079;

    public static final int fragment_notification_permission_cont = 2131362089;

    public static final int fragment_player = 2131362090;

    public static final int fragment_player_cont = 2131362091;

    public static final int fragment_webpage = 2131362092;

    public static final int fragment_webpage_cont = 2131362093;

    public static final int genre1 = 2131362094;

    public static final int genre1Cont = 2131362095;

    public static final int genre2 = 2131362096;

    public static final int genre2Cont = 2131362097;

    public static final int genre3 = 2131362098;

    public static final int genre3Cont = 2131362099;

    public static final int genre4 = 2131362100;

    public static final int genre4Cont = 2131362101;

    public static final int genre5 = 2131362102;

    public static final int genre5Cont = 2131362103;

    public static final int genre6 = 2131362104;

    public static final int genre6Cont = 2131362105;

    public static final int genre7 = 2131362106;

    public static final int genre7Cont = 2131362107;

    public static final int genre8 = 2131362108;

    public static final int genre8Cont = 2131362109;

    public static final int how_many_speakers = 2131362125;

    public static final int image_guide = 2131362133;

    public static final int image_logo = 2131362134;

    public static final int image_play = 2131362135;

    public static final int img_dots = 2131362136;

    public static final int img_expand = 2131362137;

    public static final int img_eye = 2131362138;

    public static final int img_favorite_no = 2131362139;

    public static final int img_favorite_yes = 2131362140;

    public static final int img_haste = 2131362141;

    public static final int img_media_download = 2131362142;

    public static final int img_media_play = 2131362143;

    public static final int img_media_stop = 2131362144;

    public static final int img_reorder = 2131362145;

    public static final int img_shrink = 2131362146;

    public static final int img_snooze = 2131362147;

    public static final int img_speaker = 2131362148;

    public static final int label_city = 2131362156;

    public static final int list = 2131362165;

    public static final int message_input = 2131362193;

    public static final int mobile_navigation = 2131362196;

    public static final int nav_host_fragment_activity_main = 2131362229;

    public static final int nav_view = 2131362231;

    public static final int navigation_favorites = 2131362238;

    public static final int navigation_notifications = 2131362240;

    public static final int navigation_search = 2131362241;

    public static final int navigation_speakerai = 2131362242;

    public static final int navigation_start = 2131362243;

    public static final int next_song = 2131362245;

    public static final int no_favorites = 2131362247;

    public static final int no_speakers = 2131362248;

    public static final int no_stations = 2131362249;

    public static final int pager = 2131362261;

    public static final int player_bg = 2131362273;

    public static final int player_center_icon = 2131362274;

    public static final int player_probabilities = 2131362275;

    public static final int player_seekbar = 2131362276;

    public static final int previous_song = 2131362279;

    public static final int progress = 2131362280;

    public static final int progress_bar = 2131362281;

    public static final int progress_bar_loading = 2131362282;

    public static final int repeat_button = 2131362288;

    public static final int shuffle_button = 2131362324;

    public static final int snooze10 = 2131362334;

    public static final int snooze120 = 2131362335;

    public static final int snooze15 = 2131362336;

    public static final int snooze180 = 2131362337;

    public static final int snooze20 = 2131362338;

    public static final int snooze240 = 2131362339;

    public static final int snooze30 = 2131362340;

    public static final int snooze45 = 2131362341;

    public static final int snooze5 = 2131362342;

    public static final int snooze60 = 2131362343;

    public static final int snooze90 = 2131362344;

    public static final int snoozeOff = 2131362345;

    public static final int speaker_title = 2131362347;

    public static final int speakers_list = 2131362348;

    public static final int spinner_city = 2131362351;

    public static final int spinner_country = 2131362352;

    public static final int spinner_genre = 2131362353;

    public static final int spinner_lang = 2131362354;

    public static final int station_list = 2131362370;

    public static final int station_title = 2131362371;

    public static final int tab_layout = 2131362379;

    public static final int textAlert = 2131362399;

    public static final int textOff = 2131362401;

    public static final int textOn = 2131362402;

    public static final int textRepeat = 2131362403;

    public static final int textStation = 2131362407;

    public static final int textTime = 2131362408;

    public static final int textWhen = 2131362410;

    public static final int text_caution = 2131362411;

    public static final int text_genres = 2131362412;

    public static final int text_input = 2131362413;

    public static final int text_probability = 2131362417;

    public static final int text_response = 2131362418;

    public static final int text_status = 2131362419;

    public static final int text_time = 2131362420;

    public static final int text_title = 2131362421;

    public static final int text_youtube_link = 2131362422;

    public static final int time = 2131362430;

    public static final int toolbar = 2131362435;

    public static final int toolbar_alarm_alarms_cont = 2131362436;

    public static final int toolbar_alarm_text = 2131362437;

    public static final int toolbar_clean_downloads = 2131362438;

    public static final int toolbar_cont = 2131362439;

    public static final int toolbar_contact_us = 2131362440;

    public static final int toolbar_exit = 2131362441;

    public static final int toolbar_language = 2131362442;

    public static final int toolbar_subtitle = 2131362443;

    public static final int toolbar_title = 2131362444;

    public static final int verdict = 2131362461;

    public static final int video_length = 2131362464;

    public static final int wait_caution = 2131362472;

    public static final int webview = 2131362473;

    public static final int youtube_title = 2131362480;

    private id() {}
  }

  public static final class layout {
    public static final int activity_contact_us = 2131558428;

    public static final int activity_contact_us_response = 2131558429;

    public static final int activity_main = 2131558430;

    public static final int activity_speakerai_player = 2131558431;

    public static final int activity_splash = 2131558432;

    public static final int dialog_alarm_repeating = 2131558449;

    public static final int dialog_list = 2131558450;

    public static final int dialog_not_lock = 2131558451;

    public static final int dialog_snooze_info = 2131558452;

    public static final int fragment_alarm = 2131558464;

    public static final int fragment_empty = 2131558465;

    public static final int fragment_favorites = 2131558466;

    public static final int fragment_permission_notification = 2131558467;

    public static final int fragment_player = 2131558468;

    public static final int fragment_search = 2131558469;

    public static final int fragment_search_config = 2131558470;

    public static final int fragment_search_result = 2131558471;

    public static final int fragment_speakerai = 2131558472;

    public static final int fragment_speakerai_candidates = 2131558473;

    public static final int fragment_speakerai_haul = 2131558474;

    public static final int fragment_speakerai_speakers = 2131558475;

    public static final int fragment_speakerai_youtube = 2131558476;

    public static final int fragment_speakerai_youtube_info = 2131558477;

    public static final int fragment_start = 2131558478;

    public static final int fragment_start_config = 2131558479;

    public static final int fragment_webpage = 2131558480;

    public static final int list_item_alarm = 2131558481;

    public static final int list_item_candidate = 2131558482;

    public static final int list_item_favorite = 2131558483;

    public static final int list_item_haul_recording = 2131558484;

    public static final int list_item_haul_speaker = 2131558485;

    public static final int list_item_haul_station = 2131558486;

    public static final int list_item_search = 2131558487;

    public static final int list_item_search_loading = 2131558488;

    public static final int list_item_speaker = 2131558489;

    public static final int notification_diarization_small = 2131558538;

    public static final int notification_player_big = 2131558541;

    public static final int notification_player_small = 2131558542;

    public static final int notification_speakerai_haste_player_big = 2131558543;

    public static final int notification_speakerai_haste_player_small = 2131558544;

    public static final int notification_speakerai_player_big = 2131558545;

    public static final int notification_speakerai_player_small = 2131558546;

    public static final int select_dialog_singlechoice_my = 2131558561;

    public static final int toolbar_alarms = 2131558578;

    public static final int toolbar_alarms_alarm = 2131558579;

    private layout() {}
  }

  public static final class menu {
    public static final int bottom_nav_menu = 2131623936;

    public static final int snooze_menu = 2131623937;

    public static final int toolbar_menu = 2131623938;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131689472;

    public static final int ic_launcher_foreground = 2131689473;

    public static final int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class navigation {
    public static final int mobile_navigation = 2131755008;

    private navigation() {}
  }

  public static final class raw {
    public static final int haste_delimeter = 2131886081;

    private raw() {}
  }

  public static final class string {
    public static final int alarms_add_favorite_station = 2131951643;

    public static final int alarms_confirmation = 2131951644;

    public static final int alarms_confirmation_delete = 2131951645;

    public static final int alarms_fill_all_fields = 2131951646;

    public static final int alarms_friday = 2131951647;

    public static final int alarms_information = 2131951648;

    public static final int alarms_monday = 2131951649;

    public static final int alarms_none = 2131951650;

    public static final int alarms_once = 2131951651;

    public static final int alarms_repeating_save = 2131951652;

    public static final int alarms_repeating_title = 2131951653;

    public static final int alarms_saturday = 2131951654;

    public static final int alarms_select = 2131951655;

    public static final int alarms_select_station = 2131951656;

    public static final int alarms_sunday = 2131951657;

    public static final int alarms_thursday = 2131951658;

    public static final int alarms_tuesday = 2131951659;

    public static final int alarms_ui_alert = 2131951660;

    public static final int alarms_ui_day = 2131951661;

    public static final int alarms_ui_days = 2131951662;

    public static final int alarms_ui_delete = 2131951663;

    public static final int alarms_ui_hour = 2131951664;

    public static final int alarms_ui_hours = 2131951665;

    public static final int alarms_ui_minute = 2131951666;

    public static final int alarms_ui_minutes = 2131951667;

    public static final int alarms_ui_not_scheduled = 2131951668;

    public static final int alarms_ui_off = 2131951669;

    public static final int alarms_ui_on = 2131951670;

    public static final int alarms_ui_repeating = 2131951671;

    public static final int alarms_ui_station = 2131951672;

    public static final int alarms_ui_time = 2131951673;

    public static final int alarms_wednesday = 2131951674;

    public static final int app_name = 2131951676;

    public static final int clean_files = 2131951684;

    public static final int com_google_firebase_crashlytics_mapping_file_id = 2131951686;

    public static final int contact_us = 2131951705;

    public static final int contact_us_enter_message = 2131951706;

    public static final int contact_us_ok = 2131951707;

    public static final int contact_us_response_to_last = 2131951708;

    public static final int contact_us_response_to_your_appeal = 2131951709;

    public static final int contact_us_send = 2131951710;

    public static final int contact_us_type_here = 2131951711;

    public static final int contact_us_your_message = 2131951712;

    public static final int default_web_client_id = 2131951713;

    public static final int favorites_delete = 2131951771;

    public static final int favorites_move = 2131951772;

    public static final int favorites_no_stations = 2131951773;

    public static final int gcm_defaultSenderId = 2131951775;

    public static final int google_api_key = 2131951776;

    public static final int google_app_id = 2131951777;

    public static final int google_crash_reporting_api_key = 2131951778;

    public static final int google_storage_bucket = 2131951779;

    public static final int hint_favorites_no = 2131951781;

    public static final int hint_favorites_yes = 2131951782;

    public static final int hint_more_actions = 2131951783;

    public static final int hint_play = 2131951784;

    public static final int notification_playing = 2131951870;

    public static final int notification_stopped = 2131951871;

    public static final int page_alarms = 2131951872;

    public static final int page_favorites = 2131951873;

    public static final int page_search = 2131951874;

    public static final int page_start = 2131951875;

    public static final int page_start_genre = 2131951876;

    public static final int project_id = 2131951882;

    public static final int sai_cancel_training = 2131951883;

    public static final int sai_length = 2131951884;

    public static final int sai_load_recordings = 2131951885;

    public static final int sai_no_speakers = 2131951886;

    public static final int sai_paste_youtube_link = 2131951887;

    public static final int sai_possible_youtube_contains_2 = 2131951888;

    public static final int sai_probability_average = 2131951889;

    public static final int sai_probability_high = 2131951890;

    public static final int sai_probability_low = 2131951891;

    public static final int sai_ready_to_use = 2131951892;

    public static final int sai_select_1_speaker = 2131951893;

    public static final int sai_speakers = 2131951894;

    public static final int sai_spupup_change_image = 2131951895;

    public static final int sai_spupup_change_precision = 2131951896;

    public static final int sai_spupup_hide_from_recordings = 2131951897;

    public static final int sai_spupup_rename = 2131951898;

    public static final int sai_spupup_show_from_recordings = 2131951899;

    public static final int sai_spupup_start_tracking = 2131951900;

    public static final int sai_spupup_stop_tracking = 2131951901;

    public static final int sai_start_model_training = 2131951902;

    public static final int sai_submit = 2131951903;

    public static final int sai_subtitle = 2131951904;

    public static final int sai_subtitle_haul = 2131951905;

    public static final int sai_subtitle_speakers = 2131951906;

    public static final int sai_subtitle_train_1 = 2131951907;

    public static final int sai_subtitle_train_2 = 2131951908;

    public static final int sai_subtitle_train_3 = 2131951909;

    public static final int sai_to_recordings = 2131951910;

    public static final int sai_track_your_own_speaker = 2131951911;

    public static final int sai_tracked_on_2 = 2131951912;

    public static final int sai_train_ai_model = 2131951913;

    public static final int sai_training = 2131951914;

    public static final int sai_youtube_link = 2131951915;

    public static final int sai_youtube_longer = 2131951916;

    public static final int search_config_city = 2131951917;

    public static final int search_config_city_loading = 2131951918;

    public static final int search_config_country = 2131951919;

    public static final int search_config_country_huawei = 2131951920;

    public static final int search_config_genre = 2131951921;

    public static final int search_config_language = 2131951922;

    public static final int search_config_search = 2131951923;

    public static final int search_config_text = 2131951924;

    public static final int search_result_no = 2131951926;

    public static final int search_title_config = 2131951927;

    public static final int search_title_result = 2131951928;

    public static final int snooze_10m = 2131951929;

    public static final int snooze_15m = 2131951930;

    public static final int snooze_20m = 2131951931;

    public static final int snooze_2h = 2131951932;

    public static final int snooze_30m = 2131951933;

    public static final int snooze_3h = 2131951934;

    public static final int snooze_45m = 2131951935;

    public static final int snooze_4h = 2131951936;

    public static final int snooze_5m = 2131951937;

    public static final int snooze_60m = 2131951938;

    public static final int snooze_90m = 2131951939;

    public static final int snooze_cancel = 2131951940;

    public static final int snooze_continue = 2131951941;

    public static final int snooze_off = 2131951942;

    public static final int snooze_play = 2131951943;

    public static final int snooze_stop = 2131951944;

    public static final int snooze_title = 2131951945;

    public static final int splash_init = 2131951946;

    public static final int toast_internet_problem = 2131951948;

    public static final int toast_station_is_unavailable = 2131951949;

    public static final int toast_unexcepted_error = 2131951950;

    public static final int toolbar_exit = 2131951951;

    public static final int toolbar_grant = 2131951952;

    public static final int toolbar_language = 2131951953;

    private string() {}
  }

  public static final class style {
    public static final int MyOverflowButtonStyle = 2132017480;

    public static final int Theme_RadioHub02 = 2132017763;

    public static final int Theme_RadioHub03 = 2132017764;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 2132148225;

    public static final int data_extraction_rules = 2132148226;

    private xml() {}
  }
}
