/*
 * Downloads an upgrade APK to a fixed path under the app's files directory and checks it against
 * an expected MD5 before handing it to a registered listener. The process-wide instance creates
 * its directory chain at construction. downloadUpgradeApp then builds a DownloadBean with this
 * instance as the callback, removes any earlier file at the target path and queues the task on
 * Downloadproxy. The proxy reports progress through the IDownloadCallback methods, but only
 * onComplete and onException pass anything on, to the single stored DownloadCallBack.
 */
package com.bellevo.spacemultiaccounts.upgrade.download;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.MD5;
import com.bellevo.spacemultiaccounts.upgrade.util.NetWorkConnectUtil;

import java.io.File;

public class UpgradeDownloader implements IDownloadCallback {

    private static final String TAG = "UpgradeDownloader";

    /**
     * Lazily created; the Context given on the first getInstance call is the one kept, and later
     * arguments are ignored.
     */
    private static UpgradeDownloader mInstance = null;
    private Context mContext;
    private Downloadproxy mDownloadproxy;

    /**
     * Holds only the latest task; each downloadUpgradeApp call replaces it, so deleteTaskById
     * always targets the most recent download.
     */
    private DownloadBean mDownloadBean;
    private File mUpgradeDir;
    /**
     * Single listener slot: registering again replaces the previous listener, and callbacks are
     * skipped while it is null.
     */
    private DownloadCallBack mCallBack;

    /**
     * Synchronized so that two threads calling at once cannot build two instances, each with its
     * own proxy and directory setup.
     */
    public static synchronized UpgradeDownloader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UpgradeDownloader(context);
        }

        return mInstance;
    }

    private UpgradeDownloader(Context context) {
        mContext = context;
        // The proxy and the working directory are set up before any download can be queued,
        // because getSavePath reads mUpgradeDir.
        mDownloadproxy = Downloadproxy.initInstance(mContext);
        prepareWorkPath();
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * 准备下载路径: the app's private files directory, which no other app can write; the installer
     * reads the APK through Constants.FILE_PROVIDER_AUTHORITY.
     */
    public void prepareWorkPath() {
        // Builds files/cmTransfer/download/upgrade one level at a time with mkdir, creating each
        // level only when it is missing.
        File root = mContext.getFilesDir();
        final File projectPath = new File(root, "cmTransfer");
        if (!projectPath.exists()) {
            projectPath.mkdir();
        }
        final File downloadRoot = new File(projectPath, "download");
        if (!downloadRoot.exists()) {
            downloadRoot.mkdir();
        }
        final File upgradeDir = new File(downloadRoot, "upgrade");
        if (!upgradeDir.exists()) {
            upgradeDir.mkdir();
        }
        mUpgradeDir = upgradeDir;
    }

    public File getUpgradeDir() {
        return mUpgradeDir;
    }

    public String getSavePath() {
        // The file name is fixed, so every download targets the same path.
        final File file = new File(mUpgradeDir, "CM Transfer.apk");
        return file.getAbsolutePath();
    }

    /**
     * 开始下载
     *
     * @param upgradeApkUrl
     */
    public void downloadUpgradeApp(String upgradeApkUrl, String apkMd5) {
        LogUtils.LOGD(TAG, "UpgradeDownloader.downloadUpgradeApp");
        // Passing this as the callback routes every progress event for the task back to this
        // instance.
        mDownloadBean = new DownloadBean(upgradeApkUrl, getSavePath(), this);
        mDownloadBean.setMD5(apkMd5);
        // Runs after the bean is built because it reads the target path from mDownloadBean, so the
        // new download starts with no file left at that path from an earlier run.
        deleteOldApk();
        mDownloadproxy.addTask(mDownloadBean);
    }

    private void deleteOldApk() {
        final File file = new File(mDownloadBean.getPath());
        if (file.exists())
            file.delete();
    }

    /**
     * 取消下载
     */
    public void deleteTaskById() {
        // Does nothing until a download has been started; after that it cancels the task id
        // recorded on the latest bean through the static proxy call.
        if (mDownloadBean != null) {
            Downloadproxy.deleteTaskById(mDownloadBean.mTaskId);
        }
    }

    @Override
    public void onStart(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onStart");
    }

    @Override
    public void onRestoreDownload(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onRestoreDownload");
    }

    @Override
    public void onWait(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onWait");
    }

    @Override
    public void onUpdate(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onUpdate");
    }

    @Override
    public void onComplete(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onComplete");
        // Checks the file against the MD5 stored on the bean. On a mismatch the file is deleted
        // and reported through OnSDCardException, so OnDownloadComplete only ever receives a file
        // that passed the check.
        final File file = new File(downloadBean.getPath());
        if (!MD5.checkMD5(downloadBean.getMD5(), file)) {
            LogUtils.LOGE(TAG, "checkMD5 failed!");
            file.delete();
            if (mCallBack != null) {
                mCallBack.OnSDCardException();
            }
            return;
        }

        if (mCallBack != null) {
            mCallBack.OnDownloadComplete(file);
        }
    }

    @Override
    public void onFail(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onFail");
    }

    @Override
    public void onStop(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onStop");
    }

    @Override
    public void onCancel(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onCancel");
    }

    @Override
    public void onDestroy(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onDestroy");
    }

    @Override
    public void onConnectionSuccess(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onConnectionSuccess");
    }

    @Override
    public void onException(DownloadBean downloadBean, int errorCode, ErrorDispatchResult errorDispatchResult) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onException");
        // The cause is inferred from connectivity alone: with Wi-Fi active the failure is reported
        // as a storage problem, otherwise as a network problem. errorCode and errorDispatchResult
        // are not consulted.
        if (NetWorkConnectUtil.isWiFiActive(mContext)) {
            if (mCallBack != null) {
                mCallBack.OnSDCardException();
            }
        } else {
            if (mCallBack != null) {
                mCallBack.OnNetWorkException();
            }
        }
    }

    @Override
    public long getId() throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.getId");
        return 0;
    }

    @Override
    public void onResume(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onResume");
    }

    /**
     * Listener for the final outcome of a download; OnSDCardException also covers an MD5 mismatch
     * found in onComplete.
     */
    public interface DownloadCallBack {
        void OnNetWorkException();

        void OnSDCardException();

        void OnDownloadComplete(File apkFile);
    }

    public void registDownloadCallBack(DownloadCallBack callBack) {
        mCallBack = callBack;
    }

    public void unRegistDownloadCallBack(DownloadCallBack callBack) {

    }

}
