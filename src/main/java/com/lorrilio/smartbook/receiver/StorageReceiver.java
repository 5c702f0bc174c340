/*
 * Reacts to any broadcast it receives by calling Main.checkCurrentDB with the given context; the
 * intent's contents are never read.
 */
package com.lorrilio.smartbook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrilio.smartbook.Main;

public class StorageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Main.checkCurrentDB(context);
    }
}
