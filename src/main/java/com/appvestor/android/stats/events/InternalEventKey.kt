/*
 * The closed set of stored event names. A constant's name is the text asJson sends and the text
 * ExampleRun checks for.
 */
package com.appvestor.android.stats.events

/**
 * Names of the stored events. EventInsertAdapter and EventDaoImpl map each to the text stored in
 * the event table.
 */
enum class InternalEventKey {
    AD_VIEWED,
    PURCHASE_UPDATE,
    PURCHASE_CURRENT,
    PURCHASE_HISTORY,
    PRODUCTS,
    CUSTOM_REVENUE,
    DAU,
    AD_CLICKED,
    AD_IMPRESSION,
    AD_IMPRESSION_ERROR,
    AD_PURCHASE,
    AD_PURCHASE_ERROR,
    AD_SUBSCRIPTION,
    AD_SUBSCRIPTION_ERROR,
    AV_STATS_CONVERSION,
    FIRST_APP_OPEN,
    FIRST_HOME_SCREEN,
    APP_SESSION,
    APP_SESSION_DURATION,
    FIRST_APP_SESSION_DURATION,
    APP_DAU,
    APP_DAU_DAY_1,
    APP_DAU_DAY_2_TO_7,
    APP_DAU_DAY_8_TO_14,
    APP_DAU_DAY_15_TO_30,
    IAS_PAYWALL_SHOWN,
    IAS_PAYWALL_NO_SUBSCRIBE,
    PERMISSION_LOCATION_GRANTED,
    PERMISSION_CAMERA_GRANTED,
    PERMISSION_MICROPHONE_GRANTED,
    PERMISSION_CONTACTS_GRANTED,
    PERMISSION_PHONE_GRANTED,
    PERMISSION_STORAGE_GRANTED,
    PERMISSION_NOTIFICATION_GRANTED,
    PERMISSION_SMS_GRANTED;

    companion object {
        /**
         * An exact, case-sensitive match on the constant name. Any other text, such as ad_viewed
         * in lower case, gives null rather than throwing as valueOf would, so callers must handle
         * rows whose name is unknown.
         */
        fun fromString(value: String): InternalEventKey? = entries.firstOrNull { it.name == value }
    }
}
