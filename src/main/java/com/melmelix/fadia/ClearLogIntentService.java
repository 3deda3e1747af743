/*
 * Deletes all log rows whose NAME equals the name in the intent extra, on a background worker.
 */
package com.melmelix.fadia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

public class ClearLogIntentService extends IntentService {
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";

    public ClearLogIntentService() {
        super("ClearLogIntentService");
        Log.v("ClearLogIntentService", "ClearLogIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("ClearLogIntentService", "onHandleIntent");
        String name = intent.getStringExtra(INTENT_EXTRA_NAME);
        ContentResolver resolver = getContentResolver();
        // The name is escaped and quoted so quotes inside it cannot break the clause; a null extra
        // becomes the text null.
        String selection = "(NAME = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + ")";
        resolver.delete(FadiaContentProvider.CONTENT_URI_LOG, selection, null);
    }
}
