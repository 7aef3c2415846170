/*
 * Keeps session and settings values in one private SharedPreferences file, with one key per value
 * taken from the companion constants. Reads fall back to a default when a key is missing: null for
 * the email, an empty string for the other strings, false for the flags and "0.0" for the
 * coordinates. Every write goes through apply, which updates memory at once and writes to disk in
 * the background. Coordinates are stored as text and parsed back on read.
 */
package net.midemex.data

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsHelper(context: Context) {
    /**
     * Opened once in init and shared by every getter and setter.
     */
    private val mSharedPreferences: SharedPreferences

    init {
        mSharedPreferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
    }

    //GETTERS

    val email: String?
        get() = mSharedPreferences.getString(EMAIL, null)

    /**
     * Unlike email, a missing Jabber id reads back as an empty string, not null.
     */
    val jabberId: String?
        get() = mSharedPreferences.getString(JABBERID, "")

    fun getLastLat(): Double? {
        return mSharedPreferences.getString(LAST_LAT, "0.0")?.toDouble()
    }

    fun getLastLng(): Double? {
        return mSharedPreferences.getString(LAST_LNG, "0.0")?.toDouble()
    }

    val loggedInMode: Boolean
        get() = mSharedPreferences.getBoolean(LOGGED_IN_MODE, false)

    val paymentMethod: String?
        get() = mSharedPreferences.getString(PAYMENT_METHOD, "")

    fun getDataLogin(): String? {
        return mSharedPreferences.getString(DATA_LOGIN, "")
    }

    fun getDataFormLogin(): String? {
        return mSharedPreferences.getString(DATA_FORM_LOGIN, "")
    }

    fun getHistoricAddress(): String? {
        return mSharedPreferences.getString(HITORIC_ADDRESS, "")
    }

    fun getRequestedLocation(): Boolean {
        return mSharedPreferences.getBoolean(REQUEST_LOCATION, false)
    }


    //SETTERS
    fun setJabberId(jabberId: String?) {
        mSharedPreferences.edit().putString(JABBERID, jabberId).apply()
    }

    fun setLastLat(lastLat: Double?) {
        // The value is kept as decimal text so the full Double precision survives;
        // SharedPreferences only offers a float type.
        mSharedPreferences.edit().putString(LAST_LAT, lastLat.toString()).apply()
    }

    fun setLastLng(lastLng: Double?) {
        mSharedPreferences.edit().putString(LAST_LNG, lastLng.toString()).apply()
    }

    fun setLoggedInMode(loggedIn: Boolean) {
        mSharedPreferences.edit().putBoolean(LOGGED_IN_MODE, loggedIn).apply()
    }

    fun setPaymentMethod(jsonString: String?) {
        mSharedPreferences.edit().putString(PAYMENT_METHOD, jsonString).apply()
    }

    fun setDataLogin(jsonString: String?) {
        mSharedPreferences.edit().putString(DATA_LOGIN, jsonString).apply()
    }

    fun setDataFormLogin(jsonString: String?) {
        mSharedPreferences.edit().putString(DATA_FORM_LOGIN, jsonString).apply()
    }

    fun setHistoricAddress(jsonString: String?) {
        mSharedPreferences.edit().putString(HITORIC_ADDRESS, jsonString).apply()
    }

    fun setRequestedLocation(requested: Boolean) {
        mSharedPreferences.edit().putBoolean(REQUEST_LOCATION, requested).apply()
    }

    /**
     * Clear shared preferences
     */
    fun clear() {
        // Removes every key in MY_PREFS, so later reads return their defaults.
        mSharedPreferences.edit().clear().apply()
    }

    fun putEmail(email: String) {
        mSharedPreferences.edit().putString(EMAIL, email).apply()
    }

    companion object {
        /**
         * This is the name of the preferences file. The constants below are the keys inside it.
         */
        val MY_PREFS = "MY_PREFS"
        val EMAIL = "EMAIL"
        val PAYMENT_METHOD = "PAYMENT_METHOD"
        val JABBERID = "JABBER_ID"
        val DATA_LOGIN = "DATA_LOGIN"
        val DATA_FORM_LOGIN = "DATA_FORM_LOGIN"
        /**
         * The key text is used exactly as spelled. Changing it would leave any address history
         * already saved under the old key unreadable.
         */
        val HITORIC_ADDRESS = "HITORIC_ADDRESS"
        val LAST_LAT = "LAST_LAT"
        val LAST_LNG = "LAST_LNG"
        val REQUEST_LOCATION = "REQUEST_LOCATION"
        val LOGGED_IN_MODE = "LOGGED_IN_MODE"
    }


}
