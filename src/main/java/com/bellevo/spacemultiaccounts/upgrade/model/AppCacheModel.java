/*
 * Cache record with a tag, a last-modified string, a compression flag and a byte payload, read and
 * written through Data streams by Db. The stream layout is a 4-byte length followed by bytes for
 * tag, the same for lastModified, one flag byte, then a 4-byte length followed by the payload.
 * Reading checks each length against the byte count reported available and stops at the first
 * field that does not fit, leaving later fields unchanged. url is not part of the stream.
 */
package com.bellevo.spacemultiaccounts.upgrade.model;

import com.bellevo.spacemultiaccounts.upgrade.compression.CompressMgr;
import com.bellevo.spacemultiaccounts.upgrade.util.DecodeHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppCacheModel extends IDBModel {
    private String url = "";
    private String tag = "";
    private String lastModified = "";
    private boolean isNeedUnCompress = false;
    private byte[] data = null;

    public AppCacheModel() {
        mModelType = ModelType.Model_AppCache;
    }

    @Override
    public void ReadDataFromStream(DataInputStream dis) throws IOException {
        // The whole budget comes from available() taken once at the start; nReadCount counts the
        // bytes consumed, so each field is read only when it fits within that total.
        int nAvailable = dis.available();
        final int nByteSizeLen = 4;
        if (nAvailable > 0 && nAvailable >= nByteSizeLen) {
            int nLen = 0;
            // read tag
            nLen = dis.readInt();
            int nReadCount = nByteSizeLen;
            // Example: with 10 bytes available and a tag length of 4, 4 + 4 = 8 fits, so the tag
            // is read and nReadCount becomes 8; the next length prefix would need 8 + 4 = 12 > 10,
            // so reading stops with lastModified untouched.
            if (nLen >= 0 && nAvailable >= nReadCount + nLen) {
                byte[] btTag = null;
                if (nLen > 0) {
                    btTag = new byte[nLen];
                    dis.read(btTag);
                    nReadCount += nLen;

                    tag = new DecodeHelper(btTag)
                            .decodeStr(nLen);
                }

                // read last modified
                if (nAvailable >= nReadCount + nByteSizeLen) {
                    nLen = dis.readInt();
                    nReadCount += nByteSizeLen;
                    if (nLen >= 0 && nAvailable >= nReadCount + nLen) {
                        byte[] btLastModify = null;
                        if (nLen > 0) {
                            btLastModify = new byte[nLen];
                            dis.read(btLastModify);
                            nReadCount += nLen;

                            lastModified = new DecodeHelper(btLastModify)
                                    .decodeStr(nLen);
                        }
                        // readIsCompress
                        if (nAvailable >= nReadCount + 1) {
                            // Any nonzero byte counts as compressed, while WriteDataToStream
                            // writes only 0 or 1.
                            final byte bIsNeedDecompress = dis.readByte();
                            if (bIsNeedDecompress == 0) {
                                isNeedUnCompress = false;
                            } else {
                                isNeedUnCompress = true;
                            }
                            nReadCount += 1;
                            // read data
                            if (nAvailable >= nReadCount + nByteSizeLen) {
                                int nDataLen = dis.readInt();
                                nReadCount += nByteSizeLen;

                                // A payload length of zero or less leaves data as it was, which
                                // matches the length of 0 written for a null array.
                                if (nDataLen > 0
                                        && nAvailable >= nReadCount + nDataLen) {
                                    byte[] btData = new byte[nDataLen];
                                    dis.read(btData);
                                    nReadCount += nDataLen;

                                    // Decompression happens at read time, so getData returns the
                                    // expanded bytes.
                                    if (isNeedUnCompress) {
                                        btData = CompressMgr.UnCompressStream(
                                                btData, 0,
                                                btData.length);
                                    }
                                    data = btData;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void WriteDataToStream(DataOutputStream dos) throws IOException {
        // tag
        byte[] btSource = tag
                .getBytes("UTF-8");
        // Strings are written as UTF-8 bytes with a byte-count prefix; the read side turns them
        // back into strings through DecodeHelper.
        dos.writeInt(btSource.length);
        dos.write(btSource);

        // last modified
        btSource = lastModified.getBytes("UTF-8");
        dos.writeInt(btSource.length);
        dos.write(btSource);

        // needDecompress
        if (isNeedUnCompress) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }
        // write data
        {
            // A null payload is written as length 0 followed by no bytes.
            if (data == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(data.length);
                dos.write(data);
            }
        }
    }

    @Override
    public void reset() {
        // url is not cleared here because it is not part of the stream.
        tag = "";
        lastModified = "";
        isNeedUnCompress = false;
        data = null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        if (null != url) {
            this.url = url;
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        // Null is ignored, so tag stays non-null for the getBytes call in WriteDataToStream;
        // setUrl and setLastModified follow the same rule.
        if (null != tag) {
            this.tag = tag;
        }
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        if (null != lastModified) {
            this.lastModified = lastModified;
        }
    }

    public void setIsNeedUnCompress(boolean isNeedUnCompress) {
        this.isNeedUnCompress = isNeedUnCompress;
    }

    public boolean getIsNeedUnCompress() {
        return isNeedUnCompress;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
