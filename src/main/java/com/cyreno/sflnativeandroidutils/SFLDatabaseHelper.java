package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens an existing database file for SFLDatabaseQuery. The file belongs to whoever wrote it, so
 * this helper asks for the version the file already has and creates or migrates nothing.
 */
public class SFLDatabaseHelper extends SQLiteOpenHelper
{
    public SFLDatabaseHelper (Context context, String databaseName)
    {
        super(context, databaseName, null, fileVersion(context.getDatabasePath(databaseName)));
    }

    // A helper takes version 1 at least; a missing or unreadable file gets that.
    private static int fileVersion (File file)
    {
        if (!file.exists())
            return 1;

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY))
        {
            return Math.max(1, db.getVersion());
        }
        catch (RuntimeException e)
        {
            return 1;
        }
    }

    @Override
    public void onCreate (SQLiteDatabase db) {}

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {}
}
