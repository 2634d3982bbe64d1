/*
 * Chooses the waterfall request URL from three sources: a default built from configuration, an API
 * URL saved in SharedPreferences with an expiry, or a caller override. loadWithOverride copies the
 * saved values into fields, applyUpdateJson replaces them from a server update, buildWaterfallUrl
 * checks expiry, and clearStored wipes both fields and preferences. Preferences open lazily on
 * first use and stay null while no application context is set.
 */
package io.renreria.sdk.mediation

import android.content.Context
import android.content.SharedPreferences
import io.renreria.sdk.BIDConfiguration
import org.json.JSONObject

class EndpointCache {

  var customUrl: String? = null
  var apiUrl: String? = null
  var updateInterval: Double = 0.0
  var resetInterval: Double? = null
  /**
   * Epoch seconds at which the saved URL was first stored; adding resetInterval, also in seconds,
   * gives its expiry time.
   */
  var storedTimestamp: Long? = null

  private var prefs: SharedPreferences? = null

  fun loadWithOverride(customUrl: String? = null): EndpointCache {
    initPreferences()

    val interval = prefs?.getFloat("BIDEndpoints_apiURL_resetInterval", -1f)
    val storedTs = prefs?.getLong("BIDEndpoints_apiURL_storedTimestamp", -1L)
    val storedApi = prefs?.getString("BIDEndpoints_apiURL", "null")

    // The sentinels are the defaults for absent keys; if prefs is null, all three reads are null,
    // which differ from the sentinels, so the fields are simply set to null.
    val isValid = interval != -1f &&
      storedTs != -1L &&
      storedApi != "null"

    if (isValid) {
      apiUrl = storedApi
      storedTimestamp = storedTs
      resetInterval = interval?.toDouble()
    }

    this.customUrl = customUrl
    return this
  }

  fun buildWaterfallUrl(useCustom: Boolean): String? {
    val packageName = BIDConfiguration.applicationContext?.packageName

    val defaultUrl = "https://api.mediation.example/waterfall/v2/" +
      "${BIDConfiguration.pubId}/$packageName-android"

    val storedApi = apiUrl
    val storedTs = storedTimestamp
    val storedInterval = resetInterval

    val baseUrl = if (storedApi != null && storedTs != null && storedInterval != null) {
      val nowSeconds = System.currentTimeMillis() / 1000
      // Stored at 1000 with an interval of 600, the URL expires once the clock reaches 1600, and
      // expiry deletes the saved values.
      val expired = nowSeconds.toDouble() >= storedTs + storedInterval

      if (expired) {
        clearStored()
        defaultUrl
      } else {
        storedApi
      }
    } else {
      defaultUrl
    }

    // The override wins only when useCustom is set, even over a valid saved URL, but the expiry
    // check above has already run and may have cleared storage.
    return if (useCustom && customUrl != null) {
      customUrl!!
    } else {
      baseUrl
    }
  }

  fun clearStored() {
    apiUrl = null
    storedTimestamp = null
    resetInterval = null

    initPreferences()
    prefs?.edit()?.apply {
      remove("BIDEndpoints_apiURL_resetInterval")
      remove("BIDEndpoints_apiURL_storedTimestamp")
      remove("BIDEndpoints_apiURL")
      apply()
    }
  }

  private fun initPreferences() {
    if (prefs == null) {
      prefs = BIDConfiguration.applicationContext?.let { context ->
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
      }
    }
  }

  fun applyUpdateJson(json: JSONObject): Boolean {
    val update = try {
      json.getJSONObject("update")
    } catch (e: Exception) {
      return false
    }

    // Absent keys read as null and -1, so an update without them is refused below.
    val link = update.optString("link", null)
    // A real value of -1 is treated the same as a missing key.
    val resetInt = update.optInt("reset.interval", -1).takeIf { it != -1 }
    val updInt = update.optInt("update.interval", -1).takeIf { it != -1 }

    if (link == null || resetInt == null || updInt == null) {
      return false
    }

    apiUrl = link
    updateInterval = updInt.toDouble()
    resetInterval = resetInt.toDouble()

    // Enforce a minimum update interval of 300 minutes
    if (updateInterval / 60 < 300.0) {
      updateInterval = 18000.0
    }

    initPreferences()
    prefs?.edit()?.apply {
      putString("BIDEndpoints_apiURL", apiUrl)
      putFloat("BIDEndpoints_apiURL_resetInterval", resetInterval!!.toFloat())

      // The timestamp is written only when none is held, so later updates keep the first start
      // time and do not push expiry back.
      if (storedTimestamp == null) {
        val nowSeconds = System.currentTimeMillis() / 1000
        putLong("BIDEndpoints_apiURL_storedTimestamp", nowSeconds)
        storedTimestamp = nowSeconds
      }
      apply()
    }

    return true
  }
}
