/*
 * Tests the friend list screen end to end: the rows rendered from the friend table, the options
 * dialog that tapping a friend opens, the log list that option 1 swaps in, and the clear-log menu
 * action. Rows are inserted through the content provider before launch. Each UI step is followed
 * by idle so loaders deliver their cursors before assertions.
 */
package com.melmelix.fadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class FriendListTest extends FadiaTestCase {
    private static final Uri FRIEND = FadiaContentProvider.CONTENT_URI_FRIEND;
    private static final Uri LOG = FadiaContentProvider.CONTENT_URI_LOG;

    private ListView list(int container) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(container)).getListView();
    }

    /**
     * Passing no recycled view makes every call inflate and bind a new row.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static Bitmap picture(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.friend_picture)).getDrawable()).getBitmap();
    }

    /** Taps the first friend and then one of the options in the dialog that opens. */
    private AlertDialog option(int which) throws Exception {
        ListView list = list(R.id.friend_list_fragment_layout);
        // Position 0 is the friend with the newest TIME_STOP. In twoFriends, that is Ann Lee.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        idle();
        // The latest alert dialog is the options dialog that the item click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
        return dialog;
    }

    /**
     * Ann Lee's TIME_STOP of 2000 is later than Bob's 1000, so she lists first. She has two log
     * rows and Bob has one, which lets the log tests tell the friends apart.
     */
    private void twoFriends() {
        insert(FRIEND, "NAME", "Bob", "STATUS", 0, "TIME_STOP", 1000);
        insert(FRIEND, "NAME", "Ann Lee", "STATUS", 1, "TIME_STOP", 2000);
        insert(LOG, "NAME", "Ann Lee", "TIME_START", 100000000, "TIME_STOP", 200000000);
        insert(LOG, "NAME", "Ann Lee", "TIME_START", 300000000, "TIME_STOP", 400000000);
        insert(LOG, "NAME", "Bob", "TIME_START", 500, "TIME_STOP", 600);
    }

    @Test
    public void startShowsBannerAndListStartsRefreshAndAsksForAFriend() throws Exception {
        launch();
        // On a default-size screen, the first start stores picture size 4 as a string.
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PICTURE_SIZE", null));
        assertNotNull(activity.findViewById(R.id.adView));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.friend_list_fragment_layout) instanceof FriendListFragment);
        // Launch records a FadiaIntentService start, and this start also shows the Add Friend
        // dialog.
        assertEquals(FadiaIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Add Friend", shadowOf(dialog).getTitle());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void firstStartOnAnExtraLargeScreenStoresPictureSize12() throws Exception {
        launch();
        assertEquals("12", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PICTURE_SIZE", null));
    }

    @Test
    public void listShowsNewestFirstWithStatusAndThumbnailOnlyWhilePicturesAreOn() throws Exception {
        twoFriends();
        Uri thumbnail = insert(FadiaContentProvider.CONTENT_URI_THUMBNAIL, "NAME", "Ann Lee");
        // Writes a 52×72 JPEG through the provider's output stream, then points Ann's friend row
        // at it through THUMBNAIL_URI.
        Bitmap.createBitmap(52, 72, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, cr.openOutputStream(thumbnail));
        cr.update(FRIEND, values("THUMBNAIL_URI", thumbnail), "NAME = 'Ann Lee'", null);
        launch();
        ListView list = list(R.id.friend_list_fragment_layout);
        assertEquals(2, list.getCount());
        View ann = row(list, 0);
        assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.friend_name)).getText().toString());
        // TIME_STOP 2000 ms is rendered with the same medium-date, short-time format the row uses.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(2000L),
                ((TextView) ann.findViewById(R.id.friend_time_stop)).getText().toString());
        // Green marks STATUS 1. Bob's STATUS 0 row is checked below for black.
        assertEquals(Color.GREEN, ((ColorDrawable) ann.findViewById(R.id.friend_status).getBackground()).getColor());
        assertNotNull(picture(ann));
        // Counts this process's open descriptors, rebinds the row 50 times, and allows fewer than
        // 10 new ones. A row bind that left its thumbnail stream open would exceed that limit.
        int descriptors = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            row(list, 0);
        }
        assertTrue(new File("/proc/self/fd").list().length < descriptors + 10);
        assertEquals(Color.BLACK, ((ColorDrawable) row(list, 1).findViewById(R.id.friend_status).getBackground()).getColor());
        // commit() writes synchronously, so the next row bound after size 0 carries no bitmap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_PICTURE_SIZE", "0").commit();
        assertNull(picture(row(list, 0)));
    }

    @Test
    public void friendOptionsOpenTheBrowserAndStartTheServices() throws Exception {
        twoFriends();
        launch();
        // Option 0 opens a browser on the member page. The space in the name appears as '+', as
        // getMemberUri builds it.
        AlertDialog dialog = option(0);
        assertEquals("Ann Lee", shadowOf(dialog).getTitle());
        assertEquals(4, shadowOf(dialog).getItems().length);
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.dateinasia.com/Ann+Lee", browser.getDataString());
        // Clearing the recorded starts means the next two starts can only come from options 2 and
        // 3, in that order.
        shadowOf(app).clearStartedServices();
        option(2);
        option(3);
        assertEquals(UpdatePictureIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals(DeleteFriendIntentService.class.getName(), delete.getComponent().getClassName());
        assertEquals("Ann Lee", delete.getStringExtra("INTENT_EXTRA_NAME"));
    }

    @Test
    public void logListsSessionsNewestFirstAndUpOrBackReturns() throws Exception {
        twoFriends();
        launch();
        // Option 1 swaps in Ann's log, after which the friend list fragment is no longer added.
        option(1);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.friend_list_fragment_layout).isAdded());
        ListView log = list(R.id.log_list_fragment_layout);
        // Only Ann's two sessions are listed, with the newest TIME_START first.
        assertEquals(2, log.getCount());
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        assertEquals(format.format(300000000L), ((TextView) row(log, 0).findViewById(R.id.log_time_start)).getText().toString());
        assertEquals(format.format(400000000L), ((TextView) row(log, 0).findViewById(R.id.log_time_stop)).getText().toString());
        assertEquals(format.format(100000000L), ((TextView) row(log, 1).findViewById(R.id.log_time_start)).getText().toString());
        // Up and Back each return to the friend list with both rows.
        activity.onSupportNavigateUp();
        idle();
        assertEquals(2, list(R.id.friend_list_fragment_layout).getCount());
        option(1);
        activity.onBackPressed();
        idle();
        assertEquals(2, list(R.id.friend_list_fragment_layout).getCount());
    }

    @Test
    public void clearLogRemovesOnlyThatFriendsLog() throws Exception {
        twoFriends();
        launch();
        option(1);
        shadowOf(app).clearStartedServices();
        // Returns true when the menu item was handled.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.clear_log_menu_item, 0));
        // Clearing starts exactly one service. After it runs, only Bob's log row remains, and both
        // friend rows are untouched.
        assertEquals("ClearLogIntentService", names(runServices()));
        assertEquals("Bob", rows(LOG, null, null, "NAME"));
        assertEquals("Bob;Ann Lee", rows(FRIEND, null, null, "NAME"));
    }
}
