/*
 * Gives the app typed access to values kept by SharedPrefsHelper. Ids, flags and coordinates pass
 * straight through. The login model, the login form map and the address history are turned into
 * JSON with Gson on write and parsed again on read. An empty stored string means nothing has been
 * saved, and each JSON reader turns that case into an empty default. clear wipes every stored
 * value, the logged-in flag included.
 */
package net.midemex.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import net.midemex.model.LoginModel

class DataManager(internal var mSharedPrefsHelper: SharedPrefsHelper) {

    /**
     * Reads the value that saveId writes, since both use the helper's email key.
     */
    val id: String?
        get() = mSharedPrefsHelper.email


    val loggedInMode: Boolean?
        get() = mSharedPrefsHelper.loggedInMode

    val jabberId: String?
        get() = mSharedPrefsHelper.jabberId

    val dataLogin: LoginModel
        /**
         * The JvmName is needed because a plain getter would clash on the JVM with the
         * getDataLogin() function below. Each access parses the stored JSON again and returns a
         * new object.
         */
        @JvmName("dataLoginModel") get() = getDataLogin()

    fun clear() {
        mSharedPrefsHelper.clear()
    }

    fun saveId(id: String) {
        mSharedPrefsHelper.putEmail(id)
    }

    fun setLoggedIn() {
        mSharedPrefsHelper.setLoggedInMode(true)
    }

    fun setLoggedOut() {
        mSharedPrefsHelper.setLoggedInMode(false)
    }

    fun setLastLat(lat: Double) {
        mSharedPrefsHelper.setLastLat(lat)
    }

    /**
     * When no latitude has been stored, this returns 0.0 from the helper's default.
     */
    fun getLastLat(): Double? {
        return mSharedPrefsHelper.getLastLat()
    }

    fun setLastLng(lng: Double) {
        mSharedPrefsHelper.setLastLng(lng)
    }

    fun getLastLng(): Double? {
        return mSharedPrefsHelper.getLastLng()
    }

    fun setRequestedLocation(requested: Boolean) {
        mSharedPrefsHelper.setRequestedLocation(requested)
    }

    fun getRequestedLocation(): Boolean? {
        return mSharedPrefsHelper.getRequestedLocation()
    }

    fun setDataLogin(data: LoginModel) {
        val gson = Gson()
        val jsonUserData = gson.toJson(data)
        mSharedPrefsHelper.setDataLogin(jsonUserData)
    }

    fun getDataLogin(): LoginModel {
        val gson = Gson()
        // Gson returns null for empty input, so "{}" is used instead. That way a LoginModel with
        // unset fields comes back rather than null.
        val dataLoginString = if (mSharedPrefsHelper.getDataLogin() == "") "{}" else mSharedPrefsHelper.getDataLogin()
        return gson.fromJson<LoginModel>(dataLoginString, LoginModel::class.java)
    }

    /**
     * A null map is written as the JSON text null, which getDataFormLogin then reads back as null
     * rather than as an empty map.
     */
    fun setDataFormLogin(data: Map<String, Any?>?) {
        val gson = Gson()
        val jsonUserData = gson.toJson(data)
        mSharedPrefsHelper.setDataFormLogin(jsonUserData)
    }

    fun getDataFormLogin(): MutableMap<String, Any>? {
        val gson = Gson()
        val dataFormLogin: MutableMap<String, Any>?
        if (mSharedPrefsHelper.getDataFormLogin() == "") {
            return LinkedHashMap()
        } else {
            val initialData = mSharedPrefsHelper.getDataFormLogin()
            // The TypeToken keeps the generic type for Gson. Number values come back as Double, so
            // a stored 5 reads back as 5.0.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            dataFormLogin = gson.fromJson<MutableMap<String, Any>>(initialData, type)
        }
        return dataFormLogin
    }

    /**
     * The setter replaces the whole stored list. The getter builds a new list on every read, so
     * changes to a returned list are kept only once it is assigned back.
     */
    var historicAddress: ArrayList<String>
    set(address) {
        val gson = Gson()
        val jsonUserData = gson.toJson(address)
        mSharedPrefsHelper.setHistoricAddress(jsonUserData)
    }

    get() {
        val gson = Gson()
        val historicAddress: ArrayList<String>
        if (mSharedPrefsHelper.getHistoricAddress() == "") {
            return ArrayList()
        } else {
            val initialData = mSharedPrefsHelper.getHistoricAddress()
            val type = object : TypeToken<ArrayList<String>>() {}.type
            historicAddress = gson.fromJson<ArrayList<String>>(initialData, type)
        }
        return historicAddress
    }

    /**
     * The text is stored exactly as given, with no parsing.
     */
    fun setPaymentMethod(jsonData: String) {
        mSharedPrefsHelper.setPaymentMethod(jsonData)
    }

    fun setJabberId(id: String) {
        mSharedPrefsHelper.setJabberId(id)
    }

}
