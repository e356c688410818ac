package com.bellevo.spacemultiaccounts.upgrade.download;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks of a download task run by Downloadproxy, in the order a task meets them: onWait when
 * queued, onStart, onConnectionSuccess, onUpdate while bytes arrive, then one of onComplete,
 * onFail (the server refused), onException (network or storage error) or onCancel.
 */
public interface IDownloadCallback extends IInterface {

    void onStart(DownloadBean downloadBean) throws RemoteException;

    void onRestoreDownload(DownloadBean downloadBean) throws RemoteException;

    void onWait(DownloadBean downloadBean) throws RemoteException;

    void onUpdate(DownloadBean downloadBean) throws RemoteException;

    void onComplete(DownloadBean downloadBean) throws RemoteException;

    void onFail(DownloadBean downloadBean) throws RemoteException;

    void onStop(DownloadBean downloadBean) throws RemoteException;

    void onCancel(DownloadBean downloadBean) throws RemoteException;

    void onDestroy(DownloadBean downloadBean) throws RemoteException;

    void onConnectionSuccess(DownloadBean downloadBean) throws RemoteException;

    void onException(DownloadBean downloadBean, int errorCode, ErrorDispatchResult errorDispatchResult) throws RemoteException;

    long getId() throws RemoteException;

    void onResume(DownloadBean downloadBean) throws RemoteException;
}
