package com.bellevo.spacemultiaccounts.upgrade.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes the strings of the cache file format, which AppCacheModel writes as UTF-8.
 */
public class DecodeHelper {
    private byte[] mBytes;

    public DecodeHelper(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * The first len bytes as a UTF-8 string; len is capped at the bytes held.
     */
    public String decodeStr(int len) {
        if (mBytes == null || len <= 0) {
            return "";
        }
        try {
            return new String(mBytes, 0, Math.min(len, mBytes.length), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
