package com.bellevo.spacemultiaccounts.monitor;

/**
 * Listener of ScreenMonitor, which reports ON_CURRENT for screen on, ON_ENTER for screen off and
 * ON_LEAVE when the user unlocks. Other codes are ignored.
 */
public abstract class ScreenStateListener implements MonitorListener {

    @Override
    public void dispatch(int event, Object param) {
        switch (event) {
            case ON_CURRENT:
                onScreenOn();
                break;
            case ON_ENTER:
                onScreenOff();
                break;
            case ON_LEAVE:
                onUserPresent();
                break;
        }
    }

    public abstract void onScreenOn();

    public abstract void onScreenOff();

    public abstract void onUserPresent();
}
