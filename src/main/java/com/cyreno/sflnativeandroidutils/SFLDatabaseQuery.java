/*
 * Runs a raw SQL query on a named app database and flattens the result into one string; it can
 * also delete a database by name. Every cell is read as an int and followed by a space, row after
 * row, with no row separator: a 2x2 result of 1,2 and 3,4 gives "1 2 3 4 ". On an error the text
 * gathered so far is returned, which is empty if the failure came before the first row. The
 * cursor, database and helper are closed in the finally block in reverse order of opening.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SFLDatabaseQuery {
    public static final String TAG = "SFLDatabaseQuery";

    public static String GetDatabaseQueryData(String databaseName, String query){

        StringBuilder stringBuilder = new StringBuilder();
        SQLiteDatabase sqLiteDatabase = null;
        SFLDatabaseHelper sqlDbHelper = null;
        Cursor cursor = null;

        try {
            sqlDbHelper = new SFLDatabaseHelper(SFLUtils.GetContext(), databaseName);

            sqLiteDatabase = sqlDbHelper.getReadableDatabase();
            cursor = sqLiteDatabase.rawQuery(query, null);

            // Read all the data rows in a message
            if (cursor.moveToFirst()) {
                do {
                    // The column count is read again for every row; all rows share it.
                    for(int i = 0; i < cursor.getColumnCount(); i++) {
                        stringBuilder.append(cursor.getInt(i));
                        stringBuilder.append(' ');
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            // The error is logged rather than thrown, so callers get a partial or empty string
            // instead of an exception.
            Log.w(TAG, "GetDatabaseQueryData exception. Database=" + databaseName + "\nQuery="+query, t);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();

                if (sqLiteDatabase != null)
                    sqLiteDatabase.close();

                if (sqlDbHelper != null)
                    sqlDbHelper.close();

            } catch (Throwable t) {
                Log.w(TAG, "GetDatabaseQueryData exception while closing. Database=" + databaseName + "\nQuery=" + query, t);
            }
        }

        return stringBuilder.toString();
    }

    public static void DeleteDatabase(String databaseName){
        Context context = SFLUtils.GetContext();
        // The boolean result of deleteDatabase is discarded, so deleting a name that does not
        // exist goes unnoticed.
        context.deleteDatabase(databaseName);
    }



}
