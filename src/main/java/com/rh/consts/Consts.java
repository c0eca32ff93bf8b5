/*
 * Holds app-wide constants and has no state or methods: the preferences file name and its keys,
 * the backend base URL, lock tags, notification ids, durations, and fixed string values for start
 * pages and speaker status. SplashActivity extends the base URL with its register path.
 */
package com.rh.consts;

public class Consts {

    /**
     * SplashActivity opens this file with MODE_PRIVATE both when checking for a user and when
     * storing one, and at registration it writes version 3 under PREF_VERSION.
     */
    public static final String SHARED_PREF = "rhpreferences";

    //preferences
    public static final String PREF_VERSION = "version";
    /**
     * A null value here is what makes SplashActivity register a new user, and UpdateRegister fills
     * it from the registration response.
     */
    public static final String PREF_USERNAME = "username";
    /**
     * Written together with the username from the same registration response.
     */
    public static final String PREF_PASSWORD = "password";
    /**
     * Key values are camelCase strings that mostly mirror the constant names, but a few differ, so
     * use the constant rather than retyping the string.
     */
    public static final String PREF_SEARCH_PAGE = "searchPage";
    /**
     * Country is stored as a code and a display text under two keys, both set at registration, and
     * city and genre below follow the same pair pattern.
     */
    public static final String PREF_SEARCH_COUNTRY = "searchCountry";
    public static final String PREF_SEARCH_COUNTRY_TEXT = "searchCountryText";
    public static final String PREF_SEARCH_CITY = "searchCity";
    public static final String PREF_SEARCH_CITY_TEXT = "searchCityText";
    public static final String PREF_SEARCH_GENRE = "searchGenre";
    public static final String PREF_SEARCH_GENRE_TEXT = "searchGenreText";
    public static final String PREF_SEARCH_TEXT = "searchText";
    public static final String PREF_SEARCH_LANG_TEXT = "searchLangText";
    public static final String PREF_RESULTS_SEARCH_FIRST_POS = "resultsSearchFirstPos";
    public static final String PREF_CACHE_SEARCH = "cacheSearch";
    public static final String PREF_CACHE_SEARCH_CONFIG_COUNTRIES = "cacheSearchConfigCountries";
    public static final String PREF_CACHE_SEARCH_CONFIG_LANGUAGES = "cacheSearchConfigLanguages";
    public static final String PREF_CACHE_SEARCH_CONFIG_GENRES = "cacheSearchConfigGenres";
    public static final String PREF_CACHE_STATIONS_SEARCH = "cacheStationsSearch";
    public static final String PREF_RESULTS_START_FIRST_POS = "resultsStartFirstPos";
    public static final String PREF_CACHE_START_GENRES = "cacheStartGenres";
    public static final String PREF_CACHE_STATIONS_START = "cacheStationsStart";
    public static final String PREF_FAVORITES = "favorites";
    public static final String PREF_CACHE_FAVORITES = "cacheFavorites";
    /**
     * The stored key is "cacheStations", without the DETAILS part of the constant's name.
     */
    public static final String PREF_CACHE_STATIONS_DETAILS = "cacheStations";
    public static final String PREF_ALARM_UI_INDEX = "alarmUiIndex";
    /**
     * Alarm settings are split across separate keys, with hour and minute each under its own
     * entry.
     */
    public static final String PREF_ALARM_ON_OFF = "alarmOnOff";
    public static final String PREF_ALARM_HOUR = "alarmHour";
    public static final String PREF_ALARM_MINUTE = "alarmMinute";
    public static final String PREF_ALARM_PREV_TIME = "alarmPrevTime";
    public static final String PREF_ALARM_ONCE_TIME = "alarmOnceTime";
    public static final String PREF_ALARM_COUNT = "alarmCount";
    public static final String PREF_ALARM_REPEAT = "alarmRepeat";
    public static final String PREF_ALARM_STATION_TITLE = "alarmStationTitle";
    public static final String PREF_ALARM_STATION_ID = "alarmStationId";
    public static final String PREF_ORB_ID = "orbId";
    public static final String PREF_LAST_ORB_REQUEST = "lastOrbRequest";
    public static final String PREF_BEARER = "bearer";
    public static final String PREF_BEARER_EXPIRED_AT = "bearerExpiredAt";
    /**
     * These three hold the same strings as UI_STATION_ID, UI_STATION_TITLE and
     * UI_STATION_IMAGE_URL, so either constant names the same entry in one store.
     */
    public static final String PREF_UI_STATION_ID = "uiStationId";
    public static final String PREF_UI_STATION_TITLE = "uiStationTitle";
    public static final String PREF_UI_STATION_IMAGE_URL = "uiStationImageUrl";
    public static final String PREF_PLAYER_STATION_ID = "playerStationId";
    public static final String PREF_PLAYER_STATION_TITLE = "playerStationTitle";
    public static final String PREF_PLAYER_STATION_IMAGE_URL = "playerStationImageUrl";
    /**
     * The PREVIOUS keys keep a second id, title and image URL triple, apart from the current
     * player station's triple.
     */
    public static final String PREF_PLAYER_PREVIOUS_STATION_ID = "playerPreviousStationId";
    public static final String PREF_PLAYER_PREVIOUS_STATION_TITLE = "playerPreviousStationTitle";
    public static final String PREF_PLAYER_PREVIOUS_STATION_IMAGE_URL = "playerPreviousStationImageUrl";
    public static final String PREF_PLAYER_PLAYING = "playerPlaying";
    public static final String PREF_PLAYER_SNOOZE = "playerSnooze";
    public static final String PREF_LANGUAGE_SYSTEM = "languageSystem";
    /**
     * The two isAskedForPermission keys are separate, one for notifications and one for location.
     */
    public static final String PREF_IS_ASKED_FOR_PERMISSION_POST_NOTIFICATION = "isAskedForPermissionPostNotification";
    public static final String PREF_IS_ASKED_FOR_PERMISSION_LOCATION = "isAskedForPermissionLocation";
    public static final String PREF_CONTACT_US_ID = "contactUsId";
    public static final String PREF_CONTACT_US_RESPONSE = "contactUsResponse";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_INIT_PAGE = "initPage";
    public static final String PREF_INIT_PAGE_SEARCH = "initPageSearch";
    public static final String PREF_INIT_PAGE_START = "initPageStart";
    public static final String PREF_INIT_PAGE_SPEAKERAI = "initPageSpeakerai";
    /**
     * The stored key is "lockProposed", shorter than the constant's name.
     */
    public static final String PREF_LOCK_SCREEN_PROPOSED = "lockProposed";

