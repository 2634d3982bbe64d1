/*
 * Adds JSONObject readers that turn a JSONException into null for Int, Double and String lookups;
 * the lenient readers try these in turn so one key can hold differently typed values.
 */
package io.renreria.sdk.mediation

import org.json.JSONException
import org.json.JSONObject

fun JSONObject.getIntOrNull(key: String): Int? {
  return try {
    getInt(key)
  } catch (e: JSONException) {
    null
  }
}

fun JSONObject.getDoubleOrNull(key: String): Double? {
  return try {
    getDouble(key)
  } catch (e: JSONException) {
    null
  }
}

fun JSONObject.getStringOrNull(key: String): String? {
  return try {
    getString(key)
  } catch (e: JSONException) {
    null
  }
}

fun JSONObject.optIntLenient(key: String): Int? {
  // isNull is true for both a missing key and JSON null, so either returns null before any
  // conversion.
  if (isNull(key)) {
    return null
  }

  getIntOrNull(key)?.let { return it }

  getStringOrNull(key)?.let { string ->
    return string.toIntOrNull()
  }

  return null
}

fun JSONObject.getStringLenient(key: String): String? {
  if (isNull(key)) {
    return null
  }

  getStringOrNull(key)?.let { return it }
  getIntOrNull(key)?.let { return it.toString() }
  getDoubleOrNull(key)?.let { return it.toString() }

  return null
}
