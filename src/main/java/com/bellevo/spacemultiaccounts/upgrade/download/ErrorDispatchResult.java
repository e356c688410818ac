package com.bellevo.spacemultiaccounts.upgrade.download;

/**
 * What went wrong in a download, handed to IDownloadCallback.onException beside the error code
 * (Downloadproxy.ERROR_*): the cause's message.
 */
public class ErrorDispatchResult {
    private final String mMessage;

    public ErrorDispatchResult(String message) {
        mMessage = message;
    }
}
