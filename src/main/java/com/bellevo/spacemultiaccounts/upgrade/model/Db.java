/*
 * Singleton that moves IDBModel objects between data streams and the file system, choosing the
 * route from each model's InputType. get resets the model and fills it from the stream
 * StreamFactory opens for it. set writes the model back only for file-backed models, and del
 * removes the backing file. Input_From_Database is accepted but never touches a stream, and
 * Input_Unknown makes every operation return false.
 */
package com.bellevo.spacemultiaccounts.upgrade.model;

import com.bellevo.spacemultiaccounts.upgrade.model.IDBModel.InputType;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Db {
    private static Db db = null;

    private Db() {
    }

    public static synchronized Db getDB() {
        if (null == db) {
            db = new Db();
        }
        return db;
    }

    public boolean get(IDBModel model, InputType nInputType)
            throws IOException {
        boolean bGetData = false;
        if (InputType.Input_Unknown != nInputType) {
            // The input type is recorded before reading so that a later set knows whether it may
            // write back. reset runs even when no stream is found, so a failed get leaves the
            // model at its defaults rather than holding old values.
            model.setInputType(nInputType);
            model.reset();

            if (InputType.Input_From_Database != nInputType) {
                InputStream inputStream;
                inputStream = StreamFactory.getInputStream(model);
                if (inputStream != null) {
                    DataInputStream dis = new DataInputStream(inputStream);
                    try {
                        model.ReadDataFromStream(dis);
                    } finally {
                        inputStream.close();
                        dis.close();
                    }
                    // True means a stream was found and read without an exception; it does not
                    // mean any field was filled.
                    bGetData = true;
                }
            }
        }
        return bGetData;
    }

    public boolean set(IDBModel model) throws IOException {
        boolean bDataChange = false;
        InputType nInputType = model.getInputType();
        // Resource-backed models are read-only: set returns false for them, just as for unknown
        // ones.
        if (InputType.Input_Unknown != nInputType
                && InputType.Input_From_Resource != nInputType) {
            if (InputType.Input_From_File == nInputType) {
                OutputStream outputStream = null;
                outputStream = StreamFactory.getOutputStream(model);
                // No stream means nothing was written, and this is reported as false.
                if (outputStream == null) {
                    return false;
                }
                DataOutputStream dos = new DataOutputStream(outputStream);
                try {
                    model.WriteDataToStream(dos);

                    dos.flush();
                } finally {
                    dos.close();
                    outputStream.close();
                }
            }
            // For Input_From_Database this returns true without writing anything.
            bDataChange = true;
        }
        return bDataChange;
    }

    public boolean del(IDBModel model, InputType inputType) throws FileNotFoundException {
        boolean bIsDelData = false;
        if (InputType.Input_Unknown != inputType) {
            if (InputType.Input_From_Database != inputType) {
                // Returns false when no path can be derived. Once a path exists it returns true,
                // whether or not a file was there and whether or not the delete worked.
                String strFilePath = StreamFactory.getFilePath(model);
                if (strFilePath == null || strFilePath.length() <= 0) {
                    return bIsDelData;
                }
                File file = new File(strFilePath);

                if (null != file && file.exists()) {
                    LogUtils.LOGW("model", "model del file :"+file.getName()+" path:"+file.getPath());

                    file.delete();
                }
            }
            bIsDelData = true;
        }
        return bIsDelData;
    }
}
