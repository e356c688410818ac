package com.bellevo.spacemultiaccounts.upgrade.download;

/**
 * One download: where from, where to, the expected MD5 and who is told.
 * mTaskId is set by Downloadproxy.addTask.
 */
public class DownloadBean {
    public long mTaskId = -1;

    private String mUrl;
    private String mPath;
    private String mMD5;
    private IDownloadCallback mCallback;

    public DownloadBean(String url, String path, IDownloadCallback callback) {
        mUrl = url;
        mPath = path;
        mCallback = callback;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPath() {
        return mPath;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String md5) {
        mMD5 = md5;
    }

    public IDownloadCallback getCallback() {
        return mCallback;
    }
}
