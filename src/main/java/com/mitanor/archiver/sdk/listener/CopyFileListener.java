/*
 * Callbacks that report a file copy's start, per-file progress and outcome, with a data-check
 * failure reported apart from a copy failure.
 */
package com.mitanor.archiver.sdk.listener;

public interface CopyFileListener {
    void copyStart();

    void copyProgress(String name, int progress);

    void copySuccessFul();

    void copyFailure(String msg);

    void checkDataFail(String msg);
}
