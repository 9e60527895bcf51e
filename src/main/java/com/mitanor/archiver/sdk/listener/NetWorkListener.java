/*
 * Callback that receives an integer network type when a network change is reported.
 */
package com.mitanor.archiver.sdk.listener;

public interface NetWorkListener {
    void onNetWorkChange(int netWorkType);
}
