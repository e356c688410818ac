/*
 * Base type for records that Db reads and writes as binary streams. Subclasses supply the stream
 * format and reset, and each sets mModelType in its constructor, as AppCacheModel does. The
 * InputType recorded by Db.get decides where later writes and deletes go.
 */
package com.bellevo.spacemultiaccounts.upgrade.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class IDBModel {
    protected ModelType mModelType = null;
    /**
     * Starts as Input_Unknown, for which every Db operation returns false until a type is set.
     */
    private InputType mInputType = InputType.Input_Unknown;

    public ModelType getModelType() {
        return mModelType;
    }

    public abstract void ReadDataFromStream(DataInputStream dis)
            throws IOException;

    public abstract void WriteDataToStream(DataOutputStream dos)
            throws IOException;

    public abstract void reset();

    public void setInputType(InputType nInputType) {
        mInputType = nInputType;
    }

    public InputType getInputType() {
        return mInputType;
    }

    public enum ModelType {
        Model_AppCache,
        Model_DownloadApk,
        Model_PushServiceID,
        Model_UpgradeApk,
        Model_AppReport,
        Model_PushRecord,
        Model_AppMD5,
        Model_AppAction,
        Model_AppRunStat,
        Model_SmsFunUse,
        Model_PushMessageID
    }

    public enum InputType {
        Input_Unknown,
        Input_From_Resource,
        Input_From_File,
        Input_From_Database
    }
}
