/*
 * Holds the string keys for screens, navigation actions and data entries, grouped by prefix: DATA_
 * names data keys, PRESENT_ names flows to present, and bare names name single screens. Each value
 * is a plain string, so the text, not the field name, is what identifies a screen. Most entries
 * are @JvmField var, so Java code sees them as static fields and any code may reassign them.
 */
package it.valrebex.app.smartstoves.utils

object Screens {
    @JvmField var DATA_ASSET = "ASSET"
    @JvmField var DATA_WIFISSID = "WIFISSID"
    @JvmField var DATA_SUCCESS = "SUCCESS"


    @JvmField var OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL"

    @JvmField var SEND_EMAIL = "SEND_EMAIL"

    @JvmField var PRESENT_MAIN = "PRESENT_MAIN"
    /**
     * As a const val it is inlined at compile time and can be used where a compile-time constant
     * is required, such as annotations; unlike its neighbours it cannot be reassigned.
     */
    const val PRESENT_TOS = "PRESENT_TOS"
    @JvmField var PRESENT_ASSET_SETTINGS = "PRESENT_ASSET_SETTINGS"

    @JvmField var PRESENT_WIZARD = "PRESENT_WIZARD"
    @JvmField var PRESENT_WIZARD_WIFI = "PRESENT_WIZARD_WIFI"
    @JvmField var PRESENT_WIZARD_PRE_SEL = "PRESENT_WIZARD_PRE_SEL"

    @JvmField var PRESENT_SIGN_IN = "PRESENT_SIGN_IN"
    @JvmField var PRESENT_SIGN_UP = "PRESENT_SIGN_UP"

    @JvmField var PRESENT_UPGRADE = "PRESENT_UPGRADE"

    @JvmField var PRESENT_CHRONO_SCENARIOS = "PRESENT_CHRONO_SCENARIOS"


    @JvmField var PRESENT_CHRONO_COPY = "PRESENT_CHRONO_COPY"
    @JvmField var PRESENT_CHRONO_DAY = "PRESENT_CHRONO_DAY"

    /**
     * The stored text differs from the field name: the key is PRESENT_CAMERA_SCAN, so any string
     * comparison must use that value.
     */
    @JvmField var PRESENT_ASSOCIATE_SCAN = "PRESENT_CAMERA_SCAN"

    var PRESENT_ASSOCIATE_THANKS = "PRESENT_ASSOCIATE_THANKS"
        private set


    @JvmField var ONBOARDING = "ONBOARDING"

    @JvmField var SIGN_IN = "SIGN_IN"
    @JvmField var SIGN_UP = "SIGN_UP"

    @JvmField var RECOVERY_PASSWORD = "RECOVERY_PASSWORD"

    @JvmField var ASSETS_LIST = "ASSETS_LIST"

    @JvmField var NOT_SIGNED_IN = "NOT_SIGNED_IN"
    @JvmField var USER_SETTINGS = "USER_SETTINGS"
    @JvmField var USER_PROFILE = "USER_PROFILE"
    @JvmField var CHANGE_PASSWORD = "CHANGE_PASSWORD"
    @JvmField var CHANGE_PRIVACY = "CHANGE_PRIVACY"

    @JvmField var CONTROL_ASSET = "CONTROL_ASSET"
    @JvmField var ASSET_SETTINGS = "ASSET_SETTINGS"
    @JvmField var ASSET_INFOS = "ASSET_INFOS"

    @JvmField var SELECT_INCIDENT = "SELECT_INCIDENT"
    @JvmField var SELECT_INCIDENT_CUSTOMER = "SELECT_INCIDENT_CUSTOMER"
    @JvmField var CREATE_INCIDENT = "CREATE_INCIDENT"

    @JvmField var DOOR_CONTROL = "DOOR_CONTROL"
    @JvmField var LIGHT_CONTROL = "LIGHT_CONTROL"
    @JvmField var TEMP_CONTROL = "TEMP_CONTROL"
    @JvmField var POWER_CONTROL = "POWER_CONTROL"
    @JvmField var FAN_CONTROL = "FAN_CONTROL"
    @JvmField var CHRONO_CONTROL = "CHRONO_CONTROL"


    @JvmField var WIZARD_WELCOME = "WIZARD_WELCOME"
    @JvmField var WIZARD_DISCOVERY = "WIZARD_DISCOVERY"
    @JvmField var WIZARD_PRE_SEL = "WIZARD_PRE_SEL"
    @JvmField var WIZARD_SETLABEL = "WIZARD_SETLABEL"
    @JvmField var WIZARD_SETLABEL_COMPLETED = "WIZARD_SETLABEL_COMPLETED"
    @JvmField var WIZARD_WIFI_SCAN = "WIZARD_WIFI_SCAN"
    @JvmField var WIZARD_WIFI_FAQ = "WIZARD_WIFI_FAQ"
    @JvmField var WIZARD_WIFI_CONF = "WIZARD_WIFI_CONF"
    @JvmField var WIZARD_COMPLETED = "WIZARD_COMPLETED"

    @JvmField var UPGRADE_WELCOME = "UPGRADE_WELCOME"
    @JvmField var ASSET_OPERATION = "ASSET_OPERATION"

    @JvmField var ASSOCIATE_SCAN = "ASSOCIATE_SCAN"
    @JvmField var ASSOCIATE_THANKS = "ASSOCIATE_THANKS"
}
