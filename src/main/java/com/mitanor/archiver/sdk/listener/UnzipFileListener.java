/*
 * Callbacks reporting an unzip operation's start, integer progress and outcome, with a failure
 * message.
 */
package com.mitanor.archiver.sdk.listener;

public interface UnzipFileListener {
    void unzipStart();

    void unzipProgress(int progress);

    void unzipSuccessFul();

    void unzipFailure(String msg);

}
