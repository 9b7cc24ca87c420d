/*
 * Forwards any broadcast it receives to one listener, fixed at construction, as a call with no
 * arguments; the context and intent are ignored.
 */
package com.google.aidl.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's com.android.vending.billing.PURCHASES_UPDATED broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener turns each broadcast into a no-op.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
