package com.bellevo.spacemultiaccounts.upgrade.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the upgrade module.
 */
public class IoUtils {

    /**
     * Reads the stream to its end and decodes it as UTF-8. The stream is left open.
     */
    public static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
