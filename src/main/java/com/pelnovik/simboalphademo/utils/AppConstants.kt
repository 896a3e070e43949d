/*
 * Gathers fixed values shared across the app: host and preference names, integer request tags, the
 * message types that decide which side a conversation row appears on, and lookup tables that turn
 * short codes into readable labels.
 */
package com.pelnovik.simboalphademo.utils

object AppConstants {
    const val WEBSERVICE_HOST = "https://www.alpha-service.example/"
    /**
     * A compile-time constant, so branches tested on it are fixed when the app is built.
     */
    const val isDebugBuild: Boolean = false

    const val MT_PREFS_FILE = "simboalphasimple"

    object PrefKeys {
        const val DEV_ID = "dev_id"
        const val AUTH_KEY = "auth_key"
        const val WSS1_URL = "wss1_url"
        const val CRED_TIME = "cred_time"
    }

    /**
     * Distinct integer tags, so code comparing a tag can tell these two apart.
     */
    object ApiIds {
        const val TAG_ID_DEMO_KEY = 10
        const val TAG_ID_FEEDBACK = 20

    }

    /**
     * ConversationalRecyclerAdapter compares the part of each entry before "@@@" with these using
     * ==. STT puts the text in the right bubble, and PRS and CMD put it in the left one. They are
     * plain vals rather than const, but string equality still matches.
     */
    object WSSRES {
        val STT = "stt"
        val PRS = "prs"
        val CMD = "cmd"
    }

    /**
     * Maps error codes to the text shown for them; each key here ends in "_noretry", and Map.get
     * returns null for any code not listed.
     */
    object ERR {
        val msg = mapOf(
            "auth_failed_noretry" to "Authentication Fail!!",
            "timeout_noretry" to "Connection Timeout!!",
            "new_conn_opened_noretry" to "New Connection Opened!!")
    }

    object PRS {
        /**
         * Intent codes to display labels; for example, "ls_done" gives "Diagnostic Done". A code
         * not in the map yields null from get.
         */
        val intentDesc = mapOf(
            "vitals" to "Vital",
            "diagnosis" to "Diagnosis",
            "misc_notes" to "Note",
            "symp" to "Complaints/History",
            "med" to "Medicine Advised",
            "ls" to "Diagnostic Advised",
            "ls_done" to "Diagnostic Done",
            "hr" to "Home Remedies",
            "referral" to "Referral",
            "adv_adm" to "Admission Advised",
            "followup" to "Follow-up",
            "template_tags" to "Template Phrases",

            "delete_item" to "Delete Item",
            "select_option" to "Selected Option",
            "prs_checkout" to "Checkout Prs",
            // interaction specific
            "btn_cmd" to "Button Event"
        )

        /**
         * Field keys to labels, several with units. "weight_kg" and "weight" both give "Weight
         * (Kgs)", and the two height keys likewise share a label, so either spelling of a key gets
         * the same text.
         */
        val keyDesc = mapOf(
            "weight_kg" to "Weight (Kgs)",
            "height_cm" to "Height (Cms)",
            "weight" to "Weight (Kgs)",
            "height" to "Height (Cms)",
            "BP_Sys" to "BP_Sys (mmHg)",
            "BP_Dia" to "BP_Dia (mmHg)",
            "heart_rate" to "Heart Rate",
            "respiration_rate" to "Respiration",
            "oxygen_saturation" to "Oxygen Saturation",
            "temperature_f" to "Temperature (F)",
            "waist_circum_cm" to "Waist Circumference (Cms)",
            "head_circum_cm" to "Head Circumference (Cms)",

            "name" to "Name",
            "food" to "Food Condition",
            "freq" to "Frequency",
            "startafter" to "Days to start after",
            "dose" to "Dosage",
            "spldir" to "Special Direction",
            "days" to "Days",
            "dt" to "Date",
            "result" to "Result",
            "svrt" to "Severity",
            "cond" to "Condition",
            "actv" to "Active Status",
            "facname" to "facility Name",
            "procname" to "Procedure Name",

            "cmd" to "Command",
            "patientid" to "Patient Id",
            "tags" to "Tags")

        /**
         * Value codes to labels for schedules and timing; for example, "q4h" gives "Every 4hrs",
         * "e3w" gives "Every 3rd week" and "2times101" gives "2 Times Daily (1-0-1)".
         */
        val valueDesc = mapOf(
            "3times" to "3 Times Daily",
            "2times" to "2 Times Daily",
            "2times101" to "2 Times Daily (1-0-1)",
            "2times011" to "2 Times Daily (0-1-1)",
            "2times110" to "2 Times Daily (1-1-0)",
            "once" to "Once Daily",
            "morning" to "Morning",
            "afternoon" to "Afternoon",
            "evening" to "Evening",
            "beforesleeping" to "Before Sleeping",
            "sos" to "SOS",
            "stat" to "Stat",
            "q6h" to "Every 6hrs",
            "q5h" to "Every 5hrs",
            "q4h" to "Every 4hrs",
            "q3h" to "Every 3hrs",
            "q2h" to "Every 2hrs",
            "q1h" to "Every 1hrs",
            "w1d" to "Once every week",
            "w2d" to "2 days per week",
            "w3d" to "3 days per week",
            "w4d" to "4 days per week",
            "w5d" to "5 days per week",
            "w6d" to "6 days per week",
            "e2d" to "Every alternate day",
            "e3d" to "Every 3rd day",
            "e4d" to "Every 4th day",
            "e5d" to "Every 5th day",
            "e6d" to "Every 6th day",
            "e2w" to "Every 2nd week",
            "e3w" to "Every 3rd week",
            "e4w" to "Every 4th week",
            "e1m" to "Once every month",
            "e2m" to "Every 2nd month",
            "e3m" to "Every 3rd month",
            "e4m" to "Every 4th month",
            "e5m" to "Every 5th month",
            "e6m" to "Every 6th month",
            "e1y" to "Once every year",
            "other" to "Others",
            "af" to "After Food",
            "bf" to "Before Food",
            "na" to ""
        )
    }
}
