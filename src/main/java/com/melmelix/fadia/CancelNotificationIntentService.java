/*
 * Clears the active notification state. If FadiaIntentService reports a notification as active, it
 * resets that flag, cancels the notification with id 1 and sets the NOTIFICATION column to 0 on
 * the friend rows. When no notification is active, nothing changes.
 */
package com.melmelix.fadia;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CancelNotificationIntentService extends IntentService {
    public CancelNotificationIntentService() {
        super("CancelNotificationIntentService");
        Log.v("CancelNotificationIntentService", "CancelNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("CancelNotificationIntentService", "onHandleIntent");

        if (FadiaIntentService.isNotificationActive()) {
            Log.v("CancelNotificationIntentService", "deactive Notification");

            FadiaIntentService.setNotificationActive(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

            ContentValues values = new ContentValues();
            values.put("NOTIFICATION", 0);
            // A null selection applies the update to every friend row.
            getContentResolver().update(FadiaContentProvider.CONTENT_URI_FRIEND, values, null, null);
        }
    }
}
