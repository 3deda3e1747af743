/*
 * Exercises FadiaContentProvider through the test's content resolver. It covers insert, query,
 * update, delete and MIME types on all four tables, the file paths that picture and thumbnail rows
 * map to, and upgrades from hand-built version 1 and 2 databases. As the expected strings show,
 * rows() joins columns with '|' and rows with ';'. Each upgrade test writes fadia.db with
 * oldDatabase before any provider call, so the provider's first query opens and upgrades that
 * file.
 */
package com.melmelix.fadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;

public class ProviderTest extends FadiaTestCase {
    private static final Uri FRIEND = FadiaContentProvider.CONTENT_URI_FRIEND;
    private static final Uri PICTURE = FadiaContentProvider.CONTENT_URI_PICTURE;
    private static final Uri THUMBNAIL = FadiaContentProvider.CONTENT_URI_THUMBNAIL;

    @Test
    public void everyTableInsertsQueriesUpdatesAndDeletesWholeOrByRow() throws Exception {
        // The same steps run on every table, so each table must accept a NAME column; row a is
        // kept to test item URIs.
        for (Uri table : new Uri[] { FadiaContentProvider.CONTENT_URI_LOG, FRIEND, PICTURE, THUMBNAIL }) {
            String name = table.getLastPathSegment();
            Uri a = insert(table, "NAME", "a");
            insert(table, "NAME", "b");
            assertEquals("vnd.android.cursor.dir/vnd.example." + name, cr.getType(table));
            assertEquals("vnd.android.cursor.item/vnd.example." + name, cr.getType(a));
            assertEquals("a", rows(a, null, null, "NAME"));
            // The selection matches both rows, yet only 1 is updated: on an item URI the row id
            // narrows the selection, so a becomes c and b stays.
            assertEquals(1, cr.update(a, values("NAME", "c"), "NAME = 'a' OR NAME = 'b'", null));
            assertEquals("c;b", rows(table, null, "_id", "NAME"));
            // With no selection, the table URI updates both rows, c and b, to d.
            assertEquals(2, cr.update(table, values("NAME", "d"), null, null));
            assertEquals(1, cr.delete(a, null, null));
            // After a is gone only the former b is left, now named d, so exactly one row goes and
            // the table ends empty.
            assertEquals(1, cr.delete(table, "NAME = 'd'", null));
            assertEquals("", rows(table, null, null, "NAME"));
        }
        // A last segment that is not a row id is rejected rather than given a type.
        assertThrows(IllegalArgumentException.class, () -> cr.getType(Uri.parse("content://com.melmelix.fadiacontentprovider/log/x")));
    }

