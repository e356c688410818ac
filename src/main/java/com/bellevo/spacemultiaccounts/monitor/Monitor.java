/*
 * Common contract for the monitors that MonitorFactory builds by mode: start and stop, listeners
 * filed by package, and a watched-package list. POLL_INTERVAL is the delay in milliseconds between
 * AppMonitor's foreground polls.
 */
package com.bellevo.spacemultiaccounts.monitor;

import java.util.List;

/**
 * 监听者接口，用来监听App的生命周期
 */
public interface Monitor {

    int POLL_INTERVAL = 150;

    int MODE_PROCESS = 1;

    //后台Service
    int MODE_BIND_SERVICE = 2;

    //屏幕状态的全局监听
    int MODE_GLOBAL_STATE = 3;

    void start();

    void stop();

    //针对App的监听操作
    void addListener(String pkg, MonitorListener listener);

    void removeListener(String pkg, MonitorListener listener);

    void addPackage(Object pkg);

    void removePackage(Object pkg);

    boolean isRunning();

    List<String> getPackages();
}
