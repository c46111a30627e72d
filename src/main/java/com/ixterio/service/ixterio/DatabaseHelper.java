/*
 * Creates and versions the local SQLite database "ixterio.db" that backs the content provider,
 * holding drops, props, comments and unread activity rows. onCreate builds all four tables.
 * onUpgrade discards them and rebuilds them from scratch, so any version change loses stored rows.
 */
package com.ixterio.service.ixterio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME    = "ixterio.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
     * every table.
     */
    private static final int    DATABASE_VERSION = 2;

    DatabaseHelper(Context aContext)
    {
        super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE drops (_ID INTEGER PRIMARY KEY, created TEXT, recieved TEXT, viewed TEXT, user_id INTEGER, location_id INTEGER, is_business INTEGER, description VARCHAR, sentiment INTEGER, anonymous INTEGER, propped INTEGER, user_prop_count INTEGER, last_user_prop_created TEXT, drop_comment_count INTEGER, thumb VARCHAR, picture VARCHAR );");
        db.execSQL("CREATE TABLE props (_id INTEGER PRIMARY KEY,drop_id INTEGER,created TEXT,recieved TEXT, viewed TEXT,user_id INTEGER,display_name VARCHAR,picture_url VARCHAR);");
        db.execSQL("CREATE TABLE comments (_ID INTEGER PRIMARY KEY,drop_id INTEGER,created TEXT,recieved TEXT,viewed TEXT,description VARCHAR,anonymous INTEGER,user_id INTEGER,user_dropped INTEGER,is_on_site INTEGER,is_business INTEGER);");
        // The composite key lets one _id appear once per (subtype, subtype_id) pair; inserting the
        // same triple twice violates the key.
        db.execSQL("CREATE TABLE unread_activity (_id INTEGER, subtype TEXT, subtype_id INTEGER, created TEXT, modified TEXT, viewed TEXT, subtype_text TEXT, thumb TEXT, is_business INTEGER, anonymous INTEGER, message TEXT, message_user TEXT, message_verb TEXT, message_location TEXT, message_drop_user TEXT,  PRIMARY KEY (_id, subtype,subtype_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version)
    {
        // Upgrades simply drop all tables and recreate them
        db.execSQL("DROP TABLE IF EXISTS "+ IxterioProvider.TABLE_UNREAD_ACTIVITIES);
        // These drops use IxterioProvider's table constants, which must stay equal to the literal
        // names in onCreate; otherwise the old table survives and the CREATE TABLE for it fails.
        db.execSQL("DROP TABLE IF EXISTS "+ IxterioProvider.TABLE_DROPS);
        db.execSQL("DROP TABLE IF EXISTS "+ IxterioProvider.TABLE_PROPS);
        db.execSQL("DROP TABLE IF EXISTS "+ IxterioProvider.TABLE_COMMENTS);
        onCreate(db);
    }
}
