/*
 * Exposes the four local tables through an Android content provider under the authority
 * "com.ixterio.provider". Each call resolves its Uri to a table name with the shared UriMatcher
 * and runs the matching SQLiteDatabase operation through the helper created in onCreate. Writes
 * then notify observers of the Uri they were given. Item Uris ending in a number resolve to the
 * same table as their collection Uri. The number is not added to any where clause, so callers pass
 * their own selection.
 */
package com.ixterio.service.ixterio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixterio.tools.SigmaLogger;

public class IxterioProvider extends ContentProvider
{
    public static final String TAG = IxterioProvider.class.getSimpleName();

    private DatabaseHelper mDbHelper;
    public static final String TABLE_DROPS = "drops";
    public static final String TABLE_PROPS = "props";
    public static final String TABLE_COMMENTS = "comments";
    public static final String TABLE_UNREAD_ACTIVITIES = "unread_activity";

    public static final String AUTHORITY = "com.ixterio.provider";

    private static final int UNREAD_ACTIVITY = 0;
    private static final int UNREAD_ACTIVITY_ID = 1;
    private static final int DROP = 2;
    private static final int DROP_ID = 3;
    private static final int PROP = 4;
    private static final int PROP_ID = 5;
    private static final int COMMENT = 6;
    private static final int COMMENT_ID = 7;

    /**
     * Uri paths are singular ("drop", "prop", "comment") while the tables are plural; only
     * unread_activity uses the table name as its path.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(AUTHORITY, TABLE_UNREAD_ACTIVITIES, UNREAD_ACTIVITY);
        uriMatcher.addURI(AUTHORITY, TABLE_UNREAD_ACTIVITIES + "/#", UNREAD_ACTIVITY_ID);
        uriMatcher.addURI(AUTHORITY, "drop", DROP);
        uriMatcher.addURI(AUTHORITY, "drop/#", DROP_ID);
        uriMatcher.addURI(AUTHORITY, "prop", PROP);
        uriMatcher.addURI(AUTHORITY, "prop/#", PROP_ID);
        uriMatcher.addURI(AUTHORITY, "comment", COMMENT);
        uriMatcher.addURI(AUTHORITY, "comment/#", COMMENT_ID);
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for any Uri.
        return null;
    }

    @Override
    public boolean onCreate()
    {
        // SQLiteOpenHelper opens the database lazily, so creation or upgrade happens on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * True only for an open cursor positioned on a row. A cursor straight from query sits before
     * the first row, so callers must move it first, for example with moveToFirst.
     */
    public static boolean isValidCursor(Cursor aCursor)
    {
        if (aCursor == null || aCursor.isClosed() || aCursor.isAfterLast() || aCursor.isBeforeFirst())
            return false;
        return true;
    }

    /**
     * Counts matching rows by fetching only the _id column; an unmatched Uri returns 0 without
     * opening the database.
     */
    public int getCount(Uri aUri, String aWhere, String[] aWhereArgs)
    {
        int count = 0;
        String table = getTableFromUri(aUri);
        if (table != null)
        {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] columns = new String[] { "_id" };
            Cursor result = db.query(table, columns, aWhere, aWhereArgs, null, null, null);
            count = result.getCount();
            result.close();
        }
        return count;
    }

    /**
     * Returns null for an unmatched Uri; each path and its "/#" form map to the same table.
     */
    public static String getTableFromUri(Uri aUri)
    {
        String table = null;
        switch (uriMatcher.match(aUri))
        {
            case UNREAD_ACTIVITY:
            case UNREAD_ACTIVITY_ID:
                table = TABLE_UNREAD_ACTIVITIES;
                break;
            case DROP:
            case DROP_ID:
                table = TABLE_DROPS;
                break;
            case PROP:
            case PROP_ID:
                table = TABLE_PROPS;
                break;
            case COMMENT:
            case COMMENT_ID:
                table = TABLE_COMMENTS;
                break;
        }
        return table;
    }

    private void notifyChange(Uri aUri)
    {
        getContext().getContentResolver().notifyChange(aUri, null);
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs, String aSortOrder)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String table = getTableFromUri(aUri);
        return db.query(table, aProjection, aSelection, aSelectionArgs, null, null, aSortOrder);
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = getTableFromUri(aUri);
        long id = db.insert(table, null, aValues);
        // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException here.
        if (id > -1)
        {
            Uri rowUri = ContentUris.withAppendedId(aUri, id);
            notifyChange(aUri);
            return rowUri;
        }
        else
        {
            throw new SQLException("Failed to insert row into " + aUri);
        }
    }

    @Override
    public int bulkInsert(Uri aUri, ContentValues[] aValues)
    {
        int result = 0;
        String table = getTableFromUri(aUri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The whole batch runs in one transaction. setTransactionSuccessful is reached only if the
        // loop finishes, so a SQLiteConstraintException rolls back every row already inserted in
        // this call.
        db.beginTransaction();
        try
        {
            for (ContentValues object : aValues)
            {
                db.insert(table, null, object);
                result++;
            }
            db.setTransactionSuccessful();
        }
        catch(SQLiteConstraintException e)
        {
            SigmaLogger.e(TAG, e.getLocalizedMessage());
        }
        finally
        {
            db.endTransaction();
        }
        // Notification runs after the transaction ends, whether it committed or not.
        notifyChange(aUri);
        return result;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aWhere, String[] aWhereArgs)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = getTableFromUri(aUri);
        // The count is the number of rows changed; observers are notified even when it is 0.
        int count = db.update(table, aValues, aWhere, aWhereArgs);
        notifyChange(aUri);
        return count;
    }

    @Override
    public int delete(Uri aUri, String aWhere, String[] aWhereArgs)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = getTableFromUri(aUri);
        // A null where clause deletes every row in the table; observers are notified whatever the
        // count.
        int count = db.delete(table, aWhere, aWhereArgs);
        notifyChange(aUri);
        return count;
    }
}
