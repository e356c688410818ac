/*
 * Turns the single dispatch callback into three typed hooks, so subclasses implement only those
 * hooks. ON_ENTER and ON_LEAVE unpack a two-element String array and ON_CURRENT a single String,
 * matching what AppMonitor sends.
 */
package com.bellevo.spacemultiaccounts.monitor;

public abstract class AbstractMonitorListener implements MonitorListener {

    @Override
    public void dispatch(int event, Object param) {
        // Any other event code, such as the 0 that ScreenMonitor sends for an unknown action,
        // falls through and no hook is called.
        switch (event) {
            case ON_ENTER:
                // 1: current package
                // 2: old package
                String[] pkg = (String[]) param;
                onAppEntered(pkg[0], pkg[1]);
                break;
            case ON_LEAVE:
                // 1: package that leaves
                // 2: current package
                String[] pkgs = (String[]) param;
                onAppSwitched(pkgs[0], pkgs[1]);
                break;
            case ON_CURRENT:
                // current package
                String current = (String) param;
                onAppStarted(current);
                break;
        }
    }


    public abstract void onAppEntered(String currentPkg, String oldPkg);

    public abstract void onAppSwitched(String leavePkg, String currentPkg);

    public abstract void onAppStarted(String currentPkg);


}
