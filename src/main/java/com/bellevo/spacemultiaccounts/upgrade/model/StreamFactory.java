package com.bellevo.spacemultiaccounts.upgrade.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the file behind a model of the file store: an AppCacheModel lives at
 * DbPath.getAppCacheFilePath(its url). Other model types have no file.
 */
public class StreamFactory {

    /**
     * The model's file path, or null when it has none.
     */
    public static String getFilePath(IDBModel model) {
        if (model == null || model.getModelType() != IDBModel.ModelType.Model_AppCache) {
            return null;
        }
        return DbPath.getDbPath().getAppCacheFilePath(((AppCacheModel) model).getUrl());
    }

    /**
     * A stream on the model's file, or null when the model has no file or it does not exist.
     */
    public static InputStream getInputStream(IDBModel model) throws IOException {
        String path = getFilePath(model);
        if (path == null) {
            return null;
        }
        return DbPath.getDbPath().GetFileInputStream(path);
    }

    /**
     * A stream that replaces the model's file (its directories are made), or null when the model
     * has no file.
     */
    public static OutputStream getOutputStream(IDBModel model) throws IOException {
        String path = getFilePath(model);
        if (path == null) {
            return null;
        }
        return DbPath.GetFileOutputStream(path, false);
    }
}
