/*
 * Callbacks reporting a zip operation's start, integer progress and outcome, with a failure
 * message.
 */
package com.mitanor.archiver.sdk.listener;

public interface ZipFileListener {
    void zipStart();

    void zipProgress(int progress);

    void zipSuccessFul();

    void zipFailure(String msg);
}
