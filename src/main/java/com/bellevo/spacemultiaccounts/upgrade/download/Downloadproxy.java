/*
 * Queues HTTP downloads on one worker thread and streams each response body into the bean's path,
 * calling the bean's callback at each step. addTask gives the bean an id from a static counter,
 * records it in the static sTasks map, reports onWait and hands download to the executor. The map
 * is the only cancel signal: deleteTaskById just removes the entry, and download checks
 * isCancelled before connecting and before each read. download drops the entry and disconnects in
 * its finally block, so an id that has finished can no longer be cancelled.
 */
package com.bellevo.spacemultiaccounts.upgrade.download;

import android.content.Context;
import android.os.RemoteException;

import com.bellevo.spacemultiaccounts.upgrade.common.ConnectionChangedReceiver;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs downloads over HTTP, one at a time, on a worker thread, and reports each step to the
 * bean's IDownloadCallback.
 */
public class Downloadproxy {
    private static final String TAG = "Downloadproxy";

    /**
     * Built by the first initInstance call; the context passed to any later call is ignored.
     */
    private static Downloadproxy sInstance;
    /**
     * Ids start at 1, so a bean's default mTaskId of -1 never matches a queued task, and
     * getAndIncrement gives each caller a distinct id even across threads.
     */
    private static final AtomicLong sNextTaskId = new AtomicLong(1);
    /** Tasks queued or running; deleteTaskById removes one, which stops it. */
    private static final Map<Long, DownloadBean> sTasks = new ConcurrentHashMap<>();

    /**
     * The application context is kept so the singleton does not hold on to an Activity; it is only
     * read for the buffer size.
     */
    private Context mContext;
    /**
     * With a single thread, tasks run in the order addTask was called, and a later task waits
     * until the one before it has finished.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private Downloadproxy(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Downloadproxy initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Downloadproxy(context);
        }
        return sInstance;
    }

    /**
     * Queues the download and returns its task id (also stored in bean.mTaskId).
     */
    public long addTask(final DownloadBean bean) {
        // The id is set and recorded before the task is queued, so download and isCancelled
        // already see it.
        bean.mTaskId = sNextTaskId.getAndIncrement();
        sTasks.put(bean.mTaskId, bean);
        LogUtils.LOGD(TAG, "addTask id=" + bean.mTaskId + " url=" + bean.getUrl());
        try {
            // onWait runs on the caller's thread; a RemoteException here is only printed, and the
            // task is still queued.
            bean.getCallback().onWait(bean);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(bean);
            }
        });
        return bean.mTaskId;
    }

    /**
     * Stops the task: a queued one never starts, a running one stops at its next read, deletes
     * its partial file and reports onCancel.
     */
    public static void deleteTaskById(long taskId) {
        // Removal is the whole cancel and no thread is interrupted. An unknown id, or one that has
        // already finished, is ignored.
        if (sTasks.remove(taskId) != null) {
            LogUtils.LOGD(TAG, "deleteTaskById id=" + taskId);
        }
    }

    private static boolean isCancelled(DownloadBean bean) {
        // A bean counts as cancelled once its id is missing from the map, which includes after
        // download's finally block has removed it.
        return !sTasks.containsKey(bean.mTaskId);
    }

    private void download(DownloadBean bean) {
        IDownloadCallback callback = bean.getCallback();
        File file = new File(bean.getPath());
        HttpURLConnection connection = null;
        try {
            // A task cancelled while waiting in the queue reports onCancel without opening a
            // connection.
            if (isCancelled(bean)) {
                callback.onCancel(bean);
                return;
            }
            callback.onStart(bean);
            InputStream in;
            try {
                connection = (HttpURLConnection) new URL(bean.getUrl()).openConnection();
                // 30 s limits both the connect and each read; a timeout arrives as an IOException
                // and is reported through fail.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                int code = connection.getResponseCode();
                // Any status other than 200 (for example 404 or 500) goes to onFail rather than
                // onException.
                if (code != HttpURLConnection.HTTP_OK) {
                    LogUtils.LOGE(TAG, "task " + bean.mTaskId + " refused, HTTP " + code);
                    callback.onFail(bean);
                    return;
                }
                in = connection.getInputStream();
            } catch (IOException e) {
                fail(bean, e);
                return;
            }
            callback.onConnectionSuccess(bean);

            // getParentFile is null when the path has no directory part; the result of mkdirs is
            // not checked, so a failure shows up as the FileOutputStream error below.
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                // The input stream is closed here because the finally block that closes it has not
                // been reached yet.
                in.close();
                fail(bean, e);
                return;
            }
            // Each read fills at most this many bytes and leads to one onUpdate, so this size sets
            // how often progress is reported.
            int bufferSize = ConnectionChangedReceiver.getApkDownloadBufferSize(mContext);
            byte[] buffer = new byte[bufferSize];
            long done = 0;
            IOException cause = null;
            try {
                int len;
                // Cancellation is checked before every read, but a read already in progress can
                // block until data arrives or the read timeout fires.
                while (!isCancelled(bean) && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    callback.onUpdate(bean);
                }
            } catch (IOException e) {
                // The error is held rather than reported at once, so both streams are closed first
                // and a cancel still takes precedence.
                cause = e;
            } finally {
                in.close();
                out.close();
            }
            // Cancel is checked first: a task removed during its last read counts as cancelled
            // even if every byte arrived, and the partial file is deleted.
            if (isCancelled(bean)) {
                file.delete();
                callback.onCancel(bean);
            } else if (cause != null) {
                fail(bean, cause);
            } else {
                // done is only logged; onUpdate and onComplete receive just the bean.
                LogUtils.LOGD(TAG, "task " + bean.mTaskId + " complete, " + done + " bytes");
                callback.onComplete(bean);
            }
        } catch (RemoteException e) {
            // A RemoteException from any callback ends the task here; the finally block still
            // cleans up.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Removing the entry stops sTasks from growing and makes a later deleteTaskById for
            // this id do nothing.
            sTasks.remove(bean.mTaskId);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The callback always gets error code 0 and an empty ErrorDispatchResult; the cause appears
     * only in the log.
     */
    private void fail(DownloadBean bean, IOException cause) throws RemoteException {
        LogUtils.LOGE(TAG, "task " + bean.mTaskId + " failed: " + cause);
        bean.getCallback().onException(bean, 0, new ErrorDispatchResult());
    }
}
