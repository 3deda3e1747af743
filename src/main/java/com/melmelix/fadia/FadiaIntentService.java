/*
 * Each run first broadcasts ACTION_SERVICE_RUNNING locally with EXTRA_RUNNING true, then walks the
 * friend table's cursor one friend at a time. For each friend it compares the freshly read online
 * state with the STATUS stored before this run, to decide whether to open a new log row or extend
 * the newest one. Friends who just came online while the activity is not both resumed and unlocked
 * are flagged with NOTIFICATION, and a single notification naming every flagged friend is raised
 * after the loop. It then broadcasts EXTRA_RUNNING false. The next alarm is scheduled last, on
 * every run.
 */
package com.melmelix.fadia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads every friend's page and stores whether the friend is online, logs the online sessions,
 * notifies when a friend comes online while the app is not in view, and sets the alarm for the
 * next run.
 */
public class FadiaIntentService extends IntentService {
    /**
     * The text a member's page shows while the member is online.
     */
    public static final String ONLINE_MARKER = "Online now";

    /**
     * Static, so CancelNotificationIntentService can read and clear it.
     */
    private static boolean notificationActive = false;

    public static boolean isNotificationActive() {
        return notificationActive;
    }

    public static void setNotificationActive(boolean active) {
        notificationActive = active;
    }

    /**
     * IntentService names its worker thread with this string. onHandleIntent runs on that thread,
     * one intent at a time.
     */
    public FadiaIntentService() {
        super("FadiaIntentService");
        Log.v("FadiaIntentService", "FadiaIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("FadiaIntentService", "onHandleIntent");

        // Without a network, no page is read and neither broadcast is sent. Only the alarm below
        // is set.
        if (FadiaApplication.getInstance().isOnline()) {
            // The same intent is sent again at the end with EXTRA_RUNNING set to false, so
            // listeners get a start and stop pair.
            Intent eventIntent = new Intent(FadiaFragmentActivity.ACTION_SERVICE_RUNNING);
            eventIntent.putExtra("EXTRA_RUNNING", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);

            ContentResolver cr = getContentResolver();
            String[] projection = { "_id", "NAME", "STATUS" };
            // STATUS here is the value from the previous run. It is what tells a friend who is
            // still online apart from one who just came online.
            Cursor cursor = cr.query(FadiaContentProvider.CONTENT_URI_FRIEND, projection, null, null, null);
            boolean notify = false;
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("NAME"));
                boolean online;
                try {
                    online = isMemberOnline(name);
                } catch (IOException ie) {
                    // The friend keeps its status until a page can be read.
                    ie.printStackTrace();
                    continue;
                }
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("STATUS", online ? 1 : 0);
                values.put("TIME_UPDATE", now);
                // TIME_STOP on the friend row records when the friend was last seen online. For an
                // offline friend, only STATUS and TIME_UPDATE change.
                if (online) {
                    values.put("TIME_STOP", now);
                    ContentValues log = new ContentValues();
                    log.put("TIME_STOP", now);
                    // Example at time T: a friend stored with STATUS 1 gets the newest log row's
                    // TIME_STOP moved to T. A friend stored with STATUS 0 gets a new log row with
                    // TIME_START and TIME_STOP both set to T.
                    if (cursor.getInt(cursor.getColumnIndex("STATUS")) == 1) {
                        // Still online: the friend's newest log row is the open session.
                        String[] selectionArgs = { name };
                        cr.update(FadiaContentProvider.CONTENT_URI_LOG, log, "_id = (SELECT MAX(_id) FROM log WHERE NAME = ?)", selectionArgs);
                    } else {
                        log.put("NAME", name);
                        log.put("TIME_START", now);
                        cr.insert(FadiaContentProvider.CONTENT_URI_LOG, log);
                        // The flag goes on the friend row rather than a local list, so
                        // showNotification can query every friend row that still has NOTIFICATION
                        // set to 1.
                        if (!(FadiaFragmentActivity.isActivityResumed() && FadiaFragmentActivity.isUnlocked())) {
                            values.put("NOTIFICATION", 1);
                            notify = true;
                        }
                    }
                }
                // The row is addressed by its _id appended to the friend URI, so each update
                // touches only this friend.
                cr.update(Uri.withAppendedPath(FadiaContentProvider.CONTENT_URI_FRIEND, cursor.getString(cursor.getColumnIndex("_id"))), values, null, null);
            }
            cursor.close();

            // At most one notification per run. It is built after the loop so it can name all
            // flagged friends together.
            if (notify) {
                showNotification(cr);
            }

            eventIntent.putExtra("EXTRA_RUNNING", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);
        }

        // The next run is set even without a network, so the refresh goes on once it is back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The interval is stored as a string of minutes, with 10 as the default. For example, 10
        // gives 10 × 60000 = 600000 ms. A non-numeric value makes parseInt throw
        // NumberFormatException.
        int interval = Integer.parseInt(prefs.getString("PREF_UPDATE_INTERVAL", "10"));
        // The alarm delivers this action to FadiaBroadcastReceiver after the interval. It is
        // measured on the elapsed-realtime clock and wakes the device if it is asleep.
        Intent alarmIntent = new Intent(this, FadiaBroadcastReceiver.class);
        alarmIntent.setAction(FadiaBroadcastReceiver.ACTION_REFRESH_FADIA_ALARM);
        // The same request code and intent replace the alarm set before.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval * 60000L, pendingIntent);
    }

    /**
     * Reads the page at getMemberUri(name) line by line and returns true at the first line that
     * contains ONLINE_MARKER. A network failure propagates as IOException, and the caller then
     * leaves the friend's stored status unchanged.
     */
    private boolean isMemberOnline(String name) throws IOException {
        HttpsURLConnection httpConnection = (HttpsURLConnection)(new URL(FadiaApplication.getInstance().getMemberUri(name))).openConnection();
        // Asks the server to close the connection after the response instead of keeping it alive.
        httpConnection.setRequestProperty("connection", "close");
        try {
            // A member whose page is gone counts as offline.
            if (httpConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return false;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(ONLINE_MARKER)) {
                    return true;
                }
            }
            return false;
        } finally {
            // Runs on every return and on exceptions alike, so the connection is released on every
            // path.
            httpConnection.disconnect();
        }
    }

    /**
     * Names every friend whose NOTIFICATION is 1 in notification 1, which opens the friend list.
     */
    private void showNotification(ContentResolver cr) {
        String[] projection = { "NAME" };
        String[] selectionArgs = { "1" };
        // Sorted by NAME and joined with ", ". For example, flagged rows Bob and Ann give the text
        // "Ann, Bob online".
        Cursor cursor = cr.query(FadiaContentProvider.CONTENT_URI_FRIEND, projection, "NOTIFICATION = ?", selectionArgs, "NAME");
        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(names.length() > 0 ? ", " : "").append(cursor.getString(0));
        }
        cursor.close();

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, FadiaFragmentActivity.class), 0);
        // The notification id is fixed at 1, so each call replaces the one shown before.
        // Auto-cancel removes it when tapped, and the tap opens FadiaFragmentActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_contact_picture)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(names + " online")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
        // Records that notification 1 is up, through the static flag shared with other services.
        setNotificationActive(true);
    }
}
