/*
 * Polls the foreground app every POLL_INTERVAL milliseconds on a background HandlerThread and
 * turns each change into ON_ENTER, ON_CURRENT or ON_LEAVE dispatches to the listeners of watched
 * packages. queryForegroundPackage reads the top task before Lollipop and the newest usage event
 * after it. When this app itself is on top, it asks the sandbox package manager for the top
 * activity, so a clone hosted inside reports its own package and sets cloneActive. The poll
 * handler compares each answer with currentPackage and then posts the next poll. Every mutator and
 * each poll hold the lock on stopped, and stop() clears watched packages and listeners, so both
 * must be registered again after a restart.
 */
package com.bellevo.spacemultiaccounts.monitor;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.jack.sandbox.pm.SandboxPackageManager;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 轮询前台App，在监听的包进入、停留或离开前台时回调对应的监听者
 */
public class AppMonitor implements Monitor {

    private static final String TAG = "AppMonitor";

    private static final boolean debug = LogUtils2.DEBUG;

    /**
     * This is the only message the handler acts on, and each handled one posts the next, which
     * forms the polling chain.
     */
    private static final int MSG_POLL_FOREGROUND = 1;

    //监听者的类型
    private final int mode;

    //扫描时间间隔
    private final int pollIntervalMs;

    //监听的状态
    private AtomicBoolean stopped;

    //当前包名
    private String currentPackage;

    //上下文
    private Context context;

    //监听的包名
    private List<String> watchedPackages;

    //包和监听的映射关系
    private HashMap<String, List<MonitorListener>> listeners;

    //上次通知时的克隆状态
    private boolean notifiedClone;

    //当前前台是否为克隆App
    private boolean cloneActive;

    //是否已经跳过了一次桌面
    private boolean launcherSkipped;

    //是否已经完成第一次轮询
    private boolean primed;

    /**
     * A new thread is built in every start because a Java thread cannot be started twice; stop()
     * quits it and drops the reference.
     */
    private HandlerThread monitorThread;

    /**
     * Bound to monitorThread's looper, so every poll and every listener callback runs on that
     * thread. stop() leaves this field set, but messages posted to a quit looper are not
     * delivered.
     */
    private Handler handler;

    /**
     * Seeds currentPackage before any start, so the first poll of the first start already has a
     * previous package to compare with. After stop() the field is null and the priming path in the
     * handler runs instead.
     */
    public AppMonitor() {
        this.mode = MODE_PROCESS;
        this.pollIntervalMs = POLL_INTERVAL;
        this.stopped = new AtomicBoolean(true);
        this.context = AppUtils.getContext();
        this.watchedPackages = new ArrayList<>();
        this.listeners = new HashMap<>();
        // Passing true scans usage events from time 0 rather than the last five seconds, and the
        // call also sets cloneActive as a side effect.
        this.currentPackage = queryForegroundPackage(true);
    }


