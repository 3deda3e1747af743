/*
 * Rebuilds every friend's thumbnail from the stored full picture at the size set by the current
 * PREF_PICTURE_SIZE preference, then notifies observers of the friend URI once.
 */
package com.melmelix.fadia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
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
import java.io.InputStream;
import java.io.OutputStream;

public class UpdateThumbnailScaleIntentService extends IntentService {
    public UpdateThumbnailScaleIntentService() {
        super("UpdateThumbnailScaleIntentService");

        Log.v("UpdateThumbnailScaleIntentService", "UpdateThumbnailScaleIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("UpdateThumbnailScaleIntentService", "onHandleIntent");
        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 4 when unset; a scale of 3 yields 3 × PICTURE_WIDTH by 3 × PICTURE_HEIGHT,
        // the same size rule the picture update service uses.
        int scale = Integer.parseInt(pref.getString("PREF_PICTURE_SIZE", "4"));
        int width = scale * FadiaFragmentActivity.PICTURE_WIDTH;
        int height = scale * FadiaFragmentActivity.PICTURE_HEIGHT;

        ContentResolver cr = getContentResolver();
        String[] projection = { "PICTURE_URI",
                                "THUMBNAIL_URI" };
        // There is no selection, so all friend rows are processed.
        Cursor cursor = cr.query(FadiaContentProvider.CONTENT_URI_FRIEND, projection, null, null, null);

        while (cursor.moveToNext()) {
            // The try sits inside the loop, so an IOException on one friend's files is logged and
            // the next row still runs.
            try {
                Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("PICTURE_URI")));
                InputStream inputStream = cr.openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                uri = Uri.parse(cursor.getString(cursor.getColumnIndex("THUMBNAIL_URI")));
                // Each thumbnail is cropped again from the full picture, not from the old
                // thumbnail, so repeated size changes do not compound any loss.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                OutputStream outputStream = cr.openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        cursor.close();
        cr.notifyChange(FadiaContentProvider.CONTENT_URI_FRIEND, null);
    }
}