    /**
     * Four quota keys, told apart by the suffixes Available, Track, Ytinfo and Diarize.
     */
    public static final String PREF_SPEAKERAI_QUOTA_AVAILABLE = "speakeraiQuotaAvailable";
    public static final String PREF_SPEAKERAI_QUOTA_TRACK = "speakeraiQuotaTrack";
    public static final String PREF_SPEAKERAI_QUOTA_YTINFO = "speakeraiQuotaYtinfo";
    public static final String PREF_SPEAKERAI_QUOTA_DIARIZE = "speakeraiQuotaDiarize";
    public static final String PREF_SPEAKERAI_DIARIZATION_CANDIDATES = "speakeraiDiarizationCandidates";
    public static final String PREF_SPEAKERAI_DIARIZATION_CANDIDATES_COUNT = "speakeraiDiarizationCandidatesCount";
    public static final String PREF_SPEAKERAI_DIARIZATION_CANDIDATES_SPEAKER_ID = "speakeraiDiarizationCandidatesSpeakerId";
    public static final String PREF_SPEAKERAI_DIARIZATION_START_SPEAKER_ID = "speakeraiDiarizationStartSpeakerId";
    public static final String PREF_SPEAKERAI_DIARIZATION_CANDIDATE_DURATION = "speakeraiDiarizationCandidateDuration";
    public static final String PREF_SPEAKERAI_DIARIZATION_CANDIDATE_LISTENED = "speakeraiDiarizationCandidateListened";
    public static final String PREF_SPEAKERAI_DIARIZATION_CANDIDATE_URL = "speakeraiDiarizationCandidateUrl";
    public static final String PREF_SPEAKERAI_PLAYER_FILE = "speakeraiPlayerFile";
    public static final String PREF_SPEAKERAI_PLAYER_PLAYING = "speakeraiPlayerPlaying";
    public static final String PREF_SPEAKERAI_PLAYER_SEEK_POSITION = "speakeraiPlayerSeekPosition";
    public static final String PREF_SPEAKERAI_HASTE_PLAYER_PLAYING = "speakeraiHastePlayerPlaying";
    public static final String PREF_SPEAKERAI_HASTE_PLAYER_SEEK_POSITION = "speakeraiHastePlayerSeekPosition";
    public static final String PREF_SPEAKERAI_HASTE_ID = "speakeraiHasteId";
    public static final String PREF_SPEAKERAI_HASTE_EXCERPT_INDEX = "speakeraiHasteExcerptIndex";
    public static final String PREF_SPEAKERAI_SPEAKERS = "speakeraiSpeakers";
    /**
     * Unlike the other keys, its value ends with an underscore.
     */
    public static final String PREF_SPEAKERAI_SPEAKER_EXPANDED = "speakeraiSpeakerExpanded_";
    public static final String PREF_SPEAKERAI_DOWNLOADS = "speakeraiDownloads";
    public static final String PREF_SPEAKERAI_UPLOAD_IMAGE_SPEAKER_ID = "speakeraiUploadImageSpeakerId";
    public static final String PREF_SPEAKERAI_YOUTUBE_YID = "speakeraiYoutubeYid";
    public static final String PREF_SPEAKERAI_YOUTUBE_INPUT_TEXT = "speakeraiYoutubeInputText";
    public static final String PREF_SPEAKERAI_YOUTUBE_LENGTH = "speakeraiYoutubeLength";
    public static final String PREF_SPEAKERAI_YOUTUBE_TITLE = "speakeraiYoutubeTitle";
    public static final String PREF_SPEAKERAI_YOUTUBE_IMAGE_URL = "speakeraiYoutubeImageUrl";
    public static final String PREF_SPEAKERAI_YOUTUBE_IS_ACCEPTABLE = "speakeraiYoutubeIsAcceptable";
    public static final String PREF_SPEAKERAI_YOUTUBE_VERDICT = "speakeraiYoutubeVerdict";