    /**
     * A call while already running only logs. Flipping stopped, building the thread and posting
     * the first poll all happen under the stopped lock, so stop() on another thread cannot see a
     * half-started monitor.
     */
    @Override
    public void start() {
        synchronized (stopped) {
            //已经启动了就不再启动了
            if (!stopped.get()) {
                if (debug) Log.d(TAG, "startMonitor: already started");
                return;
            } else {
                if (debug) Log.d(TAG, "start app monitor");
                stopped.set(false);
            }


            // 启动一个子线程轮询监听者
            monitorThread = new HandlerThread("AppMonitorThread");
            monitorThread.start();

            handler = new Handler(monitorThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    // The lock is held for the whole poll, so listeners and watchedPackages cannot
                    // change from other threads while they are iterated, and the stopped check
                    // stays atomic with stop(). Listener callbacks therefore run with this lock
                    // held.
                    synchronized (stopped) {
                        //监听已经停止
                        if (stopped.get()) {
                            // A poll queued before stop() took effect returns here before
                            // rescheduling, which ends the chain.
                            if (debug) Log.d(TAG, "skip message handling as monitor has been stopped");
                            return;
                        }

                        switch (msg.what) {
                            case MSG_POLL_FOREGROUND:
                                //查询当前的App的包名
                                String foregroundPackage = getForegroundPackage();

                                // A null answer changes nothing, not even the launcher flag, and
                                // the poll is just retried after the interval. Null can come from
                                // no event in the last five seconds, a clone still launching, or a
                                // remote error.
                                if (foregroundPackage != null) {

                                    //之前没有记录前台App的包名
                                    if (currentPackage == null) {
                                        //第一次轮询只置位标志，不做处理
                                        if (!primed) {
                                            // Example after a restart: poll one sees p and only
                                            // sets primed. Poll two sees q and stores it, and if q
                                            // is watched it dispatches ON_ENTER with {q, ""},
                                            // where the empty string means there is no previous
                                            // package.
                                            primed = true;
                                        } else {
                                            currentPackage = foregroundPackage;
                                            //如果是自己申请的App进入了前台，就触发监听的函数
                                            if (watchedPackages.contains(foregroundPackage)) {
                                                // This lock is the Handler object itself, taken on
                                                // top of the stopped lock that is already held.
                                                synchronized (this) {
                                                    if (debug) Log.d(TAG, "ON_ENTER " + foregroundPackage);
                                                    List<MonitorListener> pkgListeners = listeners.get(foregroundPackage);
                                                    if (pkgListeners != null) {
                                                        for (MonitorListener listener : pkgListeners) {
                                                            //包名
                                                            listener.dispatch(MonitorListener.ON_ENTER, new String[]{foregroundPackage, ""});
                                                        }
                                                    }
                                                    notifiedClone = cloneActive;
                                                }
                                            }
                                        }
                                    } else {
                                        //如果进入的App是自己申请进入的
                                        if (watchedPackages.contains(foregroundPackage)) {
                                            // Back in a watched app, so the next launcher is skipped once again.
                                            launcherSkipped = false;
                                            synchronized (this) {
                                                //如果当前的包名和进入的包名相同
                                                if (currentPackage.equals(foregroundPackage)) {
                                                    //克隆状态发生了变化，视为重新进入
                                                    if (cloneActive != notifiedClone) {
                                                        // Example: p was reported as a native app, with
                                                        // cloneActive and notifiedClone both false. Then p
                                                        // shows up hosted as a clone, so cloneActive is
                                                        // true: one ON_ENTER with {p, p} is sent, then
                                                        // ON_CURRENT on each later poll in that state.
                                                        if (debug) Log.d(TAG, "ON_ENTER: " + foregroundPackage);
                                                        List<MonitorListener> pkgListeners = listeners.get(foregroundPackage);
                                                        if (pkgListeners != null) {
                                                            for (MonitorListener listener : pkgListeners) {
                                                                //进入自己申请的App
                                                                listener.dispatch(MonitorListener.ON_ENTER, new String[]{foregroundPackage, foregroundPackage});
                                                            }
                                                        }
                                                        // Every ON_ENTER notes the clone state it reported,
                                                        // so the next poll in that state is ON_CURRENT.
                                                        notifiedClone = cloneActive;
                                                    } else {
                                                        // While a watched app stays on top in the same clone
                                                        // state, this fires on every successful poll,
                                                        // roughly every 150 ms.
                                                        if (debug) Log.d(TAG, "ON_CURRENT: " + foregroundPackage);
                                                        List<MonitorListener> pkgListeners = listeners.get(foregroundPackage);
                                                        if (pkgListeners != null) {
                                                            for (MonitorListener listener : pkgListeners) {
                                                                //停留在自己申请的App中
                                                                listener.dispatch(MonitorListener.ON_CURRENT, foregroundPackage);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    //如果之前在自己申请的App中
                                                    if (watchedPackages.contains(currentPackage)) {
                                                        if (debug) Log.d(TAG, "ON_LEAVE: from " +
                                                                currentPackage + " to " + foregroundPackage);
                                                        List<MonitorListener> pkgListeners = listeners.get(currentPackage);
                                                        if (pkgListeners != null) {
                                                            for (MonitorListener listener : pkgListeners) {
                                                                //离开自己申请的App
                                                                listener.dispatch(MonitorListener.ON_LEAVE, new String[]{currentPackage, foregroundPackage});
                                                            }
                                                        }
                                                    }

                                                    // ON_ENTER goes out whether or not the previous
                                                    // package was watched, after any ON_LEAVE above,
                                                    // with the previous package as second element. For
                                                    // example, moving from unwatched u to watched w
                                                    // sends only {w, u}.
                                                    if (debug) Log.d(TAG, "ON_ENTER: from " +
                                                            currentPackage + " to " + foregroundPackage);
                                                    List<MonitorListener> pkgListeners = listeners.get(foregroundPackage);
                                                    if (pkgListeners != null) {
                                                        for (MonitorListener listener : pkgListeners) {
                                                            //进入自己申请的App
                                                            listener.dispatch(MonitorListener.ON_ENTER, new String[]{foregroundPackage, currentPackage});
                                                        }
                                                    }
                                                    notifiedClone = cloneActive;

                                                }
                                            }
                                        } else {
                                            //如果之前在自己申请的App中
                                            if (watchedPackages.contains(currentPackage)) {
                                                //切到桌面时先跳过一次，避免误报
                                                if (AppUtils.isLauncher(foregroundPackage) && !launcherSkipped) {
                                                    if (debug) {
                                                        Log.d(TAG, "Skip Launcher once to avoid false alarm");
                                                    }
                                                    // The first launcher seen after a watched app is
                                                    // absorbed, and currentPackage stays on that app. On
                                                    // the next poll, if the watched app is back it gets
                                                    // ON_CURRENT and no leave is reported. If the
                                                    // launcher is still on top, this check fails and
                                                    // ON_LEAVE goes out with the launcher as
                                                    // destination.
                                                    launcherSkipped = true;
                                                    // break leaves the switch, which skips the
                                                    // currentPackage update but not the reschedule.
                                                    break;
                                                }

                                                // The flag is reset when a leave is reported or a
                                                // watched app is seen again.
                                                launcherSkipped = false;

                                                if (debug) {
                                                    Log.d(TAG, "ON_LEAVE: from " +
                                                            currentPackage + " to " + foregroundPackage);
                                                }

                                                // Going from a watched app to an unwatched one sends
                                                // only ON_LEAVE. When neither package is watched,
                                                // nothing is dispatched and only currentPackage
                                                // moves on.
                                                List<MonitorListener> pkgListeners = listeners.get(currentPackage);
                                                if (pkgListeners != null) {
                                                    for (MonitorListener listener : pkgListeners) {
                                                        //离开App相关监听
                                                        listener.dispatch(MonitorListener.ON_LEAVE, new String[]{currentPackage, foregroundPackage});
                                                    }
                                                }
                                            }
                                        }

                                        //记录监听的包名
                                        currentPackage = foregroundPackage;
                                    }
                                }

                                break;
                        }

                        // This rescheduling happens after every handled message, including a
                        // launcher skip or a null result. It goes to this handler, not the field,
                        // so a poll from a thread that stop() quit ends its loop there.
                        sendEmptyMessageDelayed(MSG_POLL_FOREGROUND, POLL_INTERVAL);
                    }
                }
            };

            //循环查询当前消息
            handler.sendEmptyMessage(MSG_POLL_FOREGROUND);

        }
    }

    /**
     * Resets currentPackage and primed so the next start goes through priming, while
     * launcherSkipped, cloneActive and notifiedClone keep their values. quit() makes the looper
     * drop any queued poll, and a poll already running waits on this lock and then sees stopped.
     * Watched packages and listeners are cleared as well.
     */
    @Override
    public void stop() {
        synchronized (stopped) {
            if (stopped.get()) {
                if (debug) Log.d(TAG, "stopMonitor: already stopped");
                return;
            } else {
                if (debug) Log.d(TAG, "stop app monitor");
                stopped.set(true);
            }
            currentPackage = null;
            primed = false;
            monitorThread.quit();
            monitorThread = null;
            watchedPackages.clear();
            listeners.clear();
        }
    }

    /**
     * Listeners are kept per package in call order, and one added twice is called twice.
     * Registering alone is not enough, because every dispatch in the poll also needs the package
     * in watchedPackages through addPackage.
     */
    @Override
    public void addListener(String pkg, MonitorListener listener) {
        synchronized (stopped) {
            List<MonitorListener> pkgListeners = listeners.get(pkg);
            if (pkgListeners == null) {
                pkgListeners = new ArrayList<>();
            }
            pkgListeners.add(listener);
            listeners.put(pkg, pkgListeners);
        }
    }

    /**
     * Removes one equal entry, and a list that becomes empty stays in the map.
     */
    @Override
    public void removeListener(String pkg, MonitorListener listener) {
        synchronized (stopped) {
            List<MonitorListener> pkgListeners = listeners.get(pkg);
            if (pkgListeners != null) {
                pkgListeners.remove(listener);
            }
        }
    }

    /**
     * Duplicates are ignored, and the argument must be a String or the cast throws
     * ClassCastException.
     */
    @Override
    public void addPackage(Object pkg) {
        synchronized (stopped) {
            String packageName = (String) pkg;
            if (!watchedPackages.contains(packageName)) {
                watchedPackages.add(packageName);
            }
        }
    }

    /**
     * If the removed package is currentPackage, leaving it later sends no ON_LEAVE, since that
     * needs the old package to be watched.
     */
    @Override
    public void removePackage(Object pkg) {
        synchronized (stopped) {
            String packageName = (String) pkg;
            watchedPackages.remove(packageName);
        }
    }

    /**
     * Reads the flag without the lock; the AtomicBoolean still gives the latest written value.
     */
    @Override
    public boolean isRunning() {
        return !stopped.get();
    }

    /**
     * Returns a copy, so callers cannot change the watched list, and the copy is empty while the
     * monitor is stopped.
     */
    @Override
    public List<String> getPackages() {
        synchronized (stopped) {
            if (stopped.get()) {
                return new ArrayList<String>();
            }
            return new ArrayList<String>(watchedPackages);
        }
    }

    /**
     * This is the query used at poll time, and it scans only usage events from the last five
     * seconds.
     */
    private String getForegroundPackage() {
        return queryForegroundPackage(false);
    }

    /**
     * Returns the package on top, or null when it cannot be told. It also sets cloneActive: false
     * when any other app is on top, and true when this app hosts a different package there.
     */
    private String queryForegroundPackage(boolean justStarted) {
        String foregroundPackage = null;
        // Before Lollipop the top task's top activity names the package; from Lollipop on,
        // usage-stats events are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager.getRunningTasks(1) == null || activityManager.getRunningTasks(1).size() <= 0) {
                return null;
            }
            ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
            if (runningTaskInfo != null) {
                foregroundPackage = runningTaskInfo.topActivity.getPackageName();
            }
        } else {
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // With justStarted the window starts at time 0, otherwise 5000 ms back. If no event
            // falls in that window the result is null. For example, ten quiet seconds in one app
            // give null polls after five, so ON_CURRENT stops until a new event arrives.
            long now = System.currentTimeMillis();

            // 首次查询全部事件，之后只查询最近5秒的事件
            UsageEvents events = usage.queryEvents(justStarted ? 0 : now - 5000, now);
            if (events == null) {
                return null;
            }
            UsageEvents.Event event = new UsageEvents.Event();
            UsageEvents.Event lastEvent = null;

            // Keeps the event with the greatest timestamp among those that have both a package and
            // a class name, and on equal timestamps the first one read wins. The event type is not
            // checked.
            while (events.getNextEvent(event)) {
                if (event.getPackageName() == null || event.getClassName() == null) {
                    continue;
                }
                if (lastEvent == null || lastEvent.getTimeStamp() < event.getTimeStamp()) {
                    lastEvent = event;
                    // 保留已记录的事件，后续事件读入新的对象
                    event = new UsageEvents.Event();
                }
            }

            String last = lastEvent == null ? null : lastEvent.getPackageName(); // can be null

            if (last == null) {
                return null;
            }

            foregroundPackage = last;
        }

        if (foregroundPackage == null) {
            //空包名，不处理
            return null;
        }
        // When this app's own package is on top, the top running activity shows whether a clone is
        // inside, and a differing package name replaces the result.
        if (foregroundPackage.equals(context.getPackageName())) {
            try {
                //获取当前栈顶Activity的信息，得到克隆App的包名
                ActivityInfo info = SandboxPackageManager.getInstance().getTopRunningActivityInfo();

                // Missing activity info yields null and leaves cloneActive unchanged, so the poll
                // keeps its current state.
                if (info == null) {
                    if (debug) {
                        Log.d(TAG, "activity info is null, launching clone app...");
                    }
                    return null;
                } else if (!info.packageName.equals(foregroundPackage)) {
                    //如果不相等就代表当前是克隆App
                    if (debug) {
                        Log.d(TAG, "real package name is " + info.packageName);
                    }
                    foregroundPackage = info.packageName;
                    cloneActive = true;
                }
            } catch (RemoteException e) {
                // A RemoteException counts as no answer too, and cloneActive keeps its previous
                // value.
                Log.e(TAG, "RemoteException when getTopRunningActivityInfo");
                return null;
            }
        } else {
            cloneActive = false;
        }

        return foregroundPackage;
    }
}
