/*
 * Collects shared constants in one object: paired integer request and result codes, a separate
 * block of request codes from 1112 to 1115, and string identifiers for updates. Keeping the
 * numeric blocks apart means no code from one block equals one from the other.
 */
package net.midemex.util

/**
 * Each `const val` is inlined where it is used, so changing a value only takes effect in code that
 * is recompiled.
 */
object Constants {
    /**
     * Each REQUEST value is paired with the RESULT value one higher, such as login at 2 and 3.
     * Each number from 2 to 37 is used once, so a new pair would start at 38.
     */
    const val REQUEST_LOGIN_CODE = 2
    const val RESULT_LOGIN_CODE = 3
    const val REQUEST_ADDRESS_CODE = 4
    const val RESULT_ADDRESS_CODE = 5
    const val REQUEST_PREFERENCE_CODE = 6
    const val RESULT_PREFERENCE_CODE = 7
    const val REQUEST_SCHEDULE_CODE = 8
    const val RESULT_SCHEDULE_CODE = 9
    const val REQUEST_PAYMENT_CODE = 10
    const val RESULT_PAYMENT_CODE = 11
    const val REQUEST_IN_PROGRESS_CODE = 12
    const val RESULT_IN_PROGRESS_CODE = 13
    const val REQUEST_SCHEDULED_CODE = 14
    const val RESULT_SCHEDULED_CODE = 15
    const val REQUEST_INFO_CODE = 16
    const val RESULT_INFO_CODE = 17
    const val REQUEST_RATING_CODE = 18
    const val RESULT_RATING_CODE = 19
    const val REQUEST_SEARCH_CODE = 20
    const val RESULT_SEARCH_CODE = 21
    const val REQUEST_CLASSIFICATORS_CODE = 22
    const val RESULT_CLASSIFICATORS_CODE = 23
    const val REQUEST_PERFIL_CODE = 24
    const val RESULT_PERFIL_CODE = 25
    /**
     * Codes 26, 27, 30 and 31 have no RESULT partner.
     */
    const val REQUEST_TAKE_A_PICTURE_CODE = 26
    const val REQUEST_OPEN_ALBUM_CODE = 27
    const val REQUEST_FAVORITE_CODE = 28
    const val RESULT_FAVORITE_CODE = 29
    const val REQUEST_CREDIT_CARD_CODE = 30
    const val REQUEST_SCAN_CARD_CODE = 31
    const val REQUEST_IFRAME_CODE = 32
    const val RESULT_IFRAME_CODE = 33
    const val REQUEST_CANCEL_CODE = 34
    const val RESULT_CANCEL_CODE = 35
    const val REQUEST_MORE_RESULTS_CODE = 36
    const val RESULT_MORE_RESULTS_CODE = 37

    /** Request call phone  */
    const val REQUEST_CALL_PHONE = 1112
    /** Request read camera  */
    const val REQUEST_CAMERA = 1113
    /** Request read write external storage  */
    const val REQUEST_WRITE_EXTERNAL_STORAGE = 1114
    /** Request read location  */
    const val REQUEST_LOCATION = 1115

    /**
     * All five strings share the "net.midemex.update." prefix and must stay distinct so that none
     * is mistaken for another.
     */
    const val JABBER_ID_RECEIVER = "net.midemex.update.jabberid"
    const val CHAT_MESSAGE_RECEIVER = "net.midemex.update.chatmessage"
    const val NEW_CHAT_MESSAGE_RECEIVER = "net.midemex.update.newchatmessage"
    const val PUSH_MESSAGE_RECEIVER = "net.midemex.update.pushmessage"
    const val LOCATION_RECEIVER = "net.midemex.update.location"
}
