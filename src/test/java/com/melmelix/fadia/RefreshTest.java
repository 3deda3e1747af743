package com.melmelix.fadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RefreshTest extends FadiaTestCase {
    private static final Uri FRIEND = FadiaContentProvider.CONTENT_URI_FRIEND;
    private static final Uri LOG = FadiaContentProvider.CONTENT_URI_LOG;

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sleeps 5 ms so each pass reads a later clock time than the last, which the strictly-greater
     * TIME_STOP check needs. Old started services are cleared so only this pass is counted.
     */
    private void refresh() throws Exception {
        Thread.sleep(5);
        shadowOf(app).clearStartedServices();
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh_menu_item, 0));
        assertEquals("FadiaIntentService", names(runServices()));
    }

    /** Ann Lee is online and Bob is not; the app still has both offline, and is out of view. */
    private void launchPaused() throws Exception {
        members("Ann Lee,1,1234567,abcdefghijklmnopqr", "Bob,0,7654321,rqponmlkjihgfedcba");
        insert(FRIEND, "NAME", "Ann Lee", "STATUS", 0, "TIME_STOP", 0);
        insert(FRIEND, "NAME", "Bob", "STATUS", 0, "TIME_STOP", 0);
        launch();
        // The screen is unlocked before pausing, so out of view is the state that decides
        // notifying.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        controller.pause();
    }

    @Test
    public void refreshTracksOnlineSessionsAndNotifiesWhileOutOfView() throws Exception {
        launchPaused();
        long before = System.currentTimeMillis();
        refresh();
        String[] ann = rows(FRIEND, "NAME = 'Ann Lee'", null, "STATUS", "NOTIFICATION", "TIME_STOP", "TIME_UPDATE").split("\\|");
        // Ann Lee turns online and is flagged as notified; TIME_STOP is at least the time taken
        // before refresh and equals TIME_UPDATE.
        assertEquals("1|1", ann[0] + "|" + ann[1]);
        assertTrue(Long.parseLong(ann[2]) >= before);
        assertEquals(ann[2], ann[3]);
        assertEquals("0|0", rows(FRIEND, "NAME = 'Bob'", null, "STATUS", "TIME_STOP"));
        // A new session opens in the log, with start and stop both at that refresh time; Bob stays
        // offline and untouched.
        assertEquals("Ann Lee|" + ann[2] + "|" + ann[2], rows(LOG, null, null, "NAME", "TIME_START", "TIME_STOP"));
        assertEquals("Ann Lee online", shadowOf(shadowOf(notifications()).getNotification(1)).getContentText().toString());

        // A second pass while still online moves TIME_STOP forward and extends the same log row
        // instead of adding one.
        refresh();
        String stop = rows(FRIEND, "NAME = 'Ann Lee'", null, "TIME_STOP");
        assertTrue(Long.parseLong(stop) > Long.parseLong(ann[2]));
        assertEquals(ann[2] + "|" + stop, rows(LOG, null, null, "TIME_START", "TIME_STOP"));

        // Once she is offline, a pass changes STATUS only; the stop time and log row keep the last
        // online time.
        members("Ann Lee,0,1234567,abcdefghijklmnopqr");
        refresh();
        assertEquals("0|" + stop, rows(FRIEND, "NAME = 'Ann Lee'", null, "STATUS", "TIME_STOP"));
        assertEquals(ann[2] + "|" + stop, rows(LOG, null, null, "TIME_START", "TIME_STOP"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next alarm is about 10 minutes ahead: the gap in ms is divided by 60000 and rounded,
        // so 600000 ms gives 10.
        assertEquals(10, Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 60000.0));
    }

    @Test
    public void refreshInViewAndUnlockedDoesNotNotify() throws Exception {
        launchPaused();
        controller.resume();
        refresh();
        // In view and unlocked, the friend still goes online, but NOTIFICATION stays null and
        // nothing is posted.
        assertEquals("1|null", rows(FRIEND, "NAME = 'Ann Lee'", null, "STATUS", "NOTIFICATION"));
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void alarmAndBootStartTheRefresh() throws Exception {
        launchPaused();
        refresh();
        // Fires the scheduled alarm's PendingIntent, then a boot broadcast; each starts one
        // refresh service.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("FadiaIntentService FadiaIntentService", names(runServices()));
    }

    @Test
    public void resumeOrUnlockCancelsTheNotificationOnlyWhenBothHold() throws Exception {
        launchPaused();
        refresh();
        // Resuming while unlocked starts the cancel service, which removes the notification and
        // sets NOTIFICATION to 0 on both rows.
        controller.resume();
        assertEquals("CancelNotificationIntentService", names(runServices()));
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals("0;0", rows(FRIEND, null, null, "NOTIFICATION"));
        assertFalse(FadiaIntentService.isNotificationActive());

        controller.pause();
        members("Ann Lee,0,1234567,abcdefghijklmnopqr", "Bob,1,7654321,rqponmlkjihgfedcba");
        refresh();
        // Bob comes online and is notified; with the screen off, resuming alone starts nothing,
        // and the cancel runs only after the unlock broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.resume();
        assertNull(shadowOf(app).peekNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals("CancelNotificationIntentService", names(runServices()));
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void refreshItemSpinsWhileAServiceRuns() throws Exception {
        launch();
        // The same intent is reused below with EXTRA_RUNNING set to false, which removes the
        // spinning action view again.
        Intent running = new Intent(FadiaFragmentActivity.ACTION_SERVICE_RUNNING).putExtra("EXTRA_RUNNING", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(running);
        idle();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh_menu_item);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        LocalBroadcastManager.getInstance(app).sendBroadcast(running.putExtra("EXTRA_RUNNING", false));
        idle();
        assertNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh_menu_item)));
    }
}
