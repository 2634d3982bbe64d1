/*
 * Pairs a network's raw JSON configuration with an integer uid.
 */
package io.renreria.sdk.mediation

import org.json.JSONObject

data class JsonNetwork(
  val network: JSONObject,
  val uid: Int
)
