/*
 * Adds a friend by name on a background worker. When the device is online and the name is not yet
 * in the friend table, it checks the member URI over HTTPS. On a 200 reply it inserts picture,
 * thumbnail and friend rows, writes a default picture and a scaled thumbnail into them, then
 * starts the picture-update service and FadiaIntentService. A local broadcast marks the start and
 * end of the work, and any refusal or failure leaves a message in the result field, which is shown
 * as a long toast.
 */
package com.melmelix.fadia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AddFriendIntentService extends IntentService {
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";

    /**
     * Built in the constructor, so it posts to the looper of the thread that creates the service;
     * onHandleIntent runs on the worker thread and uses it to reach that thread for toasts.
     */
    private Handler handler;
    /**
     * Message for the current intent; null means nothing needs to be shown.
     */
    private String result = null;

    public AddFriendIntentService() {
        super("AddFriendIntentService");
        Log.v("AddFriendIntentService", "AddFriendIntentService");
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("AddFriendIntentService", "onHandleIntent");
        result = null;

        final FadiaApplication application = FadiaApplication.getInstance();

        if (application.isOnline()) {
            Log.v("AddFriendIntentService", "sendBroadcast");
            // The same Intent is sent again at the end with EXTRA_RUNNING false, so listeners see
            // a start and stop pair; when offline neither is sent.
            Intent event = new Intent("ACTION_SERVICE_RUNNING");
            event.putExtra("EXTRA_RUNNING", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(event);

            String name = intent.getStringExtra(INTENT_EXTRA_NAME);
            ContentResolver resolver = getContentResolver();
            // String.valueOf turns a null extra into the text null, so a missing name is matched
            // against a row named null instead of failing here.
            final String selection = "(NAME = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + ")";
            Cursor cursor = resolver.query(FadiaContentProvider.CONTENT_URI_FRIEND, null, selection, null, null);

            // No rows means the name is not stored yet; one or more rows leads to the already
            // added message.
            if (cursor.getCount() == 0) {
                HttpsURLConnection urlConnection = null;

                try {
                    URL url = new URL(application.getMemberUri(name));
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("connection", "close");

                    // Only an HTTP 200 counts as the member existing; any other code, such as 404,
                    // gives the not found message and inserts nothing.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ContentValues values = new ContentValues();
                        values.put("NAME", name);
                        // The picture and thumbnail rows are inserted first because the friend row
                        // stores the URIs they return.
                        Uri picture = resolver.insert(FadiaContentProvider.CONTENT_URI_PICTURE, values);
                        Uri thumbnail = resolver.insert(FadiaContentProvider.CONTENT_URI_THUMBNAIL, values);

                        values.clear();
                        values.put("NAME", name);
                        values.put("PICTURE_URI", picture.toString());
                        values.put("THUMBNAIL_URI", thumbnail.toString());
                        resolver.insert(FadiaContentProvider.CONTENT_URI_FRIEND, values);

                        // The bundled contact image is written as the initial picture at JPEG
                        // quality 100, and the thumbnail is cut from the same bitmap.
                        Bitmap pictureBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_contact_picture);
                        OutputStream pictureStream = resolver.openOutputStream(picture);
                        pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, pictureStream);
                        pictureStream.close();

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The preference is stored as a string with a default of 4; a value of 0
                        // or below skips writing the thumbnail image.
                        int scale = Integer.parseInt(preferences.getString("PREF_PICTURE_SIZE", "4"));
                        if (scale > 0) {
                            // thumbnail keeps a 13:18 aspect ratio, scaled by the preference
                            int width = scale * FadiaFragmentActivity.PICTURE_WIDTH;
                            int height = scale * FadiaFragmentActivity.PICTURE_HEIGHT;
                            Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(pictureBitmap, width, height);
                            OutputStream thumbnailStream = resolver.openOutputStream(thumbnail);
                            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailStream);
                            thumbnailStream.close();
                        }

                        // Started only after the rows and default images are stored.
                        Intent update = new Intent(this, UpdatePictureIntentService.class);
                        update.putExtra("INTENT_EXTRA_NAME", name);
                        startService(update);
                        startService(new Intent(this, FadiaIntentService.class));
                    }
                    else {
                        result = name + " not found at " + getString(R.string.date_in_asia_uri);
                    }
                }
                catch (FileNotFoundException exception) {
                    exception.printStackTrace();
                    result = "No default picture available";
                }
                catch (MalformedURLException exception) {
                    exception.printStackTrace();
                    result = name + " not found at " + getString(R.string.date_in_asia_uri);
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                    result = name + " not found at " + getString(R.string.date_in_asia_uri);
                }
                finally {
                    // Runs on success and failure alike so the connection is released; it stays
                    // null if the URL could not be built.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            else {
                result = name + " already added";
            }

            cursor.close();

            Log.v("AddFriendIntentService", "sendBroadcast");
            event.putExtra("EXTRA_RUNNING", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(event);
        }
        else {
            result = "No network";
        }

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
