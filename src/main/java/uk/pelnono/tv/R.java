package uk.pelnono.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int standalone_banner = 2131034219;

    public static int icon_background = 2131034194;

    public static int icon_foreground = 2131034195;

    public static int icon = 2131034193;
    public static int launch_background = 2131034196;
    public static int launch_mark = 2131034197;
    public static int tmdb_logo = 2131034220;

    public static int nav_icon_home = 2131034199;

    public static int nav_icon_live = 2131034200;

    public static int nav_icon_movies = 2131034201;

    public static int nav_icon_search = 2131034203;

    public static int nav_icon_profile = 2131034202;

    public static int nav_icon_settings = 2131034204;

    public static int nav_icon_shows = 2131034205;

    public static int nav_icon_sports = 2131034206;

    public static int nav_flame = 2131034198;
  }

  public static final class id {
    private id() {}

    public static int poster_fallback = 2131165302;
    public static int poster_revealed = 2131165303;
    public static int rail_tile = 2131165304;
  }

  public static final class plurals {
    private plurals() {}

    public static int sports_guide_channels = 2131361794;

    public static int vod_episode_count = 2131361795;

    public static int vod_season_count = 2131361796;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427328;

    public static int back = 2131427329;

    public static int cancel = 2131427330;
    public static int channel_logo = 2131427331;

    public static int episode_code = 2131427332;

    public static int field_optional = 2131427385;

    public static int guide_add_favourite = 2131427386;

    public static int guide_all_channels = 2131427387;

    public static int guide_cancel_reminder = 2131427388;

    public static int guide_catchup = 2131427389;

    public static int guide_categories = 2131427390;

    public static int guide_cell_current = 2131427391;

    public static int guide_cell_next = 2131427392;

    public static int guide_cell_watch = 2131427393;

    public static int guide_channel = 2131427394;

    public static int guide_channel_options = 2131427395;

    public static int guide_choose_category = 2131427396;

    public static int guide_clear_search = 2131427397;

    public static int guide_coming_up = 2131427398;

    public static int guide_cursor = 2131427399;

    public static int guide_empty_category = 2131427400;

    public static int guide_failed_programme = 2131427401;

    public static int guide_favourites = 2131427402;

    public static int guide_filter_categories = 2131427403;

    public static int guide_finished = 2131427404;

    public static int guide_finished_catchup = 2131427405;

    public static int guide_finished_dialog = 2131427406;

    public static int guide_finished_too_old = 2131427407;

    public static int guide_following = 2131427408;

    public static int guide_from_start = 2131427409;

    public static int guide_heading_description = 2131427410;

    public static int guide_heading_search = 2131427411;

    public static int guide_later = 2131427412;

    public static int guide_later_by = 2131427413;

    public static int guide_live_source = 2131427414;

    public static int guide_live_tv = 2131427415;

    public static int guide_loading_channels = 2131427416;

    public static int guide_loading_programme = 2131427417;

    public static int guide_loading_row = 2131427418;

    public static int guide_loading_server = 2131427419;

    public static int guide_next = 2131427420;

    public static int guide_next_or_later = 2131427421;

    public static int guide_no_categories = 2131427422;

    public static int guide_no_favourites = 2131427423;

    public static int guide_no_listings = 2131427424;

    public static int guide_no_listings_channel = 2131427425;

    public static int guide_no_listings_dialog = 2131427426;

    public static int guide_no_matches = 2131427427;

    public static int guide_no_matches_short = 2131427428;

    public static int guide_no_recent = 2131427429;

    public static int guide_now = 2131427430;

    public static int guide_ok_details = 2131427431;

    public static int guide_ok_watches = 2131427432;

    public static int guide_playing = 2131427433;

    public static int guide_playing_name = 2131427434;

    public static int guide_preview = 2131427435;

    public static int guide_recently_watched = 2131427436;

    public static int guide_remind_me = 2131427437;

    public static int guide_reminder_is_set = 2131427438;

    public static int guide_reminder_set = 2131427439;

    public static int guide_remove_favourite = 2131427440;

    public static int guide_retry_notice = 2131427441;

    public static int guide_search = 2131427442;

    public static int guide_search_hint = 2131427443;

    public static int guide_search_title = 2131427444;

    public static int guide_selected_category = 2131427445;

    public static int guide_start_over = 2131427446;

    public static int guide_starts_in = 2131427447;

    public static int guide_state_favourite = 2131427448;

    public static int guide_state_playing = 2131427449;

    public static int guide_state_playing_favourite = 2131427450;

    public static int guide_stream_unavailable = 2131427451;

    public static int guide_timeline = 2131427452;

    public static int guide_unavailable = 2131427453;

    public static int guide_watch = 2131427454;

    public static int guide_watch_from = 2131427455;

    public static int home_continue_watching = 2131427456;

    public static int home_empty = 2131427457;

    public static int home_episode = 2131427458;

    public static int home_eyebrow = 2131427459;

    public static int home_favourite_channels = 2131427460;

    public static int home_movie = 2131427461;

    public static int home_no_programme = 2131427462;

    public static int home_nothing_playing = 2131427463;

    public static int home_nothing_playing_hint = 2131427464;

    public static int home_open_guide = 2131427465;

    public static int home_preview = 2131427466;

    public static int home_programme_times = 2131427467;

    public static int home_recently_watched = 2131427468;

    public static int home_recommended_movies = 2131427469;

    public static int home_recommended_series = 2131427470;

    public static int home_remove_progress = 2131427471;

    public static int home_resume = 2131427472;

    public static int home_series = 2131427473;

    public static int home_start_over = 2131427474;

    public static int home_welcome = 2131427475;

    public static int hours_minutes_short = 2131427476;

    public static int joined = 2131427477;

    public static int live_badge = 2131427478;

    public static int minutes_left = 2131427479;

    public static int minutes_short = 2131427480;

    public static int nav_home = 2131427481;
    public static int nav_live = 2131427482;
    public static int nav_movies = 2131427483;
    public static int nav_search = 2131427484;
    public static int nav_settings = 2131427485;
    public static int nav_shows = 2131427486;
    public static int nav_sports = 2131427487;

    public static int percent_watched = 2131427488;

    public static int phone_cant_scan = 2131427489;

    public static int phone_eyebrow = 2131427490;

    public static int phone_no_network = 2131427491;

    public static int phone_no_network_body = 2131427492;

    public static int phone_pair = 2131427493;

    public static int phone_qr = 2131427494;

    public static int phone_steps = 2131427495;

    public static int phone_waiting = 2131427496;

    public static int retry = 2131427497;

    public static int setup_add_playlist = 2131427498;

    public static int setup_body = 2131427499;

    public static int setup_body_first = 2131427500;

    public static int setup_empty_body = 2131427501;

    public static int setup_empty_title = 2131427502;

    public static int setup_file = 2131427503;

    public static int setup_file_body = 2131427504;

    public static int setup_foot = 2131427505;

    public static int setup_m3u = 2131427506;

    public static int setup_m3u_body = 2131427507;

    public static int setup_phone = 2131427508;

    public static int setup_phone_body = 2131427509;

    public static int setup_recommended = 2131427510;

    public static int setup_skip = 2131427511;

    public static int setup_stalker = 2131427512;

    public static int setup_stalker_body = 2131427513;

    public static int setup_title = 2131427514;

    public static int setup_title_first = 2131427515;

    public static int setup_welcome = 2131427516;

    public static int setup_xtream = 2131427517;

    public static int setup_xtream_body = 2131427518;

    public static int sports_guide_cricket_loading = 2131427519;

    public static int sports_guide_cricket_none = 2131427520;

    public static int sports_guide_details = 2131427521;

    public static int sports_guide_failed = 2131427522;

    public static int sports_guide_favourites = 2131427523;

    public static int sports_guide_finding = 2131427524;

    public static int sports_guide_finished = 2131427525;

    public static int sports_guide_follow = 2131427526;

    public static int sports_guide_help = 2131427527;

    public static int sports_guide_live = 2131427528;

    public static int sports_guide_live_none = 2131427529;

    public static int sports_guide_live_now = 2131427530;

    public static int sports_guide_live_until = 2131427531;

    public static int sports_guide_loading = 2131427532;

    public static int sports_guide_no_channels = 2131427533;

    public static int sports_guide_no_favourites = 2131427534;

    public static int sports_guide_no_games = 2131427535;

    public static int sports_guide_no_playlist = 2131427536;

    public static int sports_guide_no_programmes = 2131427537;

    public static int sports_guide_none = 2131427538;

    public static int sports_guide_on_now = 2131427539;

    public static int sports_guide_result = 2131427540;

    public static int sports_guide_start = 2131427541;

    public static int sports_guide_start_favourites = 2131427542;

    public static int sports_guide_today = 2131427543;

    public static int sports_guide_tomorrow = 2131427544;

    public static int sports_guide_yesterday = 2131427545;

    public static int time_left = 2131427547;

    public static int time_range = 2131427548;

    public static int unified_search_all = 2131427549;

    public static int unified_search_empty = 2131427550;

    public static int unified_search_hint = 2131427551;

    public static int unified_search_loading = 2131427552;

    public static int unified_search_no_playlist = 2131427553;

    public static int unified_search_on_now = 2131427554;

    public static int unified_search_partial = 2131427555;

    public static int unified_search_programmes = 2131427556;

    public static int unified_search_results = 2131427557;

    public static int unified_search_start = 2131427558;

    public static int vod_add_favourites = 2131427559;
    public static int vod_add_later = 2131427560;
    public static int vod_all_categories = 2131427561;
    public static int vod_all_playlists = 2131427562;

    public static int vod_browse_continue = 2131427563;
    public static int vod_browse_movies = 2131427564;
    public static int vod_browse_shows = 2131427565;
    public static int vod_category_row = 2131427566;
    public static int vod_choose = 2131427567;
    public static int vod_clear_progress = 2131427568;
    public static int vod_continue = 2131427569;

    public static int vod_country = 2131427570;
    public static int vod_director = 2131427571;

    public static int vod_episodes = 2131427572;

    public static int vod_episodes_button = 2131427573;

    public static int vod_episodes_hint = 2131427574;
    public static int vod_error = 2131427575;
    public static int vod_loading = 2131427576;

    public static int vod_loading_episodes = 2131427577;

    public static int vod_loading_library = 2131427578;

    public static int vod_main_menu = 2131427579;

    public static int vod_mark_unwatched = 2131427580;
    public static int vod_mark_watched = 2131427581;
    public static int vod_marked_unwatched = 2131427582;
    public static int vod_marked_watched = 2131427583;
    public static int vod_movies = 2131427584;
    public static int vod_no_titles = 2131427585;
    public static int vod_picker_category = 2131427586;
    public static int vod_picker_category_hide = 2131427587;

    public static int vod_picker_playlist = 2131427588;

    public static int vod_play_episode = 2131427589;
    public static int vod_playlist_row = 2131427590;
    public static int vod_poster_description = 2131427591;
    public static int vod_progress_cleared = 2131427592;
    public static int vod_rating = 2131427593;
    public static int vod_rating_tmdb = 2131427594;
    public static int vod_refresh = 2131427595;
    public static int vod_released = 2131427596;
    public static int vod_remove_favourites = 2131427597;
    public static int vod_remove_later = 2131427598;
    public static int vod_resume = 2131427599;

    public static int vod_resume_episode = 2131427600;
    public static int vod_resume_percent = 2131427601;
    public static int vod_row_favourites = 2131427602;
    public static int vod_row_later = 2131427603;
    public static int vod_rows_status = 2131427604;
    public static int vod_search_description = 2131427605;
    public static int vod_search_hint = 2131427606;

    public static int vod_season = 2131427607;
    public static int vod_season_episode = 2131427608;
    public static int vod_show = 2131427609;

    public static int vod_shows = 2131427610;
    public static int vod_specials = 2131427611;
    public static int vod_starring = 2131427612;

    public static int vod_start_over = 2131427613;

    public static int vod_state_off = 2131427614;
    public static int vod_state_on = 2131427615;
    public static int vod_synopsis_from = 2131427616;

    public static int vod_titles = 2131427617;
    public static int vod_titles_label = 2131427618;
    public static int vod_trailer = 2131427619;
    public static int vod_trailer_failed = 2131427620;
    public static int vod_trailer_missing = 2131427621;
    public static int vod_unwatched_row = 2131427622;

    public static int vod_watch = 2131427623;

    public static int vod_watched = 2131427624;

    public static int voice_denied = 2131427625;

    public static int voice_failed = 2131427626;

    public static int voice_listening = 2131427627;

    public static int voice_network = 2131427628;

    public static int voice_no_match = 2131427629;

    public static int voice_search = 2131427630;

    public static int voice_unavailable = 2131427631;

    public static int watch_live = 2131427632;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
    public static int StandaloneTheme = 2131492897;
  }
}
