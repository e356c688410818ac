package com.bellevo.spacemultiaccounts.monitor;

/**
 * App的生命周期的监听方法，如果App被激活 或者 离开都会调用这里的回调函数
 */
public interface MonitorListener {
    //App进入前台
    int ON_ENTER = 2;

    //App离开前台
    int ON_LEAVE = 3;

    //App仍停留在前台
    int ON_CURRENT = 1;

    //统一分发方法
    void dispatch(int event,Object param);
}
