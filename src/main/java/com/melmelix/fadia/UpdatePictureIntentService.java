/*
 * Refreshes one friend's stored picture per intent, on the IntentService worker thread. When
 * online, it broadcasts a running flag, looks up the friend row by name and fetches the member
 * page. Only if the page yields a picture id that differs from the stored one does it download the
 * image, save the new ids on the row, and write the full picture and a scaled thumbnail to the
 * URIs the row holds. A final broadcast clears the running flag, and any message left in result is
 * shown as a toast through handler.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class UpdatePictureIntentService extends IntentService {
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    
    /**
     * Created in the constructor, which the system runs on the main thread, so posted runnables
     * run there.
     */
    private Handler handler;
    /**
     * Message for the user; if it is null after a run, no toast is shown.
     */
    private String result = null;

    public UpdatePictureIntentService() {
        super("UpdatePictureIntentService");

        Log.v("UpdatePictureIntentService", "UpdatePictureIntentService");
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("UpdatePictureIntentService", "onHandleIntent");
        // Cleared first so a message from the previous intent is not shown again.
        result = null;

        FadiaApplication fadiaApplication = FadiaApplication.getInstance();

        if (fadiaApplication.isOnline()) {
            Log.v("UpdatePictureIntentService", "sendBroadcast");
            Intent eventIntent = new Intent("ACTION_SERVICE_RUNNING");
            eventIntent.putExtra("EXTRA_RUNNING", true);
            // A local broadcast reaches only receivers inside this app; the matching broadcast
            // with EXTRA_RUNNING false follows the lookup, whether or not a row was found.
            LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);
            
            String name = intent.getStringExtra(INTENT_EXTRA_NAME);
            ContentResolver cr = getContentResolver();
            String[] projection = { "_id",
                                    "MEMBER_ID",
                                    "PICTURE_ID",
                                    "PICTURE_URI",
                                    "THUMBNAIL_URI" };
            String selection = "(NAME = ?)";
            String[] selectionArgs = { String.valueOf(name) };
            Cursor cursor = cr.query(FadiaContentProvider.CONTENT_URI_FRIEND, projection, selection, selectionArgs, null);

            // If no row has this name, nothing is fetched and result stays null, so the user sees
            // no toast.
            if (cursor.moveToFirst() == true) {
                String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                String pictureId = cursor.getString(cursor.getColumnIndex("PICTURE_ID"));

                HttpsURLConnection httpConnection = null;
                try {
                    // The member page URL comes from the application object and must be https,
                    // since the connection is cast to HttpsURLConnection.
                    httpConnection = (HttpsURLConnection)(new URL(fadiaApplication.getMemberUri(name))).openConnection();
                    httpConnection.setRequestProperty("connection", "close");

                    // Reading the response code sends the request; any status other than OK
                    // reports the friend as not found.
                    if (httpConnection.getResponseCode() ==  HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = httpConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        String uri = null;
                        String memberIdNew = null;
                        String pictureIdNew = null;
                        // The leading and trailing .* make the pattern match a whole line. Group 1
                        // is the picture URL, group 2 is the 6- or 7-character member id before
                        // _profile_, and group 3 is the 18 characters after it, used as the
                        // picture id.
                        Pattern pattern = Pattern.compile(".*(https://.{2,4}.dateinasia.com/Members/Photos/.{2}/(.{6,7})_profile_(.{18}).jpg).*");
                        Matcher matcher = pattern.matcher("\n");
                        // Only the first profile picture on the page is used
                        while ((line = bufferedReader.readLine()) != null) {
                            matcher = pattern.matcher(line);
                            if (matcher.matches() == true) {
                                uri = matcher.group(1);
                                memberIdNew = matcher.group(2);
                                pictureIdNew = matcher.group(3);
                                break;
                            }
                        }
                        bufferedReader.close();

                        // No match, or the same picture id as the stored one, leaves the row and
                        // files untouched.
                        if (pictureIdNew == null || pictureIdNew.equals(pictureId)) {
                            result = "No new picture available";
                        } else {
                            // update picture
                            URL url = new URL(uri);
                            InputStream pictureStream = (InputStream) url.getContent();
                            // Decoded once; the same bitmap is saved at full size and then cropped
                            // for the thumbnail.
                            Bitmap bitmap = BitmapFactory.decodeStream(pictureStream);
                            pictureStream.close();
                            Uri rowUri = Uri.withAppendedPath(FadiaContentProvider.CONTENT_URI_FRIEND, rowId);    
                            
                            ContentValues values = new ContentValues();
                            values.put("MEMBER_ID", memberIdNew);
                            values.put("PICTURE_ID", pictureIdNew);
                            cr.update(rowUri, values, null, null);

                            // The rowUri variable is reused: the target is now the stored picture
                            // URI from the cursor, opened for writing through the content
                            // resolver.
                            rowUri = Uri.parse(cursor.getString(cursor.getColumnIndex("PICTURE_URI")));
                            OutputStream outputStream = cr.openOutputStream(rowUri);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.close();

                            rowUri = Uri.parse(cursor.getString(cursor.getColumnIndex("THUMBNAIL_URI")));
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Scale is read as a string preference, default 4. For example, scale
                            // 2 gives a thumbnail of 2 × PICTURE_WIDTH by 2 × PICTURE_HEIGHT, and
                            // 0 or less leaves the old thumbnail file as it was.
                            int scale = Integer.parseInt(pref.getString("PREF_PICTURE_SIZE", "4"));
                            if (scale > 0) {
                                int width = scale * FadiaFragmentActivity.PICTURE_WIDTH;
                                int height = scale * FadiaFragmentActivity.PICTURE_HEIGHT;
                                // extractThumbnail scales and center-crops to exactly width by
                                // height.
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                                outputStream = cr.openOutputStream(rowUri);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.close();
                            }

                            cr.notifyChange(FadiaContentProvider.CONTENT_URI_FRIEND, null);
                        }
                    } else {
                        result = name + " not found";
                    }
                } catch (MalformedURLException mfe) {
                    mfe.printStackTrace();
                    // Network and URL errors give the same message and end the run without
                    // touching the row.
                    result = name + " not found at " + getString(R.string.date_in_asia_uri);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    result = name + " not found at " + getString(R.string.date_in_asia_uri);
                } finally {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
            cursor.close();

            Log.v("UpdatePictureIntentService", "sendBroadcast");
            eventIntent.putExtra("EXTRA_RUNNING", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);
        } else {
            result = "No network";
        }

        if (result != null) {
            // A copy, as the next intent resets the field on the worker thread.
            final String message = result;
            // A toast must be shown from the main thread, so it is posted to handler rather than
            // made on this worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
