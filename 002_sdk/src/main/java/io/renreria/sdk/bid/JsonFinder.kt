/*
 * Searches JSON depth-first for the first value stored under a given key, at any nesting level.
 */
package io.renreria.sdk.bid

import org.json.JSONArray
import org.json.JSONObject

object JsonFinder {
    fun findValue(json: Any, key: String): Any? {
        try {
            // The input is re-parsed from its string form, so any value whose text is not a JSON
            // object ends in the catch and yields null.
            return findValueIn(JSONObject(json.toString()), key)
        } catch (e: Exception) {}
        return null
    }

    fun findValueIn(obj: Any, findKey: String): Any? {
        if (obj is JSONObject) {
            // A key on this level wins over any nested match
            if (obj.has(findKey)) {
                return obj[findKey]
            }
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Children are searched in the order keys() yields them, so when the key appears
                // in several branches the first branch searched wins; scalars end the recursion
                // with null.
                val next: Any = obj[key]
                findValueIn(next, findKey)?.let {
                    return it
                }
            }
        } else if (obj is JSONArray) {
            for (i in 0 until obj.length()) {
                val next: Any = obj[i]
                findValueIn(next, findKey)?.let {
                    return it
                }
            }
        }
        return null
    }
}
