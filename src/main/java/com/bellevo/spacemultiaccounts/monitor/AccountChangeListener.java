package com.bellevo.spacemultiaccounts.monitor;

/**
 * Listener of the account monitor (ServiceMonitor): ON_ENTER carries an account that was added or
 * logged in (see AccountInfo.getAction), ON_LEAVE one that was removed. The param is the
 * AccountInfo; other codes are ignored.
 */
public abstract class AccountChangeListener implements MonitorListener {

    @Override
    public void dispatch(int event, Object param) {
        switch (event) {
            case ON_ENTER:
                onAccountChanged((AccountInfo) param);
                break;
            case ON_LEAVE:
                onAccountRemoved((AccountInfo) param);
                break;
        }
    }

    public abstract void onAccountChanged(AccountInfo account);

    public abstract void onAccountRemoved(AccountInfo account);
}
