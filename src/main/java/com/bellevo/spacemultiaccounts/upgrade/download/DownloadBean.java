package com.bellevo.spacemultiaccounts.upgrade.download;

/**
 * One download: where from, where to, the expected MD5, who is told, and its progress.
 * mTaskId is set by Downloadproxy.addTask.
 */
public class DownloadBean {
    public long mTaskId = -1;

    private String mUrl;
    private String mPath;
    private String mMD5;
    private IDownloadCallback mCallback;
    private volatile long mTotalSize = -1;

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

    /**
     * -1 while the server's length is unknown.
     */
    public long getTotalSize() {
        return mTotalSize;
    }

    void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }
}
