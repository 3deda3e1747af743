/*
 * Drives the services behind adding a friend, updating a picture, deleting a friend and changing
 * settings. Each test calls the activity's listener methods, or clicks the dialog, then runs every
 * started service with runServices. It checks the provider's tables, the stored images and the
 * latest toast. The served members file holds lines of "name,online,member id,picture id", and
 * noNetwork clears the active network so isOnline reports false.
 */
package com.melmelix.fadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.widget.EditText;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendServicesTest extends FadiaTestCase {
    private static final Uri FRIEND = FadiaContentProvider.CONTENT_URI_FRIEND;
    /**
     * The one member line most tests serve. Its member id and picture id are later compared with
     * the friend row.
     */
    private static final String ANN = "Ann Lee,1,1234567,abcdefghijklmnopqr";

    private Bitmap image(String uri) throws Exception {
        return BitmapFactory.decodeStream(cr.openInputStream(Uri.parse(uri)));
    }

    /**
     * Splits the single friend row's "picture|thumbnail" into two URIs. With more rows the ';'
     * separator would remain inside the strings, so callers keep one friend.
     */
    private String[] pictures() {
        return rows(FRIEND, null, null, "PICTURE_URI", "THUMBNAIL_URI").split("\\|");
    }

    private String toast() throws Exception {
        // Idles first so a toast posted to the main looper is shown before its text is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void noNetwork() {
        // A null active network makes isOnline return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Adds Ann Lee as the app does, with every service it starts run. */
    private void addAnn() throws Exception {
        members(ANN);
        launch();
        // Calls the listener directly, bypassing the dialog. runServices then runs the add service
        // and every service started after it.
        activity.onFriendAdded("Ann Lee");
        runServices();
    }

    @Test
    public void addFriendFromTheDialogStoresItWithTheDefaultPicture() throws Exception {
        members(ANN);
        launch();
        shadowOf(app).clearStartedServices();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Ann Lee ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent add = runService();
        assertEquals("AddFriendIntentService Ann Lee", names(Collections.singletonList(add)) + " " + add.getStringExtra("INTENT_EXTRA_NAME"));
        assertEquals("Ann Lee", rows(FRIEND, null, null, "NAME"));
        assertEquals("Ann Lee", rows(FadiaContentProvider.CONTENT_URI_PICTURE, null, null, "NAME"));
        assertEquals("Ann Lee", rows(FadiaContentProvider.CONTENT_URI_THUMBNAIL, null, null, "NAME"));
        // Before the picture update runs, the stored picture is the 65 px default. The thumbnail
        // at size 4 is 52×72, while size 8 in the settings test gives 104×144.
        assertEquals(65, image(pictures()[0]).getWidth());
        Bitmap thumbnail = image(pictures()[1]);
        assertEquals(52 + "x" + 72, thumbnail.getWidth() + "x" + thumbnail.getHeight());
        // The services that follow adding run in this order.
        assertEquals("UpdatePictureIntentService FadiaIntentService", names(runServices()));
    }

    @Test
    public void addFriendIgnoresABlankNameAndReportsNotFoundAlreadyAddedAndNoNetwork() throws Exception {
        members(ANN);
        launch();
        shadowOf(app).clearStartedServices();
        // A blank name starts no service at all.
        activity.onFriendAdded("   ");
        assertNull(shadowOf(app).peekNextStartedService());
        activity.onFriendAdded("Nobody Here");
        runServices();
        assertEquals("Nobody Here not found at https://www.dateinasia.com/", toast());
        insert(FRIEND, "NAME", "Ann Lee");
        // Lower case still matches the stored "Ann Lee", so the duplicate check ignores case.
        activity.onFriendAdded("ann lee");
        runServices();
        assertEquals("ann lee already added", toast());
        noNetwork();
        activity.onFriendAdded("Bob");
        runServices();
        assertEquals("No network", toast());
        assertEquals("Ann Lee", rows(FRIEND, null, null, "NAME"));
    }

    @Test
    public void updatePictureStoresANewPictureOnlyWhenItsIdChanges() throws Exception {
        addAnn();
        assertEquals("1234567|abcdefghijklmnopqr", rows(FRIEND, null, null, "MEMBER_ID", "PICTURE_ID"));
        Bitmap picture = image(pictures()[0]);
        // The site's picture is 130 px wide, and the thumbnail's first pixel differs from the
        // default contact picture's.
        assertEquals(130, picture.getWidth());
        assertNotEquals(image(pictures()[1]).getPixel(0, 0), BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_contact_picture).getPixel(0, 0));
        activity.onFriendUpdatePicture("Ann Lee");
        runServices();
        // The picture id is unchanged, so the only result is this toast.
        assertEquals("No new picture available", toast());
        // Changing only the picture id makes the next update store the new id and different
        // pixels.
        members("Ann Lee,1,1234567,zyxwvutsrqponmlkji");
        activity.onFriendUpdatePicture("Ann Lee");
        runServices();
        assertEquals("1234567|zyxwvutsrqponmlkji", rows(FRIEND, null, null, "MEMBER_ID", "PICTURE_ID"));
        assertNotEquals(picture.getPixel(0, 0), image(pictures()[0]).getPixel(0, 0));
    }

    @Test
    public void updatePictureReportsNotFoundAndNoNetwork() throws Exception {
        addAnn();
        // An empty members file makes Ann unknown to the site.
        members();
        activity.onFriendUpdatePicture("Ann Lee");
        runServices();
        assertEquals("Ann Lee not found", toast());
        noNetwork();
        activity.onFriendUpdatePicture("Ann Lee");
        runServices();
        assertEquals("No network", toast());
    }

    @Test
    public void deleteFriendRemovesItsRowsFilesAndLog() throws Exception {
        addAnn();
        insert(FadiaContentProvider.CONTENT_URI_LOG, "NAME", "Ann Lee", "TIME_START", 1, "TIME_STOP", 2);
        // The _data columns hold the file paths behind the picture and thumbnail rows.
        File picture = new File(rows(FadiaContentProvider.CONTENT_URI_PICTURE, null, null, "_data"));
        File thumbnail = new File(rows(FadiaContentProvider.CONTENT_URI_THUMBNAIL, null, null, "_data"));
        assertTrue(picture.exists() && thumbnail.exists());
        activity.onFriendDelete("Ann Lee");
        runServices();
        assertEquals("", rows(FRIEND, null, null, "NAME") + rows(FadiaContentProvider.CONTENT_URI_PICTURE, null, null, "NAME")
                + rows(FadiaContentProvider.CONTENT_URI_THUMBNAIL, null, null, "NAME") + rows(FadiaContentProvider.CONTENT_URI_LOG, null, null, "NAME"));
        assertFalse(picture.exists() || thumbnail.exists());
        // A second delete finds no friend and reports it.
        activity.onFriendDelete("Ann Lee");
        runServices();
        assertEquals("Ann Lee not found", toast());
    }

    @Test
    public void settingsRescaleThumbnailsAndRestartTheRefresh() throws Exception {
        addAnn();
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.preferences_menu_item, 0));
        // The menu starts the settings screen for a result. The test builds that activity
        // separately to change the preferences.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FadiaPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        FadiaPreferenceActivity settings = Robolectric.buildActivity(FadiaPreferenceActivity.class).setup().get();
        ((ListPreference) settings.findPreference("PREF_PICTURE_SIZE")).setValue("8");
        ((ListPreference) settings.findPreference("PREF_UPDATE_INTERVAL")).setValue("30");
        // Even a canceled result restarts the refresh and rescales the thumbnails, in that order.
        // Size 8 gives 104×144.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("FadiaIntentService UpdateThumbnailScaleIntentService", names(runServices()));
        Bitmap thumbnail = image(pictures()[1]);
        assertEquals(104 + "x" + 144, thumbnail.getWidth() + "x" + thumbnail.getHeight());
        ((ListPreference) settings.findPreference("PREF_PICTURE_SIZE")).setValue("0");
        // With picture size 0, an OK result starts no service.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
