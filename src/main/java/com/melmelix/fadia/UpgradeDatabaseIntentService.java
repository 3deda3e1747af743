/*
 * Gives every existing friend row its own picture and thumbnail entries. It inserts both into the
 * content provider, stores the returned URIs on the friend row and fills them with a placeholder
 * contact image and its thumbnail. It then queues UpdatePictureIntentService for that friend to
 * fetch the real picture. Both placeholder bitmaps are built once and reused for every row.
 */
package com.melmelix.fadia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class UpgradeDatabaseIntentService extends IntentService {
    public UpgradeDatabaseIntentService() {
        super("UpgradeDatabaseIntentService");

        Log.v("UpgradeDatabaseIntentService", "UpgradeDatabaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("UpgradeDatabaseIntentService", "onHandleIntent");

        // Decoded once before the loop; every friend starts with this same image.
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_contact_picture);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int scale = Integer.parseInt(pref.getString("PREF_PICTURE_SIZE", "4"));
        int width = scale * FadiaFragmentActivity.PICTURE_WIDTH;
        int height = scale * FadiaFragmentActivity.PICTURE_HEIGHT;
        // The thumbnail size is the PREF_PICTURE_SIZE scale, default 4, times the base picture
        // dimensions.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(picture, width, height);
        ContentResolver cr = getContentResolver();
        String[] projection = { "_id",
                                "NAME" };
        Cursor cursor = cr.query(FadiaContentProvider.CONTENT_URI_FRIEND, projection, null, null, null);

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("NAME"));
            // Insert values and get back uri, convert to string and insert into friends table
            ContentValues values = new ContentValues();
            values.put("NAME", name);
            // The same NAME values go into both inserts; the returned URIs identify the new
            // picture and thumbnail entries.
            Uri pictureUri = cr.insert(FadiaContentProvider.CONTENT_URI_PICTURE, values);
            Uri thumbnailUri = cr.insert(FadiaContentProvider.CONTENT_URI_THUMBNAIL, values);
            // Cleared so the friend-row update sets only the two URI columns.
            values.clear();
            values.put("PICTURE_URI", pictureUri.toString());
            values.put("THUMBNAIL_URI", thumbnailUri.toString());
            String rowId = cursor.getString(cursor.getColumnIndex("_id"));
            Uri rowUri = Uri.withAppendedPath(FadiaContentProvider.CONTENT_URI_FRIEND, rowId);
            cr.update(rowUri, values, null, null);
            
            try {
                // The placeholders are written after the URIs are stored, so the row already
                // points at these entries; a write failure is only logged.
                OutputStream outputStream = cr.openOutputStream(pictureUri);
                picture.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
                outputStream = cr.openOutputStream(thumbnailUri);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }

            Intent updateIntent = new Intent(this, UpdatePictureIntentService.class);
            updateIntent.putExtra(UpdatePictureIntentService.INTENT_EXTRA_NAME, name);
            // One request is queued per friend; the picture service handles them one at a time on
            // its own worker thread.
            startService(updateIntent);
        }
        cursor.close();
    }
}
