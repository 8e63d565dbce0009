/*
 * SQLite helper for one images table, keyed by an integer primary key, that holds a local file
 * path and an optional link per row. Callers create a row from a file path to get its key, later
 * attach links or clear them all, and read back paths or full ImageRef records by key. Each CRUD
 * method opens the database itself and closes it before returning, so no connection is held
 * between calls.
 */
package com.zenrino.vinny.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME    = "vinny";
	/**
	 * onUpgrade does nothing, so raising this number would leave the existing table unchanged.
	 */
	private static final int    DATABASE_VERSION = 1;
	
	// images table constants
	private final String IMAGE_TABLE_NAME = "images";
	/**
	 * As an INTEGER PRIMARY KEY this column is the SQLite rowid, so insert assigns it and returns
	 * it as the new key.
	 */
	private final String IMAGE_TABLE_PK = "key";
	private final String IMAGE_TABLE_FILE_PATH = "file_path";
	private final String IMAGE_TABLE_LINK_PATH = "link";
	
	
	public DBHandler(Context cxt)
	{
		super(cxt,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// create tables
		String CREATE_IMAGES_TABLE = "CREATE TABLE " + IMAGE_TABLE_NAME + "("
				+ IMAGE_TABLE_PK + " INTEGER PRIMARY KEY,"
				+ IMAGE_TABLE_FILE_PATH + " text,"
				+ IMAGE_TABLE_LINK_PATH + " text"				
				+ ")";	
		db.execSQL(CREATE_IMAGES_TABLE);
	}

	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// no-op
	}
	

    ////////////////////////////////////////////////////////////////
    // 
    // Images table CRUD
    //
    ////////////////////////////////////////////////////////////////
	public long imageCreate(String filePath)
	{
		SQLiteDatabase db = this.getWritableDatabase();	
		
		ContentValues values = new ContentValues();
		values.put(IMAGE_TABLE_FILE_PATH,filePath);
		
		// Returns the new row's key, or -1 if the insert fails; the link column starts as null.
		long id = db.insert(IMAGE_TABLE_NAME,null,values);		
		
		db.close();		
		return id;
	}
	
    public void imageRemove(List<Long> keys)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        
        // One DELETE per key; keys that are not in the table are ignored, and an empty list
        // deletes nothing.
        for(Long k : keys)
        {
            String where = IMAGE_TABLE_PK + "=" + k;
            db.delete(IMAGE_TABLE_NAME,where, null);            
        }
        db.close();
    }
	
	public boolean imageUpdateLink(long key, String link)
	{
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(IMAGE_TABLE_LINK_PATH,link);

		String where = IMAGE_TABLE_PK + "=" + key;
		// Returns true only if a row with that key existed.
		int rows = db.update(IMAGE_TABLE_NAME,values,where,null);
		db.close();		
		return (rows > 0);		
	}
	
	public boolean imageUpdateResetAllLinks()
    {
        SQLiteDatabase db = this.getWritableDatabase();     
        ContentValues values = new ContentValues();
        values.putNull(IMAGE_TABLE_LINK_PATH);
        
        // A null where clause updates every row, so every stored link becomes null; returns false
        // when the table is empty.
        int rows = db.update(IMAGE_TABLE_NAME,values,null,null);
        db.close();         
        return (rows > 0);      
    }
	
	public String imageReadPath(long key)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		String where = IMAGE_TABLE_PK + "=" + key;
		Cursor csr = db.query(IMAGE_TABLE_NAME,
				new String[]{	IMAGE_TABLE_PK,
								IMAGE_TABLE_FILE_PATH,
								IMAGE_TABLE_LINK_PATH
							},
				where,null,null,null,null);
		
		String path = null;
		if(csr.getCount() > 0 )
		{
			csr.moveToFirst();
			// Column 1 is the file path in the projection above; the result is null when no row
			// matches or when the stored path is null.
			path = csr.getString(1);
		}
		csr.close();
		db.close();
		
		return path;
	}
	
	public List<ImageRef> imageRead(List<Long> keys)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Builds a literal IN list: keys 3 and 7 give "key IN (3, 7)", and an empty list gives
		// "key IN ()".
		String where = IMAGE_TABLE_PK + " IN (";
		boolean first = true;
		for(Long key : keys)
		{
			if(first == false)
				where += ", ";
			
			where += Long.toString(key);
			
			first = false;
		}
		
		where += ")";
		
		
		Cursor csr = db.query(IMAGE_TABLE_NAME,
				new String[]{	IMAGE_TABLE_PK,
								IMAGE_TABLE_FILE_PATH,
								IMAGE_TABLE_LINK_PATH
							},
				where,null,null,null,null);		
		
		List<ImageRef> refs = new ArrayList<ImageRef>();
		// Rows come back in the order the query yields them, not necessarily the order of the
		// keys; keys with no row are simply absent from the result.
		while(csr.moveToNext())
		{
			long key = csr.getLong(0);			
			String file = csr.getString(1);
			String link = csr.getString(2);
			refs.add(new ImageRef(key,file,link));
		}
		
		csr.close();
		db.close();
		return refs;
	}
}
