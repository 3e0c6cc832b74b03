package com.melrevio.entregador.util

import android.content.Context
import com.melrevio.entregador.model.Driver
import com.melrevio.entregador.model.DriverConfig

/**
 * Session kept in SharedPreferences. Callers use both the property form (apiToken) and the getter
 * form (getApiToken()), so the properties that also have an explicit getter or setter fun carry
 * another JVM name.
 */
class SessionManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var apiToken: String
        @JvmName("apiTokenValue") get() = prefs.getString(KEY_API_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_API_TOKEN, value).apply()

    fun getApiToken(): String = apiToken

    var loggedIn: Boolean
        get() = prefs.getBoolean(KEY_LOGGED_IN, false)
        set(value) = prefs.edit().putBoolean(KEY_LOGGED_IN, value).apply()

    fun isLoggedIn(): Boolean = loggedIn

    var driverPhone: String
        get() = prefs.getString(KEY_DRIVER_PHONE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_DRIVER_PHONE, value).apply()

    val driverName: String
        @JvmName("driverNameValue") get() = prefs.getString(KEY_DRIVER_NAME, "").orEmpty()

    fun getDriverName(): String = driverName

    val driverVehicle: String
        get() = prefs.getString(KEY_DRIVER_VEHICLE, "").orEmpty()

    val driverPlate: String
        get() = prefs.getString(KEY_DRIVER_PLATE, "").orEmpty()

    fun getDriverId(): Int = prefs.getInt(KEY_DRIVER_ID, 0)

    var driverStoreId: Int
        @JvmName("driverStoreIdValue") get() = prefs.getInt(KEY_DRIVER_STORE_ID, 0)
        set(value) = prefs.edit().putInt(KEY_DRIVER_STORE_ID, value).apply()

    fun getDriverStoreId(): Int = driverStoreId

    var storeName: String
        @JvmName("storeNameValue") get() = prefs.getString(KEY_STORE_NAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_STORE_NAME, value).apply()

    fun getStoreName(): String = storeName

    fun getDriverTagline(): String = prefs.getString(KEY_TAGLINE, "").orEmpty()

    /**
     * The device's push token. It outlives logout, so a later login can sync it.
     */
    var fcmToken: String
        get() = prefs.getString(KEY_FCM_TOKEN, "").orEmpty()
        @JvmName("fcmTokenValue") set(value) = prefs.edit().putString(KEY_FCM_TOKEN, value).apply()

    fun setFcmToken(token: String) {
        fcmToken = token
    }

    fun isOnline(): Boolean = prefs.getBoolean(KEY_ONLINE, false)

    fun setOnline(online: Boolean) {
        prefs.edit().putBoolean(KEY_ONLINE, online).apply()
    }

    val mapboxToken: String
        get() = prefs.getString(KEY_MAPBOX_TOKEN, "").orEmpty()

    val proofRequired: Boolean
        get() = prefs.getBoolean(KEY_PROOF_REQUIRED, false)

    val movingIntervalSeconds: Int
        get() = prefs.getInt(KEY_INTERVAL_MOVING, 8)

    /**
     * Null fields of the driver keep the stored value.
     */
    fun saveDriverInfo(driver: Driver) {
        prefs.edit().apply {
            putInt(KEY_DRIVER_ID, driver.id)
            driver.name?.let { putString(KEY_DRIVER_NAME, it) }
            driver.phone?.takeIf { it.isNotBlank() }?.let { putString(KEY_DRIVER_PHONE, it) }
            driver.vehicle?.let { putString(KEY_DRIVER_VEHICLE, it) }
            driver.plate?.let { putString(KEY_DRIVER_PLATE, it) }
        }.apply()
    }

    fun saveConfig(config: DriverConfig) {
        prefs.edit()
            .putString(KEY_MAPBOX_TOKEN, config.mapboxToken)
            .putString(KEY_TAGLINE, config.tagline)
            .putString(KEY_STORE_NAME, config.storeName)
            .putBoolean(KEY_PROOF_REQUIRED, config.proofRequired)
            .putInt(KEY_INTERVAL_MOVING, config.intervalMoving)
            .apply()
    }

    /**
     * Clears the whole session except the device's push token.
     */
    fun logout() {
        val pushToken = fcmToken
        prefs.edit().clear().putString(KEY_FCM_TOKEN, pushToken).apply()
    }

    companion object {
        private const val PREFS_NAME = "melrevio_session"
        private const val KEY_API_TOKEN = "api_token"
        private const val KEY_LOGGED_IN = "logged_in"
        private const val KEY_DRIVER_ID = "driver_id"
        private const val KEY_DRIVER_NAME = "driver_name"
        private const val KEY_DRIVER_PHONE = "driver_phone"
        private const val KEY_DRIVER_VEHICLE = "driver_vehicle"
        private const val KEY_DRIVER_PLATE = "driver_plate"
        private const val KEY_DRIVER_STORE_ID = "driver_store_id"
        private const val KEY_STORE_NAME = "store_name"
        private const val KEY_TAGLINE = "tagline"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_ONLINE = "online"
        private const val KEY_MAPBOX_TOKEN = "mapbox_token"
        private const val KEY_PROOF_REQUIRED = "proof_required"
        private const val KEY_INTERVAL_MOVING = "interval_moving_seconds"
    }
}
