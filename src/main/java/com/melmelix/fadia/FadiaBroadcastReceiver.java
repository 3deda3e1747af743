/*
 * Starts FadiaIntentService for each broadcast it receives; the intent's action is not checked, so
 * any broadcast delivered here has the same effect.
 */
package com.melmelix.fadia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FadiaBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_REFRESH_FADIA_ALARM = "com.melmelix.fadia.ACTION_REFRESH_FADIA_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("FadiaBroadcastReceiver", "onReceive");
        context.startService(new Intent(context, FadiaIntentService.class));
    }
}
