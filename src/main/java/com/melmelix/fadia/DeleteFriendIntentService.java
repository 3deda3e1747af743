/*
 * Removes a friend by name. It reads the stored picture and thumbnail URIs, then deletes the
 * friend rows, the content at those two URIs and the friend's log rows. If no friend matches, a
 * not found message is shown as a long toast.
 */
package com.melmelix.fadia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class DeleteFriendIntentService extends IntentService {
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";

    /**
     * Created in the constructor, so posts reach the thread that built the service rather than the
     * worker running onHandleIntent.
     */
    private Handler handler;
    private String result = null;

    public DeleteFriendIntentService() {
        super("DeleteFriendIntentService");
        Log.v("DeleteFriendIntentService", "DeleteFriendIntentService");
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("DeleteFriendIntentService", "onHandleIntent");
        // Reset for each intent because the service instance, and so this field, is reused across
        // queued intents.
        result = null;

        String name = intent.getStringExtra(INTENT_EXTRA_NAME);
        ContentResolver resolver = getContentResolver();
        String[] projection = {"_id", "PICTURE_URI", "THUMBNAIL_URI"};
        String selection = "(NAME = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + ")";
        Cursor cursor = resolver.query(FadiaContentProvider.CONTENT_URI_FRIEND, projection, selection, null, null);

        // Only the first matching row's picture and thumbnail are deleted, while the friend and
        // log deletes remove every row with that name.
        if (cursor.moveToFirst()) {
            resolver.delete(FadiaContentProvider.CONTENT_URI_FRIEND, selection, null);
            Uri picture = Uri.parse(cursor.getString(cursor.getColumnIndex("PICTURE_URI")));
            resolver.delete(picture, null, null);
            Uri thumbnail = Uri.parse(cursor.getString(cursor.getColumnIndex("THUMBNAIL_URI")));
            resolver.delete(thumbnail, null, null);
            resolver.delete(FadiaContentProvider.CONTENT_URI_LOG, selection, null);
        }
        else {
            result = name + " not found";
        }

        cursor.close();

        if (result != null) {
            // A copy, as the next intent resets the field on the worker thread.
            final String message = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
