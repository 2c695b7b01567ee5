/*
 * Robolectric tests of SFLDatabaseQuery run against a real SQLite file. Before each test, the
 * launch activity is set up and stats.db is created in the app's database directory with a two-row
 * results table and user version 7. The tests check that query values come back as one
 * space-separated string, that no rows or a failing query give an empty string, that the version
 * stays 7, and that DeleteDatabase removes the file.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SFLDatabaseQueryTest {
    private File file;

    /** The game's own database, at a version of its own. */
    @Before
    public void gameDatabase() {
        Robolectric.buildActivity(SFLLaunchActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        file = app.getDatabasePath("stats.db");
        // The databases directory may not exist yet, so it is created before the file is opened.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE results (level INTEGER, score INTEGER, name TEXT)");
            db.execSQL("INSERT INTO results VALUES (1, 1200, 'a'), (2, 950, 'b')");
            // The version is set to 7 so the first test can show that querying leaves it
            // unchanged.
            db.setVersion(7);
        }
    }

    @Test
    public void queryReadsEveryColumnOfEveryRowAsNumbersAndLeavesTheFileAsItWas() {
        // Each column of each row is followed by a space: rows (1, 1200) and (2, 950) give "1 1200
        // 2 950 ".
        assertEquals("1 1200 2 950 ", SFLDatabaseQuery.GetDatabaseQueryData("stats.db", "SELECT level, score FROM results ORDER BY level"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(7, db.getVersion());
        }
    }

    @Test
    public void noRowsOrAFailingQueryGiveAnEmptyString() {
        assertEquals("", SFLDatabaseQuery.GetDatabaseQueryData("stats.db", "SELECT level FROM results WHERE level > 5"));
        // A missing table fails the query, and the failure yields the same empty string as no
        // rows.
        assertEquals("", SFLDatabaseQuery.GetDatabaseQueryData("stats.db", "SELECT nothing FROM missing_table"));
    }

    @Test
    public void deleteDatabaseRemovesTheFile() {
        assertTrue(file.exists());
        SFLDatabaseQuery.DeleteDatabase("stats.db");
        assertFalse(file.exists());
    }
}
