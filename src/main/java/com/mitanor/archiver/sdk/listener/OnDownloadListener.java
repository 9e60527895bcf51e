/*
 * Every method has an empty default, so an implementation overrides only the callbacks it needs.
 * HttpRequest calls onRequestStart on the caller's thread and success or failure from its worker
 * thread.
 */
package com.mitanor.archiver.sdk.listener;

import org.json.JSONObject;

/**
 * 请求回调监听
 */
public interface OnDownloadListener {

    default void onRequestStart() {
    }

    default void onRequestSuccess(JSONObject data) {
    }

    default void onRequestFailed(int code, String msg) {
    }

    default void onDownloadStart(long size) {

    }

    default void onDownloading(int progress) {

    }

    default void onDownloadCompleted() {

    }

    default void onDownloadFailed(String errorStr) {

    }

    default void onUnpackStart() {

    }

    default void onUnpackComplete() {

    }

    default void onUnpackLoading(String fileName, int progress) {

    }

    default void onUnpackFailed(Exception e) {

    }
}
