package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an existing database file for SFLDatabaseQuery. The file belongs to whoever wrote it, so
 * this helper creates and migrates nothing, whatever version the file has.
 */
public class SFLDatabaseHelper extends SQLiteOpenHelper
{
    public SFLDatabaseHelper (Context context, String databaseName)
    {
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate (SQLiteDatabase db) {}

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {}
}
