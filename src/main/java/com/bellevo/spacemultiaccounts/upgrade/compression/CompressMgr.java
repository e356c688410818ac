package com.bellevo.spacemultiaccounts.upgrade.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib-compressed payloads of the cache file store.
 */
public class CompressMgr {

    /**
     * Inflates len bytes of data from offset. Data that is not a zlib stream, or ends early,
     * throws an IOException.
     */
    public static byte[] UnCompressStream(byte[] data, int offset, int len) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, len);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(len * 2, 64));
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated compressed data");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException("bad compressed data", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
