package com.bellevo.spacemultiaccounts.upgrade.download;

/**
 * Handed to IDownloadCallback.onException when a download fails on the network or the storage.
 * The callback tells the two apart by the network state, so it carries nothing.
 */
public class ErrorDispatchResult {
}