    public static final String ALARM_REPEAT_ONCE = "once";

    //other
    public static final String BACKEND_URL = "https://api.backend.example";
    /**
     * Both tags start with the app package followed by a colon and differ only in the part after
     * it.
     */
    public static final String WAKE_LOCK_TAG = "com.rh:alarmwakelocktag";
    public static final String WIFI_LOCK_TAG = "com.rh:alarmwifilocktag";
    public static final String UI_STATION_ID = "uiStationId";
    public static final String UI_STATION_TITLE = "uiStationTitle";
    public static final String UI_STATION_IMAGE_URL = "uiStationImageUrl";

    public static final Integer PERMISSION_COARSE_LOCATION_FROM_SEARCH = 100001;

    /**
     * 30000 * 10 is folded at compile time to 300000 ms, which is five minutes. It is boxed as an
     * Integer, so it unboxes wherever an int is needed.
     */
    public static final Integer SPEAKERAI_HAUL_USER_DURATION_MS = 30000 * 10;
    /**
     * 30600 * 10 gives 306000 ms, which is 6000 ms (six seconds) longer than the user duration
     * above.
     */
    public static final Integer SPEAKERAI_HAUL_DURATION_MS = 30600 * 10;

    /**
     * Ids 1 to 6 are all distinct, and posting another notification under an id already shown
     * replaces that notification.
     */
    public static final Integer NOTIFICATION_ID_PLAYER = 1;
    public static final Integer NOTIFICATION_ID_DIARIZATION = 2;
    public static final Integer NOTIFICATION_ID_TRAINING = 3;
    public static final Integer NOTIFICATION_ID_SPEAKERAI_PLAYER = 4;
    public static final Integer NOTIFICATION_ID_DIARIZATION_FAILED = 5;
    public static final Integer NOTIFICATION_ID_SPEAKERAI_HASTE_PLAYER = 6;

    //init pages
    public static final String INIT_PAGE_START = "start";
    public static final String INIT_PAGE_SEARCH = "search";
    /**
     * These are values, not preference keys, and "favorites" equals the PREF_FAVORITES key string,
     * so a value check alone cannot tell them apart.
     */
    public static final String INIT_PAGE_FAVORITES = "favorites";
    public static final String INIT_PAGE_ALARMS = "alarms";
    public static final String INIT_PAGE_SPEAKERAI = "speakerai";
    /**
     * The SPEAKERAI sub-page values are short strings, and none of them repeats another value in
     * this group.
     */
    public static final String INIT_PAGE_SPEAKERAI_HAUL = "haul";
    public static final String INIT_PAGE_SPEAKERAI_SPEAKERS = "speakers";
    public static final String INIT_PAGE_SPEAKERAI_TRAIN_CANDIDATES = "trainCandidates";
    public static final String INIT_PAGE_SPEAKERAI_TRAIN_YOUTUBE = "trainYoutube";
    public static final String INIT_PAGE_SPEAKERAI_TRAIN_YOUTUBE_INFO = "trainYoutubeInfo";

    //speakerai
    public static final String FOLDER_SPEAKERAI = "radiohubai";
    public static final String ORB = "ineradiobo";
    /**
     * The two EXTRA_ values differ from every PREF_SPEAKERAI_ key string.
     */
    public static final String EXTRA_SPEAKERAI_DIARIZATION_SPEAKER_ID = "speakeraiDiarizationSpeakerId";
    public static final String EXTRA_SPEAKERAI_TRAINING_SPEAKER_ID = "speakeraiTrainingSpeakerId";
    /**
     * These status values are upper case, and String.equals is case-sensitive, so a comparison
     * must use them exactly as written.
     */
    public static final String SPEAKER_STATUS_TRAINING_END = "TRAINING_END";
    public static final String SPEAKER_STATUS_TRAINING_START = "TRAINING_START";
}
