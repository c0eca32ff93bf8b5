/*
 * Names the table and column strings for the haul table in one place, so SQL and content values
 * built elsewhere share one spelling.
 */
package com.rh.database.entity;

import android.provider.BaseColumns;

public class HaulReaderContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private HaulReaderContract() {
    }

    /* Inner class that defines the table contents */
    public static class HaulEntry implements BaseColumns {
        /**
         * Through BaseColumns, HaulEntry also inherits the _ID and _COUNT column names, which is
         * why no id column is declared here.
         */
        public static final String TABLE_NAME = "haul";
        public static final String COLUMN_NAME_SPEAKER_ID = "speaker_id";
        public static final String COLUMN_NAME_SPEAKER_TITLE = "speaker_title";
        public static final String COLUMN_NAME_SPEAKER_ICON = "speaker_icon";
        public static final String COLUMN_NAME_MAX_PROBABILITY = "max_probability";
        public static final String COLUMN_NAME_STATION_ID = "station_id";
        public static final String COLUMN_NAME_STATION_TITLE = "station_title";
        public static final String COLUMN_NAME_GROUP_ID = "group_id";
        public static final String COLUMN_NAME_GROUP_START_AT = "group_start_at";
        public static final String COLUMN_NAME_GROUP_END_AT = "group_end_at";
        public static final String COLUMN_NAME_HAUL_AT = "haul_at";
        public static final String COLUMN_NAME_SYNTHETICAL_PROBABILITY = "synthetical_probability";
        /**
         * The constant name drops the JSON suffix, but the stored column is probability_json,
         * matching the probabilityJson field of HaulEntity.
         */
        public static final String COLUMN_NAME_PROBABILITY = "probability_json";
        public static final String COLUMN_NAME_HAUL_URL = "haul_url";
    }
}
