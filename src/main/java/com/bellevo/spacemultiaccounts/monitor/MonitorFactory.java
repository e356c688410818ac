/*
 * Hands out one cached Monitor per mode code and creates it on first request: AppMonitor for
 * MODE_PROCESS, ServiceMonitor for MODE_BIND_SERVICE and ScreenMonitor for MODE_GLOBAL_STATE. An
 * unknown code returns null and nothing is cached.
 */
package com.bellevo.spacemultiaccounts.monitor;

import java.util.HashMap;

/**
 * App监听类的工厂类，主要用于生成监听类
 */
public class MonitorFactory {


    private static HashMap<Integer, Monitor> monitors = new HashMap<>();

    public static Monitor getMonitor(int mode) {
        switch (mode) {
            //App自己进程
            case Monitor.MODE_PROCESS:
                if (monitors.get(mode) == null) {
                    monitors.put(mode, new AppMonitor());
                }
                return monitors.get(mode);
            //Service服务
            case Monitor.MODE_BIND_SERVICE:
                if (monitors.get(mode) == null) {
                    monitors.put(mode, new ServiceMonitor());
                }
                return monitors.get(mode);
            //屏幕状态
            case Monitor.MODE_GLOBAL_STATE:
                if (monitors.get(mode) == null) {
                    monitors.put(mode, new ScreenMonitor());
                }
                return monitors.get(mode);
            // Code 4 also yields an AppMonitor, but a separate instance from the MODE_PROCESS one,
            // with its own thread, packages and listeners.
            case 4:
                if (monitors.get(mode) == null) {
                    monitors.put(mode, new AppMonitor());
                }
                return monitors.get(mode);
        }
        return null;
    }


}
