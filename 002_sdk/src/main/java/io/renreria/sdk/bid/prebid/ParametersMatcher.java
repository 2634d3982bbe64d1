/*
 * Decides whether locally configured parameters match a bid's parameters. Local parameters arrive
 * as a JSON object string or as a Bundle. jsonToMap or bundleToMap turns them into a
 * String-to-String HashMap, and matchesMaps then requires every local key to exist in the bid map
 * with an equal value. A null input, blank JSON or an empty Bundle yields no match, but JSON "{}"
 * gives an empty map, which matches any non-null bid map.
 */
package io.renreria.sdk.bid.prebid;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParametersMatcher {

    public static final String TAG = "ParametersMatcher";

    /**
     * Example: local {"a":"1"} against bid {a=1, b=2} returns true, and against {a=2} returns
     * false; unparsable JSON becomes null and returns false.
     */
    public static boolean matchesJson(@Nullable String localParamsJson, @Nullable HashMap<String, String> bidParams) {
        HashMap<String, String> localParamsMap = jsonToMap(localParamsJson);
        return matchesMaps(localParamsMap, bidParams);
    }

    /**
     * bundleToMap drops Bundle entries whose value is not a String, so those entries never need to
     * match.
     */
    public static boolean matchesBundle(@Nullable Bundle localParamsBundle, @Nullable HashMap<String, String> bidParams) {
        HashMap<String, String> localParamsMap = bundleToMap(localParamsBundle);
        return matchesMaps(localParamsMap, bidParams);
    }

    /**
     * Subset check in which bid keys absent from the local map are ignored and an empty local map
     * returns true.
     */
    public static boolean matchesMaps(@Nullable HashMap<String, String> localParamsMap, @Nullable HashMap<String, String> bidParams) {
        if (localParamsMap == null) return false;
        if (bidParams == null) return false;

        try {
            for (String key : localParamsMap.keySet()) {
                // The loop stops at the first missing key or unequal value.
                if (!bidParams.containsKey(key)) {
                    return false;
                }
                String bidParamValue = bidParams.get(key);
                String localParamValue = localParamsMap.get(key);

                // HashMap allows null values, so a key present in the bid map but mapped to null
                // counts as a mismatch.
                if (bidParamValue == null) {
                    return false;
                } else if (!bidParamValue.equals(localParamValue)) {
                    return false;
                }
            }
        } catch (NullPointerException e) {
            // Any NullPointerException raised during the comparison is logged and treated as no
            // match.
            PrebidLogger.log(TAG, "Null pointer exception");
            return false;
        }
        return true;
    }

    @Nullable
    public static HashMap<String, String> bundleToMap(@Nullable Bundle localParamsBundle) {
        if (localParamsBundle == null) {
            return null;
        }
        HashMap<String, String> localParamsMap = new HashMap<>();
        // An empty Bundle returns null rather than an empty map, so matchesBundle reports no match
        // for it.
        if (localParamsBundle.size() > 0) {
            for (String key : localParamsBundle.keySet()) {
                // getString yields null for keys holding non-String values, and those keys are
                // skipped.
                String value = localParamsBundle.getString(key);
                if (value != null) {
                    localParamsMap.put(key, value);
                }
            }
            return localParamsMap;
        } else return null;
    }

    @Nullable
    public static HashMap<String, String> jsonToMap(@Nullable String localParamsJson) {
        // Null or whitespace-only JSON returns null, which matchesMaps treats as no match.
        if (localParamsJson == null || localParamsJson.trim().length() == 0) {
            return null;
        }
        HashMap<String, String> localParamsMap = null;
        try {
            JSONObject jsonObject = new JSONObject(localParamsJson);
            localParamsMap = new HashMap<String, String>();
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                // getString converts non-string JSON values to text, so the number 5 becomes "5"
                // and must equal the bid's "5".
                String value = jsonObject.getString(key);
                localParamsMap.put(key, value);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a top level that is not an object, is logged and returns null,
            // discarding any entries already collected.
            PrebidLogger.log(TAG, "Can't parse parameters");
            return null;
        }
        return localParamsMap;
    }
}
