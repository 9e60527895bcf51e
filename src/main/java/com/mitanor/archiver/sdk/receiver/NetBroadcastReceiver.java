/*
 * Receives connectivity changes and hands the listener the new state from
 * NetworkUtils.getNetWorkState: 1 Wi-Fi, 0 another network, -1 none.
 */
package com.mitanor.archiver.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitanor.archiver.sdk.listener.NetWorkListener;
import com.mitanor.archiver.sdk.util.NetworkUtils;

public class NetBroadcastReceiver extends BroadcastReceiver {
    private NetWorkListener netWorkListener;

    public void setNetWorkListener(NetWorkListener netWorkListener) {
        this.netWorkListener = netWorkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (netWorkListener != null) {
            netWorkListener.onNetWorkChange(NetworkUtils.getNetWorkState(context));
        }
    }
}
