package com.bellevo.spacemultiaccounts.upgrade.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Fills a bean from JSON by field name (Gson). Malformed JSON gives null, which every caller
 * treats as "nothing parsed".
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";
    private static final Gson sGson = new Gson();

    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return sGson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            LogUtils.LOGE(TAG, "parse " + clazz.getSimpleName() + " failed: " + e.getMessage());
            return null;
        }
    }
}