    @Test
    public void openFileKeepsPicturesInsideTheAppsExternalFilesFolder() throws Exception {
        Uri picture = insert(PICTURE, "NAME", "Ann Lee");
        Uri thumbnail = insert(THUMBNAIL, "NAME", "Ann Lee");
        cr.openOutputStream(picture).close();
        cr.openOutputStream(thumbnail).close();
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The stored path is NAME plus .jpg inside the app's external Pictures folder; thumbnails
        // go to its .thumbnails subfolder.
        File derived = new File(pictures, "Ann Lee.jpg");
        assertEquals(derived.getPath(), rows(picture, null, null, "_data"));
        assertEquals(new File(pictures, ".thumbnails/Ann Lee.jpg").getPath(), rows(thumbnail, null, null, "_data"));
        // Opening for output created the file, and deleting the row removes it from disk as well.
        assertTrue(derived.exists());
        cr.delete(picture, null, null);
        assertFalse(derived.exists());
        // A NAME with parent steps would leave the folder, and a _data set outside it is refused
        // on read; both fail with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> cr.openOutputStream(insert(PICTURE, "NAME", "../../../../outside")));
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(insert(THUMBNAIL, "_data", "/tmp/outside.jpg")));
        assertFalse(new File(pictures.getParentFile().getParentFile(), "outside.jpg").exists());
    }

    /**
     * Builds fadia.db at the given version from the given create statements and seeds one log row
     * and two friends, Ann Lee then Bob. It must run before the provider opens the database.
     */
    private void oldDatabase(int version, String... statements) {
        File file = app.getDatabasePath("fadia.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.execSQL("insert into log (NAME, TIME_START, TIME_STOP) values ('Ann Lee', 1, 2)");
        db.execSQL("insert into friend (NAME, STATUS, TIME_STOP) values ('Ann Lee', 1, 2)");
        db.execSQL("insert into friend (NAME, STATUS, TIME_STOP) values ('Bob', 0, 3)");
        db.setVersion(version);
        db.close();
    }

    private static final String LOG_TABLE = "create table log (_id integer primary key autoincrement, NAME text collate nocase, TIME_START long, TIME_STOP long)";
    /**
     * Left without its closing parenthesis so each version can append its own extra columns before
     * closing it.
     */
    private static final String FRIEND_TABLE = "create table friend (_id integer primary key autoincrement, NAME text collate nocase, STATUS integer, TIME_STOP long, TIME_UPDATE long";

    @Test
    public void versionOneGainsTheNewTablesColumnsAndDefaultPictures() throws Exception {
        oldDatabase(1, LOG_TABLE, FRIEND_TABLE + ")");
        // The upgrade keeps the old rows and adds NOTIFICATION, which reads null for them.
        assertEquals("Ann Lee|1|2|null;Bob|0|3|null", rows(FRIEND, null, null, "NAME", "STATUS", "TIME_STOP", "NOTIFICATION"));
        assertEquals("Ann Lee|1|2", rows(FadiaContentProvider.CONTENT_URI_LOG, null, null, "NAME", "TIME_START", "TIME_STOP"));
        // A version 1 upgrade starts UpgradeDatabaseIntentService; once run, it adds one picture
        // row per friend and queues UpdatePictureIntentService for each, in table order.
        assertEquals(UpgradeDatabaseIntentService.class.getName(), runService().getComponent().getClassName());
        assertEquals("Ann Lee;Bob", rows(PICTURE, null, null, "NAME"));
        String[] uris = rows(FRIEND, "NAME = 'Bob'", null, "PICTURE_URI", "THUMBNAIL_URI").split("\\|");
        assertEquals(65, BitmapFactory.decodeStream(cr.openInputStream(Uri.parse(uris[0]))).getWidth());
        assertEquals(52, BitmapFactory.decodeStream(cr.openInputStream(Uri.parse(uris[1]))).getWidth());
        assertEquals("Ann Lee", shadowOf(app).getNextStartedService().getStringExtra("INTENT_EXTRA_NAME"));
        Intent bob = shadowOf(app).getNextStartedService();
        assertEquals(UpdatePictureIntentService.class.getName() + " Bob", bob.getComponent().getClassName() + " " + bob.getStringExtra("INTENT_EXTRA_NAME"));
    }

    @Test
    public void versionTwoGainsTheNotificationColumn() throws Exception {
        oldDatabase(2, LOG_TABLE, FRIEND_TABLE + ", MEMBER_ID text, PICTURE_ID text, PICTURE_URI text, THUMBNAIL_URI text)",
                "create table picture (_id integer primary key autoincrement, _data text, NAME text collate nocase)",
                "create table thumbnail (_id integer primary key autoincrement, _data text, NAME text collate nocase)");
        assertEquals("Ann Lee|1|2|null;Bob|0|3|null", rows(FRIEND, null, null, "NAME", "STATUS", "TIME_STOP", "NOTIFICATION"));
        assertEquals("Ann Lee|1|2", rows(FadiaContentProvider.CONTENT_URI_LOG, null, null, "NAME", "TIME_START", "TIME_STOP"));
        // From version 2 no service is started, so there is nothing to run.
        assertNull(runService());
    }
}
